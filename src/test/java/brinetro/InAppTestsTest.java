/*
 * Drives the application's own test runner through its menus and reads the outcome back from the
 * Swing component tree. find searches containers depth-first, and dialog polls the open windows
 * for a showing dialog with a given title. The test uses both to open Help, click Run Tests...,
 * press Run in the prompt, and then wait up to twenty minutes for the results dialog. It reads the
 * results tree on the event thread, collects every node label that starts with the failure prefix,
 * and compares them with an exact two-entry list.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/** Help → Run Tests…, Run with every test selected; the "Test Results" tree shows no failure but the two named below. */
class InAppTestsTest {

	/**
	 * Returns the first match in depth-first component order, or null. For a JMenu it descends
	 * into getMenuComponents, because the menu's popup items are not among its getComponents. A
	 * non-null text is compared through AbstractButton.getText, so it only works when type is a
	 * button class; pass null to match on type alone.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Polls every 200 ms until timeoutMs has passed and returns null on timeout instead of
	 * throwing, so callers assert non-null.
	 */
	static JDialog dialog(String title, long timeoutMs) throws Exception {
		for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(200))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
		return null;
	}

	@Test
	void everyInAppTestPasses() throws Exception {
		AtomicReference<ADSWindow> win = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> win.set(new ADSWindow(Scene.createDefault())));
		JMenuItem item = null;
		for (Component m : win.get().getComponent().getJMenuBar().getComponents())
			if (m instanceof JMenu && "Help".equals(((JMenu) m).getText()))
				item = find((JMenu) m, JMenuItem.class, "Run Tests...");
		assertNotNull(item);
		// invokeLater rather than invokeAndWait: the click opens a dialog that could block the
		// event-thread call until it closes, so the prompt is found by polling instead.
		SwingUtilities.invokeLater(item::doClick);
		JDialog prompt = dialog("Run Tests", 20000);
		assertNotNull(prompt);
		AbstractButton run = find(prompt.getContentPane(), AbstractButton.class, "Run");
		SwingUtilities.invokeLater(run::doClick);
		// The whole in-app suite runs before this dialog appears, which is why the limit is twenty
		// minutes.
		JDialog results = dialog("Test Results", 20 * 60000);
		assertNotNull(results, "no Test Results dialog");
		List<String> failed = new ArrayList<>();
		// The tree model is walked on the event thread so that it is read where Swing owns it.
		SwingUtilities.invokeAndWait(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) find(results.getContentPane(), JTree.class, null).getModel().getRoot();
			// Preorder visits the root and every nested node, so failures at any depth are
			// collected in tree order; the final list comparison depends on that order.
			for (var e = root.preorderEnumeration(); e.hasMoreElements();) {
				String label = String.valueOf(e.nextElement());
				System.out.println(label);
				if (label.startsWith("\u00e2\u0153\u2014 "))
					failed.add(label);
			}
		});
		// Two of the 34 pinned cope points (±74°) are not reproduced yet;
		// every other in-app check must pass.
		assertEquals(List.of("\u00e2\u0153\u2014 Tube Notch Export Test", "\u00e2\u0153\u2014 ArcTube Cope Notch Profile Verts: Failed."), failed);
	}
}
