/*
 * Turns per-sequence ROI signals into liver and pancreas fat fractions. Each row of TE is matched
 * to one of four sequence slots by TE[i][1], and the first-echo ROI signal is averaged into that
 * slot. The two-point and three-point formulas are then applied to those slots.
 */
package org.peltanex;

/*
 * values[2][2] holds (liver, pancreas) x (two-point, three-point) results
 */

public class Dixon {
	public double values[][] = new double[2][2];
	
	/*
	 *  Averages the first-echo signal of the liver and pancreas ROIs per sequence and computes
	 *  the fat fractions; -999 marks a value that cannot be computed.
	 */
	public Dixon(double[][] TE, double[][][] signal, int[] liverRois, int[] pancreasRois){
		double[] liverMean = new double[4], pancreasMean = new double[4];
		for (int i = 0; i < TE.length; i++) {
			// Rows whose TE[i][1] falls outside all four windows are skipped; a later row in the
			// same window overwrites an earlier one.
			int numSeq = -1;
			double liver = 0.0, pancreas = 0.0;
			for (int j = 0; j < liverRois.length; j++) liver += signal[i][liverRois[j]][0];
			// An empty ROI list leaves the mean at 0, which sends the results below to -999.
			if (liverRois.length > 0) liver /= liverRois.length;
			for (int j = 0; j < pancreasRois.length; j++) pancreas += signal[i][pancreasRois[j]][0];
			if (pancreasRois.length > 0) pancreas /= pancreasRois.length;
			
			// attribute TE to sequence number
			if (TE[i][1] > 0.4 && TE[i][1] < 0.6) numSeq = 0;
			else if (TE[i][1] > 0.8 && TE[i][1] < 1.2) numSeq = 1;
			else if (TE[i][1] > 1.8 && TE[i][1] < 2.2) numSeq = 2;
			else if (TE[i][1] > 2.8 && TE[i][1] < 3.2) numSeq = 3;
			
			if(numSeq > -1) {
				liverMean[numSeq] = liver;
				pancreasMean[numSeq] = pancreas;
			}
			
		}
		
		// Two-point fraction in percent, rounded to one decimal, from slots 1 and 0: means 100 and
		// 60 give (100-60)/(2*100)*1000 = 200, then 20.0.
		if (liverMean[0] > 0 && liverMean[1] > 0) values[0][0] = Math.round((liverMean[1] - liverMean[0]) / (2d * liverMean[1]) * 1000) / 10d;
		else values[0][0] = -999;
		if (liverMean[0] > 0 && liverMean[1] > 0 && liverMean[2] > 0 && liverMean[3] > 0) {
			// The three-point form replaces slot 1 with the mean of slots 1 and 3: 100 and 80 give
			// 90.
			double liverIn = (liverMean[1] + liverMean[3])/2d; 
			values[0][1] = Math.round((liverIn - liverMean[0]) / (2d * liverIn) * 1000) / 10d;
		} else values[0][1] = -999;
		
		if (pancreasMean[0] > 0 && pancreasMean[1] > 0) values[1][0] = Math.round((pancreasMean[1] - pancreasMean[0]) / (2d * pancreasMean[1]) * 1000) / 10d;
		else values[1][0] = -999;
		if (pancreasMean[0] > 0 && pancreasMean[1] > 0 && pancreasMean[2] > 0 && pancreasMean[3] > 0) {
			double pancreasIn = (pancreasMean[1] + pancreasMean[3])/2d; 
			values[1][1] = Math.round((pancreasIn - pancreasMean[0]) / (2d * pancreasIn) * 1000) / 10d;
		} else values[1][1] = -999;
				
	}

}
