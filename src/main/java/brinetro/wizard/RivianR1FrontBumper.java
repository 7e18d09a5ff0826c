/*
 * Builds a fixed bumper assembly from hard-coded coordinates on a background thread, with no user
 * input. Five ArcObject tubes, which share one diameter, wall and bend radius, and one
 * MirrorPlaneObject are added to the scene under a single UndoRecord. A "Bumper" folder is then
 * added, and the objects are nested: four tubes sit directly under the folder, the mirror plane
 * sits under the fourth tube, and the mirrored tube sits under the mirror plane. The view is
 * refreshed at the end, and any Throwable raised during the build is caught and printed.
 */
package brinetro.wizard;

import brinetro.ADSWindow;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Folder;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

public class RivianR1FrontBumper 
{
	static public void generate(ADSWindow window)
	{
		// generate returns as soon as this thread is started, and all scene work happens inside
		// it.
		Thread worker = new Thread(() ->
		{
			Throwable error = null;
			try 
			{
			// Create the undo record
			UndoRecord undo = new UndoRecord(window, false);

			float[] smoothness;
			Vec3[] v;
			ArcObject arc;

			// Holds one smoothness entry per point. Each array's length matches the point array
			// that follows it: 6, 8, 6, 3, 2 and 3.
			smoothness = new float [] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
			// All six points share one y value, so this tube lies in a single horizontal plane,
			// with x nearly symmetric about 0 (-998.40 and 998.39 at the ends).
			v = new Vec3 [] { new Vec3(-998.4016901350544, 107.76811054766605, -494.7153293957041), new Vec3(-952.5799936078656, 107.76811054766608, -303.7489084670108), new Vec3(-538.5297439738891, 107.76811054766613, -74.96175914412444), new Vec3(537.671741746374, 107.76811054766613, -69.21845389501527), new Vec3(945.4568820987358, 107.76811054766608, -300.8436695938481), new Vec3(998.3887971108129, 107.76811054766605, -494.9333884521134)};
			arc = new ArcObject(v, smoothness, 0, false);
			// The same diameter, wall and bend radius are set on every ArcObject in this method.
			arc.setTubeDiameter(44.432500000000005);
			arc.setTubeWall(2.4120500000000002);
			arc.setBendRadius(152.34);
			arc.setScene(window.getScene());
			ObjectInfo info_8 = new ObjectInfo(arc, new CoordinateSystem(), "Arc Tube 60");
			window.addObject(info_8, undo);

			smoothness = new float [] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
			v = new Vec3 [] { new Vec3(-987.288576037886, 90.10479967098104, -483.0297067902057), new Vec3(-950.3805918869369, -29.846148819603208, -295.4141206895482), new Vec3(-615.1330691824834, -125.1917745428881, -193.9171642744384), new Vec3(-452.1228058491253, -214.38606957434817, -212.37115634991287), new Vec3(458.27413654095017, -199.00774284478618, -212.3711563499129), new Vec3(630.5113959120455, -115.96477850515085, -193.9171642744384), new Vec3(911.0929928375472, -21.29646639533511, -295.4141206895482), new Vec3(989.5964334492668, 105.97190836707898, -483.0297067902057)};
			arc = new ArcObject(v, smoothness, 0, false);
			arc.setTubeDiameter(44.432500000000005);
			arc.setTubeWall(2.4120500000000002);
			arc.setBendRadius(152.34);
			arc.setScene(window.getScene());
			ObjectInfo info_10 = new ObjectInfo(arc, new CoordinateSystem(), "Arc Tube 61");
			window.addObject(info_10, undo);

			smoothness = new float [] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
			v = new Vec3 [] { new Vec3(-516.9087682652743, -166.18212753216963, -199.30821805476913), new Vec3(-512.5484649333501, -23.276814428118968, -76.4543945961779), new Vec3(-323.99935702528484, 387.5203273351218, 9.998295985793618), new Vec3(319.00037406174255, 392.30776679176904, 9.998295985793618), new Vec3(505.7964664285665, -21.001743623330242, -76.4543945961779), new Vec3(517.1718204525101, -170.92210741940298, -199.30821805476913)};
			arc = new ArcObject(v, smoothness, 0, false);
			arc.setTubeDiameter(44.432500000000005);
			arc.setTubeWall(2.4120500000000002);
			arc.setBendRadius(152.34);
			arc.setScene(window.getScene());
			ObjectInfo info_11 = new ObjectInfo(arc, new CoordinateSystem(), "Arc Tube 62");
			window.addObject(info_11, undo);

			smoothness = new float [] {0.0f, 0.0f, 0.0f};
			v = new Vec3 [] { new Vec3(809.2134131189534, 102.65889251530038, -234.33356613780057), new Vec3(544.8600705243987, 171.5231277934434, -86.19997391061528), new Vec3(386.05199023318744, 263.3753689665439, -17.734868259395213)};
			arc = new ArcObject(v, smoothness, 0, false);
			arc.setTubeDiameter(44.432500000000005);
			arc.setTubeWall(2.4120500000000002);
			arc.setBendRadius(152.34);
			arc.setScene(window.getScene());
			ObjectInfo info_12 = new ObjectInfo(arc, new CoordinateSystem(), "Arc Tube 63");
			window.addObject(info_12, undo);

			smoothness = new float [] {0.0f, 0.0f};
			v = new Vec3 [] { new Vec3(-1.7133519249056945, 370.5151055045663, -144.70651873983977), new Vec3(4.395530063690188, 100.70615100824824, -144.7065187398397)};
			// Built from points and smoothness in the same form as ArcObject, but it gets no tube
			// diameter, wall, bend radius or scene.
			MirrorPlaneObject arc_13 = new MirrorPlaneObject(v, smoothness, 0, false);
			ObjectInfo info_13 = new ObjectInfo(arc_13, new CoordinateSystem(), "Mirror Plane 32");
			window.addObject(info_13, undo);

			smoothness = new float [] {0.0f, 0.0f, 0.0f};
			// These points have the same y and z values as info_12's points, with x values close
			// to their negatives, for example 809.21 and -806.53.
			v = new Vec3 [] { new Vec3(-806.5312349801691, 102.65889251530038, -234.33356613780057), new Vec3(-542.1778923856142, 171.5231277934434, -86.19997391061528), new Vec3(-383.3698120944031, 263.3753689665439, -17.7348682593952)};
			arc = new ArcObject(v, smoothness, 0, false);
			arc.setTubeDiameter(44.432500000000005);
			arc.setTubeWall(2.4120500000000002);
			arc.setBendRadius(152.34);
			arc.setScene(window.getScene());
			ObjectInfo info_14 = new ObjectInfo(arc, new CoordinateSystem(), "MIRROR Arc Tube 63");
			window.addObject(info_14, undo);

			// The folder is added after all the objects it will hold, under the same UndoRecord.
			Folder folder = new Folder();
			ObjectInfo info = new ObjectInfo(folder, new CoordinateSystem(), "Bumper");
			window.addObject(info, undo);
			
			// Both sides of each link are set: the parent's child list through addChild, and the
			// child's parent through setParent.
			info.addChild(info_8, 0);
			info_8.setParent(info);
			
			info.addChild(info_10, 0);
			info_10.setParent(info);
			
			info.addChild(info_11, 0);
			info_11.setParent(info);
			
			info.addChild(info_12, 0);
			info_12.setParent(info);
			
			// The mirror plane and the mirrored tube are nested one level deeper each, so they are
			// not direct children of the folder.
			info_12.addChild(info_13,0);
			info_13.setParent(info_12);
			
			info_13.addChild(info_14,0);
			info_14.setParent(info_13);

			// Image and tree are refreshed only after all the nesting is complete.
			window.updateImage();
			window.updateTree();
	            	
	        window.frameCurrentViewWithCamera();
							
			} catch (Throwable t) 
			{
				error = t;
		    	// Throwable is caught, so errors as well as exceptions stop the build here, and
		    	// objects added before the failure stay in the scene.
		    	t.printStackTrace();
			}	 

		}, "Create-Worker");

	worker.start();
	}
}
