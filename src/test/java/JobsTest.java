/*
 * Plays the game end to end inside the running MIDlet. MidletRunner loads this class through the
 * MIDlet's loader, so the tests read the game's own statics and set some, such as GameEngine.level
 * or money, to skip ahead, then drive the screens with Play's key presses, holds and frames. setUp
 * returns to the title menu, but every other static carries over from test to test. A frame that
 * shows the pay screen blocks on it, so openPayScreen runs that frame on its own thread, kept in
 * frameThread, and waitForPayState and then waitForGame must follow it.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test a job, each as a player takes it from the title menu.
 */
@RunWith(MidletRunner.class)
public class JobsTest {
    @Before
    public void setUp() throws Exception {
        // The title menu is the common start, whatever screen the previous test left behind.
        Play.toTitle();
    }

    @Test
    public void startsThroughTheLogosAndSoundPromptToTheTitleMenu() throws Exception {
        // Keys are ignored while the two logos play (20 and 40 frames); 5 then turns sound on.
        assertTrue(Play.logoFrames >= 60);
        assertTrue(Play.soundOnAtStart);
        assertNotNull(MenuScreen.menu);
        // A descriptor that gives showState no value starts as one without it. Read from a file,
        // the value is an empty string of its own, not the literal.
        java.util.jar.Attributes descriptor = descriptor();
        descriptor.putValue("showState", new String(""));
        try {
            LogoScreen.init();
        } finally {
            // The key is removed in the finally, so the empty value never reaches later tests,
            // even when init throws.
            descriptor.remove(new java.util.jar.Attributes.Name("showState"));
        }
        assertEquals("the logos", 0, GameCanvas.getScreenState());
    }

    /** The application descriptor that MicroEmulator answers getAppProperty from, in its own loader. */
    private static java.util.jar.Attributes descriptor() throws Exception {
        // The MIDlet class comes from the emulator's host loader, which also holds MIDletBridge
        // and Common. setAccessible lets the test read both fields whatever their access. The
        // Attributes returned are the live ones, so putValue changes what the game reads next.
        ClassLoader host = javax.microedition.midlet.MIDlet.class.getClassLoader();
        java.lang.reflect.Field emulator = host.loadClass("org.microemu.MIDletBridge").getDeclaredField("emulator");
        emulator.setAccessible(true);
        java.lang.reflect.Field jad = host.loadClass("org.microemu.app.Common").getDeclaredField("jad");
        jad.setAccessible(true);
        return ((java.util.jar.Manifest) jad.get(emulator.get(null))).getMainAttributes();
    }

    @Test
    public void storyNewGameGoesThroughRoleAndDialogIntoLevelZero() throws Exception {
        Play.newGame(Play.STORY);
        assertEquals(0, GameEngine.gameMode);
        assertEquals(0, GameEngine.level);
        assertEquals(1, GameEngine.characterType);
        assertEquals(2, GameEngine.units.size());
        // The position is taken just before the hold, so a larger x afterwards can only come from
        // those six frames of the right key.
        int x = GameEngine.player.posX;
        Play.hold(Play.RIGHT, 6);
        assertTrue(GameEngine.player.posX > x);
    }

    @Test
    public void towerDefenceShowsItsMissionThenSendsItsWaves() throws Exception {
        Play.newGame(Play.TOWER_DEFENCE);
        assertEquals(1, GameEngine.gameMode);
        assertEquals(1000, GameEngine.money);
        assertEquals("mission text", 5, GameEngine.screenState);
        assertEquals("塔防任务1:", GameEngine.missionText[0]);
        // The right soft key closes the mission text; screenState -1 is play.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(-1, GameEngine.screenState);
        assertEquals(0, GameEngine.units.size());
        // Waves come with time: there is no unit when play begins, and there must be some after 60
        // frames.
        Play.frames(60);
        assertTrue(GameEngine.units.size() > 0);
        Creature enemy = (Creature) GameEngine.units.elementAt(0);
        assertEquals("heads for the core", 1, enemy.aiMode);
        assertNotNull(enemy.path);
    }

