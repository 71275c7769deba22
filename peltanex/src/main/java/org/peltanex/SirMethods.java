/*
 * Computes liver iron estimates from signal intensities. For each acquisition row it divides the
 * mean liver-ROI signal by the mean muscle-ROI signal to get an SM ratio and files it under a slot
 * chosen from TE[i][1]. It then turns that ratio into a per-slot Gandon value with formulas that
 * depend on field strength. selectGandonLIC picks one slot's value as gandon, and below 2
 * getAlustizaLIC combines slots 1 and 3 into alustiza. Both constructors run the whole computation
 * at once; the public fields hold the results, with -1 or -999 meaning not computed.
 */
package org.peltanex;

public class SirMethods {

	static int traceMode;

	public double SM[] = new double[6];							// SM index
	public int gandon;											// Gandon value
	public int gandonSelection;
	public int gandonDetails[];
	public int alustiza;										// Alustiza value

	/**
	 * Takes the field strength currently held by ViewerControl.
	 */
	public SirMethods(double[][] TE, double[][][] signal, int[] LiverRois, int[] MuscleRois) {

		setSirMethods(TE, signal, LiverRois, MuscleRois, ViewerControl.currentMRField);
	}

	public SirMethods(double[][] TE, double[][][] signal, int[] LiverRois, int[] MuscleRois, double currentMRField) {

		setSirMethods(TE, signal, LiverRois, MuscleRois, currentMRField);
	}


	/**
	 * Resets every result first, so a reused instance keeps nothing from an earlier call; signal
	 * is indexed [row][roi][0].
	 */
	public void setSirMethods(double[][] TE, double[][][] signal, int[] LiverRois, int[] MuscleRois, double currentMRField){
		SM = new double[]{ -1., -1., -1., -1., -1., -1., -1.};
		gandon = -999;
		gandonSelection = -1;
		gandonDetails = new int[]{-999,-999,-999,-999,-999,-999,-999};
		alustiza = -999;
		

		for (int i = 0; i < TE.length; ++i) {			
			// Calcul de l'indice SM
			int numSeq = -1;
			double sm = 0.;
			for (int j = 0; j < LiverRois.length; ++j) {
				sm += signal[i][LiverRois[j]][0];
			}
			sm = sm / LiverRois.length;					// Moyenne ROI Foie


			double meanMuscle = 0.;
			for (int j = 0; j < MuscleRois.length; ++j) {
				meanMuscle += signal[i][MuscleRois[j]][0];
			}
			meanMuscle = meanMuscle / MuscleRois.length;
			sm = sm / meanMuscle;
			sm = PeltaNex.round(sm, 2);


			// Si on est dans une des seq possible

			// Attention : order of SM[] -> 0.5, 1, 2, 3, 4, 5 and 6mn : index 0 to 6
			if (TE[i][1]>0.4 && TE[i][1]<0.6) {
				// Slot 0 accepts values within 0.1 of 0.5; the other slots accept values within
				// 0.2 of 1 to 6. A value outside every band leaves numSeq at -1 and the row is
				// ignored. Example: TE[i][1]=2.1 selects slot 2.
				numSeq = 0;
			}
			else if (TE[i][1]>0.8 && TE[i][1]<1.2) {
				numSeq = 1;
			}
			else if (TE[i][1]>1.8 && TE[i][1]<2.2) {
				numSeq = 2;
			}
			else if (TE[i][1]>2.8 && TE[i][1]<3.2) {
				numSeq = 3;
			}
			else if (TE[i][1]>3.8 && TE[i][1]<4.2) {
				numSeq = 4;
			}
			else if (TE[i][1]>4.8 && TE[i][1]<5.2) {
				numSeq = 5;
			} 
			else if (TE[i][1]>5.8 && TE[i][1]<6.2) {
				numSeq = 6;
			}

			// Significatif
			if (numSeq > -1 ) {
				// A later row in the same band overwrites an earlier one.
				SM[numSeq] = sm;
				gandonDetails[numSeq] = getGandonLIC(sm, numSeq, currentMRField);
			}
		}	

		selectGandonLIC(currentMRField);
				
		if (currentMRField < 2)
			getAlustizaLIC();
	}

