/*
 * Tests the running program's DICOM network side: its store receiver, sending result images to a
 * node, JPEG-to-DICOM conversion, folder export and copying the plug-in into a Telemis folder. One
 * program instance is started once, with its receiver on and one study opened, and every test
 * drives it through the Config panel's private widgets on the event thread, as a user would.
 * Helpers start a pixelmed store SCP as a local node, press the send window's button and read its
 * message, and poll conditions for about 15 seconds. The tests share the program's static state,
 * such as the export mode, the SCU settings and the patient folder.
 */
package org.peltanex;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;
import com.pixelmed.network.StorageSOPClassSCU;

/** DICOM network: the store SCP into the import folder, the send of the result images, folder export, Telemis. */
public class DicomTest {
	/**
	 * Port the program's receiver listens on; it is chosen free before start-up and written into
	 * Config.txt.
	 */
	static int scpPort;
	/**
	 * Study built and opened in setup; its studyUID is the value that received, sent and converted
	 * files are checked against.
	 */
	static TestSeries study;

	/** Config.txt turns the receiver on; the study is browsed and opened by the program (lone series). */
	@BeforeClass
	public static void startWithReceiverAndStudy() throws Exception {
		scpPort = freePort();
		TestInstall.writeConfig("dicomSCP=1", "dicomAET=PELTA", "dicomPort=" + scpPort);
		TestInstall.start();
		study = new TestSeries(TestInstall.file("study"));
		// The study's files must exist before the folder is browsed, or the browser finds nothing
		// to open.
		study.multiEcho(1, study.opposed(1), study.inPhase(1), study.opposed(2), study.inPhase(2), study.opposed(3));
		TestSeries.browse(study.folder);
		// The viewer is painted before currentStudyUID is read, so the comparison sees the opened
		// study.
		viewerShown();
		assertEquals(study.studyUID, ViewerControl.currentStudyUID);
	}

	@Test
	public void receiverStoresIntoImportFolderBrowsedAtStartAndOffFreesPort() throws Exception {
		waitFor(() -> !free(scpPort)); // started at start-up
		// Turning the receiver off must release its port, which the next wait checks by binding
		// it.
		select("scpSelect", 0);
		waitFor(() -> free(scpPort));
		// AET and port are changed while the receiver is off, so the next launch uses the new
		// values.
		type("aetField", "PELTA2");
		int port = freePort();
		type("portField", String.valueOf(port));
		// join with a timeout does not fail if the thread is still alive; the waits after the
		// relaunch catch that case.
		Dicom.scpThread.join(10000); // the receiver starts again once its 5 s window has closed
		select("scpSelect", 1);
		waitFor(() -> "SCP receiver launched.".equals(windowText("DICOM SCP receiver")));
		waitFor(() -> !free(port));

		File[] sent = new File(study.folder, "Se1").listFiles();
		// The called AET must be the new one, PELTA2; the constructor performs the whole send, so
		// the files are stored when the count below runs.
		new StorageSOPClassSCU("localhost", port, "PELTA2", "SENDER", new SetOfDicomFiles(paths(sent)), 0, null);
		File imports = new File(PeltaNex.importPath);
		// Files are counted recursively because the receiver may store them in subfolders of the
		// import folder.
		assertEquals(sent.length, FileUtils.listFiles(imports, null, true).size());

		// auto-import, as at start (Browser tab shown): the import folder is browsed
		TestInstall.onEdt(() -> PeltaNex.tabbedPane.setSelectedIndex(0));
		// The private static browsingThread is read by reflection so the test can join the browse
		// that tryAutoImport starts.
		Field browsing = BrowserControl.class.getDeclaredField("browsingThread");
		browsing.setAccessible(true);
		TestInstall.onEdt(BrowserControl::tryAutoImport);
		((Thread) browsing.get(null)).join(60000);
		// lastPathOpen shows that the import folder itself was browsed, not the study folder
		// opened at start-up.
		assertEquals(imports.getPath(), PeltaNex.lastPathOpen);
		assertEquals(study.studyUID, ((MRStudy) BrowserControl.dicomHierarchy.getChildAt(0)).get("studyUID"));
	}

