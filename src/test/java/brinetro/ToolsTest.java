/*
 * Drives a real editor window with synthetic Swing mouse events and SpaceMouse report bytes, then
 * checks object origins, bounds, camera direction and view layout, and that undo restores moves
 * and scaling. Each test opens a window on a default scene through StartTest.openWindow, acts,
 * asserts and ends with BrineTro.closeWindow. drag projects a world point to pixels through the
 * view's camera and replays a press, four drags and a release on the event thread. Tools are
 * picked by palette index, and the asserts name the tool each index is expected to give.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.Constraint;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The tool palette's tools in the views, Constraint children, SpaceMouse input. */
class ToolsTest {

	/** Drags with the left button in a view from the screen point of p by (dx, dy) pixels. */
	static void drag(ViewerCanvas view, Vec3 p, int dx, int dy) throws Exception {
		// The press pixel is p projected by the camera's world-to-screen transform, read after
		// prepareCameraForRendering; the int casts below truncate, so 120.9 becomes 120.
		view.prepareCameraForRendering();
		Vec2 s = view.getCamera().getWorldToScreen().timesXY(p);
		int x = (int) s.x, y = (int) s.y;
		Component c = view.getComponent();
		int down = InputEvent.BUTTON1_DOWN_MASK;
		// invokeAndWait runs the events on the Swing event thread and returns only once all of
		// them are handled, so the caller can assert straight after.
		SwingUtilities.invokeAndWait(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, down, x, y, 1, false, MouseEvent.BUTTON1));
			// Drag points advance a quarter of the way each time, with integer division: dy = -30
			// gives -7, -15, -22 and -30, so the last drag lands where the release does.
			for (int i = 1; i <= 4; i++)
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, down, x + dx * i / 4, y + dy * i / 4, 0, false, 0));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x + dx, y + dy, 1, false, MouseEvent.BUTTON1));
		});
	}

	static ObjectInfo addCube(ADSWindow window) {
		// A 2×2×2 cube at the identity frame, added with null passed in place of an undo record.
		ObjectInfo cube = new ObjectInfo(new Cube(2, 2, 2), new CoordinateSystem(), "Cube");
		window.addObject(cube, null);
		return cube;
	}

	@Test
	void moveToolDragsTheSelectionAndUndoRestoresIt() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		ObjectInfo cube = addCube(window);
		window.setSelection(cube);
		ViewerCanvas front = window.getAllViews()[0];
		// Screen y grows downward, so dy = -30 drags up; view 0 is expected to turn that, and the
		// 40 px to the right, into +y and +x while leaving z alone.
		drag(front, new Vec3(1, 1, 1), 40, -30);
		Vec3 o = cube.getCoords().getOrigin();
		assertTrue(o.x > 0.1 && o.y > 0.1 && Math.abs(o.z) < 1e-9, "moved right and up in the front view: " + o);
		window.undoCommand();
		assertEquals(0.0, cube.getCoords().getOrigin().length(), 1e-9);
		BrineTro.closeWindow(window);
	}

	@Test
	void constraintChildStopsTheLockedAxis() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		ObjectInfo cube = addCube(window);
		Constraint lockX = new Constraint();
		// With properties 3 and 4 of the Constraint set to false, the drag is expected to leave x
		// at 0 while y moves.
		lockX.setPropertyValue(3, false);
		lockX.setPropertyValue(4, false);
		ObjectInfo c = new ObjectInfo(lockX, new CoordinateSystem(), "Constraint");
		window.addObject(c, null);
		// The parent link is set from both sides, child to parent and parent to child.
		c.setParent(cube);
		cube.addChild(c, 0);
		window.setSelection(cube);
		drag(window.getAllViews()[0], new Vec3(1, 1, 1), 40, -30);
		Vec3 o = cube.getCoords().getOrigin();
		assertEquals(0.0, o.x, 1e-9, "x is locked");
		assertTrue(o.y > 0.1, "y is free");
		assertEquals(o.y, c.getCoords().getOrigin().y, 1e-9, "the child moves along");
		BrineTro.closeWindow(window);
	}

	@Test
	void rotateViewToolTurnsTheCamera() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// Palette index 4 is expected to give a RotateViewTool; the selection runs on the event
		// thread, like the drags.
		SwingUtilities.invokeAndWait(() -> window.getToolPalette().selectTool(window.getToolPalette().getTool(4)));
		ViewerCanvas front = window.getAllViews()[0];
		assertTrue(front.getCurrentTool() instanceof RotateViewTool);
		Vec3 before = front.getCamera().getCameraCoordinates().getZDirection();
		drag(front, new Vec3(), 50, 0);
		assertTrue(front.getCamera().getCameraCoordinates().getZDirection().distance(before) > 0.1);
		BrineTro.closeWindow(window);
	}

	/** A SpaceMouse report: id and three little-endian 16-bit values. */
	static byte[] report(int id, int a, int b, int c) {
		// Each value goes low byte first, then high byte: 300 is 256 + 44, so it becomes 44
		// followed by 1.
		return new byte[] {(byte) id, (byte) a, (byte) (a >> 8), (byte) b, (byte) (b >> 8), (byte) c, (byte) (c >> 8)};
	}

	@Test
	void spaceMouseReportsMoveTurnAndSelectInTheCurrentView() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		ObjectInfo cube = addCube(window);
		window.frameCurrentViewWithCamera();
		SpaceMouse mouse = new SpaceMouse();
		mouse.setADSWindow(window);
		CoordinateSystem cam = window.getView().getCamera().getCameraCoordinates();
		Vec3 origin = cam.getOrigin(), dir = cam.getZDirection();
		double scale = window.getView().getScale();
		// The test expects report id 1 to pan with its first value and zoom with its second, id 2
		// to turn with its third, and id 3 with a 1 in its first byte to select at the centre.
		mouse.parse(report(1, 300, 0, 0));
		assertTrue(window.getView().getCamera().getCameraCoordinates().getOrigin().distance(origin) > 1e-6, "pans");
		mouse.parse(report(1, 0, 300, 0));
		assertNotEquals(scale, window.getView().getScale(), "zooms");
		mouse.parse(report(2, 0, 0, 300));
		assertTrue(window.getView().getCamera().getCameraCoordinates().getZDirection().distance(dir) > 1e-3, "turns");
		window.clearSelection();
		mouse.parse(new byte[] {3, 1, 0, 0, 0, 0, 0});
		assertTrue(cube.selected, "the left button selects the object at the centre");
		BrineTro.closeWindow(window);
	}

	@Test
	void scaleToolGrowsTheSelectionAndUndoRestoresItsSize() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		ObjectInfo cube = addCube(window);
		window.setSelection(cube);
		SwingUtilities.invokeAndWait(() -> window.getToolPalette().selectTool(window.getToolPalette().getTool(2)));
		drag(window.getAllViews()[0], new Vec3(1, 1, 1), 30, 0);
		assertTrue(cube.getBounds().getSize().x > 2.5, "grown");
		window.undoCommand();
		assertEquals(2.0, cube.getBounds().getSize().x, 1e-9);
		BrineTro.closeWindow(window);
	}

	@Test
	void singlePaneToolShowsOneViewAndHandsBackTheTool() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// A view counts as shown only when its component has a window ancestor; index 8 must leave
		// exactly one such view, with the move tool current.
		SwingUtilities.invokeAndWait(() -> window.getToolPalette().selectTool(window.getToolPalette().getTool(8)));
		int shown = 0;
		for (ViewerCanvas v : window.getAllViews())
			if (SwingUtilities.getWindowAncestor(v.getComponent()) != null)
				shown++;
		assertEquals(1, shown);
		assertTrue(window.getView().getCurrentTool() instanceof MoveObjectTool);
		BrineTro.closeWindow(window);
	}
}
