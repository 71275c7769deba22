/*
 * Builds the main browsing panel: a left column with a folder chooser, browse controls and a tree
 * table of the DICOM hierarchy, and a right column with selection-mode radios, an image preview
 * and the sequence parameters. Almost all widgets and settings live in static fields, so one
 * constructed panel is then driven through static methods that swap the tree model, expand rows,
 * show a thumbnail or text, and toggle the browse button. Button and checkbox handlers hand the
 * work to BrowserControl or write the new setting into PeltaNex fields and persist it with
 * Config.writeConfig. Because browseButton, seqParameters, headerButton, the radios and treePane
 * are assigned only in the constructor, it must run before the static setters that touch them. The
 * file also holds a manual sequence-recognition dialog that can grow PeltaNex.sequenceRecognized,
 * and a recursive file-deletion helper.
 */
package org.peltanex;

import ij.IJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** 
 * Browser view to browse folders, select DICOM images and preview them
 * with their sequence parameters.
 */

public class BrowserView extends JPanel  {
	/**
	 * These are copied from PeltaNex once, when the class loads. The handlers below read
	 * PeltaNex.lastPathOpen directly, so they see later changes that this copy does not.
	 */
	static String FILE_SEPARATOR = PeltaNex.FILE_SEPARATOR;
	static String DEFAULT_PATH = PeltaNex.DEFAULT_PATH;
	static String SAMPLE_PATH = PeltaNex.SAMPLE_PATH;
	static String DEFAULT_PATH_OPEN = PeltaNex.DEFAULT_PATH_OPEN;
	static String lastPathOpen = PeltaNex.lastPathOpen;
	
	static JTextField lastOpenField;
	/**
	 * The constructor replaces this instance with a combo bound to lastOpenModel. Later code then
	 * reaches the list of folders through that shared static model.
	 */
	static JComboBox<String> lastOpenCB = new JComboBox<String>();
	/**
	 * Holds the folder history. The constructor adds the start paths, and setFolderToBrowse
	 * inserts each newly chosen folder at index 0.
	 */
	static DefaultComboBoxModel<String> lastOpenModel = new DefaultComboBoxModel<String>();
	
	public String newPath = "";
	public static Component imagePane = null;

	/** Right and left panels of GUI */
	private static JPanel leftPane = new JPanel();
	private static JPanel directoryPane = new JPanel();
	private static JPanel fileBrowsingPane = new JPanel();
	/**
	 * Created in the constructor. setDicomTree rebuilds it only while it is null; otherwise it
	 * keeps the table and swaps its tree model.
	 */
	public static JTreeTable treeTable;
	private static JPanel innerIconPane = new JPanel();
	private static JPanel selectPane = new JPanel();

	public static JPanel treeWrapperPane = new JPanel();
	public static JScrollPane treePane;
	private static JPanel headerPane = new JPanel();

	/**
	 * The right column may shrink to minRightWidth and grow to rightWidth. The left column gets
	 * the rest of the width, so a PeltaNex width of 1400 gives width 1370 and leftWidth 930.
	 */
	private static int minRightWidth = 390;
	private static int rightWidth = 440;
	/**
	 * Sizes are read from PeltaNex once, when the class loads. Later window changes do not update
	 * them.
	 */
	private static int width = PeltaNex.getWidth()-30;

	public static int minLeftWidth = 500;
	public static int leftWidth = width-rightWidth;
	
	/**
	 * The tree wrapper is sized to height-130 and its scroll pane to height-150. An inner height
	 * of 900 therefore gives 870, 740 and 720.
	 */
	public static int height = PeltaNex.getInnerHeight()-30;

	/**
	 * Placeholder icon that setThumbnailIcon puts back whenever it gets a null image.
	 */
	private static ImageIcon NULL_IMAGE = new ImageIcon("");
	private static JLabel thumbnail = new JLabel(NULL_IMAGE);
	/**
	 * Assigned only in the constructor. Calling setDicomParameters before then throws a
	 * NullPointerException.
	 */
	private static JLabel seqParameters;
	private static JButton selectButton;  

	private static JButton browseButton;
	static JButton buttonOpenImages;
	private static JButton headerButton;
	
	/**
	 * The indexed getters below do no checks. A null array throws a NullPointerException, and an
	 * index out of range throws an ArrayIndexOutOfBoundsException.
	 */
	static String[][] aFilenames = null;
	/**
	 * This is a snapshot of the recognition table size, taken at class load. oldCheckSerie uses it
	 * only to size a local array, and addToSeqRecognized reads the current length into its own
	 * local of the same name.
	 */
	private static int oldSize = PeltaNex.sequenceRecognized.length;
	/**
	 * Written by oldCheckSerie and read by recoJPanel, so it must be built before the dialog panel
	 * is made.
	 */
	private static String dicomParameters;
	/**
	 * The index of each label is the index listSeq selects. oldCheckSerie presets indices 0 to 3
	 * and reads the label back by index, so reordering the array changes what those presets mean.
	 */
	private static String[] seqTypes = {"?",  "DIXON", "GRE", "ME", "ME DIXON", "ME SIR", "ME DIXON SIR", "FF map", "R2* map", "T2* map"};
	private static JComboBox<String> listSeq = new JComboBox<String>(seqTypes);
	private static String[] coilTypes = {"?", "Body", "Surface"};
	/**
	 * This one combo instance serves the recognition dialog and, from setDicomTree, also becomes
	 * the cell editor for tree-table column 5.
	 */
	private static JComboBox<String> listCoil = new JComboBox<String>(coilTypes);
	private static String[] seqFA = {"?", "20°", "65°"};
	private static JComboBox<String> listFA = new JComboBox<String>(seqFA);
	
