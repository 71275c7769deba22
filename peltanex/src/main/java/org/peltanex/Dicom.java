/*
 * Runs an in-process DICOM Store SCP receiver and sends exported JPEG images from the viewer to a
 * configured PACS. On the receiving side, a background thread replaces any earlier dispatcher with
 * one that writes incoming objects to the import folder, and a small status window shows the
 * outcome for five seconds. On the sending side, files in an export folder are picked by name
 * prefix and the PeltaNex export flags, then converted to DICOM with patient and study attributes
 * taken from ViewerControl.currentStudy. The PACS port is then probed and the files are stored
 * over one StorageSOPClassSCU association, and the result comes back as a message string. State
 * lives in static fields shared by all instances: the dispatcher, the two worker threads, the Send
 * button and the trace level. Further static helpers wrap PixelMed file checks, compression and
 * decompression, using temporary folders under PeltaNex.TMP_PATH.
 */
package org.peltanex;

import com.pixelmed.apps.CompressDicomFiles;
import com.pixelmed.apps.DecompressDicomFiles;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodingSchemeIdentification;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomFileUtilities;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.ImageToDicom;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;
import com.pixelmed.network.StorageSOPClassSCU;
import com.pixelmed.network.TestSendingCommandAndDataInOnePDU;

import ij.IJ;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.apache.commons.io.FileUtils;

public class Dicom {

	/**
	 * The live receiver, shared between ScpThread, which shuts down the previous one before
	 * binding again, and stopIntegratedStoreSCP.
	 */
	public static StorageSOPClassSCPDispatcher scp = null;
	public static final char CR = (char) 0x0D;
	public static final char LF = (char) 0x0A;
	static final String CRLF = "\r\n";
	/**
	 * Checked by startIntegratedStoreSCP; because ScpThread sleeps five seconds after launching,
	 * this thread stays alive that long and repeated start requests inside that window do nothing.
	 */
	static Thread scpThread;
	/**
	 * The most recent send thread, inspected by backgroundSendToPACS to decide whether to start
	 * another.
	 */
	static Thread scuThread;
	static JButton scuButton;
	/**
	 * Set to true only for the duration of sendImagesToPacs.
	 */
	static boolean scuRunning = false;
	/**
	 * Console tracing is printed only when the level is above 1; the constructor and setTrace
	 * overwrite this static value for every instance at once.
	 */
	static int traceMode = 0;
	
	public Dicom() {
		traceMode = PeltaNex.traceMode;	
	}
	
	public void startIntegratedStoreSCP(){ 

		// A new launch thread starts only when none was ever created or the previous one has
		// finished.
		if ((scpThread == null) || (!scpThread.isAlive()))	{
			//Create a thread
			Runnable runnable = new ScpThread();
			scpThread = new Thread(runnable);
			scpThread.start();

		}

	} //launchIntegratedSCP
	
	//ScpThread
	class ScpThread implements Runnable
	{
		public ScpThread()
		{
			super();
		}

