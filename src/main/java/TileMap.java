/*
 * Drives navigation through screens described by a packed byte resource, which load splits into
 * command targets, per-node ids and data offsets, rows of exit commands and two-way condition
 * pairs. command runs a command through step, which moves lastTile and the back history. open then
 * resolves pairs and refused tiles, swaps resource groups and starts preparation. prepare must be
 * called repeatedly until its steps and pending image loads finish; a menu tile is then built from
 * its record and activated. VineScreen supplies every callback.
 */
import javax.microedition.lcdui.Image;

public final class TileMap
{

	public TileMap(int resourceId, VineScreen screen)
	{
		load(resourceId, screen);
	}

	private void load(int resourceId, VineScreen screen)
	{
		host = screen;
		data = Device.readResource(resourceId);
		// The layout is an offset count, a skipped byte, big-endian command targets, a skipped
		// byte, then the tile, row and pair counts. One id byte and one big-endian data offset
		// follow per node, and last comes the starting lastTile.
		int offsetCount = data[0] & 0xff;
		int k = 2;
		offsets = new short[offsetCount];
		for(int l = 0; l < offsetCount; l++)
			offsets[l] = (short)((data[k++] & 0xff) << 8 | data[k++] & 0xff);

		k++;
		tileCount = data[k++] & 0xff;
		// Nodes are numbered tiles first, then rows from tileCount, then pairs from pairBase; 10
		// tiles and 4 rows put the first pair at 14.
		baseIndex = tileCount;
		pageCount = data[k++] & 0xff;
		pairBase = baseIndex + pageCount;
		int pairCount = data[k++] & 0xff;
		int total = tileCount + pageCount + pairCount;
		tileIds = new byte[total];
		for(int t = 0; t < total; t++)
			tileIds[t] = data[k++];

		dataOffsets = new short[total];
		for(int t = 0; t < total; t++)
			dataOffsets[t] = (short)((data[k++] & 0xff) << 8 | data[k++] & 0xff);

		lastTile = data[k] & 0xff;
		slots = new Menu[tileCount];
		pageCells = new short[tileCount][];
		rowTiles = new short[pageCount][];
		pairTiles = new short[pairCount][];
		states = new byte[tileCount];
		int rowId = tileCount;
		for(int row = 0; row < pageCount; row++)
		{
			loadRowTiles(rowId++);
		}

		for(int p = 0; p < pairCount; p++)
		{
			loadPairTiles(rowId++);
		}

		// The history is sized to the node count.
		history = new short[tileCount + pairCount + pageCount];
		historyDepth = 0;
		recording = false;
	}

	final boolean isInBase(int i)
	{
		if(i < tileCount)
			return true;
		return false;
	}

	/**
	 * Reads count entries of a big-endian id and a type byte, returning the position after them.
	 * If every id is -1 both outputs stay null. If any type is 2 or 3 the set becomes one looping
	 * Animation; otherwise type 0 and 1 entries load images and other types leave nulls.
	 */
	static int readFrames(byte bytes[], int pos, int count, Image images[][], Animation animations[])
	{
		images[0] = null;
		animations[0] = null;
		int ids[] = new int[count];
		byte types[] = new byte[count];
		int hasAnim = 0;
		int hasId = 0;
		for(int n = 0; n < count; n++)
		{
			ids[n] = (bytes[pos++] & 0xff) << 24 | (bytes[pos++] & 0xff) << 16 | (bytes[pos++] & 0xff) << 8 | bytes[pos++] & 0xff;
			hasId |= ids[n] != -1 ? 1 : 0;
			types[n] = bytes[pos++];
			hasAnim |= types[n] != 2 && types[n] != 3 ? 0 : 1;
		}

		if(hasId != 0)
			if(hasAnim != 0)
				animations[0] = new Animation(ImageLoader.loadFrameSets(ids, false), true);
			else
			{
				images[0] = new Image[count];
				for(int m = 0; m < count; m++)
				{
					Image image = null;
					if(types[m] == 0)
						image = Device.loadImage(ids[m]);
					else
					if(types[m] == 1)
						image = ImageLoader.loadImage(ids[m], 0, 65536);
					images[0][m] = image;
				}

			}
		return pos;
	}

