import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Test harness. As a runner (@RunWith(Emu.class)) it runs each test method in a class loader of
 * its own, so every test starts with fresh statics; inside a test, start() runs the game in
 * MicroEmulator, headless and in-process (--usesystemclassloader), and the other methods drive it.
 */
public class Emu extends BlockJUnit4ClassRunner
{
	public Emu(Class<?> type) throws InitializationError
	{
		super(type);
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				// The phone's record stores live in a folder of the test's own, so that they outlast
				// a restart.
				File home = Files.createTempDirectory("emu").toFile();
				System.setProperty("user.home", home.getPath());
				// Each pass is one run of the game; a Restart ends the pass and starts the next
				// with a higher phase.
				for(int phase = 0;; phase++)
				{
					// Read by phase() in the test's own loader.
					System.setProperty("emu.phase", "" + phase);
					// The parent skips the class path, so the game, the emulator and JUnit are
					// loaded anew for each pass and share no statics with the runner or earlier
					// passes.
					URLClassLoader loader = new URLClassLoader(new URL[]{ source(Emu.class), source(DCVine.class),
							source(org.microemu.app.Headless.class), source(org.junit.Assert.class), source(org.hamcrest.Matcher.class) },
							ClassLoader.getSystemClassLoader().getParent());
					Class<?> type = loader.loadClass(method.getDeclaringClass().getName());
					try
					{
						// Test methods take no arguments; the instance comes from the new loader's
						// class.
						type.getMethod(method.getName()).invoke(type.getDeclaredConstructor().newInstance());
						return;
					}
					catch(InvocationTargetException e)
					{
						// Matched by name, because the Restart thrown comes from the pass's loader
						// and is a different class from this one.
						if(!e.getCause().getClass().getName().equals(Restart.class.getName()))
							throw e.getCause();
					}
					finally
					{
						// Runs even when the test fails, and uses that loader's Emu, so the game
						// of that pass is the one told to exit.
						loader.loadClass("Emu").getMethod("stop").invoke(null);
					}
				}
			}
		};
	}

	static class Restart extends RuntimeException
	{
	}

	/**
	 * Ends this run of the game; the test method then runs again from its start, in a fresh
	 * class loader with the same record stores, and phase() counts up.
	 */
	public static void restart()
	{
		stop();
		throw new Restart();
	}

	public static int phase()
	{
		// The property is only set when the test runs under this runner.
		return Integer.getInteger("emu.phase");
	}

	private static URL source(Class<?> type)
	{
		return type.getProtectionDomain().getCodeSource().getLocation();
	}

	/**
	 * Starts the game with the given JAD attributes ("DCVine-10: nolink", ...) and waits for its
	 * first screen.
	 */
	public static void start(String... attributes) throws Exception
	{
		File jad = File.createTempFile("dcvine", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: DCVine,,DCVine\nMIDlet-Name: DCVine\nMIDlet-Vendor: DCVine\nMIDlet-Version: 1.0.0\n");
		for(String attribute : attributes)
			out.write(attribute + "\n");
		out.close();
		org.microemu.app.Headless.main(new String[]{ "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "DCVine" });
		// The first screen is up once flow.cursor is no longer negative.
		waitUntil(() -> AppMain.instance != null && AppMain.instance.flow != null && AppMain.instance.flow.cursor >= 0);
		idle();
	}

	public static void stop()
	{
		if(AppMain.instance != null)
			AppMain.instance.exitRequested = true;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitUntil(Condition condition) throws Exception
	{
		// Each wait gives up after 15 s and names the screen it ended on.
		long end = System.currentTimeMillis() + 15000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out; screen " + screen());
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until the current screen is prepared and a few frames have run.
	 */
	public static void idle() throws Exception
	{
		// The second wait also catches a screen change begun during the pause.
		waitUntil(() -> !AppMain.instance.flow.running);
		Thread.sleep(150);
		waitUntil(() -> !AppMain.instance.flow.running);
	}

	public static int screen()
	{
		return AppMain.instance == null || AppMain.instance.flow == null || AppMain.instance.flow.cursor < 0 ? -1 : AppMain.instance.flow.currentId();
	}

	public static Menu menu()
	{
		return AppMain.instance.flow.currentMenu;
	}

	/**
	 * Presses and releases a key ('0'..'9', '*', '#', or a key code), then waits for the game.
	 */
	public static void key(int keyCode) throws Exception
	{
		AppMain.instance.keyPressed(keyCode);
		AppMain.instance.keyReleased(keyCode);
		idle();
	}

	/**
	 * Presses soft key 0 (left) or 1 (right).
	 */
	public static void soft(int slot) throws Exception
	{
		key(slot == 0 ? AppMain.LEFT_SOFT : AppMain.RIGHT_SOFT);
	}

	/**
	 * Moves the highlight of the current menu to item index with 2 and 8, then chooses it with 5.
	 */
	public static void choose(int index) throws Exception
	{
		// Gives up after 40 presses, so a hidden item fails the test instead of looping.
		for(int n = 0; n < 40 && menu().getSelectedIndex() != index; n++)
			key('8');
		if(menu().getSelectedIndex() != index)
			throw new AssertionError("no item " + index + " on screen " + screen());
		key('5');
	}

	/**
	 * Waits until the game shows screen id.
	 */
	public static void reach(final int id) throws Exception
	{
		waitUntil(() -> screen() == id && !AppMain.instance.flow.running);
		idle();
	}
}
