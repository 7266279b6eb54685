import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The gameplay: a figure climbs a vine that grows up through a vertically scrolling world,
 * collecting stars beside the vine and avoiding the creatures that patrol across it. Also the
 * level end, continue, hurdle and bill screens and the saved progress.
 * World coordinates are 16.16 fixed point, as in ParticleSystem; y grows downwards, the ground
 * is at 0 and a level's goal at goalY < 0.
 */
public final class GameState
{

	public GameState()
	{
		ParticleSystem.init();
	}

	/**
	 * Starts a level: practice and post-game play levelId as it is; otherwise the level comes
	 * from the selected world (slot): levelId itself when it lies in that world, else the world's
	 * first level not yet done, but never beyond highestLevel unless all is unlocked.
	 */
	final void start()
	{
		if(!practiceMode && !postGameMode)
		{
			int limit = allUnlocked ? LEVELS - 1 : Math.min(highestLevel, LEVELS - 1);
			// levelId is LEVELS after a load, so the first start always picks from the selected
			// world. With highestLevel 9 and world 2 (levels 14 to 20), the first level not done
			// is 14, capped to 9.
			if(levelId / LEVELS_PER_WORLD != selectedSlot || levelId > limit)
			{
				int level = selectedSlot * LEVELS_PER_WORLD;
				// Stops at the world's last level even when all are done.
				while(level < selectedSlot * LEVELS_PER_WORLD + LEVELS_PER_WORLD - 1 && levelStates[level] != 0)
					level++;
				levelId = Math.min(level, limit);
			}
			// Follows the chosen level, which the cap may move into an earlier world.
			selectedSlot = levelId / LEVELS_PER_WORLD;
		}
		// Restarting a level gives back its lives and takes away the points won in it so far.
		lives = START_LIVES;
		score = levelStartScore;
		beginLevel();
	}

	final void reset()
	{
		ParticleSystem.reset();
		running = false;
		keysHeld = 0;
		firePressed = false;
		pauseRequested = false;
	}

	/**
	 * One gameplay frame: 0 go on, 1 pause, 2 last level done, 3 trial play time used up, 5 level
	 * done, 7 lives out, 8 world done.
	 */
	final int update(int elapsed)
	{
		// Set again every frame, since other screens may have changed the soft keys.
		if(Device.softKeys[1] != CMD_PAUSE)
			Device.setSoftKeys(CMD_PAUSE, 1);
		if(pauseRequested)
		{
			pauseRequested = false;
			// Held keys are forgotten because their release may arrive while paused.
			keysHeld = 0;
			return 1;
		}
		if(!running)
			return 0;
		AppMain.needsRepaint = true;
		ParticleSystem.updateParticles(elapsed);
		// The level is decided: its effects play out before the result is reported.
		if(endTimer > 0)
		{
			endTimer -= elapsed;
			if(endTimer > 0)
				return 0;
			keysHeld = 0;
			// After lives run out the level stays running, so a continue resumes it where it
			// stopped.
			if(endCode != 7)
				running = false;
			return endCode;
		}
		TrialController trial = Device.getTrialController();
		playTime += elapsed;
		// playTime is never reset, so the trial counts play across all levels; a timeout of 0
		// means no limit.
		if(trial.enabled && trial.timeoutMs > 0 && playTime >= trial.timeoutMs)
		{
			keysHeld = 0;
			return 3;
		}
		playLevel(elapsed);
		return 0;
	}

