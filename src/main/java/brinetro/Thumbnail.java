package brinetro;

import buoy.widget.BMenuItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class Thumbnail {
	
	private ADSWindow window;
	
	public Thumbnail(ADSWindow window) {
		this.window = window;
	}
	
	// Capture a screenshot of the current scene
	public void capture() {
		try {
			// Capture a screenshot of the current scene
			BufferedImage image = (BufferedImage) captureScreenshot(window.getComponent()) ;
			
			// Capture the screenshot of the viewer canvas
			ViewerCanvas vc = window.getView();
			// When the view is a SceneViewer, its canvas image replaces the whole-frame capture
			// taken above. For any other view, the frame image is kept.
			if(vc != null) {
				if(vc instanceof SceneViewer) {			
					SceneViewer sv = (SceneViewer) vc;
					Component vcComponent = vc.getComponent();
					image = getImageFromComponent(vcComponent); 
				}
			}
			
			if(image == null) {
				return;
			}
			
			// Get the folder of the scene and create a subfolder title thumbnail
			Scene scene = window.getScene();
			String fileName = scene.getName();
			// Cuts at the first ".ads", so "part.ads" gives "part". A name without ".ads" is used
			// whole.
			int extensionPos = fileName.indexOf(".ads");
			if(extensionPos != -1) {
				fileName = fileName.substring(0, extensionPos);
			}
			String dir = scene.getDirectory() + System.getProperty("file.separator") + fileName; 
			File dirFile = new File(dir);
			if(! dirFile.exists()) {
				dirFile.mkdir();
			}
			// mkdir creates only one level, so the <name> folder above must exist first. Its
			// return value is ignored; if creation fails, ImageIO.write throws and the catch below
			// swallows it.
			dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "thumbnail"; 
			dirFile = new File(dir);
			if(! dirFile.exists()) {
				dirFile.mkdir();
			}
			
			// Store the thumbnail in the thumbnail folder
			ImageIO.write(image, "png", new  File(dir+ System.getProperty("file.separator") + "thumbnail.png"));

		}
		catch(Exception e) {
			// Zero-sized components end up here: BufferedImage rejects a width or height of 0, and
			// getImageFromComponent throws. In that case no thumbnail is written.
			e.printStackTrace();
		}
	}

	// Captures an image of a component
	
	public BufferedImage getImageFromComponent(Component component) {
		
		// Get the component dimension, width and height
		int width = component.getWidth();
        int height = component.getHeight();
        
        if (width > 0 && height > 0) {
        	
        	// Create a new board image in ARGB format
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            
            // Capture the component image
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            component.paintAll(g2d);
            g2d.dispose();
            return image;
        }
        else {
            throw new IllegalArgumentException("Component size must be greater than 0.");
        }

	}
	
	/**
	 * Renders the frame's content pane off screen rather than grabbing screen pixels. A zero-sized
	 * content pane makes the BufferedImage constructor throw.
	 */
	public static BufferedImage captureScreenshot(JFrame frame) {

	    Container content = frame.getContentPane();

	    BufferedImage image = new BufferedImage(
	        content.getWidth(),
	        content.getHeight(),
	        BufferedImage.TYPE_INT_ARGB
	    );

	    Graphics2D g2d = image.createGraphics();
	    content.paintAll(g2d);
	    g2d.dispose();

	    return image;
	}

	public ImageIcon getThumbnail(String adsFile) {
		// Get the thumbnail image for the ads file
		String thumbnailPath = adsFile;
		// Mirrors capture(): "/x/part.ads" becomes "/x/part/thumbnail/thumbnail.png".
		if(thumbnailPath.indexOf(".ads") != -1) {
			thumbnailPath = thumbnailPath.substring(0, thumbnailPath.indexOf(".ads"));
		}
		thumbnailPath = thumbnailPath + System.getProperty("file.separator") + "thumbnail" + System.getProperty("file.separator") + "thumbnail.png";
		ImageIcon icon = null;
		//creer une nouvelle image
		try {	
			//create the ImageICON object
			icon = new ImageIcon(thumbnailPath);
			// A missing or unreadable file gives a broken image; there is then no thumbnail to show.
			if (icon.getImageLoadStatus() != java.awt.MediaTracker.COMPLETE)
				return null;
			Image image = icon.getImage();
			// Resize the image to a width of 400
			int newWidth = 400;
            int originalWidth = image.getWidth(null);
            int originalHeight = image.getHeight(null);
            // Keeps the aspect ratio: an 800x600 image becomes 400x300. If this line throws, icon
            // still holds the unscaled image, and that is what gets returned.
            int newHeight = originalHeight * newWidth / originalWidth;
            //rescale the image
            Image scaledImage = image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
            icon = new ImageIcon(scaledImage);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return icon;
		
	}

	// Mini sûreté pour le HTML (évite qu’un nom de fichier casse le markup)
	private static String esc(String s) {
	    if (s == null) return "";
	    // "&" must be replaced first. Otherwise the "&" inside "&lt;" and "&gt;" would be escaped
	    // again into "&amp;lt;".
	    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void addHoverPopupListener(JButton jButton, String filePath) {
	    // One popup window per button, reused on every hover. Its content is cleared and rebuilt
	    // each time.
	    JWindow thumbnailWindow = new JWindow(this.window.getComponent());
	    ADSWindow self = this.window; // nécessaire pour être utilisé dans le lambda

	    jButton.addMouseListener(new MouseAdapter() {

	        @Override
	        public void mouseEntered(MouseEvent e) {
	            // Créer et afficher la fenêtre dans l'EDT
	            Runnable task = () -> {
	                Thumbnail thumbnail = new Thumbnail(self);
	                ImageIcon thumbnailIcon = thumbnail.getThumbnail(filePath);
	                if (thumbnailIcon == null) return;

	                // --- construire les lignes d’info (chemin + date) ---
	                String dirText = "Dir: \u00e2\u20ac\u201d";   // placeholders
	                String dateText = "Saved: \u00e2\u20ac\u201d";
	                try {
	                    File f = new File(filePath).getAbsoluteFile();
	                    String parent = f.getParent();
	                    if (parent != null && !parent.isEmpty()) {
	                        dirText = "Dir: " + parent;
	                    }
	                    // lastModified returns 0 when the time is unknown. Only positive values
	                    // are formatted, in local time to the minute.
	                    long lm = f.lastModified(); // 0 si inconnu/erreur
	                    if (lm > 0) {
	                        ZonedDateTime zdt = Instant.ofEpochMilli(lm).atZone(ZoneId.systemDefault());
	                        String formatted = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(zdt);
	                        dateText = "Saved: " + formatted;
	                    }
	                } catch (Exception ignore) {}

	                // --- conteneur image ---
	                JLabel imageLabel = new JLabel(thumbnailIcon);
	                int imgW = thumbnailIcon.getIconWidth();   // la largeur de l’image

	                // --- métadonnées avec wrapping sur la largeur de l’image ---
	                JPanel infoPanel = new JPanel();
	                infoPanel.setLayout(new javax.swing.BoxLayout(infoPanel, javax.swing.BoxLayout.Y_AXIS));
	                infoPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 6));

	                // On utilise du HTML pour “wrapper” sur la largeur de la vignette
	                // width:(imgW - 12)px fixe la largeur, le texte revient à la ligne automatiquement
	                JLabel dateLabel = new JLabel("<html><div style='width:" + (imgW - 12) + "px;'>" + esc(dateText) + "</div></html>");
	                JLabel dirLabel  = new JLabel("<html><div style='width:" + (imgW - 12) + "px;'>" + esc(dirText)  + "</div></html>");

	                // Un peu plus petit
	                Font base = dateLabel.getFont();
	                dateLabel.setFont(base.deriveFont(base.getSize2D() - 1f));
	                dirLabel.setFont(base.deriveFont(base.getSize2D() - 1f));

	                // Empêche d’être beaucoup plus large que l’image
	                dateLabel.setMaximumSize(new Dimension(imgW, Integer.MAX_VALUE));
	                dirLabel.setMaximumSize(new Dimension(imgW, Integer.MAX_VALUE));
	                infoPanel.setMaximumSize(new Dimension(imgW, Integer.MAX_VALUE));

	                infoPanel.add(dateLabel);
	                infoPanel.add(dirLabel);

	                // --- panneau principal ---
	                JPanel holder = new JPanel(new BorderLayout());
	                holder.add(imageLabel, BorderLayout.CENTER);
	                holder.add(infoPanel, BorderLayout.SOUTH);
	                holder.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0, 80)));
	                // Forces the popup width to the image width and keeps whatever height the
	                // layout computes.
	                holder.setPreferredSize(new Dimension(imgW, holder.getPreferredSize().height));

	                // === close on click wherever the mouse is pressed in the popup ===
	                MouseAdapter hideOnClick = new MouseAdapter() {
	                    @Override public void mousePressed(MouseEvent e) {
	                        thumbnailWindow.setVisible(false);
	                    }
	                };
	                // on branche sur le wrapper ET sur chaque composant interne
	                thumbnailWindow.addMouseListener(hideOnClick);
	                holder.addMouseListener(hideOnClick);
	                imageLabel.addMouseListener(hideOnClick);
	                infoPanel.addMouseListener(hideOnClick);
	                dateLabel.addMouseListener(hideOnClick);
	                dirLabel.addMouseListener(hideOnClick);
	                // === end close on click ===

	                Container content = thumbnailWindow.getContentPane();
	                // Without removeAll, each hover would add another holder to the reused window.
	                content.removeAll();
	                content.add(holder);
	                thumbnailWindow.pack();

	                // position : juste à droite du bouton, un peu plus bas
	                Point p;
	                // getLocationOnScreen throws when the button is not showing. The popup then
	                // falls back to the screen origin.
	                try {
	                    // NOTE: getLocationOnScreen() suppose un bouton visible
	                    p = jButton.getLocationOnScreen();
	                } catch (IllegalComponentStateException ex) {
	                    // si jamais le bouton n'est pas encore "displayable", on positionne au (0,0)
	                    p = new Point(0, 0);
	                }
	                // Places the popup 10 px right of the button and 50 px below its top.
	                thumbnailWindow.setLocation(p.x + jButton.getWidth() + 10, p.y + 50);

	                thumbnailWindow.setAlwaysOnTop(true);
	                thumbnailWindow.revalidate();
	                thumbnailWindow.repaint();
	                thumbnailWindow.setVisible(true);
	            };

	            // Runs at once when already on the event thread; otherwise the UI work is queued
	            // there.
	            if (SwingUtilities.isEventDispatchThread()) task.run();
	            else SwingUtilities.invokeLater(task);
	        }

	        @Override
	        public void mouseExited(MouseEvent e) {
	            thumbnailWindow.setVisible(false);
	        }
	    });

	    // fermer si le bouton devient non-affichable (scroll/hide)
	    jButton.addHierarchyListener(ev -> {
	        // Hides the popup when the button stops being displayable, so it does not linger after
	        // its button leaves the screen.
	        if ((ev.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 && !jButton.isDisplayable()) {
	            thumbnailWindow.setVisible(false);
	        }
	    });
	}

	public void addHoverPopupListener(BMenuItem menuItem) {
	    // Same popup as the button variant, but here the info text is plain, not HTML-escaped, and
	    // has no width limit.
	    JWindow thumbnailWindow = new JWindow(this.window.getComponent());
	    ADSWindow self = this.window; // importantissime per lambda/classi anonime
	    JMenuItem jMenuItem = menuItem.getComponent();
	    jMenuItem.addMouseListener(new MouseAdapter() {

	        @Override
	        public void mouseEntered(MouseEvent e) {
	            // S'assicura l'esecuzione sull'EDT, visto che tocchiamo UI
	            SwingUtilities.invokeLater(() -> {
	                Thumbnail thumbnail = new Thumbnail(self);
	                ImageIcon thumbnailIcon = thumbnail.getThumbnail(menuItem.getFileName());

	                if (thumbnailIcon == null) {
	                    return;
	                }
	                //infos about the file
	                String filePath = menuItem.getFileName();

	                String dirText = "Dir: ";      // texte sûr en ASCII
	                String dateText = "Saved: ";
	                try {
	                    File f = new File(filePath).getAbsoluteFile();
	                    if (f.getParent() != null) {
	                        dirText = "Dir: " + f.getParent();
	                    }
	                    long lm = f.lastModified(); // 0 si indisponible
	                    if (lm > 0) {
	                        ZonedDateTime zdt = Instant.ofEpochMilli(lm).atZone(ZoneId.systemDefault());
	                        String formatted = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(zdt);
	                        dateText = "Saved: " + formatted;
	                    }
	                } catch (Exception ignored) {}

	                // Build the popup programmatically
	                JLabel imageLabel = new JLabel(thumbnailIcon);
	                JPanel infoPanel = new JPanel();
	                infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
	                infoPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

	                JLabel dateLabel = new JLabel(dateText);
	                JLabel dirLabel  = new JLabel(dirText);
	                Font base = dateLabel.getFont();
	                dateLabel.setFont(base.deriveFont(base.getSize2D() - 1f));
	                dirLabel.setFont(base.deriveFont(base.getSize2D() - 1f));

	                infoPanel.add(dateLabel);
	                infoPanel.add(dirLabel);
	                
	                JPanel holder = new JPanel(new BorderLayout());
	                holder.add(imageLabel, BorderLayout.CENTER);
	                holder.add(infoPanel, BorderLayout.SOUTH); // <-- ajoute la “toolbox”
	                holder.setBorder(BorderFactory.createLineBorder(new Color(0,0,0,80)));
	                
	                // === close on click wherever the mouse is pressed in the popup ===
	                MouseAdapter hideOnClick = new MouseAdapter() {
	                    @Override public void mousePressed(MouseEvent e) {
	                        thumbnailWindow.setVisible(false);
	                    }
	                };
	                // on branche sur le wrapper ET sur chaque composant interne
	                thumbnailWindow.addMouseListener(hideOnClick);
	                holder.addMouseListener(hideOnClick);
	                imageLabel.addMouseListener(hideOnClick);

	                infoPanel.addMouseListener(hideOnClick);
	                dateLabel.addMouseListener(hideOnClick);
	                dirLabel.addMouseListener(hideOnClick);

	             // === end close on click ===

	                Container content = thumbnailWindow.getContentPane();
	                // Clears the previous hover's content before adding the new holder.
	                content.removeAll();
	                content.add(holder);
	                thumbnailWindow.pack();

	                // Position: juste à droite de l'item
	                Point p;
	                try {
	                    p = jMenuItem.getLocationOnScreen();
	                } catch (java.awt.IllegalComponentStateException ex) {
	                    p = new Point(0, 0);
	                }
	                // Aligned with the top of the menu item, 10 px to its right.
	                thumbnailWindow.setLocation(p.x + jMenuItem.getWidth() + 10, p.y);

	                thumbnailWindow.setAlwaysOnTop(true);
	                thumbnailWindow.revalidate();
	                thumbnailWindow.repaint();
	                thumbnailWindow.setVisible(true);
	            });
	        }

	        @Override
	        public void mouseExited(MouseEvent e) {
	            thumbnailWindow.setVisible(false);
	        }
	    });
	}
	

}
