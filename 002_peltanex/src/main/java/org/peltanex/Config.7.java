package org.peltanex;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Config extends JPanel implements ActionListener, FocusListener {
    	
	/**
	 * Set on PeltaNex.listUserCB after setUserCBModel runs, once a user has been saved.
	 */
	static DefaultComboBoxModel userCBModel ;
	
	private static JTextField institutionField ;
	private static JTextField addressField  ;
	private static JTextField zipCodeField ;
	private static JTextField townField ;
	
    /**
     * Copied once when the class is initialised. Later changes to PeltaNex.traceMode are not seen
     * here.
     */
    static int traceMode = PeltaNex.traceMode ;

    /**
	 * Asks for the user's account data until the required fields are filled in
	 * or the dialog is cancelled.
	 * 
	 * @param i index of the user ; 0 is the main user, who also gives the institution data
	 * @return false when the dialog was cancelled, true otherwise
	 */

	public static boolean enterRadiologist(int i) {
		String alertLabel = "" ;
		JLabel alertText =  new JLabel("") ;
		try {
			// Runs when i is not yet an index of userEmails. Every read below indexes the user
			// arrays at i.
			if (PeltaNex.userEmails.length <= i ) {
				addEmptyUser () ;
			}
			int dialogBoxAnswer ;
			// Acceptance is decided only at the top of each pass, by length: e-mail of at least 10
			// characters and name of at least 2, plus country, institution and town of at least 2
			// when i is 0. The checks after the dialog only build the message shown on the next
			// pass. A user who already meets the rule is saved without any dialog.
			do {
				// required fields filled in : save and select the user
				if (!((PeltaNex.userEmails[i].length() < 10 ) | (PeltaNex.userNames[i].length() < 2 ) 
						| (( (i == 0) && ((PeltaNex.country.length() < 2 ) |  (PeltaNex.institution.length() < 2 ) | (PeltaNex.town.length() < 2 )  ) )))) {
					writeConfig() ;
					setUserCBModel() ;
					PeltaNex.listUserCB.setModel(userCBModel);
					// The main user is selected by index through PeltaNex. Other users are
					// selected by currentUserName in the list.
					if (i == 0) {
						PeltaNex.setSelectedUser(0, true) ;
						return true ;
					}
					// setModel has just replaced the combo box items, so the selection is made
					// only afterwards.
					PeltaNex.listUserCB.setSelectedItem(PeltaNex.currentUserName);
					return true ;
				}
				JPanel enterRadiologistPanel = new JPanel();

				// Nine rows hold the alert, two notes, e-mail, prefix, name, first name, degree
				// and department. The main user gets 5 more for institution, address, town, zip
				// code and country: 9 + 5 = 14.
				int gridRows = 9 ;
				if (i == 0 ) {
					gridRows = 14 ;
				}
				
				JPanel fieldsPanel = new JPanel(new GridLayout(gridRows,2,6, 1)) ;
				
				JPanel alertPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				// Empty on the first pass. Afterwards it holds the messages from the previous
				// pass, shown in red.
				if (!alertLabel.equalsIgnoreCase("")) {
					alertText = new JLabel(alertLabel) ;
					alertText.setForeground(Color.red) ;
					
				} else if (i == 0) {										
					alertText = new JLabel("Please, enter the main user.") ;
				} else {
					alertText = new JLabel("Please, enter a new user.") ;
				}
				alertPanel.add(alertText) ;
				fieldsPanel.add(alertPanel) ;

				JPanel panelComment1 = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelComment1 = new JLabel("<html><i><font size='2'>Use preferably a valid " + "institution e-mail address which will be needed <br>" +
						"in the future to get a code for updating and acces to your " + "on-line data.</i></font></html>") ;
				panelComment1.add(labelComment1) ;
				fieldsPanel.add(panelComment1) ;
				JPanel panelComment2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelComment2 = new JLabel("<html><i><font size='2'>Your email will be used only for security message.</i></font></html>") ;
				panelComment2.add(labelComment2) ;
				fieldsPanel.add(panelComment2) ;

				JPanel panelUserEmail = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelUserEmail = new JLabel("User e-mail: ", SwingConstants.TRAILING) ;
				labelUserEmail.setPreferredSize(new Dimension(110,15)) ;
				labelUserEmail.setMaximumSize(new Dimension(110,15)) ;
				JTextField emailUserField = new JTextField(PeltaNex.userEmails[i], 20) ;
				panelUserEmail.add(labelUserEmail) ;
				labelUserEmail.setForeground(Color.red) ;
				labelUserEmail.setLabelFor(emailUserField) ;
				panelUserEmail.add(emailUserField) ;
				fieldsPanel.add(panelUserEmail) ;
				
				
				if (i == -1) {
					JPanel panelUserCode = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelUserCode = new JLabel("User license code: ", SwingConstants.TRAILING) ;
					labelUserCode.setPreferredSize(new Dimension(110,15)) ;
					labelUserCode.setMaximumSize(new Dimension(110,15)) ;
					labelUserCode.setForeground(Color.red) ;
					JTextField userCodeField = new JTextField(PeltaNex.userCodes[i], 20) ;
					panelUserCode.add(labelUserCode) ;
					labelUserCode.setLabelFor(userCodeField) ;
					panelUserCode.add(userCodeField) ;
					fieldsPanel.add(panelUserCode) ;				
				} 
									
				JPanel panelPrefix = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelPrefix = new JLabel("Prefix: ", SwingConstants.TRAILING) ;
				labelPrefix.setPreferredSize(new Dimension(110,15)) ;
				labelPrefix.setMaximumSize(new Dimension(110,15)) ;
				panelPrefix.add(labelPrefix) ;
				JComboBox prefixField = new JComboBox(PeltaNex.itemsPrefix)  ;
				prefixField.setSelectedItem(PeltaNex.userPrefixes[i]) ;
				labelPrefix.setLabelFor(prefixField) ;
				panelPrefix.add(prefixField) ;
				JLabel labelSpacing = new JLabel("            ", SwingConstants.TRAILING)  ;
				panelPrefix.add(labelSpacing) ;
				fieldsPanel.add(panelPrefix) ;

				JPanel panelName = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelName = new JLabel("Name: ", SwingConstants.TRAILING) ;
				labelName.setPreferredSize(new Dimension(110,15)) ;
				labelName.setMaximumSize(new Dimension(110,15)) ;
				panelName.add(labelName) ;
				labelName.setForeground(Color.red) ;
				JTextField nameField = new JTextField(PeltaNex.userNames[i], 15) ;
				labelName.setLabelFor(nameField) ;
				panelName.add(nameField) ;
				fieldsPanel.add(panelName) ;

				JPanel panelFName = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelFName = new JLabel("Firstname: ", SwingConstants.TRAILING) ;
				labelFName.setPreferredSize(new Dimension(110,15)) ;
				labelFName.setMaximumSize(new Dimension(110,15)) ;
				panelFName.add(labelFName) ;
				JTextField firstnameField = new JTextField(PeltaNex.userFirstnames[i], 15) ;
				labelFName.setLabelFor(firstnameField) ;
				panelFName.add(firstnameField) ;
				fieldsPanel.add(panelFName) ;

				JPanel panelDegree = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelDegree = new JLabel("Suffix or degree: ", SwingConstants.TRAILING) ;
				labelDegree.setPreferredSize(new Dimension(110,15)) ;
				labelDegree.setMaximumSize(new Dimension(110,15)) ;
				panelDegree.add(labelDegree) ;
				JComboBox degreeField = new JComboBox(PeltaNex.itemsSuffix) ;
				degreeField.setSelectedItem(PeltaNex.userSuffixes[i]) ;
				labelDegree.setLabelFor(degreeField) ;
				panelDegree.add(degreeField) ;
				fieldsPanel.add(panelDegree) ;

				JPanel panelDepartment = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelDepartment = new JLabel("Department: ", SwingConstants.TRAILING) ;
				labelDepartment.setPreferredSize(new Dimension(110,15)) ;
				labelDepartment.setMaximumSize(new Dimension(110,15)) ;
				panelDepartment.add(labelDepartment) ;
				JTextField departmentField = new JTextField(PeltaNex.userDepartments[i], 15) ;
				labelDepartment.setLabelFor(departmentField) ;
				panelDepartment.add(departmentField) ;
				fieldsPanel.add(panelDepartment) ;	
				
				
				
				JTextField zipCodeField = new JTextField(PeltaNex.zipCode, 20) ;
				JComboBox countryField  = new JComboBox(PeltaNex.countries)  ;
				
				if (i == 0) {
					JPanel panelInstitution = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelInstitution = new JLabel("Institution: ", SwingConstants.TRAILING) ;
					labelInstitution.setPreferredSize(new Dimension(110,15)) ;
					labelInstitution.setMaximumSize(new Dimension(110,15)) ;
					labelInstitution.setForeground(Color.red) ;
					panelInstitution.add(labelInstitution) ;
					// Institution, address and town use the shared static fields, so their text
					// carries over between passes. Zip code and country are rebuilt from
					// PeltaNex's values on each pass.
					labelInstitution.setLabelFor(institutionField) ;
					panelInstitution.add(institutionField ) ;
					fieldsPanel.add(panelInstitution) ;
                      
					JPanel panelAddress = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelAddress = new JLabel("Address: ", SwingConstants.TRAILING) ;
					labelAddress.setPreferredSize(new Dimension(110,15)) ;
					labelAddress.setMaximumSize(new Dimension(110,15)) ;
					panelAddress.add(labelAddress) ;
					labelAddress.setLabelFor(addressField) ;
					panelAddress.add(addressField ) ;
					fieldsPanel.add(panelAddress) ;

					JPanel panelTown = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelTown = new JLabel("Town: ", SwingConstants.TRAILING) ;
					labelTown.setPreferredSize(new Dimension(110,15)) ;
					labelTown.setMaximumSize(new Dimension(110,15)) ;
					labelTown.setForeground(Color.red) ;
					panelTown.add(labelTown) ;
					labelTown.setLabelFor(townField) ;
					panelTown.add(townField ) ;
					fieldsPanel.add(panelTown) ;

					JPanel panelZipCode = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelZipCode = new JLabel("Zip code: ", SwingConstants.TRAILING) ;
					labelZipCode.setPreferredSize(new Dimension(110,15)) ;
					labelZipCode.setMaximumSize(new Dimension(110,15)) ;
					panelZipCode.add(labelZipCode) ;
					labelZipCode.setLabelFor(zipCodeField) ;
					panelZipCode.add(zipCodeField ) ;
					fieldsPanel.add(panelZipCode) ;
					
					JPanel panelCountry = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelCountry = new JLabel("Country: ", SwingConstants.TRAILING) ;
					labelCountry.setPreferredSize(new Dimension(110,15)) ;
					labelCountry.setMaximumSize(new Dimension(110,15)) ;
					labelCountry.setForeground(Color.red) ;
					panelCountry.add(labelCountry) ;
					countryField.setPreferredSize(new Dimension(220,20)) ;
					countryField.setMaximumSize(new Dimension(220,20)) ;
					countryField.setSelectedItem(PeltaNex.country) ;
					labelCountry.setLabelFor(countryField ) ;
					panelCountry.add(countryField ) ;
					fieldsPanel.add(panelCountry) ;
				} 
				enterRadiologistPanel.add(fieldsPanel) ;
				String windowTitle = "" ;
				if (i == 0 ) {
					windowTitle = "License owner and user account in the web site" ;
				} else {
					windowTitle = "User account in the web site" ;
				}
				
				// Closing the window returns CLOSED_OPTION, not CANCEL_OPTION, so only the Cancel
				// button ends the loop. Closing the window only shows the dialog again.
				dialogBoxAnswer = JOptionPane.showConfirmDialog(null,
						enterRadiologistPanel, windowTitle, JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, PeltaNex.getPeltaNexIcon()) ;
				// Values are copied back only on OK. Any other answer keeps the stored values but
				// still recomputes the message below.
				if (dialogBoxAnswer == JOptionPane.OK_OPTION) {
					PeltaNex.userEmails[i] = emailUserField.getText().trim() ;
					PeltaNex.userNames[i] = nameField.getText().trim() ;
					PeltaNex.userFirstnames[i] = firstnameField.getText().trim() ;
					PeltaNex.userPrefixes[i] = (String)prefixField.getSelectedItem() ;
					PeltaNex.userSuffixes[i] = (String)degreeField.getSelectedItem() ;
					PeltaNex.userDepartments[i] = departmentField.getText().trim() ;
					if (i == 0) {
						PeltaNex.institution = institutionField.getText().trim() ;
						PeltaNex.address= addressField.getText().trim() ;
						PeltaNex.town = townField.getText().trim()  ;
						PeltaNex.zipCode = zipCodeField.getText().trim()  ;
						PeltaNex.country = (String)countryField.getSelectedItem() ;
						// Defaults to 0, so a country not found in countries takes
						// countriesCode[0]. With case-insensitive duplicates, the last match wins.
						// countries and countriesCode are read as parallel arrays.
						int l=0 ;
						for (int k=0; k<PeltaNex.countries.length; k++) {
							if (PeltaNex.countries[k].equalsIgnoreCase(PeltaNex.country)) {
								l = k ;
							}
						} 
						PeltaNex.countryCode = PeltaNex.countriesCode[l] ;
					}
				}
				alertLabel = "" ;
				if (PeltaNex.userEmails[i].length()<10) {
					alertLabel = "Wrong e-mail. ";
				} else  if (PeltaNex.userEmails[i].indexOf("@") <0) {
					alertLabel = "Wrong e-mail. ";
				} else  if (PeltaNex.userEmails[i].lastIndexOf(".") < (PeltaNex.userEmails[i].length()-5)) {
					alertLabel = "Wrong e-mail. ";
				}
				if (PeltaNex.userNames[i].length()<2) {
					alertLabel = alertLabel + "A user name is needed. ";
				}
				if (PeltaNex.userFirstnames[i].length()<2) {
					alertLabel = alertLabel + "Firstname is missing. ";
				}
				if (PeltaNex.userDepartments[i].length()<-1) {
					alertLabel = alertLabel + "Department field is empty. ";
				}
				if (PeltaNex.institution.length() < 2) {
					alertLabel = alertLabel + "Precise your institution. ";
				}
				if (PeltaNex.town.length() < 2) {
					alertLabel = alertLabel + "Town is missing. ";
				}
				
				// Index 0 of the country list counts as no country chosen. countryField is created
				// outside the i == 0 block so this line can read it on every pass.
				if ((PeltaNex.country.length() < 2) | (countryField.getSelectedIndex() == 0)) {
					alertLabel = alertLabel + "Enter the country. ";
				}
			} while (dialogBoxAnswer != JOptionPane.CANCEL_OPTION) ;
			// Reached only when Cancel ends the loop.
			return false ;  
		} catch (Exception e) {
			// The exception is printed only when traceMode is above 1, otherwise it is dropped.
			if (traceMode >1) {
				System.out.println(e.getMessage()) ;
			}
		}
		// Reached only after an exception, which is returned as true, the same as a save.
		return true;
	}
}
