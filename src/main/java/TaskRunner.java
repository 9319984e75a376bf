/*
 * Links the game thread and the SmsPayCanvas screen. runTask shows the screen, starts it on a new
 * thread and blocks on the shared lock until another thread stores a result with setResult and
 * calls wakeWaiters. restoreScreen puts back the Displayable given to runTask. checkClock is a
 * separate polled counter that keeps its count in SmsStorage under theClockRecord plus
 * recordSuffix.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class TaskRunner {
    private static MIDlet midlet = null;
    private static Displayable returnDisplayable = null;
    private static SmsPayCanvas task = new SmsPayCanvas();
    private static TaskRunner lock = new TaskRunner();
    private static byte result = -1;
    private static String recordSuffix = "";
    private static int clockCount = 0;
    private static int waitCount = 0;
    private static long clockStart = -1;
    private static int tickCount = -1;

    public static final byte runTask(MIDlet midlet, Displayable returnDisplayable, byte paramType, String recordName, String indexPath, String textPath) {
        // result is reset first so the wait loop runs until setResult stores a value other than
        // -1; -2 is returned at once, without showing the screen, when isSendDone is already true
        // after start.
        result = -1;
        SmsPayCanvas.start(paramType, recordName, indexPath, textPath);
        if (SmsPayCanvas.isSendDone()) {
            result = -2;
            return result;
        }
        TaskRunner.midlet = midlet;
        TaskRunner.returnDisplayable = returnDisplayable;
        Display.getDisplay(midlet).setCurrent(task);
        SmsPayCanvas.running = true;
        new Thread(task).start();
        try {
            // blocks until the pay screen reports a result
            while (result == -1) {
                // Checking result again after each wakeup keeps a notify that arrives before a
                // result is set from ending the wait.
                synchronized (lock) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Meant to be called repeatedly: a call at least 950 ms after the timing call raises
     * clockCount by one, and once clockCount reaches targetClock, clockStart becomes -2 and later
     * calls return true once per maxWaitTicks calls. tickCount starts at -1, so the stored count
     * is read only on the first call with advanceTick true.
     */
    public static final boolean checkClock(int targetClock, int maxWaitTicks, boolean advanceTick, boolean countDown) {
        if (clockStart == -2) {
            waitCount++;
            if (waitCount >= maxWaitTicks) {
                waitCount = 0;
                return true;
            }
            return false;
        }
        if (advanceTick) {
            tickCount++;
        }
        if (tickCount == 0) {
            clockCount = readClockRecord();
        }
        if (clockStart == -1) {
            clockStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - clockStart >= 950) {
            clockCount++;
            clockStart = -1;
            if (countDown) {
                SmsStorage.saveRecord(new StringBuffer("theClockRecord").append(recordSuffix).toString(), DrawUtil.intToBytes(clockCount));
            }
            if (clockCount >= targetClock) {
                clockStart = -2;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The first 4 bytes are read as an int and narrowed to a byte, so counts above 127 do not
     * survive intact; a missing record or any error gives 0.
     */
    private static final byte readClockRecord() {
        try {
            DataInputStream inputStream = SmsStorage.openRecord(new StringBuffer("theClockRecord").append(recordSuffix).toString());
            if (inputStream == null) {
                return 0;
            }
            byte[] buffer = new byte[4];
            inputStream.read(buffer);
            inputStream.close();
            int value = DrawUtil.bytesToInt(buffer);
            return (byte) value;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer("theClockRecord").append(recordSuffix).toString());
            return 0;
        }
    }

    public static final void saveRecord(String recordName, byte value) {
        SmsStorage.saveByte(recordName, value);
    }

    public static final void setTaskParams(int leftText, int rightText) {
        SmsPayCanvas.softKeyLeft = leftText;
        SmsPayCanvas.softKeyRight = rightText;
    }

    public static final void setResult(int value) {
        result = (byte) value;
    }

    public static final void restoreScreen() {
        Display.getDisplay(midlet).setCurrent(returnDisplayable);
        returnDisplayable = task;
    }

    public static final void wakeWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
