package org.peltanex;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class Config extends JPanel 
	implements ActionListener, FocusListener

{
	/**
	 * Copied once at class initialisation; later changes reach this class only through
	 * setTraceMode.
	 */
	static int traceMode = PeltaNex.traceMode;

	public static void setAnonymize() { 
		// Each row is a tag and its replacement. Every cell starts as "" so no replacement is ever
		// null.
		PeltaNex.anonymize = new String[9][2];
		for (int i=0; i<9; i++)
			for (int j=0; j<2; j++)
				PeltaNex.anonymize[i][j] ="" ;

		PeltaNex.anonymize[0][0] = "0010,0010"; // name
		PeltaNex.anonymize[0][1] = "#^#"; 
		PeltaNex.anonymize[1][0] = "0010,0020"; // id
		PeltaNex.anonymize[2][0] = "0010,1000"; // other id
		PeltaNex.anonymize[3][0] = "0010,1001"; // other name
		PeltaNex.anonymize[4][0] = "0010,1005"; // name birth
		PeltaNex.anonymize[5][0] = "0010,1060"; // name mother
		PeltaNex.anonymize[6][0] = "0010,1040"; // address
		PeltaNex.anonymize[7][0] = "0010,2154"; // phone
		PeltaNex.anonymize[8][0] = "0010,0030"; // birthdate
		PeltaNex.anonymize[8][1] = "######";
		return; }

	public static void addToAnonymize(String tag) { 
		Boolean found = false;
		int oldSize = PeltaNex.anonymize.length;
		for (int i=0; i<oldSize; i++)
		{
			// Tags are compared case-insensitively, so a tag already present is not added twice.
			if (PeltaNex.anonymize[i][0].equalsIgnoreCase(tag))
				found = true;
		}
		if (!found)
		{
			String[][] temp = new String[oldSize+1][2];
			System.arraycopy(PeltaNex.anonymize, 0, temp, 0, oldSize);
			temp[oldSize][0] = tag;
			// Added tags get an empty replacement.
			temp[oldSize][1] = "";
			PeltaNex.anonymize = new String[oldSize+1][2];
			System.arraycopy(temp, 0, PeltaNex.anonymize, 0, oldSize+1);
		}
		return; }

	public static void loadCountries() 
	{ 
		// Index 0 is the prompt entry, so file lines start at index 1.
		PeltaNex.countries[0]= "Select a country ...";
		PeltaNex.countriesCode[0]= "";
		int nbLinesCountry = 1;
		try 
		{
			InputStreamReader ipsr = new InputStreamReader(PeltaNex.COUNTRIES_FILE) ;
			BufferedReader br = new BufferedReader(ipsr) ;

			while ((br.ready())) 
			{
				// The appended space makes a line ending in ";" still split into two fields,
				// giving an empty code instead of a one-element array.
				PeltaNex.countries[nbLinesCountry] = br.readLine()+" ";
				nbLinesCountry ++;
			}
			br.close() ;		
		}
		catch (Exception ex) 
		{ System.out.println("Exception when reading countries file ") ; }

		catch (Error err) 
		{ System.out.println("Error when reading countries file ") ; }

		for (int i=1; i<nbLinesCountry; i++) 
		{
			String[] fields = PeltaNex.countries[i].split(";");
			PeltaNex.countries[i] = fields[0].trim();
			PeltaNex.countriesCode[i] = fields[1].trim();
		}
		return;
	} 

	public static ImageIcon loadIcon(String icon) 
	{ 
		// Icons default to the png extension.
		return loadIcon (icon, "png");
	}

	public static ImageIcon loadIcon(String icon, String ext) { 
		try { 		    	 
			InputStream in = null;

			// use the icon file from the source tree if present, otherwise the bundled resource
			String ressource = "src/org/peltanex/Ressources/"+icon+"."+ext;
			// Without the source tree, only the twelve names below map to a bundled stream.
			if (!(new File(ressource)).exists() )
			{
				if (icon.equals("PeltaNex")) in = PeltaNex.ICON_FILE;
				if (icon.equals("Email")) in = PeltaNex.ICON_MAIL_FILE;
				if (icon.equals("Stop")) in = PeltaNex.ICON_STOP_FILE;
				if (icon.equals("Cloud")) in = PeltaNex.ICON_CLOUD_FILE;
				if (icon.equals("Patient")) in = PeltaNex.ICON_PATIENT_FILE;
				if (icon.equals("Zip")) in = PeltaNex.ICON_ZIP_FILE;
				if (icon.equals("Help")) in = PeltaNex.ICON_HELP_FILE;
				if (icon.equals("Folder")) in = PeltaNex.ICON_FOLDER_FILE;
				if (icon.equals("Linked")) in = PeltaNex.ICON_LINKED_FILE;
				if (icon.equals("Linking")) in = PeltaNex.ICON_LINKING_FILE;
				if (icon.equals("Unlinked")) in = PeltaNex.ICON_UNLINKED_FILE;
				if (icon.equals("Update")) in = PeltaNex.ICON_UPDATE_FILE;
			}
			else
			{
				in = new FileInputStream (ressource);
			}
			return new ImageIcon(ImageIO.read(in)); 
		} catch(java.io.IOException ioe) { 
			ioe.printStackTrace(); 
			// Callers get null when the image cannot be read.
			return null; 
		} 
	} 

	public static String[][] loadReportTranslationTable() 
	{
		String[] t_report_text = new String[100];
		String[][] reportTranslation = new String[0][0];
		String[] initialLanguages = new String[0];
		String[] initialLanguagesLongNames = new String[0];
		int nbLinesReportTable = 0;
		try { 
			InputStream in = null;

			// use the language file from the source tree if present, otherwise the bundled resource
			String ressource = "src/org/peltanex/Ressources/ReportLanguages_UTF_16_LE.txt";
			if (!(new File(ressource)).exists() )
			{
				in = PeltaNex.LANGUAGES_FILE;
			}
			else
			{
				in = new FileInputStream (ressource);
			}

			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-16LE"));
			String line = null;
			while((line = r.readLine()) != null) { 					
				t_report_text[nbLinesReportTable] = line;
				// Lines of 10 characters or fewer do not advance the counter, so the next line
				// overwrites them. The buffer holds at most 100 kept lines.
				if (t_report_text[nbLinesReportTable].length()>10) { // short lines are overwritten by the next one
					nbLinesReportTable+=1;
				}
			} 

		}
		catch(java.io.IOException ioe) { ioe.printStackTrace(); }
		if (traceMode>1)  System.out.println("nbLinesReportTable = "+ nbLinesReportTable);

		try {
			String fieldSeparator = "\t"; //tab-separated text
			// Row 0 holds language codes and row 1 their long names. Column 0 of every row is a
			// key column and is skipped, so "key\ten\tfr" gives the languages {"en", "fr"}.
			if (nbLinesReportTable>2) {
				if (t_report_text[0].contains(fieldSeparator)) {
					initialLanguages = t_report_text[0].split(fieldSeparator); 
					initialLanguagesLongNames = t_report_text[1].split(fieldSeparator); 
					if (initialLanguages.length==initialLanguagesLongNames.length) {
						PeltaNex.availableLanguages = new String[initialLanguages.length-1];
						PeltaNex.availableLanguagesLongNames = new String[initialLanguagesLongNames.length-1];
						System.arraycopy(initialLanguagesLongNames, 1, PeltaNex.availableLanguagesLongNames, 0, initialLanguagesLongNames.length-1);
						System.arraycopy(initialLanguages, 1, PeltaNex.availableLanguages, 0, initialLanguages.length-1);
						// Rows without a tab keep a row of nulls; split rows replace the row and
						// may differ in width from the header.
						reportTranslation = new String[nbLinesReportTable][initialLanguages.length];
						for (int i=0; i<nbLinesReportTable; i++) {
							if (t_report_text[i].contains(fieldSeparator)) {
								reportTranslation[i] = t_report_text[i].split(fieldSeparator);
							}
						}
					}
				}
			}
			ReportView.languageCBModel = new DefaultComboBoxModel<>( PeltaNex.availableLanguagesLongNames); 
			ReportView.listLanguagesSelect.setModel (ReportView.languageCBModel);
		}
		catch (Exception ex) 
		{ PeltaNex.setHelpLabel("","Exception when reading tables from reportLanguages.csv file ") ; 
		if (traceMode>1)  System.out.println(ex.toString()); }
		catch (Error err) 
		{ PeltaNex.setHelpLabel("","Error when reading tables from reportLanguages.csv  file ") ; }

		// remove all characters that are not word characters
		for (int i=0; i<(PeltaNex.availableLanguagesLongNames.length); i++) {
			// The combo model was built above, so this stripping affects only the names kept in
			// PeltaNex.
			PeltaNex.availableLanguagesLongNames[i] = PeltaNex.availableLanguagesLongNames[i].replaceAll("[\\W]", "");
		}

		// Falls back to the first language when reportLanguage matches no code.
		PeltaNex.reportLanguageNumber=0;
		for (int i=0; i<PeltaNex.availableLanguages.length;i++) {
			if (PeltaNex.availableLanguages[i].equalsIgnoreCase(PeltaNex.reportLanguage)) {
				PeltaNex.reportLanguageNumber = i;
				break; }
		}
		return reportTranslation;}

	public static String selectFileOrFolder(String folder, boolean viewFiles) 
	{
		JFileChooser fc = new JFileChooser();

		fc.setDialogTitle("Select the folder ...");
		fc.setApproveButtonText("Select this one");
		fc.setCurrentDirectory(new File(folder));
		// With viewFiles false, only folders can be chosen.
		if (!viewFiles) fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = fc.showOpenDialog(null);
		if (result == JFileChooser.APPROVE_OPTION) 
			folder = fc.getSelectedFile().getPath();				
		// On cancel the given folder is returned unchanged.
		return folder;
	}

	/**
	 * Each class keeps its own static copy of the trace level, so every copy must be set here.
	 */
	public static void setTraceMode(int mode) {
		PeltaNex.traceMode = mode;
		BrowserControl.traceMode = mode;
		BrowserView.traceMode = mode;
		traceMode = mode;
		Curve.traceMode = mode;
		Dicom.traceMode = mode;
		DicomParser.traceMode = mode;
		ExportData.traceMode = mode;
		ImportData.traceMode = mode;
		Internet.traceMode = mode;
		License.traceMode = mode;
		ResultControl.traceMode = mode;
		ResultView.traceMode = mode;
		ReportControl.traceMode = mode;
		SinglePanel.traceMode = mode;
		SirMethods.traceMode = mode;
		T2stars.traceMode = mode;
		TextResultPanel.traceMode = mode;
		ViewerControl.traceMode = mode;
		ViewerView.traceMode = mode;
	} 
	}
