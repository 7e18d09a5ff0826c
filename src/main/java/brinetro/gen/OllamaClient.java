package brinetro.gen;

import java.io.IOException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for a local Ollama server (native /api endpoints); its address is the setting "ollama.url".
 */
public class OllamaClient {
	private final String baseUrl = HttpJson.setting("ollama.url", "http://localhost:11434");

	/** One chat message: a role (system, user, assistant, tool) and its text. */
	public static class ChatMessage {
		public final String role;
		public final String content;

		public ChatMessage(String role, String content) {
			this.role = role;
			this.content = content;
		}
	}

	public boolean isAvailable() {
		return HttpJson.answers(baseUrl + "/api/tags");
	}

	public List<String> listModels() throws IOException {
		return HttpJson.strings(HttpJson.send(baseUrl + "/api/tags", null, null).optJSONArray("models"), "name");
	}

	/** Sends the messages without tools and returns the reply text. */
	public String chat(String model, List<ChatMessage> messages) throws IOException {
		JSONArray list = new JSONArray();
		for (ChatMessage m : messages)
			list.put(new JSONObject().put("role", m.role).put("content", m.content));
		JSONObject response = createChatResponse(new JSONObject().put("model", model).put("messages", list));
		JSONObject message = response.optJSONObject("message");
		return message == null ? "" : message.optString("content", "");
	}

	/** Posts a chat request (not streamed) and returns the whole answer. */
	public JSONObject createChatResponse(JSONObject request) throws IOException {
		JSONObject body = new JSONObject(request.toString()).put("stream", false);
		return HttpJson.send(baseUrl + "/api/chat", body, null);
	}
}