	final void loadRowTiles(int i)
	{
		byte bytes[] = data;
		int pos = dataOffsets[tileCount + (i - baseIndex)];
		short tiles[] = new short[bytes[pos++] & 0xff];
		for(int j = 0; j < tiles.length; j++)
		{
			// A value of 255 marks an empty entry and becomes -1.
			tiles[j] = (short)(bytes[pos++] & 0xff);
			if(tiles[j] == 255)
				tiles[j] = -1;
		}

		rowTiles[i - baseIndex] = tiles;
	}

	final void loadPairTiles(int i)
	{
		byte bytes[] = data;
		int j = dataOffsets[tileCount + pageCount + (i - pairBase)];
		short tiles[] = new short[2];
		tiles[0] = (short)(bytes[j++] & 0xff);
		tiles[1] = (short)(bytes[j] & 0xff);
		if(tiles[0] == 255)
			tiles[0] = -1;
		if(tiles[1] == 255)
			tiles[1] = -1;
		pairTiles[i - pairBase] = tiles;
	}

	final void step(int i)
	{
		short previous = -1;
		if(historyDepth > 0)
			previous = history[historyDepth - 1];
		// Special commands: -1 does nothing, -2 follows the first exit of the current tile's row,
		// and -3 pops the history into lastTile.
		if(i == -1)
			return;
		if(i == -2)
		{
			if(pendingTargets != null && pendingTargets.length > 0)
				step(pendingTargets[0]);
			return;
		}
		if(i == -3)
		{
			active = false;
			lastTile = previous;
			historyDepth--;
			return;
		}
		if(i < 0)
			return;
		short target;
		if((target = offsets[i]) != -1)
		{
			active = true;
			lastTile = target;
			// The leaving tile's menu selection is saved so prepare can restore it when the tile
			// is built again.
			if(isInBase(cursor))
			{
				states[cursor] = (byte)currentMenu.getSelectedIndex();
				if(cursor == 0 && lastTile == 22)
					states[cursor] = 8;
			}
			// Moving to the tile on top of the history counts as going back, so that entry is
			// popped rather than the current tile pushed.
			if(previous == target)
			{
				active = false;
				historyDepth--;
			} else
			if(recording)
				history[historyDepth++] = (short)cursor;
		}
		// Every non-negative command reaches the host, whether or not it has a target.
		host.runCommand(i);
	}

	final void releaseSlot(int i)
	{
		if(slots[i] != null)
		{
			slots[i].dismiss();
			slots[i] = null;
		}
	}

	/**
	 * Follows a command: step makes its transition, then the tile it leads to is opened.
	 */
	final void command(int i)
	{
		// Back with an empty history has nowhere to go.
		if(i == -3 && historyDepth == 0)
			return;
		step(i);
		// Only a change of tile opens anything; otherwise the command just runs its host action.
		if(lastTile != cursor && lastTile >= 0)
			open(lastTile, i);
	}

	final int idOf(int node)
	{
		// Ids past 127 stand for 65536 plus their low 7 bits.
		int id = tileIds[node] & 0xff;
		// For example, a byte of 133 gives 65541.
		return id > 127 ? 65536 + (id & 0x7f) : id;
	}

	final int currentId()
	{
		return idOf(cursor);
	}

	static boolean isMenu(int id)
	{
		return id < 18 || id >= 65536;
	}

