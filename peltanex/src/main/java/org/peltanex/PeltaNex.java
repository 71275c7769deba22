package org.peltanex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;

/**
 * Main class: the settings and state shared by all the classes of the program, the start-up and
 * the main window. It is not a Component (its static getWidth() would clash with
 * Component.getWidth()), so the window is the separate frame mainFrame.
 */
public class PeltaNex {

	/** Running version, as written in the version folders' Version.txt. */
	private static final String VERSION = "2018.08.14";

	// ******************************************************************************************
	// Paths and constants
	static final String FILE_SEPARATOR = System.getProperty("file.separator");
	/** The install folder is the working folder, as for the Updater. */
	static final String DEFAULT_PATH = System.getProperty("user.dir");
	static final String DEFAULT_PATH_OPEN = DEFAULT_PATH;
	static final String CONFIG_FILE_PATH = DEFAULT_PATH + FILE_SEPARATOR + "my_config" + FILE_SEPARATOR + "Config.txt";
	static final String RESULT_PATH = DEFAULT_PATH + FILE_SEPARATOR + "my_data";
	static final String SAMPLE_PATH = DEFAULT_PATH + FILE_SEPARATOR + "samples";
	/** Created by DicomParser with a plain mkdir, so its parent is the install folder. */
	static final String TMP_PATH = DEFAULT_PATH + FILE_SEPARATOR + "tmp";
	static final String CRLF = System.getProperty("line.separator");
	/**
	 * This is fixed when the class loads, so the expiry check uses the start time, however long
	 * the program runs.
	 */
	static final Date NOW = new Date();

	// Bundled resources. Each stream can be read only once.
	static final InputStream ICON_FILE = PeltaNex.class.getResourceAsStream("Ressources/PeltaNex.png");
	static final InputStream ICON_MAIL_FILE = PeltaNex.class.getResourceAsStream("Ressources/Email.png");
	static final InputStream ICON_STOP_FILE = PeltaNex.class.getResourceAsStream("Ressources/Stop.png");
	static final InputStream ICON_CLOUD_FILE = PeltaNex.class.getResourceAsStream("Ressources/Cloud.png");
	static final InputStream ICON_PATIENT_FILE = PeltaNex.class.getResourceAsStream("Ressources/Patient.png");
	static final InputStream ICON_ZIP_FILE = PeltaNex.class.getResourceAsStream("Ressources/Zip.png");
	static final InputStream ICON_HELP_FILE = PeltaNex.class.getResourceAsStream("Ressources/Help.png");
	static final InputStream ICON_FOLDER_FILE = PeltaNex.class.getResourceAsStream("Ressources/Folder.png");
	static final InputStream ICON_LINKED_FILE = PeltaNex.class.getResourceAsStream("Ressources/Linked.png");
	static final InputStream ICON_LINKING_FILE = PeltaNex.class.getResourceAsStream("Ressources/Linking.png");
	static final InputStream ICON_UNLINKED_FILE = PeltaNex.class.getResourceAsStream("Ressources/Unlinked.png");
	static final InputStream ICON_UPDATE_FILE = PeltaNex.class.getResourceAsStream("Ressources/Update.png");
	static final InputStream LANGUAGES_FILE = PeltaNex.class.getResourceAsStream("Ressources/ReportLanguages_UTF_16_LE.txt");

	/**
	 * Config.loadCountries fills these by index and never resizes them: index 0 is the prompt,
	 * then one slot per line of the countries file. The file is read here once to size them, and
	 * its bytes are handed on as COUNTRIES_FILE.
	 */
	static final InputStream COUNTRIES_FILE;
	static String[] countries;
	static String[] countriesCode;
	static {
		// If the read fails, the arrays get one slot (the prompt) and COUNTRIES_FILE is empty. A
		// missing resource makes in null, and its NullPointerException is caught like a read
		// error.
		byte[] list = new byte[0];
		try (InputStream in = PeltaNex.class.getResourceAsStream("Ressources/Countries.txt")) {
			list = in.readAllBytes();
		} catch (Exception ex) {
			System.out.println("Exception when reading countries file ");
		}
		COUNTRIES_FILE = new ByteArrayInputStream(list);
		// The count uses the platform charset and lines(), so a trailing line break adds no line.
		// For example, "a\nb\n" gives 2 lines and arrays of 3, and no bytes give arrays of 1.
		int nbCountries = (int) new BufferedReader(new StringReader(new String(list))).lines().count();
		countries = new String[nbCountries + 1];
		countriesCode = new String[nbCountries + 1];
	}

