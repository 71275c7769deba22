/*
 * Checks that the main program starts with its window and tabs, reads back settings saved earlier
 * in Config.txt, reports its expiry, empties the import folder on closing, and updates its status
 * labels. The class setup saves one set of values, overwrites them in memory, and then starts the
 * program once. Each test then reads state from that one running instance. So a value found after
 * start can only have come from the file.
 */
package org.peltanex;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main class: start-up and window, settings saved and read back, expiry, closing tasks, labels. */
public class PeltaNexTest {
	/**
	 * Import folder under the test install. It is saved in the config and emptied by the closing
	 * test.
	 */
	static final String IMPORT = TestInstall.file("import").getPath();

	/** A first run saved settings of each kind and two users; the program then starts with that Config.txt. */
	@BeforeClass
	public static void startWithSavedConfig() throws Exception {
		// The folder must exist before writeConfig writes Config.txt into it.
		TestInstall.file("my_config").mkdirs();
		setSettings(3, 18.5, IMPORT, 2, new String[] {"Iron & fat", "Heart"}, 2);
		PeltaNex.userNames = new String[] {"Select ...", "Doe", "Roe"};
		PeltaNex.userEmails = new String[] {"", "jane.doe@hospital.org", "john.roe@hospital.org"};
		PeltaNex.userFirstnames = new String[] {"", "Jane", "John"};
		PeltaNex.userPrefixes = new String[] {"", "Dr", "Pr"};
		PeltaNex.userSuffixes = new String[] {"", "MD", "PhD"};
		PeltaNex.userDepartments = new String[] {"", "Radiology", "Imaging"};
		PeltaNex.currentUserName = "Roe";
		PeltaNex.institution = "City Hospital";
		PeltaNex.countryCode = "FR";
		Config.writeConfig();
		// Different values replace the saved ones in memory, so the asserts below pass only if
		// start-up reads the file back.
		setSettings(6, 20.0, PeltaNex.DEFAULT_PATH + "/fromPACS", 5, new String[] {"Iron & fat"}, 0);
		PeltaNex.userNames = PeltaNex.userEmails = PeltaNex.userFirstnames = PeltaNex.userPrefixes = new String[] {""};
		PeltaNex.userSuffixes = PeltaNex.userDepartments = new String[] {""};
		PeltaNex.currentUserName = PeltaNex.institution = PeltaNex.countryCode = "";
		// Start-up reads Config.txt, replacing every field set on the lines above.
		TestInstall.start();
	}

	/**
	 * Sets in one call the non-user fields that the config write stores. The T2 fitting mode is
	 * set through Config.
	 */
	static void setSettings(int multiPeaks, double heartLimit, String importPath, int fitting, String[] protocols, int rank) {
		PeltaNex.multiPeaks = multiPeaks;
		PeltaNex.heartT2starLimit = heartLimit;
		PeltaNex.importPath = importPath;
		Config.T2FittingMode = fitting;
		PeltaNex.protocols = protocols;
		PeltaNex.currentUserRank = rank;
	}

	@Test
	public void savedSettingsAndUsersAreReadBack() {
		assertEquals(3, PeltaNex.multiPeaks);
		assertEquals(18.5, PeltaNex.heartT2starLimit, 0);
		assertEquals(IMPORT, PeltaNex.importPath);
		// Set through Config.T2FittingMode before saving, but read here through PeltaNex.
		assertEquals(2, PeltaNex.T2FittingMode);
		assertArrayEquals(new String[] {"Iron & fat", "Heart"}, PeltaNex.protocols);
		assertArrayEquals(new String[] {"Select ...", "Doe", "Roe"}, PeltaNex.userNames);
		assertArrayEquals(new String[] {"", "Jane", "John"}, PeltaNex.userFirstnames);
		assertArrayEquals(new String[] {"", "MD", "PhD"}, PeltaNex.userSuffixes);
		assertArrayEquals(new String[] {"", "Radiology", "Imaging"}, PeltaNex.userDepartments);
		assertEquals("john.roe@hospital.org", PeltaNex.userEmails[2]);
		// Only the code "FR" was saved; start-up derives the country name from it.
		assertEquals("France", PeltaNex.country);
		assertEquals("City Hospital", PeltaNex.institution);
		// the user combo of the top bar lists them, the current user selected
		assertEquals(3, PeltaNex.listUserCB.getItemCount());
		assertEquals("Doe", PeltaNex.listUserCB.getItemAt(1));
		assertEquals("Roe", PeltaNex.listUserCB.getSelectedItem());
	}