	/**
	 * Created in the constructor. Index 0 to 3 match the propagation modes they send and the
	 * PeltaNex.locationSelectionMode values that setLocationSelectionMode reads.
	 */
	private static JRadioButton select0Button;
	private static JRadioButton select1Button;
	private static JRadioButton select2Button;
	private static JRadioButton select3Button;
	/**
	 * If this is checked when the dialog is confirmed, oldCheckSerie stores the recognition
	 * through addToSeqRecognized.
	 */
	private static JCheckBox jcbmemo = new JCheckBox("Memorize it for this device");

	/** GUI parameters */
	private static JCheckBox autoBrowse = new JCheckBox("autobrowse", false);
	private static JCheckBox autoSelect = new JCheckBox("autoselect", false);
	private static JCheckBox merge = new JCheckBox("merge", false);
	/**
	 * expandRows("series") reads these as visible row indices, one after another. Expanding a row
	 * pushes down the rows below it, so each index applies to the tree as it stands after the
	 * previous expansions.
	 */
	public static ArrayList<Integer> rowsToExpand = new ArrayList<Integer>();
	private static Thread browsingThread;
	public static boolean browsing = false;

	/** DICOM file selection */
	public static TreeModel treeModel;
	/**
	 * The constructor builds its first model in a local variable of the same name, so this field
	 * stays unset until setDicomTree runs.
	 */
	public static TreeTableModel treeTableModel;

	/**
	 * RecoRenderer colours recognized series with this colour.
	 */
	public static Color myGreen = new Color(51, 102, 0);
	public static JButton importButton;

	/**
	 * A value above 1 turns on the console and ImageJ log messages in this class.
	 */
	static int traceMode = PeltaNex.traceMode; // updated through setTrace()

	static String[][] getaFilenames() {
		return aFilenames;
	}
	
	static String[] getaFilenames(int i) {
		return aFilenames[i];
	}
	
	static String getaFilenames(int i, int j) {
		return aFilenames[i][j];
	}
	
