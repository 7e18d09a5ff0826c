/*
 * Routes named commands to handlers that read or change the scene of one ADSWindow and reply with
 * JSON, and can also offer them through a small HTTP server bound to 127.0.0.1. The constructor
 * fills an ordered name-to-command map once. executeCommand looks a name up and runs that
 * SimpleCommand's lambda, which in most commands does its scene work inside context.callOnUiThread
 * and returns that call's JSON. Clients refer to objects by ObjectInfo ids, and helpers turn those
 * ids into ObjectInfo references or current scene indices just before use. The RPC server parses
 * JSON-RPC style POST bodies on its own pool threads and hands method and params to
 * executeCommand. Start, stop and the status getters are synchronized because they share the
 * rpcServer field.
 */
package brinetro.gen;

import brinetro.ADSWindow;
import brinetro.NotchIntersections;
import brinetro.RecentFiles;
import brinetro.Scene;
import brinetro.gen.commands.CommandContext;
import brinetro.gen.commands.CommandInterface;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Light;
import brinetro.object.Mesh;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SceneCamera;
import brinetro.object.Sphere;
import brinetro.object.SquareTube;
import brinetro.object.TriangleMesh;
import brinetro.texture.Texture;
import brinetro.texture.UniformMapping;
import brinetro.texture.UniformTexture;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic command gateway for LLM clients.
 *
 * It exposes a small command set, and an optional localhost RPC server can
 * also be enabled for external tools.
 *
 * The RPC endpoint is command-oriented rather than a general app-control
 * API. It exposes structured operations for scene inspection, object creation,
 * property edits, selection, and scene file/export commands. The handlers marshal
 * scene reads and mutations onto the UI thread where needed, then return
 * JSON so the caller can inspect the result of each action.
 */
public class GenInterface
{
	/**
	 * The editor window whose scene, selection, object add/remove, undo and redraw calls the
	 * commands go through.
	 */
	private final ADSWindow window;
	/**
	 * Handed to every command's execute, and also used directly by the lambdas to run scene work
	 * via callOnUiThread.
	 */
	private final CommandContext context;
	/**
	 * A LinkedHashMap keeps registration order, so listCommands and system.describe report
	 * commands in the order registerBuiltInCommands adds them. Re-registering a name replaces the
	 * command but keeps its original position.
	 */
	private final Map<String, CommandInterface> commands;
	/**
	 * Null while no server exists; read and written only inside the synchronized start/stop/status
	 * methods.
	 */
	private LlmRpcServer rpcServer;

	/**
	 * Commands are registered here, so the map is complete before any caller can reach
	 * executeCommand.
	 */
	public GenInterface(ADSWindow window)
	{
		this.window = window;
		this.context =  new CommandContext(window);
		this.commands =  new LinkedHashMap<>();
		// Must run after context and commands are assigned, because the registered lambdas capture
		// this and use both fields when they run.
		this.registerBuiltInCommands();
	}

	/**
	 * Looks the command up by exact name. An unknown name throws IllegalArgumentException, which
	 * the RPC handler turns into an HTTP 500 error reply.
	 */
	public JSONObject executeCommand(String commandName, JSONObject params) throws Exception
	{
		CommandInterface command = this.commands.get(commandName);
		if (command == null)
		{
			throw new IllegalArgumentException("Unknown command: " + commandName);
		}
		// A null params becomes an empty JSONObject, so the has/opt/isNull calls in the handlers
		// never see null.
		return command.execute(this.context, params == null ? new JSONObject() : params);
	}

	/**
	 * Builds a new array on each call from every registered command's describe() output, in
	 * registration order.
	 */
	public JSONArray listCommands()
	{
		JSONArray items =  new JSONArray();
		for (CommandInterface command : this.commands.values())
		{
			items.put(command.describe());
		}
		return items;
	}

	/**
	 * Does nothing while a server is already running, even if a different port is asked for. If
	 * binding fails, the LlmRpcServer constructor throws before the assignment, so the field keeps
	 * its earlier value.
	 */
	public synchronized void startRpcServer(int port) throws IOException
	{
		if (this.rpcServer != null && this.rpcServer.isRunning())
		{
			return;
		}
		this.rpcServer = new LlmRpcServer(this, port);
		this.rpcServer.start();
	}

	/**
	 * Safe to call with no server. Clearing the field lets startRpcServer create a fresh server
	 * and makes getRpcPort report -1.
	 */
	public synchronized void stopRpcServer()
	{
		if (this.rpcServer != null)
		{
			this.rpcServer.stop();
			this.rpcServer = null;
		}
	}

	public synchronized boolean isRpcServerRunning()
	{
		return this.rpcServer != null && this.rpcServer.isRunning();
	}

	/**
	 * Returns -1 when no server exists; otherwise the port number passed to startRpcServer, not
	 * one read back from the socket.
	 */
	public synchronized int getRpcPort()
	{
		return this.rpcServer == null ? -1 : this.rpcServer.getPort();
	}

	/**
	 * Keyed by the command's own name, so a second command with the same name replaces the first.
	 */
	private void register(CommandInterface command)
	{
		this.commands.put(command.getName(), command);
	}

	/**
	 * Each SimpleCommand takes a name, a summary, a mutating flag, a schema whose values are plain
	 * type-hint strings, and the action lambda that does the work.
	 */
	private void registerBuiltInCommands()
	{
		// Runs on the calling thread with no UI-thread hop. It reads only the server status, which
		// is synchronized, and the size of the command map.
		this.register(new SimpleCommand(
			"system.ping",
			"Basic liveness probe for an LLM client.",
			false,
			new JSONObject(),
			params ->
			{
				JSONObject result =  new JSONObject();
				result.put("status", "ok");
				result.put("rpc_running", this.isRpcServerRunning());
				result.put("command_count", this.commands.size());
				return result;
			}));

		// Returns the same list the /commands endpoint serves.
		this.register(new SimpleCommand(
			"system.describe",
			"Lists the available structured commands and their parameter schemas.",
			false,
			new JSONObject(),
			params ->
			{
				JSONObject result =  new JSONObject();
				result.put("commands", this.listCommands());
				return result;
			}));

		// The whole read runs in one callOnUiThread call, so the count and the selection come from
		// the same moment.
		this.register(new SimpleCommand(
			"scene.summary",
			"Returns high-level information about the open scene and current selection.",
			false,
			new JSONObject(),
			params -> this.context.callOnUiThread(() ->
			{
				Scene scene = this.window.getScene();
				JSONObject result =  new JSONObject();
				// An unsaved scene has no name; it is reported as an empty string rather than JSON
				// null.
				result.put("scene_name", scene.getName() == null ? "" : scene.getName());
				result.put("object_count", scene.getNumObjects());
				result.put("selection", buildSelectionJson(this.window.getSelectedObjects()));
				return result;
			})));

		// Objects are listed in scene order, each built by buildObjectJson, including the id that
		// the mutating commands expect.
		this.register(new SimpleCommand(
			"scene.list_objects",
			"Lists every object in the current scene with stable ids, transforms, and size data.",
			false,
			new JSONObject(),
			params -> this.context.callOnUiThread(() ->
			{
				JSONArray objects =  new JSONArray();
				for (ObjectInfo info : this.window.getScene().getObjects())
				{
					objects.put(buildObjectJson(info));
				}
				JSONObject result =  new JSONObject();
				result.put("objects", objects);
				return result;
			})));

		// A missing object_id fails in requireInt; an id not in the scene fails here with its own
		// message.
		this.register(new SimpleCommand(
			"scene.get_object",
			"Returns one object by its stable scene object id.",
			false,
			new JSONObject().put("object_id", "integer"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				ObjectInfo info = findObjectById(this.window.getScene(), objectId);
				if (info == null)
				{
					throw new IllegalArgumentException("No object found for id " + objectId);
				}
				JSONObject result =  new JSONObject();
				result.put("object", buildObjectJson(info));
				return result;
			})));

		// Every filter given must match, so the filters combine as AND; a filter that is absent,
		// null or blank is ignored.
		this.register(new SimpleCommand(
			"scene.find_objects",
			"Finds objects by name substring, type, visibility, or selection state. Use this before mutating when you do not already know the object id.",
			false,
			new JSONObject()
				.put("name_contains", "string(optional)")
				.put("type", "string(optional)")
				.put("visible", "boolean(optional)")
				.put("selected", "boolean(optional)")
				.put("limit", "integer(optional, default 100)"),
			params -> this.context.callOnUiThread(() ->
			{
				String nameContains = optionalTrimmedString(params, "name_contains");
				String type = optionalTrimmedString(params, "type");
				Boolean visible = optionalBoolean(params, "visible");
				Boolean selected = optionalBoolean(params, "selected");
				// A missing or null limit, or one that is not a number, falls back to 100. A limit
				// of 0 or less makes the loop stop before the first object, so the result is
				// empty.
				int limit = params.isNull("limit") ? 100 : params.optInt("limit", 100);
				JSONArray matches = new JSONArray();
				for (ObjectInfo info : this.window.getScene().getObjects())
				{
					// The count is checked before matching, so scanning stops as soon as enough
					// matches exist. With limit 2 and five matching objects, only the first two in
					// scene order are returned and match_count is 2.
					if (matches.length() >= limit)
					{
						break;
					}
					if (matchesObject(info, nameContains, type, visible, selected))
					{
						matches.put(buildObjectJson(info));
					}
				}
				JSONObject result = new JSONObject();
				result.put("objects", matches);
				result.put("match_count", matches.length());
				return result;
			})));

