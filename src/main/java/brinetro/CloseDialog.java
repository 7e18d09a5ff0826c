/*
 * Modal, undecorated prompt that asks whether to save a modified scene before its window closes,
 * with a spinning arc on the left. The constructor builds the UI on the event thread. Because the
 * dialog is application-modal, construction does not return until the dialog is hidden, and the
 * caller can then read getChoice(). Save runs the window's save in a SwingWorker and closes the
 * window when it ends. Don't Save closes the window at once. Both exit the JVM when no windows
 * remain.
 */
package brinetro;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Arc2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class CloseDialog extends JDialog {

	/**
	 * Animation state used by runSpinnerThread; SpinnerPanel keeps its own separate copy of these
	 * three fields.
	 */
	int progressStart = 0;
	int progressEnd = 180;
	boolean progressCycle = true;
	/**
	 * Cleared by close(), which ends the runSpinnerThread drawing loop.
	 */
	public boolean running = true;

	public int result = 0;

	/**
	 * Press point in dialog coordinates, used as the anchor while dragging the undecorated dialog.
	 */
	private int mouseX = -1, mouseY = -1;
	private boolean isDragg = false;

	/**
	 * Stays -1 until a button is pressed, then becomes 0 for Save, 1 for Don't Save or 2 for
	 * Cancel.
	 */
	private int choice = -1;
	private JDialog dialog = this;

	/**
	 * Create the dialog.
	 */
	public CloseDialog(ADSWindow window) {
		// initUI ends with setVisible(true) on a modal dialog, which blocks until the dialog is
		// hidden, so construction itself waits for the user's answer.
		if (SwingUtilities.isEventDispatchThread()) {
			initUI(window);
		} else {
			try {
				// invokeAndWait runs initUI on the event thread and blocks this caller until it
				// returns, which includes the modal wait.
				SwingUtilities.invokeAndWait(() -> initUI(window));
			} catch (Exception e) {
				e.printStackTrace();
				// Fallback to current thread
				initUI(window);
			}
		}
	}

	// UI initialization
	private void initUI(ADSWindow window) {
		String name = "Untitled";
		// With no window, the generic message is shown, and Save and Don't Save only close the
		// dialog.
		if (window != null) {
			name = window.getScene().getName();
		}

		// if name is null then set it to Untitled
		if (name == null) {
			name = "Untitled";
		}

		int width = 602;
		int height = 275;

		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension windowDim = new Dimension(width, height);
		dialog.setBounds(new Rectangle(screenBounds.width/2-windowDim.width/2, screenBounds.height/2-windowDim.height/2, windowDim.width, windowDim.height));
		this.dialog.setPreferredSize(new Dimension(width, height));
		this.dialog.setUndecorated(true);

		// Null layout, so every child is placed through its own setBounds call.
		this.dialog.setLayout(null);
		this.dialog.getContentPane().setBackground(Color.WHITE);
		this.dialog.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
			@Override
			public void mousePressed(MouseEvent e) {
				// mouse Listener to help in dragging the frame
				mouseX = e.getX();
				mouseY = e.getY();
				isDragg = true;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				isDragg = false;
			}
		});
		this.dialog.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if(isDragg) {
					// mouse Motion Listener to help in dragging the frame
					int xDiff = e.getX() - mouseX;
					int yDiff = e.getY() - mouseY;
					// skip calc if same coords are sent
					if( xDiff != 0 || yDiff != 0) {
						// if dragging: reposition frame
						dialog.setLocation(xDiff + getLocation().x, yDiff + getLocation().y);
					}
				}
			}
		});

		// buttons
		int buttonX = 150;
		int buttonY = 210;

		JButton cancelButton = new JButton("Cancel");

		cancelButton.setBounds(buttonX, buttonY, 120, 40);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choice = 2;
				close();
			}
		});
		this.dialog.add(cancelButton);
		// Enter triggers Cancel, so a stray key press neither saves nor discards.
		this.dialog.getRootPane().setDefaultButton(cancelButton);

		buttonX += 145;

		JButton dontSaveButton = new JButton("Don't Save");
		dontSaveButton.setBounds(buttonX, buttonY, 120, 40);
		dontSaveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choice = 1;
				close();
				// The dialog is closed first. The window is then unregistered, disposed and its
				// file lock released before the remaining-window count is checked.
				if(window != null) {
					// Remove the window -> this closes the system if there are no more open windows
					BrineTro.removeWindow(window);
					window.dispose();
					FileLockManager.closeFile(window);

					if (BrineTro.getWindowOpen() == 0) {
						System.out.println("Exiting");
						System.exit(0);
					}
				}
			}
		});
		this.dialog.add(dontSaveButton);

		buttonX += 145;

		JButton saveButton = new JButton("Save");
		saveButton.setBounds(buttonX, buttonY, 120, 40);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choice = 0;
				// Disabling all three buttons prevents a second choice while the save runs.
				saveButton.setEnabled(false);
				cancelButton.setEnabled(false);
				dontSaveButton.setEnabled(false);

				// Worker for background save operation
				new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() {
						if (window != null) {
							window.saveCommand();
							// keep the worker thread alive while the save is in progress
							while (BrineTro.saveInProgress) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException ie) {
									Thread.currentThread().interrupt();
									return null;
								} catch (Exception ex) {
									ex.printStackTrace();
									return null;
								}
							}
						}
						return null;
					}
					@Override
					protected void done() {
						try {
							close();
							if (window != null) {
								BrineTro.removeWindow(window);
								window.dispose();
								FileLockManager.closeFile(window);

								if (BrineTro.getWindowOpen() == 0) {
									System.exit(0);
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							// Re-enable buttons on failure so user can retry
							try {
								saveButton.setEnabled(true);
								cancelButton.setEnabled(true);
								dontSaveButton.setEnabled(true);
							} catch (Exception ignored) {}
						}
					}
				}.execute();
			}
		});
		this.dialog.add(saveButton);

		JLabel label2 = new JLabel("Do you want to save changes?");
		Font labelFont = label2.getFont();
		label2.setFont(new Font(labelFont.getName(), Font.PLAIN, 20));
		label2.setBounds(200, 57, 400, 30);
		this.dialog.add(label2);

		JLabel label = new JLabel("The file " + name + " has been modified.");
		if(window == null) {
			label = new JLabel("This object has been modified.");
		}

		label.setBounds(200, 102, 400, 30);
		this.dialog.add(label);

		// set the border
		((JPanel) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.GRAY));

		this.dialog.setAlwaysOnTop(true);

		// Animates itself through its own Swing timer.
		SpinnerPanel spinner = new SpinnerPanel();
		spinner.setBounds(20, 20, 160, 160);
		this.dialog.add(spinner);

		// Ensure modal dialog with APPLICATION_MODAL
		this.dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		this.dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);


		this.dialog.pack();
		this.dialog.validate();
		this.dialog.repaint();
		this.dialog.setLocationRelativeTo(null); // center on screen
		this.dialog.setVisible(true);
	}

	/**
	 * Starts a new thread that draws the spinner directly onto the dialog's Graphics every 15 ms
	 * until close() clears running. It uses the outer progress fields.
	 */
	public void runSpinnerThread() {
		Thread spinnerThread = new Thread() {
			public void run () {
        		while(running) {
        			Graphics2D g2d = (Graphics2D) dialog.getGraphics();
        			if(g2d != null) {
	        			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        			g2d.setRenderingHint(RenderingHints.KEY_RENDERING ,RenderingHints.VALUE_RENDER_QUALITY);

	        			int locX = 35;
	        			int loxY = 35;
	        			int size = 120;

	        			g2d.setColor(Color.WHITE);

	        			g2d.setColor(Color.LIGHT_GRAY);
	        			g2d.setStroke(new BasicStroke(1));
	        			g2d.drawOval(locX, loxY, size, size);

	        			g2d.setColor(Color.WHITE);
	        			g2d.setStroke(new BasicStroke(5));
	        			g2d.draw(new Arc2D.Double(locX+5, loxY+5, size-10, size-10, (progressStart)+(progressEnd)+0, 360-progressEnd-2, Arc2D.OPEN));

	        			g2d.setColor(Color.GRAY);
	        			g2d.setStroke(new BasicStroke(4));
	        			g2d.draw(new Arc2D.Double(locX+5, loxY+5, size-10, size-10, progressStart, progressEnd, Arc2D.OPEN));

	        			progressStart--;
	        			if(!progressCycle) {
	        				progressStart--;
	        			}
	        			if(progressStart > 360) {
	        				progressStart = 0;
	        			}
	        			if(progressStart < 0) {
	        				progressStart = 360;
	        			}

	        			if(progressEnd > 360) {
	        				progressEnd--;
	        				progressCycle = !progressCycle;
	        			} else if(progressEnd < 0) {
	        				progressEnd++;
	        				progressCycle = !progressCycle;
	        			}

	        			if(progressCycle) {
	        				progressEnd--;
	        			} else {
	        				progressEnd++;
	        			}

	        			Toolkit.getDefaultToolkit().sync();

	        			try {Thread.sleep(15);} catch(Exception e) {}
        			}
        		}
			}
		};
		spinnerThread.start();
	}

	class SpinnerPanel extends JPanel {
		int progressStart = 0;
		int progressEnd = 180;
		boolean progressCycle = true;
		private final Timer timer;

		public SpinnerPanel() {
			setPreferredSize(new Dimension(160, 160));
			setOpaque(false);

			timer = new Timer(15, e -> {
				progressStart--;
				if (!progressCycle) progressStart--;
				if (progressStart > 360) progressStart = 0;
				if (progressStart < 0) progressStart = 360;

				// progressEnd is the grey arc's length. It shrinks one degree per tick from 180 to
				// -1. Then this branch flips direction: -1 becomes 0 and then 1, and the length
				// grows to 361, where it flips back to 359. progressStart moves one degree per
				// tick while shrinking and two while growing, wrapping within 0..360.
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

				repaint();
			});

			timer.start();
		}

		@Override
		public void addNotify() {
			super.addNotify();
			timer.start();
		}

		@Override
		public void removeNotify() {
			// Stopping the timer on removal keeps it from firing repaints after the dialog is
			// disposed. addNotify starts it again if the panel is re-added.
			timer.stop();
			super.removeNotify();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Works on a copy so hints and strokes do not carry over to other painting. The copy
			// is disposed at the end.
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int locX = 20;
			int locY = 20;
			int size = 120;

			g2d.setColor(Color.LIGHT_GRAY);
			g2d.setStroke(new BasicStroke(1));
			g2d.drawOval(locX, locY, size, size);

			g2d.setColor(Color.WHITE);
			g2d.setStroke(new BasicStroke(5));
			// The white arc covers the rest of the circle after the grey arc, less a 2-degree gap,
			// so the unfilled part of the track shows white.
			g2d.draw(new Arc2D.Double(locX + 5, locY + 5, size - 10, size - 10,
					progressStart + progressEnd, 360 - progressEnd - 2, Arc2D.OPEN));

			g2d.setColor(Color.GRAY);
			g2d.setStroke(new BasicStroke(4));
			g2d.draw(new Arc2D.Double(locX + 5, locY + 5, size - 10, size - 10,
					progressStart, progressEnd, Arc2D.OPEN));

			g2d.dispose();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public int getChoice() {
		return choice;
	}

	/**
	 * Clears running first so the spinner thread stops. Hiding the modal dialog releases the
	 * blocked setVisible call, and dispose frees it.
	 */
	public void close() {
		running = false;

		this.dialog.setVisible(false);
		this.dialog.dispose();
	}
}
