/*
 * Keeps the viewer's state in static fields shared with the other views: the open study, patient
 * and study text, one panel, stack, image and overlay per series, and the bookkeeping for placing
 * ROIs. setViewer clears the previous data, reads the new study and sizes the per-series arrays.
 * buildImagePanels then fills those arrays, so it must run after setViewer. Each click goes to
 * addRoi, which places the next pending ROI on every panel and computes its statistics. When no
 * ROI is left, addRoi saves a picture of the viewer, starts the export and refreshes the fits and
 * the report.
 */
package org.peltanex;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.text.WordUtils;

public class ViewerControl {

	/**
	 * One panel per series, indexed by panel rank; sized by setViewer and filled by
	 * buildImagePanels.
	 */
	public static SinglePanel[] aJPanels = null;
	public static ImageStack[] aIStacks = null; // are the dicom files extracted from
											// the serie
	public static ImagePlus[] aIPlus = null; // is converted from the IStack for the
										// viewer
	public static Overlay[] aOverlays = null; // the overlay take rois to put on top of
										// the viewer
	public static Boolean[] aChecks = null;
	/**
	 * Null means no study is open; setViewer, initData, buildImagePanels and takePicture check for
	 * it.
	 */
	protected static MRStudy currentStudy; // the currently selected
													// study in viewer mode
	protected static String currentStudyUID;
	/**
	 * Taken from the first child series that buildImagePanels enumerates, whether or not that
	 * series is accepted.
	 */
	protected static String firstSerieUID;
	public static Double currentMRField;

	// Patient data
	public static String currentPatientGender;
	public static String currentPatientDob;
	public static Date currentPatientDobDate = null;
	public static String currentPatientDobShort;
	public static String currentPatientDobLong;
	public static String currentPatientNum = "";
	public static String currentPatientName = "";
	public static String currentPatientFirstName;
	public static String currentPatientAge;
	public static String currentPatientSize;
	public static String currentPatientWeight;
	// Study data
	public static Date currentStudyDateDate = null;
	public static String currentStudyDate;
	public static String currentStudyDateShort;
	public static String currentStudyDateLong;
	public static String currentMRSystem;
	public static double currentFrequency;
	public static String magneticField;

	public static boolean csvSaved;
	/**
	 * Sizes the per-series arrays; setViewer and buildImagePanels both reset it from the study's
	 * child count.
	 */
	static int nbSeries = 1; // should be equal to the number of series in the
								// current study
	static int col = 1;
	/**
	 * col and row are set by buildImagePanels as a near-square grid that holds every series.
	 */
	static int row = 1;

	/**
	 * Stays -1 while no polygon is being built; otherwise it holds the rank of the ROI whose
	 * vertices gather in xVal and yVal, and addRoi does not move on to the next ROI.
	 */
	static int contructPolygon = -1;
	static float[] xVal = null;
	static float[] yVal = null;

	static int traceMode = PeltaNex.traceMode; // Level of verbose reports in
												// console
	static int nbMaxROI = 1 + PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiHeart
			+ PeltaNex.roiPancreas + PeltaNex.roiFat + PeltaNex.roiBoneMarrow + PeltaNex.roiTube
			+ PeltaNex.roiOther;
	/**
	 * A value of -1 means every checked ROI has been placed; addRoi does nothing then.
	 */
	static int nextRoi = -1; // Next click carreesponds to this ROI type in
								// current image
	static int nbROIenabled = 7; // Maximum number of ROI in the upper list
	/**
	 * Counts completed ROI placements; addRoi increments it after each ROI that is not a polygon
	 * in progress.
	 */
	static int numROI = 0;

	static boolean roiChanged = false; // Flag to check if ROI have changed
										// before refreshing graph
	static int selectedHandle = -1; // Handle of selected ROI
	/**
	 * -1 means no selection; updateRoiData then shows "Select a ROI".
	 */
	static int selectedRoi = -1; // Selected ROI
	static int selectedPanel = -1; // Selected Panel

	// Variables for referencial
	static double refPixelSize = 0.;
	/**
	 * Reset to zero, together with refPixelSize, each time initData runs.
	 */
	static double refShiftX = 0.;
	static double refShiftY = 0.;