		this.register(new SimpleCommand(
			"scene.get_selection",
			"Returns the currently selected objects.",
			false,
			new JSONObject(),
			params -> this.context.callOnUiThread(() ->
			{
				JSONObject result =  new JSONObject();
				result.put("selection", buildSelectionJson(this.window.getSelectedObjects()));
				return result;
			})));

		// Any object whose Object3D is a Mesh qualifies; other objects are rejected with an error
		// naming their id.
		this.register(new SimpleCommand(
			"scene.get_object_points",
			"Returns point data for any mesh-like object, including local and world positions. Use this for curves and non-triangle meshes.",
			false,
			new JSONObject().put("object_id", "integer"),
			params -> this.context.callOnUiThread(() ->
			{
				ObjectInfo info = requireObjectInfo(this.window.getScene(), requireInt(params, "object_id"));
				Object3D object = info.getObject();
				if (!(object instanceof Mesh))
				{
					throw new IllegalArgumentException("Object " + info.getId() + " does not expose mesh control points.");
				}
				Mesh mesh = (Mesh) object;
				JSONObject result =  new JSONObject();
				result.put("object", buildObjectJson(info));
				result.put("points", buildMeshPointsJson(info, mesh));
				return result;
			})));

		// Rejects any object that is not a TriangleMesh. Vertices, edges and faces are returned as
		// separate arrays that point at each other by index.
		this.register(new SimpleCommand(
			"scene.get_triangle_mesh",
			"Returns triangle-mesh vertices, edges, and faces for a triangle mesh object. Use scene.get_object_points for curves or other non-triangle meshes.",
			false,
			new JSONObject().put("object_id", "integer"),
			params -> this.context.callOnUiThread(() ->
			{
				ObjectInfo info = requireObjectInfo(this.window.getScene(), requireInt(params, "object_id"));
				Object3D object = info.getObject();
				if (!(object instanceof TriangleMesh))
				{
					throw new IllegalArgumentException("Object " + info.getId() + " is not a triangle mesh.");
				}
				TriangleMesh mesh = (TriangleMesh) object;
				JSONObject result =  new JSONObject();
				result.put("object", buildObjectJson(info));
				result.put("vertices", buildTriangleVerticesJson(info, mesh));
				result.put("edges", buildTriangleEdgesJson(mesh));
				result.put("faces", buildTriangleFacesJson(mesh));
				return result;
			})));

		// All ids are turned into current scene indices before setSelection runs, so one unknown
		// id aborts the call and leaves the old selection in place. An empty array selects
		// nothing.
		this.register(new SimpleCommand(
			"scene.select_objects",
			"Selects scene objects by stable object id.",
			true,
			new JSONObject().put("object_ids", "integer[]"),
			params -> this.context.callOnUiThread(() ->
			{
				JSONArray ids = requireArray(params, "object_ids");
				int[] selection = new int[ids.length()];
				for (int i = 0; i < ids.length(); i++)
				{
					int objectId = ids.getInt(i);
					selection[i] = requireObjectIndex(this.window.getScene(), objectId);
				}
				// The selection is set, the view redrawn, and the response then reads the
				// selection back from the window rather than echoing the input.
				this.window.setSelection(selection);
				this.window.updateImage();
				JSONObject result =  new JSONObject();
				result.put("selection", buildSelectionJson(this.window.getSelectedObjects()));
				return result;
			})));

		// Reports an empty selection without reading it back from the window.
		this.register(new SimpleCommand(
			"scene.clear_selection",
			"Clears the current selection.",
			true,
			new JSONObject(),
			params -> this.context.callOnUiThread(() ->
			{
				this.window.clearSelection();
				this.window.updateImage();
				JSONObject result =  new JSONObject();
				result.put("selection", new JSONArray());
				return result;
			})));

		// x, y, z place the object's origin; width, height and depth set its size, with each value
		// defaulting as the schema states.
		this.register(new SimpleCommand(
			"scene.add_primitive",
			"Adds a cube, sphere, or cylinder with explicit dimensions and world position.",
			true,
			new JSONObject()
				.put("type", "cube|sphere|cylinder")
				.put("name", "string(optional)")
				.put("x", "number(optional, default 0)")
				.put("y", "number(optional, default 0)")
				.put("z", "number(optional, default 0)")
				.put("width", "number(optional, default 1)")
				.put("height", "number(optional, default 1)")
				.put("depth", "number(optional, default 1)"),
			params -> this.context.callOnUiThread(() ->
			{
				// Lowercased so that "Cube" or "SPHERE" are accepted; any other value reaches the
				// final else and is rejected.
				String type = requireString(params, "type").toLowerCase();
				// optDouble falls back to the default when a key is missing or its value is not a
				// number.
				double x = params.optDouble("x", 0.0);
				double y = params.optDouble("y", 0.0);
				double z = params.optDouble("z", 0.0);
				double width = params.optDouble("width", 1.0);
				double height = params.optDouble("height", 1.0);
				double depth = params.optDouble("depth", 1.0);
				Object3D object;
				String defaultName;
				if ("cube".equals(type))
				{
					object =  new Cube(width, height, depth);
					defaultName = "Cube";
				}
				else if ("sphere".equals(type))
				{
					// The sphere receives half of each dimension, so width 2, height 4 and depth 6
					// give the values 1, 2 and 3.
					object =  new Sphere(width / 2.0, height / 2.0, depth / 2.0);
					defaultName = "Sphere";
				}
				else if ("cylinder".equals(type))
				{
					// The arguments are passed in the order height, width, depth, followed by a
					// fixed 1.0.
					object =  new Cylinder(height, width, depth, 1.0);
					defaultName = "Cylinder";
				}
				else
				{
					throw new IllegalArgumentException("Unsupported primitive type: " + type);
				}

				// Only the origin is set; the orientation is whatever a new CoordinateSystem has.
				CoordinateSystem coords =  new CoordinateSystem();
				coords.setOrigin( new Vec3(x, y, z));
				String name = params.optString("name", defaultName);
				ObjectInfo info =  new ObjectInfo(object, coords, name);
				// The undo record is passed to addObject so that the addition is recorded in it.
				brinetro.UndoRecord undo =  new brinetro.UndoRecord(this.window, false);
				this.window.addObject(info, undo);
				// Relies on addObject placing the new object last in the scene, so the last index
				// selects it.
				this.window.setSelection(this.window.getScene().getNumObjects() - 1);
				this.window.updateImage();

				JSONObject result =  new JSONObject();
				result.put("object", buildObjectJson(info));
				return result;
			})));

		// Unlike add_primitive, the tube's position lives in its two centerline points, and its
		// coordinate system is left as constructed.
		this.register(new SimpleCommand(
			"scene.add_round_tube",
			"Adds a round tube as an ArcObject. The created centerline has two points spaced by the requested length around the given center position.",
			true,
			new JSONObject()
				.put("name", "string(optional)")
				.put("length", "number")
				.put("x", "number(optional, default 0)")
				.put("y", "number(optional, default 0)")
				.put("z", "number(optional, default 0)")
				.put("axis", "x|y|z(optional, default x)")
				.put("diameter", "number(optional, default 1.75)")
				.put("wall_thickness", "number(optional, default 0.095)"),
			params -> this.context.callOnUiThread(() ->
			{
				// length is required; getDouble throws the JSON library's own error when it is
				// missing or not a number.
				double length = params.getDouble("length");
				if (length <= 0.0)
				{
					throw new IllegalArgumentException("length must be greater than 0.");
				}
				// isNull is true for both a missing key and an explicit JSON null, so either one
				// gives the default.
				double x = params.isNull("x") ? 0.0 : params.optDouble("x", 0.0);
				double y = params.isNull("y") ? 0.0 : params.optDouble("y", 0.0);
				double z = params.isNull("z") ? 0.0 : params.optDouble("z", 0.0);
				// The axis is lowercased here and checked in getAxisOffset, which rejects anything
				// other than x, y or z.
				String axis = params.isNull("axis") ? "x" : params.optString("axis", "x").toLowerCase();
				double diameter = params.isNull("diameter") ? 1.75 : params.optDouble("diameter", 1.75);
				double wallThickness = params.isNull("wall_thickness") ? 0.095 : params.optDouble("wall_thickness", 0.095);
				// The checks run in order: the diameter must be positive, the wall must not be
				// negative, and twice the wall must be below the diameter. Diameter 1.75 with wall
				// 0.095 passes (0.19 < 1.75); a wall of 0.9 fails because 1.8 >= 1.75.
				if (diameter <= 0.0)
				{
					throw new IllegalArgumentException("diameter must be greater than 0.");
				}
				if (wallThickness < 0.0)
				{
					throw new IllegalArgumentException("wall_thickness must be 0 or greater.");
				}
				if (wallThickness * 2.0 >= diameter)
				{
					throw new IllegalArgumentException("wall_thickness must be less than half the tube diameter.");
				}

				Vec3 center =  new Vec3(x, y, z);
				// The two ends lie half the length on either side of the centre. Length 10 on axis
				// y at (0,0,0) gives the points (0,-5,0) and (0,5,0).
				Vec3 offset = getAxisOffset(axis, length / 2.0);
				Vec3[] points =  new Vec3[]
				{
					new Vec3(center.x - offset.x, center.y - offset.y, center.z - offset.z),
					new Vec3(center.x + offset.x, center.y + offset.y, center.z + offset.z)
				};
				// One smoothness value per centerline point, both zero.
				float[] smoothness =  new float[] {0.0f, 0.0f};

				ArcObject tube =  new ArcObject(points, smoothness, 0, false);
				tube.setScene(this.window.getScene());
				tube.setTubeDiameter(diameter);
				tube.setTubeWall(wallThickness);

				String name = params.optString("name", "Round Tube");
				// The new CoordinateSystem carries no offset set here; the world placement is
				// already in the points.
				ObjectInfo info =  new ObjectInfo(tube, new CoordinateSystem(), name);
				brinetro.UndoRecord undo =  new brinetro.UndoRecord(this.window, false);
				this.window.addObject(info, undo);
				this.window.setSelection(this.window.getScene().getNumObjects() - 1);
				this.window.updateImage();

				JSONObject result =  new JSONObject();
				result.put("object", buildObjectJson(info));
				// The computed endpoints are returned so the caller can see where the tube ends.
				result.put("centerline_points", new JSONArray()
					.put(vec3ToJson(points[0]))
					.put(vec3ToJson(points[1])));
				return result;
			})));