	private static void playLevel(int dt)
	{
		time += dt;
		if(vineTop > goalY)
		{
			vineTop = Math.max(goalY, vineTop - move(growSpeed, dt));
			ParticleSystem.spawnTimedDebris(vineX(vineTop), vineTop, dt);
		}
		if((keysHeld & KEY_UP) != 0)
			playerY -= move(CLIMB_SPEED, dt);
		if((keysHeld & KEY_DOWN) != 0)
			playerY += move(CLIMB_SPEED, dt);
		// y grows downwards: the figure stays between its start and 10 px below the vine's tip.
		playerY = Math.min(START_Y, Math.max(playerY, vineTop + (10 << 16)));
		int maxLean = SceneRenderer.screenWidth / 4 << 16;
		if((keysHeld & KEY_LEFT) != 0)
			lean -= move(LEAN_SPEED, dt);
		if((keysHeld & KEY_RIGHT) != 0)
			lean += move(LEAN_SPEED, dt);
		// At most a quarter of the screen width either side: ±60 px on a 240 px screen.
		lean = Math.min(maxLean, Math.max(lean, -maxLean));
		int px = vineX(playerY) + lean;
		int x = px >> 16;
		int y = playerY >> 16;
		for(int i = 0; i < starX.length; i++)
			if(!starTaken[i] && MathUtil.rectsOverlap(x - 6, y - 10, 12, 20, (starX[i] >> 16) - 5, (starY[i] >> 16) - 5, 10, 10))
			{
				starTaken[i] = true;
				starsTaken++;
				// Worth more in later worlds: 30 points in world 2.
				int points = STAR_POINTS * (worldIndex + 1);
				score += points;
				ParticleSystem.spawnSparks(starX[i], starY[i]);
				ParticleSystem.spawnParticle(starX[i], starY[i], 7, points);
			}

		if(invulnerable > 0)
			invulnerable -= dt;
		for(int i = 0; i < creatureX.length; i++)
		{
			creatureX[i] += move(creatureSpeed[i], dt);
			// Turned only while heading outwards, so a creature already past its bound is not
			// flipped back every frame.
			if(creatureX[i] < creatureMin[i] && creatureSpeed[i] < 0 || creatureX[i] > creatureMax[i] && creatureSpeed[i] > 0)
				creatureSpeed[i] = -creatureSpeed[i];
			if(invulnerable <= 0 && MathUtil.rectsOverlap(x - 6, y - 10, 12, 20, (creatureX[i] >> 16) - 8, (creatureY[i] >> 16) - 6, 16, 12))
			{
				lives--;
				// Also keeps the remaining creatures of this loop from hitting again in the same
				// frame.
				invulnerable = 2000;
				ParticleSystem.spawnExplosion(px, playerY, 12);
				Device.vibrate(200);
				// The blow knocks the figure down the vine.
				playerY = Math.min(START_Y, playerY + (30 << 16));
				ParticleSystem.spawnDust(vineX(playerY) + lean, playerY);
				if(lives <= 0)
				{
					endTimer = 1000;
					endCode = 7;
					phase = 9;
				}
			}
		}
		// Needs the vine fully grown and the figure within 12 px of the goal; lives > 0 keeps a
		// fatal hit in the same frame from counting as a win.
		if(lives > 0 && vineTop == goalY && playerY <= goalY + (12 << 16))
			completeLevel(px);
		followPlayer();
	}

	/**
	 * Scores the level and records it: the next level is levelId + 1 (42 and up: finished, or
	 * post-game), returning 2 after the last level, 8 after a world's last level, else 5.
	 */
	private static void completeLevel(int px)
	{
		score += LEVEL_BONUS;
		ParticleSystem.spawnParticle(px, playerY - (12 << 16), 7, LEVEL_BONUS);
		ParticleSystem.spawnFan(px, goalY, 8);
		// The level's points, bonus included; restarts and continues later go back to the new
		// levelStartScore.
		resultScore = score - levelStartScore;
		levelStartScore = score;
		endTimer = 1500;
		phase = 9;
		endCode = 5;
		// Practice records nothing and keeps levelId, so the same level is played again.
		if(practiceMode)
			return;
		if(!postGameMode)
		{
			levelStates[levelId] = 1;
			// Finishing level index 13 unlocks 14; the record stores this in one byte, and it
			// never exceeds 42.
			highestLevel = Math.max(highestLevel, levelId + 1);
		}
		levelId++;
		if(!postGameMode)
		{
			if(levelId >= LEVELS)
				endCode = 2;
			else
			if(levelId % LEVELS_PER_WORLD == 0)
				endCode = 8;
			save();
		}
	}

