package org.peltanex;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Settings panel in two columns. Every widget is filled from the static fields of PeltaNex at
 * construction, and this panel is the action or focus listener of most of them.
 */
public class Config extends javax.swing.JPanel implements ActionListener, FocusListener {

    /**
     * Static and package-visible; each new Config replaces it with a model built from the current
     * language names.
     */
    static DefaultComboBoxModel languageCBModel;

    /**
     * All widget references are static. Building another Config points them at the new panel's
     * widgets, so helper methods that read them act on the most recently built panel.
     */
    private static JTextField currentUserNameField, currentUserFirstNameField, currentUserPrefixField, currentUserSuffixField,
            currentUserEmailField, currentUserDepartmentField, institutionField, addressField, zipCodeField, townField,
            rootPacsField, portField, aetField, hostSCUField, portSCUField, aetSCUField, importFolderField, exportFolderField,
            liverRoisField, muscleRoisField, spleenRoisField, pancreasRoisField, heartRoisField, fatRoisField, tubeRoisField, otherRoisField;
    private static JTextArea mergeField;
    private static JComboBox listLanguagesSelect, listUser, listPrefix, listSuffix, countrySelect, traceSelect, T2FittingSelect,
            peakSelect, selectModeSelect, licSIRModeSelect, licT2ModeSelect, noiseModeSelect, licUnitModeSelect, csvImportAllowedSelect,
            viewProtocolsSelect, scpSelect, exportSelect, pacsSelect, scuModalitySelect;
    /**
     * These are indices used for the initial selections in the PeltaNex lists. T2FittingMode 5
     * selects the sixth entry of T2FittingList, so that list needs at least six items. The values
     * belong to Config, not PeltaNex, and start as shown when the class loads.
     */
    static int T2FittingMode = 5, licUnitMode = 0, licT2Mode = 0,licSIRMode = 0, licT2Mode3T = 0, selectMode = 0;
    /**
     * The position in this array is the trace level: 0 is no logs, 1 simple and 2 detailed. The
     * "traceMode > 1" checks in this class therefore print only at the detailed level.
     */
    static String[] traceList = { "No logs", "Simple logs", "Detailled logs" };
    /**
     * Passed to setUser once the user widgets are built.
     */
    static String defaultUserName = "";
    /**
     * Shared by all instances; it is true while a Config is being built.
     */
    static boolean noWrite = false;
    private static JCheckBox autoImport, autoBrowse, autoSelect, curveToPacsCB, resultToPacsCB, viewerToPacsCB, reportToPacsCB,
            internetUpdateCB, acceptBetaVersionsCB, internetDataCB, saveImagesCB, saveAnonymDataCB, csvFileCB, jsonFileCB,
            viewerFileCB, resultFileCB, curveFileCB, reportFileCB, rtfFileCB, pdfFileCB, allowToAddRoiCB, noExclusionCB,
            unlimitSelectionCB, forceUncompressCB, showParsingErrorsCB, automaticXYRegistrationCB;
    private static JButton rootPacsSelect, importFolderSelect, exportFolderSelect;
    /**
     * This value is copied once, when the class is initialized; later changes to
     * PeltaNex.traceMode do not reach this copy unless code assigns it. The Logs combo box below
     * reads PeltaNex.traceMode directly instead.
     */
    static int traceMode = PeltaNex.traceMode;

