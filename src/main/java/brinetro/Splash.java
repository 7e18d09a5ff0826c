/*
 * Shows an undecorated, non-modal splash dialog with a title image on top and a fixed-size panel
 * below. The panel paints a footer background and overlays the app version and the build date
 * using one image per character. The constructor loads every image through initIcons before it
 * builds the layout, packs and shows the dialog, so the icon fields are filled before the first
 * paint. A mouse click on either part closes the dialog. Full-size digit images draw the version,
 * while copies scaled to 5 by 10 pixels draw the date through drawDigits.
 */
package brinetro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class Splash extends JDialog {

    // Icon caches
    private final Map<Character, ImageIcon> digitIcons = new HashMap<>();
    /**
     * Has the same keys as digitIcons, with each image scaled to SMALL_W by SMALL_H.
     */
    private final Map<Character, ImageIcon> smallDigitIcons = new HashMap<>();
    private ImageIcon footerIcon;
    private ImageIcon versionVIcon; // special small 'V' left of version
    private ImageIcon titleIcon; // loaded via ClassLoader / titleImages path

    // Fixed footer layout constants
    private static final int PANEL_WIDTH = 900;
    private static final int PANEL_HEIGHT = 167;

    // Version numbers (v.x.x.x.x) placement
    private static final int VERSION_BASE_X = 711;
    /**
     * Pixel position inside the footer panel where the version text starts.
     */
    private static final int VERSION_BASE_Y = 95;
    private static final int VERSION_SPACING = 4;
    private static final int VERSION_V_Y_OFFSET = 9; // 'v' sits lower
    private static final int VERSION_DOT_EXTRA_X = 1; // dot shifted right
    private static final int VERSION_V_EXTRA_X = 6; // a bit more space after 'v'

    // Build date placement (YYYYMMDD)
    private static final int BUILD_BASE_X = 767;
    /**
     * Top-left pixel where the year group starts; each later digit moves right by its width plus
     * BUILD_SPACING.
     */
    private static final int BUILD_BASE_Y = 44;
    private static final int BUILD_SPACING = 4;
    private static final int BUILD_GROUP_SPACING = 8; // wider gap between YYYY MM DD groups

    // Dimensions (small digits)
    private static final int SMALL_W = 5;
    private static final int SMALL_H = 10;

    private class DrawingPanel extends JPanel {
        @Override
        public Dimension getPreferredSize() {
            // This fixed size is what pack uses for the lower part of the dialog, whatever size
            // the footer image has.
            return new Dimension(PANEL_WIDTH, PANEL_HEIGHT);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Painting on a copy keeps changes away from the Graphics that Swing passed in, and
            // the copy is released in finally even if drawing throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // Draw footer background
                if (footerIcon != null) {
                    g2.drawImage(footerIcon.getImage(), 0, 0, null);
                }

                // Version string (app)
                String version = BrineTro.getVersion();
                // A null version draws nothing after the 'v' image.
                if (version == null)
                    version = "";
                int vx = VERSION_BASE_X;
                int vy = VERSION_BASE_Y;
                if (versionVIcon != null) {
                    g2.drawImage(versionVIcon.getImage(), vx, vy + VERSION_V_Y_OFFSET, null);
                    // The version digits start after the width of 'v' plus the extra gap; without
                    // the 'v' image they start at VERSION_BASE_X.
                    vx += versionVIcon.getIconWidth() + VERSION_V_EXTRA_X;
                }
                for (int i = 0; i < version.length(); i++) {
                    char ch = version.charAt(i);
                    ImageIcon ic = digitIcons.get(ch);
                    if (ic == null && ch == '.') {
                        ic = digitIcons.get('.');
                    }
                    // Characters with no image, such as letters, are skipped and do not move the
                    // cursor.
                    if (ic != null) {
                        if (ch == '.') {
                            // dot uses its own image & baseline, shifted by a small extra offset
                            g2.drawImage(ic.getImage(), vx + VERSION_DOT_EXTRA_X, vy + 23, null);
                        } else {
                            g2.drawImage(ic.getImage(), vx, vy, null);
                        }
                        // Every drawn character, the dot included, advances by its own image width
                        // plus VERSION_SPACING; the dot's extra x shift is not added to the
                        // advance.
                        vx += ic.getIconWidth() + VERSION_SPACING;
                    }
                }

                // Build date string
                String bd = BrineTro.getBuildDate(); // e.g. 250927
                // Strings shorter than six characters draw no date, and characters after the sixth
                // are ignored.
                if (bd != null && bd.length() >= 6) {
                    // Map YYMMDD to display grouping 2025,09,27 (infer century 20xx)
                    String yyyy = "20" + bd.substring(0, 2);
                    String mm = bd.substring(2, 4);
                    String dd = bd.substring(4, 6);
                    int bx = BUILD_BASE_X;
                    int by = BUILD_BASE_Y;
                    // YYYY
                    bx = drawDigits(g2, yyyy, bx, by, BUILD_SPACING, true);
                    bx += BUILD_GROUP_SPACING; // add extra gap after year group
                    // MM
                    bx = drawDigits(g2, mm, bx, by, BUILD_SPACING, true);
                    bx += BUILD_GROUP_SPACING; // add extra gap after month group
                    // DD
                    drawDigits(g2, dd, bx, by, BUILD_SPACING, true);
                }
            } finally {
                g2.dispose();
            }
        }
    }

    private ImageIcon loadIcon(String path) {
        // Looks up the path on the classpath first so that it works from a packaged jar; otherwise
        // the same string is used as a file path relative to the working directory.
        URL url = Splash.class.getClassLoader().getResource(path);
        if (url != null) {
            return new ImageIcon(url);
        }
        return new ImageIcon(path); // fallback (in case executed unpacked & path still relative to project)
    }

    private ImageIcon scaled(ImageIcon src, int w, int h) {
        // getScaledInstance returns a new image, so the source icon stays full size in digitIcons.
        Image img = src.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH);
        return new ImageIcon(img);
    }

    private void initIcons() {
        footerIcon = loadIcon("brinetro/titleImages/footer.png");
        versionVIcon = loadIcon("brinetro/titleImages/v.png");
        titleIcon = loadIcon("brinetro/titleImages/titleImage3.jpg");
        // The keys are the ten digits and '.', and the dot's image file is dot.png.
        char[] chars = "0123456789.".toCharArray();
        for (char c : chars) {
            String file = (c == '.') ? "dot.png" : (c + ".png");
            ImageIcon icon = loadIcon("brinetro/titleImages/" + file);
            digitIcons.put(c, icon);
            smallDigitIcons.put(c, scaled(icon, SMALL_W, SMALL_H));
        }
    }

    /**
     * Draws each mapped character left to right at the same y. It returns the x just past the last
     * drawn character plus spacing, so callers can chain groups; null text returns x unchanged.
     */
    private int drawDigits(Graphics2D g2, String text, int x, int y, int spacing, boolean small) {
        if (text == null)
            return x;
        Map<Character, ImageIcon> map = small ? smallDigitIcons : digitIcons;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            ImageIcon ic = map.get(ch);
            if (ic == null && ch == '.') {
                ic = map.get('.');
            }
            if (ic != null) {
                g2.drawImage(ic.getImage(), x, y, null);
                x += ic.getIconWidth() + spacing;
            }
        }
        return x;
    }

    public Splash() {
        // With no owner frame and non-modal, the dialog does not block other windows while it is
        // shown.
        super((Frame) null, false);
        setUndecorated(true);
        ((JComponent) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.GRAY));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(Color.WHITE);

        // Icons must be loaded before titleIcon is given to the label below.
        initIcons();

        // Top title image
        JLabel topImageLabel = new JLabel(titleIcon);
        topImageLabel.setBorder(new EmptyBorder(0, 0, 0, 0));

        // Click to close
        MouseAdapter closer = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                close();
            }
        };
        topImageLabel.addMouseListener(closer);
        DrawingPanel bottomPanel = new DrawingPanel();
        bottomPanel.addMouseListener(closer);

        getContentPane().add(topImageLabel, BorderLayout.NORTH);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);

        // Size to fit preferred of top image + our drawing panel
        pack();
        // Passing null centers the dialog on the screen.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void close() {
        // Hides the dialog, then dispose releases its native window resources.
        setVisible(false);
        dispose();
    }

}
