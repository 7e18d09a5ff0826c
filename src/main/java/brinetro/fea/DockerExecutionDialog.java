/*
 * Shows a modal, fixed-size window that reports a long-running solver run: a status label with a
 * progress bar, a colour-styled scrolling log, and a Cancel/Close button. Callers on any thread
 * add text through appendLog, appendInfo and appendError and move the status with setPhase. Each
 * of these posts its UI work to the Swing event thread with invokeLater, so updates land in the
 * order they were called. streamProcessOutput starts two reader threads that feed a process's
 * stdout and stderr into the same log and derive phases from the stdout text. setComplete ends the
 * run, which lets the window close without a prompt, and opens a result message box.
 */
package brinetro.fea;

import brinetro.ADSWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * Custom progress dialog that shows real-time Docker solver execution status.
 * Displays detailed logs including Docker build, container execution, and post-processing.
 */
public class DockerExecutionDialog extends JDialog {

    private JLabel statusLabel;
    private JTextArea logArea;
    private JScrollPane scrollPane;
    private JProgressBar progressBar;
    private JButton closeButton;
    /**
     * True until setComplete or a confirmed cancel; while it is true the window's close control
     * does nothing and the button asks for confirmation first. It is written from the caller's
     * thread and read on the event thread.
     */
    private boolean isRunning = true;
    /**
     * Set by appendError on the caller's thread and by setPhase(ERROR) on the event thread;
     * setComplete(false) reads it to decide whether a generic failure line is still needed.
     */
    private boolean hasErrors = false;
    private StringBuilder logBuffer = new StringBuilder();
    private DefaultStyledDocument styledDoc;
    private JTextPane logPane;

    /**
     * Steps of a run, each with the text shown in the status label. COMPLETED and ERROR are the
     * only values that setPhase treats specially, by stopping the progress animation and
     * relabelling the button.
     */
    public enum Phase {
        CHECKING_DOCKER("Checking Docker availability..."),
        BUILDING_IMAGE("Building Docker image..."),
        STARTING_CONTAINER("Starting Docker container..."),
        RUNNING_STARTER("Running OpenRadioss starter..."),
        RUNNING_ENGINE("Running OpenRadioss engine..."),
        POST_PROCESSING_TH("Post-processing TH files..."),
        POST_PROCESSING_ANIM("Converting animation files to VTK..."),
        COPYING_RESULTS("Copying results back to host..."),
        COMPLETED("Execution completed"),
        ERROR("Error occurred");

        private final String description;

        Phase(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private Phase currentPhase = Phase.CHECKING_DOCKER;

    /**
     * The owner is the window component supplied by parent, or none when parent is null; the
     * dialog is modal, so making it visible blocks the showing thread until the dialog is
     * disposed.
     */
    public DockerExecutionDialog(ADSWindow parent) {
        super(parent != null ? parent.getComponent() : null,
                "Docker Solver Execution", true);
        initializeUI();
    }

    private void initializeUI() {
        setLayout(new BorderLayout());
        // Closing is ignored by default so that the listener below decides: it disposes only once
        // isRunning is false, so the window's close control does nothing during a run.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Add window listener to handle close button
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (!isRunning) {
                    dispose();
                }
            }
        });

        // Main panel with vertical layout
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // Top panel: Title and status
        JPanel headerPanel = new JPanel(new BorderLayout());

        JLabel titleLabel = new JLabel("Launching Solver in Docker", SwingConstants.LEFT);
        titleLabel.setFont(new Font("Arial", Font.BOLD, 16));
        titleLabel.setIcon(UIManager.getIcon("FileView.computerIcon"));
        headerPanel.add(titleLabel, BorderLayout.NORTH);

        // Status panel with progress bar and status label
        JPanel statusPanel = new JPanel(new BorderLayout(5, 5));
        statusPanel.setBorder(BorderFactory.createTitledBorder("Current Status"));

        statusLabel = new JLabel(Phase.CHECKING_DOCKER.getDescription());
        statusLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        statusPanel.add(statusLabel, BorderLayout.NORTH);