		// Same flow and validation as add_round_tube, with size taking the place of diameter.
		this.register(new SimpleCommand(
			"scene.add_square_tube",
			"Adds a square tube. The created centerline has two points spaced by the requested length around the given center position.",
			true,
			new JSONObject()
				.put("name", "string(optional)")
				.put("length", "number")
				.put("x", "number(optional, default 0)")
				.put("y", "number(optional, default 0)")
				.put("z", "number(optional, default 0)")
				.put("axis", "x|y|z(optional, default x)")
				.put("size", "number(optional, default 1.75)")
				.put("wall_thickness", "number(optional, default 0.095)"),
			params -> this.context.callOnUiThread(() ->
			{
				double length = params.getDouble("length");
				if (length <= 0.0)
				{
					throw new IllegalArgumentException("length must be greater than 0.");
				}
				double x = params.isNull("x") ? 0.0 : params.optDouble("x", 0.0);
				double y = params.isNull("y") ? 0.0 : params.optDouble("y", 0.0);
				double z = params.isNull("z") ? 0.0 : params.optDouble("z", 0.0);
				String axis = params.isNull("axis") ? "x" : params.optString("axis", "x").toLowerCase();
				double size = params.isNull("size") ? 1.75 : params.optDouble("size", 1.75);
				double wallThickness = params.isNull("wall_thickness") ? 0.095 : params.optDouble("wall_thickness", 0.095);
				if (size <= 0.0)
				{
					throw new IllegalArgumentException("size must be greater than 0.");
				}
				if (wallThickness < 0.0)
				{
					throw new IllegalArgumentException("wall_thickness must be 0 or greater.");
				}
				if (wallThickness * 2.0 >= size)
				{
					throw new IllegalArgumentException("wall_thickness must be less than half the square tube size.");
				}

				Vec3 center =  new Vec3(x, y, z);
				Vec3 offset = getAxisOffset(axis, length / 2.0);
				Vec3[] points =  new Vec3[]
				{
					new Vec3(center.x - offset.x, center.y - offset.y, center.z - offset.z),
					new Vec3(center.x + offset.x, center.y + offset.y, center.z + offset.z)
				};
				float[] smoothness =  new float[] {0.0f, 0.0f};

				// Diameter, width and height all get the same size, so the cross-section is
				// square.
				SquareTube tube =  new SquareTube(points, smoothness, 0, false);
				tube.setScene(this.window.getScene());
				tube.setTubeDiameter(size);
				tube.setTubeWidth(size);
				tube.setTubeHeight(size);
				tube.setTubeWall(wallThickness);

				String name = params.optString("name", "Square Tube");
				ObjectInfo info =  new ObjectInfo(tube, new CoordinateSystem(), name);
				brinetro.UndoRecord undo =  new brinetro.UndoRecord(this.window, false);
				this.window.addObject(info, undo);
				this.window.setSelection(this.window.getScene().getNumObjects() - 1);
				this.window.updateImage();

				JSONObject result =  new JSONObject();
				result.put("object", buildObjectJson(info));
				result.put("centerline_points", new JSONArray()
					.put(vec3ToJson(points[0]))
					.put(vec3ToJson(points[1])));
				return result;
			})));

		// Ids are converted to indices and checked before anything is removed, so an unknown id
		// aborts with nothing deleted.
		this.register(new SimpleCommand(
			"scene.delete_objects",
			"Deletes scene objects by stable object id.",
			true,
			new JSONObject().put("object_ids", "integer[]"),
			params -> this.context.callOnUiThread(() ->
			{
				JSONArray ids = requireArray(params, "object_ids");
				int[] indices =  new int[ids.length()];
				for (int i = 0; i < ids.length(); i++)
				{
					indices[i] = requireObjectIndex(this.window.getScene(), ids.getInt(i));
				}
				// Indices are sorted and removed from the highest down, because removing an object
				// shifts the indices of those after it. With indices 2 and 5, 5 is removed first;
				// removing 2 first would move the other object to index 4.
				java.util.Arrays.sort(indices);
				brinetro.UndoRecord undo =  new brinetro.UndoRecord(this.window, false);
				for (int i = indices.length - 1; i >= 0; i--)
				{
					this.window.removeObject(indices[i], undo);
				}
				this.window.updateImage();
				JSONObject result =  new JSONObject();
				// Reports how many ids were given, together with the scene's object count after
				// removal.
				result.put("deleted_count", ids.length());
				result.put("object_count", this.window.getScene().getNumObjects());
				return result;
			})));