	/**
	 * Opens node: a pair picks its first target when its condition holds, else its second; a
	 * tile that canOpen refuses is skipped by its default exit. The tile's resource groups
	 * and entry steps then run stepwise in prepare.
	 */
	final void open(int node, int command)
	{
		int pos;
		for(;;)
		{
			// Pairs may chain, so resolution repeats until a tile node is reached.
			while(node >= pairBase)
				node = pairTiles[node - pairBase][host.checkCondition(idOf(node)) ? 0 : 1];
			pos = dataOffsets[node];
			if(host.canOpen(idOf(node)))
				break;
			// A refused tile is replaced by the target of the first command in its row.
			node = offsets[rowTiles[data[pos + 1] & 0xff][0]];
		}
		if(cursor >= 0)
		{
			host.onLeaveScreen(currentId());
			releaseSlot(cursor);
		}
		// A tile that is already in the history cuts the history back to it.
		for(int k = 0; k < historyDepth; k++)
			if(history[k] == node)
			{
				historyDepth = k;
				break;
			}

		cursor = node;
		lastTile = node;
		int id = idOf(node);
		recording = VineScreen.entersHistory(id);
		int groups = data[pos] & 0xff;
		int page = data[pos + 1] & 0xff;
		pendingTargets = page == 255 ? null : rowTiles[page];
		menuRecord = pos + 2;
		currentMenu = slots[node] = new Menu();
		Device.clearSoftKeys();
		host.switchMenu(command, id, isMenu(id) ? currentMenu : null);
		// Groups form an 8-bit mask: groups loaded but no longer needed are released, and only
		// newly needed ones load. Loaded 0b0011 with needed 0b0110 releases group 0 and loads
		// group 2.
		for(int g = 0; g < 8; g++)
			if((loadedGroups >> g & 1) != 0 && (groups >> g & 1) == 0)
				host.releaseResources(g);
		loadingGroups = groups & ~loadedGroups;
		loadedGroups = groups;
		totalSteps = VineScreen.getEnterSteps(id);
		for(int g = 0; g < 8; g++)
			if((loadingGroups >> g & 1) != 0)
				totalSteps += host.getGroupSteps(g);
		doneSteps = 0;
		remaining = 0;
		reverseProgress = false;
		running = totalSteps > 0;
		// A zero budget still runs whatever steps fit in the current millisecond, and it finishes
		// at once when there are no steps and no pending images.
		prepare(0);
	}

	/**
	 * Runs preparation steps for up to budget ms, then finishes the tile once all are done.
	 */
	final void prepare(int budget)
	{
		long end = System.currentTimeMillis() + budget;
		while(doneSteps < totalSteps && System.currentTimeMillis() <= end)
		{
			// A linear step number maps onto the loading groups in bit order, then onto the tile's
			// enter steps. Groups of 3 and 2 steps with 2 enter steps make steps 0 to 2 the first
			// group, 3 and 4 the second, and 5 and 6 enter steps. getGroupSteps must return the
			// same counts open summed.
			int n = doneSteps++;
			int g;
			for(g = 0; g < 8; g++)
				if((loadingGroups >> g & 1) != 0)
				{
					int count = host.getGroupSteps(g);
					if(n < count)
						break;
					n -= count;
				}
			if(g < 8)
				host.loadGroup(g, n);
			else
				host.onEnterScreen(currentId(), n);
		}
		// Completion also waits for ImageLoader to finish its queued loads.
		if(doneSteps < totalSteps || ImageLoader.pendingCount() != 0)
			return;
		int id = currentId();
		if(isMenu(id))
		{
			buildMenu(id, currentMenu);
			currentMenu.setSelectedIndex(states[cursor]);
			currentMenu.activate();
		}
		// The first update after a switch is swallowed: its elapsed time was spent preparing.
		host.skipNextInput();
		running = false;
		AppMain.needsRepaint = true;
	}

