import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas once and shows it.
 */
public final class DCVine extends MIDlet
{

	public DCVine()
	{
	}

	protected final void startApp()
	{
		// startApp runs again after each pause; the canvas and its thread are made only once, then
		// shown each time.
		if(AppMain.instance == null)
		{
			AppMain.midlet = this;
			new AppMain().start();
		}
		Display.getDisplay(this).setCurrent(AppMain.instance);
	}

	protected final void pauseApp()
	{
	}

	/**
	 * Ends the application.
	 */
	public final void destroyApp(boolean unconditional)
	{
		// Makes the main loop end.
		AppMain.instance.exitRequested = true;
		Device.stopMusic();
		notifyDestroyed();
	}

	/**
	 * Makes language index current (-1: the default) and loads its strings.
	 */
	final void setLanguage(int index)
	{
		Device.setLanguage(index);
	}
}
