/*
 * Tests the installer by calling ZenleRa.main, both with command-line arguments and with none,
 * which opens the installer window. Before each test, a SecurityManager is installed that turns
 * System.exit into a SecurityException and records the status in exits, so a test can wait for an
 * exit and the JVM keeps running. The tests work the Swing window from the test thread through
 * invokeAndWait or invokeLater. They poll with await for frames, dialogs and states that appear
 * later on the event thread, and locate widgets with find by component name or text. After each
 * test the manager is removed and every window is disposed, so the next test's open finds only its
 * own showing frame.
 */
package zenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installer as main starts it: the window under a display, System.exit caught by a
 * SecurityManager that records the status.
 */
public class ZenleRaTest
{
	/**
	 * Each test gets a fresh root directory that is deleted afterwards, and every install location
	 * and chosen folder is created under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Synchronized because checkExit adds statuses on whatever thread called System.exit, usually
	 * the event thread, while the test thread reads the list in await.
	 */
	private final List<Integer> exits = Collections.synchronizedList(new ArrayList<Integer>());

	@Before
	public void catchExit()
	{
		// checkPermission is left empty so that file, property and reflection access by the
		// installer and JUnit goes through, and only the exit check has an effect.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				// JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) asks too: only System.exit is stopped
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().equals("java.lang.Runtime") && e.getMethodName().equals("exit"))
					{
						exits.add(status);
						// Throwing unwinds the exit call, so the process goes on and the test can
						// find the status in exits.
						throw new SecurityException("exit " + status);
					}
			}
		});
	}

	@After
	public void closeAll() throws Exception
	{
		// The manager is removed before the windows are disposed on the event thread, so the next
		// test starts without an exit check left over from this one.
		System.setSecurityManager(null);
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	public void versionArgumentPrintsVersionsOtherArgumentsPrintUsage()
	{
		String n = System.lineSeparator();
		// The expected output is the version line, an empty line, then the ATM and configuration
		// lines, each ending with the platform line separator, all on stdout.
		assertEquals("v5.0.3-ITK2.2-20160706-1" + n + n + "ATM Version: N/A" + n
				+ "Configuration SVN Version: 631 Build Date: 20160719" + n, run("-version")[0]);
		// A wrong flag, or an extra argument after -version, prints nothing on stdout and prints
		// the usage line on stderr.
		for (String[] args : new String[][] {{"-v"}, {"-version", "x"}})
		{
			String[] out = run(args);
			assertEquals("", out[0]);
			assertEquals("Usage: java -jar ZenleRa.jar [-version]" + n, out[1]);
		}
	}

	@Test
	public void mainOpensWindowWithVersionsAndLoginName() throws Exception
	{
		ZenleRa frame = open();
		assertEquals("TKW Installer", frame.getTitle());
		for (String label : new String[] {" Toolkit Workbench Installer CDA MESH Validator",
				" TKW Version: v5.0.3-ITK2.2-20160706-1 Installer: CDA MESH Validator",
				"Configuration SVN Version: 631 Build Date: 20160719", "ATM Version: N/A"})
			assertNotNull(label, find(frame, JLabel.class, label));
		assertEquals(System.getProperty("user.name"), find(frame, JTextField.class, "userName").getText());
	}

	@Test
	public void formCheckEnablesInstallOnlyForNameAndLocationWithoutSpace() throws Exception
	{
		ZenleRa frame = open();
		JTextField user = find(frame, JTextField.class, "userName");
		JTextField location = find(frame, JTextField.class, "configLocation");
		JButton install = find(frame, JButton.class, "installButton");
		JLabel status = find(frame, JLabel.class, "statusMessageLabel");

		// invokeAndWait returns only after any check that setText triggers on the event thread has
		// run, so the status and the button can be read straight away.
		SwingUtilities.invokeAndWait(() -> user.setText(" "));
		assertEquals("Enter some user identification", status.getText());
		assertFalse(install.isEnabled());
		SwingUtilities.invokeAndWait(() -> user.setText("tester"));
		assertEquals("Enter installation directory", status.getText());
		assertFalse(install.isEnabled());
		SwingUtilities.invokeAndWait(() -> location.setText(tmp.getRoot().getPath()));
		assertEquals("Install ...", status.getText());
		assertTrue(install.isEnabled());

		// Typing a space: the check runs with Install still enabled and shows the error dialog
		SwingUtilities.invokeLater(() -> location.replaceSelection(" "));
		// The space is typed with invokeLater and the dialog is polled for, so the test thread is
		// not held while the dialog is up.
		Window dialog = awaitDialog("Bad installation directory");
		assertEquals("Space character in configuration location!", status.getText());
		SwingUtilities.invokeAndWait(dialog::dispose);
		// Install is disabled only once the dialog has closed, so the test polls for it instead of
		// asserting it at once.
		await(() -> !install.isEnabled());
	}

	@Test
	public void browseSetsApprovedDirectoryAndCancelLeavesField() throws Exception
	{
		ZenleRa frame = open();
		JTextField location = find(frame, JTextField.class, "configLocation");
		JButton browse = find(frame, JButton.class, "browseConfigLocation");
		File dir = tmp.newFolder("picked");

		chooseDirectory(browse, dir);
		// The button is disabled while the chooser is open, so waiting for it to come back
		// together with the new text shows that the chooser's result was handled.
		await(() -> dir.getAbsolutePath().equals(location.getText()) && browse.isEnabled());

		// Cancelling must leave the directory approved in the previous step in the field.
		chooseDirectory(browse, null);
		await(browse::isEnabled);
		assertEquals(dir.getAbsolutePath(), location.getText());
	}

	@Test
	public void cancelExitsWithStatusOne() throws Exception
	{
		ZenleRa frame = open();
		// The click runs later on the event thread, and its exit is turned into a
		// SecurityException, so the test can only wait for status 1 to show up in exits.
		SwingUtilities.invokeLater(find(frame, JButton.class, "Cancel")::doClick);
		await(() -> exits.contains(1));
	}

	@Test
	public void installUnpacksBundleSubstitutesMarkersAndExits() throws Exception
	{
		// The second location ends in the separator: it gives the same <location>/TKW
		for (String end : new String[] {"", File.separator})
		{
			// The paths new0/dir and new1/dir keep the two passes apart, and neither exists yet,
			// so the install has to create the whole path.
			File location = new File(tmp.getRoot(), "new" + end.length() + File.separator + "dir");
			install(location.getPath() + end, true);
			File tkw = new File(location, "TKW");
			assertTrue(new File(tkw, "TKW.jar").isFile());
			String props = new String(Files.readAllBytes(new File(tkw, "config/tkw.properties").toPath()), "UTF-8");
			// The properties file is expected to hold the root with forward slashes, so
			// C:\t\new0\dir\TKW is compared as C:/t/new0/dir/TKW.
			String root = tkw.getPath().replace('\\', '/');
			assertTrue(props, props.contains("tkw.root=" + root + "\n") && props.contains("tkw.config=" + root + "/config\n")
					&& props.contains("tkw.username=Jo Tester\n"));
			// After substitution, no marker text may remain anywhere in the file.
			assertFalse(props, props.contains("TKW_ROOT") || props.contains("__USER_NAME"));
		}
	}

	@Test
	public void installWithoutJarOptionLeavesOutTKWJar() throws Exception
	{
		File location = new File(tmp.getRoot(), "nojar");
		install(location.getPath(), false);
		assertTrue(new File(location, "TKW/config/tkw.properties").isFile());
		assertFalse(new File(location, "TKW/TKW.jar").exists());
	}

	/** Fills the form, presses Install, closes the completion dialog and waits for the exit. */
	private void install(String location, boolean jar) throws Exception
	{
		// Cleared so that a status left by an earlier call in the same test cannot satisfy the
		// final wait.
		exits.clear();
		ZenleRa frame = open();
		SwingUtilities.invokeAndWait(() -> {
			find(frame, JTextField.class, "userName").setText("Jo Tester");
			find(frame, JTextField.class, "configLocation").setText(location);
			if (!jar)
				find(frame, JCheckBox.class, "installTKWjarfile").doClick();
			find(frame, JButton.class, "installButton").doClick();
		});
		// The completion dialog shows before any exit: the progress bar is full and exits is still
		// empty. Closing the dialog is what leads to status 1.
		Window done = awaitDialog("Installation complete");
		JProgressBar bar = find(frame, JProgressBar.class, null);
		assertTrue(bar.getMaximum() > 0);
		assertEquals(bar.getMaximum(), bar.getValue());
		assertTrue(exits.isEmpty());
		SwingUtilities.invokeAndWait(done::dispose);
		await(() -> exits.contains(1));
	}

	/** Presses Browse and approves dir in the chooser, or cancels it when dir is null. */
	private void chooseDirectory(JButton browse, File dir) throws Exception
	{
		SwingUtilities.invokeLater(browse::doClick);
		// The chooser is the first JFileChooser inside the dialog with this title, so no name is
		// needed to find it.
		JFileChooser chooser = find(awaitDialog("ITK Testbench installation directory"), JFileChooser.class, null);
		assertFalse(browse.isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			if (dir == null)
			{
				chooser.cancelSelection();
				return;
			}
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		});
	}

	/** Runs main with args and returns what it printed on stdout and stderr. */
	private static String[] run(String... args)
	{
		// The original streams are put back in finally, so a main that throws does not leave
		// System.out redirected for later tests.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try
		{
			ZenleRa.main(args);
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {o.toString(), e.toString()};
	}

	/** Starts main without arguments and returns the installer window once it shows. */
	private static ZenleRa open() throws Exception
	{
		// The window can show after main returns, so it is polled for. Only a showing ZenleRa
		// counts, which skips frames already disposed.
		ZenleRa.main(new String[0]);
		return await(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof ZenleRa && f.isShowing())
					return (ZenleRa) f;
			return null;
		});
	}

	private static Window awaitDialog(String title) throws Exception
	{
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return w;
			return null;
		});
	}

	/** Polls until the condition gives a value other than null or false, for at most 20 s. */
	private static <T> T await(Callable<T> condition) throws Exception
	{
		// The sleep runs after each failed check, so the first check is immediate and later ones
		// come about every 50 ms.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			T value = condition.call();
			// Treating false like null lets one helper serve both boolean conditions and lookups
			// that return null until something is found.
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
		}
		throw new AssertionError("timed out waiting");
	}

	/** The first component of the type whose name, or button or label text, is name (any when null). */
	private static <T extends Component> T find(Container c, Class<T> type, String name)
	{
		for (Component child : c.getComponents())
		{
			// Only buttons and labels give text, so a name matches either the Swing component name
			// or visible text such as "Cancel".
			String text = child instanceof AbstractButton ? ((AbstractButton) child).getText()
					: child instanceof JLabel ? ((JLabel) child).getText() : null;
			if (type.isInstance(child) && (name == null || name.equals(child.getName()) || name.equals(text)))
				return type.cast(child);
			// The search is depth-first, so a match inside a child container is returned before
			// any later sibling is checked.
			if (child instanceof Container)
			{
				T found = find((Container) child, type, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
