/*
 * Imports DICOM images from a file or folder into the shared browser hierarchy as one map of
 * fields per study, one per series and one per image. The constructor resets the static counters,
 * sets the browsing state, and calls parseFolder, which passes each file from a DICOMDIR or from a
 * recursive listing to importDicomFile. It then clears the browsing state, reports exclusions and
 * parsing errors, finalises the hierarchy and may auto-open a single study. importDicomFile reads
 * the header through DicomHeader and reuses maps that BrowserControl already holds or builds new
 * ones. It applies the exclusion rules, derives series grouping, coil type and image numbering,
 * and passes the three maps to BrowserControl.addDataToHierarchy. Counters, logs, the joined
 * series number and the coil alert flags are static, so every instance shares them and each
 * constructor resets them.
 */
package org.peltanex;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectory;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.utils.FileUtilities;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;

/**
 * Instance fields keep date parsing and the per-study merged series slots. Static fields carry the
 * counters and logs that the constructor resets before parsing and reads back afterwards.
 */
public class DicomParser {
    /**
     * Parses the eight-digit year, month, day form read from the birth date and study date tags.
     */
    private DateFormat dicomDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Used only to timestamp the head of the parsing error log.
     */
    private DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * Epoch placeholders. The birth date is set to null for each new study, and only a parsed
     * value lets the age be computed.
     */
    private Date patientDobDate = new Date(0);
    private Date studyDateDate = new Date(0);
    /**
     * Twenty slots that map a combined multi-echo description to the series number it was first
     * given. They are reallocated for each new study, so one mapping never spans two studies.
     */
    private String ME_SerieDescr[] = new String[20];
    private String ME_SerieNum[] = new String[20];
	/**
	 * Study UID of the file being parsed, used as the key when a study is listed in the coil
	 * alert.
	 */
	static String parsingDicomUID = "";
	/**
	 * Gets one line per excluded file, with its path and reason; the Show me details window
	 * displays it.
	 */
	static String excluded = "";
	/**
	 * Exclusion counters, one per reason. Their sum decides whether the summary dialog appears
	 * after parsing.
	 */
	static int nonDicom = 0, notUncompressedDicom = 0, wrongDicom = 0, notGRorRM = 0, phase = 0;
	static int diff = 0, contrast = 0, stir = 0;
	/**
	 * numFile is incremented once per newly created study.
	 */
	static int numFile = 0, numSerieGRECombined = 0;
    /**
     * siemensCoilAlert stays true while the coil alert window is open and holds the constructor in
     * its wait loop. siemensCoilAlertStudy is reset for each new study, so each study is appended
     * to the alert only once.
     */
    static boolean siemensCoilAlert = false, siemensCoilAlertStudy = false;
    /**
     * Study UIDs already written into the alert text, so a study is never listed twice.
     */
    static ArrayList<String> siemensCoilAlertList;
    /**
     * Copied from PeltaNex when the class loads; setTrace changes it later.
     */
    static int traceMode = PeltaNex.traceMode; // 0 for no trace
    /**
     * Created the first time a file needs the coil alert while this parser has no frame yet.
     */
    JFrame siemensCoilAlertFrame=null;
    JTextArea alertSiemensTextArea=null;
	/**
	 * Header of the current file. It is a field so that the catch block in importDicomFile can
	 * append its de-identified dump.
	 */
	DicomHeader dh = null;
	/**
	 * Count and text of the exceptions caught in importDicomFile. The text is filled only when
	 * showParsingErrors is 1.
	 */
	static int parsingErrors = 0;
	static String parsingErrorsLog = "";
	/**
	 * Last path written into the error log, so several exceptions from one file share a single
	 * File heading.
	 */
	static String currentPathError = "";
	/**
	 * Series number shared by the current run of merged echo series. -9 means no run has started.
	 * An incoming series whose number minus its echo is more than 3 away replaces it (see the
	 * merge step).
	 */
	static int joinedSerieNum=0;

    /**
     * Prints s only when the trace level is at least level; every call in this class passes 2.
     */
    protected void logLn(int level, String s) {
        if(traceMode>=level) {
        	System.out.println(s);
        }
    }