    public Config() {

        // GridLayout gives both columns the same width whatever their preferred sizes. The
        // preferred widths of leftPanel (400) and rightPanel (1500) therefore do not change the
        // split; at the preferred 1200 width, each column gets 600.
        super.setLayout(new GridLayout(1,2,0,0));
        super.setMinimumSize(new Dimension(1000, 700));
        super.setPreferredSize(new Dimension(1200, 800));
        // Printed only at trace level 2.
        if (traceMode > 1) System.out.println("Config ... start constructor");
        // Several widgets get this panel as their listener before their starting value is set.
        // Examples are listUser before setUser runs, the combo boxes on shared PeltaNex models,
        // and the fields later filled by setPACS, setExportFields and setUser. Events can
        // therefore reach the action and focus handlers while the panel is still being built.
        // noWrite stays true for the whole build and is cleared only as the last step of the try
        // block.
        noWrite = true;
        // JSON saving is forced on every time this panel is built. The "JSON file for database"
        // checkbox below is fixed as checked and disabled, so the user cannot turn it off here.
        PeltaNex.saveJsonFile = 1;
        try {

            // LEFT PANEL
            JPanel leftPanel = new JPanel();  // First column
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
            // Six rows, one for each panel added below: PACS integration, PACS folder, import
            // folder, export mode, export folder and export content.
            JPanel pacsInnerPanel = new JPanel(new GridLayout(6,1));
            pacsInnerPanel.setMinimumSize(new Dimension(250, 160));
            pacsInnerPanel.setPreferredSize(new Dimension(300, 140));

            // PACS INTEGRATION
            JPanel pacsChoicePanel = new JPanel();
            // BoxLayout axis 2 is LINE_AXIS: components run along the line in the component's
            // orientation, left to right by default. The same constant is used for every
            // single-row panel below.
            pacsChoicePanel.setLayout(new BoxLayout(pacsChoicePanel, 2));
            pacsChoicePanel.setMinimumSize(new Dimension(300, 30));
            pacsChoicePanel.setPreferredSize(new Dimension(300, 30));
            pacsChoicePanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel pacsChoiceLabel = new JLabel("PACS integration:   ", JLabel.TRAILING);
            pacsChoiceLabel.setPreferredSize(new Dimension(150, 15));
            pacsChoiceLabel.setMaximumSize(new Dimension(150, 15));
            pacsChoicePanel.add(pacsChoiceLabel);
            pacsSelect = new JComboBox<String>(PeltaNex.pacsList);
            // If pacsSystem is not among the pacsList entries, the current selection, the first
            // entry, stays.
            pacsSelect.setSelectedItem(PeltaNex.pacsSystem);
            pacsSelect.setMaximumSize(new Dimension(300, 30));
            pacsChoiceLabel.setLabelFor(pacsSelect);
            pacsChoicePanel.add(pacsSelect);
            pacsInnerPanel.add(pacsChoicePanel);

            // PACS FOLDER
            JPanel rootPacsPanel = new JPanel();
            rootPacsPanel.setLayout(new BoxLayout(rootPacsPanel, 2));
            rootPacsPanel.setMinimumSize(new Dimension(300, 25));
            rootPacsPanel.setPreferredSize(new Dimension(300, 25));
            rootPacsPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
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
            rootPacsSelect = new JButton("...");
            rootPacsSelect.setToolTipText("Select the Telemis tmrhe or entity folder to install PeltaNex plugin");
            rootPacsSelect.addActionListener(this);
            rootPacsPanel.add(rootPacsSelect);
            pacsInnerPanel.add(rootPacsPanel);

            // IMPORT FOLDER
            JPanel importFolderPanel = new JPanel();
            importFolderPanel.setLayout(new BoxLayout(importFolderPanel, 2));
            importFolderPanel.setMinimumSize(new Dimension(300, 30));
            importFolderPanel.setPreferredSize(new Dimension(300, 30));
            importFolderPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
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
            exportChoicePanel.setLayout(new BoxLayout(exportChoicePanel, 2));
            exportChoicePanel.setMinimumSize(new Dimension(300, 30));
            exportChoicePanel.setPreferredSize(new Dimension(300, 30));
            exportChoicePanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel exportChoiceLabel = new JLabel("Export mode:   ", JLabel.TRAILING);
            exportChoiceLabel.setPreferredSize(new Dimension(150, 15));
            exportChoiceLabel.setMaximumSize(new Dimension(150, 15));
            exportChoicePanel.add(exportChoiceLabel);
            exportSelect = new JComboBox<String>(PeltaNex.exportList);
            exportSelect.setMinimumSize(new Dimension(150, 25));
            exportSelect.setMaximumSize(new Dimension(150, 30));
            // setSelectedIndex throws IllegalArgumentException when exportMode is outside the
            // list, and the catch then ends the build. The listener is added afterwards, so the
            // initial selection does not reach actionPerformed.
            exportSelect.setSelectedIndex(PeltaNex.exportMode);
            exportSelect.addActionListener(this);
            exportSelect.setToolTipText("How to export results to PACS ");
            exportChoicePanel.add(exportSelect);
            pacsInnerPanel.add(exportChoicePanel);

            // EXPORT FOLDER
            JPanel exportFolderPanel = new JPanel();
            exportFolderPanel.setLayout(new BoxLayout(exportFolderPanel, 2));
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
            pacsExportContentPanel.setMinimumSize(new Dimension(300, 35));
            pacsExportContentPanel.setPreferredSize(new Dimension(300, 35));
            JLabel curveToPacsLabel = new JLabel("Export content:  ", JLabel.TRAILING);
            curveToPacsLabel.setPreferredSize(new Dimension(150, 15));
            curveToPacsLabel.setMaximumSize(new Dimension(150, 15));
            pacsExportContentPanel.add(curveToPacsLabel);
            curveToPacsCB = new JCheckBox("Curve graphs");
            curveToPacsCB.addActionListener(this);
            curveToPacsCB.setSelected(PeltaNex.exportViewer == 1);
            pacsExportContentPanel.add(curveToPacsCB);
            resultToPacsCB = new JCheckBox("Result screen");
            resultToPacsCB.addActionListener(this);
            resultToPacsCB.setSelected(PeltaNex.exportViewer == 1);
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
            scpPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "DICOM store receiver (SCP) function"));
            JPanel scpInnerPanel = new JPanel();
            scpInnerPanel.setLayout(new BoxLayout(scpInnerPanel, 2));
            scpInnerPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            scpInnerPanel.setMinimumSize(new Dimension(270, 30));
            scpInnerPanel.setPreferredSize(new Dimension(570, 40));
            scpInnerPanel.setMaximumSize(new Dimension(1970, 50));

