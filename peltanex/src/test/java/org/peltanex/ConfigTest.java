/*
 * Drives the Configuration tab of the running program through its Swing controls. Each test checks
 * a change in both the program's static fields and the key=value lines of Config.txt, then calls
 * Config.readConfig after resetting the field to show the saved value comes back. Controls are
 * found by walking the component tree from the tab: control takes the component that follows a
 * label in its parent, while box and find match button or label text. Text fields change through
 * lose, which sets the text and hands Config.manageInput a focus-lost event. Folder buttons go
 * through choose, which sets TestInstall.choose for the chooser they open. The tests share one
 * program and one Config.txt, so each starts from the state the earlier ones, in name order, left
 * behind.
 */
package org.peltanex;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Configuration tab: each control goes through Config.manageInput to Config.txt, and readConfig
 * gives it back. The program starts on a Config.txt without users (as it is before the main user
 * is entered; the two names it lists have no e-mail, so they are not kept); the user tests run
 * last, in name order, as they build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigTest {

	/**
	 * Runs once for the whole class. The export flags written here are the start state that
	 * foldersExportAndLocalSavingAreCheckedAndKept checks, and the extra anonymize entry has a
	 * second part that is expected to vanish when saved.
	 */
	@BeforeClass
	public static void startOnAConfigWithoutUsers() throws Exception {
		TestInstall.writeConfig("exportViewer=1", "exportCurve=0", "exportResult=0", "anonymizeExtraTags=0008,0090/bad/",
				"userNames=Select .../Left/Right", "userEmails=//");
		TestInstall.start();
	}

	@Test
	public void browsingOptionsMergeAndExtraTagsAreKept() throws Exception {
		// The extra tag becomes the tenth anonymize row (index 9), and the length of 10 shows the
		// "bad" part added no row of its own.
		assertEquals("0008,0090", PeltaNex.anonymize[9][0]);
		assertEquals(10, PeltaNex.anonymize.length);
		// Each box is clicked once, flipping it from its start value; afterwards the first three
		// read 0 and the other five read 1.
		String[] boxes = {"autoimport", "autobrowse", "autoselect", "unlimit selection", "no exclusion",
				"uncompress when browsing", "Show browsing errors", "X-Y automatic registration"};
		for (String box : boxes)
			TestInstall.onEdt(() -> box(box).doClick());
		// Two patterns with an empty line between are saved joined by ';', so
		// ".*_e[0-9].*\n\n.*_b.*" becomes ".*_e[0-9].*;.*_b.*" with the empty line dropped.
		lose(control("Merge series if:", 0), ".*_e[0-9].*\n\n.*_b.*");
		assertArrayEquals(new int[] {0, 0, 0, 1, 1, 1, 1, 1}, new int[] {PeltaNex.autoImport, PeltaNex.autoBrowsing,
				PeltaNex.autoSelection, PeltaNex.unlimitSelection, PeltaNex.noExclusion, PeltaNex.forceUncompress,
				PeltaNex.showParsingErrors, PeltaNex.automaticXYRegistration});
		// The autobrowse box on the browser tab (tab 0) follows the Configuration one.
		assertFalse(((AbstractButton) find(PeltaNex.tabbedPane.getComponentAt(0), "autobrowse")).isSelected());
		Map<String, String> saved = saved();
		assertEquals("0", saved.get("autoBrowsing"));
		assertEquals("1", saved.get("automaticXYRegistration"));
		assertEquals(".*_e[0-9].*;.*_b.*", saved.get("mergeSeriesIfContains"));
		assertEquals("0008,0090/", saved.get("anonymizeExtraTags"));
		// The field is blanked first, so the value after readConfig can only have come from the
		// file.
		PeltaNex.mergeSeriesIfContains = "";
		Config.readConfig();
		assertEquals(".*_e[0-9].*;.*_b.*", PeltaNex.mergeSeriesIfContains);
		assertEquals("0008,0090", PeltaNex.anonymize[9][0]);
	}

	@Test
	public void dicomFieldsStartTheReceiverAndAreKept() throws Exception {
		int port;
		// Port 0 asks the system for a free port; it is closed again at once so the receiver can
		// bind to it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		lose(control("AET:", 0), "PELTATEST");
		lose(control("port:", 0), Integer.toString(port));
		lose(control("host:", 0), "localhost");
		lose(control("AET:", 1), "PACSAE");
		lose(control("port:", 1), "11112");
		JComboBox<?> scp = control("store SCP:", 0);
		TestInstall.onEdt(() -> ((JComboBox<?>) control("Modality:", 0)).setSelectedItem("MR"));
		TestInstall.onEdt(() -> scp.setSelectedItem("On"));
		assertEquals("1", saved().get("dicomSCP"));
		// Turning the store SCP "On" must start a listener on the typed port; connects retries
		// while it starts.
		assertTrue("the receiver listens on the port", connects(port));
		TestInstall.onEdt(() -> scp.setSelectedItem("Off"));
		Map<String, String> saved = saved();
		assertEquals("0", saved.get("dicomSCP"));
		assertEquals("PELTATEST", saved.get("dicomAET"));
		assertEquals(Integer.toString(port), saved.get("dicomPort"));
		assertEquals("localhost", saved.get("dicomSCUHost"));
		assertEquals("PACSAE", saved.get("dicomSCUAET"));
		assertEquals("11112", saved.get("dicomSCUPort"));
		assertEquals("MR", saved.get("dicomSCUModality"));
		// A different modality is set so that readConfig visibly restores "MR".
		PeltaNex.dicomSCUModality = "OT";
		Config.readConfig();
		assertEquals("MR", PeltaNex.dicomSCUModality);
	}

	@Test
	public void foldersExportAndLocalSavingAreCheckedAndKept() throws Exception {
		// as read at start: only the viewer screen is exported
		assertFalse(box("Curve graphs").isSelected());
		assertFalse(box("Result screen").isSelected());
		assertTrue(box("Viewer screen").isSelected());
		// "image.dcm" is made as a directory, so "full" is a non-empty folder, while "plain.txt"
		// is an ordinary file.
		File full = TestInstall.file("full");
		new File(full, "image.dcm").mkdirs();
		File empty = TestInstall.file("empty");
		File export = TestInstall.file("export");
		empty.mkdirs();
		export.mkdirs();
		File plain = TestInstall.file("plain.txt");
		Files.write(plain.toPath(), new byte[0]);
		TestInstall.dialogs.clear();
		// The order gives one outcome each: the file is refused as not a directory, the non-empty
		// folder is warned about, and the empty folder picked with the button is taken silently.
		lose(control("Import from PACS:", 0), plain.getPath());
		lose(control("Import from PACS:", 0), full.getPath());
		choose(next(control("Import from PACS:", 0)), empty);
		assertEquals(Arrays.asList("This is not a valid directory ! ",
				"The import directory is erased when exiting so the selected folder should be initially empty ! "), TestInstall.dialogs);
		assertEquals(empty.getPath(), PeltaNex.importPath);

		// export to a folder needs an empty one
		Files.write(new File(PeltaNex.exportPath, "left.dcm").toPath(), new byte[0]);
		JComboBox<?> mode = control("Export mode:", 0);
		TestInstall.dialogs.clear();
		TestInstall.onEdt(() -> mode.setSelectedItem("Folder"));
		assertEquals(0, PeltaNex.exportMode);
		assertEquals("None", mode.getSelectedItem());
		new File(PeltaNex.exportPath, "left.dcm").delete();
		TestInstall.onEdt(() -> mode.setSelectedItem("Folder"));
		assertTrue(control("Export to PACS:", 0).isEnabled());
		choose(next(control("Export to PACS:", 0)), full);
		lose(control("Export to PACS:", 0), export.getPath());
		// Counts the messages since the clear before the first "Folder" attempt; the typed empty
		// folder is then taken as the export path.
		assertEquals(2, TestInstall.dialogs.size());
		assertEquals(export.getPath(), PeltaNex.exportPath);

		// "Viewer screen" is not clicked here, yet it ends unselected with exportViewer at 0, so
		// one of these clicks clears it; "De-identify local data" also brings the report message
		// and disables "Report in RTF".
		for (String box : new String[] {"Curve graphs", "Result screen", "CSV file for Excel", "Viewer screen copy", "De-identify local data"})
			TestInstall.onEdt(() -> box(box).doClick());
		assertEquals(Arrays.asList(1, 1, 0, 0, 0, 1, 0, 0, 0), Arrays.asList(PeltaNex.exportCurve, PeltaNex.exportResult,
				PeltaNex.saveCsvFile, PeltaNex.saveViewerFile, PeltaNex.exportViewer, PeltaNex.saveAnonymData,
				PeltaNex.saveReportFile, PeltaNex.saveRTFFile, PeltaNex.exportReport));
		assertFalse(box("Viewer screen").isSelected());
		assertFalse(box("Report in RTF").isEnabled());
		assertTrue(TestInstall.dialogs.contains("Saving or export of the report is not compatible with this option."));
		Map<String, String> saved = saved();
		assertEquals("1", saved.get("exportMode"));
		assertEquals(empty.getPath(), saved.get("importPath"));
		assertEquals("1", saved.get("exportCurve"));
		assertEquals("0", saved.get("saveViewerFile"));
		assertEquals("1", saved.get("saveAnonymData"));
		// Both fields are set opposite to the saved values before reading, so the asserts prove
		// the file wins.
		PeltaNex.saveViewerFile = 1;
		PeltaNex.exportMode = 0;
		Config.readConfig();
		assertEquals(0, PeltaNex.saveViewerFile);
		assertEquals(1, PeltaNex.exportMode);
	}

	@Test
	public void internetOptionsAreKeptAndDataSavingTurnsUpdatesOn() throws Exception {
		// Clicking "check update" turns internetUpdate off, and ticking "save data
		// (de-identified)" turns it back on and reselects the box.
		TestInstall.onEdt(() -> box("check update").doClick());
		assertEquals(0, PeltaNex.internetUpdate);
		TestInstall.onEdt(() -> box("show beta versions").doClick());
		TestInstall.onEdt(() -> box("save data (de-identified)").doClick());
		assertEquals(1, PeltaNex.internetUpdate);
		assertTrue(box("check update").isSelected());
		Map<String, String> saved = saved();
		assertEquals("Beta", saved.get("updateMode"));
		assertEquals("1", saved.get("saveInternetData"));
		assertEquals("1", saved.get("internetUpdate"));
		PeltaNex.updateMode = "Update";
		Config.readConfig();
		assertEquals("Beta", PeltaNex.updateMode);
	}

	@Test
	public void processingDefaultsReachResultsAndReportAndAreKept() throws Exception {
		// Each choice is stored as its index, so index 2 in "T2*:" gives T2FittingMode 2.
		TestInstall.onEdt(() -> {
			((JComboBox<?>) control("T2*:", 0)).setSelectedIndex(2);
			((JComboBox<?>) control("LIC unit:", 0)).setSelectedIndex(1);
			((JComboBox<?>) control("T2* to LIC conversion at 1.5T:", 0)).setSelectedIndex(2);
			((JComboBox<?>) control("SIR algorithm at 1.5T:", 0)).setSelectedIndex(1);
			((JComboBox<?>) control("Select:", 0)).setSelectedIndex(2);
			((JComboBox<?>) control("Noise determined by:", 0)).setSelectedIndex(3);
			((JComboBox<?>) control("Multipeaks:", 0)).setSelectedIndex(3);
		});
		assertEquals(Arrays.asList(2, 1, 2, 1, 2, 3, 3), Arrays.asList(PeltaNex.T2FittingMode, PeltaNex.licUnitMode,
				PeltaNex.licT2Mode, PeltaNex.licSIRMode, PeltaNex.selectMode, PeltaNex.noiseMode, PeltaNex.multiPeaks));
		// The Result and Report views mirror four of the choices. The third entry is the SIR
		// algorithm (1), not the T2*-to-LIC conversion (2).
		assertEquals(Arrays.asList(2, 1, 1, 2), Arrays.asList(ResultView.T2FittingSelect.getSelectedIndex(),
				ResultView.licUnitModeSelect.getSelectedIndex(), ResultView.licSIRModeSelect.getSelectedIndex(),
				ResultView.selectModeSelect.getSelectedIndex()));
		assertEquals(Arrays.asList(2, 1, 1, 2), Arrays.asList(ReportView.T2FittingSelect.getSelectedIndex(),
				ReportView.licUnitModeSelect.getSelectedIndex(), ReportView.licSIRModeSelect.getSelectedIndex(),
				ReportView.selectModeSelect.getSelectedIndex()));
		Map<String, String> saved = saved();
		assertEquals(Arrays.asList("2", "1", "2", "1", "2", "3", "3"), Arrays.asList(saved.get("T2FittingMode"),
				saved.get("licUnitMode"), saved.get("licT2Mode"), saved.get("licSIRMode"), saved.get("selectMode"),
				saved.get("noiseMode"), saved.get("multiPeaks")));
		// Reset to 0 so that readConfig must bring back 2 from Config.txt.
		Config.T2FittingMode = 0;
		Config.selectMode = 0;
		Config.readConfig();
		assertEquals(2, Config.T2FittingMode);
		assertEquals(2, Config.selectMode);
	}

	@Test
	public void protocolsPanelShowsTheProtocolThatEnablesProcessing() throws Exception {
		JComboBox<?> view = control("Protocols:", 0);
		TestInstall.onEdt(() -> view.setSelectedItem("Show"));
		assertTrue(PeltaNex.protocolsPanel.isVisible());
		assertSame(PeltaNex.titlePane, PeltaNex.protocolsPanel.getParent());
		JComboBox<?> protocol = (JComboBox<?>) next(find(PeltaNex.protocolsPanel, "Protocol: "));
		// A study with one series stands in as the selection, so the Process button depends on the
		// protocol here. It is set back to null in finally so later tests start without a
		// selection.
		BrowserControl.selectedData = new MRStudy();
		BrowserControl.selectedData.add(new MRSerie(new HashMap<>()));
		try {
			TestInstall.onEdt(() -> PeltaNex.tabbedPane.setSelectedIndex(0));
			TestInstall.dialogs.clear();
			// "Select ..." disables processing and asks for a protocol; a real protocol enables it
			// again.
			TestInstall.onEdt(() -> protocol.setSelectedItem("Select ..."));
			assertEquals("Select ...", PeltaNex.currentProtocol);
			assertFalse(BrowserView.buttonOpenImages.isEnabled());
			assertEquals(Arrays.asList("Select a protocol !"), TestInstall.dialogs);
			TestInstall.onEdt(() -> protocol.setSelectedItem("Iron & fat"));
			assertTrue(BrowserView.buttonOpenImages.isEnabled());
		} finally {
			BrowserControl.selectedData = null;
		}
		TestInstall.onEdt(() -> protocol.setSelectedItem("Add a ..."));
		// The empty task waits for queued events, so the protocol editor frame is showing before
		// the window search.
		TestInstall.onEdt(() -> { });
		JFrame editor = null;
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && w.isShowing() && "Protocol".equals(((JFrame) w).getTitle()))
				editor = (JFrame) w;
		assertTrue(editor.getContentPane().getComponent(0) instanceof ProtocolTable);
		// each list of choices edits the column of its values; Variant and Coil are typed
		javax.swing.JTable rules = ((ProtocolTable) editor.getContentPane().getComponent(0)).table;
		// Each of these four columns edits through a combo box whose list holds the given value.
		for (String[] column : new String[][] {{"Sequence", "GR"}, {"Mode", "3D"}, {"Normalized", "Yes"},
				{"Recognized as", "ME"}})
			assertTrue(column[0], ((javax.swing.DefaultComboBoxModel<?>) ((JComboBox<?>) ((javax.swing.DefaultCellEditor)
					rules.getColumn(column[0]).getCellEditor()).getComponent()).getModel()).getIndexOf(column[1]) >= 0);
		assertNull(rules.getColumn("Variant").getCellEditor());
		assertNull(rules.getColumn("Coil").getCellEditor());
		editor.dispose();
		// Opening the editor with "Add a ..." leaves the combo and the current protocol on the
		// previous choice.
		assertEquals("Iron & fat", protocol.getSelectedItem());
		assertEquals("Iron & fat", PeltaNex.currentProtocol);
		// "Hide" detaches the panel from the title pane and saves viewProtocols as 0.
		TestInstall.onEdt(() -> view.setSelectedItem("Hide"));
		assertNull(PeltaNex.protocolsPanel.getParent());
		assertEquals("0", saved().get("viewProtocols"));
	}

	@Test
	public void readingSkipsUnknownKeysStopsAtANonNumberAndAlignsTheUserLists() throws Exception {
		// Saves the current state and keeps its bytes, which finally writes back and rereads, so
		// the user tests after this one see the same config.
		Config.writeConfig();
		byte[] before = Files.readAllBytes(new File(PeltaNex.CONFIG_FILE_PATH).toPath());
		try {
			// The unknown key is skipped and roiMuscle after it is still read. With one real user,
			// the "Select ..." header and the empty first entries are dropped, so "Ann" stays with
			// "Main".
			TestInstall.writeConfig("noSuchKey=1", "roiMuscle=4", "userNames=Select .../Main",
					"userEmails=/main@hospital.org", "userFirstnames=/Ann");
			Config.readConfig();
			assertEquals(4, PeltaNex.roiMuscle);
			// one user left: no header, the first name stays with its user
			assertArrayEquals(new String[] {"Main"}, PeltaNex.userNames);
			assertArrayEquals(new String[] {"Ann"}, PeltaNex.userFirstnames);

			// Names written without the header get "Select ..." in front, and the first names are
			// padded to three entries.
			TestInstall.writeConfig("userNames=Main/Second", "userEmails=main@hospital.org/second@hospital.org");
			Config.readConfig();
			assertArrayEquals(new String[] {"Select ...", "Main", "Second"}, PeltaNex.userNames);
			assertEquals("first names padded to the users", 3, PeltaNex.userFirstnames.length);

			// saved with fewer e-mails than names: the user without one is not kept
			TestInstall.writeConfig("userNames=Main/Second", "userEmails=main@hospital.org");
			Config.readConfig();
			assertEquals("e-mails padded to the users", 3, PeltaNex.userEmails.length);
			Config.writeConfig();
			assertEquals("Select .../Main", saved().get("userNames"));

			// "x" is not a number, so reading stops there: roiMuscle keeps its 4 and roiTube is
			// not read.
			TestInstall.writeConfig("roiMuscle=x", "roiTube=7");
			Config.readConfig();
			assertEquals(4, PeltaNex.roiMuscle);
			assertNotEquals("the lines after a non-number are not read", 7, PeltaNex.roiTube);
		} finally {
			Files.write(new File(PeltaNex.CONFIG_FILE_PATH).toPath(), before);
			Config.readConfig();
		}
	}

	@Test
	public void reportLanguageAndLogLevelAreKept() throws Exception {
		// Blanked so that "EN" can only come from the combo choice.
		PeltaNex.reportLanguage = "";
		TestInstall.onEdt(() -> ((JComboBox<?>) control("Report in:", 0)).setSelectedItem("English"));
		assertEquals("EN", PeltaNex.reportLanguage);
		JComboBox<?> logs = control("Logs:", 0);
		TestInstall.onEdt(() -> logs.setSelectedItem("Simple logs"));
		assertEquals(1, ViewerControl.traceMode);
		Map<String, String> saved = saved();
		assertEquals("EN", saved.get("reportLanguage"));
		assertEquals("1", saved.get("traceMode"));
		TestInstall.onEdt(() -> logs.setSelectedItem("No logs"));
		assertEquals(0, PeltaNex.traceMode);
	}

	@Test
	public void roiCountsAndAddRoiOptionShapeTheViewerRoiList() throws Exception {
		// Two livers, no spleen and one fat; the muscle and noise counts are those already set,
		// giving the six names asserted below.
		lose(control("Liver:", 0), "2");
		lose(control("Spleen:", 0), "0");
		lose(control("Fat:", 0), "1");
		TestInstall.onEdt(() -> box("Show 'add ROI' combobox").doClick());
		assertFalse(ViewerView.addRoiPane.isVisible());
		TestInstall.onEdt(() -> ViewerControl.resetRois(false));
		List<String> rois = Arrays.asList(ViewerView.nameROI);
		assertEquals(Arrays.asList("Liver 1", "Liver 2", "Muscle 1", "Muscle 2", "Fat 1", "Noise 1"), rois);
		Map<String, String> saved = saved();
		assertEquals("2", saved.get("roiLiver"));
		assertEquals("0", saved.get("allowToAddRoi"));
		PeltaNex.roiLiver = 3;
		Config.readConfig();
		assertEquals(2, PeltaNex.roiLiver);
	}

	@Test
	public void user1MainUserDialogNeedsInstitutionTownAndCountry() throws Exception {
		// Three passes of the user dialog. The first fills e-mail and names; the reopened dialog's
		// first label lists what is missing, which becomes alerts[1]. The second pass fixes
		// institution and town, leaving only the country for alerts[2], and the third completes
		// it.
		List<String> alerts = answerUserDialogs(() -> Config.enterRadiologist(0),
				entries("User e-mail: ", "ann.main@hospital.org", "Name: ", "Main", "Firstname: ", "Ann"),
				entries("Institution: ", "General Hospital", "Address: ", "1 Main Street", "Town: ", "Brussels"),
				entries("Zip code: ", "1000", "Country: ", "Belgium"));
		assertEquals(3, alerts.size());
		assertEquals("Precise your institution. Town is missing. Enter the country. ", alerts.get(1));
		assertEquals("Enter the country. ", alerts.get(2));
		assertEquals("Main", PeltaNex.currentUserName);
		assertEquals("Main", PeltaNex.listUserCB.getSelectedItem());
		// the Configuration tab shows the main user and the institution, and edits them
		assertEquals("Main", ((JTextComponent) control("Name:", 0)).getText());
		assertEquals("General Hospital", ((JTextComponent) control("Institution:", 0)).getText());
		lose(control("Town:", 0), "Liege");
		// The country is saved as its two-letter code, "France" as "FR".
		TestInstall.onEdt(() -> ((JComboBox<?>) control("Country:", 0)).setSelectedItem("France"));
		Map<String, String> saved = saved();
		assertEquals(Arrays.asList("Main", "Ann", "General Hospital", "1 Main Street", "1000", "Liege", "FR"),
				Arrays.asList(saved.get("userNames"), saved.get("userFirstnames"), saved.get("institution"),
						saved.get("address"), saved.get("zipCode"), saved.get("town"), saved.get("countryCode")));
		// Both are blanked so readConfig must restore them from Config.txt.
		PeltaNex.country = "";
		PeltaNex.town = "";
		Config.readConfig();
		assertEquals("France", PeltaNex.country);
		assertEquals("Liege", PeltaNex.town);
	}

	@Test
	public void user2AddOneOpensTheUserDialogAndListsTheNewUser() throws Exception {
		JComboBox<?> users = control("Default user:", 0);
		// The first pass is refused with the message checked below and the dialog reopens; the
		// second pass adds "Second". The top-bar list gets the new user but keeps "Main" selected,
		// and the header keeps an empty first name.
		List<String> alerts = answerUserDialogs(() -> users.setSelectedItem("Add one ..."),
				entries("User e-mail: ", "bob@x.io", "Name: ", "B"),
				entries("User e-mail: ", "bob.second@hospital.org", "Name: ", "Second", "Firstname: ", "Bob"));
		assertEquals(2, alerts.size());
		assertTrue(alerts.get(1), alerts.get(1).startsWith("Wrong e-mail. A user name is needed. Firstname is missing. "));
		assertEquals(Arrays.asList("Select ...", "Main", "Second", "Add one ..."), items(users));
		assertEquals(Arrays.asList("Select ...", "Main", "Second"), items(PeltaNex.listUserCB));
		assertEquals("Main", PeltaNex.listUserCB.getSelectedItem());
		assertArrayEquals(new String[] {"", "Ann", "Bob"}, PeltaNex.userFirstnames);
		assertEquals("Select .../Main/Second", saved().get("userNames"));
	}

	@Test
	public void user3EditsChangeTheSelectedUserAndUsedNamesOrEmailsAreRefused() throws Exception {
		// With "Second" selected, a name or e-mail already used by "Main" is refused, and the
		// fields keep Second's values.
		TestInstall.onEdt(() -> ((JComboBox<?>) control("Default user:", 0)).setSelectedItem("Second"));
		TestInstall.dialogs.clear();
		lose(control("Name:", 0), "Main");
		lose(control("Selected e-mail:", 0), "ann.main@hospital.org");
		assertEquals(Arrays.asList("Name already existing ! ", "Email already existing ! "), TestInstall.dialogs);
		assertEquals("Second", ((JTextComponent) control("Name:", 0)).getText());
		assertEquals("bob.second@hospital.org", PeltaNex.userEmails[2]);
		TestInstall.onEdt(() -> ((JComboBox<?>) control("Prefix:", 0)).setSelectedItem("Dr"));
		lose(control("Firstname:", 0), "Robert");
		// The second "or type it:" label is the suffix field, as its saved value shows; index 2 in
		// each saved list is "Second", after "Select ..." and "Main".
		lose(control("or type it:", 1), "PhD");
		lose(control("Selected e-mail:", 0), "robert.second@hospital.org");
		lose(control("Department:", 0), "Radiology");
		Map<String, String> saved = saved();
		assertEquals(Arrays.asList("Dr", "Robert", "PhD", "robert.second@hospital.org", "Radiology"),
				Arrays.asList(saved.get("userPrefixes").split("/")[2], saved.get("userFirstnames").split("/")[2],
						saved.get("userSuffixes").split("/")[2], saved.get("userEmails").split("/")[2],
						saved.get("userDepartments").split("/")[2]));
		// a user saved without an e-mail cannot take another user's one
		File config = new File(PeltaNex.CONFIG_FILE_PATH);
		byte[] before = Files.readAllBytes(config.toPath());
		try {
			// Blanks Second's e-mail in the file and rereads it, to show the duplicate check still
			// holds with an empty stored e-mail; finally restores the file.
			Files.write(config.toPath(), new String(before, StandardCharsets.ISO_8859_1)
					.replace("/robert.second@hospital.org\n", "/\n").getBytes(StandardCharsets.ISO_8859_1));
			Config.readConfig();
			TestInstall.dialogs.clear();
			lose(control("Selected e-mail:", 0), "ann.main@hospital.org");
			assertEquals(Arrays.asList("Email already existing ! "), TestInstall.dialogs);
		} finally {
			Files.write(config.toPath(), before);
			Config.readConfig();
		}
	}

	@Test
	public void user4UserChosenInTheTopBarBecomesTheCurrentUser() throws Exception {
		// Choosing in the top bar copies the user's details into the current-user fields. The
		// saved rank 2 is the index in userNames, counting the "Select ..." header.
		TestInstall.onEdt(() -> PeltaNex.listUserCB.setSelectedItem("Second"));
		assertEquals(Arrays.asList("Dr", "Robert", "Second", "PhD", "robert.second@hospital.org"), Arrays.asList(
				PeltaNex.currentUserPrefix, PeltaNex.currentUserFirstName, PeltaNex.currentUserName,
				PeltaNex.currentUserSuffix, PeltaNex.currentUserEmail));
		assertEquals("Second", saved().get("currentUserName"));
		assertEquals("2", saved().get("currentUserRank"));
	}

	// ******************************************************************************************

	/** The user dialogs opened by action, each pass filled with its entries (label: value) and answered OK; their alerts. */
	@SafeVarargs
	private static List<String> answerUserDialogs(Runnable action, Map<String, String>... passes) throws Exception {
		// Written from the event thread by fillUserDialog and read here after the join, so a
		// concurrent list is used.
		List<String> alerts = new CopyOnWriteArrayList<>();
		AtomicBoolean done = new AtomicBoolean();
		// The previous TestInstall.answer is put back once the filler has stopped.
		Object answer = TestInstall.answer;
		TestInstall.answer = JOptionPane.UNINITIALIZED_VALUE;
		// Every 50 ms, until done is set, the dialogs are filled on the event thread. This works
		// while the action blocks in a modal dialog, because such a dialog keeps pumping events.
		// Any exception ends the thread.
		Thread filler = new Thread(() -> {
			while (!done.get()) {
				try {
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(() -> fillUserDialog(alerts, passes));
				} catch (Exception e) {
					return;
				}
			}
		}, "user dialog filler");
		// As a daemon, a filler that never ends cannot keep the JVM alive.
		filler.setDaemon(true);
		filler.start();
		try {
			TestInstall.onEdt(action);
		} finally {
			// After the action returns, the join waits for the current cycle of the filler loop to
			// finish.
			done.set(true);
			filler.join();
			TestInstall.answer = answer;
		}
		return alerts;
	}

	/**
	 * A showing dialog whose message is not a panel, or any dialog after all passes are used, is
	 * recorded and cancelled. A panel dialog records its first label and gets the pass at index
	 * alerts.size()-1, so a plain alert in between also shifts which pass the next panel gets.
	 */
	private static void fillUserDialog(List<String> alerts, Map<String, String>[] passes) {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing())
				continue;
			JOptionPane pane = (JOptionPane) find(w, JOptionPane.class);
			if (pane == null)
				continue;
			// Once all passes are used (three passes, then a fourth dialog), the dialog is
			// cancelled, which lets the action end.
			if (!(pane.getMessage() instanceof JPanel) || alerts.size() >= passes.length) {
				alerts.add(String.valueOf(pane.getMessage()));
				pane.setValue(JOptionPane.CANCEL_OPTION);
				continue;
			}
			JPanel panel = (JPanel) pane.getMessage();
			alerts.add(((JLabel) find(panel, JLabel.class)).getText());
			// Each label must match exactly, trailing space included; its getLabelFor field is set
			// as a combo selection or as text.
			passes[alerts.size() - 1].forEach((label, value) -> {
				Component field = ((JLabel) find(panel, label)).getLabelFor();
				if (field instanceof JComboBox)
					((JComboBox<?>) field).setSelectedItem(value);
				else
					((JTextComponent) field).setText(value);
			});
			// Setting the value closes the option pane as if OK were pressed.
			pane.setValue(JOptionPane.OK_OPTION);
		}
	}

	/**
	 * Takes label/value pairs; an odd count throws on the missing last value. In a HashMap, the
	 * fields are filled in no fixed order.
	 */
	private static Map<String, String> entries(String... labelsAndValues) {
		Map<String, String> entries = new HashMap<>();
		for (int i = 0; i < labelsAndValues.length; i += 2)
			entries.put(labelsAndValues[i], labelsAndValues[i + 1]);
		return entries;
	}

	/** Clicks a "..." button and picks file in the folder chooser it opens. */
	private static void choose(Component button, File file) throws Exception {
		// Reset in finally, so a failing click does not leave a folder for the next chooser.
		TestInstall.choose = file;
		try {
			TestInstall.onEdt(((AbstractButton) button)::doClick);
		} finally {
			TestInstall.choose = null;
		}
	}

	/** Types text into a field and leaves it, as focusLost hands it on. */
	private static void lose(Component field, String text) throws Exception {
		// Runs on the event thread, as a real focus change would.
		TestInstall.onEdt(() -> {
			((JTextComponent) field).setText(text);
			Config.manageInput(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		});
	}

	/** The control after the nth label with this text in the Configuration tab (a scrolled one unwrapped). */
	@SuppressWarnings("unchecked")
	private static <T extends Component> T control(String label, int nth) {
		// Depth-first over the tab. Labels are trimmed, and nth counts down, so nth 1 returns the
		// control after the second matching label. A scroll pane is unwrapped to its view, and no
		// match fails the test.
		Component tab = PeltaNex.tabbedPane.getComponentAt(PeltaNex.tabbedPane.indexOfTab("Configuration"));
		for (Component c : all(tab))
			if (c instanceof JLabel && ((JLabel) c).getText().trim().equals(label) && nth-- == 0) {
				Component control = next(c);
				return (T) (control instanceof JScrollPane ? ((JScrollPane) control).getViewport().getView() : control);
			}
		throw new AssertionError("no control for " + label);
	}

	private static AbstractButton box(String text) {
		return (AbstractButton) find(PeltaNex.tabbedPane.getComponentAt(PeltaNex.tabbedPane.indexOfTab("Configuration")), text);
	}

	/**
	 * Returns the component after c in its parent's order; it throws if c is the last one.
	 */
	private static Component next(Component c) {
		Container parent = c.getParent();
		return parent.getComponent(Arrays.asList(parent.getComponents()).indexOf(c) + 1);
	}

	/** The first component with this label or button text, or of this class. */
	private static Component find(Component root, Object what) {
		// Depth-first, root first. A Class argument matches by type; anything else must equal a
		// label or button text exactly, without the trimming control does.
		for (Component c : all(root)) {
			if (what instanceof Class ? ((Class<?>) what).isInstance(c)
					: c instanceof JLabel && what.equals(((JLabel) c).getText())
							|| c instanceof AbstractButton && what.equals(((AbstractButton) c).getText()))
				return c;
		}
		return null;
	}

	/**
	 * Pre-order list: each component comes before its children.
	 */
	private static List<Component> all(Component root) {
		List<Component> all = new ArrayList<>();
		all.add(root);
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents())
				all.addAll(all(c));
		return all;
	}

	private static List<Object> items(JComboBox<?> combo) {
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < combo.getItemCount(); i++)
			items.add(combo.getItemAt(i));
		return items;
	}

	/** The key=value lines of Config.txt. */
	private static Map<String, String> saved() throws Exception {
		// Splits at the first '=', so a value may itself hold '='. Lines without '=' are skipped,
		// and a repeated key keeps its last value.
		Map<String, String> saved = new HashMap<>();
		for (String line : Files.readAllLines(new File(PeltaNex.CONFIG_FILE_PATH).toPath(), StandardCharsets.ISO_8859_1))
			if (line.contains("="))
				saved.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		return saved;
	}

	private static boolean connects(int port) throws Exception {
		// Up to 50 tries of a 200 ms connect, each failure followed by 100 ms, so it gives up
		// after about 15 s.
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("localhost", port), 200);
				return true;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		return false;
	}
}
