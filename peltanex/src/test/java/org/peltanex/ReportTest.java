package org.peltanex;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Report tab: the report built from the results in the chosen language, its options, the copy to the
 * clipboard and the report files; the select-mode fall-back; and the import of a data file.
 */
public class ReportTest {
	static TestSeries study;
	static File patient;

	/**
	 * A 1.5 T multi-echo series on a surface coil (so no SIR), with the default ROI list, that of the data files: three
	 * liver, two muscle, one spleen and the noise ROI, all placed.
	 */
	@BeforeClass
	public static void placeRoisOnAStudy() throws Exception {
		// Automatic selection is off so that the clicks place the ROIs; CSV import allowed is what
		// makes the import button visible.
		TestInstall.writeConfig("autoSelection=0", "csvImportAllowed=1");
		TestInstall.start();
		// The current user is the reader named in the report.
		PeltaNex.currentUserName = "Doe";
		study = new TestSeries(TestInstall.file("study"));
		study.series(1, "ME torso", "GR", "TORSO", 150, 20, null, study.opposed(1), study.inPhase(1), study.opposed(2),
				study.inPhase(2), study.opposed(3), study.inPhase(3));
		MRStudy tree = (MRStudy) TestSeries.browse(study.folder).getChildAt(0);
		TestInstall.onEdt(() -> {
			((MRImage) tree.getChildAt(0).getChildAt(0)).setChecked(true);
			BrowserControl.openSelectedImages();
		});
		// Waits up to 100 EDT round trips for the viewer panel to open.
		for (int i = 0; i < 100 && ViewerControl.aJPanels[0] == null; i++)
			TestInstall.onEdt(() -> { });
		TestInstall.onEdt(() -> ViewerControl.aJPanels[0].paintImmediately(0, 0, 2000, 2000));
		Point l = TestSeries.LIVER, m = TestSeries.MUSCLE;
		// Seven clicks in the order of the ROI list: three liver, two muscle, spleen, then noise.
		for (Point p : new Point[] {new Point(l.x - 7, l.y), new Point(l.x + 2, l.y), new Point(l.x - 2, l.y + 8),
				new Point(m.x - 3, m.y), new Point(m.x + 3, m.y), TestSeries.SPLEEN, TestSeries.BACKGROUND})
			ResultsTest.click(ViewerControl.aJPanels[0], ResultsTest.screen(ViewerControl.aJPanels[0], p));
		// -1 after the last click means every ROI is placed.
		assertEquals(-1, ViewerControl.nextRoi);
		patient = new File(PeltaNex.patientPath);
	}

	static String report() {
		return ResultsTest.report();
	}

	static JComboBox<?> copyMode() {
		return combo(PeltaNex.tabbedPane.getComponentAt(3), "Only results");
	}

	/**
	 * Depth-first search for the first combo whose model holds the item; returns null if there is
	 * none. The model must be a DefaultComboBoxModel.
	 */
	static JComboBox<?> combo(Component c, String item) {
		if (c instanceof JComboBox && ((DefaultComboBoxModel<?>) ((JComboBox<?>) c).getModel()).getIndexOf(item) >= 0)
			return (JComboBox<?>) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (combo(child, item) != null)
					return combo(child, item);
		return null;
	}

