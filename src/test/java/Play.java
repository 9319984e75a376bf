import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Drives the running MIDlet as a player would: each frame of the canvas loop is run and painted
 * here, and keys go in as the phone's key codes.
 */
final class Play {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;
    /** Title menu entries. */
    static final int STORY = 0, TOWER_DEFENCE = 1, SURVIVAL = 2, RANKING = 3, SETTINGS = 4, HELP = 5, ABOUT = 6;
    /** Frames the logos took before the sound prompt answered 5; -1 before the start. */
    static int logoFrames = -1;
    /** Whether that 5 turned the sound on. */
    static boolean soundOnAtStart = false;

    /** The first time: from the logos through the sound prompt and the loading screen to the title. */
    static void start() throws Exception {
        if (logoFrames == -1) {
            clearRecords();
            logoFrames = 0;
            while (GameCanvas.getScreenState() == 0 && logoFrames < 200) {
                press('5');
                logoFrames += 2;
            }
            soundOnAtStart = MusicPlayer.enabled;
            load();
        }
    }

    /** One frame of the loop; its repaint is served by the emulator's display at once. */
    static void frame() {
        GameCanvas.runFrame();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        frame();
        GameCanvas.instance.keyReleased(key);
        frame();
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for some frames, as the build cursor and the tank read it. */
    static void hold(int key, int count) {
        GameCanvas.instance.keyPressed(key);
        frames(count);
        GameCanvas.instance.keyReleased(key);
        frame();
    }

    /** Runs the queued load and leaves the loading screen with 5, as its prompt says. */
    static void load() {
        assertEquals("loading screen", 3, GameCanvas.getScreenState());
        frame();
        press('5');
    }

    static Displayable current() {
        return Display.getDisplay(MainMIDlet.instance).getCurrent();
    }

    /** The display changes screens on its own thread. */
    static void waitForScreen(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 100 && current() != screen; i++) {
            Thread.sleep(20);
        }
        assertSame(screen, current());
    }

    /** Empties the record stores: no saves, rankings or purchases. */
    static void clearRecords() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        GameEngine.existModeOpen = 0;
    }

    /** A fresh start at the title menu, taking the way back that the pause menu takes. */
    static void toTitle() throws Exception {
        start();
        if (GameCanvas.getScreenState() == 3) {
            load();
        }
        clearRecords();
        GameEngine.resetStats();
        PayDispatcher.payState = -1;
        PayDispatcher.tdAllowed = true;
        setField(TaskRunner.class, "clockStart", new Long(-1));
        setField(TaskRunner.class, "waitCount", new Integer(0));
        MenuScreen.recordPrompt = false;
        MenuScreen.introPending = false;
        GameEngine.helpState = -1;
        TransitionEffects.startRandomFadeIn();
        ImageManager.setNextState((byte) 0);
        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
        ImageManager.addDataBuffer(MenuScreen.screenState, (byte) -1);
        load();
        assertEquals(1, GameCanvas.getScreenState());
        assertEquals(-1, MenuScreen.screenState[0]);
    }

    /** Turns a wheel down to an entry; each turn takes four frames. */
    static void turn(ScrollWheel wheel, int entry) {
        for (int turns = 0; wheel.selectedIndex != entry && turns < 8; turns++) {
            press(DOWN);
            frames(4);
        }
        assertEquals(entry, wheel.selectedIndex);
    }

    /** Turns the title wheel to an entry and chooses it. */
    static void choose(int entry) {
        turn(MenuScreen.menu, entry);
        press('5');
    }

    /** A private static of a game class, for what the screens do not show in a field of their own. */
    static Object field(Class owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setField(Class owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Story or tower defence from the title: role 1, or the one named, is chosen, and the story's dialog is read. */
    static void newGame(int entry) throws Exception {
        newGame(entry, 1);
    }

    static void newGame(int entry, int role) throws Exception {
        toTitle();
        choose(entry);
        load();
        assertEquals("role selection", 8, MenuScreen.screenState[0]);
        for (int i = 0; i < 3 && MenuScreen.roleIndex != role; i++) {
            press(RIGHT);
        }
        press('5');
        if (entry == STORY) {
            load();
            assertTrue(DialogScript.dialogActive);
            for (int i = 0; GameCanvas.getScreenState() == 1 && i < 10; i++) {
                press('5');
            }
        }
        load();
        assertEquals("playing", 2, GameCanvas.getScreenState());
    }
}
