package brinetro.gen;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for LM Studio's OpenAI-compatible server; its address is the setting "lmstudio.url".
 */
public class LMStudioClient {

	private static String baseUrl() {
		return HttpJson.setting("lmstudio.url", "http://localhost:1234");
	}

	/** True when an LM Studio process runs on this machine. */
	public boolean isLMStudioRunning() {
		return ProcessHandle.allProcesses().anyMatch(p -> p.info().command().map(c -> {
			String s = c.toLowerCase(Locale.ROOT);
			return s.contains("lm studio") || s.contains("lm-studio") || s.contains("lmstudio");
		}).orElse(false));
	}

	public boolean isLMStudioRestAvailable() {
		return HttpJson.answers(baseUrl() + "/v1/models");
	}

	/** Starts the local server with LM Studio's command line tool; null when LM Studio is not running or the tool is not found. */
	public Process startLocalServerIfLMStudioRunning() throws IOException {
		if (!isLMStudioRunning())
			return null;
		String[] candidates = { System.getProperty("user.home") + "/.lmstudio/bin/lms", System.getProperty("user.home") + "/.cache/lm-studio/bin/lms" };
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			File f = new File(dir, "lms");
			if (f.canExecute())
				return new ProcessBuilder(f.getPath(), "server", "start").inheritIO().start();
		}
		for (String c : candidates)
			if (new File(c).canExecute())
				return new ProcessBuilder(c, "server", "start").inheritIO().start();
		return null;
	}

	public static List<String> listModels() throws IOException {
		return HttpJson.strings(HttpJson.send(baseUrl() + "/v1/models", null, null).optJSONArray("data"), "id");
	}

	/** Sends one user message without tools and returns the reply text. */
	public String chat(String model, String input) throws IOException {
		JSONObject response = createChatCompletion(new JSONObject().put("model", model)
			.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", input))));
		return firstContent(response);
	}

	public JSONObject createChatCompletion(JSONObject request) throws IOException {
		return HttpJson.send(baseUrl() + "/v1/chat/completions", request, null);
	}

	static String firstContent(JSONObject response) {
		JSONArray choices = response.optJSONArray("choices");
		JSONObject message = choices == null || choices.isEmpty() ? null : choices.getJSONObject(0).optJSONObject("message");
		return message == null ? "" : message.optString("content", "");
	}
}
