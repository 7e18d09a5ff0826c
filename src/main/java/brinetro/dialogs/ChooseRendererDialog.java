/*
 * Shows a borderless, modal, always-on-top dialog that asks which renderer to use and picks the
 * software renderer on its own when a countdown runs out. Each button, and the countdown through
 * defaultChoice, stores a code in choice and calls close, which stops the timer and hides and
 * disposes the dialog. Because the dialog is modal, showDialog blocks inside setVisible until
 * close runs and then returns choice. The Swing timer is started by the constructor and shares
 * timout with the overlay panel, which draws the remaining time as arcs on each tick.
 */
package brinetro.dialogs;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.HardwareId;
import brinetro.ViewerCanvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Arc2D;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ChooseRendererDialog extends JDialog {

	/**
	 * Hardware ids that unlock the GPU/Metal button; matching is exact and case-sensitive via
	 * String.equals.
	 */
	private static final String[] EXPERIMENTAL_RENDERER_HARDWARE_IDS = {
		"D50F162745FDFD1F07BE0D4F67078946",
	};

	/**
	 * Binding Enter to an action name that has no entry in the ActionMap stops the focused button
	 * from consuming Enter, so the key reaches the root pane's window-wide binding and clicks the
	 * default button.
	 */
	private static void disableEnterOn(JButton button) {
		InputMap im = button.getInputMap(JComponent.WHEN_FOCUSED);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
	}

	/**
	 * Returns {@code true} only on machines whose hardware id is allowed
	 * to use the experimental renderer.
	 */
	private static boolean isExperimentalRendererAllowed() {
		// A null id never matches, because String.equals(null) is false, so the method then
		// returns false.
		String hardwareId = HardwareId.getHardwareId();
		for (String allowedId : EXPERIMENTAL_RENDERER_HARDWARE_IDS) {
			if (allowedId.equals(hardwareId)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Animation counters changed on every tick; progressEnd bounces between 0 and 360 with
     * progressCycle giving its direction.
     */
    int progressStart = 0;
    int progressEnd = 180;
    boolean progressCycle = true;

    /**
     * Set false by close; a tick that sees false stops its own timer.
     */
    public boolean running = true;
    public int result = 0;
	private int mouseX = -1, mouseY = -1;
	private boolean isDragg = false;
	
	/**
	 * -1 until set; 0 is software, 1 is OpenGL, 2 is GPU/Metal.
	 */
	private int choice = -1;

	private JDialog dialog = this;

	private int timout = 360; // spinner timer ticks left before the default choice is taken
	
    private SpinnerPanel spinnerPanel;
    private Timer spinnerTimer;
    
	/**
	 * Transparent overlay covering the whole dialog that repaints the countdown from timout.
	 */
	private class SpinnerPanel extends JComponent {
		private final Color blueColor = new Color(0.26f, 0.50f, 0.94f);

		SpinnerPanel() {
			super();
			setOpaque(false);
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g); // not strictly needed, but safe

			// Painting on a copy keeps the hints and strokes set below from leaking into the rest
			// of the dialog's painting; the copy is released in finally.
			Graphics2D g2d = (Graphics2D) g.create();
			try {
				// Antialiasing for smooth AWT outlines/arcs
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						             RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
						             RenderingHints.VALUE_RENDER_QUALITY);
	
				int locX = 35;
				int loxY = 35;
				int size = 120;
	
				// 1) White arc
				g2d.setColor(Color.WHITE);
				g2d.setStroke(new BasicStroke(10f)); // no dashes => solid
				// Covers the span the blue arc has given up, with small gaps at both ends; at
				// timout 200 it starts at 120° and extends 140°, and the blue arc runs from 275°
				// to 475°, which is 115°.
				g2d.draw(new Arc2D.Double(locX + 0, loxY, size - 6, size - 6, timout - 90 + 10, 360 - timout - 20,
						Arc2D.OPEN));
	
				// 2) Blue countdown arc
				g2d.setColor(blueColor);
				g2d.setStroke(new BasicStroke(8f)); // no dashes => solid
				// Extent equals timout, so the arc shrinks from a full circle to nothing as the
				// countdown runs.
				g2d.draw(new Arc2D.Double(locX + 0, loxY, size - 6, size - 6, 275, timout - 0, Arc2D.OPEN));
			} finally {
				g2d.dispose();
			}
		}

	}

    public ChooseRendererDialog(ADSWindow window) {

		String name = "Untitled";
		if (window != null) {
			name = window.getScene().getName();
		}

		if (name == null) {
			name = "Untitled";
		}

		dialog.setModal(true);

		int width = 602;
		int height = 275;
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension windowDim = new Dimension(width, height);

		// Centres on the usable screen area; on a 1920x1040 area this gives x = 960 - 301 = 659
		// and y = 520 - 137 = 383.
		dialog.setBounds(new Rectangle(screenBounds.width/2 - windowDim.width/2, screenBounds.height/2 - windowDim.height/2, windowDim.width, windowDim.height));

		dialog.setPreferredSize(new Dimension(width, height));

		dialog.setUndecorated(true);
		// With no layout manager, every child needs the explicit setBounds given below.
		dialog.setLayout(null);
		dialog.getContentPane().setBackground(Color.WHITE);

		dialog.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// The press point is in dialog coordinates; during a drag the window moves by the
				// pointer's offset from it, which keeps the grab point under the cursor.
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
			@Override
			public void mouseDragged(MouseEvent e) {
				if (!isDragg)
					return;
				int xDiff = e.getX() - mouseX;
				int yDiff = e.getY() - mouseY;
				if (xDiff != 0 || yDiff != 0)
					setLocation(xDiff + getLocation().x, yDiff + getLocation().y);
			}
		});

		int buttonX = 40;
		int buttonY = 210;
		
		String lwjglLabel = "";
		if (BrineTro.isMacOS()) {
			lwjglLabel = "Metal Renderer";
		} else {
			lwjglLabel = "GPU Renderer";
		}
		
		JButton lwjglRenderButton = new JButton(lwjglLabel);
		lwjglRenderButton.setBounds(buttonX, buttonY, 160, 40);
		lwjglRenderButton.setDefaultCapable(false);
		disableEnterOn(lwjglRenderButton);
		lwjglRenderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				choice = 2;
				close();
			}
		});

		// Experimental LWJGL renderer - only on allowed machine(s).
		if (isExperimentalRendererAllowed()) {
			dialog.add(lwjglRenderButton);
		}

		// Buttons sit at x = 40, 225 and 410; a hidden button leaves its slot empty instead of
		// shifting the others.
		buttonX+=185; 
		
		JButton glRenderButton = new JButton("OpenGL Renderer");
		glRenderButton.setBounds(buttonX, buttonY, 160, 40);
		glRenderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				choice = 1;
				close();
			}
		});
		glRenderButton.setDefaultCapable(false);
		disableEnterOn(glRenderButton);
		// The OpenGL button is added only when ViewerCanvas reports OpenGL as available.
		if(ViewerCanvas.isOpenGLAvailable())
			dialog.add(glRenderButton);
		
		buttonX+=185; 
		
		JButton softwareRenderButton = new JButton("Software Renderer");
		softwareRenderButton.setBounds(buttonX, buttonY, 160, 40);
		softwareRenderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				choice = 0;
				close();
			}
		});
		dialog.add(softwareRenderButton);
		// The software button is the default, so Enter selects the software renderer whichever
		// button has focus.
		dialog.getRootPane().setDefaultButton(softwareRenderButton);
		JRootPane rootPane = dialog.getRootPane();
		InputMap im = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = rootPane.getActionMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pressDefault");
		am.put("pressDefault", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JButton def = rootPane.getDefaultButton();
				if (def != null && def.isEnabled())
					def.doClick(); // triggers ActionListener + button visuals
			}
		});
		disableEnterOn(softwareRenderButton);
		// The focus request is put on the event queue rather than made during construction.
		SwingUtilities.invokeLater(() -> softwareRenderButton.requestFocusInWindow());
		
		JLabel titleLabel = new JLabel("Choose a Renderer");
		Font labelFont = titleLabel.getFont();
		titleLabel.setFont(new Font(labelFont.getName(), Font.PLAIN, 20));

		titleLabel.setBounds(200, 47, 400, 30);
		dialog.add(titleLabel);
		
		
		JLabel descriptionLabel = new JLabel("<html><div>OpenGL is experimental with better performance,</div><div style='font-size:4px;'><br></div><div >the Software Renderer is better supported and tested.</div></html>");
		descriptionLabel.setBounds(200, 94, 400, 60);
		dialog.add(descriptionLabel);
		
		 ((JPanel) dialog.getContentPane()).setBorder(BorderFactory.createLineBorder(Color.GRAY));


		dialog.setAlwaysOnTop(true);
		dialog.pack();
		
		spinnerPanel = new SpinnerPanel();
		
		spinnerPanel.setBounds(0, 0, width, height);
		// DEFAULT_LAYER sits above the content pane's layer, so the arcs paint over the buttons
		// and labels.
		dialog.getLayeredPane().add(spinnerPanel, JLayeredPane.DEFAULT_LAYER);

		// The countdown starts at construction, before showDialog is called.
		startSpinnerTimer();
	}
	
	public int showDialog() {
		setVisible(true);
		return choice;
	}
	
	/**
	 * Used by the timer when the countdown expires; it selects the software renderer and closes
	 * the dialog.
	 */
	public void defaultChoice() {
		choice = 0;
		close();
	}
	
	public void startSpinnerTimer() {
	    ChooseRendererDialog dlg = this; // for inner lambdas

	    if (spinnerTimer != null) { // avoid duplicates
	        spinnerTimer.stop();
	        spinnerTimer = null;
	    }

	    spinnerTimer = new Timer(15, e -> { // ~60 FPS

	        if (!running) {
	            ((Timer) e.getSource()).stop(); // stop only the source timer
	            return;
	        }

	        // progressStart drops by 1 per tick, or by 2 while progressCycle is false, and wraps
	        // from below 0 to 360.
	        progressStart--;
	        if (!progressCycle)
	            progressStart--;

	        if (progressStart > 360)
	            progressStart = 0;
	        if (progressStart < 0)
	            progressStart = 360;

	        // At -1 it is raised to 0 and the direction flips, so the next step makes it 1.
	        if (progressEnd > 360) {
	            progressEnd--;
	            progressCycle = !progressCycle;
	        } else if (progressEnd < 0) {
	            progressEnd++;
	            progressCycle = !progressCycle;
	        }

	        if (progressCycle)
	            progressEnd--;
	        else
	            progressEnd++;

	        // Starting at 360 with one decrement per 15 ms tick, timout first goes below 0 on the
	        // 361st tick, about 5.4 s, or later when ticks are delayed.
	        timout--;

	        if (timout > 360) {
	            timout = 0;
	         
	        }
	        if (timout < 0) {
	        	timout = 360;
	        	// defaultChoice closes the dialog, so the repaint below is skipped.
	        	dlg.defaultChoice();
	            return;
	        }
	        // Repaint the panel so the timer can animate
	        if (spinnerPanel != null) {
	            spinnerPanel.repaint();
	        }
	    });

	    // Coalescing merges ticks that pile up into one, so a busy event thread lengthens the
	    // countdown instead of bursting.
	    spinnerTimer.setCoalesce(true);
	    spinnerTimer.start();
	}

	public boolean isRunning() {
		return running;
	}
	
	public int getChoice() {
	  return choice;	
	}

	public void close() {
		// Clearing running first means any tick already queued stops its timer instead of counting
		// down; setVisible(false) is what lets showDialog return.
		running = false;

		if (spinnerTimer != null) {
			spinnerTimer.stop();
			spinnerTimer = null;
		}

		setVisible(false);
		dispose();
	}
}
