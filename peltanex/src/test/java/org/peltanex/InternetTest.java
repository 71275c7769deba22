package org.peltanex;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;
import com.sun.net.httpserver.HttpServer;

/**
 * Internet check, update, data upload and version switching against the web-site stand-in (stubs/WebSite.java),
 * started on free local ports. The update checks end the expired program, so each runs in its own JVM (Expired),
 * all started at once; the other tests run here, behind the expiry check. The repository is found above the working
 * folder or the test classes, or given as -Dpeltanex.repo.
 */
public class InternetTest {
	/**
	 * Passed to checkUpdates as the installed version, and expected in every version label.
	 */
	static final String VERSION = "2018.08.14";
	static Process site;
	static File data;
	static String http, https;
	static final Map<String, Process> children = new HashMap<>();

	@BeforeClass
	public static void startSite() throws Exception {
		// Reading HOME initialises TestInstall before the site and the children start.
		TestInstall.HOME.getPath();
		data = Files.createTempDirectory("website").toFile();
		// The .java file is run as a single-file source program. Ports "0" let it pick free ports,
		// which it prints.
		site = new ProcessBuilder(java(), new File(repo(), "stubs/WebSite.java").getPath(), data.getPath(), "0", "0")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(site.getInputStream()));
		Matcher ports = Pattern.compile("http port (\\d+), https port (\\d+)").matcher("");
		// If the site ends before printing its ports, readLine gives null and reset throws,
		// failing the setup.
		while (!ports.reset(out.readLine()).find())
			;
		http = ports.group(1);
		https = ports.group(2);
		// Keeps reading the site's output so a full pipe never blocks it. As a daemon, it does not
		// keep the JVM alive.
		Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
		drain.setDaemon(true);
		drain.start();
		// The trust store lies in the site's data folder. Children get the same property on their
		// command line.
		System.setProperty("javax.net.ssl.trustStore", new File(data, "truststore.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		TestInstall.writeConfig(config("localhost:" + http + "/"));
		fakeUpdater();
		// Each entry holds its own name as content.
		zip(new File(data, "updates/2099.01.01_Update.zip"), "PeltaNex.jar", "my_config/Version.txt");
		// Each line becomes a line of the offer text, joined with CRLF, as the install test
		// expects.
		Files.writeString(new File(data, "updates/2099.01.01_Update.txt").toPath(), "Faster browsing\nNew report\n");
		// the update checks, each in its own JVM (the expiry check ends it), run meanwhile
		expired("install", "okay", "localhost:" + http + "/");
		expired("older", "-", serve("updateVersion=2017.01.01"));
		// "\\n" sends a backslash and n, which the program splits into two lines.
		expired("beta", "cancel", serve("updateVersion=2099.02.03&&updateType=Beta&&updateContent=Fix one\\nFix two"));
		expired("notRegistered", "-", serve("not registered"));
		expired("error", "-", "localhost:" + closedPort() + "/");
		TestInstall.start();
		checkInternet();
	}

	@AfterClass
	public static void stopSite() {
		site.destroy();
		children.values().forEach(Process::destroyForcibly);
	}

	static String[] config(String webSite) {
		// The internet check uses the https port, while the update site comes from the argument.
		return new String[] {"webSite=" + webSite, "testWebSite=localhost:" + https + "/test", "httpMode=http"};
	}

	/** The folder holding stubs/WebSite.java. */
	static File repo() throws Exception {
		if (System.getProperty("peltanex.repo") != null)
			return new File(System.getProperty("peltanex.repo"));
		// Each start folder is searched upward through its parents.
		for (File d : new File[] {new File("").getAbsoluteFile(),
				new File(InternetTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())})
			for (; d != null; d = d.getParentFile())
				if (new File(d, "stubs/WebSite.java").isFile())
					return d;
		throw new IllegalStateException("stubs/WebSite.java not found, give -Dpeltanex.repo");
	}

	static String java() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}

