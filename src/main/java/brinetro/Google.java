/*
 * Wraps the Gemini generateContent REST API. Every request goes through HttpJson.send, using the
 * base address from the setting "google.url" and sending the key in the x-goog-api-key header.
 * listModels and chat are built on send and generateContent, and extractText pulls the answer text
 * out of a response.
 */
package brinetro;

import brinetro.gen.HttpJson;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JOptionPane;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Gemini generateContent API. The key comes from the preference set by promptForAPIKEY or the
 * GEMINI_API_KEY environment variable; the address from the setting "google.url".
 */
public class Google {

	private static String key() {
		String key = HttpJson.setting("google.key", System.getenv("GEMINI_API_KEY"));
		// Returns "" rather than null because Map.of in headers rejects null values, and hasApiKey
		// tests isEmpty.
		return key == null ? "" : key;
	}

	private static String baseUrl() {
		return HttpJson.setting("google.url", "https://generativelanguage.googleapis.com/v1beta");
	}

	private static Map<String, String> headers() {
		return Map.of("x-goog-api-key", key());
	}

	public static boolean hasApiKey() {
		return !key().isEmpty();
	}

	public static void promptForAPIKEY() {
		String key = JOptionPane.showInputDialog(null, "Google API key:", "Google", JOptionPane.PLAIN_MESSAGE);
		// A cancelled dialog (null) or a blank entry leaves the stored key unchanged.
		if (key != null && !key.isBlank())
			HttpJson.putSetting("google.key", key.trim());
	}

	/** The models that can generate content, without the "models/" prefix. */
	public static List<String> listModels() throws IOException {
		List<String> names = new ArrayList<>();
		JSONArray models = HttpJson.send(baseUrl() + "/models", null, headers()).optJSONArray("models");
		for (int i = 0; models != null && i < models.length(); i++) {
			JSONObject m = models.getJSONObject(i);
			JSONArray methods = m.optJSONArray("supportedGenerationMethods");
			// A model that lists no methods is kept; one that lists them is kept only if
			// generateContent is among them.
			if (methods == null || methods.toList().contains("generateContent"))
				names.add(m.getString("name").replaceFirst("^models/", ""));
		}
		return names;
	}

	public static JSONObject generateContent(String model, JSONObject request) throws IOException {
		return HttpJson.send(baseUrl() + "/models/" + model + ":generateContent", request, headers());
	}

	/** One user turn without tools; returns the answer text. */
	public static String chat(String input, String model) throws IOException {
		// The request body is {contents: [{role: user, parts: [{text: input}]}]}.
		return extractText(generateContent(model, new JSONObject().put("contents", new JSONArray()
			.put(new JSONObject().put("role", "user").put("parts", new JSONArray().put(new JSONObject().put("text", input)))))));
	}

	/** The text parts of the first candidate, joined. */
	public static String extractText(JSONObject response) {
		StringBuilder sb = new StringBuilder();
		JSONArray candidates = response.optJSONArray("candidates");
		// Only the first candidate is read. Missing candidates, content or parts give an empty
		// string, and a part without text adds nothing.
		JSONObject content = candidates == null || candidates.isEmpty() ? null : candidates.getJSONObject(0).optJSONObject("content");
		JSONArray parts = content == null ? null : content.optJSONArray("parts");
		for (int i = 0; parts != null && i < parts.length(); i++)
			sb.append(parts.getJSONObject(i).optString("text", ""));
		return sb.toString();
	}
}
