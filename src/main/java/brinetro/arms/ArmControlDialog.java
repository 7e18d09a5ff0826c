/*
 * Builds a modeless, always-on-top dialog that drives an arm simulation: a camera image at the
 * top, six joint sliders in degrees in the middle, and a velocity slider with movement, reset and
 * close buttons at the bottom. Any joint slider change converts all six slider values to radians
 * and hands the full pose to the simulation, and the velocity slider forwards its value the same
 * way. The simulation can push poses back through setJointSlidersFromRadians and images through
 * updateCameraImage, and it is notified when the dialog closes.
 */
package brinetro.arms;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ArmControlDialog extends JDialog {

    private final ArmSimulation simulation;

    /**
     * Indexed 0 to 5 in the same order as the joint labels; onSliderChanged and
     * setJointSlidersFromRadians map array position straight to joint index.
     */
    private final JSlider[] jointSliders = new JSlider[6];
    private final JLabel cameraLabel;
    private final JSlider velocitySlider;

    public ArmControlDialog(Window parent, ArmSimulation simulation) {
        super(parent, "Arm Control", Dialog.ModalityType.MODELESS);
        setAlwaysOnTop(true);

        this.simulation = simulation;

        setLayout(new BorderLayout(10, 10));

        // --- camera panel (top) ---
        cameraLabel = new JLabel();
        cameraLabel.setPreferredSize(new Dimension(300, 220));
        cameraLabel.setHorizontalAlignment(SwingConstants.CENTER);
        cameraLabel.setVerticalAlignment(SwingConstants.CENTER);
        cameraLabel.setBorder(BorderFactory.createTitledBorder("Camera View"));

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(cameraLabel, BorderLayout.CENTER);

        add(topPanel, BorderLayout.NORTH);

        // --- joint controls (center) ---
        JPanel sliderPanel = new JPanel(new GridLayout(6, 2, 8, 8));

        // Each pass adds a label and then its slider, so the 6-by-2 grid pairs them row by row.
        for (int i = 0; i < 6; i++) {
            String[] jointNames = {
                "Base Rotation",
                "Shoulder Pitch",
                "Elbow Pitch",
                "Wrist Yaw",
                "Wrist Pitch",
                "Wrist Roll"
            };
            JLabel label = new JLabel(jointNames[i] + " (deg):");
            JSlider slider;
            // Limits are whole degrees per joint, and every slider starts at 0. Indices 3 and 5
            // match no earlier branch, so they fall through to the last one and get -180 to 180.
            if (i == 0) {
                slider = new JSlider(-170, 170, 0);
            } else if (i == 1) {
                slider = new JSlider(-90, 135, 0);
            } else if (i == 2) {
                slider = new JSlider(-135, 135, 0);
            } else if (i == 4) {
                slider = new JSlider(-120, 120, 0);
            } else {
                slider = new JSlider(-180, 180, 0);
            }

            slider.setMajorTickSpacing(90);
            slider.setMinorTickSpacing(15);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);

            // The loop variable i cannot be captured by the anonymous listener, so it is copied
            // into an effectively final local.
            final int jointIndex = i;
            slider.addChangeListener(new javax.swing.event.ChangeListener() {
                @Override
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    onSliderChanged(jointIndex);
                }
            });

            jointSliders[i] = slider;

            sliderPanel.add(label);
            sliderPanel.add(slider);
        }

        add(sliderPanel, BorderLayout.CENTER);

        // --- bottom: velocity + action buttons ---
        JPanel actionPanel = new JPanel(new GridLayout(2, 1, 5, 5));

        // velocity row
        JPanel velocityPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        JLabel velLabel = new JLabel("Movement Velocity:");
        // Ranges from 1 to 100 and starts at 25. The listener below sends the value to the
        // simulation as a double on every change, including each step of a drag.
        velocitySlider = new JSlider(1, 100, 25);
        velocitySlider.setMajorTickSpacing(20);
        velocitySlider.setMinorTickSpacing(5);
        velocitySlider.setPaintTicks(true);
        velocitySlider.setPaintLabels(true);
        velocityPanel.add(velLabel);
        velocityPanel.add(velocitySlider);

        velocitySlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                double v = velocitySlider.getValue();
                simulation.setMovementVelocity(v);
            }
        });

        // movement buttons row
        JPanel movePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        JButton moveToSelectionButton = new JButton("Move to Selection");
        moveToSelectionButton.addActionListener(e -> {
            simulation.moveToSelectionCenter();
        });

        movePanel.add(moveToSelectionButton);

        JButton followToolPathButton = new JButton("Follow Tool Path");

        followToolPathButton.addActionListener(e -> {
            simulation.followToolPath();
        });

        movePanel.add(followToolPathButton);

        actionPanel.add(velocityPanel);
        actionPanel.add(movePanel);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(actionPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton resetButton = new JButton("Reset");
        resetButton.addActionListener(e -> resetSliders());

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());

        buttonPanel.add(resetButton);
        buttonPanel.add(closeButton);

        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

        // pack must run before getSize below, because the placement uses the packed size.
        pack();

        // place roughly lower-left-ish
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        int x = 120;
        // Centers the dialog vertically at three quarters of the screen height. For example, a
        // 1080-pixel screen and a 600-pixel dialog give 810 - 300 = 510.
        int y = (int) (screen.height * 0.75) - (size.height / 2);
        setLocation(x, y);

        // Notify simulation when the dialog closes
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The window's X button fires windowClosing, and because this dialog keeps
                // JDialog's default close operation of hiding, windowClosed comes from dispose,
                // which the Close button calls; handling both events lets either path notify the
                // simulation.
                if (simulation != null) {
                    simulation.onControlDialogClosed();
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
                if (simulation != null) {
                    simulation.onControlDialogClosed();
                }
            }
        });
    }

    /**
     * Reads every slider, not only the changed one, and converts degrees to radians, so the
     * simulation always receives a complete six-angle pose. For example, 90 degrees becomes about
     * 1.5708 rad.
     */
    private void onSliderChanged(int changedJoint) {
        double[] anglesRad = new double[6];
        for (int i = 0; i < 6; i++) {
            int deg = jointSliders[i].getValue();
            anglesRad[i] = Math.toRadians(deg);
        }

        // send all angles to simulation (which updates robot pose)
        simulation.setJointAngles(anglesRad);
    }

    /**
     * Each setValue that actually changes a slider fires its listener, so a reset can push up to
     * six intermediate poses to the simulation, each with one more joint at zero.
     */
    private void resetSliders() {
        for (JSlider slider : jointSliders) {
            slider.setValue(0);
        }
    }

    /** Shows a camera image in the dialog. */
    public void updateCameraImage(BufferedImage image) {
        if (image == null) {
            cameraLabel.setIcon(null);
            return;
        }
        // scale to label size
        int w = cameraLabel.getWidth() > 0 ? cameraLabel.getWidth() : 300;
        int h = cameraLabel.getHeight() > 0 ? cameraLabel.getHeight() : 220;
        Image scaled = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        cameraLabel.setIcon(new ImageIcon(scaled));
    }

    /** Reads the current velocity from the dialog. */
    public int getMovementVelocity() {
        return velocitySlider.getValue();
    }

    /**
     * Update all six sliders from joint values (in radians).
     */
    public void setJointSlidersFromRadians(double[] anglesRad) {
        if (anglesRad == null) {
            return;
        }
        // Entries beyond six are ignored, and a shorter array leaves the remaining sliders as they
        // are.
        int n = Math.min(anglesRad.length, jointSliders.length);
        for (int i = 0; i < n; i++) {
            // Rounds to the nearest whole degree. setValue clamps the result to the slider's range
            // and fires the change listener when the value changes, which sends the angles back to
            // the simulation through onSliderChanged. For example, 3.0 rad is about 171.9 degrees,
            // rounds to 172, and the base rotation slider clamps it to 170.
            int deg = (int) Math.round(Math.toDegrees(anglesRad[i]));
            jointSliders[i].setValue(deg);   // gui ALWAYS in degrees
        }
    }

}