	/**
	 * Builds a menu tile from its record through the host's callbacks. Record after the groups
	 * and exits bytes: kind, item count, layout, style; title string (word) with its frame
	 * count and frames; item count, then per item index, kind (0 text, 1 toggle), flags,
	 * command, string (word) and for a toggle its off and on strings (words); soft-key count,
	 * then per key command and slot.
	 */
	private void buildMenu(int id, Menu menu)
	{
		byte bytes[] = data;
		int pos = menuRecord;
		host.setupMenu(id, menu, bytes[pos], bytes[pos + 1], bytes[pos + 2]);
		int style = bytes[pos + 3];
		pos += 4;
		host.updateMenuItems(id, menu, 1);
		// Strings are big-endian words resolved by the host, and a null label drops that item.
		String title = host.getLabel(id, (bytes[pos] & 0xff) << 8 | bytes[pos + 1] & 0xff, -1);
		Image images[][] = new Image[1][];
		Animation animations[] = new Animation[1];
		pos = readFrames(bytes, pos + 3, bytes[pos + 2], images, animations);
		if(images[0] != null)
			host.setMenuTitleImage(id, menu, title, images[0][0], 1);
		else
			VineScreen.setMenuTitle(menu, title, animations[0], 1);
		for(int n = bytes[pos++]; n > 0; n--)
		{
			int index = bytes[pos];
			int kind = bytes[pos + 1];
			int flags = bytes[pos + 2];
			int command = bytes[pos + 3];
			String label = host.getLabel(id, (bytes[pos + 4] & 0xff) << 8 | bytes[pos + 5] & 0xff, index);
			pos += 6;
			if(kind == 1)
			{
				// The toggle's strings are read even when its label is null, so that pos lands on
				// the next item.
				String labels[] = { Device.getString((bytes[pos] & 0xff) << 8 | bytes[pos + 1] & 0xff), Device.getString((bytes[pos + 2] & 0xff) << 8 | bytes[pos + 3] & 0xff) };
				pos += 4;
				if(label != null)
					host.setMenuToggle(id, menu, index, label, null, null, labels, null, null, command);
			} else
			if(label != null)
				host.setMenuItem(id, menu, index, flags, label, null, null, command);
		}
		for(int n = bytes[pos++]; n > 0; n--, pos += 2)
			VineScreen.setMenuSoftKey(menu, bytes[pos], bytes[pos + 1]);
		VineScreen.setMenuStyle(menu, style);
		host.layoutMenu(id, menu);
		host.updateMenuItems(id, menu, 2);
	}

	public final int getProgress()
	{
		int percent = -1;
		if(running)
		{
			// The top remaining percent is held back. Forward progress runs up to 100-remaining
			// and becomes 100 only when no images are pending; reverse progress runs from
			// 100-remaining to 100. With remaining 20, 7 of 7 steps give 80 until loads finish;
			// with remaining 0, 3 of 7 give 42.
			int span = 100 - remaining;
			if(reverseProgress)
				percent = span + doneSteps * remaining / totalSteps;
			else
			{
				percent = doneSteps * span / totalSteps;
				if(doneSteps == totalSteps && ImageLoader.pendingCount() == 0)
					percent = 100;
			}
		}
		return percent;
	}

	VineScreen host;
	byte data[];
	private short offsets[];
	short dataOffsets[];
	byte tileIds[];
	/**
	 * Holds the node being shown, or -1 before the first open.
	 */
	int cursor = -1;
	int lastTile = -1;
	Menu currentMenu;
	short pendingTargets[];
	short buffer[];
	Menu slots[];
	short pageCells[][];
	short rowTiles[][];
	short pairTiles[][];
	int tileCount;
	int baseIndex;
	int pageCount;
	int pairBase;
	boolean active;
	boolean recording;
	short history[];
	int historyDepth;
	boolean running;
	int totalSteps;
	int doneSteps;
	int counter;
	int spare;
	int remaining;
	boolean reverseProgress;
	short tempBuffer[];
	/**
	 * Stores the saved menu selection per tile, restored in prepare.
	 */
	byte states[];
	int menuRecord;
	/**
	 * A bitmask of the resource groups the current tile needs.
	 */
	int loadedGroups;
	int loadingGroups;
}
