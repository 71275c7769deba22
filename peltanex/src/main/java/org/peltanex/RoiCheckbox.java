package org.peltanex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class RoiCheckbox extends JCheckBox {
	/**
	 * ROI Name.
	 */
	private String name = "";
	/**
	 * ROI short Name.
	 */
	private String shortName = "";

	/**
	 * State of the roiCheckbox, true = defined, false = not defined.
	 */
	private boolean isChecked;
	/**
	 * State of the roiCheckbox, true = the next to be defined.
	 */
	private boolean isNextOne = false;
	/**
	 * State of the roiCheckbox, true = already defined.
	 */
	private boolean isDone = false;
	/**
	 * Hierarchy rank to draw the ROI.
	 */
	private int rank;
	/**
	 * Color of the ROI.
	 */
	private Color color;
	
	private static Font selectedFont = PeltaNex.BOLD_FONT;
	private static Font unSelectedFont = PeltaNex.PLAIN_FONT;
	private static Color unSelectedColor = new Color(190,190,190);
	
	private RoiCheckbox currentROI = this;
	/**
	 * Actions when the roi check is switched
	 */
	
	ActionListener actionlistener = new ActionListener() {
		public void actionPerformed(ActionEvent actionEvent) {
			// The source is cast to AbstractButton, so this listener only suits button events; the
			// new selection state is read from the model after the toggle.
			AbstractButton aButton = (AbstractButton) actionEvent
					.getSource();
			isChecked = aButton.getModel().isSelected();
			// Unchecking clears the ROI at this rank on every panel: overlay, cached signal per
			// echo time and the matching T2* result slot.
			if (isChecked == false){
				currentROI.useColor(unSelectedColor);
				currentROI.setDone(false);
				ViewerView.setROIstate(false, rank);
				ViewerControl.setNbROIenabled(ViewerControl.getNbROIenabled()-1);
				for (int p = 0; p < ViewerControl.aJPanels.length; p++) {
					String nameRoi = "";
					// A null entry leaves nameRoi empty, so the panel is skipped rather than
					// cleared twice.
					if (ViewerControl.aJPanels[p].aRois[rank] != null) {
						nameRoi = ViewerControl.aJPanels[p].aRois[rank].getName();
						ViewerControl.aJPanels[p].aRois[rank] = null;
					}
					if (!nameRoi.equals("")) {
						ViewerControl.aOverlays[p].remove(nameRoi);
						ViewerControl.aJPanels[p].repaint();
						for (int i = 0; i < ViewerControl.aJPanels[p].TE.length; i++)
							ViewerControl.aJPanels[p].signal[i][rank] = null;
						System.out.println("ROI: ResultControl.getT2starResults for panel "+p);
						// Results are recomputed before the named slot is nulled, so the slot
						// stays cleared even if the recomputation fills it.
						ResultControl.getT2starResults(
								ViewerControl.aJPanels[p], -1);
						if (nameRoi.startsWith("S")) {
							ViewerControl.aJPanels[p].T2starResults[2] = null;
						}
						if (nameRoi.startsWith("P")) {
							ViewerControl.aJPanels[p].T2starResults[3] = null;
						}
						if (nameRoi.startsWith("H")) {
							ViewerControl.aJPanels[p].T2starResults[4] = null;
						}
						if (nameRoi.startsWith("F")) {
							ViewerControl.aJPanels[p].T2starResults[5] = null;
						}
					}
				}
			} else {
				if (name.startsWith("Other"))
					;
				currentROI.useColor(currentROI.color);
				ViewerView.setROIstate(true, rank);		
				ViewerControl.setNbROIenabled(ViewerControl.getNbROIenabled()+1);
			}
			// The next ROI to draw is recomputed after every toggle, in both directions, since the
			// enabled count has just changed.
			ViewerControl.nextRoi = ViewerControl.setNextClick();
			System.out.println("ROI: nextRoi=" + ViewerControl.nextRoi);
			
			PeltaNex.updateResultsAndReport(true);  
		}
	};
	
	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setColor(Color color) {
		this.color = color;
		this.setForeground(color);
	}
	
	public void useColor(Color color) {
		this.setForeground(color);
	}
	
	/**
	 * Mark as the roi which will be done with the next click.
	 * @param next
	 */
	public void setNextOne(boolean next) {
		this.isNextOne = next;
		// The HTML label shows the name in the ROI color plus a green "next click" marker; turning
		// it off restores the plain name and the checked or grey color.
		if (next) {
			this.setText("<html><span style='color:"+getHtmlColor(color)+"'>"+name+"</span> &nbsp; <span style='color:#2EFE2E'>&#8678; next click</span></html>");
		} else {
			this.setText(name);			
			if (isChecked){
				this.setForeground(color);
			}
			else {
				this.setForeground(unSelectedColor);
			}
		}

	}
private JOptionPane JOptionPane(){
	return null;
}
	void defineROI(){
		final JFrame frame = new JFrame("Add a ROI");
	    final JPanel roiPane = new JPanel();
	    frame.getContentPane().add(roiPane, BorderLayout.CENTER);
	    frame.setSize(300, 200);
	    frame.setVisible(true);
	}
	
	
	/**
	 * Return the state of the roiCheckbox isNextOne variable. 
	 * @return
	 */
	public boolean isNextOne() {
		return isNextOne;
	}
	/**
	 * Return the name of the RoiCheckbox.
	 * @return
	 */
	public String getName() {
		return name;
	}
	/**
	 * Set the Name of the RoiCheckbox
	 * @param name
	 */
	public void setName(String name) {
		this.name=name;
		this.setText(name);
	}
	/**
	 * Return the ROI short name.
	 * @return
	 */
	public String getShortName() {
		return shortName;
	}
	/**
	 * Set the ROI short name
	 * @param name
	 */
	public void setShortName(String name) {
		this.shortName=name;
	}

	/**
	 * Return the current state of the RoiCheckbox.
	 * @return
	 */
	public boolean isChecked( ) {
		return isChecked;
	}
	
	/**
	 * Define if the ROI is already defined or not.
	 * @param isDone
	 */
	public void setDone(boolean isDone) {
		this.isDone = isDone;
	}
	
	/**
	 * Return true if the ROI already done.
	 */
	public boolean isDone() {
		return this.isDone;
	}
	
	
	/**
	 * Set the state of the RoiCheckbox.
	 * @param myState
	 */
	public void setState(boolean myState) {
		this.isChecked=myState;
		
	}

	
	
	/**
	 * Construct a RoiCheckbox.
	 * @Param String name: name of the ROI
	 * @Param boolean initState: initial state (true or false)
	 * @Param Color color: color of the ROI when selected
	 * 
	 */
	public RoiCheckbox(String name, String shortName, boolean initState, int rank, Color color) {
		// Name, state, rank and color must be set before the listener is added, since it reads
		// rank and color.
		super(name);
		setName(name);
		setShortName(shortName);
		setState(initState);
		setRank(rank);
		setColor(color);
		
		this.setForeground(color);
		addActionListener(actionlistener);
		// Both branches are the same because isNextOne is always false while the constructor runs.
		if (initState) {
			if (isNextOne) {				
				this.setFont(selectedFont);
				this.setSelected(initState);
			} else {
				this.setFont(selectedFont);
				this.setSelected(initState);
			}
		}
		else {
			this.setFont(unSelectedFont);
			this.setForeground(unSelectedColor);
			this.setSelected(initState);
		}
		
	}
	/**
	 * make an HTML color Code for the label in RoiCheckbox.
	 */
	public String getHtmlColor(Color c){
		// Produces a CSS color, e.g. Color(255,0,0) gives "rgb(255,0,0)".
		return "rgb("+String.valueOf(c.getRed())+","+String.valueOf(c.getGreen())+","+String.valueOf(c.getBlue())+")";
	}
}
