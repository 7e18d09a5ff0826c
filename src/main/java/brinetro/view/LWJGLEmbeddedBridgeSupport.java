package brinetro.view;

import java.util.Locale;

/**
 * LWJGLEmbeddedBridgeSupport checks the platform and bindings needed
 * for the embedded bridge path.
 * <p>
 * Windows and Linux only, because lwjgl-jawt exposes drawing-surface
 * info on X11 and Win32, not macOS.
 * </p>
 */
public final class LWJGLEmbeddedBridgeSupport {

    private LWJGLEmbeddedBridgeSupport() {
    }

    /**
     * True only when getUnsupportedReason finds no blocker.
     */
    public static boolean isSupported() {
        return getUnsupportedReason() == null;
    }

    /**
     * Returns {@code null} when the current platform is eligible for the
     * embedded bridge, otherwise returns a short human-readable reason.
     */
    public static String getUnsupportedReason() {
        // Lowercased with the ROOT locale so the contains checks don't depend on the default
        // locale.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

        try {
            // The library is checked before the OS, so a missing jar is reported on every
            // platform. Catching Throwable also covers linkage errors.
            Class.forName("org.lwjgl.system.jawt.JAWT");
        } catch (Throwable t) {
            return "lwjgl-jawt is not on the classpath";
        }

        if (os.contains("mac")) {
            return "current lwjgl-jawt only exposes Win32/X11 drawing-surface info, not macOS";
        }

        // Each platform needs its own drawing-surface info class, and loading it confirms the
        // bindings are present.
        try {
            if (os.contains("win")) {
                Class.forName("org.lwjgl.system.jawt.JAWTWin32DrawingSurfaceInfo");
                return null;
            }
            if (os.contains("linux")) {
                Class.forName("org.lwjgl.system.jawt.JAWTX11DrawingSurfaceInfo");
                return null;
            }
        } catch (Throwable t) {
            return "required lwjgl-jawt platform bindings are missing";
        }

        // Reached by any OS whose name matches none of the checks above.
        return "unsupported platform for the current embedded bridge experiment";
    }
}