	@Test
	public void chosenResultImagesAreSentToTheNodeAsSeries888() throws Exception {
		File pacs = TestInstall.file("pacs");
		int port = freePort();
		// The node's AET is PACS, the same value setScu gives the program just below.
		StorageSOPClassSCPDispatcher node = node(pacs, port);
		try {
			setScu("localhost", "PACS", port);
			select("exportSelect", 2);
			// The check box is clicked only when report sending is on (1), so the result does not
			// depend on an earlier setting.
			if (PeltaNex.exportReport == 1)
				TestInstall.onEdt(((AbstractButton) widget("reportToPacsCB"))::doClick);
			// Five JPEGs are written, yet three images are expected to be sent, so not every file
			// in the patient folder is chosen.
			writeJpgs("viewer.jpg", "result.jpg", "curve_1.jpg", "report.jpg", "notes.jpg");
			// as the viewer does when the ROIs are placed
			TestInstall.onEdt(() -> PeltaNex.dicom.backgroundSendToPACS(PeltaNex.patientPath, false));
			assertEquals("Success: 3 images sent to PACS", send());

			// Each key is "series/instance"; three results give 888/0, 888/1 and 888/2, since
			// instance numbers start at 0.
			Set<String> received = new TreeSet<>();
			for (File f : FileUtils.listFiles(pacs, null, true)) {
				AttributeList list = new AttributeList();
				list.read(f);
				assertEquals(study.studyUID, list.get(TagFromName.StudyInstanceUID).getSingleStringValueOrEmptyString());
				received.add(list.get(TagFromName.SeriesNumber).getSingleStringValueOrEmptyString() + "/"
						+ list.get(TagFromName.InstanceNumber).getSingleStringValueOrEmptyString());
			}
			assertEquals(Set.of("888/0", "888/1", "888/2"), received);
		} finally {
			node.shutdown();
		}
	}

	@Test
	public void resultsKeptForTheNodeAreSentBeforeClosingEnds() throws Exception {
		// A separate folder keeps files from the other send test out of the emptiness check.
		File pacs = TestInstall.file("pacsAtExit");
		int port = freePort();
		StorageSOPClassSCPDispatcher node = node(pacs, port);
		try {
			setScu("localhost", "PACS", port);
			select("exportSelect", 3);
			writeJpgs("viewer.jpg");
			PeltaNex.resultsToPacs = PeltaNex.patientPath; // as the viewer does when the ROIs are placed
			TestInstall.onEdt(PeltaNex::preClosingTasks); // as closing the window does
			// noQuit stays false and the node already holds files, so the send finished before
			// preClosingTasks returned.
			assertFalse(PeltaNex.noQuit);
			assertFalse(FileUtils.listFiles(pacs, null, true).isEmpty());
		} finally {
			// Cleared so that later tests, or the program's own closing, do not send these results
			// again.
			PeltaNex.resultsToPacs = "";
			node.shutdown();
		}
	}

	@Test
	public void convertToDicomWritesTheCurrentStudyAndSeries888() throws Exception {
		select("scuModalitySelect", 1);
		File jpg = writeJpgs("result.jpg")[0];
		String[] dcm = Dicom.convertToDICOM(new File[] {jpg});
		// The output name adds ".dcm" to the whole JPEG name, e.g. result.jpg becomes
		// result.jpg.dcm.
		assertEquals(jpg.getPath() + ".dcm", dcm[0]);
		AttributeList list = new AttributeList();
		list.read(dcm[0]);
		// The series UID is the study UID followed by ".888"; the patient and study values come
		// from the test study's headers.
		String[][] expected = {{"StudyInstanceUID", study.studyUID}, {"SeriesInstanceUID", study.studyUID + ".888"},
				{"SeriesNumber", "888"}, {"SeriesDescription", "PeltaNex"}, {"Modality", "MR"}, {"PatientID", "TP0001"},
				{"PatientName", "Test^Patient"}, {"StudyDate", "20240115"}, {"PatientBirthDate", "19700101"},
				{"AccessionNumber", "A1"}, {"SOPClassUID", "1.2.840.10008.5.1.4.1.1.7"}};
		for (String[] e : expected)
			assertEquals(e[0], e[1], Attribute.getSingleStringValueOrEmptyString(list, AttributeList.getDictionary().getTagFromName(e[0])));
	}