	static void zip(File file, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes());
			}
		}
	}

	/** Stands for Updater.jar: writes its arguments to updater_args.txt in its working folder. */
	public static class FakeUpdater {
		public static void main(String[] args) throws IOException {
			// A relative path, so the file lands in the working folder of the process that runs
			// the jar.
			Files.writeString(Path.of("updater_args.txt"), String.join(" ", args));
		}
	}

	static void fakeUpdater() throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FakeUpdater.class.getName());
		// For example, org/peltanex/InternetTest$FakeUpdater.class. This class uses only JDK
		// classes, so it is the only entry needed.
		String name = FakeUpdater.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(TestInstall.file("Updater.jar")), manifest);
				InputStream in = InternetTest.class.getResourceAsStream("/" + name)) {
			jar.putNextEntry(new JarEntry(name));
			in.transferTo(jar);
		}
	}

	/** The arguments the (fake) Updater got in this install folder. */
	static String updaterArgs(File home) throws Exception {
		File args = new File(home, "updater_args.txt");
		// Waits up to 200 × 100 ms = 20 s for the file, then another 200 ms so it is fully
		// written. It is deleted so a later call waits for a new one.
		for (int i = 0; i < 200 && !args.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		String text = Files.readString(args.toPath()).trim();
		args.delete();
		return text;
	}

	static int checkInternet() throws Exception {
		Internet.checkInternet();
		// Both threads are joined so the status is final. The EDT flush then lets the label catch
		// up.
		Internet.internetThread.join();
		Internet.blinkInternetThread.join();
		TestInstall.onEdt(() -> { });
		return PeltaNex.internetStatus;
	}

	static String label(int index) throws Exception {
		TestInstall.onEdt(() -> { });
		return ((JLabel) PeltaNex.titlePane.getComponent(index)).getText();
	}

	static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits for the update offer (left open while TestInstall.answer is null). */
	static JOptionPane offer() throws Exception {
		JOptionPane[] pane = {null};
		// Polls for up to 300 × 100 ms = 30 s, searching on the EDT. Returns null if no offer
		// shows.
		for (int i = 0; i < 300 && pane[0] == null; i++) {
			Thread.sleep(100);
			TestInstall.onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
						pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			});
		}
		return pane[0];
	}

	/** The offer's title line and change text. */
	static String offerText(JOptionPane pane) {
		JPanel panel = (JPanel) pane.getMessage();
		// Component 0 is the title label and component 3 the scroll pane with the changes, joined
		// with "|" as in the expected strings.
		return ((JLabel) panel.getComponent(0)).getText() + "|"
				+ ((JTextArea) ((JScrollPane) panel.getComponent(3)).getViewport().getView()).getText();
	}

	/**
	 * The expired program's start, in its own JVM as the expiry check ends it: args[0] answers the update offer
	 * ("okay" once downloaded, or "cancel"; "-": OK to another dialog), args[1..] are the Config.txt lines. At the
	 * program's exit it prints the version label and the dialogs it met.
	 */
	public static class Expired {
		public static void main(String[] args) throws Exception {
			// Printed so the parent can find this child's install folder.
			System.out.println("HOME=" + TestInstall.HOME);
			TestInstall.writeConfig(Arrays.copyOfRange(args, 1, args.length));
			fakeUpdater();
			// The program ends by its own exit, so the label and the dialogs are printed from a
			// shutdown hook. A failed EDT flush is ignored there.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					TestInstall.onEdt(() -> { });
				} catch (Exception e) {
				}
				System.out.println("LABEL=" + PeltaNex.versionLabel.getText());
				TestInstall.dialogs.forEach(d -> System.out.println("DIALOG=" + d));
			}));
			// With answer null, the offer stays open until it is clicked below.
			TestInstall.answer = null;
			TestInstall.start();
			Internet.checkInternet();
			Internet.checkUpdates(PeltaNex.limitVersion, VERSION);
			// a modal dialog hidden before its thread waits in it never returns: answered once it waits (if the
			// program shows none, it exits meanwhile)
			while (!Arrays.toString(Internet.updateThread.getStackTrace()).contains("WaitDispatchSupport.enter"))
				Thread.sleep(100);
			if (args[0].equals("-")) {
				// "-" answers the next dialog with OK. main returns, and the program goes on until
				// it exits.
				TestInstall.answer = JOptionPane.OK_OPTION;
				return;
			}
			System.out.println("OFFER=" + offerText(offer()));
			JButton button = args[0].equals("okay") ? Internet.okay : Internet.cancel;
			// Okay is enabled only once the download is done, so the progress read next should be
			// 100.
			for (int i = 0; i < 300 && !button.isEnabled(); i++)
				Thread.sleep(100);
			System.out.println("PROGRESS=" + Internet.downloadPBar.getValue());
			TestInstall.onEdt(button::doClick);
		}
	}

	/** Starts Expired in its own JVM with this web site and offer answer, its output going to name.log. */
	static void expired(String name, String answer, String webSite) throws IOException {
		ProcessBuilder program = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=changeit", Expired.class.getName(), answer);
		program.command().addAll(Arrays.asList(config(webSite)));
		children.put(name, program.redirectErrorStream(true).redirectOutput(new File(data, name + ".log")).start());
	}

	/** The output of that program, once it ended by the expiry exit (code 0). */
	static String output(String name) throws Exception {
		Process p = children.get(name);
		// ended is asserted before exitValue, which would throw for a process still running.
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		p.destroyForcibly();
		String output = Files.readString(new File(data, name + ".log").toPath());
		assertTrue(output, ended);
		assertEquals(output, 0, p.exitValue());
		return output;
	}

	/** The child's install folder. */
	static File home(String output) {
		Matcher home = Pattern.compile("HOME=(.*)").matcher(output);
		assertTrue(output, home.find());
		return new File(home.group(1));
	}

	@Test
	public void internetCheck() throws Exception {
		// A closed port gives status 1. The https test page then gives 2.
		PeltaNex.testWebSite = "localhost:" + closedPort() + "/test";
		assertEquals(1, checkInternet());
		assertEquals("Internet: web site not reachable", label(1));
		PeltaNex.testWebSite = "localhost:" + https + "/test";
		assertEquals(2, checkInternet());
		assertEquals("Internet: on-line", label(1));
	}

	/** The expired program downloads the newer update, unpacks it and exits; the Updater starts to install it. */
	@Test
	public void expiredInstallsUpdateAtExit() throws Exception {
		String output = output("install");
		assertTrue(output, output.contains("OFFER=PeltaNex  installed version is EXPIRED. Download the new version (2099.01.01)"
				+ " to continue to use it.|Faster browsing" + PeltaNex.CRLF + "New report"));
		assertTrue(output, output.contains("PROGRESS=100"));
		assertTrue(output, output.contains("LABEL=Version " + VERSION + " (update downloaded)"));
		assertTrue(new File(home(output), "update/my_config/Version.txt").isFile());
		assertEquals("update", updaterArgs(home(output)));
	}

	@Test
	public void olderUpdateIgnored() throws Exception {
		String output = output("older");
		assertTrue(output, output.contains("LABEL=Version " + VERSION + " (up-to-date)"));
	}

	@Test
	public void betaAnswerParsedAndCancelLeavesNoFile() throws Exception {
		String output = output("beta");
		assertTrue(output, output.contains("OFFER=PeltaNex  A new beta version (2099.02.03) is available|Fix one"
				+ PeltaNex.CRLF + "Fix two"));
		assertTrue(output, output.contains("LABEL=Version " + VERSION + " (update cancelled)"));
		assertFalse(new File(home(output), "PeltaNex_Update.zip").exists());
	}

	@Test
	public void notRegisteredAndErrorAnswers() throws Exception {
		String output = output("notRegistered");
		assertTrue(output, output.contains("DIALOG= You are not correctly registered"));
		output = output("error");
		assertTrue(output, output.contains("LABEL=Version " + VERSION + " (time-limited)"));
	}

	/** A web site (as webSite=) answering this text to the update question, and sending a download that stalls. */
	static String serve(String text) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool, so a stalled download does not hold back other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			boolean download = ex.getRequestURI().getQuery().contains("update=");
			byte[] bytes = text.getBytes();
			// A download declares 1 << 20 = 1,048,576 bytes but sends 1000 and then waits 5 s, so
			// it never completes. The beta test cancels during it.
			ex.sendResponseHeaders(200, download ? 1 << 20 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(download ? new byte[1000] : bytes);
				out.flush();
				if (download)
					Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		});
		server.start();
		return "localhost:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void upload() throws Exception {
		File patient = TestInstall.file("my_data/Unknown_F-_1.2.3");
		TestSeries series = new TestSeries(new File(patient, "images"));
		series.multiEcho(1, 2.3, 4.6);
		PeltaNex.patientPath = patient.getPath();
		// The study date is the base of the date shift checked at the end.
		StudyFolder.currentStudy = new MRStudy(Map.of("studyUID", series.studyUID, "studyDate", "15/01/2024",
				"studyTime", "10:15:00"));
		PeltaNex.saveInternetData = 1;
		new Internet().sendImages(series.studyUID);
		Internet.uploadImagesThread.join();
		int n = 0;
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(data.toPath().resolve("uploads/" + series.studyUID + "/anonym_images.zip")))) {
			for (; zip.getNextEntry() != null; n++)
				assertFalse(new String(zip.readAllBytes(), "ISO-8859-1").contains("Test^Patient"));
		}
		assertEquals(2, n);
		File json = new File(patient, "anonym_data.json");
		Files.writeString(json.toPath(), "{\"studyUID\":\"" + series.studyUID + "\"}");
		// over https, the protocol "Iron & fat" in the address
		assertEquals("Iron & fat", PeltaNex.currentProtocol);
		// Restored in finally, so later tests keep plain http.
		PeltaNex.httpMode = "https";
		PeltaNex.webSite = "localhost:" + https + "/";
		try {
			new Internet().sendJson(series.studyUID);
			Internet.uploadDataThread.join();
		} finally {
			PeltaNex.httpMode = "http";
			PeltaNex.webSite = "localhost:" + http + "/";
		}
		assertEquals(Files.readString(json.toPath()),
				Files.readString(data.toPath().resolve("uploads/" + series.studyUID + "/anonym_data.json")));
		// de-identified local saving alone
		PeltaNex.saveInternetData = 0;
		PeltaNex.saveAnonymData = 1;
		new Internet().sendImages(series.studyUID);
		Internet.uploadImagesThread.join();
		assertFalse(new File(patient, "images").exists());
		assertEquals(2, new File(patient, "anonym_images").list().length);
		// its dates are 100 days before the study's 15/01/2024
		AttributeList list = new AttributeList();
		list.read(new File(patient, "anonym_images").listFiles()[0]);
		// 15/01/2024 minus 100 days: 15 days back gives 31/12, then 31 more gives 30/11, then 30
		// more gives 31/10, then 24 more gives 07/10/2023.
		assertEquals("20231007", Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyDate));
		assertEquals("20231007", Attribute.getSingleStringValueOrEmptyString(list, TagFromName.SeriesDate));
	}

	@Test
	public void deidentifyHeaders() throws Exception {
		File dir = new TestSeries(TestInstall.file("deidentify")).multiEcho(1, 2.3);
		File file = new File(dir, "E1_S1.dcm");
		// the old byte search: tags in the transfer syntax's byte order, the name rules "" and "#^#"
		assertArrayEquals(new byte[] {0x10, 0, 0x20, 0}, DicomHeaderOld.groupElementToBytes("0010,0020", "LEE"));
		// The group 0x0010 and the element 0x0020 are each two bytes, low byte first in LEE and
		// high byte first in BEE.
		assertArrayEquals(new byte[] {0, 0x10, 0, 0x20}, DicomHeaderOld.groupElementToBytes("0010,0020", "BEE"));
		String[][] anonymize = PeltaNex.anonymize;
		try {
			// "Test^Patient" has 12 characters, and both expected values keep those 12. "T^P" is
			// padded with nine dashes.
			for (String[] rule : new String[][] {{"", "No name^----"}, {"#^#", "T^P---------"}}) {
				PeltaNex.anonymize = new String[][] {{"0010,0010", rule[0]}};
				String text = new String(new DicomHeaderOld(dir.getPath(), file.getName())
						.anonymize(Files.readAllBytes(file.toPath())), "ISO-8859-1");
				assertTrue(rule[1], text.contains(rule[1]) && !text.contains("Test^Patient"));
			}
		} finally {
			PeltaNex.anonymize = anonymize;
		}
		// the study UID begins several header values
		assertNotNull(new DicomHeaderOld(dir.getPath(), file.getName()).tagStartsWith("2.25.")[2]);
		// a header with no patient name
		AttributeList list = new AttributeList();
		list.read(file);
		list.remove(TagFromName.PatientName);
		list.write(file, com.pixelmed.dicom.TransferSyntax.ExplicitVRLittleEndian, true, true);
		assertTrue(new DicomHeader(file.getPath()).getDeidentifiedString().contains("unknown"));
	}

	@Test
	public void versionSwitch() throws Exception {
		File version = TestInstall.file("PeltaNex_previous_version/my_config/Version.txt");
		version.getParentFile().mkdirs();
		Files.writeString(version.toPath(), "2018.05.02\n");
		TestInstall.onEdt(() -> PeltaNex.versionLabel.dispatchEvent(
				new MouseEvent(PeltaNex.versionLabel, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		assertTrue(VersionSwitcher.switcherFrame.isShowing());
		assertEquals("the previous version (2018.05.02)", VersionSwitcher.versions[1]);
		assertEquals("the older version (manual return only)", VersionSwitcher.versions[2]);
		// answering No to quit and launch the previous version leaves the program open, with no switch
		TestInstall.answer = JOptionPane.NO_OPTION;
		TestInstall.onEdt(VersionSwitcher.radioButton[1]::doClick);
		TestInstall.answer = JOptionPane.OK_OPTION;
		assertTrue(TestInstall.dialogs.contains("Quit and launch the previous version (2018.05.02)?"));
		assertEquals("", PeltaNex.switchTo);
		// what setVersion does for the previous version and YES, before it exits
		TestInstall.onEdt(VersionSwitcher.switcherFrame::dispose);
		PeltaNex.switchTo = "previous";
		PeltaNex.updateComplement = "restart";
		PeltaNex.noDeleteImportPath = true;
		PeltaNex.preClosingTasks();
		// The Updater gets switchTo and updateComplement joined by a space.
		assertEquals("previous restart", updaterArgs(TestInstall.HOME));
	}
}
