package org.peltanex;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Viewer and Results tabs: ROIs placed, edited and listed with the mouse on the series opened from the
 * browser, the viewer navigated, the results and their options, the files saved; and the rules they
 * rest on (T2* fits, SIR and iron conversions, Dixon fractions).
 */
public class ResultsTest {
	/**
	 * Shared by every test. JUnit fixes no test order, so each test first calls placeRois() or
	 * reset() instead of relying on the ROIs another test left.
	 */
	static TestSeries study;
	static File patient;

	/**
	 * One 1.5 T study of two locations: a body-coil multi-echo series (opposed and in-phase echoes 1 to 3),
	 * the three body-coil GRE series for SIR and a Dixon series, every image opened in the viewer.
	 */
	@BeforeClass
	public static void openStudy() throws Exception {
		TestInstall.writeConfig("roiLiver=1", "roiMuscle=1", "roiSpleen=1", "autoSelection=0");
		TestInstall.start();
		PeltaNex.currentUserName = "Doe";
		study = new TestSeries(TestInstall.file("study"));
		study.slices = 2;
		study.multiEcho(1, echoes());
		study.sirSeries(2);
		study.dixon(5);
		open();
		patient = new File(PeltaNex.patientPath);
	}

	/** Opens every series of the study in the viewer, as the browser's processing does, and places the ROIs. */
	static void open() throws Exception {
		MRStudy tree = (MRStudy) TestSeries.browse(study.folder).getChildAt(0);
		TestInstall.onEdt(() -> {
			BrowserControl.setSelectionPropagationMode(3); // whole series
			for (int i = 0; i < tree.getChildCount(); i++)
				((MRImage) tree.getChildAt(i).getChildAt(0)).setChecked(true);
			BrowserControl.openSelectedImages();
		});
		// Opening the images goes on after openSelectedImages returns, so this waits for the last
		// panel, up to 100 round trips of the event thread. Each empty task runs only after the
		// work queued before it.
		for (int i = 0; i < 100 && ViewerControl.aJPanels[ViewerControl.aJPanels.length - 1] == null; i++)
			TestInstall.onEdt(() -> { });
		placeRois();
	}

	static double[] echoes() {
		return new double[] {study.opposed(1), study.inPhase(1), study.opposed(2), study.inPhase(2), study.opposed(3),
				study.inPhase(3)};
	}

	static SinglePanel panel(int i) {
		return ViewerControl.aJPanels[i];
	}

	/** The viewer tab shown and painted, as the user sees it before using the mouse. */
	static void showViewer() throws Exception {
		TestInstall.onEdt(() -> PeltaNex.tabbedPane.setSelectedIndex(1));
		TestInstall.onEdt(() -> {
			for (SinglePanel p : ViewerControl.aJPanels)
				p.paintImmediately(0, 0, p.getWidth(), p.getHeight());
		});
	}

	/** Screen position in a panel of an image pixel. */
	static Point screen(SinglePanel sp, Point pixel) {
		double z = sp.zoomFactor * sp.magnifyFactor;
		// The centre of the pixel (+0.5) times the total scale, moved by the margin less the pan.
		// For example, leftMargin 10, deltaShiftX 0 and scale 2 put pixel x 4 at 10 + 4.5 x 2 =
		// 19.
		return new Point((int) Math.round(sp.leftMargin - sp.deltaShiftX + (pixel.x + 0.5) * z),
				(int) Math.round(sp.topMargin - sp.deltaShiftY + (pixel.y + 0.5) * z));
	}

	static void mouse(SinglePanel sp, int id, int button, int modifiers, Point at) throws Exception {
		TestInstall.onEdt(() -> sp.dispatchEvent(new MouseEvent(sp, id, System.currentTimeMillis(), modifiers, at.x, at.y,
				1, false, button)));
	}

	static void click(SinglePanel sp, Point at) throws Exception {
		mouse(sp, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, at);
		mouse(sp, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, at);
	}

	/** Presses at from, drags in steps to to and releases, with the button and keys of mask. */
	static void drag(SinglePanel sp, int button, int mask, Point from, Point to) throws Exception {
		mouse(sp, MouseEvent.MOUSE_PRESSED, button, mask, from);
		// Ten steps, each at from + (to - from) x i / 10 in integer division, so the last one
		// lands exactly on to. For example, 100 to 140 goes 104, 108, ..., 140.
		for (int i = 1; i <= 10; i++)
			mouse(sp, MouseEvent.MOUSE_DRAGGED, 0, mask,
					new Point(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10));
		// At release the button is no longer down, so its down mask is dropped. Alt, Shift and
		// Ctrl stay, because the release is handled with the same keys as the drag.
		mouse(sp, MouseEvent.MOUSE_RELEASED, button, mask & ~(InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK), to);
	}

