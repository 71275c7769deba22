/*
 * Builds the viewer's main panel: a fixed-width left column with patient and study details, an ROI
 * checkbox list and the selected ROI's data, and a right pane that holds image sub-panels in a
 * grid. Nearly all state is static, so ViewerControl drives the view through static setters and
 * reads ROI names, colors and states by rank. ROI descriptions live in parallel arrays grouped by
 * kind in a fixed order, and drawRoiPanel rebuilds the checkbox column from them. The grid is laid
 * out lazily in paintComponent from the stack count and aspect ratio. Most static methods use
 * panes the constructor creates, so it must run first.
 */
package org.peltanex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ViewerView extends JPanel{
	
	/**
	 * Both panes are created in the constructor and stay null until then; the right pane holds the
	 * image grid.
	 */
	static JPanel leftViewerPane, rightViewerPane;
	static JPanel patientInfoInnerPane, studyInfoInnerPane, seriePane;
	static JLabel patientInfoLabel, studyInfoLabel, roiDataLabel;
	
	static Font PLAIN_FONT = PeltaNex.PLAIN_FONT;
	static Font BOLD_FONT = PeltaNex.BOLD_FONT;
	
	/** Number of stacks displayed in the viewer*/
	public static int nStacks = 0;
	
	/** Trace level; above 1, debug output is printed to the console*/
	static int traceMode = PeltaNex.traceMode;
	
	/** Array which contains ROI checkboxes */
	public static RoiCheckbox [] roiCheckbox = new RoiCheckbox[0];
	
	/** Full name of the ROI, used to display the checkbox */
	public static String[] nameROI = new String[0];
	
	/** Short name of the ROI */
	public static String[] shortNameROI = new String[0];
	
	/** Type of ROI (e.g. circle)*/
	static String[] roiType = new String[0];
	
	/** State of the ROI: checked or unchecked*/
	static boolean [] roiState = new boolean[0];
	
	/** Size of the ROI*/
	static int [] roiSize = new int[0];
	
	/** Color of the ROI in the viewer*/
	public static Color[] roiColor = new Color[0];
	
	/**
	 * Per-kind colors copied into roiColor when entries are built; tube and other entries share
	 * otherColor.
	 */
	public static Color liverColor = Color.ORANGE;
	public static Color muscleColor = new Color(240,177,177);
	public static Color spleenColor = new Color(255,140,228);
	public static Color noiseColor = Color.CYAN;
	public static Color pancreasColor = Color.MAGENTA;
	public static Color heartColor = Color.RED;
	public static Color fatColor = Color.YELLOW;
	public static Color boneMarrowColor = Color.WHITE;
	public static Color otherColor = Color.WHITE;
	
	private boolean panelsExist = false;
	
	static JPanel shape;
	static JComboBox shapeSelect = new JComboBox();
	static DefaultComboBoxModel shapeListModel = new DefaultComboBoxModel(new String[]{""});
	
	static DefaultComboBoxModel roiListModel = new DefaultComboBoxModel(PeltaNex.roiList);
	static JComboBox addRoiCB;
	static JComboBox serieSelect;
	
	/**
	 * Columns and rows of the grid last applied by paintComponent; a column count of 0 means no
	 * grid yet, so the next paint with stacks rebuilds.
	 */
	static int shapeMode = 0;
	static int col=0, row=0;
	
	/**
	 * While true, paintComponent sizes the grid from the initial dimensions instead of the right
	 * pane's measured size, which is still 0 before the first layout.
	 */
	static boolean viewerInit = true;
	
	/**
	 * Initial image area is the preferred window size minus the bottom sub-panel height and the
	 * left column width.
	 */
	static int viewerInitialHeight = PeltaNex.preferredHeight - PeltaNex.subPanelHeight;
	static int viewerInitialWidth = PeltaNex.preferredWidth - PeltaNex.leftPanelWidth;
	
	/**
	 * Size of one grid cell, recomputed each time paintComponent applies a new grid.
	 */
	static int singlePanelHeight = viewerInitialHeight;
	static int singlePanelWidth = viewerInitialWidth;
	
	/**
	 * Width divided by height; paintComponent treats a viewerRatio above 1 as landscape and gives
	 * the grid more columns than rows.
	 */
	static double singlePanelRatio = 1;
	static double viewerRatio = 1;
	
	/**
	 * The constructor replaces these with new panels; these instances only keep the fields
	 * non-null beforehand.
	 */
	static JPanel measurePane = new JPanel();
	static JPanel roiPane = new JPanel();
	static JPanel addRoiPane = new JPanel();
	
	public ViewerView(){
		
		// Lays the left column and the image pane side by side; the left column has a fixed width
		// and the right pane takes the rest.
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		this.setMinimumSize(new Dimension(PeltaNex.minWidth, PeltaNex.minHeight - PeltaNex.subPanelHeight));
		this.setPreferredSize(new Dimension(PeltaNex.preferredWidth, viewerInitialHeight));
		this.setMaximumSize(new Dimension(PeltaNex.maxWidth, PeltaNex.maxHeight - PeltaNex.subPanelHeight));
		this.setBackground(Color.BLACK);
		this.setForeground(Color.WHITE);

		leftViewerPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		leftViewerPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth, PeltaNex.minHeight - PeltaNex.subPanelHeight));
		leftViewerPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth, viewerInitialHeight));
		leftViewerPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth, PeltaNex.maxHeight - PeltaNex.subPanelHeight));
		leftViewerPane.setBackground(Color.BLACK);
		leftViewerPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JPanel patientInfoPane = new JPanel();
		patientInfoPane.setBackground(Color.BLACK);
		patientInfoPane.setForeground(Color.WHITE);
		patientInfoPane.setLayout(new BoxLayout(patientInfoPane, BoxLayout.PAGE_AXIS));

		Border borderPatientInfo = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		Border titlePatientInfo = BorderFactory.createTitledBorder(borderPatientInfo, "Patient information",
				TitledBorder.LEADING, TitledBorder.TOP, BOLD_FONT, Color.GRAY);
		
		patientInfoPane.setBorder(titlePatientInfo);
		patientInfoPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-20,80));
		patientInfoPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-20,80));
		patientInfoPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20,80));
		
		patientInfoInnerPane = new JPanel();
		patientInfoInnerPane.setBackground(Color.BLACK);
		patientInfoInnerPane.setForeground(Color.WHITE);
		patientInfoInnerPane.setLayout(new BoxLayout(patientInfoInnerPane, BoxLayout.PAGE_AXIS));
		patientInfoInnerPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		patientInfoInnerPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 50));
		patientInfoInnerPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 50));
		patientInfoInnerPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 50));
		patientInfoPane.add(patientInfoInnerPane);

		patientInfoLabel = new JLabel("No data");
		patientInfoLabel.setForeground(Color.WHITE);
		patientInfoLabel.setBackground(Color.BLACK);
		patientInfoLabel.setFont(BOLD_FONT);
		patientInfoInnerPane.add(patientInfoLabel);
		leftViewerPane.add(patientInfoPane);
		
		JPanel studyInfoPane = new JPanel();
		studyInfoPane.setBackground(Color.BLACK);
		studyInfoPane.setForeground(Color.WHITE);
		studyInfoPane.setLayout(new BoxLayout(studyInfoPane, BoxLayout.PAGE_AXIS));
		
		Border borderStudyInfo = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		Border titleStudyInfo = BorderFactory.createTitledBorder(borderStudyInfo, "Study information",
				TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		
		studyInfoPane.setBorder(titleStudyInfo);
		studyInfoPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-20,105));
		studyInfoPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-20,105));
		studyInfoPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20,105));

		studyInfoInnerPane = new JPanel();
		studyInfoInnerPane.setBackground(Color.BLACK);
		studyInfoInnerPane.setForeground(Color.WHITE);
		studyInfoInnerPane.setLayout(new BoxLayout(studyInfoInnerPane, BoxLayout.PAGE_AXIS));
		studyInfoInnerPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		studyInfoInnerPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 75));
		studyInfoInnerPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 75));
		studyInfoInnerPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 75));
		studyInfoPane.add(studyInfoInnerPane);

		leftViewerPane.add(studyInfoPane);
		
		studyInfoLabel = new JLabel("No data");
		studyInfoLabel.setForeground(Color.WHITE);
		studyInfoLabel.setBackground(Color.BLACK);
		studyInfoLabel.setFont(BOLD_FONT);
		studyInfoInnerPane.add(studyInfoLabel);
		
		// measurePane and roiPane must be assigned before initRoiCheckboxes runs, because
		// drawRoiPanel sizes and fills exactly these panels.
		measurePane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		measurePane.setBackground(Color.BLACK);
		measurePane.setForeground(Color.WHITE);

		Border border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		Border title = BorderFactory.createTitledBorder(border, "ROI list",
				TitledBorder.LEADING, TitledBorder.TOP, BOLD_FONT, Color.GRAY);
		measurePane.setBorder(title);
		
		roiPane = new JPanel();
		roiPane.setLayout(new BoxLayout(roiPane, BoxLayout.PAGE_AXIS));
		roiPane.setBackground(Color.BLACK);
		roiPane.setForeground(Color.WHITE);
		// Builds the ROI arrays and fills roiPane with one checkbox per entry before the pane is
		// placed in the list.
		initRoiCheckboxes();
		measurePane.add(roiPane);
		
		JPanel resetRoiPane = new JPanel(new FlowLayout(FlowLayout.LEFT,5,1));
		resetRoiPane.setBackground(Color.BLACK);
		resetRoiPane.setForeground(Color.WHITE);
		resetRoiPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-40,30));
		resetRoiPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-40,30));
		resetRoiPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20,30));
		
		JButton resetRoiButton = new JButton("Reset all ROIs");
		resetRoiButton.setForeground(PeltaNex.cbColor);
		resetRoiButton.setBackground(PeltaNex.cbBgColor);
		resetRoiButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clears the next-click marker on the current checkbox while it is still
				// reachable, since the array holding it is dropped on the next line.
				if (ViewerControl.nextRoi > -1) roiCheckbox[ViewerControl.nextRoi].setNextOne(false);
				roiCheckbox = new RoiCheckbox[0];
				ViewerControl.resetRois(true);
			}
		});
		resetRoiPane.add(resetRoiButton);
		
		addRoiPane = new JPanel(new FlowLayout(FlowLayout.LEFT,5,1));
		addRoiPane.setBackground(Color.BLACK);
		addRoiPane.setForeground(Color.WHITE);
		addRoiPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-40,30));
		addRoiPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-40,30));
		addRoiPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20,30));
		
		JLabel labelAddRoi = new JLabel("Add ROI:",SwingConstants.LEADING);

		labelAddRoi.setMinimumSize(new Dimension(60,25));
		labelAddRoi.setPreferredSize(new Dimension(60,25));
		labelAddRoi.setMaximumSize(new Dimension(60,25));
		labelAddRoi.setBackground(Color.BLACK);
		labelAddRoi.setForeground(Color.WHITE);
		addRoiCB = new JComboBox(roiListModel);
		addRoiCB.setSelectedItem(0);
		addRoiCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();
				// Index 0 of the list is never added; the reset to index 0 below can trigger this
				// listener again, and this guard makes that pass do nothing.
				if (cb.getSelectedIndex() > 0 ){
					// Only the first letter, uppercased, picks the ROI kind, e.g. an entry
					// starting with "m" becomes "M"; letters with no case in addRoiCheckbox add
					// nothing.
					String target = cb.getSelectedItem().toString().substring(0, 1).toUpperCase();
					addRoiCheckbox(target);
				}
				addRoiCB.setSelectedIndex(0);
			}
		});
		addRoiCB.setForeground(PeltaNex.cbColor);
		addRoiCB.setBackground(PeltaNex.cbBgColor);
		
		addRoiPane.add(labelAddRoi);
		addRoiPane.add(addRoiCB);
		
		measurePane.add(addRoiPane);
		measurePane.add(resetRoiPane);
		
		// The add row is only shown when adding ROIs is allowed; drawRoiPanel reserves extra
		// height for it only when the setting is exactly 1.
		addRoiPane.setVisible(PeltaNex.allowToAddRoi > 0);
		
		leftViewerPane.add(measurePane);
		
		JPanel roiDataPane = new JPanel();
		roiDataPane.setBackground(Color.BLACK);
		roiDataPane.setForeground(Color.WHITE);
		roiDataPane.setLayout(new BoxLayout(roiDataPane, BoxLayout.PAGE_AXIS));
	
		Border borderRoiData = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		Border titleRoiData = BorderFactory.createTitledBorder(borderRoiData, "Selected ROI data",
				TitledBorder.LEADING, TitledBorder.TOP, BOLD_FONT, Color.GRAY);
		
		roiDataPane.setBorder(titleRoiData);
		roiDataPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth - 20,210));
		roiDataPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth - 20,350));
		roiDataPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth - 20,500));
		
		JPanel roiDataInnerPane = new JPanel();
		roiDataInnerPane.setBackground(Color.BLACK);
		roiDataInnerPane.setForeground(Color.WHITE);
		roiDataInnerPane.setLayout(new BoxLayout(roiDataInnerPane, BoxLayout.PAGE_AXIS));
		roiDataInnerPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		roiDataInnerPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 180));
		roiDataInnerPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 320));
		roiDataInnerPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 470));
		
		roiDataLabel = new JLabel("No data");
		roiDataLabel.setForeground(Color.WHITE);
		roiDataLabel.setBackground(Color.BLACK);
		roiDataLabel.setFont(BOLD_FONT);
		roiDataInnerPane.add(roiDataLabel);
		
		roiDataPane.add(roiDataInnerPane);
		leftViewerPane.add(roiDataPane);
		
		this.add(leftViewerPane);
		
		// Starts with a line layout; paintComponent swaps in a GridLayout once it knows how many
		// stacks to show.
		rightViewerPane = new JPanel();
		rightViewerPane.setLayout(new BoxLayout(rightViewerPane, BoxLayout.LINE_AXIS));
		rightViewerPane.setMinimumSize(new Dimension(PeltaNex.minWidth - PeltaNex.leftPanelWidth, PeltaNex.minHeight - PeltaNex.subPanelHeight));
		rightViewerPane.setPreferredSize(new Dimension(viewerInitialWidth, viewerInitialHeight));
		rightViewerPane.setMaximumSize(new Dimension(PeltaNex.maxWidth - PeltaNex.leftPanelWidth, PeltaNex.maxHeight - PeltaNex.subPanelHeight));
		rightViewerPane.setBackground(Color.BLACK);
		rightViewerPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		this.add(rightViewerPane);
	}
	
	private JOptionPane JOptionPane() {
		return null;
	}

	/**
	 * Measured size of the image pane, 0 until Swing has laid it out.
	 */
	public static int getViewerHeight(){
		return rightViewerPane.getHeight();
	}

	public static int getViewerWidth(){
		return rightViewerPane.getWidth();
	}
	
	public static void setPatientInfos(String patInfos){
		patientInfoLabel.setText(patInfos);
	}
	
	public static void setStudyInfos(String studyInfos){
		studyInfoLabel.setText(studyInfos);
	}
	
	public static void setRoiDataLabel(String roiData){
		roiDataLabel.setText(roiData);
	}
	
	/**
	 * Resetting col to 0 makes the next paint see a column change and rebuild the grid and image
	 * panels, unless the new count is also 0.
	 */
	public static void setGrid(int stacks){
		col = 0;
		nStacks = stacks;
		rightViewerPane.repaint();
	}
	
	@Override
	public void paintComponent(Graphics g){

		super.paintComponent(g);

		// Uses the initial size while viewerInit is set, otherwise the pane's current size.
		int panelHeight = viewerInitialHeight;
		int panelWidth =  viewerInitialWidth;
		
		if (!viewerInit){
			panelHeight = rightViewerPane.getHeight();
			panelWidth = rightViewerPane.getWidth();
		}
		
		int newRow=0, newCol = 0;
		viewerRatio = (double) panelWidth/panelHeight;
		// Square-ish grid: for 5 stacks in a 1200x800 pane, nMax = ceil(sqrt 5) = 3 and nMin =
		// ceil(5/3) = 2, giving 3 columns and 2 rows since the ratio 1.5 is above 1.
		int nMax = (int) Math.ceil(Math.sqrt(nStacks));
		// With nStacks 0, nMax is 0 and 0.0/0 gives NaN, which casts to 0, so both counts are 0
		// and no GridLayout is set.
		int nMin =(int) Math.ceil((double) nStacks/nMax);
		
		if (viewerRatio > 1){
			newCol = nMax;
			newRow = nMin;
		} else {
			newCol = nMin;
			newRow = nMax;		
		}
		
		// Rebuilds only when the column count changes; a change only in the row count keeps the
		// current layout and panels.
		if (newCol != col){
			rightViewerPane.removeAll();
			if (newCol > 0 && newRow > 0){
				rightViewerPane.setLayout(new GridLayout(newRow, newCol));
				// Integer division already rounds down; in the 5-stack example each cell is 1200/3
				// = 400 by 800/2 = 400 pixels.
				singlePanelHeight = (int) Math.floor(panelHeight/(newRow));
				singlePanelWidth = (int) Math.floor(panelWidth/(newCol));
				singlePanelRatio = (double) singlePanelWidth/singlePanelHeight;
				if (traceMode>1) System.out.println("panelWidth="+panelWidth+", panelHeight="+panelHeight+", col="+newCol+", rows="+newRow+", singlePanelWidth="+singlePanelWidth+", singlePanelHeight="+singlePanelHeight);
			}
			col = newCol;
			row = newRow;
			// Rebuilding the image panels is delegated to ViewerControl after the new grid and
			// cell size are stored, so it can read them.
			ViewerControl.buildImagePanels();
		}	
	}
	
	/**
	 * GridLayout fills cells row by row in the order sub-panels are added.
	 */
	public static void addSubPanel(JPanel subPanel){
		rightViewerPane.add(subPanel);
	}
	
	public static void removeSubPanels(){
		rightViewerPane.removeAll();
	}
	
	public static void setRoiLabel(String text){
		roiDataLabel.setText(text);
	}
	
    public static Color getROIcolor(int index){	
    	return roiColor[index];
    }

    public static String getshortNameROI(int index){	
    	return shortNameROI[index];
    }	

    public static String getLongNameROI(int index){	
    	return nameROI[index];
    }
    
    /**
     * Returns the stored array itself, so writes through it change the ROI states directly.
     */
    public static boolean[] getROIstate(){	
    	return roiState;
    }
    
    public static boolean getROIstate(int index){	
    	return roiState[index];
    }
    
    public static void setROIstate(boolean b, int index){	
    	roiState[index]=b;
    }
    
    /** Shows or hides the patient and study infos*/
    public static void setInfosVisible(boolean b){
    	patientInfoInnerPane.setVisible(b);
    	studyInfoInnerPane.setVisible(b);
    }
    
	private static void removeViewerPanes(){
		try{
			// Removes from the last index down so the indices still to be removed stay valid; any
			// exception is swallowed.
			for(int n=rightViewerPane.getComponentCount()-1; n>=0; n--){
				rightViewerPane.remove(n);
			}

			rightViewerPane.revalidate();
			rightViewerPane.repaint();
		} catch(Exception e) {}
	}
	
	/** Sets arrays after initial load, ie very first call of checkboxes*/
	static void initRoiCheckboxes(){

		// The checkbox array is sized from ViewerControl's current ROI count; the other arrays
		// start empty and are grown entry by entry below.
		roiCheckbox = new RoiCheckbox[ViewerControl.nbMaxROI];

		nameROI = new String[0];
		shortNameROI = new String[0];
		roiType = new String[0];
		roiState = new boolean [0];
		roiSize = new int[0];
		roiColor = new Color[0];

		// The call order fixes the rank layout: liver, muscle, spleen, pancreas, heart, fat, bone
		// marrow, tube, other, noise; addRoiCheckbox and drawRoiPanel rely on this order.
		setRoiArray("Liver", "L", PeltaNex.roiLiver, 25, "Circle", true, liverColor);
		setRoiArray("Muscle", "M", PeltaNex.roiMuscle, 15, "Circle", true, muscleColor);
		setRoiArray("Spleen", "S", PeltaNex.roiSpleen, 25, "Circle", true, spleenColor);
		setRoiArray("Pancreas", "P", PeltaNex.roiPancreas, 10, "Circle", true, pancreasColor);
		setRoiArray("Heart", "H", PeltaNex.roiHeart, 15, "Circle", true, heartColor);
		setRoiArray("Fat", "F", PeltaNex.roiFat, 15, "Circle", true, fatColor);
		setRoiArray("Bone marrow", "B", PeltaNex.roiBoneMarrow, 15, "Circle", true, boneMarrowColor);
		setRoiArray("Tube", "T", PeltaNex.roiTube, 15, "Circle", true, otherColor);
		setRoiArray("Other", "O", PeltaNex.roiOther, 15, "Circle", true, otherColor);
		// Noise always has exactly one entry, at the end, which is the 1 added in drawRoiPanel's
		// count.
		setRoiArray("Noise", "N",1, 30, "Circle", true, noiseColor);

		drawRoiPanel(false);
		
		if (traceMode > 1) System.out.println("roiCheckbox.length="+roiCheckbox.length);
	}
	
	/** Adds a checkbox for a given ROI type, identified by its short letter */
	static void addRoiCheckbox(String target){
	
		// Each case raises its kind's count, then inserts at a 1-based rank equal to the sum of
		// the counts of its kind and every kind before it, i.e. right after the last entry of that
		// kind.
		switch (target){
			
			case "L":
				PeltaNex.roiLiver++;
				// Example for muscle with 1 liver and 1 muscle: the count becomes 2, rank = 1 + 2
				// = 3, so "Muscle 2"/"M2" goes at index 2 and spleen entries shift up by one.
				addRoiArray("Liver", "L", PeltaNex.roiLiver, PeltaNex.roiLiver, 25, "Circle", true, liverColor);
				break;
			case "M":
				PeltaNex.roiMuscle++;
				addRoiArray("Muscle", "M", PeltaNex.roiLiver+PeltaNex.roiMuscle, PeltaNex.roiMuscle, 15, "Circle", true, muscleColor);
				break;
			case "S":
				PeltaNex.roiSpleen++;
				addRoiArray("Spleen", "S", PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen, PeltaNex.roiSpleen, 25, "Circle", true, spleenColor);
				break;
			case "H":
				PeltaNex.roiHeart++;
				addRoiArray("Heart", "H", PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiPancreas + PeltaNex.roiHeart, PeltaNex.roiHeart, 15, "Circle", true, heartColor);
				break;
			case "P":
				PeltaNex.roiPancreas++;
				addRoiArray("Pancreas", "P", PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiPancreas, PeltaNex.roiPancreas, 10, "Circle", true, pancreasColor);
				break;
			case "F":
				PeltaNex.roiFat++;
				addRoiArray("Fat", "F", PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiPancreas + PeltaNex.roiHeart + PeltaNex.roiFat, PeltaNex.roiFat, 15, "Circle", true, fatColor);
				break;
			case "B":
				PeltaNex.roiBoneMarrow++;
				addRoiArray("Bone marrow", "B", PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiPancreas + PeltaNex.roiHeart + PeltaNex.roiFat + PeltaNex.roiBoneMarrow, PeltaNex.roiBoneMarrow, 15, "Circle", true, boneMarrowColor);
				break;
			case "T":
				PeltaNex.roiTube++;
				addRoiArray("Tube", "T", PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiPancreas + PeltaNex.roiHeart + PeltaNex.roiFat + PeltaNex.roiBoneMarrow + PeltaNex.roiTube, PeltaNex.roiTube, 15, "Circle", true, otherColor);
				break;
			case "O":
				PeltaNex.roiOther++;
				addRoiArray("Other", "O", PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiPancreas + PeltaNex.roiHeart + PeltaNex.roiFat + PeltaNex.roiBoneMarrow + PeltaNex.roiTube + PeltaNex.roiOther, PeltaNex.roiOther, 15, "Circle", true, otherColor);
				break;
		}

		// drawRoiPanel recomputes this count from the per-kind totals right after.
		ViewerControl.nbMaxROI++;
		drawRoiPanel(true);
		// The next ROI to place is chosen again because ranks after the insertion point have
		// moved.
		ViewerControl.nextRoi = ViewerControl.setNextClick();
		leftViewerPane.revalidate();
		leftViewerPane.repaint();
	}
	
	/** Appends nb ROIs of the given kind to the ROI arrays*/
	static void setRoiArray(String label, String shortLabel, int nb, int size, String type, boolean state, Color color){
		
		// Entries are numbered from 1, e.g. nb 2 for liver gives "Liver 1"/"L1" and "Liver
		// 2"/"L2"; nb 0 adds nothing.
		for (int i=1;i<=nb;i++){
			nameROI = Tools.push(nameROI, label+" "+i);
			shortNameROI = Tools.push(shortNameROI, shortLabel+i);
			roiType = Tools.push(roiType, type);
			roiState = Tools.push(roiState, state);
			roiSize = Tools.push(roiSize, size);
			roiColor = Tools.push(roiColor, color);
		}
	}
	
	/** Adds ROI at a given position */
	static void addRoiArray(String label, String shortLabel, int rank, int length, int size, String type, boolean state, Color color){
		
		// All seven arrays get an entry at the same index rank-1 so they stay parallel; the
		// checkbox slot is left null so drawRoiPanel creates it.
		roiCheckbox = Tools.push(roiCheckbox, null, rank-1);
		nameROI = Tools.push(nameROI, label+" "+(length), rank-1);
		shortNameROI = Tools.push(shortNameROI, shortLabel+(length), rank-1);
		roiType = Tools.push(roiType, type, rank-1);
		roiState = Tools.push(roiState, state, rank-1);
		roiSize = Tools.push(roiSize, size, rank-1);
		roiColor = Tools.push(roiColor, color, rank-1);
	}
	
	static void drawRoiPanel(boolean drawCurves){
		
		// Total entries is the sum of all per-kind counts plus the single noise entry.
		ViewerControl.nbMaxROI = 1 + PeltaNex.roiLiver + PeltaNex.roiMuscle + PeltaNex.roiSpleen + PeltaNex.roiHeart + PeltaNex.roiPancreas + PeltaNex.roiFat + PeltaNex.roiBoneMarrow + PeltaNex.roiTube + PeltaNex.roiOther;
		
		// Each checkbox row gets 25 pixels; the list panel adds 65 pixels for the reset row and
		// border, or 100 when the add row is shown, e.g. 5 entries give 125 and 190 or 225.
		int h = ViewerControl.nbMaxROI * 25;
		int h2 = h+65;
		
		if (PeltaNex.allowToAddRoi == 1) h2 = h+100;
		
		roiPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-40,h));
		roiPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-40,h));
		roiPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-40,h));

		measurePane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-20,h2));
		measurePane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-20,h2));
		measurePane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20,h2));
		
		// The list is rebuilt from scratch, reusing existing checkboxes and creating only those
		// whose slot is empty.
		roiPane.removeAll();
			for (int i=0; i<ViewerControl.nbMaxROI; i++){
				
				// findCheckboxRank stops at the first null slot, so after an insertion the
				// checkboxes before the new slot are found and reused while the new slot gets a
				// fresh checkbox.
				if (findCheckboxRank(shortNameROI[i]) == -1){
					roiCheckbox[i] = new RoiCheckbox(nameROI[i], shortNameROI[i], roiState[i], i, roiColor[i]);

					// Image-panel arrays are grown only for a newly created entry when drawCurves
					// is true, as on an added ROI; the initial build passes false.
					if (drawCurves & (ViewerControl.aJPanels != null))
						updatePanelArrays(i);

				}
				// Ranks are reassigned on every rebuild because an insertion shifts later
				// checkboxes to new indices.
				roiCheckbox[i].setRank(i);
				roiCheckbox[i].setBackground(Color.BLACK);
				roiPane.add(roiCheckbox[i]);

			}
	}
	
	/** Inserts an empty ROI entry at the given rank in the arrays of every image panel*/
	static void updatePanelArrays(int rank){

		if (traceMode>1) System.out.println("updatePanelArrays with ROI rank = "+rank);
		
		for (int p=0; p<ViewerControl.aJPanels.length;p++){

			// Keeps each panel's per-ROI result and ROI arrays aligned with the new rank by
			// inserting an empty entry at the same index.
			ViewerControl.aJPanels[p].T2starRoiResults = Tools.push(ViewerControl.aJPanels[p].T2starRoiResults, null,rank);
			ViewerControl.aJPanels[p].aRois = Tools.push(ViewerControl.aJPanels[p].aRois,null,rank);

			// Only prints which ROI slots are still null; nothing is changed here.
			for (int i=0; i<ViewerControl.getNbMaxROI(); i++)
				if (ViewerControl.aJPanels[p].aRois[i] == null)
					if (traceMode>1) System.out.println("ROI null is "+i+"(rank="+rank+")");

			if (traceMode>1) System.out.println("ViewerControl.aJPanels[p].aRois.length = "+ViewerControl.aJPanels[p].aRois.length);

			for (int ph=0; ph<ViewerControl.aJPanels[p].nPhase; ph++){

				double [][] src = ViewerControl.aJPanels[p].signal[ph];
				// Every phase's signal matrix gets one more row; e.g. rows [r0, r1, r2] with rank
				// 1 become [r0, zeros, r1, r2].
				double [][] dest = new double[(ViewerControl.aJPanels[p].signal[ph].length)+1][4];
				// Copies row references before and after the rank, leaving the slot at rank for a
				// new zeroed row of four values.
				System.arraycopy(src, 0, dest, 0, rank);
				System.arraycopy(src, rank, dest, rank+1, src.length-rank);
				dest[rank]=new double[]{0,0,0,0};

				ViewerControl.aJPanels[p].signal[ph] = dest;
			}				
		}
	}
	
	/** Updates signal ROI arrays when ROI is removed*/
	static void removeSignalRoi(int rank){
		
		// Inverse of the insertion: drops row rank from every phase's signal matrix, so [r0, r1,
		// r2, r3] with rank 1 becomes [r0, r2, r3].
		for (int p=0; p<ViewerControl.aJPanels.length;p++)	
			for (int ph=0; ph<ViewerControl.aJPanels[p].nPhase; ph++){
				double [][] src = ViewerControl.aJPanels[p].signal[ph];
				double [][] dest = new double[(ViewerControl.aJPanels[p].signal[ph].length)-1][4];
				System.arraycopy(src, 0, dest, 0, rank);
				System.arraycopy(src, rank+1, dest, rank, dest.length-rank);
				ViewerControl.aJPanels[p].signal[ph] = dest;
			}				
	}
	
	/** Returns the rank of the checkbox with the given short name, -1 if not found*/
	static int findCheckboxRank(String label){
		
		// Returns -1 for an empty array and at the first null slot, so only the filled prefix is
		// searched.
		for (int i=0; i<roiCheckbox.length; i++){
			if (roiCheckbox[i]==null) return -1;
			if (roiCheckbox[i].getShortName().equals(label)) return i;
		}
		return -1;
	}
	
	/**
	 * Later debug checks in this class read the new trace level.
	 */
	static void setTrace(int trace){
	
		traceMode=trace;
	}
}
