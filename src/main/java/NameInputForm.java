/*
 * Form asking for a name of at most three characters. OK with a non-empty name submits the name
 * and score to RankStore under the game mode as a string, queues state 7, and registers two
 * buffers with header bytes 1 and 3 so the loading screen shows. It then returns the display to
 * the game canvas in full-screen mode. Back returns without saving; OK with an empty name leaves
 * the form on screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputForm
	extends Form
	implements CommandListener
{
	public  TextField	nameField	= null;
	public  Command		okCommand		= null;
	public  Command		backCommand	= null;
	
	public NameInputForm ()
	{
		super("");
		// At most three characters of any kind.
		nameField = new TextField("请输入您的名字:", "", 3,TextField.ANY);
		append(nameField);
		okCommand		= new Command("确定", Command.OK, 10);
		backCommand	= new Command("返回", Command.CANCEL, 5);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	public final void commandAction (Command c, Displayable d)
	{
		if (c == okCommand)
		{
			String	name	= nameField.getString();
			
			if (name.length() > 0)
			{
				RankStore.submitRank(new StringBuffer().append(GameEngine.gameMode).toString(), name, GameEngine.score);
				TransitionEffects.startRandomFadeIn();
				ImageManager.setNextState((byte) 7);
				ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
				ImageManager.addDataBuffer(MenuScreen.screenState, (byte) 3);
				RankStore.rankMode = GameEngine.gameMode;
				Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.instance);
				GameCanvas.instance.setFullScreenMode(true);
				return;
			}
		}
		else if (c == backCommand)
		{
			Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.instance);
			GameCanvas.instance.setFullScreenMode(true);
		}
	}
}
