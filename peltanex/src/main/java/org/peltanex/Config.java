/*
 * Builds the settings tab and keeps the program's persistent options. Most widgets of its
 * two-column Swing panel start from static PeltaNex fields, and manageInput writes user changes
 * back. Widgets and cached mode indexes are static, so listeners, user-list helpers and file
 * routines share one state. After an event manageInput calls writeConfig unless noWrite is set or
 * a user name changed. writeConfig saves the options, the parallel user arrays and the protocols
 * as key=value lines, and readConfig parses them at start-up, pads the arrays and refreshes the
 * user models. Other helpers load countries, icons and the report language table, choose folders
 * and spread the trace level.
 */
package org.peltanex;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.AWTEvent;
import java.io.File;
import javax.swing.JOptionPane;
import ij.IJ;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.awt.Color;
import javax.swing.SwingConstants;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

// Configuration panel: declares the Swing widgets, combo box models, option lists
// and settings flags it uses.
/**
 * Settings panel in two columns. Every widget is filled from the static fields of PeltaNex at
 * construction, and this panel is the action or focus listener of most of them.
 * All widgets and cached values are static, so every Config panel shares one state, and
 * manageInput can be called without an instance.
 * Panel that also holds the settings read from the configuration file; the statics below keep
 * their initial values whenever the matching key is absent.
 */
public class Config extends JPanel implements ActionListener, FocusListener {
	  /**
	   * Items shown by listUser: the PeltaNex user names in order, followed by one extra "Add one
	   * ..." entry. setUserCBModel rebuilds it each time, so its index i matches row i of every
	   * user array except for that last entry.
	   */
	  private static String[] userCombolist;

	  /**
	   * Fields for the user selected in listUser. setUser fills them from the parallel PeltaNex
	   * user arrays at the selected index, and manageInput writes edits back into the same row
	   * and, for some of them, into the single currentUser values.
	   */
	  private static JTextField currentUserNameField;
	  private static JTextField currentUserFirstNameField;
	  private static JTextField currentUserPrefixField;
	  private static JTextField currentUserSuffixField;
	  private static JTextField currentUserEmailField;
	  private static JTextField currentUserDepartmentField;
	  /**
	   * Institution and address fields hold single PeltaNex values shared by all users, not
	   * per-user arrays; manageInput copies their text on focus loss.
	   */
	  private static JTextField institutionField;
	  private static JTextField addressField;
	  private static JTextField zipCodeField;
	  private static JTextField townField;
	  /**
	   * PACS and DICOM node settings. Text fields only report through focus loss, since none has
	   * an action listener, so pressing Enter alone stores nothing; the port fields are parsed as
	   * integers when they are committed.
	   */
	  private static JTextField rootPacsField;
	  private static JTextField portField;
	  private static JTextField aetField;
	  private static JTextField hostSCUField;
	  private static JTextField portSCUField;
	  private static JTextField aetSCUField;

	  /**
	   * Import and export folders; manageInput only accepts an existing, empty directory and
	   * otherwise puts the stored path back in the field.
	   */
	  private static JTextField importFolderField;
	  private static JTextField exportFolderField;
	  /**
	   * Default ROI counts, one per tissue, each parsed into the matching PeltaNex roi field on
	   * focus loss and saved under a roi key by writeConfig.
	   */
	  private static JTextField liverRoisField;
	  private static JTextField muscleRoisField;
	  private static JTextField spleenRoisField;
	  private static JTextField pancreasRoisField;
	  private static JTextField heartRoisField;
	  private static JTextField fatRoisField;
	  private static JTextField tubeRoisField;
	  private static JTextField otherRoisField;
	  /**
	   * Shows mergeSeriesIfContains one pattern per line: the stored value uses ';' between
	   * patterns, which the constructor turns into line breaks and manageInput turns back on focus
	   * loss.
	   */
	  private static JTextArea mergeField;

	  /**
	   * Option selectors. Where a combo box gets its own array, its selected index is the value
	   * stored in PeltaNex or in Config's cached index; where it gets a PeltaNex model, the
	   * selection is shared with other combos on that model.
	   */
	  private static JComboBox listLanguagesSelect;
	  private static JComboBox listUser;
	  private static JComboBox listPrefix;
	  private static JComboBox listSuffix;
	  private static JComboBox countrySelect;
	  private static JComboBox traceSelect;
	  private static JComboBox T2FittingSelect;

	  /**
	   * Processing selectors; peak and noise choices go straight to PeltaNex, the others also
	   * update Config's cached indexes that writeConfig saves.
	   */
	  private static JComboBox peakSelect;
	  private static JComboBox curveSelect;
	  private static JComboBox selectModeSelect;
	  private static JComboBox licSIRModeSelect;
	  private static JComboBox licT2ModeSelect;
	  private static JComboBox noiseModeSelect;

	  private static JComboBox selectMode3TSelect;
	  private static JComboBox licSIRMode3TSelect;
	  private static JComboBox licT2Mode3TSelect;
	  private static JComboBox reportSelect;
	  private static JComboBox licUnitModeSelect;
	  private static JComboBox surfaceCoilSelect;
	  private static JComboBox saveModeSelect;
	  private static JComboBox csvImportAllowedSelect;
	  /**
	   * The protocols and CSV import selectors use two-entry lists ("Hide"/"Show", "No"/"Yes"), so
	   * the stored 0 or 1 flag is the item index.
	   */
	  private static JComboBox viewProtocolsSelect;

	  /**
	   * The selected index is stored as PeltaNex.dicomSCP or PeltaNex.exportMode, and both lists
	   * are indexed directly by those values when the panel is built.
	   */
	  private static JComboBox scpSelect;
	  private static JComboBox exportSelect;

	  /**
	   * pacsSelect only displays the PACS choice and is disabled by setPACS; scuModalitySelect
	   * stores its item text, not its index, in PeltaNex.dicomSCUModality.
	   */
	  private static JComboBox pacsSelect;
	  private static JComboBox scuModalitySelect;

	  /**
	   * Config's own index into PeltaNex.T2FittingList, used to preselect T2FittingSelect and
	   * saved as T2FittingMode. readConfig overwrites it when the key is present, and the starting
	   * value must stay a valid index into that list.
	   */
	  static int T2FittingMode=5;

	  /**
	   * Mode indexes cached by Config. readConfig loads them from keys of the same names and
	   * writeConfig saves these copies, not the PeltaNex fields; manageInput updates a copy
	   * together with its PeltaNex field whenever its selector changes.
	   */
	  static int licUnitMode=0;
	  static int licT2Mode=0;
	  static int licSIRMode=0;
	  static int licT2Mode3T=0;
	  static int licSIRMode3T=0;

	  /**
	   * Selection mode indexes at 1.5T and 3T, loaded and saved the same way as the LIC modes
	   * above; selectMode also preselects the shared select-mode model.
	   */
	  static int selectMode=0;
	  static int selectMode3T=0;

	  static String[] internetExportList= {"No data saving",
			  "On-line saving"};

	  /**
	   * Labels for traceSelect. The chosen index becomes the trace level through setTraceMode, so
	   * 0 is the quietest level, and the step messages in this class print only when the level is
	   * above 1.
	   */
	  static String[] traceList= {"No logs","Simple logs","Detailled logs"};

	  /**
	   * Name preselected in listUser when the panel is built. It is read and written under the
	   * defaultUserName key, and changes when a user is picked in listUser or a name is edited in
	   * the name field.
	   */
	  static String defaultUserName="";

	  /**
	   * While true, manageInput still updates the settings but never calls writeConfig, so events
	   * raised while building the panel do not rewrite the file.
	   */
	  static boolean noWrite=false;

	  /**
	   * Each option checkbox mirrors a PeltaNex int flag, 1 when selected and 0 when not;
	   * manageInput rewrites the flag on each action event from the box.
	   */
	  private static JCheckBox autoImport;
	  private static JCheckBox autoBrowse;
	  private static JCheckBox autoSelect;
	  private static JCheckBox curveToPacsCB;
	  private static JCheckBox resultToPacsCB;
	  private static JCheckBox viewerToPacsCB;
	  private static JCheckBox reportToPacsCB;
	  private static JCheckBox internetUpdateCB;
	  private static JCheckBox acceptBetaVersionsCB;
	  private static JCheckBox internetDataCB;

	  /**
	   * Local save options. manageInput ties each screen save to its PACS export: clearing a save
	   * also clears the export, and selecting an export also selects the save, so through this
	   * panel an export is not left on without its save.
	   */
	  private static JCheckBox saveImagesCB;
	  private static JCheckBox saveAnonymDataCB;
	  private static JCheckBox csvFileCB;
	  private static JCheckBox jsonFileCB;
	  private static JCheckBox viewerFileCB;
	  private static JCheckBox resultFileCB;
	  private static JCheckBox curveFileCB;
	  private static JCheckBox reportFileCB;
	  private static JCheckBox rtfFileCB;
	  private static JCheckBox pdfFileCB;

	  /**
	   * Import, browsing and display options; like the other boxes, each maps to one PeltaNex 0/1
	   * flag.
	   */
	  private static JCheckBox allowToAddRoiCB;
	  private static JCheckBox noExclusionCB;
	  private static JCheckBox unlimitSelectionCB;
	  private static JCheckBox forceUncompressCB;
	  private static JCheckBox showParsingErrorsCB;
	  private static JCheckBox automaticXYRegistrationCB;

	  /**
	   * Each "..." button opens selectFileOrFolder on the stored path, and the result, once
	   * checked, replaces the text of the field beside it.
	   */
	  private static JButton rootPacsSelect;
	  private static JButton importFolderSelect;
	  private static JButton exportFolderSelect;

	  /**
	   * Copied once, when Config is first loaded; being a primitive int, it does not follow later
	   * changes to PeltaNex.traceMode unless reassigned.
	   */
	  static int traceMode=PeltaNex.traceMode;

	  /**
	   * Package-private and static, unlike the widgets, so other classes in org.peltanex can
	   * reach these models without a Config instance.
	   */
	  static DefaultComboBoxModel userCBModel;
	  /**
	   * Built in the constructor from availableLanguagesLongNames, so row i of this model is meant
	   * to be the language whose code is availableLanguages[i]; the constructor's selection loop
	   * and the language branch of manageInput both index by that position.
	   */
	  static DefaultComboBoxModel languageCBModel;
	  static DefaultComboBoxModel protocolCBModel;

    /**
     * Lays out a left column (PACS, DICOM receiver and sender, processing defaults, ROI counts,
     * interface) and a right column (import, internet, local saving, advanced functions, user,
     * institution) in a 1x2 grid. Each widget is filled from PeltaNex or from Config's cached
     * indexes, and most register this panel as their listener. An exception anywhere in the build
     * is caught at the end and printed only at trace level above 1.
     */
    public Config() {

        super.setLayout(new GridLayout(1,2,0,0));
        super.setMinimumSize(new Dimension(1000, 700));
        super.setPreferredSize(new Dimension(1200, 800));
        if (traceMode > 1) System.out.println("Config ... start constructor");
        // Several widgets get this panel as their listener before their starting value is set.
        // Examples are listUser before setUser runs, the combo boxes on shared PeltaNex models,
        // and the fields later filled by setPACS, setExportFields and setUser. Events can
        // therefore reach the action and focus handlers while the panel is still being built.
        // noWrite stays true for the whole build and is cleared only as the last step of the try
        // block.
        noWrite = true;
        // The JSON file option is shown checked and disabled further down, so the flag is forced
        // to 1 here whatever readConfig loaded, and writeConfig then saves it as 1.
        PeltaNex.saveJsonFile = 1;
        try {

            // LEFT PANEL
            JPanel leftPanel = new JPanel();  // First column
            // PAGE_AXIS stacks the sections of the column from top to bottom, in the order they
            // are added near the end of the build.
            leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
            leftPanel.setPreferredSize(new Dimension(400, 800));
            leftPanel.setMaximumSize(new Dimension(5000, 2000));
            leftPanel.setMinimumSize(new Dimension(300, 600));

            // PACS
            JPanel pacsPanel = new JPanel();
            pacsPanel.setPreferredSize(new Dimension(350, 190));
            pacsPanel.setMaximumSize(new Dimension(2000, 300));
            pacsPanel.setLayout(new BoxLayout(pacsPanel, BoxLayout.PAGE_AXIS));
            pacsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "PACS"));
            // Six grid rows, one per panel added below: integration choice, PACS folder, import
            // folder, export mode, export folder and export content.
            JPanel pacsInnerPanel = new JPanel(new GridLayout(6,1));
            pacsInnerPanel.setMinimumSize(new Dimension(250, 160));
            pacsInnerPanel.setPreferredSize(new Dimension(300, 140));

            // PACS INTEGRATION
            JPanel pacsChoicePanel = new JPanel();
            // LINE_AXIS: components run along the line in the component's
            // orientation, left to right by default. The same constant is used for every
            // single-row panel below.
            pacsChoicePanel.setLayout(new BoxLayout(pacsChoicePanel, BoxLayout.LINE_AXIS));
            pacsChoicePanel.setMinimumSize(new Dimension(300, 30));
            pacsChoicePanel.setPreferredSize(new Dimension(300, 30));
            pacsChoicePanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            // TRAILING right-aligns the label text so that the labels of this section line up
            // against their inputs; the fixed 150-pixel width keeps the inputs of the rows aligned
            // too.
            JLabel pacsChoiceLabel = new JLabel("PACS integration:   ", JLabel.TRAILING);
            pacsChoiceLabel.setPreferredSize(new Dimension(150, 15));
            pacsChoiceLabel.setMaximumSize(new Dimension(150, 15));
            pacsChoicePanel.add(pacsChoiceLabel);
            // setSelectedItem with a value that is not in the list leaves a non-editable combo box
            // on its current item, so an unknown pacsSystem keeps the first entry. No listener is
            // added, so this combo never reaches manageInput.
            pacsSelect = new JComboBox<String>(PeltaNex.pacsList);
            pacsSelect.setSelectedItem(PeltaNex.pacsSystem);
            pacsSelect.setMaximumSize(new Dimension(300, 30));
            pacsChoiceLabel.setLabelFor(pacsSelect);
            pacsChoicePanel.add(pacsSelect);
            pacsInnerPanel.add(pacsChoicePanel);

            // PACS FOLDER
            JPanel rootPacsPanel = new JPanel();
            rootPacsPanel.setLayout(new BoxLayout(rootPacsPanel, BoxLayout.LINE_AXIS));
            rootPacsPanel.setMinimumSize(new Dimension(300, 25));
            rootPacsPanel.setPreferredSize(new Dimension(300, 25));
            rootPacsPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            // The field starts from PeltaNex.rootPacs; focus loss copies any edited text back
            // unchecked, while the button next to it goes through the chooser.
            rootPacsField = new JTextField(PeltaNex.rootPacs);
            JLabel rootPacsLabel = new JLabel("PACS folder:  ", JLabel.TRAILING);
            rootPacsLabel.setLabelFor(rootPacsField);
            rootPacsLabel.setPreferredSize(new Dimension(150, 15));
            rootPacsLabel.setMaximumSize(new Dimension(150, 15));
            rootPacsPanel.add(rootPacsLabel);
            rootPacsField.addFocusListener(this);
            rootPacsField.setMaximumSize(new Dimension(600, 30));
            rootPacsField.setToolTipText("Edit the path of the Telemis tmrhe or entity folder to install PeltaNex plugin");

            rootPacsPanel.add(rootPacsField);
            // The chooser result for this button may also be passed through PeltaNex's install
            // method when it contains one of three fixed markers; see the rootPacsSelect branch of
            // manageInput.
            rootPacsSelect = new JButton("...");
            rootPacsSelect.setToolTipText("Select the Telemis tmrhe or entity folder to install PeltaNex plugin");
            rootPacsSelect.addActionListener(this);
            rootPacsPanel.add(rootPacsSelect);
            pacsInnerPanel.add(rootPacsPanel);

            // IMPORT FOLDER
            JPanel importFolderPanel = new JPanel();
            importFolderPanel.setLayout(new BoxLayout(importFolderPanel, BoxLayout.LINE_AXIS));
            importFolderPanel.setMinimumSize(new Dimension(300, 30));
            importFolderPanel.setPreferredSize(new Dimension(300, 30));
            importFolderPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            // On focus loss manageInput checks the typed path: a path that is not a directory, or
            // a directory with entries, is refused with a message, and the field shows
            // PeltaNex.importPath again.
            importFolderField = new JTextField(PeltaNex.importPath);
            importFolderField.setMaximumSize(new Dimension(600, 30));
            JLabel importFolderLabel = new JLabel("Import from PACS:  ", JLabel.TRAILING);
            importFolderLabel.setLabelFor(importFolderField);
            importFolderLabel.setPreferredSize(new Dimension(150, 15));
            importFolderLabel.setMaximumSize(new Dimension(150, 15));
            importFolderPanel.add(importFolderLabel);

            importFolderField.addFocusListener(this);
            importFolderPanel.add(importFolderField);
            importFolderSelect = new JButton("...");
            importFolderSelect.setToolTipText("Select the folder to browse for importing PACS images ");
            importFolderSelect.addActionListener(this);
            importFolderPanel.add(importFolderSelect);
            pacsInnerPanel.add(importFolderPanel);

            // EXPORT CHOICE
            JPanel exportChoicePanel = new JPanel();
            exportChoicePanel.setLayout(new BoxLayout(exportChoicePanel, BoxLayout.LINE_AXIS));
            exportChoicePanel.setMinimumSize(new Dimension(300, 30));
            exportChoicePanel.setPreferredSize(new Dimension(300, 30));
            exportChoicePanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel exportChoiceLabel = new JLabel("Export mode:   ", JLabel.TRAILING);
            exportChoiceLabel.setPreferredSize(new Dimension(150, 15));
            exportChoiceLabel.setMaximumSize(new Dimension(150, 15));
            exportChoicePanel.add(exportChoiceLabel);
            // The list comes from PeltaNex.exportList; the index chosen here is
            // PeltaNex.exportMode, where 1 selects the export folder and higher values enable the
            // sender fields.
            exportSelect = new JComboBox<String>(PeltaNex.exportList);
            exportSelect.setMinimumSize(new Dimension(150, 25));
            exportSelect.setMaximumSize(new Dimension(150, 30));
            // Selected before the listener is attached, so building the panel raises no export
            // event. PeltaNex.exportMode must be a valid index, since setSelectedIndex throws on
            // an out-of-range value and the build would end in the catch below.
            exportSelect.setSelectedIndex(PeltaNex.exportMode);
            exportSelect.addActionListener(this);
            exportSelect.setToolTipText("How to export results to PACS ");
            exportChoicePanel.add(exportSelect);
            pacsInnerPanel.add(exportChoicePanel);

            // EXPORT FOLDER
            JPanel exportFolderPanel = new JPanel();
            exportFolderPanel.setLayout(new BoxLayout(exportFolderPanel, BoxLayout.LINE_AXIS));
            exportFolderPanel.setMinimumSize(new Dimension(300, 30));
            exportFolderPanel.setPreferredSize(new Dimension(300, 30));
            exportFolderPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            exportFolderField = new JTextField(PeltaNex.exportPath);
            exportFolderField.setMaximumSize(new Dimension(600, 30));
            JLabel exportFolderLabel = new JLabel("Export to PACS:  ",JLabel.TRAILING);
            exportFolderLabel.setLabelFor(exportFolderField);
            exportFolderLabel.setPreferredSize(new Dimension(150, 15));
            exportFolderLabel.setMaximumSize(new Dimension(150, 15));
            exportFolderPanel.add(exportFolderLabel);
            exportFolderField.addFocusListener(this);
            exportFolderPanel.add(exportFolderField);
            exportFolderSelect = new JButton("...");
            exportFolderSelect.setToolTipText("Select the folder to export results ... not available yet");
            exportFolderSelect.addActionListener(this);
            exportFolderPanel.add(exportFolderSelect);
            pacsInnerPanel.add(exportFolderPanel);

            // SAVE TO PACS (4 checkboxes)
            JPanel pacsExportContentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            // FlowLayout.LEFT with gaps of 5 and 1 places the label and four checkboxes in a row
            // that wraps inside the fixed 35-pixel height.
            pacsExportContentPanel.setMinimumSize(new Dimension(300, 35));
            pacsExportContentPanel.setPreferredSize(new Dimension(300, 35));
            JLabel curveToPacsLabel = new JLabel("Export content:  ", JLabel.TRAILING);
            curveToPacsLabel.setPreferredSize(new Dimension(150, 15));
            curveToPacsLabel.setMaximumSize(new Dimension(150, 15));
            pacsExportContentPanel.add(curveToPacsLabel);
            curveToPacsCB = new JCheckBox("Curve graphs");
            curveToPacsCB.addActionListener(this);
            // The flags are ints: exactly 1 selects the box and any other value leaves it clear.
            curveToPacsCB.setSelected(PeltaNex.exportCurve == 1);
            pacsExportContentPanel.add(curveToPacsCB);
            resultToPacsCB = new JCheckBox("Result screen");
            resultToPacsCB.addActionListener(this);
            resultToPacsCB.setSelected(PeltaNex.exportResult == 1);
            pacsExportContentPanel.add(resultToPacsCB);
            viewerToPacsCB = new JCheckBox("Viewer screen");
            viewerToPacsCB.addActionListener(this);
            viewerToPacsCB.setSelected(PeltaNex.exportViewer == 1);
            pacsExportContentPanel.add(viewerToPacsCB);
            reportToPacsCB = new JCheckBox("Report screen");
            reportToPacsCB.setSelected(PeltaNex.exportReport == 1);
            reportToPacsCB.addActionListener(this);
            pacsExportContentPanel.add(reportToPacsCB);
            pacsInnerPanel.add(pacsExportContentPanel);

            // SET PACS FIELDS
            setPACS();

            pacsPanel.add(pacsInnerPanel);