	// ******************************************************************************************
	// Version, update and internet state
	/** Computed at start from NOW and the version limit; false until then. */
	static boolean versionIsOk = false;
	static String limitVersion = "";
	static String typeVersion = "info";
	static String textVersion = "";
	static boolean versionBlinking = false;
	/** Below 0 until Internet.checkInternet has tested the access. */
	static int internetStatus = -1;
	/**
	 * Above 0, updates are on. setInternetLabel reads this with internetStatus 2: on-line, 1: site
	 * not reachable, 0: no access.
	 */
	static int internetUpdate = 1;
	static int saveInternetData = 0;
	static String updateMode = "Update";
	static String httpMode = "https";
	static String webSite = "localhost/";
	static String testWebSite = "localhost";
	/** Never set: update checking, and so the expiry check, always runs. */
	static final boolean noUpdateChecking = false;
	/**
	 * When true, the Updater is started in "update" mode at exit. It is set by updateExists.
	 */
	static boolean newInstall = false;
	static boolean newLicense = false;
	/**
	 * When true, exit waits for Dicom.scuThread to end after the results are sent.
	 */
	static boolean noQuit = false;
	/** "last", "previous" or "older" when a version switch is asked for; "" for none. */
	static String switchTo = "";
	/**
	 * This is passed as the second argument to Updater.jar.
	 */
	static String updateComplement = "";
	/**
	 * When true, the import folder is kept at exit.
	 */
	static boolean noDeleteImportPath = false;
	static boolean isLocalLastVersion = false;
	static String lastVersionUsed = "";

	// ******************************************************************************************
	// Users (parallel arrays) and the current user
	static String[] userNames = {""};
	/**
	 * These are parallel to userNames, which alone sets the valid index range. Shorter arrays read
	 * as "" through item().
	 */
	static String[] userEmails = {""};
	static String[] userFirstnames = {""};
	static String[] userPrefixes = {""};
	static String[] userSuffixes = {""};
	static String[] userDepartments = {""};
	static String[] userRadios = {""};
	static String[] userCodes = {""};
	static int currentUserRank = 0;
	static String currentUserName = "";
	static String currentUserEmail = "";
	static String currentUserFirstName = "";
	static String currentUserPrefix = "";
	static String currentUserSuffix = "";
	static String currentUserDepartment = "";
	static String currentUserId = "";
	/**
	 * Index 0, "", means no prefix or suffix.
	 */
	static String[] itemsPrefix = {"", "Dr", "Pr", "Mr", "Mrs", "Ms"};
	static String[] itemsSuffix = {"", "MD", "PhD", "MSc"};
	static DefaultComboBoxModel currentUserModel;

	// Institution
	static String institution = "";
	static String address = "";
	static String zipCode = "";
	static String town = "";
	static String country = "";
	static String countryCode = "";

