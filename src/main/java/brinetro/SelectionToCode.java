/*
 * Turns the selected scene objects into Java source that would rebuild them, and prints that
 * source to standard output. go walks the selection once and writes a creation block for each arc,
 * curve, mirror plane, folder, spline mesh or triangle mesh it can handle. Vertex positions are
 * baked into world space, and each new object gets a fresh CoordinateSystem. Each object it writes
 * is recorded in a map under its generated variable name. A second pass over the selection uses
 * that map to write parent links only where both the child and its direct parent were written.
 * Triangle mesh faces come from extractTriangleMeshFaces, which probes the mesh by reflection, and
 * their coordinates are rounded by fmt4.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.function.Function;

public class SelectionToCode
{
	
	/**
	 * Nothing is returned; the result is only printed. The generated text uses the names window
	 * and undo, so it must be pasted where a variable named window is in scope.
	 */
	public static void go(ADSWindow window)
	{
		Scene scene = window.getScene();
		int[] selection = scene.getSelection();
		scene.getObjects();
		
		// ObjectInfo-Parent
	    HashMap<ObjectInfo,ObjectInfo> objectParents = new HashMap<ObjectInfo,ObjectInfo>();
	    // Maps each ObjectInfo that got a creation block to its variable name, info_<id>. The
	    // second pass reads this map to decide whether a child and its parent both exist in the
	    // generated code.
	    HashMap<ObjectInfo,String> objectVariables = new HashMap<ObjectInfo,String>();

		String codeList = "";
		codeList += "// Start generated code.\n";
		// The leading // comments out only the Thread line. The text after the first newline opens
		// a live try block that declares undo, which every generated addObject call uses; the
		// catch appended after the loops closes it.
		codeList += "//" + "Thread worker = new Thread(() -> { \n\tThrowable error = null; \n\ttry {\n\t\tUndoRecord undo = new UndoRecord(window, false);\n";

		// The selection position i names the per-object arrays (v<i>, smoothness_<i>), while
		// info.getId() names the object variables, so two selected objects never share an array
		// name.
		for (int i = 0; i < selection.length; i++)
		{
			ObjectInfo info = scene.getObject(selection[i]);
			
			boolean included = false;
			
			Object3D obj = info.getObject();

			// Arcs, curves and mirror planes are written only when the object is visible and
			// isChildrenHiddenWhenHidden is false. The folder and mesh branches below have no such
			// check.
			if (obj instanceof ArcObject && !info.isChildrenHiddenWhenHidden() && info.isVisible())
			{
			    ArcObject arc = (ArcObject) obj;
			    double diameter = arc.getTubeDiameter();
			    double wall = arc.getTubeWall();
			    double bendRadius = arc.getBendRadius();
				String arcName = info.getName();
					// Backslashes and quotes are escaped so the name stays a valid Java string
					// literal in the output.
					arcName = arcName.replace("\\", "\\\\").replace("\"", "\\\"");
			    codeList += "\n\t\t// Arc: " +  info.getName() + "\n";
				CoordinateSystem c = info.getCoords().duplicate();
			    // fromLocal maps the object's local vertex positions into scene space. Because the
			    // positions are baked in this way, the generated ObjectInfo is given a new default
			    // CoordinateSystem instead of the original one.
			    Mat4 aMat4 = c.duplicate().fromLocal();
			    Vec3[] verts = arc.getVertexPositions();
				// The generated smoothness array is all zeros, one entry per vertex, so the arc's
				// own smoothness values do not reach the new object.
				codeList += "\t\tfloat [] smoothness_" + i + " = new float[" + verts.length + "]; \n\t\tfor(int index = 0; index < " + verts.length + "; index++){\n\t\t\tsmoothness_" + i + "[index] = 0;\n\t\t}\n";
				codeList +=	"\t\t\tVec3 v" + i + "[] = new Vec3[" + verts.length + "];\n";
			    for (int v=0; v<verts.length; v++)
			    {
			        Vec3 vec = new Vec3(verts[v]);
					// The transform is applied to a new Vec3 built from each vertex before its
					// coordinates are written out as full double literals.
					aMat4.transform(vec);
			        codeList += "\t\tv" + i + "[" + v + "] = new Vec3(" + vec.x + ", " + vec.y + ", " + vec.z + ");\n";
			    }
				// Tube diameter, wall and bend radius are copied onto the new arc with setters
				// after construction, and the arc is then attached to the window's scene.
				codeList += "\t\tArcObject arc_"+info.getId()+" = new ArcObject(v" + i + ", smoothness_" + i + ", 0, false);\n\t\tarc_"+info.getId()+".setTubeDiameter("+diameter
					+");\n\t\tarc_"+info.getId()+".setTubeWall("+wall
					+");\n\t\tarc_"+info.getId()+".setBendRadius("+bendRadius
					+");\n\t\tarc_"+info.getId()+".setScene( window.getScene() );\n\t\tObjectInfo info_"+info.getId()+" = new ObjectInfo(arc_"+info.getId()+", new CoordinateSystem(), \"" 
					+ arcName + "\");\n\t\twindow.addObject(info_"+info.getId()+", undo);\n";
				
				included = true;
			}

			if (obj instanceof Curve && !(obj instanceof ArcObject) && !(obj instanceof MirrorPlaneObject) && !info.isChildrenHiddenWhenHidden() && info.isVisible())
			{
			    Curve curve = (Curve) obj;
				String curveName = info.getName();
					// Here quotes are deleted rather than escaped as in the arc branch. For
					// example, a"b becomes ab, which still leaves a valid string literal.
					curveName = curveName.replace("\\", "\\\\").replace("\"", "");
			    boolean isClosed = curve.isClosed();
			    codeList += "\n\t\t// Curve: " +  info.getName() + "\n";
			    CoordinateSystem c = info.getCoords().duplicate();
			    Mat4 aMat4 = c.duplicate().fromLocal();
			    Vec3[] verts = curve.getVertexPositions();
				codeList += "\t\tfloat [] smoothness_" + i + " = new float[" + verts.length + "]; \n\t\tfor(int index = 0; index < " + verts.length + "; index++){\n\t\t\tsmoothness_" + i + "[index] = 0;\n\t\t}\n";
				codeList += "\t\t\tVec3 v" + i + "[] = new Vec3[" + verts.length + "];\n";
			    for (int v=0; v<verts.length; v++)
			    {
			        Vec3 vec = new Vec3(verts[v]);
					aMat4.transform(vec);
			        codeList += "\t\tv" + i + "[" + v + "] = new Vec3(" + vec.x + ", " + vec.y + ", " + vec.z + ");\n";
			    }
				// The curve keeps its open or closed state. Like the arc, it gets zero smoothness
				// at every vertex.
				codeList += "\t\tCurve curve_"+info.getId()+" = new Curve(v" + i + ", smoothness_" + i + ", 0, " + isClosed + ");\n"
						+ "\t\tObjectInfo info_"+info.getId()+" = new ObjectInfo(curve_"+info.getId()+", new CoordinateSystem(), \"" 
						+ curveName + "\");\n\t\twindow.addObject(info_"+info.getId()+", undo);\n";
				
				included = true;
			}

			if (obj instanceof MirrorPlaneObject && !info.isChildrenHiddenWhenHidden() && info.isVisible())
			{
			    MirrorPlaneObject curve = (MirrorPlaneObject) obj;
				String curveName = info.getName();
					curveName = curveName.replace("\\", "\\\\").replace("\"", "");
			    // A mirror plane is always rebuilt as an open curve, whatever its source state.
			    boolean isClosed = false;
			    codeList += "\n\t\t// Mirror Plane Object: " +  info.getName() + "\n";
				CoordinateSystem c = info.getCoords().duplicate();
			    Mat4 aMat4 = c.duplicate().fromLocal();
			    Vec3[] verts = curve.getVertexPositions();
				codeList += "\t\tfloat [] smoothness_" + i + " = new float[" + verts.length + "]; \n\t\tfor(int index = 0; index < " + verts.length + "; index++){\n\t\t\tsmoothness_" + i + "[index] = 0;\n\t\t}\n";
				codeList += "\t\t\tVec3 v" + i + "[] = new Vec3[" + verts.length + "];\n";
			    for (int v=0; v<verts.length; v++)
			    {
			        Vec3 vec = new Vec3(verts[v]);
					aMat4.transform(vec);
			        codeList += "\t\tv" + i + "[" + v + "] = new Vec3(" + vec.x + ", " + vec.y + ", " + vec.z + ");\n";
			    }
				codeList += "\t\tMirrorPlaneObject mirror_plane_"+info.getId()+" = new MirrorPlaneObject(v" + i + ", smoothness_" + i + ", 0, " + isClosed + ");\n"
					+ "\t\tObjectInfo info_"+info.getId()+" = new ObjectInfo(mirror_plane_"+info.getId()+", new CoordinateSystem(), \"" 
					+ curveName + "\");\n\t\twindow.addObject(info_"+info.getId()+", undo);\n";
				
				included = true;

			}

			// Folder variant and state.
			if (obj instanceof Folder)
			{
				String folderName = info.getName();
						folderName = folderName.replace("\\", "\\\\").replace("\"", "\\\"");
				// A folder carries no geometry, so only an empty Folder and its ObjectInfo are
				// written. It can still act as a parent in the second pass.
				codeList += "\t\tFolder folder_"+info.getId()+" = new Folder();\n\t\tObjectInfo info_"+info.getId()+" = new ObjectInfo(folder_"+info.getId()+", new CoordinateSystem(), \"" 
						+ folderName + "\");\n\t\twindow.addObject(info_"+info.getId()+", undo);\n";
				
				included = true;
			}

			if (obj instanceof TriangleMesh){
				
			}


			// Modelling Mesh variant and state.
			if (obj instanceof SplineMesh)
			{
				SplineMesh splineMesh = (SplineMesh) obj;
				// getName
				String infoName = info.getName();
						infoName = infoName.replace("\\", "\\\\").replace("\"", "");

				

				// getUClosed
				boolean uClosed = splineMesh.isUClosed();
				// getVClosed.
				boolean vClosed = splineMesh.isVClosed();
				// Get UNumVertices.
				int UNVert = splineMesh.getUSize();
				// Get VNumVertices.
				int VNVert = splineMesh.getVSize();
				// Get Smoothing method.
				int smoothMethod = splineMesh.getSmoothingMethod();

				// Get UParam Values.
				float[] uSmoothness = splineMesh.getUSmoothness();
				// Get VParam Values.
				float[] vSmoothness = splineMesh.getVSmoothness();
				// Vertex Info.
				Vec3[] verts = splineMesh.getVertexPositions();

				CoordinateSystem c = info.getCoords().duplicate();
			    Mat4 aMat4 = c.duplicate().fromLocal();

				// Smoothness Values.
				codeList += "\t\tfloat [] usmoothness_" + i + " = new float[" + uSmoothness.length + "]; \n\t\tfor(int index = 0; index < " + uSmoothness.length + "; index++){\n";
				// USmoothness.
				for(int s = 0; s < uSmoothness.length; s++){
					codeList += "\t\t\tusmoothness_" + i + "[" + s + "] = "  + uSmoothness[s] + ";\n";
				}
				codeList += "\t\t}\n";

				codeList += "\t\tfloat [] vsmoothness_" + i + " = new float[" + vSmoothness.length + "]; \n\t\tfor(int index = 0; index < " + vSmoothness.length + "; index++){\n";
				// VSmoothness.
				for(int s = 0; s < vSmoothness.length; s++){
					codeList += "\t\t\tvsmoothness_" + i + "[" + s + "] = "  + vSmoothness[s] + ";\n";
				}
				codeList += "\t\t}\n";

				// VertexList.
				codeList += "\t\t\tVec3 v" + i + "[] = new Vec3[" + verts.length + "];\n";
			    for (int v=0; v<verts.length; v++)
			    {
			        Vec3 vec = new Vec3(verts[v]);
					aMat4.transform(vec);
			        codeList += "\t\tv" + i + "[" + v + "] = new Vec3(" + vec.x + ", " + vec.y + ", " + vec.z + ");\n";
			    }

				// The SplineMesh is rebuilt from the flat vertex array, both smoothness arrays and
				// the two closed flags.
				codeList += "\t\tSplineMesh spline_mesh_"+info.getId()+" = new SplineMesh(v" + i + ", usmoothness_" 
						+ i + ", vsmoothness_" + i + ", " + uClosed + ", " + vClosed
						+ ");\n\t\tObjectInfo info_"+info.getId()+" = new ObjectInfo(spline_mesh_"+info.getId()+", new CoordinateSystem(), \"" 
						+ infoName + "\");\n\t\twindow.addObject(info_"+info.getId()+", undo);\n";
				
				included = true;
				
			}

			// Unlike the other branches, triangle mesh coordinates pass through fmt4, so they
			// appear rounded to at most four decimals in plain notation.
			if (obj instanceof TriangleMesh){
				TriangleMesh triangleMesh = (TriangleMesh) obj;
				// getName and sanitize.
				String infoName = info.getName();
				infoName = infoName.replace("\\", "\\\\").replace("\"", "");

				// Vertex Info.
				codeList += "\n\t\t// TriangleMesh: " + info.getName() + "\n";

				CoordinateSystem c = info.getCoords().duplicate();
				Mat4 aMat4 = c.duplicate().fromLocal();
				Vec3[] verts = triangleMesh.getVertexPositions();

				// VertexList.
				codeList += "\t\tVec3 v" + i + "[] = new Vec3[" + verts.length + "];\n";
				for (int v = 0; v < verts.length; v++) {
					Vec3 vec = new Vec3(verts[v]);
					aMat4.transform(vec);
					codeList += "\t\tv" + i + "[" + v + "] = new Vec3(" + fmt4(vec.x) + ", " + fmt4(vec.y) + ", " + fmt4(vec.z) + ");\n";
				}

				// Face/triangle index list.
				int[][] faces = extractTriangleMeshFaces(triangleMesh);
				// When no face data is found, the vertex array is still written but no mesh is
				// created. included is set to false, so the object gets no map entry and no parent
				// link.
				if (faces == null) {
					codeList += "\t\t// NOTE: Could not extract triangle faces for this TriangleMesh (unsupported TriangleMesh API).\n";
					included = false;
				} else {
					codeList += "\t\tint[][] f" + i + " = new int[" + faces.length + "][3];\n";
					for (int f = 0; f < faces.length; f++) {
						// The third index is held in d because c already names the
						// CoordinateSystem in this scope.
						int a = faces[f][0], b = faces[f][1], d = faces[f][2];
						codeList += "\t\tf" + i + "[" + f + "][0] = " + a + ";\n";
						codeList += "\t\tf" + i + "[" + f + "][1] = " + b + ";\n";
						codeList += "\t\tf" + i + "[" + f + "][2] = " + d + ";\n";
					}
					// Create the TriangleMesh and add it.
					codeList += "\t\tTriangleMesh tri_mesh_"+info.getId()+" = new TriangleMesh(v" + i + ", f" + i + ");\n";
					// Try and re-set the Smoothing method, if the API allows it.
					Integer smoothingMethod = extractTriangleMeshSmoothingMethod(triangleMesh);
					if (smoothingMethod != null) {
						// The generated call is wrapped in a try that swallows any Throwable, so
						// the rest of the generated code still runs if the setter is missing or
						// rejects the value.
						codeList += "\t\ttry { tri_mesh_"+info.getId()+".setSmoothingMethod(" + smoothingMethod + "); } catch (Throwable tt) {}\n";
					}
					codeList += "\t\tObjectInfo info_"+info.getId()+" = new ObjectInfo(tri_mesh_"+info.getId()+", new CoordinateSystem(), \""
						+ infoName + "\");\n\t\twindow.addObject(info_"+info.getId()+", undo);\n";
					included = true;
				}
			}
			
			// Add object to hashmap
			if (included){
				objectParents.put(info, info.getParent());
				objectVariables.put(info, "info_"+info.getId());
			}
		}

		// Parent check (for any objects that require it..)
		codeList += "\n" +"\t\t//Parent child.\n";
		// This pass runs after every creation block has been written, so a parent's variable is
		// declared before it is linked, whatever the selection order.
		for(int i = 0; i < selection.length; i++){

			ObjectInfo info = scene.getObject(selection[i]);

			// Only objects that were emitted in the first pass have a variable to link.
			if (objectVariables.get(info) == null) {
				continue;
			}

			String currVariable = "info_"+info.getId();
				// Only the direct parent is checked. If the parent was not emitted, the child
				// stays at the top level even when a higher ancestor was emitted.
				ObjectInfo currParent = info.getParent();
				if (currParent != null && 
					objectVariables.get(currParent) != null) {
					String parentVariable = objectVariables.get(currParent);
					codeList += "\t\t" + parentVariable + ".addChild(" + currVariable + ", 0); \n";
					codeList += "\t\t" + currVariable + ".setParent(" + parentVariable + "); \n";
				}

			
		}
		
		// Refresh UI after running the generated code.
		codeList += "\t\t// Refresh scene/UI\n"
			+ "\t\twindow.updateImage();\n"
			+ "\t\twindow.updateTree();\n"
			+ "\t\twindow.frameCurrentViewWithCamera();\n"
			+ "\t} catch (Throwable t) {\n"
			+ "\t\terror = t; \n"
			+ "\t\tt.printStackTrace();\n"
			+ "\t}\n"
			+ "//}, \"Create-Worker\");\n"
			+ "//worker.start();\n";

		codeList += "// End generated code.\n\n";

		if (codeList.length() > 0)
			System.out.println( "Code: \n\n" + codeList );
	}

	
	/**
	 * Tries four reflection strategies in a fixed order: getFaces, other index getters, a count
	 * plus per-face getter, and finally private fields. It returns the first face table found, or
	 * null if none is found. Any exception inside a strategy moves on to the next one, except
	 * where noted.
	 */
	private static int[][] extractTriangleMeshFaces(TriangleMesh triangleMesh){
		// Try common accessor methods first (supports int[][], int[] flat, and array-of-triangle-objects).
		Function<Object,int[][]> faceArrayToInts = (obj) -> {
			try {
				Object[] arr = (Object[]) obj;
				int[][] faces = new int[arr.length][3];
				for (int i = 0; i < arr.length; i++) {
					Object fo = arr[i];
					if (fo == null) return null;
					// Common triangle-record field names.
					Field fv1 = fo.getClass().getField("v1");
					Field fv2 = fo.getClass().getField("v2");
					Field fv3 = fo.getClass().getField("v3");
					faces[i][0] = ((Number)fv1.get(fo)).intValue();
					faces[i][1] = ((Number)fv2.get(fo)).intValue();
					faces[i][2] = ((Number)fv3.get(fo)).intValue();
				}
				return faces;
			} catch (Throwable tt) {

				return null;
		
			}
		};

		// Groups consecutive triples of a flat index list into faces. For a flat length of 7,
		// triCount is 2 and index 6 is dropped. A null or shorter-than-3 input gives null.
		Function<int[],int[][]> flatToTri = (flat) -> {
			if (flat == null || flat.length < 3) return null;
			int triCount = flat.length / 3;
			int[][] faces = new int[triCount][3];
			for (int i = 0; i < triCount; i++) {
				faces[i][0] = flat[i * 3];
				faces[i][1] = flat[i * 3 + 1];
				faces[i][2] = flat[i * 3 + 2];
			}
			return faces;
		};

		// 1) common no-arg methods returning index data
		try {
			Method m = triangleMesh.getClass().getMethod("getFaces");
			Object r = m.invoke(triangleMesh);
			
			// An int[][] result is returned as is. Its rows are not checked, and the caller reads
			// elements 0 to 2 of each row.
			if (r instanceof int[][]) return (int[][]) r;
	
			if (r instanceof int[]) return flatToTri.apply((int[]) r);
			
			if (r != null && r.getClass().isArray() && !(r instanceof Object[])) {

				// Non-int[] arrays are not handled further (keeps code simple/safe).
		
			}
			if (r instanceof Object[]) {
				int[][] rr = faceArrayToInts.apply(r);
				if (rr != null) return rr;
			}
		} catch (Throwable ignored) {
		}
		// 2) other common index-oriented method names
		String[] idxMethods = new String[] { "getFaceIndices", "getTriangleIndices", "getIndices", "getIndexArray" };
		// Each name is tried in turn. A method that is missing, throws, or returns nothing usable
		// falls through to the next name.
		for (String name : idxMethods) {
			try {
				Method m = triangleMesh.getClass().getMethod(name);
				Object r = m.invoke(triangleMesh);
				if (r instanceof int[][]) return (int[][]) r;
				if (r instanceof int[]) {
					int[][] rr = flatToTri.apply((int[]) r);
					if (rr != null) return rr;
				}
				if (r instanceof Object[]) {
					int[][] rr = faceArrayToInts.apply(r);
					if (rr != null) return rr;
				}
			} catch (Throwable ignored) {
			}
		}
		// 3) count + per-triangle accessor patterns
		try {
			Method mCount = null;
			// getMethod finds public methods only, including inherited ones. If neither count
			// method exists, this strategy is skipped.
			try { mCount = triangleMesh.getClass().getMethod("getFaceCount"); } catch (Throwable ignored) { }
			if (mCount == null) {
				try { mCount = triangleMesh.getClass().getMethod("getTriangleCount"); } catch (Throwable ignored) {
	
				}
			}
			if (mCount != null) {
				// The count must be a Number; any other result throws a ClassCastException, which
				// ends this strategy and moves on to the field search.
				int count = ((Number)mCount.invoke(triangleMesh)).intValue();
				// Try face accessors that return int[] (indices) or return an object with v1/v2/v3.
				Method mFace = null;
				try { mFace = triangleMesh.getClass().getMethod("getFaceVertices", int.class); } catch (Throwable ignored) { }
				if (mFace == null) { try { mFace = triangleMesh.getClass().getMethod("getFaceVertexIndices", int.class); } catch (Throwable ignored) { } }
				if (mFace == null) { try { mFace = triangleMesh.getClass().getMethod("getFace", int.class); } catch (Throwable ignored) { } }
				if (mFace == null) { try { mFace = triangleMesh.getClass().getMethod("getTriangle", int.class); } catch (Throwable ignored) { } }
				// The first per-face getter found, in listed order, is used for every index from 0
				// to count - 1.
				if (mFace != null) {
					int[][] faces = new int[count][3];
					for (int i = 0; i < count; i++) {
						Object faceObj = mFace.invoke(triangleMesh, i);
						if (faceObj instanceof int[]) {
							int[] arr = (int[]) faceObj;
							// A face with fewer than three indices ends the whole extraction with
							// null. The field search below is not tried in that case.
							if (arr.length < 3) return null;
							faces[i][0] = arr[0];
							faces[i][1] = arr[1];
							faces[i][2] = arr[2];
						} else {
							// If it's an object with v1/v2/v3 fields.
							try {
								// A null face object fails here with an exception, which the catch
								// below turns into a null result for the whole extraction.
								Field fv1 = faceObj.getClass().getField("v1");
								Field fv2 = faceObj.getClass().getField("v2");
								Field fv3 = faceObj.getClass().getField("v3");
								faces[i][0] = ((Number)fv1.get(faceObj)).intValue();
								faces[i][1] = ((Number)fv2.get(faceObj)).intValue();
								faces[i][2] = ((Number)fv3.get(faceObj)).intValue();
							} catch (Throwable tt) {
	
								return null;
		
							}
						}
					}
					return faces;
				}
			}
		} catch (Throwable ignored) {
		}

		// 4) last resort: common field names (some APIs expose these).
		String[] fieldNames = new String[] { "faces", "face", "tri", "tris", "triangles", "indices", "index", "faceIndex", "faceIndices" };
		for (String fn : fieldNames) {
			try {
				// getDeclaredField looks only at the mesh's runtime class, not its superclasses.
				// setAccessible lets private fields be read.
				Field f = triangleMesh.getClass().getDeclaredField(fn);
				f.setAccessible(true);
				Object r = f.get(triangleMesh);
				if (r instanceof int[][]) return (int[][]) r;
				if (r instanceof int[]) {
					int[][] rr = flatToTri.apply((int[]) r);
					if (rr != null) return rr;
				}
				if (r instanceof Object[]) {
					int[][] rr = faceArrayToInts.apply(r);
					if (rr != null) return rr;
				}
			} catch (Throwable ignored) {
			}
		}

		return null;
	}

	private static Integer extractTriangleMeshSmoothingMethod(TriangleMesh triangleMesh){
		try {
			// A missing method, a thrown exception or a non-Number result all give null, and the
			// caller then writes no setSmoothingMethod call.
			Method m = triangleMesh.getClass().getMethod("getSmoothingMethod");
			Object r = m.invoke(triangleMesh);
			if (!(r instanceof Number)) return null;
			return ((Number)r).intValue();
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Rounds half up to four decimals, drops trailing zeros and prints without an exponent. For
	 * example, 1.23456 becomes 1.2346, 2.5 stays 2.5, and 1234500.0 prints as 1234500 rather than
	 * 1.2345E+6. A NaN or infinite value makes BigDecimal.valueOf throw a NumberFormatException.
	 */
	private static String fmt4(double v){
		// Limit generated coordinates to 4 decimal places (and avoid scientific notation).
		BigDecimal bd = BigDecimal.valueOf(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
		String s = bd.toPlainString();
		if ("-0".equals(s)) s = "0";
		return s;
	}
	
}