            JPanel scpChoicePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel scpChoiceLabel = new JLabel("store SCP: ", JLabel.TRAILING);
            scpChoiceLabel.setMinimumSize(new Dimension(30, 15));
            scpChoiceLabel.setMaximumSize(new Dimension(150, 15));
            scpChoicePanel.add(scpChoiceLabel);
            scpSelect = new JComboBox<String>(PeltaNex.scpList);
            scpSelect.setMinimumSize(new Dimension(60, 25));
            scpSelect.setMaximumSize(new Dimension(60, 30));
            // dicomSCP is used as an index into scpList and must lie within it.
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
            // The column count sets the preferred width, which FlowLayout honours. The SCP AET
            // gets 12 columns, the SCU host and AET 8, and the ports 4.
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
            // The port is shown as decimal text. Edits arrive as free text and are handled through
            // this panel's focus listener.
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
            JPanel scuInnerPanel = new JPanel();
            scuInnerPanel.setLayout(new BoxLayout(scuInnerPanel, 2));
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
            scuModalitySelect = new JComboBox<String>(PeltaNex.scuModalityList);
            scuModalitySelect.setMinimumSize(new Dimension(60, 25));
            scuModalitySelect.setMaximumSize(new Dimension(60, 30));
            scuModalitySelect.setSelectedItem(PeltaNex.dicomSCUModality);
            scuModalitySelect.addActionListener(this);
            scuModalitySelect.setToolTipText("Read the user guide to know how to use it permanently");

            scuModalityPanel.add(scuModalitySelect);
            scuInnerPanel.add(scuModalityPanel);
            scuPanel.add(scuInnerPanel);

            // This call comes only after the export folder, export mode and SCU widgets are built.
            setExportFields();
            // ANALYSIS
            JPanel analysisPanel = new JPanel();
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
            // Seven rows, one for each panel added below: LIC unit, T2*, multipeaks, noise, 1.5T
            // conversion, SIR and select.
            JPanel processingInnerPanel = new JPanel(new GridLayout(7,1));
            processingInnerPanel.setMinimumSize(new Dimension(150, 190));
            processingInnerPanel.setPreferredSize(new Dimension(200, 220));
            processingInnerPanel.setMaximumSize(new Dimension(300, 250));

