/*
 * Serializes the current MR study, the series shown in each viewer panel, their ROIs, per-image
 * ROI signals and T2* fit results into a JSON object, then writes it or an anonymized copy to the
 * patient folder, and can read such a file back. getJsonData walks the panels through getSeries,
 * which calls getImages, getRois (with getRoiSignal) and getT2Results (with getT2) for each panel
 * index. The built object is kept in the static field data. The no-argument writers and
 * getAnonymizedData therefore work only after getJsonData has run, and they reuse its last result.
 * File errors are shown in an ImageJ message dialog and returned as false or null.
 */
package org.peltanex;

import ij.IJ;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;

/**
 * Manipulate data from Json.
 */
public class JsonData {
	/**
	 * Last object built by getJsonData; read by getAnonymizedData and the no-argument writers, and
	 * null until a first build has run.
	 */
	private static JsonObject 	data; 
	/**
	 * Study given to the last getJsonData call; only getJsonData reads its fields.
	 */
	private static MRStudy 		study;
	
	
	/**
	 * Get Json Object data from current study.
	 * 
	 * @param studySelected
	 */
    public static JsonObject getJsonData(MRStudy studySelected) {
    	
    	study = studySelected;
   
    	// data is assigned only after build() succeeds, so a NumberFormatException from any nested
    	// value leaves the previously cached object in place.
    	data = Json.createObjectBuilder()
				     	.add("studyUID", 		study.get("studyUID"))
				     	.add("protocol",		PeltaNex.currentProtocol)
				     	.add("institutionName", study.get("institutionName"))
				     	.add("patientId", 		study.get("patientId"))
				     	.add("patientName", 	study.get("patientName"))
				     	.add("patientSex", 		study.get("patientSex"))
				     	.add("patientDoB", 		study.get("patientDoB"))
				     	.add("patientAge", 		study.get("patientAge"))
				     	.add("patientHeight", 	study.get("patientHeight"))
				     	.add("patientWeight", 	study.get("patientWeight"))
				     	.add("studyDate", 		study.get("studyDate"))
				     	.add("studyTime", 		study.get("studyTime"))
				     	.add("deviceBrand", 	study.get("deviceBrand"))
				     	.add("deviceModel", 	study.get("deviceModel"))
				     	.add("deviceName", 		study.get("deviceName"))
				     	.add("magneticField", 	study.get("magneticField"))
				     	.add("resonanceFrequency", study.get("resonanceFrequency"))
				     	.add("series", 			getSeries())
				     				     	
				     	.build();
		
	    return data;
    }

    /**
     * Get anonymized data
     * 
     * @param nameMode 		1: first letter of each name part
     * 						2: anonymous
     * @param dateMode		1: replace the first two characters by 00
     * 						2: replace day and month by 00
     * 						3: anonymous
     * @param id			1: anonymous
     */
    private static JsonObject getAnonymizedData(
    		int nameMode,
    		int dateMode,
    		int id) {
    	
    	// Reads from the cached data, so getJsonData must have run; getString throws if a key is
    	// missing or holds a non-string value.
    	String patientName = data.getString("patientName");
    	String patientId   = data.getString("patientId");
    	String patientDoB  = data.getString("patientDoB");
    	
		if (nameMode == 1) {
    		// Name parts are separated by '^'; mode 1 keeps the first character of each part, so
    		// "ABC^DEF" becomes "AD".
    		String[] items = patientName.split("\\^");
			patientName = "";
    	    for (int p = 0; p < items.length; p++) {
    	    	patientName += items[p].substring(0,1);
    	    }
    	} else if (nameMode == 2) {
    		patientName = "";
    	}
    	
    	if (dateMode == 1) {
    		// Keeps everything after the first two characters, so "12/03/1980" becomes
    		// "00/03/1980".
    		patientDoB = "00" + data.getString("patientDoB").substring(2);
    	} else if (dateMode == 2) {
    		// Keeps everything from index 5 on, so "12/03/1980" becomes "00/00/1980"; this relies
    		// on a slash date with two-digit day and month.
    		patientDoB = "00/00" + data.getString("patientDoB").substring(5);
    	} else if (dateMode == 3) {
    		patientDoB = "00/00/0000";
    	}
    	
    	if (id == 1) {
    		patientId = "";
    	}
    	
    	// The anonymized copy replaces study date and time with the moment of writing and leaves
    	// out studyUID. It copies the series array unchanged, including ROIs and any image file
    	// names.
    	Date now = new Date();
    	return Json.createObjectBuilder()
				     	.add("institutionName", data.getString("institutionName"))
				     	.add("protocol",		PeltaNex.currentProtocol)
				     	.add("patientId", 		patientId)
				     	.add("patientName", 	   patientName)
				     	.add("patientSex", 		data.getString("patientSex"))
				     	.add("patientDoB", 		   patientDoB)
				     	.add("patientAge", 		data.getString("patientAge"))
				     	.add("patientHeight", 	data.getString("patientHeight"))
				     	.add("patientWeight", 	data.getString("patientWeight"))
				     	.add("studyDate", 		Tools.formatSlashDate(now))
				     	.add("studyTime", 		Tools.formatSlashTime(now))
				     	.add("deviceBrand", 	data.getString("deviceBrand"))
				     	.add("deviceModel", 	data.getString("deviceModel"))
				     	.add("deviceName", 		data.getString("deviceName"))
				     	.add("magneticField", 	data.getString("magneticField"))
				     	.add("resonanceFrequency", data.getString("resonanceFrequency"))
				     	.add("series", 			data.getJsonArray("series"))
				     	.build();
    }
    
