/*
 * Defines a Swing panel subclass whose constructor adds nothing, so it shows an empty panel.
 */
package org.peltanex;

import javax.swing.JPanel;

public class BrowserModel extends JPanel {
	
	public BrowserModel()
	{
	
	}
	
}