	/** Clicks in panel 0 on the disc of each ROI still to place, in the order the ROI list asks for them. */
	static void placeRois() throws Exception {
		showViewer();
		// Indexed by the ROI's letter, so 128 covers every ASCII char. The count of that letter
		// already clicked moves each further ROI of the same organ 8 pixels lower on its disc.
		int[] done = new int[128];
		for (int clicks = 0; ViewerControl.nextRoi > -1; clicks++) {
			// Twelve clicks is more than any list here needs. A click that places nothing would
			// otherwise loop forever, because nextRoi never reaches -1.
			assertTrue("a click placed no ROI", clicks < 12);
			char type = ViewerView.shortNameROI[ViewerControl.nextRoi].charAt(0);
			// Only the first letter of the short name picks the disc, so "L2" goes to the liver
			// like "L1". Any other letter clicks the background.
			Point disc = type == 'L' ? TestSeries.LIVER : type == 'M' ? TestSeries.MUSCLE : type == 'S' ? TestSeries.SPLEEN
					: type == 'P' ? TestSeries.PANCREAS : TestSeries.BACKGROUND;
			click(panel(0), screen(panel(0), new Point(disc.x, disc.y + 8 * done[type]++)));
		}
	}

	static void reset() throws Exception {
		showViewer();
		TestInstall.onEdt(() -> button(PeltaNex.tabbedPane.getComponentAt(1), "Reset all ROIs").doClick());
		showViewer();
	}

