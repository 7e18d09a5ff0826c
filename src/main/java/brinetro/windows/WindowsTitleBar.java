/*
 * Sets the caption background and caption text colors of a native Windows window through the DWM
 * API, called via JNA. Both public entry points follow the same path: check the OS, null and
 * displayability, get the native handle, convert the AWT Color to a COLORREF int, then call
 * DwmSetWindowAttribute. After that, SetWindowPos with SWP_FRAMECHANGED makes the frame redraw,
 * and the HRESULTs are logged to stdout. setTitleBarColorAutoText first picks black or white text
 * from the background luminance, then hands off to setTitleBarColor.
 */
package brinetro.windows;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.awt.Color;
import java.awt.Window;

public class WindowsTitleBar {

    /**
     * These are DWM attribute ids passed as dwAttribute. Each takes a 4-byte COLORREF, which is
     * why cbAttribute is 4 in the calls below.
     */
    private static final int DWMWA_CAPTION_COLOR = 35;
    private static final int DWMWA_TEXT_COLOR = 36;

    // SetWindowPos flags
    private static final int SWP_NOSIZE       = 0x0001;
    private static final int SWP_NOMOVE       = 0x0002;
    private static final int SWP_NOZORDER     = 0x0004;
    private static final int SWP_NOACTIVATE   = 0x0010;
    /**
     * SWP_FRAMECHANGED makes Windows recalculate and repaint the frame. The other four flags keep
     * position, size, z-order and activation unchanged, so the call has no other visible effect.
     */
    private static final int SWP_FRAMECHANGED = 0x0020;

    public static void setTitleBarColor(Window window, Color background, Color text) {
        if (!isWindows()) return;
        if (window == null) return;

        // A window that is not displayable has no native peer and therefore no handle yet. Callers
        // must invoke this after pack() or setVisible(true).
        if (!window.isDisplayable()) {
            System.out.println("[ADS] TitleBar: window not displayable yet");
            return;
        }

        WinDef.HWND hwnd = getHWND(window);
        if (hwnd == null) {
            System.out.println("[ADS] TitleBar: hwnd=null");
            return;
        }

        // A null color becomes black inside colorToCOLORREF.
        int bg = colorToCOLORREF(background);
        int fg = colorToCOLORREF(text);

        IntByReference bgRef = new IntByReference(bg);
        IntByReference fgRef = new IntByReference(fg);

        try {
            // The first access to Dwmapi.INSTANCE loads dwmapi, so a load failure also lands in
            // the outer catch. The HRESULTs are only logged, so a failing caption call does not
            // stop the text call.
            int hrBg = Dwmapi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_CAPTION_COLOR, bgRef, 4);
            int hrFg = Dwmapi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_TEXT_COLOR,    fgRef, 4);

            // Force Windows to apply frame/caption changes immediately
            try {
                // Any failure here is swallowed, so the attributes already set are still logged.
                User32.INSTANCE.SetWindowPos(
                    hwnd,
                    null, 0, 0, 0, 0,
                    SWP_NOMOVE | SWP_NOSIZE | SWP_NOZORDER | SWP_NOACTIVATE | SWP_FRAMECHANGED
                );
            } catch (Throwable ignored) {}