	// ******************************************************************************************
	// Settings kept in Config.txt (int flags: 1 = on)
	static int traceMode = 0;
	static int viewProtocols = 0;
	static int multiPeaks = 6;
	static int noiseMode = 0;
	static int dicomSCP = 0;
	static String dicomAET = "peltanex";
	static int dicomPort = 104;
	static String dicomSCUHost = "";
	static String dicomSCUAET = "";
	static int dicomSCUPort = 0;
	static String dicomSCUModality = "OT";
	static String rootPacs = "";
	static String pacsSystem = "None";
	static String importPath = DEFAULT_PATH + FILE_SEPARATOR + "fromPACS";
	static String exportPath = DEFAULT_PATH + FILE_SEPARATOR + "toPACS";
	static int exportMode = 0;
	static int autoImport = 1;
	static int autoBrowsing = 1;
	static int autoSelection = 1;
	static int automaticXYRegistration = 0;
	/**
	 * As a whole-string regular expression, this matches any name containing "_eco" then a digit,
	 * e.g. "abd_eco4_bh".
	 */
	static String mergeSeriesIfContains = ".*_eco[0-9].*";
	static String reportLanguage = "EN";
	static int reportMode = 0;
	static int saveCsvFile = 1;
	static int saveAnonymData = 0;
	static int saveJsonFile = 1;
	static int saveCurveFile = 1;
	static int saveReportFile = 1;
	static int saveRTFFile = 1;
	static int savePdfFile = 0;
	static int saveViewerFile = 1;
	static int saveResultFile = 1;
	static int exportCurve = 1;
	static int exportViewer = 1;
	static int exportResult = 1;
	static int exportReport = 1;
	static int unlimitSelection = 0;
	static int forceUncompress = 0;
	static int showParsingErrors = 0;
	static int noExclusion = 0;
	static int allowToAddRoi = 1;
	static double heartT2starLimit = 20.0;
	static double heart3TT2starLimit = 12.0;
	static int listingMode = 0;
	static int surfaceCoilMode = 0;
	static int csvImportAllowed = 0;
	static int locationSelectionMode = 2;
	static int stopShowSample = 0;
	static int stopShowHelp = 0;
	static String lastPathOpen = DEFAULT_PATH_OPEN;
	// the ROIs that the CSV export and import lay out: L1, L2, L3, M1, M2 and S (then the noise N)
	static int roiLiver = 3;
	static int roiMuscle = 2;
	static int roiSpleen = 1;
	static int roiPancreas = 0;
	static int roiHeart = 0;
	static int roiFat = 0;
	static int roiTube = 0;
	static int roiOther = 0;
	static int roiBoneMarrow = 0;

	// Analysis options, copied from Config at start (ViewerControl.initOptions)
	static int T2FittingMode = 5;
	static int licUnitMode = 0;
	static int licT2Mode = 0;
	static int licSIRMode = 0;
	static int licT2Mode3T = 0;
	static int licSIRMode3T = 0;
	static int selectMode = 0;
	static int selectMode3T = 0;

	// ******************************************************************************************
	// Lists for the combo boxes: the index is the stored option value
	static String[] T2FittingList = {"Optimal", "Basic", "Offset", "In phase", "Out of phase", "Subtraction", "Truncation", "Complex"};
	static String[] t2ConversionList = {"Garbowski", "Henninger", "Wood"};
	static String[] t23TConversionList = {"Gandon 3T", "Garbowski / 2", "Henninger / 2"};
	static String[] SIRConversionList = {"Alustiza", "Gandon"};
	static String[] SIR3TConversionList = {"Gandon"};
	static String[] selectModeList = {"T2* and SIR", "T2* with checks", "SIR"};
	static String[] licUnitModeList = {"\u00b5mol/g", "mg/g"};
	static String[] noiseModeList = {"Mean of noise ROIs", "Max of noise ROIs", "Mean SD of ROIs", "Offset fit"};
	/** Index = number of fat peaks used by the complex fit (0: no complex fit). */
	static String[] peakList = {"None", "1 peak", "2 peaks", "3 peaks", "4 peaks", "5 peaks", "6 peaks"};
	static String[] exportList = {"None", "Folder", "DICOM node", "DICOM node at exit"};
	static String[] scpList = {"Off", "On"};
	static String[] scuModalityList = {"OT", "MR"};
	static String[] pacsList = {"None", "Telemis"};
	/** Index 0 is the placeholder; the first letter of the others names the ROI type. */
	static String[] roiList = {"Add ...", "Liver", "Muscle", "Spleen", "Pancreas", "Heart", "Fat", "Bone marrow", "Tube", "Other"};
	static String[] availableLanguages = {"EN"};
	static String[] availableLanguagesLongNames = {"English"};
	static int reportLanguageNumber = 0;

	// Shared combo-box models
	static DefaultComboBoxModel noiseModeModel = new DefaultComboBoxModel(noiseModeList);
	static DefaultComboBoxModel selectModeModel = new DefaultComboBoxModel(selectModeList);
	static DefaultComboBoxModel licSIRModeModel = new DefaultComboBoxModel(SIRConversionList);
	static DefaultComboBoxModel licT2ModeModel = new DefaultComboBoxModel(t2ConversionList);
	/** Built with the window, as "Select ...", the protocols, then "Add a ...". */
	static DefaultComboBoxModel protocolCBModel;