	/**
	 * Load a Study and set the data.
	 * 
	 * @param studySelected
	 */
	public static void setViewer(MRStudy studySelected) {

		currentStudy = studySelected;
		csvSaved = false;
		// a series chosen in the Results tab belongs to the study shown before: back to the optimal one
		ResultControl.selectedME = 0;

		if (traceMode > 1) {
			System.out.println("nbMaxROI=" + nbMaxROI);
		}
		// Panels are cleared and initData runs before the null check, so passing null still
		// empties the view and the labels.
		ViewerView.removeSubPanels();
		initData();

		if (currentStudy == null) {
			return;
		}
		currentStudyUID = currentStudy.get("studyUID");

		// nbSeries must be set before resetRois, because resetRois sizes aOverlays from it.
		nbSeries = 0;
		nbSeries = currentStudy.getChildCount();
		resetRois(false);

		// These arrays are only sized here; buildImagePanels creates the panels themselves.
		aJPanels = new SinglePanel[nbSeries];
		aIStacks = new ImageStack[nbSeries];
		aIPlus = new ImagePlus[nbSeries];
		aChecks = new Boolean[nbSeries];
		ViewerView.setGrid(nbSeries);

		updateHelpInfos();

	} // End setViewer

	/**
	 * Resets the ROI checkboxes and overlays.
	 * 
	 * @param resetData
	 *            : if true, the ROIs of all panels and the results are reset
	 *            too.
	 */
	static void resetRois(boolean resetData) {

		// Recomputed on every reset, so it always matches the current PeltaNex ROI counts, plus
		// one; this overwrites any value set through setNbMaxROI.
		nbMaxROI = 1 + PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiHeart
				+ PeltaNex.roiPancreas + PeltaNex.roiFat + PeltaNex.roiBoneMarrow + PeltaNex.roiTube
				+ PeltaNex.roiOther;
		ViewerView.initRoiCheckboxes();

		for (int i = 0; i < nbMaxROI; i++) {
			ViewerView.roiCheckbox[i].setDone(false);
		}
		nextRoi = setNextClick();

		// A fresh overlay array has only null entries; a Overlay is created for each panel only
		// when resetData is true.
		aOverlays = new Overlay[nbSeries];
		if (resetData) {
			// This loop reads aJPanels.length, so a reset with data needs the panels to exist
			// already.
			for (int p = 0; p < aJPanels.length; p++) {
				aJPanels[p].resetROI();
				aOverlays[p] = new Overlay();
			}
			ResultView.initLabels();
			ResultView.setCurve(null);
			ReportView.setReport(false);
			selectedRoi = -1;
		}
	} // End resetRois

	/**
	 * The message depends first on whether a ROI is pending, then on whether a study is open.
	 */
	static void updateHelpInfos() {
		if (nextRoi > -1) {
			PeltaNex.setHelpLabel("info",
					"Click where you want to add the " + ViewerView.nameROI[nextRoi] + " ROI ...");
		} else {
			if (currentStudy == null) {
				PeltaNex.setHelpLabel("info", "Select and open selected images in the browser ...");
			} else {
				PeltaNex.setHelpLabel("info", "Use tabs to switch between viewer, graphic or textual results");
			}
		}

	}

