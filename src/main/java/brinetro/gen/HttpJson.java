package brinetro.gen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.prefs.Preferences;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON over HTTP for the model clients, and the settings that point them at a host.
 */
public class HttpJson {

	/** The setting NAME: system property "ads.NAME", else the language window preference "languageInterface.NAME", else def. */
	public static String setting(String name, String def) {
		String v = System.getProperty("ads." + name);
		if (v == null || v.isBlank())
			v = Preferences.userRoot().node("brinetro").get("languageInterface." + name, def);
		return v == null || v.isBlank() ? def : v.trim().replaceAll("/+$", "");
	}

	public static void putSetting(String name, String value) {
		Preferences.userRoot().node("brinetro").put("languageInterface." + name, value);
	}

	/** Sends a GET (body null) or POST and returns the answer as JSON; any status but 2xx throws "HTTP code: body". */
	public static JSONObject send(String url, JSONObject body, Map<String, String> headers, int connectMs, int readMs) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(connectMs);
		c.setReadTimeout(readMs);
		c.setRequestProperty("Accept", "application/json");
		if (headers != null)
			headers.forEach(c::setRequestProperty);
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		InputStream in = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		c.disconnect();
		if (code < 200 || code >= 300)
			throw new IOException("HTTP " + code + ": " + text);
		return text.isBlank() ? new JSONObject() : new JSONObject(text);
	}

	public static JSONObject send(String url, JSONObject body, Map<String, String> headers) throws IOException {
		return send(url, body, headers, 3000, 600000);
	}

	/** True when a GET of the url answers 2xx within a short time. */
	public static boolean answers(String url) {
		try {
			send(url, null, null, 700, 2000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The string values of key in each object of the array. */
	public static java.util.List<String> strings(JSONArray array, String key) {
		java.util.List<String> list = new java.util.ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o != null && o.has(key))
				list.add(o.getString(key));
		}
		return list;
	}
}
