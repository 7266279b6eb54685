import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The phone facade: strings and languages, MIDlet attributes, resources, records, keys and soft
 * keys, sound and vibration. Resources live in /r/, one file per id (bank << 16 | index): images
 * as id.png, sounds as id.wav, data as id.txt (see readResource).
 */
public final class Device
{

	// ---- Text ----

	public static String getString(int id)
	{
		// Strings load on first use; an unknown id gives "".
		if(strings == null)
			loadStrings();
		String s = (String)strings.get(new Integer(id));
		return s == null ? "" : s;
	}

	public static String getText(int id)
	{
		return getString(id);
	}

	/**
	 * Replaces %0, %1, ... with the given values.
	 */
	public static String format(String text, String values[])
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Only %0 to %9 with a matching value are replaced: format("%0 of %1", {"3", "8"})
			// gives "3 of 8", while "%5" with two values, or a trailing %, stays as written.
			if(c == '%' && i + 1 < text.length() && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9' && text.charAt(i + 1) - '0' < values.length)
				sb.append(values[text.charAt(++i) - '0']);
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Suffixes are strings 280 and up.
	 */
	public static String getSuffix(int index)
	{
		return getString(280 + index);
	}

	// ---- Languages ----

	/**
	 * {display name, code} for each language listed in /r/languages.txt, one "code name" a line.
	 */
	public static String[][] getLanguages()
	{
		if(languages == null)
		{
			String lines[] = readLines("/r/languages.txt");
			languages = new String[lines.length][];
			for(int i = 0; i < lines.length; i++)
			{
				int space = lines[i].indexOf(' ');
				// "en English" becomes {"English", "en"}; the name is everything after the first
				// space.
				languages[i] = new String[]{ lines[i].substring(space + 1), lines[i].substring(0, space) };
			}
		}
		return languages;
	}

	/**
	 * The index of the language in use; before one is set, that of attribute 7, else of the
	 * phone's locale, else the first.
	 */
	public static int getDefaultLanguage()
	{
		String code = languageCode;
		if(code == null)
			code = getAppProperty(7);
		if(code == null)
			code = System.getProperty("microedition.locale");
		String list[][] = getLanguages();
		if(code != null)
			for(int i = 0; i < list.length; i++)
				if(code.startsWith(list[i][1]))
					return i;
		return 0;
	}

	public static String getLanguageCode()
	{
		if(languageCode == null)
			languageCode = getLanguages()[getDefaultLanguage()][1];
		return languageCode;
	}

	/**
	 * Makes language index current (-1: the default) and loads its strings.
	 */
	static void setLanguage(int index)
	{
		// An index outside the list falls back to the default language.
		if(index < 0 || index >= getLanguages().length)
			index = getDefaultLanguage();
		previewLanguage(getLanguages()[index][1]);
	}

	public static void previewLanguage(String code)
	{
		languageCode = code;
		loadStrings();
	}

	private static void loadStrings()
	{
		// One string a line: "id text"; the two characters \n in a text stand for a line break.
		Hashtable table = new Hashtable();
		String lines[] = readLines("/r/strings_" + getLanguageCode() + ".txt");
		for(int i = 0; i < lines.length; i++)
		{
			int space = lines[i].indexOf(' ');
			// Lines starting with # and lines without an "id text" space are skipped; the text
			// keeps any further spaces.
			if(space > 0 && lines[i].charAt(0) != '#')
				table.put(Integer.valueOf(lines[i].substring(0, space)), lines[i].substring(space + 1));
		}
		// The new table replaces the old one only when complete, so getString never sees it
		// half-filled.
		strings = table;
	}

	// ---- Properties ----

	/**
	 * MIDlet attribute "DCVine-" + number: 2 carrier, 5 links, 7 language, 10 trial link, 11
	 * trial seconds, 12 launch limit, 16 cheats.
	 */
	public static String getAppProperty(int number)
	{
		// Null until the MIDlet is set; a blank or whitespace-only attribute counts as absent.
		if(AppMain.midlet == null)
			return null;
		String value = AppMain.midlet.getAppProperty("DCVine-" + number);
		if(value != null && value.trim().length() == 0)
			return null;
		return value;
	}

	public static String getParam(int number)
	{
		return getAppProperty(number);
	}

	// ---- Resources ----

	/**
	 * Reads /r/id.txt, a readable byte listing: "#" starts a comment; N is one byte, wN a
	 * big-endian 16-bit word, iN a 32-bit int; ":name" marks a place and "@name" writes its byte
	 * offset as a word.
	 */
	public static byte[] readResource(int id)
	{
		String text = readText("/r/" + id + ".txt");
		if(text == null)
			return null;
		// A plain token is one byte, its low 8 bits; "w300" writes 0x01 0x2C and "i1" writes 00 00
		// 00 01.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Hashtable labels = new Hashtable();
		Hashtable uses = new Hashtable();
		int i = 0;
		int length = text.length();
		while(i < length)
		{
			char c = text.charAt(i);
			if(c <= ' ')
			{
				i++;
				continue;
			}
			if(c == '#')
			{
				while(i < length && text.charAt(i) != '\n')
					i++;
				continue;
			}
			int end = i;
			while(end < length && text.charAt(end) > ' ')
				end++;
			String token = text.substring(i, end);
			i = end;
			if(c == ':')
				labels.put(token.substring(1), new Integer(out.size()));
			else
			if(c == '@')
			{
				// "@name" leaves two zero bytes here and is filled in after the whole text is
				// read, so a label may come after its use.
				uses.put(new Integer(out.size()), token.substring(1));
				out.write(0);
				out.write(0);
			} else
			if(c == 'w')
				writeNumber(out, Integer.parseInt(token.substring(1)), 2);
			else
			if(c == 'i')
				writeNumber(out, Integer.parseInt(token.substring(1)), 4);
			else
				out.write(Integer.parseInt(token));
		}
		byte data[] = out.toByteArray();
		for(Enumeration e = uses.keys(); e.hasMoreElements();)
		{
			Integer at = (Integer)e.nextElement();
			Integer target = (Integer)labels.get(uses.get(at));
			if(target == null)
				throw new IllegalArgumentException("label " + uses.get(at));
			data[at.intValue()] = (byte)(target.intValue() >> 8);
			// Big-endian like w; an offset above 65535 keeps only its low 16 bits.
			data[at.intValue() + 1] = (byte)target.intValue();
		}
		return data;
	}

	private static void writeNumber(ByteArrayOutputStream out, int value, int bytes)
	{
		// Highest byte first: for 4 bytes it writes value >> 24, >> 16, >> 8, then value.
		while(--bytes >= 0)
			out.write(value >> (bytes << 3));
	}

	public static Image loadImage(int id)
	{
		try
		{
			return Image.createImage("/r/" + id + ".png");
		}
		catch(Exception e)
		{
			return null;
		}
	}

	static String readText(String path)
	{
		try
		{
			InputStream in = Device.class.getResourceAsStream(path);
			if(in == null)
				return null;
			// Null when the resource is missing or cannot be read.
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c;
			while((c = reader.read()) != -1)
				sb.append((char)c);
			reader.close();
			return sb.toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	private static String[] readLines(String path)
	{
		String text = readText(path);
		Vector lines = new Vector();
		int start = 0;
		while(text != null && start < text.length())
		{
			int end = text.indexOf('\n', start);
			if(end == -1)
				end = text.length();
			// Lines are trimmed, which also drops a trailing \r; empty lines are skipped and a
			// missing file gives an empty array.
			String line = text.substring(start, end).trim();
			if(line.length() > 0)
				lines.addElement(line);
			start = end + 1;
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ---- Records ----

	public static byte[] loadRecord(String name)
	{
		try
		{
			// The progress always lives in record 1; opening without create throws when the store
			// does not exist, giving null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte data[] = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static byte[] loadBytes(String name)
	{
		return loadRecord(name);
	}

	/**
	 * Writes data as record number id of the store name.
	 */
	public static void saveRecord(String name, byte data[], int id)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record IDs are handed out in order from 1 and setRecord needs an existing one, so
			// empty records are added until id exists: a new store gets one empty record for id 1.
			while(store.getNextRecordID() <= id)
				store.addRecord(null, 0, 0);
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	public static void saveBytes(String name, byte data[], int id)
	{
		saveRecord(name, data, id);
	}

	// ---- Screen ----

	public static int getScreenWidth()
	{
		return AppMain.instance.getWidth();
	}

	public static int getScreenHeight()
	{
		return AppMain.instance.getHeight();
	}

	public static int getSoftKeyHeight()
	{
		return AppMain.softKeyFont.getHeight() + 4;
	}

	public static void refreshDisplay()
	{
		AppMain.needsRepaint = true;
	}

	// ---- Keys and commands ----

	/**
	 * '0'..'9', '*' and '#'; the arrows and fire read as '2', '8', '4', '6' and '5'; else 0.
	 */
	public static int getKeyChar(int keyCode)
	{
		// Digits are checked first so a digit key stays itself even when it also maps to a game
		// action.
		if(keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#')
			return keyCode;
		int action = 0;
		try
		{
			// getGameAction may throw for a code that is no key; that reads as no action.
			action = AppMain.instance.getGameAction(keyCode);
		}
		catch(Exception e)
		{
		}
		switch(action)
		{
		case Canvas.UP:
			return '2';
		case Canvas.DOWN:
			return '8';
		case Canvas.LEFT:
			return '4';
		case Canvas.RIGHT:
			return '6';
		case Canvas.FIRE:
			return '5';
		}
		return 0;
	}

	/**
	 * 0 for a positive command, 1 for a negative one.
	 */
	public static int getKeyType(int command)
	{
		int entry[] = (int[])commands.get(new Integer(command));
		// Unregistered commands count as positive.
		return entry == null ? 0 : entry[1];
	}

	/**
	 * Registers a soft-key command with its label string and type; the image is not shown.
	 */
	public static void addOption(int command, int labelId, Image image, int type)
	{
		// Registering a command again replaces its label and type.
		commands.put(new Integer(command), new int[]{ labelId, type });
	}

	public static void startTransition(int command, int labelId, Image image, int type)
	{
		addOption(command, labelId, image, type);
	}

	static String getCommandLabel(int command)
	{
		int entry[] = (int[])commands.get(new Integer(command));
		return entry == null ? "" : getString(entry[0]);
	}

	/**
	 * Binds command to soft key 0 (left) or 1 (right) of the current screen.
	 */
	public static void setSoftKeys(int command, int softKey)
	{
		// softKey must be 0 or 1.
		softKeys[softKey] = command;
		AppMain.needsRepaint = true;
	}

	public static void clearSoftKeys()
	{
		softKeys[0] = NONE;
		softKeys[1] = NONE;
		AppMain.needsRepaint = true;
	}

	public static void flushState()
	{
		clearSoftKeys();
	}

	public static void clearState()
	{
		clearSoftKeys();
	}

	// ---- Sound and vibration ----

	public static void initSound()
	{
		stopMusic();
	}

	/**
	 * Plays /r/id.wav loops times (-1 forever); the music and effects share one player.
	 */
	public static void playSound(int id, int loops)
	{
		// One player at a time: any sound playing is closed before the next starts, even when
		// sound is off.
		stopMusic();
		if(soundMode == 0)
			return;
		try
		{
			player = Manager.createPlayer(Device.class.getResourceAsStream("/r/" + id + ".wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		}
		catch(Exception e)
		{
			// A sound that cannot be played leaves no player and no error.
			player = null;
		}
	}

	public static void stopMusic()
	{
		if(player != null)
		{
			try
			{
				player.close();
			}
			catch(Exception e)
			{
			}
			player = null;
		}
	}

	public static void setSoundMode(int mode)
	{
		soundMode = mode;
		if(mode == 0)
			stopMusic();
	}

	/**
	 * Music and effects share one player, so the sound mode governs both; the music mode that
	 * VineScreen sets beside it adds nothing.
	 */
	public static void setMusicMode(int mode)
	{
	}

	public static int getSoundMode()
	{
		return soundMode;
	}

	public static void setVibrationEnabled(boolean enabled)
	{
		vibration = enabled;
	}

	public static boolean isVibrationEnabled()
	{
		return vibration;
	}

	public static void vibrate(int ms)
	{
		if(vibration && AppMain.midlet != null)
			Display.getDisplay(AppMain.midlet).vibrate(ms);
	}

	// ---- Shared objects ----

	public static TrialController getTrialController()
	{
		if(trial == null)
			trial = new TrialController();
		return trial;
	}

	public static Image getFrameImage()
	{
		return loadImage(131076);
	}

	public static Image getFrameImage2()
	{
		return loadImage(131077);
	}

	/**
	 * Marks a soft key with no command bound.
	 */
	static final int NONE = Integer.MIN_VALUE;
	static int softKeys[] = { NONE, NONE };
	private static Hashtable commands = new Hashtable();
	private static Hashtable strings;
	private static String languages[][];
	private static String languageCode;
	private static Player player;
	/**
	 * Any mode but 0 plays sound.
	 */
	private static int soundMode = 3;
	private static boolean vibration = true;
	private static TrialController trial;

	static
	{
		// Standard soft-key commands: label string, type.
		addOption(-3, 268, null, 1);
		addOption(1, 269, null, 0);
		addOption(5, 268, null, 1);
		addOption(6, 270, null, 1);
		addOption(10, 268, null, 1);
		addOption(45, 268, null, 1);
		addOption(20, 269, null, 0);
		addOption(31, 271, null, 0);
		addOption(37, 270, null, 1);
	}
}