    /**
     * Write Json file.
     * 
     */
    public static boolean writeData(
    		MRStudy study) {
    		
    	try {
    		// Rebuilds data from the study and the viewer panels before writing, so the file
    		// reflects the current ROIs and results.
    		getJsonData(study);
    	} catch (NumberFormatException e) {
    		// a value that is no number (a ROI off the image) has no JSON form: no file
    		return false;
    	}
    	return writeJsonData(data, PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "data.json");
    }

    /**
     * Write Json file.
     * 
     */
    public static boolean writeData() {
    		
    	// Writes the object from the last build without rebuilding, so ROI or result changes made
    	// since then are not included.
    	return writeJsonData(data, PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "data.json");
    }

    /**
     * Write anonymized Json file.
     * 
     */
    public static boolean writeAnonymData(
    		MRStudy study) {
    		
    	try {
    		getJsonData(study);
    	} catch (NumberFormatException e) {
    		return false;
    	}
    	// Modes 2, 2, 1 blank the name, zero the day and month of the birth date, and blank the
    	// patient id.
    	return writeJsonData(getAnonymizedData(2,2,1), PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "anonym_data.json");
    }

    /**
     * Write anonymized Json file.
     * 
     */
    public static boolean writeAnonymData() {
    		
    	// Anonymizes the last built object without rebuilding it, so getJsonData must have run
    	// first.
    	return writeJsonData(getAnonymizedData(2,2,1), PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "anonym_data.json");
    }

    
    /**
     * Write Json file.
     * 
     */
    public static boolean writeJsonData(
    		JsonObject jData,
    		String fullPath) {
    	
    	// An empty path falls back to data.json in the patient folder.
    	if ("".equals(fullPath)) {
    		fullPath = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "data.json";
    	}
    	
    	try {
        	 FileWriter fstream = new FileWriter(fullPath);
        	 
        	 JsonWriter jsonWriter = Json.createWriter(fstream);
        	 jsonWriter.writeObject(jData);
        	 // Closing the JsonWriter also closes the underlying FileWriter, which flushes the
        	 // text to disk.
        	 jsonWriter.close();
    
	     } catch (Exception e) {
	         // Any failure, whether I/O or JSON, is shown to the user and reported as false
	         // instead of being thrown.
	         IJ.showMessage("Message", "Error when writing json file: " + e.getMessage());
	         return false;
	     }
    	return true;
    }