	@Test
	public void missingScuParameterIsTold() throws Exception {
		setScu("localhost", "", 104);
		TestInstall.onEdt(() -> PeltaNex.dicom.backgroundSendToPACS(PeltaNex.patientPath, false));
		// TestInstall records the dialog text instead of showing a blocking dialog.
		assertTrue(TestInstall.dialogs.contains("SCU DICOM parameters are not completly set !"));
	}

	@Test
	public void nodeDownIsToldInTheSendWindow() throws Exception {
		// Nothing listens on a port that was just freed, so the connection is refused.
		setScu("localhost", "PACS", freePort());
		writeJpgs("viewer.jpg");
		TestInstall.onEdt(() -> PeltaNex.dicom.backgroundSendToPACS(PeltaNex.patientPath, false));
		assertEquals("Error: PACS connection failed. Check parameters.", send());
		// a node up under another AE title refuses the images
		int port = freePort();
		// This node answers only to the AE title PACS, so sending with OTHER is refused at
		// storing.
		StorageSOPClassSCPDispatcher node = node(TestInstall.file("pacsRefusing"), port);
		try {
			setScu("localhost", "OTHER", port);
			TestInstall.onEdt(() -> PeltaNex.dicom.backgroundSendToPACS(PeltaNex.patientPath, false));
			assertEquals("Error: PACS storing failed.", send());
		} finally {
			node.shutdown();
		}
	}

	@Test
	public void folderModeNeedsAnEmptyFolderThenCopiesTheCurvesWhenTheRoisArePlaced() throws Exception {
		File export = new File(PeltaNex.exportPath);
		File old = new File(export, "old.jpg");
		// One file in the export folder is enough for folder mode to be refused, leaving
		// exportMode at 0.
		FileUtils.touch(old);
		select("exportSelect", 1);
		assertEquals(0, PeltaNex.exportMode);
		assertTrue(TestInstall.dialogs.contains("The export directory '" + PeltaNex.exportPath
				+ "' should be initially empty to export results to PACS !"));
		old.delete();
		select("exportSelect", 1);
		assertEquals(1, PeltaNex.exportMode);

		viewerShown();
		// ROIs are added until nextRoi becomes -1, with at most 20 tries so the loop cannot run
		// forever.
		for (int n = 0; ViewerControl.nextRoi > -1 && n < 20; n++) {
			// Each box is 30 pixels wide, 40 pixels right of the previous one; n = 2 gives x from
			// 320 to 350.
			int x = 240 + 40 * n;
			TestInstall.onEdt(() -> ViewerControl.addRoi(0, x, 300, x + 30, 330));
		}
		// The curve is written in the background after the last ROI, so its file is polled for.
		waitFor(() -> new File(export, "curve_1.jpg").isFile());
	}

	@Test
	public void telemisFolderGetsThePlugin() throws Exception {
		FileUtils.writeStringToFile(TestInstall.file("PeltaNex.jar"), "plug-in", "UTF-8");
		File telemis = TestInstall.file("telemis/tmrhe");
		telemis.mkdirs();
		type("rootPacsField", telemis.getPath());
		// the folder chooser opens on that folder and is closed as it is
		TestInstall.onEdt(((AbstractButton) widget("rootPacsSelect"))::doClick);
		assertEquals("plug-in", FileUtils.readFileToString(new File(telemis, "PeltaNex.jar"), "UTF-8"));
		assertEquals(telemis.getPath(), ((JTextField) widget("rootPacsField")).getText());
	}

