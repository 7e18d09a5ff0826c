/*
 * Answers chat requests in several model-server wire formats on loopback, building each reply from
 * fixed text rules. start binds a port and sends every path to handle, which routes by path suffix
 * to one format method. Each format method flattens the conversation into prompt text, the latest
 * user words, the offered tool names, and the trailing tool results with the names of the tools
 * they answer; it then calls think and wraps the returned Reply back in that format. A format
 * method can set _status to choose the HTTP code, and ids and callNames are static state shared by
 * all requests.
 */
package brinetro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for local and cloud language-model servers, on 127.0.0.1. Every port serves the native local
 * chat API (/api/tags, /api/chat), the OpenAI-compatible API (/v1/models, /v1/chat/completions,
 * /v1/responses), the messages API (/v1/messages) and the generateContent API (/v1beta/models...).
 * Answers are computed from the request by fixed rules: tool calls picked from the tools the request
 * offers and the user's words, JSON for the classifier, planner and single-command prompts, a summary of
 * tool results, arithmetic, and word-count token usage. A model whose name contains "fallback" rejects
 * tool requests the way real servers do, so the clients' fallback paths run.
 * Run: java -cp target/classes:$HOME/.m2/repository/org/json/json/20250517/json-20250517.jar brinetro.ModelServer 11434 1234 8080
 * then, for the cloud classes, -Dads.openai.url=http://127.0.0.1:1234/v1 -Dads.anthropic.url=http://127.0.0.1:1234/v1
 * -Dads.google.url=http://127.0.0.1:1234/v1beta (plus any key, e.g. -Dads.openai.key=local).
 */
public class ModelServer {
	static final String[] MODELS = { "rules-model", "rules-model-fallback" };
	static final String VERBS = "add|create|make|insert|place|build|put|move|translate|shift|rotate|turn|delete|remove|rename|color|colour|paint|hide|show|select|deselect|save|duplicate|copy|export|list|count";
	static final String[] COLORS = { "light gray", "dark gray", "red", "green", "blue", "yellow", "orange", "purple", "pink", "white", "black", "gray", "grey", "cyan", "teal", "magenta", "brown" };
	static final String[] NUMBER_WORDS = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve" };
	static final AtomicLong ids = new AtomicLong();