	// Protocols, organs and analysis constants
	static String[] protocols = {"Iron & fat"};
	static String currentProtocol = "Iron & fat";
	/** Position = organ index of SinglePanel.T2starResults. */
	static char[] organs = {'L', 'M', 'S', 'P', 'H', 'F', 'B'};
	/** Fat peaks {relative amplitude, shift from water in ppm}, the main peak first. */
	static double[][] fatPeaks = {{0.693, 3.40}, {0.128, 2.60}, {0.087, 3.80}, {0.048, 0.60}, {0.039, 0.39}, {0.004, 1.94}};
	/**
	 * fatPeaks amplitudes add up to 0.999.
	 */
	static String[][] anonymize = new String[0][2];
	static String[][] sequenceRecognized = new String[0][3];

	// ******************************************************************************************
	// Run-time state
	static Dicom dicom;
	static String patientPath = "";
	static String resultsToPacs = "";
	static int gotoIndex = -1;
	/**
	 * While true, updateResultsAndReport returns at once.
	 */
	static boolean alreadyUpdating = false;
	static boolean showSample = false;
	static int shapeMode = 0;

	// ******************************************************************************************
	// Window, sizes, fonts, cursors and icons
	static JFrame mainFrame;
	static JTabbedPane tabbedPane;
	static JPanel titlePane;
	static GridLayout titleGr;
	static JPanel userPane;
	static JPanel protocolsPanel;
	static JLabel versionLabel;
	static JComboBox listUserCB;
	private static JLabel internetLabel;
	private static JLabel helpLabel;

	/** The usable screen area; the window fills it. */
	private static final Rectangle SCREEN = GraphicsEnvironment.isHeadless() ? new Rectangle(0, 0, 1280, 1024)
			: GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	/**
	 * Without a screen (headless), these sizes come from a fixed 1280 by 1024 area.
	 */
	static int maxWidth = SCREEN.width;
	static int maxHeight = SCREEN.height;
	static int preferredWidth = SCREEN.width;
	static int preferredHeight = SCREEN.height;
	static int minWidth = 1000;
	static int minHeight = 700;
	static int leftPanelWidth = 250;
	/** Height around the tab contents: window title bar, title pane, tab headers and help line. */
	static int subPanelHeight = 130;

	static Font BOLD_FONT = new Font("SansSerif", Font.BOLD, 12);
	static Font PLAIN_FONT = new Font("SansSerif", Font.PLAIN, 12);
	static Color cbColor = Color.WHITE;
	static Color cbBgColor = Color.DARK_GRAY;
	static final Cursor NAVIGATION_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final Cursor NAVIGATION_START_CURSOR = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
	static final Cursor NAVIGATION_END_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	static final Cursor CONTRAST_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	static ImageIcon PeltaNexIcon;
	static ImageIcon folderIcon;
	static ImageIcon updateIcon;
	static ImageIcon stopIcon;
	static ImageIcon linkedIcon;
	static ImageIcon unlinkedIcon;
	static ImageIcon linkingIcon;
	private static ImageIcon cloudIcon;
	private static ImageIcon helpIcon;
	/** Logo drawn on the selected viewer panel. */
	static Image SELECTED;

	static DateFormat slashDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	static DateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	static DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	static DateFormat longDateFormat = DateFormat.getDateInstance(DateFormat.LONG);

	// ******************************************************************************************

	public static void main(String[] args) {
		init();
		buildWindow();
		if (newLicense) {
			Config.enterRadiologist(0);
		}
		// This runs after the window exists, so the labels it sets are shown. Before the window,
		// showText drops the text.
		Internet.checkInternet();
		Internet.checkUpdates(limitVersion, VERSION);
		BrowserControl.tryAutoImport();
	}

