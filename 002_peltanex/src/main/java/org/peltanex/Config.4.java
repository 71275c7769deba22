package org.peltanex;

import java.awt.AWTEvent;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.File;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * All widgets and cached values are static, so every Config panel shares one state, and
 * manageInput can be called without an instance.
 */
public class Config extends JPanel implements ActionListener, FocusListener {
// Configuration panel
	private static JComboBox listLanguagesSelect, listUser, listPrefix,
			listSuffix, countrySelect;
	private static JTextField currentUserNameField, currentUserFirstNameField,
			currentUserPrefixField, currentUserSuffixField,
			currentUserEmailField, currentUserDepartmentField,
			institutionField, addressField, zipCodeField, townField,
			rootPacsField, portField, aetField, hostSCUField, portSCUField,
			aetSCUField, importFolderField, exportFolderField;		
	private static JTextField liverRoisField, muscleRoisField, spleenRoisField, pancreasRoisField, 
							  heartRoisField, fatRoisField, tubeRoisField, otherRoisField;
	private static JTextArea mergeField;
	private static JComboBox csvImportAllowedSelect, traceSelect, T2FittingSelect, peakSelect,
	selectModeSelect, licSIRModeSelect, licT2ModeSelect, noiseModeSelect, licT2Mode3TSelect, 
	licUnitModeSelect, surfaceCoilSelect, viewProtocolsSelect, scpSelect, exportSelect,
	scuModalitySelect;
	private static JCheckBox autoImport, autoBrowse, autoSelect, curveToPacsCB, resultToPacsCB,
	viewerToPacsCB, reportToPacsCB, internetUpdateCB, acceptBetaVersionsCB, internetDataCB,
	saveAnonymDataCB, csvFileCB, jsonFileCB, viewerFileCB, resultFileCB, curveFileCB, reportFileCB,
	rtfFileCB, pdfFileCB, allowToAddRoiCB, noExclusionCB, unlimitSelectionCB, forceUncompressCB,
	showParsingErrorsCB, automaticXYRegistrationCB;
	private static JButton rootPacsSelect, importFolderSelect, exportFolderSelect;
	static DefaultComboBoxModel userCBModel;
	/**
	 * These fields cache the last applied indices, so the handlers can tell a real change from a
	 * repeated event.
	 */
	static int T2FittingMode = 5, licUnitMode = 0, licT2Mode = 0, licSIRMode = 0, 
	licT2Mode3T = 0, selectMode = 0;
	static String defaultUserName = "";
	/**
	 * When true, manageInput updates settings in memory without calling writeConfig.
	 */
	static boolean noWrite = false;
	
