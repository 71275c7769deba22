/*
 * Shows a small window offering three installation folders, last, previous and older, each
 * labelled with the version read from that folder's my_config/Version.txt, and preselects the
 * entry containing the running version string. Choosing another entry asks for confirmation,
 * records the folder name in PeltaNex.switchTo, runs the closing tasks and exits. The constructor
 * fills the static frame, button and label arrays that setVersion later reads, so it must run
 * before any button fires.
 */
package org.peltanex;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class VersionSwitcher {

	static JRadioButton[] radioButton;
	static String[] versions;
	static JFrame switcherFrame;


	public VersionSwitcher() {
		switcherFrame = new JFrame("Version switcher");
		switcherFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.PAGE_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
	    mainPanel.setBackground(Color.black);
	    mainPanel.setForeground(Color.white);
	    // The order of this array fixes the mapping setVersion uses: index 0 is last, 1 is
	    // previous and 2 is older.
	    versions = new String[]{"the last version "+getVersion("last"),"the previous version "+getVersion("previous"),"the older version "+getVersion("older")};
	    radioButton = new JRadioButton[versions.length];
	    ButtonGroup group = new ButtonGroup();
	    
		for (int i=0;i<versions.length;i++) {			
			radioButton[i] = new JRadioButton(versions[i]);
		    radioButton[i].setBackground(Color.black);
		    radioButton[i].setForeground(Color.white);
			radioButton[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					setVersion(e);
				
				}
			});
			radioButton[i].setSelected(versions[i].contains("2018.08.14"));
			mainPanel.add(radioButton[i]);
		}
		switcherFrame.getContentPane().add(mainPanel);
		Toolkit.getDefaultToolkit().getScreenSize();
		switcherFrame.pack();
			switcherFrame.setLocation(PeltaNex.versionLabel.getBounds().x, PeltaNex.versionLabel.getBounds().y+20);
			// The explicit size replaces the packed one: with three entries the window is 320 by
			// 125 pixels, placed 20 pixels below the version label's y coordinate.
			switcherFrame.setSize(320,80+15*versions.length);
		switcherFrame.setVisible(true);
	}
	
	static String getVersion(String mode) {
		String version = "manual return only";
		// Builds DEFAULT_PATH/PeltaNex_<mode>_version/my_config/Version.txt. If that file is
		// missing or unreadable the placeholder text is kept, and the result is always wrapped in
		// parentheses; for example, a file holding abc plus a line break gives (abc).
		String versionPath = PeltaNex.DEFAULT_PATH+PeltaNex.FILE_SEPARATOR+"PeltaNex_"+mode+"_version"+PeltaNex.FILE_SEPARATOR+"my_config"+PeltaNex.FILE_SEPARATOR+"Version.txt"; 
		if((new File(versionPath)).exists()){
		    try {
				version = new String (Files.readAllBytes(Paths.get(versionPath))).trim().replaceAll("\r", "").replaceAll("\n", "");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "("+version+")";
	}
	
	static void setVersion(ActionEvent e) {
		switcherFrame.dispose();
		// If the event source matches no button, numVersion stays 0 and the last version is
		// assumed.
		int numVersion=0;
		for (int i=0; i < versions.length; i++) {
			if (e.getSource() == radioButton[i] ) {
				numVersion = i;
				}
		}
		if (versions[numVersion].contains("2018.08.14"))
		{
			JOptionPane.showMessageDialog(null, "It is not possible to switch to the current version.");
		} else {
			int reply = JOptionPane.showConfirmDialog(null, "Quit and launch "+versions[numVersion]+"?", "Switch version", JOptionPane.YES_NO_OPTION);
			if (reply == JOptionPane.YES_OPTION)
			{
				if (numVersion==0) {
					PeltaNex.switchTo = "last";}
				else if (numVersion==1) {
					PeltaNex.switchTo = "previous";}
				else if (numVersion==2) {
					PeltaNex.switchTo = "older";}	
				// Only on YES does the application close and switch; on NO it stays open.
				PeltaNex.updateComplement = "restart";
				switcherFrame.dispose();
				PeltaNex.noDeleteImportPath = true;
				PeltaNex.preClosingTasks();
				System.exit(0);
			}
		}
	}

}
