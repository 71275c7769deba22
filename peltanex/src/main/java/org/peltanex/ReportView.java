/*
 * Builds the report screen: a left column of option, language and copy-mode controls beside a
 * right pane holding an HTML report editor. Each option combo box writes its selected index into a
 * shared static field from PeltaNex and, once ViewerControl.aJPanels holds panels, calls
 * updateResultsAndReport(true). The language box saves the config and calls setReport(false),
 * which swaps in a freshly built TextResultPanel; the copy box and the ctrl-C button copy part of
 * that panel to the clipboard. All widgets live in static fields, so the constructor must run
 * before setMRField, setOptionTitle or setReport touch optionPane or rightReportPane.
 */
package org.peltanex;

import static org.peltanex.PeltaNex.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel laid out left to right: the fixed-width options column first, then the report area, which
 * takes the rest of the width.
 */
public class ReportView extends JPanel {

    /**
     * Static so that setReport and the language listener can rebuild the right pane without
     * holding a ReportView instance.
     */
    static JPanel leftReportPane;
    static JPanel rightReportPane;

    static JPanel optionPane;
    /**
     * Current report editor; setReport replaces it, and the copy actions cast it to
     * TextResultPanel, which is the type every assignment in this class uses.
     */
    public static JPanel contentTextPane;
    /**
     * Lower-cased once at class load so isWindows and isMac can do plain substring checks.
     */
    public static final String OS = System.getProperty("os.name").toLowerCase();

    static MRStudy studySelected;


    static Border   borderUnitOption  = BorderFactory.createEtchedBorder(
            EtchedBorder.LOWERED, new Color(0, 0, 0), new Color(64, 64, 64));
    static Border   titleUnitOption   = BorderFactory.createTitledBorder(
            borderUnitOption, "Options", TitledBorder.LEADING,
            TitledBorder.TOP, BOLD_FONT, Color.GRAY);
    /**
     * Combo boxes shared with the static methods; the constructor replaces the LIC unit, T2* and
     * language boxes, and reuses the LIC T2*, LIC SIR and select boxes, giving them new models.
     */
    static JComboBox T2FittingSelect      = new JComboBox();
    static JComboBox licT2ModeSelect      = new JComboBox();
    static JComboBox licSIRModeSelect     = new JComboBox();
    static JComboBox selectModeSelect     = new JComboBox();
    static JComboBox licUnitModeSelect    = new JComboBox();
    static JComboBox listLanguagesSelect  = new JComboBox();

    /**
     * The starting models use the plain conversion lists; setMRField swaps in the 3T lists when
     * the field strength is above 2.
     */
    static DefaultComboBoxModel licSIRModeModel =
            new DefaultComboBoxModel(SIRConversionList);
    static DefaultComboBoxModel licT2ModeModel  =
            new DefaultComboBoxModel(t2ConversionList);
    static DefaultComboBoxModel selectModeModel =
            new DefaultComboBoxModel(selectModeList);

    /**
     * Empty until the constructor fills it with the long language names.
     */
    static DefaultComboBoxModel languageCBModel =
            new DefaultComboBoxModel(new String[0]);

    /**
     * Holds the platform line separator, for example "\n" on Linux or "\r\n" on Windows, despite
     * the name.
     */
    public static String CRLF = System.getProperty("line.separator");

    /**
     * Style rules handed to every TextResultPanel built here; a single empty entry.
     */
    public static String[] css = {""};
    /**
     * This copies PeltaNex.traceMode once, when the class loads. Later changes to that field are
     * not seen here.
     */
    static int traceMode  = PeltaNex.traceMode;

