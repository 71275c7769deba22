/*
 * Turns a CSV of patient MR data into a results file. The constructor reads row 0 for section
 * markers (Data=, OtherColumns, Serie) and row 1 for column headers, then parses each later row
 * into patient, study and per-echo fields after clearing them with resetData. For each row with a
 * name and at least one echo, getResults derives the TE phases and fills fifteen SIR, T2stars and
 * FF values, which are spliced into the row just before the Serie column. saveCSV then writes the
 * extended two-line header and all kept rows beside the input file.
 */
package org.peltanex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;

public class ImportData {

	static int traceMode;

	DateFormat slashDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	DateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);	
	DateFormat longDateFormat = DateFormat.getDateInstance(DateFormat.LONG);


	String analyzeList;
	/**
	 * Indexed [echo-1][column]: column 0 holds the imported echo time, column 1 the phase filled
	 * in by updateTEPhase.
	 */
	double[][] TE = new double[15][3];
	/**
	 * Indexed [echo-1][ROI index][column]; only column 0 is filled, with the imported mean signal
	 * of that ROI at that echo.
	 */
	double[][][] signal = new double[15][ViewerControl.nbMaxROI][3];
	int[] rois;
	/**
	 * These groups index the second dimension of signal, whose positions follow
	 * ViewerView.shortNameROI, and are handed to SirMethods and T2stars.
	 */
	int[] liverRois = {0, 1, 2};
	int[] muscleRois = {3, 4};
	int[] spleenRois = {5};
	int[] noiseRois = {6};
	T2stars[] T2starResults = new T2stars[3];
	SirMethods[] sirResults = new SirMethods[2];
	String[] importPatientData;
	String[] importStudyData;
	String[] importOtherData;
	String[] liverResultData;

	int fatSat;

	String currentProtocol = "";
	String MagneticField = "";
	double MRField = 1.5;

	String PatientNum = "";
	String PatientName = "";
	String PatientFirstName = "";
	String PatientGender = "";
	String PatientHeight = "";
	String PatientWeight = "";
	String PatientDob = "";
	String PatientDobShort = "";
	String PatientDobLong = "";
	Date PatientDobDate = new Date(0);
	String PatientAge = "";

	String studyDate = "";
	String studyDateShort = "";
	String studyDateLong = "";
	Date studyDateDate = new Date(0);
	String reportFile = "";

	String MRSystem = "";
	String MRSequence = "";

	int xlsCol = 0;
	int nbRows = 0;
	int nbCols = 0;
	int echoNb = 0;
	int nbOtherCol = 0;
	String temp;
	String[] headers = null;
	String[] importData = null;
	double val;
	int startOther = 0;
	int startSerie = 0;
	
	String sequence = "";


	int FA = 0;
	int TR = 0;


	public ImportData(String importFilePath) {

		try {
			CSVFile importFile = new CSVFile(importFilePath);
			
			String csvHeader1 = "";
			String csvHeader2 = "";
			String csvData = "";
			
			nbCols = importFile.getColsCount();
			headers = new String[nbCols];
			
			// reading the first rows to know which data come by which column
			
			System.out.println("Import header 1 ...");		
			// Row 0 carries section markers and row 1 the column headers; both are copied cell by
			// cell into the two output header lines.
			for(int col = 0; col < nbCols; col++) {
				temp = importFile.getData(0, col);
				headers[col] = importFile.getData(1, col);

				if(temp.startsWith("Data=")) {
					String[] fields = temp.split("=");
					currentProtocol = fields[1];
				}
				else if(temp.startsWith("OtherColumns")) startOther = col;
				else if(temp.startsWith("Serie")) {
					// The fifteen result header cells go just before the Serie marker column, the
					// same position where each data row receives its fifteen results.
					startSerie = col;
					// additional headers for the results
					csvHeader1 += "SIR;;T2star;;;;;;;FF;;;;;;";
					csvHeader2 += "Gandon;Alustiza;basic;offset;in;out;sub;trunc;complex;2pts;3pts;E1;E2;E3;Complex;";
				}
				csvHeader1 += temp + ";";
				csvHeader2 += headers[col] + ";";
			}


			csvHeader1 += "|" + "\n";
			csvHeader2 += "|" + "\n";
			
			// startOther stays 0 without an OtherColumns marker, and the row loop then takes
			// patient fields from every column before Serie.
			if(startOther > 0) nbOtherCol = startSerie - startOther;

			nbRows = importFile.getRowsCount();
			System.out.println("Rows to import :" + nbRows);
			
			// Data starts at row 2; resetData does not clear echoNb, TR, FA, MRSequence or
			// currentProtocol, so these carry over from earlier rows.
			for(int j = 2; j < nbRows; j++) {				
				resetData(nbCols);
				// Every cell is copied into importData for output; columns between OtherColumns
				// and Serie are only copied, never parsed.
				for(int col = 0; col < importFile.getColsCount(); col++) {
					importData[col] = importFile.getData(j, col);
					// Get patient data in the first column to have initial data for every patient
					if(col< (startOther > 0 ? startOther : startSerie)) {
						if(headers[col].equalsIgnoreCase("Name")) PatientName=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("Number")) PatientNum=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("Name")) PatientName=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("Firstname")) PatientFirstName=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("Gender")) PatientGender=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("DoB")) {
							PatientDob=importFile.getData(j,col).trim();
							// An empty or unparsable date leaves PatientDobDate at the epoch set
							// by resetData, and the short and long strings are formatted from
							// that.
							if(!PatientDob.equals("")) 
								try {PatientDobDate = (Date) fileDateFormat.parse(PatientDob);}
								catch(Exception exc) {System.out.println("DoB date " + PatientDob + " is not parsable!" );};
							PatientDobShort = shortDateFormat.format(PatientDobDate);
							PatientDobLong = longDateFormat.format(PatientDobDate);
						}
						else if(headers[col].equalsIgnoreCase("Age")) PatientAge=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("Height")) PatientHeight=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("Weight")) PatientWeight=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("MRI date")) {
							studyDate=importFile.getData(j,col).trim();
							if(!studyDate.equals("")) 
								try {studyDateDate = (Date) fileDateFormat.parse(studyDate);}
								catch(Exception exc) {System.out.println("Study date " + studyDate + " is not parsable!" );};
								studyDateShort = shortDateFormat.format(studyDateDate);
							studyDateLong = longDateFormat.format(studyDateDate);
						}
						else if(headers[col].equalsIgnoreCase("MR Device")) MRSystem=importFile.getData(j,col).trim();
						else if(headers[col].equalsIgnoreCase("MR Field")) {
							MagneticField=importFile.getData(j,col).trim();
							// Accepts values such as "3T" or "1,5 T": the T is stripped and a
							// comma becomes a decimal point; on failure MRField keeps its reset
							// value of 1.5.
							try {MRField= Double.parseDouble(MagneticField.replace("T","").replace(",",".").trim());}
							catch(Exception exc) {System.out.println("MR field " + MagneticField + " is not parsable!" );};
						}
					}
					else if(col >= startSerie) {
						// Any parse failure in these columns is printed and leaves the earlier
						// value in place; the remaining columns are still read.
						try {
							if(headers[col].equalsIgnoreCase("Sequence")) MRSequence = importFile.getData(j,col).trim();
							else if(headers[col].equalsIgnoreCase("TR")) TR = Integer.parseInt(importFile.getData(j,col).trim());
							else if(headers[col].equalsIgnoreCase("FA")) FA = Integer.parseInt(importFile.getData(j,col).trim());
							else if(headers[col].startsWith("TE_E")) {
								// A header TE_E3 gives echo 3, stored in TE[2][0]; echoNb keeps
								// the highest echo number found.
								int numTE = Integer.parseInt(headers[col].substring(4).trim());
								if((numTE > 0)&&(numTE < 21)) {
								if(echoNb < numTE) echoNb = numTE;
								TE[numTE-1][0] = Double.parseDouble(importFile.getData(j,col).replace(",",".").trim());
								}
							}
							else if(headers[col].contains("_mean")) {
								// For a header of the form ROI_Ex_mean the first field is looked
								// up in ViewerView.shortNameROI to get the ROI index, and the
								// second field minus its first character gives the echo number;
								// unknown ROI names are skipped.
								String[] fields = headers[col].split("_");
								int index = -1;
								for(int i=0; i< ViewerView.shortNameROI.length; i++) if(ViewerView.shortNameROI[i].equals(fields[0])) {index=i;break;}
								if(index>-1) {
									int numTE = Integer.parseInt(fields[1].substring(1));
									if((numTE > 0)&&(numTE < 16)) signal[numTE-1][index][0] = Double.parseDouble(importFile.getData(j,col).replace(",",".").trim());
								}								
							}
						}
						catch(Exception e) {System.out.println("exception=" + e.getMessage());}					
					} // end else
				} // end for columns				


				// A row is written out only if it has a name or a first name and echoNb is above
				// 0; other rows are left out of the output.
				if(!(PatientName.equals("") && PatientFirstName.equals("")) & echoNb > 0)
				{	
					getResults();
					for(int i = 0; i < importData.length; i++) {
						if(i == startSerie) {
							for(int k = 0; k < 15; k++) csvData += liverResultData[k] + ";";
						}
						csvData += importData[i] + ";";
					}
					csvData += "|" + "\n"; 
				}
				else
					System.out.println("No correct data found");
			} // end for rows
			
			System.out.println("Import ended normally");
			// Every ".csv" in the path is replaced, so study.csv becomes study_currentResults.csv,
			// which saveCSV overwrites on each import.
			String exportFilePath = importFilePath.replace(".csv", "_currentResults.csv");
			saveCSV(exportFilePath,csvHeader1+csvHeader2,csvData);
		
		}
		catch (IOException ioE){
			System.out.println("Data not imported from " + importFilePath);
		}
	} // end function

	private void resetData(int nbCols) {
		TE = new double[15][3];
		signal = new double[15][ViewerControl.nbMaxROI][3];
		T2starResults = new T2stars[3];
		sirResults = new SirMethods[2];
		importData = new String[nbCols];
		liverResultData = new String[15];

		MagneticField = "";
		MRField = 1.5;
		PatientNum = "";
		PatientName = "";
		PatientFirstName = "";
		PatientGender = "";
		PatientHeight = "";
		PatientWeight = "";
		PatientDob = "";
		PatientDobShort = "";
		PatientDobLong = "";
		PatientDobDate = new Date(0);
		PatientAge = "";

		studyDate = "";
		studyDateShort = "";
		studyDateLong = "";
		studyDateDate = new Date(0);
		reportFile = "";

		MRSystem = "";
	}


	/**
	 * The frequency scales linearly from 63.8455 at 1.5 T, so a 3 T row uses 127.691. TE phases
	 * are filled before TE is passed to SirMethods and T2stars. liverResultData follows the header
	 * order: two SIR values, seven T2stars values, then ff[0] to ff[4] and complex[10] for the six
	 * FF columns.
	 */
	public void getResults() {
		
		System.out.println("MRField="+ MRField);
		
		double mrFrequency = 63.8455*MRField/1.5;
		
		//update TE values in second col with the right phase
		TE = updateTEPhase(TE, mrFrequency);

		//Sir methods
		SirMethods[] sirResults = new SirMethods[2];


		sirResults[0]= new SirMethods(TE, signal, liverRois, muscleRois, MRField);

		liverResultData[0] = String.valueOf(sirResults[0].gandon);
		liverResultData[1] = String.valueOf(sirResults[0].alustiza);

		T2starResults[0] = new T2stars("basic,offset,in,out,subtraction,truncation,complex", TE, signal, liverRois, noiseRois, 0, mrFrequency);

		liverResultData[2] = String.valueOf(T2starResults[0].basic[0]);
		liverResultData[3] = String.valueOf(T2starResults[0].offset[0]);
		liverResultData[4] = String.valueOf(T2starResults[0].in[0]);
		liverResultData[5] = String.valueOf(T2starResults[0].out[0]);
		liverResultData[6] = String.valueOf(T2starResults[0].subtraction[0]);
		liverResultData[7] = String.valueOf(T2starResults[0].truncation[0]);
		liverResultData[8] = String.valueOf(T2starResults[0].complex[0]);

		liverResultData[9] = String.valueOf(T2starResults[0].ff[0]);
		liverResultData[10] = String.valueOf(T2starResults[0].ff[1]);
		liverResultData[11] = String.valueOf(T2starResults[0].ff[2]);
		liverResultData[12] = String.valueOf(T2starResults[0].ff[3]);
		liverResultData[13] = String.valueOf(T2starResults[0].ff[4]);
		liverResultData[14] = String.valueOf(T2starResults[0].complex[10]);
	}

	/**
	 * Fills column 1 of every TE row from column 0 through BrowserControl.getTEphase, changing the
	 * array in place and returning it; unused echo rows with time 0 are processed too.
	 */
	public double[][] updateTEPhase(double[][] TE, double mrFrequency) {
		for(int i=0; i<TE.length; i++) TE[i][1] = BrowserControl.getTEphase(TE[i][0], mrFrequency);
		return TE;
	}



	/**
	 * Paths ending in data.csv or currentResults.csv are deleted and rewritten with the header;
	 * any other existing file gets only the data appended, while a new one also gets the header.
	 * On an IOException the user is asked to retry: No ends the loop unsaved, Yes or closing the
	 * dialog tries again.
	 */
	public static void saveCSV(String filePath, String header, String data) {
		
		if(PeltaNex.traceMode > 1) System.out.println("Saving " + filePath);
		if(PeltaNex.traceMode > 1)System.out.println("Header: " + header);
		if(PeltaNex.traceMode > 1)System.out.println("Data: " + data);
		boolean encore = true;

		while(encore == true) {	

			try {
				File file = new File(filePath);
				String toSave = header + data;
				if(filePath.endsWith("data.csv")) {
					if(file.exists()) file.delete();
				} else if (filePath.endsWith("currentResults.csv")) {
					if(file.exists()) file.delete();
				}  else {
					if(file.exists()) { //if the csv file already exists, do not write the header again
						toSave = data;
					}
				}				
				if(PeltaNex.traceMode > 1) System.out.println("Saving " + filePath + "-2");
				// Opened in append mode, so files deleted above start empty while others keep
				// their earlier rows.
				FileOutputStream out = new FileOutputStream(filePath,true);
				PrintStream ps = new PrintStream(out);
				ps.println(toSave);
				out.close();
				if(PeltaNex.traceMode > 1) System.out.println("CSV file saved.");
				if(filePath.endsWith("AllResults.csv")) ViewerControl.csvSaved = true;
				encore = false;

			} catch(IOException ioE) { 
				System.out.println("filepath exception " + filePath);
				System.out.println(ioE.getMessage());
				int ok = JOptionPane.showConfirmDialog(null, "The path is not valid or the csv file is already open ! \n Saving not Possible. Retry ?", "Saving CSV file", JOptionPane.YES_NO_OPTION);
				if(ok == 1) {	
					encore = false;
					if(PeltaNex.traceMode > 1) System.out.println("CSV file not saved.");
					break;
				}
			
			}
		} // end while encore
	} // end function saveCSV
} // end class ImportData
