/*
 * Checks undo and redo of adding, deleting and copying scene objects through a real window, by
 * counting objects and checking parent and child links. A default scene starts with two objects,
 * as the counts of 4 and 2 show.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;

import org.junit.jupiter.api.Test;

/** Undo and redo of scene edits. */
class UndoTest {

	@Test
	void undoAndRedoAnAdd() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		Scene scene = window.getScene();
		// Both adds share one record, so a single undo is expected to take out both objects, and a
		// single redo to put both back with B last.
		UndoRecord undo = new UndoRecord(window, false);
		window.addObject(new ObjectInfo(new Cube(1, 1, 1), new CoordinateSystem(), "A"), undo);
		window.addObject(new ObjectInfo(new Cube(1, 1, 1), new CoordinateSystem(), "B"), undo);
		assertEquals(4, scene.getNumObjects());
		window.undoCommand();
		assertEquals(2, scene.getNumObjects(), "one undo takes out both objects of the record");
		window.redoCommand();
		assertEquals(4, scene.getNumObjects());
		assertEquals("B", scene.getObject(3).getName());
		BrineTro.closeWindow(window);
	}

	@Test
	void undoingADeletePutsBackTheObjectAndItsChild() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		Scene scene = window.getScene();
		ObjectInfo folder = new ObjectInfo(new Folder(), new CoordinateSystem(), "Group");
		ObjectInfo child = new ObjectInfo(new Cube(1, 1, 1), new CoordinateSystem(), "Part");
		// The objects are added with a null record and then linked both ways by setParent and
		// addChild, so only the delete below is undone.
		window.addObject(folder, null);
		window.addObject(child, null);
		child.setParent(folder);
		folder.addChild(child, 0);
		window.setSelection(folder);
		window.deleteCommand();
		// Deleting the folder also removes its child: 4 objects drop to 2.
		assertEquals(2, scene.getNumObjects());
		window.undoCommand();
		assertEquals(4, scene.getNumObjects());
		assertSame(folder, child.getParent());
		assertEquals(1, folder.getChildren().length);
		BrineTro.closeWindow(window);
	}

	@Test
	void undoingADeleteKeepsTheChildOrder() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		ObjectInfo folder = new ObjectInfo(new Folder(), new CoordinateSystem(), "Group");
		ObjectInfo first = new ObjectInfo(new Cube(1, 1, 1), new CoordinateSystem(), "First");
		ObjectInfo second = new ObjectInfo(new Cube(1, 1, 1), new CoordinateSystem(), "Second");
		window.addObject(folder, null);
		window.addObject(first, null);
		window.addObject(second, null);
		first.setParent(folder);
		folder.addChild(first, 0);
		second.setParent(folder);
		folder.addChild(second, 1);
		window.setSelection(first);
		window.deleteCommand();
		window.undoCommand();
		// After undo, the deleted first child must be back at index 0, ahead of second, not
		// appended after it.
		assertSame(first, folder.getChildren()[0]);
		assertSame(second, folder.getChildren()[1]);
		BrineTro.closeWindow(window);
	}

	@Test
	void copyObjectRecordRestoresTheEditedShape() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		Curve curve = new Curve(new Vec3[] {new Vec3(), new Vec3(1, 0, 0)}, new float[] {1, 1}, Curve.NO_SMOOTHING, false);
		window.addObject(new ObjectInfo(curve, new CoordinateSystem(), "Curve"), null);
		// The record holds the curve and a copy taken before the edit. Undo gives x = 1 back and
		// redo gives x = 5, so undo has to keep the edited shape for redo.
		window.setUndoRecord(new UndoRecord(window, false, UndoRecord.COPY_OBJECT, new Object[] {curve, curve.duplicate()}));
		curve.setVertexPositions(new Vec3[] {new Vec3(), new Vec3(5, 0, 0)});
		window.undoCommand();
		assertEquals(1, curve.getVertexPositions()[1].x, 1e-12);
		window.redoCommand();
		assertEquals(5, curve.getVertexPositions()[1].x, 1e-12);
		BrineTro.closeWindow(window);
	}
}
