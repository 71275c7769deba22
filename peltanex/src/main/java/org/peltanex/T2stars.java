/*
 * Estimates T2* decay from multi-echo ROI signals by fitting exponential models with ImageJ's
 * CurveFitter, and derives fat-fraction values from in-phase and opposed-phase echoes. setT2stars
 * drives the work: it averages the noise and first-echo signal, calls getT2 once per requested
 * mode, and then findOptimumT2 copies one mode's result into optimal. Each getT2 call picks, trims
 * or pads echoes in its own way and returns a 14-slot array. The ff array and the in and out
 * results are shared state that later getT2 calls read, so the order of the mode calls in
 * setT2stars matters. The class is also the custom three-parameter model used for the complex fit.
 */
package org.peltanex;

import ij.measure.CurveFitter;
import ij.measure.UserFunction;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;

public class T2stars implements UserFunction {
    /**
     * Fat-fraction slots where -999 means not computed. [0] uses the first opposed and first
     * in-phase echoes, [1] uses three echoes, [2] to [4] are model-based values at out1, in1 and
     * out2, and [5] comes from the complex fit. Every getT2 call may overwrite them.
     */
    public double[] ff = new double[]{-999.0D, -999.0D, -999.0D, -999.0D, -999.0D, -999.0D};
    public double[] basic;
    public double[] offset;
    public double[] in;
    public double[] out;
    public double[] subtraction;
    public double[] truncation;
    public double[] extrapolation;
    public double[] complex;
    /**
     * Same 14-slot layout as the getT2 results. findOptimumT2 overwrites slot 11, which holds R²
     * in results, with a method code that indexes PeltaNex.T2FittingList.
     */
    public double[] optimal = new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -999.0D, -999.0D, -999.0D, -999.0D, -999.0D, -999.0D, 0.0D, 0.0D, 0.0D};
    public double selectedLiverT2 = -1.0D;
    public String selectedLiverT2Method = "";
    public double[] bgNoise = new double[]{0.0D, 0.0D, 0.0D, 0.0D};
    public double noiseSelected = 0.0D;
    /**
     * Starts as the last echo time and is moved by truncated or extrapolated fits to the TE of the
     * last echo kept above noise.
     */
    public double longestTE = 0.0D;
    private int fatSat = 0;
    /**
     * Above 1 prints a detailed trace of every fit; above 0 also prints the truncation summary.
     */
    static int traceMode;
    /**
     * Used by userFunction to turn each fat peak's second value into a phase period.
     */
    double mrFrequency;

    /**
     * Takes the MR frequency from ViewerControl.currentFrequency at construction time.
     */
    public T2stars(String analyzeList, double[][] TE, double[][][] signal, int[] rois, int[] noiseRois, int fatSat) {
        // Only a default; setT2stars replaces it with its argument straight away.
        this.mrFrequency = 63.8455D;
        this.setT2stars(analyzeList, TE, signal, rois, noiseRois, fatSat, ViewerControl.currentFrequency);
    }

    public T2stars(String analyzeList, double[][] TE, double[][][] signal, int[] rois, int[] noiseRois, int fatSat, double mrFrequency) {
        this.mrFrequency = 63.8455D;
        this.setT2stars(analyzeList, TE, signal, rois, noiseRois, fatSat, mrFrequency);
    }

    /**
     * Runs the whole analysis. analyzeList is matched by substring, so "basic,in,out" enables
     * three modes. The results land in the public arrays, which stay null for modes that were not
     * requested.
     */
    public void setT2stars(String analyzeList, double[][] TE, double[][][] signal, int[] rois, int[] noiseRois, int fatSat, double mrFrequency) {
        this.fatSat = fatSat;
        this.mrFrequency = mrFrequency;
        // Reads column 0 of the last TE row as the longest echo time.
        this.longestTE = TE[TE.length - 1][0];
        double[] m0 = this.determineM0(signal, rois);
        double[] bgNoise = this.determineNoise(signal, rois, noiseRois);
        if(traceMode > 1) {
            System.out.println("-------------------------------------------------------");
        }

        if(traceMode > 1) {
            System.out.println("T2stars analyzeList:" + analyzeList + " for ROIs:" + Arrays.toString(rois) + " and noiseRois:" + Arrays.toString(noiseRois));
        }

        if(traceMode > 1) {
            System.out.println("M0=" + Arrays.toString(m0));
        }

        if(traceMode > 1) {
            System.out.println("bgNoise=" + Arrays.toString(bgNoise));
        }

        if(analyzeList.contains("basic")) {
            if(traceMode > 1) {
                System.out.println("basic");
            }

            double[] initParams = new double[]{m0[0], 20.0D};
            this.basic = this.getT2("basic", TE, signal, rois, initParams);
        }

        // The offset fit runs for any list other than exactly "basic". Its fitted offset fills
        // bgNoise[3], so PeltaNex.noiseMode 3 selects the fitted offset as the noise level.
        if(!analyzeList.equals("basic")) {
            double[] initParams = new double[]{m0[0], 20.0D, bgNoise[PeltaNex.noiseMode]};
            this.offset = this.getT2("offset", TE, signal, rois, initParams);
            bgNoise[3] = this.offset[3];
        }

        this.noiseSelected = bgNoise[PeltaNex.noiseMode];
        // Falls back to the mean noise-ROI signal when the chosen estimate is zero or negative,
        // e.g. noiseMode 2 with no ROI second values.
        if(this.noiseSelected <= 0.0D) {
            this.noiseSelected = bgNoise[0];
        }

        if(traceMode > 1) {
            System.out.println("PeltaNex.noiseMode=" + PeltaNex.noiseMode + ", then noise=" + bgNoise[PeltaNex.noiseMode] + ", noiseSelected=" + this.noiseSelected);
        }

        if(analyzeList.contains("in")) {
            if(traceMode > 1) {
                System.out.println("in");
            }

            double[] initParams = new double[]{m0[0], 20.0D};
            this.in = this.getT2("in", TE, signal, rois, initParams);
        }

        if(analyzeList.contains("out")) {
            if(traceMode > 1) {
                System.out.println("out");
            }

            double[] initParams = new double[]{m0[0], 20.0D, this.noiseSelected};
            this.out = this.getT2("out", TE, signal, rois, initParams);
            // A good out fit (quality 2) is downgraded to quality 1, so the out mode never reports
            // top quality.
            if(this.out != null && this.out[12] == 2.0D) {
                this.out[12] = 1.0D;
            }
        }

        if(analyzeList.contains("sub")) {
            if(traceMode > 1) {
                System.out.println("sub");
            }

            double[] initParams = new double[]{m0[0], 20.0D, this.noiseSelected};
            this.subtraction = this.getT2("sub", TE, signal, rois, initParams);
        }

        if(analyzeList.contains("trunc")) {
            if(traceMode > 1) {
                System.out.println("trunc");
            }

            double[] initParams = new double[]{m0[0], 20.0D, this.noiseSelected};
            this.truncation = this.getT2("trunc", TE, signal, rois, initParams);
        }

        if(analyzeList.contains("extra")) {
            if(traceMode > 1) {
                System.out.println("extra");
            }

            double[] initParams = new double[]{m0[0], 20.0D, this.noiseSelected};
            this.extrapolation = this.getT2("extra", TE, signal, rois, initParams);
        }

        // This needs basic to have run, because basic[2], its fitted amplitude, seeds the complex
        // fit together with a T2* guess of 20 and a fat fraction of 0.
        if(analyzeList.contains("complex") & PeltaNex.multiPeaks > 0) {
            if(traceMode > 1) {
                System.out.println("complex");
            }

            double[] initParams = new double[]{this.basic[2], 20.0D, 0.0D};
            this.complex = this.getT2("complex", TE, signal, rois, initParams);
        }

        // Must come last, because it compares the result arrays filled above.
        this.findOptimumT2(TE);
    }

    /**
     * Returns four levels: [0] the mean and [1] the maximum of the first value over the noise ROIs
     * across all echoes, [2] the mean second value over the signal ROIs, and [3] left at 0 for
     * setT2stars to fill from the offset fit.
     */
    public double[] determineNoise(double[][][] signal, int[] rois, int[] noiseRois) {
        double[] noise = new double[]{0.0D, 0.0D, 0.0D, 0.0D};
        double temp = 0.0D;
        double max = 0.0D;
        int nb = 0;

        int i;
        int j;
        for(i = 0; i < signal.length; ++i) {
            for(j = 0; j < noiseRois.length; ++j) {
                // Empty entries are skipped and do not count toward nb.
                if(signal[i][noiseRois[j]].length > 0) {
                    temp += signal[i][noiseRois[j]][0];
                    if(signal[i][noiseRois[j]][0] > max) {
                        max = signal[i][noiseRois[j]][0];
                    }
                    ++nb;
                }
            }
        }

        // A zero sum leaves the level at 0, which also avoids dividing by nb = 0 when nothing was
        // found.
        if(temp > 0.0D) {
            noise[0] = Tools.round(temp / nb, 1);
        }

        noise[1] = Tools.round(max, 1);
        temp = 0.0D;
        nb = 0;

        for(i = 0; i < signal.length; ++i) {
            for(j = 0; j < rois.length; ++j) {
                if(signal[i][rois[j]].length > 1) {
                    temp += signal[i][rois[j]][1];
                    ++nb;
                }
            }
        }

        if(temp > 0.0D) {
            noise[2] = Tools.round(temp / nb, 1);
        }

        if(traceMode > 1) {
            System.out.println("noise[]= " + Arrays.toString(noise));
        }

        return noise;
    }

    /**
     * m0[0] is the first-echo signal averaged over the ROIs and seeds fit amplitudes. m0[1] is the
     * maximum signal over every echo and ROI. With no ROIs m0[0] becomes 0/0, which is NaN.
     */
    public double[] determineM0(double[][][] signal, int[] rois) {
        double[] m0 = new double[]{0.0D, 0.0D};

        for(int i = 0; i < rois.length; ++i) {
            m0[0] += signal[0][rois[i]][0];

            for(int j = 0; j < signal.length; ++j) {
                if(signal[j][rois[i]][0] > m0[1]) {
                    m0[1] = signal[j][rois[i]][0];
                }
            }
        }

        m0[0] /= (double)rois.length;
        return m0;
    }

    /**
     * Fits one mode. It collects (TE, mean ROI signal) points, records the first two in-phase and
     * opposed echoes, and updates ff. It returns null for out when either opposed echo is missing,
     * and for complex when both are. With fewer than two points the result keeps its defaults.
     */
    public double[] getT2(String mode, double[][] TE, double[][][] signal, int[] rois, double[] initParams) {
        int nb = 0;
        // Slots: [0] T2*, [1] rounded 1000/T2*, [2] fitted amplitude, [3] offset, [4] complex T2*,
        // [5] and [6] ff[0] and ff[1], [7] to [9] model fat fractions, [10] complex fat fraction,
        // [11] R², [12] quality 0/1/2.
        double[] results = new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -999.0D, -999.0D, -999.0D, -999.0D, -999.0D, -999.0D, 0.0D, 0.0D, 0.0D};
        int length = rois.length;
        double[] myXtemp = new double[TE.length];
        double[] myYtemp = new double[TE.length];
        double signalOut1 = 0.0D;
        double signalIn1 = 0.0D;
        double signalOut2 = 0.0D;
        double signalIn2 = 0.0D;
        double TEin1 = 0.0D;
        double TEin2 = 0.0D;
        double TEout1 = 0.0D;
        double TEout2 = 0.0D;
        boolean continueLoop = true;

        double residue;
        for(int nbIn = 0; nbIn < TE.length; ++nbIn) {
            // Column 1 holds the echo's phase in cycles; its fractional part separates in-phase
            // echoes (near whole numbers) from opposed ones (near halves).
            residue = TE[nbIn][1] % 1.0D;
            // The in mode keeps echoes with a fraction below 0.2 or above 0.8, and the out mode
            // keeps those between 0.3 and 0.7. Every other mode keeps all echoes with TE above 0,
            // until truncation clears continueLoop.
            if(TE[nbIn][0] > 0.0D && continueLoop && (mode.contains("in") && (residue < 0.2D || residue > 0.8D) || mode.contains("out") && residue < 0.7D && residue > 0.3D || !mode.contains("in") && !mode.contains("out"))) {
                myXtemp[nb] = TE[nbIn][0];
                myYtemp[nb] = 0.0D;

                for(int i = 0; i < rois.length; ++i) {
                    myYtemp[nb] += signal[nbIn][rois[i]][0];
                }

                myYtemp[nb] /= (double)rois.length;
                // Sorts by phase value. For example 0.5 becomes out1, 1.0 in1, 1.5 out2 and 2.0
                // in2. Only echoes that passed the filter are recorded, so in and out calls see
                // only their own kind.
                if(TE[nbIn][1] > 0.4D && TE[nbIn][1] < 0.6D) {
                    signalOut1 = myYtemp[nb];
                    TEout1 = TE[nbIn][0];
                } else if(TE[nbIn][1] > 0.8D && TE[nbIn][1] < 1.1D) {
                    signalIn1 = myYtemp[nb];
                    TEin1 = TE[nbIn][0];
                } else if(TE[nbIn][1] > 1.3D && TE[nbIn][1] < 1.6D) {
                    signalOut2 = myYtemp[nb];
                    TEout2 = TE[nbIn][0];
                } else if(TE[nbIn][1] > 1.7D && TE[nbIn][1] < 2.1D) {
                    signalIn2 = myYtemp[nb];
                    TEin2 = TE[nbIn][0];
                }

                // Subtracts the noise passed in initParams[2] and clamps at zero, so with noise 10
                // a signal of 7 becomes 0.
                if(mode.contains("sub")) {
                    myYtemp[nb] -= initParams[2];
                    if(myYtemp[nb] < 0.0D) {
                        myYtemp[nb] = 0.0D;
                    }

                    ++nb;
                } else if(!mode.contains("trunc") && !mode.contains("extra")) {
                    ++nb;
                } else if(myYtemp[nb] > this.noiseSelected) {
                    this.longestTE = TE[nb][0];
                    ++nb;
                } else {
                    // first echo at or below the noise level: stop collecting points
                    myXtemp[nb] = 0.0D;
                    myYtemp[nb] = 0.0D;
                    continueLoop = false;
                }
            }
        }

        if(mode.contains("trunc") && traceMode > 0) {
            System.out.println("Truncation using threeshold of:" + this.noiseSelected + " keeps " + nb + "/" + TE.length);
        }

        // Two-point value: for in1 = 100 and out1 = 60 it gives (100 - 60) * 100 / 200 = 20.0.
        if(signalOut1 > 0.0D && signalIn1 > 0.0D) {
            this.ff[0] = PeltaNex.round((signalIn1 - signalOut1) * 100.0D / (2.0D * signalIn1), 1);
        }

        // Three-point value averaging both in-phase echoes: for in1 = 100, in2 = 80 and out2 = 50
        // it gives (90 - 50) * 100 / 180 = 22.2.
        if(signalOut2 > 0.0D && signalIn1 > 0.0D && signalIn2 > 0.0D) {
            this.ff[1] = PeltaNex.round(((signalIn1 + signalIn2) / 2.0D - signalOut2) * 100.0D / (signalIn1 + signalIn2), 1);
        }

        if(mode.contains("out") & (signalOut1 == 0.0D | signalOut2 == 0.0D)) {
            return null;
        } else if(mode.contains("complex") & signalOut1 == 0.0D & signalOut2 == 0.0D) {
            return null;
        } else {
            double[] myX = new double[nb];
            double[] myY = new double[nb];
            System.arraycopy(myXtemp, 0, myX, 0, nb);
            System.arraycopy(myYtemp, 0, myY, 0, nb);
            // Pads short decays. With 8 echoes and only 2 kept points it adds 2, a point (0, m0)
            // in front and one at the last TE with signal 0. With 4 kept points, 4 < 8 - 3 holds,
            // so it adds only the trailing zero point, which sits at the same TE as the last real
            // point.
            if(mode.contains("extra") && nb > 0) {
                int addPoints = 0;
                if(nb < 3 && TE.length > 5) {
                    addPoints = 2;
                } else if(nb < TE.length - 3) {
                    addPoints = 1;
                }

                if(addPoints > 0) {
                    double[] temp = new double[nb + addPoints];
                    // With one added point the offset addPoints - 1 is 0, so the data stay at the
                    // front; with two they shift right by one to free slot 0.
                    System.arraycopy(myX, 0, temp, addPoints - 1, nb);
                    if(addPoints == 2) {
                        temp[0] = 0.0D;
                    }

                    temp[temp.length - 1] = myX[myX.length - 1];
                    myX = new double[nb + addPoints];
                    System.arraycopy(temp, 0, myX, 0, nb + addPoints);
                    System.arraycopy(myY, 0, temp, addPoints - 1, nb);
                    if(addPoints == 2) {
                        // In extra mode initParams[0] is still m0[0], because the amplitude reseed
                        // below is skipped for extra.
                        temp[0] = initParams[0];
                    }

                    temp[temp.length - 1] = 0.0D;
                    myY = new double[nb + addPoints];
                    System.arraycopy(temp, 0, myY, 0, nb + addPoints);
                }

                nb += addPoints;
            }

            // A fit needs at least two points; otherwise only the fat-fraction slots below are
            // filled.
            if(nb > 1) {
                CurveFitter myFit = new CurveFitter(myX, myY);
                if(mode.contains("complex")) {
                    if(traceMode > 1) {
                        System.out.println("---- COMPLEX");
                    }

                    if(traceMode > 1) {
                        System.out.println("initParams=" + Arrays.toString(initParams));
                    }

                    if(traceMode > 1) {
                        System.out.println("myX=" + Arrays.toString(myX));
                    }

                    if(traceMode > 1) {
                        System.out.println("myY=" + Arrays.toString(myY));
                    }

                    // Fits userFunction with three parameters: amplitude, T2*, and fat fraction as
                    // a fraction of 1. The fitted T2* is used directly, so 1000/20 gives 50 in
                    // slot 1.
                    myFit.doCustomFit(this, 3, "", initParams, (double[])null, false);
                    results[0] = PeltaNex.round(myFit.getParams()[1], 1);
                    results[1] = (double)Math.round(1000.0D / myFit.getParams()[1]);
                    results[4] = results[0];
                    results[5] = this.ff[0];
                    results[6] = this.ff[1];
                    results[10] = PeltaNex.round(myFit.getParams()[2] * 100.0D, 1);
                    this.ff[5] = results[10];
                    if(traceMode > 1) {
                        System.out.println("FF complex= " + this.ff[5]);
                    }

                    if(traceMode > 1) {
                        System.out.println("getParams= " + Arrays.toString(myFit.getParams()));
                    }
                } else {
                    if(!mode.contains("extra")) {
                        // Seeds the amplitude at 1.2 times the larger of the first two points, so
                        // for 90 and 80 the seed is 108.
                        if(myY[0] < myY[1]) {
                            initParams[0] = myY[1] * 1.2D;
                        } else {
                            initParams[0] = myY[0] * 1.2D;
                        }
                    }

                    // Turns the T2* guess into a rate for y = a*exp(b*x): 20 becomes -0.05, and a
                    // fitted b of -0.04 gives T2* = 25 and slot 1 = 40.
                    initParams[1] = -1.0D / initParams[1];
                    myFit.setInitialParameters(initParams);
                    if(mode.contains("offset")) {
                        initParams[1] = -initParams[1];
                        myFit.doFit(11);
                    } else {
                        myFit.doFit(4);
                    }

                    results[0] = PeltaNex.round(-(1.0D / myFit.getParams()[1]), 1);
                    results[1] = (double)Math.round(-myFit.getParams()[1] * 1000.0D);
                }

                if(traceMode > 1) {
                    System.out.println("");
                }

                if(traceMode > 1) {
                    System.out.println("------- mode= " + mode + " ----:");
                }

                if(traceMode > 1) {
                    System.out.println("initParams= " + Arrays.toString(initParams));
                }

                if(traceMode > 1) {
                    System.out.println("myX= " + Arrays.toString(myX));
                }

                if(traceMode > 1) {
                    System.out.println("myY= " + Arrays.toString(myY));
                }

                if(traceMode > 1) {
                    System.out.println("getParams= " + Arrays.toString(myFit.getParams()));
                }

                if(traceMode > 1) {
                    System.out.println("getIterations= " + myFit.getIterations());
                }

                if(traceMode > 1) {
                    System.out.println("getFitGoodness= " + myFit.getFitGoodness());
                }

                results[2] = (double)Math.round(myFit.getParams()[0]);
                if(mode.contains("offset") && myFit.getNumParams() > 2) {
                    results[0] = -results[0];
                    results[1] = -results[1];
                    // Stores the negated rounded offset, so a positive fitted c gives a negative
                    // slot 3, and that sign is what the quality check below reads.
                    results[3] = (double)(-Math.round(myFit.getParams()[2]));
                } else if(mode.contains("sub")) {
                    // The sub mode reports the noise level it subtracted.
                    results[3] = initParams[2];
                } else {
                    results[3] = 0.0D;
                }

                results[11] = PeltaNex.round(myFit.getRSquared(), 3);
                if(traceMode > 1) {
                    System.out.println("origin= " + results[2] + ", T2*=" + results[0] + ", offset*=" + results[3] + ", correlation r2=" + results[11]);
                }

                // Quality 0 when T2* is under twice the first echo time (for a first TE of 1.2,
                // anything below 2.4), 1 when R² < 0.8, and 2 otherwise.
                if(results[0] < 2.0D * TE[0][0]) {
                    results[12] = 0.0D;
                } else if(results[11] < 0.8D) {
                    results[12] = 1.0D;
                } else {
                    results[12] = 2.0D;
                }

                if(mode.contains("offset") && myFit.getNumParams() > 2 && results[3] < 0.0D) {
                    results[12] = 1.0D;
                }
            }

            // Predicts the in-phase signal at out1 from the in fit as amplitude*exp(-TE/T2*). For
            // 100 predicted and 60 measured this gives 20.0. When the echo was not collected in
            // this call, it falls back to the fully modelled getFFT2star value.
            if(TEout1 > 0.0D && signalOut1 > 0.0D && this.in != null) {
                if(this.in[2] > 0.0D) {
                    double signalIn = this.in[2] * Math.exp(-TEout1 / this.in[0]);
                    if(signalIn > 0.0D) {
                        this.ff[2] = PeltaNex.round((signalIn - signalOut1) * 100.0D / (2.0D * signalIn), 1);
                    }
                }

                // If the prediction is not positive, the slot takes whatever ff[2] already held,
                // -999 or an earlier value.
                results[7] = this.ff[2];
            } else if(this.in != null && this.out != null) {
                results[7] = this.getFFT2star("out1");
            }

            // Mirrors the check above, using the out fit's predicted opposed signal at in1 against
            // the measured in1 signal.
            if(TEin1 > 0.0D && signalIn1 > 0.0D && this.out != null) {
                if(this.out[2] > 0.0D) {
                    double signalOut = this.out[2] * Math.exp(-TEin1 / this.out[0]);
                    if(signalOut > 0.0D) {
                        this.ff[3] = PeltaNex.round((signalIn1 - signalOut) * 100.0D / (2.0D * signalIn1), 1);
                    }
                }

                results[8] = this.ff[3];
            } else if(this.in != null && this.out != null) {
                results[8] = this.getFFT2star("in1");
            }

            if(TEout2 > 0.0D && signalOut2 > 0.0D && this.in != null) {
                if(this.in[2] > 0.0D) {
                    double signalIn = this.in[2] * Math.exp(-TEout2 / this.in[0]);
                    if(signalIn > 0.0D) {
                        this.ff[4] = PeltaNex.round((signalIn - signalOut2) * 100.0D / (2.0D * signalIn), 1);
                    }
                }

                results[9] = this.ff[4];
            } else if(this.in != null && this.out != null) {
                results[9] = this.getFFT2star("out2");
            }

            return results;
        }
    }

    /**
     * Computes a fat fraction from the in and out fits alone, evaluated at a nominal echo time.
     * The four echo names use 1 to 4 times 3.65 divided by ViewerControl.currentMRField. Any other
     * name leaves TE at 0, which compares the two fitted amplitudes.
     */
    public double getFFT2star(String echo) {
        double TE = 0.0D;
        double FF = -999.0D;
        if(((this.in != null?1:0) & (this.out != null?1:0)) != 0) {
            if(echo.equals("out1")) {
                TE = 3.65D / ViewerControl.currentMRField;
            }

            if(echo.equals("in1")) {
                TE = 7.3D / ViewerControl.currentMRField;
            }

            if(echo.equals("out2")) {
                TE = 10.95D / ViewerControl.currentMRField;
            }

            if(echo.equals("in2")) {
                TE = 14.6D / ViewerControl.currentMRField;
            }

            double signalIn = this.in[2] * Math.exp(-TE / this.in[0]);
            double signalOut = this.out[2] * Math.exp(-TE / this.out[0]);
            // A failed "in" fit (T2* or origin 0) gives signalIn 0: FF stays "no result" (-999).
            if(signalIn > 0.0D) {
                FF = PeltaNex.round((signalIn - signalOut) * 100.0D / (2.0D * signalIn), 1);
            }
        }

        return FF;
    }

    /**
     * Picks the reported result. When a complex fit exists, its model fat-fraction slots 4 to 8
     * are always copied. Its T2* is adopted only if it rounds to the same scale as the reference
     * fit, with truncation preferred, then subtraction, then basic. For example, 25/20 rounds to 1
     * and is accepted, while 35/20 rounds to 2 and is rejected.
     */
    public void findOptimumT2(double[][] TE) {
        if(this.complex != null) {
            int i;
            for(i = 4; i < 9; ++i) {
                this.optimal[i] = this.complex[i];
            }

            if(this.truncation != null) {
                if(Math.round(this.complex[0] / this.truncation[0]) == 1L) {
                    for(i = 0; i < 4; ++i) {
                        this.optimal[i] = this.complex[i];
                    }

                    this.optimal[11] = this.complex[11];
                    this.optimal[12] = this.complex[12];
                    // Slot 11 is overwritten with method code 7, which replaces the copied R².
                    this.optimal[11] = 7.0D;
                }
            } else if(this.subtraction != null) {
                if(Math.round(this.complex[0] / this.subtraction[0]) == 1L) {
                    for(i = 0; i < 4; ++i) {
                        this.optimal[i] = this.complex[i];
                    }

                    this.optimal[11] = this.complex[11];
                    this.optimal[11] = 7.0D;
                }
            } else if(this.basic != null) {
                if(Math.round(this.complex[0] / this.basic[0]) == 1L) {
                    for(i = 0; i < 4; ++i) {
                        this.optimal[i] = this.complex[i];
                    }

                    this.optimal[11] = this.complex[11];
                    this.optimal[12] = this.complex[12];
                    this.optimal[11] = 7.0D;
                }
            }
        } else {
            int i;
            // Without a complex fit, fat above 5% (by the two-point value) selects the
            // in-phase-only fit as code 3. Otherwise it chooses truncation (6), then subtraction
            // (5), then basic (1).
            if(this.ff[0] > 5.0D && this.in != null) {
                for(i = 0; i < 4; ++i) {
                    this.optimal[i] = this.in[i];
                }

                this.optimal[11] = this.in[11];
                this.optimal[12] = this.in[12];
                this.optimal[11] = 3.0D;
            } else if(this.truncation != null) {
                for(i = 0; i < 4; ++i) {
                    this.optimal[i] = this.truncation[i];
                }

                this.optimal[11] = this.truncation[11];
                this.optimal[12] = this.truncation[12];
                this.optimal[11] = 6.0D;
            } else if(this.subtraction != null) {
                for(i = 0; i < 4; ++i) {
                    this.optimal[i] = this.subtraction[i];
                }

                this.optimal[11] = this.subtraction[11];
                this.optimal[12] = this.subtraction[12];
                this.optimal[11] = 5.0D;
            } else {
                // This last branch reads basic even when that mode was not requested.
                for(i = 0; i < 4; ++i) {
                    this.optimal[i] = this.basic[i];
                }

                this.optimal[11] = this.basic[11];
                this.optimal[12] = this.basic[12];
                this.optimal[11] = 1.0D;
            }
        }

        if(traceMode > 1) {
            System.out.println("optimal T2 method = " + PeltaNex.T2FittingList[(int)this.optimal[11]]);
        }

    }

    /**
     * Evaluates |A*exp(-x/T2*) * ((1 - f) + f * Σ wᵢ*exp(iφᵢ))| with params = [A, T2*, f]. Water
     * and fat share the same decay. When no peak has a positive weight, the sum stays 0 and the
     * model reduces to A*exp(-x/T2*)*(1 - f).
     */
    public double userFunction(double[] params, double x) {
        double phase = 0.0D;
        Complex term = new Complex(0.0D);
        Complex sum = new Complex(0.0D);
        double waterSignal = -x / params[1];
        waterSignal = params[0] * Math.exp(waterSignal);
        double fatSignal = -x / params[1];
        fatSignal = params[0] * Math.exp(fatSignal);
        int peakCount = 0;

        // sum of the fat peaks, each with its own phase evolution at echo time x
        for(int i = 0; i < PeltaNex.multiPeaks; ++i) {
            if(PeltaNex.fatPeaks[i][0] > 0.0D) {
                // TEip is the echo time at which this peak's phase completes one full turn, so at
                // x = TEip the phase is 2π and the peak adds in line with water.
                double TEip = 1000.0D / Math.abs(this.mrFrequency * PeltaNex.fatPeaks[i][1]);
                phase = 2.0D * x / TEip;
                phase *= Math.PI;
                term = new Complex(0.0D, phase);
                term = term.exp();
                term = term.multiply(PeltaNex.fatPeaks[i][0]);
                if(peakCount == 0) {
                    sum = term;
                } else {
                    sum = sum.add(term);
                }

                ++peakCount;
            }
        }

        // Scales the peak sum by the fat fraction and the decayed amplitude before adding the
        // water part, so f = 0.2 weights fat by 0.2 and water by 0.8.
        sum = sum.multiply(params[2]);
        sum = sum.multiply(fatSignal);
        sum = sum.add(waterSignal * (1.0D - params[2]));
        return sum.abs();
    }

    static {
        // Copies the value once, when the class loads, so later changes to PeltaNex.traceMode are
        // not seen here.
        traceMode = PeltaNex.traceMode;
    }
}
