/*
 * Checks game rules directly against the running MIDlet under MidletRunner. Each test either sets
 * GameEngine, RankStore, SmsStorage and other statics by hand and calls one method, or plays
 * through Play's key presses and frames. The game keeps its state in statics shared by every test,
 * so setUp first returns to the title with empty record stores and reset counters. Several tests
 * then start a fresh game with Play.newGame before changing the live units.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the jobs rest on, each where a fault would be real.
 */
@RunWith(MidletRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        // Without this reset, a save, ranking row or clock count left by one test would change the
        // outcome of the next.
        Play.toTitle();
    }

    @Test
    public void aTransitionCoversTheNewScreenForAFewFramesThenLeavesItAlone() {
        // Stands in for the screen; after each draw, the pixel at (0, 0) shows whether the effect
        // painted over the flat fill.
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        int[] pixel = new int[1];
        TransitionEffects.startRandomSlide();
        for (int frame = 0; frame < 8; frame++) {
            g.setColor(0x336699);
            g.fillRect(0, 0, 176, 208);
            TransitionEffects.draw(g);
            screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            // The slide must cover the corner on frames 0 to 5 and leave it at the fill colour on
            // frames 6 and 7, and Play.frame advances the effect by one step between checks.
            assertEquals("frame " + frame, frame < 6, (pixel[0] & 0xFFFFFF) != 0x336699);
            Play.frame();
        }
        TransitionEffects.startRandomFadeIn();
        g.setColor(0x336699);
        g.fillRect(0, 0, 176, 208);
        TransitionEffects.draw(g);
        // The fade-in is read at the centre, (88, 104), which is half of 176 by 208, on its first
        // draw.
        screen.getRGB(pixel, 0, 1, 88, 104, 1, 1);
        assertTrue("veiled", (pixel[0] & 0xFFFFFF) != 0x336699);
    }

    @Test
    public void pathfinderGoesAroundAWallInStraightStepsAndFindsNoneWhenWalledIn() {
        // Path entries are {row, col}, matching objectLayer[row][col] as the loop below reads it.
        GameEngine.baseLayer = new byte[5][5];
        GameEngine.objectLayer = new byte[5][5];
        for (int row = 0; row < 4; row++) {
            // Column 2 is walled on rows 0 to 3, so row 4 is the only gap.
            GameEngine.objectLayer[row][2] = 64;
        }
        int[][] path = new Pathfinder(0, 0, 0, 4).buildPath();
        // Down four rows, across four columns and up again: no diagonal cuts the wall's end.
        assertEquals(13, path.length);
        // The start cell plus 4 + 4 + 4 steps gives 13 cells, so the goal is at index 12.
        assertArrayEquals(new int[] {0, 0}, path[0]);
        assertArrayEquals(new int[] {0, 4}, path[12]);
        for (int i = 1; i < path.length; i++) {
            // Every step changes one coordinate by exactly one, and every cell on the path holds
            // less than 54.
            assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
            assertTrue(GameEngine.objectLayer[path[i][0]][path[i][1]] < 54);
        }
        // A value of 54 closes the gap at row 4, so the search must give null rather than a path
        // through it.
        GameEngine.objectLayer[4][2] = 54;
        assertNull(new Pathfinder(0, 0, 0, 4).buildPath());
        assertNull("already there", new Pathfinder(0, 0, 0, 0).buildPath());
    }

    @Test
    public void towerDefenceRefusesATowerThatCutsEverySpawnOffTheCore() throws Exception {
        Play.newGame(Play.TOWER_DEFENCE);
        // Cells are 20 pixels square, so a core at x = 100 lies in column 5.
        int coreRow = GameEngine.core.y / 20;
        int coreCol = GameEngine.core.x / 20;
        // Row 5 becomes a wall from column 2 on; beside the wall at (4, 0), (5, 1) is the only way down.
        for (int col = 2; col < GameEngine.mapCols; col++) {
            GameEngine.objectLayer[5][col] = 64;
        }
        // The trial wall at (5, 1) would cut the core off, so the answer is false, and the cell
        // must be 0 again afterwards.
        assertFalse(GameEngine.hasOpenPath(5, 1, coreRow, coreCol));
        assertEquals("the trial wall is taken down", 0, GameEngine.objectLayer[5][1]);
        assertTrue(GameEngine.hasOpenPath(9, 0, coreRow, coreCol));
        GameEngine.selectedRow = 5;
        GameEngine.selectedCol = 1;
        // With the cursor on that same cell, building is refused and clueIndex stays 0.
        assertFalse(GameEngine.canBuildAt());
        assertEquals(0, GameEngine.clueIndex);
    }

    @Test
    public void overlapIsTheDepthOnEachAxisAndDamageHasItsFloors() throws Exception {
        // The rectangles span x 0..20 and 15..35, so they overlap 5 across and the full 20 down.
        // At x = 20 the edges only touch, and at 19 one pixel overlaps.
        assertArrayEquals(new int[] {5, 20}, GameEngine.computeOverlap(0, 0, 20, 20, 15, 0, 20, 20, 0));
        assertNull("edges touching", GameEngine.computeOverlap(0, 0, 20, 20, 20, 0, 20, 20, 0));
        assertArrayEquals(new int[] {1, 20}, GameEngine.computeOverlap(0, 0, 20, 20, 19, 0, 20, 20, 0));
        assertNull("one pixel is not enough with pad -1", GameEngine.computeOverlap(0, 0, 20, 20, 19, 0, 20, 20, -1));

        Play.newGame(Play.STORY);
        // The first unit of a fresh story level is taken as the enemy to damage.
        Creature enemy = (Creature) GameEngine.units.elementAt(0);
        enemy.hp = 500;
        enemy.defence = 80;
        // The air strike's area damage is 100 less defense, but at least 50.
        GameEngine.damageUnitsInArea(enemy.posX, enemy.posY, 20, 20);
        // With defence 80, 100 − 80 is below 50, so 50 is taken and 500 − 50 = 450. With defence
        // 20 the hit is 80, leaving 370, and the chain blast's floor of 10 leaves 360.
        assertEquals(450, enemy.hp);
        enemy.defence = 20;
        GameEngine.damageUnitsInArea(enemy.posX, enemy.posY, 20, 20);
        assertEquals(370, enemy.hp);
        // A chain blast hits for 30 less defense, but at least 10.
        enemy.defence = 100;
        GameEngine.attackAt(enemy.posY / 20, enemy.posX / 20);
        assertEquals(360, enemy.hp);
    }

    @Test
    public void aTankLostWithLivesLeftComesBackAtTheStartShieldedAndIsDrawn() throws Exception {
        Play.newGame(Play.STORY);
        Creature player = GameEngine.player;
        int startX = player.posX;
        int startY = player.posY;
        // Moving first puts the tank away from its start, so the respawn check can tell the two
        // points apart.
        Play.hold(Play.UP, 4);
        assertTrue(player.posY < startY);
        // The shield is cleared so the blast lands, and with hp 1 it must drop to exactly 0.
        player.shieldTimer = 0;
        player.hp = 1;
        GameEngine.attackAt(player.posY / 20, player.posX / 20);
        assertEquals(0, player.hp);
        // After 20 frames the lost tank must be back at its start, at full hp and shielded, and
        // render must not throw while drawing it.
        Play.frames(20);
        assertEquals(startX, player.posX);
        assertEquals(startY, player.posY);
        assertEquals(player.maxHp, player.hp);
        assertTrue(player.shieldTimer > 0);
        GameEngine.render(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void theEngineerTankFiresAtTheMapsTopEdgeAndPlayGoesOn() throws Exception {
        Play.newGame(Play.STORY, 2);
        // Standing at the top edge, facing it.
        GameEngine.player.posY = 0;
        // A one-frame hold turns the tank to direction 0 without moving it past the edge.
        Play.hold(Play.UP, 1);
        assertEquals(0, GameEngine.player.direction);
        // Role 2's kinds 8 to 11 look for a wall to pick up in the cell ahead, here off the map.
        Play.press('5');
        // A screenState of −1 means play goes on; firing with no cell ahead must not throw.
        assertEquals("playing", -1, GameEngine.screenState);
    }

    @Test
    public void aLostLevelIsARecordOnlyWhenItBeatsTheLowestRankedScore() throws Exception {
        Play.newGame(Play.STORY);
        // This seeds mode "0" with a lowest score of 0, as the ranking test shows for mode "1". A
        // score of 0 does not beat it, but 1 does.
        RankStore.submitRank("0", null, 0);
        GameEngine.score = 0;
        GameEngine.damageCore(GameEngine.core.y / 20, GameEngine.core.x / 20, 10000);
        assertFalse(GameEngine.newRecord);

        Play.newGame(Play.STORY);
        GameEngine.score = 1;
        GameEngine.damageCore(GameEngine.core.y / 20, GameEngine.core.x / 20, 10000);
        assertTrue(GameEngine.newRecord);

        Play.newGame(Play.STORY);
        GameEngine.score = 0;
        GameEngine.damageCore(GameEngine.core.y / 20, GameEngine.core.x / 20, 10000);
        // newRecord must be set again for each level rather than carried over from the last one.
        assertFalse("not kept from the last level", GameEngine.newRecord);
    }

    @Test
    public void rankingKeepsItsRowsSortedAndItsLowestScoreAsTheBar() {
        RankStore.rankMode = 1;
        RankStore.submitRank("1", null, 0);
        assertEquals(0, RankStore.getLowestScore("1"));
        RankStore.submitRank("1", "X", 150);
        // The 150 row pushes out the row that scored 0, leaving 111 as the new lowest.
        assertEquals("the old lowest row is gone", 111, RankStore.getLowestScore("1"));
        RankStore.loadRanks("1");
        assertEquals(RankStore.rankCount, RankStore.rankNames.length);
        for (int i = 1; i < RankStore.rankScores.length; i++) {
            assertTrue(RankStore.rankScores[i - 1] >= RankStore.rankScores[i]);
        }
        // At 150, X sits just above the last row, which scores 111.
        assertEquals("X", RankStore.rankNames[RankStore.rankCount - 2]);
    }

    @Test
    public void clockCountsSecondsFromTheStoredCountThenAnswersEveryFewCalls() throws Exception {
        // The stored count of 1 is four bytes written under this name.
        SmsStorage.saveRecord("theClockRecord", DrawUtil.intToBytes(1));
        assertFalse(TaskRunner.checkClock(2, 3, true, true));
        // This is a real one-second wait, so the test takes at least that long.
        Thread.sleep(1000);
        assertTrue("one more second reaches 2", TaskRunner.checkClock(2, 3, false, true));
        DataInputStream stored = SmsStorage.openRecord("theClockRecord");
        byte[] bytes = new byte[4];
        stored.read(bytes);
        // Reaching the target writes the count of 2 back to the record.
        assertEquals(2, DrawUtil.bytesToInt(bytes));
        assertFalse(TaskRunner.checkClock(2, 3, false, true));
        assertFalse(TaskRunner.checkClock(2, 3, false, true));
        // After that, the answer is true only on every third call here: false, false, true.
        assertTrue(TaskRunner.checkClock(2, 3, false, true));
    }

    @Test
    public void aSavedGameLoadsBackAndASecondSaveReplacesIt() {
        // Mode 1 saves to slot 1, and setUp has emptied the stores, so no slot exists yet.
        GameEngine.gameMode = 1;
        assertFalse(GameEngine.hasSaveSlot(1));
        GameEngine.money = 1234;
        GameEngine.score = 56;
        GameEngine.level = 3;
        GameEngine.unlockedLevel = 4;
        GameEngine.characterType = 2;
        GameEngine.energy = 7;
        GameEngine.saveGame();
        // Clearing these fields makes the asserts below prove that loadGame restored them, not
        // that they survived.
        GameEngine.resetStats();
        GameEngine.characterType = 0;
        GameEngine.energy = 0;
        assertTrue(GameEngine.loadGame());
        assertEquals(1234, GameEngine.money);
        assertEquals(56, GameEngine.score);
        assertEquals(3, GameEngine.level);
        assertEquals(4, GameEngine.unlockedLevel);
        assertEquals(2, GameEngine.characterType);
        assertEquals(7, GameEngine.energy);
        // A second save replaces the first rather than adding a slot, and slot 2 is never written.
        GameEngine.money = 99;
        GameEngine.saveGame();
        GameEngine.money = 0;
        GameEngine.loadGame();
        assertEquals(99, GameEngine.money);
        assertTrue(GameEngine.hasSaveSlot(1));
        assertFalse(GameEngine.hasSaveSlot(2));
    }

    @Test
    public void continuingLoadsTheSaveOfTheChosenModeNotTheLastOnePlayed() {
        // Mode 1 is saved with level 1 and mode 0 with level 3, so the last save belongs to the
        // story.
        GameEngine.gameMode = 1;
        GameEngine.unlockedLevel = 1;
        GameEngine.saveGame();
        GameEngine.gameMode = 0;
        GameEngine.unlockedLevel = 3;
        GameEngine.saveGame();
        // The story's stage 04 is picked, and left again.
        Play.choose(Play.STORY);
        Play.press('5');
        Play.load();
        Play.press(Play.LEFT);
        Play.press(Play.RIGHT_SOFT);
        Play.load();
        Play.choose(Play.TOWER_DEFENCE);
        // With a tower defence save present, the title asks whether to continue, and 5 accepts.
        assertTrue(MenuScreen.recordPrompt);
        Play.press('5');
        Play.load();
        assertEquals("stage selection", 9, MenuScreen.screenState[0]);
        // The level comes from mode 1's save, not from the story's later one.
        assertEquals(1, GameEngine.unlockedLevel);
        assertEquals("stage 01", 0, MenuScreen.stage);
    }

    @Test
    public void aLoadOfTwoBuffersBesideTheCanvasStateEndsOnTheScreenItCovered() {
        // This buffer is not the canvas's, and the load must still write 1 into it.
        byte[] other = new byte[1];
        ImageManager.setNextState((byte) 0);
        ImageManager.addDataBuffer(MenuScreen.screenState, (byte) -1);
        ImageManager.addDataBuffer(other, (byte) 1);
        Play.load();
        assertEquals("the title menu", 1, GameCanvas.getScreenState());
        assertEquals(1, other[0]);
    }

    @Test
    public void textWrapsAtEachLineEndWhetherCrLfOrABareNewline() {
        // Blank lines from doubled line ends are dropped, and a width of 1000 keeps any line from
        // breaking on width.
        assertArrayEquals(new String[] {"ab", "cd", "ef"}, DrawUtil.wrapText("ab\r\ncd\r\n\r\nef", 1000, DrawUtil.font));
        assertArrayEquals(new String[] {"ab", "cd", "ef"}, DrawUtil.wrapText("ab\ncd\n\nef", 1000, DrawUtil.font));
    }

    @Test
    public void musicWhoseTrackCannotLoadStaysSilent() {
        boolean enabled = MusicPlayer.enabled;
        MusicPlayer.enabled = true;
        try {
            // The test passes if play returns without throwing, and the finally block restores the
            // sound setting for later tests.
            MusicPlayer.play("none", -1);
        } finally {
            MusicPlayer.enabled = enabled;
        }
    }

    @Test
    public void smsStorageKeepsOneRecordPerNameUntilDeleted() throws Exception {
        // A missing record reads as 0 and opens as null, two saves keep only the last value, and a
        // delete returns it to 0.
        assertEquals(0, SmsStorage.readByte("FolieTankBuyProps"));
        assertNull(SmsStorage.openRecord("FolieTankBuyProps"));
        SmsStorage.saveByte("FolieTankBuyProps", (byte) 1);
        SmsStorage.saveByte("FolieTankBuyProps", (byte) 2);
        assertEquals(2, SmsStorage.readByte("FolieTankBuyProps"));
        SmsStorage.deleteRecord("FolieTankBuyProps");
        assertEquals(0, SmsStorage.readByte("FolieTankBuyProps"));
        // The same string matches as the port but not as the command.
        SmsStorage.setConfig("1065", "TK");
        assertTrue(SmsStorage.matchesPort("1065"));
        assertFalse(SmsStorage.matchesCommand("1065"));
    }
}
