/*
 * Builds the results screen of a Swing window. The left column stacks a series selector, an
 * options box of combo boxes, a summary label and a list of clickable detail labels; the right
 * column shows a curve image. Almost every field is static, so ResultControl and PeltaNex read and
 * write these components directly, and the static setters work only after the constructor has
 * created the panes and labels. Each combo box writes its selected index into a PeltaNex or
 * ResultControl field and, once ViewerControl.aJPanels holds a panel, calls
 * PeltaNex.updateResultsAndReport(true). setMRField swaps the LIC conversion lists by field
 * strength and resets both LIC modes to 0.
 */
package org.peltanex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The constructor assigns the static panes and labels, so the static setters always act on the
 * components of the most recently built ResultView.
 */
public class ResultView extends JPanel {

	/**
	 * Shared placeholder icon, used both for curveIcon's initial state and whenever setCurve
	 * receives null, so the curve label is never handed a null icon.
	 */
	private static ImageIcon NULL_IMAGE = new ImageIcon("");
	
	/**
	 * Created at class load rather than in the constructor, so setCurve, the resize listener and
	 * initCurve all work on this single label instance.
	 */
	static JLabel curveIcon = new JLabel(NULL_IMAGE);

	/**
	 * Holds HTML text so a long message wraps inside the fixed-width summary box; initLabels and
	 * setSummaryLabel replace its text.
	 */
	static JLabel summaryLabel;
	
	/**
	 * Each group has a header label that starts with a "no data" text, followed by organ labels
	 * that start empty and toggle their detail key in showDetail when clicked.
	 */
	static JLabel detailsLabelIPOP;
	static JLabel detailsLabelIPOPLiver;
	static JLabel detailsLabelIPOPPancreas;

	static JLabel detailsLabelGRE;
	static JLabel detailsLabelGRELiver;
	static JLabel detailsLabelGRESpleen;

	static JLabel detailsLabelME;
	static JLabel detailsLabelMELiver;
	static JLabel detailsLabelMESpleen;
	static JLabel detailsLabelMEPancreas;
	static JLabel detailsLabelMEHeart;
	static JLabel detailsLabelMEFat;
	static JLabel detailsLabelMEBoneMarrow;
	static JLabel detailsLabelMETube;
	static JLabel detailsLabelMECustom;

	/**
	 * The left column has the fixed width PeltaNex.leftPanelWidth; the right column gets the rest
	 * of the window width.
	 */
	static JPanel leftResultPane;
	static JPanel rightResultPane;

	/**
	 * Kept static so setOptionTitle can replace its titled border after a field strength is known.
	 */
	static JPanel optionPane;

	static JPanel summaryPane;
	static JPanel seriePane;
	static JPanel detailsPane;
	static JPanel curvePane;

	// Detail keys currently expanded, each followed by '/', toggled by clicking the detail labels
	static String showDetail;
	
