/*
 * Handles uncaught thread exceptions by logging the message and stack trace, then queuing an error
 * dialog on the Swing event thread. A static atomic flag blocks re-entry, so an exception that
 * arrives while another is still being captured and logged is only logged in one line and dropped.
 * Each stage has a fallback: the logger falls back to stderr, ErrorDialog falls back to a plain
 * JOptionPane, and that falls back to stderr. The flag is cleared once the dialog is queued,
 * before it is shown, so it covers capture and logging only.
 */
package brinetro;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    private static final AtomicBoolean HANDLING = new AtomicBoolean(false);

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // compareAndSet succeeds only for the caller that finds the flag false; any call made
        // while another is still inside the try block below sees true and takes this short path.
        if (!HANDLING.compareAndSet(false, true))
        {
            // Avoid re-entrancy loops; just log quickly and bail.
            try
            {
                Logger.log("ErrorHandler re-entered; suppressing repeated error: " + e);
            }
            catch(Throwable ignored)
            {

            }
            return;
        }

        try
        {
            // 1) Capture full details (safe, best-effort)
            StringBuilder sb = new StringBuilder();
            // A null Throwable is reported as "<null>", and a null message becomes the text "null"
            // through String.valueOf instead of throwing.
            sb.append("Error: ").append(e == null ? "<null>" : String.valueOf(e.getMessage())).append("\n");
            if (e != null)
            {
                for (StackTraceElement ste : e.getStackTrace())
                {
                    sb.append(ste).append("\n");
                }
            }

            // Try to log but don't assume Logger is robust
            try
            {
                // Logger.log runs inside its own try so that a logging failure cannot skip the
                // dialog step below.
                Logger.log(sb.toString());
            }
            catch(Throwable logFail)
            {
                // Last resort: print to stderr
                try
                {
                    System.err.println(sb.toString());
                    if (logFail != null) logFail.printStackTrace();
                }
                catch(Throwable p)
                { /* nothing else to do */ }
            }

            // 2) Show dialog on EDT
            final Throwable ex = e; // capture for lambda
            // invokeLater only queues the lambda and returns at once, so the finally block below
            // resets the flag before the dialog is built or shown.
            SwingUtilities.invokeLater(() -> {
                try
                {
                    ErrorDialog.showErrorDialog(ex, "");
                }
                catch(Throwable dialogFail)
                {
                    // If ErrorDialog itself fails, give a simple JOptionPane
                    try
                    {
                        String msg = "An unexpected error occurred.";
                        // The fallback text adds the exception message only when there is one, so
                        // a null message still yields the generic sentence.
                        if (ex != null && ex.getMessage() != null)
                        {
                            msg += "\n\n" + ex.getMessage();
                        }
                        JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    catch(Throwable ignore)
                    {
                        // Give up on UI; report to stderr
                        try
                        {
                            System.err.println("Failed to display ErrorDialog: " + dialogFail);
                            dialogFail.printStackTrace();
                        }
                        catch(Throwable finalIgnore)
                        {

                        }
                    }
                }
            });
        }
        finally
        {
            // Clearing the flag in finally means the next uncaught exception gets full handling
            // even if building the report threw.
            HANDLING.set(false);
        }
    }

}