	static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		// Depth-first search that returns the first match, or null if no button has that text. The
		// match is searched again to return it.
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (button(child, text) != null)
					return button(child, text);
		return null;
	}

	static String summary() {
		return ResultView.summaryLabel.getText();
	}

	static String report() {
		// Whitespace is collapsed so that line breaks in the HTML do not split the phrases the
		// tests look for.
		return ((TextResultPanel) ReportView.contentTextPane).jEditorPane.getText().replaceAll("\\s+", " ");
	}

	static CircleRoi roi(int panel, int rank) {
		// Rank is the index in the ROI list. The cast holds only while shapeMode is 0.
		return (CircleRoi) panel(panel).aRois[rank];
	}

	@Test
	public void clicksPlaceEachCheckedRoiInEveryPanelThenTheResultsAreShownAndSaved() throws Exception {
		// Other tests leave every ROI placed, and this test needs nextRoi back at the first one.
		reset();
		assertEquals(0, ViewerControl.nextRoi);
		assertTrue(ViewerView.roiCheckbox[0].isNextOne());
		click(panel(0), screen(panel(0), TestSeries.LIVER));
		// the liver ROI is in every panel at the same place and measured on each echo; muscle is next
		assertEquals(1, ViewerControl.nextRoi);
		for (SinglePanel sp : ViewerControl.aJPanels)
			assertEquals(roi(0, 0).getX(), ((CircleRoi) sp.aRois[0]).getX(), 0);
		double[] te = echoes();
		for (int e = 0; e < te.length; e++)
			assertEquals(study.liver.signal(te[e], study.fatHz()), panel(0).signal[e][0][0], 0.6);
		assertEquals(1, PeltaNex.tabbedPane.getSelectedIndex());
		// Only the first ROI is placed, so no T2* has been computed yet for the second.
		assertNull(panel(0).T2starResults[1]);

		placeRois();
		// after the last one: viewer.jpg, T2* of the multi-echo series only, the Results tab
		assertEquals(-1, ViewerControl.nextRoi);
		assertEquals(2, PeltaNex.tabbedPane.getSelectedIndex());
		assertTrue(new File(patient, "viewer.jpg").length() > 0);
		assertEquals(20, panel(0).T2starResults[0].basic[0], 0.5);
		assertEquals(30, panel(0).T2starResults[1].basic[0], 0.5);
		for (int p = 1; p < 5; p++)
			assertNull(panel(p).T2starResults[0]);
		assertTrue(summary().contains("LIC (T2* (Subtraction)) = "));
	}

	@Test
	public void dragsMoveAndResizeRois() throws Exception {
		placeRois();
		SinglePanel sp = panel(0);
		// The ROI's x and y serve directly as panel coordinates. The drag starts on them, and the
		// moved ROI's x is the drag's end.
		Point liver = new Point((int) roi(0, 0).getX(), (int) roi(0, 0).getY());
		double muscleX = roi(0, 1).getX(), diameter = roi(0, 0).getDiameter();
		// a drag inside a ROI moves it in every panel
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, liver, new Point(liver.x + 6, liver.y + 3));
		for (int p = 0; p < 5; p++)
			assertEquals(liver.x + 6, roi(p, 0).getX(), 0);
		// with Alt, in this panel only
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK,
				new Point(liver.x + 6, liver.y + 3), new Point(liver.x, liver.y));
		assertEquals(liver.x, roi(0, 0).getX(), 0);
		assertEquals(liver.x + 6, roi(1, 0).getX(), 0);
		// with Shift, every ROI of this panel
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, liver,
				new Point(liver.x + 4, liver.y));
		assertEquals(liver.x + 4, roi(0, 0).getX(), 0);
		assertEquals(muscleX + 4, roi(0, 1).getX(), 0);
		assertEquals(muscleX, roi(1, 1).getX(), 0);
		// dragging the edge resizes the ROI in every panel
		Point edge = new Point((int) Math.round(roi(0, 0).getX() + diameter / 2), (int) roi(0, 0).getY());
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, edge, new Point(edge.x + 8, edge.y));
		for (int p = 0; p < 5; p++)
			assertEquals(diameter + 16, roi(p, 0).getDiameter(), 1);
		// the measures follow: still the liver disc
		assertEquals(study.liver.signal(echoes()[0], study.fatHz()), sp.signal[0][0][0], 0.6);
		assertEquals(20, sp.T2starRoiResults[0].basic[0], 0.5);
	}

	@Test
	public void ovalRoisAreHitAlongTheirLongAxis() throws Exception {
		reset();
		PeltaNex.shapeMode = 1;
		try {
			Point liver = screen(panel(0), TestSeries.LIVER);
			click(panel(0), liver);
			assertEquals(1, ViewerControl.nextRoi);
			// the 40 x 20 oval runs from (-20, -10) to (20, 10): a click 16 pixels out along it is inside
			click(panel(0), new Point(liver.x + 14, liver.y + 7));
			assertEquals(1, ViewerControl.nextRoi);
			assertTrue(roi(0, 0).isSelected());
		} finally {
			PeltaNex.shapeMode = 0;
			reset();
			placeRois();
		}
	}

	@Test
	public void anEditedRoiGivesNewResultsReportAndFiles() throws Exception {
		placeRois();
		File csv = new File(patient, "data.csv");
		String summary = summary(), report = report(), data = new String(Files.readAllBytes(csv.toPath()));
		// the liver ROI dragged onto the spleen disc (T2* 40 ms)
		drag(panel(0), MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK,
				new Point((int) roi(0, 0).getX(), (int) roi(0, 0).getY()), screen(panel(0), TestSeries.SPLEEN));
		// Lets the recomputation and the saving queued by the drag finish before the old results
		// are compared.
		TestInstall.onEdt(() -> { });
		try {
			assertEquals(40, panel(0).T2starResults[0].basic[0], 1);
			assertNotEquals(summary, summary());
			assertNotEquals(report, report());
			assertNotEquals(data, new String(Files.readAllBytes(csv.toPath())));
		} finally {
			reset();
			placeRois();
		}
	}

	@Test
	public void aPancreasRoiOpensItsDetailsAndKeepsSelectSir() throws Exception {
		placeRois();
		showViewer();
		TestInstall.onEdt(() -> ViewerView.addRoiCB.setSelectedItem("Pancreas"));
		placeRois();
		assertNotNull(panel(0).T2starResults[3]);
		TestInstall.dialogs.clear();
		try {
			// no SIR for the pancreas: "SIR" stays chosen, without the T2*-only warning
			select(ResultView.selectModeSelect, "SIR");
			assertEquals(2, PeltaNex.selectMode);
			assertTrue(TestInstall.dialogs.toString(), TestInstall.dialogs.isEmpty());
			JLabel label = ResultView.detailsLabelMEPancreas;
			TestInstall.onEdt(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1,
					false, MouseEvent.BUTTON1)));
			assertTrue(label.getText(), label.getText().contains("Fat fraction"));
		} finally {
			select(ResultView.selectModeSelect, "T2* and SIR");
			PeltaNex.roiPancreas = 0;
			reset();
			placeRois();
		}
	}

	@Test
	public void dragsNavigateWindowPanAndZoomAndTheIconUnlinksLocations() throws Exception {
		placeRois();
		SinglePanel sp = panel(0);
		// Pixel (4, 4) is near the image corner, away from every disc and ROI. A drag there
		// navigates the series instead of moving a ROI.
		Point bg = screen(sp, new Point(4, 4)); // no disc, no ROI there
		// vertical drag: the other location, here and in the linked panels
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y + 40));
		assertEquals(2, sp.selectedLoc);
		assertEquals(2, panel(3).selectedLoc);
		assertEquals(ViewerControl.findSlice(0, 2, 1), sp.currentSlice);
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y - 40));
		assertEquals(1, panel(3).selectedLoc);
		// the link icon takes this panel out of the link, and back
		click(sp, new Point(20, 50));
		assertFalse(sp.synchro);
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y + 40));
		assertEquals(2, sp.selectedLoc);
		assertEquals(1, panel(3).selectedLoc);
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y - 40));
		click(sp, new Point(20, 50));
		assertTrue(sp.synchro);
		// linked again a location away from a panel it moved, the panel keeps that gap
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y + 40));
		click(sp, new Point(20, 50));
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y - 40));
		click(sp, new Point(20, 50));
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y + 40));
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y - 40));
		assertEquals(2, panel(3).selectedLoc);
		click(sp, new Point(20, 50)); // back to no gap
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y + 40));
		click(sp, new Point(20, 50));
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x, bg.y - 40));
		assertEquals(1, panel(3).selectedLoc);
		// horizontal drag: the echo, in this panel only
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, bg, new Point(bg.x + 70, bg.y));
		assertEquals(3, sp.selectedPhase);
		assertEquals(ViewerControl.findSlice(0, 1, 3), sp.currentSlice);
		assertEquals(1, panel(4).selectedPhase);
		// right button: window (horizontal) and level (vertical)
		int level = sp.wL, width = sp.wW;
		drag(sp, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, bg, new Point(bg.x + 20, bg.y - 10));
		assertEquals(level + 20, sp.wL);
		assertEquals(width + 20, sp.wW);
		// Ctrl-drag pans every panel, the wheel zooms every panel
		double shift = panel(2).shiftX;
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, bg, new Point(bg.x + 10, bg.y));
		// The pan is stored in image units: 10 screen pixels times the pixel size.
		assertEquals(shift + 10 * sp.pixelSize, panel(2).shiftX, 1e-9);
		drag(sp, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, bg, new Point(bg.x - 10, bg.y));
		wheel(sp, bg, -10);
		// A wheel rotation of -10 sets the magnification to 1.1, and +10 brings it back to 1.
		assertEquals(1.1, panel(4).magnifyFactor, 1e-9);
		wheel(sp, bg, 10);
		assertEquals(1, panel(4).magnifyFactor, 1e-9);
	}

	static void wheel(SinglePanel sp, Point at, int rotation) throws Exception {
		TestInstall.onEdt(() -> sp.dispatchEvent(new MouseWheelEvent(sp, MouseEvent.MOUSE_WHEEL, 0, 0, at.x, at.y, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}

	@Test
	public void roiListClearsEnablesAddsAndResetsRois() throws Exception {
		placeRois();
		assertTrue(summary().contains("SIC"));
		// clearing the spleen ROI removes it everywhere and its results
		TestInstall.onEdt(() -> ViewerView.roiCheckbox[2].doClick());
		// Flushes the updates queued by the checkbox before the panels and the summary are read.
		TestInstall.onEdt(() -> { });
		for (SinglePanel sp : ViewerControl.aJPanels)
			assertNull(sp.aRois[2]);
		assertEquals(-1, ViewerControl.nextRoi);
		assertFalse(summary(), summary().contains("SIC"));
		assertTrue(report().contains("The spleen iron concentration could not be measured."));
		// enabled again, it is the next to place
		TestInstall.onEdt(() -> ViewerView.roiCheckbox[2].doClick());
		TestInstall.onEdt(() -> { });
		assertEquals(2, ViewerControl.nextRoi);
		assertTrue(report().contains("ALL SELECTED ROIs ARE NOT PLACED"));
		placeRois();
		assertTrue(summary().contains("SIC"));
		// "Add ROI" (shown as allowToAddRoi is set): a second liver ROI after the first, in the list and in
		// every panel, then placed
		showViewer();
		assertTrue(ViewerView.addRoiCB.isShowing());
		TestInstall.onEdt(() -> ViewerView.addRoiCB.setSelectedItem("Liver"));
		assertEquals("L2", ViewerView.shortNameROI[1]);
		assertEquals(1, ViewerControl.nextRoi);
		assertEquals(5, panel(4).aRois.length);
		placeRois();
		assertNotNull(roi(4, 1));
		assertEquals(20, panel(0).T2starResults[0].basic[0], 0.5);
		// "Reset all ROIs"
		reset();
		for (SinglePanel sp : ViewerControl.aJPanels)
			assertNull(sp.aRois[0]);
		assertEquals(0, ViewerControl.nextRoi);
		assertTrue(summary().contains("No data"));
		assertTrue(report().contains("ALL SELECTED ROIs ARE NOT PLACED"));
		// one liver ROI again, as configured, for the other tests
		PeltaNex.roiLiver = 1;
		reset();
		placeRois();
	}

	@Test
	public void resultsGiveEachT2StarFitSirOnBodyGreDixonFatTheCurveAndTheAskedFiles() throws Exception {
		placeRois();
		// every T2* fit of the liver (T2* 20 ms) on the multi-echo series
		T2stars liver = panel(0).T2starResults[0];
		for (double[] fit : new double[][] {liver.basic, liver.offset, liver.in, liver.out, liver.subtraction,
				liver.truncation, liver.complex})
			assertEquals(20, fit[0], 0.5);
		assertEquals(0, liver.complex[10], 0.5); // fat fraction
		// SIR of the body-coil GRE series: liver/muscle ratios 794/515 = 1.54, 631/441 = 1.43 and 501/379 = 1.32
		// at in-phase echoes 1, 2, 3 give Gandon 140 - 85 x 1.32 = 28 (echo 3) and Alustiza
		// exp(5.808 - 0.877 x 1.32 - 1.518 x 1.54) = 10
		assertEquals(28, ResultControl.sirResults[0].gandon);
		assertEquals(10, ResultControl.sirResults[0].alustiza);
		// Dixon two-point fat fraction of the liver from its first opposed and in-phase echoes: (in - out) / 2 in,
		// here below 0 as the method leaves out the decay between the echoes
		double in = study.liver.signal(study.inPhase(1), study.fatHz());
		double out = study.liver.signal(study.opposed(1), study.fatHz());
		assertEquals((in - out) / (2 * in) * 100, ResultControl.dixon.values[0][0], 0.2);
		// the decay curve and the files of the default save flags
		for (String name : new String[] {"curve_1.jpg", "data.json", "data.csv", "viewer.jpg", "result.jpg"})
			assertTrue(name, new File(patient, name).length() > 0);
		// the drawn plot, not 1x1, and whole inside the Results tab's right pane
		int width = ImageIO.read(new File(patient, "curve_1.jpg")).getWidth();
		Insets borders = ResultView.rightResultPane.getInsets();
		assertTrue(width + " px", width > 100 && width <= ResultView.rightResultPane.getWidth() - borders.left - borders.right);
		String csv = new String(Files.readAllBytes(new File(patient, "data.csv").toPath()));
		assertTrue(csv.contains("ME SIR Dixon ;ME GRE;"));
		// names swapped, the liver is the second ROI: the curve, also one without fits, shows its in-phase points
		String liverName = roi(0, 0).getName();
		roi(0, 0).setName(roi(0, 1).getName());
		roi(0, 1).setName(liverName);
		try {
			float[][] inPhase = new Curve("ME", panel(0).TE, panel(0).signal, null).plot.getDataObjectArrays(1);
			// Echo index 1 is the first in-phase echo, and ROI 1 now carries the liver's name.
			assertEquals(panel(0).signal[1][1][0], inPhase[1][0], 0.01);
		} finally {
			// ROI 0 now holds ROI 1's original name, so it goes back to ROI 1 first, and then ROI
			// 0 takes liverName.
			roi(0, 1).setName(roi(0, 0).getName());
			roi(0, 0).setName(liverName);
		}
		// and, once for the study, the results of all studies
		String all = new String(Files.readAllBytes(TestInstall.file("my_data/AllResults.csv").toPath()));
		// A split with limit -1 keeps trailing pieces, so the number of pieces less one counts the
		// occurrences of the header.
		assertEquals(1, all.split("ME SIR Dixon ;ME GRE;", -1).length - 1);
		assertTrue(new String(Files.readAllBytes(new File(patient, "data.json").toPath())).contains("Test^Patient"));
		// asked for anonymous data and no CSV: anonym_data.json without the name, no data.json nor data.csv
		new File(patient, "data.json").delete();
		new File(patient, "data.csv").delete();
		PeltaNex.saveAnonymData = 1;
		PeltaNex.saveCsvFile = 0;
		try {
			TestInstall.onEdt(() -> PeltaNex.updateResultsAndReport(true));
			TestInstall.onEdt(() -> { });
		} finally {
			PeltaNex.saveAnonymData = 0;
			PeltaNex.saveCsvFile = 1;
		}
		String anonymous = new String(Files.readAllBytes(new File(patient, "anonym_data.json").toPath()));
		assertTrue(anonymous.contains("\"patientDoB\":\"00/00/1970\""));
		assertFalse(anonymous.contains("Patient"));
		assertFalse(new File(patient, "data.json").exists());
		assertFalse(new File(patient, "data.csv").exists());
	}

	@Test
	public void resultOptionsRecomputeTheResultsAndTheReport() throws Exception {
		placeRois();
		TestInstall.onEdt(() -> PeltaNex.tabbedPane.setSelectedIndex(2));
		double basic = panel(0).T2starResults[0].basic[0];
		select(ResultView.T2FittingSelect, "Basic");
		// For a fit of 20 ms, 576 / 20 + 5.6 = 34.4, which rounds to 34 µmol/g.
		assertTrue(summary(), summary().contains("LIC (T2* (Basic)) = " + Math.round(576 / basic + 5.6) + " \u00b5mol/g"));
		select(ResultView.licT2ModeSelect, "Wood");
		// For a fit of 20 ms, 486 / 20 - 3.4 = 20.9, which rounds to 21.
		long wood = Math.round(486 / basic - 3.4);
		assertTrue(summary().contains("LIC (T2* (Basic)) = " + wood + " \u00b5mol/g"));
		assertTrue(report().contains("(Wood) is <b>" + wood + " &#181;mol/g"));
		select(ResultView.licUnitModeSelect, "mg/g");
		// 18 µmol/g make 1 mg/g, and the value is rounded to one decimal. For example, 21 / 18 =
		// 1.17 gives 1.2.
		assertTrue(summary().contains("= " + Math.round(wood / 18.0 * 10) / 10.0 + " mg/g"));
		// SIR only: Alustiza (10 umol/g) or Gandon (28 umol/g) of the multi-echo series
		select(ResultView.selectModeSelect, "SIR");
		assertTrue(summary(), summary().contains("LIC (SIR Alustiza) = 0.6 mg/g"));
		select(ResultView.licSIRModeSelect, "Gandon");
		assertTrue(summary().contains("LIC (SIR Gandon) = 1.6 mg/g"));
		assertTrue(report().contains("SIR method (Gandon)"));
		// the series: the multi-echo one chosen by hand
		assertEquals(2, ResultView.serieSelect.getItemCount());
		select(ResultView.serieSelect, "ME GRE");
		assertEquals(1, ResultControl.selectedME);
		assertEquals(0, ResultControl.optimalME);
		// back to the configured options
		select(ResultView.serieSelect, "Optimal selection");
		select(ResultView.selectModeSelect, "T2* and SIR");
		select(ResultView.licSIRModeSelect, "Alustiza");
		select(ResultView.licT2ModeSelect, "Garbowski");
		select(ResultView.licUnitModeSelect, "\u00b5mol/g");
		select(ResultView.T2FittingSelect, "Subtraction");
		assertTrue(summary().contains("LIC (T2* (Subtraction))"));
		// a series choice beyond the ME series (as kept from a study with more of them) fails that update, not the
		// later ones: the next selection processed goes back to the optimal series (its row of all results kept once)
		ResultControl.selectedME = 5;
		TestInstall.onEdt(() -> PeltaNex.updateResultsAndReport(true));
		assertEquals(-1, ResultControl.optimalME);
		byte[] allResults = Files.readAllBytes(TestInstall.file("my_data/AllResults.csv").toPath());
		open();
		// open() processes the study again, and restoring the saved file keeps a single row of it
		// in AllResults.csv.
		Files.write(TestInstall.file("my_data/AllResults.csv").toPath(), allResults);
		assertEquals(0, ResultControl.optimalME);
		// within an update: at 3 T (no SIR) the T2* conversion chosen in the 3 T list names the value; "T2* with
		// checks" for a liver with SIR and no T2* result gives SIR; a spleen's failed basic fit, "No T2* results"
		T2stars liverT2 = panel(0).T2starResults[0], spleenT2 = panel(0).T2starResults[2];
		SirMethods liverSir = panel(0).sirResults[0];
		// The signal grows with echo time, 100 x exp(TE / 10), which no decay fits. It stands for
		// the spleen's failed basic fit.
		double[][][] rising = new double[panel(0).TE.length][1][1];
		for (int e = 0; e < rising.length; e++)
			rising[e][0][0] = 100 * Math.exp(panel(0).TE[e][0] / 10);
		// Set while the results are swapped by hand and cleared in the finally block. The finally
		// block also puts back the field, the modes and the saved results that the following tests
		// read.
		PeltaNex.alreadyUpdating = true;
		try {
			ViewerControl.currentMRField = 3.0;
			PeltaNex.licT2Mode = 1;
			panel(0).sirResults[0] = null;
			TestInstall.onEdt(() -> ResultControl.updateSummaryPanel());
			assertEquals("Garbowski / 2", ResultControl.licAlgorithm);
			ViewerControl.currentMRField = 1.5;
			PeltaNex.licT2Mode = 0;
			panel(0).sirResults[0] = liverSir;
			panel(0).T2starResults[0] = null;
			PeltaNex.selectMode = 1;
			TestInstall.dialogs.clear();
			TestInstall.onEdt(() -> ResultControl.updateSummaryPanel());
			assertTrue(summary(), summary().contains("LIC (SIR Alustiza) = 10 \u00b5mol/g"));
			assertTrue(TestInstall.dialogs.toString().contains("No T2* result"));
			panel(0).T2starResults[2] = new T2stars("basic", panel(0).TE, rising, new int[] {0}, new int[0], 0, 63.8655);
			TestInstall.onEdt(() -> ResultControl.updateDetailsPanel("MESpleen/"));
			assertTrue(ResultView.detailsLabelMESpleen.getText().contains("No T2* results"));
		} finally {
			ViewerControl.currentMRField = 1.5;
			PeltaNex.licT2Mode = 0;
			PeltaNex.selectMode = 0;
			panel(0).T2starResults[0] = liverT2;
			panel(0).T2starResults[2] = spleenT2;
			panel(0).sirResults[0] = liverSir;
			PeltaNex.alreadyUpdating = false;
			TestInstall.onEdt(() -> ResultControl.updateDetailsPanel("MELiver/MESpleen/"));
		}

		// an organ label opens or closes its details
		JLabel label = ResultView.detailsLabelGRELiver;
		assertFalse(label.getText().contains("Gandon"));
		TestInstall.onEdt(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false,
				MouseEvent.BUTTON1)));
		assertTrue(label.getText().contains("Gandon = 28 \u00b5mol/g"));
		// resizing the results draws and saves the curve again
		File curve = new File(patient, "curve_1.jpg");
		assertTrue(curve.delete());
		TestInstall.onEdt(() -> PeltaNex.mainFrame.setSize(PeltaNex.mainFrame.getWidth() - 50, PeltaNex.mainFrame.getHeight()));
		// The curve is drawn and saved after the resize is handled, so this waits up to 50 round
		// trips for the file.
		for (int i = 0; i < 50 && !curve.exists(); i++)
			TestInstall.onEdt(() -> { });
		assertTrue(curve.exists());
	}

	static void select(javax.swing.JComboBox<?> combo, String item) throws Exception {
		TestInstall.onEdt(() -> combo.setSelectedItem(item));
		TestInstall.onEdt(() -> { });
		assertEquals(item, combo.getSelectedItem());
	}

	@Test
	public void aRoiOffTheImageMeasuresNothingAndTheResultsGoOn() throws Exception {
		reset();
		SinglePanel sp = panel(0);
		// Precondition: the band 5 pixels above the panel's bottom edge lies below the drawn
		// image, so the click misses every pixel.
		assertTrue(sp.getHeight() - 5 > sp.topMargin + TestSeries.SIZE * sp.zoomFactor);
		// the liver ROI clicked in the black band under the image
		click(sp, new Point(sp.getWidth() / 2, sp.getHeight() - 5));
		assertTrue(Double.isNaN(sp.signal[0][0][0]));
		new File(patient, "data.csv").delete();
		placeRois();
		// no JSON for a value that is no number, the rest is done
		assertEquals(2, PeltaNex.tabbedPane.getSelectedIndex());
		assertTrue(new File(patient, "data.csv").exists());
		assertTrue(report().contains("Liver iron"));
		assertTrue(TestInstall.dialogs.isEmpty());
		reset();
		placeRois();
		assertEquals(20, sp.T2starResults[0].basic[0], 0.5);
	}

	/** Twelve echoes of a fat-free tissue of T2* 12 ms at 1.5 T, background 0: every fit finds 12 ms. */
	@Test
	public void eachT2StarFitRecoversTheT2StarOfADecay() {
		double frequency = 63.8655;
		double[][] te = new double[12][2];
		double[][][] signal = new double[12][2][6];
		for (int i = 0; i < 12; i++) {
			// Echo times are 1.15 ms apart, from 1.15 to 13.8 ms. The second column is the phase
			// that getTEphase gives for each one at this frequency.
			te[i][0] = 1.15 * (i + 1);
			te[i][1] = BrowserControl.getTEphase(frequency, te[i][0]);
			signal[i][0][0] = 1000 * Math.exp(-te[i][0] / 12);
		}
		T2stars t2 = new T2stars("basic,offset,in,out,subtraction,truncation,complex", te, signal, new int[] {0},
				new int[] {1}, 0, frequency);
		for (double[] fit : new double[][] {t2.basic, t2.offset, t2.in, t2.out, t2.subtraction, t2.truncation, t2.complex}) {
			assertEquals(12, fit[0], 0.3);
			assertEquals(fit == t2.out ? 1 : 2, fit[12], 0); // good fit; opposed-phase echoes alone never better than 1
		}
		assertEquals(0, t2.complex[10], 1); // fat fraction
		assertEquals(7, t2.optimal[11], 0); // complex kept as it agrees with truncation
		// opposed echoes 1 and 2 and in-phase echo 2 alone: the in-phase fit fails, its fat fractions are no result
		t2 = new T2stars("basic,offset,in,out,subtraction,truncation,complex", new double[][] {{2.3, 0.5}, {6.9, 1.5},
				{9.2, 2}}, java.util.Arrays.copyOf(signal, 3), new int[] {0}, new int[] {1}, 0, frequency);
		assertEquals(0, t2.in[0], 0);
		assertEquals(-999, t2.subtraction[8], 0);
		// a decay faster than twice the first echo is a poor fit
		for (int i = 0; i < 12; i++)
			signal[i][0][0] = 1000 * Math.exp(-te[i][0] / 1.5);
		assertEquals(0, new T2stars("basic", te, signal, new int[] {0}, new int[] {1}, 0, frequency).basic[12], 0);
		// extrapolation fits the echoes above the noise (540: six, the first 909) and a zero; none above it: no fit
		for (int i = 0; i < 12; i++) {
			signal[i][0][0] = 1000 * Math.exp(-te[i][0] / 12);
			// Echoes above 540 are those with 1000 exp(-TE / 12) > 540, that is TE < 7.4 ms: the
			// first six, the first at 909.
			signal[i][1][0] = 540;
		}
		T2stars extra = new T2stars("basic,extra", te, signal, new int[] {0}, new int[] {1}, 0, frequency);
		assertTrue(java.util.Arrays.toString(extra.extrapolation),
				extra.extrapolation[0] > 0 && extra.extrapolation[2] > 900);
		for (int i = 0; i < 12; i++)
			signal[i][1][0] = 1100;
		assertEquals(0, new T2stars("basic,extra", te, signal, new int[] {0}, new int[] {1}, 0, frequency).extrapolation[0], 0);
	}

	/** SIR and iron conversions for a case worked by hand. */
	@Test
	public void sirAndIronConversionsGiveTheirFormulas() {
		// liver/muscle ratios 1.2, 1.0 and 0.8 at in-phase echoes 1, 2, 3
		double[][] te = {{4.6, 1}, {9.2, 2}, {13.8, 3}};
		// Each echo is {liver, muscle}, so the liver/muscle ratios are 120/100, 100/100 and
		// 80/100.
		double[][][] signal = {{{120}, {100}}, {{100}, {100}}, {{80}, {100}}};
		SirMethods sir = new SirMethods(te, signal, new int[] {0}, new int[] {1}, 1.5);
		// 1.5 T Gandon: echo 1 380 - 230 x 1.2 = 104, echo 2 180 - 100 = 80, echo 3 140 - 85 x 0.8 = 72, echo 3 chosen
		assertArrayEquals(new int[] {104, 80, 72}, java.util.Arrays.copyOfRange(sir.gandonDetails, 1, 4));
		assertEquals(72, sir.gandon);
		// Alustiza exp(5.808 - 0.877 x 0.8 - 1.518 x 1.2) = 26.7
		assertEquals(27, sir.alustiza);
		// 3 T: the largest of 225 - 170 x 1.2 = 21, 195 - 162 = 33, 105 - 100 x 0.8 = 25; no Alustiza
		sir = new SirMethods(te, signal, new int[] {0}, new int[] {1}, 3.0);
		assertEquals(33, sir.gandon);
		assertEquals(-999, sir.alustiza);
		// T2* 8 ms at 1.5 T: Garbowski 576/8 + 5.6, Henninger 432/8 + 5, Wood 486/8 - 3.4; 18 umol/g in 1 mg/g
		assertEquals(78, ResultControl.getICFromT2(0, 8));
		assertEquals(59, ResultControl.getICFromT2(1, 8));
		assertEquals(57, ResultControl.getICFromT2(2, 8));
		PeltaNex.licUnitMode = 0;
		assertEquals("78 \u00b5mol/g", ResultControl.getICText(78));
		PeltaNex.licUnitMode = 1;
		// 78 / 18 = 4.33, shown with one decimal.
		assertEquals("4.3 mg/g", ResultControl.getICText(78));
		// Restored because the other tests read the summary in µmol/g.
		PeltaNex.licUnitMode = 0;
		// at 3 T: Gandon 363/8 + 7, and the 1.5 T Garbowski halved
		ViewerControl.currentMRField = 3.0;
		try {
			// 363 / 8 + 7 = 52.4 rounds to 52, and the halved Garbowski 77.6 / 2 = 38.8 rounds to
			// 39.
			assertEquals(52, ResultControl.getICFromT2(0, 8));
			assertEquals(39, ResultControl.getICFromT2(1, 8));
		} finally {
			ViewerControl.currentMRField = 1.5;
		}
	}

	/** Dixon: 2 points (in - out) / 2 in, 3 points with the mean of in-phase echoes 1 and 3. */
	@Test
	public void dixonFatFractionsFromTwoAndThreePoints() {
		double[][] te = {{2.3, 0.5}, {4.6, 1}, {9.2, 2}, {13.8, 3}};
		double[][][] signal = {{{60}, {0}}, {{100}, {0}}, {{95}, {0}}, {{90}, {0}}};
		Dixon dixon = new Dixon(te, signal, new int[] {0}, new int[0]);
		assertEquals(20.0, dixon.values[0][0], 0); // 40 / 200
		assertEquals(18.4, dixon.values[0][1], 0); // (95 - 60) / 190
		assertEquals(-999, dixon.values[1][0], 0); // no pancreas ROI
		// A single in-phase echo and no opposed one give no two-point fraction.
		assertEquals(-999, new Dixon(new double[][] {{4.6, 1}}, signal, new int[] {0}, new int[0]).values[0][0], 0);
		// no opposed echo: no three-point fraction either, liver nor pancreas
		dixon = new Dixon(new double[][] {{4.6, 1}, {9.2, 2}, {13.8, 3}}, java.util.Arrays.copyOfRange(signal, 1, 4),
				new int[] {0}, new int[] {0});
		assertEquals(-999, dixon.values[0][1], 0);
		assertEquals(-999, dixon.values[1][1], 0);
	}
}