	/**
	 * Both borders are rebuilt by setOptionTitle; the initial title is plain "Options" because no
	 * field strength is known yet at class load.
	 */
	static Border borderUnitOption;
	static Border titleUnitOption;
	static {
		borderUnitOption = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		titleUnitOption  = BorderFactory.createTitledBorder(borderUnitOption, "Options", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
	}

	/**
	 * T2FittingSelect and licUnitModeSelect are replaced by new instances in the constructor;
	 * licT2ModeSelect, licSIRModeSelect and selectModeSelect keep these instances and only get a
	 * model set.
	 */
	static JComboBox T2FittingSelect = new JComboBox();
	static JComboBox licT2ModeSelect = new JComboBox();
	static JComboBox licSIRModeSelect = new JComboBox();
	static JComboBox selectModeSelect = new JComboBox();

	static JComboBox licUnitModeSelect = new JComboBox();

	static JComboBox listLanguagesSelect = new JComboBox();
	static JComboBox serieSelect = new JComboBox();

	/**
	 * Copied once when the class loads; later changes to PeltaNex.traceMode are not seen here.
	 */
	static int traceMode = PeltaNex.traceMode;

	static String t2ConversionMethod = "";	
	static String SIRConversionMethod = "";	

	static int t2ConversionIndex = 0;
	static int SIRConversionIndex = 0;
	
	/**
	 * A DefaultComboBoxModel built from an array selects its first item, so serieSelect starts
	 * with one blank entry at index 0 until other code fills the list.
	 */
	public static DefaultComboBoxModel serieListModel = new DefaultComboBoxModel(new String[]{""});

	private static Color cbColor;
	private static Color cbBgColor;

	/**
	 * Lower-cased once, so isWindows and isMac can use case-insensitive substring tests; for
	 * example "Windows" becomes "windows", which contains "win".
	 */
	public static final String OS = System.getProperty("os.name").toLowerCase();

	// ========================================================================

	public ResultView() {
		
		super();

		// Resets the static toggle string, so a newly built view starts with every detail
		// collapsed even if an earlier view had some expanded.
		showDetail	= "";

		setBackground(Color.BLACK);
		// LINE_AXIS places the left column and then the right column side by side.
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		// Every height-bounded pane in this class subtracts PeltaNex.subPanelHeight from the
		// window height it uses.
		this.setMinimumSize(new Dimension(PeltaNex.minWidth, PeltaNex.minHeight-PeltaNex.subPanelHeight));
		this.setPreferredSize(new Dimension(PeltaNex.preferredWidth, PeltaNex.preferredHeight-PeltaNex.subPanelHeight));
		this.setMaximumSize(new Dimension(PeltaNex.maxWidth, PeltaNex.maxHeight-PeltaNex.subPanelHeight));

		// Each box added below is leftPanelWidth-20 wide, which fills the width inside the
		// 10-pixel empty border, so the left-aligned FlowLayout puts one box per row, top to
		// bottom in the order they are added.
		leftResultPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		leftResultPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth, PeltaNex.minHeight-PeltaNex.subPanelHeight));
		leftResultPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth, PeltaNex.preferredHeight-PeltaNex.subPanelHeight));
		leftResultPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth, PeltaNex.maxHeight-PeltaNex.subPanelHeight));
		leftResultPane.setBackground(Color.BLACK);
		leftResultPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		// -------------------------------------------------------------

		seriePane = new JPanel();
		seriePane.setBackground(Color.BLACK);
		seriePane.setForeground(Color.WHITE);
		// Outer boxes use leftPanelWidth-20 and their inner panes leftPanelWidth-30, which leaves
		// room for the titled border around the inner pane.
		seriePane.setLayout(new BoxLayout(seriePane, BoxLayout.PAGE_AXIS));
		Border borderSerie = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		Border titleSerie  = BorderFactory.createTitledBorder(borderSerie, "Serie selected", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		seriePane.setBorder(titleSerie);
		seriePane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-20, 60));
		seriePane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-20, 60));
		seriePane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20, 60));

		JPanel serieInnerPane = new JPanel();
		serieInnerPane.setForeground(Color.WHITE);
		serieInnerPane.setBackground(Color.BLACK);
		serieInnerPane.setLayout(new BoxLayout(serieInnerPane, BoxLayout.PAGE_AXIS));
		serieInnerPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		serieInnerPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		serieInnerPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		serieInnerPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));

		// The box shares the public serieListModel, so code that fills that model changes what
		// this box shows.
		serieSelect.setModel(serieListModel);

		// Only this listener checks PeltaNex.alreadyUpdating. When code changes the selected item
		// of serieListModel, JComboBox fires this listener too, and the flag stops a refill made
		// during an update from starting another update.
		serieSelect.addActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e){
				JComboBox cb = (JComboBox)e.getSource();  
				// The index is stored even when no panels exist yet; picking the third entry, for
				// example, sets ResultControl.selectedME to 2.
				ResultControl.selectedME = cb.getSelectedIndex();
				if (ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0 && !PeltaNex.alreadyUpdating) {
					if (traceMode > 1)
						System.out.println("ResultView: serieSelect");
					PeltaNex.updateResultsAndReport(true);
				}
			}
		});

		// Colours come from PeltaNex.cbColor and PeltaNex.cbBgColor, the same pair applied to
		// every combo box in this view.
		serieSelect.setForeground(PeltaNex.cbColor);
		serieSelect.setBackground(PeltaNex.cbBgColor);

		serieInnerPane.add(serieSelect);
		seriePane.add(serieInnerPane);

		leftResultPane.add(seriePane);

		// ------------------------------------------------------------
		
		optionPane = new JPanel();
		optionPane.setBackground(Color.BLACK);
		optionPane.setForeground(Color.WHITE);
		optionPane.setLayout(new BoxLayout(optionPane, BoxLayout.PAGE_AXIS));
		optionPane.setBorder(titleUnitOption);
		optionPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-20, 180));
		optionPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-20, 180));
		optionPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20, 180));

		JPanel optionInnerPane = new JPanel();
		optionInnerPane.setLayout(new BoxLayout(optionInnerPane, BoxLayout.PAGE_AXIS));
		optionInnerPane.setBackground(Color.BLACK);
		optionInnerPane.setForeground(Color.WHITE);
		optionInnerPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		optionInnerPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 155));
		optionInnerPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 155));
		optionInnerPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 155));

		// ---------------------------------------------------------------------------------			

		JPanel lepanelLicUnitMode = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
		lepanelLicUnitMode.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicUnitMode.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicUnitMode.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicUnitMode.setBackground(Color.BLACK);
		lepanelLicUnitMode.setForeground(Color.WHITE);

		JLabel labelLicUnitMode = new JLabel("LIC unit: ", SwingConstants.TRAILING);
		labelLicUnitMode.setMinimumSize(new Dimension(60, 25));
		labelLicUnitMode.setPreferredSize(new Dimension(60, 25));
		labelLicUnitMode.setMaximumSize(new Dimension(60, 25));
		labelLicUnitMode.setBackground(Color.BLACK);
		labelLicUnitMode.setForeground(Color.WHITE);
		lepanelLicUnitMode.add(labelLicUnitMode);

		// PeltaNex.licUnitMode must be a valid index into licUnitModeList, or building the view
		// fails here.
		licUnitModeSelect = new JComboBox(PeltaNex.licUnitModeList);
		// The selection is set before addActionListener, so the initial selection triggers no
		// recomputation.
		licUnitModeSelect.setSelectedItem(PeltaNex.licUnitModeList[PeltaNex.licUnitMode]);
		licUnitModeSelect.addActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e){
				JComboBox cb = (JComboBox)e.getSource();  
				// The stored mode is the combo index, so the order of licUnitModeList defines the
				// meaning of PeltaNex.licUnitMode.
				PeltaNex.licUnitMode = cb.getSelectedIndex();
				// Without loaded panels only the mode is stored; it takes effect at the next
				// PeltaNex.updateResultsAndReport call.
				if (ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0) {
					if (traceMode > 1)
						System.out.println("resultView: licUnitModeSelect");
					if (traceMode > 1)
						System.out.println("ResultView: serieSelect");
					PeltaNex.updateResultsAndReport(true);
				}
			}
		});
		labelLicUnitMode.setLabelFor(licUnitModeSelect);
		licUnitModeSelect.setForeground(PeltaNex.cbColor);
		licUnitModeSelect.setBackground(PeltaNex.cbBgColor);
		lepanelLicUnitMode.add(licUnitModeSelect);

		optionInnerPane.add(lepanelLicUnitMode);

		// ---------------------------------------------------------------------------------			

		JPanel lepanelT2Fitting = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
		lepanelT2Fitting.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelT2Fitting.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelT2Fitting.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelT2Fitting.setBackground(Color.BLACK);
		lepanelT2Fitting.setForeground(Color.WHITE);

		JLabel labelT2Fitting = new JLabel("T2*: ", SwingConstants.TRAILING);
		labelT2Fitting.setMinimumSize(new Dimension(60, 25));
		labelT2Fitting.setPreferredSize(new Dimension(60, 25));
		labelT2Fitting.setMaximumSize(new Dimension(60, 25));
		labelT2Fitting.setBackground(Color.BLACK);
		labelT2Fitting.setForeground(Color.WHITE);
		lepanelT2Fitting.add(labelT2Fitting);

		// Same pattern as the LIC unit box: a new instance from PeltaNex.T2FittingList, with
		// PeltaNex.T2FittingMode as the index into that array.
		T2FittingSelect = new JComboBox(PeltaNex.T2FittingList);
		T2FittingSelect.setSelectedItem(PeltaNex.T2FittingList[PeltaNex.T2FittingMode]);
		T2FittingSelect.addActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e){
				JComboBox cb = (JComboBox)e.getSource();  
				// Stores the index, so the order of T2FittingList fixes what each value of
				// PeltaNex.T2FittingMode means.
				PeltaNex.T2FittingMode = cb.getSelectedIndex();
				if (ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0) {
					if (traceMode > 1)
						System.out.println("resultView: T2FittingSelect");
					PeltaNex.updateResultsAndReport(true);
				}
			}
		});
		labelT2Fitting.setLabelFor(T2FittingSelect);
		T2FittingSelect.setBackground(Color.WHITE);
		T2FittingSelect.setForeground(PeltaNex.cbColor);
		T2FittingSelect.setBackground(PeltaNex.cbBgColor);
		lepanelT2Fitting.add(T2FittingSelect);

		optionInnerPane.add(lepanelT2Fitting);

		// ---------------------------------------------------------------------------------			

		JPanel lepanelLicT2Mode = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
		lepanelLicT2Mode.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicT2Mode.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicT2Mode.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicT2Mode.setBackground(Color.BLACK);
		lepanelLicT2Mode.setForeground(Color.WHITE);

		JLabel labelLicT2Mode = new JLabel("LIC T2*: ", SwingConstants.TRAILING);
		labelLicT2Mode.setMinimumSize(new Dimension(60, 25));
		labelLicT2Mode.setPreferredSize(new Dimension(60, 25));
		labelLicT2Mode.setMaximumSize(new Dimension(60, 25));
		labelLicT2Mode.setBackground(Color.BLACK);
		labelLicT2Mode.setForeground(Color.WHITE);
		lepanelLicT2Mode.add(labelLicT2Mode);

		// The box shares PeltaNex.licT2ModeModel, which setMRField later replaces; the initial
		// selection is looked up in t2ConversionList by PeltaNex.licT2Mode.
		licT2ModeSelect.setModel(PeltaNex.licT2ModeModel);
		licT2ModeSelect.setSelectedItem(PeltaNex.t2ConversionList[PeltaNex.licT2Mode]);
		licT2ModeSelect.addActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e){
				JComboBox cb = (JComboBox)e.getSource();  
				// Stores the index within whichever conversion list the current model holds, the
				// 1.5T or the 3T list after setMRField.
				PeltaNex.licT2Mode = cb.getSelectedIndex();
				if (ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0) {
					if (traceMode > 1)
						System.out.println("resultView: licT2ModeSelect");
					PeltaNex.updateResultsAndReport(true);
				}
			}
		});
		labelLicT2Mode.setLabelFor(licT2ModeSelect);
		licT2ModeSelect.setBackground(Color.WHITE);
		licT2ModeSelect.setForeground(PeltaNex.cbColor);
		licT2ModeSelect.setBackground(PeltaNex.cbBgColor);
		lepanelLicT2Mode.add(licT2ModeSelect);

		optionInnerPane.add(lepanelLicT2Mode);

		// ---------------------------------------------------------------------------------			

		JPanel lepanelLicSIRMode = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
		lepanelLicSIRMode.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicSIRMode.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicSIRMode.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelLicSIRMode.setBackground(Color.BLACK);
		lepanelLicSIRMode.setForeground(Color.WHITE);

		JLabel labelLicSIRMode = new JLabel("LIC SIR: ", SwingConstants.TRAILING);
		labelLicSIRMode.setMinimumSize(new Dimension(60, 25));
		labelLicSIRMode.setPreferredSize(new Dimension(60, 25));
		labelLicSIRMode.setMaximumSize(new Dimension(60, 25));
		labelLicSIRMode.setBackground(Color.BLACK);
		labelLicSIRMode.setForeground(Color.WHITE);
		lepanelLicSIRMode.add(labelLicSIRMode);

		// Same arrangement as the T2* box: the model comes from PeltaNex and is swapped by
		// setMRField.
		licSIRModeSelect.setModel(PeltaNex.licSIRModeModel);
		// As with the other boxes, the selection is set before the listener is added, so it starts
		// no update.
		licSIRModeSelect.setSelectedItem(PeltaNex.SIRConversionList[PeltaNex.licSIRMode]);
		labelLicSIRMode.setLabelFor(licSIRModeSelect);
		licSIRModeSelect.setBackground(Color.WHITE);
		licSIRModeSelect.setForeground(PeltaNex.cbColor);
		licSIRModeSelect.setBackground(PeltaNex.cbBgColor);
		licSIRModeSelect.addActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e){
				JComboBox cb = (JComboBox)e.getSource();  
				// The index refers to the SIR list currently in the model, the same way the T2*
				// box does.
				PeltaNex.licSIRMode = cb.getSelectedIndex();
				if (ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0) {
					if (traceMode > 1)
						System.out.println("resultView: licSIRModeSelect");
					PeltaNex.updateResultsAndReport(true);
				}
			}
		});
		lepanelLicSIRMode.add(licSIRModeSelect);

		optionInnerPane.add(lepanelLicSIRMode);

		// ---------------------------------------------------------------------------------			

		JPanel lepanelSelectMode = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
		lepanelSelectMode.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelSelectMode.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelSelectMode.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 30));
		lepanelSelectMode.setBackground(Color.BLACK);
		lepanelSelectMode.setForeground(Color.WHITE);

		JLabel labelSelectMode = new JLabel("Select: ", SwingConstants.TRAILING);
		labelSelectMode.setMinimumSize(new Dimension(60, 25));
		labelSelectMode.setPreferredSize(new Dimension(60, 25));
		labelSelectMode.setMaximumSize(new Dimension(60, 25));
		labelSelectMode.setBackground(Color.BLACK);
		labelSelectMode.setForeground(Color.WHITE);
		lepanelSelectMode.add(labelSelectMode);

		// The model is PeltaNex.selectModeModel, shared with PeltaNex, and the initial item is
		// picked from selectModeList by PeltaNex.selectMode.
		selectModeSelect.setModel(PeltaNex.selectModeModel);
		selectModeSelect.setSelectedItem(PeltaNex.selectModeList[PeltaNex.selectMode]);
		labelSelectMode.setLabelFor(selectModeSelect);
		selectModeSelect.setForeground(PeltaNex.cbColor);
		selectModeSelect.setBackground(PeltaNex.cbBgColor);
		selectModeSelect.addActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e){
				JComboBox cb = (JComboBox)e.getSource();  
				// The stored index becomes PeltaNex.selectMode, and the shared recomputation then
				// runs if any panel is loaded.
				PeltaNex.selectMode = cb.getSelectedIndex();
				if (ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0) {
					if (traceMode > 1)
						System.out.println("resultView: licSIRModeSelect");
					PeltaNex.updateResultsAndReport(true);
				}
			}
		});
		lepanelSelectMode.add(selectModeSelect);

		optionInnerPane.add(lepanelSelectMode);

		// ---------------------------------------------------------------------------------			

		optionPane.add(optionInnerPane);
		leftResultPane.add(optionPane);
		
		// ---------------------------------------------------------------------------------			

		summaryPane = new JPanel();
		summaryPane.setBackground(Color.BLACK);
		summaryPane.setForeground(Color.WHITE);
		summaryPane.setLayout(new BoxLayout(summaryPane, BoxLayout.PAGE_AXIS));
		Border borderSummary = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		Border titleSummary  = BorderFactory.createTitledBorder(borderSummary, "Selected results", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		summaryPane.setBorder(titleSummary);
		summaryPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-20, 130));
		summaryPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-20, 130));
		summaryPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20, 130));

		JPanel summaryInnerPane = new JPanel();
		summaryInnerPane.setForeground(Color.WHITE);
		summaryInnerPane.setBackground(Color.BLACK);
		summaryInnerPane.setLayout(new BoxLayout(summaryInnerPane, BoxLayout.PAGE_AXIS));
		summaryInnerPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		summaryInnerPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, 100));
		summaryInnerPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, 100));
		summaryInnerPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, 100));

		// The HTML wrapper lets the text wrap inside the fixed 100-pixel-high inner pane instead
		// of running off one line.
		summaryLabel = new JLabel("<html>No data. Please click on image to place ROIs</html>");
		summaryLabel.setForeground(Color.WHITE);
		summaryLabel.setBackground(Color.BLACK);
		summaryLabel.setFont(PeltaNex.BOLD_FONT);

		// The details box takes what is left of the maximum height; for example maxHeight 1000 and
		// subPanelHeight 100 give 400 pixels for the outer box and, after the 10 removed below,
		// 390 for the inner pane. The same value is used for minimum and preferred size, so the
		// box height does not follow the window size.
		int hDetailPanel = PeltaNex.maxHeight - PeltaNex.subPanelHeight - 500;

		summaryInnerPane.add(summaryLabel);
		summaryPane.add(summaryInnerPane);

		leftResultPane.add(summaryPane);

		// ---------------------------------------------------------------------------------			

		detailsPane = new JPanel();
		detailsPane.setBackground(Color.BLACK);
		detailsPane.setForeground(Color.WHITE);
		detailsPane.setLayout(new BoxLayout(detailsPane, BoxLayout.PAGE_AXIS));
		Border borderDetails = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		Border titleDetails  = BorderFactory.createTitledBorder(borderDetails, "Details", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		detailsPane.setBorder(titleDetails);
		detailsPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-20, hDetailPanel));
		detailsPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-20, hDetailPanel));
		detailsPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-20, hDetailPanel));
		// The inner pane is 10 pixels shorter than its titled outer box, matching the 10-pixel
		// difference in width.
		hDetailPanel -= 10;
		
		JPanel detailsInnerPane = new JPanel();
		detailsInnerPane.setForeground(Color.WHITE);
		detailsInnerPane.setBackground(Color.BLACK);
		detailsInnerPane.setLayout(new BoxLayout(detailsInnerPane, BoxLayout.PAGE_AXIS));
		detailsInnerPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		detailsInnerPane.setMinimumSize(new Dimension(PeltaNex.leftPanelWidth-30, hDetailPanel));
		detailsInnerPane.setPreferredSize(new Dimension(PeltaNex.leftPanelWidth-30, hDetailPanel));
		detailsInnerPane.setMaximumSize(new Dimension(PeltaNex.leftPanelWidth-30, hDetailPanel));

		detailsLabelIPOP = new JLabel("<html>IPOP: no data</html>");
		detailsLabelIPOP.setForeground(Color.WHITE);
		detailsLabelIPOP.setBackground(Color.BLACK);
		detailsLabelIPOP.setFont(PeltaNex.BOLD_FONT);

		detailsLabelIPOPLiver = new JLabel("");
		detailsLabelIPOPLiver.setForeground(Color.WHITE);
		detailsLabelIPOPLiver.setBackground(Color.BLACK);
		detailsLabelIPOPLiver.setFont(PeltaNex.BOLD_FONT);
		// Clicking toggles the key "IPOPLiver/" in showDetail: with showDetail "GRELiver/", a
		// click gives "GRELiver/IPOPLiver/" and a second click gives "GRELiver/" again. The whole
		// string then goes to ResultControl.updateDetailsPanel, which redraws the details for
		// every expanded key.
		detailsLabelIPOPLiver.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("IPOPLiver/")) {
					showDetail = showDetail.replace("IPOPLiver/", "");									
				} else {
					showDetail += "IPOPLiver/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		detailsLabelIPOPPancreas = new JLabel("");
		detailsLabelIPOPPancreas.setForeground(Color.WHITE);
		detailsLabelIPOPPancreas.setBackground(Color.BLACK);
		detailsLabelIPOPPancreas.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "IPOPPancreas/"; the trailing slash keeps each key distinct
		// inside the combined string.
		detailsLabelIPOPPancreas.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("IPOPPancreas/")) {
					showDetail = showDetail.replace("IPOPPancreas/", "");									
				} else {
					showDetail += "IPOPPancreas/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		// ------

		detailsLabelGRE = new JLabel("<html>GRE: no data</html>");
		detailsLabelGRE.setForeground(Color.WHITE);
		detailsLabelGRE.setBackground(Color.BLACK);
		detailsLabelGRE.setFont(PeltaNex.BOLD_FONT);

		detailsLabelGRELiver = new JLabel("");
		detailsLabelGRELiver.setForeground(Color.WHITE);
		detailsLabelGRELiver.setBackground(Color.BLACK);
		detailsLabelGRELiver.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "GRELiver/", followed by a full details redraw.
		detailsLabelGRELiver.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("GRELiver/")) {
					showDetail = showDetail.replace("GRELiver/", "");									
				} else {
					showDetail += "GRELiver/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});
		

		detailsLabelGRESpleen = new JLabel("");
		detailsLabelGRESpleen.setForeground(Color.WHITE);
		detailsLabelGRESpleen.setBackground(Color.BLACK);
		detailsLabelGRESpleen.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "GRESpleen/".
		detailsLabelGRESpleen.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("GRESpleen/")) {
					showDetail = showDetail.replace("GRESpleen/", "");									
				} else {
					showDetail += "GRESpleen/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});
		

		// ------

		detailsLabelME = new JLabel("<html>ME: No data</html>");
		detailsLabelME.setForeground(Color.WHITE);
		detailsLabelME.setBackground(Color.BLACK);
		detailsLabelME.setFont(PeltaNex.BOLD_FONT);

		detailsLabelMELiver = new JLabel("");
		detailsLabelMELiver.setForeground(Color.WHITE);
		detailsLabelMELiver.setBackground(Color.BLACK);
		detailsLabelMELiver.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "MELiver/"; each ME organ label below keeps its own key in the
		// shared string.
		detailsLabelMELiver.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("MELiver/")) {
					showDetail = showDetail.replace("MELiver/", "");									
				} else {
					showDetail += "MELiver/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		detailsLabelMESpleen = new JLabel("");
		detailsLabelMESpleen.setForeground(Color.WHITE);
		detailsLabelMESpleen.setBackground(Color.BLACK);
		detailsLabelMESpleen.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "MESpleen/".
		detailsLabelMESpleen.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("MESpleen/")) {
					showDetail = showDetail.replace("MESpleen/", "");									
				} else {
					showDetail += "MESpleen/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		detailsLabelMEPancreas = new JLabel("");
		detailsLabelMEPancreas.setForeground(Color.WHITE);
		detailsLabelMEPancreas.setBackground(Color.BLACK);
		detailsLabelMEPancreas.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "MEPancreas/".
		detailsLabelMEPancreas.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("MEPancreas/")) {
					showDetail = showDetail.replace("MEPancreas/", "");									
				} else {
					showDetail += "MEPancreas/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		detailsLabelMEHeart = new JLabel("");
		detailsLabelMEHeart.setForeground(Color.WHITE);
		detailsLabelMEHeart.setBackground(Color.BLACK);
		detailsLabelMEHeart.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "MEHeart/".
		detailsLabelMEHeart.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("MEHeart/")) {
					showDetail = showDetail.replace("MEHeart/", "");									
				} else {
					showDetail += "MEHeart/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		detailsLabelMEFat = new JLabel("");
		detailsLabelMEFat.setForeground(Color.WHITE);
		detailsLabelMEFat.setBackground(Color.BLACK);
		detailsLabelMEFat.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "MEFat/".
		detailsLabelMEFat.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("MEFat/")) {
					showDetail = showDetail.replace("MEFat/", "");									
				} else {
					showDetail += "MEFat/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		detailsLabelMEBoneMarrow = new JLabel("");
		detailsLabelMEBoneMarrow.setForeground(Color.WHITE);
		detailsLabelMEBoneMarrow.setBackground(Color.BLACK);
		detailsLabelMEBoneMarrow.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "MEBoneMarrow/".
		detailsLabelMEBoneMarrow.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("MEBoneMarrow/")) {
					showDetail = showDetail.replace("MEBoneMarrow/", "");									
				} else {
					showDetail += "MEBoneMarrow/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		detailsLabelMETube = new JLabel("");
		detailsLabelMETube.setForeground(Color.WHITE);
		detailsLabelMETube.setBackground(Color.BLACK);
		detailsLabelMETube.setFont(PeltaNex.BOLD_FONT);
		// Same toggle with the key "METube/".
		detailsLabelMETube.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (showDetail.contains("METube/")) {
					showDetail = showDetail.replace("METube/", "");									
				} else {
					showDetail += "METube/";									
				}
				ResultControl.updateDetailsPanel(showDetail);
			}
		});

		// ---------------------------------------------------------------------------------			

		detailsInnerPane.add(detailsLabelGRE);
		detailsInnerPane.add(detailsLabelGRELiver);
		detailsInnerPane.add(detailsLabelGRESpleen);
		detailsInnerPane.add(detailsLabelME);
		detailsInnerPane.add(detailsLabelMELiver);
		detailsInnerPane.add(detailsLabelMESpleen);
		detailsInnerPane.add(detailsLabelMEPancreas);
		detailsInnerPane.add(detailsLabelMEHeart);
		detailsInnerPane.add(detailsLabelMEFat);
		detailsInnerPane.add(detailsLabelMEBoneMarrow);
		detailsInnerPane.add(detailsLabelMETube);

		detailsPane.add(detailsInnerPane);

		leftResultPane.add(detailsPane);

		// ---------------------------------------------------------------------------------			

		rightResultPane = new JPanel();
		// The right column holds only curvePane; its size bounds mirror the whole view minus the
		// left column width.
		rightResultPane.setLayout(new BoxLayout(rightResultPane, BoxLayout.LINE_AXIS));
		rightResultPane.setBackground(Color.BLACK);
		rightResultPane.setMinimumSize(new Dimension(PeltaNex.minWidth-PeltaNex.leftPanelWidth, PeltaNex.minHeight-PeltaNex.subPanelHeight));
		rightResultPane.setPreferredSize(new Dimension(PeltaNex.preferredWidth-PeltaNex.leftPanelWidth, PeltaNex.preferredHeight-PeltaNex.subPanelHeight));
		rightResultPane.setMaximumSize(new Dimension(PeltaNex.maxWidth-PeltaNex.leftPanelWidth, PeltaNex.maxHeight-PeltaNex.subPanelHeight));
		rightResultPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		curvePane = new JPanel();
		curvePane.setLayout(new BoxLayout(curvePane, BoxLayout.PAGE_AXIS));
		curveIcon.setBackground(Color.BLACK);
		// Opaque with a black background, so the area around a smaller icon stays black instead of
		// showing the panel behind it.
		curveIcon.setOpaque(true);
		curveIcon.setMinimumSize(new Dimension(680, 355));

		curveIcon.setPreferredSize(new Dimension(1360, 710));
		// The maximum height keeps a width-to-height ratio of 1.86; for example a width of 1860
		// gives a maximum height of 1000.
		curveIcon.setMaximumSize(new Dimension(PeltaNex.maxWidth-PeltaNex.leftPanelWidth-20, (int)Math.round((PeltaNex.maxWidth-PeltaNex.leftPanelWidth-20)/1.86)));
		
		curvePane.add(curveIcon);

		rightResultPane.add(curvePane);
		
		// ---------------------------------------------------------------------------------			
		
		rightResultPane.addComponentListener(new resizeCurveListener());
		
		// ---------------------------------------------------------------------------------			
		
		this.add(leftResultPane);
		this.add(rightResultPane);
	}

	// ---------------------------------------------------------------------------------			

	public static void setCurve(ImageIcon icon) {
		// A null icon becomes NULL_IMAGE, so callers may pass null to clear the curve.
		if (icon == null) 
			icon = NULL_IMAGE;
		curveIcon.setIcon(icon);
		// Revalidate and then repaint so the label is laid out again and redrawn with the new
		// image.
		curveIcon.revalidate();
		curveIcon.repaint();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------------------------
	
	private class resizeCurveListener extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			// Each condition guards the next dereference: no series, no panel array, no first
			// panel or no current curve means there is nothing to show, and the icon is left
			// unchanged. Only the first panel's curve is used, rendered for
			// ResultControl.optimalME.
			if (ViewerControl.nbSeries >  0 && ViewerControl.aJPanels != null && ViewerControl.aJPanels[0] != null && ViewerControl.aJPanels[0].currentCurve != null)
				setCurve(ViewerControl.aJPanels[0].currentCurve.getCurve(ResultControl.optimalME));
		}
	}

	// ---------------------------------------------------------------------------------			

	public static void setMRField(Double mf) {
		if (mf > 2) {
			// New models are built on each call and also stored back in PeltaNex, so PeltaNex and
			// these boxes keep using the same model objects.
			PeltaNex.licT2ModeModel = new DefaultComboBoxModel(PeltaNex.t23TConversionList);
			PeltaNex.licSIRModeModel = new DefaultComboBoxModel(PeltaNex.SIR3TConversionList);
			setOptionTitle("3");
		}
		else {
			PeltaNex.licT2ModeModel = new DefaultComboBoxModel(PeltaNex.t2ConversionList);
			PeltaNex.licSIRModeModel = new DefaultComboBoxModel(PeltaNex.SIRConversionList);
			setOptionTitle("1.5");
		}
		
		// setModel does not run the boxes' action listeners, so no recomputation starts here; a
		// new DefaultComboBoxModel selects its first item.
		licT2ModeSelect.setModel(PeltaNex.licT2ModeModel);
		licSIRModeSelect.setModel(PeltaNex.licSIRModeModel);

		// Setting both modes to 0 keeps PeltaNex in step with the first item that the new models
		// select.
		PeltaNex.licT2Mode = 0;
		PeltaNex.licSIRMode = 0;
	}

	// ---------------------------------------------------------------------------------			

	public static void setOptionTitle(String text) {
	
		borderUnitOption	= BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.BLACK, Color.DARK_GRAY);
		titleUnitOption 	= BorderFactory.createTitledBorder(borderUnitOption, "Options (" + text + "T)", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		optionPane.setBorder(titleUnitOption);
		// Repaint so the new border title is drawn at once.
		optionPane.repaint();
		
	}

	// ---------------------------------------------------------------------------------			
	
	public static void initLabels() {
		summaryLabel.setText("<html>No data. Please click on image to place ROIs</html>");
		detailsLabelIPOP.setText("<html>IP-OP: no data</html>");
		detailsLabelIPOPLiver.setText("");
		detailsLabelIPOPPancreas.setText("");
		// This text differs from the constructor's initial GRE text, so a view that has been reset
		// can be told apart from a freshly built one.
		detailsLabelGRE.setText("<html>GRE: no data with BODY coil</html>");
		detailsLabelGRELiver.setText("");
		detailsLabelGRESpleen.setText("");
		detailsLabelME.setText("<html>ME: no data</html>");
		detailsLabelMELiver.setText("");
		detailsLabelMESpleen.setText("");
		detailsLabelMEPancreas.setText("");
		detailsLabelMEHeart.setText("");
		detailsLabelMEFat.setText("");
	}
	
	// ---------------------------------------------------------------------------------			
	
	public static void initCurve() {
		curvePane.removeAll();
		curvePane.add(curveIcon);
		curvePane.repaint();
	}
	
	// ---------------------------------------------------------------------------------			

	public static void setSummaryLabel(String text) {
		summaryLabel.setText(text);
	}

	// ---------------------------------------------------------------------------------			

	public static boolean isWindows() {
		 
		// Substring test on the lower-cased os.name, so any name containing "win" counts as
		// Windows.
		if (OS.indexOf("win") >= 0)
			return true;
		else
			return false;
	}
 
	public static boolean isMac() {
		 
		// Same substring test, here for "mac" in the lower-cased os.name.
		if (OS.indexOf("mac") >= 0)
			return true;
		else
			return false;
	}
 
 
}