	/**
	 * Builds levelId: its height, the vine's speed and the number and speed of the creatures grow
	 * with the level; the layout comes from a generator seeded by the level.
	 */
	private static void beginLevel()
	{
		// Difficulty stops growing at level 60. Level 12: height 1620 px, vine 74 px/s, 10 stars,
		// 6 creatures.
		int d = Math.min(levelId, 60);
		int w = SceneRenderer.screenWidth;
		int height = 900 + 60 * d;
		playedLevel = levelId;
		// Clamped so that levels 42 and up, in post-game play, use the last world's colours; the
		// colour tables have six entries.
		worldIndex = Math.min(levelId / LEVELS_PER_WORLD, worldCount - 1);
		goalY = -height << 16;
		growSpeed = 50 + 2 * d;
		// The vine starts 40 px above the ground and grows from there.
		vineTop = -40 << 16;
		playerY = START_Y;
		lean = 0;
		time = 0;
		invulnerable = 0;
		endTimer = 0;
		starsTaken = 0;
		// Seeded by the level, so a level has the same layout each time it is played.
		MathUtil.setSeed(levelId * 7919L + 1);
		int count = 8 + d / 6;
		starX = new int[count];
		starY = new int[count];
		starTaken = new boolean[count];
		for(int i = 0; i < count; i++)
		{
			// Stars spread from 150 px up to below height - 100 px, so none sits at the goal.
			starY[i] = -(150 + i * (height - 250) / count) << 16;
			// Beside the vine, left or right, within reach of the leaning figure.
			int offset = 16 + MathUtil.nextRandom() % (w / 4 - 16);
			if((MathUtil.nextRandom() & 1) == 0)
				offset = -offset;
			starX[i] = vineX(starY[i]) + (offset << 16);
		}
		count = 2 + d / 3;
		creatureX = new int[count];
		creatureY = new int[count];
		creatureMin = new int[count];
		creatureMax = new int[count];
		creatureSpeed = new int[count];
		for(int i = 0; i < count; i++)
		{
			int y = -(250 + i * (height - 350) / count + MathUtil.nextRandom() % 40);
			int centre = vineX(y << 16) >> 16;
			int half = 30 + MathUtil.nextRandom() % (w / 3);
			creatureY[i] = y << 16;
			// A creature's patrol stays 10 px inside both screen edges.
			creatureMin[i] = Math.max(10, centre - half) << 16;
			creatureMax[i] = Math.min(w - 10, centre + half) << 16;
			creatureX[i] = creatureMin[i] + (MathUtil.nextRandom() % ((creatureMax[i] - creatureMin[i] >> 16) + 1) << 16);
			creatureSpeed[i] = 30 + 3 * d + MathUtil.nextRandom() % 30;
			if((MathUtil.nextRandom() & 1) == 0)
				creatureSpeed[i] = -creatureSpeed[i];
		}
		ParticleSystem.reset();
		keysHeld = 0;
		firePressed = false;
		pauseRequested = false;
		running = true;
		phase = 0;
		followPlayer();
	}

	/**
	 * The camera keeps the figure at three fifths of the screen height, but shows neither below
	 * the ground nor far above the goal.
	 */
	private static void followPlayer()
	{
		int h = SceneRenderer.screenHeight;
		// With h = 320 the figure is 192 px from the top, but the screen's bottom edge shows at
		// most 24 px below the ground and its top at most 60 px above the goal.
		int y = Math.min((playerY >> 16) - h * 3 / 5, GROUND - h);
		SceneRenderer.cameraOffsetY = Math.max(y, (goalY >> 16) - 60);
		SceneRenderer.cameraOffsetX = 0;
	}

	/**
	 * The vine's x at height y (both 16.16): it winds about the middle of the screen.
	 */
	private static int vineX(int y)
	{
		int w = SceneRenderer.screenWidth;
		// w << 15 is half the screen width in 16.16, the vine's centre line.
		return (w << 15) + (MathUtil.sin((y >> 16) * 2) * (w / 6) << 4);
	}

	/**
	 * Distance (16.16) covered in dt ms at speed pixels per second.
	 */
	private static int move(int speed, int dt)
	{
		// Divided before multiplying to keep within int: 110 px/s for 30 ms is 7208 * 30 = 216240,
		// about 3.3 px.
		return (speed << 16) / 1000 * dt;
	}

	// ---- Progress ----