    public ReportView() {
        studySelected = studySelected;

        // LINE_AXIS places leftReportPane and rightReportPane side by side in the order they are
        // added at the end of the constructor.
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

        // Each limit is the application's matching size less subPanelHeight, so minimum, preferred
        // and maximum heights shrink by the same amount.
        setMinimumSize(new Dimension(PeltaNex.minWidth,
                PeltaNex.minHeight - subPanelHeight));
        setPreferredSize(new Dimension(PeltaNex.preferredWidth,
                PeltaNex.preferredHeight - subPanelHeight));
        setMaximumSize(new Dimension(PeltaNex.maxWidth,
                PeltaNex.maxHeight - subPanelHeight));

        setBackground(Color.BLACK);
        setForeground(Color.WHITE);

        // *******************************************************
        // left panel: options, language and copy mode
        leftReportPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The width stays leftPanelWidth at every size, so when the window grows or shrinks only
        // the right pane's width changes.
        leftReportPane.setMinimumSize(new Dimension(leftPanelWidth,
                PeltaNex.minHeight - subPanelHeight));
        leftReportPane.setPreferredSize(new Dimension(leftPanelWidth,
                PeltaNex.maxHeight - subPanelHeight));
        leftReportPane.setMaximumSize(new Dimension(leftPanelWidth,
                PeltaNex.maxHeight - subPanelHeight));
        leftReportPane.setBackground(Color.BLACK);
        leftReportPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Fixed at 180 pixels high and leftPanelWidth - 20 wide; the 20 matches the 10-pixel empty
        // border on each side of leftReportPane, e.g. 250 gives 230.
        optionPane = new JPanel();
        optionPane.setBackground(Color.BLACK);
        optionPane.setForeground(Color.WHITE);
        optionPane.setLayout(new BoxLayout(optionPane, BoxLayout.PAGE_AXIS));
        optionPane.setBorder(titleUnitOption);
        // Minimum, preferred and maximum are equal so BoxLayout neither stretches nor squeezes the
        // titled box.
        optionPane.setMinimumSize(new Dimension(leftPanelWidth - 20, 180));
        optionPane.setPreferredSize(new Dimension(leftPanelWidth - 20, 180));
        optionPane.setMaximumSize(new Dimension(leftPanelWidth - 20, 180));
        JPanel optionInnerPane = new JPanel();
        optionInnerPane.setLayout(new BoxLayout(optionInnerPane, BoxLayout.PAGE_AXIS));
        optionInnerPane.setBackground(Color.BLACK);
        optionInnerPane.setForeground(Color.WHITE);
        optionInnerPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        optionInnerPane.setMinimumSize(new Dimension(leftPanelWidth - 30, 155));
        optionInnerPane.setPreferredSize(new Dimension(leftPanelWidth - 30, 155));
        optionInnerPane.setMaximumSize(new Dimension(leftPanelWidth - 30, 155));

        // LIC unit
        // --------------------------------
        JPanel lepanelLicUnitMode = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lepanelLicUnitMode.setMinimumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicUnitMode.setPreferredSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicUnitMode.setMaximumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicUnitMode.setBackground(Color.BLACK);
        lepanelLicUnitMode.setForeground(Color.WHITE);
        JLabel labelLicUnitMode = new JLabel("LIC unit: ", JLabel.TRAILING);
        labelLicUnitMode.setMinimumSize(new Dimension(60, 25));
        labelLicUnitMode.setPreferredSize(new Dimension(60, 25));
        labelLicUnitMode.setMaximumSize(new Dimension(60, 25));
        labelLicUnitMode.setBackground(Color.BLACK);
        labelLicUnitMode.setForeground(Color.WHITE);
        lepanelLicUnitMode.add(labelLicUnitMode);

        // Built from licUnitModeList, so licUnitMode must be a valid index into that array or the
        // next line throws ArrayIndexOutOfBoundsException.
        licUnitModeSelect = new JComboBox(licUnitModeList);
        // The initial selection is set before the listener is attached, so restoring the saved
        // mode does not trigger a report update.
        licUnitModeSelect.setSelectedItem(licUnitModeList[licUnitMode]);
        // Stores the chosen index in the shared licUnitMode; when no panels are loaded yet the
        // choice is only stored and used by the next update.
        licUnitModeSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox)e.getSource();
                licUnitMode = cb.getSelectedIndex();
                // Both null and an empty array skip the update, so changing options before any
                // data is loaded is harmless.
                if (ViewerControl.aJPanels != null) {
                    if (ViewerControl.aJPanels.length > 0) {
                        if (traceMode > 1) System.out.println("reportView: licUnitModeSelect");
                        updateResultsAndReport(true);
                        // gotoIndex is set to 3 only after the update has run, and only on this
                        // loaded-data path.
                        gotoIndex = 3;
                    }
                }
            }
        });
        labelLicUnitMode.setLabelFor(licUnitModeSelect);
        licUnitModeSelect.setBackground(Color.WHITE);
        licUnitModeSelect.setForeground(PeltaNex.cbColor);
        licUnitModeSelect.setBackground(PeltaNex.cbBgColor);
        lepanelLicUnitMode.add(licUnitModeSelect);
        optionInnerPane.add(lepanelLicUnitMode);

        // T2Fitting
        // --------------------------------
        JPanel lepanelT2Fitting = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lepanelT2Fitting.setMinimumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelT2Fitting.setPreferredSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelT2Fitting.setMaximumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelT2Fitting.setBackground(Color.BLACK);
        lepanelT2Fitting.setForeground(Color.WHITE);
        JLabel labelT2Fitting = new JLabel("T2*: ", JLabel.TRAILING);
        labelT2Fitting.setMinimumSize(new Dimension(60, 25));
        labelT2Fitting.setPreferredSize(new Dimension(60, 25));
        labelT2Fitting.setMaximumSize(new Dimension(60, 25));
        labelT2Fitting.setBackground(Color.BLACK);
        labelT2Fitting.setForeground(Color.WHITE);
        lepanelT2Fitting.add(labelT2Fitting);

        // Same pattern as the LIC unit box: T2FittingMode must index T2FittingList, and the
        // listener is added after the initial selection.
        T2FittingSelect = new JComboBox(T2FittingList);
        T2FittingSelect.setSelectedItem(T2FittingList[T2FittingMode]);
        T2FittingSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox)e.getSource();
                T2FittingMode = cb.getSelectedIndex();
                if (ViewerControl.aJPanels != null) {
                    if (ViewerControl.aJPanels.length > 0) {
                        if (traceMode > 1) System.out.println("reportView: T2FittingSelect");
                        updateResultsAndReport(true);
                        gotoIndex = 3;
                    }
                }
            }
        });
        labelT2Fitting.setLabelFor(T2FittingSelect);
        T2FittingSelect.setBackground(Color.WHITE);
        lepanelT2Fitting.add(T2FittingSelect);
        optionInnerPane.add(lepanelT2Fitting);

        // T2 Conversion mode data
        // -----------------------
        JPanel lepanelLicT2Mode = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lepanelLicT2Mode.setMinimumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicT2Mode.setPreferredSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicT2Mode.setMaximumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicT2Mode.setBackground(Color.BLACK);
        lepanelLicT2Mode.setForeground(Color.WHITE);
        JLabel labelLicT2Mode = new JLabel("LIC T2*: ", JLabel.TRAILING);
        labelLicT2Mode.setMinimumSize(new Dimension(60, 25));
        labelLicT2Mode.setPreferredSize(new Dimension(60, 25));
        labelLicT2Mode.setMaximumSize(new Dimension(60, 25));
        labelLicT2Mode.setBackground(Color.BLACK);
        labelLicT2Mode.setForeground(Color.WHITE);
        lepanelLicT2Mode.add(labelLicT2Mode);

        // Reuses the class-level combo box and gives it licT2ModeModel, the same model object that
        // setMRField later replaces for 3T data.
        licT2ModeSelect.setModel(licT2ModeModel);
        // Looks the item up in t2ConversionList, the 1.5T list, so licT2Mode must be a valid index
        // into it at construction time.
        licT2ModeSelect.setSelectedItem(t2ConversionList[licT2Mode]);
        licT2ModeSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox)e.getSource();
                licT2Mode = cb.getSelectedIndex();
                if (ViewerControl.aJPanels != null) {
                    if (ViewerControl.aJPanels.length > 0) {
                        if (traceMode > 1) System.out.println(" updateResultsAndReport");
                        if (traceMode > 1) System.out.println("reportView: licT2ModeSelect");
                        updateResultsAndReport(true);
                        gotoIndex = 3;
                    }
                }
            }
        });
        labelLicT2Mode.setLabelFor(licT2ModeSelect);
        licT2ModeSelect.setBackground(Color.WHITE);
        licT2ModeSelect.setForeground(PeltaNex.cbColor);
        licT2ModeSelect.setBackground(PeltaNex.cbBgColor);
        lepanelLicT2Mode.add(licT2ModeSelect);
        optionInnerPane.add(lepanelLicT2Mode);

        // SIR Conversion mode data
        // -----------------------
        JPanel lepanelLicSIRMode = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lepanelLicSIRMode.setMinimumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicSIRMode.setPreferredSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicSIRMode.setMaximumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelLicSIRMode.setBackground(Color.BLACK);
        lepanelLicSIRMode.setForeground(Color.WHITE);
        JLabel labelLicSIRMode = new JLabel("LIC SIR: ", JLabel.TRAILING);
        labelLicSIRMode.setMinimumSize(new Dimension(60, 25));
        labelLicSIRMode.setPreferredSize(new Dimension(60, 25));
        labelLicSIRMode.setMaximumSize(new Dimension(60, 25));
        labelLicSIRMode.setBackground(Color.BLACK);
        labelLicSIRMode.setForeground(Color.WHITE);
        lepanelLicSIRMode.add(labelLicSIRMode);

        // Mirrors the LIC T2* row: the shared model from licSIRModeModel, an initial item from
        // SIRConversionList, then a listener that stores licSIRMode.
        licSIRModeSelect.setModel(licSIRModeModel);
        licSIRModeSelect.setSelectedItem(SIRConversionList[licSIRMode]);
        licSIRModeSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox)e.getSource();
                licSIRMode = cb.getSelectedIndex();
                if (ViewerControl.aJPanels != null) {
                    if (ViewerControl.aJPanels.length > 0) {
                        if (traceMode > 1) System.out.println("reportView: licSIRModeSelect");
                        updateResultsAndReport(true);
                        gotoIndex = 3;
                    }
                }
            }
        });
        labelLicSIRMode.setLabelFor(licSIRModeSelect);
        licSIRModeSelect.setBackground(Color.WHITE);
        licSIRModeSelect.setForeground(PeltaNex.cbColor);
        licSIRModeSelect.setBackground(PeltaNex.cbBgColor);
        lepanelLicSIRMode.add(licSIRModeSelect);
        optionInnerPane.add(lepanelLicSIRMode);

        // Select mode
        // --------------------------------
        JPanel lepanelSelectMode = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
        lepanelSelectMode.setMinimumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelSelectMode.setPreferredSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelSelectMode.setMaximumSize(new Dimension(leftPanelWidth - 30, 30));
        lepanelSelectMode.setBackground(Color.BLACK);
        lepanelSelectMode.setForeground(Color.WHITE);
        JLabel labelSelectMode = new JLabel("Select: ", JLabel.TRAILING);
        labelSelectMode.setMinimumSize(new Dimension(60, 25));
        labelSelectMode.setPreferredSize(new Dimension(60, 25));
        labelSelectMode.setMaximumSize(new Dimension(60, 25));
        labelSelectMode.setBackground(Color.BLACK);
        labelSelectMode.setForeground(Color.WHITE);
        lepanelSelectMode.add(labelSelectMode);
        selectModeSelect.setModel(selectModeModel);
        // selectMode must index selectModeList; unlike the rows above, the label, colours and
        // listener are set up after the model and selection.
        selectModeSelect.setSelectedItem(selectModeList[selectMode]);
        labelSelectMode.setLabelFor(selectModeSelect);
        selectModeSelect.setBackground(Color.WHITE);
        selectModeSelect.setForeground(PeltaNex.cbColor);
        selectModeSelect.setBackground(PeltaNex.cbBgColor);
        // Like the other option boxes, it stores selectMode and only recomputes results once
        // ViewerControl.aJPanels holds at least one panel.
        selectModeSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox)e.getSource();
                selectMode = cb.getSelectedIndex();
                if (ViewerControl.aJPanels != null) {
                    if (ViewerControl.aJPanels.length > 0) {
                        if (traceMode > 1) System.out.println("reportView: selectModeSelect");
                        updateResultsAndReport(true);
                        gotoIndex = 3;
                    }
                }
            }
        });
        lepanelSelectMode.add(selectModeSelect);
        optionInnerPane.add(lepanelSelectMode);

        optionPane.add(optionInnerPane);
        leftReportPane.add(optionPane);

        // Text language choice
        //
        JPanel textLanguagePane = new JPanel();
        textLanguagePane.setBackground(Color.BLACK);
        textLanguagePane.setForeground(Color.WHITE);
        textLanguagePane.setLayout(new BoxLayout(textLanguagePane, BoxLayout.PAGE_AXIS));
        Border  borderTextOption  = BorderFactory.createEtchedBorder(
                EtchedBorder.LOWERED, new Color(0, 0, 0), new Color(64, 64, 64));
        Border  titleTextOption   = BorderFactory.createTitledBorder(
                borderTextOption, "Language", TitledBorder.LEADING,
                TitledBorder.TOP, BOLD_FONT, Color.GRAY);
        textLanguagePane.setBorder(titleTextOption);
        textLanguagePane.setMinimumSize(new Dimension(leftPanelWidth - 20, 60));
        textLanguagePane.setPreferredSize(new Dimension(leftPanelWidth - 20, 60));
        textLanguagePane.setMaximumSize(new Dimension(leftPanelWidth - 20, 60));

        JPanel textLanguageInnerPane = new JPanel();
        textLanguageInnerPane.setBackground(Color.BLACK);
        textLanguageInnerPane.setForeground(Color.WHITE);
        textLanguageInnerPane.setLayout(new BoxLayout(textLanguageInnerPane, BoxLayout.PAGE_AXIS));
        textLanguageInnerPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        textLanguageInnerPane.setMinimumSize(new Dimension(leftPanelWidth - 30, 30));
        textLanguageInnerPane.setPreferredSize(new Dimension(leftPanelWidth - 30, 30));
        textLanguageInnerPane.setMaximumSize(new Dimension(leftPanelWidth - 30, 30));

        // The display model uses availableLanguagesLongNames while the search below uses
        // availableLanguages, so the two arrays must list languages in the same order for an index
        // to mean the same language in both.
        languageCBModel =
                new DefaultComboBoxModel(availableLanguagesLongNames);
        listLanguagesSelect = new JComboBox();
        listLanguagesSelect.setModel(languageCBModel);
        // Selects the entry whose short code equals reportLanguage and stops at the first match;
        // with no match the model keeps its first entry selected.
        for (int lang = 0; lang < availableLanguages.length; lang++) {
            if (availableLanguages[lang].equals(reportLanguage)) {
                listLanguagesSelect.setSelectedIndex(lang);
                break;
            }
        }
        // Index 0 is reached either by a match at position 0 or by no match at all; both cases set
        // reportLanguage to "EN" and reportLanguageNumber to 0.
        if (listLanguagesSelect.getSelectedIndex() == 0) {
            reportLanguage = "EN";
            reportLanguageNumber = 0;
        }
        // changing the language saves the config and rebuilds the report
        listLanguagesSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox)e.getSource();
                // Skips the work when the index has not changed, so a repeated selection of the
                // same language neither rewrites the config nor rebuilds the report.
                if (reportLanguageNumber != cb.getSelectedIndex()) {
                    reportLanguageNumber = cb.getSelectedIndex();
                    reportLanguage = availableLanguages[cb.getSelectedIndex()];
                    if (traceMode > 1) System.out.println("writeConfig from ReportView/listLanguagesSelect");
                    Config.writeConfig();
                    // BorderLayout places the panel that setReport adds with no constraint in the
                    // centre, so the new editor fills the whole right pane.
                    rightReportPane.setLayout(new BorderLayout());
                    setReport(false);
                }
            }
        });
        textLanguageInnerPane.add(listLanguagesSelect);
        textLanguagePane.add(textLanguageInnerPane);
        leftReportPane.add(textLanguagePane);

        // Text mode choice
        //
        JPanel textModePane = new JPanel();
        textModePane.setBackground(Color.BLACK);
        textModePane.setForeground(Color.WHITE);
        textModePane.setLayout(new BoxLayout(textModePane, BoxLayout.PAGE_AXIS));
        Border  borderTextMode  = BorderFactory.createEtchedBorder(
                EtchedBorder.LOWERED, new Color(0, 0, 0), new Color(64, 64, 64));
        Border  titleTextMode   = BorderFactory.createTitledBorder(
                borderTextMode, "Copy mode", TitledBorder.LEADING,
                TitledBorder.TOP, BOLD_FONT, Color.GRAY);
        textModePane.setBorder(titleTextMode);
        textModePane.setMinimumSize(new Dimension(leftPanelWidth - 20, 110));
        textModePane.setPreferredSize(new Dimension(leftPanelWidth - 20, 110));
        textModePane.setMaximumSize(new Dimension(leftPanelWidth - 20, 110));

        JPanel textModeInnerPane = new JPanel();
        textModeInnerPane.setBackground(Color.BLACK);
        textModeInnerPane.setForeground(Color.WHITE);
        textModeInnerPane.setLayout(new BoxLayout(textModeInnerPane, BoxLayout.PAGE_AXIS));
        textModeInnerPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        textModeInnerPane.setMinimumSize(new Dimension(leftPanelWidth - 30, 30));
        textModeInnerPane.setPreferredSize(new Dimension(leftPanelWidth - 30, 30));
        textModeInnerPane.setMaximumSize(new Dimension(leftPanelWidth - 30, 30));

        // The index of this list is what reportMode holds and what copyToClipboard receives, e.g.
        // 3 selects "Only results".
        String[] textModeList = { "All", "Report body", "Results and conclusion", "Only results"};
        DefaultComboBoxModel textModeCBModel =
                new DefaultComboBoxModel(textModeList);
        JComboBox  textMode = new JComboBox();
        textMode.setModel(textModeCBModel);
        // reportMode must be between 0 and 3 here; it is set before the listener is attached, so
        // the saved mode does not trigger a copy.
        textMode.setSelectedIndex(reportMode);
        // changing the copy mode saves the config and copies the report part
        textMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox)e.getSource();
                // A changed mode is saved with Config.writeConfig before the copy, so the config
                // already holds the new mode when the clipboard is filled.
                if (cb.getSelectedIndex() != reportMode) {
                    reportMode = cb.getSelectedIndex();
                    if (traceMode > 1) System.out.println("writeConfig from ReportView/textMode");
                    Config.writeConfig();
                    ((TextResultPanel) contentTextPane).copyToClipboard(reportMode);
                }
            }
        });

        textModeInnerPane.add(textMode);
        textModePane.add(textModeInnerPane);

        // The button label and the keyboard shortcut share this one action, which copies using
        // whatever reportMode currently holds.
        Action text2Clipboard =  new AbstractAction("Copy (ctrl-C)") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((TextResultPanel) contentTextPane).copyToClipboard(reportMode);
            }
        };

        // The keystroke is stored on the action so the input map below can read it back instead of
        // building it a second time.
        text2Clipboard.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke("control C"));

        JPanel copyButtonPane = new JPanel();
        copyButtonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
        copyButtonPane.setBackground(Color.BLACK);
        copyButtonPane.setForeground(Color.WHITE);
        copyButtonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        copyButtonPane.setMinimumSize(new Dimension(leftPanelWidth - 30, 55));
        copyButtonPane.setPreferredSize(new Dimension(leftPanelWidth - 30, 55));
        copyButtonPane.setMaximumSize(new Dimension(leftPanelWidth - 30, 55));

        JButton buttonCopy = new JButton(text2Clipboard);
        // The action is registered under the name "text2Clipboard"; the input map entry below must
        // use the same name for ctrl-C to reach it.
        buttonCopy.getActionMap().put("text2Clipboard", text2Clipboard);
        // ctrl-C triggers the copy action while the window has focus
        buttonCopy.getInputMap
                (JComponent.WHEN_IN_FOCUSED_WINDOW).put
                ((KeyStroke)
                                text2Clipboard.getValue(Action.ACCELERATOR_KEY), "text2Clipboard");
        copyButtonPane.add(buttonCopy);
        textModePane.add(copyButtonPane);
        leftReportPane.add(textModePane);

        // *******************************************************
        // Right Panel contains report editor area

        rightReportPane = new JPanel();
        rightReportPane.setLayout(new BoxLayout(rightReportPane, BoxLayout.LINE_AXIS));
        rightReportPane.setBackground(Color.BLACK);
        // The right pane's width is the application's width less leftPanelWidth, e.g. 1000 and 250
        // give 750, so both panes together fill the window width.
        rightReportPane.setMinimumSize(new Dimension(PeltaNex.minWidth - leftPanelWidth,
                PeltaNex.minHeight    - subPanelHeight));
        rightReportPane.setPreferredSize(new Dimension(PeltaNex.preferredWidth - leftPanelWidth,
                PeltaNex.preferredHeight - subPanelHeight));
        rightReportPane.setMaximumSize(new Dimension(PeltaNex.maxWidth - leftPanelWidth,
                PeltaNex.maxHeight - subPanelHeight));
        rightReportPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // placeholder editor until a report is built
        contentTextPane = new TextResultPanel("html", "No data", css);
        // The editor starts with the text "No data" and stays until setReport(false) replaces it.
        rightReportPane.add(contentTextPane);

        // Order matters under LINE_AXIS: the options column is added first so it appears on the
        // left.
        add(leftReportPane);
        add(rightReportPane);
    }

    /**
     * Switches the LIC conversion lists by field strength: above 2 uses the 3T lists and titles
     * the box "Options (3T)", otherwise the 1.5T lists and "Options (1.5T)"; e.g. 3.0 picks 3T and
     * 1.5 or exactly 2 picks 1.5T. A null mf throws NullPointerException when unboxed.
     */
    public static void setMRField(Double mf) {
        if (mf > 2 ) {
            licT2ModeModel     = new DefaultComboBoxModel(t23TConversionList);
            licSIRModeModel     = new DefaultComboBoxModel(SIR3TConversionList);
            setOptionTitle("3");
        } else {
            licT2ModeModel     = new DefaultComboBoxModel(t2ConversionList);
            licSIRModeModel     = new DefaultComboBoxModel(SIRConversionList);
            setOptionTitle("1.5");
        }
        // The new models start with their first item selected, which is why licT2Mode and
        // licSIRMode are reset to 0 just below to stay in step with the boxes.
        licT2ModeSelect.setModel(licT2ModeModel);
        licSIRModeSelect.setModel(licSIRModeModel);
        licT2Mode  = 0;
        licSIRMode = 0;
    }

    /**
     * Rebuilds the titled border with the given text inside "Options (…T)", e.g. "3" gives
     * "Options (3T)"; optionPane must already exist, so the constructor has to run first.
     */
    public static void setOptionTitle(String text) {
        borderUnitOption  = BorderFactory.createEtchedBorder(
                EtchedBorder.LOWERED, new Color(0, 0, 0), new Color(64, 64, 64));
        titleUnitOption   = BorderFactory.createTitledBorder(
                borderUnitOption, "Options (" + text + "T)", TitledBorder.LEADING,
                TitledBorder.TOP, BOLD_FONT, Color.GRAY);
        // Border objects are not edited in place here; a new titled border is set and the pane
        // repainted so the new title shows.
        optionPane.setBorder(titleUnitOption);
        optionPane.repaint();
    }

    /**
     * When alreadyUpdating is true nothing changes beyond the trace output; with false the editor
     * is thrown away and rebuilt from current data.
     */
    public static void setReport(boolean alreadyUpdating) {
        if (traceMode > 1) System.out.println("setReport (start) with param alreadyUpdating=" + alreadyUpdating);
        if (! alreadyUpdating) {
            // Clears the old editor first so the pane holds only the new TextResultPanel after the
            // add below.
            rightReportPane.removeAll();
            contentTextPane = new TextResultPanel("html", "", css);
            // get table content inside editor
            ((TextResultPanel) contentTextPane).buildEditorContent();
            rightReportPane.add(contentTextPane);
            // revalidate lays out the new child and repaint draws it; without them the swapped
            // panel may not appear until the next resize.
            rightReportPane.revalidate();
            rightReportPane.repaint();
        }
        if (traceMode > 1) System.out.println("... setReport (end)");
    }

    /**
     * True when "win" appears anywhere in the lower-cased os.name, e.g. "windows 10".
     */
    public static boolean isWindows() {
        if (OS.indexOf("win") >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when "mac" appears anywhere in the lower-cased os.name, e.g. "mac os x".
     */
    public static boolean isMac() {
        if (OS.indexOf("mac") >= 0) {
            return true;
        } else {
            return false;
        }
    }
}
