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

// Configuration panel: declares the Swing widgets, combo box models, option lists
// and settings flags it uses.
public class Config extends JPanel implements ActionListener, FocusListener {
	  /**
	   * Static like the widgets, so the list is shared by every Config instance.
	   */
	  private static String[] userCombolist;

	  /**
	   * All widgets are static, so every Config instance shares one set; building a second panel
	   * replaces these references for the first as well.
	   */
	  private static JTextField currentUserNameField;
	  private static JTextField currentUserFirstNameField;
	  private static JTextField currentUserPrefixField;
	  private static JTextField currentUserSuffixField;
	  private static JTextField currentUserEmailField;
	  private static JTextField currentUserDepartmentField;
	  private static JTextField institutionField;
	  private static JTextField addressField;
	  private static JTextField zipCodeField;
	  private static JTextField townField;
	  private static JTextField rootPacsField;
	  private static JTextField portField;
	  private static JTextField aetField;
	  private static JTextField hostSCUField;
	  private static JTextField portSCUField;
	  private static JTextField aetSCUField;

	  private static JTextField importFolderField;
	  private static JTextField exportFolderField;
	  private static JTextField liverRoisField;
	  private static JTextField muscleRoisField;
	  private static JTextField spleenRoisField;
	  private static JTextField pancreasRoisField;
	  private static JTextField heartRoisField;
	  private static JTextField fatRoisField;
	  private static JTextField tubeRoisField;
	  private static JTextField otherRoisField;
	  private static JTextArea mergeField;

	  /**
	   * Raw JComboBox type: items and the selected item come back as Object and need a cast.
	   */
	  private static JComboBox listLanguagesSelect;
	  private static JComboBox listUser;
	  private static JComboBox listPrefix;
	  private static JComboBox listSuffix;
	  private static JComboBox countrySelect;
	  private static JComboBox traceSelect;
	  private static JComboBox T2FittingSelect;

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
	  private static JComboBox viewProtocolsSelect;

	  private static JComboBox scpSelect;
	  private static JComboBox exportSelect;

	  private static JComboBox pacsSelect;
	  private static JComboBox scuModalitySelect;

	  static int T2FittingMode=5;

	  /**
	   * These settings start at 0 until something assigns them; the 3T variants are separate
	   * fields and keep their own values.
	   */
	  static int licUnitMode=0;
	  static int licT2Mode=0;
	  static int licSIRMode=0;
	  static int licT2Mode3T=0;
	  static int licSIRMode3T=0;

	  static int selectMode=0;
	  static int selectMode3T=0;

	  /**
	   * Two entries, at indices 0 and 1.
	   */
	  static String[] internetExportList= {"No data saving",
			  "On-line saving"};

	  /**
	   * Three entries, at indices 0 to 2.
	   */
	  static String[] traceList= {"No logs","Simple logs","Detailled logs"};

	  static String defaultUserName="";

	  static boolean noWrite=false;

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

	  private static JCheckBox allowToAddRoiCB;
	  private static JCheckBox noExclusionCB;
	  private static JCheckBox unlimitSelectionCB;
	  private static JCheckBox forceUncompressCB;
	  private static JCheckBox showParsingErrorsCB;
	  private static JCheckBox automaticXYRegistrationCB;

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
	  static DefaultComboBoxModel languageCBModel;
	  static DefaultComboBoxModel protocolCBModel;
}
