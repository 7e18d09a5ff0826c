package brinetro.gen;

import java.io.IOException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for a llama.cpp server's OpenAI-compatible endpoints at a given base URL.
 */
public class LlamaCppClient {
	private final String baseUrl;

	public LlamaCppClient(String baseUrl) {
		this.baseUrl = baseUrl.replaceAll("/+$", "");
	}

	public boolean isAvailable() {
		return HttpJson.answers(baseUrl + "/v1/models");
	}

	public List<String> listModels() throws IOException {
		return HttpJson.strings(HttpJson.send(baseUrl + "/v1/models", null, null).optJSONArray("data"), "id");
	}

	/** Sends one user message without tools and returns the reply text. */
	public String chat(String model, String prompt) throws IOException {
		return LMStudioClient.firstContent(createChatCompletion(new JSONObject().put("model", model)
			.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", prompt)))));
	}

	public JSONObject createChatCompletion(JSONObject request) throws IOException {
		return HttpJson.send(baseUrl + "/v1/chat/completions", request, null);
	}
}