	// ---- helpers

	/** A DICOM node (pixelmed's store SCP) with AET PACS storing into this folder. */
	static StorageSOPClassSCPDispatcher node(File folder, int port) throws Exception {
		folder.mkdirs();
		// The handler does nothing: the dispatcher itself stores files into the folder, which the
		// tests read.
		StorageSOPClassSCPDispatcher node = new StorageSOPClassSCPDispatcher(port, "PACS", folder, new ReceivedObjectHandler() {
			public void sendReceivedObjectIndication(String file, String syntax, String caller) {
			}
		});
		// The node runs on its own thread; returning only once it is ready keeps sends from racing
		// its start.
		new Thread(node).start();
		waitFor(node::isReady);
		return node;
	}

	/** The viewer builds its panels (and the study's result folder) when it is painted. */
	static void viewerShown() throws Exception {
		// The panels array must be built and its first slot set, not merely non-null.
		waitFor(() -> ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0 && ViewerControl.aJPanels[0] != null);
		// An empty event-thread task lets events queued by the painting finish first.
		TestInstall.onEdt(() -> { });
	}

	static void setScu(String host, String aet, int port) throws Exception {
		type("hostSCUField", host);
		type("aetSCUField", aet);
		type("portSCUField", String.valueOf(port));
	}

	/** Presses Send in the send window and returns what it then shows; the window is then closed. */
	static String send() throws Exception {
		JFrame[] window = new JFrame[1];
		// The window counts only once its first button, Send, is enabled, so the click is not
		// lost.
		waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle().equals("DICOM store") && find(f, JButton.class).isEnabled())
					window[0] = (JFrame) f;
			return window[0] != null;
		});
		TestInstall.onEdt(find(window[0], JButton.class)::doClick);
		assertTrue(window[0].isShowing());
		String said = find(window[0], JLabel.class).getText();
		window[0].dispose();
		return said;
	}

	static File[] writeJpgs(String... names) throws Exception {
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(PeltaNex.patientPath, names[i]);
			// A blank 40 by 30 image is enough, since only the file names and their sending
			// matter.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_3BYTE_BGR), "jpg", files[i]);
		}
		return files;
	}

	static Object widget(String name) throws Exception {
		// Widgets are private static fields of Config, so they are reached by reflection.
		Field f = Config.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** As a user: a combo choice fires the panel's action handler. */
	static void select(String combo, int index) throws Exception {
		TestInstall.onEdt(() -> {
			try {
				((JComboBox<?>) widget(combo)).setSelectedIndex(index);
			} catch (Exception e) {
				// Reflection's checked exceptions are rethrown unchecked from inside the
				// event-thread task.
				throw new IllegalStateException(e);
			}
		});
	}

	/** As a user: text typed in a field is taken when the field loses the focus. */
	static void type(String field, String text) throws Exception {
		JTextField tf = (JTextField) widget(field);
		TestInstall.onEdt(() -> {
			tf.setText(text);
			// The program reads a field only on focus loss, so the event is passed to manageInput
			// directly.
			Config.manageInput(new FocusEvent(tf, FocusEvent.FOCUS_LOST));
		});
	}

	static String windowText(String title) {
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals(title))
				return find(f, JTextComponent.class).getText();
		return null;
	}

	static <T> T find(Container c, Class<T> type) {
		// Search is depth-first in component order and returns the first match, or null if there
		// is none.
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				return type.cast(x);
			T found = x instanceof Container ? find((Container) x, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static String[] paths(File[] files) {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
			paths[i] = files[i].getPath();
		return paths;
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket is closed on return, so the port is free but
		// not reserved.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean free(int port) {
		// Binding succeeds only on a free port; any exception counts as taken.
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Up to 150 checks 100 ms apart, about 15 s; the final assert checks once more, so a
		// condition that becomes true at the end still passes.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
