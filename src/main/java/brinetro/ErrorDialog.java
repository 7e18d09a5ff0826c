/*
 * An undecorated, always-on-top Swing dialog shows a throwable's message and stack trace, plus an
 * optional note, beside an animated red spinner and three buttons. showErrorDialog is the entry
 * point: on the event dispatch thread it either brings the dialog that is already showing to the
 * front or builds a new one. The constructor places every component at absolute coordinates and
 * starts a Swing Timer, which advances the arc angles and repaints SpinnerPanel. Each button
 * records a value in choice and calls close, which stops the timer. The static currentDialog is
 * cleared by the windowClosed listener, so the next call builds a fresh dialog.
 */
package brinetro;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

public class ErrorDialog extends JDialog {
    
    int progressStart  =   0;
    int progressEnd    =   180;
    /**
     * Controls the arc length progressEnd: it shrinks while this is true and grows while false,
     * and the value flips whenever progressEnd leaves the range 0..360.
     */
    boolean progressCycle = true; // true = shrink, false = grow

    /**
     * Set true when the timer starts and false when it stops; isRunning reports it.
     */
    public boolean running = true;
    public int result = 0;
	private int mouseX = -1;
	private int mouseY = -1;
	private boolean isDragg = false;

    /**
     * Stays -1 until a button is pressed; Send Error Report sets 0, Copy sets 1 and Dismiss sets
     * 2.
     */
    private int choice = -1;
    private JDialog dialog = this;
	private JTextArea errorTextArea;
	private SpinnerPanel spinnerPanel;
	private Timer spinnerTimer;
	/**
	 * Read and written only from showTask and windowClosed, and both run on the event dispatch
	 * thread.
	 */
	private static ErrorDialog currentDialog = null;
	
	/**
	* Extract the message for the error dialog, optionally appending a user supplied message.
	*/
	private static String buildMessage( Throwable e, String message ) {
		// handle a null case
		if( e == null ) {
			// With no throwable the result is just the note, or an empty string when the note is
			// null as well.
			return (message != null) ? message : "";
		}
		
		// start the message with the error message
		StringBuilder sb = new StringBuilder();
		// StringBuilder appends a null exception message as the text "null".
		sb.append( "Error: " ).append( e.getMessage() ).append( '\n' );
		
		// add each line from the stack trace
		for( StackTraceElement ste : e.getStackTrace() ) {
			sb.append( ste ).append( '\n' );
		}
		
		// add the additional message, if there is one
		if( (message != null) && !message.isEmpty() ) {
			// The stack trace already ends in a newline, so this extra newline leaves a blank line
			// before the note.
			sb.append( '\n' ).append( message );
		}
		
		// convert the string builder to a string and return it
		return sb.toString();
	}
	
	/**
	* Show the error dialog.
	*/
	public static void showErrorDialog( Throwable throwable, String message ) {
		Runnable showTask = () -> {
			// When a dialog is already visible it is only raised, and the new throwable and
			// message are not shown.
			if( (currentDialog != null) && currentDialog.isShowing() ) {
				currentDialog.toFront();
				currentDialog.requestFocus();
				return;
			}
			
			currentDialog = new ErrorDialog(throwable, message);
			currentDialog.setVisible( true );
			currentDialog.toFront();
			currentDialog.requestFocus();
		};
		
		// ensure that the dialog is shown on the EDT
		if( SwingUtilities.isEventDispatchThread() ) {
			showTask.run();
		}
		else {
			// Swing components must be built on the event dispatch thread, so calls from other
			// threads are queued onto it.
			SwingUtilities.invokeLater( showTask );
		}
	}