	public static void main(String[] args) throws IOException {
		for (String port : args.length == 0 ? new String[] { "11434", "1234", "8080" } : args)
			System.out.println("Model stand-in on http://127.0.0.1:" + start(Integer.parseInt(port)).getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", ModelServer::handle);
		server.start();
		return server;
	}

	/** An answer: text, or tool calls (name and arguments). */
	static class Reply {
		String text = "";
		List<String> names = new ArrayList<>();
		List<JSONObject> args = new ArrayList<>();
	}

	static void handle(HttpExchange ex) throws IOException {
		// No request header is read, so requests with any API key or none are answered, where
		// hosted services reject a missing or wrong key.
		String path = ex.getRequestURI().getPath();
		int code = 200;
		JSONObject out;
		try {
			JSONObject req = "POST".equals(ex.getRequestMethod())
				? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
			long t0 = System.nanoTime();
			if (path.equals("/api/tags"))
				out = new JSONObject().put("models", list(m -> new JSONObject().put("name", m).put("model", m)));
			else if (path.endsWith("/models") && path.startsWith("/v1beta"))
				out = new JSONObject().put("models", list(m -> new JSONObject().put("name", "models/" + m)
					.put("supportedGenerationMethods", new JSONArray().put("generateContent"))));
			else if (path.endsWith("/models"))
				out = new JSONObject().put("object", "list").put("data", list(m -> new JSONObject().put("id", m).put("object", "model")));
			else if (path.equals("/api/chat"))
				out = ollama(req, t0);
			else if (path.endsWith("/chat/completions"))
				out = completions(req);
			else if (path.endsWith("/responses"))
				out = responses(req);
			else if (path.endsWith("/messages"))
				out = messages(req);
			else if (path.endsWith(":generateContent"))
				out = gemini(req);
			else {
				code = 404;
				out = new JSONObject().put("error", "not found: " + path);
			}
			if (out.has("_status")) {
				code = (Integer) out.remove("_status");
			}
		} catch (Exception e) {
			code = 400;
			out = new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
		byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	interface ModelJson {
		JSONObject of(String model);
	}

	static JSONArray list(ModelJson f) {
		JSONArray a = new JSONArray();
		for (String m : MODELS)
			a.put(f.of(m));
		return a;
	}

	// ---------------------------------------------------------------- wire formats

	static JSONObject ollama(JSONObject req, long t0) {
		// Each request gets one complete JSON body with done set to true, and the stream field is
		// never read; the native local chat API instead streams line-delimited chunks unless
		// stream is false.
		JSONArray msgs = req.optJSONArray("messages");
		List<String> tools = names(req.optJSONArray("tools"), "function");
		// The model name is only checked for "fallback"; any other name, listed or not, gets an
		// answer, where a real server rejects a model it does not have.
		if (!tools.isEmpty() && req.optString("model").contains("fallback"))
			return new JSONObject().put("_status", 500).put("error", "error parsing tool call: raw='{' err=unexpected end of JSON input");
		StringBuilder prompt = new StringBuilder();
		List<JSONObject> results = new ArrayList<>();
		List<String> called = new ArrayList<>();
		chatTurns(msgs, prompt, results, called);
		Reply r = think(prompt.toString(), lastUser(msgs), tools, results, called);
		JSONObject msg = new JSONObject().put("role", "assistant").put("content", r.text);
		if (!r.names.isEmpty()) {
			JSONArray calls = new JSONArray();
			for (int i = 0; i < r.names.size(); i++)
				calls.put(new JSONObject().put("function", new JSONObject().put("name", r.names.get(i)).put("arguments", r.args.get(i))));
			msg.put("tool_calls", calls);
		}
		long ns = System.nanoTime() - t0;
		// load_duration is fixed at 0, eval_duration equals total_duration, and there is no
		// prompt_eval_duration, whereas a real server times these phases separately.
		return new JSONObject().put("model", req.optString("model")).put("created_at", java.time.Instant.now().toString())
			.put("message", msg).put("done", true).put("prompt_eval_count", words(prompt.toString()))
			.put("eval_count", words(r.text) + r.names.size()).put("total_duration", ns).put("load_duration", 0).put("eval_duration", ns);
	}

	static JSONObject completions(JSONObject req) {
		// The stream flag is ignored here too: the reply is always one chat.completion object,
		// never a sequence of server-sent event chunks.
		JSONArray msgs = req.optJSONArray("messages");
		List<String> tools = names(req.optJSONArray("tools"), "function");
		if (!tools.isEmpty() && req.optString("model").contains("fallback"))
			return new JSONObject().put("_status", 400).put("error", new JSONObject()
				.put("message", "Unable to generate parser for this template. Automatic parser generation failed").put("code", 400));
		StringBuilder prompt = new StringBuilder();
		List<JSONObject> results = new ArrayList<>();
		List<String> called = new ArrayList<>();
		chatTurns(msgs, prompt, results, called);
		Reply r = think(prompt.toString(), lastUser(msgs), tools, results, called);
		JSONObject msg = new JSONObject().put("role", "assistant").put("content", r.names.isEmpty() ? r.text : JSONObject.NULL);
		if (!r.names.isEmpty()) {
			JSONArray calls = new JSONArray();
			for (int i = 0; i < r.names.size(); i++)
				calls.put(new JSONObject().put("id", "call_" + ids.incrementAndGet()).put("type", "function")
					.put("function", new JSONObject().put("name", r.names.get(i)).put("arguments", r.args.get(i).toString())));
			msg.put("tool_calls", calls);
		}
		int in = words(prompt.toString()), o = words(r.text) + r.names.size();
		return new JSONObject().put("id", "chatcmpl-" + ids.incrementAndGet()).put("object", "chat.completion").put("model", req.optString("model"))
			.put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", msg).put("finish_reason", r.names.isEmpty() ? "stop" : "tool_calls")))
			.put("usage", new JSONObject().put("prompt_tokens", in).put("completion_tokens", o).put("total_tokens", in + o));
	}

	/** Messages in the chat shape: the text of every turn, the trailing tool results and the calls they answer. */
	static void chatTurns(JSONArray msgs, StringBuilder prompt, List<JSONObject> results, List<String> called) {
		for (int i = 0; msgs != null && i < msgs.length(); i++) {
			JSONObject m = msgs.getJSONObject(i);
			prompt.append(text(m.opt("content"))).append('\n');
			if ("tool".equals(m.optString("role"))) {
				results.add(parse(text(m.opt("content"))));
			} else {
				results.clear();
				called.clear();
				JSONArray calls = m.optJSONArray("tool_calls");
				for (int c = 0; calls != null && c < calls.length(); c++)
					called.add(calls.getJSONObject(c).getJSONObject("function").optString("name"));
			}
		}
	}

	static String lastUser(JSONArray msgs) {
		for (int i = msgs == null ? -1 : msgs.length() - 1; i >= 0; i--)
			if ("user".equals(msgs.getJSONObject(i).optString("role")))
				return text(msgs.getJSONObject(i).opt("content"));
		return "";
	}

	static final Map<String, String> callNames = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * previous_response_id is not read; only the items sent in input count, plus callNames to
	 * match outputs to their call ids, whereas the hosted API can continue a stored response.
	 */
	static JSONObject responses(JSONObject req) {
		List<String> tools = names(req.optJSONArray("tools"), null);
		Object input = req.opt("input");
		List<JSONObject> results = new ArrayList<>();
		List<String> called = new ArrayList<>();
		String user = "";
		if (input instanceof JSONArray a) {
			for (int i = 0; i < a.length(); i++) {
				JSONObject item = a.getJSONObject(i);
				if ("function_call_output".equals(item.optString("type"))) {
					results.add(parse(item.optString("output")));
					called.add(callNames.getOrDefault(item.optString("call_id"), ""));
				} else
					user += text(item.opt("content")) + "\n";
			}
		} else
			user = String.valueOf(input);
		String prompt = req.optString("instructions") + "\n" + user;
		Reply r = think(prompt, user, tools, results, called);
		JSONArray output = new JSONArray();
		for (int i = 0; i < r.names.size(); i++) {
			String callId = "call_" + ids.incrementAndGet();
			callNames.put(callId, r.names.get(i));
			output.put(new JSONObject().put("type", "function_call").put("id", "fc_" + ids.incrementAndGet()).put("call_id", callId)
				.put("name", r.names.get(i)).put("arguments", r.args.get(i).toString()));
		}
		if (r.names.isEmpty())
			output.put(new JSONObject().put("type", "message").put("role", "assistant")
				.put("content", new JSONArray().put(new JSONObject().put("type", "output_text").put("text", r.text))));
		int in = words(prompt), o = words(r.text) + r.names.size();
		return new JSONObject().put("id", "resp_" + ids.incrementAndGet()).put("object", "response").put("model", req.optString("model"))
			.put("output", output).put("usage", new JSONObject().put("input_tokens", in).put("output_tokens", o).put("total_tokens", in + o));
	}

	static JSONObject messages(JSONObject req) {
		// max_tokens, which the hosted messages API requires, is neither required nor applied
		// here, so replies are never cut to a length.
		List<String> tools = names(req.optJSONArray("tools"), null);
		JSONArray msgs = req.optJSONArray("messages");
		StringBuilder prompt = new StringBuilder(req.optString("system")).append('\n');
		List<JSONObject> results = new ArrayList<>();
		List<String> called = new ArrayList<>();
		Map<String, String> useNames = new LinkedHashMap<>();
		String user = "";
		for (int i = 0; msgs != null && i < msgs.length(); i++) {
			JSONObject m = msgs.getJSONObject(i);
			Object content = m.opt("content");
			results.clear();
			called.clear();
			if (content instanceof JSONArray blocks) {
				for (int b = 0; b < blocks.length(); b++) {
					JSONObject block = blocks.getJSONObject(b);
					String type = block.optString("type");
					if ("tool_use".equals(type))
						useNames.put(block.optString("id"), block.optString("name"));
					else if ("tool_result".equals(type)) {
						results.add(parse(text(block.opt("content"))));
						called.add(useNames.getOrDefault(block.optString("tool_use_id"), ""));
					}
				}
			}
			String t = text(content);
			prompt.append(t).append('\n');
			if ("user".equals(m.optString("role")) && results.isEmpty())
				user = t;
		}
		Reply r = think(prompt.toString(), user, tools, results, called);
		JSONArray content = new JSONArray();
		if (!r.text.isEmpty() || r.names.isEmpty())
			content.put(new JSONObject().put("type", "text").put("text", r.text));
		for (int i = 0; i < r.names.size(); i++)
			content.put(new JSONObject().put("type", "tool_use").put("id", "toolu_" + ids.incrementAndGet()).put("name", r.names.get(i)).put("input", r.args.get(i)));
		return new JSONObject().put("id", "msg_" + ids.incrementAndGet()).put("type", "message").put("role", "assistant")
			.put("model", req.optString("model")).put("content", content).put("stop_reason", r.names.isEmpty() ? "end_turn" : "tool_use")
			.put("usage", new JSONObject().put("input_tokens", words(prompt.toString())).put("output_tokens", words(r.text) + r.names.size()));
	}

	static JSONObject gemini(JSONObject req) {
		List<String> tools = new ArrayList<>();
		JSONArray toolGroups = req.optJSONArray("tools");
		for (int i = 0; toolGroups != null && i < toolGroups.length(); i++)
			tools.addAll(names(toolGroups.getJSONObject(i).optJSONArray("functionDeclarations"), null));
		StringBuilder prompt = new StringBuilder();
		JSONObject sys = req.optJSONObject("systemInstruction");
		if (sys != null)
			prompt.append(text(sys.opt("parts"))).append('\n');
		List<JSONObject> results = new ArrayList<>();
		List<String> called = new ArrayList<>();
		String user = "";
		JSONArray contents = req.optJSONArray("contents");
		for (int i = 0; contents != null && i < contents.length(); i++) {
			JSONArray parts = contents.getJSONObject(i).optJSONArray("parts");
			results.clear();
			called.clear();
			for (int p = 0; parts != null && p < parts.length(); p++) {
				JSONObject fr = parts.getJSONObject(p).optJSONObject("functionResponse");
				if (fr != null) {
					results.add(fr.optJSONObject("response") == null ? new JSONObject() : fr.getJSONObject("response"));
					called.add(fr.optString("name"));
				}
			}
			String t = text(parts);
			prompt.append(t).append('\n');
			if ("user".equals(contents.getJSONObject(i).optString("role")) && results.isEmpty())
				user = t;
		}
		Reply r = think(prompt.toString(), user, tools, results, called);
		JSONArray parts = new JSONArray();
		if (r.names.isEmpty())
			parts.put(new JSONObject().put("text", r.text));
		for (int i = 0; i < r.names.size(); i++)
			parts.put(new JSONObject().put("functionCall", new JSONObject().put("name", r.names.get(i)).put("args", r.args.get(i))));
		int in = words(prompt.toString()), o = words(r.text) + r.names.size();
		return new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("index", 0).put("finishReason", "STOP")
				.put("content", new JSONObject().put("role", "model").put("parts", parts))))
			.put("usageMetadata", new JSONObject().put("promptTokenCount", in).put("candidatesTokenCount", o).put("totalTokenCount", in + o));
	}

	/** Tool names from a tool list; inner names the object that holds "name" (e.g. "function"), or null when it is the tool itself. */
	static List<String> names(JSONArray tools, String inner) {
		List<String> list = new ArrayList<>();
		for (int i = 0; tools != null && i < tools.length(); i++) {
			JSONObject t = tools.getJSONObject(i);
			JSONObject f = inner == null ? t : t.optJSONObject(inner);
			if (f != null && f.has("name"))
				list.add(f.getString("name"));
		}
		return list;
	}

	/** The text of a content value: a string, or the text fields of an array of parts or blocks. */
	static String text(Object content) {
		if (content instanceof String s)
			return s;
		StringBuilder sb = new StringBuilder();
		if (content instanceof JSONArray a)
			for (int i = 0; i < a.length(); i++) {
				Object o = a.opt(i);
				if (o instanceof JSONObject j && j.has("text"))
					sb.append(j.opt("text")).append('\n');
				else if (o instanceof String s)
					sb.append(s).append('\n');
			}
		return sb.toString().trim();
	}

	static JSONObject parse(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return new JSONObject().put("text", s);
		}
	}

