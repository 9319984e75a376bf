/*
 * Serves as the MIDlet entry point. startApp either resumes the existing canvas or, on first
 * launch, stores the instance, initialises LogoScreen and shows GameCanvas. pauseApp forwards to
 * the canvas's hideNotify. quit and readProperty go through the stored instance, so they need
 * startApp to have run first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMIDlet extends MIDlet {
    public static MainMIDlet instance = null;

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.hideNotify();
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        Display display;
        Displayable current;
        // A resume is recognised when the display already shows something and instance is set;
        // otherwise the full start-up path runs.
        if ((current = (display = Display.getDisplay(this)).getCurrent()) != null && instance != null) {
            GameCanvas.instance.showNotify();
        } else {
            instance = this;
            LogoScreen.init();
            GameCanvas.showOn(display);
        }
    }

    public static final void quit() {
        GameCanvas.running = false;
        MusicPlayer.release();
        instance.notifyDestroyed();
    }

    public static final String readProperty(String key) {
        return instance.getAppProperty(key);
    }
}
