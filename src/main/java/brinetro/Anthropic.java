package brinetro;

import brinetro.gen.HttpJson;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import javax.swing.JOptionPane;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Anthropic Messages API. The key comes from the preference set by promptForAPIKEY or the ANTHROPIC_API_KEY
 * environment variable; the address from the setting "anthropic.url".
 */
public class Anthropic {

	private static String key() {
		String key = HttpJson.setting("anthropic.key", System.getenv("ANTHROPIC_API_KEY"));
		return key == null ? "" : key;
	}

	private static String baseUrl() {
		return HttpJson.setting("anthropic.url", "https://api.anthropic.com/v1");
	}

	private static Map<String, String> headers() {
		return Map.of("x-api-key", key(), "anthropic-version", "2023-06-01");
	}

	public static boolean hasApiKey() {
		return !key().isEmpty();
	}

	public static void promptForAPIKEY() {
		String key = JOptionPane.showInputDialog(null, "Anthropic API key:", "Anthropic", JOptionPane.PLAIN_MESSAGE);
		if (key != null && !key.isBlank())
			HttpJson.putSetting("anthropic.key", key.trim());
	}

	public static List<String> listModels() throws IOException {
		return HttpJson.strings(HttpJson.send(baseUrl() + "/models", null, headers()).optJSONArray("data"), "id");
	}

	public static JSONObject createMessage(JSONObject request) throws IOException {
		return HttpJson.send(baseUrl() + "/messages", request, headers());
	}

	/** One user message without tools; returns the answer text. */
	public static String chat(String input, String model) throws IOException {
		return extractText(createMessage(new JSONObject().put("model", model).put("max_tokens", 2048)
			.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", input)))));
	}

	/** The text blocks of a Messages answer, joined by new lines. */
	public static String extractText(JSONObject response) {
		StringBuilder sb = new StringBuilder();
		JSONArray content = response.optJSONArray("content");
		for (int i = 0; content != null && i < content.length(); i++) {
			JSONObject block = content.getJSONObject(i);
			if ("text".equals(block.optString("type")))
				sb.append(sb.length() > 0 ? "\n" : "").append(block.optString("text"));
		}
		return sb.toString();
	}
}