	static int words(String s) {
		String t = s == null ? "" : s.trim();
		return t.isEmpty() ? 0 : t.split("\\s+").length;
	}

	// ---------------------------------------------------------------- the rules

	/** The answer to a conversation: prompt is all its text, user the last user words, tools the offered tool names. */
	static Reply think(String prompt, String user, List<String> tools, List<JSONObject> results, List<String> called) {
		Reply r = new Reply();
		if (!results.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < results.size(); i++)
				sb.append(sb.length() > 0 ? " " : "").append(summarize(i < called.size() ? called.get(i) : "", results.get(i)));
			r.text = sb.toString();
		} else if (prompt.contains("Return only JSON in the form {\"mode\""))
			r.text = classify(focus(user)).toString();
		else if (prompt.contains("Convert the user's project request into a task plan"))
			r.text = plan(focus(user), commandNames(prompt, "Available ADS commands:\n")).toString();
		else if (prompt.contains("Return only one compact JSON object with keys command and params")) {
			List<String> commands = commandNames(prompt, "Available commands:\n");
			Reply intent = new Reply();
			intents(focus(user), commands, intent);
			r.text = intent.names.isEmpty() ? "{\"command\":\"system.ping\",\"params\":{}}"
				: new JSONObject().put("command", intent.names.get(0)).put("params", intent.args.get(0)).toString();
		} else if (prompt.contains("Answer the user's original request directly using the completed task workflow results"))
			r.text = workflowAnswer(user);
		else if (!tools.isEmpty()) {
			intents(focus(user), tools, r);
			if (r.names.isEmpty())
				r.text = "I found no scene action in \"" + focus(user).trim() + "\". The tools I can use are: " + String.join(", ", tools) + ".";
		} else
			r.text = plainAnswer(focus(user));
		return r;
	}

	/** The request part of a prompt: after the last "User request:" or the "Task:" block, else the whole text. */
	static String focus(String s) {
		int u = s.lastIndexOf("User request:\n");
		if (u >= 0) {
			s = s.substring(u + 14);
			int end = s.indexOf("\nReturn only JSON like");
			return end >= 0 ? s.substring(0, end) : s;
		}
		int t = s.indexOf("Task:\n");
		if (t >= 0) {
			s = s.substring(t + 6);
			int end = s.indexOf("\n\n");
			return end >= 0 ? s.substring(0, end) : s;
		}
		return s;
	}

	/** Command names listed one a line after header as "name: ..." or "- name: ...". */
	static List<String> commandNames(String prompt, String header) {
		List<String> list = new ArrayList<>();
		int at = prompt.indexOf(header);
		if (at < 0)
			return list;
		for (String line : prompt.substring(at + header.length()).split("\n")) {
			Matcher m = Pattern.compile("^(?:- )?([a-z_]+\\.[a-z_]+):").matcher(line);
			if (!m.find())
				break;
			list.add(m.group(1));
		}
		return list;
	}

	static List<String> clauses(String text) {
		List<String> list = new ArrayList<>();
		String split = "(?i)\\s*(?:;|\\n+|\\.(?!\\d)\\s*|(?:,|\\band\\b|\\bthen\\b)+\\s*(?=(?:then\\s+)?(?:" + VERBS + ")\\b))\\s*";
		for (String c : text.split(split))
			if (!c.isBlank())
				list.add(c.trim());
		return list;
	}

	static int countWord(String w) {
		for (int i = 0; i < NUMBER_WORDS.length; i++)
			if (NUMBER_WORDS[i].equals(w))
				return i;
		return w.matches("\\d+") ? Integer.parseInt(w) : 1;
	}

	static Double num(String c, String key) {
		Matcher m = Pattern.compile("(?i)\\b" + key + "\\b\\s*(?:=|:|of|is|to)?\\s*(-?\\d+(?:\\.\\d+)?)").matcher(c);
		return m.find() ? Double.valueOf(m.group(1)) : null;
	}

	static double[] triple(String c, String lead) {
		Matcher m = Pattern.compile("(?i)\\b" + lead + "\\s*\\(?\\s*(-?\\d+(?:\\.\\d+)?)\\s*,?\\s*(-?\\d+(?:\\.\\d+)?)\\s*,?\\s*(-?\\d+(?:\\.\\d+)?)").matcher(c);
		return m.find() ? new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)) } : null;
	}

	static JSONArray objectIds(String c) {
		JSONArray a = new JSONArray();
		Matcher m = Pattern.compile("(?i)\\b(?:objects?|ids?)\\s*(?:ids?\\s*)?((?:#?\\d+\\s*(?:,|and)?\\s*)+)").matcher(c);
		while (m.find()) {
			Matcher n = Pattern.compile("\\d+").matcher(m.group(1));
			while (n.find())
				a.put(Integer.parseInt(n.group()));
		}
		return a;
	}

	/** Adds to r the tool calls the words ask for, keeping only those whose names are offered (tool names or dotted command names). */
	static void intents(String text, List<String> offered, Reply r) {
		for (String c : clauses(text)) {
			String l = c.toLowerCase(Locale.ROOT);
			JSONArray objs = objectIds(c);
			Object first = objs.isEmpty() ? null : objs.get(0);
			Matcher m;
			String color = null;
			for (String col : COLORS)
				if (color == null && l.matches(".*\\b" + col + "\\b.*"))
					color = col;
			if ((m = Pattern.compile("(?i)\\bsave\\s+(?:the\\s+scene\\s+)?as\\s+(\\S+)").matcher(c)).find())
				call(r, offered, "scene.save_as", new JSONObject().put("path", m.group(1)));
			else if (l.matches(".*\\bexport\\b.*\\bdxf\\b.*"))
				call(r, offered, "scene.export_dxf", new JSONObject());
			else if (l.matches("(?s).*\\bsave\\b.*"))
				call(r, offered, "scene.save", new JSONObject());
			else if (first != null && (m = Pattern.compile("(?i)\\brename\\b.*?\\bto\\s+\"?([^\"]+?)\"?\\s*$").matcher(c)).find())
				call(r, offered, "scene.rename_object", new JSONObject().put("object_id", first).put("name", m.group(1)));
			else if (!objs.isEmpty() && l.matches(".*\\b(delete|remove)\\b.*"))
				call(r, offered, "scene.delete_objects", new JSONObject().put("object_ids", objs));
			else if (!objs.isEmpty() && l.matches(".*\\b(duplicate|copy)\\b.*"))
				call(r, offered, "scene.duplicate_objects", offsets(c, new JSONObject().put("object_ids", objs)));
			else if (first != null && l.matches(".*\\b(move|translate|shift)\\b.*"))
				call(r, offered, "scene.move_object", offsets(c, new JSONObject().put("object_id", first)));
			else if (first != null && l.matches(".*\\b(rotate|turn)\\b.*"))
				call(r, offered, "scene.rotate_object", rotation(c, new JSONObject().put("object_id", first)));
			else if (color != null && (!objs.isEmpty() || l.matches(".*\\b(selected|selection)\\b.*")) && !l.matches(".*\\b(add|create|insert|place|build)\\b.*")) {
				JSONObject p = new JSONObject().put("color_name", color);
				if (!objs.isEmpty())
					p.put("object_ids", objs);
				call(r, offered, "scene.set_object_color", p);
			} else if (l.matches(".*\\bshow\\b.*\\bhidden\\b.*"))
				call(r, offered, "scene.show_hidden_objects", new JSONObject());
			else if (first != null && l.matches(".*\\b(hide|show|unhide)\\b.*"))
				call(r, offered, "scene.set_object_visibility", new JSONObject().put("object_id", first).put("visible", !l.matches(".*\\bhide\\b.*")));
			else if (l.matches(".*\\b(deselect|clear the selection|clear selection|select nothing)\\b.*"))
				call(r, offered, "scene.clear_selection", new JSONObject());
			else if (!objs.isEmpty() && l.matches(".*\\bselect\\b.*"))
				call(r, offered, "scene.select_objects", new JSONObject().put("object_ids", objs));
			else if ((m = Pattern.compile("(?i)\\b(?:(\\d+|" + String.join("|", NUMBER_WORDS) + "|an?)\\s+)?(?:(?!\\d|(?:" + String.join("|", NUMBER_WORDS) + ")\\b)[\\w.\"-]+\\s+){0,3}?(cubes?|box(?:es)?|spheres?|balls?|cylinders?|square\\s+tubes?|round\\s+tubes?|tubes?|pipes?)\\b").matcher(c)).find()
				&& (l.matches(".*\\b(add|create|make|insert|place|build|put|need|want)\\b.*") || m.group(1) != null))
				add(r, offered, c, m.group(1) == null ? 1 : countWord(m.group(1).toLowerCase(Locale.ROOT)), m.group(2).toLowerCase(Locale.ROOT));
			else if (l.matches(".*\\b(what|which)\\b.*\\bselected\\b.*|.*\\bselection\\b.*"))
				call(r, offered, "scene.get_selection", new JSONObject());
			else if (l.matches(".*\\b(list|show|how many|count|what|which)\\b.*\\b(objects?|scene|cubes|spheres|cylinders|tubes)\\b.*"))
				call(r, offered, "scene.list_objects", new JSONObject());
		}
	}

	static JSONObject offsets(String c, JSONObject p) {
		double[] t = triple(c, "by");
		String[] keys = { "dx", "dy", "dz" };
		for (int i = 0; i < 3; i++) {
			Double v = num(c, keys[i]);
			if (v == null)
				v = num(c, keys[i].substring(1));
			p.put(keys[i], v != null ? v : t != null ? t[i] : 0.0);
		}
		return p;
	}

	static JSONObject rotation(String c, JSONObject p) {
		JSONObject q = offsets(c, p);
		Matcher m = Pattern.compile("(?i)(-?\\d+(?:\\.\\d+)?)\\s*(?:degrees?|deg|°)?\\s*(?:about|around|on)\\s+(?:the\\s+)?([xyz])").matcher(c);
		if (m.find())
			q.put("d" + m.group(2).toLowerCase(Locale.ROOT), Double.parseDouble(m.group(1)));
		return q;
	}

	static void add(Reply r, List<String> offered, String c, int count, String shape) {
		String cmd = shape.startsWith("square") ? "scene.add_square_tube" : shape.matches("(round\\s+)?(tubes?|pipes?)") ? "scene.add_round_tube" : "scene.add_primitive";
		String type = shape.startsWith("cube") || shape.startsWith("box") ? "cube" : shape.startsWith("sphere") || shape.startsWith("ball") ? "sphere" : "cylinder";
		double[] at = triple(c, "at");
		Matcher named = Pattern.compile("(?i)\\b(?:named|called)\\s+\"?([^\",]+?)\"?\\s*(?:$|,|\\bat\\b|\\bwith\\b)").matcher(c);
		for (int i = 0; i < count; i++) {
			JSONObject p = new JSONObject();
			if (cmd.equals("scene.add_primitive"))
				p.put("type", type);
			String[] keys = cmd.equals("scene.add_primitive") ? new String[] { "width", "height", "depth" }
				: cmd.equals("scene.add_round_tube") ? new String[] { "length", "diameter", "wall_thickness" } : new String[] { "length", "size", "wall_thickness" };
			for (String k : keys) {
				Double v = num(c, k.replace("wall_thickness", "wall"));
				if (v != null)
					p.put(k, v);
			}
			if (!cmd.equals("scene.add_primitive") && !p.has("length"))
				p.put("length", num(c, "long") != null ? num(c, "long") : 12.0);
			String[] axes = { "x", "y", "z" };
			double step = p.optDouble("width", p.optDouble("diameter", p.optDouble("size", 1.0))) * 2;
			for (int k = 0; k < 3; k++) {
				Double v = num(c, axes[k]);
				double base = v != null ? v : at != null ? at[k] : 0;
				if (k == 0)
					base += i * step;
				if (v != null || at != null || (k == 0 && i > 0))
					p.put(axes[k], base);
			}
			if (named.find(0))
				p.put("name", count > 1 ? named.group(1).trim() + " " + (i + 1) : named.group(1).trim());
			call(r, offered, cmd, p);
		}
	}

	static void call(Reply r, List<String> offered, String command, JSONObject args) {
		String tool = command.replaceAll("[^A-Za-z0-9_-]", "_");
		for (String name : offered)
			if (name.equals(command) || name.equals(tool)) {
				r.names.add(name);
				r.args.add(args);
				return;
			}
	}

	static String summarize(String tool, JSONObject res) {
		if (res.has("error"))
			return "The command failed: " + res.opt("error") + ".";
		String verb = tool.replaceFirst("^scene_", "").replaceFirst("^scene\\.", "").replaceFirst("_.*", "");
		verb = switch (verb) {
			case "add" -> "Added";
			case "delete" -> "Deleted";
			case "move" -> "Moved";
			case "rotate" -> "Rotated";
			case "rename" -> "Renamed";
			case "duplicate" -> "Duplicated";
			case "select" -> "Selected";
			case "set" -> "Updated";
			default -> "";
		};
		if (res.has("object"))
			return (verb.isEmpty() ? "Object" : verb) + " " + describe(res.getJSONObject("object")) + ".";
		if (res.has("objects")) {
			JSONArray a = res.getJSONArray("objects");
			StringBuilder sb = new StringBuilder((verb.isEmpty() ? "" : verb + " ") + a.length() + (a.length() == 1 ? " object" : " objects") + (a.isEmpty() ? "." : ": "));
			for (int i = 0; i < a.length(); i++)
				sb.append(i > 0 ? "; " : "").append(describe(a.getJSONObject(i)));
			return sb.append(a.isEmpty() ? "" : ".").toString();
		}
		if (res.has("deleted_count"))
			return "Deleted " + res.get("deleted_count") + " objects.";
		if (res.has("selection")) {
			JSONObject s = res.getJSONObject("selection");
			return "The selection holds " + s.opt("object_count") + " objects.";
		}
		if (res.has("path"))
			return "Saved to " + res.get("path") + ".";
		StringBuilder sb = new StringBuilder("Done");
		for (String k : res.keySet())
			if (!(res.get(k) instanceof JSONObject) && !(res.get(k) instanceof JSONArray))
				sb.append(sb.length() == 4 ? ": " : ", ").append(k.replace('_', ' ')).append(' ').append(res.get(k));
		return sb + ".";
	}

	static String describe(JSONObject o) {
		String s = o.optString("type", "object") + " \"" + o.optString("name") + "\" (ID " + o.opt("id") + ")";
		JSONObject at = o.optJSONObject("origin");
		if (at != null)
			s += " at " + fmt(at.optDouble("x")) + "," + fmt(at.optDouble("y")) + "," + fmt(at.optDouble("z"));
		return s;
	}

	static String fmt(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.US, "%.3f", v).replaceAll("0+$", "");
	}

	static JSONObject classify(String text) {
		String l = text.toLowerCase(Locale.ROOT);
		Reply r = new Reply();
		List<String> all = List.of("scene.add_primitive", "scene.add_round_tube", "scene.add_square_tube");
		intents(text, all, r);
		if (r.names.size() >= 2 || l.matches("(?s).*\\b(project|requirements?)\\b.*"))
			return new JSONObject().put("mode", "multi_step_project").put("reason", r.names.size() >= 2 ? r.names.size() + " objects to add" : "the request names a project or requirements");
		if (l.trim().matches("(?s)(what|how|why|which|who|where|when|is|are|can|does|do)\\b.*") || l.trim().endsWith("?"))
			return new JSONObject().put("mode", "question_only").put("reason", "the request is a question");
		return new JSONObject().put("mode", "direct_action").put("reason", "a single action");
	}

	static JSONObject plan(String text, List<String> commands) {
		JSONArray tasks = new JSONArray();
		for (String c : clauses(text)) {
			Reply r = new Reply();
			intents(c, List.of("scene.add_primitive", "scene.add_round_tube", "scene.add_square_tube"), r);
			JSONObject task = new JSONObject().put("description", c.substring(0, 1).toUpperCase(Locale.ROOT) + c.substring(1));
			JSONArray reqs = new JSONArray();
			if (!r.names.isEmpty() && commands.contains("scene.find_objects")) {
				String cmd = r.names.get(0);
				String type = cmd.endsWith("round_tube") ? "RoundTube" : cmd.endsWith("square_tube") ? "SquareTube"
					: r.args.get(0).getString("type").substring(0, 1).toUpperCase(Locale.ROOT) + r.args.get(0).getString("type").substring(1);
				reqs.put(new JSONObject().put("description", "Scene contains at least " + r.names.size() + " " + type + " objects")
					.put("check_type", "scene_query_check").put("check_payload", new JSONObject().put("command", "scene.find_objects")
						.put("params", new JSONObject().put("type", type)).put("expect", new JSONObject().put("path", "match_count").put("min", r.names.size()))));
			} else
				reqs.put(new JSONObject().put("description", "Review: " + c).put("check_type", "manual_review").put("check_payload", new JSONObject()));
			tasks.put(task.put("requirements", reqs));
		}
		return new JSONObject().put("tasks", tasks);
	}

	static String workflowAnswer(String prompt) {
		StringBuilder sb = new StringBuilder();
		int at = prompt.indexOf("Execution summary:\n");
		if (at >= 0)
			sb.append(prompt.substring(at + 19).split("\n")[0].trim());
		int done = 0, total = 0;
		for (String line : prompt.split("\n"))
			if (line.trim().startsWith("Status: ")) {
				total++;
				if (line.trim().equals("Status: done"))
					done++;
			}
		sb.append(sb.length() > 0 ? " " : "").append(done).append(" of ").append(total).append(" tasks are done");
		for (String line : prompt.split("\n"))
			if (line.trim().startsWith("Requirement: ") && !line.trim().endsWith("-> passed"))
				sb.append("; not yet met: ").append(line.trim().substring(13));
		return sb.append('.').toString();
	}

	static String plainAnswer(String text) {
		Matcher m = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*([-+*/x×])\\s*(-?\\d+(?:\\.\\d+)?)").matcher(text);
		if (m.find()) {
			double a = Double.parseDouble(m.group(1)), b = Double.parseDouble(m.group(3));
			double v = switch (m.group(2)) {
				case "+" -> a + b;
				case "-" -> a - b;
				case "/" -> a / b;
				default -> a * b;
			};
			return m.group(1) + " " + m.group(2) + " " + m.group(3) + " = " + fmt(v);
		}
		Reply r = new Reply();
		List<String> all = new ArrayList<>();
		for (String v : new String[] { "add_primitive", "add_round_tube", "add_square_tube", "list_objects", "move_object", "delete_objects", "rename_object", "set_object_color", "select_objects", "save" })
			all.add("scene." + v);
		intents(text, all, r);
		String words = words(text) + " words";
		if (r.names.isEmpty())
			return "You wrote " + words + "; I see no scene action or sum in them.";
		StringBuilder sb = new StringBuilder("You wrote " + words + ", asking for:");
		for (int i = 0; i < r.names.size(); i++)
			sb.append(i > 0 ? "," : "").append(' ').append(r.names.get(i)).append(' ').append(r.args.get(i));
		return sb.append('.').toString();
	}
}
