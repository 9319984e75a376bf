/*
 * Runs one play session in three modes chosen from the main menu: mode 0 reads drama_set and
 * drama_map resources, mode 1 td_map and mode 2 exist_map. All state lives in static fields that
 * other classes read and write. initGame resets the lists, loads the mode's settings and tile map,
 * then scans the object layer for spawn points, the core, existing towers and the player start.
 * tick runs the simulation, update and handleTouch turn input into state changes, and render
 * draws; all of them branch on screenState (-1 play, 0 pause menu, 1 failure, 2 level done, 3
 * build, 4 score tally, 5 mission text, 6 free cursor, 7 prompt). Progress is written to and read
 * from a record store with one slot per mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameEngine
{
	/**
	 * Both dimensions are read with readByte in loadMapFile, so a value above 127 would come back
	 * negative. Every tile is 20 pixels square throughout this class.
	 */
	public static short		mapRows; //столбцы и строки
	public static short		mapCols;
	/**
	 * A value of 0 draws nothing; any other value v draws ImageManager image 4 + v - 1, in
	 * renderMap.
	 */
	public static byte[][]	baseLayer; //номер в карте
	/**
	 * Gameplay reads this layer: 47..50 are spawn tiles, 100 the player start, 54 and up block
	 * movement (getTileAt), 65..93 towers and 94/95 the core. renderMap and attackAt also rewrite
	 * cells in place.
	 */
	public static byte[][]	objectLayer; //номер в карте

	/**
	 * unlockedLevel only rises in tick, when a level is cleared and level has passed it.
	 */
	public static byte	level				= 0;
	public static byte	unlockedLevel		= 0;
	public static int	drawX				= 0;
	public static int	drawY				= 0;
	/**
	 * initGame recreates all four lists. Every loop over them runs from the back, so an element
	 * can be removed at index i without skipping the next one.
	 */
	public static Vector effects				= null;
	public static Vector projectiles			= null;
	public static Vector units					= null;
	public static Vector debris					= null;

	/**
	 * Each entry is {pixel x, pixel y, spawn tile 47..50}; the tile fixes the first direction a
	 * unit spawned there takes.
	 */
	private static int[][]	spawnPoints				= null;								// {x, y, spawn tile}
	/**
	 * Filled from one line of the mode's settings file. spawnTimer counts ticks down to the next
	 * spawn, and spawnedCount is checked against spawnTotal.
	 */
	private static int		spawnDelay;
	private static int		spawnTotal;
	private static int		maxAliveUnits;
	private static byte		unitMinType;
	private static byte		unitMaxType;
	private static int		spawnTimer;
	private static int		spawnedCount;
	/**
	 * Counts kills plus units that reached the core or the player or blew up. tick compares it
	 * with spawnTotal in mode 0 and with spawnTarget in mode 1.
	 */
	private static int		killCount;

	public static Creature player				= null;
	/**
	 * Spare lives. tick spends one each time respawnTimer runs out.
	 */
	private static int		lives				= 3;
	/**
	 * 0 while the player is active; checkPlayerDeath sets it to 20 and tick counts it down.
	 */
	private static int		respawnTimer		= 0;
	public static Vector towers					= null;
	/**
	 * null when the map has no 94/95 tile or once damageCore has destroyed the core.
	 * renderLoseOverlay picks its message from that.
	 */
	public static ProgressBar core					= null;
	/**
	 * Holds at most one pickup; a later kill can replace one that hasn't been collected yet.
	 */
	public static Wanderer pendingDrop			= null;
	/**
	 * While above zero, tick runs only updateUnitTimers, so units neither move nor spawn.
	 */
	private static int		freezeTimer			= 0;

	/**
	 * upgradePoints fills towards upgradeThresholds[upgradeLevel]. upgradeLevel also offsets the
	 * player's creature kind, upgradeLevel + characterType * 4.
	 */
	private static int		upgradePoints		= 0;
	private static short[]	upgradeThresholds	= { 50, 100, 170, 300 };
	private static byte		upgradeLevel;
	public static byte characterType				= 0;
	
	public static int			money				= 500;
	public static byte			gameMode			= 0;
	/**
	 * energy pays for the '*' attack outside level 0. actionCount caps that attack at 15 uses
	 * until the next initGame.
	 */
	public static short		energy				= 5;
	public static short		actionCount			= 0;

	/**
	 * Set to 1 after the last td level and stored on its own through SmsStorage.
	 */
	public static byte			existModeOpen		= 0;
	
	public static byte			screenState			= -1;
	/**
	 * A map-pixel point that the camera centres on in state 6. It moves by scrollStep pixels per
	 * step.
	 */
	private static int			cursorX;
	private static int			cursorY;
	private static byte		scrollStep			= 20;
	/**
	 * Refines state 3: -1 choosing a tile, 0 the build menu, 1 the upgrade/demolish menu.
	 */
	private static byte		subState			= -1;
	/**
	 * The tile under the build frame, in row and column.
	 */
	public static int			selectedRow;
	public static int			selectedCol;

	/**
	 * Pixel position of the flashing frame image that renderBuildMenu draws while subState is -1.
	 */
	private static int			hintX;
	private static int			hintY;
	/**
	 * menuChoice picks one of five buildings (0..4), subChoice 0 upgrade or 1 demolish, and
	 * typeIndex which tower's upgrade text loads.
	 */
	public static byte			menuChoice			= 0;
	public static byte			subChoice			= 0;

	public static byte			typeIndex			= 0;
	/**
	 * -1 shows the pause menu itself, 0 settings, 1 help. 2 and 3 leave the game as soon as
	 * renderPauseMenu sees them.
	 */
	public static byte			helpState			= -1;

	/**
	 * Selects the hint image shown by renderClueHint; -1 means none. It clears when clueTimer
	 * counts down to zero.
	 */
	public static byte			clueIndex			= -1;
	public static byte			clueTimer;
	public static int			score				= 0;
	/**
	 * Drive the animated tally in state 4. revealedRows counts price rows shown, and
	 * currentStatRow is the row whose count is running.
	 */
	private static byte		revealedRows		= 0;
	private static byte		currentStatRow		= 0;

	/**
	 * statCounts[k][0] counts killed units whose kind % 6 is k. statCounts[k][1] is how far the
	 * tally animation has counted towards it.
	 */
	private static int[][]	statCounts			= new int[6][2];

	/**
	 * Decides whether the failure screen leads to name entry or straight to the score list.
	 */
	public static boolean		newRecord			= false;

	/**
	 * Read once by the next initGame: 0 replays with 2 lives, 1 starts afresh. It is then reset to
	 * -1.
	 */
	public static byte			pendingAction		= -1;
	public static String[]		missionText			= null;

	/**
	 * mapCount is the number of wave lines in the settings file and mapIndex the line in use.
	 * waveDelay counts down before that line's units start.
	 */
	public static byte			mapCount			= 0;
	public static byte			mapIndex			= 0;
	public static int			waveDelay			= 0;
	public static int			spawnTarget			= 0;

	/**
	 * Counts ticks in mode 2 only; renderTimer shows it as a clock.
	 */
	public static int		survivalTicks		= 0;
	/**
	 * The first tap of a double tap, as a tile. tick clears it every 10 frames, so both taps must
	 * come close together.
	 */
	private static int		pendingRow			= -1;
	private static int		pendingCol			= -1;
	/**
	 * Index 0 up, 1 down, 2 left, 3 right, as updateArrows sets them and renderArrows places them.
	 */
	private static boolean[] arrowVisible		= new boolean[4];

	/** 6 样式的每 1 价格（与 statCounts 对应） */
	private static final short[] unitPrices = { 100, 130, 170, 250, 310, 500 };
	/**
	 * Marks the tally finished; only then do the confirm keys leave state 4.
	 */
	private static boolean	waveComplete		= false;
	/**
	 * Built once by initMenu and kept for later pauses.
	 */
	private static ScrollWheel	menu				= null;

	/**
	 * Top-left of the 176x208 view, in map pixels, clamped by setCamera.
	 */
	public static int cameraX;
	public static int cameraY;
	
	/**
	 * Tile bounds of the visible area plus a margin. setCamera computes them; renderMap and
	 * renderUnits use them to cull.
	 */
	public static int viewMinRow, viewMinCol, viewMaxRow, viewMaxCol;

	/**
	 * Must run after MenuScreen.menu has a selection, because gameMode comes from it. The mode
	 * loader creates the player and loads the map before loadTowers and placePlayerAtSpawn scan
	 * that map, so this order is required.
	 */
	public static final void initGame()
	{
		DrawUtil.printDebug("Initialization Body");

		gameMode = (byte) MenuScreen.menu.selectedIndex;
		
		debris = null;
		projectiles = null;
		units = null;
		spawnPoints = null;
		spawnTimer = 0;
		spawnedCount = 0;
		killCount = 0;
		effects = null;
		towers = null;
		towers = new Vector();
		effects = new Vector();
		projectiles = new Vector();
		units = new Vector(20);
		debris = new Vector();
		pendingDrop = null;
		respawnTimer = 0;
		freezeTimer = 0;
		// A fresh table makes the end-of-level tally count only this session's kills.
		statCounts = new int[6][2];
		revealedRows = 0;
		currentStatRow = 0;
		screenState = -1;
		missionText = null;
		waveComplete = false;
		survivalTicks = 0;
		spawnTarget = 0;
		actionCount = 0;
		clueIndex = -1;

		switch (gameMode)
		{
			case 0:
				loadDramaLevel();
				break;

			case 1:
				startTdMode();
				break;

			case 2:
				startExistMode();
				break;
		}

		loadTowers();
		// Each start gives 100 ticks of shield and full hit points, as a respawn in tick does.
		player.shieldTimer = 100;
		player.hp = player.maxHp;

		placePlayerAtSpawn();
	}

	/**
	 * Restores a new campaign's starting values. upgradeLevel starts at 3 here, but loadDramaLevel
	 * drops it to 0 whenever level and unlockedLevel are both 1.
	 */
	public static final void resetStats()
	{
		upgradeLevel = 3;
		money = 500;
		score = 0;
		lives = 5;
		upgradePoints = 0;
		level = 0;
		unlockedLevel = 0;
	}

	/**
	 * Reads seven values from line `level` of drama_set.i: spawn delay, unit total, alive cap, the
	 * attack and defence bonuses shared by all creatures, and the unit kind range. It then loads
	 * the map, its spawn points with their first units, and the core.
	 */
	private static final void loadDramaLevel()
	{
		switch (pendingAction)
		{
			case 0:
				lives = 2;
				break;

			case 1:
				resetStats();
				break;
		}

		if (level == 1 && unlockedLevel == 1)
		{
			upgradeLevel = 0;
			upgradePoints = 0;
			lives = 3;
		}

		player = null;
		// Each character owns four consecutive kinds, one per upgrade level. For example,
		// characterType 2 at upgradeLevel 1 gives kind 9.
		player = new Creature(upgradeLevel + characterType * 4, true);
		pendingAction = -1;

		final int[] values = DrawUtil.parseIntArray("/drama_set/drama_set.i", level);
		spawnDelay = values[0];
		spawnTotal = values[1];
		maxAliveUnits = values[2];
		Creature.sharedAttackBonus = values[3];
		Creature.sharedDefenceBonus = values[4];
		unitMinType = (byte) values[5];
		unitMaxType = (byte) values[6];

		loadMapFile(level);
		// Unlike the other modes, this also puts one unit on each spawn tile at once, counting
		// them in spawnedCount until spawnTotal is reached.
		loadSpawnPointsAndUnits();
		findCore();
	}

	private static final void loadTdSetFile()
	{
		// mapIndex picks the wave line. TD lines have no alive cap, so from attack bonus on the
		// fields sit one place earlier than in the drama and exist files.
		final int[] values = DrawUtil.parseIntArray("/td_map/td_set" + level + ".i", mapIndex);
		spawnDelay = values[0];
		spawnTotal = values[1];
		// Each wave line counts its own spawns. killCount is left alone because the end test
		// compares it with spawnTarget, the sum over all lines.
		spawnedCount = 0;
		Creature.sharedAttackBonus = values[2];
		Creature.sharedDefenceBonus = values[3];
		unitMinType = (byte) values[4];
		unitMaxType = (byte) values[5];
		// spawnTdUnits counts this down before any unit of the line appears.
		waveDelay = values[6];
	}

	/**
	 * Opens on the mission text (state 5) and gives starting money by level from a five-entry
	 * table, so level must be 0..4.
	 */
	private static final void startTdMode()
	{
		screenState = 5;

		switch (pendingAction)
		{
			case 0:
				lives = 2;
				break;

			case 1:
				upgradeLevel = 0;
				score = 0;
				lives = 3;
				upgradePoints = 0;
				level = 0;
				unlockedLevel = 0;
				break;
		}

		player = null;
		player = new Creature(upgradeLevel + characterType * 4, true);
		pendingAction = -1;
		// For example, level 2 starts with 2500.
		money = new int[] { 1000, 1500, 2500, 3000, 5000 }[level];
		// mapCount is the number of lines wrapText returns for the whole file at a width of
		// 1000000 pixels. It is taken as the number of wave lines.
		mapCount = (byte) DrawUtil.wrapText(DrawUtil.readResourceText("/td_map/td_set" + level + ".i"),
				1000000, DrawUtil.font).length;
		int totalUnits = 0;

		// Adds column 1, the unit total, of every line. Lines with totals 10, 15 and 20 give
		// spawnTarget 45.
		for (int mapNo = 0; mapNo < mapCount; ++mapNo)
		{
			totalUnits += DrawUtil.parseIntArray("/td_map/td_set" + level + ".i", mapNo)[1];
		}

		spawnTarget = totalUnits;
		mapIndex = 0;
		loadTdSetFile();

		missionText = DrawUtil.wrapText(
				DrawUtil.readResourceTextWithEncoding("/td_map/mission" + level + ".txt", "UTF-8"), 140,
				DrawUtil.font);

		// Resets the shared text list so the mission text starts from its reset state.
		MenuList.reset();

		loadMapFile(level);
		loadSpawnPoints();
		findCore();
	}

	/**
	 * Sets pendingAction to 1 before the switch, so the fresh-start branch runs on every entry:
	 * upgradeLevel 3, 5000 money, level 0.
	 */
	private static final void startExistMode()
	{
		screenState = 5;
		pendingAction = 1;

		switch (pendingAction)
		{
			case 0:
			case 1:
				upgradeLevel = 3;
				player = new Creature(upgradeLevel + characterType * 4, true);
				money = 5000;
				score = 0;
				lives = 3;
				upgradePoints = 0;
				level = 0;
				unlockedLevel = 0;
				break;
		}

		pendingAction = -1;
		mapCount = (byte) DrawUtil.wrapText(DrawUtil.readResourceText("/exist_map/exist_set.i"), 1000000,
				DrawUtil.font).length;
		int totalUnits = 0;

		for (int mapNo = 0; mapNo < mapCount; ++mapNo)
		{
			totalUnits += DrawUtil.parseIntArray("/exist_map/exist_set.i", mapNo)[1];
		}

		spawnTarget = totalUnits;
		mapIndex = 0;
		loadExistSet();

		missionText = DrawUtil.wrapText(
				DrawUtil.readResourceTextWithEncoding("/exist_map/mission.txt", "UTF-8"), 140,
				DrawUtil.font);

		MenuList.reset();

		loadMapFile(level);
		loadSpawnPoints();
		// findCore must run first because it creates the core object whose points are set here.
		findCore();
		core.maximum = 5000;
		core.value = core.maximum;
	}

	/**
	 * Same field layout as a drama line, plus a wave delay at index 7.
	 */
	private static final void loadExistSet()
	{
		final int[] values = DrawUtil.parseIntArray("/exist_map/exist_set.i", mapIndex);
		spawnDelay = values[0];
		spawnTotal = values[1];
		spawnedCount = 0;
		maxAliveUnits = values[2];
		Creature.sharedAttackBonus = values[3];
		Creature.sharedDefenceBonus = values[4];
		unitMinType = (byte) values[5];
		unitMaxType = (byte) values[6];
		waveDelay = values[7];
	}

	/**
	 * Positions the camera first, because every later draw subtracts cameraX and cameraY. Layers
	 * follow in order (map with units, player and projectiles, effects, HUD in play only, towers,
	 * debris, arrows); the state overlay comes last.
	 */
	public static final void render(final Graphics graphics)
	{
		switch (screenState)
		{
			case 3: //建造菜单
				// Only while a tile is being chosen does the camera follow the frame; inside the
				// build menus it stays where it was.
				if (subState != -1) //只在建造状态时居中选择框
				{
					break;
				}

				// Centres the frame image in the 20-pixel cell. The image holds two frames
				// stacked, so half its height is one frame; an image 24 wide gives hintX = col *
				// 20 - 2.
				hintX = selectedCol * 20 //放置时的位置选择框
						+ ((20 - ImageManager.imageWidths[161]) >> 1);
				hintY = selectedRow * 20
						+ ((20 - (ImageManager.imageHeights[161] >> 1)) >> 1);
				// The centre point is half the image width across and a quarter of its height
				// down, the middle of one frame.
				setCamera(hintX + (ImageManager.imageWidths[161] >> 1),
						hintY + (ImageManager.imageHeights[161] >> 2));
				break;

			case 6: //游标状态相机跟随游标
				setCamera(cursorX, cursorY);
				break;

			default: //其他状态相机跟随玩家
				setCamera(player.posX, player.posY);
				break;
		}

		renderMap(graphics);
		renderEffects(graphics);

		if (screenState == -1)
		{
			renderCoreAndHud(graphics);
		}

		renderTowers(graphics);
		renderDebris(graphics);
		renderArrows(graphics);

		if (screenState == 6) //如果是游标状态画个框
		{
			renderFrameBorder(graphics);
		}

		renderMoney(graphics);

		// Mode 1 shows the countdown to the next wave, mode 2 the time survived.
		switch (gameMode)
		{
			case 1:
				renderTimer(graphics, waveDelay);
				break;

			case 2:
				renderTimer(graphics, survivalTicks);
				break;
		}

		renderClueHint(graphics);

		switch (screenState)
		{
			case 0:
				renderPauseMenu(graphics);
				return;

			case 1:
				renderLoseOverlay(graphics);
				return;

			case 2:
				renderButtonBar(graphics, "恭喜你:任务完成!", null, null, "按0键");
				return;

			case 3:
				renderBuildMenu(graphics);
				return;

			case 4:
				renderStatsScreen(graphics);
				return;

			// Mission text leaves the switch instead of returning; the other overlays return.
			case 5: 
				renderMissionText(graphics); //提示界面
				break;
				
			case 7:
				renderButtonBar(graphics, "建塔键:1-3-7-9", "开启", "取消", null);
				return;
		}
	}

	/**
	 * Each handler reads GameCanvas.lastKey. The pairs with number keys show -1 up, -2 down, -3
	 * left, -4 right and -5 with 5; -7 serves as back everywhere.
	 */
	public static final void update()
	{
		switch (screenState)
		{
			case -1:
				updatePlayingInput();
				return;

			case 0:
				updateMenu();
				return;

			case 1:
				updateFailScreen();
				return;

			case 2:
				updateCompleteScreen();
				return;

			case 3:
				updatePlacing();
				return;

			case 4:
				updateStatsScreen();
				return;

			case 5:
				updateDialogState();
				return;

			case 6:
				moveCameraOrCursor(false);
				return;

			case 7:
				switch (GameCanvas.lastKey)
				{
					case -7:
					case Canvas.KEY_POUND: // 取消 - 返回游戏
						screenState = -1;
						return;

					case -6:
					case -5:
					case Canvas.KEY_STAR:
					case Canvas.KEY_NUM5: // 开启
						screenState = -1;
						return;
				}

				return;
		}
	}

	private static final void updateDialogState()
	{
		// The text list sees every key first, so up and down scroll the mission text.
		MenuList.handleKey(GameCanvas.lastKey);

		switch (GameCanvas.lastKey)
		{
			case -7:
			case Canvas.KEY_POUND:
				// Level 5 or more is reached only after the last td level. There the all-win text
				// closes into a fade back to the main menu instead of play.
				if (level >= 5)
				{
					TransitionEffects.startRandomFadeIn();
					ImageManager.setNextState((byte) 0);
					ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
					ImageManager.addDataBuffer(MenuScreen.screenState, (byte) -1);
					return;
				}

				screenState = -1;
				missionText = null;
				break;
		}
	}

	/**
	 * Works in two phases: until waveComplete only the skip keys act; afterwards the confirm keys
	 * leave according to mode.
	 */
	private static final void updateStatsScreen()
	{
		switch (GameCanvas.lastKey)
		{
			case -7:
			case -6:
			case Canvas.KEY_NUM0:
				if (!waveComplete)
				{
					return;
				}

				// 所有行已完成 - 退出或下一波
				switch (gameMode)
				{
					case 0:
						saveGame();
						TransitionEffects.startRandomFadeIn();
						ImageManager.setNextState((byte) 2);
						ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
						return;

					case 1:
						saveGame();
					
						if (level >= 5)
						{
							screenState = 5;
							missionText = DrawUtil.wrapText(
									DrawUtil.readResourceTextWithEncoding(
											"/td_map/td_all_win.txt",
											"UTF-8"), 140,
									DrawUtil.font);
							MenuList.reset();
							existModeOpen = 1;
							saveExistModeOpen();
							return;
						}

						TransitionEffects.startRandomFadeIn();
						ImageManager.setNextState((byte) 1);
						ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 2);
						return;

					case 2:
						TransitionEffects.startRandomFadeIn();
						ImageManager.setNextState((byte) 0);
						ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
						ImageManager.addDataBuffer(MenuScreen.screenState, (byte) -1);
						return;

					default:
						return;
				}

			case -5:
			case Canvas.KEY_NUM5:
				// The skip adds each row's full value at once; three kills in row 1 add 3 * 130 =
				// 390. renderStatsScreen adds the total only when its count finishes, so either
				// path adds it exactly once.
				if (!waveComplete)
				{ // 跳过 - 立即完成所有行
					for (int row = 0; row < statCounts.length; ++row)
					{
						score += statCounts[row][0] * unitPrices[row];
						statCounts[row][1] = statCounts[row][0];
					}

					revealedRows = (byte) statCounts.length;
					currentStatRow = (byte) statCounts.length;
					waveComplete = true;
					return;
				}

				break;
		}
	}

	private static final void updateCompleteScreen()
	{
		switch (GameCanvas.lastKey)
		{
			case Canvas.KEY_NUM0:
				screenState = 4;
				break;
		}
	}

	/**
	 * The first key group shows the ranking. The second sets pendingAction 0 so the next initGame
	 * replays with 2 lives, though startExistMode overrides that in mode 2.
	 */
	private static final void updateFailScreen()
	{
		switch (GameCanvas.lastKey)
		{
			case -7:
			case Canvas.KEY_NUM0:
				switch (gameMode)
				{
					case 0:
					case 1:
					case 2:
						showRankScreen(Display.getDisplay(MainMIDlet.instance));
						return;

					default:
						return;
				}

			case -6:
			case -5:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM5:
				pendingAction = 0;
				TransitionEffects.startRandomFadeIn();
				ImageManager.setNextState((byte) 1);
				ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 2);
				return;
		}
	}

	/**
	 * Name entry only after a new record, otherwise the score list.
	 */
	private static final void showRankScreen(final Display display)
	{
		if (newRecord)
		{
			display.setCurrent(new NameInputForm());
			return;
		}

		display.setCurrent(new ScoreAlert());
	}

	// the '*' attack: free on the first drama level, otherwise it costs energy
	private static final void useSpecialAttack()
	{
		// On level 0 outside mode 2 only the 15-use cap applies. Once it is reached the key does
		// nothing.
		if (level == 0 && gameMode != 2)
		{
			if (actionCount < 15)
			{
				spawnDebrisWave();
				actionCount++;
				return;
			}
		}
		else
		{
			if (energy > 0 && actionCount < 15)
			{
				spawnDebrisWave();
				energy--;
				actionCount++;
				return;
			}

			// Reached when energy or the use cap runs out.
			PayDispatcher.setPayState(3);
		}
	}

	/**
	 * Player keys are ignored while the respawn countdown runs; the menu keys still work.
	 */
	private static final void updatePlayingInput()
	{
		if (respawnTimer == 0)
		{
			player.handleKeyPress();
		}

		switch (GameCanvas.lastKey)
		{
			case -7: //返回键
				initMenu();
				screenState = 0;
				return;

			case Canvas.KEY_POUND:
				// 88 and 104 are half the 176x208 view, so the cursor starts at the view's centre
				// and state 6 opens without the camera jumping.
				cursorX = cameraX + 88;
				cursorY = cameraY + 104;
				screenState = 6; //锁定游标状态
				break;

			case Canvas.KEY_STAR:
				useSpecialAttack();
				return;

			case Canvas.KEY_NUM0:
				if (player.following)
				{
					return;
				}

				screenState = 3; //解锁建造菜单
				// Puts the frame on the tile at the view centre; with cameraX 40 that is column
				// (40 + 88) / 20 = 6.
				selectedCol = (cameraX + 88) / 20;
				selectedRow = (cameraY + 104) / 20;
				return;
		}
	}

	private static final void updatePlacing()
	{
		switch (subState)
		{
			case -1: //在建造状态时的方向控制
				handleDirectional(false);
				return;

			case 0:
				updateBuildMenu(); //菜单建造状态
				return;

			case 1:
				updateUpgradeMenu(); //菜单升级状态
				break;
		}
	}

	/**
	 * With moved true (tick's repeat path), it moves the frame and wraps at the edges: right from
	 * column mapCols - 1 goes to 0. With moved false it handles back and confirm.
	 */
	private static final void handleDirectional(final boolean moved)
	{
		if (moved) //选择框移动状态
		{
			switch (GameCanvas.lastKey)
			{
				case -4:
				case Canvas.KEY_NUM6:
					++selectedCol; //左右选择
					if (selectedCol > mapCols - 1) selectedCol = 0;
					return;

				case -3:
				case Canvas.KEY_NUM4:
					--selectedCol;
					if (selectedCol < 0) selectedCol = mapCols - 1;
					return;

				case -2:
				case Canvas.KEY_NUM8:
					++selectedRow; //上下选择
					if (selectedRow > mapRows - 1) selectedRow = 0;
					return;

				case -1:
				case Canvas.KEY_NUM2:
					--selectedRow;
					if (selectedRow < 0) selectedRow = mapRows - 1;
					return;
			}

			return;
		}

		switch (GameCanvas.lastKey)
		{
			case -7: //返回键
			case Canvas.KEY_NUM0:
			{
				subState = -1;
				screenState = -1; //返回游玩状态
				break;
			}

			case -6:
			case -5:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM5:
			{
				// canBuildAt may itself switch to the upgrade menu (subState 1) and return false
				// when the tile holds a tower.
				if (canBuildAt()) //是否能在这个地点建造
				{
					subState = 0;
					loadBuildText();
					return;
				}

				break;
			}
		}
	}

	private static final void updateBuildMenu()
	{
		switch (GameCanvas.lastKey)
		{
			case -7:
			case Canvas.KEY_POUND:
			{
				subState = -1;
				break;
			}

			case -6:
			case -5:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM5:
			{
				purchaseBuilding(); //点击按键建造
				return;
			}

			case -4:
			case Canvas.KEY_NUM6:
			{
				// Cycles through five buildings, wrapping at both ends, and reloads that
				// building's description each time.
				menuChoice++; //选择建造菜单改变
				if (menuChoice > 4) menuChoice = 0;
				loadBuildText();
				return;
			}

			case -3:
			case Canvas.KEY_NUM4:
			{
				--menuChoice;
				if (menuChoice < 0) menuChoice = 4;
				loadBuildText();
				return;
			}

			case -2:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
			{
				MenuList.handleKey(GameCanvas.lastKey);
				return;
			}
		}
	}

	/**
	 * Only checks that money covers Turret.basePrices[menuChoice]; on success it sets
	 * player.chasing and returns to play. On failure it shows hint 12 and also returns to play.
	 */
	public static final boolean purchaseBuilding()
	{
		if (money >= Turret.basePrices[menuChoice]) //如果你钱大于选择的塔
		{
			player.chasing = true; //计算取决于菜单选择并生成炮塔
			subState = -1;
			screenState = -1;
			return true;
		}

		//没钱
		clueIndex = 12;
		clueTimer = 20;
		subState = -1;
		screenState = -1;
		return false;
	}

	private static final void updateUpgradeMenu()
	{
		switch (GameCanvas.lastKey)
		{
			case -7:
			case Canvas.KEY_POUND:
			{
				subState = -1;
				break;
			}
			case -6:
			case -5:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM5: // 确认选择
			{
				confirmUpgrade();
				return;
			}
			case -4:
			case Canvas.KEY_NUM6:
			{
				// Two choices only, so both keys toggle between upgrade and demolish.
				subChoice++;
				if (subChoice > 1)
				{
					subChoice = 0;
				}

				loadUpgradeText();
				return;
			}
			case -3:
			case Canvas.KEY_NUM4:
			{
				--subChoice;
				if (subChoice < 0)
				{
					subChoice = 1;
				}

				loadUpgradeText();
				return;
			}
			case -2:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				MenuList.handleKey(GameCanvas.lastKey);
				return;
		}
	}

	/**
	 * Scans every tower for the selected cell. Upgrading is refused with hint 11 once upgradeLevel
	 * equals the length of the type's cost table, and then state 3 stays open to choose another
	 * tile.
	 */
	private static final void confirmUpgrade()
	{
		for (int i = towers.size() - 1; i >= 0; --i)
		{
			Turret tower = (Turret) towers.elementAt(i);

			if (tower.isAtCell(selectedRow, selectedCol))
			{
				if (subChoice == 0) // 升级选项被选中
				{
					if (tower.upgradeLevel < 0)
					{
						subState = -1;
						screenState = -1;
					}
					else
					{
						if (tower.upgradeLevel == Turret.upgradeCosts[tower.type].length)
						{
							clueIndex = 11;
							clueTimer = 20;
							subState = -1;
							screenState = 3;
							return;
						}

						if (money >= tower.getUpgradeCost())
						{
							// Charges only a finished tower (buildProgress 200) and restarts its
							// build at 0. An affordable tower still building just closes the menu.
							if (tower.buildProgress == 200)
							{
								tower.buildProgress = 0;
								subState = -1;
								screenState = -1;
								money -= tower.getUpgradeCost();
								return;
							}

							subState = -1;
							screenState = -1;
							return;
						}

						clueIndex = 12;
						clueTimer = 20;
						subState = -1;
						screenState = -1;
					}
				}
				else if (subChoice == 1) // 拆除
				{
					// Marks the tower for demolition; updateTowers removes it and refunds money
					// once buildState reaches 2.
					tower.buildState = 1;
					subState = -1;
					screenState = -1;
				}
			}
		}
	}

	/**
	 * Indexes objectLayer directly, so selectedRow and selectedCol must lie inside the map.
	 * Returns true only for a free tile the player can path to, and in mode 1 only if building
	 * there still leaves a path to the core.
	 */
	public static final boolean canBuildAt()
	{
		switch (objectLayer[selectedRow][selectedCol])
		{
			// Spawn tiles and the player start are refused with hint 0.
			case 47:
			case 48:
			case 49:
			case 50:
			case 100:
			{
				clueIndex = 0;
				clueTimer = 20;
				return false;
			}

			// Tower tiles open the upgrade menu for their tower type. The ranges match loadTowers,
			// including the animation frames renderMap cycles through, and the method returns
			// false so callers don't open the build menu.
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			{
				subState = 1;
				typeIndex = 0;
				loadUpgradeText();
				screenState = 3;
				return false;
			}
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			{
				subState = 1;
				typeIndex = 1;
				loadUpgradeText();
				screenState = 3;
				return false;
			}
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			{
				subState = 1;
				typeIndex = 2;
				loadUpgradeText();
				screenState = 3;
				return false;
			}
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			{
				subState = 1;
				typeIndex = 3;
				loadUpgradeText();
				screenState = 3;
				return false;
			}
			default:
			{
				// getTileAt returns -2 for the start tile and any value below 54; the start tile
				// was already excluded above.
				if (getTileAt(selectedCol * 20, selectedRow * 20) == -2)
				{
					if (!player.findPath(selectedRow, selectedCol))
					{
						clueIndex = 1;
						clueTimer = 20;
						return false;
					}

					// The core's pixel y and x give its row and column.
					if (gameMode == 1
							&& !hasOpenPath(selectedRow, selectedCol, core.y / 20,
									core.x / 20))
					{
						clueIndex = 0;
						clueTimer = 20;
						return false;
					}

					return true;
				}

				clueIndex = 0;
				clueTimer = 20;
				return false;
			}
		}
	}

	/**
	 * Same tower handling as canBuildAt, but spawn tiles are not refused and there is no core path
	 * test. Both failures show hint 1.
	 */
	public static final boolean canEnterCell()
	{
		switch (objectLayer[selectedRow][selectedCol])
		{
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			{
				subState = 1;
				typeIndex = 0;
				loadUpgradeText();
				screenState = 3;
				return false;
			}
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			{
				subState = 1;
				typeIndex = 1;
				loadUpgradeText();
				screenState = 3;
				return false;
			}
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			{
				subState = 1;
				typeIndex = 2;
				loadUpgradeText();
				screenState = 3;
				return false;
			}
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			{
				subState = 1;
				typeIndex = 3;
				loadUpgradeText();
				screenState = 3;
				return false;
			}
			default:
			{
				if (getTileAt(selectedCol * 20, selectedRow * 20) == -2)
				{
					if (!player.findPath(selectedRow, selectedCol))
					{
						clueIndex = 1;
						clueTimer = 20;
						return false;
					}

					return true;
				}

				clueIndex = 1;
				clueTimer = 20;
				return false;
			}
		}
	}

	public static final void updatePlayer()
	{
		if (respawnTimer == 0)
		{
			player.handleKeyRelease();
		}
	}

	/**
	 * Maps two screen areas to keys and reuses the key handler: 47 < x < 190 with 210 < y < 233
	 * skips the tally, and 80 < x < 159 with y > 284 confirms.
	 */
	private static final void handleStatsTap(final int x, final int y)
	{
		if (x > 47 && y > 210 && x < 190 && y < 233)
			GameCanvas.lastKey = -5;
		else
		{
			if (x <= 80 || y <= 284 || x >= 159)
				return;

			GameCanvas.lastKey = Canvas.KEY_NUM0;
		}

		updateStatsScreen();
	}

	/**
	 * Bottom-left taps retry (-6); bottom-right taps past x 168 show the ranking (-7).
	 */
	private static final void handleFailTap(final int x, final int y)
	{
		if (x < 72 && y > 284)
			GameCanvas.lastKey = -6;
		else
		{
			if (x <= 168 || y <= 284)
				return;

			GameCanvas.lastKey = -7;
		}

		updateFailScreen();
	}

	private static final void handleCompleteTap(final int x, final int y)
	{
		if (x > 92 && y > 284 && x < 148)
		{
			GameCanvas.lastKey = Canvas.KEY_NUM0;
			updateCompleteScreen();
			return;
		}
	}

	private static final void handlePlayingTap(final int x, final int y)
	{
		// side button column
		if (x > 219 && y > 123 && y < 203)
		{
			int idx;

			// Buttons are 16 pixels tall from y 123; a tap at y 150 gives (150 - 123) / 16 = 1,
			// the '*' attack.
			switch (idx = (y - 123) / 16)
			{
				case 0:
					GameCanvas.lastKey = -5;
					break;

				case 1:
					GameCanvas.lastKey = Canvas.KEY_STAR;
					break;

				case 2:
					GameCanvas.lastKey = Canvas.KEY_NUM0;
					break;

				case 3:
					GameCanvas.lastKey = Canvas.KEY_POUND;
					break;

				case 4:
					GameCanvas.lastKey = -7;
					break;

				default:
					idx = -1;
					break;
			}

			if (idx != -1)
			{
				updatePlayingInput();
				return;
			}
		}

		boolean needMove = true;

		// a second tap on the same tile opens the build menu
		if (pendingRow != -1 && pendingCol != -1)
		{
			final int tileRow = (cameraY + y) / 20;
			final int tileCol = (cameraX + x) / 20;

			// A second tap on a different tile keeps the first one pending and moves the player
			// towards the new tap.
			if (tileRow == pendingRow && tileCol == pendingCol)
			{
				selectedRow = tileRow;
				selectedCol = tileCol;

				if (canBuildAt())
				{
					subState = 0;
					screenState = 3;
					loadBuildText();
				}

				pendingRow = -1;
				pendingCol = -1;
				needMove = false;
			}
		}
		else
		{
			// Screen to tile through the camera; with cameraX 60 a tap at x 45 falls in column (60
			// + 45) / 20 = 5.
			pendingRow = (cameraY + y) / 20;
			pendingCol = (cameraX + x) / 20;
		}

		if (needMove && respawnTimer == 0)
		{
			player.handlePointer(x, y);
		}
	}

	/**
	 * Bottom-right closes; taps above y 160 scroll up and the rest scroll down.
	 */
	private static final void handleMissionTap(final int x, final int y)
	{
		if (x > 192 && y > 284)
			GameCanvas.lastKey = -7;
		else
			if (y < 160)
				GameCanvas.lastKey = -1;
			else
			{
				if (y < 160)
					return;

				GameCanvas.lastKey = -2;
			}

		updateDialogState();
	}

	/**
	 * Up, down and left boxes lie above, below and left of the area 60..116 by 60..148. The right
	 * box gives -4, and any other tap gives -7, which leaves cursor mode.
	 */
	private static final void handleMenuTap(final int x, final int y, final boolean touch)
	{
		if (x > 60 && y < 60 && x < 116)
			GameCanvas.lastKey = -1;
		else
			if (x > 60 && y > 148 && x < 116)
				GameCanvas.lastKey = -2;
			else
				if (y > 60 && x < 60 && y < 148)
					GameCanvas.lastKey = -3;
				else
				{
					if (y <= 60 || x <= 116 || y >= 148)
					{
						GameCanvas.lastKey = -7;
						moveCameraOrCursor(false);
						return;
					}

					GameCanvas.lastKey = -4;
				}

		// From handleTouch touch is false, so only the back key acts. Moves come from tick, which
		// passes true while the pointer is held.
		moveCameraOrCursor(touch);
	}

	private static final void handleHelpTap(final int x, final int y)
	{
		// Settings and help pass taps to MenuScreen and close on back. Otherwise taps on a column
		// at x 89..151 act as up, select or down, and everything else as back.
		switch (helpState)
		{
			case 0:
				MenuScreen.onSettingsPressed(x, y);

				if (GameCanvas.lastKey == -7)
				{
					helpState = -1;
				}

				return;

			case 1:
				MenuScreen.onHelpPressed(x, y);

				if (GameCanvas.lastKey == -7)
				{
					helpState = -1;
				}

				return;

			default:
			{
				if (x > 89 && y > 88 && x < 151 && y < 151)
					GameCanvas.lastKey = -1;
				else
					if (x > 89 && y > 168 && x < 151 && y < 231)
						GameCanvas.lastKey = -2;
					else
						if (x > 89 && y > 151 && x < 151 && y < 168)
							GameCanvas.lastKey = -5;
						else
							GameCanvas.lastKey = -7;

				updateMenu();
				return;
			}
		}
	}

	/**
	 * While choosing a tile, a tap on the framed tile opens the build menu if allowed, and a tap
	 * elsewhere moves the frame there. In the menus a first tap on an option selects it and a
	 * second confirms.
	 */
	private static final void handleBuildTap(final int x, final int y)
	{
		switch (subState)
		{
			case -1:
			{
				if (x > 219 && y > 123 && y < 203)
				{
					switch ((y - 123) / 16)
					{
						case 2:
							GameCanvas.lastKey = Canvas.KEY_NUM0;
							subState = -1;
							screenState = -1;
							return;
					}
				}

				final int tileRow = (cameraY + y) / 20;
				final int tileCol = (cameraX + x) / 20;

				if (tileRow == selectedRow && tileCol == selectedCol)
				{
					if (canBuildAt())
					{
						subState = 0;
						loadBuildText();
						return;
					}

					break;
				}

				selectedCol = tileCol;
				selectedRow = tileRow;
				return;
			}

			case 0:
			{
				if (x > 52 && y > 81 && x < 188 && y < 111)
				{
					// Icon slots are 27 pixels wide from x 51; a tap at x 100 gives slot (100 -
					// 51) / 27 = 1.
					final int hitIdx = (x - 51) / 27;

					if (menuChoice == hitIdx)
					{
						purchaseBuilding();
						return;
					}

					menuChoice = (byte) hitIdx;

					if (hitIdx != -1)
					{
						loadBuildText();
						return;
					}

					break;
				}

				if (x > 219 && y > 123 && y < 203)
				{
					switch ((y - 123) / 16)
					{
						case 2:
							GameCanvas.lastKey = Canvas.KEY_NUM0;
							subState = -1;
							screenState = -1;
							break;
					}

					return;
				}

				if (x > 45 && y > 119 && x < 195 && y < 183)
				{
					GameCanvas.lastKey = -1;
					MenuList.handleKey(GameCanvas.lastKey);
					return;
				}

				if (x > 45 && y > 183 && x < 195 && y < 248)
				{
					GameCanvas.lastKey = -2;
					MenuList.handleKey(GameCanvas.lastKey);
					return;
				}

				GameCanvas.lastKey = Canvas.KEY_NUM0;
				subState = -1;
				screenState = -1;
				return;
			}

			case 1:
			{
				if (x > 45 && y > 72 && x < 120 && y < 119)
				{
					if (subChoice != 0)
					{
						subChoice = 0;
						loadUpgradeText();
						return;
					}

					confirmUpgrade();
					return;
				}

				if (x > 120 && y > 72 && x < 195 && y < 119)
				{
					if (subChoice != 1)
					{
						subChoice = 1;
						loadUpgradeText();
						return;
					}

					confirmUpgrade();
					return;
				}

				if (x > 219 && y > 123 && y < 203)
				{
					switch ((y - 123) / 16)
					{
						case 2:
							GameCanvas.lastKey = Canvas.KEY_NUM0;
							subState = -1;
							screenState = -1;
							break;
					}

					return;
				}

				if (x > 45 && y > 119 && x < 195 && y < 183)
				{
					GameCanvas.lastKey = -1;
					MenuList.handleKey(GameCanvas.lastKey);
					return;
				}

				if (x > 45 && y > 183 && x < 195 && y < 248)
				{
					GameCanvas.lastKey = -2;
					MenuList.handleKey(GameCanvas.lastKey);
					return;
				}

				GameCanvas.lastKey = Canvas.KEY_NUM0;
				subState = -1;
				screenState = -1;
				break;
			}
		}
	}

	public static final void handleTouch(final int x, final int y)
	{
		switch (screenState)
		{
			case -1:
				handlePlayingTap(x, y);
				return;

			case 0:
				handleHelpTap(x, y);
				return;

			case 1:
				handleFailTap(x, y);
				return;

			case 2:
				handleCompleteTap(x, y);
				return;

			case 3:
				handleBuildTap(x, y);
				return;

			case 4:
				handleStatsTap(x, y);
				return;

			case 5:
				handleMissionTap(x, y);
				return;

			case 6:
				handleMenuTap(x, y, false);
				break;
		}
	}

	/**
	 * Order within a tick: double-tap expiry, state gating, player or respawn, units or freeze,
	 * projectiles, towers, debris, then the mode's end test.
	 */
	public static final void tick()
	{
		try
		{
			if (GameCanvas.frameCounter % 10 == 0)
			{
				pendingRow = -1;
				pendingCol = -1;
			}

			switch (screenState)
			{
				// These states pause the simulation.
				case 0:
				case 1:
				case 2:
				case 4:
				case 5:
				case 7:
					return;

				case 3:
					// State 3 returns after handling held keys, so the world stands still while
					// building. State 6 breaks out and keeps simulating.
					if (subState == -1 && GameCanvas.idleTimer == 10000)
					{
						handleDirectional(true);
					}

					return;

				case 6:
					if (GameCanvas.idleTimer == 10000)
					{
						if (GameCanvas.pointerX != 0 && GameCanvas.pointerY != 0)
						{
							handleMenuTap(GameCanvas.pointerX, GameCanvas.pointerY, true);
							break;
						}

						moveCameraOrCursor(true);
					}

					break;
			}

			if (respawnTimer == 0)
			{
				player.update();

				if (pendingDrop != null)
				{
					checkPickup();
				}
			}
			else
			{
				// When the countdown reaches zero with lives left, the player returns to the start
				// with full hit points and shield and loses a life; with 1 life left it drops to
				// 0. With no lives left checkPlayerDeath has already ended the level.
				--respawnTimer;

				if (respawnTimer == 0 && lives > 0)
				{
					placePlayerAtSpawn();
					player.shieldTimer = 100;
					player.hp = player.maxHp;
					player.state = -1;
					player.queuedDirection = -1;
					--lives;
				}
			}

			if (freezeTimer == 0)
			{
				updateUnits();
			}
			else
			{
				updateUnitTimers();
				--freezeTimer;
			}

			updateProjectiles();
			updateTowers();
			updateDebris();

			switch (gameMode)
			{
				case 0:
					if (killCount >= spawnTotal)
					{
						// Switching to state 2 makes the next tick return at once, so the end test
						// runs only once.
						screenState = 2;
						++level;

						if (level > unlockedLevel)
						{
							++unlockedLevel;
							return;
						}
					}

					break;

				case 1:
					if (PayDispatcher.tdAllowed && level >= 1)
					{
						PayDispatcher.setPayState(1);
					}

					// Only the last wave line can end the level, and it needs kills up to the sum
					// over all lines.
					if (mapIndex == mapCount - 1 && killCount >= spawnTarget)
					{
						screenState = 2;
						++level;

						// Level 5 only marks the end; there are levels 0 to 4 to choose.
						if (level > unlockedLevel && level < 5)
						{
							++unlockedLevel;
							return;
						}
					}

					break;

				case 2:
					++survivalTicks;
					return;

				default:
					return;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static final void renderLoseOverlay(final Graphics graphics)
	{
		switch (gameMode)
		{
			case 0:
			case 1:
			case 2:
				// A null core means the base was destroyed; otherwise the player ran out of lives.
				if (core == null)
				{
					renderButtonBar(graphics, "基地失守,任务失败!", "重玩本关", "查看排行", null);
					return;
				}

				renderButtonBar(graphics, "角色死亡,任务失败!", "重玩本关", "查看排行", null);
				break;
		}
	}

	/**
	 * Counts ten ticks per second: 754 ticks show 01 and 15. The digit image is split into ten
	 * equal cells; the blinking colon is the strip that remains past them.
	 */
	private static final void renderTimer(final Graphics graphics, final int ticks)
	{
		final int minutes = ticks / 10 / 60;
		final int seconds = ticks / 10 % 60;
		DrawUtil.drawDigitImagesRightAligned(graphics, (minutes < 10) ? ("0" + minutes) : ("" + minutes),
				148, 5,
				ImageManager.imageWidths[147] / 10,
				ImageManager.imageHeights[147], 0, ImageManager.images[147]);

		if (GameCanvas.frameCounter % 10 < 5)
		{
			// blinking colon
			DrawUtil.drawClippedImage(
					graphics,
					ImageManager.images[147],
					148,
					5,
					ImageManager.imageWidths[147]
							- ImageManager.imageWidths[147] / 10 * 10,
					ImageManager.imageHeights[147],
					-ImageManager.imageWidths[147] / 10 * 10, 0);
		}

		DrawUtil.drawDigitImages(graphics, (seconds < 10) ? ("0" + seconds) : ("" + seconds),
				153, 5,
				ImageManager.imageWidths[147] / 10,
				ImageManager.imageHeights[147], 0, ImageManager.images[147]);
	}

	/**
	 * Draws one image on all four screen edges using MIDP Sprite transforms: 0 none at the top, 3
	 * rotated 180 at the bottom, 6 rotated 270 on the left and 5 rotated 90 on the right.
	 */
	private static final void renderFrameBorder(final Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRegion(ImageManager.images[170], 0, 0,
				ImageManager.imageWidths[170], ImageManager.imageHeights[170],
				0, (176 - ImageManager.imageWidths[170]) >> 1, 0, 0);
		graphics.drawRegion(ImageManager.images[170], 0, 0,
				ImageManager.imageWidths[170], ImageManager.imageHeights[170],
				3, (176 - ImageManager.imageWidths[170]) >> 1,
				208 - ImageManager.imageHeights[170], 0);
		graphics.drawRegion(ImageManager.images[170], 0, 0,
				ImageManager.imageWidths[170], ImageManager.imageHeights[170],
				6, 0, (208 - ImageManager.imageWidths[170]) >> 1, 0);
		graphics.drawRegion(ImageManager.images[170], 0, 0,
				ImageManager.imageWidths[170], ImageManager.imageHeights[170],
				5, 176 - ImageManager.imageHeights[170],
				(208 - ImageManager.imageWidths[170]) >> 1, 0);
	}

	/**
	 * With touch true it moves the cursor by scrollStep while it stays half a view (88 or 104
	 * pixels) inside the map. On a 20-column map (400 pixels) it moves right while cursorX + 88 <
	 * 400.
	 */
	private static final void moveCameraOrCursor(final boolean touch)
	{
		if (touch)
		{
			switch (GameCanvas.lastKey)
			{
				case -4:
				case Canvas.KEY_NUM6:
					if (cursorX + 88 < mapCols * 20)
					{
						cursorX += scrollStep;
						break;
					}

					return;

				case -3:
				case Canvas.KEY_NUM4:
					if (cursorX - 88 > 0) cursorX -= scrollStep;
					return;

				case -2:
				case Canvas.KEY_NUM8:
					if (cursorY + 104 < mapRows * 20) cursorY += scrollStep;
					return;

				case -1:
				case Canvas.KEY_NUM2:
					if (cursorY - 104 > 0) cursorY -= scrollStep;
					return;
			}

			return;
		}

		switch (GameCanvas.lastKey)
		{
			case -7:
			case Canvas.KEY_POUND:
				screenState = -1;
				break;
		}
	}

	private static final void spawnDebrisWave()
	{
		// Splits the screen into cells of the sprite's size. With 16x16 cells that is 13 rows by
		// 11 columns, 143 cells, and between 71 and 76 draws.
		int rows = 208 / ImageManager.imageHeights[175];
		int cols = 176 / ImageManager.imageWidths[175];
		byte[][] taken = new byte[rows][cols];
		int minCells = rows * cols / 2;
		int maxCells;

		if ((maxCells = rows * cols / 2 + 5) > rows * cols - 5)
		{
			maxCells = rows * cols - 5;
		}

		int visibleCells = DrawUtil.randomInRange(minCells, maxCells);

		for (int n = visibleCells - 1; n >= 0; --n)
		{
			int row = DrawUtil.randomInRange(0, rows - 1);
			int col = DrawUtil.randomInRange(0, cols - 1);

			// Draws that hit a taken cell are dropped, so fewer sprites than visibleCells can
			// appear.
			if (taken[row][col] == 0)
			{
				taken[row][col] = 1;
				// Each sprite starts one screen width and height up-left of its cell.
				int dstX = col * ImageManager.imageWidths[175] - 176;
				int dstY = row * ImageManager.imageHeights[175] - 208;
				debris.addElement(new MovingSprite(dstX, dstY));
			}
		}
	}

	private static final void renderDebris(final Graphics graphics)
	{
		if (debris != null)
		{
			MovingSprite ball = null;

			for (int i = debris.size() - 1; i >= 0; --i)
			{
				ball = (MovingSprite) debris.elementAt(i);
				ball.draw(graphics);
			}
		}
	}

	private static final void updateDebris()
	{
		if (debris != null)
		{
			MovingSprite ball = null;

			for (int i = debris.size() - 1; i >= 0; --i)
			{
				ball = (MovingSprite) debris.elementAt(i);
				ball.move();

				// A finished sprite is dropped; the backward loop keeps later indices valid.
				if (ball.done == 1)
				{
					debris.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Hurts every unit whose box overlaps the area by 100 minus its defence, but never less than
	 * 50: defence 30 takes 70, defence 70 takes 50. killUnit removes any unit this kills.
	 */
	public static final void damageUnitsInArea(final int x, final int y, final int width, final int height)
	{
		Creature unit = null;

		for (int i = units.size() - 1; i >= 0; --i)
		{
			unit = (Creature) units.elementAt(i);

			if (computeOverlap(unit.posX, unit.posY, unit.hitWidth, unit.hitHeight, x, y, width, height, 0) != null)
			{
				int dmg;

				if ((dmg = 100 - unit.defence) < 50)
				{
					dmg = 50;
				}

				unit.hp -= dmg;
				killUnit(unit, i);
			}
		}
	}

	private static final void renderMissionText(final Graphics graphics)
	{
		int[] palette = { 1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 4539717 };
		// The box height follows the list's visible rows plus 20, centred vertically on the
		// 208-pixel screen.
		int totalHeight = MenuList.visibleRows * MenuList.rowHeight + 20;
		graphics.setClip(0, 0, 176, 208);
		DrawUtil.drawBorderedBox(graphics, ImageManager.images[153], 3, (208 - totalHeight) >> 1,
				170, totalHeight, 10, 4539717, palette);
		MenuList.items = missionText;
		MenuList.configure(15263976, 3487029, 5, 160, true, false);
		MenuList.paint(graphics, 88, 104, 1, 1);
		renderButtonBar(graphics, null, null, "关闭", null);
	}

	private static final void renderArrows(final Graphics graphics)
	{
		// Arrows show on 4 of every 8 frames. The image holds four frames side by side, and idx
		// picks both the frame and the screen edge.
		if (GameCanvas.frameCounter % 8 < 4)
		{
			for (byte idx = 3; idx >= 0; --idx)
			{
				if (arrowVisible[idx])
				{
					switch (idx)
					{
						case 0:
							drawX = 176 - (ImageManager.imageWidths[168] >> 2) >> 1;
							drawY = 0;
							break;

						case 1:
							drawX = 176 - (ImageManager.imageWidths[168] >> 2) >> 1;
							drawY = 208 - ImageManager.imageHeights[168];
							break;

						case 2:
							drawX = 0;
							drawY = 208 - ImageManager.imageHeights[168] >> 1;
							break;

						case 3:
							drawX = 176 - (ImageManager.imageWidths[168] >> 2);
							drawY = 208 - ImageManager.imageHeights[168] >> 1;
							break;
					}

					DrawUtil.drawClippedImage(graphics, ImageManager.images[168], drawX, drawY,
							ImageManager.imageWidths[168] >> 2,
							ImageManager.imageHeights[168], -idx
									* (ImageManager.imageWidths[168] >> 2), 0);
				}
			}
		}
	}

	// points an arrow towards an off-screen unit
	private static final void updateArrows(final Creature unit)
	{
		// Each call clears all four first. renderUnits calls this for every off-screen unit, so
		// the last unit checked decides the arrow.
		arrowVisible[0] = arrowVisible[1] = arrowVisible[2] = arrowVisible[3] = false;

		// The larger distance decides the axis, and a tie counts as vertical.
		if (Math.abs(unit.posY - player.posY) >= Math.abs(unit.posX - player.posX))
		{
			if (unit.posY < player.posY)
			{
				arrowVisible[0] = true;
			}
			else
				if (unit.posY > player.posY)
				{
					arrowVisible[1] = true;
				}
				else
				{
					arrowVisible[0] = false;
					arrowVisible[1] = false;
				}
		}
		else
			if (unit.posX < player.posX)
			{
				arrowVisible[2] = true;
			}
			else
				if (unit.posX > player.posX)
				{
					arrowVisible[3] = true;
				}
				else
				{
					arrowVisible[2] = false;
					arrowVisible[3] = false;
				}
	}

	/**
	 * Drawing also drives the tally: a price row appears every 5th frame, then each row's count
	 * rises by one per frame until it matches its kills. After the sixth row the total is added to
	 * score and waveComplete is set.
	 */
	private static final void renderStatsScreen(final Graphics graphics)
	{
		graphics.translate(0, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(ImageManager.getImage(166), 0, 0, 0);
		int rowFontW = ImageManager.imageWidths[149] / 10;

		for (int r = 0; r < revealedRows; ++r)
		{
			DrawUtil.drawDigitImagesCentered(graphics, "" + unitPrices[r], 73, 13 + r * 24,
					rowFontW, 20, 0, ImageManager.images[149]);
		}

		int rowTotal = 0;

		// Rows are drawn up to the one being counted, and their subtotals sum into rowTotal.
		if (revealedRows == 6)
		{
			for (int r = 0; r < currentStatRow + 1 && r < 6; ++r)
			{
				DrawUtil.drawDigitImagesCentered(graphics, "" + statCounts[r][1],
						130, 13 + r * 24, rowFontW,
						20, 0, ImageManager.images[149]);
				DrawUtil
						.drawDigitImagesCentered(graphics, "" + (statCounts[r][1] * unitPrices[r]),
								102, 24 + r * 24, rowFontW,
								20, 0, ImageManager.images[149]);
				rowTotal += statCounts[r][1] * unitPrices[r];
			}
		}

		int totalFontW = ImageManager.imageWidths[148] / 10;
		DrawUtil.drawDigitImagesCentered(graphics, "" + rowTotal, 116, 162, totalFontW,
				20, 0, ImageManager.images[148]);
		int scoreFontW = ImageManager.imageWidths[147] / 10;
		DrawUtil.drawDigitImagesCentered(graphics, "" + score, 88, 187, scoreFontW,
				20, 0, ImageManager.images[147]);

		if (revealedRows < 6)
		{
			if (GameCanvas.frameCounter % 5 == 0)
			{
				++revealedRows;
			}
		}
		else
			if (currentStatRow < 6)
			{
				if (statCounts[currentStatRow][1] == statCounts[currentStatRow][0])
				{
					++currentStatRow;

					if (currentStatRow == 6)
					{
						// rowTotal holds all six rows here, since row 5 was drawn with its count
						// already complete.
						score += rowTotal;
						waveComplete = true;
					}
				}
				else
				{
					++statCounts[currentStatRow][1];
				}
			}

		graphics.translate(0, 0);

		if (waveComplete && GameCanvas.frameCounter % 10 < 5)
		{
			// Lifts the prompt 89 pixels above its usual place at the bottom.
			graphics.translate(0, -89);
			renderButtonBar(graphics, null, null, null, "按0键确定");
			graphics.translate(0, 89);
		}
	}

	private static final void renderBuildMenu(final Graphics graphics)
	{
		switch (subState)
		{
			case -1:
				graphics.translate(-cameraX, -cameraY);
				// Each frame shows the other half of the image, which makes the frame flash.
				DrawUtil.drawClippedImage(graphics, ImageManager.images[161], hintX, hintY,
						ImageManager.imageWidths[161], ImageManager.imageHeights[161] >> 1, 0,
						-GameCanvas.frameCounter % 2 * (ImageManager.imageHeights[161] >> 1));
				graphics.translate(cameraX, cameraY);
				return;

			case 0:
			{
				int[] palette = { 1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 2368548, 3487029 };
				graphics.setClip(0, 0, 176, 208);
				DrawUtil.drawBorderedBox(graphics, ImageManager.images[152], 11, 16, 153,
						47, 10, 4539717, palette);
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(10658209);

				for (int x = 0; x < 5; ++x)
				{
					graphics.drawRect(20 + x * 27, 25, 27, 29);
				}

				// Image 4 + id shows tile id + 1, so these icons are tiles 65, 73, 78, 86 and 96,
				// the values placeTower writes for choices 0..4.
				final short[] tileIds = { 64, 72, 77, 85, 95 };

				for (int x = 0; x < tileIds.length; ++x)
				{
					DrawUtil.drawClippedImage(graphics, ImageManager.images[4 + tileIds[x]], 24
							+ x * 27, 30, 20, 20, 0, 0);
				}

				int[] palette2 = { 1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 4539717 };
				graphics.setClip(0, 0, 176, 208);
				DrawUtil.drawBorderedBox(graphics, ImageManager.images[153], 13, 63, 150,
						129, 10, 4539717, palette2);
				// The highlight sits 2 pixels left of the selected 27-pixel slot.
				DrawUtil.drawClippedImage(graphics, ImageManager.images[162], 18 + menuChoice * 27,
						23, ImageManager.imageWidths[162], ImageManager.imageHeights[162] >> 1, 0,
						-GameCanvas.frameCounter % 2 * (ImageManager.imageHeights[162] >> 1));
				graphics.setClip(0, 0, 176, 208);
				// As many text rows as fit in 115 pixels.
				MenuList.configure(13618637, -2, 115 / MenuList.rowHeight, 151, true, false);
				MenuList.paint(graphics, 21, 70 + (115 - MenuList.getContentHeight() >> 1), 0, 0);
				return;
			}

			case 1:
			{
				int[] palette = { 1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 2368548, 3487029 };
				graphics.setClip(0, 0, 176, 208);
				drawX = 13;
				drawY = 16;
				DrawUtil.drawBorderedBox(graphics, ImageManager.images[152], drawX, drawY, 75, 47, 10,
						4539717, palette);
				String upgradeLabel = "升级";
				drawX = 13 + (75 - DrawUtil.textWidth(upgradeLabel) >> 1);
				graphics.setClip(0, 0, 176, 208);
				drawY = 16 + (47 - DrawUtil.fontHeight() >> 1);
				DrawUtil.drawAnchoredText(graphics, upgradeLabel, drawX, drawY, 7759205, 15263976, 0);
				drawX = 88;
				drawY = 16;
				graphics.setClip(0, 0, 176, 208);
				DrawUtil.drawBorderedBox(graphics, ImageManager.images[152], drawX, drawY, 75, 47, 10,
						4539717, palette);
				String demolishLabel = "拆除";
				drawX = 88 + (75 - DrawUtil.textWidth(demolishLabel) >> 1);
				graphics.setClip(0, 0, 176, 208);
				drawY = 16 + (47 - DrawUtil.fontHeight() >> 1);
				DrawUtil.drawAnchoredText(graphics, demolishLabel, drawX, drawY, 7759205, 15263976, 0);
				int[] palette2 = { 1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 4539717 };
				graphics.setClip(0, 0, 176, 208);
				DrawUtil.drawBorderedBox(graphics, ImageManager.images[153], 13, 63, 150,
						129, 10, 4539717, palette2);
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(65535);
				// Outlines the left button for upgrade and the right one, 75 pixels on, for
				// demolish.
				drawX = 20 + 75 * subChoice;
				drawY = 23;
				graphics.drawRect(drawX, drawY, 61, 33);
				graphics.setClip(0, 0, 176, 208);
				MenuList.configure(13618637, -2, 115 / MenuList.rowHeight, 151, true, false);
				MenuList.paint(graphics, 21, 70 + (115 - MenuList.getContentHeight() >> 1), 0, 0);
				break;
			}
		}
	}

	/**
	 * Any null text skips its box. Side buttons are as wide as their text plus 24, and the bottom
	 * text blinks.
	 */
	public static final void renderButtonBar(final Graphics graphics, final String message, final String leftText, final String rightText,
			final String bottomText)
	{
		int totalHeight = DrawUtil.fontHeight() + 18;
		int[] palette = { 1315860, 7895160, 4539717, 4539717, 3487029, 5592406, 4539717 };

		if (message != null)
		{
			int textW = DrawUtil.textWidth(message);
			graphics.setClip(0, 0, 176, 208);
			DrawUtil.drawBorderedBox(graphics, ImageManager.images[153], (176 - textW - 30) >> 1, 86, textW + 30, 35, 10,
					4539717, palette);
			graphics.setClip(0, 0, 176, 208);
			DrawUtil.drawAnchoredText(graphics, message, 176 - DrawUtil.textWidth(message) >> 1, 208
					- DrawUtil.fontHeight() >> 1, 7759205, 15263976, 0);
		}

		if (leftText != null)
		{
			int boxW = DrawUtil.textWidth(leftText) + 24;
			graphics.setClip(0, 0, 176, 208);
			DrawUtil.drawBorderedBox(graphics, ImageManager.images[153], 0, 208 - totalHeight, boxW, totalHeight, 10,
					4539717, palette);
			graphics.setClip(0, 0, 176, 208);
			DrawUtil.drawAnchoredText(graphics, leftText, 12, 208 - totalHeight + 9,
					7759205, 15263976, 0);
		}

		if (rightText != null)
		{
			int boxW = DrawUtil.textWidth(rightText) + 24;
			graphics.setClip(0, 0, 176, 208);
			DrawUtil.drawBorderedBox(graphics, ImageManager.images[153], 176 - boxW, 208 - totalHeight, boxW,
					totalHeight, 10, 4539717, palette);
			graphics.setClip(0, 0, 176, 208);
			DrawUtil.drawAnchoredText(graphics, rightText, 176 - boxW + 12, 208
					- totalHeight + 9, 7759205, 15263976, 0);
		}

		if (bottomText != null)
		{
			int boxW = DrawUtil.textWidth(bottomText) + 24;
			graphics.setClip(0, 0, 176, 208);
			DrawUtil.drawBorderedBox(graphics, ImageManager.images[153], (176 - boxW) >> 1,
					208 - totalHeight, boxW, totalHeight, 10, 4539717, palette);

			if (GameCanvas.frameCounter % 10 < 5)
			{
				graphics.setClip(0, 0, 176, 208);
				DrawUtil.drawAnchoredText(graphics, bottomText, (176 - boxW >> 1) + 12,
						208 - totalHeight + 9, 7759205,
						15263976, 0);
			}
		}
	}

	/**
	 * Callers set hint 0 or 1 on refused tiles, 5 on promotion, 6 when the core is hit, 7..10 for
	 * the four pickups, 11 at the top upgrade and 12 when money is short.
	 */
	private static final void renderClueHint(final Graphics graphics)
	{
		if (clueIndex == -1) return;
		String clueName = "";

		switch (clueIndex)
		{
			case 0:
				clueName = "clue4";
				break;

			case 1:
				clueName = "clue5";
				break;

			case 2:
				clueName = "clue3";
				break;

			case 3:
				clueName = "clue13";
				break;

			case 4:
				clueName = "clue8";
				break;

			case 5:
				clueName = "clue2";
				break;

			case 6:
				clueName = "clue1";
				break;

			case 7:
				clueName = "clue9";
				break;

			case 8:
				clueName = "clue10";
				break;

			case 9:
				clueName = "clue11";
				break;

			case 10:
				clueName = "clue12";
				break;

			case 11:
				clueName = "clue6";
				break;

			case 12:
				clueName = "clue7";
				break;
		}

		// Image slot 163 is unloaded when it holds another name, and getImageNamed then loads the
		// requested one.
		if (ImageManager.imageNames[163] != clueName)
		{
			ImageManager.unloadImage(163);
		}

		if (GameCanvas.frameCounter % 5 < 3)
		{
			graphics.setClip(0, 0, 176, 208);
			graphics.drawImage(ImageManager.getImageNamed(163, clueName), 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		}

		// The timer counts only while this draws, so a timer of 20 lasts 20 rendered frames.
		if (clueTimer > 0)
		{
			--clueTimer;

			if (clueTimer == 0)
			{
				clueIndex = -1;
			}
		}
	}

	/**
	 * Description of building menuChoice, wrapped to 130 pixels for the menu text area.
	 */
	private static final void loadBuildText()
	{
		MenuList.reset();
		String raw = DrawUtil.readResourceTextWithEncoding("/text/build" + menuChoice
				+ ".txt", "UTF-8");
		MenuList.items = DrawUtil.wrapText(raw, 130, DrawUtil.font);
	}

	private static final void loadUpgradeText()
	{
		MenuList.reset();
		String raw = null;

		if (subChoice == 0)
		{
			// The name includes subChoice, which is 0 on this branch.
			raw = DrawUtil.readResourceTextWithEncoding("/text/type" + typeIndex + "upgrade" + subChoice + ".txt",
					"UTF-8");
		}
		else
		{
			raw = DrawUtil.readResourceTextWithEncoding("/text/typebackout.txt", "UTF-8");
		}

		MenuList.items = DrawUtil.wrapText(raw, 130, DrawUtil.font);
	}

	/**
	 * Only kinds 12..17 give points and money, and the larger kinds give more.
	 */
	private static final void addUpgradeBonus(final int type)
	{
		switch (type)
		{
			case 12:
				upgradePoints += 2;
				money += 13;
				break;

			case 13:
				upgradePoints += 3;
				money += 15;
				break;

			case 14:
				upgradePoints += 6;
				money += 18;
				break;

			case 15:
				upgradePoints += 8;
				money += 22;
				break;

			case 16:
				upgradePoints += 12;
				money += 25;
				break;

			case 17:
				upgradePoints += 20;
				money += 30;
				break;
		}

		// upgradeLevel indexes the four upgradeThresholds, so it must stay 0..3. The player.kind %
		// 4 < 3 test stops promotion at the last of a character's four types. Example: at level 0
		// a type 14 kill gives 6 points, so nine such kills pass the threshold of 50.
		if (upgradePoints >= upgradeThresholds[upgradeLevel] && player.kind % 4 < 3)
		{
			upgradeLevel++;
			upgradePoints = 0;
			player.setKind(player.kind + 1);
			clueIndex = 5;
			clueTimer = 20;
		}

		// In mode 2 kinds below 12 score (kind % 4 + 1) * 130, so kind 6 scores 390. Other kinds
		// score unitPrices[kind % 6], so kind 14 scores 170.
		if (gameMode == 2)
		{
			if (type < 12)
			{
				score += ((type % 4) + 1) * 130;
				return;
			}

			score += unitPrices[type % 6];
		}
	}

	/**
	 * Returns {row, column} of the first cell in row-major order equal to any of the bytes, or
	 * null when none matches.
	 */
	public static final int[] findByteInArrays(final byte[][] arrays, final byte[] bytes)
	{
		final int[] index = new int[2];

		for (int r = 0; r < arrays.length; ++r)
		{
			for (int c = 0; c < arrays[r].length; ++c)
			{
				for (int n = 0; n < bytes.length; ++n)
				{
					if (arrays[r][c] == bytes[n])
					{
						index[0] = r;
						index[1] = c;
						return index;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Player kinds 8..11 reach 2, 3, 4 or 6 cells per arm; any other kind uses 2. The centre and
	 * four arms (up, right, down, left) are probed with a delay growing by one per step, so the
	 * effect spreads outward.
	 */
	public static final void checkChainAt(final int row, final int col, final int delay)
	{
		final int[] armLengths = { 2, 3, 4, 6 };
		int arm = 0;

		if (player.kind >= 8 && player.kind <= 11)
		{
			arm = player.kind - 8;
		}

		byte[] hits1 = new byte[armLengths[arm]];
		byte[] hits2 = new byte[armLengths[arm]];
		byte[] hits3 = new byte[armLengths[arm]];
		byte[] hits4 = new byte[armLengths[arm]];
		probeCell(row, col, delay);

		for (int n = 0; n < armLengths[arm]; ++n)
		{
			hits1[n] = probeCell(row - (n + 1), col, delay + (n + 1));

			// An arm stops at the map edge (-1) or a blocking tile (-3), and that blocking cell
			// still gets its effect.
			if (hits1[n] != 0)
			{
				break;
			}
		}

		for (int n = 0; n < armLengths[arm]; ++n)
		{
			hits2[n] = probeCell(row, col + (n + 1), delay + (n + 1));

			if (hits2[n] != 0)
			{
				break;
			}
		}

		for (int n = 0; n < armLengths[arm]; ++n)
		{
			hits3[n] = probeCell(row + (n + 1), col, delay + (n + 1));

			if (hits3[n] != 0)
			{
				break;
			}
		}

		for (int n = 0; n < armLengths[arm]; ++n)
		{
			hits4[n] = probeCell(row, col - (n + 1), delay + (n + 1));

			if (hits4[n] != 0) return;
		}
	}

	public static final void attackAt(final int row, final int col)
	{
		// Damage comes from the player's kind as in checkChainAt, with a floor of 10: kind 11
		// (120) against defence 50 deals 70.
		final int[] dmgTab = { 30, 50, 80, 120 };

		int idx = 0;
		if (player.kind >= 8 && player.kind <= 11) idx = player.kind - 8;
		Creature unit = null;

		for (int i = units.size() - 1; i >= 0; --i)
		{
			unit = (Creature) units.elementAt(i);

			if (isAtCellForUnit(unit, row, col))
			{
				int dmg;

				if ((dmg = dmgTab[idx] - unit.defence) <= 10)
				{
					dmg = 10;
				}

				unit.hp -= dmg;
				killUnit(unit, i);
			}
		}

		if (isAtCellForUnit(player, row, col) && player.shieldTimer == 0)
		{
			int dmg;

			// The player takes 30 less than a unit would, and nothing while shielded.
			if ((dmg = dmgTab[idx] - player.defence - 30) <= 10)
			{
				dmg = 10;
			}

			player.hp -= dmg;
			checkPlayerDeath();
		}

		// These tiles are cleared by the attack.
		switch (objectLayer[row][col])
		{
			case 38:
			case 39:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 96:
			case 97:
			case 98:
			case 99:
				objectLayer[row][col] = 0;
				break;
		}
	}

	/**
	 * Adds a delayed effect on the cell. Returns 0 for an open cell or the start tile, -3 for a
	 * tile of 54 or more, and -1 outside the map.
	 */
	public static final byte probeCell(final int row, final int col, final int delay)
	{
		if (row >= 0 && row < mapRows && col >= 0 && col < mapCols)
		{
			SpriteEffect effect = null;
			(effect = new SpriteEffect(2)).setPosition(col * 20, row * 20);
			effect.setBox(20, 20);
			effect.delay = delay;
			addEffect(effect);

			if (objectLayer[row][col] == 100)
			{
				return 0;
			}

			if (objectLayer[row][col] >= 54)
			{
				return -3;
			}

			return 0;
		}

		return -1;
	}

	// true while at least one spawn point can still reach the target with the cell blocked
	public static final boolean hasOpenPath(final int row, final int col, final int targetRow, final int targetCol)
	{
		final byte backup = objectLayer[row][col];
		// 54 is a blocking value to getTileAt. Both exits restore the cell, and with no spawn
		// points the result is false.
		objectLayer[row][col] = 54;

		for (int i = 0; i < spawnPoints.length; ++i)
		{
			// Spawn points store pixel x then y, so the row comes from index 1 and the column from
			// index 0.
			if (new Pathfinder(objectLayer, spawnPoints[i][1] / 20, spawnPoints[i][0] / 20, targetRow,
					targetCol).buildPath() != null)
			{
				objectLayer[row][col] = backup;
				return true;
			}
		}

		objectLayer[row][col] = backup;
		return false;
	}

	/**
	 * Tests the four corners of the hit box, using width - 1 and height - 1 for the far edges.
	 * With posX 35 and width 10 it covers columns 1 and 2.
	 */
	public static final boolean isAtCellForUnit(final Creature u, final int row, final int col)
	{
		int tgtCol = u.posX / 20;
		int tgtRow;

		if ((tgtRow = u.posY / 20) == row && tgtCol == col) return true;

		tgtCol = (u.posX + u.hitWidth - 1) / 20;

		if ((tgtRow = u.posY / 20) == row && tgtCol == col) return true;

		tgtCol = u.posX / 20;

		if ((tgtRow = (u.posY + u.hitHeight - 1) / 20) == row && tgtCol == col) return true;

		tgtCol = (u.posX + u.hitWidth - 1) / 20;

		if ((tgtRow = (u.posY + u.hitHeight - 1) / 20) == row && tgtCol == col) return true;

		return false;
	}

	private static final void initMenu()
	{
		if (menu != null)
		{
			return;
		}

		menu = new ScrollWheel(false);
		menu.setData(new byte[] { 3, 4, 6, 7 }, 0, 3);
		menu.setSize(ImageManager.imageWidths[3] >> 1, ImageManager.imageHeights[3] / 9);
		menu.setMargin(0);
	}

	/**
	 * helpState 2 and 3 act when drawn: 2 fades to the main menu and 3 quits.
	 */
	private static final void renderPauseMenu(final Graphics graphics)
	{
		switch (helpState)
		{
			case 0:
				MenuScreen.paintSettings(graphics);
				return;

			case 1:
				MenuScreen.paintHelp(graphics);
				return;

			case 2:
				TransitionEffects.startRandomFadeIn();
				ImageManager.setNextState((byte) 0);
				ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
				return;

			case 3:
				MainMIDlet.quit();
				return;

			default:
			{
				short iw = ImageManager.imageWidths[170];
				short ih = ImageManager.imageHeights[170];
				graphics.setClip(0, 0, 176, 208);
				// The two frame images sit above and below the panel and move apart with
				// MenuScreen.bounceOffset.
				graphics.drawRegion(ImageManager.images[170], 0, 0, iw, ih, 0,
						(176 - iw) >> 1, 
						((208 - ImageManager.imageHeights[151]) >> 1) - ih - 10 - MenuScreen.bounceOffset, 
						0);
				graphics.setClip(0, 0, 176, 208);
				graphics.drawRegion(ImageManager.images[170], 0, 0, iw, ih, 3,
						(176 - iw) >> 1, 
						((208 + ImageManager.imageHeights[151]) >> 1) + 10 + MenuScreen.bounceOffset, 
						0);
				graphics.drawImage(ImageManager.images[151], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
				drawY = 208 - menu.getTotalLength() >> 1;
				menu.draw(graphics, 176 - menu.width >> 1, drawY, ImageManager.images[3]);
				MenuScreen.updateBounce();
				return;
			}
		}
	}

	private static final void updateMenu()
	{
		if (helpState == -1)
		{
			// The wheel scrolls on every key before the switch reads the selection.
			menu.scroll(GameCanvas.lastKey);

			switch (GameCanvas.lastKey)
			{
				case -7:
					screenState = -1;
					break;

				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					switch (menu.selectedIndex)
					{
						case 0:
							helpState = 0;
							return;

						case 1:
						{
							MenuList.reset();
							String raw = DrawUtil.readResourceTextWithEncoding("/text/help.txt", "UTF-8");
							MenuList.items = DrawUtil.wrapText(raw, 156, DrawUtil.font);
							helpState = 1;
							return;
						}

						// Item 2 returns to the main menu and item 3 quits; both save first except
						// in mode 2.
						case 2:
							if (gameMode != 2)
							{
								saveGame();
							}

							TransitionEffects.startRandomFadeIn();
							ImageManager.setNextState((byte) 0);
							ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
							ImageManager.addDataBuffer(MenuScreen.screenState, (byte) -1);
							return;

						case 3:
							if (gameMode != 2)
							{
								saveGame();
							}

							MainMIDlet.quit();
							break;
					}

					return;
			}

			return;
		}

		switch (helpState)
		{
			case 0:
				MenuScreen.onSettingsKey();
				break;

			case 1:
				MenuScreen.onHelpKey();
				break;
		}

		if (GameCanvas.lastKey == -7)
		{
			helpState = -1;
		}
	}

	private static final void checkPickup()
	{
		// A pad of -1 needs the boxes to overlap one pixel more than a pad of 0 would.
		if (computeOverlap(player.posX, player.posY, player.hitWidth, player.hitHeight, pendingDrop.x, pendingDrop.y, 20, 20, -1) != null)
		{
			// Variant 0 adds a life, 1 gives 100 ticks of shield, 2 starts a debris wave and 3
			// freezes units for 100 ticks.
			switch (pendingDrop.variant)
			{
				case 0:
					lives++;
					clueIndex = 7;
					clueTimer = 20;
					break;

				case 1:
					player.shieldTimer = 100;
					clueIndex = 8;
					clueTimer = 20;
					break;

				case 2:
					clueIndex = 9;
					clueTimer = 20;
					spawnDebrisWave();
					break;

				case 3:
					freezeTimer = 100;
					clueIndex = 10;
					clueTimer = 20;
					break;
			}

			pendingDrop = null;
		}
	}

	/**
	 * In mode 1 units collide only with the player, and a hit sets bumpDirection 1, which
	 * updateUnits turns into 50 damage. Elsewhere the first unit hit returns its direction, then
	 * the player is tested.
	 */
	public static final byte checkCollision(final Creature unit)
	{
		if (gameMode == 1)
		{
			if (pushApart(unit, player) != -1)
			{
				unit.bumpDirection = 1;
			}

			return -1;
		}

		for (int i = units.size() - 1; i >= 0; --i)
		{
			byte dir;

			if ((dir = pushApart(unit, (Creature) units.elementAt(i))) != -1)
			{
				return dir;
			}
		}

		return pushApart(unit, player);
	}

	// moves the unit back out of the other one along its direction of travel
	private static final byte pushApart(final Creature unit, final Creature other)
	{
		if (respawnTimer != 0)
		{
			return -1;
		}

		if (unit.serial != other.serial)
		{
			switch (unit.direction)
			{
				case 0:
				{
					int[] overlap;

					if ((overlap = computeOverlap(other.posX, other.posY, other.hitWidth, other.hitHeight, unit.posX, unit.posY - unit.speed,
							unit.hitWidth, unit.hitHeight, 0)) != null)
					{
						// Takes the step, then backs off by the overlap depth so the boxes just
						// touch. Speed 3 with overlap 2 moves posY by -1 in all.
						unit.posY -= unit.speed;
						unit.posY += overlap[1];

						if (!explodeBomber(unit, other))
						{
							return unit.direction;
						}
					}

					break;
				}

				case 3:
				{
					int[] overlap;

					if ((overlap = computeOverlap(other.posX, other.posY, other.hitWidth, other.hitHeight, unit.posX, unit.posY + unit.speed,
							unit.hitWidth, unit.hitHeight, 0)) != null)
					{
						unit.posY += unit.speed;
						unit.posY -= overlap[1];

						if (!explodeBomber(unit, other))
						{
							return unit.direction;
						}
					}

					break;
				}

				case 5:
				{
					int[] overlap;

					if ((overlap = computeOverlap(other.posX, other.posY, other.hitWidth, other.hitHeight, unit.posX + unit.speed, unit.posY,
							unit.hitWidth, unit.hitHeight, 0)) != null)
					{
						unit.posX += unit.speed;
						unit.posX -= overlap[0];

						if (!explodeBomber(unit, other))
						{
							return unit.direction;
						}
					}

					break;
				}

				case 6:
				{
					int[] overlap;

					if ((overlap = computeOverlap(other.posX, other.posY, other.hitWidth, other.hitHeight, unit.posX - unit.speed, unit.posY,
							unit.hitWidth, unit.hitHeight, 0)) != null)
					{
						unit.posX -= unit.speed;
						unit.posX += overlap[0];

						if (!explodeBomber(unit, other))
						{
							return unit.direction;
						}
					}

					break;
				}
			}
		}

		return -1;
	}

	// type 17 units blow up on contact with the opposite side
	private static final boolean explodeBomber(final Creature unit, final Creature other)
	{
		if (unit.isAlly ^ other.isAlly)
		{
			if (unit.kind == 17)
			{
				if (unit.isAlly)
				{
					addUnitEffect(unit, 0);
					unit.hp = 0;
					int dmg;

					if ((dmg = unit.attackPower - other.defence) <= 0)
					{
						dmg = 1;
					}

					other.hp -= dmg;
					checkPlayerDeath();
					return true;
				}

				if (other.hp > 0)
				{
					addUnitEffect(unit, 0);
					units.removeElement(unit);
					int dmg;

					if ((dmg = unit.attackPower - other.defence) <= 0)
					{
						dmg = 1;
					}

					if (other.shieldTimer == 0)
					{
						other.hp -= dmg;
					}

					killCount++;
					checkPlayerDeath();
					return true;
				}
			}
			else if (other.kind == 17)
			{
				if (other.isAlly)
				{
					addUnitEffect(other, 0);
					other.hp = 0;
					int dmg;

					if ((dmg = other.attackPower - unit.defence) <= 0)
					{
						dmg = 1;
					}

					unit.hp -= dmg;
					checkPlayerDeath();
					return true;
				}

				if (unit.hp > 0)
				{
					addUnitEffect(other, 0);
					units.removeElement(other);
					int dmg;

					if ((dmg = other.attackPower - unit.defence) <= 0)
					{
						dmg = 1;
					}

					if (unit.shieldTimer == 0)
					{
						unit.hp -= dmg;
					}

					killCount++;
					checkPlayerDeath();
					return true;
				}
			}
		}

		return false;
	}

	public static final boolean isOutsideMap(final int x, final int y)
	{
		// The far edges count as inside: x equal to 20 * mapCols is still on the map.
		if (x >= 0 && y >= 0 && x <= 20 * mapCols && y <= 20 * mapRows)
		{
			return false;
		}

		return true;
	}

	private static final void renderUnits(final Graphics graphics)
	{
		for (int i = units.size() - 1; i >= 0; --i)
		{
			Creature unit = (Creature) units.elementAt(i);

			// A unit is drawn when its box touches the view's tile range; units outside set the
			// arrow.
			if ((unit.posY + unit.hitHeight) / 20 >= viewMinRow && (unit.posX + unit.hitWidth) / 20 >= viewMinCol
					&& unit.posY / 20 <= viewMaxRow && unit.posX / 20 <= viewMaxCol)
			{
				unit.draw(graphics, cameraX, cameraY);
				arrowVisible[0] = arrowVisible[1] = arrowVisible[2] = arrowVisible[3] = false;
			}
			else
			{
				updateArrows(unit);
			}
		}
	}

	/**
	 * Runs while units are frozen: slowdown and poison still tick, but units don't move and none
	 * spawn.
	 */
	private static final void updateUnitTimers()
	{
		for (int i = units.size() - 1; i >= 0; --i)
		{
			Creature unit = (Creature) units.elementAt(i);

			if (unit.auraTimer > 0)
			{
				unit.speed = Creature.speedTable[unit.kind] - 2;
				unit.auraTimer--;

				if (unit.shieldTimer == 0)
				{
					unit.hp -= unit.poisonDamage;
					killUnit(unit, i);
				}
			}
			else
			{
				unit.speed = Creature.speedTable[unit.kind];
			}
		}
	}

	/**
	 * Updates each unit, then applies slowdown and poison, removes units whose centre left the
	 * map, and settles units that reached the core (bumpDirection 0, 10 core damage) or the player
	 * (1, 50 damage). Both count as kills. The mode's spawner runs last.
	 */
	private static final void updateUnits()
	{
		for (int i = units.size() - 1; i >= 0; --i)
		{
			Creature unit = (Creature) units.elementAt(i);
			unit.update();

			if (unit.auraTimer > 0)
			{
				unit.speed = Creature.speedTable[unit.kind] - 2;
				unit.auraTimer--;

				if (unit.shieldTimer == 0)
				{
					unit.hp -= unit.poisonDamage;
					killUnit(unit, i);
					// A unit that dies here has left the list; what follows is for live units.
					if (unit.hp <= 0) continue;
				}
			}
			else
			{
				unit.speed = Creature.speedTable[unit.kind];
			}

			if (isOutsideMap(unit.posX + unit.hitWidth / 2, unit.posY + unit.hitHeight / 2))
			{
				unit.hp = 0;
				killUnit(unit, i);
				continue;
			}

			switch (unit.bumpDirection)
			{
				case 0:
					damageCore(core.y / 20, core.x / 20, 10);
					addUnitEffect(unit, 0);
					units.removeElementAt(i);
					killCount++;
					break;

				case 1:
					player.hp -= 50;
					addUnitEffect(unit, 0);
					units.removeElementAt(i);
					checkPlayerDeath();
					killCount++;
					break;
			}
		}

		switch (gameMode)
		{
			case 0:
				spawnDramaUnits();
				return;

			case 1:
				spawnTdUnits();
				return;

			case 2:
				spawnExistUnits();
				break;
		}
	}

	/**
	 * Counts the spawn tiles first so the array has the right size, then fills it and places one
	 * unit per tile while spawnTotal allows.
	 */
	private static final void loadSpawnPointsAndUnits()
	{
		int count = 0;

		for (int r = 0; r < mapRows; ++r)
		{
			for (int c = 0; c < mapCols; ++c)
			{
				if (objectLayer[r][c] >= 47 && objectLayer[r][c] <= 50)
				{
					count++;
				}
			}
		}

		spawnPoints = null;
		spawnPoints = new int[count][];
		int n = 0;

		for (short r = 0; r < mapRows; ++r)
		{
			for (short c = 0; c < mapCols; ++c)
			{
				if (objectLayer[r][c] >= 47 && objectLayer[r][c] <= 50)
				{
					spawnPoints[n] = new int[] { c * 20, r * 20, objectLayer[r][c] };
					n++;
					Creature unit;
					(unit = new Creature(DrawUtil.randomInRange(unitMinType, unitMaxType), false)).setPosition(c * 20, r * 20);

					// Tile 47 sends the unit left, 48 right, 49 down and 50 up, in pushApart's
					// direction codes.
					switch (objectLayer[r][c])
					{
						case 47:
							unit.queuedDirection = 6;
							break;

						case 48:
							unit.queuedDirection = 5;
							break;

						case 49:
							unit.queuedDirection = 3;
							break;

						case 50:
							unit.queuedDirection = 0;
							break;
					}

					units.addElement(unit);
					spawnedCount++;

					if (spawnedCount >= spawnTotal)
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * Spawns one unit every spawnDelay ticks while below both the total and the alive cap. When
	 * capped the timer stays at 0, so it retries every tick.
	 */
	private static final void spawnDramaUnits()
	{
		if (spawnTimer <= 0)
		{
			if (spawnedCount < spawnTotal && units.size() < maxAliveUnits)
			{
				int pick = DrawUtil.randomInRange(0, spawnPoints.length - 1);
				Creature unit;
				(unit = new Creature(DrawUtil.randomInRange(unitMinType, unitMaxType), false)).setPosition(spawnPoints[pick][0],
						spawnPoints[pick][1]);

				switch (spawnPoints[pick][2])
				{
					case 47:
						unit.queuedDirection = 6;
						break;

					case 48:
						unit.queuedDirection = 5;
						break;

					case 49:
						unit.queuedDirection = 3;
						break;

					case 50:
						unit.queuedDirection = 0;
						break;
				}

				units.addElement(unit);
				spawnedCount++;
				spawnTimer = spawnDelay;
				return;
			}
		}
		else
		{
			spawnTimer--;
		}
	}

	/**
	 * Same two-pass scan as loadSpawnPointsAndUnits, without placing units.
	 */
	private static final void loadSpawnPoints()
	{
		int count = 0;

		for (int r = 0; r < mapRows; ++r)
		{
			for (int c = 0; c < mapCols; ++c)
			{
				if (objectLayer[r][c] >= 47 && objectLayer[r][c] <= 50)
				{
					count++;
				}
			}
		}

		spawnPoints = null;
		spawnPoints = new int[count][];
		int n = 0;

		for (short r = 0; r < mapRows; ++r)
		{
			for (short c = 0; c < mapCols; ++c)
			{
				if (objectLayer[r][c] >= 47 && objectLayer[r][c] <= 50)
				{
					spawnPoints[n] = new int[] { c * 20, r * 20, objectLayer[r][c] };
					n++;

					if (n >= spawnPoints.length)
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * Waits out waveDelay, then spawns one unit with aiMode 1 every spawnDelay ticks with no alive
	 * cap. When the line's total is out it loads the next line, whose waveDelay starts the wait
	 * again.
	 */
	private static final void spawnTdUnits()
	{
		if (waveDelay == 0)
		{
			if (spawnTimer > 0)
			{
				spawnTimer--;
				return;
			}

			if (spawnedCount < spawnTotal)
			{
				int pick = DrawUtil.randomInRange(0, spawnPoints.length - 1);
				Creature unit;
				(unit = new Creature(DrawUtil.randomInRange(unitMinType, unitMaxType), false)).setPosition(spawnPoints[pick][0],
						spawnPoints[pick][1]);
				unit.aiMode = 1;

				switch (spawnPoints[pick][2])
				{
					case 47:
						unit.queuedDirection = 6;
						break;

					case 48:
						unit.queuedDirection = 5;
						break;

					case 49:
						unit.queuedDirection = 3;
						break;

					case 50:
						unit.queuedDirection = 0;
						break;
				}

				units.addElement(unit);
				spawnedCount++;
				spawnTimer = spawnDelay;
				return;
			}

			if (mapIndex < mapCount - 1)
			{
				mapIndex++;
				loadTdSetFile();
				return;
			}
		}
		else
		{
			waveDelay--;
		}
	}

	/**
	 * Like spawnTdUnits, but held to the alive cap and without aiMode 1.
	 */
	private static final void spawnExistUnits()
	{
		if (waveDelay == 0)
		{
			if (spawnTimer > 0)
			{
				spawnTimer--;
				return;
			}

			if (spawnedCount < spawnTotal)
			{
				if (units.size() < maxAliveUnits)
				{
					int pick = DrawUtil.randomInRange(0, spawnPoints.length - 1);
					Creature unit;
					(unit = new Creature(DrawUtil.randomInRange(unitMinType, unitMaxType), false)).setPosition(
							spawnPoints[pick][0], spawnPoints[pick][1]);

					switch (spawnPoints[pick][2])
					{
						case 47:
							unit.queuedDirection = 6;
							break;

						case 48:
							unit.queuedDirection = 5;
							break;

						case 49:
							unit.queuedDirection = 3;
							break;

						case 50:
							unit.queuedDirection = 0;
							break;
					}

					units.addElement(unit);
					spawnedCount++;
					spawnTimer = spawnDelay;
					return;
				}
			}
			else if (mapIndex < mapCount - 1)
			{
				mapIndex++;
				loadExistSet();
				return;
			}
		}
		else
		{
			waveDelay--;
		}
	}

	/**
	 * The range is tested on each axis separately, so it covers a square around the unit's centre.
	 */
	public static final void updateTargeting(final Creature unit, final int range)
	{
		int unitCx = unit.posX + unit.hitWidth / 2;
		int unitCy = unit.posY + unit.hitHeight / 2;
		int playerCx = player.posX + player.hitWidth / 2;
		int playerCy = player.posY + player.hitHeight / 2;
		int dx = Math.abs(playerCx - unitCx);
		int dy = Math.abs(playerCy - unitCy);

		if (dx <= range && dy <= range)
		{
			// targetX receives the player's row and targetY its column, the row-then-column order
			// findPath takes in canBuildAt.
			unit.targetX = playerCy / 20;
			unit.targetY = playerCx / 20;

			if (unit.findPath(unit.targetX, unit.targetY))
			{
				unit.hasTarget = true;
				return;
			}

			unit.hasTarget = false;
			return;
		}

		unit.hasTarget = false;
	}

	/**
	 * Takes the first 94 or 95 in row-major order. renderMap alternates the two, so both must be
	 * matched.
	 */
	private static final void findCore()
	{
		core = null;

		for (short r = 0; r < mapRows; ++r)
		{
			for (short c = 0; c < mapCols; ++c)
			{
				if (objectLayer[r][c] == 94 || objectLayer[r][c] == 95)
				{
					core = new ProgressBar(c * 20, r * 20);
					return;
				}
			}
		}
	}

	/**
	 * row and col place the explosion and clear the core's tile. When value falls to 0 or below,
	 * finishLevel shows the failure screen and the hint is cleared.
	 */
	public static final void damageCore(final int row, final int col, final int amount)
	{
		core.value -= amount;
		core.flashTimer = 100;
		clueIndex = 6;
		clueTimer = 25;

		if (core.value <= 0)
		{
			SpriteEffect effect;
			(effect = new SpriteEffect(1)).setPosition(col * 20, row * 20);
			addEffect(effect);
			objectLayer[row][col] = 0;
			core = null;
			finishLevel();
			clueIndex = -1;
		}
	}

	private static final void renderMoney(final Graphics graphics)
	{
		// The coin image has five frames and steps through them with the frame counter.
		DrawUtil.drawClippedImage(graphics, ImageManager.images[165], 5, 5, ImageManager.imageWidths[165] / 5,
				ImageManager.imageHeights[165], -GameCanvas.frameCounter % 5 * ImageManager.imageWidths[165] / 5, 0);
		DrawUtil.drawDigitImages(graphics, String.valueOf(money), 16, 6, ImageManager.imageWidths[146] / 10,
				ImageManager.imageHeights[146], 0, ImageManager.images[146]);
	}

	/**
	 * The status panel is hidden when the camera is scrolled to the map's bottom edge.
	 */
	private static final void renderCoreAndHud(final Graphics graphics)
	{
		if (core != null)
		{
			graphics.translate(-cameraX, -cameraY);
			core.paint(graphics);
			graphics.translate(cameraX, cameraY);
		}

		if (cameraY < mapRows * 20 - 208)
		{
			graphics.setClip(0, 0, 176, 208);
			graphics.drawImage(ImageManager.images[143], 176 - ImageManager.imageWidths[143] >> 1,
					208 - ImageManager.imageHeights[143], 0);
			graphics.translate(-32, 0);
			graphics.setColor(8882055);
			// Grey fills cover the lost part of each bar: hit points 75 of 100 give barW 36, so
			// the 12 pixels from x 83 + 36 are covered.
			int barW = 48 * player.hp / player.maxHp;
			graphics.fillRect(83 + barW, 196, 48 - barW, 5);

			if (core != null)
			{
				barW = 18 * core.value / core.maximum;
			}

			graphics.fillRect(160, 183, 5, 18 - barW);
			// The experience bar is 29 pixels long; 25 of 50 points fills 14 of them.
			int expW = 29 * upgradePoints / upgradeThresholds[upgradeLevel];
			graphics.fillRect(100 + expW, 183, 29 - expW, 5);
			DrawUtil.drawClippedImage(graphics, ImageManager.images[ImageManager.tankIndices[player.kind]], 46, 182,
					player.frameWidth, player.frameHeight, 0, 0);
			DrawUtil.drawDigitImagesCentered(graphics, "" + lives, 145, 188, ImageManager.imageWidths[145] / 10,
					ImageManager.imageHeights[145], 0, ImageManager.images[145]);
			graphics.translate(32, 0);
		}
	}

	public static final void addEffect(final SpriteEffect effect)
	{
		effects.addElement(effect);
	}

	private static final void addUnitEffect(final Creature unit, final int type)
	{
		SpriteEffect effect;
		(effect = new SpriteEffect(type)).setBox(unit.hitWidth, unit.hitHeight);
		effect.setPosition(unit.posX, unit.posY);
		addEffect(effect);
	}

	/**
	 * Effects are drawn in map space and dropped once finished.
	 */
	private static final void renderEffects(final Graphics graphics)
	{
		graphics.translate(-cameraX, -cameraY);

		for (int i = effects.size() - 1; i >= 0; --i)
		{
			SpriteEffect effect;
			(effect = (SpriteEffect) effects.elementAt(i)).draw(graphics);

			if (effect.finished)
			{
				effects.removeElementAt(i);
			}
		}

		graphics.translate(cameraX, cameraY);
	}

	private static final void loadTowers()
	{
		for (int r = 0; r < mapRows; ++r)
		{
			for (int c = 0; c < mapCols; ++c)
			{
				if (objectLayer[r][c] >= 65 && objectLayer[r][c] <= 72)
				{
					// The + 10 puts each turret at its tile's centre; the ranges include the
					// animation frames renderMap steps through.
					towers.addElement(new Turret(c * 20 + 10, r * 20 + 10, 0));
				}
				else if (objectLayer[r][c] >= 73 && objectLayer[r][c] <= 77)
				{
					towers.addElement(new Turret(c * 20 + 10, r * 20 + 10, 1));
				}
				else if (objectLayer[r][c] >= 78 && objectLayer[r][c] <= 85)
				{
					towers.addElement(new Turret(c * 20 + 10, r * 20 + 10, 2));
				}
				else if (objectLayer[r][c] >= 86 && objectLayer[r][c] <= 93)
				{
					towers.addElement(new Turret(c * 20 + 10, r * 20 + 10, 3));
				}
			}
		}
	}

	/**
	 * Choices 0..3 write the first tile of their type's range and add a turret with buildProgress
	 * 0. Choice 4 writes tile 96, one of the tiles attackAt clears.
	 */
	public static final void placeTower(final int row, final int col)
	{
		if (menuChoice <= 3)
		{
			switch (menuChoice)
			{
				case 0:
					objectLayer[row][col] = 65;
					break;

				case 1:
					objectLayer[row][col] = 73;
					break;

				case 2:
					objectLayer[row][col] = 78;
					break;

				case 3:
					objectLayer[row][col] = 86;
					break;
			}

			Turret tower;
			(tower = new Turret(col * 20 + 10, row * 20 + 10, menuChoice)).buildProgress = 0;
			towers.addElement(tower);
		}
		else
		{
			objectLayer[row][col] = 96;
		}

		// units whose path crosses the new building must plan again
		if (gameMode == 1)
		{
			for (int i = units.size() - 1; i >= 0; --i)
			{
				Creature unit;

				if ((unit = (Creature) units.elementAt(i)).path != null)
				{
					for (int n = 0; n < unit.path.length; ++n)
					{
						if (unit.path[n][0] == row && unit.path[n][1] == col)
						{
							unit.pathDone = true;
							break;
						}
					}
				}
			}

			return;
		}
	}

	private static final void renderTowers(final Graphics graphics)
	{
		for (int i = towers.size() - 1; i >= 0; --i)
		{
			Turret tower = (Turret) towers.elementAt(i);
			graphics.translate(-cameraX, -cameraY);
			tower.paint(graphics);
			graphics.translate(cameraX, cameraY);
		}
	}

	private static final void updateTowers()
	{
		for (int i = towers.size() - 1; i >= 0; --i)
		{
			Turret tower;
			(tower = (Turret) towers.elementAt(i)).update();
			// The player's centre tile sets the flag when it is directly above, below, left or
			// right of the tower.
			int playerCol = (player.posX + player.hitWidth / 2) / 20;
			int playerRow = (player.posY + player.hitHeight / 2) / 20;
			int col = tower.posX / 20;
			int row = tower.posY / 20;

			if (playerRow - 1 == row && playerCol == col || playerRow + 1 == row && playerCol == col
					|| playerRow == row && playerCol - 1 == col || playerRow == row && playerCol + 1 == col)
			{
				tower.selected = true;
			}
			else
			{
				tower.selected = false;
			}

			// demolished towers pay back part of their price
			if (tower.buildState == 2)
			{
				// Refund is (upgradeLevel + 1) * (price - 10): price 100 at upgrade level 1
				// returns 180.
				money += (tower.upgradeLevel + 1) * (tower.getPrice() - 10);
				objectLayer[row][col] = 0;
				towers.removeElementAt(i);
			}
		}
	}

	/**
	 * Hurts the first tower on the cell only. A destroyed tower clears its tile and leaves an
	 * explosion.
	 */
	public static final void damageTower(final int row, final int col, final int amount)
	{
		for (int i = towers.size() - 1; i >= 0; --i)
		{
			Turret tower;

			if ((tower = (Turret) towers.elementAt(i)).isAtCell(row, col))
			{
				tower.hp -= amount;
				tower.healthFlashTimer = 20;

				if (tower.hp <= 0)
				{
					objectLayer[row][col] = 0;
					SpriteEffect effect;
					(effect = new SpriteEffect(1)).setPosition(col * 20, row * 20);
					addEffect(effect);
					towers.removeElementAt(i);
				}

				return;
			}
		}
	}

	/**
	 * Takes the first tile 100 in row-major order; without one the player keeps its position.
	 */
	private static final void placePlayerAtSpawn()
	{
		for (int r = 0; r < mapRows; ++r)
		{
			for (int c = 0; c < mapCols; ++c)
			{
				if (objectLayer[r][c] == 100)
				{
					player.setPosition(c * 20, r * 20);
					return;
				}
			}
		}
	}

	public static final void addProjectile(final Actor shot)
	{
		projectiles.addElement(shot);
	}

	private static final void updateProjectiles()
	{
		for (int i = projectiles.size() - 1; i >= 0; --i)
		{
			Actor shot;
			(shot = (Actor) projectiles.elementAt(i)).update();

			switch (shot.state)
			{
				// harmless shots hit units and the others hit the player. Only states 0 and 3 deal
				// hits, and state 2 removes the shot.
				case 0:
				case 3:
					if (shot.harmless)
					{
						hitUnits(shot);
						break;
					}

					if (respawnTimer == 0)
					{
						hitPlayer(shot);
					}

					break;
			}

			if (shot.state == 2)
			{
				projectiles.removeElementAt(i);
			}
		}

		// opposing shots cancel each other out
		int size = projectiles.size();

		// Pairs of shots from opposite sides, both in state 0 and neither of kind 2, explode when
		// they overlap.
		for (int i = 0; i < size; ++i)
		{
			for (int n = i + 1; n < size; ++n)
			{
				Actor first = (Actor) projectiles.elementAt(i);
				Actor second = (Actor) projectiles.elementAt(n);

				if (first.harmless ^ second.harmless && first.state == 0 && second.state == 0 && first.kind != 2
						&& second.kind != 2
						&& computeOverlap(first.x, first.y, first.width, first.height, second.x, second.y, second.width,
								second.height, 0) != null)
				{
					first.explode();
					second.explode();
				}
			}
		}
	}

	/**
	 * Shields block the damage but the shot still explodes. Damage is at least 1.
	 */
	private static final void hitPlayer(final Actor shot)
	{
		if (computeOverlap(shot.x, shot.y, shot.boxWidth, shot.boxHeight, player.posX, player.posY, player.hitWidth,
				player.hitHeight, 0) != null)
		{
			if (player.shieldTimer <= 0)
			{
				int dmg;

				if ((dmg = shot.damage - player.defence) <= 0)
				{
					dmg = 1;
				}

				player.hp -= dmg;
			}

			shot.explode();
			checkPlayerDeath();
		}
	}

	/**
	 * Both death branches set respawnTimer to 20, so a second hit during the same death does
	 * nothing. With no lives left the level ends as well.
	 */
	private static final void checkPlayerDeath()
	{
		player.healthBarTimer = 10;

		if (player.hp <= 0 && respawnTimer == 0)
		{
			addUnitEffect(player, 0);
			player.hp = 0;

			if (lives > 0)
			{
				respawnTimer = 20;
				subState = -1;
				screenState = -1;
				player.chasing = false;
				player.following = false;
				player.firing = false;
				return;
			}

			respawnTimer = 20;
			subState = -1;
			screenState = -1;
			player.chasing = false;
			player.following = false;
			player.firing = false;
			finishLevel();
		}
	}

	/**
	 * Sets newRecord when score beats the lowest stored score for this mode.
	 */
	private static final void finishLevel()
	{
		screenState = 1;
		newRecord = false;

		if (score > RankStore.getLowestScore(String.valueOf(gameMode)))
		{
			newRecord = true;
		}
	}

	private static final void renderPlayer(final Graphics graphics)
	{
		if (respawnTimer == 0)
		{
			player.draw(graphics, cameraX, cameraY);
		}
	}

	/**
	 * A shot hurts only the first unit it overlaps, by at least 1, and then stops.
	 */
	private static final void hitUnits(final Actor shot)
	{
		for (int i = units.size() - 1; i >= 0; --i)
		{
			Creature unit = (Creature) units.elementAt(i);

			if (computeOverlap(shot.x, shot.y, shot.boxWidth, shot.boxHeight, unit.posX, unit.posY, unit.hitWidth, unit.hitHeight,
					0) != null)
			{
				int dmg;

				if ((dmg = shot.damage - unit.defence) <= 0)
				{
					dmg = 1;
				}

				unit.hp -= dmg;
				shot.explode();
				killUnit(unit, i);
				return;
			}
		}
	}

	/**
	 * Acts only on a dead unit: counts it in its tally row, awards points, plays the effect and
	 * removes it. A new drop appears when randomInRange(0, 100) gives 20 or less.
	 */
	private static final void killUnit(final Creature unit, final int idx)
	{
		unit.healthBarTimer = 10;

		if (unit.hp <= 0)
		{
			++statCounts[unit.kind % 6][0];
			addUpgradeBonus(unit.kind);
			addUnitEffect(unit, 0);
			units.removeElementAt(idx);

			if (DrawUtil.randomInRange(0, 100) <= 20)
			{
				pendingDrop = new Wanderer();
			}

			++killCount;
		}
	}

	private static final void renderProjectiles(final Graphics graphics)
	{
		Actor shot = null;

		for (int i = projectiles.size() - 1; i >= 0; --i)
		{
			shot = (Actor) projectiles.elementAt(i);
			shot.paint(graphics, cameraX, cameraY);
		}
	}

	// -2 walkable, -1 outside the map, otherwise the blocking tile
	public static final byte getTileAt(final int x, final int y)
	{
		final int patternX = x / 20;
		final int patternY = y / 20;

		if (x >= 0 && y >= 0)
		{
			if (patternX >= 0 && patternY >= 0 && patternX < mapCols && patternY < mapRows)
			{
				byte result;

				// The start tile is walkable even though its value is above 54.
				if ((result = objectLayer[patternY][patternX]) == 100)
				{
					return -2;
				}

				if (result >= 54)
				{
					return result;
				}

				return -2;
			}

			return -1;
		}

		return -1;
	}

	/**
	 * Centres the view on the point, then clamps it to the map. On a 30-column map (600 pixels), x
	 * 590 gives 502, which is clamped to 424.
	 */
	private static final void setCamera(final int x, final int y)
	{
		cameraX = x - 88;
		cameraX = cameraX <= 0 ? 0 : cameraX;
		cameraX = cameraX > mapCols * 20 - 176 ? mapCols * 20 - 176 : cameraX;
		cameraY = y - 104;
		cameraY = cameraY < 0 ? 0 : cameraY;
		cameraY = cameraY > mapRows * 20 - 208 ? mapRows * 20 - 208 : cameraY;
		viewMinCol = cameraX / 20;
		viewMinRow = cameraY / 20;
		// 176 / 20 and 208 / 20 leave partial tiles, so 2 extra rows and columns are drawn, capped
		// at the map size.
		viewMaxCol = viewMinCol + 8 + 2;
		viewMaxCol = viewMaxCol > mapCols ? mapCols : viewMaxCol;
		viewMaxRow = viewMinRow + 10 + 2;
		viewMaxRow = viewMaxRow > mapRows ? mapRows : viewMaxRow;
	}

	/**
	 * Draws the base and object layers, then units and player, then tiles 38 and 39 again so they
	 * cover units, and projectiles last.
	 */
	private static final void renderMap(final Graphics graphics)
	{
		int tile = 0;
		int dstX = 0;
		int dstY = 0;

		for (int r = viewMinRow; r < viewMaxRow; ++r)
		{
			for (int c = viewMinCol; c < viewMaxCol; ++c)
			{
				dstX = c * 20 - cameraX;
				dstY = r * 20 - cameraY;

				if ((tile = baseLayer[r][c] - 1) >= 0)
				{
					graphics.drawImage(ImageManager.images[4 + tile], dstX, dstY, 0);
				}

				if ((tile = objectLayer[r][c] - 1) >= 0)
				{
					graphics.drawImage(ImageManager.images[4 + tile], dstX, dstY, 0);

					// advance animated tiles
					switch (tile + 1)
					{
						case 51:
							objectLayer[r][c] = 52;
							break;

						case 52:
							objectLayer[r][c] = 53;
							break;

						case 53:
							objectLayer[r][c] = 51;
							break;

						case 69:
						case 70:
						case 71:
						case 72:
							objectLayer[r][c] -= 4;
							break;

						case 73:
							++objectLayer[r][c];
							break;

						case 74:
							++objectLayer[r][c];
							break;

						case 75:
							++objectLayer[r][c];
							break;

						case 76:
							++objectLayer[r][c];
							break;

						case 77:
							objectLayer[r][c] = 73;
							break;

						case 90:
						case 91:
						case 92:
						case 93:
							objectLayer[r][c] -= 4;
							break;

						case 94:
							objectLayer[r][c] = 95;
							break;

						case 95:
							objectLayer[r][c] = 94;
							break;
					}
				}
			}
		}

		if (pendingDrop != null)
		{
			pendingDrop.draw(graphics, cameraX, cameraY);
		}

		renderUnits(graphics);
		renderPlayer(graphics);
		graphics.setClip(0, 0, 176, 208);

		// tiles drawn above the units
		for (int r = viewMinRow; r < viewMaxRow; ++r)
		{
			for (int c = viewMinCol; c < viewMaxCol; ++c)
			{
				dstX = c * 20 - cameraX;
				dstY = r * 20 - cameraY;

				switch ((tile = objectLayer[r][c] - 1) + 1)
				{
					case 38:
					case 39:
						graphics.drawImage(ImageManager.images[4 + tile], dstX, dstY, 0);
						break;
				}
			}
		}

		renderProjectiles(graphics);
	}

	/**
	 * Reads map<which>_map0.txt (a row byte, a column byte, then the base layer row by row) and
	 * map<which>_map1.txt (the object layer with the same size, without a header). Modes 1 and 2
	 * also pick the file by level.
	 */
	private static final void loadMapFile(final int which)
	{
		try
		{
			String type = "";

			switch (gameMode)
			{
				case 0:
					type = "drama_map";
					break;

				case 1:
					type = "td_map";
					break;

				case 2:
					type = "exist_map";
					break;
			}

			baseLayer = null;
			objectLayer = null;
			InputStream stream = "".getClass().getResourceAsStream(
					"/" + type + "/map" + which + "_map0.txt");
			DataInputStream dis = null;
			int r = 0;
			int c = 0;

			if (stream != null)
			{
				dis = new DataInputStream(stream);
				mapRows = dis.readByte();
				mapCols = dis.readByte();
				baseLayer = new byte[mapRows][mapCols];

				for (r = 0; r < mapRows; ++r)
				{
					for (c = 0; c < mapCols; ++c)
					{
						baseLayer[r][c] = dis.readByte();
					}
				}
			}

			if (stream != null)
			{
				stream.close();
			}

			stream = "".getClass().getResourceAsStream(
					"/" + type + "/map" + which + "_map1.txt");
			// If the first file is missing, the size from the previously loaded map is used.
			objectLayer = new byte[mapRows][mapCols];

			if (stream != null)
			{
				dis = new DataInputStream(stream);

				for (r = 0; r < mapRows; ++r)
				{
					for (c = 0; c < mapCols; ++c)
					{
						objectLayer[r][c] = dis.readByte();
					}
				}
			}

			if (stream != null)
			{
				stream.close();
			}

			if (dis != null)
			{
				dis.close();
			}

			System.gc();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	// overlap depth of two boxes on each axis, or null if they don't touch
	public static final int[] computeOverlap(final int x1, final int y1, final int w1, final int h1, final int x2,
			final int y2, final int w2, final int h2, final int pad)
	{
		final int[] dist = new int[2];
		// Half the summed widths minus the centre distance. Boxes at x 0 and x 15, both 20 wide,
		// give 20 - 15 = 5.
		dist[0] = (w1 + w2 >> 1) + pad
				- Math.abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));

		if (dist[0] > 0)
		{
			dist[1] = (h1 + h2 >> 1) + pad
					- Math.abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));

			if (dist[1] > 0) return dist;
		}

		return null;
	}

	// ==================== 存档与读档 ====================
	public static final void saveGame()
	{
		ByteArrayOutputStream writeRecord = new ByteArrayOutputStream();
		DataOutputStream oStream = new DataOutputStream(writeRecord);
		byte[] dataArray = null;

		try
		{
			oStream.writeInt(money);
			oStream.writeInt(score);
			oStream.writeInt(lives);
			oStream.writeByte(upgradeLevel);
			oStream.writeInt(upgradePoints);
			oStream.writeByte(level);
			oStream.writeByte(unlockedLevel);
			oStream.writeByte(characterType);
			oStream.writeShort(energy);

			dataArray = writeRecord.toByteArray();
			oStream.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		writeSaveRecord(dataArray);
	}

	public static final void writeSaveRecord(final byte[] data)
	{

		try
		{
			// One store per mode holds a single record: the first save adds it and later saves
			// overwrite record 1.
			RecordStore recordStore = RecordStore.openRecordStore("Tank" + gameMode, true);

			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(data, 0, data.length);
			}
			else
			{
				recordStore.setRecord(1, data, 0, data.length);
			}

			recordStore.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the fields in saveGame's order from record 1 of the current mode's store.
	 */
	public static final boolean loadGame()
	{

		try
		{
			final RecordStore store = RecordStore.openRecordStore("Tank" + gameMode, true);

			if (store == null)
			{
				return false;
			}

			if (store.getNumRecords() < 1)
			{
				store.closeRecordStore();
				return false;
			}

			final byte[] data = store.getRecord(1);
			final ByteArrayInputStream bs = new ByteArrayInputStream(data);
			final DataInputStream is = new DataInputStream(bs);
			money = is.readInt();
			score = is.readInt();
			lives = is.readInt();
			upgradeLevel = is.readByte();
			upgradePoints = is.readInt();
			level = is.readByte();
			unlockedLevel = is.readByte();
			characterType = is.readByte();
			energy = is.readShort();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * The parameter picks the store to test and shadows the gameMode field.
	 */
	public static final boolean hasSaveSlot(final int gameMode)
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore("Tank" + gameMode, true);

			if (store == null)
			{
				return false;
			}

			final boolean found = store.getNumRecords() >= 1;
			store.closeRecordStore();
			return found;

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return true;
	}

	public static final void saveExistModeOpen()
	{
		// Stored as the 4 bytes DrawUtil.intToBytes produces; loadExistModeOpen reads those 4
		// bytes back.
		SmsStorage.saveRecord("existModeOpen", DrawUtil.intToBytes(GameEngine.existModeOpen));
	}

	public static final void loadExistModeOpen()
	{
		try
		{
			final DataInputStream dataInputStream = SmsStorage.openRecord("existModeOpen");

			// Without a stored record the current value stays.
			if (dataInputStream == null)
			{
				return;
			}

			System.out.println("-------------------11");
			final byte bytes[] = new byte[4];
			dataInputStream.read(bytes);
			GameEngine.existModeOpen = (byte) DrawUtil.bytesToInt(bytes);
			dataInputStream.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			System.out.println("readExistModeOpen");
		}
	}

}