	/**
	 * Returns -1 when sm is not positive. Otherwise it applies the linear formula for the slot and
	 * field and clamps negatives to 0, so a slot with no formula at that field, or a field of
	 * exactly 2, yields 0. Example at 1.5T, slot 2, sm=0.8: 180-100*0.8 = 100.
	 */
	public int getGandonLIC(double sm, int numSeq, double currentMRField) {
		double chf = -1;
		if (sm > 0) {

			// Gandon selection
			if (currentMRField < 2) {	// 1.5T

				if (numSeq == 1)
					chf = 380.-230.*sm; 
				if (numSeq == 2)
					chf = 180.-100.*sm; 
				if (numSeq == 3)
					chf = 140.-85.*sm; 
				if (numSeq == 4)
					chf = 100.-62.*sm; 


			} else if (currentMRField > 2) { // 3T
				if (numSeq == 0)
					chf = 613.-769.*sm; 

				if (numSeq == 1)
					chf = 225.-170.*sm; 

				if (numSeq == 2)
					chf = 195.-162.*sm; 

				if (numSeq == 3)
					chf = 105.-100.*sm; 

				if (numSeq == 4)
					chf = 90.-70.*sm;
				
				if (numSeq == 5)
					chf = 65.-50.*sm;

				if (numSeq == 6)
					chf = 55.-20.*sm;

			}
			if (chf < 0)
				chf = 0;



		}

		return  (int) Math.round(chf);
	}


	/**
	 * At 1.5T the cascade runs only when slots 1 to 3 are all computed. Each branch tests value
	 * ranges and picks a slot; negative codes mean no usable slot and leave gandon at -999.
	 */
	public void selectGandonLIC(double currentMRField) {
		// Gandon
		if (currentMRField < 2) {
			if (gandonDetails[3] >-1 && gandonDetails[2] > -1 && gandonDetails[1] > -1){
				// Gandon selection
				if (gandonDetails[4] > -1 && gandonDetails[4] < 60 && gandonDetails[3] > -1 && gandonDetails[3] < 105 && gandonDetails[2] > -1 && gandonDetails[2] < 130) {
					gandonSelection = 4;
				}
				else if (gandonDetails[3]<60&&gandonDetails[4]>0){
					gandonSelection = -2;
				}	
				else if (gandonDetails[3]<55&&gandonDetails[4]<0){
					gandonSelection = 3;
				}
				else if (gandonDetails[3] > 50 && gandonDetails[3] < 105 && gandonDetails[2] >= 50 && gandonDetails[2] < 140) {
					gandonSelection = 3;
				}
				else if (gandonDetails[3]>65&&gandonDetails[3]<105&&gandonDetails[2]<0&&gandonDetails[1]<210&&gandonDetails[1]> -1){
					gandonSelection = 3;
				}
				else if (gandonDetails[3] > -1 && gandonDetails[3]  < 95)
					gandonSelection = -3;
				else if (gandonDetails[2] > 100 && gandonDetails[2] < 150 && gandonDetails[1]> 50 && gandonDetails[1]<220) {
					gandonSelection = 2;
				}
				else if (gandonDetails[2]>-1&&gandonDetails[2]<140){
					gandonSelection = -4;}
				else if (gandonDetails[3]<0 &&gandonDetails[2]<0){
					gandonSelection = -5;}
				else if (gandonDetails[1] > 150 && gandonDetails[1] < 300)
					gandonSelection = 1;
				else if (gandonDetails[1] >= 300)
					gandonSelection = 1;

				// Negative selections mean no usable sequence
				if (gandonSelection>0){
					gandon = gandonDetails[gandonSelection];
				}
			}
		}
		else if (currentMRField > 2) { // 3T : keep the highest value over the sequences
			int i = -1;
			// Slot 0 counts only when slot 1 exceeds 150 and slot 0 exceeds slot 1; the strict
			// comparisons after it leave gandon at the largest value, with ties kept by the
			// earlier slot.
			if ((gandonDetails[0] > -1)&(gandonDetails[1] > 150)&(gandonDetails[0] > gandonDetails[1])){ gandon = gandonDetails[0]; i=0;}
			if (gandonDetails[1] > gandon){ gandon = gandonDetails[1]; i=1;}
			if (gandonDetails[2] > gandon){ gandon = gandonDetails[2]; i=2;}
			if (gandonDetails[3] > gandon){ gandon = gandonDetails[3]; i=3;}
			if (gandonDetails[4] > gandon){ gandon = gandonDetails[4]; i=4;}
			if (gandonDetails[5] > gandon){ gandon = gandonDetails[5]; i=4;}
			if (gandonDetails[6] > gandon){ gandon = gandonDetails[6]; i=5;}
			gandonSelection = i;
		}


	}

	// Alustiza
	public void getAlustizaLIC() {
		// If sm = 0 cannot be computed ...
		if (( SM[1] > 0) && ( SM[3] >0))
			alustiza = (int) Math.round(Math.exp(5.808-0.877*SM[3]-1.518*(SM[1])));
	}

}