    @Test
    public void rankingShowsEachModeAndReturns() {
        Play.choose(Play.RANKING);
        Play.load();
        assertEquals(3, MenuScreen.screenState[0]);
        int mode = RankStore.rankMode;
        assertEquals(RankStore.rankCount, RankStore.rankNames.length);
        // Each score must be strictly below the one above it, so the rows are sorted and hold no
        // ties.
        for (int i = 1; i < RankStore.rankScores.length; i++) {
            assertTrue(RankStore.rankScores[i - 1] > RankStore.rankScores[i]);
        }
        Play.press(Play.RIGHT);
        // The mode wraps in both directions. From mode 2, right gives (2+1)%3 = 0, and two presses
        // left give 2, then 1, which equals (2+2)%3.
        assertEquals((mode + 1) % 3, RankStore.rankMode);
        Play.press(Play.LEFT, 2);
        assertEquals((mode + 2) % 3, RankStore.rankMode);
        Play.press(Play.RIGHT_SOFT);
        Play.load();
        assertEquals(-1, MenuScreen.screenState[0]);
    }

    @Test
    public void settingsTurnTheVolumeAndTheSoundOff() {
        Play.choose(Play.SETTINGS);
        assertEquals(4, MenuScreen.screenState[0]);
        Play.press(Play.LEFT, 6);
        // A volume of 0 goes with sound off, and a non-zero volume with sound on: two presses
        // right from 0 give volume 2.
        assertEquals(0, MusicPlayer.volume);
        assertFalse(MusicPlayer.enabled);
        Play.press(Play.RIGHT, 2);
        assertEquals(2, MusicPlayer.volume);
        assertTrue(MusicPlayer.enabled);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(-1, MenuScreen.screenState[0]);
    }

    @Test
    public void helpShowsItsTextAndScrolls() {
        Play.choose(Play.HELP);
        assertEquals(5, MenuScreen.screenState[0]);
        assertEquals("操作说明:", MenuList.items[0]);
        // More items than visible rows, so there is something to scroll to.
        assertTrue(MenuList.items.length > MenuList.visibleRows);
        // Held long enough to move one row, whether rows step or scroll smoothly.
        Play.hold(Play.DOWN, 6);
        assertEquals(1, MenuList.topIndex);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(-1, MenuScreen.screenState[0]);
    }

    @Test
    public void aboutShowsItsText() {
        Play.choose(Play.ABOUT);
        assertEquals(6, MenuScreen.screenState[0]);
        assertEquals("坦克游戏", MenuList.items[0]);
        // Pound leaves the text just as the right soft key does elsewhere.
        Play.press(Play.POUND);
        assertEquals(-1, MenuScreen.screenState[0]);
    }

    @Test
    public void storyLevelWonCountsTheKillsAndOpensTheNextDialog() throws Exception {
        Play.newGame(Play.STORY);
        winLevel();
        assertEquals(1, GameEngine.level);
        // Four kills of kinds 12 and 13 are worth 100 or 130 each.
        assertTrue(GameEngine.score >= 400 && GameEngine.score <= 520);
        // Winning a story level saves it in slot 0, and the next level's dialog follows on the
        // menu canvas.
        assertTrue(GameEngine.hasSaveSlot(0));
        Play.load();
        assertEquals(0, MenuScreen.screenState[0]);
        assertEquals("第2关", DialogScript.dialogLines[0][0]);
    }