	/**
	 * Start-up steps before the window, in the order the class initialisers need: the countries
	 * before the config (country codes), the config before the classes that copy settings when
	 * they load, the translations before the report and config panels.
	 */
	static void init() {
		Config.loadCountries();
		Config.readConfig();
		// This runs after readConfig, so the traceMode read from Config.txt is the one applied.
		Config.setTraceMode(traceMode);
		ViewerControl.initOptions();

		// expiry: the limit is the build date plus 200 days, the limit day included
		Version.main(new String[0]);
		try {
			// The pattern ends with a space, so the text needs one after the year, or parse throws
			// and the version counts as expired. Month names follow the default locale.
			Date limit = new SimpleDateFormat("d MMM yyyy ").parse(limitVersion);
			// 24L keeps the product in long. The added day keeps the limit day valid up to its
			// end.
			versionIsOk = NOW.before(new Date(limit.getTime() + 24L * 3600 * 1000));
		} catch (Exception ex) {
			versionIsOk = false;
		}

		// each stream reads once, so each icon is loaded once
		if (PeltaNexIcon == null) {
			PeltaNexIcon = Config.loadIcon("PeltaNex");
			folderIcon = Config.loadIcon("Folder");
			updateIcon = Config.loadIcon("Update");
			stopIcon = Config.loadIcon("Stop");
			linkedIcon = Config.loadIcon("Linked");
			unlinkedIcon = Config.loadIcon("Unlinked");
			linkingIcon = Config.loadIcon("Linking");
			cloudIcon = Config.loadIcon("Cloud");
			helpIcon = Config.loadIcon("Help");
			SELECTED = PeltaNexIcon.getImage();
		}
		if (TextResultPanel.reportTranslation == null) {
			TextResultPanel.reportTranslation = Config.loadReportTranslationTable();
		}

		// True when the "last" version folder names the running version.
		isLocalLastVersion = VersionSwitcher.getVersion("last").contains(VERSION);

		// mkdirs leaves existing folders as they are and reports no error.
		new File(CONFIG_FILE_PATH).getParentFile().mkdirs();
		new File(importPath).mkdirs();
		dicom = new Dicom();
		if (dicomSCP == 1) {
			dicom.startIntegratedStoreSCP();
		}

		// the export folder is erased when launching
		File exportDir = new File(exportPath);
		// If exportPath is a plain file, isDirectory is false and nothing is erased.
		// cleanDirectory keeps the folder itself.
		exportDir.mkdirs();
		if (exportDir.isDirectory()) {
			try {
				FileUtils.cleanDirectory(exportDir);
			} catch (IOException ex) {
				System.out.println("Export folder not emptied: " + ex.getMessage());
			}
		}
	}