    /**
     * Read data from Json file.
     * 
     */
    public static JsonObject readJsonData(String fullPath) {
    	JsonObject jData = null;
    	
    	try {
        	 FileReader fstream = new FileReader(fullPath);
        	 
        	 JsonReader jsonReader = Json.createReader(fstream);
        	 
        	  // readObject needs a JSON object at the top level; a top-level array or malformed
        	  // text throws and ends in the catch below.
        	  jData = jsonReader.readObject();
        	  
        	
	     } catch (Exception e) {
	         IJ.showMessage("Message", "Error when reading json file: " + e.getMessage());
	         // On failure the caller gets null after the dialog has been shown.
	         return null;
	     }
	     
    	return jData;
    }
    
    
    /**
     * Import data from Json file and create Study.
     * 
     * @param fullPath	Full path of the json data file to import.
     * 
     * mode:  0		Create Study
     * 		  
     */
    public static void importJsonData( 
    		String   fullPath,
    		int		 mode ) {
    	JsonArray  jSeries ;
    	Map<String,String> studyData = new HashMap<String,String>();
    	Map<String,String> serieData = new HashMap<String,String>();
    	Map<String,String> imageData = null;
    	
    	// This local data shadows the static field, so importing leaves the cached export object
    	// untouched.
    	JsonObject data = readJsonData(fullPath);
    	
    	// Create study?
    	if (mode == 0) {
	    	// Only mode 0 does anything. Each getString throws if its key is missing, and the
	    	// studyUID and protocol keys written on export are not read back.
	    	studyData.put("institutionName", data.getString("institutionName"));
			studyData.put("patientId", 		 data.getString("patientId"));
			studyData.put("patientName", 	 data.getString("patientName"));
			studyData.put("patientSex", 	 data.getString("patientSex"));
			studyData.put("patientDoB", 	 data.getString("patientDoB"));
			studyData.put("patientAge", 	 data.getString("patientAge"));
			studyData.put("patientHeight", 	 data.getString("patientHeight"));
			studyData.put("patientWeight", 	 data.getString("patientWeight"));
			studyData.put("studyDate", 		 data.getString("studyDate"));
			studyData.put("studyTime", 		 data.getString("studyTime"));
			studyData.put("deviceBrand", 	 data.getString("deviceBrand"));
			studyData.put("deviceModel", 	 data.getString("deviceModel"));
			studyData.put("deviceName", 	 data.getString("deviceName"));
			studyData.put("magneticField", 	 data.getString("magneticField"));
			studyData.put("resonanceFrequency", data.getString("resonanceFrequency"));
    		
			// The study is built from the fifteen header fields only, and the new object is not
			// kept in this class.
			new MRStudy(studyData);
			
			jSeries =  data.getJsonArray("series");
			for (JsonValue s : jSeries) {
				 serieData.put("serieUID", ((JsonObject)s).getString("serieUID", ""));
				 
			}
    	}
    	
    	

    }
    
    /**
     * Create Json list of series
     * 
     * @return JsonArray of series
     */
    private static JsonArrayBuilder getSeries() {
    	JsonArrayBuilder jb = Json.createArrayBuilder();
    	
    	// Emits one series entry per viewer panel, in panel order, each taken from that panel's
    	// currentSerie. The index i is passed on so the ROI, image and T2* builders read the same
    	// panel.
    	for (int i = 0; i < ViewerControl.aJPanels.length; i++ ) {
    		MRSerie serie = ViewerControl.aJPanels[i].currentSerie;
    		JsonObjectBuilder jpb = Json.createObjectBuilder()
					    					.add("seqRecoAs", 	serie.get("seqRecoAs"))
					    					.add("serieDesc", 	serie.get("serieDesc"))
					    					.add("seqName", 	serie.get("seqName"))
					    					.add("seqContrast", serie.get("seqContrast"))
					    					.add("seqType", 	serie.get("seqType"))
					    					.add("seqVariant", 	serie.get("seqVariant"))
					    					.add("seqOptions", 	serie.get("seqOptions"))
					    					.add("tr", 			serie.get("tr"))
					    					.add("fa", 			serie.get("fa"))
					    					.add("transmittingCoil", serie.get("transmittingCoil"))
					    					.add("receivingCoil",	 serie.get("receivingCoil"))
					    					.add("receivingCoil_1",  serie.get("receivingCoil_1"))
					    					.add("receivingCoil_2",  serie.get("receivingCoil_2"))
					    					.add("normalization", 	serie.get("normalization"))
					    					.add("imageMatrix", 	serie.get("imageMatrix"))
					    					.add("imageRows",  		serie.get("imageRows"))
					    					.add("imageCols",  		serie.get("imageCols"))
					    					.add("sliceGap",   		serie.get("sliceGap"))
					    					.add("pixelWidth",		serie.get("pixelWidth"))
					    					.add("pixelHeight",		serie.get("pixelHeight"))
					    					.add("serieNumber", 	serie.get("serieNumber"))
					    					.add("serieTime", 		serie.get("serieTime"))
					    					.add("rois",					getRois(i))
					    					.add("images",					getImages(i))
									;
    		// The T2* block is added only for panels that hold results, so readers must treat
    		// t2starsResult as optional.
    		if (ViewerControl.aJPanels[i].T2starResults != null) {
    			jpb.add("t2starsResult",	getT2Results(i));
    		}
    		jb.add(jpb);
    	}
    	
    	return jb;
    }

