package org.peltanex;

import ij.ImagePlus;
import ij.io.Opener;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class builds the DICOM hierarchy (studies, series and images) from a
 * folder, manages the selection of images in the browser tree, recognizes the
 * series types and opens the selected images in the viewer.
 */
public class BrowserControl
{
	/**
	 * Layout sizes are computed once when the class initializes, from the frame size known at that
	 * time. Example: a frame width of 1280 gives width 1250 and leftWidth 810.
	 */
	private static int rightWidth = 440;
	private static int width	= PeltaNex.getWidth()-30;
	public static int leftWidth = width - rightWidth;//whole window width less right width
	public static int height 	= PeltaNex.getInnerHeight()-30;
	
	static Hierarchy dicomHierarchy = null;
	static MRStudy selectedData	= null;
	static MRStudy previouslySelectedStudy = null;
	
	private static Thread browsingThread	= null;
	private static boolean browsingState	= false;
	private static String updatedLevelToShow	= "serie";
	/**
	 * Copied at class initialization; later changes go through setSelectionPropagationMode, which
	 * updates both copies.
	 */
	private static int selectionPropagationMode	= PeltaNex.locationSelectionMode;
	private static String currentPathBrowsed	= null;
	private static String currentDicomFile		= null;
	public static DefaultMutableTreeNode studyNode = null;
	/**
	 * Copied once; only setTrace changes it afterwards.
	 */
	static int traceMode = PeltaNex.traceMode;
	
	///////////////////////////////////////////////////////////////
	// INSTANTIATE
	///////////////////////////////////////////////////////////////

	/**
	 * Create the DICOM tree from a browsing thread and start it to parse
	 * folder for DICOM files in order to keep browser responsive.
	 */
	public static void buildDICOMTreeFromFolder(final String path)
	{
		// a folder set in the combo is browsed by its listener: a second call for it while it runs is ignored
		if (browsingThread!=null && browsingThread.isAlive() && path.equals(currentPathBrowsed))
			return;
		currentPathBrowsed = path;
		// interrupt only asks the old thread to stop; it is not waited for.
		if (browsingThread!=null)
			try {browsingThread.interrupt();} catch (Exception e) { e.printStackTrace(); } 

		// set info and config panels
		selectedData	= null;
		ViewerControl.setViewer(selectedData);
		// create the browsing thread
		dicomHierarchy = new Hierarchy();

		browsingThread = new Thread(new Runnable()
		{
			public void run()
			{
				BrowserView.setFolderToBrowse(path);
				BrowserView.setDicomTree(dicomHierarchy);
				new DicomParser(path);
				DicomParser.parsingDicomUID = "";
				updateSelectionInfos();
				BrowserView.refreshDicomTree(dicomHierarchy, dicomHierarchy);
			}
		}
		);
		browsingThread.start();
	}

	///////////////////////////////////////////////////////////////
	// METHODS OF PARENT FOR THREAD MANAGEMENT
	///////////////////////////////////////////////////////////////

	public static String getUpdatedLevelToShow() { return(updatedLevelToShow); }

	public static boolean getBrowsingState() { return(browsingState); }

	public static void setBrowsingState(boolean state) { browsingState = state; }

	///////////////////////////////////////////////////////////////////////
	// INITIALIZATION: Write the dicomHierarchy serialized into a file
	//				   Open the DICOM hierarchy from a previous import
	///////////////////////////////////////////////////////////////////////


	/**
	 * Allow to select (from a dialog) a folder containing DICOM files.
	 *
	 * @param choice 0 to exit the application when the dialog is cancelled
	 *				  (forces the user to select a path)
	 * @return true if a new folder was selected
	 */
	public static boolean selectFolder(int choice)
	{
		boolean goodPath = false;
		boolean pathChanged = false;
		// Approve or cancel ends the loop; any other chooser result shows the dialog again.
		while (!goodPath)
		{
			// create a file chooser 
			final JFileChooser fc = new JFileChooser();
			// define the directory that will proposed to browse on file system
			fc.setDialogTitle("Select the folder containing DICOM files to load ...");
			fc.setApproveButtonText("Select this one");
			fc.setCurrentDirectory(new File(PeltaNex.lastPathOpen));
			// authorize directory selection but not files selection
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			// display the dialog
			int result = fc.showOpenDialog(PeltaNex.mainFrame);
			if (result==JFileChooser.APPROVE_OPTION)
			{
				BrowserView.setFolderToBrowse(fc.getSelectedFile().getPath());
				goodPath = true;
				pathChanged = true;
				// Clears the info panel and thumbnail, since the previous selection belongs to the
				// old folder.
				changeCurrentSelection(null);
			}
			else if (result==JFileChooser.CANCEL_OPTION)
			{
				// exit application if no path is allowed to be skipped
				if (choice==0)
				{
					System.exit(0);
				}
				else
				{
					fc.cancelSelection();
					goodPath = true;
				}
			}
		}
		return pathChanged;
	}

