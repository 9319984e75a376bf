/**
 * Runs the purchase step chosen by payState, which setPayState stores and each handlePayState call
 * acts on. States 0 to 3 call TaskRunner.runTask with their own record and text files. Result 3
 * counts as paid, -1 and 4 clear payState, and other values leave it set so the step repeats on
 * the next call. A -2 result is handled like payment except in state 3, where it only clears
 * payState. Paying starts the game (0), sets tdAllowed false (1), saves the unlocked mode and
 * resumes (2), or saves 30000 energy (3). State 1 waits until checkClock returns true.
 */
public final class PayDispatcher {
    public static PayDispatcher instance = new PayDispatcher();
    public static byte payState = -1;
    public static boolean tdAllowed = true;

    public static final void setPayState(int sessionId) {
        payState = (byte) sessionId;
    }

    public static final void handlePayState() {
        instance.dispatchPay();
    }

    private final void dispatchPay() {
        byte result;
        switch (payState) {
            case 0:
                if ((result = TaskRunner.runTask(MainMIDlet.instance, GameCanvas.instance, (byte) 0, "FolieTankDramaMode", "/index.i", "/pay_one_drama.txt")) != -2) {
                    if (result == -1) {
                        System.out.println("表示未知原因的错误");
                        payState = -1;
                        return;
                    }
                    if (result == 3) {
                        MenuScreen.startGame();
                        payState = -1;
                        return;
                    } else if (result == 4) {
                        payState = -1;
                        return;
                    } else {
                        return;
                    }
                } else {
                    MenuScreen.startGame();
                    payState = -1;
                    return;
                }
            case 1:
                if (tdAllowed && TaskRunner.checkClock(10, 50, false, false)) {
                    if ((result = TaskRunner.runTask(MainMIDlet.instance, GameCanvas.instance, (byte) 0, "FolieTankTDMode", "/index.i", "/pay_one_td.txt")) != -2) {
                        if (result == -1) {
                            System.out.println("表示未知原因的错误");
                            payState = -1;
                            return;
                        }
                        if (result == 3) {
                            payState = -1;
                            tdAllowed = false;
                            return;
                        } else if (result == 4) {
                            payState = -1;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        payState = -1;
                        tdAllowed = false;
                        return;
                    }
                }
                return;
            case 2:
                GameEngine.loadExistModeOpen();
                if (GameEngine.existModeOpen == 0) {
                    if ((result = TaskRunner.runTask(MainMIDlet.instance, GameCanvas.instance, (byte) 0, "FolieTankExistMode", "/index.i", "/pay_one_exist.txt")) != -2) {
                        if (result == -1) {
                            System.out.println("表示未知原因的错误");
                            payState = -1;
                            return;
                        }
                        if (result == 3) {
                            GameEngine.existModeOpen = 1;
                            GameEngine.saveExistModeOpen();
                            MenuScreen.resumeGame();
                            payState = -1;
                            return;
                        } else if (result == 4) {
                            payState = -1;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        GameEngine.existModeOpen = 1;
                        GameEngine.saveExistModeOpen();
                        MenuScreen.resumeGame();
                        payState = -1;
                        return;
                    }
                }
                MenuScreen.resumeGame();
                payState = -1;
                return;
            case 3:
                if ((result = TaskRunner.runTask(MainMIDlet.instance, GameCanvas.instance, (byte) 1, "FolieTankBuyProps", "/index2.i", "/pay_props.txt")) != -2) {
                    if (result == -1) {
                        System.out.println("表示未知原因的错误");
                        payState = -1;
                        return;
                    }
                    if (result == 3) {
                        GameEngine.energy = 30000;
                        GameEngine.saveGame();
                        payState = -1;
                        int recordSuffix = 0;
                        TaskRunner.saveRecord("FolieTankBuyProps", (byte) 0);
                        return;
                    }
                    if (result == 4) {
                        payState = -1;
                        return;
                    }
                    return;
                }
                payState = -1;
                return;
            default:
                return;
        }
    }
}
