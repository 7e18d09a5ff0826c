/*
 * Checks three things: the machine settings dialog writes the chosen profile to the settings file,
 * the window's scale settings follow the scene's units and scale, and an OFFSET folder gets a
 * replica of its parent curve. The settings test saves the file's bytes first and restores or
 * deletes the file in finally, so existing settings survive the run. Dialogs and background
 * results are awaited by polling, using waitForDialog here and InAppTestsTest.find for the
 * component search.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Machine settings saved to ads.properties, the window's unit scale, and OFFSET folders. */
class MachineSettingsTest {

	/**
	 * Polls up to 1800 times at 100 ms, about three minutes, and throws AssertionError instead of
	 * returning null.
	 */
	static JDialog waitForDialog(String title) throws Exception {
		for (int i = 0; i < 1800; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					// JOptionPane clears its answer when its shown event arrives; answer only after that
					Thread.sleep(200);
					return (JDialog) w;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	@Test
	void machineSettingsSavesTheActiveProfile() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		File f = new File(Settings.getSettingsPath(), "ads.properties");
		// Keeping the old bytes, or null when there is no file, lets finally put the file back
		// exactly.
		byte[] before = f.exists() ? Files.readAllBytes(f.toPath()) : null;
		// Deleting first means that any file that appears afterwards can only have come from the
		// OK click.
		f.delete();
		try {
			// display runs later on the event thread, since a modal dialog would block the caller;
			// the dialog is then found by title.
			SwingUtilities.invokeLater(() -> new MachineSettingsDialog(window).display());
			JDialog d = waitForDialog("Machine Settings");
			SwingUtilities.invokeAndWait(() -> {
				InAppTestsTest.find(d.getContentPane(), JComboBox.class, null).setSelectedIndex(1);
				InAppTestsTest.find(d.getContentPane(), AbstractButton.class, "OK").doClick();
			});
			Properties p = new Properties();
			// The write can lag behind the click, so loading is retried for up to about five
			// seconds until a property is read; if the file never appears, p stays empty and the
			// assertion fails.
			for (int i = 0; i < 50 && p.isEmpty(); i++) {
				Thread.sleep(100);
				if (f.exists())
					try (FileInputStream in = new FileInputStream(f)) {
						p.load(in);
					}
			}
			assertEquals("1", p.getProperty("ads.machine_settings.active_profile.tube_notcher"));
			assertEquals("Plasma Cutter", MachineSettingsDialog.getToolDisplayLabel(MachineSettingsDialog.CATEGORY_TUBE_NOTCHER, 0));
		} finally {
			if (before == null)
				f.delete();
			else
				Files.write(f.toPath(), before);
			window.dispose();
		}
	}

	@Test
	void scaleFollowsTheSceneUnits() throws Exception {
		Scene scene = Scene.createDefault();
		ADSWindow window = StartTest.openWindow(scene);
		scene.setUnits(0);
		// With units 0 the symbol is mm, so one unit is 1/25.4 inch.
		assertEquals(1 / 25.4, window.scaleSettings.getInchScaleValue(), 1e-12);
		assertEquals("mm", window.scaleSettings.getSymbol());
		scene.setUnits(2);
		scene.setScale(2);
		// With units 2 and scale 2, the export value is 39.3700787, the number of inches in a
		// metre, and the inch scale is twice that, 78.7401575, i.e. the export value times the
		// scene scale.
		assertEquals(39.3700787, window.scaleSettings.getExportScaleValue(), 1e-6);
		assertEquals(78.7401575, window.scaleSettings.getInchScaleValue(), 1e-6);
		scene.setUnits(4);
		// A new ScaleSettings is built here, so this checks the symbol read at construction for
		// units 4.
		assertEquals("ft", new ScaleSettings(window).getSymbol());
		window.dispose();
	}

	@Test
	void offsetFolderGetsACopyOfItsCurve() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		CoordinateSystem cs = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
		ObjectInfo curve = new ObjectInfo(new Curve(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(1, 1, 0)}, new float[3], 0, false), cs, "Curve");
		Folder folder = new Folder();
		folder.setAction(Folder.OFFSET);
		ObjectInfo fi = new ObjectInfo(folder, cs.duplicate(), "OFFSET");
		// The link is made in both directions: the curve lists the folder as a child, and the
		// folder names the curve as its parent.
		curve.addChild(fi, 0);
		fi.setParent(curve);
		window.addObject(curve, null);
		window.addObject(fi, null);
		ObjectInfo offset = null;
		// The offset curve is added in the background, so this polls for up to about five seconds.
		for (int i = 0; i < 50 && offset == null; i++) {
			Thread.sleep(100);
			if (fi.getChildren().length > 0)
				offset = fi.getChildren()[0];
		}
		assertTrue(offset != null, "the offset processor adds the offset curve");
		// The offset child records the source curve's id as its replicate id and keeps all three
		// vertices.
		assertEquals(curve.getId(), offset.getReplicateId());
		assertEquals(3, ((Curve) offset.getObject()).getVertices().length);
		window.dispose();
	}
}
