/*
 * Builds the about screen as a vertical stack: a title row holding the application icon and a bold
 * label, a read-only HTML text pane showing the fixed about text, and a bottom spacer. When the
 * desktop supports it, links clicked in the text open in the system's default browser.
 */
package org.peltanex;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutPanel extends JPanel
{
	
    /**
     * The text pane parses this as HTML. Its single anchor is what produces the hyperlink events
     * handled in the constructor.
     */
    private static final String ABOUT = 
            "<html>"
           		+"<div style='font-family:Sans-serif'>"
            +"<p><b>PeltaNex</b> is a JAVA software developed by A. Martin (MD), Rennes, France. It provides scientifically validated quantification of fat and liver iron from gradient echo sequences."
            +"<p>So far, <b>PeltaNex</b> is not CE marked or FDA approved. So it is <u>not intended for diagnosis purpose</u>.</p>"
            +"<p>If you are connected to the Internet, you can automatically download and install new versions. Otherwise, you will need to regularly download an update file from the website <a href=\"http://www.liverscan.example\">www.liverscan.example</a>.</p>"
            +"<p>The internet connexion also allows you to automatically send your de-identified data to your on-line space in the web site. De-identification respects internation rules including date shifting. </p>"
            +"<p>By default, the internet access is selected but you can go to the 'Configuration' section to change  the preferences.</p>"           
            
            +"<p>All personal information such e-mails will be kept confidential and used only to help you.</p>"
            +"<p>This software is provided 'as is' without any express or implied warranty. In no event shall the author be liable for any damage arising from the use of this software.</p>"
            +"<p>You can always access this via the 'About' tab.<br /></p>"

            +"</html>";

   
    public AboutPanel()
    {

        // Y_AXIS stacks the children top to bottom in the order they are added: title row, text
        // pane, then spacer.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
		JPanel iconPane = new JPanel();
		iconPane.setLayout(new BoxLayout(iconPane, BoxLayout.LINE_AXIS));
		JLabel iconLabel = new JLabel(PeltaNex.getPeltaNexIcon());
		iconPane.add(iconLabel);
		JLabel titleLabel = new JLabel("  PeltaNex ");

		// deriveFont(20f) keeps the face and style of the shared bold font and changes only the
		// size, to 20 points.
		titleLabel.setFont(PeltaNex.BOLD_FONT.deriveFont(20f));

		iconPane.add(titleLabel);
		titlePanel.add(iconPane);
		add(titlePanel);
		
        setPreferredSize(new Dimension(800, 480));

        JEditorPane licenseTextPane = new JEditorPane();
        // The HTML kit must be set before setText, so that the string is parsed as markup instead
        // of shown as raw tags.
        licenseTextPane.setEditorKit(
        		  JEditorPane.createEditorKitForContentType("text/html"));
        
        // Swing's HTML kit fires hyperlink events only while the pane is not editable, so
        // clickable links depend on this line.
        licenseTextPane.setEditable(false);
        licenseTextPane.setFocusable(true);
        licenseTextPane.setText(ABOUT);
        licenseTextPane.setOpaque(false);
        licenseTextPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks act here; hover events (ENTERED and EXITED) fall through untouched.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    System.out.println(e.getURL());
                    // Without desktop support, a click only prints the URL and nothing opens.
                    if (Desktop.isDesktopSupported()) {
                        try {
                       	 // If the link is not a valid URI or cannot be opened, the handler prints
                       	 // a stack trace and the panel keeps working.
                       	 Desktop.getDesktop().browse(new URI(e.getURL().toString()));

                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } catch (URISyntaxException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });

        add(licenseTextPane);
        // Leaves a fixed 10-pixel gap below the text.
        add(Box.createRigidArea(new Dimension(0,10)));
        
    }

}
