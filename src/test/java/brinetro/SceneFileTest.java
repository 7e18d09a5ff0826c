/*
 * Saves a scene that holds one object of each kind through the window's save command, reloads it
 * from the file and compares each object in turn by name, class, origin, z direction and bounds
 * size. The save must also record the file in the recent list and write a thumbnail under
 * "<name>/thumbnail". Opening takes a lock file ".<name>.lock" beside the scene and makes a dated
 * backup under "<name>/backups"; closing the window, or failing to open the file, must leave no
 * lock. Each test works in its own JUnit temporary directory.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A scene saved from the window opens again with the same objects; lock file, backup, thumbnail, recent files. */
class SceneFileTest {

	/**
	 * Every object gets the orientation (10, 20, 30), so a reload must keep rotations as well as
	 * positions; the info is returned so the caller can reparent it.
	 */
	private static ObjectInfo add(Scene scene, brinetro.object.Object3D obj, Vec3 pos, String name) {
		CoordinateSystem cs = new CoordinateSystem(pos, Vec3.vz(), Vec3.vy());
		cs.setOrientation(10, 20, 30);
		ObjectInfo info = new ObjectInfo(obj, cs, name);
		scene.addObject(info, null);
		return info;
	}

	@Test
	void savedSceneOpensWithTheSameObjects(@TempDir Path dir) throws Exception {
		Scene scene = Scene.createDefault();
		add(scene, new Cube(1, 2, 3), new Vec3(1, 2, 3), "Cube 1");
		add(scene, new Sphere(1, 2, 1), new Vec3(-4, 0, 0), "Sphere 1");
		add(scene, new Cylinder(3, 1, 1, 0.5), new Vec3(0, 5, 0), "Cylinder 1");
		add(scene, new Curve(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(1, 1, 0)}, new float[] {1, 1, 1}, Curve.NO_SMOOTHING, false), new Vec3(0, 0, 7), "Curve 1");
		add(scene, new TriangleMesh(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)},
				new int[][] {{0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3}}), new Vec3(2, 2, 2), "Mesh 1");
		ObjectInfo folder = add(scene, new Folder(), new Vec3(), "Folder 1");
		// The default scene holds a camera and a light first (StartTest lists three rows once a
		// cube is added), so index 2 is the first added object, the cube.
		ObjectInfo child = scene.getObject(2);
		// The link is set on both sides: the parent on the child and the child in the folder at
		// position 0.
		child.setParent(folder);
		folder.addChild(child, 0);
		ADSWindow window = StartTest.openWindow(scene);
		// Name and directory are set before saveCommand, which places the file at dir/frame.ads.
		scene.setName("frame.ads");
		scene.setDirectory(dir.toString());
		window.saveCommand();
		File file = dir.resolve("frame.ads").toFile();
		assertTrue(RecentFiles.getRecentFiles().contains(file.getAbsolutePath()));
		assertTrue(dir.resolve("frame/thumbnail/thumbnail.png").toFile().isFile());
		assertEquals(400, new Thumbnail(window).getThumbnail(file.getPath()).getIconWidth());
		// A file that has no thumbnail gives null.
		assertNull(new Thumbnail(window).getThumbnail(dir.resolve("other.ads").toString()), "no thumbnail, no popup");
		assertFalse(window.isModified());

		Scene back = new Scene(file);
		assertEquals(scene.getNumObjects(), back.getNumObjects());
		for (int i = 0; i < scene.getNumObjects(); i++) {
			ObjectInfo a = scene.getObject(i), b = back.getObject(i);
			assertEquals(a.getName(), b.getName());
			assertEquals(a.getObject().getClass(), b.getObject().getClass());
			assertEquals(0, a.getCoords().getOrigin().distance(b.getCoords().getOrigin()), 1e-9);
			assertEquals(0, a.getCoords().getZDirection().distance(b.getCoords().getZDirection()), 1e-9);
			BoundingBox ba = a.getBounds(), bb = b.getBounds();
			assertEquals(0, ba.getSize().distance(bb.getSize()), 1e-9, a.getName() + " keeps its size");
		}
		// After the reload, index 2 must still have the folder as its parent.
		assertEquals("Folder 1", back.getObject(2).getParent().getName());
		BrineTro.closeWindow(window);
	}

	@Test
	void openingLocksTheFileAndMakesTheDailyBackup(@TempDir Path dir) throws Exception {
		Scene scene = Scene.createDefault();
		scene.setName("gate.ads");
		scene.setDirectory(dir.toString());
		File file = dir.resolve("gate.ads").toFile();
		// The file must exist before the lock can be taken; openFile returns true on success.
		scene.writeToFile(file);
		assertTrue(FileLockManager.openFile(file));
		File lock = dir.resolve(".gate.ads.lock").toFile();
		assertTrue(lock.isFile());
		ADSWindow window = StartTest.openWindow(new Scene(file));
		new Backup(window).fileLoaded();
		// The backup name carries the current day as yyyy_MM_dd, e.g. gate_ followed by
		// year_month_day and .ads.
		String day = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
		assertTrue(dir.resolve("gate/backups/gate_" + day + ".ads").toFile().isFile());
		BrineTro.closeWindow(window);
		assertFalse(lock.exists());
	}

	@Test
	void aFileThatFailsToOpenLeavesNoLock(@TempDir Path dir) throws Exception {
		File file = dir.resolve("notes.ads").toFile();
		// Plain text is not a scene; openScene runs on its own thread so the test thread can find
		// the "Open" error dialog (20000 is the wait limit given to the helper), dispose it and
		// join before checking for the lock.
		java.nio.file.Files.writeString(file.toPath(), "shopping list");
		Thread open = new Thread(() -> BrineTro.openScene(file));
		open.start();
		javax.swing.JDialog error = InAppTestsTest.dialog("Open", 20000);
		javax.swing.SwingUtilities.invokeAndWait(error::dispose);
		open.join();
		assertFalse(dir.resolve(".notes.ads.lock").toFile().exists());
	}
}