        progressBar = new JProgressBar();
        // The bar stays indeterminate for the whole run; setPhase turns the animation off only for
        // COMPLETED (filled to 100) or ERROR (left at its initial value).
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(0, 20));
        statusPanel.add(progressBar, BorderLayout.CENTER);

        headerPanel.add(statusPanel, BorderLayout.SOUTH);
        headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        mainPanel.add(headerPanel, BorderLayout.NORTH);

        // Log area with styled text
        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBorder(BorderFactory.createTitledBorder("Execution Log"));

        styledDoc = new DefaultStyledDocument();
        logPane = new JTextPane(styledDoc);
        logPane.setEditable(false);
        logPane.setFont(new Font("Consolas", Font.PLAIN, 11));
        logPane.setBackground(new Color(250, 250, 250));

        // Define styles for different types of messages
        Style defaultStyle = logPane.addStyle("default", null);
        StyleConstants.setForeground(defaultStyle, Color.BLACK);

        Style errorStyle = logPane.addStyle("error", null);
        StyleConstants.setForeground(errorStyle, Color.RED);
        StyleConstants.setBold(errorStyle, true);

        Style successStyle = logPane.addStyle("success", null);
        StyleConstants.setForeground(successStyle, new Color(0, 128, 0));
        StyleConstants.setBold(successStyle, true);

        Style infoStyle = logPane.addStyle("info", null);
        StyleConstants.setForeground(infoStyle, new Color(0, 0, 200));

        scrollPane = new JScrollPane(logPane);
        scrollPane.setPreferredSize(new Dimension(700, 400));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        logPanel.add(scrollPane, BorderLayout.CENTER);

        mainPanel.add(logPanel, BorderLayout.CENTER);

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        closeButton = new JButton("Cancel");
        // While a run is active, cancelling needs a Yes in the confirm box; answering No or
        // closing the box leaves the dialog open. Disposing only closes this window and does not
        // act on the Process passed to streamProcessOutput.
        closeButton.addActionListener(e -> {
            if (isRunning) {
                int result = JOptionPane.showConfirmDialog(
                        DockerExecutionDialog.this,
                        "Docker execution is still running. Are you sure you want to cancel?",
                        "Confirm Cancel",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );
                if (result == JOptionPane.YES_OPTION) {
                    isRunning = false;
                    dispose();
                }
            } else {
                dispose();
            }
        });
        buttonPanel.add(closeButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(mainPanel);
        // The size is fixed and resizing is off; the scroll pane's 700 by 400 preferred size does
        // not enlarge the window because pack is never called.
        setSize(750, 550);
        setLocationRelativeTo(getParent());
        setResizable(false);
    }

    /**
     * Update the current phase of execution
     */
    public void setPhase(Phase phase) {
        // currentPhase is stored at once on the calling thread, while the label, bar and button
        // changes are queued to the event thread, so they follow any log text appended before this
        // call.
        currentPhase = phase;
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(phase.getDescription());

            if (phase == Phase.COMPLETED) {
                progressBar.setIndeterminate(false);
                progressBar.setValue(100);
                closeButton.setText("Close");
                // appendLog queues a further runnable, so this banner appears after every log line
                // that was queued before it.
                appendLog("\n=== EXECUTION COMPLETED SUCCESSFULLY ===\n", "success");
            } else if (phase == Phase.ERROR) {
                progressBar.setIndeterminate(false);
                hasErrors = true;
                closeButton.setText("Close");
            }
        });
    }

    /**
     * Append a message to the log area
     */
    public void appendLog(String text) {
        appendLog(text, "default");
    }

    /**
     * Append a message to the log area with a specific style
     */
    public void appendLog(String text, String styleName) {
        // The work runs on the event thread, so text from the reader threads and the caller never
        // interleaves within one string; each string goes to the end of the document in the order
        // its runnable was queued.
        SwingUtilities.invokeLater(() -> {
            try {
                Style style = logPane.getStyle(styleName);
                // Any name other than default, error, success or info falls back to the default
                // style; for example, appendLog("x", "warn") prints plain black text.
                if (style == null) {
                    style = logPane.getStyle("default");
                }

                styledDoc.insertString(styledDoc.getLength(), text, style);

                // Auto-scroll to bottom
                logPane.setCaretPosition(styledDoc.getLength());
                JScrollBar vertical = scrollPane.getVerticalScrollBar();
                vertical.setValue(vertical.getMaximum());
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Append error message to the log
     */
    public void appendError(String text) {
        // The flag is set immediately, before the text is queued, so a setComplete(false) called
        // right afterwards still sees it. For example, appendError("disk full") adds a blank line,
        // then "[ERROR] disk full" in bold red.
        hasErrors = true;
        appendLog("\n[ERROR] " + text + "\n", "error");
    }

    /**
     * Append informational message to the log
     */
    public void appendInfo(String text) {
        // Unlike appendError, this adds no leading blank line and leaves hasErrors unchanged.
        appendLog("[INFO] " + text + "\n", "info");
    }

    /**
     * Mark execution as complete
     */
    public void setComplete(boolean success) {
        // isRunning is cleared on the calling thread before any UI work, so from this point the
        // button and the window's close control dispose without asking.
        isRunning = false;
        // setPhase inside this runnable queues yet another runnable. The status and button change
        // is therefore not applied before showCompletionDialog is called, and the hasErrors check
        // below sees only earlier appendError calls or an earlier ERROR phase, not the one
        // requested just above.
        SwingUtilities.invokeLater(() -> {
            if (success) {
                setPhase(Phase.COMPLETED);
                showCompletionDialog(true);
            } else {
                setPhase(Phase.ERROR);
                if (!hasErrors) {
                    // Added only when nothing earlier set hasErrors, so a failed run with no
                    // reported error still gets an [ERROR] line.
                    appendError("Execution failed. Check the logs above for details.");
                }
                showCompletionDialog(false);
            }
        });
    }

    /**
     * Show completion dialog to the user
     */
    private void showCompletionDialog(boolean success) {
        String title = success ? "Success" : "Error";
        String message = success ? 
            "OpenRadioss solver execution completed successfully!\nResults have been saved to the export directory." :
            "Docker execution encountered errors.\nPlease check the log for details.";

        int messageType = success ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE;
        // The box is modal on this dialog and is opened from the event thread inside setComplete's
        // runnable.
        JOptionPane.showMessageDialog(this, message, title, messageType);
    }

    /**
     * Capture and stream process output
     */
    public void streamProcessOutput(Process process) {
        // Start reading from process input stream in background
        new Thread(() -> {
            // Each stream gets its own thread so stdout and stderr are drained at the same time;
            // reading only one could let the other's pipe fill and stall the process.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    appendLog(line + "\n");

                    // Update phase based on output content
                    if (line.contains("Running starter")) {
                        setPhase(Phase.RUNNING_STARTER);
                    } else if (line.contains("Running engine")) {
                        setPhase(Phase.RUNNING_ENGINE);
                    } else if (line.contains("th_to_csv")) {
                        setPhase(Phase.POST_PROCESSING_TH);
                    } else if (line.contains("anim_to_vtk")) {
                        setPhase(Phase.POST_PROCESSING_ANIM);
                    } else if (line.contains("staging outputs")) {
                        setPhase(Phase.COPYING_RESULTS);
                    }
                }
            } catch (IOException e) {
                // A read failure ends this thread and, through appendError, marks the run as
                // having errors.
                appendError("Error reading process output: " + e.getMessage());
            }
        }).start();

        // Start reading from error stream in background
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only stderr lines that look like errors are shown in the error style
                    if (line.toLowerCase().contains("error") || 
                        line.toLowerCase().contains("failed") ||
                        line.toLowerCase().contains("exception")) {
                        // Matching is done on a lower-cased copy, so "Failed" and "ERROR" both
                        // match. Because appendError sets hasErrors, even a warning line that
                        // mentions "error" suppresses the generic message from setComplete(false).
                        appendError(line);
                    } else {
                        appendLog(line + "\n");
                    }
                }
            } catch (IOException e) {
                appendError("Error reading process error stream: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Check if execution dialog is still running
     */
    public boolean isRunning() {
        // Reflects only this dialog's flag, which is false after setComplete or a confirmed
        // cancel.
        return isRunning;
    }
}