	/**
	 * Runs the whole import synchronously. It returns only after parsing, reporting, finalising
	 * and the coil alert wait are done.
	 */
	public DicomParser(String path) {
		numFile = 0;
        numSerieGRECombined = 0;
		nonDicom = 0;
		wrongDicom = 0;
		notUncompressedDicom = 0;
		phase = 0;
		notGRorRM = 0;
		diff = 0;
		contrast = 0;
		stir = 0;
		excluded = "";
		parsingErrors = 0;
		parsingErrorsLog = "";
		// Sentinel so that the first merged series always starts a new joined number.
		joinedSerieNum=-9;
        patientDobDate = new Date(0);
        studyDateDate = new Date(0);
        siemensCoilAlert = false;
        alertSiemensTextArea=null;
        siemensCoilAlertFrame=null;
        (new File(PeltaNex.TMP_PATH)).mkdir();
		siemensCoilAlertList = new ArrayList<String>();
		BrowserControl.setBrowsingState(true); // Common state to import & stop import button

		BrowserView.setBrowsingButtonLabel(true);
		// Walks path and imports files for as long as the browsing state stays true.
		parseFolder(path, (PeltaNex.forceUncompress==1));
		BrowserControl.setBrowsingState(false); // Common state to import & stop import button
		BrowserView.setBrowsingButtonLabel(false);
		
		// Sum of every exclusion reason. Parsing errors are kept apart because they can be shown
		// in their own window.
		int fileErrors = nonDicom+wrongDicom+notUncompressedDicom+phase+notGRorRM+diff+contrast+stir;
		// & binds tighter than |, so this means: some file was excluded, or parsing errors exist
		// and their detail window is off. Example: 0 exclusions and 3 errors with
		// showParsingErrors 0 gives a plain message that lists only the error count.
		if(fileErrors>0 | (parsingErrors>0)&(PeltaNex.showParsingErrors==0)) {
			String exclusions = "";
			if(nonDicom>0)
				exclusions += "\n   . " + Integer.toString(nonDicom) + " non DICOM files";
			if(wrongDicom>0)
				exclusions += "\n   . " + Integer.toString(wrongDicom) + " DICOM files not readable";
			if(notUncompressedDicom>0)
				exclusions += "\n   . " + Integer.toString(notUncompressedDicom) + " DICOM files not uncompressed";
			if(notGRorRM>0)
				exclusions += "\n   . " + Integer.toString(notGRorRM) + " image type not GR or RM or EP";
			if(diff>0)
				exclusions += "\n   - " + Integer.toString(diff) + " diffusion images";
			if(contrast>0)
				exclusions += "\n   . " + Integer.toString(contrast) + " post-contrast images";
			if(stir>0)
				exclusions += "\n   . " + Integer.toString(stir) + " STIR images";
			if(phase>0)
				exclusions += "\n   . " + Integer.toString(phase) + " phase reconstruction images";
			if(parsingErrors>0)
				exclusions += "\n   . " + Integer.toString(parsingErrors) + " DICOM parsing errors: check \"Show browsing errors\" in Configuration panel to catch details)";
			// Only parsing errors are reported here, so there is no exclusion list to offer
			// details for.
			if(fileErrors==0)
				JOptionPane.showMessageDialog(null, "Files excluded:"+exclusions);
			else {
				// Index 1 is the second button, Show me details. Closing the dialog returns -1 and
				// opens nothing.
				Object[] options = {"Ok","Show me details ..."};
				int i = JOptionPane.showOptionDialog(null, 
							"Files excluded:"+exclusions,
							"Image rejected",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,null,options, options[0]);
				if (i==1) {
					JFrame excludedFrame = new JFrame("Excluded files");
					excludedFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					JTextArea area = new JTextArea();
					area.setText(excluded);
					JScrollPane scrollPane = new JScrollPane(area);
					// Preferred and maximum size follow the main window less fixed margins; 600 by
					// 400 is the minimum.
					Dimension maxDim = new Dimension(PeltaNex.getWidth()-400, PeltaNex.getInnerHeight()- 150);
					Dimension minDim=new Dimension(600,400);
			        scrollPane.setMinimumSize(minDim);
					scrollPane.setPreferredSize(maxDim);
					scrollPane.setMaximumSize(maxDim);
					excludedFrame.add(scrollPane);
				    excludedFrame.pack();
		        	excludedFrame.setVisible(true);
				}
			}
		}
		
		// Shown independently of the summary dialog, using the details collected in
		// importDicomFile's catch block.
		if(PeltaNex.showParsingErrors==1 & (parsingErrors>0)) {
			JFrame errorsFrame = new JFrame("Parsing errors when reading files");
			errorsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			JTextArea area = new JTextArea();
			area.setText(parsingErrorsLog);
			JScrollPane scrollPane = new JScrollPane(area);
			Dimension maxDim = new Dimension(PeltaNex.getWidth()-400, PeltaNex.getInnerHeight()- 150);
			Dimension minDim=new Dimension(600,400);
	        scrollPane.setMinimumSize(minDim);
			scrollPane.setPreferredSize(maxDim);
			scrollPane.setMaximumSize(maxDim);
			errorsFrame.add(scrollPane);
		    errorsFrame.pack();
		    errorsFrame.setVisible(true);
		}

		// Called once every file has been added, and before the wait loop and the single-study
		// check.
		BrowserControl.finalizeHierarchy();

    	// This loop blocks the constructor while siemensCoilAlert is true, that is until the user
    	// closes the Siemens coil alert window.
    	while(siemensCoilAlert) {
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
		// Reached only after the alert wait, so auto-opening never happens while the coil alert
		// window is still open.
		if((BrowserControl.dicomHierarchy.getChildCount() == 1) && (PeltaNex.autoSelection == 1)) { // One study loaded
			BrowserControl.openIfSameLocation();
		}
	}

	/**
	 * parsing a file or a folder (and by recurrence, all its files and subfolder files)
	 * 
	 * @param  pathName : the path name of the file or the folder to parse
	 */
	private void parseFolder(String pathName, boolean uncompress) {
		// A null path only logs completion; an empty path returns silently.
		if(pathName == null) {
			logLn(2,"Media import complete");
			return;
		} else if(pathName.equals(""))
			return;
		
		File path = new File(pathName);
		File dicomdirFile = null;
		
		// Lookup for DICOMDIR
		if (path != null && path.exists()) {
			if (path.isFile()) {
				// A single file counts as a DICOMDIR only when its name is DICOMDIR in any letter
				// case. Any other single file goes to the recursive listing below.
				if (path.getName().toUpperCase(Locale.US).equals("DICOMDIR")) {
					dicomdirFile = path;
				}
			} else if(path.isDirectory()) {
				// Inside a folder, exactly three spellings are tried, in this order.
				File tryFile = new File(path, "DICOMDIR");
				if (tryFile != null && tryFile.exists()) {
					dicomdirFile = tryFile;
				} else {
					tryFile = new File(path, "Dicomdir");
					if (tryFile != null && tryFile.exists()) {
						dicomdirFile = tryFile;
					} else {
						tryFile = new File(path, "dicomdir");
						if ((tryFile != null && tryFile.exists())) {
							dicomdirFile = tryFile;
						}
					}
				}
			}
		}
		
		if (dicomdirFile != null) {
			logLn(2,"Found DICOMDIR at: " + dicomdirFile);

			// Read DICOMDIR
			AttributeList list = new AttributeList();
			DicomDirectory dicomDirectory = null;
			try {
				// PixelMed reads the whole DICOMDIR into an attribute list, which is then wrapped
				// as a directory tree.
				DicomInputStream i = new DicomInputStream(new BufferedInputStream((new FileInputStream(dicomdirFile))));
				list.read(i);
				i.close();													
				dicomDirectory = new DicomDirectory(list);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (DicomException e1) {
				e1.printStackTrace();
			}
			
			// If the DICOMDIR could not be read, dicomDirectory stays null here: it is counted as a
			// file not readable and no file is imported.
			HashMap referencedFiles = new HashMap();
			// Otherwise the keys are referenced file paths resolved against the DICOMDIR's own
			// folder. Files in the folder that the DICOMDIR does not reference are not imported.
			if (dicomDirectory == null) {
				excluded += dicomdirFile + " no DICOMDIR readable\n";
				wrongDicom++;
			} else
				referencedFiles = dicomDirectory.findAllContainedReferencedFileNamesAndTheirRecords(
					dicomdirFile.getParentFile().getPath());
			// count only numbers the trace lines.
			int count = 0;
			// The non-short-circuit & still tests the browsing state on every pass. Clearing that
			// state, which the stop import button shares, ends the loop after the current file.
			for(Iterator it = referencedFiles.keySet().iterator(); it.hasNext() & BrowserControl.getBrowsingState();) {
				String mediaFileName = (String)it.next();
				logLn(2,"DICOMDIR entry (" + count + "): " + mediaFileName);

				// import images
				importDicomFile(mediaFileName);
				
				++count;
			}
		} else {
			// There is no DICOMDIR
			logLn(2,"No DICOMDIR");
			// Every file under path at any depth is attempted. Non-DICOM files are sorted out and
			// counted by importDicomFile.
			ArrayList listOfAllFiles = FileUtilities.listFilesRecursively(path);
			// Printed whatever the trace level.
			System.out.println("Files found="+listOfAllFiles.size());
			int count = 0;
			// Same stop rule as the DICOMDIR loop.
			for(Iterator it = listOfAllFiles.iterator(); it.hasNext()& BrowserControl.getBrowsingState();) {
				File mediaFile = (File)it.next();
				logLn(2,"file (" + count + "): " + mediaFile.getAbsolutePath());

				// import images
				importDicomFile(mediaFile.getAbsolutePath());

				++count;
			}
		}
		logLn(2,"Media import complete");
	}
	
	/**
	 * parsing a DICOM file to import data into hierarchy
	 * 
	 * @param  path : the path of the DICOM file
	 */

	private String importDicomFile(String path) {
		// Returns the level created for this file ("study", "serie" or "image"), or "" when the
		// file was skipped, excluded or already present; after an exception it returns the level
		// reached so far. parseFolder ignores the value. Lookups run from study down to image:
		// once a level is new, its children cannot be found, so their searches are skipped and
		// their maps built fresh.
		Map<String, String> studyData = null;
		Map<String, String> serieData = null;
		Map<String, String> imageData = null;
		
		// Scratch value reused by each numeric tag parsed below.
		double d = 0.0 ;
		String studyUID = "", serieUID = "", updatedLevel = "", tag = "", folderName = "";
		// Shows the file being read in the help label.
		PeltaNex.setHelpLabel("info", "File: " + path);
		logLn(2,"Reading dicom header of " + path);
		try {
			// Read the DICOM file
			dh = new DicomHeader(path);
		
			// Check if compressedand uncompress if necessary
	        if(PeltaNex.forceUncompress == 1 & dh.isCompressed()) {
	        	// The uncompressed copy goes to a temp path. An empty result, or a path to a file
	        	// that does not exist, counts the file as not uncompressed and skips it.
	        	String uncomp = Dicom.uncompressThisDicomFileInTemp(path);
	        	if(!(!uncomp.equals("") & (new File(uncomp)).exists())) {
	        		notUncompressedDicom++;
	        		return("");
	        	} else {
	        		path = uncomp;
	        		// If neither header form was readable from the compressed file, the copy is
	        		// read again. Otherwise the existing header is kept and flagged as
	        		// uncompressed, so imageData records compressed 0 while path points at the
	        		// copy.
	        		if((dh.getList() == null & dh.getHeaderIJ() == null)) {
		        		dh = new DicomHeader(path);
	        		} else {
	        			dh.setCompressed(false);
	        		}
	        	}
	        }
	        // Counted as non-DICOM, with its reason added to the excluded list.
	        if (dh == null) {
				logLn(2,"DicomHeader is null");
				excluded += path + " excluded because dicom header is null\n";
				nonDicom++;	
				return(updatedLevel);
			} else if(dh.getList() == null & dh.getHeaderIJ() == null) { // Not DICOM
				logLn(2,"Dicom header attribute list is null: error="+dh.getError()+" and message="+dh.getMessage());
				excluded += path + " no header readable: error="+dh.getError()+" - "+dh.getMessage()+"\n";
				wrongDicom++;	
				return(updatedLevel);
			} else { // Image DICOM to be parsed
				// Modality is trimmed because it is compared exactly against CT and MR below.
				String modality = dh.searchTag("0008,0060").trim();
				studyUID = dh.searchTag("0020,000D");
				// Files without a study UID are dropped without being counted in any exclusion
				// total.
				if(studyUID.equals("")) {
	        		logLn(2,"Empty UID then non integrated: " + path);
	        		return("");
	        	}
				parsingDicomUID = studyUID;
				logLn(2,"parsing study with DicomUID: "+ parsingDicomUID);
				
				// ================= 1st level: study (patient) =================
				studyData = BrowserControl.searchStudyData(studyUID);
				// New study: the merge slots and the per-study alert flag are reset before the
				// study fields are filled.
				if(studyData == null) { // No data for this study
					siemensCoilAlertStudy = false;
					++numFile;
					updatedLevel = "study";
					studyData = new HashMap<String, String>();
					
					ME_SerieDescr = new String[20];
					ME_SerieNum = new String[20];
					
					studyData.put("studyUID",studyUID);
					studyData.put("modality",modality);
					studyData.put("institutionName", dh.searchTag("0008,0080"));
					studyData.put("deviceBrand", dh.searchTag("0008,0070"));
					studyData.put("deviceName", dh.searchTag("0008,1090"));
					tag = dh.searchTag("0010,0010");
					if(!tag.equals("")) {
			        	tag = tag.trim();
					}
					studyData.put("patientName", tag);
					// This folderName is replaced after the block and is only logged.
					folderName = tag.replace("^", "_");
					studyData.put("patientId", dh.searchTag("0010,0020"));
					studyData.put("patientSex", dh.searchTag("0010,0040"));
					studyData.put("patientWeight", dh.searchTag("0010,1030"));
					studyData.put("patientHeight", dh.searchTag("0010,1020"));
					studyData.put("accessionNumber", dh.searchTag("0008,0050"));
					studyData.put("studyID", dh.searchTag("0020,0010"));
					tag = dh.searchTag("0010,0030");
					folderName += tag;
					// Reset to null so that a missing or unparsable birth date never feeds the age
					// computation.
					patientDobDate = null;
					if(!tag.equals("")) { 
						try {
							patientDobDate = new Date(dicomDateFormat.parse(tag).getTime());
						} catch (Exception exc) {
							patientDobDate = null;
							exc.printStackTrace();
						}
					}
					// The slash form comes from the raw tag, so it is stored even when parsing
					// failed.
					studyData.put("patientDoB", Tools.dicomDateToSlashDate(tag));
					// Age example: 045Y loses one leading zero and the Y, giving 45.
					tag = dh.searchTag("0010,1010");
					if(tag.startsWith("0")) {
			        	tag = tag.substring(1);
					}
		        	tag = tag.replace("Y","");
		        	studyData.put("patientAge", tag);
		        	// Study description is the modality, a space, then the study description tag,
		        	// with each ^ turned into -. Example: MR and A^B give MR A-B. When both are
		        	// empty the value stays a single space.
		        	tag = dh.searchTag("0008,0060");
		        	tag += " " + dh.searchTag("0008,1030");
		        	if(!tag.equals(" ")) {
			        	Pattern modele = Pattern.compile("\\^");
			        	String[] items = modele.split(tag);
			        	tag = "";
			        	for (int p =0; p<items.length; ++p) {
			        		tag += items[p]+"-";
			        	}
			        	tag = tag.substring(0,tag.length()-1);
		        	}
					studyData.put("studyDesc", tag);

					// The age is computed from the two dates only when the age tag gave nothing
					// and the birth date parsed.
					tag = dh.searchTag("0008,0020"); 
					if(!tag.equals("")) {
						try {
							studyDateDate = new Date(dicomDateFormat.parse(tag).getTime());
							if(studyData.get("patientAge").equals("") & patientDobDate!=null)
								studyData.put("patientAge",String.valueOf(Tools.computeAge(patientDobDate,studyDateDate)));
						} catch (Exception exc) {
							logLn(2,"Study date " + tag + " is not parsable!");
						}
						studyData.put("studyDate", Tools.dicomDateToSlashDate(tag));
					} else {
						// Placeholders keep the date and time keys present, so later string
						// operations on them always find a value.
						studyData.put("studyDate", "00/00/00");					
					}
					tag = dh.searchTag("0008,0030");
					if(!tag.equals("")) {
						studyData.put("studyTime", Tools.dicomTimeToSlashTime(tag));
					} else {
						studyData.put("studyTime", "00:00:00");
					}
					studyData.put("magneticField", dh.searchTag("0018,0087").trim());
					studyData.put("deviceModel", dh.searchTag("0008,1090").trim());
					studyData.put("deviceSerialNumber", dh.searchTag("0018,1000").trim());
					studyData.put("resonanceFrequency", dh.searchTag("0018,0084").trim());
					logLn(2,"End reading patient and study data");
				}
				logLn(2,"studyData: "+ studyData.toString());
				
				// Rebuilt from the stored map, so it also works for a study found by the lookup. A
				// name A^B gives A_B_ followed by the study date with each / turned into _.
				folderName = (studyData.get("patientName").replace("^", "_"))+"_"+(studyData.get("studyDate").replace("/", "_"));
				logLn(2,"patient folder: "+folderName);

				// ================= 2nd level: series =================
				
				String serieDesc = dh.searchTag("0008,103E");
				// serieDesc keeps this cleaned form for the reconstruction, exclusion and merge
				// tests below.
				serieDesc = serieDesc.replace('/','-');
	            serieDesc = serieDesc.trim();
	            // An empty series time becomes "0" before the series lookup.
	            String serieTime = dh.searchTag("0008,0031");
	            if(serieTime=="")
	            	serieTime="0";
				String mapIntercept = "0", mapFactor = "1";
	            int numTE = 0;
	            
	            serieUID = dh.searchTag("0020,000E");
	            logLn(2,"serieUID=" + serieUID);
	    		// For the brand tested here, a final UID component of fewer than four characters
	    		// is dropped, so UIDs that differ only in it become one. Example: an ending
	    		// .1001.2 becomes .1001, while a final component of four or more characters is
	    		// kept.
	    		if(studyData.get("deviceBrand").toLowerCase().contains("philips") && (serieUID.lastIndexOf(".") > serieUID.length()-5)) {
	    			serieUID = serieUID.substring(0,serieUID.lastIndexOf("."));
					logLn(2,"Philips corrected serieUID=" + serieUID);
	    		}
			    
				String imageType = dh.searchTag("0008,0008");
				logLn(2,"modality="+modality+" - imageType="+imageType);
				String suffixSerie = "";

				String seqRecoAs = ""; 
		        // The first match wins. Reconstructed maps and fat or water images get a suffix on
		        // the UID so they form a series apart from their source. The description-based
		        // cases only set seqRecoAs and keep the UID. Example: image type with T2_STAR
		        // turns UID X into X.1.
		        if(modality.equals("CT")) {
		        	seqRecoAs = "CT";
		        } else if(imageType.contains("T2_STAR")) { // T2* map reconstructed
					seqRecoAs = "T2* map ";
	            	suffixSerie = ".1";
	            	serieUID += suffixSerie;
				} else if(imageType.contains("R2_STAR")) { // R2* map reconstructed
					seqRecoAs = "R2* map ";
	            	suffixSerie = ".1";
	            	serieUID += suffixSerie;
				} else if(imageType.contains("\\FF\\") | imageType.contains("FAT_FRACTION")) { // Fat fraction map reconstructed
					seqRecoAs = "FF map ";
	            	suffixSerie = ".2";
	            	serieUID += suffixSerie;
				} else if(imageType.contains("\\F\\F\\")) { // Fat images reconstructed
	            	suffixSerie = ".3";
                    serieUID += suffixSerie;
				} else if(imageType.contains("\\W\\W\\")) { // Water images reconstructed
		            suffixSerie = ".4";
		            serieUID += suffixSerie;
				} else if(imageType.contains("\\W\\W\\")) { // Water images reconstructed
		            suffixSerie = ".4";
		            serieUID += suffixSerie;
		        } else if(serieDesc.contains("_Output_FatP")) { // Fat fraction map
					seqRecoAs = "FF map ";
		        } else if(serieDesc.contains("_Output_FP")) { // Fat fraction map
					seqRecoAs = "FF map ";
		        } else if(serieDesc.contains("FatFrac: IDEAL")) { // Fat fraction map
					seqRecoAs = "FF map ";
		        } else if(serieDesc.contains("_Output_EffR2s")) { // R2* map
					seqRecoAs = "R2* map ";
		        } else if(serieDesc.contains("_Output_R2s_Eff")) { // R2* map
					seqRecoAs = "R2* map ";
		        } else if(serieDesc.contains("R2*: IDEAL")) { // R2* map
					seqRecoAs = "R2* map ";
		        } else if(serieDesc.contains("UTE")) { // Ultrashort echo time series handled as multi-echo
		        	seqRecoAs = "ME ";
				}


				if(imageType!=null)
					logLn(2,"modality="+modality+" - imageType: "+imageType+", seqRecoAs : "+seqRecoAs+" device = "+studyData.get("deviceBrand")+"");
				else
					logLn(2,"modality="+modality+" - imageType: null, seqRecoAs : "+seqRecoAs+" device = "+studyData.get("deviceBrand")+"");

                // After a new study, serieData stays null here, so a new series is built without a
                // search.
                if(updatedLevel.equals("")) // no need to search is nothing was found before
                	serieData = BrowserControl.searchSerieData(studyData.get("studyUID"), serieUID, serieTime);
				if(serieData == null) { // Serie data not already exists, create a new one
					updatedLevel = "serie";
					serieData = new HashMap<String, String>();
					serieData.put("serieUID", serieUID);
					serieData.put("studyUID", studyUID); // Store also id of parent study
					String sType = dh.searchTag("0018,0020");
					// Exclusion rules run only when a series is first created and exclusion is
					// enabled. The first matching rule counts the file and returns "", so nothing
					// from this file reaches the hierarchy.
					if(PeltaNex.noExclusion==0) {
						if((serieDesc.indexOf("DIFF")>-1) | (dh.searchTag("0008,9209").contains("DIFF"))) {
							excluded += path + " excluded because series description contains DIFF: "+serieDesc+"\n";
							diff++;	
							logLn(2,"diff"+"  exclusion");
							return("");
						} else if(!dh.searchTag("0008,0010").isEmpty()) {
							excluded += path + " excluded because sequence is injected: "+dh.searchTag("0008,0010")+"\n";
							contrast++;	
							logLn(2,"contrast tag"+"  exclusion" + "= "+dh.searchTag("0008,0010"));
							return("");
						} else if((dh.searchTag("0008,0008")).contains("PHASE MAP")) {
							phase++;	
							excluded += path + " excluded because image type contains PHASE MAP: "+dh.searchTag("0008,0008")+"\n";
							logLn(2,"Image type"+"  exclusion" + " = "+dh.searchTag("0008,0008"));
							return("");
						} else if((dh.searchTag("0008,9209")).contains("STIR")) {
							logLn(2,"Image STIR"+"  exclusion"+" = "+dh.searchTag("0008,9209"));
							excluded += path + " excluded because sequence has STIR impulsion: "+dh.searchTag("0008,9209")+"\n";
							stir++;	
							return("");
						} else if(!sType.equals("") &!(sType.contains("GR") | sType.contains("RM") | sType.contains("EP"))) {
							notGRorRM++;	
							excluded += path + " excluded because sequence type is not GR RM or EP: "+sType+"\n";
							logLn(2,"Image type"+"  exclusion" + " = "+sType);
							return("");
						}
					}
		            serieData.put("serieTime",serieTime);
					serieData.put("seqType", sType);
					serieData.put("seqRecoAs",seqRecoAs);
					serieData.put("serieDesc", serieDesc);
					serieData.put("seqName", dh.searchTag("0018,0024"));
					serieData.put("seqContrast", dh.searchTag("0008,9209"));
					serieData.put("seqVariant", dh.searchTag("0018,0021"));
					serieData.put("seqOptions", dh.searchTag("0018,0022"));
					//
					//   MAP reconstructed parameters: additional tags
					//
					if(seqRecoAs.contains("map") & studyData.get("deviceBrand").toLowerCase().contains("philips")) {
						if(StringUtils.isNumeric(dh.searchTag("2005,100D"))) {
							serieData.put("mapIntercept", dh.searchTag("2005,100D")); 
                        } else if(seqRecoAs.contains("FF")) {
							serieData.put("mapIntercept", "1365.0"); 
                        } else if(seqRecoAs.contains("T2")) {
							serieData.put("mapIntercept", "0"); 
                        } else if(seqRecoAs.contains("FF")) {
							serieData.put("mapFactor", dh.searchTag("2005,100E")); 
                        }
						if(StringUtils.isNumeric(dh.searchTag("2005,100E"))) {
							serieData.put("mapFactor", dh.searchTag("2005,100E")); 
                        } else if(seqRecoAs.contains("FF")) {
							serieData.put("mapFactor", "1365.0"); 
                        } else if(seqRecoAs.contains("T2")) {
							serieData.put("mapFactor", "40.95"); 
                        }
					}
					// For this brand, the factor is 10 when that tag's text contains 1 equals 0.1,
					// or for any T2 map; the intercept is never set.
					if(seqRecoAs.contains("map") & studyData.get("deviceBrand").toLowerCase().contains("siemens")) {
						if(dh.searchTag("0020,4000").contains("1 equals 0.1")) {
							serieData.put("mapFactor", "10"); 
                        } else if(seqRecoAs.contains("T2")) {
							serieData.put("mapFactor", "10");  
                        }
						logLn(2,"New serie with mapFactor = "+serieData.get("mapFactor")+" mapIntercept = "+serieData.get("mapIntercept"));
					}
					// TR and flip angle are rounded to whole numbers, so 2.3 gives 2.
					// Double.valueOf throws on non-numeric text, which sends the file to the catch
					// block as a parsing error.
					tag = dh.searchTag("0018,0080");					
					if(!tag.equals("")) {
						tag = tag.trim();
						d = Double.valueOf(tag);
						serieData.put("tr",String.valueOf(Math.round(d)));
					}
					tag = dh.searchTag("0018,1314");					
					if(!tag.equals("")) {
						tag = tag.trim();
						d = Double.valueOf(tag);
						serieData.put("fa",String.valueOf(Math.round(d)));
					}

					// Defaults to NORM. It is cleared for MR series without the standard coil tag,
					// and raised to NORM+ below from the image type.
					serieData.put("normalization", "NORM");
                    serieData.put("transmittingCoil", dh.searchTag("0018,1251"));
					String receivingCoil="";
					String receivingCoil_1="";
					String receivingCoil_2="";
					// Keywords are tested on the upper-cased name in this order, and the first
					// match wins. A name matching none keeps its upper-cased text. BODY with any
					// digit counts as Surface (BODY18), while plain BODY is Body.
					receivingCoil_1 = dh.searchTag("0018,1250");					// 0018,1250
					if(!receivingCoil_1.equals("")) {
						receivingCoil = receivingCoil_1.trim().toUpperCase();
						if ((receivingCoil.indexOf("SENSE-BODY")>-1)) {
							receivingCoil = "Body";
						} else if(receivingCoil.indexOf("BDY SPN")>-1) {
							receivingCoil = "Body";
						} else if(receivingCoil.indexOf("SENSE")>-1) {
							receivingCoil = "Surface";
						} else if(receivingCoil.indexOf("8CH")>-1) {
							receivingCoil = "Surface";
						} else if(receivingCoil.indexOf("MULTI")>-1) {
							receivingCoil = "Surface";
						} else if(receivingCoil.indexOf("TORS")>-1) {
							receivingCoil = "Surface";
						} else if(receivingCoil.indexOf("CORPS")>-1) {
							receivingCoil = "Body";
						} else if(receivingCoil.indexOf("BODY")>-1) {
							if(receivingCoil.matches(".*\\d.*"))
								receivingCoil = "Surface";
							else
								receivingCoil = "Body";
						} 
					} else {
						// Non-MR files without the standard tag keep an empty coil and the NORM
						// default.
						if(modality.equals("MR")) {
							serieData.put("normalization", "");
							// Search for the private coil field
							receivingCoil_2 = dh.searchTag("0051,100F");
							// In the private field, BC, C:BC or c:BC means Body, and any other
							// non-empty value means Surface.
							if(receivingCoil_2.equals("BC")|receivingCoil_2.equals("C:BC")|receivingCoil_2.equals("c:BC")) {
								receivingCoil = "Body";
							} else if(!receivingCoil_2.equals("")) {
								receivingCoil = "Surface";
							} else {
								// ? marks an unknown coil. For the brand tested next, the user is
								// also alerted.
								receivingCoil = "?";
		                    	if(studyData.get("deviceBrand").toLowerCase().contains("siemens")) { // If empty & if Siemens check privates fields in DICOM and notify
		                    		// The frame is built only when the flag turns on while this
		                    		// parser has no frame. Its close listener clears the flag,
		                    		// which releases the constructor's wait loop.
		                    		if(!siemensCoilAlert) { // No alert yet: initialization
		                    			siemensCoilAlert = true;
		                    			if(siemensCoilAlertFrame == null) {
		                     		       	logLn(2,"alert frame == null");
		                    				siemensCoilAlertFrame = new JFrame("SIEMENS private fields");
		                    				siemensCoilAlertFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		                    				siemensCoilAlertFrame.addWindowListener(new java.awt.event.WindowAdapter() {
		                    					public void windowClosed(java.awt.event.WindowEvent e) { siemensCoilAlert = false; }
		                    				});
		                					JPanel alertPanel = new JPanel();
		                					alertPanel.setLayout(new BoxLayout(alertPanel, BoxLayout.Y_AXIS));
		                					alertSiemensTextArea = new JTextArea(" Receiving coil (SIEMENS private DICOM field) is missing, probably removed by PACS export.\n "
		                							+ "Consider using an other transmission mode:\n    - send images directly from MR scanner by DICOM store\n    - "
		                							+ "or export them from SYNGO.\n In the meantime you can select manually the coil in the series list but be carefull to select it \n proper"
		                							+ "ly because there is then no DICOM control.\n\nStudies concerned:", 2, 20);
		                					JScrollPane scrollPane = new JScrollPane(alertSiemensTextArea);
		                					scrollPane.setPreferredSize(new Dimension(550, 220));
		                					alertPanel.add(scrollPane);
		                					Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		                					siemensCoilAlertFrame.getContentPane().add(alertPanel);
		                					siemensCoilAlertFrame.setLocation(dim.width / 2 - 275, 150);
		                					siemensCoilAlertFrame.pack();
		                					siemensCoilAlertFrame.setVisible(true);
		                				}
		                    		}
		                    		// Runs for the first coil-less file of each study. It appends
		                    		// patient, sex, age, date and description unless that study
		                    		// UID is already listed.
		                    		if(siemensCoilAlert & !siemensCoilAlertStudy) { // New study to check
		                    			siemensCoilAlertStudy = true;
		                    			if(!siemensCoilAlertList.contains(parsingDicomUID)) {
		                    				siemensCoilAlertList.add(parsingDicomUID);
		                    				alertSiemensTextArea.setText(alertSiemensTextArea.getText()
		                    						+ "\n    - " + (dh.searchTag("0010,0010")).replace("^", " ") + " (" + studyData.get("patientSex") + "-" + studyData.get("patientAge") + ") study date:"
				                        		+ studyData.get("studyDate") + " - " + studyData.get("studyDesc"));
		                    			}
		                    		}
		                    	}
							}
						}
					}
					tag = dh.searchTag("0008,0008"); // 		Image Type
					// indexOf > 0 ignores NORM at the very start of the value.
					// ORIGINAL\PRIMARY\M\NORM gives NORM+.
					if(tag.indexOf("NORM")>0) {
						serieData.put("normalization", "NORM+");
					}
					serieData.put("receivingCoil", receivingCoil);
					serieData.put("receivingCoil_1", receivingCoil_1);
					serieData.put("receivingCoil_2", receivingCoil_2);

					serieData.put("imageMatrix", dh.searchTag("0018,1310"));
					serieData.put("imageRows", dh.searchTag("0028,0010"));
					serieData.put("imageCols", dh.searchTag("0028,0011"));
					
					// Slice gap is the thickness if present, else 4.0. The spacing tag replaces it
					// when present, and the result is rounded: thickness 5 with spacing 6.5 gives
					// 7.
					tag = dh.searchTag("0018,0050");					
					if(!tag.equals(""))
						d = Double.valueOf(tag);
					else
						d = 4.0;// arbitrary value if none found
					tag = dh.searchTag("0018,0088");
					if(!tag.equals("")) {
						d = Double.valueOf(tag);
					} 
					serieData.put("sliceGap", String.valueOf(Math.round(d)));				

					// Pixel spacing holds two backslash-separated values: 0.7\0.8 gives pixelWidth
					// 0.7 and pixelHeight 0.8.
					tag = dh.searchTag("0028,0030");
					if(!tag.equals("")) {
						tag = tag.trim();
						Pattern modele = Pattern.compile("\\\\");
						String[] items = modele.split(tag);
						serieData.put("pixelWidth",String.valueOf(Double.valueOf(items[0])));
						serieData.put("pixelHeight",String.valueOf(Double.valueOf(items[1])));
					} else {
						serieData.put("pixelWidth", "0");
						serieData.put("pixelHeight", "0");					
					}					
					// The source of the series number depends on the brand. Example: 5 becomes 05,
					// and with a map suffix 05.1.
					if(studyData.get("deviceBrand").toLowerCase().contains("philips")) {
						tag = dh.searchTag("0020,0012");
					} else {
						tag = dh.searchTag("0020,0011");
					}
					if(!tag.equals("")) {
						tag = tag.trim();
						if(tag.length()<2)
							tag = "0" + tag;
						tag += suffixSerie;
					}
					if (tag=="")
			            tag="0";
					serieData.put("serieNumber", tag);
					
					logLn(2,"New series with serieUID = " + serieUID + " check = " + serieData.get("serieUID"));
				} else {
					logLn(2,"Already existing series with serieUID: " + serieData.get("serieUID"));
				}
				logLn(2,"serieData: "+ serieData.toString());
				logLn(2,"...");
				// ================= 3rd level: image =================
				String type = dh.searchTag("0008,0008");
				logLn(2,"...");
				if(PeltaNex.noExclusion==0) {
					logLn(2,"... noExclusion == 0");
					// Images whose type contains PHASE MAP, \R\ or \I\ are dropped without being
					// counted.
					if(type.contains("PHASE MAP") | type.contains("\\R\\") | type.contains("\\I\\")) {
						logLn(2,"Image excluded by type="+type);
						return("");
					}
				}
				logLn(2,"Image not excluded, type="+type);
				tag = dh.searchTag("0008,0018");
				logLn(2,"updatedLevel: "+updatedLevel+".");
				// Same shortcut as for series: after a new study or series, the image is known to
				// be new.
				if(updatedLevel.equals("")) // no need to search is nothing was found before
                	imageData = BrowserControl.searchImageData(studyData.get("studyUID"), serieData.get("serieUID"), tag);
				if(imageData == null) { // Image data not already exists, add it to the hierarchy
					logLn(2,"Adding this image (not already existing)...");
					updatedLevel = "image";
					imageData = new HashMap<String, String>();
					imageData.put("imageUID", tag);
					imageData.put("serieUID", serieData.get("serieUID"));
					imageData.put("studyUID", studyUID);
					imageData.put("imageType", type);
					if (dh.isCompressed()) { // Compressed DICOM, to need to uncompress
						logLn(2,"Image compressed");
						imageData.put("compressed", "1");
					} else {
						logLn(2,"Image not compressed");
						imageData.put("compressed", "0");
					}
					imageData.put("acquisitionTime", dh.searchTag("0008,0032"));
					String numImage = dh.searchTag("0020,0013");
					logLn(2,"Starting merger ...");
					boolean mergeIt = false;
					// Each ;-separated setting is a regular expression matched against the whole
					// lower-cased description. A leading * becomes .*, so *me becomes .*me and
					// matches any description ending in me.
					String[] patterns = PeltaNex.mergeSeriesIfContains.toLowerCase().split(";");
					for (int i=0; i<patterns.length; ++i) {
						if (patterns[i].startsWith("*")) {
							patterns[i] = "." + patterns[i];
						}
						Pattern p = Pattern.compile(patterns[i]);
						if (p.matcher(serieDesc.toLowerCase()).matches()) {
							mergeIt = true;
							logLn(2,"merger: "+patterns[i]+" in "+serieDesc.toLowerCase()+" = true");
							break;
						} else {
							logLn(2,"merger: "+patterns[i]+" in "+serieDesc.toLowerCase()+" = false");
						}
					}
					logLn(2,"mergeIt="+mergeIt);
					if (mergeIt) {
						logLn(2,"merger: combination of series");
						/* Merging combinations of serie to display MultiEcho only */
						String echoNum = "";
						String joinedSerie = ""; 
						// Padded to three digits: 5 becomes 005, 12 becomes 012, and
						// Integer.parseInt reads them back as 5 and 12. An empty number reaches
						// parseInt below and is caught as a parsing error.
						String numSerie = dh.searchTag("0020,0011");
						if(!numSerie.equals("")) {
							numSerie = numSerie.trim();
							if(numSerie.length()<2)
								numSerie = "00"+numSerie;
							if(numSerie.length()<3)
								numSerie = "0"+numSerie;
						}
						/* Shifting combined GR series to separate them from non combined ones */
						int serieDelta = 0;
						if(studyData.get("deviceBrand").toLowerCase().contains("siemens") & serieDesc.contains("_Eco")) {
							serieDelta = 1; // shift Siemens
						}
						// The echo number comes from the description. & binds tighter than |, so
						// each GRE test pairs GRE with one echo time text. _EcoN_ counts from
						// zero, so _Eco0_ is echo 1. Unknown patterns give echo 0 and reset the
						// joined number.
						if((serieDesc.contains("_Eco0_") | serieDesc.contains("GRE") & serieDesc.contains(" 1.2") 
								| serieDesc.contains("_E01") | serieDesc.contains("_E1_") | serieDesc.contains("_E1 ") | serieDesc.contains("Ph1-"))) {
							echoNum = "1";
						} else if(serieDesc.contains("GRE") & serieDesc.contains(" 2.4") | serieDesc.contains("_E02") | serieDesc.contains("_E2_") | serieDesc.contains("_E2 ")
								| serieDesc.contains("_E2") | serieDesc.contains("Ph2-")) {
							echoNum = "2";
						} else if(serieDesc.contains("_Eco1_")) {	
							echoNum = "2";
						} else if(serieDesc.contains("_Eco2_") | serieDesc.contains("GRE") & serieDesc.contains(" 3.6") | serieDesc.contains("_E03") | serieDesc.contains("_E3_") | serieDesc.contains("_E3 ") | serieDesc.contains("Ph3-")) {
							echoNum = "3";
						} else if(serieDesc.contains("_Eco3_") | serieDesc.contains("GRE") & serieDesc.contains(" 4.8") | serieDesc.contains("_E04") | serieDesc.contains("_E4_") | serieDesc.contains("_E4 ")
					            | serieDesc.contains("Ph4-")) {
							echoNum = "4";
						} else if(serieDesc.contains("_Eco4_") | serieDesc.contains("GRE") & serieDesc.contains(" 7.2") | serieDesc.contains("_E05") | serieDesc.contains("_E5_") | serieDesc.contains("_E5 ")
					            | serieDesc.contains("Ph5-")) {
							echoNum = "5";
						} else if(serieDesc.contains("_Eco5_") | serieDesc.contains("GRE") & serieDesc.contains(" 9.6") | serieDesc.contains("_E06") |serieDesc.contains("_E6_") | serieDesc.contains("_E6 ")
					            | serieDesc.contains("Ph6-")) {
							echoNum = "6";
						} else if(serieDesc.contains("_Eco6_") | serieDesc.contains("GRE") & serieDesc.contains(" 12") | serieDesc.contains("_E07") | serieDesc.contains("_E7_") | serieDesc.contains("_E7 ")
					            | serieDesc.contains("Ph7-")) {
							echoNum = "7";
						} else if(serieDesc.contains("_Eco7_") | serieDesc.contains("GRE") & serieDesc.contains(" 14.4") | serieDesc.contains("_E08") | serieDesc.contains("_E8_") | serieDesc.contains("_E8 ")
					            | serieDesc.contains("Ph8-")) {
							echoNum = "8";
						} else if(serieDesc.contains("_Eco8_") | serieDesc.contains("_E09") | serieDesc.contains("_E9_") | serieDesc.contains("_E9 ")
					            | serieDesc.contains("Ph9-")) {
							echoNum = "9";
						} else if(serieDesc.contains("_Eco9_") | serieDesc.contains("_E10")
					            | serieDesc.contains("Ph10-")) {
							echoNum = "10";
						} else if(serieDesc.contains("_Eco10_") | serieDesc.contains("_E11")
					            | serieDesc.contains("Ph11-")) {
							echoNum = "11";
						} else if(serieDesc.contains("_Eco11_") | serieDesc.contains("_E12")
					            | serieDesc.contains("Ph12-")) {
							echoNum = "12";
						} else if(serieDesc.contains("_Eco12_") | serieDesc.contains("_E13")
					            | serieDesc.contains("Ph13-")) {
							echoNum = "13";
						} else if(serieDesc.contains("_Eco13_") | serieDesc.contains("_E14")
					            | serieDesc.contains("Ph14-")) {
							echoNum = "14";
						} else if(serieDesc.contains("_Eco14_") | serieDesc.contains("_E15")
					            | serieDesc.contains("Ph15-")) {
							echoNum = "15";
						} else {
							echoNum = "0";
							joinedSerieNum=-9;
						}
						// Keeps the joined number while the series number minus the echo stays
						// within 3 of it, so echoes stored as consecutive series share one number.
						// Example: starting from -9, series 5 echo 1 gives |-9-5+1| = 13, so the
						// number becomes 5. Then series 6 echo 2 gives |5-6+2| = 1, so it stays 5.
						if (Math.abs(joinedSerieNum-Integer.parseInt(numSerie)+Integer.parseInt(echoNum))>3) {
							joinedSerieNum=Integer.parseInt(numSerie);
						}
						joinedSerie = String.valueOf(joinedSerieNum);
						// 5 becomes 05. Next, echo descriptions collapse to one name: T2_Eco1_x
						// becomes T2_ME.
						if(joinedSerie.length()<2)
							joinedSerie = "0"+joinedSerie;
						// Combined name for siemens & philips:
						if(serieDesc.contains("_Eco"))
							serieDesc = serieDesc.substring(0,serieDesc.indexOf("_Eco"))+"_ME";
						if(serieDesc.contains(PeltaNex.mergeSeriesIfContains+" "))
							serieDesc = PeltaNex.mergeSeriesIfContains + " joined";
						if(serieDesc.contains("UTE "))
							serieDesc = "UTE joined";

						// The first free slot stores the description with its joined number; a
						// later echo with the same description reuses the stored number. If all 20
						// slots hold other descriptions, the computed number is kept.
						for (int nS=0;nS<20;++nS) {
							if(ME_SerieDescr[nS]==null||ME_SerieDescr[nS].equals("")) {
								ME_SerieDescr[nS] = serieDesc;
								ME_SerieNum[nS] = joinedSerie;
								break;
							} else if(ME_SerieDescr[nS].equals(serieDesc)){
								joinedSerie = ME_SerieNum[nS];
								break;
							}
						}
						// These overwrite the series fields, including those of a series already
						// in the hierarchy.
						serieData.put("serieDesc", serieDesc);
						numSerie = joinedSerie;
						if (numSerie=="")
				            numSerie="0";
						serieData.put("serieNumber", numSerie);
						// Image numbers are offset per echo so echoes don't collide in one series.
						// The offset is 20 per echo when the description holds the merge setting,
						// else 100, and echo 1 is zero-padded to three digits. Example: image 7 of
						// echo 3 gives 47 or 207, and image 7 of echo 1 gives 007.
						String joinedNumImage="";
						// image numbers for merged test
						if(serieDesc.contains(PeltaNex.mergeSeriesIfContains)) { // cas general
							joinedNumImage=String.valueOf(Integer.parseInt(numImage)+20*(Integer.parseInt(echoNum)-1));
						} else if(echoNum.equals("1")&(Integer.parseInt(numImage)<10)) { // multi-echo premier echo: encore separe
							joinedNumImage="00"+String.valueOf(Integer.parseInt(numImage));
						} else if(echoNum.equals("1")&(Integer.parseInt(numImage)<100)) { // multi-echo premier echo: encore separe
							joinedNumImage= "0"+String.valueOf(Integer.parseInt(numImage));
						} else if(echoNum.equals("1")) { // multi-echo premier echo: encore separe
							joinedNumImage=String.valueOf(Integer.parseInt(numImage));
						} else { 
							joinedNumImage=String.valueOf(Integer.parseInt(numImage)+100*(Integer.parseInt(echoNum)-1));
						}
						imageData.put("imageNumber", joinedNumImage);
						logLn(2,serieDesc+" : for echo "+echoNum+", "+joinedSerie+" instead of "+numSerie+" and imageNumber found = "+imageData.get("imageNumber")+",  numImage = "+numImage+", and finally = "+joinedNumImage);
					} else {
						logLn(2,"no merging");
						// Uses the stored description, which for an existing series is the one
						// kept when it was created.
						serieDesc = serieData.get("serieDesc");
						// standard image numbers
		                if (!numImage.equals("")) {
			                // When the image number is 0, it is rebuilt from two private tags: the
			                // first value plus a per-echo stride times (second value - 1). With 5
			                // and 3 this gives 9 for DUAL, 39 for ME17, else 7. Single digits are
			                // then padded (7 gives 07), and an empty number becomes ?.
			                if(numImage.equals("0")&studyData.get("deviceBrand").startsWith("Philips")) {
								tag = dh.searchTag("2001,1008"); // patch for philips who breaks temporal number standard
								logLn(2,"Philips patch: Image number (0020,0013)= 0 AND (2001,1008)= "+ tag);
								if (!tag.equals("")) {
									double dx1 = Double.valueOf(tag);
									long tmp=1; // value to be composed with the additonal frames for philips header a bit weak
									tag = dh.searchTag("2001,100A");
									double dx2 = Double.valueOf(tag);
									if(serieDesc.startsWith("DUAL")) {
										tmp = Math.round(dx1+2*(dx2-1));
									} else if(serieDesc.indexOf("ME17")>0) {
										tmp = Math.round(dx1+17*(dx2-1));
									} else {
										tmp = Math.round(dx1+1*(dx2-1));
									}
									numImage = String.valueOf(tmp);
									logLn(2,"Philips double patch: Image number = echo #"+dx2+" * slice #"+dx1+" = "+numImage);
								}
			                } else {
								logLn(2,"Image number (0020,0013)= "+ tag);
							}
			                if(numImage.length()<2)
								numImage = "0"+numImage;
		                } else {
		                	numImage = "?";
		                }
						imageData.put("imageNumber", numImage);
					}
					// A missing location tag gives 0.
					tag = dh.searchTag("0020,1041");
					if(!tag.equals("")) {
						tag = tag.trim();
						d = Double.valueOf(tag);
					} else {
						d = 0;
					}
					imageData.put("sliceLocation", Double.toString(d));
					// Image position, also used to sort the series
					tag = dh.searchTag("0020,0032");
					// The position must hold three backslash-separated values. Fewer makes
					// items[2] throw, which counts as a parsing error.
					if(!tag.equals("")) {
						tag = tag.trim();
						Pattern modele = Pattern.compile("\\\\");
						String[] items = modele.split(tag);
						imageData.put("sliceX", items[0].trim());
						imageData.put("sliceY", items[1].trim());
						imageData.put("sliceZ", items[2].trim());
						logLn(2,"Series: "+serieDesc+" - location="+d +", position x="+items[0].trim()+", y="+ items[1].trim()+", z="+items[2].trim());					
						if (d==0)
							imageData.put("sliceLocation", items[2].trim()); // use z-position instead of nothing to be able to sort serie
					}
					// The final location, from the tag or the z fallback, goes through Tools.round
					// with one decimal.
					imageData.put("sliceLocation",Double.toString(Tools.round(Double.valueOf(imageData.get("sliceLocation")),1)));					
					
					// TE is stored through Tools.round with two decimals.
					tag = dh.searchTag("0018,0081");
					if(!tag.equals("")) {
						imageData.put("te", Double.toString(Tools.round((Double.valueOf(tag)),2)));
						tag = dh.searchTag("0018,0086");
						// For ME17ech descriptions, or for TE 13.8 with variant SK, a field
						// starting with 1.5 and the brand tested, TE becomes round(11.5 × private
						// value) / 10. A value of 4 gives 46 / 10 = 4.6.
						if (serieDesc.indexOf("ME17ech")>-1||
					        ((imageData.get("te")).startsWith("13.8") && serieData.get("seqVariant").equals("SK")&& studyData.get("magneticField").startsWith("1.5")
							&& studyData.get("deviceBrand").startsWith("Philips"))) { // patch for philips who breaks temporal number standard
							if (!imageData.get("te").equals("")) {
								tag = dh.searchTag("2001,1008");
								d = Double.valueOf(tag);
								double tmp = Math.round(11.5*d);
								d = tmp/10;
								imageData.put("te", Double.toString(d));
						        imageData.put("te", Double.toString(d));
							} else {
								imageData.put("te", "?");
							}
						}
					}

					// Window level is divided by the slope and shifted by the intercept. Center
					// 40, slope 2, intercept -1024 gives 20 - 1024 = -1004. Width defaults to
					// 1000. Any parse failure stores empty wl and ww instead of failing the file.
					try{
						tag = dh.searchTag("0028,1050");
						int wl=0;
						if(!tag.equals("")) {
							wl = (int)Double.parseDouble(tag);
						}
						logLn(2,"wl="+wl);
						tag = dh.searchTag("0028,1052");
						int wIntercept=0;
						if(!tag.equals("")) {
							wIntercept = (int)Double.parseDouble(tag);
						}
						logLn(2,"wIntercept="+wIntercept);
						double wSlope=1;
						tag = dh.searchTag("0028,1053");
						if(!tag.equals("")) {
							wSlope = Double.parseDouble(tag);
						}
						logLn(2,"wSlope="+wSlope);
					    // A zero slope is treated as 1 so that the division stays finite.
					    if(wSlope==0)
						    wSlope=1;
						wl=(int)(wl/wSlope)+wIntercept;
						imageData.put("wl", String.valueOf(wl));
						logLn(2,"wl multiplied by slope = intercept ="+wl);
						int ww=1000;
						tag = dh.searchTag("0028,1051");
						if(!tag.equals("")) {
							ww = (int)Double.parseDouble(tag);
						}
						logLn(2,"ww="+ww);
						imageData.put("ww", String.valueOf(ww));
					} catch(Exception e) {
						System.out.println("WL="+dh.searchTag("0028,1050"));
						System.out.println("WW="+dh.searchTag("0028,1051"));
						imageData.put("wl", "");
						imageData.put("ww", "");
					}
					imageData.put("modality", modality);
					imageData.put("path", path);
					logLn(2,"imageData: "+ imageData.toString());
					// This is the only place a file enters the hierarchy. The study and series
					// maps are the ones found or built above.
					BrowserControl.addDataToHierarchy(studyData, serieData, imageData);
				} else {
					logLn(2,"Image already in the hierarchy: " + tag);
					// An image already present (same study, series and image UID) is ignored and
					// not counted.
					return("");
				}
				if(traceMode>1)
					logLn(2,"End of header parsing");
			}
		} catch (Exception e) {
			// Every exception is counted, but its details are logged only when showParsingErrors
			// is 1.
			++parsingErrors;
			if(PeltaNex.showParsingErrors==1) {
				if(path!=currentPathError) {
					currentPathError = path;
					// The first error of the run opens the log with a timestamp.
					if(parsingErrors==1) {
						parsingErrorsLog = "DICOM parsing on "
        						+ df.format((Calendar.getInstance()).getTime()) + ": ";
					}
					parsingErrorsLog += "\n-------------------------------------------------------\nFile: "+ path;
				}
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				parsingErrorsLog += "\n-------------------------------------------------------\nTrace: "+ sw.toString();
				// The header dump is de-identified before it goes into the log.
				if(dh!=null) {
					parsingErrorsLog += "\nHeader (de-identified):\n"+ dh.getDeidentifiedString();
				}
			}
			e.printStackTrace();
			return(updatedLevel);
		}
		return(updatedLevel);
	}
	
    /**
     * Changes the shared trace level for every parser; the next logLn call uses it.
     */
    static void setTrace(int trace) {
     	traceMode = trace;
    }

}