	/**
	 * Builds and shows the main window: the title pane on top, the tabs, the help line at the
	 * bottom. Views keep their parts in static fields, so this runs once.
	 */
	static void buildWindow() {
		mainFrame = new JFrame("PeltaNex");
		mainFrame.setIconImage(PeltaNexIcon.getImage());
		// Closing is handled below, so preClosingTasks runs before exit. A close can't be
		// cancelled.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				preClosingTasks();
				System.exit(0);
			}
		});
		mainFrame.setLayout(new BorderLayout());

		// This is created before the tabs, so setHelpLabel calls from here on are shown, not
		// dropped by showText.
		helpLabel = new JLabel(" ", helpIcon, JLabel.LEADING);
		helpLabel.setFont(BOLD_FONT);

		// title pane: version, internet, program name, [protocols], user
		titleGr = new GridLayout(1, 4);
		titlePane = new JPanel(titleGr);

		versionLabel = new JLabel();
		// When limitVersion parses, a space follows its year and separates the date from the dash.
		versionLabel.setToolTipText("Valid until " + limitVersion + "- click to switch to another version");
		versionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				new VersionSwitcher();
			}
		});
		titlePane.add(versionLabel);

		internetLabel = new JLabel(" ", cloudIcon, JLabel.LEADING);
		titlePane.add(internetLabel);

		JLabel nameLabel = new JLabel("PeltaNex", PeltaNexIcon, JLabel.CENTER);
		nameLabel.setFont(BOLD_FONT.deriveFont(16f));
		titlePane.add(nameLabel);

		protocolsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		protocolsPanel.add(new JLabel("Protocol: "));
		protocolCBModel = new DefaultComboBoxModel(protocols);
		// With "Select ..." first, protocol i sits at combo index i + 1.
		protocolCBModel.insertElementAt("Select ...", 0);
		protocolCBModel.addElement("Add a ...");
		protocolCBModel.setSelectedItem(currentProtocol);
		// The listener is added after the initial selection, so that selection fires no event.
		JComboBox protocolCB = new JComboBox(protocolCBModel);
		protocolCB.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				String choice = (String) e.getItem();
				if (choice.startsWith("Add a ")) {
					JFrame protocolFrame = new JFrame("Protocol");
					protocolFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					protocolFrame.add(new ProtocolTable(choice));
					protocolFrame.pack();
					protocolFrame.setVisible(true);
					// This is deferred until the current event ends. The reselection fires
					// SELECTED again and takes the else branch with currentProtocol.
					SwingUtilities.invokeLater(() -> protocolCB.setSelectedItem(currentProtocol));
				} else {
					currentProtocol = choice;
					BrowserControl.updateSelectionInfos();
				}
			}
		});
		protocolsPanel.add(protocolCB);
		// When protocols are off, the panel is not added, so the grid has 4 cells.
		protocolsPanel.setVisible(viewProtocols == 1);
		if (viewProtocols == 1) {
			titlePane.add(protocolsPanel);
		}

		userPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		userPane.add(new JLabel("User: "));
		listUserCB = new JComboBox(new DefaultComboBoxModel(userNames));
		// The combo width comes from this text, not from the longest name.
		listUserCB.setPrototypeDisplayValue("Select a user name");
		userPane.add(listUserCB);
		titlePane.add(userPane);

		// tabs: ViewerView and ResultView stay direct children (saved as JPanel pictures)
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Browser", new BrowserView());
		tabbedPane.addTab("Viewer", new ViewerView());
		tabbedPane.addTab("Results", new ResultView());
		tabbedPane.addTab("Report", new ReportView());
		tabbedPane.addTab("Configuration", new Config());
		tabbedPane.addTab("About", new AboutPanel());

		// Config gave the user combo a new model, so the current user is selected again, with the
		// name parts the report is signed with, before the choices are listened to
		listUserCB.setSelectedItem(currentUserName);
		// An unknown currentUserName leaves the index at -1, and setSelectedUser then changes
		// nothing. save is false, so start-up writes no config.
		setSelectedUser(listUserCB.getSelectedIndex(), false);
		// This is added after the selection above, so that selection is not saved.
		listUserCB.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				setSelectedUser(listUserCB.getSelectedIndex(), true);
			}
		});

		mainFrame.add(titlePane, BorderLayout.NORTH);
		mainFrame.add(tabbedPane, BorderLayout.CENTER);
		mainFrame.add(helpLabel, BorderLayout.SOUTH);
		mainFrame.setMinimumSize(new Dimension(minWidth, minHeight));
		mainFrame.setBounds(SCREEN.x, SCREEN.y, preferredWidth, preferredHeight);

		// " (expired)" is appended when the expiry check failed or could not parse.
		setVersionLabel(versionIsOk ? "info" : "error", versionIsOk ? "" : " (expired)");
		// At start internetStatus is below 0, so this shows "not checked yet".
		setInternetLabel("", "");
		setHelpLabel("info", "Select a folder to browse, then check the images to open and process them");
		// This is shown last, after the labels have their text.
		mainFrame.setVisible(true);
	}

	// ******************************************************************************************
	// Labels: safe from any thread and before the window exists

	/** Shows a one-line help or status message at the bottom of the window. */
	static void setHelpLabel(String mode, String text) {
		showText(helpLabel, mode, text);
	}

	/** "" as text redraws the label from internetStatus and internetUpdate. */
	static void setInternetLabel(String mode, String text) {
		if (text.equals("")) {
			if (internetStatus == 2) {
				// internetUpdate 0 or below gives the warning "updates off".
				mode = (internetUpdate > 0) ? "info" : "warning";
				text = (internetUpdate > 0) ? "Internet: on-line" : "Internet: on-line, updates off";
			} else if (internetStatus == 1) {
				mode = "warning";
				text = "Internet: web site not reachable";
			} else if (internetStatus == 0) {
				mode = "error";
				text = "Internet: no access";
			} else {
				mode = "warning";
				text = "Internet: not checked yet";
			}
		}
		showText(internetLabel, mode, text);
	}

	/** Shows the version followed by text, e.g. " (up-to-date)". */
	static void setVersionLabel(String type, String text) {
		showText(versionLabel, type, "Version " + VERSION + text);
	}

	/** info green, warning orange, error red, anything else the usual label colour */
	private static void showText(JLabel label, String mode, String text) {
		// Before the window is built, the text is dropped without error.
		if (label == null) {
			return;
		}
		// Swing labels must be changed on the event thread, so calls from other threads are posted
		// there again with the same arguments.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> showText(label, mode, text));
			return;
		}
		Color color = UIManager.getColor("Label.foreground");
		// A null mode throws NullPointerException.
		if (mode.equalsIgnoreCase("info")) {
			color = new Color(0, 140, 0);
		} else if (mode.equalsIgnoreCase("warning")) {
			color = new Color(230, 120, 0);
		} else if (mode.equalsIgnoreCase("error")) {
			color = Color.RED;
		}
		label.setForeground(color);
		label.setText(text);
	}

	// ******************************************************************************************

	/**
	 * Makes user index the current user, from the parallel user arrays, and selects it in the
	 * user combo; save writes the config.
	 */
	static void setSelectedUser(int index, boolean save) {
		// An out-of-range index, including -1 from a combo with no selection, keeps the current
		// user.
		if (index < 0 || index >= userNames.length) {
			return;
		}
		currentUserRank = index;
		// Only userNames is read directly, since the index was checked against it.
		currentUserName = userNames[index];
		currentUserEmail = item(userEmails, index);
		currentUserFirstName = item(userFirstnames, index);
		currentUserPrefix = item(userPrefixes, index);
		currentUserSuffix = item(userSuffixes, index);
		currentUserDepartment = item(userDepartments, index);
		// If the combo shows another user, setSelectedIndex fires the item listener, which calls
		// this again with save true. That call finds the index already selected and goes no
		// further here.
		if (listUserCB != null && listUserCB.getSelectedIndex() != index && index < listUserCB.getItemCount()) {
			listUserCB.setSelectedIndex(index);
		}
		if (save) {
			Config.writeConfig();
		}
		// Before the window exists there is no selection to update.
		if (tabbedPane != null) {
			BrowserControl.updateSelectionInfos();
		}
	}

	/** A missing entry reads as "". */
	private static String item(String[] list, int index) {
		return (index < list.length && list[index] != null) ? list[index] : "";
	}

	/**
	 * Recomputes the results with the current options and rebuilds the report. It runs later on
	 * the event thread, so a tab choice (gotoIndex) set by the caller after this call is used.
	 * The update sets option combos itself (ResultControl.getIC), whose listeners call this again:
	 * those calls are left out, or the update would run for ever.
	 */
	static void updateResultsAndReport(boolean withReport) {
		// The flag is read when this is called, not when the task runs.
		if (alreadyUpdating) {
			return;
		}
		// Each call posts its own task, so several calls before the first runs give several
		// updates.
		SwingUtilities.invokeLater(() -> {
			ResultControl.updatePanelResults();
			if (withReport) {
				ReportView.setReport(false);
			}
		});
	}

	/**
	 * Run before exiting: empties the import folder (unless a version switch keeps it), sends the
	 * results kept for the PACS, and starts the Updater for a version switch or a downloaded
	 * update.
	 */
	static void preClosingTasks() {
		// cleanDirectory empties the folder and keeps it.
		if (!noDeleteImportPath && new File(importPath).isDirectory()) {
			try {
				FileUtils.cleanDirectory(new File(importPath));
			} catch (IOException ex) {
				System.out.println("Import folder not emptied: " + ex.getMessage());
			}
		}
		if (resultsToPacs != null && !resultsToPacs.equals("") && dicom != null) {
			dicom.backgroundSendToPACS(resultsToPacs, true);
			// Without noQuit there is no wait, and System.exit follows this method at once. The
			// wait polls every 200 ms and ends on interruption.
			while (noQuit && Dicom.scuThread != null && Dicom.scuThread.isAlive()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					break;
				}
			}
		}
		if (!switchTo.equals("") || newInstall) {
			// A version switch takes precedence over an update, e.g. switchTo "previous" runs
			// "Updater.jar previous" with updateComplement.
			String mode = switchTo.equals("") ? "update" : switchTo;
			// The Updater runs on this program's Java runtime, not on whatever java is on the
			// PATH.
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			try {
				// The working folder is DEFAULT_PATH, so the relative "Updater.jar" is found in
				// the install folder. inheritIO sends its output to this console.
				new ProcessBuilder(java, "-jar", "Updater.jar", mode, updateComplement)
						.directory(new File(DEFAULT_PATH)).inheritIO().start();
			} catch (IOException ex) {
				// The exit still follows this dialog.
				JOptionPane.showMessageDialog(null, "The updater could not be started: " + ex.getMessage());
			}
		}
	}

	/**
	 * Tells whether an update is already unpacked in the update folder; if so it is installed at
	 * exit, and show puts a note in the version label.
	 */
	static boolean updateExists(boolean show) {
		boolean exists = new File(DEFAULT_PATH + FILE_SEPARATOR + "update").isDirectory();
		if (exists) {
			newInstall = true;
			if (show) {
				setVersionLabel("info", " (update ready, installed at exit)");
			}
		}
		return exists;
	}

	/**
	 * Unpacks the downloaded update zip into DEFAULT_PATH/update, the folder the Updater installs
	 * at exit. As Updater.unzip does, entries landing outside the folder, and .bat files off
	 * Windows, are skipped.
	 */
	static void uncompressUpdateFile(File zip) throws IOException {
		File folder = new File(DEFAULT_PATH + FILE_SEPARATOR + "update");
		// the Updater keeps an existing update folder, so an older one is replaced here
		FileUtils.deleteDirectory(folder);
		folder.mkdirs();
		// The trailing separator stops a sibling from matching startsWith. For example,
		// "../update2/x" becomes ".../update2/x", which does not start with ".../update/".
		String root = folder.getCanonicalPath() + File.separator;
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				// .bat entries are skipped before any path is built.
				if (!ReportView.isWindows() && ze.getName().endsWith(".bat")) {
					continue;
				}
				File f = new File(root, ze.getName());
				if (!f.getCanonicalPath().startsWith(root)) {
					continue;
				}
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Entries may come without their folder entries, so parents are made here.
				f.getParentFile().mkdirs();
				// Files.copy does not close zis and reads only the current entry. A duplicate
				// entry name replaces the earlier file.
				Files.copy(zis, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Installs the plug-in (PeltaNex.jar of the install folder) into the chosen Telemis folder and
	 * returns the path to keep.
	 */
	static String telemisInstall(String root) {
		try {
			FileUtils.copyFileToDirectory(new File(DEFAULT_PATH + FILE_SEPARATOR + "PeltaNex.jar"), new File(root));
			setHelpLabel("info", "PeltaNex plugin installed in " + root);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, "PeltaNex plugin could not be installed in " + root + ": " + ex.getMessage());
		}
		// root is returned whether or not the copy worked.
		return root;
	}

	static Icon getPeltaNexIcon() {
		return PeltaNexIcon;
	}

	/** Rounds to the given number of decimals, e.g. round(4.333, 1) gives 4.3. */
	static double round(double value, int decimals) {
		// NaN and the infinities are returned as they are, without going through Tools.round.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return Tools.round(value, decimals);
	}

	/** Width of the main window, or the width it opens with before it is shown. */
	static int getWidth() {
		if (mainFrame != null && mainFrame.getWidth() > 0) {
			return mainFrame.getWidth();
		}
		return preferredWidth;
	}

	/** Height left for the tab contents. */
	static int getInnerHeight() {
		if (mainFrame != null && mainFrame.getHeight() > 0) {
			// For example, a 1024 px high window leaves 1024 - 130 = 894.
			return mainFrame.getHeight() - subPanelHeight;
		}
		return preferredHeight - subPanelHeight;
	}

	/** Width left for the curve beside the left column, inside its 10 px borders. */
	static int getInnerWidth() {
		if (mainFrame != null && mainFrame.getContentPane().getWidth() > 0) {
			// For example, a content width of 1280 leaves 1280 - 250 - 20 = 1010.
			return mainFrame.getContentPane().getWidth() - leftPanelWidth - 20;
		}
		return preferredWidth - leftPanelWidth - 20;
	}
}