	/**
	 * Builds both columns, assigns the static widgets and syncs the checkboxes and radios with the
	 * saved PeltaNex settings. The static setters depend on it having run once.
	 */
	public BrowserView() {  
		/** BoxLayout arranges widgets horizontally (LINE_AXIS) or vertically (PAGE_AXIS) 
		  * and takes into consideration their maximum size. 
		  * BoxLayout provides greater control over the layout than BorderLayout. */

		super(); // Création de l'objet panneau par héritage super explicite par défaut : JPanel

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS)); 
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		setBackground(Color.BLACK);
		setForeground(Color.WHITE);

		/** Build left panel with 3 parts: common directory, TreeTable and button, all with black background. */
		leftPane.setLayout(new BoxLayout(leftPane,BoxLayout.PAGE_AXIS));
		leftPane.setBackground(Color.BLACK);
		leftPane.setForeground(Color.WHITE);
		
		/** DirectoryPane: combo box with the folder to browse. */
		
		// Make the flow layout that guarantees the label/text pairs will be stacked left justified.
		JPanel directoryPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
		directoryPane.setPreferredSize(new Dimension(1000, 60));
		directoryPane.setBackground(Color.BLACK);
		directoryPane.setForeground(Color.WHITE);
		
        JLabel lastOpenLabel = new JLabel("Folder to browse: ", SwingConstants.TRAILING);
        lastOpenLabel.setBackground(Color.BLACK);
        lastOpenLabel.setForeground(Color.WHITE);
        directoryPane.add(lastOpenLabel);
        
 		// Index 0 is always the last opened folder. The import, sample, result and default paths
 		// follow, each left out only when it equals that folder; they are not compared with one
 		// another.
 		lastOpenModel.addElement(PeltaNex.lastPathOpen);
		if (!PeltaNex.lastPathOpen.equals(PeltaNex.importPath)) lastOpenModel.addElement(PeltaNex.importPath);
		if (!PeltaNex.lastPathOpen.equals(PeltaNex.SAMPLE_PATH)) lastOpenModel.addElement(PeltaNex.SAMPLE_PATH);
		if (!PeltaNex.lastPathOpen.equals(PeltaNex.RESULT_PATH)) lastOpenModel.addElement(PeltaNex.RESULT_PATH);
		if (!PeltaNex.lastPathOpen.equals(PeltaNex.DEFAULT_PATH)) lastOpenModel.addElement(PeltaNex.DEFAULT_PATH);
		
		// Editable, so a typed path reaches the action listener below just as a picked entry does.
		lastOpenCB = new JComboBox<String>(lastOpenModel);
		lastOpenCB.setSelectedIndex(0);
		lastOpenCB.setEditable(true);
		lastOpenLabel.setLabelFor(lastOpenCB); 
		directoryPane.add(lastOpenCB);

		lastOpenCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only an existing file or folder is accepted. setFolderToBrowse records it and
				// writes the config, and PeltaNex.lastPathOpen then holds it for the auto-browse
				// call below.
				if (new File(lastOpenCB.getSelectedItem().toString()).exists()) {
					setFolderToBrowse(lastOpenCB.getSelectedItem().toString());
					// When the chosen path equals the current one, setFolderToBrowse changes
					// nothing, but auto-browse still rebuilds the tree.
					if (PeltaNex.autoBrowsing == 1) {
						BrowserControl.buildDICOMTreeFromFolder(PeltaNex.lastPathOpen);
					}
				} else { //if the selection was not correct => select the current lastOpenCB
					// A path that does not exist puts the combo back on the current folder instead
					// of storing the bad entry.
					lastOpenCB.setSelectedItem(PeltaNex.lastPathOpen);
				}
				if (traceMode>1) System.out.println("selected:"+PeltaNex.lastPathOpen);
			}
		});

		//  folder Selection Button
		selectButton = new JButton( PeltaNex.folderIcon );
		selectButton.setToolTipText("Select a local folder ...");
		selectButton.setBorder(BorderFactory.createEmptyBorder());
		selectButton.setContentAreaFilled(false);
		selectButton.setMargin(new Insets(10, 0, 0, 10));
		selectButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event){
				// The folder button works as a stop button while browsing runs: it clears the
				// state and resets the browse button label. Otherwise it opens folder selection.
				if(BrowserControl.getBrowsingState()==true){ // if running ...
					BrowserControl.setBrowsingState(false);
					setBrowsingButtonLabel(false);
				} else {                               // if not already running ...
					BrowserControl.selectFolder(1);
				}
			}
		});
		selectButton.requestFocusInWindow();
		directoryPane.add(selectButton);

		// recursive browse button
		browseButton = new JButton( PeltaNex.updateIcon );
		browseButton.setMargin(new Insets(0, 30, 0, 60));
		browseButton.setBorder(BorderFactory.createEmptyBorder());
		browseButton.setForeground(Color.white);
		browseButton.setContentAreaFilled(false);
		// Must come after browseButton is assigned just above, since setBrowsingButtonLabel
		// changes that button's icon, text and tooltip.
		setBrowsingButtonLabel(false);
		browseButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event){
				// Same toggle as the folder button. When idle, it browses PeltaNex.lastPathOpen,
				// the folder shown at the top of the combo.
				if(BrowserControl.getBrowsingState()==true){ // if running
					BrowserControl.setBrowsingState(false);
					setBrowsingButtonLabel(false);
				} else {                               // if not already running
					BrowserControl.buildDICOMTreeFromFolder(PeltaNex.lastPathOpen);
				}
			}
		});
		directoryPane.add(browseButton);
	
		JLabel twoEmptySpacesLabel = new JLabel(" ");
		EmptyBorder border = new EmptyBorder(0,20,0,20);
		twoEmptySpacesLabel.setBorder(border);
		directoryPane.add(twoEmptySpacesLabel);
		
		// autoBrowse check box
		autoBrowse.setBackground(Color.BLACK);
		autoBrowse.setForeground(Color.WHITE);
		// Runs on every state change, including one made by setAutoBrowse, and each change writes
		// the config.
		autoBrowse.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				if (autoBrowse.isSelected()) PeltaNex.autoBrowsing = 1;
				else PeltaNex.autoBrowsing = 0;
				Config.writeConfig();
			}
		});
		directoryPane.add(autoBrowse);
		// Called after the listener is attached. If the saved setting is on, this sync fires the
		// listener, which writes the same value back.
		setAutoBrowse();
		
		// autoSelect check box
		autoSelect.setBackground(Color.BLACK);
		autoSelect.setForeground(Color.WHITE);
		autoSelect.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				if (autoSelect.isSelected()) PeltaNex.autoSelection = 1;
				else PeltaNex.autoSelection = 0;
				Config.writeConfig();
			}
		});
		directoryPane.add(autoSelect);
		setAutoSelect();
		
		/** Import Data button */
		importButton = new JButton("Import data file");
		importButton.setToolTipText("Import a JSON or CSV file");
		importButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Each click opens an import of the fixed file importData.csv in
				// PeltaNex.DEFAULT_PATH.
				new ImportData(PeltaNex.DEFAULT_PATH+PeltaNex.FILE_SEPARATOR+"importData.csv");
			}
		});
		directoryPane.add(importButton);
		// The button exists in all cases but is shown only when csvImportAllowed equals 1.
		importButton.setVisible(PeltaNex.csvImportAllowed==1);
		
		leftPane.add(directoryPane);

		treeWrapperPane.setLayout(new BoxLayout(treeWrapperPane,BoxLayout.PAGE_AXIS));
		treeWrapperPane.setMinimumSize(new Dimension(minLeftWidth, 300));
		treeWrapperPane.setPreferredSize(new Dimension(leftWidth, height-130));
		treeWrapperPane.setBackground(Color.BLACK);
		treeWrapperPane.setForeground(Color.WHITE);

		Border borderTree = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED,Color.BLACK, Color.DARK_GRAY);
		Border titleBorderTree = BorderFactory.createTitledBorder(borderTree, "DICOM data found", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		treeWrapperPane.setBorder(titleBorderTree);
		leftPane.add(treeWrapperPane);

		// Starts with an empty hierarchy, so the tree is blank until setDicomTree installs real
		// data. The column 5 editor and column 6 renderer are also only attached there.
		HierarchyModel treeTableModel = new HierarchyModel(new Hierarchy());
		treeTable = new JTreeTable(treeTableModel);
		// TreeListener keeps this model but reads only the event, so later model swaps do not
		// require a new listener.
		treeTable.getTree().addTreeSelectionListener(new TreeListener(treeTableModel));

		treePane = new JScrollPane(treeTable);
		treePane.setMinimumSize(new Dimension(minLeftWidth, 300));
		treePane.setPreferredSize(new Dimension(leftWidth, height-150));
		treePane.setBackground(Color.white);
		treePane.getViewport().setBackground(Color.white);
		treeWrapperPane.add(treePane);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		buttonPane.setBackground(Color.BLACK);
		buttonPane.setForeground(Color.WHITE);
		
		buttonOpenImages = new JButton(" Process selected (checked) images ");
		// Starts disabled; the process button cannot be clicked until another part of the program
		// enables it.
		buttonOpenImages.setEnabled(false);
		buttonOpenImages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BrowserControl.openSelectedImages();
			}
		});
		buttonPane.add(buttonOpenImages);
		leftPane.add(buttonPane);
		
		/** Right pane with selection mode, image preview and sequence parameters */
		JPanel rightPane = new JPanel();
		rightPane.setLayout(new BoxLayout(rightPane,BoxLayout.PAGE_AXIS));
		rightPane.setMinimumSize(new Dimension(minRightWidth,600));
		rightPane.setMaximumSize(new Dimension(rightWidth, 2000));
		rightPane.setBackground(Color.BLACK); 
		rightPane.setForeground(Color.WHITE);
		
		/** SelectPane: radio buttons with the selection propagation mode. */
		JPanel selectPane = new JPanel();
		selectPane.setLayout(new BoxLayout(selectPane, BoxLayout.LINE_AXIS));
		selectPane.setMinimumSize(new Dimension(minRightWidth,150));
		selectPane.setMaximumSize(new Dimension(410,150));
		selectPane.setBackground(Color.BLACK);
		selectPane.setForeground(Color.WHITE);
		
		Border borderSelect = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED,Color.BLACK, Color.DARK_GRAY);
		Border titleBorderSelect = BorderFactory.createTitledBorder(borderSelect, "Selection mode", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		selectPane.setBorder(titleBorderSelect);
		
		JPanel innerSelectPane = new JPanel();
		innerSelectPane.setLayout(new BoxLayout(innerSelectPane, BoxLayout.PAGE_AXIS));
		innerSelectPane.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
		innerSelectPane.setBackground(Color.BLACK);
		innerSelectPane.setForeground(Color.WHITE);
		
        select0Button = new JRadioButton("only the selected slice"); //only the same slice position
        select0Button.setBackground(Color.BLACK); 
        select0Button.setForeground(Color.WHITE);
        select0Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
       			// Each radio sends its own index, 0 to 3, as the propagation mode.
       			BrowserControl.setSelectionPropagationMode(0);
            }
        });
        innerSelectPane.add(select0Button);
        
        select1Button = new JRadioButton("all echoes at the same location in the current series"); //current, same slice position, all echoes
        select1Button.setBackground(Color.BLACK); 
        select1Button.setForeground(Color.WHITE);
        select1Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
       			BrowserControl.setSelectionPropagationMode(1);
            }
        });
        innerSelectPane.add(select1Button);
        
        select2Button = new JRadioButton("all echoes at the same location in recognized series"); //recognized series, same slice position, all echoes
        select2Button.setBackground(Color.BLACK); 
        select2Button.setForeground(Color.WHITE);
        select2Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
       			BrowserControl.setSelectionPropagationMode(2);
            }
        });
        innerSelectPane.add(select2Button);
        
        select3Button = new JRadioButton("all images in the current series"); //current series, all slice positions, all echoes
        select3Button.setBackground(Color.BLACK); 
        select3Button.setForeground(Color.WHITE);
        select3Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
       			BrowserControl.setSelectionPropagationMode(3);
            }
        });
        innerSelectPane.add(select3Button);
        
        //Group the radio buttons.
        ButtonGroup selectGroup = new ButtonGroup();
        selectGroup.add(select0Button);
        selectGroup.add(select1Button);
        selectGroup.add(select2Button);
        selectGroup.add(select3Button);
        selectPane.add(innerSelectPane);
		rightPane.add(selectPane);
		// Run after the grouping so the saved mode turns on exactly the matching radio.
		setLocationSelectionMode();
		
		/** Icon pane */
		JPanel iconPane = new JPanel();
		iconPane.setLayout(new BoxLayout(iconPane, BoxLayout.LINE_AXIS));
		
		Border borderIcon = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED,Color.BLACK, Color.DARK_GRAY);
		Border titleBorderIcon = BorderFactory.createTitledBorder(borderIcon, "Image preview", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		iconPane.setBorder(titleBorderIcon);
		iconPane.setMinimumSize(new Dimension(minRightWidth - 20,130));
		iconPane.setPreferredSize(new Dimension(410,300));
		iconPane.setMaximumSize(new Dimension(410,410));
		iconPane.setBackground(Color.BLACK);
		iconPane.setForeground(Color.WHITE);
		
		innerIconPane.setLayout(new BoxLayout(innerIconPane,BoxLayout.PAGE_AXIS));
		innerIconPane.setMinimumSize(new Dimension(minRightWidth - 20,120));
		innerIconPane.setPreferredSize(new Dimension(400,290));
		innerIconPane.setMaximumSize(new Dimension(400,400));
		innerIconPane.setOpaque(true);
		innerIconPane.setBackground(Color.BLACK);

		thumbnail.setBackground(Color.BLACK);
		thumbnail.setOpaque(true);
		thumbnail.setMinimumSize(new Dimension(200,200));
		thumbnail.setPreferredSize(new Dimension(290,290));
		thumbnail.setMaximumSize(new Dimension(400,400));   
		
		innerIconPane.add(thumbnail);
		iconPane.add(innerIconPane);
		rightPane.add(iconPane);
		
		headerPane = new JPanel();
		headerPane.setMinimumSize(new Dimension(210,180));
		headerPane.setPreferredSize(new Dimension(410,180));
		headerPane.setMaximumSize(new Dimension(410,180));
		headerPane.setBackground(Color.BLACK);  
		headerPane.setForeground(Color.WHITE);
		headerPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		headerPane.setBorder(new TitledBorder("Sequence parameters"));
		
		Border borderHeader = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED,Color.BLACK, Color.DARK_GRAY);
		Border titleBorderHeader = BorderFactory.createTitledBorder(borderHeader, "Sequence parameters", TitledBorder.LEADING, TitledBorder.TOP, PeltaNex.BOLD_FONT, Color.GRAY);
		// This etched, titled border replaces the plain titled border set a few lines above.
		headerPane.setBorder(titleBorderHeader);
		
		JPanel innerHeaderPane = new JPanel();
		innerHeaderPane.setLayout(new BoxLayout(innerHeaderPane,BoxLayout.PAGE_AXIS));
		innerHeaderPane.setMinimumSize(new Dimension(200,150));
		innerHeaderPane.setPreferredSize(new Dimension(400,150));
		innerHeaderPane.setMaximumSize(new Dimension(400,150));
		innerHeaderPane.setOpaque(true);
		innerHeaderPane.setBorder(BorderFactory.createEmptyBorder(0,10,10,10)); 
		innerHeaderPane.setBackground(Color.BLACK);
		
		seqParameters = new JLabel("");
		seqParameters.setBackground(Color.BLACK); 
		seqParameters.setForeground(Color.WHITE);
		// Fixed at 410 by 110, so the parameter text must fit that area.
		seqParameters.setMinimumSize(new Dimension(410,110));
		seqParameters.setPreferredSize(new Dimension(410,110));
		seqParameters.setMaximumSize(new Dimension(410,110));
		innerHeaderPane.add(seqParameters);
		
		headerButton = new JButton("View all DICOM tags");
		headerButton.setToolTipText("To check or de-identify tags");
		headerButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				BrowserControl.showDicomTagsTable();
			}
		});
		innerHeaderPane.add(headerButton);
	
		headerPane.add(innerHeaderPane);
		rightPane.add(headerPane);
		
		/** Add left and right panels to the top panel */
		add(leftPane);
		add(rightPane);
	}
	
	/** Tree selection listener */
	protected static class TreeListener implements TreeSelectionListener {
		TreeTableModel model;
		long previousClick = new Date().getTime();

		public TreeListener(TreeTableModel mdl) { 
			model = mdl; 
		}
	      
        public void valueChanged(TreeSelectionEvent e) {	
			// A null new lead path means the selection was cleared, and that event is ignored.
			if (e.getNewLeadSelectionPath() != null) { 
        		// getPath gives the first path in the event, and its last component is the node
        		// handed on.
        		BrowserControl.changeCurrentSelection(e.getPath().getLastPathComponent());
        	}      	
        }
	}
	
	/**
	 * Renders the recognition column: shows the seqRecoAs value, red when it contains "?" and
	 * green otherwise.
	 */
	protected static class RecoRenderer extends DefaultTableCellRenderer {
		
		@SuppressWarnings("unchecked")
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// DefaultTableCellRenderer returns itself, so c and this are the same label, and the
			// setForeground calls below colour this cell.
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null) {
				// Each cell value must be a Map of strings; any other type throws a
				// ClassCastException here.
				Map<String, String> data = (Map<String,String>) value;
				c.setText(data.get("seqRecoAs"));
				if (data.get("seqRecoAs") != null) {
					c.setToolTipText(data.get("seqRecoAs"));
					// Unrecognized labels such as "Body ? GRE" turn red. Their tooltip shows the
					// "message" entry when one exists and otherwise keeps the label.
					if (data.get("seqRecoAs").contains("?")) {
						setForeground(Color.red);
						if (data.get("message") != null) c.setToolTipText(data.get("message"));
					} else {
						setForeground(myGreen);
					}
				}
			}
			return c;
		}
	}
	
	public static void showheaderButton(boolean isVisible){
			// Needs the constructor to have run, since headerButton is assigned only there.
			headerButton.setVisible(isVisible);
	}
	
	public static void setDicomParameters(String text) {
		seqParameters.setText(text);
	}

	public static void setThumbnailIcon(Image image){
		// A null image shows the placeholder icon. revalidate lets the layout pick up the new
		// icon's size before the repaint.
		if (image==null) {
			thumbnail.setIcon(NULL_IMAGE);
		}else{
			ImageIcon icon = new ImageIcon(image);
			thumbnail.setIcon(icon);
		}
		thumbnail.revalidate();
		thumbnail.repaint();
	}

	/** Switches the browse button between its browse and stop modes */
	public static void setBrowsingButtonLabel(boolean isBrowsing){
		if (isBrowsing) {
			browseButton.setIcon(PeltaNex.stopIcon);
			browseButton.setText("Stop browsing");
			browseButton.setToolTipText("Stop folder browsing");
		} else {
			browseButton.setIcon(PeltaNex.updateIcon);
			browseButton.setText("Browse");
			browseButton.setToolTipText("Browse the selected folder to list DICOM images found");
		}
	}
	
	/** Used after TreeTable definition, new folder selection, page refresh to 
	 *  make left panel visible to the whole window
	 * @param dicomHierarchy Hierarchy data form DICOM files and folders.
	 */
	public static void setDicomTree(Hierarchy dicomHierarchy) {
		// A null hierarchy is replaced by an empty one, so the table always gets a model. The
		// count logged in the last branch is the number of series in the first study.
		if (dicomHierarchy == null) {
			if (traceMode > 1) System.out.println("setDicomTree with dicomHierarchy = null");
			dicomHierarchy = new Hierarchy();
		} else if (dicomHierarchy.getChildCount() == 0) {
			if (traceMode > 1) System.out.println("setDicomTree with dicomHierarchy without study");
		} else {
			if (traceMode > 1) System.out.println("setDicomTree, nb series = "+dicomHierarchy.getChildAt(0).getChildCount());
		}		
		// A fresh model is built on every call, even when the table already exists.
		treeTableModel = new HierarchyModel(dicomHierarchy);
		
		RecoRenderer renderer = new RecoRenderer();
		// When the table exists, only its tree model is swapped. Column 5 again gets the coil
		// combo editor and column 6 the recognition renderer, so the model needs at least seven
		// columns or getColumn throws.
		if (treeTable != null) {
			treeTable.getTree().setModel(treeTableModel);
			treeTable.getColumnModel().getColumn(5).setCellEditor(new DefaultCellEditor(listCoil));
			treeTable.getColumnModel().getColumn(6).setCellRenderer(renderer);
		} else {
		    // This branch builds the table, listener and scroll pane itself, sized like the
		    // constructor's, and adds them to the wrapper.
		    treeTable = new JTreeTable(treeTableModel);
			treeTable.getTree().addTreeSelectionListener(new TreeListener(treeTableModel));
			treeTable.getColumnModel().getColumn(5).setCellEditor(new DefaultCellEditor(listCoil));
			treeTable.getColumnModel().getColumn(6).setCellRenderer(renderer);

			treePane = new JScrollPane(treeTable);
			treePane.setMinimumSize(new Dimension(minLeftWidth, 300));
			treePane.setPreferredSize(new Dimension(leftWidth, height-150));
			treePane.setBackground(Color.white);
			treePane.getViewport().setBackground(Color.white);
			treeWrapperPane.add(treePane);
		}
	}
	
	/** Rebuilds the tree from the hierarchy and expands the given node, or the study if there is only one
	 *
	 * @param dicomHierarchy Hierarchy of DICOM nodes
	 * @param node A row to be expanded or null
	 */
	public static void refreshDicomTree(Hierarchy dicomHierarchy, DefaultMutableTreeNode node) {
		if (dicomHierarchy == null) {
			if (traceMode > 1) System.out.println("refresh with dicomHierarchy = null");
		} else if (dicomHierarchy.getChildCount() == 0) {
			if (traceMode > 1) System.out.println("refresh with dicomHierarchy without study");
		} else {
			if (traceMode > 1) System.out.println("refresh, nb series = "+dicomHierarchy.getChildAt(0).getChildCount());
		}
		// The new model is installed first, so the expansion below acts on the fresh tree.
		setDicomTree(dicomHierarchy);
		TreePath path = new TreePath(dicomHierarchy);
		// A given node wins. Otherwise, with exactly one study, that study is opened. With zero or
		// several studies, the root path opens, so three studies show as three collapsed rows.
		if (node != null) {
			path = new TreePath(node.getPath());
		} else if (dicomHierarchy.getChildCount() > 1 || dicomHierarchy.getChildCount() == 0) {
			// do nothing
		} else if (dicomHierarchy.getChildCount() == 1) {
			path = getTreePath(((DefaultMutableTreeNode)dicomHierarchy.getChildAt(0))); // first study
		}
		treeTable.getTree().expandPath(path);
		
		treePane.revalidate();
		treePane.repaint();
		JScrollBar vertical = treePane.getVerticalScrollBar();
		// The scroll model limits the value to maximum minus extent, which leaves the last rows in
		// view.
		if (vertical != null) vertical.setValue(vertical.getMaximum()); // for the last series in the list
	}
	
	/**
	 * Walks from the node up through its parents, inserting each at the front, so the result runs
	 * from root to node. For an image this gives [root, study, series, image]. A null node leaves
	 * the list empty and returns null.
	 */
	public static TreePath getTreePath(DefaultMutableTreeNode node) {
		List<Object> nodes = new ArrayList<Object>();
		while (node != null) {
			TreePath path = new TreePath(node);
			// A one-element TreePath returns the node itself as component 0.
			nodes.add(0, path.getPathComponent(0));
			node = (DefaultMutableTreeNode)node.getParent();
		}
		return nodes.isEmpty() ? null : new TreePath(nodes.toArray());
	}
	
	/** collapse the tree from the selected node
	 *
	 * @param dicomHierarchy Hierarchy of DICOM nodes: Studies, series, slice position or acquisition, images
	 * @param node A row to be collapsed or null to collapse from the study level
	 */
	public static void collapseTreeNode(Hierarchy dicomHierarchy, DefaultMutableTreeNode node) {
		// With no node given, the root is used, so the whole tree collapses.
		if (node == null) node = (dicomHierarchy);
		treeTable.getTree().collapsePath(getTreePath(node));
	}

	/** expand the tree from the selected node
	 *
	 * @param dicomHierarchy Hierarchy of DICOM nodes: Studies, series, slice position or acquisition, images
	 * @param node A row to be expanded or null to expand from the study level
	 */
	public static void expandTreeNode(Hierarchy dicomHierarchy, DefaultMutableTreeNode node) {
		// With no node given, the root is used, so only the root level opens.
		if (node == null) node = (dicomHierarchy);
		treeTable.getTree().expandPath(getTreePath(node));
	}

	/**
	 * @param path Set the folder to browse
	 */
	public static void setFolderToBrowse(String path) {
		// An empty path or the current folder changes nothing and writes no config.
		if (!PeltaNex.lastPathOpen.equals(path) && !path.isEmpty()) {
			// A new folder goes to the top and is selected; a folder already in the list is only
			// selected, so entries are never duplicated.
			if (lastOpenModel.getIndexOf(path)==-1) {
				lastOpenModel.insertElementAt(path, 0);
				lastOpenCB.setModel(lastOpenModel);
				lastOpenCB.setSelectedIndex(0);
			} else {
				lastOpenCB.setSelectedItem(path);
			}
			// The folder is stored in PeltaNex and saved only after the combo has been updated.
			PeltaNex.lastPathOpen=path;
			Config.writeConfig();
		}
	}

	/**
	 * @param mode series to expand the rows listed in rowsToExpand,
	 * 		all to expand all rows,
	 * 		other to collapse all
	 */
	public static void expandRows(String mode) {
		// The mode is matched with contains, and "series" is tested first. A mode such as
		// "allseries" therefore expands only the listed rows, and any mode without either word
		// collapses.
		if (mode.contains("series")) {
			for (int j = 0; j < rowsToExpand.size(); j++) treeTable.getTree().expandRow(rowsToExpand.get(j));
		}else if (mode.contains("all")) {
			// getRowCount is read again on each pass. Rows uncovered by an expansion are visited
			// too, so the whole tree ends up open.
			for (int j = 0; j < treeTable.getTree().getRowCount(); j++) treeTable.getTree().expandRow(j);
		}else{
			// Collapsing a row hides its descendants and shrinks the row count, so the loop ends
			// up walking and collapsing the top-level rows.
			for (int j = 0; j < treeTable.getTree().getRowCount(); j++) treeTable.getTree().collapseRow(j);
		}
	}

	/** If serie type was not recognized, attempt a manual recognition
	 * @param serie Serie to check
	 * @param showUI true to use a panel, false to silent recognition
	 * @return true if the serie type has been checked/recognized
	 */
	public static boolean oldCheckSerie(MRSerie serie, boolean showUI) {
		String[][] MySequenceRecognized = new String[oldSize+1][2];
		boolean checked = false;
		if (serie.get("seqRecoAs").startsWith(" ?") || serie.get("seqRecoAs").startsWith("?") || serie.get("seqRecoAs").startsWith("Body ?") || serie.get("seqRecoAs").startsWith("X ?")) {
			// With showUI true, the first pass returns either way, so the dialog appears at most
			// once. With showUI false, the loop does nothing and an unrecognized series returns
			// false.
			for (int m=0;m<MySequenceRecognized.length;m++) {
				if (showUI){//use the advanced mode
					dicomParameters = "MR = "+serie.get("magneticField")+" ("+serie.get("deviceBrand")+")\n";
					dicomParameters += "Serie = "+serie.get("serieDesc")+"\n";
					dicomParameters += "Sequence = "+serie.get("seqRecoAs")+"\n";
					// "IPOP" is tested before "GRE" and "ME", so a label holding both keywords
					// preselects DIXON. A label with none of them preselects "?".
					if (serie.get("seqRecoAs").contains("IPOP")) {
						listSeq.setSelectedIndex(1);
					}else{
						if (serie.get("seqRecoAs").contains("GRE")) {
							listSeq.setSelectedIndex(2);
						}else{
							if (serie.get("seqRecoAs").contains("ME")) {
								listSeq.setSelectedIndex(3);
							}else{
								listSeq.setSelectedIndex(0);
							}
						}
					}
					dicomParameters += "Variant = "+serie.get("seqVariant")+"\n";
					dicomParameters += "Options = "+serie.get("seqOptions")+"\n";
					dicomParameters += "ReceivingCoil = "+serie.get("ReceivingCoil")+"\n";
					if (serie.get("ReceivingCoil").startsWith("Body")) {
						listCoil.setSelectedIndex(1);
					}else{
						if (serie.get("ReceivingCoil").startsWith("Torso")) {
							listCoil.setSelectedIndex(2);
						}else {
							listCoil.setSelectedIndex(0);
						}
					}
					dicomParameters += "ReceivingCoil (0018,1250)= "+serie.get("ReceivingCoil_1")+"\n";
					dicomParameters += "ReceivingCoil (0051,100F)= "+serie.get("ReceivingCoil_2")+"\n";
					dicomParameters += "Normalization = "+serie.get("normalization")+"\n";
					dicomParameters += "TR = "+serie.get("tr")+"\n";
					dicomParameters += "FA = "+serie.get("fa")+"\n";
					// A flip angle starting with "20" or "65" preselects that entry; anything else
					// preselects "?".
					if (serie.get("fa").startsWith("20")) {
						listFA.setSelectedIndex(1);
					}else{
						if (serie.get("fa").startsWith("65")) {
							listFA.setSelectedIndex(2);
						}else {
							listFA.setSelectedIndex(0);
						}
					}
					JFrame recoFrame = new JFrame("Sequence recognition");
					recoFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					JPanel recoPanel = recoJPanel();
					// The dialog has no parent window, and a result of 0 is OK_OPTION. Cancel or
					// closing the dialog falls to the false branch.
					int result = JOptionPane.showConfirmDialog(null, recoPanel, "Manual sequence recognition",JOptionPane.OK_CANCEL_OPTION);
					if (result == 0) {
						if (coilTypes[listCoil.getSelectedIndex()].equals("Torso")) {
							serie.put("seqRecoAs",("X")+" "+seqTypes[listSeq.getSelectedIndex()]+" "+seqFA[listFA.getSelectedIndex()]+" ");
						}else{
							// Stores coil, sequence and flip angle, each followed by a space. For
							// example, Body, GRE and 20° give "Body GRE 20° ". The receiving coil
							// is also overwritten with the chosen coil.
							serie.put("seqRecoAs",(coilTypes[listCoil.getSelectedIndex()])+" "+seqTypes[listSeq.getSelectedIndex()]+" "+seqFA[listFA.getSelectedIndex()]+" ");
						}
						serie.put("ReceivingCoil", coilTypes[listCoil.getSelectedIndex()]);
						// The memorized row holds device serial number, series description and the
						// recognized label. addToSeqRecognized uses the first two as its key.
						String[] temp = { serie.get("deviceSerialNumber"),serie.get("serieDesc"),(coilTypes[listCoil.getSelectedIndex()])+" "+seqTypes[listSeq.getSelectedIndex()]+" "+seqFA[listFA.getSelectedIndex()]+" "};
						if (jcbmemo.isSelected()) {
							if (PeltaNex.traceMode>1) IJ.log("Memorization ...");
							addToSeqRecognized(temp);
						}else{
							if (PeltaNex.traceMode>1) IJ.log("No memorization ...");
						}
						return true;
					}else {
						return false;
					}					
				}
			}
		}else {
			checked=true;
		}
		return checked;
	}

	/**
	 * Reads dicomParameters as it stands, so oldCheckSerie must fill it first. The shared combos
	 * and checkbox are added again on each call, and Swing moves them out of any earlier panel.
	 */
	protected static JPanel recoJPanel() {   
		JPanel recoPanel = new JPanel();
		recoPanel.setLayout(new BoxLayout(recoPanel, BoxLayout.Y_AXIS));
		recoPanel.setPreferredSize(new Dimension(400, 400));

		JPanel dicomPanel = new JPanel();
		dicomPanel.setLayout(new BoxLayout(dicomPanel, BoxLayout.Y_AXIS));
		dicomPanel.setBorder(new TitledBorder("DICOM Data"));
		JTextArea dicomInfos = new JTextArea(dicomParameters,10,10);
		dicomPanel.add(dicomInfos);
		recoPanel.add(dicomPanel);

		JPanel lepanelSequence = new JPanel(new GridLayout(3,2));
		lepanelSequence.setBorder(new TitledBorder("Manual sequence recognition"));

		JLabel labelSeqType = new JLabel("Sequence: ", SwingConstants.TRAILING);
		lepanelSequence.add(labelSeqType);
		labelSeqType.setLabelFor(listSeq); lepanelSequence.add(listSeq);

		JLabel labelCoil = new JLabel("Coil: ", SwingConstants.TRAILING);
		lepanelSequence.add(labelCoil);
		labelCoil.setLabelFor(listCoil); lepanelSequence.add(listCoil);

		JLabel labelFA= new JLabel("FA: ", SwingConstants.TRAILING);
		lepanelSequence.add(labelFA);
		labelFA.setLabelFor(listFA);  lepanelSequence.add(listFA);
		recoPanel.add(lepanelSequence);

		JPanel lepanelmemo = new JPanel(new FlowLayout(FlowLayout.LEFT));

		lepanelmemo.add(jcbmemo);
		recoPanel.add(lepanelmemo);
		return recoPanel;
	}

	protected static void addToSeqRecognized(String[] seq) {
		String[][] temp = {};
		Boolean found = false;

		// This local hides the static field of the same name and reflects the table's current
		// length.
		int oldSize = PeltaNex.sequenceRecognized.length;
		try {
			for (int i=0;i<oldSize;i++) {
				// A row whose serial number and description both match counts as already known,
				// and nothing is added.
				if (PeltaNex.sequenceRecognized[i][0].equals(seq[0]) && PeltaNex.sequenceRecognized[i][1].equals(seq[1])) {
					found=true;	// no addition is necessary
				}
			}
			if (!found) {
				// The table grows by one row: 4 rows become 5, and the new last row holds all
				// three values of seq.
				temp = new String[oldSize+1][3];
				System.arraycopy(PeltaNex.sequenceRecognized, 0, temp, 0, oldSize);
				temp[oldSize][0]=seq[0];
				temp[oldSize][1]=seq[1];
				temp[oldSize][2]=seq[2];
				PeltaNex.sequenceRecognized = new String[oldSize+1][2];
				// arraycopy copies row references, so the rows from temp, including the new
				// three-element one, replace the rows just allocated.
				System.arraycopy(temp, 0, PeltaNex.sequenceRecognized, 0, oldSize+1);
			}
		} catch (Exception e) {
		}
	}

	public static void setAutoBrowse(){
		// setSelected is called only when the state differs, so the item listener, and its config
		// write, fire only on a real change.
		if (autoBrowse.isSelected() != (PeltaNex.autoBrowsing == 1)) autoBrowse.setSelected((PeltaNex.autoBrowsing == 1));
	}

	public static void setAutoSelect(){
		if (autoSelect.isSelected() != (PeltaNex.autoSelection == 1)) autoSelect.setSelected((PeltaNex.autoSelection == 1));
	}

	public static void setLocationSelectionMode(){
		// The radio matching the saved mode is turned on. The group then ensures the other three
		// are off.
		select0Button.setSelected(false); select1Button.setSelected(false); select2Button.setSelected(false); select3Button.setSelected(false);
		if (PeltaNex.locationSelectionMode == 0) {
			select0Button.setSelected(true);
		} else if (PeltaNex.locationSelectionMode == 1) {
			select1Button.setSelected(true);
		} else if (PeltaNex.locationSelectionMode == 2) {
			select2Button.setSelected(true);
		} else if (PeltaNex.locationSelectionMode == 3) {
			select3Button.setSelected(true);
		}
	}
	
	/**
	 * Deletes the file or the whole folder tree, including the folder itself.
	 */
	public static void recursifDelete(File path) throws IOException {
		recursifDelete(path, true);
	}

	/**
	 * Deletes children depth-first through the one-argument overload, so nested folders always go.
	 * deleteFolder false only keeps the top folder, now empty. A folder that listFiles cannot read
	 * is treated as having no children. The first failed delete throws an IOException and stops,
	 * leaving what remains.
	 */
	public static void recursifDelete(File path, boolean deleteFolder) throws IOException {
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				recursifDelete(children[i]);
			}
			if (deleteFolder && !path.delete()) {
				throw new IOException("No delete path '" + path.getAbsolutePath() + "'");
			}
		} else if (!path.delete()) {
			throw new IOException("No delete file '" + path.getAbsolutePath() + "'");
		}
	}
	
	static void setTrace(int trace) {
		// Replaces the trace level copied from PeltaNex when the class loaded.
		traceMode = trace;
	}
}