    public ErrorDialog(Throwable e, String message) {
		// prepare the message for the error dialog
		message = buildMessage( e, message );
		
		// Set up the dialog size in pixels
		int width = 720;
		int height = 600;

		// Create the dialog
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension windowDim = new Dimension(width, height);

		// Centers the dialog in the usable screen area; with 1920x1040 bounds, x = 960 - 360 = 600
		// and y = 520 - 300 = 220.
		dialog.setBounds(new Rectangle((screenBounds.width/2) - (windowDim.width/2), (screenBounds.height/2) - (windowDim.height/2), windowDim.width, windowDim.height));
		dialog.setPreferredSize(new Dimension(width, height));
		// Without a title bar the window cannot be moved by the system, so the mouse listeners
		// below provide dragging.
		dialog.setUndecorated(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setLayout(null);
		dialog.getContentPane().setBackground(Color.WHITE); // Set white background

		// Handle closing properly
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				stopSpinner();
				// Clears the shared reference only if it still points at this dialog.
				if (currentDialog == ErrorDialog.this) {
					currentDialog = null;
				}
			}
		});

			dialog.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					// do nothing
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// Records where the pointer was pressed, in dialog coordinates, as the anchor
					// for dragging.
					mouseX = e.getX();
					mouseY = e.getY();
					isDragg = true;
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					isDragg = false;
				}
			});

		dialog.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (isDragg) {
					// calculate drag
					int xDiff = e.getX() - mouseX;
					int yDiff = e.getY() - mouseY;
					if (xDiff != 0 || yDiff != 0) {
						// Moving the window by the difference between the pointer and the anchor
						// keeps the same spot of the dialog under the pointer.
						setLocation(xDiff + getLocation().x, yDiff + getLocation().y);
					}
				}
			}
		});

		// Set up button dimensions
		int buttonWidth = 150;
		int buttonGap = 15;
		// Three 150-pixel buttons with two 15-pixel gaps take 480 pixels, so the first button
		// starts at (720 - 480) / 2 = 120, the next ones at 285 and 450, all at y = 520.
		int totalButtonWidth = (buttonWidth * 3) + (buttonGap * 2);
		int buttonX = (width - totalButtonWidth) / 2;
		int buttonY = height - 80;

		// Dismiss button
		JButton closeButton = new JButton("Dismiss");
		closeButton.setBounds(buttonX, buttonY, buttonWidth, 40);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				choice = 2;
				close();
			}
		});
		dialog.add(closeButton);
		buttonX += (buttonWidth + buttonGap);

		// Copy button
		JButton dontSaveButton = new JButton("Copy");
		dontSaveButton.setBounds(buttonX, buttonY, buttonWidth, 40);
		dontSaveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies whatever the text area holds at that moment, including any edits the user
				// has made.
				StringSelection selection = new StringSelection(errorTextArea.getText());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(selection, selection);
				choice = 1;
				close();
			}
		});
		dialog.add(dontSaveButton);
		buttonX += (buttonWidth + buttonGap);

		// Send Error Report button
		JButton saveButton = new JButton("Send Error Report");
		saveButton.setBounds(buttonX, buttonY, buttonWidth, 40);
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				choice = 0;
				// Reads the text here on the event dispatch thread so the background thread never
				// touches a Swing component.
				String errorText = errorTextArea.getText();
				close();

				Thread sendThread = new Thread(() -> sendErrorToServer(errorText), "ads-error-report-send");
				// As a daemon thread, a report still being sent does not keep the JVM running
				// after other threads end.
				sendThread.setDaemon(true);
				sendThread.start();
			}
		});
		dialog.add(saveButton);
	
		// Message
		JLabel titleLabel = new JLabel("Sorry, An Error has Occured.");
		Font labelFont = titleLabel.getFont();
		titleLabel.setFont(new Font(labelFont.getName(), Font.PLAIN, 20));
		titleLabel.setBounds(200, 57, 400, 30);
		dialog.add(titleLabel);

		// Message
		JLabel detailsLabel = new JLabel("Details are listed below:");
		detailsLabel.setBounds(200, 102, 400, 30);
		dialog.add(detailsLabel);

		// Initialize spinner panel
		spinnerPanel = new SpinnerPanel();
		spinnerPanel.setBounds(35, 35, 120, 120);
		spinnerPanel.setOpaque(true);
		spinnerPanel.setBackground(Color.WHITE);
		dialog.add(spinnerPanel);

		// Create textarea
		int sideMargin = 30;
		errorTextArea = new JTextArea(10, 10);
		errorTextArea.setText(message);
		JScrollPane scrollPane = new JScrollPane(errorTextArea);
		// The pane is 720 - 60 = 660 pixels wide and spans y 210 to 480, which leaves room above
		// the buttons at y 520.
		scrollPane.setBounds(sideMargin, 210, width - (sideMargin * 2), 270);
		Border border = BorderFactory.createLineBorder(Color.BLACK);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		dialog.add(scrollPane);

		// Gray border around the content pane
		((JPanel) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.GRAY));

		// Keep the dialog above other windows
		dialog.setAlwaysOnTop(true);
		
		// start the spinner
		startSpinner();
    }

    public void runSpinnerThread() {
        startSpinner();
    }
    
    private void startSpinner() {
        // This guard stops a second timer from starting, so calling runSpinnerThread again does
        // not double the animation speed.
        if (spinnerTimer != null && spinnerTimer.isRunning()) return;
        
        running = true;
        // Fires about every 15 ms on the event dispatch thread, so the progress fields are changed
        // and painted on the same thread.
        spinnerTimer = new Timer(15, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateSpinnerProgress();
                if (spinnerPanel != null) {
                    spinnerPanel.repaint();
                }
            }
        });
        spinnerTimer.start();
    }
    
    private void stopSpinner() {
        running = false;
        if (spinnerTimer != null) {
            spinnerTimer.stop();
            // Cleared so that a later startSpinner creates a new timer.
            spinnerTimer = null;
        }
    }
    
    /**
     * Each tick moves progressStart down by one degree, or by two while the arc grows, and wraps
     * it back into 0..360. Starting from progressEnd = 180 and shrinking, the arc reaches 0 after
     * 180 ticks and -1 on the next tick. On the tick after that, -1 is bumped to 0, the direction
     * flips to growing, and the value becomes 1.
     */
    private void updateSpinnerProgress() {
        progressStart--;
        if (!progressCycle) progressStart--; // double speed
        if (progressStart > 360) progressStart = 0;
        if (progressStart < 0) progressStart = 360;
        if (progressEnd > 360) {
            progressEnd--;
            progressCycle = !progressCycle;
        } else if (progressEnd < 0) {
            progressEnd++;
            progressCycle = !progressCycle;
        }
        if (progressCycle) {
            progressEnd--;
        } else {
            progressEnd++;
        }
    }
    
    // Inner class for spinner panel with custom painting
    private class SpinnerPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            
            // Works on a copy of the Graphics, so the hints and strokes set here do not carry over
            // to other painting; the copy is disposed in the finally block.
            Graphics2D g2d = (Graphics2D) g.create();
            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                
                int locX = 0;  // Position relative to panel
                int locY = 0;
                // For the 120x120 panel this gives size 120, so both arcs have a 110-pixel
                // diameter inset by 5 pixels.
                int size = Math.min(getWidth(), getHeight());
                
                // Draw border circle
                g2d.setColor(Color.LIGHT_GRAY);
                g2d.setStroke(new BasicStroke(1));
                g2d.drawOval(locX, locY, size - 1, size - 1);
                
                // Draw background ring
                g2d.setColor(Color.WHITE);
                g2d.setStroke(new BasicStroke(5));
                // The white arc covers the rest of the circle, from the end of the red arc, and
                // stops 2 degrees short of the full turn.
                g2d.draw(new Arc2D.Double(locX + 5, locY + 5, size - 10, size - 10, 
                         progressStart + progressEnd, 360 - progressEnd - 2, Arc2D.OPEN));
                
                // Draw progress arc in red
                g2d.setColor(Color.RED);
                g2d.setStroke(new BasicStroke(4));
                // Arc2D angles are in degrees and count counter-clockwise, so the falling
                // progressStart turns the red arc clockwise.
                g2d.draw(new Arc2D.Double(locX + 5, locY + 5, size - 10, size - 10, 
                         progressStart, progressEnd, Arc2D.OPEN));
            } finally {
                g2d.dispose();
            }
        }
    }
    
    public boolean isRunning() {
        return running;
    }

    public int getChoice() {
        return choice;
    }

    /**
     * Hides and then disposes the dialog; dispose triggers windowClosed, which stops the timer
     * again and clears currentDialog.
     */
    public void close() {
        stopSpinner();
        setVisible(false);
        dispose();
    }
    
    /**
     * Posts the running version, the OS name, the hardware id and the report text, each separated
     * by CRLF, as UTF-8 plain text. The endpoint comes from the ads.error.url system property,
     * with a default used when it is not set.
     */
    public void sendErrorToServer(String errorMessage) {
        try {
            // Prepare the data to be sent
            String data = BrineTro.getVersion() + "\r\n" + System.getProperty("os.name") + "\r\n"+ HardwareId.getHardwareId() + "\r\n"  + errorMessage;
    
            // Set up the URL and connection
            URL url = new URL(System.getProperty("ads.error.url", "https://errors.example/error.php"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    
            // Set request method to POST
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            // The timeouts limit how long the background thread can wait on a server that does not
            // respond.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
    
            // Send the data
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data.getBytes(StandardCharsets.UTF_8));
            }
    
            // Get the response code
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            System.out.println("Response Code: " + responseCode);

            // Only a 200 response shows the thank-you dialog, which is queued onto the event
            // dispatch thread; other codes are just printed.
            if(responseCode == 200){
                SwingUtilities.invokeLater(() -> {
                    ImageIcon icon = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
                    JOptionPane.showMessageDialog(null,"Thank you. Your report data has been sent.", "Success", JOptionPane.PLAIN_MESSAGE, icon);
                });
            }
        } catch (Exception e) {
            // A failure while sending is printed here and is not reported to the user.
            e.printStackTrace();
        }
    }

}