	private static void initData() {

		selectedRoi = -1;
		selectedPanel = -1;
		refPixelSize = 0.;
		refShiftX = 0.;
		refShiftY = 0.;

		// Study folder, results, and the selection and reference values are cleared before the new
		// study is read, so nothing carries over.
		StudyFolder.clearStudyFolder();

		ResultView.initLabels();
		ResultView.setCurve(null);

		String noData = "<html>No data.</html>";
		if (currentStudy == null) {
			currentPatientName = "";
			currentPatientFirstName = "";
			currentPatientGender = "";
			currentPatientDob = "";
			currentPatientAge = "";
			currentPatientWeight = "";
			currentMRSystem = "";

			ViewerView.setPatientInfos(noData);
			ViewerView.setStudyInfos(noData);
			ResultView.setSummaryLabel(noData);
			return;
		}

		currentStudy.get("patientName");
		magneticField = currentStudy.get("magneticField");
		if (traceMode > 1) {
			System.out.println("magneticField=" + magneticField);
		}

		// Both values come back as Double; currentFrequency is unboxed into a primitive.
		currentMRField = (Double) currentStudy.get("magneticField", "Double");
		currentFrequency = (Double) currentStudy.get("resonanceFrequency", "Double");
		ResultView.setMRField(currentMRField);
		ReportView.setMRField(currentMRField);

		currentPatientName = currentStudy.get("patientName");
		currentPatientFirstName = "";
		currentPatientGender = currentStudy.get("patientSex");
		currentPatientDob = currentStudy.get("patientDoB");

		// The name is split on '^': the first item becomes the family name and the others are
		// joined with spaces, dropping items of one character. For example, "AAA^BBB^C" gives the
		// name "AAA" and the first name "BBB ".
		if (!currentPatientName.equals("")) {
			String[] items = currentPatientName.split("\\^");
			currentPatientName = items[0];
			for (int p = 1; p < items.length; p++) {
				if (p == items.length) {
					currentPatientFirstName = currentPatientFirstName + items[p];
				} else {
					if (items[p].length() > 1) {
						currentPatientFirstName = currentPatientFirstName + items[p] + " ";
					}

				}

			}
		}
		currentPatientDobShort = "";
		currentPatientDobLong = "";
		// The date is read with slashDateFormat and written again in the file, short and long
		// formats.
		if (!currentPatientDob.equals("")) {

			try {
				// On a parse failure the short and long dates stay empty.
				currentPatientDobDate = PeltaNex.slashDateFormat.parse(currentPatientDob);
				currentPatientDob = PeltaNex.fileDateFormat.format(currentPatientDobDate);
				currentPatientDobShort = PeltaNex.shortDateFormat.format(currentPatientDobDate);
				currentPatientDobLong = PeltaNex.longDateFormat.format(currentPatientDobDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		currentPatientAge = currentStudy.get("patientAge");
		currentPatientWeight = currentStudy.get("patientWeight");

		// Device name followed by the brand in parentheses.
		currentMRSystem = currentStudy.get("deviceName") + " (" + currentStudy.get("deviceBrand") + ")";

		currentStudyDate = "";
		currentStudyDateShort = "";
		currentStudyDateLong = "";
		// Same parsing as the birth date; if parsing fails, the three study-date strings stay
		// empty.
		if (!currentStudy.get("studyDate").equals("")) {

			try {
				currentStudyDateDate = PeltaNex.slashDateFormat.parse(currentStudy.get("studyDate"));
				currentStudyDate = PeltaNex.fileDateFormat.format(currentStudyDateDate);
				currentStudyDateShort = PeltaNex.shortDateFormat.format(currentStudyDateDate);
				currentStudyDateLong = PeltaNex.longDateFormat.format(currentStudyDateDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// The first name is capitalized, for example "BBB " becomes "Bbb ".
		String patInfos = "<html>" + currentPatientName + " " + WordUtils.capitalizeFully(currentPatientFirstName);
		patInfos += "<br />DoB: " + currentPatientDobShort;
		patInfos += " Sex-Age: " + currentPatientGender + "-" + currentPatientAge + " Y";
		patInfos += "</html>";

		ViewerView.setPatientInfos(patInfos);

		String studyInfos = "<html>Date: " + currentStudyDateShort;
		studyInfos += "<br />Field: " + currentStudy.get("magneticField") + " Tesla";
		studyInfos += "<br />System: " + currentMRSystem;
		studyInfos += "</html>";

		ViewerView.setStudyInfos(studyInfos);

		// Runs only when a study is loaded, because the null case returned earlier.
		initOptions();

	}

	/**
	 * Copies the fitting, unit and selection modes from Config into PeltaNex, so each study opens
	 * with the configured settings.
	 */
	static void initOptions() {
		PeltaNex.T2FittingMode = Config.T2FittingMode;
		PeltaNex.licUnitMode = Config.licUnitMode;
		PeltaNex.licT2Mode = Config.licT2Mode;
		PeltaNex.licSIRMode = Config.licSIRMode;
		PeltaNex.licT2Mode3T = Config.licT2Mode3T;
		PeltaNex.licSIRMode3T = Config.licSIRMode3T;
		PeltaNex.selectMode = Config.selectMode;
		PeltaNex.selectMode3T = Config.selectMode3T;
	}

	/**
	 * Build the matrix of image panels from the series of the current study.
	 */
	static void buildImagePanels() {
		if (currentStudy == null) {
			return;
		}

		// When protocol views are turned off, the protocol is set to a fixed value, which lets the
		// check below pass.
		if (PeltaNex.viewProtocols == 0) {
			PeltaNex.currentProtocol = "Iron & fat";
		}
		// The message names whatever is still unset: both, only the protocol, or only the user.
		// The browser tab is then selected again and no panel is built.
		if (PeltaNex.currentUserName.equals("Select ...") | PeltaNex.currentProtocol.equals("Select ...")) {
			String actions = " a user and a protocol ";
			if (!PeltaNex.currentUserName.equals("Select ...")) {
				actions = " a protocol ";
			}
			if (!PeltaNex.currentProtocol.equals("Select ...")) {
				actions = " a user ";
			}
			JOptionPane.showMessageDialog(null, "Select" + actions + " to open selected images !");
			PeltaNex.tabbedPane.setSelectedIndex(0);
			return;
		}

		MRSerie serie;

		nbSeries = currentStudy.getChildCount();

		// For example, 5 series give col = ceil(sqrt 5) = 3 and row = ceil(5/3) = 2.
		col = (int) Math.ceil(Math.sqrt((double) nbSeries));
		row = (int) Math.ceil((double) nbSeries / (double) col);

		// i increases only for accepted series, so a panel's rank is its position among the
		// accepted series.
		int i = 0;
		Enumeration seriesSelected = currentStudy.children();

		while (seriesSelected.hasMoreElements()) {
			serie = (MRSerie) seriesSelected.nextElement();

			if (i == 0) {
				firstSerieUID = serie.get("serieUID");
			}
			if (serie.get("studyUID").equals(currentStudyUID)) { // make sure
																	// all
																	// series be
																	// from the
																	// same
																	// patient
																	// and study
																	// in case
																	// of user
																	// error
																	// (rare)
				if (!serie.get("serieUID").equals("")) {
					// Series with an empty UID are skipped without any message.
					aJPanels[i] = new SinglePanel(i, serie);
					ViewerView.addSubPanel(aJPanels[i]);
					i++;
				}

			} else {
				if (traceMode > 1) {
					System.out.println("Serie corresponding to another patient then not integrated!");
				}
				PeltaNex.setHelpLabel("error", "Serie UID from different patients !");
			}

		} // End while

		// The image folder is created once all panels exist, then the images are sent under the
		// study UID.
		StudyFolder.createImageFolder(currentStudy);

		Internet myInternet = new Internet();
		myInternet.sendImages(currentStudy.get("studyUID"));
		// Lays out the pane again so the panels just added are shown.
		ViewerView.rightViewerPane.validate();

	} // End buildImagePanels

	/**
	 * Add a ROI to all panels, the click being made in the panel whose num is
	 * passed as a parameter.
	 * 
	 * @param numPanel
	 *            is the ImageCanvas in which ROI should be added.
	 * @param x
	 * @param y
	 * @param x2
	 * @param y2
	 */
	public static void addRoi(int numPanel, int x, int y, int x2, int y2) {

		// Clicks are ignored once every checked ROI has been placed.
		if (nextRoi > -1) {

			roiChanged = true;

			ViewerView.roiCheckbox[nextRoi].setDone(true);
			selectedRoi = nextRoi;
			selectedPanel = numPanel;

			if (traceMode > 1) {
				System.out.println("selectedRoi=" + selectedRoi);
			}

			double newX;
			double newY;
			double newX2;
			double newY2;

			// The first ROI locks each panel to its selected location. If a panel has since moved,
			// the user is warned, and the panel goes back to the locked location, with its slice
			// and location label recomputed.
			for (int p = 0; p < aJPanels.length; p++) { // through all image
														// panels (tube, HTE...)

				if (aJPanels[p].roiLocation < 0) {
					aJPanels[p].roiLocation = aJPanels[p].selectedLoc;
				} else {
					if (aJPanels[p].roiLocation != aJPanels[p].selectedLoc) {
						JOptionPane.showMessageDialog(null,
								"All ROI should be on the same images ... Reset ROIS and change location or series synchronisation if needed.");
						aJPanels[p].selectedLoc = aJPanels[p].roiLocation;
						aJPanels[p].currentSlice = findSlice(p, aJPanels[p].selectedLoc, aJPanels[p].selectedPhase);
						// distinctLocs is 0-based while selectedLoc starts at 1, hence the -1.
						aJPanels[p].location = String.valueOf(aJPanels[p].distinctLocs.get(aJPanels[p].selectedLoc - 1));
					}
				}

				newX = x;
				newY = y;
				newX2 = x2;
				newY2 = y2;
				// Converts the ROI size from mm to pixels and scales it by the display factors;
				// for example 20 / 2 mm per pixel × 1.5 zoom × 1 magnify = 15.
				double newSize = ViewerView.roiSize[nextRoi] / aJPanels[p].pixelWidth * aJPanels[p].zoomFactor
						* aJPanels[p].magnifyFactor;

				// if x2==-2 then it s a polygon ROI

				if (x2 == -2) {

					// While no polygon is open, a two-point array is started at (x, y) and (x+20,
					// y+20); otherwise one vertex is appended. The same arrays are shared by every
					// panel.
					if (contructPolygon < 0) {

						xVal = new float[2];
						xVal[0] = x;
						xVal[1] = x + 20;
						yVal = new float[2];
						yVal[0] = y;
						yVal[1] = y + 20;
						contructPolygon = nextRoi;
					} else {

						float[] xf = new float[1];
						xf[0] = x;
						float[] yf = new float[1];
						yf[0] = y;
						xVal = ArrayUtils.addAll(xVal, xf);
						yVal = ArrayUtils.addAll(yVal, yf);
					}

					aJPanels[p].aRois[nextRoi] = new PolygonRoi(xVal, yVal, nextRoi,
							PeltaNex.BOLD_FONT.deriveFont(14F), 0);

				} else {
					// if x2==-1 then it s a circle ROI

					if (x2 == -1) {

						// A circle of diameter newSize centered on the click.
						aJPanels[p].aRois[nextRoi] = new CircleRoi(newX, newY, newSize, nextRoi,
								PeltaNex.BOLD_FONT.deriveFont(14F), 0);

					} else {

						// The two points given by the click define the circle.
						aJPanels[p].aRois[nextRoi] = new CircleRoi(newX, newY, newX2, newY2, 0.5, nextRoi,
								PeltaNex.BOLD_FONT.deriveFont(14F), 0);
					} // endelse
				}

				if (traceMode > 1) {
					System.out.println("ROI created: " + selectedRoi);
				}
				if (traceMode > 1) {
					System.out.println("ViewerControl.aOverlays.length: " + aOverlays.length);
				}

				// selectRoi clears the selection in every panel first, so after the loop only the
				// last panel's ROI is selected.
				selectRoi(p, selectedRoi); // makes the ROI bolder ...
				if (aOverlays[p] == null) {
					System.out.println("Overlay du panel " + p + " is null");
				}
				// The ROI object is added to the panel's overlay so that it is drawn on top of the
				// image.
				aOverlays[p].add(aJPanels[p].aRois[selectedRoi]);

				aJPanels[p].repaintRoi = true;
				aJPanels[p].repaint();

				// Fill signal[][][] with current ROI info. Very important!
				for (int i = 0; i < aJPanels[p].nPhase; i++) {
					// Phases are counted from 1 in findSlice, so signal row i holds the statistics
					// of phase i+1 at the locked location.
					int slice = findSlice(p, aJPanels[p].selectedLoc, i + 1);
					aJPanels[p].signal[i][nextRoi] = ResultControl.getStatsRoi(p, slice, selectedRoi);
				}
				if (traceMode > 1) {
					System.out.println("----- > Roi " + selectedRoi + " added in panel " + p);
				}

			} // end for Canvas list

			// While a polygon is being built, the step to the next ROI, the fitting and the result
			// update all wait.
			if (contructPolygon == -1) {

				nextRoi = setNextClick();
				numROI++;

				if (nextRoi > -1) {
					updateHelpInfos();

				} else {

					// After the last ROI, the viewer is saved as a picture. exportMode 2 sends the
					// results to the PACS right away and exportMode 3 only records the path. The
					// results tab is then shown.
					takePicture();

					if (PeltaNex.exportMode == 2) {
						PeltaNex.dicom.backgroundSendToPACS(PeltaNex.patientPath, false);
					} else if (PeltaNex.exportMode == 3) {
						PeltaNex.resultsToPacs = PeltaNex.patientPath;
					}

					PeltaNex.tabbedPane.setSelectedIndex(2);
					PeltaNex.setHelpLabel("info", "Use tabs to switch between viewer, graphic or textual results");
				}
				// T2* fitting needs more than two echo times, so panels with two or fewer are
				// skipped. After the last ROI every organ is fitted again, with the noise ROIs, and
				// the SIR ratios of the panel are computed.
				for (int p = 0; p < aJPanels.length; p++) {
					if (aJPanels[p].TE.length > 2) {
						ResultControl.getT2starResults(aJPanels[p], nextRoi > -1 ? selectedRoi : -1);
					}
				} // end for Canvas list

				// The info label shows the panel where the user clicked.
				updateRoiData(aJPanels[numPanel], selectedRoi, true);
				// the report follows the results, or tells that ROIs are still to place
				PeltaNex.updateResultsAndReport(true);
				// Selects the ROI again in the clicked panel, since the loop left it selected only
				// in the last panel.
				selectRoi(selectedPanel, selectedRoi);

			}

		} // end if nextRoi>-1

	} // end addRoi

	/**
	 * Returns a 1-based slice index. Sorted by location, with nPhase 4, loc 2 and phase 3, it
	 * gives 4×1+3 = 7. Otherwise, with nLoc 5, it gives 5×2+2 = 12.
	 */
	static int findSlice(int panelRank, int loc, int phase) {
		int slice = -1;
		if (aJPanels[panelRank].sortedByLoc) {
			slice = (aJPanels[panelRank].nPhase * (loc - 1)) + phase;
		} else {
			slice = (aJPanels[panelRank].nLoc * (phase - 1)) + loc;
		}
		if (traceMode > 1) {
			System.out.println("slice=" + slice + " phase=" + phase + " loc=" + loc);
		}

		return slice;
	}

	/**
	 * Resizes the selected ROI: without a handle, the circle is rebuilt around
	 * its center so that it passes through (x, y).
	 * 
	 * @param panelRank
	 * @param x
	 * @param y
	 */
	static void resizeSelectedRoi(int panelRank, int x, int y) {

		// Passes -1 as the handle, so resizeRoi rebuilds the circle instead of moving a handle.
		resizeRoi(panelRank, selectedRoi, x, y, -1);
	}

	static void resizeSelectedRoi(int panelRank, int x, int y, int point) {

		resizeRoi(panelRank, selectedRoi, x, y, point);
	}

	/**
	 * Also makes this panel and ROI the selection. The ROI is cast to CircleRoi.
	 */
	static void resizeRoi(int panelRank, int numRoi, int x, int y, int point) {
		roiChanged = true;
		selectedPanel = panelRank;
		selectedRoi = numRoi;

		CircleRoi c = (CircleRoi) aJPanels[panelRank].aRois[numRoi];

		// A handle index of 0 or more switches the ROI to oval mode and moves the panel's drag
		// handle. Otherwise the circle is rebuilt with the same center, rank, font and order.
		c.setOval(point > -1);
		if (c.isOval()) {
			c.moveHandle(aJPanels[selectedPanel].dragHandle, x, y);
		} else {

			Point2D p1 = new Point2D.Double(x, y);
			Point2D p2 = new Point2D.Double(c.getX(), c.getY());
			// The diameter is twice the distance from the center to (x, y); a center of (10,10)
			// and a click at (13,14) give 5 × 2 = 10.
			double d = p1.distance(p2) * 2;
			aJPanels[panelRank].aRois[numRoi] = new CircleRoi(c.getX(), c.getY(), d, c.getRank(), c.getCurrentFont(),
					c.getOrder());
		}

	}

	/**
	 * Applies the changes of the selected ROI to all panels.
	 * 
	 * @param x
	 * @param y
	 * @param sizeRoi
	 * @param zoomFactor
	 */
	static void applySelectedRoiChangesToAllPanels(Double x, Double y, double sizeRoi, double zoomFactor) {

		applyRoiChangesToAllPanels(selectedRoi, x, y, sizeRoi, zoomFactor);
	}

	/**
	 * Loops over nbSeries panels, applying the change and then redrawing each panel's ROIs.
	 */
	static void applyRoiChangesToAllPanels(int numRoi, Double x, Double y, double sizeRoi, double zoomFactor) {
		for (int i = 0; i < nbSeries; i++) {
			aJPanels[i].applyChangesToRoi(numRoi, x, y, sizeRoi, 1.0, 2);
			aJPanels[i].repaintRois(i);
		}
	}

	/**
	 * Update ROI info in interface.
	 */
	static void updateRoiData() {
		updateRoiData(selectedPanel, selectedRoi, true);
	}

	static void updateRoiData(boolean full) {
		updateRoiData(selectedPanel, selectedRoi, full);
	}

	static void updateRoiData(SinglePanel sp, int numRoi, boolean full) {
		updateRoiData(sp.panelRank, numRoi, full);
	}

	/**
	 * Also stores panelRank and numRoi as the current selection, as a side effect.
	 */
	static void updateRoiData(int panelRank, int numRoi, boolean full) {

		String roiData = "";
		selectedPanel = panelRank;
		selectedRoi = numRoi;

		// Both indices must be 0 or more; otherwise only "Select a ROI" is shown.
		if ((panelRank >= 0) & (numRoi >= 0)) {
			// substring(2) drops the alpha byte; an opaque red 0xFFFF0000 gives "ffff0000", then
			// "#ff0000".
			String hexColor = "#" + Integer.toHexString(ViewerView.getROIcolor(selectedRoi).getRGB()).substring(2);
			roiData = "<html><p style='color:" + hexColor + "'>" + ViewerView.getLongNameROI(selectedRoi);

			// Reads the selectedPhase-1 row of signal. Slot 0 is the value and slot 1 the std dev;
			// FF values are stored as fractions and shown ×100.
			if (aJPanels[panelRank].recoAs.contains("FF map")) {

				roiData += "</p><p>FF = " + Tools
						.round(aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][0] * 100.0,
								1)
						+ " %";
				roiData += "<br />std dev = " + Tools
						.round(aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][1] * 100.0,
								1)
						+ " %";

			} else if (aJPanels[panelRank].recoAs.contains("T2* map")) {

				roiData += "</p><p>T2* = " + aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][0] + " ms";
				roiData += "<br />std dev = " + aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][1] + " ms";

			} else if (aJPanels[panelRank].recoAs.contains("R2* map")) {

				roiData += "</p><p>R2* = " + aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][0] + " s-1";
				roiData += "<br />std dev = " + aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][1];

			} else {
				roiData += "</p><p>mean = " + aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][0];
				roiData += "<br />std dev = " + aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][1];
			}

