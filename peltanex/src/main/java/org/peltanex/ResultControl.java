/*
 * Turns ROI signal statistics from the loaded MR series into organ iron-concentration and
 * fat-fraction results, and renders them as HTML in the result panels. getT2starResults drives
 * calculateRois, which stores per-ROI and per-organ T2* fits in a SinglePanel. updatePanelResults
 * scans every loaded series, pools Dixon and body GRE echoes into study-level arrays, picks one
 * multi-echo series and then refreshes the summary and the details. getIC and getFF decide which
 * stored fit supplies each displayed value, and getIC can change the user's method selections
 * along the way. All state is static and shared with ViewerControl, ResultView and PeltaNex, so
 * each panel shows what the last updatePanelResults left behind.
 */
package org.peltanex;

import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ResultControl {
	// Dixon and SIR results at the study level
	private static int nbGRE = 0;
	/**
	 * nbGRE and nbIPOP count echoes summed over all matching series, while nbME counts multi-echo
	 * series; all three are recounted from zero on each updatePanelResults.
	 */
	private static int nbME = 0;
	private static int nbSeries = 0;
	private static int nbIPOP = 0;
	/**
	 * Each row of TE_IPOP and signal_IPOP points at the source panel's own array (row assignment,
	 * no copy), indexed as [echo] and [echo][roi][statistic].
	 */
	protected static double[][] TE_IPOP;
	protected static double[][][] signal_IPOP;
	/**
	 * The lic/sic/pic/hic/fic groups hold the method label, algorithm label and micromol value
	 * last written by updateSummaryPanel; -999 means no summary yet, -1 means the last summary did
	 * not evaluate that organ.
	 */
	public static String licMethod = "";
	public static String licAlgorithm = "";
	public static int licMicroMol = -999;
	public static String licUnit = "";
	public static String sicMethod = "";
	public static String sicAlgorithm = "";
	public static int sicMicroMol = -999;
	public static String picMethod = "";
	public static String picAlgorithm = "";
	public static int picMicroMol = -999;
	public static String hicMethod = "";
	public static String hicAlgorithm = "";
	/**
	 * Set only by the heart branch of updateSummaryPanel and not reset there, so it keeps the last
	 * heart value read.
	 */
	public static double heartT2star = -999;
	public static int hicMicroMol = -999;
	public static String ficMethod = "";
	public static String ficAlgorithm = "";
	public static int ficMicroMol = -999;

	/**
	 * ff and pff hold whole-percent fat fractions parsed from getFF output; -1 after a summary
	 * that did not evaluate them.
	 */
	public static String ffMethod = "";
	public static String ffT2Fitting = "";
	public static int ff = -999;
	public static String pffMethod = "";
	public static String pffT2Fitting = "";
	public static int pff = -999;
	/**
	 * Replaced in updatePanelResults only when at least one Dixon echo was found; otherwise the
	 * object already held here is left in place.
	 */
	public static Dixon dixon = null;
	/**
	 * Averages over liver ROIs of slot 0 of the first echo of an R2*, T2* or FF map series; 0 when
	 * there is no such series or no liver ROI.
	 */
	public static double mapT2Liver = 0;
	public static double mapR2Liver = 0;
	public static double mapFFLiver = 0;
	protected static double[][] TE_GRE;
	protected static double[][][] signal_GRE;
	/**
	 * Study-level SIR results from pooled body GRE echoes: index 0 pairs liver with muscle ROIs,
	 * index 1 pairs spleen with muscle ROIs.
	 */
	public static SirMethods[] sirResults = new SirMethods[2];
	public static int[] liverIronSir = { -1, -1 };
	public static String[][] liverSirResults = { { "" } };
	public static String[][] spleenSirResults = { { "" } };
	/**
	 * Reset on every updatePanelResults to -1, empty method and validity 0; findOptimumT2 is the
	 * only shown writer of the liver pair.
	 */
	protected static double selectedLiverT2;
	protected static double selectedSpleenT2;
	protected static String selectedLiverT2Method;
	protected static String selectedSpleenT2Method;
	protected static int selectedLiverT2Validity;
	protected static int selectedSpleenT2Validity;
	/**
	 * optimalME is an index into ViewerControl.aJPanels, or -1 when no multi-echo series exists.
	 * selectedME is the combo-box index, where 0 asks for automatic choice and n picks the n-th
	 * multi-echo series in scan order.
	 */
	public static int optimalME = -1; // Origin from 0 if use
	public static int selectedME = 0; // Origin from 1 to be sequential
	/**
	 * Entry 0 is always the automatic choice; entries 1..nbME are the descriptions of the
	 * multi-echo series, so list positions match selectedME.
	 */
	public static String[] serieList = { "" };
	/**
	 * A set of tokens such as "MELiver" or "GRESpleen"; a details section is drawn expanded when
	 * this string contains its token.
	 */
	public static String showDetail = "";
	/**
	 * Copied once when the class is initialised, so later changes to PeltaNex.traceMode are not
	 * seen here.
	 */
	static int traceMode = PeltaNex.traceMode; // 0 none, 1 light, 2 debug
	/**
	 * Indexed by the performance level stored at slot 12 of a fit array, so levels must lie in
	 * 0..2 or the lookup throws.
	 */
	private static String[] perfColor = { "red", "orange", "#2EFE2E" }; // Performancecolor
																		// red/orange/green

	// First calculate the T2* results, then fills T2starResults of SinglePanel
	public static void getT2starResults(SinglePanel sp, int currentRoi) {
		// Delegates with onlyThisRoi = -1, so the choice is driven by currentRoi alone.
		getT2starResults(sp, currentRoi, -1);
	}

	/**
	 * onlyThisRoi wins over currentRoi; either picks the organ type from the first letter of that
	 * ROI's short name. currentRoi = -1 recomputes every organ type in turn and then the
	 * panel-level SIR ratios. Example: onlyThisRoi = 3 with currentRoi = 5 recomputes only ROI 3.
	 */
	public static void getT2starResults(SinglePanel sp, int currentRoi, int onlyThisRoi) {
		if (traceMode > 1)
			System.out.println(" getT2starResults ********************************************** when currentRoi =  "
					+ currentRoi);
		if (traceMode > 1)
			System.out.println(" Nb echoes= " + sp.TE.length);

		// Lists are gathered before any fit runs; the noise list is passed to every calculateRois
		// call, and the liver, spleen and muscle lists feed the SIR ratios below.
		int[] liverRois = findRois("L");
		int[] muscleRois = findRois("M");
		int[] spleenRois = findRois("S");
		int[] noiseRois = findRois("N");

		if (onlyThisRoi > -1) {
			calculateRois(onlyThisRoi, ViewerView.shortNameROI[onlyThisRoi].substring(0, 1), sp, noiseRois);

		} else if (currentRoi > -1) {
			calculateRois(currentRoi, ViewerView.shortNameROI[currentRoi].substring(0, 1), sp, noiseRois);

		} else if (currentRoi == -1) {
			// With currentRoi = -1, calculateRois never takes its early return, and each type
			// writes only its own ROI slots and its own organ slot.
			calculateRois(currentRoi, "L", sp, noiseRois);
			calculateRois(currentRoi, "M", sp, noiseRois);
			calculateRois(currentRoi, "S", sp, noiseRois);
			calculateRois(currentRoi, "P", sp, noiseRois); // Pancreas
			calculateRois(currentRoi, "H", sp, noiseRois); // Heart
			calculateRois(currentRoi, "F", sp, noiseRois); // Fat (proportion
															// water/Fat)
			calculateRois(currentRoi, "B", sp, noiseRois); // Bone marrow
			calculateRois(currentRoi, "T", sp, noiseRois); // Tube
			calculateRois(currentRoi, "C", sp, noiseRois); // Tissue

			// Panel SIR results are only rebuilt for the body coil; for other coils both entries
			// keep whatever they held before.
			if (sp.coil.equals("Body")) {

				// a ratio whose ROIs were cleared is dropped
				sp.sirResults[0] = liverRois.length > 0 && muscleRois.length > 0
						? new SirMethods(sp.TE, sp.signal, liverRois, muscleRois) : null;
				sp.sirResults[1] = spleenRois.length > 0 && muscleRois.length > 0
						? new SirMethods(sp.TE, sp.signal, spleenRois, muscleRois) : null;
			}
		}
	}

	/**
	 * Uses panel 0 both as the ROI source and as the panel whose stale per-ROI results are
	 * cleared.
	 */
	public static int[] findRois(String type) {
		return findRois(type, ViewerControl.aJPanels[0]);

	}

	/**
	 * Scans every ROI slot of panel 0 and keeps the indices whose name starts with type, in
	 * ascending order; sp is only used to null its per-ROI results for empty slots. Example: slots
	 * "L1", null, "M1", "L2" with type "L" give {0, 3} and clear sp.T2starRoiResults[1].
	 */
	public static int[] findRois(String type, SinglePanel sp) {
		// Sized for the worst case where every slot matches; the result is trimmed before return.
		int[] rois = new int[ViewerControl.getNbMaxROI()];
		int nb = 0;

		for (int i = 0; i < ViewerControl.getNbMaxROI(); i++) {
			if (ViewerControl.aJPanels[0].aRois[i] != null) {
				if (ViewerControl.aJPanels[0].aRois[i].getName().startsWith(type)) {
					rois[nb] = i;
					nb = nb + 1;

				}
			} else { // Reset old data
				if (sp != null)
					sp.T2starRoiResults[i] = null;
			}
		}

		// Returns an empty array when nothing matches, which callers test with length > 0.
		return Arrays.copyOfRange(rois, 0, nb);
	}

	/**
	 * Chooses the liver T2* from one fit set and writes the static selected fields. Complex is
	 * taken only when its ratio to the first available reference (truncation, then subtraction,
	 * then basic) rounds to 1, i.e. lies in [0.5, 1.5); otherwise nothing is written. Without
	 * complex, "in" is used above 5 % fat, then truncation, subtraction, and finally basic, which
	 * must then be present.
	 */
	public void findOptimumT2(T2stars t2) {

		// Take complex if complex = truncation, basic below < 5 ff
		// > 5 take TE longest
		if (t2.complex != null) { // Complex
			if (t2.truncation != null) { // Truncation
				// Example: complex 20 ms and truncation 25 ms give 0.8, which rounds to 1, so
				// complex is selected; complex 10 ms against 25 ms gives 0.4, rounds to 0, and the
				// previous selection stays.
				if (Math.round(t2.complex[0] / t2.truncation[0]) == 1) {
					selectedLiverT2 = t2.complex[0];
					selectedLiverT2Method = "complex";
				}
			} else if (t2.subtraction != null) { // Subtraction
				if (Math.round(t2.complex[0] / t2.subtraction[0]) == 1) {
					selectedLiverT2 = t2.complex[0];
					selectedLiverT2Method = "complex";
				}
			} else if (t2.basic != null) // Basic
				if (Math.round(t2.complex[0] / t2.basic[0]) == 1) {
					selectedLiverT2 = t2.complex[0];
					selectedLiverT2Method = "complex";
				}

		} else if (t2.ff[0] > 5 && t2.in != null) {
			// T2in / T2out
			selectedLiverT2 = t2.in[0];
			selectedLiverT2Method = "in";

		} else if (t2.truncation != null) {
			// Truncation
			selectedLiverT2 = t2.truncation[0];
			selectedLiverT2Method = "truncation";

		} else if (t2.subtraction != null) {
			// Subtraction
			selectedLiverT2 = t2.subtraction[0];
			selectedLiverT2Method = "subtraction";

		} else {
			// Basic method
			selectedLiverT2 = t2.basic[0];
			selectedLiverT2Method = "basic";
		}

	}

	// ******************************************************************************************************
	// Function getStats
	// INPUT: panel, slice, roi information
	// OUTPUT: double[] containing the rois mean, standard deviation and its own
	// position
	public static double[] getStatsRoi(int panel, int slice, int roi) {
		double[] data = { 0., 0., 0., 0., 0., 0. };
		ImageStatistics stats;

		if (ViewerControl.aJPanels[panel].aRois[roi] != null) {

			CircleRoi c = (CircleRoi) ViewerControl.aJPanels[panel].aRois[roi];
			// Maps the on-screen circle back to image pixels: subtract the margin, add the pan
			// shift, divide by zoom times magnification. Example: x 250, left margin 50, shift 0,
			// zoom 2, magnify 1 give x 100; a 40-pixel diameter becomes 20.
			CircleRoi newC = new CircleRoi((c.getX() - ViewerControl.aJPanels[panel].leftMargin
					+ ViewerControl.aJPanels[panel].deltaShiftX)
					/ (ViewerControl.aJPanels[panel].zoomFactor * ViewerControl.aJPanels[panel].magnifyFactor),
					(c.getY() - ViewerControl.aJPanels[panel].topMargin + ViewerControl.aJPanels[panel].deltaShiftY)
							/ (ViewerControl.aJPanels[panel].zoomFactor * ViewerControl.aJPanels[panel].magnifyFactor),
					c.getDiameter()
							/ (ViewerControl.aJPanels[panel].zoomFactor * ViewerControl.aJPanels[panel].magnifyFactor),
					c.getRank(), c.getCurrentFont(), c.getOrder());
			// Slices are taken from the image stack of the same panel index, and setting the ROI
			// restricts the statistics to the circle.
			ImageProcessor iPro = ViewerControl.aIStacks[panel].getProcessor(slice);
			iPro.setRoi(newC); // promote roi to Image Processor
			stats = iPro.getStatistics();
			// Mean is corrected for both intercept and factor, the standard deviation only for
			// factor, since an offset does not change spread.
			data[0] = signalCorrection(panel, stats.mean, "mean");
			data[1] = signalCorrection(panel, stats.stdDev, "sd");
			data[2] = stats.roiX;
			data[3] = stats.roiY;
			data[4] = stats.roiWidth;
			data[5] = stats.area;

			if (traceMode > 1)
				System.out.println("Panel " + panel + " - Slice " + slice + " - ROI " + roi + ": centerX=" + c.getX()
						+ ", centerY=" + c.getY() + ", diameter=" + c.getDiameter());

		}
		return data;
	}

	/**
	 * Rounds the raw value to two decimals, then rescales it with the panel's intercept and
	 * factor. Example: mean 1200, intercept 200, factor 2 gives 500.0; sd 50 with the same factor
	 * gives 25.0.
	 */
	private static double signalCorrection(int panel, double value, String type) {
		double signal = 0.;
		// The result keeps three decimals instead of two when the factor is above 1000, so very
		// small rescaled values are not rounded away.
		int decimal = 2;

		if (ViewerControl.aJPanels[panel].pixelFactor > 1000.)
			decimal = 3;
		// Example: a raw value of 32868 is above the threshold and becomes 100 before rescaling.
		if (value > 30000.)
			signal = PeltaNex.round(value - 32768., 2); // exclude mask code
															// for overlay ROI
		else
			signal = PeltaNex.round(value, 2);

		if (traceMode > 1)
			System.out.println("Panel " + panel + " - signal = " + signal + " - factor = "
					+ ViewerControl.aJPanels[panel].pixelFactor + ", intercept = "
					+ ViewerControl.aJPanels[panel].pixelIntercept);

		if (type.equalsIgnoreCase("sd")) // if type == 'sd': only adjust the
											// pixelFactor
			return PeltaNex.round(signal / ViewerControl.aJPanels[panel].pixelFactor, decimal);
		else {
			return PeltaNex.round(
					(signal - ViewerControl.aJPanels[panel].pixelIntercept) / ViewerControl.aJPanels[panel].pixelFactor,
					decimal);
		}

	}

	// ******************************************************************************************************

	public static void updatePanelResults() {
		// Rebuilds all study-level results in a fixed order: map averages and Dixon echo count,
		// Dixon pooling, choice of the multi-echo series, GRE pooling and SIR, reset of the
		// selected values, tab selection, summary, details and, when nextRoi is -1, exports. The
		// whole body is skipped when an update is already running.
		if (traceMode > 1)
			System.out.println("..UpdatePanelResults (start)" + " with alreadyUpdating = "
					+ PeltaNex.alreadyUpdating + " and nextRoi=" + ViewerControl.nextRoi);
		// The alreadyUpdating flag stops re-entrant updates, such as those from combo-box events
		// fired below. It is cleared on every exit, also when the update fails.
		if (!PeltaNex.alreadyUpdating) {
			PeltaNex.alreadyUpdating = true;
			try {

			// Snapshot of the series count used by all loops below.
			nbSeries = ViewerControl.nbSeries;
			// Zeroed first so that a study without a map series reports 0 rather than the previous
			// study's value.
			ResultControl.mapT2Liver = 0;
			ResultControl.mapR2Liver = 0;
			ResultControl.mapFFLiver = 0;
			int[] liverRois;
			int[] pancreasRois;
			int[] muscleRois;
			int[] spleenRois;

			// Initialize variables
			nbIPOP = 0;

			// Find available sequences
			for (int i = 0; i < nbSeries; i++) {
				// IP-OP
				if (ViewerControl.aJPanels[i].recoAs.contains("Dixon")) {
					// First pass only counts Dixon echoes so the pooled arrays can be sized.
					// Example: two Dixon series of 2 and 3 echoes give nbIPOP = 5. The branches
					// are exclusive, so a series counted as Dixon is never read as a map.
					nbIPOP = nbIPOP + ViewerControl.aJPanels[i].TE.length;
					// R2* map
				} else if (ViewerControl.aJPanels[i].recoAs.contains("R2* map")) {
					liverRois = findRois("L");
					ResultControl.mapR2Liver = 0;
					for (int j = 0; j < liverRois.length; j++)
						ResultControl.mapR2Liver += ViewerControl.aJPanels[i].signal[0][liverRois[j]][0];
					if (liverRois.length > 0)
						ResultControl.mapR2Liver = ResultControl.mapR2Liver / liverRois.length;
				} else if (ViewerControl.aJPanels[i].recoAs.contains("T2* map")) {
					liverRois = findRois("L");
					ResultControl.mapT2Liver = 0;
					for (int j = 0; j < liverRois.length; j++)
						ResultControl.mapT2Liver += ViewerControl.aJPanels[i].signal[0][liverRois[j]][0];
					if (liverRois.length > 0)
						ResultControl.mapT2Liver = ResultControl.mapT2Liver / liverRois.length;
				} else if (ViewerControl.aJPanels[i].recoAs.contains("FF map")) {
					liverRois = findRois("L");
					ResultControl.mapFFLiver = 0;
					for (int j = 0; j < liverRois.length; j++)
						ResultControl.mapFFLiver += ViewerControl.aJPanels[i].signal[0][liverRois[j]][0];
					if (liverRois.length > 0)
						ResultControl.mapFFLiver = ResultControl.mapFFLiver / liverRois.length;
					// Only the FF average is rounded (to three decimals); the R2* and T2* averages
					// keep full precision.
					ResultControl.mapFFLiver = Tools.round(mapFFLiver, 3);
				}
			}
			TE_IPOP = new double[nbIPOP][2];
			signal_IPOP = new double[nbIPOP][ViewerControl.getNbMaxROI()][6];

			// Select data
			nbIPOP = 0;
			for (int i = 0; i < nbSeries; i++) {
				if (ViewerControl.aJPanels[i].recoAs.contains("Dixon")) {
					for (int j = 0; j < ViewerControl.aJPanels[i].TE.length; j++) {
						TE_IPOP[nbIPOP] = ViewerControl.aJPanels[i].TE[j];
						signal_IPOP[nbIPOP] = ViewerControl.aJPanels[i].signal[j];
						nbIPOP++;
					}
				}
			}

			// Calculate if at least one sequence validated
			if (nbIPOP > 0) {
				// Dixon fat fractions are computed for liver and pancreas ROIs only; with no Dixon
				// echo the previous dixon object stays.
				liverRois = findRois("L");
				pancreasRois = findRois("P");
				dixon = new Dixon(TE_IPOP, signal_IPOP, liverRois, pancreasRois);
			}

			// Manage Multiple Echoes (use the ME with best quality)
			int[] optimalMEWeight = new int[nbSeries];
			// Automatic choice scores each multi-echo series: 3 when recoAs contains "SIR", 2 when
			// the flip angle text starts with "20", 1 when normalization contains "N", so 0..6.
			// The strict comparison keeps the first series with the highest score: a SIR-only
			// series (3) found before a "20" and "N" series (3) stays chosen. Non multi-echo
			// series get -1.
			int maxMEWeight = -1;
			optimalME = -1;

			// Initialize variables
			nbGRE = 0;
			// One slot per series plus the automatic entry, which is enough even if every series
			// is multi-echo.
			String[] serieListTemp = new String[nbSeries + 1];
			serieListTemp[0] = "Optimal selection";
			nbME = 0;

			// Find available sequences
			for (int i = 0; i < nbSeries; i++) {
				// SIR
				if (ViewerControl.aJPanels[i].recoAs.contains("Body GRE")) {
					// GRE echoes are counted for pooling. The GRE detail tokens are only set while
					// no multi-echo series has set its own, and any later multi-echo series
					// overwrites them, so multi-echo details win whatever the scan order.
					nbGRE = nbGRE + ViewerControl.aJPanels[i].TE.length;
					if (!showDetail.startsWith("ME")) {
						showDetail = "GRELiver/GRESpleen/";
						ResultView.showDetail = showDetail;
					}
				}
				if (ViewerControl.aJPanels[i].recoAs.contains("ME")) {

					// selectedME 0 scores every multi-echo series; any other value picks one by
					// position and ignores the scores.
					if (selectedME == 0) {
						// Determine optimal value
						optimalMEWeight[i] = 0;
						if (ViewerControl.aJPanels[i].recoAs.contains("SIR"))
							optimalMEWeight[i] = optimalMEWeight[i] + 3;
						if (ViewerControl.aJPanels[i].fa.startsWith("20"))
							optimalMEWeight[i] = optimalMEWeight[i] + 2;
						if (ViewerControl.aJPanels[i].normalization.contains("N"))
							optimalMEWeight[i] = optimalMEWeight[i] + 1;

						// T2start max
						if (maxMEWeight < optimalMEWeight[i]) {
							maxMEWeight = optimalMEWeight[i];
							optimalME = i;
							if (traceMode > 1)
								System.out.println("Optimal ME sequence determined automatically");
						}

					} else {
						// nbME still counts only the multi-echo series seen before this one, so
						// selectedME = 2 picks the second one in scan order; a value past the
						// count leaves optimalME at -1.
						if (nbME == selectedME - 1) {
							optimalME = i;
							if (traceMode > 1)
								System.out.println("Optimal ME sequence determined manually");
						}
					}
					showDetail = "MELiver/MESpleen/";
					ResultView.showDetail = showDetail;
					nbME++;
					serieListTemp[nbME] = ViewerControl.aJPanels[i].description;
				} else
					optimalMEWeight[i] = -1;
			}

			// Trims the list to the automatic entry plus nbME descriptions and installs it, then
			// restores the current choice in the combo box.
			serieList = new String[nbME + 1];
			System.arraycopy(serieListTemp, 0, serieList, 0, nbME + 1);
			ResultView.serieListModel = new DefaultComboBoxModel<String>(serieList);
			ResultView.serieSelect.setModel(ResultView.serieListModel);
			ResultView.serieSelect.setSelectedIndex(selectedME);

			// Move values in an array usable for SIR calculation
			TE_GRE = new double[nbGRE][2];
			signal_GRE = new double[nbGRE][ViewerControl.getNbMaxROI()][6];

			// Select data
			nbGRE = 0;
			for (int i = 0; i < nbSeries; i++) {
				if (ViewerControl.aJPanels[i].recoAs.contains("Body GRE")) {
					for (int j = 0; j < ViewerControl.aJPanels[i].TE.length; j++) {
						TE_GRE[nbGRE] = ViewerControl.aJPanels[i].TE[j];
						signal_GRE[nbGRE] = ViewerControl.aJPanels[i].signal[j];
						nbGRE++;
					}
				}
			}

			// Calculate if at least one sequence validated
			if (nbGRE > 0) {
				// Both SIR objects are rebuilt whenever GRE echoes exist, even with empty liver,
				// spleen or muscle lists; with no GRE echo the previous objects remain.
				liverRois = findRois("L");
				muscleRois = findRois("M");
				spleenRois = findRois("S");

				sirResults[0] = new SirMethods(TE_GRE, signal_GRE, liverRois, muscleRois);
				sirResults[1] = new SirMethods(TE_GRE, signal_GRE, spleenRois, muscleRois);
			}

			// Initialize values for final calculations
			selectedLiverT2 = -1.;
			selectedSpleenT2 = -1.;
			selectedLiverT2Method = "";
			selectedSpleenT2Method = "";
			selectedLiverT2Validity = 0; // Risky
			selectedSpleenT2Validity = 0; // Risky

			if (traceMode > 1)
				System.out.println("optimalME=" + optimalME);

			// Switching tabs and exporting happen only when ViewerControl.nextRoi is -1. A chosen
			// multi-echo series opens tab 2, otherwise more than two GRE echoes open tab 3; a
			// pending gotoIndex overrides either choice once and is then cleared.
			if (ViewerControl.nextRoi == -1) {
				// Display the Results in the Result TabbedPanel (T2* or SIR)
				if (optimalME > -1) {

					if (traceMode > 1)
						System.out.println("OptimaME =" + optimalME);
					showDetail = "MELiver/MESpleen/";
					// Data of the Optimal Selected Serie
					ViewerControl.aJPanels[optimalME].currentCurve = new Curve(ViewerControl.aJPanels[optimalME].description,
						      ViewerControl.aJPanels[optimalME].TE, ViewerControl.aJPanels[optimalME].signal, ViewerControl.aJPanels[optimalME].T2starResults);
					ResultView.setCurve(ViewerControl.aJPanels[optimalME].currentCurve.getCurve(optimalME));
					if (PeltaNex.gotoIndex < 0)
						PeltaNex.tabbedPane.setSelectedIndex(2);
					else {
						PeltaNex.tabbedPane.setSelectedIndex(PeltaNex.gotoIndex);// Come
																					// back
																					// on
																					// last
																					// tab
						PeltaNex.gotoIndex = -1;
					}
				} else if (nbGRE > 2) {
					if (PeltaNex.gotoIndex < 0)
						PeltaNex.tabbedPane.setSelectedIndex(3);
					else {
						PeltaNex.tabbedPane.setSelectedIndex(PeltaNex.gotoIndex);
						PeltaNex.gotoIndex = -1;
					}

				}
			}

			// The summary must run before the details: it sets licMicroMol, which getFFDetails
			// uses to colour its fat-fraction bullets.
			ResultControl.updateSummaryPanel();
			ResultControl.updateDetailsPanel();

			// *********************************************************************************************
			if (ViewerControl.nextRoi == -1) {
				// Named study data is written only when anonymous saving is off; the anonymous
				// copy is written when either the internet or the anonymous option is on.
				if (PeltaNex.saveAnonymData == 0)
					JsonData.writeData(ViewerControl.currentStudy);

				if (PeltaNex.saveInternetData == 1 | PeltaNex.saveAnonymData == 1)
					JsonData.writeAnonymData(ViewerControl.currentStudy);
				// Send json
				if (PeltaNex.saveInternetData == 1) {
					Internet txtInt = new Internet();
					txtInt.sendJson(ViewerControl.currentStudy.get("studyUID"));
				}

				// Save as CSV file
				if (PeltaNex.saveCsvFile == 1) {

					if (traceMode > 1)
						System.out.println("PeltaNex.saveCsvFile" + PeltaNex.saveCsvFile);
					// The per-patient CSV is written on every update, while the study is added to
					// the all-studies CSV only while ViewerControl.csvSaved is false.
					ExportData.exportCSV("Patient");
					// the study is added once to the results of all studies
					if (!ViewerControl.csvSaved)
						ExportData.exportCSV();
				}

				if (PeltaNex.exportViewer == 1 | PeltaNex.saveViewerFile == 1) {

					// Viewer and result captures follow separate options, so either can be
					// produced alone.
					ViewerControl.takePicture();
				}
				if (PeltaNex.exportResult == 1 | PeltaNex.saveResultFile == 1)
					takePicture();
			}
			} finally {
			// Runs even when any step above throws, so later updates are not blocked.
			PeltaNex.alreadyUpdating = false;
			}
		}
		if (traceMode > 1)
			System.out.println("... UpdatePanelResults (end)");
	}

	public static void updateSummaryPanel() {
		// Delegates with anonym = false, so the patient name and study date are shown.
		updateSummaryPanel(false);
	}

	/**
	 * Builds the HTML summary and stores each shown value in the public static fields. When a
	 * multi-echo series is chosen, organ fit slots 0, 2, 3 and 4 (liver, spleen, pancreas, heart)
	 * of that panel are used, with the panel SIR results for liver and spleen; otherwise only
	 * study-level SIR and Dixon results are shown. getIC calls made here can open dialogs and
	 * change selection modes.
	 */
	public static void updateSummaryPanel(boolean anonym) {

		// Create and display the Summary
		if (traceMode > 1)
			System.out.println("updateSummaryPanel (start)");
		String hexColor;

		// With anonym set, the "Patient:" and "Study date:" labels are still written but their
		// values are left out.
		String text = "<html><p>Patient: ";

		// Identification patient
		if (!anonym)
			text = text + ViewerControl.currentPatientName + " " + ViewerControl.currentPatientFirstName;
		text = text + "<br />Study date: ";
		if (!anonym)
			text = text + ViewerControl.currentStudyDateShort;
		text = text + "<br />";

		// Initialize variables
		licMethod = "";
		licAlgorithm = "";
		licMicroMol = -1;
		sicMethod = "";
		sicAlgorithm = "";
		sicMicroMol = -1;
		picMethod = "";
		picAlgorithm = "";
		picMicroMol = -1;
		hicMethod = "";
		hicAlgorithm = "";
		hicMicroMol = -1;
		ficMethod = "";
		ficAlgorithm = "";
		ficMicroMol = -1;
		ffMethod = "";
		ffT2Fitting = "";
		ff = -1;
		pffMethod = "";
		pffT2Fitting = "";
		pff = -1;
		String[] thisIC;
		String[] thisFF;
		int organ = -1;

		hexColor = "";

		if (traceMode > 1)
			System.out.println("optimalME=" + optimalME);
		if (optimalME > -1) {
			organ = new String(PeltaNex.organs).indexOf("L");
			// The liver line appears when either a T2* fit or a panel SIR result exists.
			if (ViewerControl.aJPanels[optimalME].T2starResults[0] != null
					|| ViewerControl.aJPanels[optimalME].sirResults[0] != null) {
				thisIC = getIC(ViewerControl.aJPanels[optimalME].T2starResults[0],
						ViewerControl.aJPanels[optimalME].sirResults[0], true);

				hexColor = '#' + Integer.toHexString(ViewerView.liverColor.getRGB()).substring(2);
				// An empty method means getIC accepted neither a T2* nor a SIR value.
				if (thisIC[0].equals(""))
					text = text + "<p style='font-size:14p;color:" + hexColor + "'>LIC not evaluated" + "<br />";
				else {
					licMethod = thisIC[0];
					licAlgorithm = thisIC[1];
					// result[2] always holds String.valueOf of an int, so parseInt gets a
					// well-formed number.
					licMicroMol = Integer.parseInt(thisIC[2]);
					String licLabel = licMethod;
					if (licMethod.contentEquals("SIR"))
						licLabel = licLabel + " " + licAlgorithm;
					text = text + "<p style='font-size:14p;color:" + hexColor + "'>LIC (" + licLabel + ") = "
							+ getICText(licMicroMol) + "<br />";
				}

				// Fat fraction comes only from the T2* fit, so a liver with SIR results alone
				// reports "FF not evaluated".
				thisFF = ViewerControl.aJPanels[optimalME].T2starResults[0] == null ? new String[] { "", "" }
						: getFF(ViewerControl.aJPanels[optimalME].T2starResults[0]);
				if (thisFF[0].equals(""))
					text = text + "<p style='font-size:14p;color:" + hexColor + "'>FF not evaluated" + "<br />";
				else {
					ffMethod = thisFF[0];
					ff = Integer.parseInt(thisFF[1]);

					if (ffMethod.equals("")) {
						ff = 0;
						text = text + "Liver FF not estimated ";
					} else {
						// Unfeasible
						if (licMicroMol > 150)
							text = text + "Liver FF: too much iron to obtain a value";
						else
							text = text + "Liver FF (" + ffMethod + ") = " + ff + " %";
					}
					text = text + "<br />";
				}
			}

			// Spleen pairs fit slot 2 with panel SIR index 1; the label shows the SIR algorithm
			// when SIR was chosen, otherwise a fixed T2* label.
			if (ViewerControl.aJPanels[optimalME].T2starResults[2] != null
					|| ViewerControl.aJPanels[optimalME].sirResults[1] != null) {
				thisIC = getIC(ViewerControl.aJPanels[optimalME].T2starResults[2],
						ViewerControl.aJPanels[optimalME].sirResults[1], false);
				sicMethod = thisIC[0];
				sicAlgorithm = thisIC[1];
				sicMicroMol = Integer.parseInt(thisIC[2]);

				hexColor = '#' + Integer.toHexString(ViewerView.spleenColor.getRGB()).substring(2);
				String sicLabel = "";
				if (sicMethod.contentEquals("SIR"))
					sicLabel = sicLabel + "(" + sicMethod + " " + sicAlgorithm + ")";
				else
					sicLabel = sicLabel + " (T2* basic)";

				text = text + "<p style='font-size:14p;color:" + hexColor + "'>SIC " + sicLabel + " = "
						+ getICText(sicMicroMol) + "<br />";
			}

			if (ViewerControl.aJPanels[optimalME].T2starResults[3] != null) {
				// Passing no SIR and liver = false makes getIC use the basic fit whenever it
				// exists, whatever T2FittingMode says.
				thisIC = getIC(ViewerControl.aJPanels[optimalME].T2starResults[3], null, false);
				picMethod = thisIC[0];
				picAlgorithm = thisIC[1];
				picMicroMol = Integer.parseInt(thisIC[2]);

				hexColor = '#' + Integer.toHexString(ViewerView.pancreasColor.getRGB()).substring(2);
				String picLabel = picMethod;

				text = text + "<p style='font-size:14p;color:" + hexColor + "'>PIC " + picLabel + " = "
						+ getICText(picMicroMol) + "<br />";

				thisFF = getFF(ViewerControl.aJPanels[optimalME].T2starResults[3]);
				pffMethod = thisFF[0];
				pff = Integer.parseInt(thisFF[1]);

				text = text + "<p style='font-size:14p;color:" + hexColor + "'>FF (" + pffMethod + ") = " + pff + "%"
						+ "<br />";
			}

			if (ViewerControl.aJPanels[optimalME].T2starResults[4] != null) {
				thisIC = getIC(ViewerControl.aJPanels[optimalME].T2starResults[4], null, false);
				hicMethod = thisIC[0];
				hicAlgorithm = thisIC[1];
				hicMicroMol = Integer.parseInt(thisIC[2]);
				heartT2star = Double.parseDouble(thisIC[3]);

				hexColor = '#' + Integer.toHexString(ViewerView.heartColor.getRGB()).substring(2);
				String hicLabel = hicMethod;
				if (hicMethod.contentEquals("SIR"))
					hicLabel = hicLabel + " " + hicAlgorithm;

				text = text + "<p style='font-size:14p;color:" + hexColor + "'>HIC " + hicLabel + " = "
						+ getICText(hicMicroMol) + "<br />";
			}
		} else {
			if (traceMode > 1)
				System.out.println("Searching SIR results");

			// Without a multi-echo series, only the study-level SIR results from pooled GRE echoes
			// are available for iron.
			if (sirResults[0] != null) {
				thisIC = getIC(null, sirResults[0], false);
				licMethod = thisIC[0];
				licAlgorithm = thisIC[1];
				licMicroMol = Integer.parseInt(thisIC[2]);

				if (traceMode > 1)
					System.out.println("Liver SIR results: " + licMethod + ", " + licAlgorithm + ", " + licMicroMol
							+ " ");
				hexColor = '#' + Integer.toHexString(ViewerView.liverColor.getRGB()).substring(2);
				String licLabel = licMethod;
				if (licMethod.contentEquals("SIR"))
					licLabel = licLabel + " " + licAlgorithm;
				text = text + "<p style='font-size:14p;color:" + hexColor + "'>LIC (" + licLabel + ") = "
						+ getICText(licMicroMol) + "<br />";
			} else {
				if (traceMode > 1)
					System.out.println("No liver SIR results");
			}
			if (sirResults[1] != null) {
				thisIC = getIC(null, sirResults[1], false);
				sicMethod = thisIC[0];
				sicAlgorithm = thisIC[1];
				sicMicroMol = Integer.parseInt(thisIC[2]);

				hexColor = '#' + Integer.toHexString(ViewerView.spleenColor.getRGB()).substring(2);
				String sicLabel = sicMethod;
				if (sicMethod.contentEquals("SIR"))
					sicLabel = sicLabel + " " + sicAlgorithm;
				text = text + "<p style='font-size:14p;color:" + hexColor + "'>SIC " + sicLabel + " = "
						+ getICText(sicMicroMol) + "<br />";
			}

			if (dixon != null) {
				hexColor = '#' + Integer.toHexString(ViewerView.liverColor.getRGB()).substring(2);
				// The 2-point value is shown when positive, else the 3-point value when positive;
				// if neither is positive no liver line is added.
				if (dixon.values[0][0] > 0)
					text = text + "<p style='font-size:14p;color:" + hexColor + "'>Liver FF (Dixon 2pts) = "
							+ dixon.values[0][0] + "<br />";
				else if (dixon.values[0][1] > 0)
					text = text + "<p style='font-size:14p;color:" + hexColor + "'>Liver FF (Dixon 3pts) = "
							+ dixon.values[0][1] + "<br />";

				hexColor = '#' + Integer.toHexString(ViewerView.pancreasColor.getRGB()).substring(2);
				if (dixon.values[1][0] > 0)
					text = text + "<p style='font-size:14p;color:" + hexColor + "'>Pancreas FF (Dixon 2pts) = "
							+ dixon.values[1][0] + "<br />";
				else if (dixon.values[1][1] > 0)
					text = text + "<p style='font-size:14p;color:" + hexColor + "'>Pancreas FF (Dixon 32pts) = "
							+ dixon.values[1][1] + "<br />";

			}

		}
		// The HTML is closed once, after all organ paragraphs have been appended.
		text = text + "</p></html>";
		// Display text
		ResultView.setSummaryLabel(text);
		if (traceMode > 1)
			System.out.println("... updateSummaryPanel (end)");
	}

	/**
	 * Returns {method label, algorithm label, micromol as text, T2* as text}. First it may drop
	 * selectMode 2 when no SIR value exists; then, with selectMode below 2, it takes the T2* fit
	 * named by T2FittingMode; finally a usable SIR value may replace that result. Dialogs and mode
	 * changes only happen when ViewerControl.nextRoi is -1.
	 */
	private static String[] getIC(T2stars t2starResults, SirMethods sirResults, boolean liver) {
		if (traceMode > 1)
			System.out.println("getIC (start)");
		String[] result = { "", "", "", "" }; // iron method, algorithm, micromol,
										// t2*
		int performanceLevel = -1; // not evaluated (red)
		int microMol = 0;
		// A SIR object counts as usable only when at least one of its two values is above the -999
		// sentinel.
		boolean sirResultsOK = (sirResults != null);
		if (sirResultsOK)
			sirResultsOK = ((sirResults.gandon > -999) | (sirResults.alustiza > -999));

		if (ViewerControl.nextRoi == -1 && t2starResults != null)
			// If no SIR result, T2* method is automatically selected (organs with SIR results: liver and spleen)
			if (!sirResultsOK && PeltaNex.selectMode == 2 && (liver || sirResults != null)) {
				PeltaNex.selectMode = 0;
				ResultView.selectModeSelect.setSelectedIndex(0);
				ReportView.selectModeSelect.setSelectedIndex(0);
				JOptionPane.showMessageDialog(null,
						"Only T2* results are obtained. Method choice has been changed to accept T2* method.",
						"Warning", JOptionPane.WARNING_MESSAGE);
			}

		// **************************************************************************

		// If t2starResults method is requested (use it)
		if (t2starResults != null && PeltaNex.selectMode < 2) {
			// Above field 2 the algorithm label comes from the 3T conversion list, otherwise from
			// the standard list.
			if (ViewerControl.currentMRField > 2)
				result[1] = PeltaNex.t23TConversionList[PeltaNex.licT2Mode];
			else
				result[1] = PeltaNex.t2ConversionList[PeltaNex.licT2Mode];

			result[0] = "T2* (" + PeltaNex.T2FittingList[PeltaNex.T2FittingMode] + ")";

			// Calculate only T2start optimal result method
			if (PeltaNex.T2FittingMode == 0 && t2starResults.optimal != null && liver) {
				// Use the stored optimal value
				performanceLevel = (int) t2starResults.optimal[12];
				microMol = getICFromT2(PeltaNex.licT2Mode, t2starResults.optimal[0]);
				// For the optimal fit, slot 11 gives the index of the fitting method that produced
				// it, used to name it.
				result[0] = "T2* " + PeltaNex.T2FittingList[(int) t2starResults.optimal[11]];
				result[3] = String.valueOf(t2starResults.optimal[0]);

			} else if ((PeltaNex.T2FittingMode == 1 || !liver) && t2starResults.basic != null) {
				performanceLevel = (int) t2starResults.basic[12];
				microMol = getICFromT2(PeltaNex.licT2Mode, t2starResults.basic[0]);
				result[3] = String.valueOf(t2starResults.basic[0]);

			} else if (PeltaNex.T2FittingMode == 2 && t2starResults.offset != null) {
				performanceLevel = (int) t2starResults.offset[12];
				microMol = getICFromT2(PeltaNex.licT2Mode, t2starResults.offset[0]);
				result[3] = String.valueOf(t2starResults.offset[0]);

			} else if (PeltaNex.T2FittingMode == 3 && t2starResults.in != null) {
				performanceLevel = (int) t2starResults.in[12];
				microMol = getICFromT2(PeltaNex.licT2Mode, t2starResults.in[0]);
				result[3] = String.valueOf(t2starResults.in[0]);

			} else if (PeltaNex.T2FittingMode == 4 && t2starResults.out != null) {
				performanceLevel = (int) t2starResults.out[12];
				microMol = getICFromT2(PeltaNex.licT2Mode, t2starResults.out[0]);
				result[3] = String.valueOf(t2starResults.out[0]);

			} else if (PeltaNex.T2FittingMode == 5 && t2starResults.subtraction != null) {
				performanceLevel = (int) t2starResults.subtraction[12];
				microMol = getICFromT2(PeltaNex.licT2Mode, t2starResults.subtraction[0]);
				result[3] = String.valueOf(t2starResults.subtraction[0]);

			} else if (PeltaNex.T2FittingMode == 6 && t2starResults.truncation != null) {
				performanceLevel = (int) t2starResults.truncation[12];
				microMol = getICFromT2(PeltaNex.licT2Mode, t2starResults.truncation[0]);
				result[3] = String.valueOf(t2starResults.truncation[0]);

			} else if (PeltaNex.T2FittingMode == 7 && t2starResults.complex != null) {
				performanceLevel = (int) t2starResults.complex[12];
				microMol = getICFromT2(PeltaNex.licT2Mode, t2starResults.complex[0]);
				result[3] = String.valueOf(t2starResults.complex[0]);
			}
		}

		// **************************************************************************

		boolean changeMode, changeOptimal;
		// If SIR results request (Replace T2* results by SIR results)
		if (sirResultsOK) {
			// The review below applies only to the liver, only when SIR values exist, with
			// selectMode 1 and nextRoi -1.
			if (ViewerControl.nextRoi == -1 & liver & PeltaNex.selectMode == 1) {

				changeMode = false;
				changeOptimal = false;

				// Carefull T2* result could be missing to do the test
				if (t2starResults != null && performanceLevel < 1 && (int) t2starResults.optimal[12] == 0) {
					JOptionPane.showMessageDialog(null,
							"T2* methods are not good enough and mode choice has been changed to accept also SIR method.",
							"Warning", JOptionPane.WARNING_MESSAGE);
					changeMode = true;

				} else if (t2starResults != null && performanceLevel < 1) {
					JOptionPane.showMessageDialog(null,
							"Selected T2* method is not good enough and mode choice has been changed to accept also SIR method. You can also adapt the T2* calculation method.",
							"Warning", JOptionPane.WARNING_MESSAGE);
					changeMode = true;

				} else if (performanceLevel == 1 && (int) t2starResults.optimal[12] == 1) {
					JOptionPane.showMessageDialog(null,
							"T2* methods have a low level of performance and mode choice has been changed to accept also SIR method.",
							"Warning", JOptionPane.WARNING_MESSAGE);
					changeMode = true;

				} else
				// Selected method good enough, but is it the best possible?
				if (performanceLevel == 1 && (int) t2starResults.optimal[12] > 1) {
					JOptionPane.showMessageDialog(null,
							"Selected T2* method does not seem to be the best and T2* optimal method has been selected instead",
							"Warning", JOptionPane.WARNING_MESSAGE);
					changeOptimal = true;

				} else if (t2starResults == null) {
					JOptionPane.showMessageDialog(null,
							"No T2* result and mode choice has been changed to accept also SIR method.", "Warning",
							JOptionPane.WARNING_MESSAGE);
					changeMode = true;
				}

				// New settings apply from the next refresh; the values already stored in result
				// are not recomputed with them.
				if (changeMode) {
					PeltaNex.selectMode = 0;
					ResultView.selectModeSelect.setSelectedIndex(0);
					ReportView.selectModeSelect.setSelectedIndex(0);
				}
				if (changeOptimal) {
					PeltaNex.T2FittingMode = 0;
					ResultView.T2FittingSelect.setSelectedIndex(0);
					ReportView.T2FittingSelect.setSelectedIndex(0);
				}
			}

			// The alustiza value is considered only with licSIRMode 0 below field 2; in that case
			// the gandon branch is not reached even if alustiza is rejected.
			if (PeltaNex.licSIRMode == 0 & ViewerControl.currentMRField < 2) {
				// SIR replaces T2* when T2* performance is low or the iron
				// value is high
				if ((performanceLevel < 2 || sirResults.alustiza > 450 / ViewerControl.currentMRField
						|| performanceLevel < 0) && sirResults.alustiza > -999) {
					// Use Alustiza

					result[0] = "SIR";
					result[1] = "Alustiza";
					microMol = sirResults.alustiza;
				}

			} else
			// PeltaNex.licSIRMode == 1 or 3T: do not use Alustiza
			if ((performanceLevel < 2 || sirResults.gandon > 450 / ViewerControl.currentMRField || performanceLevel < 0)
					&& sirResults.gandon > -999) {
				// Use Gandon
				PeltaNex.licSIRMode = 1;
				ResultView.licSIRModeSelect.setSelectedItem(PeltaNex.SIRConversionList[PeltaNex.licSIRMode]);
				ReportView.licSIRModeSelect.setSelectedItem(PeltaNex.SIRConversionList[PeltaNex.licSIRMode]);
				result[0] = "SIR";
				result[1] = "Gandon";
				microMol = sirResults.gandon;
			}
		}
		// microMol is 0 when neither T2* nor SIR supplied a value.
		result[2] = String.valueOf(microMol);
		if (traceMode > 1)
			System.out.println("... getIC (end)");
		return result;
	}

	/**
	 * Returns {label, whole-percent fat fraction}. Subtraction slot 8 is taken first when
	 * non-negative. Otherwise complex slots 8, 7, 6 and 5 are tried in that order, each accepted
	 * when non-negative (slot 5: positive) or clamped to 0 within a small negative tolerance.
	 * Example: complex[8] = -3 gives "complex", 0; complex[8] = -7 with complex[7] = 12.4 gives "2
	 * pts T2*", 12.
	 */
	private static String[] getFF(T2stars t2starResults) {
		if (traceMode > 1)
			System.out.println("getFF (start)");
		// Fat fraction: first >= 0 % if exist, ignore methods with negative
		// value except if > -5% (> -10% for 2 pts)
		String[] result = { "", "" };
		int fp = -999; // default value impossible value
		// A negative subtraction value is not clamped; the method falls through to the complex
		// values.
		if (t2starResults.subtraction != null) {
			// Subtraction is only proposed if acceptable (>= 0 %)
			if (t2starResults.subtraction[8] >= 0) {
				result[0] = "2 pts T2* (sub)";
				fp = (int) Math.round(t2starResults.subtraction[8]);
			}
		}
		if (fp == -999 && t2starResults.complex != null) {

			// PDFF from complex approximation
			if (t2starResults.complex[8] >= 0) {
				result[0] = "complex";
				fp = (int) Math.round(t2starResults.complex[8]);
			} else if (t2starResults.complex[8] < 0 && t2starResults.complex[8] > -5) {
				// Limit error = 5%
				result[0] = "complex";
				fp = 0;
			} else if (t2starResults.complex[7] >= 0) { // 2pT2*
				result[0] = "2 pts T2*";
				fp = (int) Math.round(t2starResults.complex[7]);
			} else if (t2starResults.complex[7] < 0 && t2starResults.complex[7] > -5) {
				result[0] = "2 pts T2*";
				fp = 0;
			} else if (t2starResults.complex[6] >= 0) {
				result[0] = "3 pts*";
				fp = (int) Math.round(t2starResults.complex[6]);
			} else if (t2starResults.complex[6] < 0 && t2starResults.complex[6] > -5) {
				// Limit error = 5%
				result[0] = "3 pts";
				fp = 0;
			} else if (t2starResults.complex[5] > 0) { // 2pDixon
				result[0] = "2 pts";
				fp = (int) Math.round(t2starResults.complex[5]);
			} else if (t2starResults.complex[5] < 0 && t2starResults.complex[5] > -10) {
				result[0] = "2 pts";
				fp = 0;
			} else if (t2starResults.complex[5] < -900) {
				result[0] = "";
				fp = 0;
			}
		}
		// Reached when no fit gave an accepted value, e.g. complex[5] exactly 0 with all other
		// slots outside their tolerances; the organ then reads as not evaluated.
		if (fp == -999) {
			// Unable to calculate PDFF
			fp = 0;
			result[0] = "";
		}
		result[1] = String.valueOf(fp);

		if (traceMode > 1)
			System.out.println("... geFF (end)");
		return result;

	}

	private String getSIR(SirMethods sirResults) {
		String text = "";
		if (sirResults.gandon == -999 && sirResults.alustiza == -999) {
			text = text + " &nbsp; &rarr; No SIR results<br />";

		} else {
			if (sirResults.gandon > -1) {
				text = text + " &nbsp;  &nbsp; <span style='color:#7CFC00'>&bull;</span> Gandon = "
						+ getICText(sirResults.gandon) + "<br />";
			} else if (sirResults.gandon > -999)
				text = text + " &nbsp;  &nbsp; <span style='color:red'>&bull;</span> Gandon = "
						+ getICText(sirResults.gandon) + "<br />";
			else if (sirResults.gandon == -999)
				text = text + " &nbsp;  &nbsp; <span style='color:red'>&bull;</span> Gandon = no result"
						+ getICText(sirResults.gandon) + "<br />";

			if (sirResults.alustiza > -1)
				text = text + " &nbsp;  &nbsp; <span style='color:#7CFC00'>&bull;</span> Alustiza = "
						+ getICText(sirResults.alustiza) + "<br />";
			else if (sirResults.alustiza > -999)
				text = text + " &nbsp;  &nbsp; <span style='color:red'>&bull;</span> Alustiza = "
						+ getICText(sirResults.alustiza) + "<br />";
			else if (sirResults.alustiza == -999)
				text = text + " &nbsp;  &nbsp; <span style='color:red'>&bull;</span> Alustiza = no result"
						+ getICText(sirResults.gandon) + "<br />";
		}
		return text;
	}

	/**
	 * Lists each fit present with its T2* value and a bullet coloured by its slot-12 level, then
	 * the iron values derived from the optimal fit. basic is read without a null check, so it must
	 * be present. The "No T2* results" test looks only at basic, offset, subtraction and
	 * truncation.
	 */
	private static String getT2Details(T2stars t2starResults) {
		String text = "";
		if (t2starResults.basic[0] <= 0 && (t2starResults.offset == null || t2starResults.offset[0] <= 0)
				&& (t2starResults.subtraction == null || t2starResults.subtraction[0] <= 0)
				&& (t2starResults.truncation == null || t2starResults.truncation[0] <= 0)) {
			text = text + " &nbsp; &rarr; No T2* results<br />";

		} else {

			text = text + " &nbsp; &rarr; T2*<br />";
			if (t2starResults.basic != null)
				text = text + " &nbsp;  &nbsp; <span style='color:" + perfColor[(int) t2starResults.basic[12]]
						+ "'>&bull;</span> basic = " + t2starResults.basic[0] + " msec<br />";
			if (t2starResults.offset != null)
				text = text + " &nbsp;  &nbsp; <span style='color:" + perfColor[(int) t2starResults.offset[12]]
						+ "'>&bull;</span> T2* offset = " + t2starResults.offset[0] + " msec<br />";
			if (t2starResults.in != null)
				text = text + " &nbsp;  &nbsp; <span style='color:" + perfColor[(int) t2starResults.in[12]]
						+ "'>&bull;</span> in = " + t2starResults.in[0] + " msec<br />";
			if (t2starResults.out != null)
				text = text + " &nbsp;  &nbsp; <span style='color:" + perfColor[(int) t2starResults.out[12]]
						+ "'>&bull;</span> out = " + t2starResults.out[0] + " msec<br />";
			if (t2starResults.subtraction != null)
				text = text + " &nbsp;  &nbsp; <span style='color:" + perfColor[(int) t2starResults.subtraction[12]]
						+ "'>&bull;</span> subtraction = " + t2starResults.subtraction[0] + " msec<br />";
			if (t2starResults.truncation != null)
				text = text + " &nbsp;  &nbsp; <span style='color:" + perfColor[(int) t2starResults.truncation[12]]
						+ "'>&bull;</span> truncation = " + t2starResults.truncation[0] + " msec<br />";
			if (t2starResults.complex != null)
				text = text + " &nbsp;  &nbsp; <span style='color:" + perfColor[(int) t2starResults.complex[12]]
						+ "'>&bull;</span> complex = " + t2starResults.complex[0] + " msec<br />";

			text = text + " &nbsp; &rarr; Iron (LIC) using T2*<br />";
			if (t2starResults.optimal != null) {
				// Above field 2 only conversion method 0 is listed; otherwise methods 0, 1 and 2
				// are each listed, all from the optimal T2*.
				if (ViewerControl.currentMRField > 2)
					text = text + " &nbsp;  &nbsp; <span style='color:" + perfColor[(int) t2starResults.optimal[12]]
							+ "'>&bull;</span> Gandon = " + getICText(getICFromT2(0, t2starResults.optimal[0]))
							+ "<br />";
				else {
					text = text + " &nbsp;  &nbsp; <span style='color:" + ((t2starResults.optimal[12] == 0) ? "red"
							: "orange") + "'>&bull;</span> Garbowski = "
							+ getICText(getICFromT2(0, t2starResults.optimal[0])) + "<br />";
					text = text + " &nbsp;  &nbsp; <span style='color:+perfColor[(int)t2starResults.optimal[12]]+'>&bull;</span> Henninger = "
							+ getICText(getICFromT2(1, t2starResults.optimal[0])) + "<br />";
					text = text + " &nbsp;  &nbsp; <span style='color:"
							+ ((t2starResults.optimal[12] == 0) ? "red" : "orange") + "'>&bull;</span> Wood = "
							+ getICText(getICFromT2(2, t2starResults.optimal[0])) + "<br />";
				}
			}
		}

		return text;
	}

	/**
	 * Takes {2-point, 3-point} fat fractions; a value is listed whenever it is above the -999
	 * sentinel, with a green bullet whatever its value.
	 */
	private static String getIpopDetails(double[] dixon) {
		String text = "";
		if (dixon[0] == -999 && dixon[1] == -999) {
			text = text + " &nbsp;  No estimation (wrong TEs<br />";
		} else {
			if (dixon[0] > -999)
				text = text + " &nbsp;  &nbsp; <span style='color:#7CFC00'>&bull;</span> Dixon 2pts = "
						+ String.valueOf(dixon[0]) + "<br />";
			if (dixon[1] > -999)
				text = text + " &nbsp;  &nbsp; <span style='color:#7CFC00'>&bull;</span> Dixon 3pts = "
						+ String.valueOf(dixon[1]) + "<br />";
		}
		return text;
	}

	/**
	 * A null SIR object is reported as a coil issue, matching getT2starResults, which builds panel
	 * SIR results only for the body coil. Bullet colours: green above 100 above field 2 or above
	 * 200 below field 2, orange when positive, red above -100, and missing TEs below that. At
	 * exactly field 2 neither green rule applies, so a positive value is orange.
	 */
	private static String getSirDetails(SirMethods sirResults) {
		String text = "";
		if (sirResults != null) {
			if (sirResults.gandon == -999 && sirResults.alustiza == -999) {
				text = text + " &nbsp; &rarr; No SIR results (missing TEs)<br />";
			} else {
				text = text + " &nbsp; &rarr; Iron C\u00b0 using SIR<br />";
				if (ViewerControl.currentMRField > 2 && sirResults.gandon > 100) // Green
																				// Might
																				// be
																				// too
																				// low
					text = text + " &nbsp;  &nbsp; <span style='color:#7CFC00'>&bull;</span> Gandon = "
							+ getICText(sirResults.gandon) + "<br />";
				else if (ViewerControl.currentMRField < 2 && sirResults.gandon > 200)
					text = text + " &nbsp;  &nbsp; <span style='color:#7CFC00'>&bull;</span> Gandon = "
							+ getICText(sirResults.gandon) + "<br />";
				else if (sirResults.gandon > 0)
					text = text + " &nbsp;  &nbsp; <span style='color:orange'>&bull;</span> Gandon = "
							+ getICText(sirResults.gandon) + "<br />";
				else if (sirResults.gandon > -100)
					text = text + " &nbsp;  &nbsp; <span style='color:red'>&bull;</span> Gandon = "
							+ getICText(sirResults.gandon) + "<br />";
				else
					text = text + " &nbsp;  &nbsp; <span style='color:red'>&bull;</span> Gandon = missing TE(s)<br />";

				// The alustiza value is listed only below field 2.
				if (ViewerControl.currentMRField < 2)
					if (sirResults.alustiza > 200)
						text = text + " &nbsp;  &nbsp; <span style='color:#7CFC00'>&bull;</span> Alustiza = "
								+ getICText(sirResults.alustiza) + "<br />";
					else if (sirResults.alustiza > 0)
						text = text + " &nbsp;  &nbsp; <span style='color:orange'>&bull;</span> Alustiza = "
								+ getICText(sirResults.alustiza) + "<br />";
					else if (sirResults.alustiza > -100)
						text = text + " &nbsp;  &nbsp; <span style='color:red'>&bull;</span> Alustiza = "
								+ getICText(sirResults.alustiza) + "<br />";
					else
						text = text + " &nbsp;  &nbsp; <span style='color:red'>&bull;</span> Gandon = missing TE(s)<br />";
			}
		} else
			text = text + " &nbsp; &rarr; No SIR results (wrong coil)<br />";

		return text;
	}

	/**
	 * Fat-fraction lines appear only when a complex fit exists. The 3-point and subtraction lines
	 * are green or orange only while licMicroMol from the last summary is below 120; above that
	 * they are red whatever their value.
	 */
	private static String getFFDetails(T2stars t2starResults) {
		String text = "";
		if (t2starResults.complex != null) {
			text = text + " &nbsp; &rarr; Fat fraction (FF)<br />";
			if (t2starResults.complex[5] > -999) {
				text = text + " &nbsp;  &nbsp; <span style='color:";
				if (t2starResults.complex[5] >= 0)
					text = text + "#7CFC00"; // green
				else if (t2starResults.complex[5] > -10)
					text = text + "orange";
				else
					text = text + "red";
				text = text + "'>&bull;</span> Dixon 2pts = " + t2starResults.complex[5] + " %<br />";
			}
			if (t2starResults.complex[6] > -999) {
				text = text + " &nbsp;  &nbsp; <span style='color:";
				if (licMicroMol < 120 && t2starResults.complex[6] >= 0)
					text = text + "#7CFC00"; // green. Unfeasible
												// with too much iron
				else if (licMicroMol < 120 && t2starResults.complex[6] > -5)
					text = text + "orange";
				else
					text = text + "red";
				text = text + "'>&bull;</span> Dixon 3pts = " + t2starResults.complex[6] + " %<br />";
			}
			// Dixon T2star
			if (t2starResults.subtraction != null && t2starResults.subtraction[8] > -999) {
				text = text + " &nbsp;  &nbsp; <span style='color:";
				if (licMicroMol < 120 && t2starResults.subtraction[8] >= 0)
					text = text + "#7CFC00"; // green. Unfeasible
												// with too much iron
				else if (licMicroMol < 120 && t2starResults.subtraction[8] > -5)
					text = text + "orange";
				else
					text = text + "red";
				text = text + "'>&bull;</span> Dixon T2* = " + t2starResults.subtraction[8] + " %<br />";

			}
			// Decomposition complex
			if (t2starResults.complex[10] > -999) {
				text = text + " &nbsp;  &nbsp; <span style='color:";
				// The complex decomposition bullet follows that fit's slot-12 level: 2 green, 1
				// orange, anything else red.
				if (t2starResults.complex[12] == 2)
					text = text + "#7CFC00"; // green
				else if (t2starResults.complex[12] == 1)
					text = text + "orange";
				else
					text = text + "red";
				text = text + "'>&bull;</span> complex = " + t2starResults.complex[10] + " %<br />";
			}
		}
		return text;
	}

	public static void updateDetailsPanel() {
		// Each short overload fills the missing argument from the static showDetail or optimalME.
		updateDetailsPanel(showDetail, optimalME);
	}

	public static void updateDetailsPanel(String show) {
		updateDetailsPanel(show, optimalME);
	}

	public static void updateDetailsPanel(int me) {
		updateDetailsPanel(showDetail, me);
	}

	/**
	 * The parameter shadows the static optimalME, so a series index can be shown without changing
	 * the chosen one, while show is stored as the new showDetail. Each organ label is drawn
	 * collapsed (right triangle) or expanded (down triangle) with its details, depending on
	 * whether showDetail contains the organ's token.
	 */
	public static void updateDetailsPanel(String show, int optimalME) {
		// Create and display the detailsLabelGRE
		String text = "";
		String hexColor = "";
		showDetail = show;

		if (nbIPOP > 0) {
			if (dixon != null) {
				text = "<html><p style='color:white'>IPOP sequence:</p></html>";
				// The IPOP labels are filled only when all four Dixon values differ from the -999
				// sentinel.
				if (dixon.values[0][0] != -999 && dixon.values[0][1] != -999 && dixon.values[1][0] != -999
						&& dixon.values[1][1] != -999) {
					ResultView.detailsLabelIPOP.setText(text);

					// Liver IPOP
					if (!showDetail.contains("IPOPLiver")) {
						text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Liver";
					} else {
						text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9661; Liver<br />";
						text = text + getIpopDetails(dixon.values[0]); // Return
																		// value
																		// 0=2pts
																		// 1=3pts
					}
					ResultView.detailsLabelIPOPLiver.setText(text);

					// Pancreas IPOP
					if (!showDetail.contains("IPOPPancreas")) {
						text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Pancreas";
					} else {
						text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9661; Pancreas<br />";
						text = text + getIpopDetails(dixon.values[0]); // Return
																		// value
																		// 0=2pts
																		// 1=3pts
					}
					text = text + "</p></html>";
					ResultView.detailsLabelIPOPPancreas.setText(text);
				} else {
					text = "<p style='font-size:14p;color:white'>Correct TEs not found<br />";
					ResultView.detailsLabelIPOP.setText(text);
				}
				if (!(dixon.values[1][0] > 0) && !(dixon.values[1][1] > 0))
					text = "<p style='font-size:14p;color:white'>Correct TEs not found<br />";
				else {
					text = "";
					hexColor = '#' + Integer.toHexString(ViewerView.pancreasColor.getRGB()).substring(2);
					if (dixon.values[1][0] > 0)
						text = text + "<p style='font-size:14p;color:" + hexColor + "'>Pancreas FF (Dixon 2pts) = "
								+ dixon.values[1][0] + "<br />";
					if (dixon.values[1][1] > 0)
						text = text + "<p style='font-size:14p;color:" + hexColor + "'>Pancreas FF (Dixon 32pts) = "
								+ dixon.values[1][1] + "<br />";
				}
				ResultView.detailsLabelIPOPPancreas.setText(text);
			} else {
				text = "<html>IP-OP: no data</html>";
				ResultView.detailsLabelGRE.setText(text);
			}

		} else {
			text = "<html>IP-OP: no data</html>";
			ResultView.detailsLabelGRE.setText(text);
		}

		// GRE organ labels are set only for SIR entries that exist; a null entry leaves its label
		// as it was.
		if (nbGRE > 0) {
			if (sirResults != null) {
				text = "<html><p style='color:white'>GRE sequences:</p></html>";
				ResultView.detailsLabelGRE.setText(text);

				if (sirResults[0] != null) {
					hexColor = '#' + Integer.toHexString(ViewerView.liverColor.getRGB()).substring(2);
					if (!showDetail.contains("GRELiver")) {
						text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Liver";
					} else {
						text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9661; Liver<br />";
						text = text + getSirDetails(sirResults[0]);
					}
					text = text + "</p></html>";
					ResultView.detailsLabelGRELiver.setText(text);
				}

				if (sirResults[1] != null) {
					hexColor = '#' + Integer.toHexString(ViewerView.spleenColor.getRGB()).substring(2);
					if (!showDetail.contains("GRESpleen")) {
						text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Spleen";
					} else {
						text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9661; Spleen<br />";
						text = text + getSirDetails(sirResults[1]);
					}
					text = text + "</p></html>";
					ResultView.detailsLabelGRESpleen.setText(text);
				}
			} else {
				text = "<html>GRE: no data with BODY coil</html>";
				ResultView.detailsLabelGRE.setText(text);
			}

		} else {
			text = "<html>GRE: no data with BODY coil</html>";
			ResultView.detailsLabelGRE.setText(text);
		}

		// **********************************************************************************************************************
		if (optimalME > -1) {
			text = "<html><p style='color:white'>ME sequence:<p></html>";
			ResultView.detailsLabelME.setText(text);

			// *********************************** T2* MEliver
			// ***********************************************
			if (ViewerControl.aJPanels[optimalME].T2starResults[0] != null) {
				hexColor = '#' + Integer.toHexString(ViewerView.liverColor.getRGB()).substring(2);
				if (!showDetail.contains("MELiver"))
					text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Liver</p></html>";
				else {
					text = "<html><p style='color:" + hexColor + ";margin-top:5px;'> &nbsp; &#9661; Liver<br />";
					text = text + getT2Details(ViewerControl.aJPanels[optimalME].T2starResults[0]);
					text = text + getSirDetails(ViewerControl.aJPanels[optimalME].sirResults[0]);
					text = text + getFFDetails(ViewerControl.aJPanels[optimalME].T2starResults[0]);
					text = text + "</p></html>";
				}
			} else
				text = "";
			ResultView.detailsLabelMELiver.setText(text);

			// ************************ T2* MEspleen
			// *****************************************************
			if (ViewerControl.aJPanels[optimalME].T2starResults[2] != null) {
				hexColor = '#' + Integer.toHexString(ViewerView.spleenColor.getRGB()).substring(2);
				if (!showDetail.contains("MESpleen"))
					text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Spleen</p></html>";
				else {
					text = "<html><p style='color:" + hexColor + ";margin-top:5px;'> &nbsp; &#9661; Spleen<br />";
					text = text + getT2Details(ViewerControl.aJPanels[optimalME].T2starResults[2]);
					text = text + getSirDetails(ViewerControl.aJPanels[optimalME].sirResults[1]);
					text = text + "</p></html>";
				}
			} else
				text = "";
			ResultView.detailsLabelMESpleen.setText(text);

			// ************************ T2* MEpancreas
			// *****************************************************
			if (ViewerControl.aJPanels[optimalME].T2starResults[3] != null) {
				hexColor = '#' + Integer.toHexString(ViewerView.pancreasColor.getRGB()).substring(2);
				if (!showDetail.contains("MEPancreas"))
					text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Pancreas</p></html>";
				else {
					text = "<html><p style='color:" + hexColor + ";margin-top:5px;'> &nbsp; &#9661; Pancreas<br />";
					text = text + getT2Details(ViewerControl.aJPanels[optimalME].T2starResults[3]);
					text = text + getFFDetails(ViewerControl.aJPanels[optimalME].T2starResults[3]);
					text = text + "</p></html>";
				}
			} else
				text = "";
			ResultView.detailsLabelMEPancreas.setText(text);

			// *********************** T2* MEheart *******************
			if (ViewerControl.aJPanels[optimalME].T2starResults[4] != null) {
				hexColor = '#' + Integer.toHexString(ViewerView.heartColor.getRGB()).substring(2);
				if (!showDetail.contains("MEHeart"))
					text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Heart</p></html>";
				else {
					text = "<html><p style='color:" + hexColor + ";margin-top:5px;'> &nbsp; &#9661; Heart<br />";
					text = text + getT2Details(ViewerControl.aJPanels[optimalME].T2starResults[4]);
					text = text + "</p></html>";
				}
			} else
				text = "";
			ResultView.detailsLabelMEHeart.setText(text);

			// *********************** FF *******************
			if (ViewerControl.aJPanels[optimalME].T2starResults[5] != null) {
				hexColor = '#' + Integer.toHexString(ViewerView.fatColor.getRGB()).substring(2);
				if (!showDetail.contains("MEFat"))
					text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Fat</p></html>";
				else {
					text = "<html><p style='color:" + hexColor + ";margin-top:5px;'> &nbsp; &#9661; Fat<br />";
					text = text + getT2Details(ViewerControl.aJPanels[optimalME].T2starResults[5]);
					text = text + "</p></html>";
				}
			} else
				text = "";
			ResultView.detailsLabelMEFat.setText(text);

			// *********************** BoneMarrow *******************
			if (ViewerControl.aJPanels[optimalME].T2starResults[6] != null) {
				hexColor = '#' + Integer.toHexString(ViewerView.boneMarrowColor.getRGB()).substring(2);
				if (!showDetail.contains("MEBoneMarrow"))
					text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Bone marrow</p></html>";
				else {
					text = "<html><p style='color:" + hexColor + ";margin-top:5px;'> &nbsp; &#9661; Bone marrow<br />";
					text = text + getT2Details(ViewerControl.aJPanels[optimalME].T2starResults[6]);
					text = text + "</p></html>";
				}
			} else
				text = "";
			ResultView.detailsLabelMEBoneMarrow.setText(text);

			// Tubes use per-ROI fits because each tube is listed separately; they are numbered by
			// list position from 0, not by ROI slot.
			int[] tubeRois = findRois("T");

			if (tubeRois.length > 0) {
				hexColor = '#' + Integer.toHexString(ViewerView.otherColor.getRGB()).substring(2);
				if (showDetail.contains("METube")) {
					text = "<html><p style='color:" + hexColor + ";margin-top:5px;'> &nbsp; &#9661; Tubes<br />";
					for (int i = 0; i < tubeRois.length; i++) {
						text = text + "- tube " + i + ":<br />";
						text = text + getT2Details(ViewerControl.aJPanels[optimalME].T2starRoiResults[tubeRois[i]]);
					}
					text = text + "</p></html>";
				} else
					text = "<html><p style='color:" + hexColor + "'> &nbsp; &#9655; Tubes</p></html>";

			} else
				text = "";

			ResultView.detailsLabelMETube.setText(text);

		} else {
			text = "<html>ME: no data</html>";
			ResultView.detailsLabelME.setText(text);
		}

	}

	/**
	 * Fits T2* for one organ type: every ROI of that type when currentRoi is -1, otherwise only
	 * currentRoi, which the caller has matched to type. Liver gets the full method set, pancreas a
	 * subset, any other type the basic fit only. An organ-level result is then stored if the type
	 * letter appears in PeltaNex.organs.
	 */
	public static void calculateRois(int currentRoi, String type, SinglePanel sp, int[] noiseRois) {

		if (traceMode > 1)
			System.out.println("T2* : " + type + ", currentRoi=" + currentRoi);

		// Calculate only for last modified on current roi screen except type
		// 'N'
		if (currentRoi > -1) {
			if (traceMode > 1)
				System.out.println("Roi: " + ViewerControl.aJPanels[0].aRois[currentRoi].getName());
			// A noise ROI gets no fit of its own; its signal enters the other fits through
			// noiseRois.
			if (ViewerControl.aJPanels[0].aRois[currentRoi].getName().startsWith("N"))
				return;
		}

		// *********************** ROIs of the requested organ type
		// ***********************
		int[] organRois = findRois(type, sp); // type = 'L' means liver
		if (organRois.length > 0) {

			// Calculate a specific result for each Roi
			if (currentRoi == -1) {

				for (int i = 0; i < organRois.length; i++) {
					// T2stars takes a ROI index array, so one index is wrapped to fit the same ROI
					// alone.
					int[] thisRoi = new int[1]; // temporary variable
					thisRoi[0] = organRois[i];
					if (type.equals("L")) {
						sp.T2starRoiResults[thisRoi[0]] = new T2stars(
								"basic,offset,in,out,subtraction,truncation,complex", sp.TE, sp.signal, thisRoi,
								noiseRois, 0);

					} else if (type.equals("P")) {
						sp.T2starRoiResults[thisRoi[0]] = new T2stars("basic,in,out,complex", sp.TE, sp.signal, thisRoi,
								noiseRois, 0);
					} else {
						sp.T2starRoiResults[thisRoi[0]] = new T2stars("basic", sp.TE, sp.signal, thisRoi, noiseRois,
								0);

					}
				}

			} else { // A specific Roi is modified

				int[] thisRoi = new int[1]; // temporary variable
				thisRoi[0] = currentRoi;
				if (type.equals("L"))
					sp.T2starRoiResults[thisRoi[0]] = new T2stars(
							"basic,offset,in,out,subtraction,truncation,complex", sp.TE, sp.signal, thisRoi,
							noiseRois, 0);
				else if (type.equals("P"))
					sp.T2starRoiResults[thisRoi[0]] = new T2stars("basic,in,out,complex", sp.TE, sp.signal, thisRoi,
							noiseRois, 0);

				else
					sp.T2starRoiResults[thisRoi[0]] = new T2stars("basic", sp.TE, sp.signal, thisRoi, noiseRois, 0);
			}

			// Organ index is the position of the type letter in PeltaNex.organs. Types not listed
			// there keep only per-ROI results.
			int organ = new String(PeltaNex.organs).indexOf(type);
			// Calculate global organ results (all rois merged if several)
			if (organ > -1) {
				// With one ROI the organ slot shares the per-ROI object instead of refitting; with
				// several, one fit runs over all of them together.
				if (organRois.length == 1)
					sp.T2starResults[organ] = sp.T2starRoiResults[organRois[0]];
				else {
					if (type.equals("L"))
						sp.T2starResults[organ] = new T2stars("basic,offset,in,out,subtraction,truncation,complex",
								sp.TE, sp.signal, organRois, noiseRois, 0);

					else if (type.equals("P"))
						sp.T2starResults[organ] = new T2stars("basic,in,out,complex", sp.TE, sp.signal, organRois,
								noiseRois, 0);
					else
						sp.T2starResults[organ] = new T2stars("basic", sp.TE, sp.signal, organRois, noiseRois, 0);
				}
				if (traceMode > 1)
					System.out.println(
							"(" + type + ") sp.T2starResults[organ].optimal = " + Arrays.toString(sp.T2starResults[organ].optimal));

			}

		} else {
			if (traceMode > 1)
				System.out.println("no " + type + " ROI");
		}
	}

	/**
	 * Converts a T2* value to an integer iron concentration as a / T2* + b, rounded; the
	 * coefficients depend on the field and on method 0, 1 or 2, and any other method gives -1.
	 * Example at 1.5 T: method 0 with T2* = 10 gives 576/10 + 5.6 = 63.2, so 63; method 2 with T2*
	 * = 20 gives 24.3 - 3.4 = 20.9, so 21. Above field 2, method 0 with T2* = 11 gives 33 + 7 =
	 * 40.
	 */
	public static int getICFromT2(int method, double t2Star) {
		int ic = -1;
		if (ViewerControl.currentMRField > 2) {
			if (method == 0) // Gandon 3T
				ic = (int) Math.round((363 / t2Star + 7));
			else if (method == 1) // 1.5T method 0 halved
				ic = (int) Math.round(((576 / t2Star + 5.6) / 2));
			else if (method == 2) // 1.5T method 1 halved
				ic = (int) Math.round(((432 / t2Star + 5.0) / 2));
		} else {
			if (method == 0) // Garbowski 1.5T
				ic = (int) Math.round((576 / t2Star + 5.6));
			else if (method == 1) // Henninger 1.5T
				ic = (int) Math.round((432 / t2Star + 5));
			else if (method == 2) // Wood 1.5T
				ic = (int) Math.round((486 / t2Star - 3.4));

		}
		return ic;
	}

	public static String getICText(int ic) {

		// Unit mode 1 divides by 18 and keeps one decimal: 63 gives 3.5 mg/g; any other mode
		// prints the integer with the micromol unit.
		if (PeltaNex.licUnitMode == 1)
			return String.valueOf(PeltaNex.round(ic / 18.0, 1)) + " mg/g";
		else
			return String.valueOf(ic) + " \u00b5mol/g";
	}

	/**
	 * Saves result tab 2 as result.jpg in the patient folder. When anonymous data is requested,
	 * the summary is re-rendered without the name and date before capture and restored after it.
	 */
	static void takePicture() {
		JPanel tab = (JPanel) PeltaNex.tabbedPane.getComponent(2);
		if (tab != null) {
			String imaPath = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "result.jpg";

			if (traceMode > 1)
				System.out.println("    ResultControl: takePicture (start)");
			if (PeltaNex.saveAnonymData == 1)
				updateSummaryPanel(true);

			try {
				Rectangle rec = tab.getBounds();
				// The image matches the tab's current size, and a three-byte BGR image has no
				// alpha channel, which JPEG output cannot store.
				BufferedImage img = new BufferedImage(rec.width, rec.height, BufferedImage.TYPE_3BYTE_BGR);
				tab.print(img.getGraphics());
				ImageIO.write(img, "jpg", new File(imaPath));
			} catch (IOException e) {
				// Both catches only print the error, so the summary restore that follows still
				// runs after a failed capture or write.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (PeltaNex.saveAnonymData == 1)
				updateSummaryPanel(); // Find back real name if asked for anonym
										// data

			if (traceMode > 1)
				System.out.println("    ResultControl: takePicture (end)");

		}
	}
}
