/*
 * Tests that open a real ADSWindow, drive its language window and RPC server, and then check the
 * scene the window holds. The static helpers are shared across the tests. find and terminal locate
 * the Swing widgets of the window titled "Language Terminal", open creates that window on the
 * event thread, waitFor polls for results that arrive from other threads, and named looks objects
 * up by name. Tests that change a system property or preference undo it in a finally block, so
 * later tests start from the defaults.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.gen.HttpJson;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The language window's built-in commands, chat with tool calls, tasks on H2, the RPC server, Selection to Code. */
class AiTest {
	@TempDir
	Path dir;

	/**
	 * Searches c's descendants depth first, but not c itself, and returns the first one of the
	 * given type. When text is non-null only an AbstractButton whose text equals it can match, so
	 * a non-button type paired with non-null text never matches. Returns null when nothing
	 * matches.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || (child instanceof AbstractButton b && text.equals(b.getText()))))
				return type.cast(child);
			if (child instanceof Container k) {
				T found = find(k, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first visible frame titled "Language Terminal", or null if there is none; the
	 * cast assumes that frame is a JFrame.
	 */
	static JFrame terminal() {
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && "Language Terminal".equals(f.getTitle()))
				return (JFrame) f;
		return null;
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds. It returns quietly on timeout, so the
	 * caller's own assertions report the failure.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	/**
	 * Runs languageInterfaceCommand on the event thread and blocks until it finishes; the
	 * AtomicReference carries its result back out of the lambda.
	 */
	static LanguageInterface open(ADSWindow window) throws Exception {
		AtomicReference<LanguageInterface> li = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> li.set(window.languageInterfaceCommand()));
		return li.get();
	}

	/**
	 * Returns the first object with that exact name, or null; the polling tests rely on the null
	 * to mean "not added yet".
	 */
	static ObjectInfo named(Scene scene, String name) {
		for (ObjectInfo info : scene.getObjects())
			if (name.equals(info.getName()))
				return info;
		return null;
	}

	@Test
	void builtInCommandsAddAndListObjects() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		LanguageInterface li = open(window);
		// The count is taken before the command, so the new cylinder is expected at index before,
		// the end of the object list.
		int before = window.getScene().getNumObjects();
		assertEquals("A cylinder has been added.", li.processLanguage("add a cylinder width 2 x 2.5 y 1"));
		ObjectInfo cyl = window.getScene().getObject(before);
		assertTrue(cyl.getObject() instanceof Cylinder);
		assertEquals("Cylinder", cyl.getName());
		assertEquals(2.5, cyl.getCoords().getOrigin().x, 1e-9);
		assertEquals(1, cyl.getCoords().getOrigin().y, 1e-9);
		assertEquals("There are " + (before + 1) + " objects.", li.processLanguage("how many objects are there?"));
		assertTrue(li.processLanguage("list all objects").contains("Object " + cyl.getId() + " is a Cylinder"));
		// An id that is not in the scene must produce a reply that starts with "Sorry" instead of
		// throwing.
		assertTrue(li.processLanguage("Move object 4200 by dx 5 dy 0 dz 0.").startsWith("Sorry"), "an unknown id is no crash");
		SwingUtilities.invokeAndWait(() -> terminal().dispose());
		BrineTro.closeWindow(window);
	}

	@Test
	void chatTurnThroughTheStandInServerAddsTheObject() throws Exception {
		// Port 0 lets the system choose a free port. The ads.ollama.url property then points the
		// application at this local server, and the preference picks the provider that
		// LanguageInterface reads. All three are undone in finally.
		HttpServer server = ModelServer.start(0);
		System.setProperty("ads.ollama.url", "http://127.0.0.1:" + server.getAddress().getPort());
		Preferences.userNodeForPackage(LanguageInterface.class).putInt("languageInterface.provider", 100);
		try {
			ADSWindow window = StartTest.openWindow(Scene.createDefault());
			open(window);
			JFrame frame = terminal();
			SwingUtilities.invokeAndWait(() -> {
				// With null text, find returns the first JTextField in the terminal, which this
				// test takes to be the input field.
				find(frame.getContentPane(), JTextField.class, null).setText("Add a cube named Box at 1, 2, 3 with width 2");
				find(frame.getContentPane(), AbstractButton.class, "Send").doClick();
			});
			// The model's reply is handled off the test thread, so the test polls until the object
			// named in the prompt exists.
			waitFor(() -> named(window.getScene(), "Box") != null);
			ObjectInfo box = named(window.getScene(), "Box");
			assertNotNull(box, "the model's tool call added the cube");
			assertTrue(box.getObject() instanceof Cube);
			// The origin is compared through its string form rather than through Vec3 equality.
			assertEquals(new Vec3(1, 2, 3).toString(), box.getCoords().getOrigin().toString());
			// The requested width of 2 must show up as the x size of the cube's bounding box.
			assertEquals(2, box.getObject().getBounds().getSize().x, 1e-9);
			SwingUtilities.invokeAndWait(frame::dispose);
			BrineTro.closeWindow(window);
		} finally {
			Preferences.userNodeForPackage(LanguageInterface.class).remove("languageInterface.provider");
			System.clearProperty("ads.ollama.url");
			server.stop(0);
		}
	}

	@Test
	void taskSavedInH2IsReadBackAndVerifiedFromTheWindow() throws Exception {
		// The scene's directory and name decide where TaskStore writes: for frame.ads in dir, the
		// database is frame/tasks.mv.db, as asserted below.
		Scene scene = Scene.createDefault();
		scene.setDirectory(dir.toString());
		scene.setName("frame.ads");
		TaskStore store = new TaskStore(scene);
		store.initialize();
		long task = store.createTask("Place one cube");
		long req = store.createRequirement(task, "Scene holds a cube");
		// The check runs scene.find_objects for type Cube, reads the "objects" entry of the result
		// and expects exactly 1 match.
		store.updateRequirementCheck(req, "count_check", new JSONObject().put("command", "scene.find_objects")
			.put("params", new JSONObject().put("type", "Cube")).put("result_path", "objects").put("expected_count", 1).toString());
		assertTrue(new File(dir.toFile(), "frame/tasks.mv.db").exists());
		// A second TaskStore on the same scene reads the task back, which shows it was stored in
		// the database and not only held in memory.
		List<TaskStore.TaskRecord> tasks = new TaskStore(scene).loadTasks();
		assertEquals("Place one cube", tasks.get(0).description);
		assertEquals("count_check", tasks.get(0).requirements.get(0).checkType);

		ADSWindow window = StartTest.openWindow(scene);
		// Adds one cube to the scene before verifying, so the count check has something to find.
		window.addObject(new ObjectInfo(new Cube(1, 1, 1), new CoordinateSystem(), "Cube"), null);
		open(window);
		SwingUtilities.invokeAndWait(() -> find(terminal().getContentPane(), AbstractButton.class, "Verify All").doClick());
		// Verification runs off the event thread. Any exception while loading the tasks counts as
		// "not done yet", and polling goes on.
		waitFor(() -> {
			try {
				return "done".equals(store.loadTasks().get(0).status);
			} catch (Exception e) {
				return false;
			}
		});
		TaskStore.TaskRecord checked = store.loadTasks().get(0);
		assertEquals("passed", checked.requirements.get(0).status);
		assertEquals("done", checked.status);
		SwingUtilities.invokeAndWait(() -> terminal().dispose());
		BrineTro.closeWindow(window);
	}

	@Test
	void rpcCallsOverLoopbackListAndCreateObjects() throws Exception {
		// Binds an ephemeral port and closes the socket straight away, only to learn a free port
		// number for ads.rpc.port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("ads.rpc.port", "" + port);
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		try {
			// startRpcServer must bind the port given in ads.rpc.port and return it.
			assertEquals(port, window.startRpcServer());
			String url = "http://127.0.0.1:" + port;
			assertEquals("ok", HttpJson.send(url + "/health", null, null).getString("status"));
			// A JSON-RPC 2.0 call; the reply must echo the request id 1.
			JSONObject made = HttpJson.send(url + "/rpc", new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "scene.add_round_tube")
				.put("params", new JSONObject().put("length", 24).put("name", "Rail")), Map.of());
			assertEquals(1, made.getInt("id"));
			ObjectInfo rail = named(window.getScene(), "Rail");
			assertTrue(rail.getObject() instanceof ArcObject);
			JSONArray objects = HttpJson.send(url + "/rpc", new JSONObject().put("jsonrpc", "2.0").put("id", 2).put("method", "scene.list_objects"), null)
				.getJSONObject("result").getJSONArray("objects");
			// list_objects returns every object in the scene, and Rail, added last, comes last in
			// the list.
			assertEquals(window.getScene().getNumObjects(), objects.length());
			assertEquals("Rail", objects.getJSONObject(objects.length() - 1).getString("name"));
			HttpJson.send(url + "/rpc", new JSONObject().put("jsonrpc", "2.0").put("id", 3).put("method", "scene.add_primitive")
				.put("params", new JSONObject().put("type", "sphere").put("width", 2).put("height", 2).put("depth", 2).put("name", "Ball")), null);
			// A sphere requested with width 2 must come out with a bounding box 2 wide along x.
			assertEquals(2.0, named(window.getScene(), "Ball").getObject().getBounds().getSize().x, 1e-9, "sphere as wide as asked");
			File target = new File(System.getProperty("java.io.tmpdir"), "rpc-" + port + ".ads");
			String save = new JSONObject().put("jsonrpc", "2.0").put("id", 4).put("method", "scene.save_as").put("params", new JSONObject().put("path", target.getPath())).toString();
			// The same save request, sent with a text/plain content type and a foreign Origin
			// header, must be rejected with 403, and no file may be written.
			java.net.http.HttpResponse<String> refused = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(url + "/rpc"))
				.header("Content-Type", "text/plain").header("Origin", "http://page.example").POST(java.net.http.HttpRequest.BodyPublishers.ofString(save)).build(),
				java.net.http.HttpResponse.BodyHandlers.ofString());
			assertEquals(403, refused.statusCode());
			assertTrue(!target.exists(), "a web page's request saves nothing");
		} finally {
			window.stopRpcServer();
			System.clearProperty("ads.rpc.port");
			BrineTro.closeWindow(window);
		}
		// After stopRpcServer, the health endpoint must no longer answer on that port.
		assertTrue(!HttpJson.answers("http://127.0.0.1:" + port + "/health"), "stopped");
	}

	@Test
	void selectionToCodeEmitsTheSelectedTube() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// A two-point tube from the origin to (10, 0, 0). The generated code must name ArcObject
		// and "Top Rail" and contain the coordinate 10.
		ArcObject arc = new ArcObject(new Vec3[] { new Vec3(0, 0, 0), new Vec3(10, 0, 0) }, new float[2], 0, false);
		arc.setTubeDiameter(1.5);
		ObjectInfo tube = new ObjectInfo(arc, new CoordinateSystem(), "Top Rail");
		window.addObject(tube, null);
		window.setSelection(tube);
		// System.out is swapped for a buffer to capture what SelectionToCode.go prints; finally
		// restores it even if go throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			SelectionToCode.go(window);
		} finally {
			System.setOut(old);
		}
		String code = out.toString();
		assertTrue(code.contains("new ArcObject") && code.contains("Top Rail") && code.contains("10"), code);
		BrineTro.closeWindow(window);
	}

	@Test
	void standInAnswersFollowTheRequest() throws Exception {
		// Calls ModelServer.completions directly, without HTTP, offering a single tool named
		// scene_add_primitive.
		JSONObject tool = new JSONObject().put("type", "function").put("function", new JSONObject().put("name", "scene_add_primitive"));
		JSONObject calls = ModelServer.completions(new JSONObject().put("model", "m").put("tools", new JSONArray().put(tool))
			.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", "add 3 cubes width 2"))));
		JSONArray tc = calls.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getJSONArray("tool_calls");
		// "add 3 cubes width 2" must yield three tool calls, where the second call's x argument is
		// 4.0, and the usage must report 5 prompt tokens.
		assertEquals(3, tc.length());
		assertEquals(4.0, new JSONObject(tc.getJSONObject(1).getJSONObject("function").getString("arguments")).getDouble("x"), 1e-9);
		assertEquals(5, calls.getJSONObject("usage").getInt("prompt_tokens"));
		// "delete object 4" matches no offered tool, so the reply carries no tool_calls at all.
		JSONObject none = ModelServer.completions(new JSONObject().put("tools", new JSONArray().put(tool))
			.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", "delete object 4"))));
		assertNull(none.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optJSONArray("tool_calls"), "not offered");
		// The ollama entry point gets a prompt that asks for a mode as JSON; a request with two
		// separate adds must be classified as multi_step_project.
		String mode = ModelServer.ollama(new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("role", "user")
			.put("content", "Return only JSON in the form {\"mode\":...}\nUser request:\nadd a cube and add a sphere"))), 0)
			.getJSONObject("message").getString("content");
		assertEquals("multi_step_project", new JSONObject(mode).getString("mode"));
	}
}