		// mutateObject finds the object by id; the mutation then looks up the current index,
		// because setObjectName takes an index rather than an ObjectInfo.
		this.register(new SimpleCommand(
			"scene.rename_object",
			"Renames an object by stable object id.",
			true,
			new JSONObject().put("object_id", "integer").put("name", "string"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				String name = requireString(params, "name");
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					int index = requireObjectIndex(this.window.getScene(), objectId);
					this.window.setObjectName(index, name);
				});
			})));

		// getBoolean makes visible required and throws when it is missing or not a boolean value.
		this.register(new SimpleCommand(
			"scene.set_object_visibility",
			"Shows or hides an object by stable object id.",
			true,
			new JSONObject().put("object_id", "integer").put("visible", "boolean"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				boolean visible = params.getBoolean("visible");
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					info.setVisible(visible);
					markObjectChanged(this.window.getScene(), info);
				});
			})));

		// Walks the scene by index, changes only hidden objects, and redraws once at the end;
		// objects that were already visible are neither touched nor listed.
		this.register(new SimpleCommand(
			"scene.show_hidden_objects",
			"Shows every currently hidden object in the scene.",
			true,
			new JSONObject(),
			params -> this.context.callOnUiThread(() ->
			{
				Scene scene = this.window.getScene();
				JSONArray objects = new JSONArray();
				int shownCount = 0;
				for (int i = 0; i < scene.getNumObjects(); i++)
				{
					ObjectInfo info = scene.getObject(i);
					if (!info.isVisible())
					{
						info.setVisible(true);
						markObjectChanged(scene, info);
						objects.put(buildObjectJson(info));
						shownCount++;
					}
				}
				this.window.updateImage();
				JSONObject result = new JSONObject();
				result.put("shown_count", shownCount);
				result.put("objects", objects);
				result.put("object_count", scene.getNumObjects());
				return result;
			})));

		// Targets come from object_ids when present, otherwise from the window selection, and an
		// empty result is rejected. The colour comes from a colour name, explicit r/g/b, or both.
		this.register(new SimpleCommand(
			"scene.set_object_color",
			"Sets the color texture for the specified objects, or for the current selection when object_ids is omitted. Reuses an existing uniform texture by name when possible, otherwise creates one.",
			true,
			new JSONObject()
				.put("object_ids", "integer[](optional)")
				.put("color_name", "string(optional)")
				.put("texture_name", "string(optional)")
				.put("r", "number(0..1)")
				.put("g", "number(0..1)")
				.put("b", "number(0..1)"),
			params -> this.context.callOnUiThread(() ->
			{
				Scene scene = this.window.getScene();
				java.util.List<ObjectInfo> targets = resolveColorTargets(scene, params);
				if (targets.isEmpty())
				{
					throw new IllegalArgumentException("No objects were provided or selected.");
				}

				String textureName = optionalTrimmedString(params, "texture_name");
				float[] resolvedColor = resolveNamedOrExplicitColor(params);
				float r = resolvedColor[0];
				float g = resolvedColor[1];
				float b = resolvedColor[2];

				// The texture is found or created once, before the loop, so every updated target
				// shares the same Texture instance.
				Texture texture = findOrCreateUniformTexture(scene, textureName, r, g, b);

				JSONArray objects =  new JSONArray();
				int updatedCount = 0;
				for (int i = 0; i < targets.size(); i++)
				{
					ObjectInfo info = targets.get(i);
					// Objects that refuse a texture are skipped without an error and are left out
					// of updated_count, so that count can be lower than the number of targets.
					if (!info.getObject().canSetTexture())
					{
						continue;
					}
					// Each object gets its own UniformMapping that binds it to the shared texture.
					UniformMapping mapping =  new UniformMapping(info.getObject(), texture);
					info.setTexture(texture, mapping);
					markObjectChanged(scene, info);
					JSONObject objectJson = buildObjectJson(info);
					objectJson.put("texture_name", texture.getName());
					objects.put(objectJson);
					updatedCount++;
				}

				this.window.updateImage();
				JSONObject result =  new JSONObject();
				result.put("updated_count", updatedCount);
				result.put("texture_name", texture.getName());
				result.put("objects", objects);
				return result;
			})));

		// Sets the absolute origin; all three coordinates are required through getDouble.
		this.register(new SimpleCommand(
			"scene.set_object_origin",
			"Sets an object's world origin by stable object id.",
			true,
			new JSONObject().put("object_id", "integer").put("x", "number").put("y", "number").put("z", "number"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				double x = params.getDouble("x");
				double y = params.getDouble("y");
				double z = params.getDouble("z");
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					info.getCoords().setOrigin( new Vec3(x, y, z));
					markObjectChanged(this.window.getScene(), info);
				});
			})));

		// Adds the deltas to the current origin: an origin of (1,2,3) moved by (0.5,0,-1) ends at
		// (1.5,2,2).
		this.register(new SimpleCommand(
			"scene.move_object",
			"Moves an object by delta amounts in world coordinates.",
			true,
			new JSONObject().put("object_id", "integer").put("dx", "number").put("dy", "number").put("dz", "number"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				double dx = params.getDouble("dx");
				double dy = params.getDouble("dy");
				double dz = params.getDouble("dz");
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					Vec3 origin = info.getCoords().getOrigin();
					info.getCoords().setOrigin( new Vec3(origin.x + dx, origin.y + dy, origin.z + dz));
					markObjectChanged(this.window.getScene(), info);
				});
			})));

		// Replaces the orientation with the three given angles; the current orientation is not
		// read.
		this.register(new SimpleCommand(
			"scene.set_object_rotation",
			"Sets an object's Euler rotation in degrees.",
			true,
			new JSONObject().put("object_id", "integer").put("x", "number").put("y", "number").put("z", "number"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				double x = params.getDouble("x");
				double y = params.getDouble("y");
				double z = params.getDouble("z");
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					info.getCoords().setOrientation(x, y, z);
					markObjectChanged(this.window.getScene(), info);
				});
			})));

		// Reads the current angles, adds the deltas and sets the sum: (0,90,0) rotated by (0,45,0)
		// gives (0,135,0).
		this.register(new SimpleCommand(
			"scene.rotate_object",
			"Applies a relative Euler rotation in degrees to an object.",
			true,
			new JSONObject().put("object_id", "integer").put("dx", "number").put("dy", "number").put("dz", "number"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				double dx = params.getDouble("dx");
				double dy = params.getDouble("dy");
				double dz = params.getDouble("dz");
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					double[] angles = info.getCoords().getRotationAngles();
					info.getCoords().setOrientation(
						angles[0] + dx,
						angles[1] + dy,
						angles[2] + dz);
					markObjectChanged(this.window.getScene(), info);
				});
			})));

		// What the three sizes mean for a given shape is decided by that object's own setSize.
		this.register(new SimpleCommand(
			"scene.set_object_size",
			"Resizes an object so its bounds match the requested dimensions.",
			true,
			new JSONObject().put("object_id", "integer").put("width", "number").put("height", "number").put("depth", "number"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				double width = params.getDouble("width");
				double height = params.getDouble("height");
				double depth = params.getDouble("depth");
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					info.getObject().setSize(width, height, depth);
					markObjectChanged(this.window.getScene(), info);
				});
			})));

		// The values are validated before the object is looked up, so bad numbers fail even for an
		// unknown id. The ArcObject type check runs inside the mutation, before any setter is
		// called.
		this.register(new SimpleCommand(
			"scene.set_round_tube_properties",
			"Sets the outer diameter and wall thickness for an ArcObject round tube.",
			true,
			new JSONObject()
				.put("object_id", "integer")
				.put("diameter", "number")
				.put("wall_thickness", "number"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				double diameter = params.getDouble("diameter");
				double wallThickness = params.getDouble("wall_thickness");
				if (diameter <= 0.0)
				{
					throw new IllegalArgumentException("diameter must be greater than 0.");
				}
				if (wallThickness < 0.0)
				{
					throw new IllegalArgumentException("wall_thickness must be 0 or greater.");
				}
				if (wallThickness * 2.0 >= diameter)
				{
					throw new IllegalArgumentException("wall_thickness must be less than half the tube diameter.");
				}
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					if (!(info.getObject() instanceof ArcObject))
					{
						throw new IllegalArgumentException("Object " + objectId + " is not an ArcObject round tube.");
					}
					ArcObject arc = (ArcObject) info.getObject();
					arc.setTubeDiameter(diameter);
					arc.setTubeWall(wallThickness);
					markObjectChanged(this.window.getScene(), info);
				});
			})));

		// Mirrors set_round_tube_properties for SquareTube, copying size into the diameter, width
		// and height.
		this.register(new SimpleCommand(
			"scene.set_square_tube_properties",
			"Sets the outer size and wall thickness for a SquareTube.",
			true,
			new JSONObject()
				.put("object_id", "integer")
				.put("size", "number")
				.put("wall_thickness", "number"),
			params -> this.context.callOnUiThread(() ->
			{
				int objectId = requireInt(params, "object_id");
				double size = params.getDouble("size");
				double wallThickness = params.getDouble("wall_thickness");
				if (size <= 0.0)
				{
					throw new IllegalArgumentException("size must be greater than 0.");
				}
				if (wallThickness < 0.0)
				{
					throw new IllegalArgumentException("wall_thickness must be 0 or greater.");
				}
				if (wallThickness * 2.0 >= size)
				{
					throw new IllegalArgumentException("wall_thickness must be less than half the square tube size.");
				}
				return this.mutateObject(this.window.getScene(), objectId, info ->
				{
					if (!(info.getObject() instanceof SquareTube))
					{
						throw new IllegalArgumentException("Object " + objectId + " is not a SquareTube.");
					}
					SquareTube tube = (SquareTube) info.getObject();
					tube.setTubeDiameter(size);
					tube.setTubeWidth(size);
					tube.setTubeHeight(size);
					tube.setTubeWall(wallThickness);
					markObjectChanged(this.window.getScene(), info);
				});
			})));

		// Runs entirely in one UI-thread call. Targets come from object_ids, where each must exist
		// and be a tube, or else from the scene selection, where each selected object must be a
		// tube.
		this.register(new SimpleCommand(
			"scene.notch_tube_ends",
			"Adds outer-end notch profiles to one or more round or square tubes. If object_ids is omitted, it uses the current scene selection.",
			true,
			new JSONObject()
				.put("object_ids", "integer[](optional)"),
			params -> this.context.callOnUiThread(() ->
			{
				Scene scene = this.window.getScene();
				JSONArray ids = params.optJSONArray("object_ids");
				Vector<ObjectInfo> targets = new Vector<>();
				if (ids != null)
				{
					for (int i = 0; i < ids.length(); i++)
					{
						int objectId = ids.getInt(i);
						ObjectInfo info = findObjectById(scene, objectId);
						if (info == null)
						{
							throw new IllegalArgumentException("No object found for id " + objectId);
						}
						requireTubeObject(info, objectId);
						targets.add(info);
					}
				}
				else
				{
					int[] selection = scene.getSelection();
					for (int i = 0; i < selection.length; i++)
					{
						ObjectInfo info = scene.getObject(selection[i]);
						requireTubeObject(info, info.getId());
						targets.add(info);
					}
				}

				if (targets.isEmpty())
				{
					throw new IllegalArgumentException("No round or square tube objects were provided or selected.");
				}

				// Used as a set of the ids present before notching, so new objects can be told
				// apart afterwards.
				Map<Integer, Boolean> existingIds = new LinkedHashMap<Integer, Boolean>();
				for (int i = 0; i < scene.getNumObjects(); i++)
				{
					existingIds.put(scene.getObject(i).getId(), Boolean.TRUE);
				}

				// One NotchIntersections and one undo record serve all targets; the undo record is
				// then installed on the window with setUndoRecord.
				NotchIntersections notch =  new NotchIntersections(scene, this.window);
				brinetro.UndoRecord undo =  new brinetro.UndoRecord(this.window, false);
				for (int i = 0; i < targets.size(); i++)
				{
					notch.notchEnds(scene, true, targets.elementAt(i), undo);
				}
				this.window.setUndoRecord(undo);
				this.window.updateImage();

				// Any object whose id was not in the snapshot counts as created by the notching.
				JSONArray created =  new JSONArray();
				for (int i = 0; i < scene.getNumObjects(); i++)
				{
					ObjectInfo info = scene.getObject(i);
					if (!existingIds.containsKey(info.getId()))
					{
						created.put(buildObjectJson(info));
					}
				}

				JSONObject result =  new JSONObject();
				result.put("processed_count", targets.size());
				result.put("created_count", created.length());
				result.put("created_objects", created);
				return result;
			})));

		// Unlike most commands, this lambda is not a single UI-thread call. One UI call sets up
		// the selection and takes the snapshot, the notching runs on the calling thread, another
		// UI call restores the selection, and a last one collects the results.
		this.register(new SimpleCommand(
			"scene.notch_tube_intersections",
			"Adds angled notch intersection profiles to selected round or square tubes using ADSWindow.notchTubeIntersectionsAngledCommand(). If object_ids is omitted, it uses the current scene selection.",
			true,
			new JSONObject()
				.put("object_ids", "integer[](optional)"),
			params ->
			{
				final Scene scene = this.window.getScene();
				final JSONArray ids = params.optJSONArray("object_ids");
				final boolean overrideSelection = ids != null;
				// One-element arrays let the UI-thread lambdas hand values back, because the
				// lambdas can only capture effectively final locals.
				final int[][] previousSelectionHolder = new int[1][];
				final int[][] targetSelectionHolder = new int[1][];
				final int[] processedCountHolder = new int[1];
				final Map<Integer, Boolean> existingIds = new LinkedHashMap<Integer, Boolean>();

				this.context.callOnUiThread(() ->
				{
					// Saved before any change, so the finally block can put it back.
					previousSelectionHolder[0] = scene.getSelection();
					if (overrideSelection)
					{
						int[] selection =  new int[ids.length()];
						for (int i = 0; i < ids.length(); i++)
						{
							int objectId = ids.getInt(i);
							ObjectInfo info = requireObjectInfo(scene, objectId);
							requireTubeObject(info, objectId);
							selection[i] = requireObjectIndex(scene, objectId);
						}

						// An empty object_ids array is rejected instead of falling back to the
						// current selection.
						if (selection.length == 0)
						{
							throw new IllegalArgumentException("No round or square tube objects were provided.");
						}

						targetSelectionHolder[0] = selection;
						processedCountHolder[0] = selection.length;
						this.window.setSelection(selection);
					}
					else
					{
						// Without ids, the existing selection is used as it is, but every selected
						// object must still be a tube.
						int[] selection = scene.getSelection();
						for (int i = 0; i < selection.length; i++)
						{
							ObjectInfo info = scene.getObject(selection[i]);
							requireTubeObject(info, info.getId());
						}

						if (selection.length == 0)
						{
							throw new IllegalArgumentException("No round or square tube objects were provided or selected.");
						}

						targetSelectionHolder[0] = selection;
						processedCountHolder[0] = selection.length;
					}

					// Taken after the selection step and before notching, so created_objects lists
					// only the objects the notching added.
					for (int i = 0; i < scene.getNumObjects(); i++)
					{
						existingIds.put(scene.getObject(i).getId(), Boolean.TRUE);
					}
					return null;
				});

				try
				{
					// Blocking mode is switched on before notchSelectedIntersectionsMulti is
					// called, and the call runs on the thread that invoked the command.
					NotchIntersections notch =  new NotchIntersections(scene, this.window);
					notch.setBlocking(true);
					notch.notchSelectedIntersectionsMulti(scene);
				}
				finally
				{
					if (overrideSelection)
					{
						this.context.callOnUiThread(() ->
						{
							this.window.setSelection(previousSelectionHolder[0]);
							this.window.updateImage();
							return null;
						});
					}
				}

				// Results are gathered in a fresh UI-thread call after the restore.
				// processed_count is the number of tubes that were selected for notching.
				return this.context.callOnUiThread(() ->
				{
					JSONArray created =  new JSONArray();
					for (int i = 0; i < scene.getNumObjects(); i++)
					{
						ObjectInfo info = scene.getObject(i);
						if (!existingIds.containsKey(info.getId()))
						{
							created.put(buildObjectJson(info));
						}
					}

					JSONObject result =  new JSONObject();
					result.put("processed_count", processedCountHolder[0]);
					result.put("created_count", created.length());
					result.put("created_objects", created);
					return result;
				});
			}));

		// Each copy is offset by dx, dy, dz and gets a new modified time. All additions share one
		// undo record, and the copies end up as the selection.
		this.register(new SimpleCommand(
			"scene.duplicate_objects",
			"Duplicates one or more objects, optionally offsetting the copies.",
			true,
			new JSONObject()
				.put("object_ids", "integer[]")
				.put("dx", "number(optional, default 0)")
				.put("dy", "number(optional, default 0)")
				.put("dz", "number(optional, default 0)"),
			params -> this.context.callOnUiThread(() ->
			{
				JSONArray ids = requireArray(params, "object_ids");
				double dx = params.optDouble("dx", 0.0);
				double dy = params.optDouble("dy", 0.0);
				double dz = params.optDouble("dz", 0.0);
				JSONArray created =  new JSONArray();
				brinetro.UndoRecord undo =  new brinetro.UndoRecord(this.window, false);
				int[] selection =  new int[ids.length()];
				for (int i = 0; i < ids.length(); i++)
				{
					// Ids are handled one at a time, so copies made for earlier ids stay in the
					// scene if a later id is unknown.
					int objectId = ids.getInt(i);
					ObjectInfo original = findObjectById(this.window.getScene(), objectId);
					if (original == null)
					{
						throw new IllegalArgumentException("No object found for id " + objectId);
					}
					ObjectInfo copy = original.duplicate();
					Vec3 origin = copy.getCoords().getOrigin();
					copy.getCoords().setOrigin( new Vec3(origin.x + dx, origin.y + dy, origin.z + dz));
					copy.setModifiedTime(System.currentTimeMillis());
					this.window.addObject(copy, undo);
					// As in add_primitive, this relies on addObject placing the copy at the last
					// index.
					int newIndex = this.window.getScene().getNumObjects() - 1;
					selection[i] = newIndex;
					created.put(buildObjectJson(copy));
				}
				// An empty id list leaves the current selection unchanged.
				if (selection.length > 0)
				{
					this.window.setSelection(selection);
				}
				this.window.updateImage();
				JSONObject result =  new JSONObject();
				result.put("objects", created);
				return result;
			})));

		// Needs both a name and a directory from an earlier save; the scene location is kept as it
		// is.
		this.register(new SimpleCommand(
			"scene.save",
			"Saves the current scene to its existing .ads project file.",
			true,
			new JSONObject(),
			params -> this.context.callOnUiThread(() ->
			{
				Scene scene = this.window.getScene();
				if (scene.getName() == null || scene.getDirectory() == null)
				{
					throw new IllegalArgumentException("Scene has not been saved yet. Use scene.save_as with a path.");
				}
				File file =  new File(scene.getDirectory(), scene.getName());
				this.saveSceneToFile(scene, file, false);
				JSONObject result =  new JSONObject();
				result.put("path", file.getAbsolutePath());
				return result;
			})));

		// The path is given a .ads suffix if it lacks one, and the scene's name, directory and
		// window title switch to it. A relative path resolves against the process working
		// directory, and the absolute form is returned.
		this.register(new SimpleCommand(
			"scene.save_as",
			"Saves the current scene to the specified .ads project path.",
			true,
			new JSONObject().put("path", "string"),
			params -> this.context.callOnUiThread(() ->
			{
				File file = normalizeAdsPath( new File(requireString(params, "path")));
				this.saveSceneToFile(this.window.getScene(), file, true);
				JSONObject result =  new JSONObject();
				result.put("path", file.getAbsolutePath());
				return result;
			})));

		// Requires a saved scene. The reported path is built here from the scene name and
		// directory rather than read back from exportDXF: a name ending in .ads in any case loses
		// its last four characters, so frame.ADS is reported as frame.dxf.
		this.register(new SimpleCommand(
			"scene.export_dxf",
			"Exports DXF using the scene's current saved project location.",
			true,
			new JSONObject(),
			params -> this.context.callOnUiThread(() ->
			{
				Scene scene = this.window.getScene();
				if (scene.getName() == null || scene.getDirectory() == null)
				{
					throw new IllegalArgumentException("Scene must be saved before DXF export.");
				}
				scene.exportDXF();
				String projectName = scene.getName();
				if (projectName.toLowerCase().endsWith(".ads"))
				{
					projectName = projectName.substring(0, projectName.length() - 4);
				}
				JSONObject result =  new JSONObject();
				result.put("path", new File(scene.getDirectory(), projectName + ".dxf").getAbsolutePath());
				return result;
			})));
	}

	/**
	 * The has check gives a clear message for a missing key; a value that cannot be read as an int
	 * fails inside getInt with the JSON library's message.
	 */
	private static int requireInt(JSONObject params, String key)
	{
		if (!params.has(key))
		{
			throw new IllegalArgumentException("Missing required parameter: " + key);
		}
		return params.getInt(key);
	}

	/**
	 * Same pattern as requireInt; a present value that getString rejects throws the JSON library's
	 * error.
	 */
	private static String requireString(JSONObject params, String key)
	{
		if (!params.has(key))
		{
			throw new IllegalArgumentException("Missing required parameter: " + key);
		}
		return params.getString(key);
	}

	/**
	 * Same pattern; the value must be a JSON array.
	 */
	private static JSONArray requireArray(JSONObject params, String key)
	{
		if (!params.has(key))
		{
			throw new IllegalArgumentException("Missing required parameter: " + key);
		}
		return params.getJSONArray(key);
	}

	/**
	 * Linear scan that returns the object's current position in scene order. Positions shift when
	 * objects are added or removed while ids do not, which is why commands take ids and convert
	 * them only just before use.
	 */
	private static int requireObjectIndex(Scene scene, int objectId)
	{
		java.util.Vector<ObjectInfo> objects = scene.getObjects();
		for (int i = 0; i < objects.size(); i++)
		{
			if (objects.elementAt(i).getId() == objectId)
			{
				return i;
			}
		}
		throw new IllegalArgumentException("No object found for id " + objectId);
	}

	/**
	 * Linear scan by id; returns null when absent, leaving the caller to decide whether that is an
	 * error.
	 */
	private static ObjectInfo findObjectById(Scene scene, int objectId)
	{
		for (ObjectInfo info : scene.getObjects())
		{
			if (info.getId() == objectId)
			{
				return info;
			}
		}
		return null;
	}

	/**
	 * Throwing counterpart of findObjectById, using the same message as the other lookups.
	 */
	private static ObjectInfo requireObjectInfo(Scene scene, int objectId)
	{
		ObjectInfo info = findObjectById(scene, objectId);
		if (info == null)
		{
			throw new IllegalArgumentException("No object found for id " + objectId);
		}
		return info;
	}

	/**
	 * Accepts only ArcObject or SquareTube instances; objectId is used only in the error message.
	 */
	private static void requireTubeObject(ObjectInfo info, int objectId)
	{
		Object3D object = info.getObject();
		if (!(object instanceof ArcObject) && !(object instanceof SquareTube))
		{
			throw new IllegalArgumentException("Object " + objectId + " is not a round or square tube.");
		}
	}

	/**
	 * A missing, null or blank value all give null, so "  " means no filter. A non-string value is
	 * turned into its text by optString before trimming.
	 */
	private static String optionalTrimmedString(JSONObject params, String key)
	{
		if (!params.has(key) || params.isNull(key))
		{
			return null;
		}
		String value = params.optString(key, "").trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * A null return means the filter is not set; a present value that is not a boolean makes
	 * getBoolean throw.
	 */
	private static Boolean optionalBoolean(JSONObject params, String key)
	{
		if (!params.has(key) || params.isNull(key))
		{
			return null;
		}
		return params.getBoolean(key);
	}

	/**
	 * Each non-null filter must pass. The name test is a case-insensitive substring match, with a
	 * null name treated as empty.
	 */
	private static boolean matchesObject(ObjectInfo info, String nameContains, String type, Boolean visible, Boolean selected)
	{
		if (nameContains != null)
		{
			String name = info.getName() == null ? "" : info.getName();
			if (!name.toLowerCase().contains(nameContains.toLowerCase()))
			{
				return false;
			}
		}
		if (type != null)
		{
			// The type filter matches either the friendly or the native name without regard to
			// case, so "roundtube" and "arcobject" both match an ArcObject.
			String objectType = describeObjectType(info.getObject());
			String nativeType = describeNativeObjectType(info.getObject());
			if (!objectType.equalsIgnoreCase(type) && !nativeType.equalsIgnoreCase(type))
			{
				return false;
			}
		}
		if (visible != null && info.isVisible() != visible.booleanValue())
		{
			return false;
		}
		// The selection state is read from the public selected field of ObjectInfo.
		if (selected != null && info.selected != selected.booleanValue())
		{
			return false;
		}
		return true;
	}

	/**
	 * A non-null object_ids must name existing objects, and an empty array yields an empty list
	 * instead of falling back to the selection. Without ids the window selection is used, and a
	 * null selection counts as empty.
	 */
	private java.util.List<ObjectInfo> resolveColorTargets(Scene scene, JSONObject params)
	{
		java.util.List<ObjectInfo> targets =  new ArrayList<>();
		if (params.has("object_ids") && !params.isNull("object_ids"))
		{
			JSONArray ids = requireArray(params, "object_ids");
			for (int i = 0; i < ids.length(); i++)
			{
				ObjectInfo info = requireObjectInfo(scene, ids.getInt(i));
				targets.add(info);
			}
			return targets;
		}

		Collection<ObjectInfo> selection = this.window.getSelectedObjects();
		if (selection != null)
		{
			targets.addAll(selection);
		}
		return targets;
	}

	/**
	 * Uses the trimmed requested name or a name built from the colour. The first scene texture
	 * with that exact name is reused as it is, whatever its type or colour, so given r/g/b do not
	 * change an existing texture.
	 */
	private static Texture findOrCreateUniformTexture(Scene scene, String requestedName, float r, float g, float b)
	{
		// For red (1.0, 0.1, 0.1) with no texture_name, the name is Color(255,26,26), because 0.1
		// × 255 = 25.5 rounds to 26.
		String textureName = requestedName != null && requestedName.trim().length() != 0 ? requestedName.trim() : buildColorTextureName(r, g, b);
		for (int i = 0; i < scene.getNumTextures(); i++)
		{
			Texture existing = scene.getTexture(i);
			if (existing != null && textureName.equals(existing.getName()))
			{
				return existing;
			}
		}

		// Only when no texture has the name is a UniformTexture created, given the clamped colour
		// as its diffuse colour and added to the scene.
		UniformTexture texture =  new UniformTexture();
		texture.setName(textureName);
		texture.diffuseColor =  new RGBColor(clampColor(r), clampColor(g), clampColor(b));
		scene.addTexture(texture);
		return texture;
	}

	/**
	 * Starts from the named colour, or white when the name is missing or unknown, then lets each
	 * r, g, b key override its own channel. color_name "blue" with r 0.5 gives (0.5, 0.35, 1.0). A
	 * non-numeric channel value keeps the starting value, because optDouble falls back to it.
	 */
	private static float[] resolveNamedOrExplicitColor(JSONObject params)
	{
		float[] named = lookupNamedColor(optionalTrimmedString(params, "color_name"));
		float r = named == null ? 1.0f : named[0];
		float g = named == null ? 1.0f : named[1];
		float b = named == null ? 1.0f : named[2];

		if (params.has("r"))
		{
			r = (float) params.optDouble("r", r);
		}
		if (params.has("g"))
		{
			g = (float) params.optDouble("g", g);
		}
		if (params.has("b"))
		{
			b = (float) params.optDouble("b", b);
		}

		return new float[] { clampColor(r), clampColor(g), clampColor(b) };
	}

	/**
	 * Matching is trimmed and case-insensitive, and both gray and grey spellings are accepted; any
	 * other name gives null.
	 */
	private static float[] lookupNamedColor(String colorName)
	{
		if (colorName == null)
		{
			return null;
		}
		String key = colorName.trim().toLowerCase();
		if ("red".equals(key))
		{
			return new float[] { 1.0f, 0.1f, 0.1f };
		}
		if ("green".equals(key))
		{
			return new float[] { 0.1f, 0.8f, 0.2f };
		}
		if ("blue".equals(key))
		{
			return new float[] { 0.15f, 0.35f, 1.0f };
		}
		if ("yellow".equals(key))
		{
			return new float[] { 1.0f, 0.9f, 0.1f };
		}
		if ("orange".equals(key))
		{
			return new float[] { 1.0f, 0.55f, 0.1f };
		}
		if ("purple".equals(key))
		{
			return new float[] { 0.6f, 0.3f, 0.85f };
		}
		if ("pink".equals(key))
		{
			return new float[] { 1.0f, 0.55f, 0.75f };
		}
		if ("white".equals(key))
		{
			return new float[] { 1.0f, 1.0f, 1.0f };
		}
		if ("black".equals(key))
		{
			return new float[] { 0.08f, 0.08f, 0.08f };
		}
		if ("gray".equals(key) || "grey".equals(key))
		{
			return new float[] { 0.5f, 0.5f, 0.5f };
		}
		if ("light gray".equals(key) || "light grey".equals(key))
		{
			return new float[] { 0.78f, 0.78f, 0.78f };
		}
		if ("dark gray".equals(key) || "dark grey".equals(key))
		{
			return new float[] { 0.28f, 0.28f, 0.28f };
		}
		if ("cyan".equals(key))
		{
			return new float[] { 0.1f, 0.85f, 0.9f };
		}
		if ("teal".equals(key))
		{
			return new float[] { 0.0f, 0.55f, 0.55f };
		}
		if ("magenta".equals(key))
		{
			return new float[] { 0.9f, 0.2f, 0.9f };
		}
		if ("brown".equals(key))
		{
			return new float[] { 0.45f, 0.28f, 0.12f };
		}
		return null;
	}

	/**
	 * Channels are clamped, scaled to 0..255 and rounded: (0.5, 0.5, 0.5) becomes
	 * Color(128,128,128) since 127.5 rounds up. Colours that round to the same three values share
	 * one name and so one texture.
	 */
	private static String buildColorTextureName(float r, float g, float b)
	{
		int red = Math.round(clampColor(r) * 255.0f);
		int green = Math.round(clampColor(g) * 255.0f);
		int blue = Math.round(clampColor(b) * 255.0f);
		return "Color(" + red + "," + green + "," + blue + ")";
	}

	/**
	 * Limits a channel to 0..1; NaN fails both comparisons and is returned unchanged.
	 */
	private static float clampColor(float value)
	{
		if (value < 0.0f)
		{
			return 0.0f;
		}
		if (value > 1.0f)
		{
			return 1.0f;
		}
		return value;
	}

	/**
	 * Expects a lowercased axis: x gives (halfLength,0,0), y and z place it on their own
	 * component, and any other value throws.
	 */
	private static Vec3 getAxisOffset(String axis, double halfLength)
	{
		if ("y".equals(axis))
		{
			return new Vec3(0.0, halfLength, 0.0);
		}
		if ("z".equals(axis))
		{
			return new Vec3(0.0, 0.0, halfLength);
		}
		if (!"x".equals(axis))
		{
			throw new IllegalArgumentException("axis must be x, y, or z.");
		}
		return new Vec3(halfLength, 0.0, 0.0);
	}

	/**
	 * Finds the object, applies the change, redraws and returns the object as it looks after the
	 * change. An exception from the mutation skips the redraw, and any changes it made before
	 * throwing remain.
	 */
	private JSONObject mutateObject(Scene scene, int objectId, ObjectMutation mutation) throws Exception
	{
		ObjectInfo info = findObjectById(scene, objectId);
		if (info == null)
		{
			throw new IllegalArgumentException("No object found for id " + objectId);
		}
		mutation.apply(info);
		this.window.updateImage();
		JSONObject result =  new JSONObject();
		result.put("object", buildObjectJson(info));
		return result;
	}

	/**
	 * Records a new modified time, tells the scene the object changed, and calls the object's
	 * sceneChanged hook; the mutating commands here call it after changing an object's state.
	 */
	private static void markObjectChanged(Scene scene, ObjectInfo info)
	{
		info.setModifiedTime(System.currentTimeMillis());
		scene.objectModified(info.getObject());
		info.getObject().sceneChanged(info, scene);
	}

	/**
	 * With updateSceneLocation set, the name, directory and title change before writing, so they
	 * are already changed if writeToFile throws. After the write, the file goes into the recent
	 * list and the window's modified state is cleared.
	 */
	private void saveSceneToFile(Scene scene, File file, boolean updateSceneLocation) throws Exception
	{
		if (updateSceneLocation)
		{
			scene.setName(file.getName());
			scene.setDirectory(file.getAbsoluteFile().getParentFile().getAbsolutePath());
			this.window.setTitle(file.getName());
		}
		scene.writeToFile(file);
		RecentFiles.addRecentFile(file);
		this.window.clearModified();
	}

	/**
	 * The .ads test ignores case. parts/frame becomes parts/frame.ads, frame.ADS is kept, and a
	 * bare frame with no parent becomes the relative file frame.ads.
	 */
	private static File normalizeAdsPath(File file)
	{
		if (file.getName().toLowerCase().endsWith(".ads"))
		{
			return file;
		}
		File parent = file.getParentFile();
		String name = file.getName() + ".ads";
		return parent == null ? new File(name) : new File(parent, name);
	}

	private static JSONArray buildSelectionJson(Collection<ObjectInfo> selection)
	{
		JSONArray items =  new JSONArray();
		for (ObjectInfo info : selection)
		{
			items.put(buildObjectJson(info));
		}
		return items;
	}

	/**
	 * Builds the common per-object JSON that nearly every command returns: id, names, visibility,
	 * selection, origin and rotation, plus optional bounds and tube data.
	 */
	private static JSONObject buildObjectJson(ObjectInfo info)
	{
		JSONObject json =  new JSONObject();
		json.put("id", info.getId());
		json.put("name", info.getName() == null ? "" : info.getName());
		json.put("type", describeObjectType(info.getObject()));
		json.put("native_type", describeNativeObjectType(info.getObject()));
		json.put("visible", info.isVisible());
		json.put("selected", info.selected);

		CoordinateSystem coords = info.getCoords();
		Vec3 origin = coords.getOrigin();
		double[] rotation = coords.getRotationAngles();
		json.put("origin",  new JSONObject()
			.put("x", origin.x)
			.put("y", origin.y)
			.put("z", origin.z));
		json.put("rotation_degrees",  new JSONObject()
			.put("x", rotation[0])
			.put("y", rotation[1])
			.put("z", rotation[2]));

		// local_size comes from the object's own bounds and world_bounds from the translated
		// bounds; each is left out when its box is null.
		BoundingBox localBounds = info.getBounds();
		if (localBounds != null)
		{
			Vec3 localSize = localBounds.getSize();
			json.put("local_size",  new JSONObject()
				.put("x", localSize.x)
				.put("y", localSize.y)
				.put("z", localSize.z));
		}

		BoundingBox worldBounds = info.getTranslatedBounds();
		if (worldBounds != null)
		{
			json.put("world_bounds",  new JSONObject()
				.put("min",  new JSONObject()
					.put("x", worldBounds.minx)
					.put("y", worldBounds.miny)
					.put("z", worldBounds.minz))
				.put("max",  new JSONObject()
					.put("x", worldBounds.maxx)
					.put("y", worldBounds.maxy)
					.put("z", worldBounds.maxz)));
		}

		// The two tube checks are separate ifs, so an object matching both would have the later
		// keys overwrite the earlier ones.
		if (info.getObject() instanceof ArcObject)
		{
			ArcObject arc = (ArcObject) info.getObject();
			json.put("tube_diameter", arc.getTubeDiameter());
			json.put("tube_wall_thickness", arc.getTubeWall());
			json.put("bend_radius", arc.getBendRadius());
		}
		if (info.getObject() instanceof SquareTube)
		{
			SquareTube tube = (SquareTube) info.getObject();
			json.put("square_tube_size", tube.getTubeDiameter());
			json.put("square_tube_width", tube.getTubeWidth());
			json.put("square_tube_height", tube.getTubeHeight());
			json.put("tube_wall_thickness", tube.getTubeWall());
			json.put("bend_radius", tube.getBendRadius());
		}

		return json;
	}

	/**
	 * Converts each vertex position from local to world space with the matrix from a duplicate of
	 * the object's coordinate system. IK joint and weight are added only where the vertex array
	 * covers that index.
	 */
	private static JSONArray buildMeshPointsJson(ObjectInfo info, Mesh mesh)
	{
		JSONArray points =  new JSONArray();
		Vec3[] localPoints = mesh.getVertexPositions();
		MeshVertex[] vertices = mesh.getVertices();
		Mat4 toWorld = info.getCoords().duplicate().fromLocal();

		for (int i = 0; i < localPoints.length; i++)
		{
			Vec3 local =  new Vec3(localPoints[i]);
			Vec3 world = toWorld.times( new Vec3(local));
			JSONObject point =  new JSONObject();
			point.put("index", i);
			point.put("local", vec3ToJson(local));
			point.put("world", vec3ToJson(world));
			if (vertices != null && i < vertices.length)
			{
				point.put("ik_joint", vertices[i].ikJoint);
				point.put("ik_weight", vertices[i].ikWeight);
			}
			points.put(point);
		}
		return points;
	}

	/**
	 * Reuses the point entries and adds edge indices and smoothness for entries backed by
	 * TriangleMesh.Vertex; the loop stops at the shorter of the two arrays.
	 */
	private static JSONArray buildTriangleVerticesJson(ObjectInfo info, TriangleMesh mesh)
	{
		JSONArray verticesJson = buildMeshPointsJson(info, mesh);
		MeshVertex[] vertices = mesh.getVertices();
		for (int i = 0; i < verticesJson.length() && i < vertices.length; i++)
		{
			JSONObject point = verticesJson.getJSONObject(i);
			if (vertices[i] instanceof TriangleMesh.Vertex)
			{
				TriangleMesh.Vertex vertex = (TriangleMesh.Vertex) vertices[i];
				point.put("edge_indices", intArrayToJson(vertex.getEdges()));
				point.put("smoothness", vertex.smoothness);
			}
		}
		return verticesJson;
	}

	/**
	 * Each edge lists its two vertex indices and two face indices exactly as the mesh stores them,
	 * plus its smoothness.
	 */
	private static JSONArray buildTriangleEdgesJson(TriangleMesh mesh)
	{
		JSONArray edgesJson =  new JSONArray();
		TriangleMesh.Edge[] edges = mesh.getEdges();
		for (int i = 0; i < edges.length; i++)
		{
			TriangleMesh.Edge edge = edges[i];
			JSONObject json =  new JSONObject();
			json.put("index", i);
			json.put("vertex_indices", new JSONArray().put(edge.v1).put(edge.v2));
			json.put("face_indices", new JSONArray().put(edge.f1).put(edge.f2));
			json.put("smoothness", edge.smoothness);
			edgesJson.put(json);
		}
		return edgesJson;
	}

	/**
	 * Each face lists its three vertex indices and three edge indices, which refer to the vertex
	 * and edge arrays of the same response.
	 */
	private static JSONArray buildTriangleFacesJson(TriangleMesh mesh)
	{
		JSONArray facesJson =  new JSONArray();
		TriangleMesh.Face[] faces = mesh.getFaces();
		for (int i = 0; i < faces.length; i++)
		{
			TriangleMesh.Face face = faces[i];
			JSONObject json =  new JSONObject();
			json.put("index", i);
			json.put("vertex_indices", new JSONArray().put(face.v1).put(face.v2).put(face.v3));
			json.put("edge_indices", new JSONArray().put(face.e1).put(face.e2).put(face.e3));
			facesJson.put(json);
		}
		return facesJson;
	}

	private static JSONArray intArrayToJson(int[] values)
	{
		JSONArray json =  new JSONArray();
		for (int value : values)
		{
			json.put(value);
		}
		return json;
	}

	private static JSONObject vec3ToJson(Vec3 value)
	{
		return new JSONObject().put("x", value.x).put("y", value.y).put("z", value.z);
	}

	/**
	 * The first matching check wins, so the tube classes come before the generic ones and Curve is
	 * tested before Mesh; an object that is both reports Curve. Anything else falls back to its
	 * simple class name, and null gives Unknown.
	 */
	private static String describeObjectType(Object3D object)
	{
		if (object instanceof ArcObject)
		{
			return "RoundTube";
		}
		if (object instanceof SquareTube)
		{
			return "SquareTube";
		}
		if (object instanceof Cube)
		{
			return "Cube";
		}
		if (object instanceof Sphere)
		{
			return "Sphere";
		}
		if (object instanceof Cylinder)
		{
			return "Cylinder";
		}
		if (object instanceof Curve)
		{
			return "Curve";
		}
		if (object instanceof Mesh)
		{
			return "Mesh";
		}
		if (object instanceof Light)
		{
			return "Light";
		}
		if (object instanceof SceneCamera)
		{
			return "Camera";
		}
		return object == null ? "Unknown" : object.getClass().getSimpleName();
	}

	/**
	 * Reports the class's simple name, but fixed names for the two tube types, so any subclass of
	 * them reports ArcObject or SquareTube.
	 */
	private static String describeNativeObjectType(Object3D object)
	{
		if (object instanceof ArcObject)
		{
			return "ArcObject";
		}
		if (object instanceof SquareTube)
		{
			return "SquareTube";
		}
		return object == null ? "Unknown" : object.getClass().getSimpleName();
	}

	/**
	 * Body of a command: receives the already non-null params and returns the result JSON.
	 */
	private interface CommandAction
	{
		JSONObject run(JSONObject params) throws Exception;
	}

	/**
	 * The change that mutateObject applies to an ObjectInfo it has already found by id.
	 */
	private interface ObjectMutation
	{
		void apply(ObjectInfo info) throws Exception;
	}

	/**
	 * Inner class, so each action lambda can reach the enclosing GenInterface's window and
	 * context.
	 */
	private class SimpleCommand implements CommandInterface
	{
		private final String name;
		private final String summary;
		private final boolean mutating;
		private final JSONObject paramsSchema;
		private final CommandAction action;

		SimpleCommand(String name, String summary, boolean mutating, JSONObject paramsSchema, CommandAction action)
		{
			this.name = name;
			this.summary = summary;
			this.mutating = mutating;
			this.paramsSchema = paramsSchema;
			this.action = action;
		}

		@Override
		public String getName()
		{
			return this.name;
		}

		@Override
		public String getSummary()
		{
			return this.summary;
		}

		@Override
		public JSONObject getParametersSchema()
		{
			// Returns a new object parsed from the stored schema's text, so callers cannot change
			// the stored schema.
			return new JSONObject(this.paramsSchema.toString());
		}

		@Override
		public boolean isMutating()
		{
			return this.mutating;
		}

		@Override
		public JSONObject execute(CommandContext context, JSONObject params) throws Exception
		{
			// The context argument is not used here; the actions use the enclosing instance's
			// context, which executeCommand also passes in.
			return this.action.run(params);
		}
	}

	/**
	 * Listens only on the loopback address and serves three paths: /health, /commands and /rpc.
	 */
	private static class LlmRpcServer
	{
		private final GenInterface genInterface;
		private final HttpServer server;
		private final int port;
		/**
		 * A plain field, changed only through start and stop, which GenInterface calls from its
		 * synchronized methods.
		 */
		private boolean running;

		LlmRpcServer(GenInterface genInterface, int port) throws IOException
		{
			this.genInterface = genInterface;
			// A backlog of 0 lets HttpServer use the system default queue length.
			this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			this.port = port;
			this.running = false;
			// A cached pool means several requests can be handled at once, each on its own pool
			// thread.
			this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			this.server.createContext("/health", new HealthHandler());
			this.server.createContext("/commands", new CommandsHandler());
			this.server.createContext("/rpc", new RpcHandler());
		}

		void start()
		{
			this.server.start();
			this.running = true;
		}

		void stop()
		{
			// A delay of 0 stops the server without waiting for exchanges still in progress.
			this.server.stop(0);
			this.running = false;
		}

		boolean isRunning()
		{
			return this.running;
		}

		int getPort()
		{
			return this.port;
		}

		/**
		 * Answers any HTTP method with status ok and the configured port.
		 */
		private class HealthHandler implements HttpHandler
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				JSONObject response =  new JSONObject();
				response.put("status", "ok");
				response.put("port", port);
				sendJson(exchange, 200, response);
			}
		}

		/**
		 * Answers any HTTP method with the same command list as system.describe.
		 */
		private class CommandsHandler implements HttpHandler
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				JSONObject response =  new JSONObject();
				response.put("commands", genInterface.listCommands());
				sendJson(exchange, 200, response);
			}
		}

		/**
		 * Handles JSON-RPC 2.0 shaped requests: it checks the method and headers, parses the body,
		 * runs the command and wraps the result or the error.
		 */
		private class RpcHandler implements HttpHandler
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()))
				{
					sendJson(exchange, 405, jsonError(null, -32600, "Only POST is supported."));
					return;
				}
				// A web page can post plain text here but cannot send JSON without an Origin header.
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				// A content type such as application/json; charset=utf-8 passes because only its
				// prefix is compared after lowercasing.
				if (exchange.getRequestHeaders().containsKey("Origin") || contentType == null
					|| !contentType.toLowerCase().startsWith("application/json"))
				{
					sendJson(exchange, 403, jsonError(null, -32600, "Only application/json requests without an Origin are accepted."));
					return;
				}

				// Starts as JSON null so that errors raised before the id is read still produce a
				// valid reply.
				Object id = JSONObject.NULL;
				try
				{
					JSONObject request = readJson(exchange.getRequestBody());
					// The request id is echoed back unchanged, whether it is a number or a string.
					id = request.has("id") ? request.get("id") : JSONObject.NULL;
					String method = request.optString("method", "");
					// optJSONObject returns null for absent or non-object params, so array params
					// are treated as empty params.
					JSONObject params = request.optJSONObject("params");

					// A blank body parses to an empty object and ends here with a 400 Missing
					// method reply.
					if (method.length() == 0)
					{
						sendJson(exchange, 400, jsonError(id, -32600, "Missing method."));
						return;
					}

					JSONObject result = genInterface.executeCommand(method, params == null ? new JSONObject() : params);
					JSONObject response =  new JSONObject();
					response.put("jsonrpc", "2.0");
					response.put("id", id);
					response.put("result", result);
					sendJson(exchange, 200, response);
				}
				catch (Exception ex)
				{
					// Every exception, including malformed JSON, unknown commands and validation
					// errors, becomes HTTP 500 with code -32000 and the exception message.
					sendJson(exchange, 500, jsonError(id, -32000, ex.getMessage()));
				}
			}
		}

		/**
		 * Builds the error reply; a null id becomes JSON null and a null message becomes Unknown
		 * error.
		 */
		private JSONObject jsonError(Object id, int code, String message)
		{
			JSONObject response =  new JSONObject();
			response.put("jsonrpc", "2.0");
			response.put("id", id == null ? JSONObject.NULL : id);
			response.put("error",  new JSONObject()
				.put("code", code)
				.put("message", message == null ? "Unknown error." : message));
			return response;
		}

		/**
		 * Reads the whole body as UTF-8; a body of only whitespace yields an empty object instead
		 * of a parse error.
		 */
		private JSONObject readJson(InputStream inputStream) throws IOException
		{
			byte[] data = inputStream.readAllBytes();
			String body = new String(data, StandardCharsets.UTF_8);
			return body.trim().isEmpty() ?  new JSONObject() :  new JSONObject(body);
		}

		/**
		 * The JSON is pretty-printed with two-space indent, and the exact byte length is sent as
		 * the content length. Closing the body stream in try-with-resources completes the
		 * exchange.
		 */
		private void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException
		{
			byte[] bytes = json.toString(2).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream output = exchange.getResponseBody())
			{
				output.write(bytes);
			}
		}
	}
}