            // LIC UNIT MODE
            JPanel lepanelLicUnitMode = new JPanel();
            lepanelLicUnitMode.setLayout(new BoxLayout(lepanelLicUnitMode, 2));
            lepanelLicUnitMode.setMinimumSize(new Dimension(150, 30));
            lepanelLicUnitMode.setPreferredSize(new Dimension(200, 30));
            lepanelLicUnitMode.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));


            JLabel labelLicUnitMode = new JLabel("LIC unit:  ", JLabel.TRAILING);
            labelLicUnitMode.setPreferredSize(new Dimension(200, 15));
            labelLicUnitMode.setMinimumSize(new Dimension(100,15));
            lepanelLicUnitMode.add(labelLicUnitMode);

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
            lepanelT2Fitting.setLayout(new BoxLayout(lepanelT2Fitting, 2));
            lepanelT2Fitting.setMinimumSize(new Dimension(150, 30));
            lepanelT2Fitting.setPreferredSize(new Dimension(200, 30));
            lepanelT2Fitting.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));

            JLabel labelT2Fitting = new JLabel("T2*:  ", JLabel.TRAILING);
            labelT2Fitting.setMinimumSize(new Dimension(100,15));
            labelT2Fitting.setPreferredSize(new Dimension(200, 15));
            lepanelT2Fitting.add(labelT2Fitting);

            T2FittingSelect = new JComboBox<String>(PeltaNex.T2FittingList);
            T2FittingSelect.setSelectedItem(PeltaNex.T2FittingList[T2FittingMode]);
            T2FittingSelect.setMinimumSize(new Dimension(122, 15));
            T2FittingSelect.addActionListener(this);
            labelT2Fitting.setLabelFor(T2FittingSelect);
            lepanelT2Fitting.add(T2FittingSelect);
            processingInnerPanel.add(lepanelT2Fitting);

            // PEAK SELECTION
            JPanel peaksPanel = new JPanel();
            peaksPanel.setLayout(new BoxLayout(peaksPanel, 2));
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
            lepanelNoiseMode.setLayout(new BoxLayout(lepanelNoiseMode,2));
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
            // On a non-editable combo box, setSelectedItem takes effect only if the model holds an
            // equal item; otherwise the previous selection is kept. noiseMode must be a valid
            // index into noiseModeList.
            noiseModeSelect.setSelectedItem(PeltaNex.noiseModeList[PeltaNex.noiseMode]);
            noiseModeSelect.setMinimumSize(new Dimension(122, 15));
            noiseModeSelect.addActionListener(this);
            labelNoiseMode.setLabelFor(noiseModeSelect);
            lepanelNoiseMode.add(noiseModeSelect);
            processingInnerPanel.add(lepanelNoiseMode);

            // LIC MODE
            JPanel lepanelLicT2Mode = new JPanel();
            lepanelLicT2Mode.setLayout(new BoxLayout(lepanelLicT2Mode,2));
            lepanelLicT2Mode.setMinimumSize(new Dimension(150, 30));
            lepanelLicT2Mode.setPreferredSize(new Dimension(200, 30));
            lepanelLicT2Mode.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelLicT2Mode = new JLabel("T2* to LIC conversion at 1.5T: ", JLabel.TRAILING);
            labelLicT2Mode.setMinimumSize(new Dimension(100,15));
            labelLicT2Mode.setPreferredSize(new Dimension(200, 15));
            lepanelLicT2Mode.add(labelLicT2Mode);

            licT2ModeSelect = new JComboBox<String>(PeltaNex.t2ConversionList);
            licT2ModeSelect.setSelectedItem(PeltaNex.t2ConversionList[licT2Mode]);
            licT2ModeSelect.setMinimumSize(new Dimension(122, 15));
            licT2ModeSelect.addActionListener(this);
            labelLicT2Mode.setLabelFor(licT2ModeSelect);
            lepanelLicT2Mode.add(licT2ModeSelect);
            processingInnerPanel.add(lepanelLicT2Mode);

            JPanel lepanelLicT2Mode3T = new JPanel();
            lepanelLicT2Mode3T.setLayout(new BoxLayout(lepanelLicT2Mode3T,2));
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
            lepanelLicSIRMode.setLayout(new BoxLayout(lepanelLicSIRMode,2));
            lepanelLicSIRMode.setMinimumSize(new Dimension(300, 30));
            lepanelLicSIRMode.setPreferredSize(new Dimension(350, 30));
            lepanelLicSIRMode.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelLicSIRMode = new JLabel("SIR algorithm at 1.5T: ", JLabel.TRAILING);
            labelLicSIRMode.setMinimumSize(new Dimension(100,15));
            labelLicSIRMode.setPreferredSize(new Dimension(300, 15));
            lepanelLicSIRMode.add(labelLicSIRMode);

            licSIRModeSelect = new JComboBox();
            licSIRModeSelect.setModel(PeltaNex.licSIRModeModel);
            // The item to select comes from SIRConversionList, but the model is licSIRModeModel.
            // The selection changes only if that model contains an equal item. licSIRMode must
            // also be a valid index into SIRConversionList.
            licSIRModeSelect.setSelectedItem(PeltaNex.SIRConversionList[licSIRMode]);
            licSIRModeSelect.setMinimumSize(new Dimension(122, 15));
            labelLicSIRMode.setLabelFor(licSIRModeSelect);
            licSIRModeSelect.addActionListener(this);
            lepanelLicSIRMode.add(licSIRModeSelect);
            processingInnerPanel.add(lepanelLicSIRMode);

            // SELECT MODE
            JPanel lepanelSelectMode = new JPanel();
            lepanelSelectMode.setLayout(new BoxLayout(lepanelSelectMode,2));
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
            // Five rows of two cells, filled row by row. The eight organ fields plus the add-ROI
            // checkbox take 9 of the 10 cells, leaving the last one empty.
            JPanel roiInnerPanel = new JPanel(new GridLayout(5,2));
            roiInnerPanel.setMinimumSize(new Dimension(150, 150));
            roiInnerPanel.setPreferredSize(new Dimension(175, 150));
            roiInnerPanel.setMaximumSize(new Dimension(400, 150));

            JPanel liverRoiPanel = new JPanel();
            liverRoiPanel.setLayout(new BoxLayout(liverRoiPanel, 2));
            liverRoiPanel.setMinimumSize(new Dimension(150, 20));
            liverRoiPanel.setPreferredSize(new Dimension(200, 25));
            liverRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            JLabel labelLiverRoi = new JLabel("Liver: ", JLabel.TRAILING);
            labelLiverRoi.setMinimumSize(new Dimension(80, 15));
            labelLiverRoi.setPreferredSize(new Dimension(130, 15));
            labelLiverRoi.setMaximumSize(new Dimension(180, 15));
            liverRoiPanel.add(labelLiverRoi);
            liverRoisField = new JTextField(4);
            liverRoisField.addFocusListener(this);
            // ROI counts are shown as plain integers in 4-column fields, and edits go through the
            // focus listener.
            liverRoisField.setText(Integer.toString(PeltaNex.roiLiver));
            liverRoiPanel.add(liverRoisField);

            roiInnerPanel.add(liverRoiPanel);

            JPanel spleenRoiPanel = new JPanel();
            spleenRoiPanel.setLayout(new BoxLayout(spleenRoiPanel,2));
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
            muscleRoiPanel.setLayout(new BoxLayout(muscleRoiPanel,2));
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
            pancreasRoiPanel.setLayout(new BoxLayout(pancreasRoiPanel,2));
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
            heartRoiPanel.setLayout(new BoxLayout(heartRoiPanel,2));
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
            fatRoiPanel.setLayout(new BoxLayout(fatRoiPanel,2));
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
            tubeRoiPanel.setLayout(new BoxLayout(tubeRoiPanel,2));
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
            otherRoiPanel.setLayout(new BoxLayout(otherRoiPanel,2));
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
            addRoiPanel.setLayout(new BoxLayout(addRoiPanel, 2));
            addRoiPanel.setMinimumSize(new Dimension(300, 20));
            addRoiPanel.setPreferredSize(new Dimension(350, 25));
            addRoiPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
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
            // availableLanguagesLongNames and availableLanguages must be parallel arrays. The loop
            // below finds the matching index in the code array and selects that same index in this
            // model of long names.
            languageCBModel = new DefaultComboBoxModel(PeltaNex.availableLanguagesLongNames);
            listLanguagesSelect = new JComboBox();
            listLanguagesSelect.setModel(languageCBModel);
            for (int lang=0; lang<PeltaNex.availableLanguages.length; lang++) {
                // The match ignores case and the first match wins; for example, a stored "en"
                // selects the entry whose code is "EN".
                if (PeltaNex.availableLanguages[lang].equalsIgnoreCase(PeltaNex.reportLanguage)) {
                    listLanguagesSelect.setSelectedIndex(lang);
                    break;
                }
            }
            // Index 0 here covers two cases: no code matched, so the model keeps its default first
            // item, or the first code matched. In both cases the report language is reset to "EN"
            // and number 0, so the first entry of both language arrays has to be English. With
            // empty lists the index is -1 and nothing is reset.
            if (listLanguagesSelect.getSelectedIndex() == 0) {
                PeltaNex.reportLanguage = "EN";
                PeltaNex.reportLanguageNumber= 0;
            }
            // The listener is added after the initial selection, so the search above does not fire
            // it.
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
            leftPanel.add(scpPanel);
            leftPanel.add(scuPanel);
            leftPanel.add(analysisPanel);
            leftPanel.add(interfacePanel);


            // RIGHT PANEL
            JPanel rightPanel = new JPanel();  // Second column
            rightPanel.setPreferredSize(new Dimension(1500, 1200));
            rightPanel.setMaximumSize(new Dimension(5000, 2000));
            rightPanel.setMinimumSize(new Dimension(400, 600));

            rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.PAGE_AXIS));
            rightPanel.setBorder(null);

            // SAVE LOCAL PANEL
            JPanel savePanel = new JPanel();
            savePanel.setMinimumSize(new Dimension(200, 260));
            savePanel.setPreferredSize(new Dimension(1000, 300));
            savePanel.setMaximumSize(new Dimension(2000, 350));
            // Three equal columns in the order they are added: import and select, internet, then
            // local saving.
            savePanel.setLayout(new GridLayout(1,3,0,0));
            rightPanel.add(savePanel);

            // IMPORT AND SELECT
            JPanel importPanel = new JPanel();
            // Two equal halves: the import checkboxes on top and the merge patterns below.
            importPanel.setLayout(new GridLayout(2,1,0,0));
            importPanel.setMinimumSize(new Dimension(200, 250));
            importPanel.setPreferredSize(new Dimension(1000, 270));
            savePanel.setMaximumSize(new Dimension(2000, 330));
            importPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Import and select"));

            JPanel importInnerPanel = new JPanel();
            importInnerPanel.setLayout(new BoxLayout(importInnerPanel, BoxLayout.PAGE_AXIS));
            importInnerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
            // Each integer flag counts as on only when it equals 1; any other value shows the box
            // unchecked.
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
            // The area borrows the text-field border so that it looks like the other inputs.
            // importFolderField must already exist at this point.
            Border border = importFolderField.getBorder();
            // The stored patterns are separated by ';' and shown one per line; for example, "a;b"
            // becomes the two lines "a" and "b". A pattern that itself contains ';' is split the
            // same way. A null value throws here and ends the build.
            mergeField = new JTextArea(PeltaNex.mergeSeriesIfContains.replaceAll(";","\n"));
            mergeField.setColumns(20);
            // Four lines are visible; longer lists scroll inside the JScrollPane.
            mergeField.setRows(4);
            mergeField.setBorder(border);
            mergeField.setMargin(new Insets(5,5,5,5));
            mergeField.addFocusListener(this);
            mergeField.setToolTipText("This are regular expressions. You should learn how to use it to avoid errors !'");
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
            // Beta mode is recognised without regard to case. A null updateMode throws here and
            // ends the build.
            acceptBetaVersionsCB = new JCheckBox("show beta versions", PeltaNex.updateMode.equalsIgnoreCase("Beta"));
            acceptBetaVersionsCB.addActionListener(this);
            internetInnerPanel.add(acceptBetaVersionsCB);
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
            // Image and JSON saving are shown checked and disabled, so they always appear on. The
            // JSON box matches saveJsonFile, which the constructor forces to 1.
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
            // The box is enabled only while local de-identification is off (saveAnonymData is 0).
            // The enabled state is taken here from the stored flag at construction time; the same
            // rule applies to the RTF box below.
            reportFileCB.setEnabled(PeltaNex.saveAnonymData==0);
            reportFileCB.addActionListener(this);
            saveLocallyInnerPanel.add(reportFileCB);
            rtfFileCB = new JCheckBox("Report in RTF", PeltaNex.saveRTFFile==1);
            rtfFileCB.setEnabled(PeltaNex.saveAnonymData==0);
            rtfFileCB.addActionListener(this);
            saveLocallyInnerPanel.add(rtfFileCB);
            pdfFileCB = new JCheckBox("Report in PDF", PeltaNex.savePdfFile==1);
            pdfFileCB.setEnabled(false);
            saveAnonymDataCB = new JCheckBox("De-identify local data", PeltaNex.saveAnonymData == 1);
            saveAnonymDataCB.setEnabled(true);
            saveAnonymDataCB.addActionListener(this);
            saveLocallyInnerPanel.add(saveAnonymDataCB);
            saveLocallyPanel.add(saveLocallyInnerPanel);

            savePanel.add(saveLocallyPanel);

            // USER
            JPanel usersPanel = new JPanel(new GridLayout(7,1));
            usersPanel.setMaximumSize(new Dimension(1000, 240));
            usersPanel.setPreferredSize(new Dimension(600, 210));
            usersPanel.setMinimumSize(new Dimension(150, 180));
            usersPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "User"));

            // ADDRESS AND INSTITUTION PANEL
            JPanel addressPanel = new JPanel(new GridLayout(5,1));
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

            listPrefix = new JComboBox(PeltaNex.itemsPrefix);
            if (PeltaNex.currentUserRank >= 0) {
                // userNames, userPrefixes, userSuffixes and userDepartments are all read with the
                // same rank. The clamp above checks only the length of userNames, so the other
                // three arrays must be at least as long.
                listPrefix.setSelectedItem(PeltaNex.userPrefixes[PeltaNex.currentUserRank]);
            }
            listPrefix.addActionListener(this);
            currentUserPrefixPanel.add(listPrefix);

            JLabel orTypeIt = new JLabel(" or type it: ",JLabel.TRAILING);
            currentUserPrefixPanel.add(orTypeIt);
            // The prefix can be picked from the combo box or typed. The text field starts from
            // currentUserPrefix, while the combo box starts from the prefix stored for the current
            // rank. The label is tied to the text field.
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
            countrySelect = new JComboBox(PeltaNex.countries);
            countrySelect.setPreferredSize(new Dimension(220, 20));
            countrySelect.setMaximumSize(new Dimension(220, 20));
            // As with the other non-editable combo boxes, a country that is not in the list leaves
            // the first entry selected.
            countrySelect.setSelectedItem(PeltaNex.country);
            countrySelect.addActionListener(this);
            labelCountry.setLabelFor(countrySelect);
            countryPanel.add(countrySelect);
            addressPanel.add(countryPanel);

            // The order matters here. The user combo box model is set first, then the default user
            // is selected, then editability is applied. All three run after every user and address
            // widget above exists. The user selected is whatever defaultUserName holds at this
            // point.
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
            interface2InnerPanel.setLayout(new BoxLayout(interface2InnerPanel, 2));
            interface2InnerPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 5));
            interface2InnerPanel.setMinimumSize(new Dimension(270, 30));
            interface2InnerPanel.setPreferredSize(new Dimension(570, 40));
            interface2InnerPanel.setMaximumSize(new Dimension(1970, 50));

            JPanel viewProtocolsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
            JLabel labelViewProtocols = new JLabel("Protocols: ", JLabel.TRAILING);
            labelViewProtocols.setPreferredSize(new Dimension(70, 15));
            labelViewProtocols.setMaximumSize(new Dimension(70, 15));
            viewProtocolsPanel.add(labelViewProtocols);
            String[] viewProtocolsList = {"Hide", "Show"};
            viewProtocolsSelect = new JComboBox<String>(viewProtocolsList);
            // viewProtocols must be 0 or 1: 0 shows "Hide" and 1 shows "Show".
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
            String[] csvImportAllowedList ={"No", "Yes"};
            csvImportAllowedSelect = new JComboBox<String>(csvImportAllowedList);
            // csvImportAllowed must be 0 or 1: 0 shows "No" and 1 shows "Yes".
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
            rightPanel.add(usersPanel);
            rightPanel.add(addressPanel);

            // In the one-row grid, the first component added becomes the left column and the
            // second the right.
            super.add(leftPanel);
            super.add(rightPanel);
            noWrite = false;
        } catch(Exception e){
            if( traceMode > 1 ) System.out.println(e.getMessage());
        }

        if( traceMode > 1 ) System.out.println("Config ... end constructor");

    }


}