	/**
	 * Load the import folder if auto import is set and the folder is not empty.
	 */
	public static void tryAutoImport()
	{
		//if autoImport preference select importFolder value then automatically load the import folder
		if (PeltaNex.autoImport==1)
		{
			File importDir = new File(PeltaNex.importPath);
			try
			{
				// Both tests run, because "&" does not short-circuit. A missing import folder
				// makes newDirectoryStream throw, which is caught below, so nothing is shown or
				// loaded.
				if (PeltaNex.stopShowSample==0 & isDirEmpty(importDir.toPath()))
				{
					PeltaNex.showSample = true;
				}

				if (!isDirEmpty(importDir.toPath()))
				{
					BrowserView.setFolderToBrowse(PeltaNex.importPath);
					buildDICOMTreeFromFolder(PeltaNex.importPath);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static boolean isDicomFile(File file)
	{
		byte[] buffer = new byte[4];
		try
		{
			InputStream is = new FileInputStream(file);

			// DICOM part 10 files start with a 128-byte preamble followed by the four bytes
			// "DICM". A shorter file leaves zeros in the buffer, so the comparison fails and false
			// is returned.
			is.skip(128);
			is.read(buffer);
			int length = buffer.length;
			is.close();
			if (!new String(buffer).equals("DICM"))
				return false;
			else
				return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Throws when the path is missing or not a directory; an existing empty folder gives true.
	 */
	private static boolean isDirEmpty(final Path directory) throws IOException
	{
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory))
		{
			return !dirStream.iterator().hasNext();
		}
	}

	/**
	 * Display the DICOM tags of the current DICOM file in a dialog.
	 */
	public static void showDicomTagsTable()
	{
		showDicomTagsTable(currentDicomFile);
	}

	/** 
	 * Create a DICOM header from a path, write it in the clipboard and display its tags
	 * */
	public static void showDicomTagsTable(String path)
	{
		// An empty path means there is no current DICOM file. Otherwise the header text also
		// replaces the system clipboard content before the table is shown.
		if (!path.equals(""))
		{
			DicomHeader dcmHeader = new DicomHeader(path);

			// send the DICOM header into the system clipboard
			StringSelection selection = new StringSelection (dcmHeader.toText());
			Clipboard clipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();
			clipboard.setContents (selection, selection);

			JPanel tagsContentPane = new JPanel();
			tagsContentPane = new DicomTagsTable(dcmHeader);
			tagsContentPane.setOpaque(true);
			JOptionPane.showMessageDialog(null, tagsContentPane, "DICOM tags", JOptionPane.PLAIN_MESSAGE);
		}
	}

	///////////////////////////////////////////////////////////////
	// DICOM BROWSING
	///////////////////////////////////////////////////////////////

	/**
	 * Define selection propagation mode 
	 * 0: the clicked image
	 * 1: a location in a series
	 * 2: a location in all series in a study
	 * 3: a whole series
	 */
	static void setSelectionPropagationMode(int select)
	{
		selectionPropagationMode = select;
		PeltaNex.locationSelectionMode = select;
		Config.writeConfig();
	}

	/** 
	 * Display the parameters and the thumbnail of the selected node and expand or collapse it.
	 */
	public static void changeCurrentSelection(Object obj)
	{
		// the file content or the resulting image
		Image icon	= null;
		// an open serie
		int open	= -1;
		// the string info to display
		String infos = "<html>";
		
		// a study
		MRStudy study = null;
		// a serie in the study
		MRSerie serie = null;
		// an image in the serie
		MRImage image = null;
		// path to current DICOM file
		currentDicomFile = "";
		
		// With null, nothing is selected and the panel shows empty information. A study or serie
		// click shows its first image, so an empty study or serie would throw on getChildAt(0).
		if (obj!=null)
		{
			// select the first image of the study
			if (obj instanceof MRStudy)
			{
				studyNode	= (DefaultMutableTreeNode)obj;
				study		= (MRStudy)obj;
				serie		= (MRSerie)study.getChildAt(0); 
				image 	= (MRImage)serie.getChildAt(0); 
			}
			// select the first image of the serie
			else if (obj instanceof MRSerie)
			{
				serie		= (MRSerie)obj;
				study		= (MRStudy)serie.getParent();
				image 	= (MRImage)serie.getChildAt(0); 
				open		= serie.getOpen();
			}
			else if (obj instanceof MRImage)
			{
				image 	= (MRImage)obj;
				serie		= (MRSerie)image.getParent();
				study		= (MRStudy)serie.getParent();
			}
		}

		// open is -1 for study and image clicks, otherwise the serie's flag. 0 expands the serie
		// unless whole series are selected (mode 3), 1 collapses it, and -1 toggles the selected
		// path.
		TreePath path = BrowserView.treeTable.getTree().getSelectionPath();
		if (open==0)
		{
			if (selectionPropagationMode<3)
			{
				BrowserView.treeTable.getTree().expandPath(path);
				serie.setOpen(1);
			}
		}
		else if (open==1)
		{
			BrowserView.treeTable.getTree().collapsePath(path);
			serie.setOpen(0);
		}			
		else
		{
			// toggle the selected node
			if (BrowserView.treeTable.getTree().isExpanded(path)) 
			{
				BrowserView.treeTable.getTree().collapsePath(path);
			}
			else
			{
				BrowserView.treeTable.getTree().expandPath(path);
			}
		}


		if (study!=null)
		{
			infos += "<p>"+"MR system: "+study.get("deviceBrand")+" "+study.get("deviceName")+" "+study.get("magneticField") +" Tesla "+"<br />";
		}

		if (serie!=null)
		{
			infos += "Sequence: "+serie.get("seqType")+" / "+serie.get("seqOptions")+" / "+serie.get("seqVariant")+"<br />";
			infos += "TR: "+serie.get("tr")+" msec and FA: "+serie.get("fa")+"° "+"<br />";
			infos += "Receiving coil: "+serie.get("receivingCoil")+" ("+serie.get("receivingCoil_1")+" - "+serie.get("receivingCoil_2")+") "+"<br />";
			infos += "Normalization: "+serie.get("normalization")+"<br />";
			infos += "Image matrix: "+serie.get("imageMatrix")+"</p>";
		}


		if (image!=null && !image.get("path").equals(""))
		{
			if (traceMode>1) System.out.println("image path:" + image.get("path") + " - compressed: " + image.get("compressed"));
			currentDicomFile = image.get("path");

			if (image.get("compressed").equals("1"))
			{
				// The uncompressed copy is named by image UID in the temp folder. A stale copy is
				// removed first, so its existence after the call shows that this decompression
				// succeeded.
				String uncomp = PeltaNex.TMP_PATH+PeltaNex.FILE_SEPARATOR+image.get("imageUID");
				if (new File(uncomp).exists())
				{
					new File(uncomp).delete();
				}
				if (traceMode>1) System.out.println("uncompress from "+currentDicomFile+" with uid "+image.get("imageUID")) ;
				Dicom.uncompressDicomFileInTemp(currentDicomFile, image.get("imageUID"));

				// set image and its information to the infos panel
				if (new File(uncomp).exists())
				{
					currentDicomFile = uncomp;
					// Path and flag are updated so the next selection of this image reuses the
					// file without decompressing again.
					image.put("compressed", "0");

					if (traceMode>1) System.out.println("uncompressed file: "+uncomp);
					image.put("path", uncomp);
				}
				else
				{
					if (traceMode>1) System.out.println("uncompress file doesn't exist after uncompression");
				}
			}
			// Still "1" here means decompression failed, and an error dialog replaces the
			// thumbnail.
			if (image.get("compressed").equals("0"))
			{
				icon = getThumbnail(currentDicomFile);
			}
			else
			{
				JOptionPane.showMessageDialog(null, "Decompression error");
			}
		}
		infos = infos+"</p></html>";
		BrowserView.setDicomParameters(infos);
		BrowserView.showheaderButton(!currentDicomFile.equals(""));
		BrowserView.setThumbnailIcon(icon);
	}

	/**
	 * Manage images selection and calls methods to (un)select images and display selection.
	 * The selection is propagated according to selectionPropagationMode.
	 * Called when a checkbox of a study, a serie or an image in the JTree is clicked.
	 *
	 * @param obj the study, serie or image whose checkbox is clicked
	 */
	public static void toggleSelection(Object obj) 
	{
		MRStudy study = null;
		MRSerie serie = null;
		MRImage image = null;
		try
		{
			if (obj instanceof MRStudy)
			{
				study		= (MRStudy)obj;
				serie		= (MRSerie)study.getChildAt(0); 
				image 		= (MRImage)serie.getChildAt(0); 
				if (study!=null)
				{
					// Checking a study adds nothing to the selection; only unchecking clears it.
					// The study checkbox is then recomputed from its series below.
					if (!study.getSelected())
					{
						unselectStudy(study);
					}
				}
			}
			else if (obj instanceof MRSerie)
			{
				serie	= (MRSerie)obj;
				study	= (MRStudy)serie.getParent();
				image 	= (MRImage)serie.getChildAt(0); 
				if (serie!=null)
				{
					if (!serie.getSelected())
					{
						unselectSerie(serie);
					}
					else
					{
						// A serie checkbox selects images only in mode 3; in other modes it is
						// reset to unchecked and images are picked one by one.
						if (selectionPropagationMode==3)
						{
							// if a different study is selected, unselect it before opening it
							if (selectedData!=null && !selectedData.get("studyUID").equals(study.get("studyUID")))
							{
								unselectStudy(previouslySelectedStudy);
							}
							previouslySelectedStudy = study;
							// select all the images of the serie
							selectInSameSerie(serie, null);
						}
						else
						{
							serie.setSelected(false);
						}
					}
				}
			}
			else if (obj instanceof MRImage)
			{
				image 	= (MRImage)obj;
				serie	= (MRSerie)image.getParent();
				study	= (MRStudy)serie.getParent();
				
				/////////////////////////////////////////////////////////
				//SELECTION / UNSELECTION HIERARCHY
				/////////////////////////////////////////////////////////

				serie.setSelected(image.getSelected());

				// select the volume only if selected and no study selected
				// and propagate the selection using selectionPropagationMode
				if (selectedData==null & image.getSelected())
				{
					// Nothing is selected yet, so this click starts a new selection; unchecking an
					// image while nothing is selected does nothing.
					propagateImageSelection(image.getSelected(), image, serie, study);
				}
				else if (selectedData!=null)
				{
					// if a different study is selected, unselect it before opening it
					if (selectedData.get("studyUID")!=null && study!=null && !selectedData.get("studyUID").equals(study.get("studyUID")))
					{
						unselectStudy(previouslySelectedStudy);
					}
					// then propagate the selection of the current selected study
					propagateImageSelection(image.getSelected(), image, serie, study);
				}
			}
			// update JTree for the check box
			updateStudySelection(study);
			updateSelectionInfos();
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Manage images selection within the serie. Select all images (sliceLocation null)
	 * or only the images at sliceLocation.
	 * Called from toggleSelection and propagateImageSelection.
	 *
	 * @param serie MRSerie whose the selection is checked or unchecked
	 * @param sliceLocation String the image slice location or null to select all images
	 */
	public static void selectInSameSerie(MRSerie serie, String sliceLocation) 
	{
		try
		{
			if (traceMode>1) System.out.println ("selectSameSliceLocationInSameSerie");
			// select each image with same location
			int nbImages = serie.getChildCount();
			for (int k=0; k<nbImages; k++)
			{
				MRImage image = (MRImage)serie.getChildAt(k);
				if (sliceLocation==null | image.get("sliceLocation").equals(sliceLocation))
				{
					if (addImageToSelection(image, serie))
					{
						image.setSelected(true);
						serie.setSelected(true);
					}
				}
			}
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Manage images selection for the same slice location (selectionPropagationMode==2)
	 * in another serie: only the images at the slice location nearest to the given one are
	 * selected, if it is closer than the series slice gap.
	 * Called from propagateImageSelection.
	 *
	 * @param serie MRSerie whose the selection is checked or unchecked
	 * @param sliceLocation Double the image slice location
	 */
	public static void selectSameSliceLocationInOtherSerie(MRSerie serie, Double sliceLocation) 
	{
		// first find the slice location that is the closest of the modified one, and 
		// only if the distance is smaller than the serie gap.
		try
		{
			int nbImages = serie.getChildCount();
			Double gap = (Double)serie.get("serie", "sliceGap", "Double");
			// ensure that the modified serie is not selected			
			removeSerieFromSelection(serie);
			// 999.0 caps the search, and ref stays "" when no location is nearer. Example: clicked
			// at 10.0, locations 8.0, 11.5 and 15.0, gap 3.0: 11.5 is nearest at 1.5, below the
			// gap, so images at "11.5" are selected and the others unselected.
			Double distMin = 999.0;
			String ref = "";
			for (int k=0; k<nbImages; k++)
			{
				MRImage image = (MRImage)serie.getChildAt(k);
				Double dist = Math.abs((Double)image.get("image", "sliceLocation", "Double")-sliceLocation);
				// if closer
				if (dist<distMin)
				{
					distMin = dist;
					ref = image.get("sliceLocation"); 
				}
			}
			// if this slice is closer than gap and if a compatible slice exists, add also it to the selection!
			if (!ref.equals("") & distMin<gap)
			{
				for (int k=0; k<nbImages; k++)
				{
					MRImage image = (MRImage)serie.getChildAt(k);
					if (ref.equals(image.get("sliceLocation")))
					{
						if (addImageToSelection(image, serie))
						{
							image.setSelected(true);
							serie.setSelected(true);
						}
					}
					else
					{
						// set unselected if not the same sliceLocation
						image.setSelected(false);
					}
				}
			}
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Set the selection of a study to true if at least one serie is selected
	 * Called from toggleSelection
	 *
	 * @param study MRStudy to update
	 */
	public static void updateStudySelection(MRStudy study) 
	{
		// ensure
		study.setSelected(false);
		// select study only if at least one serie is selected
		int nbSeries = study.getChildCount();
		// Stops at the first selected serie; a study with no selected serie stays unchecked.
		for (int j=0; j<nbSeries; j++)
		{
			MRSerie serie = (MRSerie)study.getChildAt(j);
			if (serie.getSelected())
			{
				study.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Set the selection of a serie to true if at least one image is selected
	 * Called from removeImageToSelection
	 *
	 * @param serie MRSerie to update
	 */
	public static void updateSerieSelection(MRSerie serie) 
	{
		// ensure
		serie.setSelected(false);
		// select serie only if at least one image is selected
		int nbImages = serie.getChildCount();
		for (int k=0; k<nbImages; k++)
		{
			MRImage image = (MRImage)serie.getChildAt(k);
			if (image.getSelected())
			{
				serie.setSelected(true);
				break;
			}
		}
	}

	/** 
	 * Change labels according to the current data selected
	 * */
	public static void updateSelectionInfos()
	{
		// Acts only while the browser tab (index 0) is shown. The dialogs reappear on every change
		// while the user or protocol is still "Select ...".
		if (PeltaNex.tabbedPane.getSelectedIndex()==0)
		{
			if (selectedData==null)
			{
				BrowserView.buttonOpenImages.setEnabled(false);
				PeltaNex.setHelpLabel("info", "No selection. Open the tree and add an image to be opened and processed by clicking on its checkbox");
			}
			else if (selectedData.getChildCount()==0)
			{
				// A selection whose last serie was removed is kept as an empty study, not null.
				BrowserView.buttonOpenImages.setEnabled(false);
				PeltaNex.setHelpLabel("info", "No selection");
			}
			else
			{
				// enable the button only if a user and a protocol are selected
				BrowserView.buttonOpenImages.setEnabled(!PeltaNex.currentUserName.equals("Select ...") & !PeltaNex.currentProtocol.equals("Select ..."));
				
				if (PeltaNex.currentUserName.equals("Select ..."))
				{
					JOptionPane.showMessageDialog(null, "Select a user !");
				}
				else if (PeltaNex.viewProtocols==1 & PeltaNex.currentProtocol.equals("Select ..."))
				{
					JOptionPane.showMessageDialog(null, "Select a protocol !");
				}
				else if (PeltaNex.currentProtocol.equals("Select ..."))
				{
					JOptionPane.showMessageDialog(null, "Set the protocol list visible in the configuration panel and select a protocol in the list !");
				}
				PeltaNex.setHelpLabel("info", "Series selected: "+selectedData.getChildCount()+", images selected:" +selectedData.getLeafCount());
			}
		}
	}

	/**
	 * Unselect all series and images in a study and clear the selection
	 * Called from toggleSelection
	 *
	 * @param study MRStudy to unselect
	 */
	public static void unselectStudy(MRStudy study) 
	{
		try 
		{
			// The whole selection is dropped first, even when the study passed is another one or
			// null; a null study then throws inside the try and is only printed.
			selectedData = null;
			study.setSelected(false);
			// unselect each serie and image in case of study modification
			int nbSeries = study.getChildCount();
			for (int j=0; j<nbSeries; j++)
			{
				MRSerie serie = (MRSerie)study.getChildAt(j);
				serie.setSelected(false);
				int nbImages = serie.getChildCount();
				for (int k=0; k<nbImages; k++)
				{
					MRImage image = (MRImage)serie.getChildAt(k);
					image.setSelected(false);
				}
			}
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Unselect a serie and all its images and remove it from the selection
	 *
	 * @param serie MRSerie to unselect all its images
	 */
	public static void unselectSerie(MRSerie serie) 
	{
		try 
		{
			serie.setSelected(false);
			removeSerieFromSelection(serie);
			// unselect each image
			int nbImages = serie.getChildCount();
			for (int k=0; k<nbImages; k++)
			{
				MRImage image = (MRImage)serie.getChildAt(k);
				image.setSelected(false);
			}
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	
	public static void removeSerieFromSelection(MRSerie serieToRemove) 
	{
		try
		{
			// Selection nodes are copies built from the tree data, so series are matched by UID
			// rather than by identity.
			if (selectedData!=null)
			{
				// if found remove the selected serie
				int nbSeries = selectedData.getChildCount();
				for (int j=0; j<nbSeries; j++)
				{
					MRSerie serie = (MRSerie)selectedData.getChildAt(j);
					if (serie.get("serieUID").equals(serieToRemove.get("serieUID")))
					{
						selectedData.remove(serie);
						break;
					}
				}
			}
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Add a selected image to the selectedData and add serie if not existing yet
	 * Called from propagateImageSelection
	 *
	 * @param newImage MRImage to add to the selection if not existing yet
	 */
	public static boolean addImageToSelection(MRImage newImage, MRSerie newSerie) 
	{
		try
		{
			// The tree image is marked selected even when it turns out to be a duplicate and false
			// is returned.
			newImage.setSelected(true);
			if (selectedData==null)
			{
				// Built from the serie's study data, so the selection starts as an empty copy of
				// that study.
				selectedData = new MRStudy(newSerie.getStudyData());
			}
			// if found add the selected images
			int nbSeries = selectedData.getChildCount();
			for (int j=0; j<nbSeries; j++)
			{
				MRSerie serie = (MRSerie)selectedData.getChildAt(j);

				if (serie.get("serieUID").equals(newImage.get("serieUID")))
				{
					// in case of duplicated image: prevent
					int nbImages = serie.getChildCount();
					// Images are kept ordered by image number: the new one goes before the first
					// larger number. Example: with 2 and 5 selected, adding 4 gives 2, 4, 5; an
					// equal number goes after the existing one.
					for (int k=0; k<nbImages; k++)
					{
						MRImage image = (MRImage)serie.getChildAt(k);
						if (image.get("imageUID").equals(newImage.get("imageUID")))
						{
							if (traceMode>1) System.out.println("image already existing");
							return(false);
						}

						// insert image and keep order
						if ((Integer)newImage.get("image", "imageNumber", "int")<(Integer)image.get("image", "imageNumber", "int"))
						{
							image = new MRImage(newImage.getImageData());
							serie.insert(image, k);
							if (traceMode>1) System.out.println("Added image: "+image.getImageData().toString());
							return(true);
						}
					}
					MRImage image = new MRImage(newImage.getImageData());
					serie.add(image);
					if (traceMode>1) System.out.println( "Added image: "+image.getImageData().toString());
					return(true);
				}
			}
			// add new serie if not existing yet
			MRSerie serie = new MRSerie(newSerie.getSerieData());
			selectedData.add(serie);
			MRImage image = new MRImage(newImage.getImageData());
			serie.add(image);
			return(true);
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
			return(false);
		}
	}

	/**
	 * Remove the selected image from selection
	 * Called from propagateImageSelection
	 *
	 * @param currentImage MRImage to remove from the selection
	 * @param currentSerie MRSerie containing this image
	 */
	public static boolean removeImageToSelection(MRImage currentImage, MRSerie currentSerie) 
	{
		try
		{
			// With no selection, selectedData is null below; the exception is caught and false is
			// returned.
			currentImage.setSelected(false);
			// if found remove the selected images
			int nbSeries = selectedData.getChildCount();
			for (int j=0; j<nbSeries; j++)
			{
				MRSerie serie = (MRSerie)selectedData.getChildAt(j);
				if (serie.get("serieUID").equals(currentImage.get("serieUID")))
				{
					int nbImages = serie.getChildCount();
					for (int k=0; k<nbImages; k++)
					{
						MRImage image = (MRImage)serie.getChildAt(k);
						if (image.get("imageUID").equals(currentImage.get("imageUID")))
						{
							serie.remove(image);
							// remove serie when childcount = 0
							if (serie.getChildCount()==0)
							{
								selectedData.remove(serie);
							}
							// Recomputes the tree serie's checkbox from its remaining images.
							updateSerieSelection(currentSerie);
							return(true);
						}
					}
				}
			}
			return(false);
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
			return(false);
		}
	}

	/**
	 * Manage images selection. Select the clicked image alone (selectionPropagationMode==0),
	 * the same slice location within the serie (selectionPropagationMode==1), the same slice
	 * location within the serie and the nearest one in the other series (selectionPropagationMode==2)
	 * or all images of the serie (selectionPropagationMode==3).
	 * Called from toggleSelection.
	 *
	 * @param select boolean select or unselect the clicked image
	 * @param imageClicked MRImage the clicked image
	 * @param serieClicked MRSerie the serie containing the clicked image
	 * @param studyClicked MRStudy the study containing the clicked serie
	 */
	public static void propagateImageSelection(boolean select, MRImage imageClicked, MRSerie serieClicked, MRStudy studyClicked)
	{
		try 
		{
			// Remembered so that the next click in another study can clear this one.
			previouslySelectedStudy = studyClicked;//for changing study selection
			// if no image selected, generate again the study
			if (selectedData==null)
			{
				selectedData = new MRStudy(studyClicked.getStudyData());
			}
			if (selectionPropagationMode==0)
			{
				// unselect the clicked serie if its selected images are at another slice location
				int nbSeries = selectedData.getChildCount();
				for (int j=0; j<nbSeries; j++)
				{
					MRSerie serie = (MRSerie)selectedData.getChildAt(j);
					int nbImages = serie.getChildCount();
					if (nbImages>0)
					{
						// Only the first selected image is compared. In mode 0 a serie holds
						// images from one slice location at a time, and clicking another location
						// restarts that serie.
						MRImage image = (MRImage)serie.getChildAt(0);
						if (serie.get("serieUID").equals(serieClicked.get("serieUID")))
						{
							if (!imageClicked.get("sliceLocation").equals(image.get("sliceLocation")))
							{
								unselectSerie(serieClicked);
							}
							break;
						}
					}
				}
				if (select)
				{
					if (addImageToSelection(imageClicked, serieClicked))
					{
						imageClicked.setSelected(true);
						serieClicked.setSelected(true);
					}
				}
				else
				{
					removeImageToSelection(imageClicked, serieClicked);
				}
			}
			else if (selectionPropagationMode==1)
			{
				// The serie is cleared before reselecting, so a new location replaces the old one
				// rather than adding to it.
				unselectSerie(serieClicked);
				if (select)
				{
					selectInSameSerie(serieClicked, imageClicked.get("sliceLocation"));
				}
			}
			else if (selectionPropagationMode==3)
			{
				// select all the images of the serie
				if (select)
				{
					selectInSameSerie(serieClicked, null);
				}
				else
				{
					unselectSerie(serieClicked);
				}
			}
			// select the same slice location for the other series
			if (selectionPropagationMode==2)
			{
				unselectSerie(serieClicked);
				if (select)
				{
					selectInSameSerie(serieClicked, imageClicked.get("sliceLocation"));
				}

				// select also nearest slice location in other series
				int nbSeries = studyClicked.getChildCount();
				for (int j=0; j<nbSeries; j++)
				{
					MRSerie serie = (MRSerie)studyClicked.getChildAt(j);
					// Other series follow the clicked location only when they are already
					// recognized, with seqRecoAs neither "" nor "?".
					if (!serie.get("serieUID").equals(serieClicked.get("serieUID")))
					{
						// select the same sliceLocation for other recognized series
						if (selectionPropagationMode>2 || 
								(selectionPropagationMode==2 && !serie.get("seqRecoAs").equals("") && !serie.get("seqRecoAs").equals("?")))
						{
							// remove selected serie from selection
							unselectSerie(serie);
							if (select)
							{
								// select same layer in the same serie
								selectInSameSerie(serieClicked, imageClicked.get("sliceLocation"));
								// select same sliceLocation as the clicked image in other serie
								selectSameSliceLocationInOtherSerie(serie, (Double)imageClicked.get("image", "sliceLocation", "Double"));
							}
						}
					}
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Save the tree table model into a serialized file treeModel.mrq in the last opened folder.
	 */
	static void saveHierarchy() 
	{
		try
		{
			// Java serialization of the whole tree table model; each save overwrites the file.
			FileOutputStream fileOut = new FileOutputStream(PeltaNex.lastPathOpen+"/treeModel.mrq");
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(BrowserView.treeTableModel);
			out.close();
			fileOut.close();
			if (traceMode>1) System.out.printf("Serialized DicomHierachy is saved in " + PeltaNex.lastPathOpen + "/treeModel.mrq");
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Import the tree table model from the serialized file treeModel.mrq in the last opened
	 * folder, unless this folder is the import folder.
	 */
	static boolean importHierarchy()
	{
		boolean imported = false;
		// No saved tree is read back for the import folder.
		if (!PeltaNex.lastPathOpen.equals(PeltaNex.importPath))
		{
			if (new File(PeltaNex.lastPathOpen+"/treeModel.mrq").exists())
			{
				String path = PeltaNex.lastPathOpen+"/treeModel.mrq";
				imported = importHierarchy(path);
			}
		}
		return(imported);
	}
	
	static boolean importHierarchy(String path)
	{
		boolean imported = false;
		try
		{
			if (new File(path).exists())
			{
				FileInputStream fileIn = new FileInputStream(path);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				// only the classes of a saved tree table model are read
				in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("org.peltanex.HierarchyModel;org.peltanex.DynamicTreeTableModel;"
						+ "org.peltanex.TreeTableModel;org.peltanex.Hierarchy;org.peltanex.MRStudy;org.peltanex.MRSerie;org.peltanex.MRImage;"
						+ "javax.swing.tree.DefaultMutableTreeNode;javax.swing.event.EventListenerList;java.util.Vector;java.util.HashMap;java.util.Map$Entry;"
						+ "java.lang.String;java.lang.Class;java.lang.Object;!*"));
				// The filter patterns are checked in order, and the final "!*" rejects every class
				// not listed. A rejected class makes readObject throw InvalidClassException, which
				// is caught as an IOException and leaves imported false.
				BrowserView.treeTableModel = (TreeTableModel) in.readObject();
				in.close();
				fileIn.close();
				if (traceMode>1) System.out.printf("Serialized DicomHierachy was imported from " + path);
				updateSelectionInfos();
				// Runs only after a successful read, resetting the info panel for the restored
				// tree.
				changeCurrentSelection(null);
				imported = true;
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}	
		return(imported);
	}
	
	/**
	 * Build and return a thumbnail from a DICOM file.
	 */
	public static Image getThumbnail(String path)
	{
		return(getThumbnail(path, 400));
	}

	/**
	 * Build and return a thumbnail of the given width from a DICOM file.
	 */
	public static Image getThumbnail(String path, int size)
	{
		ImagePlus imp;
		Image thumbnail = null;
		
		if (path!="")
		{
			imp = new Opener().openImage(path);

			if (imp==null)
			{
				// Opener gives null for a file it cannot read, and no thumbnail is shown.
				return(null);
			}
			new ImageConverter(imp);
			ImageProcessor ip = imp.getProcessor();
			// ensures a correct maximum
			ip.resetMinAndMax();
			ImageProcessor ip1 = ip.convertToShort(true);//new ImageProcessor

			// resize the thumbnail keeping the image ratio
			int imaHeight = size*ip.getHeight()/ip.getWidth();
			// The height computed above keeps the image ratio with integer division. Example: a
			// 256×192 image at size 400 gives 400*192/256 = 300.
			ip1 = ip.resize(size, imaHeight);//new

			thumbnail = ip1.createImage();
		}
		return(thumbnail);
	}

	/**
	 * Recognize the type of each serie of the hierarchy and refresh the tree.
	 */
	public static void finalizeHierarchy()
	{
		MRStudy study = null;
		MRSerie serie = null;
		MRImage image = null;
		
		int nbStudies = dicomHierarchy.getChildCount();
		for (int i=0; i<nbStudies; i++)
		{
			study = (MRStudy)dicomHierarchy.getChildAt(i);
			int nbSeries = study.getChildCount();
			// process each image serie within the study
			if (nbSeries>0)
			{
				// recognize series within the study
				for (int j=0; j<nbSeries; j++)
				{
					serie = (MRSerie)study.getChildAt(j);
					//recognize serie type with already defined parameters
					recognizeSerie(serie);
				}
			}
		}
		// Refreshed once, after all series are recognized.
		BrowserView.refreshDicomTree(dicomHierarchy, null);
	}

	/**
	 * If the first study contains only one serie whose images are all at the same slice
	 * location, select all its images and open them.
	 */
	public static void openIfSameLocation()
	{
		MRStudy study = null;
		MRSerie serie = null;
		MRImage image = null;
		boolean oneLoc = false;

		double locRef = 0;
		oneLoc = true;
		System.out.println("openIfSameLocation");

		// Expects at least one study. oneLoc turns false as soon as a second serie exists or the
		// first serie has no image, so only a single-serie study qualifies.
		study = (MRStudy)dicomHierarchy.getChildAt(0);
		int nbSeries = study.getChildCount();
		for (int j=0; j<nbSeries; j++)
		{
			serie = (MRSerie)study.getChildAt(j);
			// using the first image as reference location
			if (j==0 & serie.getChildCount()>0)
			{
				image = (MRImage)serie.getChildAt(0);
				locRef = (Double)image.get("image", "sliceLocation", "double");
				// all its children
				for (int k=0; k<serie.getChildCount(); k++)
				{
					image = (MRImage)serie.getChildAt(k);
					double loc = (Double)image.get("image", "sliceLocation", "double");
					double gap = (Double)serie.get("serie", "sliceGap", "double");
					// Every image must lie strictly within one slice gap of the first. Example:
					// with the first at 20.0 and a gap of 5.0, 24.9 passes and 25.0 ends the
					// check.
					if (Math.abs(loc-locRef)>=gap)
					{
						oneLoc = false;
						break;
					}
				}
			}
			else
			{
				oneLoc = false;
				break;
			}
		}
		if (oneLoc)
		{
			System.out.println("oneLoc");
			// all its children
			for (int j=0; j<nbSeries; j++)
			{
				serie = (MRSerie)study.getChildAt(j);
				int nbImages = serie.getChildCount();
				for (int k=0; k<nbImages; k++)
				{
					image = (MRImage)serie.getChildAt(k);
					if (addImageToSelection(image, serie))
					{
						image.setSelected(true);
					}
				}
				serie.setSelected(true);
			}
			openSelectedImages();
		}
	}
	/**
	 * Return the data of the study with the given UID, or null if not found.
	 */
	public static Map<String, String> searchStudyData(String studyUID)
	{
		MRStudy study = null;

		int nbStudies = dicomHierarchy.getChildCount();
		if 	(nbStudies>0)
		{
			for (int i=0; i<nbStudies; i++)
			{
				study = (MRStudy)dicomHierarchy.getChildAt(i);
				if (study.get("studyUID").equals(studyUID))
				{
					return(study.getStudyData());
				}
			}
		}
		return(null);
	}

	/**
	 * Return the data of the serie with the given UIDs, or null if not found.
	 */
	public static Map<String, String> searchSerieData(String studyUID, String serieUID, String serieTime)
	{
		MRStudy study = null;
		MRSerie serie = null;

		int nbStudies = dicomHierarchy.getChildCount();
		if (traceMode>1) System.out.println("serieTime:"+serieTime);
		// serieTime must parse as a number, otherwise NumberFormatException is thrown before the
		// search.
		Double.parseDouble(serieTime);
		if 	(nbStudies>0)
		{
			for (int i=0; i<nbStudies; i++)
			{
				study = (MRStudy)dicomHierarchy.getChildAt(i);
				if (study.get("studyUID").equals(studyUID))
				{
					int nbSeries = study.getChildCount();
					for (int j=0; j<nbSeries; j++)
					{
						serie = (MRSerie)study.getChildAt(j);
						if (serie.get("serieUID").equals(serieUID))
						{
							return(serie.getSerieData());
						}
					}
					return(null);// serie not found
				}
			}
			return(null);// study not found
		}
		return(null);// no study
	}

	/**
	 * Return the data of the image with the given UIDs, or null if not found.
	 */
	public static Map<String, String> searchImageData(String studyUID, String serieUID, String imageUID)
	{
		if (studyUID.equals("") || studyUID.equals("") || studyUID.equals(""))
		{
			return(null);
		}
		
		MRStudy study = null;
		MRSerie serie = null;
		MRImage image = null;

		int nbStudies = dicomHierarchy.getChildCount();
		if 	(nbStudies>0)
		{
			for (int i=0; i<nbStudies; i++)
			{
				study = (MRStudy)dicomHierarchy.getChildAt(i);
				if (study.get("studyUID").equals(studyUID))
				{
					int nbSeries = study.getChildCount();
					for (int j=0; j<nbSeries; j++)
					{
						serie = (MRSerie)study.getChildAt(j);
						if (serie.get("serieUID").equals(serieUID))
						{
							int nbImages = serie.getChildCount();
							for (int k=0; k<nbImages; k++)
							{
								image = (MRImage)serie.getChildAt(k);
								if (image.get("imageUID").equals(imageUID))
								{
									return(image.getImageData());
								}
							}
							return(null);// image not found
						}
					}
					return(null);// serie not found
				}
			}
			return(null);// study not found
		}
		return(null);// no study
	}

	/**
	 * Add an image to the DICOM hierarchy, creating its study and serie if needed.
	 * Series are kept ordered by serie number and images by image number (then TE).
	 */
	public static void addDataToHierarchy(Map<String, String> studyData, Map<String, String> serieData, Map<String, String> imageData)
	{
		String studyUID = studyData.get("studyUID");
		String serieNumber = serieData.get("serieNumber");
		String imageUID = imageData.get("imageUID");
		int nbStudies = dicomHierarchy.getChildCount();
		if (nbStudies>0)
		{
			for (int i=0; i<nbStudies; i++)
			{
				MRStudy study = (MRStudy)dicomHierarchy.getChildAt(i);
				if (study.get("studyUID").equals(studyUID))
				{
					int nbSeries = study.getChildCount();
					for (int j=0; j<nbSeries; j++)
					{
						MRSerie serie = (MRSerie)study.getChildAt(j);
						// Series are matched by serie number, not UID; the new image takes the UID
						// of the serie already in the tree.
						if (serie.get("serieNumber").equals(serieNumber))
						{
							imageData.put("serieUID", serie.get("serieUID"));
							int nbImages = serie.getChildCount();
							for (int k=0; k<nbImages; k++)
							{
								MRImage image = (MRImage)serie.getChildAt(k);
								// image already in the hierarchy
								if (image.get("imageUID").equals(imageUID))
								{
									return;
								}
								// An image number of "?" skips ordering, so that image is appended
								// after the loop.
								if (!imageData.get("imageNumber").equals("?"))
								{
									// same image number: order by TE when both are known
									if ((Integer)image.get("image", "imageNumber", "int")==Integer.parseInt(imageData.get("imageNumber")))
									{
										// For equal image numbers, the new image goes before the
										// existing one when either TE is missing, and otherwise
										// before the first with a larger TE. Example: existing
										// image 3 with TE 4.6 and new image 3 with TE 2.3 puts the
										// new one first.
										if (!(imageData.get("te")!=null & image.get("te")!=null))
										{
											image = new MRImage(imageData);
											serie.insert(image, k);
											return;
										}
										if ((Double)image.get("image", "te", "double")>Double.parseDouble(imageData.get("te")))
										{
											image = new MRImage(imageData);
											serie.insert(image, k);
											return;
										}
									}
									if ((Integer)image.get("image", "imageNumber", "int")>Integer.parseInt(imageData.get("imageNumber")))
									{
										image = new MRImage(imageData);
										serie.insert(image, k);
										return;
									}
								}
							}
							MRImage image = new MRImage(imageData);
							serie.add(image);
							return;
						}
						// insert a new serie and keep order
						if ((Double)serie.get("serie", "serieNumber", "double")>Double.parseDouble(serieData.get("serieNumber")))
						{
							MRImage image = new MRImage(imageData);
							serie = new MRSerie(serieData);
							serie.add(image);
							// Series are kept ordered by numeric serie number; a new serie goes
							// before the first with a larger one, and the tree is refreshed at
							// that study.
							study.insert(serie, j);
							BrowserView.refreshDicomTree(dicomHierarchy, study);
							return;
						}
					}
					MRImage image = new MRImage(imageData);
					MRSerie serie = new MRSerie(serieData);
					serie.add(image);
					study.add(serie);
					BrowserView.refreshDicomTree(dicomHierarchy, null);
					return;
				}
			}
		}
		// new study
		MRImage image = new MRImage(imageData);
		MRStudy study = new MRStudy(studyData);
		MRSerie serie = new MRSerie(serieData);
		serie.add(image);
		study.add(serie);
		dicomHierarchy.add(study);
		BrowserView.refreshDicomTree(dicomHierarchy, study);
	}

	/**
	 * Recognize the serie type (maps, ME, SIR, Dixon, Body GRE, NORM) from its description,
	 * its acquisition parameters and the phases of its echo times, and store it in the serie
	 * with a message explaining why a serie is not recognized.
	 *
	 * @param serie MRSerie to attach the recognized type
	 */
	public static void recognizeSerie(MRSerie serie)
	{
		String reco = "";
		String message = "";
		// echo times phases: out of phase (op) and in phase (in)
		boolean op1=false;
		boolean op2=false;
		boolean in1=false;
		boolean in2=false;
		boolean in3=false;
		boolean in4=false;
		boolean in5=false;
		boolean in6=false;
		
		ArrayList<String> distinctLocs		= new ArrayList<String>();
		ArrayList<Double> distinctPhase	= new ArrayList<Double>();
		ArrayList<Double> distinctTe		= new ArrayList<Double>();
		ArrayList<String> distinctTypes	= new ArrayList<String>();

		String firstSliceLocation = "";
		MRImage image 		= null;
		Double te 			= 0.0;
		Double tr			= 0.0;
		Double phase		= 0.0;
		int nbTE 			= 0;
		int nbPerf			= 0;


		Double rf = (Double) serie.get("study", "resonanceFrequency", "Double");
		String seqRecoAs = serie.get("seqRecoAs");
		if (seqRecoAs==null) seqRecoAs = "";
		
		String desc = serie.get("serieDesc");
		
		if (traceMode>1) System.out.println("Recognition, initial: "+desc+" = "+seqRecoAs);
		
		
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		if (seqRecoAs.contains("CT"))
		{
			// Series already typed as CT or as a map keep their type, so running recognition again
			// leaves them unchanged.
			reco = seqRecoAs;
		}
		else if (seqRecoAs.contains("map"))
		{
			reco = seqRecoAs;
		}
		//////////////////////////////////////////////////////////////////////////////////////////////
		// RECOGNIZED FROM THE SERIE DESCRIPTION
		else if (desc.contains("_Output_FatP"))
		{
			reco = "FF map ";
		}
		else if (desc.contains("_Output_FP"))
		{
			reco = "FF map ";
		}
		// fatFrac: Ideal
		else if (desc.contains("FatFrac: IDEAL"))
		{
			reco = "FF map ";
		}
		else if (desc.contains("_Output_EffR2s"))
		{
			reco = "R2* map ";
		}
		else if (desc.contains("_Output_R2s_Eff"))
		{
			reco = "R2* map ";
		}
		// R2*: Ideal, ...
		else if (desc.contains("R2*: IDEAL"))
		{
			reco = "R2* map ";
		}
		//3D UTE
		else if (desc.contains("UTE"))
		{
			reco = "ME ";
		}
		//////////////////////////////////////////////////////////////////////////////////////////////
		// RECOGNIZED FROM THE ACQUISITION PARAMETERS
		else if (!desc.contains("_Output_"))
		{
			if (traceMode>1) System.out.println("Recognition, trying ...");
			int imaErrors = 0;
			int nbImages = serie.getChildCount();
			int i=0;
			while (i<nbImages)
			{
				image = (MRImage)serie.getChildAt(i);
				//first control images uid of images in the serie !
				if (!serie.get("serieUID").equals(image.get("serieUID")))
				{
					imaErrors ++;
				}

				// The first image without a slice location stops the scan; later images are not
				// examined.
				if (!image.get("sliceLocation").equals(""))
				{
					try
					{	
						if (!distinctLocs.contains(image.get("sliceLocation"))) 
						{
							distinctLocs.add(image.get("sliceLocation"));
						}
						// if distinct te phase, add it:
						te 		= (Double)image.get("image", "te", "Double");
						// Phase is TE divided by the period 1000/|rf × fatPeaks[0][1]|. Example:
						// with a 5.0 ms period, TE 2.5 gives 0.5 (op1) and TE 5.0 gives 1.0 (in1).
						phase 	= getTEphase(rf, te);
						if (phase==null) phase = 0.0;
						// Phases are collected per distinct TE, so nbTE counts echo times, not
						// images.
						if (!distinctTe.contains(te)) 
						{
							distinctTe.add(te);
							distinctPhase.add(phase);
						}
						image.put("phase", phase.toString());
						// Bands near half-integers set the out-of-phase flags and bands near
						// integers the in-phase flags. The gaps between them set nothing, e.g. a
						// phase of 0.7 or 1.2.
						if (phase>0.4 && phase<0.6)
						{
							op1=true;
						}
						else if (phase>0.8 && phase<1.1)
						{
							in1=true;
						}
						else if (phase>1.3 && phase<1.6)
						{
							op2=true;
						}
						else if (phase>1.7 && phase<2.1)
						{
							in2=true;
						}
						else if (phase>2.7 && phase<3.1)
						{
							in3=true;
						}
						else if (phase>3.6 && phase<4.2)
						{
							in4=true;
						}
						else if (phase>4.6 && phase<5.2)
						{
							in5=true;
						}
						else if (phase>5.6 && phase<6.2)
						{
							in6=true;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					i++;
				}
				// no slice location: stop the recognition of the images
				else
				{
					if (traceMode>1) System.out.println("Recognition, sliceLocation empty");
					break;
				}
			}
			
			if (imaErrors>0 & traceMode>1)
			{
				System.out.println("Errors in the series "+serie.get("serieDesc")+": "+imaErrors);
			}
			
			nbTE = distinctTe.size();
			
			// Only sequence types starting with "GR" or "RM" are analysed; any other type ends as
			// "?" with no message.
			if (serie.get("seqType").startsWith("GR") || serie.get("seqType").startsWith("RM"))
			{
				if (PeltaNex.traceMode>1) System.out.println("nbTE: "+nbTE);
				// More than two distinct TEs mark a multi-echo serie. Labels accumulate with a
				// trailing space, e.g. "ME SIR Dixon ", and callers test them with contains.
				if (nbTE>2)
				{
					reco = "ME ";
				}
				
				// acquired with body coil
				if (serie.get("receivingCoil").equals("Body") && in1 && in2 &&
						(
								(serie.get("study", "magneticField").startsWith("3") && in4) 
								||
								(serie.get("study", "magneticField").startsWith("1.5") && in3)
						)
					)
				{
					// SIR needs the body coil with in1 and in2, plus in4 when the field string
					// starts with "3" or in3 when it starts with "1.5".
					reco=reco+"SIR ";
				}
				
				// Dixon needs op1 with in1, or op2 with in1 and in2.
				if ( (op1&&in1) || ( in1 &&op2 && in2))
				{
					reco = reco+"Dixon ";
				}
				
				////////////////
				// if not recognized: body GRE or message
				////////////////
				if (reco.equals(""))
				{
					// The fallback bounds are inclusive: TR from 100 to 200 ms and FA from 10 to
					// 30°. The first failing check below picks the message.
					if (serie.get("seqType").toLowerCase().startsWith("gr") && 
							(Integer)serie.get("serie", "tr", "int")>= 100 && (Integer)serie.get("serie", "tr", "int")<= 200 && 
							(Integer)serie.get("serie", "fa", "int")>= 10 && (Integer)serie.get("serie", "fa", "int")<= 30 &&
							serie.get("receivingCoil").equals("Body")
						)
					{
						reco = "Body GRE ";
						boolean ok = false;
						if (op1) {reco = reco+"op1 "; ok=true;}
						if (in1) {reco = reco+"in1 "; ok=true;}
						if (in2) {reco = reco+"in2 "; ok=true;}
						if (in3) {reco = reco+"in3 "; ok=true;}
						if (in4) {reco = reco+"in4 "; ok=true;}
						if (in5) {reco = reco+"in5 "; ok=true;}
						if (in6) {reco = reco+"in6 "; ok=true;}
						if (!ok)
						{
							reco = "?";
							message = "Body GRE with not valid TE";
						}
					}
					else if (!serie.get("seqType").toLowerCase().startsWith("gr"))
					{
						message = "Not GRE sequence";
					}
					else if ((Integer)serie.get("serie", "tr", "int")<100)
					{
						message = "GRE with TR below 100 ms";
					}
					else if ((Integer)serie.get("serie", "tr", "int")>200)
					{
						message = "GRE with TR above 200 ms";
					}
					else if ((Integer)serie.get("serie", "fa", "int")<10)
					{
						message = "GRE with FA below 10°";
					}
					else if ((Integer)serie.get("serie", "fa", "int")>30)
					{
						message = "GRE with FA above 30°";
					}
					else if (serie.get("receivingCoil").equals("?"))
					{
						message = "Unrecognized receiving coil";
					}
					else if (!serie.get("receivingCoil").equals("Body"))
					{
						message = "Not body coil GRE";
					}
					else
					{
						message = "Unrecognized serie, check acquisition parameters";
					}
				}
				// if normalized
				else
				{
					// NORM is added only to a recognized serie that is normalized and uses a
					// surface coil.
					if (serie.get("normalization").equals("NORM+") && serie.get("receivingCoil").equals("Surface"))
					{
						reco = reco+"NORM ";
					}
				}
			}
			else
			{
				if (PeltaNex.traceMode>1) System.out.println("Type not allowed: "+serie.get("seqType"));
			}
		}
		else
		{
			// Reached by an "_Output_" description that matched none of the map names above.
			reco = "?";
			message = "Map not recognized as FF or R2*/T2*";
		}

		if (reco.equals("")) 
		{
			reco = "?";
		}
		if (PeltaNex.traceMode>1)System.out.println("Final reco: "+reco);
		serie.put("seqRecoAs", reco);
		serie.put("message", message);
		// nbTE is 0 when the acquisition parameters were not analysed.
		serie.put("nbTE", String.valueOf(nbTE));
	}

	/**
	 * Check the selected images, open them into the viewer and show the viewer tab.
	 */
	public static void openSelectedImages()
	{
		checkSelectedImages(selectedData);
		ViewerControl.setViewer(selectedData);
		PeltaNex.tabbedPane.setSelectedIndex(1);
		if (PeltaNex.showSample & PeltaNex.stopShowHelp==0)
		{
			Object[] options = {" Ok "," Don't tell me again "};
			String message = "Please, follow instructions written in green color at the bottom of the window";
			int reply = JOptionPane.showOptionDialog(null, message, "Help", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, PeltaNex.PeltaNexIcon, options, options[0]);
			if (reply==1)
			{
				PeltaNex.stopShowHelp = 1;
				Config.writeConfig();
			}
		}
	}

	public static Double getTEphase(Double rf, Double te)
	{
		// Whole-number results mean in phase and half-integers out of phase. A null rf or te
		// throws.
		return(te/(1000.0/Math.abs(rf*PeltaNex.fatPeaks[0][1])));
	}
	
	/**
	 * Check if the selected series allow iron quantification with the "Iron & fat" protocol
	 * and warn the user otherwise.
	 * Called in openSelectedImages.
	 *
	 * @param studySelected MRStudy the selected series and images
	 */
	static void checkSelectedImages(MRStudy studySelected)
	{
		boolean withBodyCoil = false;
		boolean withME = false;
		boolean withGRE1 = false;
		boolean withGRE2 = false;
		boolean withGRE3 = false;
		boolean withGRE4 = false;
		
		// check if it is 3T and if first and/or second and/or third and/or fourth TEs in-phase
		boolean is3T = studySelected.get("magneticField").startsWith("3");
		
		// Any field whose string does not start with "3" is treated as 1.5 T below.
		int nbSeries = studySelected.getChildCount();
		Enumeration seriesSelected = studySelected.children();
		while (seriesSelected.hasMoreElements())
		{
			MRSerie serie = (MRSerie)seriesSelected.nextElement();
			String recoAs = serie.get("seqRecoAs");
			if (recoAs.contains("ME")) 			withME = true;
			if (recoAs.contains("in1"))			withGRE1 = true;
			if (recoAs.contains("in2"))			withGRE2 = true;
			if (recoAs.contains("in3"))			withGRE3 = true;
			if (recoAs.contains("in4"))			withGRE4 = true;
			// The body-coil flag needs a serie recognized as GRE or ME, not only acquired with the
			// body coil.
			if (serie.get("receivingCoil").contains("Body") & (recoAs.contains("GRE") | recoAs.contains("ME"))) withBodyCoil = true;
		}
		
		// Warnings apply only to the "Iron & fat" protocol, and at most one is shown: the first
		// failing check.
		if (PeltaNex.currentProtocol.equalsIgnoreCase("Iron & fat"))
		{
			if (!withME & !withBodyCoil)
			{
				JOptionPane.showMessageDialog(null, "No ME or GRE sequence with body coil: iron quantification not possible !");
			}
			else if (!withBodyCoil)
			{
				JOptionPane.showMessageDialog(null, "ME sequence not acquired with body coil: iron quantification limitation !");
			}
			else if (is3T & !withME & (!withGRE1 | !withGRE2 | !withGRE4) )
			{
				JOptionPane.showMessageDialog(null, "At 3T, first, second and fourth in-phase TEs are needed to get SIR "
														+ "iron quantification from GRE sequences!");
			}
			else if (!is3T & !withME & (!withGRE1 | !withGRE3) )
			{
				JOptionPane.showMessageDialog(null, "At 1.5T, first and third in-phase TEs are needed to get SIR iron quantification from GRE sequences!");
			}
		}
	}
	
	/**
	 * Remove a file or a directory with all its files and subfolders.
	 *
	 * @param path File or folder to delete
	 */
	public static int recursifDelete(File path) throws IOException
	{
		// Deletes the folder, its subfolders and every file in them.
		return(recursifDelete(path, true, true, false));
	}

	/**
	 * Remove all files included in a directory with possibility to remove only DICOM files
	 *
	 * @param path File of the main folder to delete included files
	 * @param deleteThisFolder boolean to delete or not this folder
	 * @param deleteSubFolders boolean set true to delete subfolders and
	 *			files included and false to only delete parent folder file
	 * @param onlyDicom boolean set false to delete all files and folders in the parent
	 *					or set true to only delete DICOM files (.dcm or DICOM content) and their folder if empty
	 */
	public static int recursifDelete(File path, boolean deleteThisFolder, boolean deleteSubFolders, boolean onlyDicom)
	throws IOException
	{
		int nbErrors = 0;
		
		if (path.isDirectory())
		{
			File[] children = path.listFiles();
			// listFiles returns null when the folder cannot be listed; then only the folder itself
			// is handled.
			for (int i = 0; children != null && i < children.length; i++)
			{
				// Children get deleteSubFolders for both flags, so with false the subfolders are
				// kept but files at every depth are still deleted.
				nbErrors += recursifDelete(children[i], deleteSubFolders, deleteSubFolders, onlyDicom);
			}
			if (deleteThisFolder)
			{
				if (onlyDicom)
				{
					// Listed again after the children were handled; the folder is removed only
					// when it is empty at this point.
					children = path.listFiles();
					// delete the folder only if nothing remains in it
					if (children!=null && children.length==0)
					{
						if (!path.delete())
						{
							throw new IOException("Undeleted path '" + path.getAbsolutePath() + "'");
						}
					}
				}
				else
				{
					if (!path.delete())
					{
						nbErrors++;
						throw new IOException("Undeleted path '" + path.getAbsolutePath() + "'");
					}
				}
			}
		}
		// if file delete it!
		else
		{
			// Files whose path contains "frompacs" or "topacs", in any case, skip the DICOM test
			// and go to the plain delete below, even in onlyDicom mode.
			if (onlyDicom & !path.getPath().toLowerCase().contains("frompacs") & !path.getPath().toLowerCase().contains("topacs"))
			{
				if (path.getName().toLowerCase().endsWith(".dcm") | Dicom.isDicom(path))
					{
						if (!path.delete())
						{
							nbErrors++;
							throw new IOException("Undeleted DICOM file '" + path.getAbsolutePath() + "'");
						}
					}
					else
					{
						// A non-DICOM file stops the whole deletion with an exception, leaving its
						// later siblings in place.
						throw new IOException("Undeleted non DICOM file '" + path.getAbsolutePath() + "'");
					}
			}
			else
			{
				if (!path.delete())
				{
					throw new IOException("Undeleted file '" + path.getAbsolutePath() + "'");
				}
			}
		}
		return(nbErrors);
	}
	
	static void setTrace(int trace)
	{
		traceMode = trace;
	}
}
