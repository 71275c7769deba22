/*
 * Builds a semicolon-separated table of study and per-series results and hands it to
 * ImportData.saveCSV. Two header rows come first: group labels padded with empty cells, then
 * column names. Each panel in ViewerControl.aJPanels whose recoAs starts with "ME" adds one line.
 * That line holds the patient and study fields, the reader and session time, the SIR, R2* and FF
 * results, the liver maps and the series' echo data.
 */
package org.peltanex;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class ExportData{
	
	static int traceMode;
	
	
	// Default mode
	public static void exportCSV(){
		// The empty mode writes the aggregated AllResults.csv under PeltaNex.RESULT_PATH.
		exportCSV("");
	}

	public static void exportCSV(String mode){
		String csvHeader = "Data="+PeltaNex.currentProtocol+";", csvData="", text="";
		// "Data=..." plus 11 more separators spans 12 cells, above the 12 patient and study
		// columns of the sub-header.
		for(int i=1; i<12;i++) csvHeader+=";";
		String csvSubHeader="\nNumber;Name;Firstname;Gender;DoB;Age;Height;Weight;"
							+"MRI date;MR Device;MR Field;Frequency;";
		csvHeader+="OtherColumns;;";
		csvSubHeader+="Reader;Reading date;";
		csvHeader+="SIR;;R2star;;;;;;;;;FF;;;;;Maps;;";
		csvSubHeader+="Gandon;Alustiza;basic;offset;in;out;sub;trunc;complex;optimal;2pts;"
						+"3pts;E1;E2;E3;Complex;R2;FF;";
		csvHeader+="Serie;";
		// "Serie;" plus 131 separators spans 132 cells: Sequence, Detail, TR and FA, then 8
		// columns for each of 16 echoes.
		for(int i=0;i<131;i++) csvHeader+=";";
		csvSubHeader+="Sequence;Detail;TR;FA;";
		String echo="";
		// up to 16 echoes
		for(int i=1; i <= 16; i++){
			echo="E"+String.valueOf(i);
			csvSubHeader+="TE_"+echo+";";
			csvSubHeader+="L1_"+echo+"_mean;"; 
			csvSubHeader+="L2_"+echo+"_mean;"; 
			csvSubHeader+="L3_"+echo+"_mean;"; 
			csvSubHeader+="M1_"+echo+"_mean;"; 
			csvSubHeader+="M2_"+echo+"_mean;"; 
			csvSubHeader+="S1_"+echo+"_mean;"; 
			csvSubHeader+="N1_"+echo+"_mean;"; 
		}
		csvSubHeader+="\n";
		
		String dataNamed="", csvStudyData = "", csvSerieData="";
		System.out.println("Starting data writing ...");
		MRStudy study = ViewerControl.currentStudy;
		MRSerie serie;
		try {
			// genere line for current patient
			// Number;Name;Firstname;Gender;DoB;Age;Height;Weight;MRI date;MR Device;MR Field;Frequency;
			csvStudyData+=ViewerControl.currentPatientNum+";";
			// Only the first letter of the name and the first name is exported; values of length 0
			// or 1 are written as they are.
			if(ViewerControl.currentPatientName.length()>1) csvStudyData+=(ViewerControl.currentPatientName).substring(0,1)+";";
			else csvStudyData+=ViewerControl.currentPatientName+";";
			if(ViewerControl.currentPatientFirstName.length()>1) csvStudyData+=(ViewerControl.currentPatientFirstName).substring(0,1)+";";
			else csvStudyData+=ViewerControl.currentPatientFirstName+";";
			
			csvStudyData+=study.get("patientSex")+";";
			csvStudyData+=study.get("patientDoB")+";";
			csvStudyData+=study.get("patientAge")+";";
			csvStudyData+=study.get("patientHeight")+";";
			csvStudyData+=study.get("patientWeight")+";";
			csvStudyData+=study.get("studyDate")+";";
			csvStudyData+=study.get("deviceBrand")+" - "+study.get("deviceModel")+";";
			csvStudyData+=study.get("magneticField")+";";
			csvStudyData+=study.get("resonanceFrequency")+";";
			
			// session
			SimpleDateFormat dfm = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
			String sessionDateHour = dfm.format(new Date());
			// Reader and reading date are PeltaNex.currentUserEmail and the export time, formatted
			// day-month-year with 24-hour time.
			csvStudyData+=PeltaNex.currentUserEmail+";"+sessionDateHour+";";
			
			// one line per multi-echo serie
			for(int i = 0;i<ViewerControl.aJPanels.length; i++){
				System.out.println("recoAs="+ViewerControl.aJPanels[i].recoAs);
				csvSerieData="";
				if(ViewerControl.aJPanels[i].recoAs.startsWith("ME")){
					System.out.println("Intégratioon de recoAs="+ViewerControl.aJPanels[i].recoAs);
					// SIR results
					if(ViewerControl.aJPanels[i].sirResults[0]!=null){
						csvSerieData+=ViewerControl.aJPanels[i].sirResults[0].gandon+";";
						csvSerieData+=ViewerControl.aJPanels[i].sirResults[0].alustiza+";";
					}else{
						// Missing results still write their empty cells, so later columns stay
						// aligned with the sub-header.
						csvSerieData+=";;";
					}
					// basic;offset;in;out;sub;trunc;complex;optimal;
					if(ViewerControl.aJPanels[i].T2starResults[0]!=null){
						if(ViewerControl.aJPanels[i].T2starResults[0].basic!=null)
							csvSerieData+=ViewerControl.aJPanels[i].T2starResults[0].basic[1]+";";
						else csvSerieData+=";";
						if(ViewerControl.aJPanels[i].T2starResults[0].offset!=null)
							csvSerieData+=ViewerControl.aJPanels[i].T2starResults[0].offset[1]+";";
						else csvSerieData+=";";
						if(ViewerControl.aJPanels[i].T2starResults[0].in!=null)
							csvSerieData+=ViewerControl.aJPanels[i].T2starResults[0].in[1]+";";
						else csvSerieData+=";";
						if(ViewerControl.aJPanels[i].T2starResults[0].out!=null)
							csvSerieData+=ViewerControl.aJPanels[i].T2starResults[0].out[1]+";";
						else csvSerieData+=";";
						if(ViewerControl.aJPanels[i].T2starResults[0].subtraction!=null)
							csvSerieData+=ViewerControl.aJPanels[i].T2starResults[0].subtraction[1]+";";
						else csvSerieData+=";";
						if(ViewerControl.aJPanels[i].T2starResults[0].truncation!=null)
							csvSerieData+=ViewerControl.aJPanels[i].T2starResults[0].truncation[1]+";";
						else csvSerieData+=";";
						if(ViewerControl.aJPanels[i].T2starResults[0].complex!=null)
							csvSerieData+=ViewerControl.aJPanels[i].T2starResults[0].complex[1]+";";
						else csvSerieData+=";";
						if(ViewerControl.aJPanels[i].T2starResults[0].optimal!=null)
							csvSerieData+=""+ViewerControl.aJPanels[i].T2starResults[0].optimal[1]+";";
						else csvSerieData+=";";
						// 2pts;3pts;E1;E2;E3;Complex
						
						csvSerieData+=""+ViewerControl.aJPanels[i].T2starResults[0].ff[0]+";";
						csvSerieData+=""+ViewerControl.aJPanels[i].T2starResults[0].ff[1]+";";
						csvSerieData+=""+ViewerControl.aJPanels[i].T2starResults[0].ff[2]+";";
						csvSerieData+=""+ViewerControl.aJPanels[i].T2starResults[0].ff[3]+";";
						csvSerieData+=""+ViewerControl.aJPanels[i].T2starResults[0].ff[4]+";";
						csvSerieData+=""+ViewerControl.aJPanels[i].T2starResults[0].ff[5]+";";
					}else{
						csvSerieData+=";;;;;;;;;;;;;;";
					}
					// Maps
					if(ResultControl.mapR2Liver>0){
						csvSerieData+=""+Math.round(ResultControl.mapR2Liver)+";";
						text = "FF map = "+String.valueOf(Math.round(ResultControl.mapR2Liver));
					}else if(ResultControl.mapT2Liver>0){
						csvSerieData+=""+Math.round(1000.0/ResultControl.mapT2Liver)+";";
					}else{
						csvSerieData+=";";
					} 
					// Values above -1, including 0, are exported; others leave the cell empty.
					if(ResultControl.mapFFLiver>-1){
						csvSerieData+=""+ResultControl.mapFFLiver+";";
					}else{
						csvSerieData+=";";
					}
					// Serie desc
					serie = ViewerControl.aJPanels[i].currentSerie;
					// These four cells follow the map cells and match the Sequence, Detail, TR and
					// FA columns.
					csvSerieData+= serie.get("seqRecoAs")+";"+serie.get("serieDesc")+";"+serie.get("tr")+";"+serie.get("fa")+";";
					
					// TE and the mean signal of the first 7 ROIs, per echo
					for(int j = 0;j<ViewerControl.aJPanels[i].TE.length;j++){
						// Each echo writes TE[j][0] followed by seven ROI cells, 8 cells per echo,
						// matching the 8 sub-header columns per echo.
						csvSerieData+=""+ViewerControl.aJPanels[i].TE[j][0]+";";
						// Seven values per echo match the L1, L2, L3, M1, M2, S1 and N1 columns of
						// the sub-header, in ROI order; the cells of ROIs beyond the list or cleared
						// from it stay empty.
						for(int k=0;k<7;k++){
							double[][] rois=ViewerControl.aJPanels[i].signal[j];
							csvSerieData+=(k<rois.length && rois[k]!=null ? ""+rois[k][0] : "")+";";
						}
					}
					// line end
					csvData+=csvStudyData+csvSerieData;
					csvData+="\n";
				}
			}
			System.out.println("Data csv collection ... done");
			
			// write data in aggregated 
			String exportFilePath = PeltaNex.RESULT_PATH+PeltaNex.FILE_SEPARATOR+"AllResults.csv";
			// Mode "Patient" writes data.csv in PeltaNex.patientPath instead; any other mode
			// builds the data but writes nothing.
			if(mode == ""){ 
				ImportData.saveCSV(exportFilePath,  csvHeader+csvSubHeader, csvData);
			}
			else if(mode=="Patient"){
				// in case it's to export data for current patient only
				exportFilePath = PeltaNex.patientPath+PeltaNex.FILE_SEPARATOR+"data.csv";
				ImportData.saveCSV(exportFilePath,  csvHeader+csvSubHeader, csvData);
			}
		} catch (Exception e) {
			// Any exception while collecting or saving, such as a null study or serie, ends the
			// export with this dialog; an exception before saveCSV means nothing is written.
			JOptionPane.showMessageDialog(null, "Error when trying to write data in CSV file !");
		}      
	        
	}
	
}
