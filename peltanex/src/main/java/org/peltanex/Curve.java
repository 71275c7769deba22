/*
 * Draws an ImageJ plot of MR signal against echo time for one coil and saves it as a JPEG. The
 * constructor does all the work. It samples fitted exponential decays from the T2* results and
 * averages the measured signal over the ROIs that ResultControl.findRois returns for each tissue
 * letter. It then draws fits as lines, measured echoes as marks, and adds legends and per-echo
 * guide lines. Result slots are read by index: 0 liver, 1 muscle, 2 spleen, 3 pancreas, 4 heart, 5
 * fat. getCurve must run after construction because it renders the stored plot, writes
 * curve_(num+1).jpg and returns it as an icon.
 */
package org.peltanex;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.io.FileSaver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;

public class Curve {
	/**
	 * Finely sampled time axis shared by every fitted curve below; each y array has the same
	 * length and index mapping.
	 */
	double[] xCurve;
	double[] yCurveGlobal;
	double[] yCurveIn;
	double[] yCurveOut;
	
	double[] yCurveMuscle;
	double[] yCurveSpleen;
	double[] yCurvePancreas;
	double[] yCurveHeart;
	double[] yCurveFat;
	
	double[] yCurveNoise;
	
	/**
	 * Number of samples drawn per echo interval on the fitted curves.
	 */
	int curveSmoothing = 20;
	String graph;
	Image imaCurve;
	Plot plot;
	/**
	 * Copied from PeltaNex.traceMode once, when the class loads; later changes go through setTrace
	 * and are shared by all instances.
	 */
	static int traceMode = PeltaNex.traceMode;

	
	/**
	 * TE rows hold the echo time in [0] and the phase-cycle count in [1]. signal is indexed
	 * [echo][roi][0]. T2starResults may be null, in which case only measured points are plotted.
	 */
	public Curve(String graphTitle, double[][] TE, double[][][] signal
				, T2stars[] T2starResults) {
		
		graph = graphTitle;
		IJ.run("Profile Plot Options...", "width=800 height=400 minimum=0 maximum=0 interpolate");
		
		if (traceMode>1)  System.out.println( " Nb echoes curve= " + TE.length); 
						
		// 1rst step: create the curve according to T2* fitting 	
		// The +1 lets index run 0..TE.length*curveSmoothing inclusive. For example, 8 echoes
		// with smoothing 20 give 161 points, and the last x equals TEmax.
		xCurve = new double[TE.length*curveSmoothing + 1];
		yCurveGlobal = new double[TE.length*curveSmoothing + 1];
		yCurveIn = new double[TE.length*curveSmoothing + 1];
		yCurveOut = new double[TE.length*curveSmoothing + 1];
		yCurveMuscle = new double[TE.length*curveSmoothing + 1];
		yCurveSpleen = new double[TE.length*curveSmoothing + 1];
		yCurvePancreas = new double[TE.length*curveSmoothing + 1];
		yCurveHeart = new double[TE.length*curveSmoothing + 1];
		yCurveFat = new double[TE.length*curveSmoothing + 1];
		yCurveNoise = new double[TE.length*curveSmoothing + 1];
		// without fit results the curves stay zero and only the measured points are drawn
		if (T2starResults != null) {
			
			// The last row is taken as the longest echo. For example, 8 echoes with TEmax 16 ms
			// give deltaTE = 16 / 160 = 0.1 ms.
			double TEmax = TE[TE.length-1][0];
			double deltaTE = TEmax / (curveSmoothing*TE.length);
			double[] complexParams = {0, 0, 0};
							
			// parameters of the complex liver fitting, if available
			if (ResultControl.findRois("L").length > 0 && T2starResults[0] != null) {
				if (traceMode>1) System.out.println("T2starResults[0].complex[2] = "+ T2starResults[0]);
				if (PeltaNex.multiPeaks>0 & T2starResults[0] != null && T2starResults[0].complex != null) {
					// The complex liver model is evaluated through userFunction with complex[2],
					// complex[0] and complex[10]/100, then offset by complex[3] in the loop.
					complexParams = new double[] {T2starResults[0].complex[2], T2starResults[0].complex[0], T2starResults[0].complex[10]/100};
				}
				
			}
						
			// calculate the fat-water signal for each value of TE
			for (int i = 0 ; i <= TE.length*curveSmoothing; i++) {
				xCurve[i] = deltaTE*i;				
				
				if (xCurve[i] <= TEmax) {		
					// global curve (liver case) is different: possibility of complex fitting, otherwise basic + in + out curve (if we have in and out opposeds)
					double myPoint = 0;
					// The liver fits are only evaluated when liver ROIs exist; the complex model
					// takes priority over the basic one. The in- and opposed-phase fits are added
					// independently when present.
					if (ResultControl.findRois("L").length > 0) {
						if (T2starResults[0] != null) {
								if (PeltaNex.multiPeaks>0 & T2starResults[0].complex != null) {	
									yCurveGlobal[i] = T2starResults[0].userFunction(complexParams, xCurve[i]) + T2starResults[0].complex[3];
								}
								else if (T2starResults[0].basic != null) {
									myPoint = xCurve[i] / T2starResults[0].basic[0];
									// basic[0] is the T2* shown in the legends, so the curve is
									// basic[2]·exp(−t/basic[0]) + basic[3]. For example, T2* 10 ms
									// and amplitude 200 give about 73.6 plus the offset at t = 10
									// ms.
									yCurveGlobal[i] = T2starResults[0].basic[2]*Math.exp(-myPoint) + T2starResults[0].basic[3];
								}
								if (T2starResults[0].in != null) {
									myPoint = xCurve[i] / T2starResults[0].in[0];
									yCurveIn[i] = T2starResults[0].in[2]*Math.exp(-myPoint) + T2starResults[0].in[3];
								}
								if (T2starResults[0].out != null) {
									myPoint = xCurve[i] / T2starResults[0].out[0];
									yCurveOut[i] = T2starResults[0].out[2]*Math.exp(-myPoint) + T2starResults[0].out[3];
								}
								
							
						}
					} else {
						yCurveGlobal[i] = 0;
					}

					if (ResultControl.findRois("M").length > 0  
							&& T2starResults[1] != null && T2starResults[1].basic != null) {
						// Organ fits use the amplitude and T2* only; unlike the liver curves, no
						// offset term is added.
						myPoint = xCurve[i] / T2starResults[1].basic[0];
						yCurveMuscle[i] = T2starResults[1].basic[2]*Math.exp(-myPoint);
					}
					
					if (ResultControl.findRois("S").length > 0  && T2starResults[2] != null && T2starResults[2].basic != null) {
						myPoint = xCurve[i] / T2starResults[2].basic[0];
						yCurveSpleen[i] = T2starResults[2].basic[2]*Math.exp(-myPoint);									
					}
					
					if (ResultControl.findRois("P").length > 0 && T2starResults[3] != null && T2starResults[3].basic != null) {
						myPoint = xCurve[i] / T2starResults[3].basic[0];
						yCurvePancreas[i] = T2starResults[3].basic[2]*Math.exp(-myPoint);
						
					}
					if (ResultControl.findRois("H").length > 0 && T2starResults[4] != null && T2starResults[4].basic != null ) {
						myPoint = xCurve[i] / T2starResults[4].basic[0];
						yCurveHeart[i] = T2starResults[4].basic[2]*Math.exp(-myPoint);
					}
					if (ResultControl.findRois("F").length > 0 && T2starResults[5] != null && T2starResults[5].basic !=null) {
						myPoint = xCurve[i] / T2starResults[5].basic[0];
						yCurveFat[i] = T2starResults[5].basic[2]*Math.exp(-myPoint);
					}
										
					// The noise level becomes a flat line across the whole time axis.
					if (T2starResults[0] != null && T2starResults[0].noiseSelected> 0)
						yCurveNoise[i] = T2starResults[0].noiseSelected;
					
				}
			}
		}
		
		// Closes an earlier window with the same title as the plot, so redrawing for the same coil
		// replaces it instead of stacking windows.
		Frame fr = WindowManager.getFrame("Signal decrease ("+graph+" coil)");
		if (fr != null)
			((ImageWindow) fr).close();
		
		double[] myXinTemp;
		double[] myXoutTemp;
		double[] myXintermediateTemp;

		double[] myXin;
		double[] myXout;
		double[] myXintermediate;
		
		double[] myYinTemp;
		double[] myYoutTemp;
		double[] myYintermediateTemp;
		
		double[] myYin;
		double[] myYout;
		double[] myYintermediate;
		
		// Measured echo times shared by every organ's point series; the liver points are instead
		// split by phase below.
		double[] myX = new double[TE.length];
		double[] myY = new double[TE.length];
		double[] myYSpleen = new double[TE.length];
		double[] myYMuscle = new double[TE.length];
		double[] myYPancreas = new double[TE.length];
		double[] myYHeart = new double[TE.length];
		double[] myYFat = new double[TE.length];
		
		
		// Scratch arrays are sized for the worst case, where all echoes land in one phase class;
		// they are trimmed to their counts after the loop.
		myXinTemp = new double[TE.length];
		myXoutTemp = new double[TE.length];
		myXintermediateTemp = new double[TE.length];
		
		myXin = new double[0];
		myXout = new double[0];
		myXintermediate = new double[0];

		myYinTemp = new double[TE.length];
		myYoutTemp = new double[TE.length];
		myYintermediateTemp = new double[TE.length];
		
		
		myYin = new double[0];
		myYout = new double[0];
		myYintermediate = new double[0];

		int nbEin = 0;
		int nbEout = 0;
		int nbEintermediate = 0;
		
		int liverRois[] = ResultControl.findRois("L");
		int muscleRois[] = ResultControl.findRois("M");
		int spleenRois[] = ResultControl.findRois("S");
		int pancreasRois[] = ResultControl.findRois("P");
		int heartRois[] = ResultControl.findRois("H");
		int fatRois[] = ResultControl.findRois("F");

		

		for (int i = 0; i < TE.length; i++) {
			
			myX[i] = TE[i][0];
			
			myYMuscle[i] = 0;
			for (int j=0; j<muscleRois.length; j++) {
				myYMuscle[i] += signal[i][muscleRois[j]][0];
			}
			// With no ROIs for a tissue this is 0/0, which gives NaN. NaN fails the later "> 0"
			// tests, so no points are drawn for that tissue.
			myYMuscle[i] /= muscleRois.length;
			
			myYSpleen[i] = 0;
			for (int j=0; j<spleenRois.length; j++) {
				myYSpleen[i] += signal[i][spleenRois[j]][0];
			}
			myYSpleen[i] /= spleenRois.length;
			
			myYPancreas[i] = 0;
			for (int j=0; j<pancreasRois.length; j++) {
				myYPancreas[i] += signal[i][pancreasRois[j]][0];
			}
			myYPancreas[i] /= pancreasRois.length;
			
			myYHeart[i] = 0;
			for (int j=0; j<heartRois.length; j++) {
				myYHeart[i] += signal[i][heartRois[j]][0];
			}
			myYHeart[i] /= heartRois.length;

			myYFat[i] = 0;
			for (int j=0; j<fatRois.length; j++) {
				myYFat[i] += signal[i][fatRois[j]][0];
			}
			myYFat[i] /= fatRois.length;
			
			// The fractional part of the phase-cycle count chooses the class. For example, 3.02 or
			// 2.9 is in-phase, 2.5 is opposed, and 2.25 is intermediate.
			double residue = (TE[i][1] % 1);
			
			if (residue<0.15 || residue>0.85) {
			
				// echo in
				myXinTemp[nbEin] = TE[i][0];
				myYinTemp[nbEin] = 0;
				for (int j=0; j<liverRois.length; j++) {
					myYinTemp[nbEin] += signal[i][liverRois[j]][0];
				}
				myYinTemp[nbEin] /= liverRois.length;
				// myY keeps the liver average for every echo in acquisition order, whichever class
				// it fell in.
				myY[i] = myYinTemp[nbEin];
				nbEin++;
				
			} else if (residue>0.4 && residue <0.6) { // échos "opposed phase" si TEi%1= 0.5
			
				myXoutTemp[nbEout] = TE[i][0];
				myYoutTemp[nbEout] = 0;
				for (int j=0; j<liverRois.length; j++) {
					myYoutTemp[nbEout] += signal[i][liverRois[j]][0];
				}
				
				myYoutTemp[nbEout] /= liverRois.length;
				myY[i] = myYoutTemp[nbEout];
				nbEout++;
			} 
			else {
				// intermediate echoes (neither in nor opposed phase)
								
				myXintermediateTemp[nbEintermediate] = TE[i][0];
				myYintermediateTemp[nbEintermediate] = 0;
				for (int j=0; j<liverRois.length; j++) {
					myYintermediateTemp[nbEintermediate] += signal[i][liverRois[j]][0];
				}
				myYintermediateTemp[nbEintermediate] /= liverRois.length;
				myY[i] = myYintermediateTemp[nbEintermediate];
				nbEintermediate++;

			} 
		}			

		
		// Copies only the filled prefix of each scratch array, so the point series carry no
		// trailing zeros.
		myXin = new double[nbEin];
		myXout = new double[nbEout];
		myXintermediate = new double[nbEintermediate];

		System.arraycopy(myXinTemp, 0, myXin, 0, nbEin);
		System.arraycopy(myXoutTemp, 0, myXout, 0, nbEout);
		System.arraycopy(myXintermediateTemp, 0, myXintermediate, 0, nbEintermediate);
		
		myYin = new double[nbEin];
		myYout = new double[nbEout];
		myYintermediate = new double[nbEintermediate];
		
		System.arraycopy(myYinTemp, 0, myYin, 0, nbEin);
		System.arraycopy(myYoutTemp, 0, myYout, 0, nbEout);
		System.arraycopy(myYintermediateTemp, 0, myYintermediate, 0, nbEintermediate);
		

		// The window title built here is the one matched when closing an old window.
		plot = new Plot("Signal decrease ("+graph+" coil)","","MR signal intensity", xCurve,yCurveGlobal);
		
		double Ymax = 0;
		
		// The y-axis top comes from the t = 0 value of the in- or opposed-phase fit plus 20. For
		// example, in 150 and opposed 120 give 170. A spleen fit starting at 180 then raises it to
		// 216.
		if ( (yCurveIn[0]>0) & (yCurveIn[0]>yCurveOut[0]) )
			Ymax=yCurveIn[0]+20;
		else if ( (yCurveOut[0]>0))
			Ymax=yCurveOut[0]+20;
		
		if (traceMode>1)  IJ.log("Ymax = " + Ymax + " (out = " + yCurveOut[0] + ", in  = " + yCurveIn[0] + ")"); 
		
		if (yCurveSpleen[0] > Ymax) {
			Ymax = yCurveSpleen[0] * 1.2;
		}
		if (yCurvePancreas[0] > Ymax) {
			Ymax = yCurvePancreas[0] * 1.2;
		}
		if (yCurveHeart[0] > Ymax) {
			Ymax = yCurveHeart[0] * 1.2;
		}
		if (yCurveFat[0] > Ymax) {
			Ymax = yCurveFat[0] * 1.2;
		}
		if (yCurveMuscle[0] > Ymax) {
			Ymax = yCurveMuscle[0] * 1.2;
		}
		
		// Legend rows are normalized coordinates measured from the top of the frame. Each shown
		// fit moves the next row down by 0.04, starting at 0.14.
		double hLabel = 0.1;
		
		plot.setLimits(0, TE[TE.length-1][0],0,Ymax);
		plot.setFont(PeltaNex.PLAIN_FONT);
		
		plot.setLineWidth(1);
		
		// A positive first sample is used as the test that the in-phase fit was computed, so in[0]
		// is available for the label.
		if (yCurveIn[0]>0) {
			hLabel = hLabel+0.04;
			plot.setColor(new Color(0x42, 0x86, 0xf4));
			// Shape 2 draws a line for the fit; shape 1 draws X marks for measured echoes, which
			// take the color most recently set.
			plot.addPoints(xCurve,yCurveIn,2);
			plot.addLabel(0.8, hLabel, "  -> in = "+String.valueOf(T2starResults[0].in[0]) + " msec");
		}
		if (myXin.length>0) {
			plot.addPoints(myXin,myYin,1);
		}
		
		if (yCurveOut[0]>0) {
			hLabel = hLabel+0.04;
			plot.setColor(new Color(0x4c, 0x99, 0x00));
			plot.addPoints(xCurve,yCurveOut,2);
			plot.addLabel(0.8, hLabel, "  -> opp = "+String.valueOf(T2starResults[0].out[0]) + " msec");			
		}
		if (myXout.length>0) {
			plot.addPoints(myXout,myYout,1);
		}		
		if (myXintermediate.length>0) {
			plot.setColor(Color.DARK_GRAY);
			plot.addPoints(myXintermediate,myYintermediate,1);
		}
				
		if (yCurveSpleen[0] > 0) {
			hLabel = hLabel+0.04;
			plot.setLineWidth(1);
			plot.setColor(ViewerView.spleenColor);
			plot.addPoints(xCurve,yCurveSpleen,2);
			plot.addLabel(0.8, hLabel,  "T2* spleen = " + String.valueOf(T2starResults[2].basic[0]) + " msec" );
		}
		if (myYSpleen[0] > 0) 
			plot.addPoints(myX,myYSpleen,1);
		
		
		// noise curve if selected
		if (yCurveNoise[0] > 0) {
			// Labels use fractions of the frame from the top, so this puts the text at the noise
			// height. For example, noise 20 with Ymax 200 gives 0.9.
			double hNoiseLabel = 1 - T2starResults[0].noiseSelected / Ymax;
			plot.setColor(Color.LIGHT_GRAY);
			plot.addPoints(xCurve,yCurveNoise,2);
			plot.addLabel(0.01, hNoiseLabel,  "noise = " + String.valueOf(T2starResults[0].noiseSelected));
		}
				
		if (yCurveMuscle[0] > 0) {
			hLabel = hLabel+0.04;
			plot.setColor(ViewerView.muscleColor);
			plot.addPoints(xCurve,yCurveMuscle,2);
			plot.addLabel(0.8, hLabel, "T2* Muscle = "+String.valueOf(T2starResults[1].basic[0]) + " msec");
		}
		
		if (myYMuscle[0] > 0) {
			
			plot.addPoints(myX,myYMuscle,1);
		}
		
		if (yCurvePancreas[0] > 0) {
			hLabel = hLabel+0.04;
			plot.setColor(ViewerView.pancreasColor);
			plot.addPoints(xCurve,yCurvePancreas,2);
			plot.addLabel(0.8, hLabel, "T2* Pancreas = "+String.valueOf(T2starResults[3].basic[0]) + " msec");
		}
		
		if (myYPancreas[0] > 0) {
			plot.addPoints(myX,myYPancreas,1);
		}
		
		
		if (yCurveHeart[0] > 0) {
			hLabel = hLabel+0.04;
			plot.setColor(ViewerView.heartColor);
			plot.addPoints(xCurve,yCurveHeart,2);
			plot.addLabel(0.8, hLabel, "T2* Heart = "+String.valueOf(T2starResults[4].basic[0]) + " msec");
		}
		
		if (myYHeart[0] > 0) {
			plot.addPoints(myX,myYHeart,1);
		}
		
		
		
		if (yCurveFat[0] > 0) {
			hLabel = hLabel+0.04;
			plot.setColor(ViewerView.fatColor);
			plot.addPoints(xCurve,yCurveFat,2);
			plot.addLabel(0.8, hLabel, "T2* Fat = "+String.valueOf(T2starResults[5].basic[0]) + " msec");
		}
		
		if (myYFat[0] > 0) {
			plot.addPoints(myX,myYFat,1);
		}
		
				
		// Every echo except the last gets its TE label above the frame, its phase-cycle count just
		// below that, and a dotted vertical guide.
		for (int i=0; i<TE.length-1; i++) {
			
			// The TE is placed as a fraction of the x-range, shifted left by 0.01 of the width.
			double xLabel = TE[i][0]/TE[TE.length-1][0] - 0.01;
			plot.setFont(new Font("Helvetica", Font.PLAIN, 10));
			plot.setColor(Color.BLACK);
			plot.addLabel(xLabel, 1.04, String.valueOf(Tools.round(TE[i][0],2)));
			plot.setFont(new Font("Helvetica", Font.PLAIN, 8));
			plot.setColor(Color.gray);
			
			// The dot spacing grows with the echo index.
			int rule = 15+i*3;
			
			// Integer division splits the echoes. With 8 echoes, only echo 0 starts at Ymax/10,
			// echoes 1–4 span the full height, and echoes 5–6 stop at two-thirds of Ymax.
			if (i<TE.length*1/7) 
				plot.drawDottedLine(TE[i][0],Ymax*1/10,TE[i][0],Ymax, rule);
			else if (i<TE.length*2/3) 
				plot.drawDottedLine(TE[i][0],0,TE[i][0],Ymax, rule);
			else   
				plot.drawDottedLine(TE[i][0],0,TE[i][0],Ymax*2/3, rule);	
			plot.addLabel(xLabel, 1.06, "("+String.valueOf(Tools.round(TE[i][1],2))+")");
		}

		plot.setFont(PeltaNex.PLAIN_FONT);
		plot.setColor(Color.BLACK);
		plot.addLabel(0.8,1.1, "TE (ms) and phase cycles");		
		plot.addLabel(0.4,0.001, graphTitle);
		
		// The liver T2* legend depends on the first echo's value in ROI 0 being positive. It shows
		// the complex T2* when that fit exists, otherwise the basic one.
		if (signal[0][0] != null && signal[0][0][0] > 0) {
			plot.setLineWidth(2);
			plot.setColor(new Color(0x80, 0x0, 0x0));
			plot.addLabel(0.8,0.06, "T2* liver = ");
			plot.setColor(ViewerView.liverColor);
			
			if (T2starResults != null && T2starResults[0] != null) {
				if (T2starResults[0].complex != null) 
					plot.addLabel(0.8,0.1, "  -> complex = " + String.valueOf(T2starResults[0].complex[0]) + " msec");
				else if (T2starResults[0].basic != null) {
					plot.addLabel(0.8,0.1, "  -> basic = " + String.valueOf(T2starResults[0].basic[0]) + " msec");
				}
			}
		} else {
			plot.setLineWidth(0);
		}
		
		
	}
	
	
	/**
	 * Renders the plot built by the constructor. num is zero-based, so num 0 writes curve_1.jpg
	 * into the patient folder.
	 */
	public ImageIcon getCurve(int num) {
		
		// The render scale follows the available width; a width of 900 renders at the plot's own
		// size.
		Float coeffCurve = PeltaNex.getInnerWidth()/900.f;
		// the high-resolution copy is made from the drawn plot
		plot.draw();
		// The last two arguments ask for antialiased text and keep the image from being shown in a
		// window.
		ImagePlus plotHR = plot.makeHighResolution("test HR", coeffCurve, true, false);
		
		imaCurve = plotHR.getImage();
		String graphPath = PeltaNex.patientPath + PeltaNex.FILE_SEPARATOR + "curve_"
				+(num+1)+ ".jpg";
		new FileSaver(plotHR).saveAsJpeg(graphPath);
		
		// In export mode the saved JPEG is also copied under the same name to the export folder. A
		// copy failure is only printed, and the icon is still returned.
		if (PeltaNex.exportMode==1) {
			// copier le fichier jpg vers new chemin
			File source = new File(graphPath);
			File dest = new File(PeltaNex.exportPath + PeltaNex.FILE_SEPARATOR + 
					"curve_" +(num+1)+ ".jpg");
			try {
			    FileUtils.copyFile(source, dest);
			} catch (IOException e) {
			    e.printStackTrace();
			}
			
		}
		
		return new ImageIcon(imaCurve);
	}
	
	/**
	 * Changes the trace level for every Curve at once, because the field is static.
	 */
	static void setTrace(int trace) {
		traceMode = trace;
	}
	
}
