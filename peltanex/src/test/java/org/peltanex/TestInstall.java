package org.peltanex;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support: a temporary install folder as the program's working folder (set before PeltaNex loads), the
 * program's start-up steps behind the expiry check, and an answerer for the dialogs the program opens.
 * Each test class runs in its own JVM (surefire reuseForks=false), so it gets its own install folder.
 */
public class TestInstall {
	public static final File HOME;
	static {
		try {
			// Made canonical so a temp folder reached through a symbolic link has a single
			// spelling of its path.
			HOME = Files.createTempDirectory("peltanex").toFile().getCanonicalFile();
		} catch (IOException e) {
			// A static initialiser cannot throw a checked exception. This one makes loading
			// TestInstall, and every class that touches HOME, fail.
			throw new IllegalStateException(e);
		}
		System.setProperty("user.dir", HOME.getPath());
	}

	/** The texts of the dialogs answered so far (JOptionPane messages and other dialogs' titles). */
	public static final List<String> dialogs = new CopyOnWriteArrayList<>();
	/** The value given to the next JOptionPane dialogs (OK/YES by default). */
	public static volatile Object answer = JOptionPane.OK_OPTION;
	/** When set, a file chooser dialog chooses this file (approves it) instead of being closed. */
	public static volatile File choose;
	private static boolean started;

	public static File file(String path) {
		return new File(HOME, path);
	}

	/** Writes my_config/Config.txt with these key=value lines. */
	public static void writeConfig(String... lines) throws IOException {
		File config = file("my_config/Config.txt");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The program's start-up steps and window, as main runs them before its internet and update checks. */
	public static synchronized void start() throws Exception {
		// Runs once per JVM. Because started is set before init, a later call returns at once even
		// if the first one threw.
		if (started)
			return;
		started = true;
		// The answerer starts first, so modal dialogs opened by init or buildWindow are answered
		// instead of blocking start.
		answerDialogs();
		PeltaNex.init();
		SwingUtilities.invokeAndWait(PeltaNex::buildWindow);
	}

	/** Runs on the event thread and waits for it, also for the events that the action queued. */
	public static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
		// The event queue runs in order, so events posted while action ran are handled before this
		// empty task returns.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Answers every modal dialog with {@link #answer}, and records what it said. */
	public static synchronized void answerDialogs() {
		// Each call starts one more answerer thread.
		Thread answerer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(TestInstall::answerOpenDialogs);
				} catch (Exception e) {
					// Any exception stops the answerer for good, including one thrown inside
					// answerOpenDialogs. After that, dialogs are no longer answered.
					return;
				}
			}
		}, "dialog answerer");
		// A daemon thread, so it does not keep the test JVM alive.
		answerer.setDaemon(true);
		answerer.start();
	}

	/** When each open dialog was first seen: a dialog is answered once its caller waits in it. */
	private static final Map<Window, Long> seen = new WeakHashMap<>();

	private static void answerOpenDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof Dialog) || !w.isShowing() || !((Dialog) w).isModal())
				continue;
			// A dialog first seen at time t is answered on the first pass at or after t+300 ms.
			// With 100 ms sleeps, that is the third or fourth pass.
			if (System.currentTimeMillis() - seen.computeIfAbsent(w, k -> System.currentTimeMillis()) < 300)
				continue;
			// Removed so that a window shown again waits its 300 ms again.
			seen.remove(w);
			JOptionPane pane = w instanceof JDialog ? findPane((JDialog) w) : null;
			if (pane != null) {
				dialogs.add(String.valueOf(pane.getMessage()));
				// Setting the value closes a dialog made by JOptionPane's show methods, which
				// return this value.
				pane.setValue(answer);
			} else if (choose != null && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
				JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				chooser.setSelectedFile(choose);
				chooser.approveSelection();
			} else {
				// This branch also closes a file chooser when choose is null.
				dialogs.add(((Dialog) w).getTitle());
				w.dispose();
			}
		}
	}

	private static JOptionPane findPane(JDialog dialog) {
		for (java.awt.Component c : dialog.getContentPane().getComponents())
			if (c instanceof JOptionPane)
				return (JOptionPane) c;
		return null;
	}
}
