/*
 * Modal alert telling the player that their GameEngine.score did not make the ranking. Either
 * command returns the display to GameCanvas in full-screen mode. The main menu command first
 * starts a random fade, sets next state 0, and passes GameCanvas.screenState with 1 and
 * MenuScreen.screenState with -1 to ImageManager.addDataBuffer.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScoreAlert extends Alert implements CommandListener {
    public Command mainMenuCommand = null;
    public Command returnCommand = null;

    public ScoreAlert() {
        super("系统提示:");
        // The message is built once in the constructor, so a later score change is not shown.
        setString(new StringBuffer("您当前的积分为").append(GameEngine.score).append(",未能列入排行榜,请再接再厉!").toString());
        setType(AlertType.INFO);
        // The alert stays up until one of its two commands is chosen.
        setTimeout(Alert.FOREVER);
        // The priorities 10 and 5 order the commands on the soft keys.
        this.mainMenuCommand = new Command("主菜单", Command.OK, 10);
        this.returnCommand = new Command("返回", Command.CANCEL, 5);
        addCommand(this.mainMenuCommand);
        addCommand(this.returnCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.mainMenuCommand) {
            TransitionEffects.startRandomFadeIn();
            ImageManager.setNextState((byte) 0);
            ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
            ImageManager.addDataBuffer(MenuScreen.screenState, (byte) -1);
            Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.instance);
            GameCanvas.instance.setFullScreenMode(true);
            return;
        }
        // Any command other than the main menu one, the return command included, only switches
        // back.
        Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.instance);
        GameCanvas.instance.setFullScreenMode(true);
    }
}