	@Test
	public void windowHasTheTopBarAndTheTabsAtTheirIndexes() {
		assertTrue(PeltaNex.mainFrame.isShowing());
		Class<?>[] tabs = {BrowserView.class, ViewerView.class, ResultView.class, ReportView.class, Config.class, AboutPanel.class};
		assertEquals(tabs.length, PeltaNex.tabbedPane.getTabCount());
		for (int i = 0; i < tabs.length; i++) {
			// assertSame on the class rejects subclasses, so each tab must be exactly the listed
			// type at its index.
			assertSame(tabs[i], PeltaNex.tabbedPane.getComponentAt(i).getClass());
		}
		// the pictures are taken of these direct children
		assertTrue(PeltaNex.tabbedPane.getComponent(1) instanceof JPanel);
		assertTrue(PeltaNex.tabbedPane.getComponent(2) instanceof ResultView);
		assertTrue(PeltaNex.titlePane.isAncestorOf(PeltaNex.versionLabel));
		assertTrue(PeltaNex.titlePane.isAncestorOf(PeltaNex.listUserCB));
		// layoutPart reads back which component sits in the content pane's NORTH slot.
		assertSame(PeltaNex.titlePane, layoutPart(BorderLayout.NORTH));
	}

	@Test
	public void shippedVersionIsExpired() {
		// built 2018.08.14, valid 200 days
		String limit = new SimpleDateFormat("d MMM yyyy ").format(new GregorianCalendar(2019, 2, 2).getTime());
		assertEquals(limit, PeltaNex.limitVersion);
		assertFalse(PeltaNex.versionIsOk);
	}

	@Test
	public void closingEmptiesTheImportFolderUnlessKept() throws Exception {
		File dicom = new File(IMPORT, "study/image.dcm");
		dicom.getParentFile().mkdirs();
		Files.write(dicom.toPath(), new byte[] {1});
		PeltaNex.noDeleteImportPath = true;
		// With the keep flag on, closing must leave the DICOM file in place.
		PeltaNex.preClosingTasks();
		assertTrue(dicom.exists());
		PeltaNex.noDeleteImportPath = false;
		PeltaNex.preClosingTasks();
		// The import folder itself stays, but it must be empty.
		assertArrayEquals(new String[0], new File(IMPORT).list());
	}

	@Test
	public void labelsShowTextAndColourFromAnyThread() throws Exception {
		// The labels are set from a thread that is not the event thread, so they must reach Swing
		// by some safe route.
		Thread t = new Thread(() -> {
			PeltaNex.setHelpLabel("warning", "Select a folder");
			PeltaNex.setInternetLabel("error", "Internet: no access");
			PeltaNex.setVersionLabel("info", " (up-to-date)");
		});
		t.start();
		t.join();
		// An empty task run on the event thread lets label updates queued before it finish before
		// the reads.
		TestInstall.onEdt(() -> { });
		assertLabel((JLabel) layoutPart(BorderLayout.SOUTH), "Select a folder", new Color(230, 120, 0));
		// The internet label is the second child of the title pane.
		assertLabel((JLabel) PeltaNex.titlePane.getComponent(1), "Internet: no access", Color.RED);
		assertLabel(PeltaNex.versionLabel, "Version 2018.08.14 (up-to-date)", new Color(0, 140, 0));
	}

	static void assertLabel(JLabel label, String text, Color colour) {
		assertEquals(text, label.getText());
		assertEquals(colour, label.getForeground());
	}

	static java.awt.Component layoutPart(String place) {
		return ((BorderLayout) PeltaNex.mainFrame.getContentPane().getLayout()).getLayoutComponent(place);
	}
}
