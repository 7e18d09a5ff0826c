package brinetro;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Early Swing Look & Feel setup.
 *
 * If FlatLaf is missing or its delegate fails to initialize,
 * it falls back to Metal (and prints the reason).
 */
public final class LookAndFeelBoot {
    private LookAndFeelBoot() {}

    /** @return true if FlatLaf is active, false if we fell back to Metal. */
    public static boolean installLookAndFeel() {
        // Not headless, and no FlatLaf native library
        System.setProperty("java.awt.headless", "false");
        System.setProperty("flatlaf.useNativeLibrary", "false");

        // Disable FlatLaf native window decorations
        FlatLaf.setUseNativeWindowDecorations(false);

        // The class is looked up by name without being initialized, so a missing FlatLaf leads to
        // Metal instead of an error.
        if (!isPresent("com.formdev.flatlaf.FlatLightLaf")) {
            return useMetal("FlatLaf not on classpath");
        }

        try {
            FlatLightLaf.setup();

            // Force LAF UI body to resolve so UIManager gets FlatRootPaneUI class, etc.
            try {
                // setup() can succeed while delegate classes still fail to load. Creating a root
                // pane forces that lookup now, so the failure takes the Metal path here.
                JRootPane rp = new JRootPane();
                rp.updateUI(); // triggers UIDefaults -> loads delegate class
            } catch (Throwable t) {
                return useMetal("FlatLaf UI delegates missing: " + t);
            }

            // Keep the title pane separate from the window content
            UIManager.put("TitlePane.useUnifiedBackground", Boolean.FALSE);
            UIManager.put("TitlePane.fullWindowContent", Boolean.FALSE);

            System.err.println("[LAF] Using FlatLaf Light");
            return true;
        } catch (Throwable t) {
            return useMetal("FlatLaf setup failed: " + t);
        }
    }

    private static boolean isPresent(String fqcn) {
        try {
            Class.forName(fqcn, false, LookAndFeelBoot.class.getClassLoader());
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Always returns false, even when setting Metal fails, so callers learn only whether FlatLaf
     * is active.
     */
    private static boolean useMetal(String reason) {
        try {
            UIManager.setLookAndFeel(new MetalLookAndFeel());
            System.err.println("[LAF] Falling back to Metal (" + reason + ")");
        } catch (Exception e) {
            System.err.println("[LAF] Metal fallback failed: " + e);
        }
        return false;
    }
}