            // DICOM SCP
            JPanel scpPanel = new JPanel();
            scpPanel.setMinimumSize(new Dimension(300, 55));
            scpPanel.setPreferredSize(new Dimension(600, 60));
            scpPanel.setMaximumSize(new Dimension(2000, 70));
            scpPanel.setLayout(new BoxLayout(scpPanel, BoxLayout.PAGE_AXIS));
            // Titled etched border, as for every section; the inner panel holds three flow rows
            // side by side: receiver on or off, AE title and port.
            scpPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "DICOM store receiver (SCP) function"));
            JPanel scpInnerPanel = new JPanel();
            scpInnerPanel.setLayout(new BoxLayout(scpInnerPanel, BoxLayout.LINE_AXIS));
            scpInnerPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            scpInnerPanel.setMinimumSize(new Dimension(270, 30));
            scpInnerPanel.setPreferredSize(new Dimension(570, 40));
            scpInnerPanel.setMaximumSize(new Dimension(1970, 50));

            // Flow panels keep each label beside its input while the LINE_AXIS box spreads the
            // three groups across the width.
            JPanel scpChoicePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel scpChoiceLabel = new JLabel("store SCP: ", JLabel.TRAILING);
            scpChoiceLabel.setMinimumSize(new Dimension(30, 15));
            scpChoiceLabel.setMaximumSize(new Dimension(150, 15));
            scpChoicePanel.add(scpChoiceLabel);
            scpSelect = new JComboBox<String>(PeltaNex.scpList);
            scpSelect.setMinimumSize(new Dimension(60, 25));
            scpSelect.setMaximumSize(new Dimension(60, 30));
            // scpList is indexed by PeltaNex.dicomSCP, so the stored value must be within its
            // range; manageInput treats index 1 as the setting that starts the receiver.
            scpSelect.setSelectedItem(PeltaNex.scpList[PeltaNex.dicomSCP]);
            scpSelect.addActionListener(this);
            scpSelect.setToolTipText("Read the user guide to know how to use it permanently");
            scpChoicePanel.add(scpSelect);

            scpInnerPanel.add(scpChoicePanel);
            JPanel scpAetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel aetLabel = new JLabel("AET: ", JLabel.TRAILING);
            aetLabel.setMinimumSize(new Dimension(30, 15));
            aetLabel.setMaximumSize(new Dimension(120, 25));
            scpAetPanel.add(aetLabel);
            // Twelve columns is only the preferred width of the field; the AE title text is stored
            // unchecked on focus loss.
            aetField = new JTextField(12);
            aetField.setText(PeltaNex.dicomAET);
            aetField.addFocusListener(this);

            scpAetPanel.add(aetField);
            scpInnerPanel.add(scpAetPanel);
            JPanel scpPortPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel portLabel = new JLabel("port:  ", JLabel.TRAILING);
            portLabel.setMinimumSize(new Dimension(30, 15));
            portLabel.setMaximumSize(new Dimension(120, 15));
            scpPortPanel.add(portLabel);
            portField = new JTextField(4);
            portField.addFocusListener(this);
            // Shown as decimal text and parsed back with Integer.parseInt in manageInput when the
            // field loses focus.
            portField.setText(Integer.toString(PeltaNex.dicomPort));

            scpPortPanel.add(portField);
            scpInnerPanel.add(scpPortPanel);
            scpPanel.add(scpInnerPanel);

            // DICOM SCU
            JPanel scuPanel = new JPanel();
            scuPanel.setMinimumSize(new Dimension(300, 55));
            scuPanel.setPreferredSize(new Dimension(600, 60));
            scuPanel.setMaximumSize(new Dimension(2000, 70));
            scuPanel.setLayout(new BoxLayout(scuPanel, BoxLayout.PAGE_AXIS));
            scuPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "DICOM store user (SCU) function"));
            // Same row layout as the receiver section, with a fourth group for the modality;
            // setExportFields enables the host, AE title and port fields only when exportMode is
            // above 1.
            JPanel scuInnerPanel = new JPanel();
            scuInnerPanel.setLayout(new BoxLayout(scuInnerPanel, BoxLayout.LINE_AXIS));
            scuInnerPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            scuInnerPanel.setMinimumSize(new Dimension(270, 30));
            scuInnerPanel.setPreferredSize(new Dimension(570, 40));
            scuInnerPanel.setMaximumSize(new Dimension(1970, 50));
            JPanel scuHostPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel hostSCULabel = new JLabel("host: ", JLabel.TRAILING);
            hostSCULabel.setMinimumSize(new Dimension(30, 15));
            hostSCULabel.setMaximumSize(new Dimension(150, 15));
            scuHostPanel.add(hostSCULabel);
            hostSCUField = new JTextField(8);
            // Filled from PeltaNex before listening; setText raises no focus event, so nothing is
            // written back during the build.
            hostSCUField.setText(PeltaNex.dicomSCUHost);
            hostSCUField.addFocusListener(this);
            scuHostPanel.add(hostSCUField);
            scuInnerPanel.add(scuHostPanel);

            JPanel scuAetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel aetSCULabel = new JLabel("AET: ", JLabel.TRAILING);
            aetSCULabel.setMinimumSize(new Dimension(30, 15));
            aetSCULabel.setMaximumSize(new Dimension(120, 25));
            scuAetPanel.add(aetSCULabel);
            aetSCUField = new JTextField(8);
            aetSCUField.setText(PeltaNex.dicomSCUAET);
            aetSCUField.addFocusListener(this);
            scuAetPanel.add(aetSCUField);
            scuInnerPanel.add(scuAetPanel);
            JPanel scuPortPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel portSCULabel = new JLabel("port: ", JLabel.TRAILING);
            portSCULabel.setMinimumSize(new Dimension(30, 15));
            portSCULabel.setMaximumSize(new Dimension(120, 25));
            scuPortPanel.add(portSCULabel);
            portSCUField = new JTextField(4);
            portSCUField.addFocusListener(this);
            portSCUField.setText(Integer.toString(PeltaNex.dicomSCUPort));

            scuPortPanel.add(portSCUField);
            scuInnerPanel.add(scuPortPanel);
            JPanel scuModalityPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel modalitySCULabel = new JLabel("Modality: ", JLabel.TRAILING);
            modalitySCULabel.setMaximumSize(new Dimension(30, 15));
            modalitySCULabel.setMaximumSize(new Dimension(120, 15));
            scuModalityPanel.add(modalitySCULabel);
            // Items come from PeltaNex.scuModalityList, and the branch in manageInput reads the
            // text at the selected index back out of the same list.
            scuModalitySelect = new JComboBox<String>(PeltaNex.scuModalityList);
            scuModalitySelect.setMinimumSize(new Dimension(60, 25));
            scuModalitySelect.setMaximumSize(new Dimension(60, 30));
            // Selected by item because dicomSCUModality holds the modality text; text not in the
            // list leaves the first entry selected.
            scuModalitySelect.setSelectedItem(PeltaNex.dicomSCUModality);
            scuModalitySelect.addActionListener(this);
            scuModalitySelect.setToolTipText("Read the user guide to know how to use it permanently");

            scuModalityPanel.add(scuModalitySelect);
            scuInnerPanel.add(scuModalityPanel);
            scuPanel.add(scuInnerPanel);

            // Needs the export folder field and button and the three sender fields, so it can only
            // run once the sender section above exists; it enables them from PeltaNex.exportMode.
            setExportFields();
            // ANALYSIS
            JPanel analysisPanel = new JPanel();
            // Two equal cells: processing defaults on the left and ROI counts on the right.
            analysisPanel.setLayout(new GridLayout(1,2,0,0));
            analysisPanel.setMinimumSize(new Dimension(300, 220));
            analysisPanel.setPreferredSize(new Dimension(600, 250));
            analysisPanel.setMaximumSize(new Dimension(2000, 320));

            // PROCESSING PANEL
            JPanel processingPanel = new JPanel();
            processingPanel.setMinimumSize(new Dimension(150, 190));
            processingPanel.setPreferredSize(new Dimension(300, 220));
            processingPanel.setMaximumSize(new Dimension(1000, 250));
            processingPanel.setLayout(new BoxLayout(processingPanel, BoxLayout.PAGE_AXIS));
            processingPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Default processing and fitting"));
            // Seven rows for the panels added below: LIC unit, T2*, multipeaks, noise, 1.5T
            // conversion, SIR algorithm and selection mode.
            JPanel processingInnerPanel = new JPanel(new GridLayout(7,1));
            processingInnerPanel.setMinimumSize(new Dimension(150, 190));
            processingInnerPanel.setPreferredSize(new Dimension(200, 220));
            processingInnerPanel.setMaximumSize(new Dimension(300, 250));

            // LIC UNIT MODE
            JPanel lepanelLicUnitMode = new JPanel();
            lepanelLicUnitMode.setLayout(new BoxLayout(lepanelLicUnitMode, BoxLayout.LINE_AXIS));
            lepanelLicUnitMode.setMinimumSize(new Dimension(150, 30));
            lepanelLicUnitMode.setPreferredSize(new Dimension(200, 30));
            lepanelLicUnitMode.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));


            JLabel labelLicUnitMode = new JLabel("LIC unit:  ", JLabel.TRAILING);
            labelLicUnitMode.setPreferredSize(new Dimension(200, 15));
            labelLicUnitMode.setMinimumSize(new Dimension(100,15));
            lepanelLicUnitMode.add(labelLicUnitMode);

            // Own list, own model: index i of licUnitModeList is the value stored in licUnitMode
            // and PeltaNex.licUnitMode.
            licUnitModeSelect = new JComboBox<String>(PeltaNex.licUnitModeList);
            licUnitModeSelect.setMinimumSize(new Dimension(72, 15));
            // This uses Config's own licUnitMode, which is 0 at class load, not a value from
            // PeltaNex. The same holds for T2FittingMode, licT2Mode, licT2Mode3T and licSIRMode.
            licUnitModeSelect.setSelectedItem(PeltaNex.licUnitModeList[licUnitMode]);
            licUnitModeSelect.addActionListener(this);
            labelLicUnitMode.setLabelFor(licUnitModeSelect);
            lepanelLicUnitMode.add(licUnitModeSelect);
            processingInnerPanel.add(lepanelLicUnitMode);

            // T2* FITTING
            JPanel lepanelT2Fitting = new JPanel();
            lepanelT2Fitting.setLayout(new BoxLayout(lepanelT2Fitting, BoxLayout.LINE_AXIS));
            lepanelT2Fitting.setMinimumSize(new Dimension(150, 30));
            lepanelT2Fitting.setPreferredSize(new Dimension(200, 30));
            lepanelT2Fitting.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));

            JLabel labelT2Fitting = new JLabel("T2*:  ", JLabel.TRAILING);
            labelT2Fitting.setMinimumSize(new Dimension(100,15));
            labelT2Fitting.setPreferredSize(new Dimension(200, 15));
            lepanelT2Fitting.add(labelT2Fitting);

            // Changes here are mirrored by manageInput into the T2* selectors of the result and
            // report views, which must exist by then because they are reached statically.
            T2FittingSelect = new JComboBox<String>(PeltaNex.T2FittingList);
            T2FittingSelect.setSelectedItem(PeltaNex.T2FittingList[T2FittingMode]);
            T2FittingSelect.setMinimumSize(new Dimension(122, 15));
            T2FittingSelect.addActionListener(this);
            labelT2Fitting.setLabelFor(T2FittingSelect);
            lepanelT2Fitting.add(T2FittingSelect);
            processingInnerPanel.add(lepanelT2Fitting);

            // PEAK SELECTION
            JPanel peaksPanel = new JPanel();
            peaksPanel.setLayout(new BoxLayout(peaksPanel, BoxLayout.LINE_AXIS));
            peaksPanel.setMinimumSize(new Dimension(150, 30));
            peaksPanel.setPreferredSize(new Dimension(200, 30));
            peaksPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelPeaks = new JLabel("Multipeaks:  ", JLabel.TRAILING);
            labelPeaks.setMinimumSize(new Dimension(100,15));
            labelPeaks.setPreferredSize(new Dimension(200, 15));
            peaksPanel.add(labelPeaks);

            peakSelect = new JComboBox<String>(PeltaNex.peakList);
            // multiPeaks comes from PeltaNex and must be a valid index into peakList.
            peakSelect.setSelectedItem(PeltaNex.peakList[PeltaNex.multiPeaks]);
            peakSelect.setMinimumSize(new Dimension(122, 15));
            peakSelect.addActionListener(this);
            peaksPanel.add(peakSelect);
            processingInnerPanel.add(peaksPanel);

            // NOISE DETERMINATION MODE
            JPanel lepanelNoiseMode = new JPanel();
            lepanelNoiseMode.setLayout(new BoxLayout(lepanelNoiseMode,BoxLayout.LINE_AXIS));
            lepanelNoiseMode.setMinimumSize(new Dimension(150, 30));
            lepanelNoiseMode.setPreferredSize(new Dimension(200, 30));
            lepanelNoiseMode.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelNoiseMode = new JLabel("Noise determined by: ", JLabel.TRAILING);
            labelNoiseMode.setMinimumSize(new Dimension(100,15));
            labelNoiseMode.setPreferredSize(new Dimension(200, 15));
            lepanelNoiseMode.add(labelNoiseMode);

            noiseModeSelect = new JComboBox();
            // The model comes from PeltaNex and is shared, and a Swing combo box model holds the
            // selection itself. Setting the item here changes the selection seen by every combo
            // box on the same model. A selection made through any of them later fires an action
            // event on this combo box, which reaches this panel's listener.
            noiseModeSelect.setModel(PeltaNex.noiseModeModel);
            noiseModeSelect.setSelectedItem(PeltaNex.noiseModeList[PeltaNex.noiseMode]);
            noiseModeSelect.setMinimumSize(new Dimension(122, 15));
            noiseModeSelect.addActionListener(this);
            labelNoiseMode.setLabelFor(noiseModeSelect);
            lepanelNoiseMode.add(noiseModeSelect);
            processingInnerPanel.add(lepanelNoiseMode);

            // LIC MODE
            JPanel lepanelLicT2Mode = new JPanel();
            lepanelLicT2Mode.setLayout(new BoxLayout(lepanelLicT2Mode,BoxLayout.LINE_AXIS));
            lepanelLicT2Mode.setMinimumSize(new Dimension(150, 30));
            lepanelLicT2Mode.setPreferredSize(new Dimension(200, 30));
            lepanelLicT2Mode.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelLicT2Mode = new JLabel("T2* to LIC conversion at 1.5T: ", JLabel.TRAILING);
            labelLicT2Mode.setMinimumSize(new Dimension(100,15));
            labelLicT2Mode.setPreferredSize(new Dimension(200, 15));
            lepanelLicT2Mode.add(labelLicT2Mode);

            // manageInput always saves a new choice, but mirrors it into the result and report
            // views only while the current study's field strength is known and below 2.
            licT2ModeSelect = new JComboBox<String>(PeltaNex.t2ConversionList);
            licT2ModeSelect.setSelectedItem(PeltaNex.t2ConversionList[licT2Mode]);
            licT2ModeSelect.setMinimumSize(new Dimension(122, 15));
            licT2ModeSelect.addActionListener(this);
            labelLicT2Mode.setLabelFor(licT2ModeSelect);
            lepanelLicT2Mode.add(licT2ModeSelect);
            processingInnerPanel.add(lepanelLicT2Mode);

            JPanel lepanelLicT2Mode3T = new JPanel();
            lepanelLicT2Mode3T.setLayout(new BoxLayout(lepanelLicT2Mode3T,BoxLayout.LINE_AXIS));
            lepanelLicT2Mode3T.setMinimumSize(new Dimension(300, 30));
            lepanelLicT2Mode3T.setPreferredSize(new Dimension(350, 30));
            lepanelLicT2Mode3T.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelLicT2Mode3T = new JLabel("T2* to LIC conversion at 3T: ", JLabel.TRAILING);
            labelLicT2Mode3T.setMinimumSize(new Dimension(100,15));
            labelLicT2Mode3T.setPreferredSize(new Dimension(300, 15));
            lepanelLicT2Mode3T.add(labelLicT2Mode3T);

            JComboBox licT2ModeSelect3T = new JComboBox<String>(PeltaNex.t23TConversionList);
            licT2ModeSelect3T.setSelectedItem(PeltaNex.t23TConversionList[licT2Mode3T]);
            licT2ModeSelect3T.setMinimumSize(new Dimension(122, 15));
            licT2ModeSelect3T.addActionListener(this);
            labelLicT2Mode3T.setLabelFor(licT2ModeSelect3T);
            lepanelLicT2Mode3T.add(licT2ModeSelect3T);

            // SIR MODE
            JPanel lepanelLicSIRMode = new JPanel();
            lepanelLicSIRMode.setLayout(new BoxLayout(lepanelLicSIRMode,BoxLayout.LINE_AXIS));
            lepanelLicSIRMode.setMinimumSize(new Dimension(300, 30));
            lepanelLicSIRMode.setPreferredSize(new Dimension(350, 30));
            lepanelLicSIRMode.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelLicSIRMode = new JLabel("SIR algorithm at 1.5T: ", JLabel.TRAILING);
            labelLicSIRMode.setMinimumSize(new Dimension(100,15));
            labelLicSIRMode.setPreferredSize(new Dimension(300, 15));
            lepanelLicSIRMode.add(labelLicSIRMode);

            licSIRModeSelect = new JComboBox();
            // Shared model, like the noise mode: the item picked here from SIRConversionList, at
            // Config's licSIRMode, becomes the selection of every combo on
            // PeltaNex.licSIRModeModel.
            licSIRModeSelect.setModel(PeltaNex.licSIRModeModel);
            licSIRModeSelect.setSelectedItem(PeltaNex.SIRConversionList[licSIRMode]);
            licSIRModeSelect.setMinimumSize(new Dimension(122, 15));
            labelLicSIRMode.setLabelFor(licSIRModeSelect);
            licSIRModeSelect.addActionListener(this);
            lepanelLicSIRMode.add(licSIRModeSelect);
            processingInnerPanel.add(lepanelLicSIRMode);

            // SELECT MODE
            JPanel lepanelSelectMode = new JPanel();
            lepanelSelectMode.setLayout(new BoxLayout(lepanelSelectMode,BoxLayout.LINE_AXIS));
            lepanelSelectMode.setMinimumSize(new Dimension(300, 30));
            lepanelSelectMode.setPreferredSize(new Dimension(350, 30));
            lepanelSelectMode.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelSelectMode = new JLabel("Select:  ", JLabel.TRAILING);
            labelSelectMode.setMinimumSize(new Dimension(100,15));
            labelSelectMode.setPreferredSize(new Dimension(300, 15));
            lepanelSelectMode.add(labelSelectMode);

            selectModeSelect = new JComboBox();
            // This model is also shared through PeltaNex, as with the noise mode above.
            // selectMode is Config's own index and is 0 when the class loads.
            selectModeSelect.setModel(PeltaNex.selectModeModel);
            selectModeSelect.setSelectedItem(PeltaNex.selectModeList[selectMode]);
            selectModeSelect.setMinimumSize(new Dimension(122, 15));
            labelSelectMode.setLabelFor(selectModeSelect);
            selectModeSelect.addActionListener(this);
            lepanelSelectMode.add(selectModeSelect);

            processingInnerPanel.add(lepanelSelectMode);

            processingPanel.add(processingInnerPanel);

            analysisPanel.add(processingPanel);

            // ROI PANEL
            JPanel roiPanel = new JPanel();
            roiPanel.setMinimumSize(new Dimension(150, 190));
            roiPanel.setPreferredSize(new Dimension(300, 230));
            roiPanel.setMaximumSize(new Dimension(1000, 330));
            roiPanel.setLayout(new BoxLayout(roiPanel,BoxLayout.PAGE_AXIS));
            roiPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Default ROI quantity"));
            // Five rows of two cells, filled row by row: the eight ROI counts and the add-ROI
            // checkbox take nine of the ten cells.
            JPanel roiInnerPanel = new JPanel(new GridLayout(5,2));
            roiInnerPanel.setMinimumSize(new Dimension(150, 150));
            roiInnerPanel.setPreferredSize(new Dimension(175, 150));
            roiInnerPanel.setMaximumSize(new Dimension(400, 150));

            JPanel liverRoiPanel = new JPanel();
            liverRoiPanel.setLayout(new BoxLayout(liverRoiPanel, BoxLayout.LINE_AXIS));
            liverRoiPanel.setMinimumSize(new Dimension(150, 20));
            liverRoiPanel.setPreferredSize(new Dimension(200, 25));
            liverRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelLiverRoi = new JLabel("Liver: ", JLabel.TRAILING);
            labelLiverRoi.setMinimumSize(new Dimension(80, 15));
            labelLiverRoi.setPreferredSize(new Dimension(130, 15));
            labelLiverRoi.setMaximumSize(new Dimension(180, 15));
            liverRoiPanel.add(labelLiverRoi);
            // Four columns is the preferred width. The value is text, and manageInput parses it
            // with Integer.parseInt; on non-numeric text the parse throws, so neither the PeltaNex
            // value nor the file changes.
            liverRoisField = new JTextField(4);
            liverRoisField.addFocusListener(this);
            liverRoisField.setText(Integer.toString(PeltaNex.roiLiver));
            liverRoiPanel.add(liverRoisField);

            roiInnerPanel.add(liverRoiPanel);

            JPanel spleenRoiPanel = new JPanel();
            spleenRoiPanel.setLayout(new BoxLayout(spleenRoiPanel,BoxLayout.LINE_AXIS));
            spleenRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            spleenRoiPanel.setMinimumSize(new Dimension(150, 20));
            spleenRoiPanel.setPreferredSize(new Dimension(200, 25));
            JLabel labelSpleenRoi = new JLabel("Spleen:  ",JLabel.TRAILING);
            labelSpleenRoi.setMinimumSize(new Dimension(80, 15));
            labelSpleenRoi.setPreferredSize(new Dimension(130, 15));
            labelSpleenRoi.setMaximumSize(new Dimension(180, 15));
            spleenRoiPanel.add(labelSpleenRoi);
            spleenRoisField = new JTextField(4);
            spleenRoisField.addFocusListener(this);
            spleenRoisField.setText(Integer.toString(PeltaNex.roiSpleen));

            spleenRoiPanel.add(spleenRoisField);
            roiInnerPanel.add(spleenRoiPanel);

            JPanel muscleRoiPanel = new JPanel();
            muscleRoiPanel.setLayout(new BoxLayout(muscleRoiPanel,BoxLayout.LINE_AXIS));
            muscleRoiPanel.setMinimumSize(new Dimension(150, 20));
            muscleRoiPanel.setPreferredSize(new Dimension(200, 25));
            muscleRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelMuscleRoi = new JLabel("Muscle:  ",JLabel.TRAILING);
            labelMuscleRoi.setMinimumSize(new Dimension(80, 15));
            labelMuscleRoi.setPreferredSize(new Dimension(130, 15));
            labelMuscleRoi.setMaximumSize(new Dimension(180, 15));
            muscleRoiPanel.add(labelMuscleRoi);
            muscleRoisField = new JTextField(4);
            muscleRoisField.addFocusListener(this);
            muscleRoisField.setText(Integer.toString(PeltaNex.roiMuscle));

            muscleRoiPanel.add(muscleRoisField);
            roiInnerPanel.add(muscleRoiPanel);

            JPanel pancreasRoiPanel = new JPanel();
            pancreasRoiPanel.setLayout(new BoxLayout(pancreasRoiPanel,BoxLayout.LINE_AXIS));
            pancreasRoiPanel.setMinimumSize(new Dimension(150, 20));
            pancreasRoiPanel.setPreferredSize(new Dimension(200, 25));
            pancreasRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelPancreasRoi = new JLabel("Pancreas:  ",JLabel.TRAILING);
            labelPancreasRoi.setMinimumSize(new Dimension(80, 15));
            labelPancreasRoi.setPreferredSize(new Dimension(130, 15));
            labelPancreasRoi.setMaximumSize(new Dimension(180, 15));
            pancreasRoiPanel.add(labelPancreasRoi);
            pancreasRoisField = new JTextField(4);
            pancreasRoisField.addFocusListener(this);
            pancreasRoisField.setText(Integer.toString(PeltaNex.roiPancreas));
            pancreasRoiPanel.add(pancreasRoisField);

            roiInnerPanel.add(pancreasRoiPanel);

            JPanel heartRoiPanel = new JPanel();
            heartRoiPanel.setLayout(new BoxLayout(heartRoiPanel,BoxLayout.LINE_AXIS));
            heartRoiPanel.setMinimumSize(new Dimension(150, 20));
            heartRoiPanel.setPreferredSize(new Dimension(200, 25));
            heartRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelHeartRoi = new JLabel("Heart:  ",JLabel.TRAILING);
            labelHeartRoi.setMinimumSize(new Dimension(80, 15));
            labelHeartRoi.setPreferredSize(new Dimension(130, 15));
            labelHeartRoi.setMaximumSize(new Dimension(180, 15));
            heartRoiPanel.add(labelHeartRoi);
            heartRoisField = new JTextField(4);
            heartRoisField.addFocusListener(this);
            heartRoisField.setText(Integer.toString(PeltaNex.roiHeart));
            heartRoiPanel.add(heartRoisField);

            roiInnerPanel.add(heartRoiPanel);

            JPanel fatRoiPanel = new JPanel();
            fatRoiPanel.setLayout(new BoxLayout(fatRoiPanel,BoxLayout.LINE_AXIS));
            fatRoiPanel.setMinimumSize(new Dimension(150, 20));
            fatRoiPanel.setPreferredSize(new Dimension(200, 25));
            fatRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelFatRoi = new JLabel("Fat:  ",JLabel.TRAILING);
            labelFatRoi.setMinimumSize(new Dimension(80, 15));
            labelFatRoi.setPreferredSize(new Dimension(130, 15));
            labelFatRoi.setMaximumSize(new Dimension(180, 15));
            fatRoiPanel.add(labelFatRoi);
            fatRoisField = new JTextField(4);
            fatRoisField.addFocusListener(this);
            fatRoisField.setText(Integer.toString(PeltaNex.roiFat));
            fatRoiPanel.add(fatRoisField);

            roiInnerPanel.add(fatRoiPanel);

            JPanel tubeRoiPanel = new JPanel();
            tubeRoiPanel.setLayout(new BoxLayout(tubeRoiPanel,BoxLayout.LINE_AXIS));
            tubeRoiPanel.setMinimumSize(new Dimension(150, 20));
            tubeRoiPanel.setPreferredSize(new Dimension(200, 25));
            tubeRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelTubeRoi = new JLabel("Tube:  ",JLabel.TRAILING);
            labelTubeRoi.setMinimumSize(new Dimension(80, 15));
            labelTubeRoi.setPreferredSize(new Dimension(130, 15));
            labelTubeRoi.setMaximumSize(new Dimension(180, 15));
            tubeRoiPanel.add(labelTubeRoi);
            tubeRoisField = new JTextField(4);
            tubeRoisField.addFocusListener(this);
            tubeRoisField.setText(Integer.toString(PeltaNex.roiTube));
            tubeRoiPanel.add(tubeRoisField);

            roiInnerPanel.add(tubeRoiPanel);

            JPanel otherRoiPanel = new JPanel();
            otherRoiPanel.setLayout(new BoxLayout(otherRoiPanel,BoxLayout.LINE_AXIS));
            otherRoiPanel.setMinimumSize(new Dimension(150, 20));
            otherRoiPanel.setPreferredSize(new Dimension(200, 25));
            otherRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelOtherRoi = new JLabel("Other:  ",JLabel.TRAILING);
            labelOtherRoi.setMinimumSize(new Dimension(80, 15));
            labelOtherRoi.setPreferredSize(new Dimension(130, 15));
            labelOtherRoi.setMaximumSize(new Dimension(180, 15));
            otherRoiPanel.add(labelOtherRoi);
            otherRoisField = new JTextField(4);
            otherRoisField.addFocusListener(this);
            otherRoisField.setText(Integer.toString(PeltaNex.roiOther));
            otherRoiPanel.add(otherRoisField);

            roiInnerPanel.add(otherRoiPanel);

            JPanel addRoiPanel = new JPanel();
            addRoiPanel.setLayout(new BoxLayout(addRoiPanel, BoxLayout.LINE_AXIS));
            addRoiPanel.setMinimumSize(new Dimension(300, 20));
            addRoiPanel.setPreferredSize(new Dimension(350, 25));
            addRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            // The constructor's boolean sets the initial state directly; toggling later shows or
            // hides the viewer's add-ROI pane through manageInput.
            allowToAddRoiCB = new JCheckBox("Show 'add ROI' combobox", PeltaNex.allowToAddRoi == 1);

            allowToAddRoiCB.addActionListener(this);
            addRoiPanel.add(allowToAddRoiCB);
            roiInnerPanel.add(addRoiPanel);
            roiPanel.add(roiInnerPanel);

            analysisPanel.add(roiPanel);

            // INTERFACE
            JPanel interfacePanel = new JPanel();
            interfacePanel.setMinimumSize(new Dimension(300, 60));
            interfacePanel.setMaximumSize(new Dimension(1000, 80));
            interfacePanel.setPreferredSize(new Dimension(350, 60));
            interfacePanel.setLayout(new BoxLayout(interfacePanel, BoxLayout.PAGE_AXIS));
            interfacePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Interface"));

            JPanel interfaceInnerPanel = new JPanel();
            // Two equal cells: the registration checkbox on the left and the report language on
            // the right.
            interfaceInnerPanel.setLayout(new GridLayout(1,2,0,0));
            interfaceInnerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
            interfaceInnerPanel.setMinimumSize(new Dimension(300, 30));
            interfaceInnerPanel.setMaximumSize(new Dimension(1000, 50));
            interfaceInnerPanel.setPreferredSize(new Dimension(350, 30));


            // X-Y AUTOMATIC REGISTRATION
            JPanel xyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            automaticXYRegistrationCB = new JCheckBox("X-Y automatic registration", PeltaNex.automaticXYRegistration == 1);
            automaticXYRegistrationCB.addActionListener(this);
            xyPanel.add(automaticXYRegistrationCB);
            interfaceInnerPanel.add(xyPanel);

            // LANGUAGE SELECTION
            JPanel languagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelLanguage = new JLabel("Report in: ",JLabel.TRAILING);
            labelLanguage.setPreferredSize(new Dimension(70, 20));
            labelLanguage.setMaximumSize(new Dimension(70, 20));
            languagePanel.add(labelLanguage);
            // A new model is built on every construction, so the selection below starts from the
            // model's default, its first row.
            languageCBModel = new DefaultComboBoxModel(PeltaNex.availableLanguagesLongNames);
            listLanguagesSelect = new JComboBox();
            listLanguagesSelect.setModel(languageCBModel);
            // Selects the row of the first code equal, ignoring case, to reportLanguage; if none
            // matches, the first row stays selected.
            for (int lang=0; lang<PeltaNex.availableLanguages.length; lang++) {
                if (PeltaNex.availableLanguages[lang].equalsIgnoreCase(PeltaNex.reportLanguage)) {
                    listLanguagesSelect.setSelectedIndex(lang);
                    break;
                }
            }
            // Row 0 results from a match on the first code or from no match at all; either way the
            // report language is set to "EN" with number 0, which treats row 0 as "EN".
            if (listLanguagesSelect.getSelectedIndex() == 0) {
                PeltaNex.reportLanguage = "EN";
                PeltaNex.reportLanguageNumber= 0;
            }
            // Attached after the initial selection, so building the panel does not run the
            // language branch of manageInput.
            listLanguagesSelect.addActionListener(this);

            languagePanel.add(listLanguagesSelect);
            interfaceInnerPanel.add(languagePanel);

            interfacePanel.add(interfaceInnerPanel);

            JPanel bottomLeftPanel = new JPanel();  // bottom of the left panel
            bottomLeftPanel.setSize(new Dimension(350, 10));
            bottomLeftPanel.setPreferredSize(new Dimension(350, 60));
            bottomLeftPanel.setMinimumSize(new Dimension(350, 60));
            bottomLeftPanel.setLayout(new BoxLayout(bottomLeftPanel, BoxLayout.LINE_AXIS));

            // ADD ALL COMPONENTS TO THE LEFT PANEL
            leftPanel.add(pacsPanel);
            // The order of these adds is the top-to-bottom order of the left column.
            leftPanel.add(scpPanel);
            leftPanel.add(scuPanel);
            leftPanel.add(analysisPanel);
            leftPanel.add(interfacePanel);


            // RIGHT PANEL
            JPanel rightPanel = new JPanel();  // Second column
            rightPanel.setPreferredSize(new Dimension(1500, 1200));
            rightPanel.setMaximumSize(new Dimension(5000, 2000));
            rightPanel.setMinimumSize(new Dimension(400, 600));

            // The right column also stacks from top to bottom: save options, advanced functions,
            // user and institution.
            rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.PAGE_AXIS));
            rightPanel.setBorder(null);

            // SAVE LOCAL PANEL
            JPanel savePanel = new JPanel();
            savePanel.setMinimumSize(new Dimension(200, 260));
            savePanel.setPreferredSize(new Dimension(1000, 300));
            savePanel.setMaximumSize(new Dimension(2000, 350));
            // Three equal cells: import and select, internet, and local saving.
            savePanel.setLayout(new GridLayout(1,3,0,0));
            rightPanel.add(savePanel);

            // IMPORT AND SELECT
            JPanel importPanel = new JPanel();
            // Two rows: the import checkboxes above and the merge patterns below.
            importPanel.setLayout(new GridLayout(2,1,0,0));
            importPanel.setMinimumSize(new Dimension(200, 250));
            importPanel.setPreferredSize(new Dimension(1000, 270));
            savePanel.setMaximumSize(new Dimension(2000, 330));
            importPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Import and select"));

            JPanel importInnerPanel = new JPanel();
            importInnerPanel.setLayout(new BoxLayout(importInnerPanel, BoxLayout.PAGE_AXIS));
            importInnerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
            // Each import flag is 1 for checked; autoSelect and autoBrowse also notify BrowserView
            // when toggled.
            autoImport = new JCheckBox("autoimport", PeltaNex.autoImport == 1);
            autoImport.addActionListener(this);
            importInnerPanel.add(autoImport);
            autoBrowse = new JCheckBox("autobrowse", PeltaNex.autoBrowsing == 1);
            autoBrowse.addActionListener(this);
            importInnerPanel.add(autoBrowse);
            autoSelect = new JCheckBox("autoselect", PeltaNex.autoSelection ==1);
            autoSelect.addActionListener(this);
            importInnerPanel.add(autoSelect);
            unlimitSelectionCB = new JCheckBox("unlimit selection", PeltaNex.unlimitSelection == 1);
            unlimitSelectionCB.setToolTipText("To be able to select unrecognized images.");
            unlimitSelectionCB.addActionListener(this);
            importInnerPanel.add(unlimitSelectionCB);
            noExclusionCB = new JCheckBox("no exclusion", PeltaNex.noExclusion == 1);
            noExclusionCB.setToolTipText("Import all images.");
            noExclusionCB.addActionListener(this);
            importInnerPanel.add(noExclusionCB);
            forceUncompressCB = new JCheckBox("uncompress when browsing", PeltaNex.forceUncompress == 1);
            forceUncompressCB.setToolTipText("Uncompress all images when browsing.");
            forceUncompressCB.addActionListener(this);
            importInnerPanel.add(forceUncompressCB);
            importPanel.add(importInnerPanel);

            // MERGE
            JPanel mergePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            mergePanel.setMinimumSize(new Dimension(120, 30));
            mergePanel.setPreferredSize(new Dimension(280, 40));
            mergePanel.setMaximumSize(new Dimension(280, 50));
            JLabel mergeLabel = new JLabel("Merge series if: ", JLabel.TRAILING);
            mergeLabel.setPreferredSize(new Dimension(130, 20));
            mergeLabel.setMaximumSize(new Dimension(150, 20));
            mergePanel.add(mergeLabel);
            // Reuses the import field's border so that the text area looks like the other inputs.
            Border border = importFolderField.getBorder();
            // mergeSeriesIfContains must not be null here. Example: a stored value "abc;def" is
            // shown as two lines, "abc" and "def".
            mergeField = new JTextArea(PeltaNex.mergeSeriesIfContains.replaceAll(";","\n"));
            mergeField.setColumns(20);
            mergeField.setRows(4);
            mergeField.setBorder(border);
            mergeField.setMargin(new Insets(5,5,5,5));
            mergeField.addFocusListener(this);
            mergeField.setToolTipText("This are regular expressions. You should learn how to use it to avoid errors !'");
            // The scroll pane lets more patterns than the four visible rows be entered.
            JScrollPane mergeScrollPane = new JScrollPane(mergeField);
            mergeScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            mergePanel.add(mergeScrollPane);
            importPanel.add(mergePanel);

            savePanel.add(importPanel);

            // INTERNET
            // PANEL
            JPanel internetPanel = new JPanel();
            internetPanel.setMinimumSize(new Dimension(120, 260));
            internetPanel.setPreferredSize(new Dimension(300, 300));
            internetPanel.setMaximumSize(new Dimension(300, 350));
            savePanel.add(internetPanel);
            internetPanel.setLayout(new BoxLayout(internetPanel, BoxLayout.PAGE_AXIS));
            internetPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Internet"));

            // INNER PANEL
            JPanel internetInnerPanel = new JPanel();
            internetInnerPanel.setLayout(new BoxLayout(internetInnerPanel, BoxLayout.PAGE_AXIS));
            internetInnerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
            internetUpdateCB = new JCheckBox("check update", PeltaNex.internetUpdate ==1);
            internetUpdateCB.addActionListener(this);
            internetInnerPanel.add(internetUpdateCB);
            // Checked when updateMode equals "Beta" ignoring case; manageInput stores exactly
            // "Beta" or "Update".
            acceptBetaVersionsCB = new JCheckBox("show beta versions", PeltaNex.updateMode.equalsIgnoreCase("Beta"));
            acceptBetaVersionsCB.addActionListener(this);
            internetInnerPanel.add(acceptBetaVersionsCB);
            // Selecting this box in manageInput also turns on the update check, in the flag and
            // the box; clearing it leaves the update check as it is.
            internetDataCB = new JCheckBox("save data (de-identified)", PeltaNex.saveInternetData == 1);
            internetDataCB.setEnabled(true);
            internetDataCB.addActionListener(this);
            internetInnerPanel.add(internetDataCB);
            internetPanel.add(internetInnerPanel);

            // SAVE LOCALLY PANEL
            JPanel saveLocallyPanel = new JPanel();
            saveLocallyPanel.setMinimumSize(new Dimension(120, 260));
            saveLocallyPanel.setPreferredSize(new Dimension(300, 300));
            saveLocallyPanel.setMaximumSize(new Dimension(300, 350));
            saveLocallyPanel.setLayout(new BoxLayout(saveLocallyPanel, BoxLayout.PAGE_AXIS));
            saveLocallyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Locally saving in my_data folder"));

            // SAVE LOCALLY INNER PANEL
            JPanel saveLocallyInnerPanel = new JPanel();
            saveLocallyInnerPanel.setLayout(new BoxLayout(saveLocallyInnerPanel, BoxLayout.PAGE_AXIS));
            saveLocallyInnerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
            // Shown checked and disabled without a listener, so these two options cannot be
            // changed from the panel.
            saveImagesCB = new JCheckBox("Selected DICOM images",true);
            saveImagesCB.setEnabled(false);
            saveLocallyInnerPanel.add(saveImagesCB);
            jsonFileCB = new JCheckBox("JSON file for database", true);
            jsonFileCB.setEnabled(false);
            saveLocallyInnerPanel.add(jsonFileCB);
            viewerFileCB = new JCheckBox("Viewer screen copy", PeltaNex.saveViewerFile==1);
            viewerFileCB.setEnabled(true);
            viewerFileCB.addActionListener(this);
            saveLocallyInnerPanel.add(viewerFileCB);
            curveFileCB = new JCheckBox("Curve graph in JPEG", PeltaNex.saveCurveFile==1);
            curveFileCB.setEnabled(true);
            curveFileCB.addActionListener(this);
            saveLocallyInnerPanel.add(curveFileCB);
            resultFileCB = new JCheckBox("Result screen copy", PeltaNex.saveResultFile==1);
            resultFileCB.setEnabled(true);
            resultFileCB.addActionListener(this);
            saveLocallyInnerPanel.add(resultFileCB);
            csvFileCB = new JCheckBox("CSV file for Excel", PeltaNex.saveCsvFile==1);
            csvFileCB.setEnabled(true);
            csvFileCB.addActionListener(this);
            saveLocallyInnerPanel.add(csvFileCB);
            reportFileCB = new JCheckBox("Report in JPEG", PeltaNex.saveReportFile==1);
            // Report outputs are offered only while local data is not de-identified; manageInput
            // clears and disables them when de-identification is turned on.
            reportFileCB.setEnabled(PeltaNex.saveAnonymData==0);
            reportFileCB.addActionListener(this);
            saveLocallyInnerPanel.add(reportFileCB);
            rtfFileCB = new JCheckBox("Report in RTF", PeltaNex.saveRTFFile==1);
            rtfFileCB.setEnabled(PeltaNex.saveAnonymData==0);
            rtfFileCB.addActionListener(this);
            saveLocallyInnerPanel.add(rtfFileCB);
            pdfFileCB = new JCheckBox("Report in PDF", PeltaNex.savePdfFile==1);
            pdfFileCB.setEnabled(false);
            // Toggling this box in manageInput clears the report save and export flags and their
            // boxes when it is turned on.
            saveAnonymDataCB = new JCheckBox("De-identify local data", PeltaNex.saveAnonymData == 1);
            saveAnonymDataCB.setEnabled(true);
            saveAnonymDataCB.addActionListener(this);
            saveLocallyInnerPanel.add(saveAnonymDataCB);
            saveLocallyPanel.add(saveLocallyInnerPanel);

            savePanel.add(saveLocallyPanel);

            // USER
            JPanel usersPanel = new JPanel(new GridLayout(7,1));
            // Seven rows: default user, e-mail, prefix, name, first name, suffix and department.
            usersPanel.setMaximumSize(new Dimension(1000, 240));
            usersPanel.setPreferredSize(new Dimension(600, 210));
            usersPanel.setMinimumSize(new Dimension(150, 180));
            usersPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "User"));

            // ADDRESS AND INSTITUTION PANEL
            JPanel addressPanel = new JPanel(new GridLayout(5,1));
            // Five rows: institution, address, town, zip code and country.
            addressPanel.setPreferredSize(new Dimension(600, 160));
            addressPanel.setMaximumSize(new Dimension(1000, 200));
            addressPanel.setMinimumSize(new Dimension(100, 130));

            addressPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Institution and address"));

            // GENERAL USER NAME

            if (PeltaNex.currentUserRank >= PeltaNex.userNames.length) {  // to avoid exception !
                PeltaNex.currentUserRank = PeltaNex.userNames.length-1;
            }

            // USER NAME AND PREFIX
            JPanel addUserPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelUser = new JLabel("Default user: ",JLabel.TRAILING);
            labelUser.setPreferredSize(new Dimension(130, 15));
            labelUser.setMaximumSize(new Dimension(130, 15));
            addUserPanel.add(labelUser);

            // The listener is attached before any model or selection is set, so the selection
            // changes made later in the build already run the listUser branch of manageInput.
            listUser = new JComboBox();
            listUser.addActionListener(this);
            // If PeltaNex has no user model yet, the combo box keeps its own empty model.
            // Otherwise the model is shared, and its selection is the one every other user of that
            // model sees.
            if (PeltaNex.currentUserModel != null) listUser.setModel(PeltaNex.currentUserModel);
            labelUser.setLabelFor(listUser);
            addUserPanel.add(listUser);
            usersPanel.add(addUserPanel);

            // CURRENT EMAIL
            JPanel currentEmailPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelCurrentEmail = new JLabel("Selected e-mail: ",JLabel.TRAILING);
            labelCurrentEmail.setPreferredSize(new Dimension(130, 13));
            labelCurrentEmail.setMaximumSize(new Dimension(130, 13));
            currentEmailPanel.add(labelCurrentEmail);
            currentUserEmailField = new JTextField(PeltaNex.currentUserEmail, 30);
            currentUserEmailField.addFocusListener(this);
            labelCurrentEmail.setLabelFor(currentUserEmailField);
            currentEmailPanel.add(currentUserEmailField);
            usersPanel.add(currentEmailPanel);

            // PREFIX
            JPanel currentUserPrefixPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelCurrentUserPrefix = new JLabel("Prefix: ",JLabel.TRAILING);
            labelCurrentUserPrefix.setPreferredSize(new Dimension(130, 12));
            labelCurrentUserPrefix.setMaximumSize(new Dimension(130, 12));
            currentUserPrefixPanel.add(labelCurrentUserPrefix);

            // The prefix is only preselected when a user rank is known; a rank of -1 from an empty
            // list leaves the first item.
            listPrefix = new JComboBox(PeltaNex.itemsPrefix);
            if (PeltaNex.currentUserRank >= 0) {
                listPrefix.setSelectedItem(PeltaNex.userPrefixes[PeltaNex.currentUserRank]);
            }
            listPrefix.addActionListener(this);
            currentUserPrefixPanel.add(listPrefix);

            JLabel orTypeIt = new JLabel(" or type it: ",JLabel.TRAILING);
            currentUserPrefixPanel.add(orTypeIt);
            // Free-text prefix next to the combo; a choice in the combo is copied into this field
            // by manageInput.
            currentUserPrefixField = new JTextField(PeltaNex.currentUserPrefix, 6);
            currentUserPrefixField.addFocusListener(this);
            labelCurrentUserPrefix.setLabelFor(currentUserPrefixField);
            currentUserPrefixPanel.add(currentUserPrefixField);
            usersPanel.add(currentUserPrefixPanel);

            // NAME
            JPanel currentUserNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelCurrentUserName = new JLabel("Name: ",JLabel.TRAILING);
            labelCurrentUserName.setPreferredSize(new Dimension(130, 12));
            labelCurrentUserName.setMaximumSize(new Dimension(130, 12));
            currentUserNamePanel.add(labelCurrentUserName);
            currentUserNameField = new JTextField(PeltaNex.currentUserName, 30);
            currentUserNameField.addFocusListener(this);
            labelCurrentUserName.setLabelFor(currentUserNameField);
            currentUserNamePanel.add(currentUserNameField);
            usersPanel.add(currentUserNamePanel);

            // FIRSTNAME
            JPanel currentUserFirstnamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelCurrentUserFirstname = new JLabel("Firstname: ",JLabel.TRAILING);
            labelCurrentUserFirstname.setPreferredSize(new Dimension(130, 12));
            labelCurrentUserFirstname.setMaximumSize(new Dimension(130, 12));
            currentUserFirstnamePanel.add(labelCurrentUserFirstname);
            currentUserFirstNameField = new JTextField(PeltaNex.currentUserFirstName, 30);
            currentUserFirstNameField.addFocusListener(this);
            labelCurrentUserFirstname.setLabelFor(currentUserFirstNameField);
            currentUserFirstnamePanel.add(currentUserFirstNameField);
            usersPanel.add(currentUserFirstnamePanel);

            // SUFFIX
            JPanel currentUserSuffixPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelCurrentUserSuffix = new JLabel("Suffix / degree: ",JLabel.TRAILING);
            labelCurrentUserSuffix.setPreferredSize(new Dimension(130, 12));
            labelCurrentUserSuffix.setMaximumSize(new Dimension(130, 12));
            currentUserSuffixPanel.add(labelCurrentUserSuffix);
            listSuffix = new JComboBox(PeltaNex.itemsSuffix);
            if (PeltaNex.currentUserRank >= 0) {
                listSuffix.setSelectedItem(PeltaNex.userSuffixes[PeltaNex.currentUserRank]);
            }
            listSuffix.addActionListener(this);
            currentUserSuffixPanel.add(listSuffix);
            JLabel orTypeIt2 = new JLabel(" or type it: ",JLabel.TRAILING);
            currentUserSuffixPanel.add(orTypeIt2);
            currentUserSuffixField = new JTextField(PeltaNex.currentUserSuffix, 6);
            currentUserSuffixField.addFocusListener(this);
            labelCurrentUserSuffix.setLabelFor(currentUserSuffixField);
            currentUserSuffixPanel.add(currentUserSuffixField);
            usersPanel.add(currentUserSuffixPanel);

            // DEPARTMENT
            JPanel departmentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelDepartment = new JLabel("Department: ",JLabel.TRAILING);
            labelDepartment.setPreferredSize(new Dimension(130, 13));
            labelDepartment.setMaximumSize(new Dimension(130, 13));
            departmentPanel.add(labelDepartment);
            // Starts empty and takes the department of the current rank only when that rank is 0
            // or more; setUser later refreshes it from the selected row.
            currentUserDepartmentField = new JTextField("", 30);
            if (PeltaNex.currentUserRank >= 0) {
                currentUserDepartmentField.setText(PeltaNex.userDepartments[PeltaNex.currentUserRank]);
            }
            currentUserDepartmentField.addFocusListener(this);
            labelDepartment.setLabelFor(currentUserDepartmentField);
            departmentPanel.add(currentUserDepartmentField);
            usersPanel.add(departmentPanel);

            // INSTITUTION
            JPanel institutionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelInstitution = new JLabel("Institution: ",JLabel.TRAILING);
            labelInstitution.setPreferredSize(new Dimension(130, 13));
            labelInstitution.setMaximumSize(new Dimension(130, 13));
            institutionPanel.add(labelInstitution);
            institutionField = new JTextField(PeltaNex.institution, 30);
            institutionField.addFocusListener(this);
            labelInstitution.setLabelFor(institutionField);
            institutionPanel.add(institutionField);
            addressPanel.add(institutionPanel);

            // STREET
            JPanel streetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelAddress = new JLabel("Address: ",JLabel.TRAILING);
            labelAddress.setPreferredSize(new Dimension(130, 13));
            labelAddress.setMaximumSize(new Dimension(130, 13));
            streetPanel.add(labelAddress);
            addressField = new JTextField(PeltaNex.address, 30);
            addressField.addFocusListener(this);
            labelAddress.setLabelFor(addressField);
            streetPanel.add(addressField);
            addressPanel.add(streetPanel);

            // TOWN
            JPanel townPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelTown = new JLabel("Town: ",JLabel.TRAILING);
            labelTown.setPreferredSize(new Dimension(130, 13));
            labelTown.setMaximumSize(new Dimension(130, 13));
            townPanel.add(labelTown);
            townField = new JTextField(PeltaNex.town, 30);
            labelTown.setLabelFor(townField);
            townField.addFocusListener(this);
            townPanel.add(townField);
            addressPanel.add(townPanel);

            // ZIP CODE
            JPanel zipCodePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelZipCode = new JLabel("Zip code: ",JLabel.TRAILING);
            labelZipCode.setPreferredSize(new Dimension(130, 13));
            labelZipCode.setMaximumSize(new Dimension(130, 13));
            zipCodePanel.add(labelZipCode);
            zipCodeField = new JTextField(PeltaNex.zipCode, 20);
            labelZipCode.setLabelFor(zipCodeField);
            zipCodeField.addFocusListener(this);
            zipCodePanel.add(zipCodeField);
            addressPanel.add(zipCodePanel);

            // COUNTRY
            JPanel countryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelCountry = new JLabel("Country: ",JLabel.TRAILING);
            labelCountry.setPreferredSize(new Dimension(130, 13));
            labelCountry.setMaximumSize(new Dimension(130, 13));
            countryPanel.add(labelCountry);
            // PeltaNex.countries is filled by loadCountries, whose row 0 is the "Select a country
            // ..." prompt.
            countrySelect = new JComboBox(PeltaNex.countries);
            countrySelect.setPreferredSize(new Dimension(220, 20));
            countrySelect.setMaximumSize(new Dimension(220, 20));
            // Selected by name; manageInput maps a new choice back to its code through
            // countriesCode.
            countrySelect.setSelectedItem(PeltaNex.country);
            countrySelect.addActionListener(this);
            labelCountry.setLabelFor(countrySelect);
            countryPanel.add(countrySelect);
            addressPanel.add(countryPanel);

            // setUserCBModel builds listUser's list with the trailing "Add one ..." entry, setUser
            // selects defaultUserName and fills the fields, and setUserEditable then locks them on
            // the "Select ..." row. The selection raises listUser's action event, which runs
            // manageInput's listUser branch; noWrite keeps that pass from writing the file.
            setUserCBModel();
            setUser(defaultUserName);
            setUserEditable();

            // ADVANCED FUNCTIONS
            JPanel interface2Panel = new JPanel();
            interface2Panel.setMinimumSize(new Dimension(300, 55));
            interface2Panel.setPreferredSize(new Dimension(600, 60));
            interface2Panel.setMaximumSize(new Dimension(2000, 70));
            interface2Panel.setLayout(new BoxLayout(interface2Panel, BoxLayout.PAGE_AXIS));
            interface2Panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Advanced functions"));
            JPanel interface2InnerPanel = new JPanel();
            interface2InnerPanel.setLayout(new BoxLayout(interface2InnerPanel, BoxLayout.LINE_AXIS));
            interface2InnerPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            interface2InnerPanel.setMinimumSize(new Dimension(270, 30));
            interface2InnerPanel.setPreferredSize(new Dimension(570, 40));
            interface2InnerPanel.setMaximumSize(new Dimension(1970, 50));

            // PeltaNex.viewProtocols indexes this two-entry list directly, so it must be 0 or 1.
            JPanel viewProtocolsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelViewProtocols = new JLabel("Protocols: ", JLabel.TRAILING);
            labelViewProtocols.setPreferredSize(new Dimension(70, 15));
            labelViewProtocols.setMaximumSize(new Dimension(70, 15));
            viewProtocolsPanel.add(labelViewProtocols);
            String[] viewProtocolsList = {"Hide", "Show"};
            viewProtocolsSelect = new JComboBox<String>(viewProtocolsList);
            viewProtocolsSelect.setSelectedItem(viewProtocolsList[PeltaNex.viewProtocols]);
            viewProtocolsSelect.addActionListener(this);
            labelViewProtocols.setLabelFor(viewProtocolsSelect);
            viewProtocolsPanel.add(viewProtocolsSelect);

            interface2InnerPanel.add(viewProtocolsPanel);
            JPanel csvImportPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelCsvImportAllowed = new JLabel("Import: ", JLabel.TRAILING);
            labelCsvImportAllowed.setPreferredSize(new Dimension(70, 15));
            labelCsvImportAllowed.setMaximumSize(new Dimension(70, 15));
            csvImportPanel.add(labelCsvImportAllowed);
            // PeltaNex.csvImportAllowed is used as the index, so it must be 0 or 1; manageInput
            // shows the browser's import button only for 1.
            String[] csvImportAllowedList ={"No", "Yes"};
            csvImportAllowedSelect = new JComboBox<String>(csvImportAllowedList);
            csvImportAllowedSelect.setSelectedItem(csvImportAllowedList[PeltaNex.csvImportAllowed]);
            csvImportAllowedSelect.addActionListener(this);
            labelCsvImportAllowed.setLabelFor(csvImportAllowedSelect);
            csvImportPanel.add(csvImportAllowedSelect);

            interface2InnerPanel.add(csvImportPanel);
            JPanel parsingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            showParsingErrorsCB = new JCheckBox("Show browsing errors", PeltaNex.showParsingErrors==1);
            showParsingErrorsCB.setToolTipText("List errors found when parsing DICOM files.");
            showParsingErrorsCB.addActionListener(this);
            parsingPanel.add(showParsingErrorsCB);
            interface2InnerPanel.add(parsingPanel);
            JPanel tracePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelTrace = new JLabel("Logs: ", JLabel.TRAILING);
            labelTrace.setPreferredSize(new Dimension(70, 15));
            labelTrace.setMaximumSize(new Dimension(70, 15));
            tracePanel.add(labelTrace);
            traceSelect = new JComboBox<String>(traceList);
            // PeltaNex.traceMode must be 0, 1 or 2, matching the three entries of traceList.
            traceSelect.setSelectedItem(traceList[PeltaNex.traceMode]);
            traceSelect.addActionListener(this);
            tracePanel.add(traceSelect);
            interface2InnerPanel.add(tracePanel);
            interface2Panel.add(interface2InnerPanel);

            JPanel bottomRightPanel = new JPanel(); // bottom of the right panel
            bottomRightPanel.setLayout(new BoxLayout(bottomRightPanel, BoxLayout.LINE_AXIS));
            bottomRightPanel.setMaximumSize(new Dimension(600,1000));

            // Add these panels to the right panel
            rightPanel.add(interface2Panel);
            // The right column is stacked as advanced functions, users, then institution and
            // address.
            rightPanel.add(usersPanel);
            rightPanel.add(addressPanel);

            // The two columns fill the two cells of the 1x2 grid set at the top of the
            // constructor.
            super.add(leftPanel);
            super.add(rightPanel);
            noWrite = false;
        } catch(Exception e){
            // Only the message is printed, and only above trace level 1; the panel keeps whatever
            // was added before the exception.
            if( traceMode > 1 ) System.out.println(e.getMessage());
        }

        if( traceMode > 1 ) System.out.println("Config ... end constructor");

    }

    /**
     * Normalises the user arrays through addOrRemoveSelect and builds two new models: userCBModel
     * for listUser with "Add one ..." appended, and PeltaNex.currentUserModel with names only for
     * the main window's combo. Both are fresh objects on each call, so selections on the old
     * models are not carried over.
     */
    private static void setUserCBModel() {
        
        addOrRemoveSelect();
        // An empty name list is replaced by one blank user in each of the eight arrays, so row 0
        // exists for the fields and the combos.
        if (PeltaNex.userNames.length == 0) {
            PeltaNex.userEmails = new String[]{""};
            PeltaNex.userNames = new String[]{""};
            PeltaNex.userFirstnames = new String[]{""};
            PeltaNex.userPrefixes = new String[]{""};
            PeltaNex.userSuffixes = new String[]{""};
            PeltaNex.userDepartments = new String[]{""};
            PeltaNex.userRadios = new String[]{""};
            PeltaNex.userCodes = new String[]{""};
        }
        // Example: names {"Select ...", "A", "B"} give the combo items {"Select ...", "A", "B",
        // "Add one ..."}, four entries for three users.
        userCombolist = new String[PeltaNex.userNames.length + 1];
        System.arraycopy(PeltaNex.userNames, 0, userCombolist, 0, PeltaNex.userNames.length);
        userCombolist[userCombolist.length - 1] = "Add one ...";
        userCBModel = new DefaultComboBoxModel(userCombolist);
        // listUser stays null until a Config panel has been built, so before that only the model
        // is stored.
        if (listUser != null) {
            listUser.setModel(userCBModel);
        }
        // The main window's combo gets its own names-only model; PeltaNex.listUserCB may not exist
        // yet, hence the null check.
        PeltaNex.currentUserModel = new DefaultComboBoxModel(PeltaNex.userNames);
        if (PeltaNex.listUserCB != null) {
            PeltaNex.listUserCB.setModel(PeltaNex.currentUserModel);
        }
    }

    /**
     * Selects the named user, then fills the fields from whatever row ends up selected. An unknown
     * name leaves listUser on its current row, and that row is loaded instead. The selection
     * raises listUser's action event, so manageInput also runs.
     */
    private static void setUser(String nameSelected) {
        listUser.setSelectedItem(nameSelected);
        setUser(listUser.getSelectedIndex());
    }
    /**
     * Copies row selected of each user array into the text fields and the prefix and suffix
     * combos. Nothing happens for -1, meaning no selection, or before the name field exists;
     * otherwise the index must exist in every array.
     */
    private static void setUser(int selected) {
        if (currentUserNameField != null & PeltaNex.userNames != null & selected >= 0) {
            currentUserNameField.setText(PeltaNex.userNames[selected]);
            currentUserFirstNameField.setText(PeltaNex.userFirstnames[selected]);
            currentUserEmailField.setText(PeltaNex.userEmails[selected]);
            currentUserPrefixField.setText(PeltaNex.userPrefixes[selected]);
            currentUserSuffixField.setText(PeltaNex.userSuffixes[selected]);
            currentUserDepartmentField.setText(PeltaNex.userDepartments[selected]);
            // Setting these combos raises their action events, which manageInput handles as prefix
            // and suffix choices for the row selected in listUser.
            listPrefix.setSelectedItem(PeltaNex.userPrefixes[selected]);
            listSuffix.setSelectedItem(PeltaNex.userSuffixes[selected]);
        }
    }

    /**
     * Preselects a fixed PACS entry when rootPacs contains a fixed lowercase marker, then disables
     * the combo so the choice is only shown, never edited.
     */
    private static void setPACS() {
        if (pacsSelect != null & PeltaNex.rootPacs != null) {
            // contains is case-sensitive, so a root path that holds the marker only in another
            // case leaves the selection unchanged.
            if (PeltaNex.rootPacs.contains("telemis")) {
                pacsSelect.setSelectedItem("Telemis");
            }
        }
        if (pacsSelect != null) {
            pacsSelect.setEnabled(false);
        }
    }

    /**
     * Keeps a "Select ..." placeholder at row 0 of every user array when there are at least two
     * real users, shifting all arrays in step. Example: {"A", "B"} becomes {"Select ...", "A",
     * "B"}, and {"Select ...", "A"} becomes {"A"}; {"A"} and {"Select ...", "A", "B"} are left as
     * they are. An empty list becomes one blank user.
     */
    static void addOrRemoveSelect() {
        if (PeltaNex.userNames.length > 0) {
            // & evaluates both sides, which is fine here because length > 0 was checked above, so
            // userNames[0] exists.
            if (PeltaNex.userNames.length < 3 & PeltaNex.userNames[0].startsWith("Select ...")) {
                // The placeholder is the only row: it is blanked and most other arrays reset to
                // one blank entry before the shift below drops row 0.
                if (PeltaNex.userNames.length == 1) {
                    PeltaNex.userNames[0] = "";
                    PeltaNex.userEmails = new String[]{""};
                    PeltaNex.userPrefixes = new String[]{""};
                    PeltaNex.userSuffixes = new String[]{""};
                    PeltaNex.userDepartments = new String[]{""};
                    PeltaNex.userCodes = new String[]{""};
                    PeltaNex.userRadios = new String[]{""};
                }
                // Drops row 0 by copying every later row one place to the left; each array uses
                // its own length, so every array needs at least one entry.
                String[] temp = new String[PeltaNex.userNames.length - 1];
                System.arraycopy(PeltaNex.userNames, 1, temp, 0, PeltaNex.userNames.length - 1);
                PeltaNex.userNames = temp;
                temp = new String[PeltaNex.userFirstnames.length - 1];
                System.arraycopy(PeltaNex.userFirstnames, 1, temp, 0, PeltaNex.userFirstnames.length - 1);
                PeltaNex.userFirstnames = temp;
                temp = new String[PeltaNex.userEmails.length - 1];
                System.arraycopy(PeltaNex.userEmails, 1, temp, 0, PeltaNex.userEmails.length - 1);
                PeltaNex.userEmails = temp;
                temp = new String[PeltaNex.userPrefixes.length - 1];
                System.arraycopy(PeltaNex.userPrefixes, 1, temp, 0, PeltaNex.userPrefixes.length - 1);
                PeltaNex.userPrefixes = temp;
                temp = new String[PeltaNex.userSuffixes.length - 1];
                System.arraycopy(PeltaNex.userSuffixes, 1, temp, 0, PeltaNex.userSuffixes.length - 1);
                PeltaNex.userSuffixes = temp;
                temp = new String[PeltaNex.userDepartments.length - 1];
                System.arraycopy(PeltaNex.userDepartments, 1, temp, 0, PeltaNex.userDepartments.length - 1);
                PeltaNex.userDepartments = temp;
                temp = new String[PeltaNex.userCodes.length - 1];
                System.arraycopy(PeltaNex.userCodes, 1, temp, 0, PeltaNex.userCodes.length - 1);
                PeltaNex.userCodes = temp;
                temp = new String[PeltaNex.userRadios.length - 1];
                System.arraycopy(PeltaNex.userRadios, 1, temp, 0, PeltaNex.userRadios.length - 1);
                PeltaNex.userRadios = temp;

            } else if (PeltaNex.userNames.length > 1 & !PeltaNex.userNames[0].startsWith("Select ...")) {
                // Prepends the placeholder: every array grows by one, its rows move one place to
                // the right, and row 0 gets "Select ..." for the name and empty text elsewhere.
                String[] temp = new String[PeltaNex.userNames.length + 1];
                System.arraycopy(PeltaNex.userNames, 0, temp, 1, PeltaNex.userNames.length);
                PeltaNex.userNames = temp;
                PeltaNex.userNames[0] = "Select ...";
                temp = new String[PeltaNex.userFirstnames.length + 1];
                System.arraycopy(PeltaNex.userFirstnames, 0, temp, 1, PeltaNex.userFirstnames.length);
                PeltaNex.userFirstnames = temp;
                PeltaNex.userFirstnames[0] = "";
                temp = new String[PeltaNex.userEmails.length + 1];
                System.arraycopy(PeltaNex.userEmails, 0, temp, 1, PeltaNex.userEmails.length);
                PeltaNex.userEmails = temp;
                PeltaNex.userEmails[0] = "";
                temp = new String[PeltaNex.userPrefixes.length + 1];
                System.arraycopy(PeltaNex.userPrefixes, 0, temp, 1, PeltaNex.userPrefixes.length);
                PeltaNex.userPrefixes = temp;
                PeltaNex.userPrefixes[0] = "";
                temp = new String[PeltaNex.userSuffixes.length + 1];
                System.arraycopy(PeltaNex.userSuffixes, 0, temp, 1, PeltaNex.userSuffixes.length);
                PeltaNex.userSuffixes = temp;
                PeltaNex.userSuffixes[0] = "";
                temp = new String[PeltaNex.userDepartments.length + 1];
                System.arraycopy(PeltaNex.userDepartments, 0, temp, 1, PeltaNex.userDepartments.length);
                PeltaNex.userDepartments = temp;
                PeltaNex.userDepartments[0] = "";
                temp = new String[PeltaNex.userCodes.length + 1];
                System.arraycopy(PeltaNex.userCodes, 0, temp, 1, PeltaNex.userCodes.length);
                PeltaNex.userCodes = temp;
                PeltaNex.userCodes[0] = "";
                temp = new String[PeltaNex.userRadios.length + 1];
                System.arraycopy(PeltaNex.userRadios, 0, temp, 1, PeltaNex.userRadios.length);
                PeltaNex.userRadios = temp;
                PeltaNex.userRadios[0] = "";

            }
        } else {
            // Reached only with an empty name list, which is replaced by one blank user in all
            // eight arrays.
            if (PeltaNex.userNames.length == 0) {
                PeltaNex.userNames = new String[]{""};
                PeltaNex.userFirstnames = new String[]{""};
                PeltaNex.userEmails = new String[]{""};
                PeltaNex.userPrefixes = new String[]{""};
                PeltaNex.userSuffixes = new String[]{""};
                PeltaNex.userDepartments = new String[]{""};
                PeltaNex.userCodes = new String[]{""};
                PeltaNex.userRadios = new String[]{""};
            }
        }

    }

    /**
     * Appends one blank row to the end of all eight user arrays, keeping their lengths equal;
     * enterRadiologist uses it when the row it must fill does not exist yet.
     */
    private static void addEmptyUser() {
        String[] temp = new String[PeltaNex.userNames.length + 1];
        System.arraycopy(PeltaNex.userNames, 0, temp, 0, PeltaNex.userNames.length);
        PeltaNex.userNames = temp;
        PeltaNex.userNames[PeltaNex.userNames.length - 1] = "";
        temp = new String[PeltaNex.userFirstnames.length + 1];
        System.arraycopy(PeltaNex.userFirstnames, 0, temp, 0, PeltaNex.userFirstnames.length);
        PeltaNex.userFirstnames = temp;
        PeltaNex.userFirstnames[PeltaNex.userFirstnames.length - 1] = "";
        temp = new String[PeltaNex.userEmails.length + 1];
        System.arraycopy(PeltaNex.userEmails, 0, temp, 0, PeltaNex.userEmails.length);
        PeltaNex.userEmails = temp;
        PeltaNex.userEmails[PeltaNex.userEmails.length - 1] = "";
        temp = new String[PeltaNex.userPrefixes.length + 1];
        System.arraycopy(PeltaNex.userPrefixes, 0, temp, 0, PeltaNex.userPrefixes.length);
        PeltaNex.userPrefixes = temp;
        PeltaNex.userPrefixes[PeltaNex.userPrefixes.length - 1] = "";
        temp = new String[PeltaNex.userSuffixes.length + 1];
        System.arraycopy(PeltaNex.userSuffixes, 0, temp, 0, PeltaNex.userSuffixes.length);
        PeltaNex.userSuffixes = temp;
        PeltaNex.userSuffixes[PeltaNex.userSuffixes.length - 1] = "";
        temp = new String[PeltaNex.userDepartments.length + 1];
        System.arraycopy(PeltaNex.userDepartments, 0, temp, 0, PeltaNex.userDepartments.length);
        PeltaNex.userDepartments = temp;
        PeltaNex.userDepartments[PeltaNex.userDepartments.length - 1] = "";
        temp = new String[PeltaNex.userCodes.length + 1];
        System.arraycopy(PeltaNex.userCodes, 0, temp, 0, PeltaNex.userCodes.length);
        PeltaNex.userCodes = temp;
        PeltaNex.userCodes[PeltaNex.userCodes.length - 1] = "";
        temp = new String[PeltaNex.userRadios.length + 1];
        System.arraycopy(PeltaNex.userRadios, 0, temp, 0, PeltaNex.userRadios.length);
        PeltaNex.userRadios = temp;
        PeltaNex.userRadios[PeltaNex.userRadios.length - 1] = "";

    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Combo boxes, checkboxes and buttons report through action events, which share
        // manageInput with the focus path below.
        manageInput(evt);
    }

    @Override
    public void focusGained(FocusEvent evt) {
    }

    @Override
    public void focusLost(FocusEvent evt) {
        // Text fields and the merge area are committed only here, when focus leaves them.
        manageInput(evt);
    }

	/**
	 * Dispatches on the event source by identity with the static widgets; a source that matches no
	 * branch only reaches the final step. Each branch updates Config's cached index or a PeltaNex
	 * value and, for shared options, mirrors the choice into ResultView and ReportView. A
	 * user-name change then rebuilds the user models; otherwise the file is written unless noWrite
	 * is set.
	 */
	public static void manageInput(AWTEvent evt){
		boolean changed=false, userChanged = false;
		// Read before any branch runs, so the first-name, department, prefix and suffix branches
		// store into the row that was selected when the event arrived; it is -1 when nothing is
		// selected.
		int userSelected = listUser.getSelectedIndex();
		// Each selector branch compares with the stored index first, so an event that repeats the
		// current choice changes nothing.
		if(evt.getSource() == T2FittingSelect) {
			JComboBox cb = (JComboBox) evt.getSource();
			if (T2FittingMode != cb.getSelectedIndex()) {
				changed = true;
				T2FittingMode = cb.getSelectedIndex();
				PeltaNex.T2FittingMode = cb.getSelectedIndex();
				// Keeps the result and report screens' own T2* selectors on the same index; both
				// views are reached statically and must already be built.
				ResultView.T2FittingSelect.setSelectedIndex(cb.getSelectedIndex());
				ReportView.T2FittingSelect.setSelectedIndex(cb.getSelectedIndex());
			}
		}
		else if(evt.getSource() == selectModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (selectMode != cb.getSelectedIndex()){
				changed = true;
				selectMode = cb.getSelectedIndex();
				PeltaNex.selectMode = cb.getSelectedIndex();
				ResultView.selectModeSelect.setSelectedIndex(cb.getSelectedIndex());
				ReportView.selectModeSelect.setSelectedIndex(cb.getSelectedIndex());
				// Results are recomputed only when a study is open.
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == licSIRModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (licSIRMode != cb.getSelectedIndex()){
				changed = true;
				licSIRMode = cb.getSelectedIndex();
				PeltaNex.licSIRMode = cb.getSelectedIndex();
				ResultView.licSIRModeSelect.setSelectedIndex(cb.getSelectedIndex());
				ReportView.licSIRModeSelect.setSelectedIndex(cb.getSelectedIndex());
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == licT2ModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (licT2Mode != cb.getSelectedIndex()){
				changed = true;
				licT2Mode = cb.getSelectedIndex();
				PeltaNex.licT2Mode = cb.getSelectedIndex();
				// The field strength may be null when no study is loaded, hence the check; below 2
				// counts as the 1.5T case, so the choice is stored but not mirrored while a
				// higher-field study is shown.
				if(ViewerControl.currentMRField != null && ViewerControl.currentMRField < 2.){
					ResultView.licT2ModeSelect.setSelectedIndex(cb.getSelectedIndex());
					ReportView.licT2ModeSelect.setSelectedIndex(cb.getSelectedIndex());
					if(ViewerControl.currentStudy != null)
						ResultControl.updatePanelResults();
				}
			}
		}		
		else if(evt.getSource() == licT2Mode3TSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (licT2Mode3T != cb.getSelectedIndex()){
				changed = true;
				licT2Mode3T = cb.getSelectedIndex();
				PeltaNex.licT2Mode3T = cb.getSelectedIndex();
				if(ViewerControl.currentMRField != null && ViewerControl.currentMRField > 2.){
					ResultView.licT2ModeSelect.setSelectedIndex(cb.getSelectedIndex());
					ReportView.licT2ModeSelect.setSelectedIndex(cb.getSelectedIndex());
					if(ViewerControl.currentStudy != null)
						ResultControl.updatePanelResults();
				}
			}
		}		
		else if(evt.getSource() == noiseModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			// Config keeps no copy of the noise mode, so the comparison is with PeltaNex.noiseMode
			// itself.
			if (PeltaNex.noiseMode != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.noiseMode = cb.getSelectedIndex();
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == licUnitModeSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (licUnitMode != cb.getSelectedIndex()){
				changed = true;
				licUnitMode = cb.getSelectedIndex();
				PeltaNex.licUnitMode = cb.getSelectedIndex();
				ResultView.licUnitModeSelect.setSelectedIndex(cb.getSelectedIndex());
				ReportView.licUnitModeSelect.setSelectedIndex(cb.getSelectedIndex());
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == peakSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (PeltaNex.multiPeaks != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.multiPeaks = cb.getSelectedIndex();
				if(ViewerControl.currentStudy != null)
					ResultControl.updatePanelResults();
			}
		}
		else if(evt.getSource() == viewProtocolsSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			// Showing protocols removes the user pane and adds it back after the protocols panel,
			// so the protocols panel comes first; hiding removes both and re-adds the user pane
			// alone.
			if(PeltaNex.viewProtocols != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.viewProtocols = cb.getSelectedIndex();
				if(PeltaNex.viewProtocols == 1){
					PeltaNex.titlePane.remove(PeltaNex.userPane);
					PeltaNex.titleGr = new GridLayout(1,5);
					PeltaNex.titlePane.add(PeltaNex.protocolsPanel);
					PeltaNex.titlePane.add(PeltaNex.userPane);
				}
				else{
					PeltaNex.titlePane.remove(PeltaNex.protocolsPanel);
					PeltaNex.titlePane.remove(PeltaNex.userPane);
					PeltaNex.titleGr = new GridLayout(1,4);
					PeltaNex.titlePane.add(PeltaNex.userPane);
				}
				// validate lays the title bar out again after the children changed; the protocols
				// panel's visibility then follows the flag.
				PeltaNex.titlePane.validate();
				PeltaNex.protocolsPanel.setVisible(PeltaNex.viewProtocols == 1);
			}
		}			
		else if(evt.getSource() == surfaceCoilSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if(PeltaNex.surfaceCoilMode != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.surfaceCoilMode = cb.getSelectedIndex();
			}
		}
		else if(evt.getSource() == liverRoisField){
			// parseInt throws on empty or non-numeric text; the exception leaves manageInput
			// before writeConfig, so the stored count and the file keep their previous values.
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiLiver = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == muscleRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiMuscle = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == spleenRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiSpleen = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == pancreasRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiPancreas = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == fatRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiFat = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == heartRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiHeart = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == tubeRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiTube = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == otherRoisField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.roiOther = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == allowToAddRoiCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.allowToAddRoi = 1;
			else
				PeltaNex.allowToAddRoi = 0;
			// The viewer's add-ROI pane follows the flag at once, and its measure pane is
			// revalidated and repainted to show the change.
			ViewerView.addRoiPane.setVisible(PeltaNex.allowToAddRoi > 0);
			ViewerView.measurePane.revalidate();
			ViewerView.measurePane.repaint();
		}
		else if(evt.getSource() == unlimitSelectionCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.unlimitSelection = 1;
			else
				PeltaNex.unlimitSelection = 0;
		}
		else if(evt.getSource() == noExclusionCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.noExclusion = 1;
			else
				PeltaNex.noExclusion = 0;
		}
		else if(evt.getSource() == forceUncompressCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.forceUncompress = 1;
			else
				PeltaNex.forceUncompress = 0;
		}
		else if(evt.getSource() == showParsingErrorsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.showParsingErrors = 1;
			else
				PeltaNex.showParsingErrors = 0;
		}
		else if(evt.getSource() == automaticXYRegistrationCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.automaticXYRegistration = 1;
			else
				PeltaNex.automaticXYRegistration = 0;
		}
		else if(evt.getSource() == autoImport){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.autoImport = 1;
			else
				PeltaNex.autoImport = 0;
		}
		else if(evt.getSource() == autoSelect){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.autoSelection = 1;
			else
				PeltaNex.autoSelection = 0;
			// Lets the browser apply the new auto-select flag immediately, without waiting for a
			// restart.
			BrowserView.setAutoSelect();
		}
		else if(evt.getSource() == autoBrowse){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.autoBrowsing = 1;
			else
				PeltaNex.autoBrowsing = 0;
			// Same for auto-browse: the browser view is told about the new flag right after it is
			// stored.
			BrowserView.setAutoBrowse();
		}
		else if(evt.getSource() == internetUpdateCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.internetUpdate = 1;
			else
				PeltaNex.internetUpdate = 0;
			PeltaNex.setInternetLabel("","");	
		}
		else if(evt.getSource() == acceptBetaVersionsCB){
			// Stores exactly "Beta" or "Update", the two values the constructor's equalsIgnoreCase
			// test distinguishes.
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected())
				PeltaNex.updateMode = "Beta";
			else
				PeltaNex.updateMode = "Update";
		}
		else if(evt.getSource() == internetDataCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			// Online data saving also switches the update check on, in the flag and in its
			// checkbox, and then refreshes the internet label.
			if (cb.isSelected()){
				PeltaNex.saveInternetData = 1;
				PeltaNex.internetUpdate = 1;
				internetUpdateCB.setSelected(true);
				PeltaNex.setInternetLabel("","");	
			}
			else
				PeltaNex.saveInternetData = 0;
		}

		else if(evt.getSource() == saveAnonymDataCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			// setSelected raises no action event, so the report flags are cleared here directly
			// rather than through the checkbox branches.
			if (cb.isSelected()){
				PeltaNex.saveAnonymData = 1;
				if (PeltaNex.saveReportFile == 1)
				 	JOptionPane.showMessageDialog(null, 
				 			"Saving or export of the report is not compatible with this option.");
				PeltaNex.saveReportFile = 0;	
				PeltaNex.saveRTFFile = 0;		
				PeltaNex.exportReport = 0;		
				// JPEG and RTF saving and the PACS report export are all cleared and disabled
				// while de-identification is on.
				reportFileCB.setEnabled(false);
				reportFileCB.setSelected(false);
				rtfFileCB.setEnabled(false);
				rtfFileCB.setSelected(false);
				reportToPacsCB.setEnabled(false);
				reportToPacsCB.setSelected(false);
			}
			else{
				// Turning de-identification off re-enables the JPEG report box only.
				PeltaNex.saveAnonymData = 0;
				reportFileCB.setEnabled(true);
			}
		}
		else if (evt.getSource() == csvFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveCsvFile = 1;
			}
			else{
				PeltaNex.saveCsvFile = 0;
			}
		}
		else if (evt.getSource() == jsonFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveJsonFile = 1;
			}
			else{
				PeltaNex.saveJsonFile = 0;
			}
		}
		else if (evt.getSource() == curveFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveCurveFile = 1;
			}
			else{
				// Clearing the local curve save clears the curve export too, flag and box, as for
				// the viewer and result saves below.
				PeltaNex.saveCurveFile = 0;
				PeltaNex.exportCurve = 0;		
				curveToPacsCB.setSelected(false);
			}
		}
		else if (evt.getSource() == viewerFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveViewerFile = 1;
			}
			else{
				PeltaNex.saveViewerFile = 0;
				PeltaNex.exportViewer = 0;		
				viewerToPacsCB.setSelected(false);
			}
		}
		else if (evt.getSource() == resultFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveResultFile = 1;
			}
			else{
				PeltaNex.saveResultFile = 0;
				PeltaNex.exportResult = 0;		
				resultToPacsCB.setSelected(false);
			}
		}
		else if (evt.getSource() == reportFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveReportFile = 1;
			}
			else{
				PeltaNex.saveReportFile = 0;
				PeltaNex.exportReport = 0;		
				reportToPacsCB.setSelected(false);
			}
		}
		else if (evt.getSource() == rtfFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.saveRTFFile = 1;
			}
			else{
				PeltaNex.saveRTFFile = 0;
			}
		}
		else if (evt.getSource() == pdfFileCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.savePdfFile = 1;
			}
			else{
				PeltaNex.savePdfFile = 0;
			}
		}
		else if (evt.getSource() == viewerToPacsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				// Selecting the export also sets the local save flag and ticks its box; the other
				// three export boxes do the same for their saves.
				PeltaNex.exportViewer = 1;
				PeltaNex.saveViewerFile = 1;
				viewerFileCB.setSelected(true);
			}
			else{
				PeltaNex.exportViewer = 0;
			}
		}
		else if (evt.getSource() == reportToPacsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.exportReport = 1;
				PeltaNex.saveReportFile = 1;
				reportFileCB.setSelected(true);
			}
			else{
				PeltaNex.exportReport = 0;
			}
		}
		else if (evt.getSource() == resultToPacsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.exportResult = 1;
				PeltaNex.saveResultFile = 1;
				resultFileCB.setSelected(true);
			}
			else{
				PeltaNex.exportResult = 0;
			}
		}
		else if (evt.getSource() == curveToPacsCB){
			JCheckBox cb = (JCheckBox) evt.getSource();
			if (cb.isSelected()){
				PeltaNex.exportCurve = 1;
				PeltaNex.saveCurveFile = 1;
				curveFileCB.setSelected(true);
			}
			else{
				PeltaNex.exportCurve = 0;
			}
		}
		else if (evt.getSource() == exportSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (PeltaNex.exportMode != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.exportMode = cb.getSelectedIndex();
				// Mode 1 exports to a folder, which must be empty at the moment of the change;
				// with entries, a message is shown and the mode goes back to 0.
				if(cb.getSelectedIndex() == 1){
					File dir = new File(PeltaNex.exportPath);
					// Example: choosing mode 1 while the export folder holds one file shows the
					// message, sets exportMode to 0 and moves the combo back to 0.
					if (dir.list().length > 0){
		        		JOptionPane.showMessageDialog(null, 
		        				"The export directory '"
		        				+ PeltaNex.exportPath+"' should be initially empty to export results to PACS !");
		        		PeltaNex.exportMode = 0;
		        		// PeltaNex.exportMode is reset before the combo is moved back to 0, so
		        		// the action event that setSelectedIndex raises re-enters this method,
		        		// finds no change and does nothing.
		        		exportSelect.setSelectedIndex(0);
					}
				}
				// Runs after every accepted mode change so that the folder and sender fields
				// follow the final mode, including the reset to 0.
				setExportFields();
			}
		}
		else if (evt.getSource() == scpSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if (PeltaNex.dicomSCP != cb.getSelectedIndex()){
				changed = true;
				PeltaNex.dicomSCP = cb.getSelectedIndex();
				// Any change first stops the integrated receiver and starts it again only for
				// index 1, so choosing another value leaves it stopped.
				Dicom.stopIntegratedStoreSCP();
				if(PeltaNex.dicomSCP == 1){
					PeltaNex.dicom.startIntegratedStoreSCP();
				}
			}
		}
		else if(evt.getSource() == aetField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomAET = tf.getText();
		}
		else if(evt.getSource() == portField){
			JTextField tf = (JTextField)evt.getSource();
			// Stored only after a successful parse; non-numeric text throws here and nothing is
			// saved.
			PeltaNex.dicomPort = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == hostSCUField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomSCUHost = tf.getText();
		}
		else if(evt.getSource() == aetSCUField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomSCUAET = tf.getText();
		}
		else if(evt.getSource() == portSCUField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.dicomSCUPort = Integer.parseInt(tf.getText());
		}
		else if(evt.getSource() == mergeField){
			JTextArea ta = (JTextArea)evt.getSource();
			// Line breaks become ';' and one doubled ';' from a blank line is collapsed. Example:
			// "a\n\nb" becomes "a;;b" and then "a;b".
			PeltaNex.mergeSeriesIfContains = ta.getText().replaceAll("\n",";").replaceAll(";;", ";");
		}
		else if(evt.getSource() == scuModalitySelect){
			JComboBox cb = (JComboBox)evt.getSource();
			if(PeltaNex.dicomSCUModality != PeltaNex.scuModalityList[cb.getSelectedIndex()]){
				changed = true;
				PeltaNex.dicomSCUModality = PeltaNex.scuModalityList[cb.getSelectedIndex()];
			}
		}
		else if(evt.getSource() == rootPacsField){
			JTextField tf = (JTextField)evt.getSource();
			PeltaNex.rootPacs = tf.getText();
		}
		else if(evt.getSource() == rootPacsSelect){
			// A cancelled chooser returns the old root unchanged; a chosen path containing one of
			// the three fixed markers is then passed through PeltaNex's install method, whose
			// result is stored.
			PeltaNex.rootPacs = selectFileOrFolder(PeltaNex.rootPacs, false);
			// contains is case-sensitive, so each marker is matched only in the exact case written
			// here.
			if(PeltaNex.rootPacs.contains("telemis")
				|| PeltaNex.rootPacs.contains("TM-Mobile")
				|| PeltaNex.rootPacs.contains("tmrhe"))
				PeltaNex.rootPacs = PeltaNex.telemisInstall(PeltaNex.rootPacs);
			rootPacsField.setText(PeltaNex.rootPacs);
		}
		else if(evt.getSource() == importFolderSelect){
			// A cancelled chooser returns the current import path, which then goes through the
			// same checks.
			String folderSelected = selectFileOrFolder(PeltaNex.importPath, false);
			File file = new File(folderSelected);
			// The folder must be an existing directory with no entries; a refused choice leaves
			// importPath unchanged, and the field is reset to it below.
			if(!file.isDirectory()) 
			    JOptionPane.showMessageDialog(null, "Select a directory ! ");	
			else if (file.list().length > 0)	
			    JOptionPane.showMessageDialog(null, "The import directory is erased when exiting so the selected folder should be initially empty ! ");
			else	
				PeltaNex.importPath = folderSelected;
			importFolderField.setText(PeltaNex.importPath);
		}
		else if(evt.getSource() == importFolderField){
			// Same checks as for the chooser, applied to the typed text when the field loses
			// focus.
			String folderSelected = importFolderField.getText();
			File file = new File(folderSelected);
			if(!file.isDirectory()) 
			    JOptionPane.showMessageDialog(null, "This is not a valid directory ! ");	
			else if (file.list().length > 0)	
			    JOptionPane.showMessageDialog(null, "The import directory is erased when exiting so the selected folder should be initially empty ! ");
			else	
				PeltaNex.importPath = folderSelected;
			importFolderField.setText(PeltaNex.importPath);
		}
		else if(evt.getSource() == exportFolderSelect){
			// Export folder chosen with the chooser: an existing, empty directory is required, as
			// for the import folder.
			String folderSelected = selectFileOrFolder(PeltaNex.exportPath, false);
			File file = new File(folderSelected);
			if(!file.isDirectory()) 
			    JOptionPane.showMessageDialog(null, "Select a directory ! ");	
			else if (file.list().length > 0)	
			    JOptionPane.showMessageDialog(null, "The export directory is erased when launching so the selected folder should be initially empty ! ");
			else	
				PeltaNex.exportPath = folderSelected;
			exportFolderField.setText(PeltaNex.exportPath);
		}
		else if(evt.getSource() == exportFolderField){
			String folderSelected = exportFolderField.getText();
			File file = new File(folderSelected);
			if(!file.isDirectory()) 
			    JOptionPane.showMessageDialog(null, "This is not a valid directory ! ");	
			else if (file.list().length > 0)	
			    JOptionPane.showMessageDialog(null, "The export directory is erased when launching so the selected folder should be initially empty ! ");
			else	
				PeltaNex.exportPath = folderSelected;
			exportFolderField.setText(PeltaNex.exportPath);
		}
		else if(evt.getSource() == csvImportAllowedSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			PeltaNex.csvImportAllowed = cb.getSelectedIndex();
			// The browser's import button is shown only for "Yes", index 1.
			BrowserView.importButton.setVisible(PeltaNex.csvImportAllowed == 1);
		}
		else if(evt.getSource() == listLanguagesSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			// The combo order must match availableLanguages. The report view's selector is kept in
			// step, and the report of the study shown is rebuilt in the new language.
			PeltaNex.reportLanguage = PeltaNex.availableLanguages[cb.getSelectedIndex()];
			PeltaNex.reportLanguageNumber = cb.getSelectedIndex();
			ReportView.listLanguagesSelect.setSelectedIndex(cb.getSelectedIndex());
			if(ViewerControl.currentStudy != null)
    			ReportView.setReport(false);
		}
		else if(evt.getSource() == traceSelect){
			JComboBox cb = (JComboBox)evt.getSource();
			// setTraceMode updates the trace field of every class it lists, including Config's own
			// copy.
			setTraceMode(cb.getSelectedIndex());
		}
        else if(evt.getSource() == currentUserNameField){
		    JTextField tf = (JTextField)evt.getSource();
	    	// checkUnique rejects a name used by another row and shows a message; an accepted name
	    	// replaces the row's name and sets userChanged, so the models are rebuilt below, while
	    	// a rejected one is restored from the array.
	    	if (checkUnique(listUser.getSelectedIndex(), "name", tf.getText()) == 0){	    		
			    defaultUserName = tf.getText();
			    PeltaNex.userNames[listUser.getSelectedIndex()] = defaultUserName;
			    userChanged = true;
	    	}
	    	else{
	    		tf.setText(PeltaNex.userNames[listUser.getSelectedIndex()]);
	    	}
		}
        else if(evt.getSource() == currentUserFirstNameField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.currentUserFirstName = tf.getText();
		    // Writes to row userSelected, read before this branch; with no selection that index is
		    // -1.
		    PeltaNex.userFirstnames[userSelected] = tf.getText();
		}
        else if(evt.getSource() == currentUserDepartmentField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.currentUserDepartment = tf.getText();
		    PeltaNex.userDepartments[userSelected] = tf.getText();
		}
        else if(evt.getSource() == institutionField){
		    JTextField tf = (JTextField)evt.getSource();
		    // Institution, address, town and zip code are single shared values, copied as typed.
		    PeltaNex.institution = tf.getText();
		}
        else if(evt.getSource() == addressField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.address = tf.getText();
		}
        else if(evt.getSource() == townField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.town = tf.getText();
		}
        else if(evt.getSource() == zipCodeField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.zipCode = tf.getText();
		}
        else if(evt.getSource() == currentUserEmailField){
		    JTextField tf = (JTextField)evt.getSource();
	    	if (checkUnique(listUser.getSelectedIndex(), "email", tf.getText()) == 0){	    		
			    PeltaNex.currentUserEmail = tf.getText();
			    // The row's e-mail is replaced only when unique; otherwise the field shows the
			    // stored e-mail again.
			    PeltaNex.userEmails[listUser.getSelectedIndex()] = tf.getText();
	    	}
	    	else{
	    		tf.setText(PeltaNex.userEmails[listUser.getSelectedIndex()]);
	    	}
		}
		else if(evt.getSource() == currentUserPrefixField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.currentUserPrefix = tf.getText();
		    PeltaNex.userPrefixes [userSelected]= tf.getText();
		}
		else if(evt.getSource() == listPrefix){
		    JComboBox cb = (JComboBox)evt.getSource();
		    PeltaNex.currentUserPrefix = ((String) cb.getSelectedItem());
		    PeltaNex.userPrefixes [userSelected]= PeltaNex.currentUserPrefix;
		    // The combo's choice is copied into the free-text prefix field, which keeps showing
		    // the stored value.
		    currentUserPrefixField.setText(PeltaNex.currentUserPrefix);
		}
		else if(evt.getSource() == listSuffix){
		    JComboBox cb = (JComboBox)evt.getSource();
		    PeltaNex.currentUserSuffix = ((String) cb.getSelectedItem());
		    PeltaNex.userSuffixes [userSelected]= PeltaNex.currentUserSuffix;
		    currentUserSuffixField.setText(PeltaNex.currentUserSuffix);
		}
		else if(evt.getSource() == currentUserSuffixField){
		    JTextField tf = (JTextField)evt.getSource();
		    PeltaNex.currentUserSuffix = tf.getText();
		    PeltaNex.userSuffixes [userSelected]= tf.getText();
		}
		else if(evt.getSource() == countrySelect){
		    JComboBox cb = (JComboBox)evt.getSource();
		    PeltaNex.country = ((String) cb.getSelectedItem());
		    // Finds the code by a case-insensitive scan of the names; the last match wins, and
		    // with no match index 0 is used.
		    int l = 0;
		    for(int i=0; i<PeltaNex.countries.length; i++){
		    	if(PeltaNex.countries[i].equalsIgnoreCase(PeltaNex.country))
		    		l = i;
		    }
		    PeltaNex.countryCode = PeltaNex.countriesCode[l];
		}
		else if(evt.getSource() == listUser){
		    JComboBox cb = (JComboBox)evt.getSource();
	    	// The trailing "Add one ..." entry opens the new-user dialog through addOne; any other
	    	// entry becomes defaultUserName and fills the fields. Either way the fields are then
	    	// locked or unlocked for the "Select ..." row.
	    	if(((String) cb.getSelectedItem()).startsWith("Add ")){        	
	    		addOne();
	    	}
	    	else{
	    		defaultUserName = ((String) cb.getSelectedItem());
	    		setUser(cb.getSelectedIndex());
	    	}   
	    	setUserEditable();	    	
		}
		
	    // After a name change both user models are stale, so they are rebuilt and the name
	    // reselected. The file is still written: setUser selects in listUser, whose action event
	    // re-enters manageInput through the listUser branch, which ends in writeConfig.
	    if(userChanged){
	    	setUserCBModel();
			listUser.setModel(userCBModel);
			setUser(defaultUserName);
			// The main window's names-only model has no "Add one ..." row, so it is reselected by
			// the stored rank, not by listUser's index.
			PeltaNex.listUserCB.setSelectedIndex(PeltaNex.currentUserRank);
	    }
		else if (!noWrite)
			writeConfig();
	}

    // Mode 1 exports to a folder, higher modes send to a DICOM node
    private static void setExportFields() {
        // Example: exportMode 0 disables all five inputs, 1 enables only the folder field and
        // button, and 2 or more enables only the host, AE title and port fields.
        exportFolderField.setEnabled(PeltaNex.exportMode==1);
        exportFolderSelect.setEnabled(PeltaNex.exportMode==1);
        hostSCUField.setEnabled(PeltaNex.exportMode>1);
        aetSCUField.setEnabled(PeltaNex.exportMode>1);
        portSCUField.setEnabled(PeltaNex.exportMode>1);
    }

    /**
     * Returns 0 if unique, 1 on a name clash, 2 on an email clash. Row rank is skipped so an entry
     * is not compared with itself, and an email the row already holds is no clash. Mode "email"
     * checks only emails, "name" only names, and any other mode checks both.
     */
    public static int checkUnique(int rank, String mode, String newText) {
        for (int i=0;i<PeltaNex.userNames.length;i++) {
            if (i!=rank) {
                // Example: names {"A", "B"}, rank 0, mode "name", text "B": row 1 matches, a
                // message is shown and 1 is returned. With mode "email" only e-mails are compared.
                if (!mode.equalsIgnoreCase("email") && newText.equals(PeltaNex.userNames[i])) {
                    JOptionPane.showMessageDialog(null, "Name already existing ! ");
                    return 1;
                }
                else if (!mode.equalsIgnoreCase("name") && newText.equals(PeltaNex.userEmails[i]) && !newText.equals(PeltaNex.userEmails[rank])) {
                    JOptionPane.showMessageDialog(null, "Email already existing ! ");
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Appends a blank row to all eight user arrays and opens the new-user dialog on it. If the
     * dialog is cancelled, the old rows are restored from the temporary copies and the default
     * user reselected; otherwise both user models are rebuilt and the new user selected in the
     * main window.
     */
    public static void addOne() {

        // The new user's row index equals the old length, as enterRadiologist is called with
        // oldSize.
        int oldSize = PeltaNex.userNames.length;

        String [] temp1 = new String[oldSize+1];
        String [] temp2 = new String[oldSize+1];
        String [] temp3 = new String[oldSize+1];
        String [] temp4 = new String[oldSize+1];
        String [] temp5 = new String[oldSize+1];
        String [] temp6 = new String[oldSize+1];
        String [] temp7 = new String[oldSize+1];
        String [] temp8 = new String[oldSize+1];

        System.arraycopy(PeltaNex.userNames,0,temp1,0,oldSize );
        System.arraycopy(PeltaNex.userEmails,0,temp2,0,oldSize );
        System.arraycopy(PeltaNex.userFirstnames,0,temp3,0,oldSize );
        System.arraycopy(PeltaNex.userPrefixes,0,temp4,0,oldSize );
        System.arraycopy(PeltaNex.userSuffixes,0,temp5,0,oldSize );
        System.arraycopy(PeltaNex.userRadios,0,temp6,0,oldSize );
        System.arraycopy(PeltaNex.userCodes,0,temp7,0,oldSize );
        System.arraycopy(PeltaNex.userDepartments,0,temp8,0,oldSize );

        temp1[oldSize]="";
        temp2[oldSize]="";
        temp3[oldSize]="";
        temp4[oldSize]="";
        temp5[oldSize]="";
        temp6[oldSize]="";
        temp7[oldSize]="";
        temp8[oldSize]="";

        // Copies into fresh arrays rather than keeping the temporaries, so temp1 to temp8 stay
        // untouched by the dialog and can restore the old rows on cancel.
        PeltaNex.userNames = new String[oldSize+1];
        PeltaNex.userEmails = new String[oldSize+1];
        PeltaNex.userFirstnames = new String[oldSize+1];
        PeltaNex.userPrefixes = new String[oldSize+1];
        PeltaNex.userSuffixes = new String[oldSize+1];
        PeltaNex.userRadios = new String[oldSize+1];
        PeltaNex.userCodes = new String[oldSize+1];
        PeltaNex.userDepartments = new String[oldSize+1];

        System.arraycopy(temp1,0,PeltaNex.userNames,0,oldSize+1);
        System.arraycopy(temp2,0,PeltaNex.userEmails,0,oldSize+1);
        System.arraycopy(temp3,0,PeltaNex.userFirstnames,0,oldSize+1);
        System.arraycopy(temp4,0,PeltaNex.userPrefixes,0,oldSize+1);
        System.arraycopy(temp5,0,PeltaNex.userSuffixes,0,oldSize+1);
        System.arraycopy(temp6,0,PeltaNex.userRadios,0,oldSize+1);
        System.arraycopy(temp7,0,PeltaNex.userCodes,0,oldSize+1);
        System.arraycopy(temp8,0,PeltaNex.userDepartments,0,oldSize+1);

        // Entry cancelled: drop the empty slot again
        if (!enterRadiologist(oldSize)) {
            PeltaNex.userNames = new String[oldSize];
            PeltaNex.userEmails = new String[oldSize];
            PeltaNex.userFirstnames = new String[oldSize];
            PeltaNex.userPrefixes = new String[oldSize];
            PeltaNex.userSuffixes = new String[oldSize];
            PeltaNex.userRadios = new String[oldSize];
            PeltaNex.userCodes = new String[oldSize];
            PeltaNex.userDepartments = new String[oldSize];

            System.arraycopy(temp1,0,PeltaNex.userNames,0,PeltaNex.userNames.length);
            System.arraycopy(temp2,0,PeltaNex.userEmails,0,PeltaNex.userEmails.length);
            System.arraycopy(temp3,0,PeltaNex.userFirstnames,0,PeltaNex.userFirstnames.length);
            System.arraycopy(temp4,0,PeltaNex.userPrefixes,0,PeltaNex.userPrefixes.length);
            System.arraycopy(temp5,0,PeltaNex.userSuffixes,0,PeltaNex.userSuffixes.length);
            System.arraycopy(temp6,0,PeltaNex.userRadios,0,PeltaNex.userRadios.length);
            System.arraycopy(temp7,0,PeltaNex.userCodes,0,PeltaNex.userCodes.length);
            System.arraycopy(temp8,0,PeltaNex.userDepartments,0,PeltaNex.userDepartments.length);

            // Puts the fields back on the default user after the cancelled entry; the listUser
            // model is not rebuilt on this path.
            setUser(defaultUserName);
        }
        else {
            // Both combo boxes get their rebuilt model so that the new user appears in each; the
            // main window's one holds the names only, not shared with listUser.
            setUserCBModel();
            listUser.setModel(userCBModel);
            setUser(defaultUserName);
            PeltaNex.listUserCB.setModel(PeltaNex.currentUserModel);
            // Selects the current user by name in the main window's combo, whose model was just
            // replaced.
            PeltaNex.listUserCB.setSelectedItem(PeltaNex.currentUserName);
        }
    }

    /**
     * Lets other classes set the export mode as if it were chosen in the panel.
     */
    public static void setExportMode(int index) {
        // The selection raises an action event that manageInput handles like a user choice,
        // storing the mode, applying the empty-folder rule for mode 1 and refreshing the fields.
        exportSelect.setSelectedIndex(index);
        // This reads PeltaNex.exportMode, not index, so the mode must already be set.
        setExportFields();
    }
    /**
     * Locks the user fields while the "Select ..." placeholder is chosen, so the placeholder
     * cannot be edited into a real user.
     */
    public static void setUserEditable() {
        String choice = (String)listUser.getSelectedItem();
        // listUser must have a selection here, since its item is used directly.
        boolean enabled = !choice.startsWith("Select ...");

        currentUserNameField.setEnabled(enabled);
        currentUserEmailField.setEnabled(enabled);
        currentUserFirstNameField.setEnabled(enabled);
        currentUserPrefixField.setEnabled(enabled);
        listPrefix.setEnabled(enabled);
        currentUserSuffixField.setEnabled(enabled);
        listSuffix.setEnabled(enabled);
        currentUserDepartmentField.setEnabled(enabled);

    }

	/*
	 * Gathers the option values, the user lists and the protocols into text,
	 * then saves that text to the config file.
	 */
	public static void writeConfig() {
		// The file text is built in memory first and written in one step at the end.
		if (traceMode > 1) System.out.println("writeConfig ... start");
		// The header line has no '=', so readConfig skips it, as it skips every line without one.
		String configText = "// Options: the first line of a select list corresponds to 0\n";
		// One key=value per line; readConfig splits each line at '=' and uses only the first two
		// parts, so a value must not contain '='.
		configText += "lastVersionUsed="+PeltaNex.lastVersionUsed+"\n";
		configText += "lastPathOpen="+PeltaNex.lastPathOpen+"\n";
		configText += "viewProtocols="+Integer.toString(PeltaNex.viewProtocols)+"\n";
		configText += "traceMode="+Integer.toString(PeltaNex.traceMode)+"\n";
		configText += "multiPeaks="+Integer.toString(PeltaNex.multiPeaks)+"\n";
		configText += "internetUpdate="+Integer.toString(PeltaNex.internetUpdate)+"\n";
		configText += "saveInternetData="+Integer.toString(PeltaNex.saveInternetData)+"\n";
		configText += "dicomSCP="+Integer.toString(PeltaNex.dicomSCP)+"\n";
		configText += "dicomAET="+PeltaNex.dicomAET+"\n";
		configText += "dicomPort="+Integer.toString(PeltaNex.dicomPort)+"\n";
		configText += "dicomSCUHost="+PeltaNex.dicomSCUHost+"\n";
		configText += "dicomSCUAET="+PeltaNex.dicomSCUAET+"\n";
		configText += "dicomSCUPort="+Integer.toString(PeltaNex.dicomSCUPort)+"\n";
		configText += "dicomSCUModality="+PeltaNex.dicomSCUModality+"\n";
		configText += "rootPacs="+PeltaNex.rootPacs+"\n";
		configText += "importPath="+PeltaNex.importPath+"\n";
		configText += "exportPath="+PeltaNex.exportPath+"\n";
		configText += "exportMode="+Integer.toString(PeltaNex.exportMode)+"\n";
		configText += "autoImport="+Integer.toString(PeltaNex.autoImport)+"\n";
		configText += "autoBrowsing="+Integer.toString(PeltaNex.autoBrowsing)+"\n";
		configText += "autoSelection="+Integer.toString(PeltaNex.autoSelection)+"\n";
		configText += "automaticXYRegistration="+Integer.toString(PeltaNex.automaticXYRegistration)+"\n";
		configText += "mergeSeriesIfContains="+PeltaNex.mergeSeriesIfContains+"\n";
		configText += "reportLanguage="+PeltaNex.reportLanguage+"\n";
		configText += "reportMode="+Integer.toString(PeltaNex.reportMode)+"\n";
		configText += "saveCsvFile="+Integer.toString(PeltaNex.saveCsvFile)+"\n";
		configText += "saveAnonymData="+Integer.toString(PeltaNex.saveAnonymData)+"\n";
		configText += "saveJsonFile="+Integer.toString(PeltaNex.saveJsonFile)+"\n";
		configText += "saveCurveFile="+Integer.toString(PeltaNex.saveCurveFile)+"\n";
		configText += "saveViewerFile="+Integer.toString(PeltaNex.saveViewerFile)+"\n";
		configText += "saveResultFile="+Integer.toString(PeltaNex.saveResultFile)+"\n";
		configText += "saveReportFile="+Integer.toString(PeltaNex.saveReportFile)+"\n";
		configText += "saveRTFFile="+Integer.toString(PeltaNex.saveRTFFile)+"\n";
		configText += "savePdfFile="+Integer.toString(PeltaNex.savePdfFile)+"\n";
		configText += "exportCurve="+Integer.toString(PeltaNex.exportCurve)+"\n";
		configText += "exportViewer="+Integer.toString(PeltaNex.exportViewer)+"\n";
		configText += "exportResult="+Integer.toString(PeltaNex.exportResult)+"\n";
		configText += "exportReport="+Integer.toString(PeltaNex.exportReport)+"\n";
		configText += "noiseMode="+Integer.toString(PeltaNex.noiseMode)+"\n";
		// The processing modes are written from Config's own copies, which readConfig loads and
		// manageInput keeps current.
		configText += "T2FittingMode="+Integer.toString(T2FittingMode)+"\n";
		configText += "licUnitMode="+Integer.toString(licUnitMode)+"\n";
		configText += "licT2Mode="+Integer.toString(licT2Mode)+"\n";
		configText += "licSIRMode="+Integer.toString(licSIRMode)+"\n";
		configText += "licT2Mode3T="+Integer.toString(licT2Mode3T)+"\n";
		configText += "licSIRMode3T="+Integer.toString(licSIRMode3T)+"\n";
		configText += "selectMode="+Integer.toString(selectMode)+"\n";
		configText += "selectMode3T="+Integer.toString(selectMode3T)+"\n";
		configText += "unlimitSelection="+Integer.toString(PeltaNex.unlimitSelection)+"\n";
		configText += "forceUncompress="+Integer.toString(PeltaNex.forceUncompress)+"\n";
		configText += "showParsingErrors="+Integer.toString(PeltaNex.showParsingErrors)+"\n";
		configText += "noExclusion="+Integer.toString(PeltaNex.noExclusion)+"\n";
		configText += "allowToAddRoi="+Integer.toString(PeltaNex.allowToAddRoi)+"\n";
		configText += "roiLiver="+Integer.toString(PeltaNex.roiLiver)+"\n";
		configText += "roiMuscle="+Integer.toString(PeltaNex.roiMuscle)+"\n";
		configText += "roiSpleen="+Integer.toString(PeltaNex.roiSpleen)+"\n";
		configText += "roiPancreas="+Integer.toString(PeltaNex.roiPancreas)+"\n";
		configText += "roiHeart="+Integer.toString(PeltaNex.roiHeart)+"\n";
		configText += "roiFat="+Integer.toString(PeltaNex.roiFat)+"\n";
		configText += "roiTube="+Integer.toString(PeltaNex.roiTube)+"\n";
		configText += "roiOther="+Integer.toString(PeltaNex.roiOther)+"\n";
		configText += "heartT2starLimit="+Double.toString(PeltaNex.heartT2starLimit)+"\n";
		configText += "heart3TT2starLimit="+Double.toString(PeltaNex.heart3TT2starLimit)+"\n";
		configText += "listingMode="+Integer.toString(PeltaNex.listingMode)+"\n";
		configText += "surfaceCoilMode="+Integer.toString(PeltaNex.surfaceCoilMode)+"\n";
		configText += "csvImportAllowed="+Integer.toString(PeltaNex.csvImportAllowed)+"\n";
		configText += "locationSelectionMode="+Integer.toString(PeltaNex.locationSelectionMode)+"\n";
		configText += "updateMode="+PeltaNex.updateMode+"\n";
		configText += "httpMode="+PeltaNex.httpMode+"\n";
		configText += "webSite="+PeltaNex.webSite+"\n";
		configText += "testWebSite="+PeltaNex.testWebSite+"\n";
		configText += "stopShowSample="+Integer.toString(PeltaNex.stopShowSample)+"\n";
		configText += "stopShowHelp="+Integer.toString(PeltaNex.stopShowHelp)+"\n";
		// This section header also has no '=' and is skipped on reading.
		configText += "\n// Users: "+"\n";
		// pre is empty before the first kept row and "/" after it, so each list is joined with
		// '/'. Example: kept names "A" and "B" give "A/B". A '/' inside a value would split it
		// into two rows when read back.
		String pre = "";
		String allEmails = ""; 	String allNames = ""; String allFirstNames = ""; String allPrefixes = "";
		String allSuffixes = ""; String allDepartments = ""; String allRadios = ""; String allCodes = "";
		for (int i = 0; i < PeltaNex.userNames.length; i++) {
			// & binds tighter than |, so an entry is kept if it is the "Select ..." placeholder,
			// or if it has both a non-empty name and a non-empty email (a missing one is empty).
			// The placeholder is kept even when its email is blank.
			if ( PeltaNex.userNames[i].trim().equals("Select ...")
					| !PeltaNex.userNames[i].trim().equals("") & (PeltaNex.userEmails.length>i && !PeltaNex.userEmails[i].trim().equals(""))) {
					allNames += pre+PeltaNex.userNames[i].trim();
					if (PeltaNex.userEmails.length>i) allEmails += pre+PeltaNex.userEmails[i].trim();
					else allEmails += pre;
					if (PeltaNex.userFirstnames.length>i) allFirstNames += pre+PeltaNex.userFirstnames[i].trim();
					else allFirstNames += pre;
					if (PeltaNex.userPrefixes.length>i) allPrefixes += pre+PeltaNex.userPrefixes[i].trim();
					else allPrefixes += pre;
					if (PeltaNex.userSuffixes.length>i) allSuffixes += pre+PeltaNex.userSuffixes[i].trim();
					else allSuffixes += pre;
					if (PeltaNex.userDepartments.length>i) allDepartments += pre+PeltaNex.userDepartments[i].trim();
					else allDepartments += pre;
					if (PeltaNex.userRadios.length>i) allRadios += pre+PeltaNex.userRadios[i].trim();
					else allRadios += pre;
					if (PeltaNex.userCodes.length>i) allCodes += pre+PeltaNex.userCodes[i].trim();
					else allCodes += pre;
					pre = "/";
				
			}
		}
		// The in-memory arrays are replaced by the filtered lists, so saving also removes dropped
		// users from the running session. The -1 limit keeps empty trailing entries, so every
		// array gets one entry per kept row; with no kept row each becomes one blank entry.
		PeltaNex.userEmails = allEmails.split("/", -1);
		PeltaNex.userNames = allNames.split("/", -1);
		PeltaNex.userFirstnames = allFirstNames.split("/", -1);
		PeltaNex.userPrefixes = allPrefixes.split("/", -1);
		PeltaNex.userSuffixes = allSuffixes.split("/", -1);
		PeltaNex.userDepartments = allDepartments.split("/", -1);
		PeltaNex.userRadios = allRadios.split("/", -1);
		PeltaNex.userCodes =  allCodes.split("/", -1);
		configText += "userEmails=" +allEmails+ "\n";
		configText += "userNames=" +allNames+"\n";
		configText += "userFirstnames=" +allFirstNames+"\n";
		configText += "userPrefixes=" +allPrefixes+"\n";
		configText += "userSuffixes=" +allSuffixes+"\n";
		configText += "userDepartments=" +allDepartments+"\n";
		configText += "userRadios=" +allRadios+"\n";
		configText += "userCodes=" +allCodes+"\n";
		// The current user is saved by name, rank and e-mail, and readConfig restores all three.
		configText += "defaultUserName="+defaultUserName+"\n";
		configText += "currentUserRank="+PeltaNex.currentUserRank+"\n";
		configText += "currentUserName="+PeltaNex.currentUserName+"\n";
		configText += "currentUserEmail="+PeltaNex.currentUserEmail+"\n";
		configText += "institution="+PeltaNex.institution+"\n";
		configText += "address="+PeltaNex.address+"\n";
		configText += "zipCode="+PeltaNex.zipCode+"\n";
		configText += "town="+PeltaNex.town+"\n";
		configText += "countryCode="+PeltaNex.countryCode+"\n";
		// Rows 0 to 8 are the fixed tags from setAnonymize; only rows added later are saved, each
		// followed by '/'.
		if (PeltaNex.anonymize.length>9) {
			configText += "anonymizeExtraTags=" ;
			if (traceMode>1) {
				System.out.println("anonymize.length="+PeltaNex.anonymize.length);
			}
			// Example: two extra tags give the value "tag1/tag2/"; the trailing '/' produces no
			// extra entry when readConfig splits without a limit.
			for (int k = 9; k < PeltaNex.anonymize.length; k++) {
				if (traceMode>1) System.out.println("k="+k+", anonymize[k][0]="+PeltaNex.anonymize[k][0]);
				configText += PeltaNex.anonymize[k][0]+"/";	
			}
			configText += "\n";
		}
		// Protocols are joined with '/', the separator readConfig splits on.
		String allProtocols =  "";
		if (PeltaNex.protocols.length>0) {
			allProtocols =  String.join(";", PeltaNex.protocols[0]);
			for (int i = 1; i < PeltaNex.protocols.length; i++) {
				allProtocols +=  "/" +  String.join(";", PeltaNex.protocols[i]); 
			}
		} else {
			// With no protocols "Automatic;" is saved, which readConfig renames to "Iron & fat" on
			// the next start.
			allProtocols =  "Automatic;";
		}
		configText += "protocols=" + allProtocols + "\n";
		if (traceMode>1) System.out.println(configText);
		
		try {
			// FileWriter truncates the file, so each call rewrites it completely; any failure is
			// shown in an ImageJ message box.
			FileWriter fstream = new FileWriter(PeltaNex.CONFIG_FILE_PATH);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(configText);
			out.close();
			// When isLocalLastVersion is set, the new file is also copied, replacing an earlier
			// copy, to my_config under PeltaNex_last_version in DEFAULT_PATH; the folders are
			// created first if needed.
			if (PeltaNex.isLocalLastVersion) {
				String lastConfigPath = PeltaNex.DEFAULT_PATH+PeltaNex.FILE_SEPARATOR+"PeltaNex_last_version"+PeltaNex.FILE_SEPARATOR+"my_config";
				if (!(new File(lastConfigPath).exists())) new File(lastConfigPath).mkdirs();
				String lastConfigFilePath = lastConfigPath+PeltaNex.FILE_SEPARATOR+"Config.txt";
				Files.copy(new File(PeltaNex.CONFIG_FILE_PATH).toPath(), new File(lastConfigFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (traceMode>1) System.out.println("Config.txt also copied in PeltaNex_last_version");
			}
		}
		catch (Exception e) { //Catch exception if any
			IJ.showMessage("Message","Error when writing config file: "+e.getMessage());
		}
		if (traceMode>1) System.out.println("writeConfig ... end");
	}

    /**
	 * Asks for the user's account data until the required fields are filled in
	 * or the dialog is cancelled.
	 * 
	 * @param i index of the user ; 0 is the main user, who also gives the institution data
	 * @return false when the dialog was cancelled or failed, true once the user is saved
	 */

	public static boolean enterRadiologist(int i) {
		String alertLabel = "" ;
		JLabel alertText =  new JLabel("") ;
		try {
			// A row index past the end of the e-mail array gets one blank row appended to every
			// array, so slot i exists for the dialog.
			if (PeltaNex.userEmails.length <= i ) {
				addEmptyUser () ;
			}
			int dialogBoxAnswer ;
			// Acceptance is decided only at the top of each pass, by length: e-mail of at least 10
			// characters and name of at least 2, plus country code, institution and town of at
			// least 2 when i is 0 (the country prompt at index 0 has no code). The checks after
			// the dialog only build the message shown on the next pass. A user who already meets
			// the rule is saved without any dialog.
			do {
				// required fields filled in : save and select the user
				if (!((PeltaNex.userEmails[i].length() < 10 ) | (PeltaNex.userNames[i].length() < 2 ) 
						| (( (i == 0) && ((PeltaNex.countryCode.length() < 2 ) |  (PeltaNex.institution.length() < 2 ) | (PeltaNex.town.length() < 2 )  ) )))) {
					// The user is saved before the models are rebuilt, so the combos are built
					// from the arrays as writeConfig left them.
					writeConfig() ;
					setUserCBModel() ;
					PeltaNex.listUserCB.setModel(PeltaNex.currentUserModel);
					// The main user is selected by index through PeltaNex and shown, with the
					// institution, in the panel. Other users are selected by currentUserName in the
					// list.
					if (i == 0) {
						// The main user is row 0, and its institution data is copied into the
						// panel's own fields as well.
						setUser(0) ;
						institutionField.setText(PeltaNex.institution) ;
						addressField.setText(PeltaNex.address) ;
						townField.setText(PeltaNex.town) ;
						zipCodeField.setText(PeltaNex.zipCode) ;
						countrySelect.setSelectedItem(PeltaNex.country) ;
						PeltaNex.setSelectedUser(0, true) ;
						return true ;
					}
					// Other users are selected by name in the main window's combo.
					PeltaNex.listUserCB.setSelectedItem(PeltaNex.currentUserName);
					return true ;
				}
				JPanel enterRadiologistPanel = new JPanel();

				// Rows counted from the panels added below: nine common rows, plus five
				// institution rows for the main user.
				int gridRows = 9 ;
				if (i == 0 ) {
					gridRows = 14 ;
				}
				
				JPanel fieldsPanel = new JPanel(new GridLayout(gridRows,2,6, 1)) ;
				
				JPanel alertPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				// The message built on the previous pass is shown in red; on the first pass a
				// prompt depends on whether the main user is being entered.
				if (!alertLabel.equalsIgnoreCase("")) {
					alertText = new JLabel(alertLabel) ;
					alertText.setForeground(Color.red) ;
					
				} else if (i == 0) {										
					alertText = new JLabel("Please, enter the main user.") ;
				} else {
					alertText = new JLabel("Please, enter a new user.") ;
				}
				alertPanel.add(alertText) ;
				fieldsPanel.add(alertPanel) ;

				// Two small italic HTML notes about the e-mail address follow the alert row.
				JPanel panelComment1 = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelComment1 = new JLabel("<html><i><font size='2'>Use preferably a valid " + "institution e-mail address which will be needed <br>" +
						"in the future to get a code for updating and acces to your " + "on-line data.</i></font></html>") ;
				panelComment1.add(labelComment1) ;
				fieldsPanel.add(panelComment1) ;
				JPanel panelComment2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelComment2 = new JLabel("<html><i><font size='2'>Your email will be used only for security message.</i></font></html>") ;
				panelComment2.add(labelComment2) ;
				fieldsPanel.add(panelComment2) ;

				JPanel panelUserEmail = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelUserEmail = new JLabel("User e-mail: ", SwingConstants.TRAILING) ;
				labelUserEmail.setPreferredSize(new Dimension(110,15)) ;
				labelUserEmail.setMaximumSize(new Dimension(110,15)) ;
				// Each pass builds new fields from the PeltaNex arrays, so values typed on the
				// previous pass reappear.
				JTextField emailUserField = new JTextField(PeltaNex.userEmails[i], 20) ;
				panelUserEmail.add(labelUserEmail) ;
				labelUserEmail.setForeground(Color.red) ;
				labelUserEmail.setLabelFor(emailUserField) ;
				panelUserEmail.add(emailUserField) ;
				fieldsPanel.add(panelUserEmail) ;
				
				
				if (i == -1) {
					JPanel panelUserCode = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelUserCode = new JLabel("User license code: ", SwingConstants.TRAILING) ;
					labelUserCode.setPreferredSize(new Dimension(110,15)) ;
					labelUserCode.setMaximumSize(new Dimension(110,15)) ;
					labelUserCode.setForeground(Color.red) ;
					JTextField userCodeField = new JTextField(PeltaNex.userCodes[i], 20) ;
					panelUserCode.add(labelUserCode) ;
					labelUserCode.setLabelFor(userCodeField) ;
					panelUserCode.add(userCodeField) ;
					fieldsPanel.add(panelUserCode) ;				
				} 
									
				JPanel panelPrefix = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelPrefix = new JLabel("Prefix: ", SwingConstants.TRAILING) ;
				labelPrefix.setPreferredSize(new Dimension(110,15)) ;
				labelPrefix.setMaximumSize(new Dimension(110,15)) ;
				panelPrefix.add(labelPrefix) ;
				// The prefix and suffix combos preselect the stored item; an item not in the list
				// leaves the first one selected.
				JComboBox prefixField = new JComboBox(PeltaNex.itemsPrefix)  ;
				prefixField.setSelectedItem(PeltaNex.userPrefixes[i]) ;
				labelPrefix.setLabelFor(prefixField) ;
				panelPrefix.add(prefixField) ;
				JLabel labelSpacing = new JLabel("            ", SwingConstants.TRAILING)  ;
				panelPrefix.add(labelSpacing) ;
				fieldsPanel.add(panelPrefix) ;

				JPanel panelName = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelName = new JLabel("Name: ", SwingConstants.TRAILING) ;
				labelName.setPreferredSize(new Dimension(110,15)) ;
				labelName.setMaximumSize(new Dimension(110,15)) ;
				panelName.add(labelName) ;
				labelName.setForeground(Color.red) ;
				JTextField nameField = new JTextField(PeltaNex.userNames[i], 15) ;
				labelName.setLabelFor(nameField) ;
				panelName.add(nameField) ;
				fieldsPanel.add(panelName) ;

				JPanel panelFName = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelFName = new JLabel("Firstname: ", SwingConstants.TRAILING) ;
				labelFName.setPreferredSize(new Dimension(110,15)) ;
				labelFName.setMaximumSize(new Dimension(110,15)) ;
				panelFName.add(labelFName) ;
				JTextField firstnameField = new JTextField(PeltaNex.userFirstnames[i], 15) ;
				labelFName.setLabelFor(firstnameField) ;
				panelFName.add(firstnameField) ;
				fieldsPanel.add(panelFName) ;

				JPanel panelDegree = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelDegree = new JLabel("Suffix or degree: ", SwingConstants.TRAILING) ;
				labelDegree.setPreferredSize(new Dimension(110,15)) ;
				labelDegree.setMaximumSize(new Dimension(110,15)) ;
				panelDegree.add(labelDegree) ;
				JComboBox degreeField = new JComboBox(PeltaNex.itemsSuffix) ;
				degreeField.setSelectedItem(PeltaNex.userSuffixes[i]) ;
				labelDegree.setLabelFor(degreeField) ;
				panelDegree.add(degreeField) ;
				fieldsPanel.add(panelDegree) ;

				JPanel panelDepartment = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
				JLabel labelDepartment = new JLabel("Department: ", SwingConstants.TRAILING) ;
				labelDepartment.setPreferredSize(new Dimension(110,15)) ;
				labelDepartment.setMaximumSize(new Dimension(110,15)) ;
				panelDepartment.add(labelDepartment) ;
				JTextField departmentField = new JTextField(PeltaNex.userDepartments[i], 15) ;
				labelDepartment.setLabelFor(departmentField) ;
				panelDepartment.add(departmentField) ;
				fieldsPanel.add(panelDepartment) ;	
				
				
				
				// Created for every user because the checks after the dialog read countryField in
				// all cases; for users other than the main one these fields are never shown.
				JTextField institutionField = new JTextField(PeltaNex.institution, 20) ;
				JTextField addressField = new JTextField(PeltaNex.address, 20) ;
				JTextField townField = new JTextField(PeltaNex.town, 20) ;
				JTextField zipCodeField = new JTextField(PeltaNex.zipCode, 20) ;
				JComboBox countryField  = new JComboBox(PeltaNex.countries)  ;
				
				if (i == 0) {
					JPanel panelInstitution = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelInstitution = new JLabel("Institution: ", SwingConstants.TRAILING) ;
					labelInstitution.setPreferredSize(new Dimension(110,15)) ;
					labelInstitution.setMaximumSize(new Dimension(110,15)) ;
					labelInstitution.setForeground(Color.red) ;
					panelInstitution.add(labelInstitution) ;
					// The dialog has its own fields (a component has one parent, so the panel's
					// would leave the Configuration tab), rebuilt from PeltaNex's values on each pass.
					labelInstitution.setLabelFor(institutionField) ;
					panelInstitution.add(institutionField ) ;
					fieldsPanel.add(panelInstitution) ;
                      
					JPanel panelAddress = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelAddress = new JLabel("Address: ", SwingConstants.TRAILING) ;
					labelAddress.setPreferredSize(new Dimension(110,15)) ;
					labelAddress.setMaximumSize(new Dimension(110,15)) ;
					panelAddress.add(labelAddress) ;
					labelAddress.setLabelFor(addressField) ;
					panelAddress.add(addressField ) ;
					fieldsPanel.add(panelAddress) ;

					JPanel panelTown = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelTown = new JLabel("Town: ", SwingConstants.TRAILING) ;
					labelTown.setPreferredSize(new Dimension(110,15)) ;
					labelTown.setMaximumSize(new Dimension(110,15)) ;
					labelTown.setForeground(Color.red) ;
					panelTown.add(labelTown) ;
					labelTown.setLabelFor(townField) ;
					panelTown.add(townField ) ;
					fieldsPanel.add(panelTown) ;

					JPanel panelZipCode = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelZipCode = new JLabel("Zip code: ", SwingConstants.TRAILING) ;
					labelZipCode.setPreferredSize(new Dimension(110,15)) ;
					labelZipCode.setMaximumSize(new Dimension(110,15)) ;
					panelZipCode.add(labelZipCode) ;
					labelZipCode.setLabelFor(zipCodeField) ;
					panelZipCode.add(zipCodeField ) ;
					fieldsPanel.add(panelZipCode) ;
					
					JPanel panelCountry = new JPanel(new FlowLayout(FlowLayout.LEFT,5, 1)) ;
					JLabel labelCountry = new JLabel("Country: ", SwingConstants.TRAILING) ;
					labelCountry.setPreferredSize(new Dimension(110,15)) ;
					labelCountry.setMaximumSize(new Dimension(110,15)) ;
					labelCountry.setForeground(Color.red) ;
					panelCountry.add(labelCountry) ;
					countryField.setPreferredSize(new Dimension(220,20)) ;
					countryField.setMaximumSize(new Dimension(220,20)) ;
					countryField.setSelectedItem(PeltaNex.country) ;
					labelCountry.setLabelFor(countryField ) ;
					panelCountry.add(countryField ) ;
					fieldsPanel.add(panelCountry) ;
				} 
				enterRadiologistPanel.add(fieldsPanel) ;
				String windowTitle = "" ;
				if (i == 0 ) {
					windowTitle = "License owner and user account in the web site" ;
				} else {
					windowTitle = "User account in the web site" ;
				}
				
				// Blocks until the user answers. Only CANCEL_OPTION ends the loop; OK and a closed
				// window, which returns CLOSED_OPTION, both lead to the next pass.
				dialogBoxAnswer = JOptionPane.showConfirmDialog(null,
						enterRadiologistPanel, windowTitle, JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, PeltaNex.getPeltaNexIcon()) ;
				// Values are stored even when they fail the checks below, so the next pass starts
				// from what was typed.
				if (dialogBoxAnswer == JOptionPane.OK_OPTION) {
					PeltaNex.userEmails[i] = emailUserField.getText().trim() ;
					PeltaNex.userNames[i] = nameField.getText().trim() ;
					PeltaNex.userFirstnames[i] = firstnameField.getText().trim() ;
					PeltaNex.userPrefixes[i] = (String)prefixField.getSelectedItem() ;
					PeltaNex.userSuffixes[i] = (String)degreeField.getSelectedItem() ;
					PeltaNex.userDepartments[i] = departmentField.getText().trim() ;
					// Only the main user edits the institution data; the country name is mapped
					// back to its code by a case-insensitive scan in which the last match wins.
					if (i == 0) {
						PeltaNex.institution = institutionField.getText().trim() ;
						PeltaNex.address= addressField.getText().trim() ;
						PeltaNex.town = townField.getText().trim()  ;
						PeltaNex.zipCode = zipCodeField.getText().trim()  ;
						PeltaNex.country = (String)countryField.getSelectedItem() ;
						int l=0 ;
						for (int k=0; k<PeltaNex.countries.length; k++) {
							if (PeltaNex.countries[k].equalsIgnoreCase(PeltaNex.country)) {
								l = k ;
							}
						} 
						PeltaNex.countryCode = PeltaNex.countriesCode[l] ;
					}
				}
				alertLabel = "" ;
				if (PeltaNex.userEmails[i].length()<10) {
					alertLabel = "Wrong e-mail. ";
				} else  if (PeltaNex.userEmails[i].indexOf("@") <0) {
					alertLabel = "Wrong e-mail. ";
				} else  if (PeltaNex.userEmails[i].lastIndexOf(".") < (PeltaNex.userEmails[i].length()-5)) {
					alertLabel = "Wrong e-mail. ";
				}
				// The name, first name, institution and town checks each append their own message,
				// so several problems are reported together.
				if (PeltaNex.userNames[i].length()<2) {
					alertLabel = alertLabel + "A user name is needed. ";
				}
				if (PeltaNex.userFirstnames[i].length()<2) {
					alertLabel = alertLabel + "Firstname is missing. ";
				}
				if (PeltaNex.userDepartments[i].length()<-1) {
					alertLabel = alertLabel + "Department field is empty. ";
				}
				// These checks read the shared institution and town values and run for every user,
				// not only the main one.
				if (PeltaNex.institution.length() < 2) {
					alertLabel = alertLabel + "Precise your institution. ";
				}
				if (PeltaNex.town.length() < 2) {
					alertLabel = alertLabel + "Town is missing. ";
				}
				
				// Index 0 of the country list is the prompt entry, so it counts as no country
				// chosen.
				if ((PeltaNex.country.length() < 2) | (countryField.getSelectedIndex() == 0)) {
					alertLabel = alertLabel + "Enter the country. ";
				}
			} while (dialogBoxAnswer != JOptionPane.CANCEL_OPTION) ;
			return false ;  
		} catch (Exception e) {
			if (traceMode >1) {
				System.out.println(e.getMessage()) ;
			}
		}
		// Reached only after an exception, which is returned as false, the same as a cancel.
		return false;
	}

	/**
	 * Read the config file and initialize related global variables
	 */
	public static void readConfig() {

		if (traceMode > 1) {
			System.out.println("readConfig ... start" );
		}
		// Starts from the fixed anonymize tags and "EN", reads the config file into a 100-slot
		// line array, then parses key=value lines in a second pass; unknown keys are ignored.
		// After the keys it trims and pads the user arrays, rebuilds the protocol list, maps the
		// country code to a name and refreshes the user models.
		int i;
		
		// Runs first so that anonymizeExtraTags entries are appended to the nine fixed rows rather
		// than to an older list.
		setAnonymize();

		// Default report language
		PeltaNex.reportLanguage = "EN";
		
		String[] protocolList = new String[0];
		// Room for 100 lines; a longer file stops the read there, the catch keeps the lines
		// already read, and parsing goes on with them.
		String[] configLines = new String[100];
		
		// Only when a config file exists
		if (new File(PeltaNex.CONFIG_FILE_PATH).exists()) {
			if (traceMode > 1) {
				System.out.println("---------------------   CONFIG INFOS  --------------------------");
			}
			
			// Read Config file
			int nbLinesConfig = 0;
			try {
				BufferedReader br = new BufferedReader(new FileReader(PeltaNex.CONFIG_FILE_PATH));
				// Reads while the reader reports data ready.
				while (br.ready() == true) {
					// The appended space keeps an empty value from vanishing: "town=" becomes
					// "town= ", which split("=") turns into two parts, so fields[1] exists and
					// trims to an empty string.
					configLines[nbLinesConfig] = br.readLine() + " ";
					nbLinesConfig = nbLinesConfig + 1;
				}
				br.close();
			} catch (Exception ex) {
				if (traceMode > 1) {
					System.out.println(ex.getMessage());
				}
			} catch (Error e) {
				System.out.println("Error when reading config file ");
			}
			
			// Parsing Config file
			try {
				String tempReportLanguage = "";
				String[] fields;
				for (i = 0; i < nbLinesConfig; i++) {
					if (configLines[i].contains("=")) {
						// Keys are compared trimmed and ignoring case; when a key appears twice,
						// the later line wins.
						fields = configLines[i].split("=");									
						if (fields[0].trim().equalsIgnoreCase("userEmails")) {
							// The -1 limit keeps empty entries, so users with a blank field keep
							// their positions: "A//C " gives three entries, the middle one empty.
							// These lists are trimmed later, in the formatting pass.
							PeltaNex.userEmails = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userNames")) {
							PeltaNex.userNames = fields[1].split("/", -1);						
						} else if (fields[0].trim().equalsIgnoreCase("userFirstnames")) {
							PeltaNex.userFirstnames = fields[1].trim().split("/", -1);						
						} else if (fields[0].trim().equalsIgnoreCase("userPrefixes")) {
							PeltaNex.userPrefixes = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userSuffixes")) {
							PeltaNex.userSuffixes = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userRadios")) {
							PeltaNex.userRadios = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userCodes")) {
							PeltaNex.userCodes = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("userDepartments")) {
							PeltaNex.userDepartments = fields[1].split("/", -1);
						} else if (fields[0].trim().equalsIgnoreCase("currentUserRank")) {
							// A malformed number throws and ends parsing at this line: later keys
							// keep their earlier values and the formatting below is skipped.
							PeltaNex.currentUserRank = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("currentUserName")) {
							PeltaNex.currentUserName = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("currentUserEmail")) {
							PeltaNex.currentUserEmail = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("currentUserDepartment")) {
							PeltaNex.currentUserDepartment = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("defaultUserName")) {
							defaultUserName = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("institution")) {
							PeltaNex.institution = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("address")) {
							PeltaNex.address = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("zipCode")) {
							PeltaNex.zipCode = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("town")) {
							PeltaNex.town = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("countryCode")) {
							PeltaNex.countryCode = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("protocols")) {
							// Split without a limit, so empty trailing entries are dropped.
							protocolList = fields[1].trim().split("/");
						} else if (fields[0].trim().equalsIgnoreCase("lastVersionUsed")) {
							PeltaNex.lastVersionUsed = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("viewProtocols")) {
							PeltaNex.viewProtocols = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("autoImport")) {
							PeltaNex.autoImport = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("autoBrowsing")) {
							PeltaNex.autoBrowsing = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("autoSelection")) {
							PeltaNex.autoSelection = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("automaticXYRegistration")) {
							PeltaNex.automaticXYRegistration = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("mergeSeriesIfContains")) {
							PeltaNex.mergeSeriesIfContains = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("internetUpdate")) {
							PeltaNex.internetUpdate = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveInternetData")) {
							PeltaNex.saveInternetData = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveAnonymData")) {
							PeltaNex.saveAnonymData = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveCsvFile")) {
							PeltaNex.saveCsvFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveJsonFile")) {
							PeltaNex.saveJsonFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveReportFile")) {
							PeltaNex.saveReportFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveRTFFile")) {
							PeltaNex.saveRTFFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("savePdfFile")) {
							PeltaNex.savePdfFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportCurve")) {
							PeltaNex.exportCurve = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportScreenSave")) {
							// Both exportScreenSave and exportViewer set exportViewer; the later
							// line in the file wins.
							PeltaNex.exportViewer = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportViewer")) {
							PeltaNex.exportViewer = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportResult")) {
							PeltaNex.exportResult = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("exportReport")) {
							PeltaNex.exportReport = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("csvImportAllowed")) {
							PeltaNex.csvImportAllowed = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("traceMode")) {
							// Only PeltaNex.traceMode is set; Config's copy and those of the other
							// classes change only through setTraceMode.
							PeltaNex.traceMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("multiPeaks")) {
							PeltaNex.multiPeaks = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveCurveFile")) {
							PeltaNex.saveCurveFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveViewerFile")) {
							PeltaNex.saveViewerFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("saveResultFile")) {
							PeltaNex.saveResultFile = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("locationSelectionMode")) {
							PeltaNex.locationSelectionMode = Integer.parseInt(fields[1].trim());							
						} else if (fields[0].trim().equalsIgnoreCase("T2FittingMode")) {
							// The processing modes go into Config's own fields, which the
							// constructor uses to preselect the combos.
							T2FittingMode = Integer.parseInt(fields[1].trim());							
						} else if (fields[0].trim().equalsIgnoreCase("licUnitMode")) {
							licUnitMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("licT2Mode")) {
							licT2Mode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("licSIRMode")) {
							licSIRMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("licT2Mode3T")) {
							licT2Mode3T = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("licSIRMode3T")) {
							licSIRMode3T = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("selectMode")) {
							selectMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("selectMode3T")) {
							selectMode3T = Integer.parseInt(fields[1].trim());							
						} else if (fields[0].trim().equalsIgnoreCase("unlimitSelection")) {
							PeltaNex.unlimitSelection = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("noExclusion")) {
							PeltaNex.noExclusion = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("forceUncompress")) {
							PeltaNex.forceUncompress = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("showParsingErrors")) {
							PeltaNex.showParsingErrors = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("allowToAddRoi")) {
							PeltaNex.allowToAddRoi = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiLiver")) {
							PeltaNex.roiLiver = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiMuscle")) {
							PeltaNex.roiMuscle = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiSpleen")) {
							PeltaNex.roiSpleen = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiPancreas")) {
							PeltaNex.roiPancreas = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiHeart")) {
							PeltaNex.roiHeart = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiFat")) {
							PeltaNex.roiFat = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiTube")) {
							PeltaNex.roiTube = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("roiOther")) {
							PeltaNex.roiOther = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("heartT2starLimit")) {
							PeltaNex.heartT2starLimit = Double.parseDouble(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("heart3TT2starLimit")) {
							PeltaNex.heart3TT2starLimit = Double.parseDouble(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("noiseMode")) {
							PeltaNex.noiseMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("listingMode")) {
							PeltaNex.listingMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("surfaceCoilMode")) {
							PeltaNex.surfaceCoilMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("reportMode")) {
							PeltaNex.reportMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCP")) {
							PeltaNex.dicomSCP = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("dicomAET")) {
							PeltaNex.dicomAET = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("dicomPort")) {
							PeltaNex.dicomPort = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCUHost")) {
							PeltaNex.dicomSCUHost = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCUAET")) {
							PeltaNex.dicomSCUAET = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCUPort")) {
							PeltaNex.dicomSCUPort = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("dicomSCUModality")) {
							PeltaNex.dicomSCUModality = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("exportMode")) {
							PeltaNex.exportMode = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("rootPacs")) {
							PeltaNex.rootPacs = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("importPath")) {
							PeltaNex.importPath = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("exportPath")) {
							PeltaNex.exportPath = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("lastPathOpen")) {
							PeltaNex.lastPathOpen = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("reportLanguage")) {
							PeltaNex.reportLanguage = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("updateMode")) {
							PeltaNex.updateMode = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("httpMode")) {
							PeltaNex.httpMode = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("testWebSite")) {
							PeltaNex.testWebSite = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("webSite")) {
							PeltaNex.webSite = fields[1].trim();
						}  else if (fields[0].trim().equalsIgnoreCase("ironByMRSite")) {
							// Both ironByMRSite and webSite set webSite; the later line wins.
							PeltaNex.webSite = fields[1].trim();
						} else if (fields[0].trim().equalsIgnoreCase("stopShowSample")) {
							PeltaNex.stopShowSample = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("stopShowHelp")) {
							PeltaNex.stopShowHelp = Integer.parseInt(fields[1].trim());
						} else if (fields[0].trim().equalsIgnoreCase("anonymizeExtraTags")) {
							// Split without a limit, so the trailing '/' that writeConfig adds
							// gives no empty entry.
							String anoTemp[]= fields[1].trim().split("/");
							for (int t = 0 ; t < anoTemp.length ; t++) {
								// Only entries of nine characters, the length of the fixed tags
								// such as "0010,0010", are added, and addToAnonymize skips
								// duplicates.
								if (anoTemp[t].length() == 9) {
									addToAnonymize(anoTemp[t]); 
								}
							}
						}
					}
				}
				// Refreshes the viewer's options only when viewer panels already exist.
				if (ViewerControl.aJPanels != null && ViewerControl.aJPanels.length > 0 ) {
					ViewerControl.initOptions();
				}
				
				// Format lists
				if (PeltaNex.userEmails.length != 0) {
					// Trims every e-mail; an empty list becomes one blank entry.
					for (i = 0; i < PeltaNex.userEmails.length; i++) {
						PeltaNex.userEmails[i] = PeltaNex.userEmails[i].trim();
					}
				} else {
					PeltaNex.userEmails = new String[] { "" };					
				}
				if (PeltaNex.userNames.length != 0) {
					for (i = 0; i < PeltaNex.userNames.length; i++) {
						PeltaNex.userNames[i] = PeltaNex.userNames[i].trim();
					}
					// With a single user, that user becomes the current one at rank 0, whatever
					// the file said.
					if (PeltaNex.userNames.length == 1) {
						PeltaNex.currentUserName = PeltaNex.userNames[0];				
						PeltaNex.currentUserRank = 0;
						PeltaNex.currentUserEmail = PeltaNex.userEmails[0];
					}
				} else {
					PeltaNex.userNames = new String[] { "" };					
				}
				// Pad the per-user lists up to the number of user names
				int nbFirstnames = PeltaNex.userFirstnames.length;
				if (nbFirstnames < PeltaNex.userNames.length) {
					// Arrays.copyOf pads with null and the fill turns the new slots into "".
					// Example: three names and one first name give {first, "", ""}.
					PeltaNex.userFirstnames = Arrays.copyOf(PeltaNex.userFirstnames, PeltaNex.userNames.length);
					Arrays.fill(PeltaNex.userFirstnames, nbFirstnames, PeltaNex.userNames.length, "");
				}
				int nbEmails = PeltaNex.userEmails.length;
				if (nbEmails < PeltaNex.userNames.length) {
					PeltaNex.userEmails = Arrays.copyOf(PeltaNex.userEmails, PeltaNex.userNames.length);
					Arrays.fill(PeltaNex.userEmails, nbEmails, PeltaNex.userNames.length, "");
				}
				if (PeltaNex.userPrefixes.length != 0) {
					if (PeltaNex.userPrefixes.length < PeltaNex.userNames.length) {
						// copyOf pads with null; the null pass below turns those slots into ""
						// before the trim, which would otherwise throw on null.
						PeltaNex.userPrefixes = Arrays.copyOf(PeltaNex.userPrefixes, PeltaNex.userNames.length);
					}
					for (i = PeltaNex.userPrefixes.length; i < PeltaNex.userNames.length; i++) {
						PeltaNex.userPrefixes[i] = "";
					}
					for (i = 0; i < PeltaNex.userPrefixes.length; i++) {
						if (PeltaNex.userPrefixes[i] == null) {
							PeltaNex.userPrefixes[i] = "";
						}
					}
				} else {
					PeltaNex.userPrefixes = new String[] { "" };					
				}
				// Trims every prefix, since the file's last entry carries the appended space.
				for (i = 0; i < PeltaNex.userPrefixes.length; i++) {
					PeltaNex.userPrefixes[i] = PeltaNex.userPrefixes[i].trim(); 
				}
				if (PeltaNex.userSuffixes.length != 0) {
					if (PeltaNex.userSuffixes.length < PeltaNex.userNames.length) {
						PeltaNex.userSuffixes = Arrays.copyOf(PeltaNex.userSuffixes, PeltaNex.userNames.length);
					}
					for (i = 0; i < PeltaNex.userSuffixes.length; i++) {
						if (PeltaNex.userSuffixes[i] == null) {
							PeltaNex.userSuffixes[i] = "";
						}
					}
				} else {
					PeltaNex.userSuffixes = new String[] { "" };					
				}
				for (i = 0; i < PeltaNex.userSuffixes.length; i++) {
					PeltaNex.userSuffixes[i] = PeltaNex.userSuffixes[i].trim(); 
				}
				if (PeltaNex.userRadios.length != 0) {
					if (PeltaNex.userRadios.length < PeltaNex.userNames.length) {
						PeltaNex.userRadios = Arrays.copyOf(PeltaNex.userRadios, PeltaNex.userNames.length);
					}
					for (i = 0; i < PeltaNex.userRadios.length; i++) {
						if (PeltaNex.userRadios[i] == null) {
							PeltaNex.userRadios[i] = "";
						}
					}
				} else {
					PeltaNex.userRadios = new String[] { "" };					
				}
				for (i = 0; i < PeltaNex.userRadios.length; i++) {
					PeltaNex.userRadios[i] = PeltaNex.userRadios[i].trim(); 
				}
				if (PeltaNex.userCodes.length != 0) {
					if (PeltaNex.userCodes.length < PeltaNex.userNames.length) {
						PeltaNex.userCodes = Arrays.copyOf(PeltaNex.userCodes, PeltaNex.userNames.length);
					}
					for (i = 0; i < PeltaNex.userCodes.length; i++) {
						if (PeltaNex.userCodes[i] == null) {
							PeltaNex.userCodes[i] = "";
						}
					}
				} else {
					PeltaNex.userCodes = new String[] { "" };					
				}
				for (i = 0; i < PeltaNex.userCodes.length; i++) {
					PeltaNex.userCodes[i] = PeltaNex.userCodes[i].trim(); 
				}			
				if (PeltaNex.userDepartments.length != 0) {
					if (PeltaNex.userDepartments.length < PeltaNex.userNames.length) {
						PeltaNex.userDepartments = Arrays.copyOf(PeltaNex.userDepartments, PeltaNex.userNames.length);
					}
					for (i = 0; i < PeltaNex.userDepartments.length; i++) {
						if (PeltaNex.userDepartments[i] == null) {
							PeltaNex.userDepartments[i] = "";
						}
					}
				} else {
					PeltaNex.userDepartments = new String[] { "" };					
				}
				for (i = 0; i < PeltaNex.userDepartments.length; i++) {
					PeltaNex.userDepartments[i] = PeltaNex.userDepartments[i].trim(); 
				}				
				if (protocolList.length != 0) {
					// A new array of the same size; each entry is copied after the "Automatic"
					// rename.
					PeltaNex.protocols = new String[protocolList.length];
					for (i = 0; i < protocolList.length; i++) {
						// Any protocol starting with "Automatic" is renamed "Iron & fat", and with
						// no protocols in the file the list is just "Iron & fat".
						if (protocolList[i].startsWith("Automatic")) {
							protocolList[i] = "Iron & fat";
						}
						PeltaNex.protocols[i] = protocolList[i];
					}
				} else {
					PeltaNex.protocols = new String[] { "Iron & fat" };					
				}
				// A new model replaces the old one only when a model already existed; combos that
				// hold the previous model keep it.
				if (PeltaNex.protocolCBModel != null) {
					PeltaNex.protocolCBModel = new DefaultComboBoxModel<>(PeltaNex.protocols);
				}
				// The first protocol in the list becomes the current one.
				PeltaNex.currentProtocol = PeltaNex.protocols[0];
				// Maps the saved code back to a country name; the last case-insensitive match
				// wins, and an unknown code gives the name at index 0.
				if (!"".equals(PeltaNex.countryCode)) {
					int l=0;
					for (i = 0 ; i < PeltaNex.countriesCode.length ; i++) {
						if (PeltaNex.countriesCode[i].equalsIgnoreCase(PeltaNex.countryCode)) {
							l=i;
						}
					}
					// PeltaNex.countries must already be loaded, since the name is taken from it
					// by index.
					PeltaNex.country = PeltaNex.countries[l];
				}
				// Runs after all keys and lists are in place; listUserCB then gets the names-only
				// model and selects the current user, which may have come from the single-user rule
				// above.
				addOrRemoveSelect();
				if (PeltaNex.listUserCB != null) {
					PeltaNex.listUserCB.setModel(PeltaNex.currentUserModel);
					PeltaNex.listUserCB.setSelectedItem(PeltaNex.currentUserName);
				}
			} catch (Exception ex) {
				System.out.println("Exception when reading config file ");
				ex.printStackTrace();
			} catch (Error e) {
				System.out.println("Error when reading config file ");
			}
		} else {
			// No config file --> consider as a new License
			PeltaNex.newLicense = true;
		}

		if (traceMode > 1) {
			System.out.println("readConfig ... end");
		}	
	}

	/**
	 * Resets the list to the nine fixed tags, dropping any added ones. Column 0 holds the tag and
	 * column 1 a replacement text, empty for most rows.
	 */
	public static void setAnonymize() { 
		// Every cell is first set to "", so rows without a replacement hold an empty string, not
		// null.
		PeltaNex.anonymize = new String[9][2];
		for (int i=0; i<9; i++)
			for (int j=0; j<2; j++)
				PeltaNex.anonymize[i][j] ="" ;

		PeltaNex.anonymize[0][0] = "0010,0010"; // name
		PeltaNex.anonymize[0][1] = "#^#"; 
		PeltaNex.anonymize[1][0] = "0010,0020"; // id
		PeltaNex.anonymize[2][0] = "0010,1000"; // other id
		PeltaNex.anonymize[3][0] = "0010,1001"; // other name
		PeltaNex.anonymize[4][0] = "0010,1005"; // name birth
		PeltaNex.anonymize[5][0] = "0010,1060"; // name mother
		PeltaNex.anonymize[6][0] = "0010,1040"; // address
		PeltaNex.anonymize[7][0] = "0010,2154"; // phone
		PeltaNex.anonymize[8][0] = "0010,0030"; // birthdate
		PeltaNex.anonymize[8][1] = "######";
		return; }

	/**
	 * Case-insensitive duplicate check on column 0; a new tag is appended as one more row with an
	 * empty replacement.
	 */
	public static void addToAnonymize(String tag) { 
		Boolean found = false;
		int oldSize = PeltaNex.anonymize.length;
		for (int i=0; i<oldSize; i++)
		{
			if (PeltaNex.anonymize[i][0].equalsIgnoreCase(tag))
				found = true;
		}
		if (!found)
		{
			// The old rows are copied by reference into the larger array, which then replaces the
			// list.
			String[][] temp = new String[oldSize+1][2];
			System.arraycopy(PeltaNex.anonymize, 0, temp, 0, oldSize);
			temp[oldSize][0] = tag;
			temp[oldSize][1] = "";
			PeltaNex.anonymize = new String[oldSize+1][2];
			System.arraycopy(temp, 0, PeltaNex.anonymize, 0, oldSize+1);
		}
		return; }

	/**
	 * Fills PeltaNex.countries and countriesCode in place, so both arrays must already be long
	 * enough for the prompt row and every file line. Row 0 is the "Select a country ..." prompt.
	 */
	public static void loadCountries() 
	{ 
		PeltaNex.countries[0]= "Select a country ...";
		PeltaNex.countriesCode[0]= "";
		int nbLinesCountry = 1;
		try 
		{
			InputStreamReader ipsr = new InputStreamReader(PeltaNex.COUNTRIES_FILE) ;
			BufferedReader br = new BufferedReader(ipsr) ;

			while ((br.ready())) 
			{
				// The appended space keeps an empty code after ';' as a second part when the line
				// is split, which then trims to "".
				PeltaNex.countries[nbLinesCountry] = br.readLine()+" ";
				nbLinesCountry ++;
			}
			br.close() ;		
		}
		catch (Exception ex) 
		{ System.out.println("Exception when reading countries file ") ; }

		catch (Error err) 
		{ System.out.println("Error when reading countries file ") ; }

		for (int i=1; i<nbLinesCountry; i++) 
		{
			// Each line is "name;code". Example: "Name;XX" gives the name "Name" and the code
			// "XX".
			String[] fields = PeltaNex.countries[i].split(";");
			PeltaNex.countries[i] = fields[0].trim();
			PeltaNex.countriesCode[i] = fields[1].trim();
		}
		return;
	} 

	/**
	 * Loads a PNG icon by base name.
	 */
	public static ImageIcon loadIcon(String icon) 
	{ 
		return loadIcon (icon, "png");
	}

	/**
	 * Prefers a file under src/org/peltanex/Ressources relative to the working directory, so
	 * running from the source tree picks up the icons there; otherwise a bundled stream from
	 * PeltaNex is chosen by name, one of twelve known names.
	 */
	public static ImageIcon loadIcon(String icon, String ext) { 
		try { 		    	 
			InputStream in = null;

			// use the icon file from the source tree if present, otherwise the bundled resource
			String ressource = "src/org/peltanex/Ressources/"+icon+"."+ext;
			// The existence check decides the source; the bundled streams are used only when the
			// file is absent.
			if (!(new File(ressource)).exists() )
			{
				if (icon.equals("PeltaNex")) in = PeltaNex.ICON_FILE;
				if (icon.equals("Email")) in = PeltaNex.ICON_MAIL_FILE;
				if (icon.equals("Stop")) in = PeltaNex.ICON_STOP_FILE;
				if (icon.equals("Cloud")) in = PeltaNex.ICON_CLOUD_FILE;
				if (icon.equals("Patient")) in = PeltaNex.ICON_PATIENT_FILE;
				if (icon.equals("Zip")) in = PeltaNex.ICON_ZIP_FILE;
				if (icon.equals("Help")) in = PeltaNex.ICON_HELP_FILE;
				if (icon.equals("Folder")) in = PeltaNex.ICON_FOLDER_FILE;
				if (icon.equals("Linked")) in = PeltaNex.ICON_LINKED_FILE;
				if (icon.equals("Linking")) in = PeltaNex.ICON_LINKING_FILE;
				if (icon.equals("Unlinked")) in = PeltaNex.ICON_UNLINKED_FILE;
				if (icon.equals("Update")) in = PeltaNex.ICON_UPDATE_FILE;
			}
			else
			{
				in = new FileInputStream (ressource);
			}
			// On a read failure the stack trace is printed and null returned, so callers must
			// handle a missing icon.
			return new ImageIcon(ImageIO.read(in)); 
		} catch(java.io.IOException ioe) { 
			ioe.printStackTrace(); 
			return null; 
		} 
	} 

	public static String[][] loadReportTranslationTable() 
	{
		String[] t_report_text = new String[100];
		String[][] reportTranslation = new String[0][0];
		String[] initialLanguages = new String[0];
		String[] initialLanguagesLongNames = new String[0];
		int nbLinesReportTable = 0;
		try { 
			InputStream in = null;

			// use the language file from the source tree if present, otherwise the bundled resource
			String ressource = "src/org/peltanex/Ressources/ReportLanguages_UTF_16_LE.txt";
			if (!(new File(ressource)).exists() )
			{
				in = PeltaNex.LANGUAGES_FILE;
			}
			else
			{
				in = new FileInputStream (ressource);
			}

			// The file is decoded as UTF-16LE, matching its name.
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-16LE"));
			String line = null;
			while((line = r.readLine()) != null) { 					
				t_report_text[nbLinesReportTable] = line;
				// Only lines longer than 10 characters advance the counter; a short line is
				// overwritten by the next one.
				if (t_report_text[nbLinesReportTable].length()>10) { // short lines are overwritten by the next one
					nbLinesReportTable+=1;
				}
			} 

		}
		catch(java.io.IOException ioe) { ioe.printStackTrace(); }
		if (traceMode>1)  System.out.println("nbLinesReportTable = "+ nbLinesReportTable);

		try {
			String fieldSeparator = "\t"; //tab-separated text
			if (nbLinesReportTable>2) {
				if (t_report_text[0].contains(fieldSeparator)) {
					initialLanguages = t_report_text[0].split(fieldSeparator); 
					initialLanguagesLongNames = t_report_text[1].split(fieldSeparator); 
					if (initialLanguages.length==initialLanguagesLongNames.length) {
						// Example: a header "key\tEN\tFR" gives availableLanguages {"EN", "FR"},
						// one entry fewer than the columns.
						PeltaNex.availableLanguages = new String[initialLanguages.length-1];
						PeltaNex.availableLanguagesLongNames = new String[initialLanguagesLongNames.length-1];
						System.arraycopy(initialLanguagesLongNames, 1, PeltaNex.availableLanguagesLongNames, 0, initialLanguagesLongNames.length-1);
						System.arraycopy(initialLanguages, 1, PeltaNex.availableLanguages, 0, initialLanguages.length-1);
						reportTranslation = new String[nbLinesReportTable][initialLanguages.length];
						for (int i=0; i<nbLinesReportTable; i++) {
							if (t_report_text[i].contains(fieldSeparator)) {
								// Lines without a tab keep the row of nulls from the allocation.
								reportTranslation[i] = t_report_text[i].split(fieldSeparator);
							}
						}
					}
				}
			}
			// The report view's language model is rebuilt from the long names even when parsing
			// left them unchanged.
			ReportView.languageCBModel = new DefaultComboBoxModel<>( PeltaNex.availableLanguagesLongNames); 
			ReportView.listLanguagesSelect.setModel (ReportView.languageCBModel);
		}
		catch (Exception ex) 
		{ PeltaNex.setHelpLabel("","Exception when reading tables from reportLanguages.csv file ") ; 
		if (traceMode>1)  System.out.println(ex.toString()); }
		catch (Error err) 
		{ PeltaNex.setHelpLabel("","Error when reading tables from reportLanguages.csv  file ") ; }

		// remove all characters that are not word characters
		for (int i=0; i<(PeltaNex.availableLanguagesLongNames.length); i++) {
			// The combo model was built above, so this stripping affects only the names kept in
			// PeltaNex.
			PeltaNex.availableLanguagesLongNames[i] = PeltaNex.availableLanguagesLongNames[i].replaceAll("[\\W]", "");
		}

		// Index of reportLanguage among the codes, ignoring case, and 0 when it is not found.
		PeltaNex.reportLanguageNumber=0;
		for (int i=0; i<PeltaNex.availableLanguages.length;i++) {
			if (PeltaNex.availableLanguages[i].equalsIgnoreCase(PeltaNex.reportLanguage)) {
				PeltaNex.reportLanguageNumber = i;
				break; }
		}
		return reportTranslation;}

	/**
	 * Returns the chosen path, or folder unchanged when the dialog is cancelled or closed. The
	 * chooser opens on folder.
	 */
	public static String selectFileOrFolder(String folder, boolean viewFiles) 
	{
		JFileChooser fc = new JFileChooser();

		fc.setDialogTitle("Select the folder ...");
		fc.setApproveButtonText("Select this one");
		fc.setCurrentDirectory(new File(folder));
		// With viewFiles false only directories can be chosen.
		if (!viewFiles) fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = fc.showOpenDialog(null);
		// Only the approve button replaces the returned path.
		if (result == JFileChooser.APPROVE_OPTION) 
			folder = fc.getSelectedFile().getPath();				
		return folder;
	}

	/**
	 * Each class keeps its own static traceMode, so a new level must be copied into each of them;
	 * Config's copy is set here as well, which also changes the checks in this class.
	 */
	public static void setTraceMode(int mode) {
		PeltaNex.traceMode = mode;
		BrowserControl.traceMode = mode;
		BrowserView.traceMode = mode;
		traceMode = mode;
		Curve.traceMode = mode;
		Dicom.traceMode = mode;
		DicomParser.traceMode = mode;
		ExportData.traceMode = mode;
		ImportData.traceMode = mode;
		Internet.traceMode = mode;
		License.traceMode = mode;
		ResultControl.traceMode = mode;
		ResultView.traceMode = mode;
		ReportControl.traceMode = mode;
		SinglePanel.traceMode = mode;
		SirMethods.traceMode = mode;
		T2stars.traceMode = mode;
		TextResultPanel.traceMode = mode;
		ViewerControl.traceMode = mode;
		ViewerView.traceMode = mode;
	} 
}
