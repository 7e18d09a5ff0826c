/*
 * Creates objects through menu items, sets their properties in the window's property pane, and
 * checks the effect on the scene. menu clicks an item found anywhere in the menu bar and waits for
 * it to finish. field waits until a showing component with the given name exists, so a pane that
 * is rebuilt after a selection is still found. type sets a text field and fires its action as
 * Enter would, and results that arrive later are polled with waitFor.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.awt.Component;
import java.awt.Container;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Objects made from the Object and Analysis menus, their properties set in the side panel's pane. */
class PropertiesTest {

	/**
	 * An item that opens a modal dialog would block here, so peakForce clicks its item with
	 * invokeLater instead.
	 */
	static void menu(ADSWindow w, String text) throws Exception {
		JMenuItem item = InAppTestsTest.find(w.getComponent().getJMenuBar(), JMenuItem.class, text);
		SwingUtilities.invokeAndWait(item::doClick);
	}

	/**
	 * Polls up to 150 times at 100 ms, about fifteen seconds, then checks once more so that a
	 * timeout fails the test.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Searches depth-first by component name and skips components that are not showing. The
	 * subtree holding a match is searched twice, once to test it and once to return the match.
	 */
	static Component named(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName()) && child.isShowing())
				return child;
			if (child instanceof Container && named((Container) child, name) != null)
				return named((Container) child, name);
		}
		return null;
	}

	/** The pane's field for the named property of the selected object, once the pane shows it. */
	static Component field(ADSWindow w, String name) throws Exception {
		FooterTest.settle();
		waitFor(() -> named(w.getComponent(), name) != null);
		return named(w.getComponent(), name);
	}

	/** Types the value into the pane's number field and presses Enter. */
	static void type(ADSWindow w, String name, String value) throws Exception {
		JTextField text = (JTextField) field(w, name);
		SwingUtilities.invokeAndWait(() -> {
			text.setText(value);
			text.postActionEvent();
		});
	}

	/**
	 * The tests rely on each Add command leaving its new object selected, and read that object
	 * through this method.
	 */
	static ObjectInfo selected(ADSWindow w) {
		return w.getScene().getObject(w.getSelectedIndices()[0]);
	}

	@Test
	void constraintFromTheMenuHoldsTheAxesLockedInThePane() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo cube = ToolsTest.addCube(w);
		w.setSelection(cube);
		menu(w, "Add Constraint");
		assertEquals(cube, selected(w).getParent());
		// Clicking Lock X flips the x lock, so the drag that follows moves the cube in x while y
		// stays locked.
		JCheckBox lockX = (JCheckBox) field(w, "Lock X");
		SwingUtilities.invokeAndWait(lockX::doClick);
		w.setSelection(cube);
		ToolsTest.drag(w.getAllViews()[0], new Vec3(1, 1, 1), 40, -30);
		Vec3 o = cube.getCoords().getOrigin();
		assertTrue(o.x > 0.1, "x unlocked in the pane: " + o);
		assertEquals(0.0, o.y, 1e-9, "y stays locked");
		BrineTro.closeWindow(w);
	}

	@Test
	void dimensionBetweenTwoTubesMovesTheSecondToItsTargetThenToAnOffset() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo a = FooterTest.tube(w, new Vec3(0, 0, 0), new Vec3(10, 0, 0)), b = FooterTest.tube(w, new Vec3(0, 10, 0), new Vec3(10, 10, 0));
		w.setSelection(new ObjectInfo[] {a, b});
		menu(w, "Add Dimension");
		// The two tubes lie 10 apart in y, so the target distance starts at 10.
		assertEquals("10", ((JTextField) field(w, "Target Distance")).getText());
		type(w, "Target Distance", "6");
		// Entering 6 moves B to y=6 while A stays at y=0.
		waitFor(() -> Math.abs(b.getTranslatedBounds().getCenter().y - 6) < 0.05);
		assertEquals(0.0, a.getTranslatedBounds().getCenter().y, 1e-9, "end A is anchored");
		// No target distance, and an X offset from A's centre.
		type(w, "Target Distance", "-1");
		type(w, "Target X", "3");
		waitFor(() -> b.getTranslatedBounds().getCenter().distance(new Vec3(8, 0, 0)) < 0.05);
		assertEquals(5.0, a.getTranslatedBounds().getCenter().x, 1e-9, "end A is anchored");
		BrineTro.closeWindow(w);
	}

	@Test
	void folderSetToOffsetInThePaneGetsItsOffsetCurve() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo curve = FooterTest.add(w, new ObjectInfo(new Curve(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(1, 1, 0)}, new float[3], 0, false), new CoordinateSystem(), "Curve"));
		w.setSelection(curve);
		menu(w, "Add Folder");
		ObjectInfo folder = selected(w);
		@SuppressWarnings("unchecked")
		JComboBox<String> action = (JComboBox<String>) field(w, "Action");
		// Choosing Offset in the Action box makes the folder add a replica of its parent curve, as
		// in MachineSettingsTest.
		SwingUtilities.invokeAndWait(() -> action.setSelectedItem("Offset"));
		waitFor(() -> folder.getChildren().length > 0);
		assertEquals(curve.getId(), folder.getChildren()[0].getReplicateId());
		BrineTro.closeWindow(w);
	}

	@Test
	void boltFromTheMenuLetsCreateTabPlateRun() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo tube = FooterTest.tube(w, new Vec3(-5, 0, 0), new Vec3(5, 0, 0));
		menu(w, "Add Bolt");
		ObjectInfo bolt = selected(w);
		// The bolt is moved 3 above the tube's middle before both are selected, so the footer
		// shows its buttons for this pair.
		bolt.getCoords().setOrigin(new Vec3(0, 0, 3));
		w.setSelection(new ObjectInfo[] {tube, bolt});
		FooterTest.settle();
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : w.getFooterBar().getComponent().getComponents())
				if (c instanceof JButton && c.isVisible() && "Create Tab Plate".equals(((JButton) c).getToolTipText()))
					c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
		});
		assertEquals("Tab Plate", selected(w).getName());
		BrineTro.closeWindow(w);
	}

	/** The peak force of an impact run from the Analysis menu on the scene's tube. */
	static double peakForce(ADSWindow w) throws Exception {
		w.clearSelection();
		// invokeLater is used because the report opens as a modal dialog; it is then found by
		// title and read from its JOptionPane message.
		SwingUtilities.invokeLater(InAppTestsTest.find(w.getComponent().getJMenuBar(), JMenuItem.class, "Impact Analysis (Selected Object)")::doClick);
		java.awt.Window d = MachineSettingsTest.waitForDialog("Impact Analysis");
		String report = String.valueOf(((JOptionPane) FooterTest.find(d, JOptionPane.class)).getMessage());
		SwingUtilities.invokeAndWait(d::dispose);
		// Takes the first number that follows "peak force " and precedes " N" in the report text.
		Matcher m = Pattern.compile("peak force ([0-9.]+) N").matcher(report);
		assertTrue(m.find(), report);
		return Double.parseDouble(m.group(1));
	}

	@Test
	void impactorMassSetInThePaneChangesTheImpactReport() throws Exception {
		Scene scene = Scene.createDefault();
		scene.setScale(1.0);
		ADSWindow w = StartTest.openWindow(scene);
		ArcObject arc = (ArcObject) FooterTest.tube(w, new Vec3(0, 0, 0), new Vec3(0, 1000, 0)).getObject();
		arc.setTubeDiameter(50);
		arc.setTubeWall(3);
		menu(w, "Add Crash Test Object");
		menu(w, "Add Box Impactor");
		ObjectInfo box = selected(w);
		box.getCoords().setOrigin(new Vec3(-300, 800, 0));
		double light = peakForce(w);
		w.setSelection(box);
		type(w, "Mass (kg)", "400");
		// Per the message, 400 kg is four times the first run's mass, and the peak must double
		// within 2% of the lighter result, so the peak force grows with the square root of the
		// mass.
		assertEquals(2 * light, peakForce(w), 0.02 * light, "four times the mass doubles the peak force");
		// Every open window is disposed, the analysis dialogs included, instead of closing only
		// the main window.
		SwingUtilities.invokeAndWait(() -> { for (java.awt.Window x : java.awt.Window.getWindows()) x.dispose(); });
	}
}
