package org.peltanex;

import ij.IJ;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.swing.JPanel;

public class Config extends JPanel implements ActionListener,
		FocusListener {

	/**
	 * These option values live in this class and are saved under their own names alongside the
	 * PeltaNex options.
	 */
	static int T2FittingMode = 5;
	static int licUnitMode = 0;
	static int licT2Mode = 0;
	static int licSIRMode = 0;
	static int licT2Mode3T = 0;
	static int licSIRMode3T = 0;
	static int selectMode = 0;
	static int selectMode3T = 0;
	static String defaultUserName = "";
	/**
	 * This is read once, when the class is initialised, so later changes to PeltaNex.traceMode do
	 * not affect the trace output here. Line 38 saves the PeltaNex value, not this copy.
	 */
	static int traceMode = PeltaNex.traceMode;

	/*
	 * Gathers the option values, the user lists and the protocols into text,
	 * then saves that text to the config file.
	 */
	public static void writeConfig() {
		if (traceMode > 1) System.out.println("writeConfig ... start");
		// Each setting is written as one "key=value" line. Integer options are the index of the
		// chosen entry in their select list.
		String configText = "// Options: the first line of a select list corresponds to 0\n";
		configText += "lastVersionUsed="+PeltaNex.lastVersionUsed+"\n";
		configText += "lastPathOpen="+PeltaNex.lastPathOpen+"\n";
		configText += "viewProtocols="+Integer.toString(PeltaNex.viewProtocols)+"\n";
		configText += "traceMode="+Integer.toString(PeltaNex.traceMode)+"\n";
		configText += "multiPeaks="+Integer.toString(PeltaNex.multiPeaks)+"\n";
		configText += "internetUpdate="+Integer.toString(PeltaNex.internetUpdate)+"\n";
		configText += "saveInternetData="+Integer.toString(PeltaNex.saveInternetData)+"\n";
		configText += "dicomSCP="+Integer.toString(PeltaNex.dicomSCP)+"\n";
		configText += "dicomAET="+PeltaNex.dicomAET+"\n";
		configText += "dicomPort="+Integer.toString(PeltaNex.dicomPort)+"\n";
		configText += "dicomSCUHost="+PeltaNex.dicomSCUHost+"\n";
		configText += "dicomSCUAET="+PeltaNex.dicomSCUAET+"\n";
		configText += "dicomSCUPort="+Integer.toString(PeltaNex.dicomSCUPort)+"\n";
		configText += "dicomSCUModality="+PeltaNex.dicomSCUModality+"\n";
		configText += "rootPacs="+PeltaNex.rootPacs+"\n";
		configText += "importPath="+PeltaNex.importPath+"\n";
		configText += "exportPath="+PeltaNex.exportPath+"\n";
		configText += "exportMode="+Integer.toString(PeltaNex.exportMode)+"\n";
		configText += "autoImport="+Integer.toString(PeltaNex.autoImport)+"\n";
		configText += "autoBrowsing="+Integer.toString(PeltaNex.autoBrowsing)+"\n";
		configText += "autoSelection="+Integer.toString(PeltaNex.autoSelection)+"\n";
		configText += "automaticXYRegistration="+Integer.toString(PeltaNex.automaticXYRegistration)+"\n";
		configText += "mergeSeriesIfContains="+PeltaNex.mergeSeriesIfContains+"\n";
		configText += "reportLanguage="+PeltaNex.reportLanguage+"\n";
		configText += "reportMode="+Integer.toString(PeltaNex.reportMode)+"\n";
		configText += "saveCsvFile="+Integer.toString(PeltaNex.saveCsvFile)+"\n";
		configText += "saveAnonymData="+Integer.toString(PeltaNex.saveAnonymData)+"\n";
		configText += "saveJsonFile="+Integer.toString(PeltaNex.saveJsonFile)+"\n";
		configText += "saveCurveFile="+Integer.toString(PeltaNex.saveCurveFile)+"\n";
		configText += "saveReportFile="+Integer.toString(PeltaNex.saveReportFile)+"\n";
		configText += "saveRTFFile="+Integer.toString(PeltaNex.saveRTFFile)+"\n";
		configText += "savePdfFile="+Integer.toString(PeltaNex.savePdfFile)+"\n";
		configText += "exportCurve="+Integer.toString(PeltaNex.exportCurve)+"\n";
		configText += "exportViewer="+Integer.toString(PeltaNex.exportViewer)+"\n";
		configText += "exportResult="+Integer.toString(PeltaNex.exportResult)+"\n";
		configText += "exportReport="+Integer.toString(PeltaNex.exportReport)+"\n";
		configText += "noiseMode="+Integer.toString(PeltaNex.noiseMode)+"\n";
		configText += "T2FittingMode="+Integer.toString(T2FittingMode)+"\n";
		configText += "licUnitMode="+Integer.toString(licUnitMode)+"\n";
		configText += "licT2Mode="+Integer.toString(licT2Mode)+"\n";
		configText += "licSIRMode="+Integer.toString(licSIRMode)+"\n";
		configText += "licT2Mode3T="+Integer.toString(licT2Mode3T)+"\n";
		configText += "licSIRMode3T="+Integer.toString(licSIRMode3T)+"\n";
		configText += "selectMode="+Integer.toString(selectMode)+"\n";
		configText += "selectMode3T="+Integer.toString(selectMode3T)+"\n";
		configText += "unlimitSelection="+Integer.toString(PeltaNex.unlimitSelection)+"\n";
		configText += "forceUncompress="+Integer.toString(PeltaNex.forceUncompress)+"\n";
		configText += "showParsingErrors="+Integer.toString(PeltaNex.showParsingErrors)+"\n";
		configText += "noExclusion="+Integer.toString(PeltaNex.noExclusion)+"\n";
		configText += "allowToAddRoi="+Integer.toString(PeltaNex.allowToAddRoi)+"\n";
		configText += "roiLiver="+Integer.toString(PeltaNex.roiLiver)+"\n";
		configText += "roiMuscle="+Integer.toString(PeltaNex.roiMuscle)+"\n";
		configText += "roiSpleen="+Integer.toString(PeltaNex.roiSpleen)+"\n";
		configText += "roiPancreas="+Integer.toString(PeltaNex.roiPancreas)+"\n";
		configText += "roiHeart="+Integer.toString(PeltaNex.roiHeart)+"\n";
		configText += "roiFat="+Integer.toString(PeltaNex.roiFat)+"\n";
		configText += "roiTube="+Integer.toString(PeltaNex.roiTube)+"\n";
		configText += "roiOther="+Integer.toString(PeltaNex.roiOther)+"\n";
		configText += "heartT2starLimit="+Double.toString(PeltaNex.heartT2starLimit)+"\n";
		configText += "heart3TT2starLimit="+Double.toString(PeltaNex.heart3TT2starLimit)+"\n";
		configText += "listingMode="+Integer.toString(PeltaNex.listingMode)+"\n";
		configText += "surfaceCoilMode="+Integer.toString(PeltaNex.surfaceCoilMode)+"\n";
		configText += "csvImportAllowed="+Integer.toString(PeltaNex.csvImportAllowed)+"\n";
		configText += "locationSelectionMode="+Integer.toString(PeltaNex.locationSelectionMode)+"\n";
		configText += "updateMode="+PeltaNex.updateMode+"\n";
		configText += "httpMode="+PeltaNex.httpMode+"\n";
		configText += "webSite="+PeltaNex.webSite+"\n";
		configText += "testWebSite="+PeltaNex.testWebSite+"\n";
		configText += "stopShowSample="+Integer.toString(PeltaNex.stopShowSample)+"\n";
		configText += "stopShowHelp="+Integer.toString(PeltaNex.stopShowHelp)+"\n";
		configText += "\n// Users: "+"\n";
		String pre = "";
		String allEmails = ""; 	String allNames = ""; String allFirstNames = ""; String allPrefixes = "";
		String allSuffixes = ""; String allDepartments = ""; String allRadios = ""; String allCodes = "";
		// Kept users are joined with "/" into one string per field. pre is empty before the first
		// kept entry, so no string starts with a separator. A field array shorter than userNames
		// still gets an empty slot, so all eight strings keep one slot per kept user at matching
		// positions.
		for (int i = 0; i < PeltaNex.userNames.length; i++) {
			// & binds tighter than |, so an entry is kept if it is the "Select ..." placeholder,
			// or if it has both a non-empty name and a non-empty email. The placeholder is kept
			// even when its email is blank.
			if ( PeltaNex.userNames[i].trim().equals("Select ...")
					| !PeltaNex.userNames[i].trim().equals("") & !PeltaNex.userEmails[i].trim().equals("")) {
					allNames += pre+PeltaNex.userNames[i].trim();
					if (PeltaNex.userEmails.length>i) allEmails += pre+PeltaNex.userEmails[i].trim();
					else allEmails += pre;
					if (PeltaNex.userFirstnames.length>i) allFirstNames += pre+PeltaNex.userFirstnames[i].trim();
					else allFirstNames += pre;
					if (PeltaNex.userPrefixes.length>i) allPrefixes += pre+PeltaNex.userPrefixes[i].trim();
					else allPrefixes += pre;
					if (PeltaNex.userSuffixes.length>i) allSuffixes += pre+PeltaNex.userSuffixes[i].trim();
					else allSuffixes += pre;
					if (PeltaNex.userDepartments.length>i) allDepartments += pre+PeltaNex.userDepartments[i].trim();
					else allDepartments += pre;
					if (PeltaNex.userRadios.length>i) allRadios += pre+PeltaNex.userRadios[i].trim();
					else allRadios += pre;
					if (PeltaNex.userCodes.length>i) allCodes += pre+PeltaNex.userCodes[i].trim();
					else allCodes += pre;
					pre = "/";
				
			}
		}
		// The -1 limit keeps trailing empty strings, so the arrays stay the same length; for
		// example "a//" splits into three elements. The in-memory lists are replaced by the
		// filtered ones, so dropped users are gone from memory too. If no user was kept, each
		// array becomes a single empty string. A "/" inside a value is read as a separator.
		PeltaNex.userEmails = allEmails.split("/", -1);
		PeltaNex.userNames = allNames.split("/", -1);
		PeltaNex.userFirstnames = allFirstNames.split("/", -1);
		PeltaNex.userPrefixes = allPrefixes.split("/", -1);
		PeltaNex.userSuffixes = allSuffixes.split("/", -1);
		PeltaNex.userDepartments = allDepartments.split("/", -1);
		PeltaNex.userRadios = allRadios.split("/", -1);
		PeltaNex.userCodes =  allCodes.split("/", -1);
		configText += "userEmails=" +allEmails+ "\n";
		configText += "userNames=" +allNames+"\n";
		configText += "userFirstnames=" +allFirstNames+"\n";
		configText += "userPrefixes=" +allPrefixes+"\n";
		configText += "userSuffixes=" +allSuffixes+"\n";
		configText += "userDepartments=" +allDepartments+"\n";
		configText += "userRadios=" +allRadios+"\n";
		configText += "userCodes=" +allCodes+"\n";
		configText += "defaultUserName="+defaultUserName+"\n";
		configText += "currentUserRank="+PeltaNex.currentUserRank+"\n";
		configText += "currentUserName="+PeltaNex.currentUserName+"\n";
		configText += "currentUserEmail="+PeltaNex.currentUserEmail+"\n";
		configText += "institution="+PeltaNex.institution+"\n";
		configText += "address="+PeltaNex.address+"\n";
		configText += "zipCode="+PeltaNex.zipCode+"\n";
		configText += "town="+PeltaNex.town+"\n";
		configText += "countryCode="+PeltaNex.countryCode+"\n";
		// Entries from index 9 onward are written as extra tags, and only their first column is
		// saved. Each one ends with "/"; with 11 entries, indices 9 and 10 give "a/b/". With 9 or
		// fewer entries, the key is left out.
		if (PeltaNex.anonymize.length>9) {
			configText += "anonymizeExtraTags=" ;
			if (traceMode>1) {
				System.out.println("anonymize.length="+PeltaNex.anonymize.length);
			}
			for (int k = 9; k < PeltaNex.anonymize.length; k++) {
				if (traceMode>1) System.out.println("k="+k+", anonymize[k][0]="+PeltaNex.anonymize[k][0]);
				configText += PeltaNex.anonymize[k][0]+"/";	
			}
			configText += "\n";
		}
		String allProtocols =  "";
		// Fields within a protocol are joined by ";" and protocols by "/". An empty list is
		// written as "Automatic;".
		if (PeltaNex.protocols.length>0) {
			allProtocols =  String.join(";", PeltaNex.protocols[0]);
			for (int i = 1; i < PeltaNex.protocols.length; i++) {
				allProtocols +=  "/" +  String.join(";", PeltaNex.protocols[i]); 
			}
		} else {
			allProtocols =  "Automatic;";
		}
		configText += "protocols=" + allProtocols + "\n";
		if (traceMode>1) System.out.println(configText);
		
		// FileWriter replaces the whole config file. The copy is made only after close, so it
		// holds the complete text. Any failure is shown to the user and not rethrown; by then the
		// user arrays above have already been replaced.
		try {
			FileWriter fstream = new FileWriter(PeltaNex.CONFIG_FILE_PATH);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(configText);
			out.close();
			if (PeltaNex.isLocalLastVersion) {
				String lastConfigPath = PeltaNex.DEFAULT_PATH+PeltaNex.FILE_SEPARATOR+"PeltaNex_last_version"+PeltaNex.FILE_SEPARATOR+"my_config";
				// mkdirs creates any missing parent folders so the copy has a target directory.
				if (!(new File(lastConfigPath).exists())) new File(lastConfigPath).mkdirs();
				String lastConfigFilePath = lastConfigPath+PeltaNex.FILE_SEPARATOR+"Config.txt";
				Files.copy(new File(PeltaNex.CONFIG_FILE_PATH).toPath(), new File(lastConfigFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (traceMode>1) System.out.println("Config.txt also copied in PeltaNex_last_version");
			}
		}
		catch (Exception e) { //Catch exception if any
			IJ.showMessage("Message","Error when writing config file: "+e.getMessage());
		}
		if (traceMode>1) System.out.println("writeConfig ... end");
	}

}