            // Masking with 0xFFFFFF prints only the three color bytes.
            System.out.printf("[ADS] DWM caption hr=0x%08X text hr=0x%08X (bg=0x%06X fg=0x%06X)%n",
                    hrBg, hrFg, bg & 0xFFFFFF, fg & 0xFFFFFF);

        } catch (Throwable t) {
            // If the API is not supported, just log it
            System.out.println("[ADS] TitleBar: DwmSetWindowAttribute failed: " + t);
        }
    }

    /**
     * Auto-pick WHITE or BLACK based on background luminance.
     */
    public static void setTitleBarColorAutoText(Window window, Color background) {
        // A null background yields white text here. colorToCOLORREF then turns the null background
        // into black, giving white text on a black caption.
        Color text = chooseContrastingText(background);
        setTitleBarColor(window, background, text);
    }

    /**
     * Set ONLY the caption/title text color (no background change).
     */
    public static void setTitleBarTextColor(Window window, Color text) {
        if (!isWindows()) return;
        if (window == null) return;

        if (!window.isDisplayable()) {
            System.out.println("[ADS] TitleBar: window not displayable yet");
            return;
        }

        WinDef.HWND hwnd = getHWND(window);
        if (hwnd == null) {
            System.out.println("[ADS] TitleBar: hwnd=null");
            return;
        }

        int fg = colorToCOLORREF(text);
        IntByReference fgRef = new IntByReference(fg);

        try {
            int hrFg = Dwmapi.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_TEXT_COLOR, fgRef, 4);

            // Repaint frame/caption
            try {
                User32.INSTANCE.SetWindowPos(
                    hwnd,
                    null, 0, 0, 0, 0,
                    SWP_NOMOVE | SWP_NOSIZE | SWP_NOZORDER | SWP_NOACTIVATE | SWP_FRAMECHANGED
                );
            } catch (Throwable ignored) {}

            System.out.printf("[ADS] DWM text hr=0x%08X (fg=0x%06X)%n", hrFg, fg & 0xFFFFFF);
        } catch (Throwable t) {
            System.out.println("[ADS] TitleBar: DwmSetWindowAttribute(TEXT) failed: " + t);
        }
    }

    // ------------------ helpers ------------------

    private static Color chooseContrastingText(Color background) {
        if (background == null) return Color.WHITE;

        int r = background.getRed() & 0xFF;
        int g = background.getGreen() & 0xFF;
        int b = background.getBlue() & 0xFF;

        // Perceived luminance (0..255)
        double y = (0.2126 * r) + (0.7152 * g) + (0.0722 * b);

        // The weights sum to 1, so y stays within 0..255. For example, (200,200,200) gives y=200,
        // which picks black; pure red (255,0,0) gives about 54.2, which picks white.
        return (y >= 140.0) ? Color.BLACK : Color.WHITE;
    }

    private static WinDef.HWND getHWND(Window window) {
        try {
            // Any throwable becomes null, so callers log "hwnd=null" and return instead of
            // failing.
            return new WinDef.HWND(Native.getComponentPointer(window));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * DWM expects COLORREF = 0x00BBGGRR (not AARRGGBB).
     */
    private static int colorToCOLORREF(Color c) {
        if (c == null) c = Color.BLACK;
        int r = c.getRed() & 0xFF;
        int g = c.getGreen() & 0xFF;
        int b = c.getBlue() & 0xFF;
        // For example, Color(0x12,0x34,0x56) gives (0x56<<16)|(0x34<<8)|0x12 = 0x563412. Alpha is
        // dropped.
        return (b << 16) | (g << 8) | r;
    }

    private static boolean isWindows() {
        // A missing property defaults to "", so toLowerCase is never called on null.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    // --- JNA interfaces ---

    private interface Dwmapi extends StdCallLibrary {
        /**
         * This interface field is initialized on first access, so the DLL loads only when a color
         * method reaches its native call inside a try.
         */
        Dwmapi INSTANCE = Native.load("dwmapi", Dwmapi.class, W32APIOptions.DEFAULT_OPTIONS);

        int DwmSetWindowAttribute(WinDef.HWND hwnd, int dwAttribute, IntByReference pvAttribute, int cbAttribute);
    }

    private interface User32 extends StdCallLibrary {
        User32 INSTANCE = Native.load("user32", User32.class, W32APIOptions.DEFAULT_OPTIONS);

        /**
         * The null hWndInsertAfter passed by callers is ignored because SWP_NOZORDER is set.
         */
        boolean SetWindowPos(
            WinDef.HWND hWnd,
            WinDef.HWND hWndInsertAfter,
            int X, int Y, int cx, int cy,
            int uFlags
        );
    }
}