	/**
	 * Record layout: byte 0 highest level, byte 1 flags (1 intro seen, 2 gift received, 4 all
	 * unlocked, 8 one-time note shown), byte 2 visited slots, then one byte per level (0 not yet done, 1 done).
	 */
	static void save()
	{
		byte data[] = new byte[3 + LEVELS];
		data[0] = (byte)highestLevel;
		data[1] = (byte)((introSeen ? 1 : 0) | (giftReceived ? 2 : 0) | (allUnlocked ? 4 : 0) | (footerShown ? 8 : 0));
		data[2] = (byte)visitedMask;
		System.arraycopy(levelStates, 0, data, 3, LEVELS);
		Device.saveRecord(RECORD, data, 1);
	}

	private static void load()
	{
		byte data[] = Device.loadRecord(RECORD);
		// A missing or short record leaves the defaults in place.
		if(data == null || data.length < 3 + LEVELS)
			return;
		highestLevel = data[0];
		introSeen = (data[1] & 1) != 0;
		giftReceived = (data[1] & 2) != 0;
		allUnlocked = (data[1] & 4) != 0;
		footerShown = (data[1] & 8) != 0;
		// Eight slot bits fit in the byte.
		visitedMask = data[2] & 0xff;
		System.arraycopy(data, 3, levelStates, 0, LEVELS);
		// No level is current after a start: start() takes the selected world's first level not yet done.
		levelId = LEVELS;
	}

	static void clearSave()
	{
		highestLevel = 0;
		introSeen = false;
		giftReceived = false;
		allUnlocked = false;
		visitedMask = 0;
		levelId = 0;
		for(int i = 0; i < LEVELS; i++)
			levelStates[i] = 0;
	}

	static void resetProgress()
	{
		clearSave();
		save();
	}

	static void newGame()
	{
		levelId = 0;
		selectedSlot = 0;
		practiceMode = false;
		postGameMode = false;
		score = 0;
		levelStartScore = 0;
	}

	static void unlockAll()
	{
		allUnlocked = true;
		save();
	}

	static int getLevelState(int level)
	{
		// Levels outside 0..41 read as not done.
		return level >= 0 && level < LEVELS ? levelStates[level] : 0;
	}

	/**
	 * The level select is for the normal game: it ends practice and post-game play.
	 */
	static void initCharacterSelect(int step)
	{
		if(step == 0)
		{
			practiceMode = false;
			postGameMode = false;
		}
	}

	/**
	 * Builds giftMenu: the title (with image or animation above it, if any) over the text, sized
	 * giftWidth x giftHeight; framed menus paint their own panel.
	 */
	static void showMessage(String title, String text, Image image, boolean framed, Animation animation)
	{
		giftWidth = SceneRenderer.screenWidth * 4 / 5;
		giftHeight = SceneRenderer.screenHeight / 2;
		giftMenu = new Menu();
		giftMenu.setup(0, 1, 0);
		if(image != null)
			giftMenu.setTitleImage(title, image, Graphics.HCENTER);
		else
			giftMenu.setTitle(title, animation, Graphics.HCENTER);
		giftMenu.setItem(0, 1, text, null, -1);
		giftMenu.setSize(giftWidth, giftHeight);
		if(framed)
			giftMenu.setStyle(2);
	}

	// ---- Keys ----

	/**
	 * Keys of the gameplay, end, hurdle, continue and bill screens: 2 8 4 6 are held to climb and
	 * lean, 2 and 8 also move the highlight between two choices, 5 or the select soft key
	 * chooses (or jumps in the hurdle), the pause soft key pauses.
	 */
	static void handleKey(int keyCode, int keyAction)
	{
		if(keyAction == 3)
		{
			if(keyCode == CMD_PAUSE)
				pauseRequested = true;
			else
			if(keyCode == CMD_SELECT)
				firePressed = true;
			return;
		}
		int c = Device.getKeyChar(keyCode);
		int bit = c == '2' ? KEY_UP : c == '8' ? KEY_DOWN : c == '4' ? KEY_LEFT : c == '6' ? KEY_RIGHT : 0;
		// Released keys clear their bit; repeats change nothing, so held state follows press and
		// release only.
		if(keyAction == 1)
		{
			keysHeld &= ~bit;
			return;
		}
		if(keyAction == 0)
		{
			keysHeld |= bit;
			if(c == '5')
				firePressed = true;
			if(c == '2' || c == '8')
				choice ^= 1;
		}
	}