		public void run()
		{
			if (traceMode > 1) System.out.println("Launching DICOM Store SCP");
			int error = 0; //0 launched, 1already launched, 2 not launched

			try {
				// An earlier dispatcher is shut down first so that the new one can bind the same
				// port.
				if (scp != null) scp.shutdown();
				if (traceMode > 1) System.out.println("SCP: aet="+PeltaNex.dicomAET+", port="+PeltaNex.dicomPort+", folder="+PeltaNex.importPath);
				// The dispatcher stores received objects under importPath and reports each one to
				// OurReceivedObjectHandler; it runs on its own thread so this method can go on to
				// show the status window.
				scp = new StorageSOPClassSCPDispatcher(PeltaNex.dicomPort, PeltaNex.dicomAET,
						new File(PeltaNex.importPath), new OurReceivedObjectHandler());
				new Thread(scp).start();
			} catch(java.net.BindException b) {
				error = 1;
				if (traceMode > 1) System.out.println("SCP already launched");
			} catch(Exception e) {
				error = 2;
				if (traceMode > 1) System.out.println(e.toString());
			} finally {
				if (traceMode > 1) System.out.println("SCP launched");
				// Because this sits in finally, the status window appears on success and on both
				// error codes; the error value picks the message shown.
				JFrame scpFrame = new JFrame("DICOM SCP receiver");
				scpFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				JPanel scpPanel = new JPanel();
				scpPanel.setLayout(new BoxLayout(scpPanel, BoxLayout.Y_AXIS));
				JTextArea scpText = new JTextArea("SCP receiver launched.", 2, 20);
				scpText.setPreferredSize(new Dimension(330,20));
				scpPanel.add(scpText);
				if (error == 0){
					scpText.setText("SCP receiver launched.");
				} else if (error<2) {
					scpText.setText("SCP receiver already launched.");
				} else {
					scpText.setText("Error: SCP receiver not launched.");
				}
				scpFrame.getContentPane().add(scpPanel);
				Dimension scpScreenSize=Toolkit.getDefaultToolkit().getScreenSize();
				scpFrame.pack();
				// The window sits at the left edge, 150 pixels above the bottom of the screen.
				scpFrame.setLocation(10, scpScreenSize.height-150);
				scpFrame.setSize(350,60);
				scpFrame.setVisible(true);
				try {
				    Thread.sleep(5000);
				} catch(InterruptedException e0) {
				    // On interrupt the flag is restored and the window is closed at once instead
				    // of after the full five seconds.
				    if (traceMode > 1) System.out.println("SCP interrupted");
					Thread.currentThread().interrupt();	
					scpFrame.dispose();
				    return;
				}
				scpFrame.dispose();
			}
		}
	}

	/**
	 * Only logs each received object's file name, sender AE title and transfer syntax when
	 * tracing; it takes no other action.
	 */
	private class OurReceivedObjectHandler extends ReceivedObjectHandler {
		public void sendReceivedObjectIndication(String dicomFileName, String transferSyntax, String callingAETitle) throws DicomNetworkException, IOException, DicomException {
			if (dicomFileName != null) {
				if (traceMode > 1) System.out.println("Received: "+dicomFileName+" from "+callingAETitle+" in "+transferSyntax);
			}
		}
	}

	/**
	 * Any exception, including the one raised when no dispatcher was ever created, is caught and
	 * ignored.
	 */
	public static void stopIntegratedStoreSCP() {
		try {
			if (traceMode > 1) System.out.println("scp.shutdown");
			scp.shutdown();
		}
		catch (Exception exc) {
			//Ignore
		}
	}
		
	/**
	 * Checks only TCP reachability: a connect to the configured SCU host and port within 2000 ms
	 * gives true, any IOException including a timeout gives false, and the socket is closed in
	 * every case.
	 */
	public boolean testPacsPort() {
		// Create an unbound socket
		SocketAddress sockaddr = new InetSocketAddress(PeltaNex.dicomSCUHost, PeltaNex.dicomSCUPort);
		
		Socket sock = new Socket();
		int timeoutMs = 2000;   // 2 seconds
		boolean online = true;
		try {
		    sock.connect(sockaddr, timeoutMs);
		} catch(SocketTimeoutException stex) {
			online = false;
		} catch(IOException ex) {
			online = false;
		} finally {
			try {
				sock.close();
			} catch(IOException ex) {
				//ignore
			}
		}
		
		if (!online && traceMode > 1) System.out.println("PACS ... timeout!");
		
		return online;
	}
	