	/**
	 * This single handler serves action and focus events from every control. Exactly one branch
	 * matches the event source. Afterwards the user list is rebuilt when a name changed; otherwise
	 * the configuration is written unless noWrite is set.
	 */
	public static void manageInput(AWTEvent evt){
		boolean changed=false, userChanged = false;
		// The row index is read once before any branch, so the per-user fields write into the row
		// that was selected when the event arrived.
		int userSelected = listUser.getSelectedIndex();
		if(evt.getSource() == T2FittingSelect) {
			JComboBox cb = (JComboBox) evt.getSource();
			// Comparing with the cached value skips recomputation when the combo fires again with
			// the same selection.
			if (T2FittingMode != cb.getSelectedIndex()) {
				changed = true;
				T2FittingMode = cb.getSelectedIndex();
				PeltaNex.T2FittingMode = cb.getSelectedIndex();
			}
		}
		else if(evt.getSource() == selectModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (selectMode != cb.getSelectedIndex()){
				changed = true;
				selectMode = cb.getSelectedIndex();
				PeltaNex.selectMode = cb.getSelectedIndex();
				// The result and report views have their own selector for this mode, and all three
				// are kept showing the same index.
				ResultView.selectModeSelect.setSelectedIndex(cb.getSelectedIndex());
				ReportView.selectModeSelect.setSelectedIndex(cb.getSelectedIndex());
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == licSIRModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (licSIRMode != cb.getSelectedIndex()){
				changed = true;
				licSIRMode = cb.getSelectedIndex();
				PeltaNex.licSIRMode = cb.getSelectedIndex();
				ResultView.licSIRModeSelect.setSelectedIndex(cb.getSelectedIndex());
				ReportView.licSIRModeSelect.setSelectedIndex(cb.getSelectedIndex());
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == licT2ModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (licT2Mode != cb.getSelectedIndex()){
				changed = true;
				licT2Mode = cb.getSelectedIndex();
				PeltaNex.licT2Mode = cb.getSelectedIndex();
				// Both T2 selectors here feed the same ResultView and ReportView selector. This
				// one is pushed only when the current field is below 2, and the 3T one only when
				// it is above 2. A field of exactly 2 or a null field leaves those selectors
				// untouched, though the value is still stored.
				if(ViewerControl.currentMRField != null && ViewerControl.currentMRField < 2.){
					ResultView.licT2ModeSelect.setSelectedIndex(cb.getSelectedIndex());
					ReportView.licT2ModeSelect.setSelectedIndex(cb.getSelectedIndex());
					if(ViewerControl.currentStudy != null)
						ResultControl.updatePanelResults();
				}
			}
		}		
		else if(evt.getSource() == licT2Mode3TSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (licT2Mode3T != cb.getSelectedIndex()){
				changed = true;
				licT2Mode3T = cb.getSelectedIndex();
				PeltaNex.licT2Mode3T = cb.getSelectedIndex();
				if(ViewerControl.currentMRField != null && ViewerControl.currentMRField > 2.){
					ResultView.licT2ModeSelect.setSelectedIndex(cb.getSelectedIndex());
					ReportView.licT2ModeSelect.setSelectedIndex(cb.getSelectedIndex());
					if(ViewerControl.currentStudy != null)
						ResultControl.updatePanelResults();
				}
			}
		}		
		else if(evt.getSource() == noiseModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (PeltaNex.noiseMode != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.noiseMode = cb.getSelectedIndex();
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == licUnitModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (licUnitMode != cb.getSelectedIndex()){
				changed = true;
				licUnitMode = cb.getSelectedIndex();
				PeltaNex.licUnitMode = cb.getSelectedIndex();
				ResultView.licUnitModeSelect.setSelectedIndex(cb.getSelectedIndex());
				ReportView.licUnitModeSelect.setSelectedIndex(cb.getSelectedIndex());
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == peakSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (PeltaNex.multiPeaks != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.multiPeaks = cb.getSelectedIndex();
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == viewProtocolsSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if(PeltaNex.viewProtocols != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.viewProtocols = cb.getSelectedIndex();
				// The user pane is removed and re-added so that it always stays after the
				// protocols panel. validate makes the title pane lay out the changed children.
				if(PeltaNex.viewProtocols == 1){
					PeltaNex.titlePane.remove(PeltaNex.userPane);
					PeltaNex.titleGr = new GridLayout(1,5);
					PeltaNex.titlePane.add(PeltaNex.protocolsPanel);
					PeltaNex.titlePane.add(PeltaNex.userPane);
				}
				else{
					PeltaNex.titlePane.remove(PeltaNex.protocolsPanel);
					PeltaNex.titlePane.remove(PeltaNex.userPane);
					PeltaNex.titleGr = new GridLayout(1,4);
					PeltaNex.titlePane.add(PeltaNex.userPane);
				}
				PeltaNex.titlePane.validate();
				PeltaNex.protocolsPanel.setVisible(PeltaNex.viewProtocols == 1);
			}
		}			
		else if(evt.getSource() == surfaceCoilSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if(PeltaNex.surfaceCoilMode != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.surfaceCoilMode = cb.getSelectedIndex();
			}
		}
		else if(evt.getSource() == liverRoisField){
			JTextField tf = (JTextField)evt.getSource();
			// The text must parse as an int. Empty or non-numeric text makes parseInt throw before
			// the value is stored.
			PeltaNex.roiLiver = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == muscleRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiMuscle = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == spleenRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiSpleen = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == pancreasRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiPancreas = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == fatRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiFat = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == heartRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiHeart = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == tubeRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiTube = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == otherRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiOther = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == allowToAddRoiCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.allowToAddRoi = 1;
			else
				PeltaNex.allowToAddRoi = 0;
			// Changing the pane's visibility alters the layout of measurePane, so it is
			// revalidated and repainted.
			ViewerView.addRoiPane.setVisible(PeltaNex.allowToAddRoi > 0);
			ViewerView.measurePane.revalidate();
			ViewerView.measurePane.repaint();
		}
		else if(evt.getSource() == unlimitSelectionCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.unlimitSelection = 1;
			else
				PeltaNex.unlimitSelection = 0;
		}
		else if(evt.getSource() == noExclusionCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.noExclusion = 1;
			else
				PeltaNex.noExclusion = 0;
		}
		else if(evt.getSource() == forceUncompressCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.forceUncompress = 1;
			else
				PeltaNex.forceUncompress = 0;
		}
		else if(evt.getSource() == showParsingErrorsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.showParsingErrors = 1;
			else
				PeltaNex.showParsingErrors = 0;
		}
		else if(evt.getSource() == automaticXYRegistrationCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.automaticXYRegistration = 1;
			else
				PeltaNex.automaticXYRegistration = 0;
		}
		else if(evt.getSource() == autoImport){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.autoImport = 1;
			else
				PeltaNex.autoImport = 0;
		}
		else if(evt.getSource() == autoSelect){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.autoSelection = 1;
			else
				PeltaNex.autoSelection = 0;
			BrowserView.setAutoSelect();
		}
		else if(evt.getSource() == autoBrowse){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.autoBrowsing = 1;
			else
				PeltaNex.autoBrowsing = 0;
			BrowserView.setAutoBrowse();
		}
		else if(evt.getSource() == internetUpdateCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.internetUpdate = 1;
			else
				PeltaNex.internetUpdate = 0;
			PeltaNex.setInternetLabel("","");	
		}
		else if(evt.getSource() == acceptBetaVersionsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			// updateMode holds one of exactly two strings, "Beta" or "Update".
			if (cb.isSelected())
				PeltaNex.updateMode = "Beta";
			else
				PeltaNex.updateMode = "Update";
		}
		else if(evt.getSource() == internetDataCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			// Turning on internet data also turns on internet updates. Turning it off leaves
			// updates as they were.
			if (cb.isSelected()){
				PeltaNex.saveInternetData = 1;
				PeltaNex.internetUpdate = 1;
				PeltaNex.setInternetLabel("","");	
			}
			else
				PeltaNex.saveInternetData = 0;
		}

		else if(evt.getSource() == saveAnonymDataCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			// Anonymised saving excludes the report: the report, RTF and report-export flags are
			// cleared and their boxes disabled. The dialog appears only if report saving was on.
			// Clearing the option re-enables only reportFileCB.
			if (cb.isSelected()){
				PeltaNex.saveAnonymData = 1;
				if (PeltaNex.saveReportFile == 1)
				 	JOptionPane.showMessageDialog(null, 
				 			"Saving or export of the report is not compatible with this option.");
				PeltaNex.saveReportFile = 0;	
				PeltaNex.saveRTFFile = 0;		
				PeltaNex.exportReport = 0;		
				reportFileCB.setEnabled(false);
				reportFileCB.setSelected(false);
				rtfFileCB.setEnabled(false);
				rtfFileCB.setSelected(false);
				reportToPacsCB.setEnabled(false);
				reportToPacsCB.setSelected(false);
			}
			else{
				PeltaNex.saveAnonymData = 0;
				reportFileCB.setEnabled(true);
			}
		}
		else if (evt.getSource() == csvFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveCsvFile = 1;
			}
			else{
				PeltaNex.saveCsvFile = 0;
			}
		}
		else if (evt.getSource() == jsonFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveJsonFile = 1;
			}
			else{
				PeltaNex.saveJsonFile = 0;
			}
		}
		else if (evt.getSource() == curveFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveCurveFile = 1;
			}
			else{
				// Export to PACS requires the matching file to be saved: clearing the file option
				// clears its export flag, and ticking an export option below sets the file flag.
				// The flags are assigned directly because JCheckBox.setSelected does not raise an
				// action event.
				PeltaNex.saveCurveFile = 0;
				PeltaNex.exportCurve = 0;		
				curveToPacsCB.setSelected(false);
			}
		}
		else if (evt.getSource() == viewerFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveViewerFile = 1;
			}
			else{
				PeltaNex.saveViewerFile = 0;
				PeltaNex.exportViewer = 0;		
				viewerToPacsCB.setSelected(false);
			}
		}
		else if (evt.getSource() == resultFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveResultFile = 1;
			}
			else{
				PeltaNex.saveResultFile = 0;
				PeltaNex.exportResult = 0;		
				resultToPacsCB.setSelected(false);
			}
		}
		else if (evt.getSource() == reportFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveReportFile = 1;
			}
			else{
				PeltaNex.saveReportFile = 0;
				PeltaNex.exportReport = 0;		
				reportToPacsCB.setSelected(false);
			}
		}
		else if (evt.getSource() == rtfFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveRTFFile = 1;
			}
			else{
				PeltaNex.saveRTFFile = 0;
			}
		}
		else if (evt.getSource() == pdfFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.savePdfFile = 1;
			}
			else{
				PeltaNex.savePdfFile = 0;
			}
		}
		else if (evt.getSource() == viewerToPacsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.exportViewer = 1;
				PeltaNex.saveViewerFile = 1;
				viewerFileCB.setSelected(true);
			}
			else{
				PeltaNex.exportViewer = 0;
			}
		}
		else if (evt.getSource() == reportToPacsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.exportReport = 1;
				PeltaNex.saveReportFile = 1;
				reportFileCB.setSelected(true);
			}
			else{
				PeltaNex.exportReport = 0;
			}
		}
		else if (evt.getSource() == resultToPacsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.exportResult = 1;
				PeltaNex.saveResultFile = 1;
				resultFileCB.setSelected(true);
			}
			else{
				PeltaNex.exportResult = 0;
			}
		}
		else if (evt.getSource() == curveToPacsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.exportCurve = 1;
				PeltaNex.saveCurveFile = 1;
				curveFileCB.setSelected(true);
			}
			else{
				PeltaNex.exportCurve = 0;
			}
		}
		else if (evt.getSource() == exportSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (PeltaNex.exportMode != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.exportMode = cb.getSelectedIndex();
				if(cb.getSelectedIndex() == 1){
					File dir = new File(PeltaNex.exportPath);
					// Export mode 1 is kept only while the export directory is empty; otherwise
					// the mode falls back to 0.
					if (dir.list().length > 0){
		        		JOptionPane.showMessageDialog(null, 
		        				"The export directory '"
		        				+ PeltaNex.exportPath+"' should be initially empty to export results to PACS !");
		        		PeltaNex.exportMode = 0;
		        		// PeltaNex.exportMode is reset before the combo is moved back to 0, so
		        		// the action event that setSelectedIndex raises re-enters this method,
		        		// finds no change and does nothing.
		        		exportSelect.setSelectedIndex(0);
					}
				}
				setExportFields();
			}
		}
		else if (evt.getSource() == scpSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (PeltaNex.dicomSCP != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.dicomSCP = cb.getSelectedIndex();
				// The receiver is always stopped first, so leaving mode 1 shuts it down and only
				// mode 1 starts it again.
				Dicom.stopIntegratedStoreSCP();
				if(PeltaNex.dicomSCP == 1){
					PeltaNex.dicom.startIntegratedStoreSCP();
				}
			}
		}
		else if(evt.getSource() == aetField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomAET = tf.getText();
		}
		else if(evt.getSource() == portField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomPort = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == hostSCUField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomSCUHost = tf.getText();
		}
		else if(evt.getSource() == aetSCUField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomSCUAET = tf.getText();
		}
		else if(evt.getSource() == portSCUField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomSCUPort = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == mergeField){
			JTextArea ta = (JTextArea)evt.getSource();
			// Each line of the text area becomes one ';'-separated entry, and one pass collapses
			// doubled separators: "a\n\nb" gives "a;;b", then "a;b". The pass does not overlap
			// matches, so "a\n\n\nb" still ends as "a;;b".
			PeltaNex.mergeSeriesIfContains = ta.getText().replaceAll("\n",";").replaceAll(";;", ";");
		}
		else if(evt.getSource() == scuModalitySelect){
			JComboBox cb = (JComboBox)evt.getSource();
			// The combo order must match scuModalityList, because the selected index is used as
			// the position in that array.
			if(PeltaNex.dicomSCUModality != PeltaNex.scuModalityList[cb.getSelectedIndex()]){
				changed = true;
				PeltaNex.dicomSCUModality = PeltaNex.scuModalityList[cb.getSelectedIndex()];
			}
		}
		else if(evt.getSource() == rootPacsField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.rootPacs = tf.getText();
		}
		else if(evt.getSource() == rootPacsSelect){
			// A chosen path containing one of the listed substrings is rewritten by the install
			// helper before being shown.
			PeltaNex.rootPacs = selectFileOrFolder(PeltaNex.rootPacs, false);
			if(PeltaNex.rootPacs.contains("telemis")
				|| PeltaNex.rootPacs.contains("TM-Mobile")
				|| PeltaNex.rootPacs.contains("tmrhe"))
				PeltaNex.rootPacs = PeltaNex.telemisInstall(PeltaNex.rootPacs);
			rootPacsField.setText(PeltaNex.rootPacs);
		}
		else if(evt.getSource() == importFolderSelect){
			String folderSelected = selectFileOrFolder(PeltaNex.importPath, false);
			File file = new File(folderSelected);
			// The folder must be an existing, empty directory; otherwise the previous path is
			// kept. The field is always rewritten with the kept path, which undoes a rejected
			// entry on screen.
			if(!file.isDirectory()) 
			    JOptionPane.showMessageDialog(null, "Select a directory ! ");	
			else if (file.list().length > 0)	
			    JOptionPane.showMessageDialog(null, "The import directory is erased when exiting so the selected folder should be initially empty ! ");
			else	
				PeltaNex.importPath = folderSelected;
			importFolderField.setText(PeltaNex.importPath);
		}
		else if(evt.getSource() == importFolderField){
			String folderSelected = importFolderField.getText();
			File file = new File(folderSelected);
			if(!file.isDirectory()) 
			    JOptionPane.showMessageDialog(null, "This is not a valid directory ! ");	
			else if (file.list().length > 0)	
			    JOptionPane.showMessageDialog(null, "The import directory is erased when exiting so the selected folder should be initially empty ! ");
			else	
				PeltaNex.importPath = folderSelected;
			importFolderField.setText(PeltaNex.importPath);
		}
		else if(evt.getSource() == exportFolderSelect){
			String folderSelected = selectFileOrFolder(PeltaNex.exportPath, false);
			File file = new File(folderSelected);
			if(!file.isDirectory()) 
			    JOptionPane.showMessageDialog(null, "Select a directory ! ");	
			else if (file.list().length > 0)	
			    JOptionPane.showMessageDialog(null, "The export directory is erased when launching so the selected folder should be initially empty ! ");
			else	
				PeltaNex.exportPath = folderSelected;
			exportFolderField.setText(PeltaNex.exportPath);
		}
		else if(evt.getSource() == exportFolderField){
			String folderSelected = exportFolderField.getText();
			File file = new File(folderSelected);
			if(!file.isDirectory()) 
			    JOptionPane.showMessageDialog(null, "This is not a valid directory ! ");	
			else if (file.list().length > 0)	
			    JOptionPane.showMessageDialog(null, "The export directory is erased when launching so the selected folder should be initially empty ! ");
			else	
				PeltaNex.exportPath = folderSelected;
			exportFolderField.setText(PeltaNex.exportPath);
		}
		else if(evt.getSource() == csvImportAllowedSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			PeltaNex.csvImportAllowed = cb.getSelectedIndex();
			// The import button is shown only for value 1.
			BrowserView.importButton.setVisible(PeltaNex.csvImportAllowed == 1);
		}
		else if(evt.getSource() == listLanguagesSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			// The combo order must match availableLanguages. The report view's selector is kept in
			// step, and the report is rebuilt in the new language.
			PeltaNex.reportLanguage = PeltaNex.availableLanguages[cb.getSelectedIndex()];
			PeltaNex.reportLanguageNumber = cb.getSelectedIndex();
			ReportView.listLanguagesSelect.setSelectedIndex(cb.getSelectedIndex());
    		ReportView.setReport(false);
		}
		else if(evt.getSource() == traceSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			setTraceMode(cb.getSelectedIndex());
		}
        else if(evt.getSource() == currentUserNameField){
		    JTextField tf = (JTextField)evt.getSource();
	    	// A name is accepted only when checkUnique returns 0 for the selected row. A rejected
	    	// name restores the stored one. An accepted name sets userChanged, which rebuilds the
	    	// user list below.
	    	if (checkUnique(listUser.getSelectedIndex(), "name", tf.getText()) == 0){	    		
			    defaultUserName = tf.getText();
			    PeltaNex.userNames[listUser.getSelectedIndex()] = defaultUserName;
			    userChanged = true;
	    	}
	    	else{
	    		tf.setText(PeltaNex.userNames[listUser.getSelectedIndex()]);
	    	}
		}
        else if(evt.getSource() == currentUserFirstNameField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.currentUserFirstName = tf.getText();
		    PeltaNex.userFirstnames[userSelected] = tf.getText();
		}
        else if(evt.getSource() == currentUserDepartmentField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.currentUserDepartment = tf.getText();
		    PeltaNex.userDepartments[userSelected] = tf.getText();
		}
        else if(evt.getSource() == institutionField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.institution = tf.getText();
		}
        else if(evt.getSource() == addressField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.address = tf.getText();
		}
        else if(evt.getSource() == townField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.town = tf.getText();
		}
        else if(evt.getSource() == zipCodeField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.zipCode = tf.getText();
		}
        else if(evt.getSource() == currentUserEmailField){
		    JTextField tf = (JTextField)evt.getSource();
	    	// Same uniqueness rule as the name, but the user list is not rebuilt, since the combo
	    	// entries are built from names.
	    	if (checkUnique(listUser.getSelectedIndex(), "email", tf.getText()) == 0){	    		
			    PeltaNex.currentUserEmail = tf.getText();
			    PeltaNex.userEmails[listUser.getSelectedIndex()] = tf.getText();
	    	}
	    	else{
	    		tf.setText(PeltaNex.userEmails[listUser.getSelectedIndex()]);
	    	}
		}
		else if(evt.getSource() == currentUserPrefixField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.currentUserPrefix = tf.getText();
		    PeltaNex.userPrefixes [userSelected]= tf.getText();
		}
		else if(evt.getSource() == listPrefix){
		    JComboBox cb = (JComboBox)evt.getSource();
		    PeltaNex.currentUserPrefix = ((String) cb.getSelectedItem());
		    PeltaNex.userPrefixes [userSelected]= PeltaNex.currentUserPrefix;
		    currentUserPrefixField.setText(PeltaNex.currentUserPrefix);
		}
		else if(evt.getSource() == listSuffix){
		    JComboBox cb = (JComboBox)evt.getSource();
		    PeltaNex.currentUserSuffix = ((String) cb.getSelectedItem());
		    PeltaNex.userSuffixes [userSelected]= PeltaNex.currentUserSuffix;
		    currentUserSuffixField.setText(PeltaNex.currentUserSuffix);
		}
		else if(evt.getSource() == currentUserSuffixField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.currentUserSuffix = tf.getText();
		    PeltaNex.userSuffixes [userSelected]= tf.getText();
		}
		else if(evt.getSource() == countrySelect){
		    JComboBox cb = (JComboBox)evt.getSource();
		    PeltaNex.country = ((String) cb.getSelectedItem());
		    // The match ignores case and the last match wins. With no match, l stays 0 and the
		    // first country code is used.
		    int l = 0;
		    for(int i=0; i<PeltaNex.countries.length; i++){
		    	if(PeltaNex.countries[i].equalsIgnoreCase(PeltaNex.country))
		    		l = i;
		    }
		    PeltaNex.countryCode = PeltaNex.countriesCode[l];
		}
		else if(evt.getSource() == listUser){
		    JComboBox cb = (JComboBox)evt.getSource();
	    	// The entry beginning with "Add " creates a new user instead of selecting one.
	    	if(((String) cb.getSelectedItem()).startsWith("Add ")){        	
	    		addOne();
	    	}
	    	else{
	    		defaultUserName = ((String) cb.getSelectedItem());
	    		setUser(cb.getSelectedIndex());
	    	}   
	    	setUserEditable();	    	
		}
		
	    // A user rename rebuilds the combo model and reselects by name, then aligns the main
	    // window's user combo with currentUserRank. On this path writeConfig is not called.
	    if(userChanged){
	    	setUserCBModel();
			listUser.setModel(userCBModel);
			setUser(defaultUserName);
			PeltaNex.listUserCB.setSelectedIndex(PeltaNex.currentUserRank);
	    }
		else if (!noWrite)
			writeConfig();
	}

}