	// ---- Painting ----

	static void paintPlay(Graphics g)
	{
		int w = SceneRenderer.screenWidth;
		int h = SceneRenderer.screenHeight;
		int cam = SceneRenderer.cameraOffsetY;
		g.setColor(SKY_COLORS[worldIndex]);
		g.fillRect(0, 0, w, h);
		// The goal: a cloud at the top of the level.
		g.setColor(0xffffff);
		g.fillArc(w / 2 - 50, (goalY >> 16) - cam - 14, 100, 28, 0, 360);
		g.setColor(GROUND_COLORS[worldIndex]);
		g.fillRect(0, -cam, w, h + cam);
		// The vine, from the ground (or below the screen) up to its tip, with a leaf every 32 px.
		int top = Math.max(vineTop >> 16, cam - 8);
		// Starts at the ground or 8 px below the screen's bottom edge, whichever is higher,
		// rounded down to a multiple of 8 so segments keep their world positions while scrolling.
		for(int y = Math.min(0, cam + h + 8) & ~7; y >= top; y -= 8)
		{
			int x0 = vineX(y << 16) >> 16;
			int y1 = Math.max(top, y - 8);
			int x1 = vineX(y1 << 16) >> 16;
			g.setColor(0x207020);
			g.fillTriangle(x0 - 2, y - cam, x0 + 2, y - cam, x1, y1 - cam);
			g.fillTriangle(x0 - 2, y - cam, x1 - 2, y1 - cam, x1 + 2, y1 - cam);
			if((y & 31) == 0)
			{
				// Bit 5 of y alternates the leaf side: -64 gets a leaf on the right, -96 one on
				// the left.
				int side = (y & 32) == 0 ? 8 : -8;
				g.setColor(0x40b040);
				g.fillTriangle(x0, y - cam, x0 + side, y - cam - 6, x0 + side, y - cam + 2);
			}
		}
		g.setColor(0xffe040);
		for(int i = 0; i < starX.length; i++)
			if(!starTaken[i])
			{
				int x = starX[i] >> 16;
				int y = (starY[i] >> 16) - cam;
				g.fillTriangle(x, y - 6, x - 5, y + 3, x + 5, y + 3);
				g.fillTriangle(x, y + 6, x - 5, y - 3, x + 5, y - 3);
			}
		for(int i = 0; i < creatureX.length; i++)
		{
			int x = creatureX[i] >> 16;
			int y = (creatureY[i] >> 16) - cam;
			// Wings flap four times a second.
			int flap = (time + i * 97) / 125 % 2 == 0 ? -6 : 4;
			g.setColor(0xe0e0ff);
			g.fillTriangle(x - 2, y - 2, x + 2, y - 2, x - 6, y + flap);
			g.fillTriangle(x - 2, y - 2, x + 2, y - 2, x + 6, y + flap);
			g.setColor(CREATURE_COLORS[worldIndex]);
			g.fillArc(x - 8, y - 6, 16, 12, 0, 360);
			g.setColor(0xffffff);
			g.fillRect(creatureSpeed[i] > 0 ? x + 3 : x - 5, y - 3, 2, 2);
		}
		// The figure blinks while it cannot be hurt.
		if(invulnerable <= 0 || invulnerable / 100 % 2 == 0)
		{
			int x = vineX(playerY) + lean >> 16;
			int y = (playerY >> 16) - cam;
			int vx = vineX(playerY) >> 16;
			g.setColor(0xffcc99);
			g.drawLine(vx, y - 4, x, y - 2);
			g.fillArc(x - 4, y - 10, 8, 8, 0, 360);
			g.setColor(0x3060ff);
			g.fillRect(x - 4, y - 2, 8, 8);
			g.setColor(0x604020);
			g.drawLine(x - 2, y + 6, x - 4, y + 10);
			g.drawLine(x + 2, y + 6, x + 4, y + 10);
		}
		ParticleSystem.render(g);
		font.drawText(g, String.valueOf(score), 4, 2, Graphics.LEFT | Graphics.TOP);
		font.drawText(g, Device.format(Device.getString(111), new String[]{ String.valueOf(playedLevel + 1) }), w / 2, 2, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xff3030);
		// Lives run right to left from the top right corner.
		for(int i = 0; i < lives; i++)
			g.fillRect(w - 12 - i * 10, 4, 8, 8);
		// Height reached, as a bar at the right edge.
		int barHeight = h / 2;
		// Both heights are negative, so the ratio is the share climbed; long because barHeight
		// times a 16.16 value overflows int.
		int reached = (int)((long)barHeight * playerY / goalY);
		g.setColor(0x000000);
		g.fillRect(w - 6, 20, 4, barHeight);
		g.setColor(0x40ff40);
		g.fillRect(w - 6, 20 + barHeight - reached, 4, reached);
	}

