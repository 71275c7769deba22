package org.peltanex;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Panel that also holds the settings read from the configuration file; the statics below keep
 * their initial values whenever the matching key is absent.
 */
public class Config extends JPanel implements ActionListener, FocusListener {

	static DefaultComboBoxModel userCBModel;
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
	 * Copied once when the class is initialised, so a traceMode key parsed below changes
	 * PeltaNex.traceMode but not this copy used for the trace output.
	 */
	static int traceMode = PeltaNex.traceMode;

	/**
	 * Read the config file and initialize related global variables
	 */
	public static void readConfig() {

		// Nothing is thrown to the caller: read and parse failures are caught and printed, and
		// whatever was assigned before the failure stays in effect.
		if (traceMode > 1) {
			System.out.println("readConfig ... start" );
		}
		int i;
		
		// Runs before the file is parsed, so tags added by addToAnonymize from anonymizeExtraTags
		// come after it.
		setAnonymize();

		// Default report language
		PeltaNex.reportLanguage = "EN";
		
		String[] protocolList = new String[0];
		// Room for 100 lines only; a longer file throws on line 101 inside the read try, and the
		// first 100 lines are still parsed.
		String[] configLines = new String[100];
		
		// Only when a config file exists
		if (new File(PeltaNex.CONFIG_FILE_PATH).exists()) {
			if (traceMode > 1) {
				System.out.println("---------------------   CONFIG INFOS  --------------------------");
			}
			
			// Read Config file
			int nbLinesConfig = 0;
			try {
				BufferedReader br = new BufferedReader(new FileReader(PeltaNex.CONFIG_FILE_PATH));
				while (br.ready() == true) {
					// The trailing space keeps an empty value from vanishing: "key=" splits into
					// ["key", " "] instead of ["key"], so fields[1] always exists.
					configLines[nbLinesConfig] = br.readLine() + " ";
					nbLinesConfig = nbLinesConfig + 1;
				}
				br.close();
			} catch (Exception ex) {
				if (traceMode > 1) {
					System.out.println(ex.getMessage());
				}
			} catch (Error e) {
				// An Error is caught as well so parsing still runs on the lines read so far.
				System.out.println("Error when reading config file ");
			}
			
			// Parsing Config file
			try {
				String tempReportLanguage = "";
				String[] fields;
				// A value that does not parse as a number throws and ends the loop at that line;
				// the catch at the end then also skips the list padding, protocols, country and
				// user selection.
				for (i = 0; i < nbLinesConfig; i++) {
					// Lines without "=" are ignored.
					if (configLines[i].contains("=")) {
						// Only the text up to a second "=" is kept: "webSite=a=b" yields "a".
						fields = configLines[i].split("=");									
						// Keys are trimmed and matched ignoring case; when a key repeats, the
						// later line wins.
						if (fields[0].trim().equalsIgnoreCase("userEmails")) {
							// The -1 limit keeps trailing empty entries, so "a/b/" gives three
							// entries; the user lists are matched to userNames by index.
							PeltaNex.userEmails = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userNames")) {
							PeltaNex.userNames = fields[1].split("/", -1);						
						} else if (fields[0].trim().equalsIgnoreCase("userFirstnames")) {
							PeltaNex.userFirstnames = fields[1].split("/", -1);						
						} else if (fields[0].trim().equalsIgnoreCase("userPrefixes")) {
							PeltaNex.userPrefixes = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userSuffixes")) {
							PeltaNex.userSuffixes = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userRadios")) {
							PeltaNex.userRadios = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userCodes")) {
							PeltaNex.userCodes = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userDepartments")) {
							PeltaNex.userDepartments = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("currentUserRank")) {
							PeltaNex.currentUserRank = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("currentUserName")) {
							PeltaNex.currentUserName = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("currentUserEmail")) {
							PeltaNex.currentUserEmail = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("currentUserDepartment")) {
							PeltaNex.currentUserDepartment = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("defaultUserName")) {
							defaultUserName = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("institution")) {
							PeltaNex.institution = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("address")) {
							PeltaNex.address = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("zipCode")) {
							PeltaNex.zipCode = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("town")) {
							PeltaNex.town = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("countryCode")) {
							PeltaNex.countryCode = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("protocols")) {
							protocolList = fields[1].split("/");
						} else if (fields[0].trim().equalsIgnoreCase("lastVersionUsed")) {
							PeltaNex.lastVersionUsed = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("viewProtocols")) {
							PeltaNex.viewProtocols = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("autoImport")) {
							PeltaNex.autoImport = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("autoBrowsing")) {
							PeltaNex.autoBrowsing = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("autoSelection")) {
							PeltaNex.autoSelection = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("automaticXYRegistration")) {
							PeltaNex.automaticXYRegistration = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("mergeSeriesIfContains")) {
							PeltaNex.mergeSeriesIfContains = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("internetUpdate")) {
							PeltaNex.internetUpdate = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveInternetData")) {
							PeltaNex.saveInternetData = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveAnonymData")) {
							PeltaNex.saveAnonymData = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveCsvFile")) {
							PeltaNex.saveCsvFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveJsonFile")) {
							PeltaNex.saveJsonFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveReportFile")) {
							PeltaNex.saveReportFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveRTFFile")) {
							PeltaNex.saveRTFFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("savePdfFile")) {
							PeltaNex.savePdfFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportCurve")) {
							PeltaNex.exportCurve = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportScreenSave")) {
							// exportScreenSave and exportViewer both set exportViewer; whichever
							// appears later in the file wins.
							PeltaNex.exportViewer = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportViewer")) {
							PeltaNex.exportViewer = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportResult")) {
							PeltaNex.exportResult = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportReport")) {
							PeltaNex.exportReport = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("csvImportAllowed")) {
							PeltaNex.csvImportAllowed = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("traceMode")) {
							PeltaNex.traceMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("multiPeaks")) {
							PeltaNex.multiPeaks = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveCurveFile")) {
							PeltaNex.saveCurveFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("locationSelectionMode")) {
							PeltaNex.locationSelectionMode = Integer.parseInt(fields[1].trim());							
						} else if (fields[0].trim().equalsIgnoreCase("T2FittingMode")) {
							T2FittingMode = Integer.parseInt(fields[1].trim());							
						} else if (fields[0].trim().equalsIgnoreCase("licUnitMode")) {
							licUnitMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("licT2Mode")) {
							licT2Mode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("licSIRMode")) {
							licSIRMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("licT2Mode3T")) {
							licT2Mode3T = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("licSIRMode3T")) {
							licSIRMode3T = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("selectMode")) {
							selectMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("selectMode3T")) {
							selectMode3T = Integer.parseInt(fields[1].trim());							
						} else if (fields[0].trim().equalsIgnoreCase("unlimitSelection")) {
							PeltaNex.unlimitSelection = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("noExclusion")) {
							PeltaNex.noExclusion = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("forceUncompress")) {
							PeltaNex.forceUncompress = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("showParsingErrors")) {
							PeltaNex.showParsingErrors = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("allowToAddRoi")) {
							PeltaNex.allowToAddRoi = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiLiver")) {
							PeltaNex.roiLiver = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiMuscle")) {
							PeltaNex.roiMuscle = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiSpleen")) {
							PeltaNex.roiSpleen = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiPancreas")) {
							PeltaNex.roiPancreas = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiHeart")) {
							PeltaNex.roiHeart = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiFat")) {
							PeltaNex.roiFat = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiTube")) {
							PeltaNex.roiTube = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiOther")) {
							PeltaNex.roiOther = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("heartT2starLimit")) {
							PeltaNex.heartT2starLimit = Double.parseDouble(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("heart3TT2starLimit")) {
							PeltaNex.heart3TT2starLimit = Double.parseDouble(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("noiseMode")) {
							PeltaNex.noiseMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("listingMode")) {
							PeltaNex.listingMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("surfaceCoilMode")) {
							PeltaNex.surfaceCoilMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("reportMode")) {
							PeltaNex.reportMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCP")) {
							PeltaNex.dicomSCP = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("dicomAET")) {
							PeltaNex.dicomAET = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("dicomPort")) {
							PeltaNex.dicomPort = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCUHost")) {
							PeltaNex.dicomSCUHost = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCUAET")) {
							PeltaNex.dicomSCUAET = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCUPort")) {
							PeltaNex.dicomSCUPort = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCUModality")) {
							PeltaNex.dicomSCUModality = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("exportMode")) {
							PeltaNex.exportMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("rootPacs")) {
							PeltaNex.rootPacs = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("importPath")) {
							PeltaNex.importPath = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("exportPath")) {
							PeltaNex.exportPath = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("lastPathOpen")) {
							PeltaNex.lastPathOpen = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("reportLanguage")) {
							PeltaNex.reportLanguage = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("updateMode")) {
							PeltaNex.updateMode = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("httpMode")) {
							PeltaNex.httpMode = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("testWebSite")) {
							PeltaNex.testWebSite = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("webSite")) {
							PeltaNex.webSite = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("ironByMRSite")) {
							// ironByMRSite and webSite both set webSite; the later line wins.
							PeltaNex.webSite = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("stopShowSample")) {
							PeltaNex.stopShowSample = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("stopShowHelp")) {
							PeltaNex.stopShowHelp = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("anonymizeExtraTags")) {
							String anoTemp[]= fields[1].trim().split("/");
							for (int t = 0 ; t < anoTemp.length ; t++) {
								// Only entries of exactly 9 characters are passed on; others are
								// dropped without notice.
								if (anoTemp[t].length() == 9) {
									addToAnonymize(anoTemp[t]); 
								}
							}
						}
					}
				}
				// Viewer options are only refreshed once the viewer panels exist.
				if (ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0 ) {
					ViewerControl.initOptions();
				}
				
				// Format lists
				if (PeltaNex.userEmails.length != 0) {
					for (i = 0; i < PeltaNex.userEmails.length; i++) {
						PeltaNex.userEmails[i] = PeltaNex.userEmails[i].trim();
					}
				} else {
					PeltaNex.userEmails = new String[] { "" };					
				}
				if (PeltaNex.userNames.length != 0) {
					for (i = 0; i < PeltaNex.userNames.length; i++) {
						PeltaNex.userNames[i] = PeltaNex.userNames[i].trim();
					}
					// With a single user that user is always made current, overriding
					// currentUserName, currentUserRank and currentUserEmail from the file.
					if (PeltaNex.userNames.length == 1) {
						PeltaNex.currentUserName = PeltaNex.userNames[0];				
						PeltaNex.currentUserRank = 0;
						PeltaNex.currentUserEmail = PeltaNex.userEmails[0];
					}
				} else {
					PeltaNex.userNames = new String[] { "" };					
				}
				// Pad the per-user lists up to the number of user names
				if (PeltaNex.userPrefixes.length != 0) {
					if (PeltaNex.userPrefixes.length < PeltaNex.userNames.length) {
						// copyOf fills the new slots with null, which the loop below turns into ""
						// before trim is called.
						PeltaNex.userPrefixes = Arrays.copyOf(PeltaNex.userPrefixes, PeltaNex.userNames.length);
					}
					for (i = PeltaNex.userPrefixes.length; i < PeltaNex.userNames.length; i++) {
						PeltaNex.userPrefixes[i] = "";
					}
					for (i = 0; i < PeltaNex.userPrefixes.length; i++) {
						if (PeltaNex.userPrefixes[i] == null) {
							PeltaNex.userPrefixes[i] = "";
						}
					}
				} else {
					PeltaNex.userPrefixes = new String[] { "" };					
				}
				// Needs every entry non-null, which the padding above ensures.
				for (i = 0; i < PeltaNex.userPrefixes.length; i++) {
					PeltaNex.userPrefixes[i] = PeltaNex.userPrefixes[i].trim(); 
				}
				// Same padding and trimming as for userPrefixes.
				if (PeltaNex.userSuffixes.length != 0) {
					if (PeltaNex.userSuffixes.length < PeltaNex.userNames.length) {
						PeltaNex.userSuffixes = Arrays.copyOf(PeltaNex.userSuffixes, PeltaNex.userNames.length);
					}
					for (i = 0; i < PeltaNex.userSuffixes.length; i++) {
						if (PeltaNex.userSuffixes[i] == null) {
							PeltaNex.userSuffixes[i] = "";
						}
					}
				} else {
					PeltaNex.userSuffixes = new String[] { "" };					
				}
				for (i = 0; i < PeltaNex.userSuffixes.length; i++) {
					PeltaNex.userSuffixes[i] = PeltaNex.userSuffixes[i].trim(); 
				}
				if (PeltaNex.userRadios.length != 0) {
					if (PeltaNex.userRadios.length < PeltaNex.userNames.length) {
						PeltaNex.userRadios = Arrays.copyOf(PeltaNex.userRadios, PeltaNex.userNames.length);
					}
					for (i = 0; i < PeltaNex.userRadios.length; i++) {
						if (PeltaNex.userRadios[i] == null) {
							PeltaNex.userRadios[i] = "";
						}
					}
				} else {
					PeltaNex.userRadios = new String[] { "" };					
				}
				for (i = 0; i < PeltaNex.userRadios.length; i++) {
					PeltaNex.userRadios[i] = PeltaNex.userRadios[i].trim(); 
				}
				if (PeltaNex.userCodes.length != 0) {
					if (PeltaNex.userCodes.length < PeltaNex.userNames.length) {
						PeltaNex.userCodes = Arrays.copyOf(PeltaNex.userCodes, PeltaNex.userNames.length);
					}
					for (i = 0; i < PeltaNex.userCodes.length; i++) {
						if (PeltaNex.userCodes[i] == null) {
							PeltaNex.userCodes[i] = "";
						}
					}
				} else {
					PeltaNex.userCodes = new String[] { "" };					
				}
				for (i = 0; i < PeltaNex.userCodes.length; i++) {
					PeltaNex.userCodes[i] = PeltaNex.userCodes[i].trim(); 
				}			
				if (PeltaNex.userDepartments.length != 0) {
					if (PeltaNex.userDepartments.length < PeltaNex.userNames.length) {
						PeltaNex.userDepartments = Arrays.copyOf(PeltaNex.userDepartments, PeltaNex.userNames.length);
					}
					for (i = 0; i < PeltaNex.userDepartments.length; i++) {
						if (PeltaNex.userDepartments[i] == null) {
							PeltaNex.userDepartments[i] = "";
						}
					}
				} else {
					PeltaNex.userDepartments = new String[] { "" };					
				}
				for (i = 0; i < PeltaNex.userDepartments.length; i++) {
					PeltaNex.userDepartments[i] = PeltaNex.userDepartments[i].trim(); 
				}				
				if (protocolList.length != 0) {
					PeltaNex.protocols = new String[protocolList.length];
					for (i = 0; i < protocolList.length; i++) {
						// Any protocol name starting with "Automatic" is replaced by "Iron & fat".
						if (protocolList[i].startsWith("Automatic")) {
							protocolList[i] = "Iron & fat";
						}
						PeltaNex.protocols[i] = protocolList[i];
					}
				} else {
					// With no protocols key the single default protocol is used, so protocols[0]
					// below always exists.
					PeltaNex.protocols = new String[] { "Iron & fat" };					
				}
				// The combo box model is only rebuilt when one has already been created.
				if (PeltaNex.protocolCBModel != null) {
					PeltaNex.protocolCBModel = new DefaultComboBoxModel<>(PeltaNex.protocols);
				}
				PeltaNex.currentProtocol = PeltaNex.protocols[0];
				// If no code matches, l stays 0 and country becomes countries[0]; if several
				// match, the last one wins. countries and countriesCode must line up by index.
				if (!"".equals(PeltaNex.countryCode)) {
					int l=0;
					for (i = 0 ; i < PeltaNex.countriesCode.length ; i++) {
						if (PeltaNex.countriesCode[i].equalsIgnoreCase(PeltaNex.countryCode)) {
							l=i;
						}
					}
					PeltaNex.country = PeltaNex.countries[l];
				}
				// Runs after all keys and lists are in place; listUserCB then gets userCBModel and
				// selects the current user, which may have come from the single-user rule above.
				addOrRemoveSelect();
				if (PeltaNex.listUserCB != null) {
					PeltaNex.listUserCB.setModel(userCBModel);
					PeltaNex.listUserCB.setSelectedItem(PeltaNex.currentUserName);
				}
			} catch (Exception ex) {
				System.out.println("Exception when reading config file ");
				ex.printStackTrace();
			} catch (Error e) {
				System.out.println("Error when reading config file ");
			}
		} else {
			// No config file --> consider as a new License
			PeltaNex.newLicense = true;
		}

		if (traceMode > 1) {
			System.out.println("readConfig ... end");
		}	
	}
	
}
