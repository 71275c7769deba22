package org.melvarex;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the Updater in a temporary install folder (user.dir is set before the class loads) and answers its dialogs.
 */
public class UpdaterTest {
	/**
	 * One temporary folder is shared by all tests, so it is emptied before each one.
	 */
	static File home;

	@BeforeClass
	public static void installFolder() throws IOException {
		// The static paths in Updater are fixed when the class initializes, so setting user.dir
		// inside a test would have no effect.
		home = Files.createTempDirectory("install").toFile();
		System.setProperty("user.dir", home.getPath());
	}

	@Before
	public void emptyFolder() {
		for (File f : home.listFiles())
			if (f.isDirectory())
				Updater.deleteFolder(f);
			else
				f.delete();
		// Updater keeps its state in static fields between runs. compl and nbfilesCopied are reset
		// here, while mode and the folder paths are set again by each main call that passes
		// arguments.
		Updater.compl = "";
		Updater.nbfilesCopied = 0;
	}

	/**
	 * Answers every option dialog with the given choice while main runs, once it has been showing a moment: an
	 * answer given before the dialog has finished showing is reset by the dialog itself.
	 */
	static void runAnswering(int choice, String... args) throws Exception {
		AtomicBoolean running = new AtomicBoolean(true);
		// Weak keys let disposed dialogs drop out. The time a dialog is first seen is recorded, so
		// it is answered only after 300 ms.
		Map<Window, Long> seen = new WeakHashMap<>();
		Thread answer = new Thread(() -> {
			while (running.get()) {
				try {
					// Windows and option panes are inspected on the event dispatch thread. Setting
					// the value closes the dialog, and the show call in main returns that choice.
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows())
							if (running.get() && w instanceof JDialog && w.isShowing()
									&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
									&& System.currentTimeMillis() - seen.computeIfAbsent(w, k -> System.currentTimeMillis()) >= 300)
								((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(choice);
					});
					Thread.sleep(50);
				} catch (Exception e) {
					// Any failure, including an interrupt during the sleep, ends the answering
					// thread.
					return;
				}
			}
		});
		// A daemon thread never keeps the JVM from exiting if the loop has not yet seen the stop
		// flag.
		answer.setDaemon(true);
		answer.start();
		try {
			Updater.main(args);
		} finally {
			// Cleared even when main throws, so this thread does not answer the dialogs of later
			// tests.
			running.set(false);
		}
	}

	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static File file(String path) {
		return new File(home, path);
	}

	/** An install folder with a current version, an older previous version and an update zip. */
	static void installWithUpdate() throws IOException {
		write(file("PeltaNex.jar"), "v1");
		write(file("obsolete.txt"), "old file");
		write(file("my_config/Config.txt"), "traceMode=0");
		write(file("my_config/Version.txt"), "2018.08.14");
		write(file("PeltaNex_previous_version/PeltaNex.jar"), "v0");
		write(file("PeltaNex_last_version/PeltaNex.jar"), "v1");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("PeltaNex_Update.zip")))) {
			// Each entry exercises one rule: a replaced jar, a new subfolder, a removal marker, a
			// my_config file that must not be installed, an updater that must not be copied, a
			// .bat skipped off Windows, and an entry pointing outside the folder.
			String[][] entries = { { "PeltaNex.jar", "v2" }, { "lib/extra.txt", "extra" }, { "--obsolete.txt", "" },
					{ "my_config/Config.txt", "from update" }, { "Updater.jar", "new updater" },
					{ "PeltaNex.bat", "launcher" }, { "../outside.txt", "evil" } };
			for (String[] e : entries) {
				zip.putNextEntry(new ZipEntry(e[0]));
				zip.write(e[1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	@Test
	public void updateInstallsTheZipAndRotatesVersions() throws Exception {
		installWithUpdate();
		// A distinct content shows whether the running updater was replaced or moved away.
		write(file("Updater.jar"), "running updater");
		runAnswering(JOptionPane.OK_OPTION, "update");

		assertEquals("v2", read(file("PeltaNex.jar")));
		assertEquals("extra", read(file("lib/extra.txt")));
		assertEquals("v1", read(file("PeltaNex_previous_version/PeltaNex.jar")));
		assertEquals("v0", read(file("PeltaNex_older_version/PeltaNex.jar")));
		assertEquals("v2", read(file("PeltaNex_last_version/PeltaNex.jar")));
		// "--obsolete.txt" removes the installed file and keeps it with the replaced version
		assertFalse(file("obsolete.txt").exists());
		assertEquals("old file", read(file("PeltaNex_previous_version/obsolete.txt")));
		// my_ paths are kept, and the config is saved with the replaced version
		assertEquals("traceMode=0", read(file("my_config/Config.txt")));
		assertEquals("traceMode=0", read(file("PeltaNex_previous_version/my_config/Config.txt")));
		assertEquals("2018.08.14", read(file("PeltaNex_previous_version/my_config/Version.txt")));
		// the running updater stays in place, neither replaced nor moved away
		assertEquals("running updater", read(file("Updater.jar")));
		assertFalse(file("PeltaNex_Update.zip").exists());
		assertFalse(file("update").exists());
	}

	@Test
	public void unzipRefusesEntriesOutsideTheFolderAndBatOffWindows() throws Exception {
		installWithUpdate();
		runAnswering(JOptionPane.OK_OPTION, "update");

		assertFalse(new File(home.getParentFile(), "outside.txt").exists());
		assertFalse(file("PeltaNex_last_version/outside.txt").exists());
		assertEquals(Updater.isWindows(), file("PeltaNex_last_version/PeltaNex.bat").exists());
	}

	@Test
	public void cancelChangesNothing() throws Exception {
		installWithUpdate();
		runAnswering(JOptionPane.CANCEL_OPTION, "update");

		assertEquals("v1", read(file("PeltaNex.jar")));
		assertTrue(file("PeltaNex_Update.zip").exists());
		assertFalse(file("update").exists());
		assertFalse(file("PeltaNex_older_version").exists());
	}

	@Test
	public void switchCopiesTheVersionFolderOverTheInstall() throws Exception {
		write(file("PeltaNex.jar"), "v2");
		write(file("my_config/Config.txt"), "current");
		write(file("my_data/study/data.json"), "{}");
		write(file("PeltaNex_previous_version/PeltaNex.jar"), "v1");
		write(file("PeltaNex_previous_version/my_config/Config.txt"), "previous");
		write(file("PeltaNex_previous_version/my_data/study/data.json"), "old");
		runAnswering(JOptionPane.OK_OPTION, "previous");

		assertEquals("v1", read(file("PeltaNex.jar")));
		assertEquals("previous", read(file("my_config/Config.txt")));
		assertEquals("{}", read(file("my_data/study/data.json")));
	}

	@Test
	public void restartAsksTheDesktopToOpenPeltaNex() throws Exception {
		write(file("PeltaNex.jar"), "v2");
		write(file("PeltaNex_older_version/PeltaNex.jar"), "v0");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			runAnswering(JOptionPane.OK_OPTION, "older", "restart");
		} finally {
			System.setOut(stdout);
		}
		assertEquals("v0", read(file("PeltaNex.jar")));
		String log = out.toString();
		// In a headless run Desktop may be unsupported, so either log line counts as reaching the
		// launch step.
		assertTrue(log, log.contains("Trying to launch PeltaNex.jar") || log.contains("Launch manually PeltaNex"));
	}
}
