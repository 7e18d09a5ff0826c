package brinetro;

import brinetro.gen.HttpJson;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import javax.swing.JOptionPane;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAI Responses API. The key comes from the preference set by promptForAPIKEY or the OPENAI_API_KEY
 * environment variable; the address from the setting "openai.url".
 */
public class OpenAI {

	private static String key() {
		String key = HttpJson.setting("openai.key", System.getenv("OPENAI_API_KEY"));
		return key == null ? "" : key;
	}

	private static String baseUrl() {
		return HttpJson.setting("openai.url", "https://api.openai.com/v1");
	}

	private static Map<String, String> headers() {
		return Map.of("Authorization", "Bearer " + key());
	}

	public static boolean hasApiKey() {
		return !key().isEmpty();
	}

	public static void promptForAPIKEY() {
		String key = JOptionPane.showInputDialog(null, "OpenAI API key:", "OpenAI", JOptionPane.PLAIN_MESSAGE);
		if (key != null && !key.isBlank())
			HttpJson.putSetting("openai.key", key.trim());
	}

	public static List<String> listModels() throws IOException {
		if (!hasApiKey())
			throw new IOException("OpenAI API-KEY Missing.");
		return HttpJson.strings(HttpJson.send(baseUrl() + "/models", null, headers()).optJSONArray("data"), "id");
	}

	public static JSONObject createResponse(JSONObject request) throws IOException {
		return HttpJson.send(baseUrl() + "/responses", request, headers());
	}

	/** Sends the text through the proxy set as "openai.proxy.url" (a Responses endpoint holding its own key) and returns the answer or the error. */
	public static String proxyChatGPT(String input) {
		String url = HttpJson.setting("openai.proxy.url", "");
		if (url.isEmpty())
			return "Proxy Error: no proxy address set.";
		try {
			JSONObject response = HttpJson.send(url + "/responses", new JSONObject().put("model", "gpt-5.1").put("input", input), null);
			String text = response.optString("output_text", "");
			JSONArray output = response.optJSONArray("output");
			for (int i = 0; text.isEmpty() && output != null && i < output.length(); i++) {
				JSONArray content = output.getJSONObject(i).optJSONArray("content");
				for (int c = 0; content != null && c < content.length(); c++)
					text += content.getJSONObject(c).optString("text", "");
			}
			return text;
		} catch (Exception e) {
			return "Proxy Error: " + e.getMessage();
		}
	}
}