    /**
     * In silent mode the send runs at once on the calling thread under a small "storing" frame,
     * and PeltaNex.noQuit is cleared afterwards. Otherwise a window with the patient name and a
     * Send button is built, and the send happens on the event thread when the button is clicked.
     */
    public void sendToPACS(String folderPath, boolean silent){ 
    	// Folder to export to DICOM by SCU
    	if (traceMode > 1) System.out.println("run with folderPath = "+folderPath+ ", and silent="+silent);

		if (silent) {
			JFrame scuFrame = new JFrame("DICOM storing ...");
			scuFrame.setMinimumSize(new Dimension(300,30));
			scuFrame.pack(); 
			
			scuFrame.setVisible(true);
			
			sendImagesToPacs(folderPath);
			PeltaNex.noQuit = false;
		} else {
			JFrame scuFrame = new JFrame("DICOM store");
			scuFrame.setLayout(new GridBagLayout());
			scuFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			scuFrame.setMinimumSize(new Dimension(300,80));
			scuFrame.setPreferredSize(new Dimension(300,80));
			scuFrame.setLocation(300, 0);
			
			GridBagConstraints c = new GridBagConstraints();
			
			// 1st row text
			c.gridy = 0;
			c.gridheight = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 0.8;
			// The label starts with the patient name and is later replaced by the result message
			// from sendImagesToPacs.
			final JLabel scuText = new JLabel(ViewerControl.currentStudy.get("patientName"));
			
			scuText.setMinimumSize(new Dimension(200,25));
			scuText.setPreferredSize(new Dimension(200,25));
			c.gridx = 0;
			c.gridwidth = 3;
			scuFrame.add(scuText, c);

			// 1st row button
			scuButton = new JButton("Send");
			scuButton.setMinimumSize(new Dimension(80,25));
			scuButton.setPreferredSize(new Dimension(80,25));
			scuButton.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					boolean ok = false;
					
					scuButton.setText("sending");
					scuText.setText("PACS sending ...");
					scuText.setText(sendImagesToPacs(folderPath));
					
					// Disabling the button after the first click allows one send per window.
					scuButton.setEnabled(false);
					if (traceMode > 1) System.out.println("PeltaNex.noQuit set to false");
				}
			});
			// The button takes column 3 next to the label spanning columns 0 to 2; the weights 0.8
			// and 0.2 give the label most of any extra width.
			c.gridx = 3;c.gridwidth = 1;c.fill = GridBagConstraints.NONE;c.weightx = 0.2;
			scuFrame.add(scuButton, c);

			scuFrame.pack();
			scuFrame.setVisible(true);
		}
	
    }
	
	/**
	 * Returns a user-facing message that starts with "Success:" or "Error:"; every branch ends by
	 * clearing scuRunning.
	 */
	String sendImagesToPacs(String folderPath) {
		scuRunning = true;
		String message = "";
		
		if (traceMode > 1) System.out.println("Browsing files to send by SCU in "+folderPath);
		File f = new File(folderPath);
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles(
						new FilenameFilter() {
							public boolean accept(File f, String name) {
								// The lowercased name must end in ".jpg" and start with one of
								// four prefixes whose export flag equals 1. For example,
								// "Curve_2.JPG" is accepted when exportCurve is 1, while
								// "report.png" is always rejected. The & and | operators here give
								// the same result as && and ||.
								return  name.toLowerCase().endsWith(".jpg") & (  (name.toLowerCase().startsWith("viewer")&(PeltaNex.exportViewer==1)) 
																   						|(name.toLowerCase().startsWith("curve_")&(PeltaNex.exportCurve==1))
																						|(name.toLowerCase().startsWith("report")&(PeltaNex.exportReport==1))
																						|(name.toLowerCase().startsWith("result")&(PeltaNex.exportResult==1)));
							}
						}
				        );
				if (traceMode > 1) System.out.println("Nb files to send by SCU = "+files.length);
				if (traceMode > 1) System.out.println("Files to send by SCU:"+Arrays.toString(files));
				if (files.length>0) {
					// convert selected files to dicom
					String[] dicomFiles = convertToDICOM(files);
					if (traceMode > 1) System.out.println("Files converted in dicom:");
					if (traceMode > 1) System.out.println(Arrays.toString(dicomFiles));

					if (testPacsPort()) {
						// an image left out by the conversion (null) is a failure too
						if (!storeSCU(dicomFiles) | Arrays.asList(dicomFiles).contains(null)) message = "PACS storing failed.";
					} else {
						message = "PACS connection failed. Check parameters.";
					}
						
					// Success is declared only when every file found was converted and stored.
					if (message.equals("")) {
						// For example, three matching JPEGs that all convert and store give
						// "Success: 3 images sent to PACS".
						message = "Success: "+files.length+" images sent to PACS";
					} else {
						message = "Error: "+message;
					}
				} else {
					message = "Error: no file to send";
				}
			} else {
				message = "Error: export folder is a file";
			}
		} else {
			message = "Error: export folder not found";
		}
		scuRunning = false;
		return message;
	}

	
	/**
	 * Called with noQuit true, any earlier send thread still running is interrupted and a new one
	 * always starts. Called with noQuit false, a new thread starts only when no earlier thread is
	 * still running.
	 */
	public void backgroundSendToPACS(String folderPath, boolean noQuit) {
		// Any empty host or AE title, or a port of 0, stops the send with a dialog; no thread is
		// created.
		if (PeltaNex.dicomSCUHost.equals("") | PeltaNex.dicomSCUAET.equals("") | PeltaNex.dicomSCUPort==0) {
			JOptionPane.showMessageDialog(null, "SCU DICOM parameters are not completly set !");
		} else {
			// The global flag is set before the thread starts, so the send thread's silent branch
			// can clear it when it finishes.
			PeltaNex.noQuit = noQuit;
			
			boolean createANewOne = true;
			if (traceMode > 1) System.out.println("Searching previous scuThread ");
			if (scuThread != null) {
				// Testing the state as well as isAlive also treats a thread that was created but
				// not yet started as still running.
				if (scuThread.isAlive()|(scuThread.getState() != Thread.State.TERMINATED)) {
					if (traceMode > 1) System.out.println("Previous scuThread is not terminated ");
					if (!noQuit) {
						createANewOne = false;
					} else {
						scuThread.interrupt();
						if (traceMode > 1) System.out.println("Previous scuThread is interrupted ");
					}
				}
				if (traceMode > 1) System.out.println("Previous scuThread is not alive but "+scuThread.getState());
			} else {
				if (traceMode > 1) System.out.println("Previous scuThread is null ");
			}
			
			if (createANewOne) {
				if (traceMode > 1) System.out.println("Creating a new scuThread ");
				Runnable runnable = new ScuThread(folderPath, noQuit);
				scuThread = new Thread(runnable);
				
				if (traceMode > 1) System.out.println("Starting scuThread");
				scuThread.start();
			}
		}
	}
	
	/**
	 * Carries the folder and mode into a background send; backgroundSendToPACS passes its noQuit
	 * value as silent, so true sends immediately and false opens the Send window.
	 */
	class ScuThread implements Runnable
	{
		String folderPath = "";
		boolean silent = true;
		
		public ScuThread(String folderPath, boolean silent) {
			this.folderPath = folderPath;
			this.silent = silent;
		}

		public void run()
		{
			sendToPACS(folderPath, silent);
		}
	}

	
	/**
	 * Returns an array the same length as the input, holding output paths in input order, with
	 * null where the second pass failed. Every image shares the study attributes, the series UID
	 * and the acquisition timestamp.
	 */
	public static String[] convertToDICOM(File[] files) {
		String[] dicomFiles = new String[files.length];
		
		String patName = ViewerControl.currentStudy.get("patientName");  
		String patId = ViewerControl.currentStudy.get("patientId");
		String patInstitution = ViewerControl.currentStudy.get("institutionName");
		
		String studyUID = ViewerControl.currentStudyUID;
		String studyID = ViewerControl.currentStudy.get("studyID");
		String date = Tools.slashDateToDicomDate(ViewerControl.currentStudy.get("studyDate"));
		String time = Tools.slashTimeToDicomTime(ViewerControl.currentStudy.get("studyTime"));
		String desc = ViewerControl.currentStudy.get("studyDesc");
		String age = ViewerControl.currentStudy.get("patientAge");
		String sex = ViewerControl.currentStudy.get("patientSex");
		String brand = ViewerControl.currentStudy.get("deviceBrand");
		String dob = Tools.slashDateToDicomDate(ViewerControl.currentStudy.get("patientDoB"));
		String accessionNumber = ViewerControl.currentStudy.get("accessionNumber");
		String serieUID = ViewerControl.firstSerieUID.substring(0, ViewerControl.firstSerieUID.lastIndexOf("."))+".888";		
		
		// The timestamp is taken once, so every image in the batch gets the same acquisition date
		// and time. The time format is hours, minutes, seconds and milliseconds.
		Date now = new Date(); 
		SimpleDateFormat fd = new SimpleDateFormat("yyyyMMdd");
		String acqDate = fd.format(now);
		SimpleDateFormat ft = new SimpleDateFormat("HHmmssSSS");
		String acqTime = ft.format(now);
		
		for (int i=0; i<files.length; i++) {
			// The output name is the input's absolute path with ".dcm" appended, for example
			// report1.jpg gives report1.jpg.dcm. The name is taken out of the array (null) when
			// the file cannot be read back and rewritten below.
			dicomFiles[i] = files[i].getAbsolutePath()+".dcm";
			try {
				System.out.println("ImageToDicom("+files[i].getAbsolutePath()+", "+dicomFiles[i]+", "+patName+", "+patId+", "+studyID+", 888, "+i);
				// The first pass writes a basic DICOM file with series number 888 and instance
				// number i. If it fails, only a stack trace is printed, and the read below then
				// fails and nulls this entry.
				new ImageToDicom(files[i].getAbsolutePath(), dicomFiles[i], patName, patId, studyID, "888", Integer.toString(i));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DicomException e) {
				e.printStackTrace();
			}
			
			// New file with additional tags
			try {
				
				// Read file
				AttributeList listTo = new AttributeList();
				// The file just written is read back so the extra attributes can be added and the
				// file rewritten in place under the same name.
				listTo.read(dicomFiles[i]);
	
				// Each putNewAttribute puts a fresh attribute for its tag into the list, so these
				// values take the place of any the first pass wrote for the same tag.
				listTo.putNewAttribute(TagFromName.StudyInstanceUID).addValue(studyUID);
				listTo.putNewAttribute(TagFromName.SeriesInstanceUID).addValue(serieUID);				

				listTo.putNewAttribute(TagFromName.StudyDescription).addValue(desc);
				listTo.putNewAttribute(TagFromName.Manufacturer).addValue(brand);
				listTo.putNewAttribute(TagFromName.StudyDate).addValue(date);
				listTo.putNewAttribute(TagFromName.StudyTime).addValue(time);
				listTo.putNewAttribute(TagFromName.SeriesDate).addValue(date);
				listTo.putNewAttribute(TagFromName.SeriesTime).addValue(time);
				listTo.putNewAttribute(TagFromName.SeriesNumber).addValue("888");
				listTo.putNewAttribute(TagFromName.AcquisitionDate).addValue(acqDate);
				listTo.putNewAttribute(TagFromName.AcquisitionTime).addValue(acqTime);
				listTo.putNewAttribute(TagFromName.AccessionNumber).addValue(accessionNumber);
				// Instance numbers start at 0, matching the index used in the first pass.
				listTo.putNewAttribute(TagFromName.InstanceNumber).addValue(String.valueOf(i));
				
				listTo.putNewAttribute(TagFromName.PatientBirthDate).addValue(dob);
				listTo.putNewAttribute(TagFromName.PatientAge).addValue(age);
				listTo.putNewAttribute(TagFromName.PatientSex).addValue(sex);
				listTo.putNewAttribute(TagFromName.Modality).addValue(PeltaNex.dicomSCUModality);

				listTo.putNewAttribute(TagFromName.SeriesDescription).addValue("PeltaNex");
				
				// Replace CodingSchemesUsed in this attribute list with those used in this set of coding scheme identification sequences
				CodingSchemeIdentification.replaceCodingSchemeIdentificationSequenceWithCodingSchemesUsedInAttributeList(listTo);

				// Add File meta information to the output stream
				FileMetaInformation.addFileMetaInformation(listTo,TransferSyntax.ExplicitVRLittleEndian,"peltanex");

				// Write dataset in explicit VR little endian
				listTo.write(dicomFiles[i],TransferSyntax.ExplicitVRLittleEndian,true,true);

			} catch (IOException e) {
				e.printStackTrace();
				// A failed read or write removes the name from the result; sendImagesToPacs then
				// reports the batch as failed.
				dicomFiles[i] = null;
			} catch (DicomException e) {
				e.printStackTrace();
				dicomFiles[i] = null;
			}

		}
		return dicomFiles;
	}

	
	/**
	 * Writes mrq_scp.bat only if it does not yet exist, so later changes to dicomPort or dicomAET
	 * are not reflected in an existing file. The batch runs the PixelMed dispatcher as a separate
	 * Java process saving to ./fromPACS, and the file is then opened through the desktop.
	 */
	public static void launchStoreSCP() {
		File scp = new File(PeltaNex.DEFAULT_PATH+PeltaNex.FILE_SEPARATOR+"mrq_scp.bat");
		if (!scp.exists()) {
			File jre = new File(PeltaNex.DEFAULT_PATH+PeltaNex.FILE_SEPARATOR+"jre"+PeltaNex.FILE_SEPARATOR+"bin"+PeltaNex.FILE_SEPARATOR+"java.exe");
			
			// This text always says port 104 and AET peltanex, but the command line below uses
			// the configured dicomPort and dicomAET.
			String scpText = "ECHO DICOM SCP Receiver with AETitle = peltanex and port = 104\r\n";
			scpText += "ECHO leave this window open to receive DICOM files\r\n";
			
			// The bundled jre/bin/java.exe is used when present; otherwise the batch relies on
			// java being on the PATH.
			if (!jre.exists()) {
				scpText += "java";
			} else {
				scpText += "jre"+PeltaNex.FILE_SEPARATOR+"bin"+PeltaNex.FILE_SEPARATOR+"java.exe";
			}
			scpText += " -cp ./PeltaNex.jar com.pixelmed.network.StorageSOPClassSCPDispatcher \""+String.valueOf(PeltaNex.dicomPort)+"\" \""+PeltaNex.dicomAET+"\" \""+"./fromPACS\" 0";
			scpText += "\r\npause\r\n";
			
			try
			{
				FileWriter fstream = new FileWriter(scp);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(scpText);
				out.close();
			}
			catch (Exception exc)
			{
				// If writing fails, the file may be absent and the opening step below shows its
				// "doesn't exist" dialog.
				IJ.showMessage("Message","Error when writing mrq_scp.bat file");
			}
		}

		final File scpFile = scp;
		try {
			Thread scpThread = new Thread( new Runnable() {
				public void run(){
					if (scpFile.exists()) {		
                		if (Desktop.isDesktopSupported()) {
                			Desktop d = Desktop.getDesktop();
                            try {
								d.open(scpFile);
							} catch (IOException e) {
								JOptionPane.showMessageDialog(null, "Error when PeltaNex sotware try to launch the \"StoreSCP.bat\" file. Test it manually !");
							}
                        } else {
                        	JOptionPane.showMessageDialog(null, "PeltaNex sotware cannot launch the \"StoreSCP.bat\" file. Launch it manually !");
                        }
					} else {
                		JOptionPane.showMessageDialog(null, "The \"StoreSCP.bat\" file doesn't exist!");
					}
                }
            });
            // Calling run() rather than start() runs the opening on the current thread, so it and
            // any dialog finish before launchStoreSCP returns.
            scpThread.run();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * Sends one file with the command and data in a single PDU; the constructor takes the remote
	 * AE title before the local one, and any exception is dropped, so the caller gets no result.
	 */
	public static void storeSCUQuick(String host, int port, String myAET, String distantAET, String dicomFileName, String affectedSOPClass, String affectedSOPInstance, int compressionLevel) {
		try {
			TestSendingCommandAndDataInOnePDU test = new TestSendingCommandAndDataInOnePDU(host, port, distantAET, myAET, dicomFileName, affectedSOPClass, affectedSOPInstance, compressionLevel);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Same argument order as storeSCUQuick but uses the standard StorageSOPClassSCU transfer;
	 * exceptions are likewise dropped.
	 */
	public static void storeSCU(String host, int port, String myAET, String distantAET, String dicomFileName, String affectedSOPClass, String affectedSOPInstance, int compressionLevel) {
		try {
			StorageSOPClassSCU test = new StorageSOPClassSCU(host, port, distantAET, myAET, dicomFileName, affectedSOPClass, affectedSOPInstance, compressionLevel);
		}
		catch (Exception e) {
		}
	}
	
	public static boolean storeSCU(String[] dicomFiles) {
		MultipleInstanceTransferStatusHandler mStatusHandler = null;
		SetOfDicomFiles fileSet = new SetOfDicomFiles(dicomFiles);
		
		// The 1 is passed as the compression level argument, and the status handler is null.
		// Returns false when the association or any file's store failed.
		return !new StorageSOPClassSCU(PeltaNex.dicomSCUHost, PeltaNex.dicomSCUPort, PeltaNex.dicomSCUAET, PeltaNex.dicomAET, fileSet, 1, mStatusHandler).encounteredTrappedExceptions();
	}

	public static boolean isDicom(String path) {
		// Accepts both DICOM files and older ACR-NEMA files.
		return DicomFileUtilities.isDicomOrAcrNemaFile(path);
	}

	public static boolean isDicom(File file) {
		return DicomFileUtilities.isDicomOrAcrNemaFile(file);
	}
	
	/**
	 * Runs the PixelMed decompressor only when both paths are existing directories; otherwise it
	 * does nothing and reports nothing.
	 */
	public static void uncompressDicomFiles(String fromPath, String toPath) {
		String[] paths = new String[2];
		if ((new File(fromPath)).isDirectory()){
			paths[0] = fromPath;	
			if ((new File(toPath)).isDirectory()){
				paths[1] = toPath;
				DecompressDicomFiles.main(paths);
			}
		}
	}

	/**
	 * Clears the staging folder, copies the file into it under the imageUID name, and decompresses
	 * it into TMP_PATH itself.
	 */
	public static void uncompressDicomFileInTemp(String fromFile, String imageUID) {
		String tempCompressed = PeltaNex.TMP_PATH+PeltaNex.FILE_SEPARATOR+"toUncompress";
		Tools.deleteFolder(tempCompressed);
		(new File(tempCompressed)).mkdir();
		
		File source = new File(fromFile);
		File dest = new File(tempCompressed+PeltaNex.FILE_SEPARATOR+imageUID);
		try {
		    FileUtils.copyFile(source, dest);
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		uncompressDicomFiles(tempCompressed, PeltaNex.TMP_PATH);
	}

	/**
	 * Stages a copy in a cleared folder, decompresses it into a second cleared folder, then moves
	 * the outputs into TMP_PATH. It returns the last moved path, or "" when decompression produced
	 * no file.
	 */
	public static String uncompressThisDicomFileInTemp(String fromPath) {
		String newPath = "";
		String tempToUncompress = PeltaNex.TMP_PATH+PeltaNex.FILE_SEPARATOR+"toUncompress";
		Tools.deleteFolder(tempToUncompress);
		(new File(tempToUncompress)).mkdir();
		
		String tempUncompressed = PeltaNex.TMP_PATH+PeltaNex.FILE_SEPARATOR+"uncompressed";
		Tools.deleteFolder(tempUncompressed);
		(new File(tempUncompressed)).mkdir();

		File fromFile = new File(fromPath);
		File toUncompressFile = new File(tempToUncompress+PeltaNex.FILE_SEPARATOR+"fileToUncompress.dcm");
		try {
		    FileUtils.copyFile(fromFile, toUncompressFile);
		} catch (IOException e) {
		    e.printStackTrace();
		}

		// Apply uncompression
		uncompressDicomFiles(tempToUncompress, tempUncompressed);

		// Rename file to PeltaNex temp directory directly
		for (final File file : new File(tempUncompressed).listFiles()) {
	         if (file.isFile()) {
	        	 newPath = PeltaNex.TMP_PATH+PeltaNex.FILE_SEPARATOR+file.getName();
	        	 file.renameTo(new File(newPath));
	         }
	    }

		return newPath;
	}

	/**
	 * 
	 * Compresses DICOM files in a directory.
	 *
	 * @param from
	 * 		the path of files to compress
	 * @param to
	 * 		the output path of compressed files
	 * @param format
	 * 		compression format (ignored, JPEG lossless is always used)
	 */	
	public static void compressDicomFiles(String from, String to, String format) {
		String[] arg = new String[3];
		arg[0] = from;
		arg[1] = to;
		arg[2] = "jpeg-lossless";
		CompressDicomFiles.main(arg);
	}

	/**
	 * Also updates the level read by every instance, since traceMode is static.
	 */
	static void setTrace(int trace) {
		traceMode = trace;
	}
	
}
