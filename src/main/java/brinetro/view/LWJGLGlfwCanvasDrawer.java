/*
 * Provides an experimental renderer that draws in its own GLFW window on a background thread. The
 * viewer gets a plain Swing panel with a message instead of a GL surface. Every drawer instance
 * tries to start the window, but a static atomic flag lets only one window run at a time. The flag
 * is cleared when the render thread ends or GLFW fails to start, so a later drawer can open a new
 * window. The render loop only clears the screen to a slowly changing colour until the user closes
 * the window.
 */
package brinetro.view;

import brinetro.ViewerCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Experimental LWJGL backend. Rendering happens in a separate, shared GLFW
 * window; the viewer itself only shows a placeholder panel.
 */
public class LWJGLGlfwCanvasDrawer extends SoftwareCanvasDrawer {

    /**
     * Shared by all instances. It is set when a launch begins and cleared when that thread
     * finishes, including on failure.
     */
    private static final AtomicBoolean sharedWindowStarted = new AtomicBoolean(false);
    private final JPanel placeholderPanel;

    /**
     * The placeholder is built first so that getGLCanvas and setDarkMode always have a panel, even
     * if the GLFW thread fails.
     */
    public LWJGLGlfwCanvasDrawer(ViewerCanvas view) {
        super(view);
        System.out.println("LWJGL native-image path selected.");
        placeholderPanel = new JPanel(new BorderLayout());
        placeholderPanel.setBackground(new Color(245, 245, 245));
        JLabel label = new JLabel("LWJGL experimental renderer active in separate GLFW window.", SwingConstants.CENTER);
        label.setForeground(new Color(60, 60, 60));
        placeholderPanel.add(label, BorderLayout.CENTER);
        launchSharedWindow();
    }

    /**
     * Callers get the Swing placeholder rather than an OpenGL canvas, because the real drawing
     * happens in the separate window.
     */
    public Component getGLCanvas() {
        return placeholderPanel;
    }

    @Override
    public void setDarkMode(boolean darkMode) {
        super.setDarkMode(darkMode);
        if (darkMode) {
            placeholderPanel.setBackground(new Color(42, 42, 42));
            // The label is found as child 0, the only component added in the constructor; the
            // instanceof check skips recolouring if that layout changes.
            if (placeholderPanel.getComponentCount() > 0 && placeholderPanel.getComponent(0) instanceof JLabel) {
                placeholderPanel.getComponent(0).setForeground(new Color(230, 230, 230));
            }
        } else {
            placeholderPanel.setBackground(new Color(245, 245, 245));
            if (placeholderPanel.getComponentCount() > 0 && placeholderPanel.getComponent(0) instanceof JLabel) {
                placeholderPanel.getComponent(0).setForeground(new Color(60, 60, 60));
            }
        }
    }

    private static void launchSharedWindow() {
        // compareAndSet makes check-and-set one step, so two drawers created at the same time
        // cannot both start a thread.
        if (!sharedWindowStarted.compareAndSet(false, true)) {
            System.out.println("LWJGL GLFW window already running.");
            return;
        }
        System.out.println("LWJGL GLFW thread starting.");
        Thread renderThread = new Thread(LWJGLGlfwCanvasDrawer::runSharedWindow, "ads-lwjgl-glfw");
        // As a daemon, the render thread does not keep the JVM alive after the application's other
        // threads end.
        renderThread.setDaemon(true);
        renderThread.start();
    }

    private static void runSharedWindow() {
        System.out.println("LWJGL GLFW render thread entered.");
        // The error callback is installed before glfwInit, so errors raised during initialisation
        // are also printed to standard error.
        GLFWErrorCallback.createPrint(System.err).set();
        // On a failed init there is nothing to terminate. Only the callback is freed and the flag
        // cleared, so a later launch can try again.
        if (!GLFW.glfwInit()) {
            System.out.println("LWJGL GLFW init failed.");
            GLFWErrorCallback cb = GLFW.glfwSetErrorCallback(null);
            if (cb != null) {
                cb.free();
            }
            sharedWindowStarted.set(false);
            return;
        }
        System.out.println("LWJGL GLFW init succeeded.");
        long window = 0L;

        try {
            // The hints request a visible, resizable window with a forward-compatible OpenGL 3.2
            // core-profile context.
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
            GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            // Both zero handles give a windowed-mode window with no shared context.
            window = GLFW.glfwCreateWindow(960, 600, "ADS LWJGL Experimental Renderer", 0L, 0L);
            if (window == 0L) {
                System.out.println("LWJGL GLFW window creation failed.");
                // This return still runs the finally block, which terminates GLFW and clears the
                // shared flag.
                return;
            }
            System.out.println("LWJGL GLFW window created.");

            // GL.createCapabilities needs a context current on the calling thread. Every GL call
            // below therefore has to stay on this render thread.
            GLFW.glfwMakeContextCurrent(window);
            // A swap interval of 1 waits for vertical sync, which paces the loop to the display
            // refresh instead of spinning.
            GLFW.glfwSwapInterval(1);
            GL.createCapabilities();
            System.out.println("LWJGL OpenGL capabilities created.");

            System.out.println("LWJGL render loop started.");
            while (!GLFW.glfwWindowShouldClose(window)) {
                float time = (float) GLFW.glfwGetTime();
                // Each channel moves along its own sine wave. For example, at time 0 red is 0.08,
                // green is 0.10 + 0.03·sin(1) ≈ 0.125 and blue is 0.12 + 0.05·sin(2) ≈ 0.165. Red
                // stays between 0.04 and 0.12.
                float red = 0.08f + (0.04f * (float) Math.sin(time * 0.7));
                float green = 0.10f + (0.03f * (float) Math.sin((time * 0.5) + 1.0));
                float blue = 0.12f + (0.05f * (float) Math.sin((time * 0.6) + 2.0));
                // The viewport is set to the creation size of 960 by 600 on every frame.
                GL11.glViewport(0, 0, 960, 600);
                GL11.glClearColor(red, green, blue, 1f);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                GLFW.glfwSwapBuffers(window);
                // Polling handles window events, including the close request that ends the loop.
                GLFW.glfwPollEvents();
            }
        } catch (Throwable t) {
            System.out.println("LWJGL GLFW render loop failed: " + t);
            t.printStackTrace();
            // The finally block runs after this return, so resources are released and the flag is
            // cleared even after an exception.
            return;
        } finally {
            if (window != 0L) {
                System.out.println("LWJGL GLFW window shutting down.");
                GLFW.glfwDestroyWindow(window);
            }
            // The window is destroyed before GLFW is terminated, and the error callback is removed
            // and freed only after both.
            GLFW.glfwTerminate();
            GLFWErrorCallback cb = GLFW.glfwSetErrorCallback(null);
            if (cb != null) {
                cb.free();
            }
            // The flag is cleared last, once GLFW is fully shut down, so a new launch cannot begin
            // while teardown is still running.
            sharedWindowStarted.set(false);
            System.out.println("LWJGL GLFW terminated.");
        }
    }
}