    @Test
    public void helpFromThePauseMenuLeavesTheNextDialogToShow() throws Exception {
        Play.newGame(Play.STORY);
        Play.press(Play.RIGHT_SOFT);
        // One turn of the pause menu's wheel reaches help, and 5 opens it.
        Play.turn((ScrollWheel) Play.field(GameEngine.class, "menu"), 1);
        Play.press('5');
        assertEquals("help", 1, GameEngine.helpState);
        // The first right soft closes help and the second closes the pause menu. The dialog shown
        // after the win checks that a visit to help does not use up the next level's dialog.
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.RIGHT_SOFT);
        assertEquals("playing", -1, GameEngine.screenState);
        winLevel();
        Play.load();
        assertEquals("dialog", 0, MenuScreen.screenState[0]);
    }

    /** Wins the level in play by damaging every unit, then counts its statistics through. */
    private static void winLevel() {
        // The area spans the whole map at 20 pixels a cell, so a 10 by 12 map is hit as 200 by
        // 240. The cap of 5000 frames makes a level that never ends fail at the assertion instead
        // of hanging.
        for (int i = 0; i < 5000 && GameEngine.screenState == -1; i++) {
            GameEngine.damageUnitsInArea(0, 0, GameEngine.mapCols * 20, GameEngine.mapRows * 20);
            Play.frame();
        }
        assertEquals("level complete", 2, GameEngine.screenState);
        Play.press('0');
        assertEquals("statistics", 4, GameEngine.screenState);
        // The rows count up as they are drawn; 0 leaves only once they are done.
        for (int i = 0; i < 100 && GameCanvas.getScreenState() == 2 && GameEngine.screenState == 4; i++) {
            Play.press('0');
        }
    }

    @Test
    public void towerDefenceAfterItsLastLevelOffersOnlyItsFiveStages() throws Exception {
        Play.newGame(Play.TOWER_DEFENCE);
        Play.press(Play.RIGHT_SOFT);
        // Stage 05 reached, and the purchase made, so no reminder stops the frames.
        GameEngine.level = 4;
        // Level 4 is the fifth stage, counted from 0.
        GameEngine.unlockedLevel = 4;
        PayDispatcher.tdAllowed = false;
        winLevel();
        assertEquals("td_all_win", 5, GameEngine.screenState);
        // Finishing the last TD stage also opens survival.
        assertEquals(1, GameEngine.existModeOpen);
        Play.press(Play.RIGHT_SOFT);
        Play.load();
        Play.choose(Play.TOWER_DEFENCE);
        Play.press('5');
        Play.load();
        assertEquals("stage selection", 9, MenuScreen.screenState[0]);
        // Winning the last stage leaves unlockedLevel at 4, not 5, so only the five stages can be
        // chosen.
        assertEquals(4, GameEngine.unlockedLevel);
        Play.press(Play.LEFT);
        Play.press('5');
        Play.load();
        // 5000 is the money the chosen stage starts with, against the 1000 of the first stage.
        assertEquals(5000, GameEngine.money);
    }

    @Test
    public void lostLevelWithANewRecordTakesTheNameAndShowsTheRanking() throws Exception {
        Play.newGame(Play.STORY);
        // 500 has to beat the last row of the table to open the name form.
        GameEngine.score = 500;
        enterName(loseLevel(), "ABC");
        assertEquals(0, RankStore.rankMode);
        // The new score takes the last row's place and the rows are sorted again.
        int row = 0;
        // The scan stops at the last row, so a name that is missing fails on the next assertion
        // instead of overrunning the array.
        while (row < RankStore.rankNames.length - 1 && !"ABC".equals(RankStore.rankNames[row])) {
            row++;
        }
        assertEquals("ABC", RankStore.rankNames[row]);
        assertEquals(500, RankStore.rankScores[row]);
        // The new row sits below strictly higher scores only, so a tie with 500 above it would
        // fail.
        assertTrue(row == 0 || RankStore.rankScores[row - 1] > 500);
        assertTrue(RankStore.rankScores[RankStore.rankScores.length - 1] > 0);
    }

    @Test
    public void towerDefenceReminderWaitsWhileTheNameIsEntered() throws Exception {
        Play.newGame(Play.TOWER_DEFENCE);
        Play.press(Play.RIGHT_SOFT);
        GameEngine.level = 1;
        GameEngine.score = 500;
        Play.frame();
        // One frame at stage 2 with a score is enough to set the TD purchase pending (payState 1).
        assertEquals("the TD purchase is pending", 1, PayDispatcher.payState);
        NameInputForm form = loseLevel();
        // The reminder's ten seconds are past: it answers at the 50th frame that asks.
        Play.setField(TaskRunner.class, "clockStart", new Long(-2));
        // runFrame handles a pending purchase only while the canvas is shown, so the 50 frames go
        // by while the name form covers it. The join has a timeout, so a frame stuck on a pay
        // screen lets the test go on and fail at assertSame instead of hanging.
        runAside(50).join(5000);
        assertSame(form, Play.current());
        enterName(form, "TD");
        assertTrue(java.util.Arrays.asList(RankStore.rankNames).contains("TD"));
    }

    /** Loses the level in play with the base; 0 then opens the name form of a new record. */
    private static NameInputForm loseLevel() {
        // Pixel positions divide by 20 into cells: a core at x 90, y 130 is column 4, row 6. 10000
        // damage destroys it in one call.
        GameEngine.damageCore(GameEngine.core.y / 20, GameEngine.core.x / 20, 10000);
        assertEquals("failed", 1, GameEngine.screenState);
        Play.press('0');
        return (NameInputForm) Play.current();
    }

    /** Enters a name in the form and goes on to the ranking. */
    private static void enterName(NameInputForm form, String name) throws Exception {
        form.nameField.setString(name);
        // The command is called directly, as if OK had been pressed. The form hands the display
        // back to the canvas, which the wait covers before load.
        form.commandAction(form.okCommand, form);
        Play.waitForScreen(GameCanvas.instance);
        Play.load();
        assertEquals("ranking", 3, MenuScreen.screenState[0]);
    }

    @Test
    public void buildMenuPlacesATowerThenUpgradesAndDemolishesIt() throws Exception {
        Play.newGame(Play.TOWER_DEFENCE);
        Play.press(Play.RIGHT_SOFT);
        Play.press('0');
        assertEquals("build cursor", 3, GameEngine.screenState);
        int row = GameEngine.selectedRow;
        int col = GameEngine.selectedCol;
        // The cell under the cursor must be empty before the build.
        assertEquals(0, GameEngine.objectLayer[row][col]);
        Play.press('5');
        assertEquals("加农炮塔:价格50.", MenuList.items[0]);
        Play.press(Play.RIGHT);
        // Right moves the choice to 1, and left brings it back to the cannon at 0.
        assertEquals(1, GameEngine.menuChoice);
        Play.press(Play.LEFT);
        Play.press('5');
        assertTrue("the tank drives to the cell", GameEngine.player.chasing);
        for (int i = 0; i < 300 && GameEngine.towers.isEmpty(); i++) {
            Play.frame();
        }
        // The tank first has to drive to the cell, so frames run until a tower exists or 300 have
        // passed. 65 then marks the cannon in the object layer, and 1000 - 50 = 950.
        assertEquals(65, GameEngine.objectLayer[row][col]);
        assertEquals(950, GameEngine.money);
        Turret tower = (Turret) GameEngine.towers.elementAt(0);
        Play.frames(40);
        assertEquals("built", 0, tower.upgradeLevel);
        assertEquals("a cannon's range at level 0", 60, tower.range);

        openTowerMenu(row, col);
        Play.press('5');
        // The upgrade also costs 50, taking 950 down to 900, and the range grows from 60 to 75.
        assertEquals(900, GameEngine.money);
        Play.frames(60);
        assertEquals("upgraded", 1, tower.upgradeLevel);
        assertEquals(75, tower.range);

        openTowerMenu(row, col);
        Play.press(Play.RIGHT);
        assertEquals("拆除炮塔:", MenuList.items[0]);
        Play.press('5');
        Play.frames(50);
        assertTrue(GameEngine.towers.isEmpty());
        assertEquals(0, GameEngine.objectLayer[row][col]);
        // 50 + 50 were spent on the tower and 80 come back, so 900 + 80 = 980.
        assertEquals("refund of two levels", 980, GameEngine.money);
    }

    /** Opens the build cursor, moves it onto the tower and opens the upgrade menu. */
    private static void openTowerMenu(int row, int col) {
        Play.press('0');
        // The hold lengths equal the distance in cells, so they assume one cell per frame held: a
        // cursor on row 3 and a tower on row 5 need DOWN held for 2.
        Play.hold(GameEngine.selectedRow < row ? Play.DOWN : Play.UP, Math.abs(GameEngine.selectedRow - row));
        Play.hold(GameEngine.selectedCol < col ? Play.RIGHT : Play.LEFT, Math.abs(GameEngine.selectedCol - col));
        Play.press('5');
        assertEquals("upgrade menu", "升级加农炮塔:", MenuList.items[0]);
    }

    @Test
    public void pauseMenuSavesAndLeavesAndTheSaveIsContinued() throws Exception {
        Play.newGame(Play.STORY);
        Play.press(Play.RIGHT_SOFT);
        assertEquals("pause menu", 0, GameEngine.screenState);
        // Two turns of the wheel reach the item that saves and leaves.
        Play.turn((ScrollWheel) Play.field(GameEngine.class, "menu"), 2);
        Play.press('5');
        Play.load();
        assertEquals(-1, MenuScreen.screenState[0]);
        // The role is changed after the save, so reading 1 again proves that continuing restores
        // the saved role.
        GameEngine.characterType = 2;
        Play.choose(Play.STORY);
        assertTrue("continue or start over", MenuScreen.recordPrompt);
        Play.press('5');
        Play.load();
        assertEquals("stage selection", 9, MenuScreen.screenState[0]);
        assertEquals("the saved role", 1, GameEngine.characterType);
        Play.press('5');
        Play.load();
        assertEquals("第1关", DialogScript.dialogLines[0][0]);
    }

    @Test
    public void theStorysLastDialogOpensSurvivalAndShowsRoleSelectionWithItsText() throws Exception {
        GameEngine.gameMode = 0;
        GameEngine.unlockedLevel = 20;
        GameEngine.saveGame();
        // As in a new session, where role selection has loaded no text yet.
        Play.setField(MenuScreen.class, "helpLines", null);
        Play.choose(Play.STORY);
        Play.press('5');
        Play.load();
        // From the stage selection, left reaches the last stage, 20, which unlockedLevel 20 has
        // opened.
        Play.press(Play.LEFT);
        Play.press('5');
        Play.load();
        assertEquals("the last dialog", 20, GameEngine.level);
        // Presses go on while the menu canvas (state 1) shows the dialog, at most 10, until its
        // end moves on.
        for (int i = 0; GameCanvas.getScreenState() == 1 && i < 10; i++) {
            Play.press('5');
        }
        Play.load();
        assertEquals("role selection", 8, MenuScreen.screenState[0]);
        assertEquals(1, GameEngine.existModeOpen);
        assertNotNull(MenuList.items);
    }

    @Test
    public void leavingANewGamesRoleSelectionKeepsAnotherModesSaveToContinue() throws Exception {
        GameEngine.gameMode = 1;
        GameEngine.level = 1;
        GameEngine.unlockedLevel = 1;
        GameEngine.saveGame();
        Play.choose(Play.STORY);
        Play.load();
        // Leaving the role selection of a new story game must not overwrite the saved TD game.
        Play.press(Play.RIGHT_SOFT);
        Play.load();
        Play.choose(Play.TOWER_DEFENCE);
        Play.press('5');
        Play.load();
        Play.press('5');
        Play.load();
        assertEquals("塔防任务1:", GameEngine.missionText[0]);
        assertEquals("stage 02 still open", 1, GameEngine.unlockedLevel);
    }

    @Test
    public void payScreenFailsToSendAndLeavesSurvivalLocked() throws Exception {
        SmsPayCanvas pay = openSurvivalPayScreen();
        // No test.sms.accept is set here, so the send fails and the pay screen reaches state 4.
        pay.keyPressed(Play.LEFT_SOFT);
        waitForPayState(4);
        pay.keyPressed(Play.RIGHT_SOFT);
        pay.keyPressed(Play.RIGHT_SOFT);
        waitForGame();
        assertEquals(-1, PayDispatcher.payState);
        assertEquals(0, GameEngine.existModeOpen);
        // Nothing is stored, so the read falls back to 0.
        assertEquals(0, SmsStorage.readByte("FolieTankExistMode"));
        assertEquals(-1, MenuScreen.screenState[0]);
    }

    @Test
    public void paidSurvivalIsUnlockedAndKeptUnlocked() throws Exception {
        System.setProperty("test.sms.accept", "true");
        // The expected value below lists two sends, each written as the address, a space, the text
        // and a semicolon.
        System.setProperty("test.sms.sent", "");
        try {
            SmsPayCanvas pay = openSurvivalPayScreen();
            pay.keyPressed(Play.LEFT_SOFT);
            waitForPayState(3);
            pay.keyPressed(Play.FIRE);
            waitForGame();
        } finally {
            // Sends fail again for the tests that follow, even if this one throws.
            System.setProperty("test.sms.accept", "false");
        }
        assertEquals(-1, PayDispatcher.payState);
        assertEquals("sms://10600000000 SMS_CODE_PLACEHOLDER;sms://10600000000 SMS_CODE_PLACEHOLDER;", System.getProperty("test.sms.sent"));
        assertEquals(1, GameEngine.existModeOpen);
        // Clearing the field and loading it again shows that the 1 comes from storage and not from
        // memory.
        GameEngine.existModeOpen = 0;
        GameEngine.loadExistModeOpen();
        assertEquals("stored", 1, GameEngine.existModeOpen);
        Play.load();
        assertEquals("on to role selection", 8, MenuScreen.screenState[0]);
    }

    @Test
    public void starWithNoEnergyOpensThePropsPurchaseInTowerDefence() throws Exception {
        Play.newGame(Play.TOWER_DEFENCE);
        Play.press(Play.RIGHT_SOFT);
        // Level 2, where the TD purchase is offered every frame, with its energy spent.
        GameEngine.level = 1;
        GameEngine.energy = 0;
        SmsPayCanvas pay = openPayScreen(Play.STAR);
        // The star key with no energy opens the energy purchase, not the TD one.
        assertTrue(((String) Play.field(SmsPayCanvas.class, "topText")).startsWith("购买空袭能量"));
        pay.keyPressed(Play.LEFT_SOFT);
        waitForPayState(4);
        pay.keyPressed(Play.RIGHT_SOFT);
        pay.keyPressed(Play.RIGHT_SOFT);
        waitForGame();
        // The failed purchase adds no energy, and play resumes.
        assertEquals(0, GameEngine.energy);
        assertEquals("playing", -1, GameEngine.screenState);
    }

    /**
     * Set by openPayScreen and joined by waitForGame. It is the thread whose frame waits on the
     * pay screen.
     */
    private static Thread frameThread = null;

    private static SmsPayCanvas openSurvivalPayScreen() throws Exception {
        Play.turn(MenuScreen.menu, Play.SURVIVAL);
        return openPayScreen('5');
    }

    /** The frame that shows the pay screen waits on it, so it runs aside. */
    private static SmsPayCanvas openPayScreen(int key) throws Exception {
        // keyPressed only queues the key, and the single frame run aside handles it and then
        // blocks in the pay screen. The loop polls for up to 100 × 20 ms = 2 seconds.
        GameCanvas.instance.keyPressed(key);
        frameThread = runAside(1);
        for (int i = 0; i < 100 && !(Play.current() instanceof SmsPayCanvas); i++) {
            Thread.sleep(20);
        }
        return (SmsPayCanvas) Play.current();
    }

    /** 1 main, 2 sending, 3 sent, 4 failed. */
    private static void waitForPayState(int state) throws Exception {
        // The loop polls for up to 100 × 50 ms = 5 seconds.
        for (int i = 0; i < 100 && ((Byte) Play.field(SmsPayCanvas.class, "state")).byteValue() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, ((Byte) Play.field(SmsPayCanvas.class, "state")).byteValue());
    }

    private static void waitForGame() throws Exception {
        // The frame thread must end once the pay screen closes. The queued release of 5 and one
        // more frame leave the key handled as released before the assertions.
        frameThread.join(5000);
        assertFalse(frameThread.isAlive());
        Play.waitForScreen(GameCanvas.instance);
        GameCanvas.instance.keyReleased('5');
        Play.frame();
    }

    /**
     * The thread is returned, so callers can join it with a timeout when a frame may block.
     */
    private static Thread runAside(final int frames) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Play.frames(frames);
            }
        });
        thread.start();
        return thread;
    }
}
