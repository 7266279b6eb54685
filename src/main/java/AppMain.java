import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: runs the main loop in its own thread, hands the frames, keys and
 * commands to the screens and the flow, and paints the soft-key labels.
 */
public final class AppMain extends Canvas
	implements Runnable
{

	AppMain()
	{
		// Set here, not in start, because startApp hands instance to setCurrent right after the
		// constructor returns.
		instance = this;
		setFullScreenMode(true);
	}

	final void start()
	{
		new Thread(this).start();
	}

	public final void run()
	{
		SceneRenderer.screenWidth = getWidth();
		SceneRenderer.screenHeight = getHeight();
		MathUtil.initSineTable();
		screen = new VineScreen(midlet);
		// Built under the frame lock because paint may run at any time and reads flow.
		synchronized(frame)
		{
			flow = new TileMap(FLOW, screen);
			flow.open(flow.lastTile, -1);
		}
		long last = System.currentTimeMillis();
		while(!exitRequested)
		{
			long now = System.currentTimeMillis();
			// Capped at 100 ms so that a stall counts as one short step: a 400 ms gap advances the
			// game by only 100 ms.
			int elapsed = (int)Math.min(now - last, 100);
			last = now;
			if(!paused)
			{
				// The frame and paint exclude each other: the phone may paint at any time.
				synchronized(frame)
				{
					while(keyCount > 0)
					{
						int key;
						int action;
						synchronized(this)
						{
							key = keys[0];
							action = keys[1];
							keyCount--;
							// Takes the oldest pair and shifts the rest down: with three keys
							// queued, four ints move. Only this lock guards the queue against keys
							// arriving on the event thread.
							System.arraycopy(keys, 2, keys, 0, keyCount << 1);
						}
						// Handled outside the queue lock so new keys can be queued meanwhile.
						handleKey(key, action);
					}
					tick(elapsed);
				}
				if(needsRepaint)
				{
					needsRepaint = false;
					repaint();
					// serviceRepaints waits for paint, and paint takes the frame lock, so these
					// calls stay outside that block; inside it the game thread and the event
					// thread would wait on each other.
					serviceRepaints();
				}
			}
			try
			{
				// Aims at a 30 ms frame but always sleeps at least 5 ms: a frame that took 12 ms
				// sleeps 18 ms.
				Thread.sleep(Math.max(5, 30 - (System.currentTimeMillis() - now)));
			}
			catch(InterruptedException e)
			{
			}
		}
		Device.stopMusic();
		midlet.notifyDestroyed();
	}

	/**
	 * One frame: prepares the screen being opened, or updates the current one and hands its
	 * command to the flow.
	 */
	private void tick(int elapsed)
	{
		if(flow.running)
		{
			flow.prepare(20);
			needsRepaint = true;
			return;
		}
		int id = flow.currentId();
		int command = screen.update(id, elapsed);
		// 0 from update is a skipped frame, not command 0.
		if(command == 0)
			return;
		// On a menu, -1 lets the menu decide; a null result leaves the command at -1, which does
		// nothing.
		if(TileMap.isMenu(id) && command == -1)
		{
			int result[] = flow.currentMenu.update(elapsed);
			if(result != null)
				command = result[1];
		}
		// Commands below -3 belong to the screen, -1 is none, all others go to the flow.
		if(command < -3)
			screen.runCommand(command);
		else
		if(command != -1)
			flow.command(command);
	}

	private void handleKey(int keyCode, int keyAction)
	{
		// Keys are dropped before the flow exists and while a transition runs.
		if(flow == null || flow.running)
			return;
		int slot = keyCode == LEFT_SOFT ? 0 : keyCode == RIGHT_SOFT ? 1 : -1;
		if(slot != -1)
		{
			// A soft key becomes the command that the current screen bound to it.
			if(keyAction != 0 || Device.softKeys[slot] == Device.NONE)
				return;
			// Soft keys act on press only and arrive as action 3 carrying the bound command.
			keyCode = Device.softKeys[slot];
			keyAction = 3;
		}
		int id = flow.currentId();
		// On a menu both the menu and the screen get the key.
		if(TileMap.isMenu(id))
			flow.currentMenu.keyPressed(keyCode, keyAction);
		screen.dispatchKey(id, keyCode, keyAction);
		needsRepaint = true;
	}

	/**
	 * Actions: 0 press, 1 release, 2 repeat; 3 is made in handleKey for a soft-key command.
	 */
	private synchronized void queueKey(int keyCode, int keyAction)
	{
		// Room for 16 pairs; keys arriving while it is full are dropped.
		if(keyCount < keys.length >> 1)
		{
			keys[keyCount << 1] = keyCode;
			keys[(keyCount << 1) + 1] = keyAction;
			keyCount++;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		queueKey(keyCode, 0);
	}

	protected final void keyReleased(int keyCode)
	{
		queueKey(keyCode, 1);
	}

	protected final void keyRepeated(int keyCode)
	{
		queueKey(keyCode, 2);
	}

	protected final void paint(Graphics g)
	{
		synchronized(frame)
		{
			paintFrame(g);
		}
	}

	private void paintFrame(Graphics g)
	{
		// Nothing is painted until the flow has a current tile.
		if(flow == null || flow.cursor < 0)
			return;
		int w = getWidth();
		int h = getHeight();
		g.setClip(0, 0, w, h);
		int id = flow.currentId();
		if(flow.running)
			screen.paintTransition(g, flow.getProgress());
		else
		if(TileMap.isMenu(id))
			screen.paintMenu(id, g, flow.currentMenu);
		else
			screen.paintState(id, g);
		// Reset in case the screen's painting left a smaller clip.
		g.setClip(0, 0, w, h);
		g.setFont(softKeyFont);
		for(int slot = 0; slot < 2; slot++)
			if(Device.softKeys[slot] != Device.NONE && !flow.running)
			{
				String label = Device.getCommandLabel(Device.softKeys[slot]);
				int x = slot == 0 ? 2 : w - 2;
				int anchor = (slot == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM;
				g.setColor(0);
				// A black copy one pixel down and right is the label's shadow.
				g.drawString(label, x + 1, h - 1, anchor);
				g.setColor(0xffffff);
				g.drawString(label, x, h - 2, anchor);
			}
	}

	protected final void hideNotify()
	{
		paused = true;
		Device.stopMusic();
	}

	protected final void showNotify()
	{
		if(!paused || screen == null)
			return;
		screen.setResumePending();
		boolean soundOn = Device.getSoundMode() != 0;
		screen.onSoundPrompt(soundOn);
		// With sound off the game stays paused until proceed is called.
		if(soundOn)
			proceed();
	}

	/**
	 * Lets the application go on after an interruption.
	 */
	final void proceed()
	{
		paused = false;
		needsRepaint = true;
	}

	/**
	 * Opens url through the phone; false when it cannot be opened.
	 */
	static boolean openUrl(String url)
	{
		try
		{
			midlet.platformRequest(url);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	static void openLink(String url)
	{
		openUrl(url);
	}

	static AppMain instance;
	static DCVine midlet;
	static boolean needsRepaint;
	static final Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final int FLOW = 131090;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	boolean exitRequested;
	VineScreen screen;
	TileMap flow;
	private boolean paused;
	private final Object frame = new Object();
	private int keys[] = new int[32];
	private int keyCount;
}
