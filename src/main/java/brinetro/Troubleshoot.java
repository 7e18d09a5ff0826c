/*
 * A modal, borderless dialog asks the user whether to send a diagnostic report, and its
 * constructor does not return until the dialog is closed. Close records choice 1 and disposes the
 * dialog. Send records choice 0, disposes the dialog, then starts a background thread running
 * uploadData. That method builds a text report from the OS name, locale, account email, settings
 * access and settings path, URL-encodes it and POSTs it. A success message appears only for HTTP
 * 200.
 */
package brinetro;

import brinetro.ui.Translate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Troubleshoot extends JDialog{
    boolean progressCycle = true;
    
    /**
     * close() clears this, so other code can poll it to learn that the dialog has gone away.
     */
    public boolean running = true; 
    public int result = 0;
    /**
     * The point inside the dialog where the current drag began; both stay -1 until the first
     * press.
     */
    private int mouseX = -1;
    private int mouseY = -1;
    private boolean isDragg = false;
    /**
     * Set to 1 by Close and 0 by Send; it stays -1 if neither button was used.
     */
    private int choice = -1;
    
    private JDialog dialog = this;
    
    /**
     * Passed to Account when uploadData builds the report.
     */
    private ADSWindow window = null;
    
    public Troubleshoot(ADSWindow window) {
        // The dialog must be modal before setVisible(true) at the end, so that this constructor
        // blocks until close() hides it.
        dialog.setModal(true);
        
        this.window = window;
        
        int width = 602;
        int height = 260;
        
        dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        
        // Centers the dialog in the usable screen area; with 1920x1040 bounds it lands at x = 960
        // - 301 = 659 and y = 520 - 130 = 390.
        Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension windowDim = new Dimension(width, height);
        dialog.setBounds(new Rectangle((screenBounds.width / 2)-(windowDim.width / 2), (screenBounds.height / 2)-(windowDim.height / 2), windowDim.width, windowDim.height));
        dialog.setPreferredSize(new Dimension(width, height));
        
        // With no title bar, the mouse listeners below are the only way to move the dialog.
        dialog.setUndecorated(true);
        
        dialog.setLayout(null);

        dialog.getContentPane().setBackground(Color.WHITE);

        dialog.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            }
            public void mousePressed(MouseEvent e){
                mouseX=e.getX();
                mouseY=e.getY();
                isDragg = true;
            }
            public void mouseReleased(MouseEvent e) {
                isDragg = false;
            }
        });
        dialog.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if(isDragg){
                    // Event coordinates are relative to the dialog, which moves with the pointer,
                    // so this is how far the pointer moved from the grab point; a press at
                    // (100,20) and a drag event at (110,25) shift the dialog by (10,5).
                    int xDiff = e.getX() - mouseX;
                    int yDiff = e.getY() - mouseY;
                    if(xDiff == 0 && yDiff == 0) return;
                    setLocation(xDiff + getLocation().x, yDiff + getLocation().y);
                }
            }
        });
        
        int buttonX = 0;
        int buttonY = 0;

        buttonY = 40;
        JLabel label2 = new JLabel("Troubleshoot");
        Font labelFont = label2.getFont();
        label2.setFont(new Font(labelFont.getName(), Font.PLAIN, 20));
        label2.setBounds(50, buttonY, 400, 30);
        dialog.add(label2);

        buttonY += 70;
        JLabel typeLabel = new JLabel("Share data with Example Vendor Co. for troubleshooting purposes.");
        labelFont = typeLabel.getFont();
        typeLabel.setFont(new Font(labelFont.getName(), Font.PLAIN, 12));
        typeLabel.setBounds(50, buttonY, 400, 30);
        dialog.add(typeLabel);
        
        buttonY += 50;

        buttonY += 50;

        buttonY += 50;
        
        buttonX = 50;

        // Places the buttons 60 px above the bottom edge; at 40 px tall they leave a 20 px margin.
        buttonY = height - 60;

        buttonX += 175;
        JButton closeButton = new JButton("Close");
        closeButton.setBounds(buttonX, buttonY, 160, 40);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                choice = 1;
                close();
            }
        });
        
        dialog.add(closeButton);
        
        buttonX += 160+25;
        JButton sendButton = new JButton("Send");
        sendButton.setBounds(buttonX, buttonY, 160, 40);
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                choice = 0;
                // Hides the dialog first. The upload then runs on a background thread so the
                // event dispatch thread stays responsive while the server answers.
                close();
                new Thread(() -> uploadData()).start();
            }
        });
        
        dialog.add(sendButton);
                
        // Pressing Enter triggers Send.
        dialog.getRootPane().setDefaultButton(sendButton);

        ((JPanel)getContentPane()).setBorder(BorderFactory.createLineBorder(Color.GRAY));
        
        dialog.setAlwaysOnTop(true);

        // With a null layout, pack sizes the dialog from the preferred size, which is 602x260.
        dialog.pack();
        
        dialog.setVisible(true);
    }
    /**
     * Hiding the modal dialog lets its blocked setVisible(true) call return; dispose then releases
     * its native resources.
     */
    public void close(){   
        running = false;
        setVisible(false);
        dispose();   
    }
    
    /**
     * Runs on the worker thread started by Send. Every exception is only printed, and any status
     * other than 200 is only logged, so in those cases the user gets no message.
     */
    public void uploadData(){
        try{
            String troubleshootContent = "";
            troubleshootContent += "OS: " + System.getProperty("os.name") + "\n";
            troubleshootContent += "Locale: " + Translate.getLocale() + "\n";
            Account account = new Account(window);
            troubleshootContent += "Email: " + account.getEmail() + "\n";
            troubleshootContent += "Settings folder access: " + account.settingFileAccess() + "\n";
            troubleshootContent += "Settings path: " + Settings.getSettingsPath() + "\n";
            
            System.out.println("Data: " + troubleshootContent);

            // Form encoding turns spaces into '+' and newlines into %0A, so the whole report is
            // sent as one ASCII token.
            String encoded = "" + URLEncoder.encode(troubleshootContent, StandardCharsets.UTF_8);
            // The ads.troubleshoot.url system property overrides the default endpoint.
            URL url = new URL(System.getProperty("ads.troubleshoot.url", "https://support-host.example/troubleshoot.php"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream os = conn.getOutputStream()) {
                // The encoded text is plain ASCII, so the platform default charset yields the same
                // bytes.
                os.write(encoded.getBytes());
                os.flush();
            }

            // This call completes the request and reads the HTTP status line.
            int responseCode = conn.getResponseCode();
            System.out.println("Response Code: " + responseCode);

            if(responseCode == 200){
                ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
                // Swing components must be touched on the event dispatch thread, so the message
                // dialog is queued there instead of being shown from this worker thread.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Data Send.", "Success", JOptionPane.INFORMATION_MESSAGE, iconImage));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