	static String clipboard() throws Exception {
		try (InputStream in = (InputStream) Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)
				.getTransferData(TextResultPanel.currentFlavor)) {
			// ISO-8859-1 maps each byte to one char, so the RTF bytes compare one to one with the
			// report file.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	static List<String> config() throws Exception {
		return Files.readAllLines(new File(PeltaNex.CONFIG_FILE_PATH).toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void reportIsBuiltInTheChosenLanguageAndRebuiltOnItsOptionsAndLanguage() throws Exception {
		// from the translation table (English) and the results: T2* 20 ms, 576/20 + 5.6 = 34 umol/g
		String report = report();
		assertTrue(report.contains("<h1> MRI quantification of liver iron and fat </h1>"));
		assertTrue(report.contains("Report for Mrs Test Patient"));
		assertTrue(report.contains("No liver iron overload. The liver iron concentration (LIC)"));
		assertTrue(report.contains("<b>" + ResultControl.licMicroMol + " &#181;mol/g of dry liver</b>"));
		assertTrue(report.contains("<b>Doe </b>"));
		// an option of the report: recomputed, rebuilt, and the Report tab shown
		ResultsTest.select(ReportView.licUnitModeSelect, "mg/g");
		// The mg/g value is the µmol/g value divided by 18, to one decimal: 34 / 18 gives 1.9.
		assertTrue(report().contains(PeltaNex.round(ResultControl.licMicroMol / 18.0, 1) + " mg/g of dry liver"));
		assertEquals(3, PeltaNex.tabbedPane.getSelectedIndex());
		// Back to µmol/g, so the other tests see the default unit.
		ResultsTest.select(ReportView.licUnitModeSelect, "\u00b5mol/g");
		// a table with a second language, as read from a two-language file
		String[][] table = TextResultPanel.reportTranslation;
		for (int i = 0; i < table.length; i++) {
			// Column 0 is the key and column 1 English; the copy adds a third column for French,
			// which repeats English except for the title.
			table[i] = Arrays.copyOf(table[i], 3);
			table[i][2] = table[i][0].equals("reportTitle") ? "Quantification IRM du fer et de la graisse du foie"
					: table[i][1];
		}
		// The order matches the combo, so "Francais" at index 1 maps to "FR".
		PeltaNex.availableLanguages = new String[] {"EN", "FR"};
		TestInstall.onEdt(() -> ReportView.listLanguagesSelect.setModel(new DefaultComboBoxModel<>(new String[] {"English",
				"Francais"})));
		ResultsTest.select(ReportView.listLanguagesSelect, "Francais");
		assertTrue(report().contains("<h1> Quantification IRM du fer et de la graisse du foie </h1>"));
		assertTrue(config().contains("reportLanguage=FR"));
		// Back to English, so the other tests read English text.
		ResultsTest.select(ReportView.listLanguagesSelect, "English");
		assertTrue(report().contains("<h1> MRI quantification of liver iron and fat </h1>"));
	}

	@Test
	public void copyPutsTheReportOnTheClipboardInTheCopyModeAndSavesItsFiles() throws Exception {
		File rtf = new File(patient, "report.rtf"), jpg = new File(patient, "report.jpg");
		// Deleted first, so the copy has to write both files.
		rtf.delete();
		jpg.delete();
		JButton copy = (JButton) ResultsTest.button(PeltaNex.tabbedPane.getComponentAt(3), "Copy (ctrl-C)");
		TestInstall.onEdt(copy::doClick);
		String all = clipboard();
		assertTrue(all.startsWith("{\\rtf1\\ansi"));
		assertTrue(all.contains("MRI quantification of liver iron and fat"));
		assertTrue(all.contains("Conclusion"));
		assertEquals(all, new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.ISO_8859_1));
		assertTrue(jpg.length() > 0);
		// "Only results": copied at once, without title nor conclusion; the mode is saved
		JComboBox<?> mode = copyMode();
		ResultsTest.select(mode, "Only results");
		String results = clipboard();
		assertTrue(results.contains("Liver iron"));
		assertFalse(results.contains("MRI quantification"));
		assertFalse(results.contains("Conclusion"));
		// "Only results" is saved as mode 3.
		assertTrue(config().contains("reportMode=3"));
		// Ctrl-C, with no report file asked for
		PeltaNex.saveReportFile = 0;
		rtf.delete();
		try {
			KeyStroke ctrlC = KeyStroke.getKeyStroke("control C");
			Object key = copy.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(ctrlC);
			// The clipboard is emptied first, so an equal result later shows that Ctrl-C copied
			// again.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(""), null);
			// The action is the one bound to Ctrl-C in the window input map of the copy button.
			TestInstall.onEdt(() -> copy.getActionMap().get(key).actionPerformed(new ActionEvent(copy, 0, "")));
		} finally {
			// Restored even on failure, so the other tests still get report files.
			PeltaNex.saveReportFile = 1;
		}
		assertEquals(results, clipboard());
		assertFalse(rtf.exists());
		// Back to the full report for the copy below.
		ResultsTest.select(mode, "All");
		// an accented patient name reads back as written
		String name = ViewerControl.currentPatientName;
		ViewerControl.currentPatientName = "Dupr\u00e9";
		try {
			TestInstall.onEdt(copy::doClick);
		} finally {
			ViewerControl.currentPatientName = name;
		}
		RTFEditorKit kit = new RTFEditorKit();
		Document doc = kit.createDefaultDocument();
		// Parsing the RTF back checks that the accented letter was encoded and decodes to the same
		// name.
		kit.read(new ByteArrayInputStream(clipboard().getBytes(StandardCharsets.ISO_8859_1)), doc, 0);
		assertTrue(doc.getText(0, doc.getLength()).contains("Dupr\u00e9"));
	}

	/** Asked for SIR with no SIR result (surface coil): back to T2*, with a warning. */
	@Test
	public void selectModeFallsBackToT2StarWithoutSirResults() throws Exception {
		// The surface coil gives no SIR result.
		assertNull(ViewerControl.aJPanels[0].sirResults[0]);
		TestInstall.onEdt(() -> ReportView.selectModeSelect.setSelectedItem("SIR"));
		String warning = "Only T2* results are obtained. Method choice has been changed to accept T2* method.";
		// Polls for up to 100 × 100 ms, that is 10 s.
		for (int i = 0; i < 100 && !TestInstall.dialogs.contains(warning); i++)
			Thread.sleep(100); // the update waits on the warning, answered by TestInstall
		TestInstall.onEdt(() -> { });
		assertTrue(TestInstall.dialogs.contains(warning));
		// Mode 0 is T2*; both select combos follow it.
		assertEquals(0, PeltaNex.selectMode);
		assertEquals(0, ResultView.selectModeSelect.getSelectedIndex());
		assertEquals(0, ReportView.selectModeSelect.getSelectedIndex());
		assertTrue(ResultsTest.summary().contains("LIC (T2* (Subtraction))"));
	}

	/** The file the program exported (data.csv) read back as importData.csv: SIR, T2* and FF recomputed. */
	@Test
	public void importRecomputesTheResultsOfEachRowOfTheDataFile() throws Exception {
		// The result file takes the name of the imported file plus "_currentResults".
		File in = TestInstall.file("importData.csv"), out = TestInstall.file("importData_currentResults.csv");
		Files.copy(new File(patient, "data.csv").toPath(), in.toPath());
		AbstractButton importButton = ResultsTest.button(PeltaNex.tabbedPane.getComponentAt(0), "Import data file");
		assertTrue(importButton.isVisible());
		TestInstall.onEdt(importButton::doClick);
		List<String> lines = Files.readAllLines(out.toPath());
		List<String> header = Arrays.asList(lines.get(1).split(";"));
		String[] row = lines.get(2).split(";");
		// the recomputed columns come before the series ones: liver/muscle ratios 1.54, 1.43 and 1.32 at
		// the in-phase echoes give Gandon 28 and Alustiza 10, and the liver T2* is 20 ms
		int results = header.lastIndexOf("Gandon");
		assertEquals("28", row[results]);
		assertEquals("10", row[results + 1]);
		assertEquals(20, Double.parseDouble(row[header.lastIndexOf("basic")]), 0.5);
		assertEquals(20, Double.parseDouble(row[header.lastIndexOf("complex")]), 0.5);
		assertEquals(0, Double.parseDouble(row[header.lastIndexOf("Complex")]), 1);
		// the spleen and noise columns are read back too
		ImportData imported = new ImportData(in.getPath());
		// Six echoes; ROIs 5 and 6 are the spleen and the noise ROI, in the order they were
		// placed.
		for (int echo = 0; echo < 6; echo++)
			for (int roi : new int[] {5, 6})
				assertEquals(ViewerControl.aJPanels[0].signal[echo][roi][0], imported.signal[echo][roi][0], 0);
		// with two other columns only (Reader, Reading date), a row without MR field and one with the first name
		// only: both recomputed
		List<String> data = Files.readAllLines(new File(patient, "data.csv").toPath());
		String csv = "";
		// Four lines: the two header lines and two copies of the first data row.
		for (int i = 0; i < 4; i++) {
			// A limit of -1 keeps trailing empty cells, so every line keeps the full column count.
			List<String> cells = new ArrayList<>(Arrays.asList(data.get(Math.min(i, 2)).split(";", -1)));
			if (i > 1)
				cells.set(Arrays.asList(data.get(1).split(";")).indexOf(i == 2 ? "MR Field" : "Name"), "");
			// Cut on every line, headers included, so the columns stay aligned; only the two
			// columns after "OtherColumns" remain.
			cells.subList(Arrays.asList(data.get(0).split(";")).indexOf("OtherColumns") + 2,
					Arrays.asList(data.get(0).split(";")).indexOf("Serie")).clear();
			csv += String.join(";", cells) + "\n";
		}
		Files.write(in.toPath(), csv.getBytes());
		new ImportData(in.getPath());
		// Two header lines plus one result line for each of the two rows.
		assertEquals(4, Files.readAllLines(out.toPath()).stream().filter(l -> !l.isEmpty()).count());
		// the JSON file of the study read back, without an error
		JsonData.importJsonData(new File(patient, "data.json").getPath(), 0);
	}
}
