package org.peltanex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectory;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.TransferSyntax;

/** The browser tab: folder choice, browsing and series recognition, preview, selection, coil, tags, processing. */
public class BrowserTest {
	/** A 1.5 T study of two slices: ME (3 TEs), the three Body GRE of SIR, a Dixon (surface coil). */
	static TestSeries study;

	/**
	 * The study has two slices: ME as series 1, the three Body GRE of SIR as series 2 to 4, and
	 * Dixon as series 5. Several tests count images from this layout.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// The config is written before start so the program reads these values. With
		// autoBrowsing=1, choosing a folder starts browsing by itself.
		TestInstall.writeConfig("autoSelection=0", "autoBrowsing=1");
		TestInstall.start();
		study = new TestSeries(TestInstall.file("data/study"));
		study.slices = 2;
		study.multiEcho(1, 3.0, 5.5, 10.5);
		study.sirSeries(2);
		study.dixon(5);
	}

	/** The button or check box of the browser tab with this text or tooltip. */
	static AbstractButton button(String text) {
		return find((Container) PeltaNex.tabbedPane.getComponentAt(0), text);
	}

	/**
	 * This is a depth-first search returning the first match in component order, or null. text
	 * must not be null.
	 */
	static AbstractButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && (text.equals(((AbstractButton) child).getText())
					|| text.equals(((AbstractButton) child).getToolTipText())))
				return (AbstractButton) child;
			AbstractButton found = child instanceof Container ? find((Container) child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Only static fields: get(null) reads no instance.
	 */
	static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Waits for the browsing thread that the program started itself. */
	static Hierarchy browsed() throws Exception {
		((Thread) field(BrowserControl.class, "browsingThread")).join(120000);
		// Waiting for an empty task on the event thread lets the tree and view updates that the
		// browsing thread queued before it run first, so the hierarchy returned is the one shown.
		TestInstall.onEdt(() -> { });
		return BrowserControl.dicomHierarchy;
	}

	/**
	 * getRowForPath gives -1 for a node under a collapsed parent, so all rows are expanded first.
	 */
	static int row(DefaultMutableTreeNode node) {
		BrowserView.expandRows("all");
		return BrowserView.treeTable.getTree().getRowForPath(new TreePath(node.getPath()));
	}

	/** Sets a cell of the tree table, as its editor does (Select column 9, Coil column 5). */
	static void edit(DefaultMutableTreeNode node, int column, Object value) throws Exception {
		TestInstall.onEdt(() -> BrowserView.treeTable.setValueAt(value, row(node), column));
	}

	/**
	 * Read in ISO-8859-1, the same charset ConfigTest uses for Config.txt.
	 */
	static String config() throws Exception {
		return new String(Files.readAllBytes(TestInstall.file("my_config/Config.txt").toPath()), "ISO-8859-1");
	}

	/** A typed folder and one chosen with the folder button are browsed (autobrowse), once each. */
	@Test
	public void chooseFolderByComboOrButton() throws Exception {
		TestSeries typed = new TestSeries(TestInstall.file("data/typed"));
		typed.multiEcho(1, 3.0, 5.5, 10.5);
		typed.injected(20, 4.6);
		TestInstall.dialogs.clear();
		TestInstall.onEdt(() -> {
			// Posting the action event on the combo's editor field acts as Enter on the typed
			// path.
			BrowserView.lastOpenCB.getEditor().setItem(typed.folder.getPath());
			((JTextField) BrowserView.lastOpenCB.getEditor().getEditorComponent()).postActionEvent();
		});
		assertEquals(typed.studyUID, ((MRStudy) browsed().getChildAt(0)).get("studyUID"));
		assertEquals(typed.folder.getPath(), PeltaNex.lastPathOpen);
		// The trailing newline keeps a longer path starting with this one from matching.
		assertTrue(config().contains("lastPathOpen=" + typed.folder.getPath() + "\n"));
		// browsed once: one exclusion dialog, one excluded file
		assertEquals(Arrays.asList("Files excluded:\n   . 1 post-contrast images"), TestInstall.dialogs);

		// The preset folder is what the folder chooser returns. It is reset so later choosers are
		// not answered.
		TestInstall.choose = study.folder;
		TestInstall.onEdt(button("Select a local folder ...")::doClick);
		TestInstall.choose = null;
		assertEquals(study.studyUID, ((MRStudy) browsed().getChildAt(0)).get("studyUID"));
		assertEquals(study.folder.getPath(), PeltaNex.lastPathOpen);
	}

	/** The tree holds the study, its series in number order and their images; each kind is recognised. */
	@Test
	public void browseRecognisesEachSequenceKind() throws Exception {
		TestSeries s = new TestSeries(TestInstall.file("data/kinds"));
		s.multiEcho(1, 3.0, 5.5, 10.5);
		s.bodyGre(2, s.inPhase(1), s.inPhase(2), s.inPhase(3));
		s.sirSeries(3);
		s.dixon(6);
		s.series(7, "FatFrac: IDEAL", "GR", "BODY", 150, 20, null, 2.0);
		s.series(8, "R2*: IDEAL", "GR", "BODY", 150, 20, null, 2.0);
		Hierarchy h = TestSeries.browse(s.folder);
		// Recognised names end with a space. Series 2, one GRE body series with three in-phase
		// echoes, is recognised as ME SIR.
		String[][] expected = {{"ME GRE", "ME "}, {"GRE body", "ME SIR "}, {"GRE body", "Body GRE in1 "},
				{"GRE body", "Body GRE in2 "}, {"GRE body", "Body GRE in3 "}, {"Dual echo", "Dixon "},
				{"FatFrac: IDEAL", "FF map "}, {"R2*: IDEAL", "R2* map "}};
		MRStudy st = (MRStudy) h.getChildAt(0);
		assertEquals(expected.length, st.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			MRSerie serie = (MRSerie) st.getChildAt(i);
			assertEquals(expected[i][0], serie.get("serieDesc"));
			assertEquals(expected[i][0], expected[i][1], serie.get("seqRecoAs"));
		}
		assertEquals(3, st.getChildAt(0).getChildCount());
		// a series collapses and expands again
		MRSerie me = (MRSerie) st.getChildAt(0);
		TreePath path = new TreePath(me.getPath());
		TestInstall.onEdt(() -> {
			// row() expands every row first. Without this the series would already be collapsed,
			// and the isExpanded check below would prove nothing.
			row(me); // all rows expanded
			BrowserView.collapseTreeNode(h, me);
		});
		assertFalse(BrowserView.treeTable.getTree().isExpanded(path));
		TestInstall.onEdt(() -> BrowserView.expandTreeNode(h, me));
		assertTrue(BrowserView.treeTable.getTree().isExpanded(path));
	}

	/** An unrecognised series shows "?" in red with its reason as tooltip. */
	@Test
	public void unrecognisedSeriesShowsItsReasonInRed() throws Exception {
		TestSeries s = new TestSeries(TestInstall.file("data/unknown"));
		s.series(1, "GRE short", "GR", "BODY", 50, 20, null, s.inPhase(1));
		s.series(2, "GRE torso", "GR", "TORSO", 120, 20, null, s.inPhase(1));
		s.series(3, "Fit_Output_T1", "GR", "BODY", 120, 20, null, s.inPhase(1));
		Hierarchy h = TestSeries.browse(s.folder);
		String[] reasons = {"GRE with TR below 100 ms", "Not body coil GRE", "Map not recognized as FF or R2*/T2*"};
		for (int i = 0; i < reasons.length; i++) {
			MRSerie serie = (MRSerie) h.getChildAt(0).getChildAt(i);
			assertEquals("?", serie.get("seqRecoAs"));
			assertEquals(reasons[i], serie.get("message"));
		}
		MRSerie first = (MRSerie) h.getChildAt(0).getChildAt(0);
		Object[] cell = new Object[3];
		TestInstall.onEdt(() -> {
			// Column 6 shows seqRecoAs. prepareRenderer gives the component as painted for this
			// row, so the renderer's colour and tooltip are read. The array carries them out of
			// the lambda.
			JLabel c = (JLabel) BrowserView.treeTable.prepareRenderer(BrowserView.treeTable.getCellRenderer(row(first), 6), row(first), 6);
			cell[0] = c.getText();
			cell[1] = c.getForeground();
			cell[2] = c.getToolTipText();
		});
		assertArrayEquals(new Object[] {"?", Color.red, reasons[0]}, cell);
	}

	/** Single-echo series matching mergeSeriesIfContains become one multi-echo series. */
	@Test
	public void singleEchoSeriesAreMerged() throws Exception {
		TestSeries s = new TestSeries(TestInstall.file("data/merge"));
		s.echoesToMerge(10, 3.0, 5.5, 10.5);
		s.dixon(20);
		Hierarchy h = TestSeries.browse(s.folder);
		// The three echo series become one, plus the Dixon.
		assertEquals(2, h.getChildAt(0).getChildCount());
		MRSerie merged = TestSeries.serie(h, "gre_ME");
		assertEquals("10", merged.get("serieNumber"));
		assertEquals("ME ", merged.get("seqRecoAs"));
		assertEquals(3, merged.getChildCount());
		// The merged series keeps number 10, and its last image has the longest TE.
		assertEquals("10.5", ((MRImage) merged.getChildAt(2)).get("te"));
	}

	/** Injected and non gradient-echo series are left out, and the exclusion message counts them. */
	@Test
	public void injectedSeriesAreExcluded() throws Exception {
		TestSeries s = new TestSeries(TestInstall.file("data/excluded"));
		s.bodyGre(1, s.inPhase(1));
		s.injected(2, s.inPhase(1));
		s.series(3, "T2 SE", "SE", "BODY", 500, 90, null, 80);
		TestInstall.dialogs.clear();
		Hierarchy h = TestSeries.browse(s.folder);
		assertEquals(1, h.getChildAt(0).getChildCount());
		assertEquals(Arrays.asList("Files excluded:\n   . 1 image type not GR or RM or EP\n   . 1 post-contrast images"),
				TestInstall.dialogs);
	}

	/** A DICOMDIR lists the files to read: the other files of the folder are not. */
	@Test
	public void browseReadsTheDicomdir() throws Exception {
		TestSeries s = new TestSeries(TestInstall.file("data/media"));
		s.multiEcho(1, 3.0, 5.5, 10.5);
		s.dixon(2);
		// media file IDs are upper case
		new File(s.folder, "Se1").renameTo(new File(s.folder, "SE1"));
		// The IDs are paths relative to the folder, as the DICOMDIR records them.
		String[] ids = new File(s.folder, "SE1").list();
		for (int i = 0; i < ids.length; i++) {
			new File(s.folder, "SE1/" + ids[i]).renameTo(new File(s.folder, "SE1/" + ids[i].toUpperCase()));
			ids[i] = "SE1/" + ids[i].toUpperCase();
		}
		new DicomDirectory(s.folder, ids).write(new File(s.folder, "DICOMDIR").getPath());
		Hierarchy h = TestSeries.browse(s.folder);
		// Only the files listed in the DICOMDIR are read, so the Dixon series, left out of it,
		// gives no node.
		assertEquals(1, h.getChildAt(0).getChildCount());
		assertEquals(3, TestSeries.serie(h, "ME GRE").getChildCount());
		// a DICOMDIR that cannot be read is reported and the browsing ends
		File dicomdir = new File(s.folder, "DICOMDIR");
		// Only the first 200 bytes of the DICOMDIR are kept, which cuts its directory records.
		// Reading fails, the failure is reported, and browsing stops.
		Files.write(dicomdir.toPath(), Arrays.copyOf(Files.readAllBytes(dicomdir.toPath()), 200));
		TestInstall.dialogs.clear();
		TestSeries.browse(s.folder);
		assertFalse(BrowserControl.getBrowsingState());
		assertEquals(Arrays.asList("Files excluded:\n   . 1 DICOM files not readable"), TestInstall.dialogs);
	}

	/** With "uncompress" set, compressed (deflated) files are read from their decompressed copy. */
	@Test
	public void compressedFilesAreDecompressed() throws Exception {
		TestSeries s = new TestSeries(TestInstall.file("data/deflated"));
		for (File f : s.multiEcho(1, 3.0, 5.5, 10.5).listFiles()) {
			AttributeList list = new AttributeList();
			list.read(f.getPath());
			// The file meta declares the deflated syntax that the data is then written in.
			FileMetaInformation.addFileMetaInformation(list, TransferSyntax.DeflatedExplicitVRLittleEndian, "PELTANEXTEST");
			list.write(f, TransferSyntax.DeflatedExplicitVRLittleEndian, true, true);
		}
		// The try/finally restores the option so other tests browse without decompressing.
		PeltaNex.forceUncompress = 1;
		try {
			MRSerie serie = TestSeries.serie(TestSeries.browse(s.folder), "ME GRE");
			assertEquals("ME ", serie.get("seqRecoAs"));
			MRImage image = (MRImage) serie.getChildAt(0);
			assertEquals("0", image.get("compressed"));
			// The image path points to the decompressed copy under TMP_PATH, marked as not
			// compressed.
			assertTrue(image.get("path").startsWith(PeltaNex.TMP_PATH));
			assertTrue(Dicom.isDicom(image.get("path")));
		} finally {
			PeltaNex.forceUncompress = 0;
		}
	}

	/** Selecting a series shows the thumbnail of its first image and its parameters. */
	@Test
	public void previewOfTheSelectedNode() throws Exception {
		MRSerie me = TestSeries.serie(TestSeries.browse(study.folder), "ME GRE");
		TestInstall.onEdt(() -> BrowserView.treeTable.getTree().setSelectionPath(new TreePath(me.getPath())));
		ImageIcon icon = (ImageIcon) ((JLabel) field(BrowserView.class, "thumbnail")).getIcon();
		assertEquals(400, icon.getIconWidth());
		String parameters = ((JLabel) field(BrowserView.class, "seqParameters")).getText();
		assertTrue(parameters, parameters.contains("TR: 150 msec and FA: 20°"));
		assertTrue(parameters, parameters.contains("Receiving coil: Body (BODY - )"));
	}

	/** Each selection mode, and "Process" enabled only with a user and a protocol. */
	@Test
	public void selectImagesInEachMode() throws Exception {
		Hierarchy h = TestSeries.browse(study.folder);
		MRStudy st = (MRStudy) h.getChildAt(0);
		MRSerie me = TestSeries.serie(h, "ME GRE");
		String[] modes = {"only the selected slice", "all echoes at the same location in the current series",
				"all echoes at the same location in recognized series", "all images in the current series"};
		// images selected by a click on the first image (modes 0-2) or on the series (mode 3)
		int[] selected = {1, 3, 3 + 3 + 2, 6};
		// mode 0: an image at another location replaces the images of its series, also of one selected first
		TestInstall.onEdt(button(modes[0])::doClick);
		// Three checks in mode 0 leave 2 leaves. The last ME image, at the other slice, replaces
		// the first ME image of its series, and the Dixon image stays.
		edit((MRImage) me.getChildAt(0), 9, true);
		edit((MRImage) TestSeries.serie(h, "Dual echo").getChildAt(0), 9, true);
		edit((MRImage) me.getLastChild(), 9, true);
		assertEquals(2, BrowserControl.selectedData.getLeafCount());
		assertEquals(((MRImage) me.getLastChild()).get("imageUID"), ((MRImage) BrowserControl.selectedData.getLastLeaf()).get("imageUID"));
		// Unchecking the study clears the whole selection, so selectedData becomes null.
		edit(st, 9, false);
		for (int mode = 0; mode < 4; mode++) {
			TestInstall.onEdt(button(modes[mode])::doClick);
			assertEquals(mode, PeltaNex.locationSelectionMode);
			edit(mode == 3 ? me : (MRImage) me.getChildAt(0), 9, true);
			assertEquals(modes[mode], selected[mode], BrowserControl.selectedData.getLeafCount());
			assertTrue(st.getSelected());
			assertTrue(BrowserView.buttonOpenImages.isEnabled());
			edit(st, 9, false);
			assertNull(BrowserControl.selectedData);
		}
		// Mode 3 was clicked last and is saved.
		assertTrue(config().contains("locationSelectionMode=3\n"));
		String user = PeltaNex.currentUserName;
		// "Select ..." is the placeholder user. The real user is restored right after so later
		// tests can process.
		PeltaNex.currentUserName = "Select ...";
		TestInstall.dialogs.clear();
		edit(me, 9, true);
		PeltaNex.currentUserName = user;
		assertFalse(BrowserView.buttonOpenImages.isEnabled());
		assertEquals(Arrays.asList("Select a user !"), TestInstall.dialogs);
		edit(st, 9, false);
	}

	/**
	 * A Siemens series without coil tags raises the coil alert (browsing ends when it is closed);
	 * its coil is chosen in the Coil column and the series recognised again.
	 */
	@Test
	public void setTheCoilOfASeriesWithUnknownCoil() throws Exception {
		TestSeries s = new TestSeries(TestInstall.file("data/coil"));
		s.manufacturer = "SIEMENS";
		s.series(1, "GRE nocoil", "GR", "", 120, 20, null, s.inPhase(1));
		s.dixon(2);
		TestInstall.onEdt(() -> BrowserView.setFolderToBrowse(s.folder.getPath()));
		Frame alert = null;
		// This polls for the coil alert for at most 100 × 100 ms, that is 10 s.
		for (int i = 0; i < 100 && alert == null; i++, Thread.sleep(100))
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle().equals("SIEMENS private fields"))
					alert = f;
		TestInstall.onEdt(alert::dispose);
		// Browsing ends only once the alert is closed.
		Hierarchy h = browsed();
		assertFalse(((Thread) field(BrowserControl.class, "browsingThread")).isAlive());
		MRSerie unknown = TestSeries.serie(h, "GRE nocoil"), dixon = TestSeries.serie(h, "Dual echo");
		assertEquals("Unrecognized receiving coil", unknown.get("message"));
		// The Coil column is editable only for a series whose coil was not recognised.
		assertFalse(BrowserView.treeTable.isCellEditable(row(dixon), 5));
		assertTrue(BrowserView.treeTable.isCellEditable(row(unknown), 5));
		edit(unknown, 5, "Body");
		assertEquals("Body", BrowserView.treeTable.getValueAt(row(unknown), 5));
		assertEquals("Body GRE in1 ", unknown.get("seqRecoAs"));
	}

	/** The tags of the selected image in a table dialog, the header on the clipboard. */
	@Test
	public void showTheDicomTagsOfTheSelectedImage() throws Exception {
		MRSerie dixon = TestSeries.serie(TestSeries.browse(study.folder), "Dual echo");
		TestInstall.onEdt(() -> BrowserView.treeTable.getTree().setSelectionPath(new TreePath(dixon.getFirstLeaf().getPath())));
		TestInstall.dialogs.clear();
		TestInstall.onEdt(button("View all DICOM tags")::doClick);
		assertTrue(TestInstall.dialogs.get(0).startsWith(DicomTagsTable.class.getName()));
		// The tags button also puts the image header on the system clipboard.
		String header = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(header.contains("Dual echo"));
		assertTrue(header.contains(study.studyUID));
	}

	/** The selection opens in the viewer, one panel per series, and its files go to the patient folder. */
	@Test
	public void processTheSelection() throws Exception {
		Hierarchy h = TestSeries.browse(study.folder);
		TestInstall.onEdt(button("all echoes at the same location in recognized series")::doClick);
		edit((MRImage) TestSeries.serie(h, "ME GRE").getChildAt(0), 9, true);
		TestInstall.dialogs.clear();
		TestInstall.onEdt(BrowserView.buttonOpenImages::doClick);
		// Process switches to tab 1, the viewer.
		assertEquals(1, PeltaNex.tabbedPane.getSelectedIndex());
		// This waits up to 10 s for the fifth panel: one panel per selected series, ME and the
		// three Body GRE and the Dixon.
		for (int i = 0; i < 100 && ViewerControl.aJPanels[4] == null; i++)
			Thread.sleep(100);
		assertEquals(5, ViewerControl.aJPanels.length);
		assertNotNull(ViewerControl.aJPanels[4]);
		File images = new File(PeltaNex.RESULT_PATH, "Test^Patient_1970-01-01/images");
		String[] files = images.list();
		Arrays.sort(files);
		// The eight selected files are numbered across series, so Se05 holds Ima008.
		assertEquals(8, files.length);
		assertEquals("Se01_Ima001.dcm", files[0]);
		assertEquals("Se05_Ima008.dcm", files[7]);
		assertEquals(Arrays.asList(), TestInstall.dialogs);
		// studies without a birth date get no age; a study without readable dates shows none of the previous one
		TestSeries[] undated = {new TestSeries(TestInstall.file("data/undated/a")), new TestSeries(TestInstall.file("data/undated/b"))};
		undated[1].studyDate = "2024.01.15";
		for (TestSeries u : undated) {
			u.birthDate = "";
			u.multiEcho(1, 3.0, 5.5, 10.5);
		}
		h = TestSeries.browse(TestInstall.file("data/undated"));
		for (int i = 0; i < 2; i++)
			assertEquals("", ((MRStudy) h.getChildAt(i)).get("patientAge"));
		// This picks whichever of the two studies has an empty studyDate, since this test does not
		// fix their order.
		MRStudy b = (MRStudy) h.getChildAt(((MRStudy) h.getChildAt(0)).get("studyDate").isEmpty() ? 0 : 1);
		TestInstall.onEdt(() -> ViewerControl.setViewer(b));
		// After the dated main study was shown, a study with no readable dates must clear the
		// short dates rather than keep the old ones.
		assertEquals("", ViewerControl.currentPatientDobShort);
		assertEquals("", ViewerControl.currentStudyDateShort);
		// Returning to the browser tab lets later tests start there.
		TestInstall.onEdt(() -> PeltaNex.tabbedPane.setSelectedIndex(0));
	}

	/** checkSelectedImages: iron quantification needs body coil GRE, and in-phase echoes 1 and 3 at 1.5 T. */
	@Test
	public void processWarnsWhenIronQuantificationIsNotPossible() throws Exception {
		Hierarchy h = TestSeries.browse(study.folder);
		MRStudy st = (MRStudy) h.getChildAt(0);
		TestInstall.onEdt(button("all images in the current series")::doClick);
		String[] series = {"Dual echo", "GRE body"};
		String[] warnings = {"No ME or GRE sequence with body coil: iron quantification not possible !",
				"At 1.5T, first and third in-phase TEs are needed to get SIR iron quantification from GRE sequences!"};
		for (int i = 0; i < series.length; i++) {
			// serie() returns the first series with this description, the Body GRE of in-phase
			// echo 1 only.
			edit(TestSeries.serie(h, series[i]), 9, true);
			TestInstall.dialogs.clear();
			TestInstall.onEdt(() -> BrowserControl.checkSelectedImages(BrowserControl.selectedData));
			assertEquals(Arrays.asList(warnings[i]), TestInstall.dialogs);
			edit(st, 9, false);
		}
		// at 3 T, in-phase echoes 1, 2 and 4 are the whole set
		TestSeries at3T = new TestSeries(TestInstall.file("data/3T"), 3);
		at3T.sirSeries(1);
		st = (MRStudy) TestSeries.browse(at3T.folder).getChildAt(0);
		for (int i = 0; i < 3; i++)
			edit((MRSerie) st.getChildAt(i), 9, true);
		TestInstall.dialogs.clear();
		TestInstall.onEdt(() -> BrowserControl.checkSelectedImages(BrowserControl.selectedData));
		assertEquals(Arrays.asList(), TestInstall.dialogs);
		edit(st, 9, false);
	}

	/** A series checked in another study (all images of the series) leaves only that study selected. */
	@Test
	public void aSeriesOfAnotherStudyReplacesTheSelection() throws Exception {
		for (String name : new String[] {"a", "b"})
			new TestSeries(TestInstall.file("data/two/" + name)).multiEcho(1, 3.0, 5.5, 10.5);
		Hierarchy h = TestSeries.browse(TestInstall.file("data/two"));
		MRStudy first = (MRStudy) h.getChildAt(0), second = (MRStudy) h.getChildAt(1);
		TestInstall.onEdt(button("all images in the current series")::doClick);
		edit((MRSerie) first.getChildAt(0), 9, true);
		// Checking a series in the second study drops the first study from the selection.
		edit((MRSerie) second.getChildAt(0), 9, true);
		assertFalse(first.getSelected());
		assertEquals(second.get("studyUID"), BrowserControl.selectedData.get("studyUID"));
		assertEquals(3, BrowserControl.selectedData.getLeafCount());
		edit(second, 9, false);
	}

	/** The autobrowse and autoselect check boxes; autoselect opens a lone one-location series. */
	@Test
	public void autobrowseAndAutoselect() throws Exception {
		TestSeries s = new TestSeries(TestInstall.file("data/lone"));
		s.multiEcho(1, 3.0, 5.5, 10.5);
		Object thread = field(BrowserControl.class, "browsingThread");
		TestInstall.onEdt(button("autobrowse")::doClick);
		assertEquals(0, PeltaNex.autoBrowsing);
		assertTrue(config().contains("autoBrowsing=0\n"));
		TestInstall.onEdt(() -> BrowserView.setFolderToBrowse(s.folder.getPath()));
		// With autobrowse off, choosing a folder starts no browsing thread, so the field still
		// holds the earlier one.
		assertSame(thread, field(BrowserControl.class, "browsingThread"));
		TestInstall.onEdt(button("autobrowse")::doClick);
		TestInstall.onEdt(button("autoselect")::doClick);
		assertEquals(1, PeltaNex.autoSelection);
		try {
			TestInstall.onEdt(button("Browse")::doClick);
			browsed();
			// Autoselect selects the three images of the lone series and opens the viewer tab.
			assertEquals(3, BrowserControl.selectedData.getLeafCount());
			assertEquals(1, PeltaNex.tabbedPane.getSelectedIndex());
		} finally {
			TestInstall.onEdt(button("autoselect")::doClick);
			TestInstall.onEdt(() -> PeltaNex.tabbedPane.setSelectedIndex(0));
		}
		assertTrue(config().contains("autoSelection=0\n"));
	}

	/** At start, with auto-import on, a non-empty import folder is browsed, once. */
	@Test
	public void autoImportBrowsesTheImportFolder() throws Exception {
		TestSeries s = new TestSeries(new File(PeltaNex.importPath));
		s.multiEcho(1, 3.0, 5.5, 10.5);
		s.injected(2, 4.6);
		TestInstall.dialogs.clear();
		TestInstall.onEdt(BrowserControl::tryAutoImport);
		assertEquals(s.studyUID, ((MRStudy) browsed().getChildAt(0)).get("studyUID"));
		assertEquals(PeltaNex.importPath, PeltaNex.lastPathOpen);
		// A single exclusion dialog shows the import folder was browsed once.
		assertEquals(Arrays.asList("Files excluded:\n   . 1 post-contrast images"), TestInstall.dialogs);
	}
}