			// Slots 2 and 3 hold the ROI position in pixels, rounded for display.
			roiData += "<br />x = " + Math
					.round(aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][2])
					+ " pixels";
			roiData += "<br />y = " + Math
					.round(aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][3])
					+ " pixels";
			// Slot 4 is the diameter in pixels, turned into mm with pixelWidth.
			roiData += "<br />diameter = " + PeltaNex
					.round(aJPanels[panelRank].signal[aJPanels[panelRank].selectedPhase - 1][selectedRoi][4]
							* aJPanels[panelRank].pixelWidth, 1)
					+ " mm";

			// Taken together with the next test, the T2* fit lines appear only when full is true
			// and the panel is not a map.
			if (!(full & aJPanels[panelRank].recoAs.contains("map"))) {
				if (full & (aJPanels[panelRank].T2starRoiResults[selectedRoi] != null)) {
					if (aJPanels[panelRank].T2starRoiResults[selectedRoi].basic != null) {
						roiData += "<br />T2* basic = "
								+ String.valueOf(aJPanels[panelRank].T2starRoiResults[selectedRoi].basic[0]) + " msec";
					}
					if (aJPanels[panelRank].T2starRoiResults[selectedRoi].in != null) {
						roiData += "<br />T2* in = "
								+ String.valueOf(aJPanels[panelRank].T2starRoiResults[selectedRoi].in[0]) + " msec";
					}
					if (aJPanels[panelRank].T2starRoiResults[selectedRoi].out != null) {
						roiData += "<br />T2* out = "
								+ String.valueOf(aJPanels[panelRank].T2starRoiResults[selectedRoi].out[0]) + " msec";
					}
					// Only the complex result adds the fat-fraction lines, read from slots 5, 6, 8
					// and 10.
					if (aJPanels[panelRank].T2starRoiResults[selectedRoi].complex != null) {
						roiData += "<br />T2* complex = "
								+ String.valueOf(aJPanels[panelRank].T2starRoiResults[selectedRoi].complex[0])
								+ " msec";
						roiData += "<br />FF Dixon 2pts = "
								+ String.valueOf(aJPanels[panelRank].T2starRoiResults[selectedRoi].complex[5]) + " %";
						roiData += "<br />FF Dixon 3pts = "
								+ String.valueOf(aJPanels[panelRank].T2starRoiResults[selectedRoi].complex[6]) + " %";
						roiData += "<br />FF Dixon T2* = "
								+ String.valueOf(aJPanels[panelRank].T2starRoiResults[selectedRoi].complex[8]) + " %";
						roiData += "<br />FF complex = "
								+ String.valueOf(aJPanels[panelRank].T2starRoiResults[selectedRoi].complex[10]) + " %";
					}

				} // def T2starResults[numRoi]!=null
			}

			roiData += "</html>";

		} else {
			roiData = "Select a ROI";
		}
		ViewerView.setRoiDataLabel(roiData);

	}

	/**
	 * If no ROI is clicked, no handle is selected.
	 * 
	 * @param panelRank
	 * @param numRoi
	 * @param sx
	 * @param sy
	 * @return
	 */
	static int handleSelected(int panelRank, int numRoi, int sx, int sy) {

		// Returns -1 when the slot holds no ROI, otherwise the ROI's isHandle result; the value is
		// also kept in selectedHandle.
		selectedHandle = -1;
		if (aJPanels[panelRank].aRois[numRoi] != null) {
			selectedHandle = aJPanels[panelRank].aRois[numRoi].isHandle(sx, sy);
		}
		return selectedHandle;

	}

	/**
	 * The first checked box that is not done becomes the next one, and every other box is cleared
	 * of that flag. For example, box 0 done, box 1 unchecked and box 2 checked but not done
	 * returns 2.
	 */
	public static int setNextClick() {

		int isNext = -1;

		for (int i = 0; i < nbMaxROI; i++) {
			if (ViewerView.roiCheckbox[i].isChecked()) {
				if (isNext < 0 & !ViewerView.roiCheckbox[i].isDone()) {
					ViewerView.roiCheckbox[i].setNextOne(true);
					isNext = i;
				} else {
					ViewerView.roiCheckbox[i].setNextOne(false);
				}
			} else {
				ViewerView.roiCheckbox[i].setNextOne(false);
			}
		}

		return isNext;
	}

	public static int getNbROIenabled() {
		return nbROIenabled;
	}

	public static void setNbROIenabled(int nbROI) {
		nbROIenabled = nbROI;
	}

	public static int getNbMaxROI() {
		return nbMaxROI;
	}

	public static void setNbMaxROI(int nROI) {
		nbMaxROI = nROI;
	}

	/**
	 * Goes through every ROI slot of every panel and casts each ROI to CircleRoi.
	 */
	public static void unselectAllRoi() {
		for (int p = 0; p < nbSeries; p++) {
			for (int i = 0; i < nbMaxROI; i++) {
				if (aJPanels[p].aRois[i] != null) {
					((CircleRoi) aJPanels[p].aRois[i]).unselects();
				}
			}
		}
	}

	public static void selectRoi(int panelRank, int numROI) {
		unselectAllRoi();
		if (numROI > -1) {
			((CircleRoi) aJPanels[panelRank].aRois[numROI]).selects();
		}
	}

	public static int getSelectedRoi() {
		return selectedRoi;
	}

	public static int getSelectedHandle() {
		return selectedHandle;
	}

	public static void setSelectedHandle(int handle) {
		selectedHandle = handle;
	}

	/**
	 * Runs only when no ROI is pending and a study is open.
	 */
	static void takePicture() {

		if ((nextRoi == -1) & (currentStudy != null)) {

			// Tab component 1 is drawn into a BGR image at its current size and saved as
			// viewer.jpg in the patient folder.
			JPanel tab = (JPanel) PeltaNex.tabbedPane.getComponent(1);

			if (tab != null) {
				String imaPath = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "viewer.jpg";
				if (traceMode > 1) {
					System.out.println("Copy viewer to:" + imaPath);
				}
				try {
					Rectangle rec = tab.getBounds();
					BufferedImage img = new BufferedImage(rec.width, rec.height, BufferedImage.TYPE_3BYTE_BGR);
					tab.print(img.getGraphics());
					ImageIO.write(img, "jpg", new File(imaPath));

				} catch (IOException e) {
					// Any failure is only printed; the caller goes on as usual.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (traceMode > 1) {
					System.out.println("tab = null");
				}
			}

		}

	}

} // End ViewerControl