	/**
	 * A panel in the middle of the screen: title, text lines and, if any, the choices with
	 * choice highlighted.
	 */
	private static void paintPanel(Graphics g, String title, String lines[], String options[])
	{
		int w = SceneRenderer.screenWidth;
		int optionHeight = font.getHeight() + 4;
		int pw = w * 4 / 5;
		// Height: 20 px of margins, the title, the text lines and one row per choice.
		int ph = 20 + largeFont.getHeight() + lines.length * smallFont.getHeight() + (options == null ? 0 : options.length * optionHeight);
		int px = (w - pw) / 2;
		int y = (SceneRenderer.screenHeight - ph) / 2;
		g.setColor(0x102040);
		g.fillRect(px, y, pw, ph);
		g.setColor(0xffffff);
		g.drawRect(px, y, pw - 1, ph - 1);
		y += 6;
		largeFont.drawText(g, title, w / 2, y, Graphics.HCENTER | Graphics.TOP);
		y += largeFont.getHeight() + 4;
		for(int i = 0; i < lines.length; i++)
		{
			smallFont.drawText(g, lines[i], w / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += smallFont.getHeight();
		}
		y += 4;
		for(int i = 0; options != null && i < options.length; i++)
		{
			if(i == choice)
			{
				g.setColor(0x2050a0);
				g.fillRect(px + 4, y, pw - 8, optionHeight - 2);
			}
			font.drawText(g, options[i], w / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
			y += optionHeight;
		}
	}

	private static String[] wrap(int stringId)
	{
		// Wrapped to the panel's width less 8 px.
		return Menu.wrapText(Device.getString(stringId), smallFont, SceneRenderer.screenWidth * 4 / 5 - 8);
	}

	// ---- Level end (31); also entered by the game over and completion menus ----

	/**
	 * Ends the play (the end screen, or quitting from the pause menu) and keeps the progress.
	 */
	static void initEnd()
	{
		phase = 9;
		choice = 0;
		firePressed = false;
		pauseRequested = false;
		// Quitting from the pause menu also keeps the progress.
		save();
	}

	static void enterEnd(int step)
	{
		if(step != 0)
			return;
		endLines = new String[]{
			Device.format(Device.getString(104), new String[]{ String.valueOf(resultScore) }),
			Device.format(Device.getString(105), new String[]{ String.valueOf(starsTaken), String.valueOf(starX == null ? 0 : starX.length) }),
			Device.format(Device.getString(106), new String[]{ String.valueOf(score) })
		};
		Device.setSoftKeys(CMD_SELECT, 0);
		Device.setSoftKeys(CMD_PAUSE, 1);
	}

	/**
	 * 1 pause, 4 next level, 3 back to the menus.
	 */
	static int updateEnd(int dt)
	{
		if(pauseRequested)
		{
			pauseRequested = false;
			return 1;
		}
		if(!firePressed)
			return 0;
		firePressed = false;
		return choice == 0 ? 4 : 3;
	}

	static void paintEnd(Graphics g)
	{
		paintPlay(g);
		paintPanel(g, Device.format(Device.getString(103), new String[]{ String.valueOf(playedLevel + 1) }), endLines, new String[]{ Device.getString(101), Device.getString(102) });
	}

	// ---- Hurdle (33), painted by SceneRenderer.paintHurdle ----

	/**
	 * Between worlds: a marker runs to and fro along a bar; fire while it is inside the zone.
	 * HURDLE_GOAL hits win a bonus; HURDLE_GOAL misses or HURDLE_LIMIT ms lose it.
	 */
	static void initHurdle()
	{
		phase = 9;
		hurdlePos = 0;
		hurdleDirection = 1;
		hurdleHits = 0;
		hurdleMisses = 0;
		hurdleState = 0;
		hurdleTime = 0;
		hurdleBonus = 0;
		// Entered again after a pause, the hurdle starts over without its bonus.
		score = levelStartScore;
		placeHurdleZone();
		firePressed = false;
		pauseRequested = false;
	}

	static void enterHurdle(int step)
	{
		if(step == 0)
			Device.setSoftKeys(CMD_PAUSE, 1);
	}

	private static void placeHurdleZone()
	{
		// The zone shrinks by 30 of the bar's 1000 each world, to no less than 100; in world 0 it
		// is 260.
		int width = Math.max(100, 260 - 30 * worldIndex);
		hurdleZoneLeft = MathUtil.randomInt(1000 - width);
		hurdleZoneRight = hurdleZoneLeft + width;
	}

	/**
	 * 1 pause, 6 done: 1500 ms after the hurdle is decided the next world's first level begins.
	 */
	static int updateHurdle(int dt)
	{
		if(pauseRequested)
		{
			pauseRequested = false;
			return 1;
		}
		hurdleTime += dt;
		if(hurdleState == 0)
		{
			// The marker crosses the whole bar in about 1.4 s in world 0, faster in later worlds.
			hurdlePos += hurdleDirection * (700 + 120 * worldIndex) * dt / 1000;
			if(hurdlePos >= 1000 || hurdlePos <= 0)
			{
				// Clamped to the bar and turned at either end.
				hurdlePos = Math.min(1000, Math.max(0, hurdlePos));
				hurdleDirection = -hurdleDirection;
			}
			if(firePressed)
			{
				firePressed = false;
				if(hurdlePos >= hurdleZoneLeft && hurdlePos <= hurdleZoneRight)
				{
					hurdleHits++;
					// Each hit moves the zone.
					placeHurdleZone();
				} else
					hurdleMisses++;
			}
			if(hurdleHits >= HURDLE_GOAL)
			{
				hurdleState = 1;
				hurdleBonus = HURDLE_POINTS * (worldIndex + 1);
				score += hurdleBonus;
			} else
			if(hurdleMisses >= HURDLE_GOAL || hurdleTime > HURDLE_LIMIT)
				hurdleState = 2;
			if(hurdleState != 0)
				hurdleTime = 0;
			return 0;
		}
		if(hurdleTime < 1500)
			return 0;
		// levelId already points past the finished world, and the bonus now counts toward the new
		// level's starting score.
		levelStartScore = score;
		selectedSlot = levelId / LEVELS_PER_WORLD;
		beginLevel();
		return 6;
	}

	// ---- Continue (34) ----

	static void initContinue()
	{
		phase = 9;
		choice = 0;
		firePressed = false;
	}

	static void enterContinue(int step)
	{
		if(step != 0)
			return;
		continueLines = wrap(108);
		Device.setSoftKeys(CMD_SELECT, 0);
	}

	/**
	 * 9 yes: the level goes on with full lives but without the points won in it; 8 no.
	 */
	static int updateContinue(int dt)
	{
		if(!firePressed)
			return 0;
		firePressed = false;
		if(choice != 0)
			return 8;
		lives = START_LIVES;
		// The level resumes where it stopped; running is still true, and 2000 ms without harm let
		// the figure get clear.
		score = levelStartScore;
		invulnerable = 2000;
		endTimer = 0;
		keysHeld = 0;
		phase = 0;
		return 9;
	}

	static void paintContinue(Graphics g)
	{
		paintPlay(g);
		paintPanel(g, Device.getString(107), continueLines, new String[]{ Device.getString(7), Device.getString(8) });
	}

	// ---- Bill (36): the trial's play time is used up ----

	static void enterBill(int step)
	{
		if(step != 0)
			return;
		phase = 9;
		choice = 0;
		billLines = wrap(110);
		firePressed = false;
		Device.setSoftKeys(CMD_SELECT, 0);
	}

	/**
	 * 3 once a choice is made: buying first opens the trial's buy link, then the menus follow.
	 */
	static int updateBill(int dt)
	{
		if(!firePressed)
			return 0;
		firePressed = false;
		// Choice 0 is buying, through MIDlet attribute 10.
		if(choice == 0)
			AppMain.openLink(Device.getParam(10));
		return 3;
	}

	static void paintBill(Graphics g)
	{
		paintPanel(g, Device.getString(109), billLines, new String[]{ Device.getString(263), Device.getString(102) });
	}

	static int phase, levelId, worldIndex, highestLevel, selectedSlot, visitedMask;
	static int worldCount = 6;
	static boolean practiceMode, postGameMode, introSeen, giftReceived, footerShown, allUnlocked, billShown;
	static Menu giftMenu;
	static int giftWidth, giftHeight;
	static BitmapFont font, smallFont, largeFont;
	// Score of the run, and as it stood when the current level began.
	static int score;
	private static int levelStartScore;
	private static int lives;
	// Hurdle state, read by SceneRenderer.paintHurdle: marker and zone in 0..1000 of the bar,
	// hurdleState 0 running, 1 won, 2 lost; hurdleTime restarts at 0 when it is decided.
	static int hurdlePos, hurdleZoneLeft, hurdleZoneRight, hurdleHits, hurdleMisses, hurdleState, hurdleTime, hurdleBonus;
	static final int HURDLE_GOAL = 3;
	static final int HURDLE_LIMIT = 15000;
	private static int hurdleDirection;
	// The level being played.
	private static boolean running;
	private static int time;
	private static int goalY;
	private static int growSpeed;
	private static int vineTop;
	private static int playerY;
	private static int lean;
	private static int invulnerable;
	private static int endTimer;
	private static int endCode;
	private static int starX[], starY[];
	private static boolean starTaken[];
	private static int starsTaken;
	private static int creatureX[], creatureY[], creatureMin[], creatureMax[], creatureSpeed[];
	// Trial play time in ms, counted while a level is played.
	private static int playTime;
	// The level on the screen (levelId moves on once it is done) and its points, for the end screen.
	private static int playedLevel;
	private static int resultScore;
	private static String endLines[], continueLines[], billLines[];
	// Input, see handleKey.
	private static int keysHeld;
	private static boolean firePressed;
	private static boolean pauseRequested;
	private static int choice;
	/**
	 * Sized LEVELS; the record copies exactly that many bytes.
	 */
	private static byte levelStates[] = new byte[42];
	private static final int LEVELS = 42;
	private static final int LEVELS_PER_WORLD = 7;
	private static final int START_LIVES = 3;
	private static final int STAR_POINTS = 10;
	private static final int LEVEL_BONUS = 100;
	private static final int HURDLE_POINTS = 50;
	private static final int CLIMB_SPEED = 110;
	private static final int LEAN_SPEED = 120;
	/**
	 * The figure starts 14 px above the ground at y 0.
	 */
	private static final int START_Y = -14 << 16;
	private static final int GROUND = 24;
	private static final int KEY_UP = 1;
	private static final int KEY_DOWN = 2;
	private static final int KEY_LEFT = 4;
	private static final int KEY_RIGHT = 8;
	private static final int CMD_PAUSE = 100;
	private static final int CMD_SELECT = 101;
	private static final String RECORD = "vineprogress";
	private static final int SKY_COLORS[] = { 0x80c0ff, 0x60a0e0, 0xffb070, 0x4060a0, 0x203060, 0x100820 };
	private static final int GROUND_COLORS[] = { 0x50a030, 0x408020, 0xa08040, 0x306030, 0x404040, 0x302030 };
	private static final int CREATURE_COLORS[] = { 0xd03030, 0x9030c0, 0xc06000, 0x30a0a0, 0xe0e030, 0xff40a0 };

	static
	{
		try
		{
			font = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0);
			smallFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0);
			largeFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffff00, 0);
		}
		catch(IOException e)
		{
		}
		// Soft-key commands of these screens: label string, type (0 positive, 1 negative).
		Device.addOption(CMD_PAUSE, 100, null, 1);
		Device.addOption(CMD_SELECT, 271, null, 0);
		// Runs when the class is first used, so the saved progress is in place before any menu
		// reads it.
		load();
	}
}
