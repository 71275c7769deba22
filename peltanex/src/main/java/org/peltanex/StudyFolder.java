/*
 * Manages the per-study result folder: it names a folder from the study's patient fields, creates
 * it under the result path and copies the study's images into an images subfolder under sequential
 * names. It can also de-identify those images into a copy, zip that copy and delete the originals.
 * getStudyFolder sets path, name, currentStudy and PeltaNex.patientPath, which the no-argument
 * overloads and manageLocalData then read, so a study must pass through getStudyFolder or
 * createImageFolder first.
 */
package org.peltanex;

import com.pixelmed.apps.DeidentifyAndRedactWithOriginalFileName;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class StudyFolder {
	static String path;
	static String name;
	static MRStudy currentStudy;

	public static String getStudyFolder(){
		return getStudyFolder(currentStudy);
	}
	
	/**
	 * After this, the no-argument overloads throw NullPointerException until a study is set again.
	 */
	public static void clearStudyFolder(){
		currentStudy = null;
		name = "";
		path = "";
	}
	
	public static String getStudyFolder(MRStudy study) {

		currentStudy = study;
		name =  "Unknown";

		if (!currentStudy.get("patientName").equals(""))
				name = currentStudy.get("patientName");

	
		String dob =  currentStudy.get("patientDoB");
		// The date's three slash-separated fields are appended in reverse order, joined by
		// hyphens; an empty or all-zero date adds nothing.
		if (!dob.equals("") & !dob.equals("00/00/0000")){
			Pattern modele = Pattern.compile("/");
			String[] items = modele.split(dob);
			name += "_" + items[2] +"-" +  items[1] +"-" +  items[0];
		}

		if (PeltaNex.saveAnonymData == 1)
			name = "Unknown";

		// Reached both with anonymous saving and when the patient name is empty, giving
		// Unknown_<sex>-<age>_<date>_<UID>.
		if (name.equals("Unknown")) {
			name += "_" + currentStudy.get("patientSex") +"-" + currentStudy.get("patientAge");

			String studyDate =  currentStudy.get("studyDate");
			if (!studyDate.equals("") & !studyDate.equals("00/00/0000")){
				Pattern modele = Pattern.compile("/");
				String[] items = modele.split(studyDate);
				name += "_" + items[2] +"-" +  items[1] +"-" +  items[0];
			}
			name += "_" + currentStudy.get("studyUID");

			
		}

		// Strips characters that file names may not hold, both slashes included, so the name stays
		// a single path segment.
		name = name.replaceAll("[\\\\/:*?\"<>|]", "");
		
		PeltaNex.patientPath = PeltaNex.RESULT_PATH + PeltaNex.FILE_SEPARATOR + name;		// Add PatientName information.

		// get a File version of this fully qualified name (not necessary exists...)
		path = PeltaNex.patientPath;
		File dir = new File(PeltaNex.patientPath);

		if (!dir.exists()) {
			dir.mkdirs();															// Create the directory structure : Path + PatientName
		}


		return name;
	}

	public static String createImageFolder() {
		return createImageFolder(currentStudy);
	}

	public static String createImageFolder(MRStudy study) {

		String toFile = "";

		String toFolder =  getStudyFolder(study);
		// When the last opened path lies inside the result tree, nothing is copied and only the
		// folder name is returned.
		if (PeltaNex.lastPathOpen.startsWith(PeltaNex.RESULT_PATH))
			return toFolder;

		// Need to verify the existence of parent folder (for manual selection) 
		File dir = new File (PeltaNex.patientPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Verify the existence and try to clean the image Folder
		File dirImage = new File (PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "images");
		// The old images folder is removed so images of an earlier selection do not stay beside
		// the new ones.
		if (dirImage.exists())
			Tools.deleteFolder(dirImage);	// Empty an old repository !	
		
		if (!dirImage.exists())
			dirImage.mkdirs();



		// Initialization, looking for  selected series/images
		Enumeration allSelectedSeries = study.children();
		// n counts images across all series and is never reset, so names stay unique. Example: the
		// 15th image overall, in series 2, becomes Se02_Ima015.dcm.
		int n = 0;
		int i = 0;							// series counter
		while(allSelectedSeries.hasMoreElements()) {
			MRSerie serie = (MRSerie)allSelectedSeries.nextElement();
			++i;
			Enumeration selectedImages = serie.children();

			while(selectedImages.hasMoreElements()) {
				++n;
				MRImage image = (MRImage)selectedImages.nextElement();

				//rename the file
				if (i<10)
					toFile = "Se0" + String.valueOf(i) + "_";
				else
					toFile = "Se" + String.valueOf(i) + "_";
				if (n<10)
					toFile+= "Ima00" + String.valueOf(n) + ".dcm";
				else if(n<100)
					toFile+= "Ima0" + String.valueOf(n) + ".dcm";
				else
					toFile+= "Ima" + String.valueOf(n) + ".dcm";

				// The name is stored before copying, so it holds even if the copy fails.
				image.put("fileName", toFile);

				toFile = dirImage + PeltaNex.FILE_SEPARATOR + toFile;
				// The copy is skipped when the source already is the target, since opening the
				// output would truncate the input.
				if (!image.get("path").equals(toFile))
					copyFile(image.get("path"),toFile);

			}
		}
	

		return toFolder;
	}
	
	public static boolean deidentifyFolderContent(String imagesFolder, String anonymFolder, boolean keepPrivate){
		return deidentifyFolderContent(imagesFolder, anonymFolder, "20180101", "120000", keepPrivate);
	}

	/**
	 * Builds replacement attributes (several dates set to newDate, AcquisitionDateTime and
	 * PatientInstitutionResidence emptied) and passes them with keepPrivate to the pixelmed
	 * de-identification of imagesFolder into anonymFolder. Any exception prints a stack trace and
	 * returns false.
	 */
	public static boolean deidentifyFolderContent(String imagesFolder, String anonymFolder, String newDate, String newTime, boolean keepPrivate){
		File dir = new File (anonymFolder);			// Create the folder to contains the original image deidentification
		if (!dir.exists()) 
			dir.mkdirs();
		try {
			AttributeList list = new AttributeList();
			list.putNewAttribute(TagFromName.StudyDate).addValue(newDate);
			list.putNewAttribute(TagFromName.Date).addValue(newDate);
			list.putNewAttribute(TagFromName.SeriesDate).addValue(newDate);
			list.putNewAttribute(TagFromName.ContentDate).addValue(newDate);
			list.putNewAttribute(TagFromName.InstanceCreationDate).addValue(newDate);
			list.putNewAttribute(TagFromName.PerformedProcedureStepStartDate).addValue(newDate);
			list.putNewAttribute(new com.pixelmed.dicom.AttributeTag(0x0040,0x0250)).addValue(newDate);
			list.replaceWithValueIfPresent(TagFromName.AcquisitionDateTime,newDate + newTime);
			list.putNewAttribute(TagFromName.AcquisitionDateTime).addValue("");
			list.putNewAttribute(TagFromName.PatientInstitutionResidence).addValue("");
			System.out.println("start ...");
			new DeidentifyAndRedactWithOriginalFileName(imagesFolder, anonymFolder, "", true, keepPrivate, list);
			System.out.println("end ...");
		}
		catch (DicomException exc) { exc.printStackTrace(); return false; }		
		catch (Exception exc2){
			exc2.printStackTrace();	
			return false;
		}
		return true;
	}


	/**
	 * Returns true at once when both flags are false. Otherwise de-identification comes first,
	 * since both later steps delete data it reads: withZip archives and then removes the anonym
	 * folder, and anonym removes the original images.
	 */
	public static boolean manageLocalData(boolean anonym, boolean withZip) {
		System.out.println("manageLocalData: anonym="+anonym+", withZip="+withZip);
		
		String imagesFolder = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "images";
		String anonymFolder = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "anonym_images";
		String zipFile =  PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "anonym_images" + ".zip";

		if (anonym || withZip) {
			// First deidentify, then zip. .
			/*
			 *	Create anonym images folder and deidentify original images.
			 */
			String newDate = Tools.slashDateToDicomDate(Tools.addDaysToSlashDate(currentStudy.get("studyDate"),-100));
			System.out.println("Initial : "+currentStudy.get("studyDate"));
			System.out.println("Ajout : "+Tools.addDaysToSlashDate(currentStudy.get("studyDate"),-100));
			System.out.println("New : "+newDate);
			String newTime = Tools.slashTimeToDicomTime(Tools.addMinutesToSlashTime(currentStudy.get("studyTime"),-100));
			
			if (!deidentifyFolderContent(imagesFolder, anonymFolder, newDate, newTime, false))
				return false;

			try {
				//	-------------------------------------------------------------------------
				//	Create the Zip archive of the anonym images
				//	-------------------------------------------------------------------------
				// First Delete the eventually existing zip
				File dataZip = new File(zipFile);
				if (withZip){
					if (dataZip.exists())
						dataZip.delete();
					Tools.zipFolder(anonymFolder, zipFile, false);

					//	-------------------------
					//	Cleaning anonym images  
					//	-------------------------
					Tools.deleteFolder(anonymFolder);
					// The folder itself is deleted after deleteFolder has run on it.
					new File(anonymFolder).delete();
				}

				if (anonym) {
					Tools.deleteFolder(imagesFolder);
					new File(imagesFolder).delete();
				}
			}
			catch (Exception e) {
				// Any failure while zipping or deleting is reported only as false.
				return false;
			}

		}
		return true;

	}

	/********************************************************************
	 * copyFile From a  filename, creates or overwrites a inFile filename
	 * @param fromFile Input file.
	 * @param toFile Output file.
	 * @see java.io.File
	 */
	public static boolean copyFile(String fromFile, String toFile) {

		// perform the copy
		byte[] buffer = new byte[10000];
		// Copies through a 10000-byte buffer and overwrites an existing target; any IOException, a
		// missing source included, gives false.
		try {
			FileInputStream input = new FileInputStream(fromFile);
			FileOutputStream output = new FileOutputStream(toFile);
			int length;
			while ( (length = input.read(buffer)) != -1) 
				output.write(buffer, 0, length);
			output.close();
			input.close();
		}
		catch (IOException ex) {
			return false;
		}
		return true;
	}

}