    /**
     * Create Json list of images
     * 
     * @return JsonArray of images
     */
    private static JsonArrayBuilder getImages(int numSerie) {
    	JsonArrayBuilder jb = Json.createArrayBuilder();
    	
    	MRSerie serie = ViewerControl.aJPanels[numSerie].currentSerie;
    	int numImage = -1;
    	// Images are emitted in the child order of the series node.
    	for (Enumeration en = serie.children(); en.hasMoreElements(); ) {
        	numImage++;
            MRImage image = (MRImage)en.nextElement();
            
            JsonObjectBuilder jpb = Json.createObjectBuilder()
        								.add("imageType", 			image.get("imageType"))
        								.add("acquisitionTime",	image.get("acquisitionTime"))
        								.add("imageNumber",	image.get("imageNumber"))
										.add("te",			image.get("te"))
										;
            // phase and fileName are added only when present, because the JSON builder rejects a
            // null value with a NullPointerException.
            if (image.get("phase") != null) {
            	jpb.add("phase",			image.get("phase"));
            }
							
			jpb.add("sliceLocation",	image.get("sliceLocation"))
			   .add("sliceX",			image.get("sliceX"))
			   .add("sliceY",			image.get("sliceY"))
			   .add("sliceZ",			image.get("sliceZ"));
			if (image.get("fileName") != null) {
				jpb.add("fileName",			image.get("fileName"));
			}
									
			jb.add(jpb);
        }
    	    	
    	return jb;
    }

	
	/**
     * Create Json list of ROIs
     * 
     * @return JsonArray of ROI descriptions
     */
    private static JsonArrayBuilder getRois(int numSerie) {
    	JsonArrayBuilder jb = Json.createArrayBuilder();
    	
    	// Walks every ROI slot up to the panel maximum, so the array length equals getNbMaxROI and
    	// position i always describes slot i.
    	for (int i = 0; i < ViewerControl.getNbMaxROI(); i++ ) {
    		// Every filled slot is cast to CircleRoi; a slot holding another type throws
    		// ClassCastException.
    		CircleRoi roi = ((CircleRoi)ViewerControl.aJPanels[numSerie].aRois[i]);
    		if (roi != null) {
	    		JsonObjectBuilder jpb = Json.createObjectBuilder()
					   .add("rank",       roi.getRank())
					   .add("cat",		  roi.getCat())
					   .add("location",   roi.getLocation())
					   .add("label",      roi.getName())
					   .add("x1",         roi.getParams()[0])
					   .add("y1",         roi.getParams()[1])
					   .add("x2",         roi.getParams()[2])
					   .add("y2",         roi.getParams()[3])
					   .add("ratio",      roi.getParams()[4])
					   .add("diameter",   roi.getDiameter())
					   .add("shortDiameter", roi.getShortDiameter())
					   .add("surface",	  roi.getStatistics().area)
					   .add("signal",	  getRoiSignal(numSerie,i))
					   ;
	    		jb.add(jpb);
    		} else {
	    		// An empty slot becomes a placeholder with its rank and the string "null" as
	    		// category, not a JSON null, so readers must compare the text.
	    		JsonObjectBuilder jpb = Json.createObjectBuilder().add("rank", i).add("cat", "null");
	    		jb.add(jpb);
    		}
    	}
    	
    	return jb;
    }
    
    
	/**
     * Create Json list of ROIs signals
     * 
     * @param numSerie
     * @param numRoi
     */
    private static JsonArrayBuilder getRoiSignal(int numSerie, int numRoi) {
    	JsonArrayBuilder jb = Json.createArrayBuilder();
    	MRSerie serie = ViewerControl.aJPanels[numSerie].currentSerie;
    	// Writes one mean/sd pair per image of the series. The signal array is indexed by image k,
    	// then ROI numRoi, then 0 for the mean and 1 for the standard deviation.
    	int nbImages = serie.getChildCount();
    	
    	// The catch swallows every exception, including the NumberFormatException that a NaN mean
    	// or sd raises. The list therefore ends at the first bad or missing entry: if image 3 has
    	// no signal row, the array holds images 0 to 2 only.
    	try {
    		for (int k = 0; k < nbImages; k++ ) {
    			JsonObjectBuilder jpb = Json.createObjectBuilder()
					   .add("mean",			ViewerControl.aJPanels[numSerie].signal[k][numRoi][0])
					   .add("sd",			ViewerControl.aJPanels[numSerie].signal[k][numRoi][1])
    			;
    			jb.add(jpb);
    		}
    	} catch (Exception e) {}
    	
    	return jb;
    }
    
    
    /**
     * Create Json list of T2* results
     * 
     * @param numSerie
     */
    private static JsonArrayBuilder getT2Results(int numSerie) {
    	JsonArrayBuilder jb = Json.createArrayBuilder();
    	
		// Result slots 0 to 5 map to liver, muscle, spleen, pancreas, heart and fat. Empty slots
		// are skipped and rank keeps the slot number, so gaps stay visible. The fixed bound
		// assumes at least six slots.
		for (int i = 0; i < 6; i++) {
			if (ViewerControl.aJPanels[numSerie].T2starResults[i] != null) {
				JsonObjectBuilder jpb = Json.createObjectBuilder().add("rank", i);
				// Target
				if (i == 0) {
					jpb.add("target",		"liver");
				} else if (i == 1) {
					jpb.add("target",		"muscle");
				} else if (i == 2) {
					jpb.add("target",		"spleen");
				} else if (i == 3) {
					jpb.add("target",		"pancreas");
				} else if (i == 4) {
					jpb.add("target",		"heart");
				} else if (i == 5) {
					jpb.add("target",		"fat");
				}
				
				// Methods
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].basic != null) {
					jpb.add("basic",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].basic));
				}
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].offset != null) {
					jpb.add("offset",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].offset));
				}
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].in != null) {
					jpb.add("in",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].in));
				}
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].out != null) {
					jpb.add("out",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].out));
				}
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].subtraction != null) {
					jpb.add("subtraction",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].subtraction));
				}
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].truncation != null) {
					jpb.add("truncation",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].truncation));
				}
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].extrapolation != null) {
					jpb.add("extrapolation",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].extrapolation));
				}
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].complex != null) {
					jpb.add("complex",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].complex));
				}
				if (ViewerControl.aJPanels[numSerie].T2starResults[i].optimal != null) {
					jpb.add("optimal",	getT2(ViewerControl.aJPanels[numSerie].T2starResults[i].optimal));
				}
				
				jb.add(jpb);
			}
		}
    	    	   	
    	return jb;
    }

    /**
     * Get a set of T2* Json data
     * 
     * @param t2
     */
    private static JsonObjectBuilder getT2(double[] t2) {
    	JsonObjectBuilder jo = Json.createObjectBuilder();
    	// Callers check for null before calling, so the filled object is built; the array must
    	// hold at least fourteen values or indexing throws.
    	if (t2 != null) {
    		// The values are written by position from index 0 to 13. A NaN or infinite value
    		// throws NumberFormatException, which is not caught here or in getJsonData and reaches
    		// the catch in writeData, so no file is written.
    		jo = Json.createObjectBuilder()
									
					.add("t2star",				t2[0])
					.add("r2star",				t2[1])
					.add("m0",					t2[2])
					.add("offset",				t2[3])
			
					.add("t2fat",				t2[4])
					.add("ff2pt",				t2[5])
					.add("ff3pt",				t2[6])
					.add("fft2E1",				t2[7])
					.add("fft2E2",				t2[8])
					.add("fft2E3",				t2[9])
					.add("ffcomplex",			t2[10])

					.add("correlation",			t2[11])
					.add("validity",			t2[12])
					
					.add("optimalMethod",		t2[13])
					
    		;
		}
    	
    	return jo;
    }
}
