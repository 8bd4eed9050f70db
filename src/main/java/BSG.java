import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Startup and shutdown: the first startApp creates the screen and logic thread, and the game quits
 * once that thread's logic loop returns.
 */
public final class BSG extends MIDlet implements Runnable {

    public static BSG s_midlet = null;
    private static boolean initialized = false;
    public static GameScreen s_screen = null;
    private Thread logicThread;

    public BSG() {
        s_midlet = this;
    }

    public final void startApp() {
        if (!initialized) {
            s_screen = new GameScreen(this);
            initialized = true;
            this.logicThread = new Thread(this);
            this.logicThread.start();
        } else {
            // MicroEmulator follows the showNotify of a setCurrent with a hideNotify of the
            // displayable that was current, so the canvas that is current already is left alone.
            if (Display.getDisplay(this).getCurrent() != s_screen)
                Display.getDisplay(this).setCurrent(s_screen);
            GameScreen.visible = true;
        }
    }

    public final void quit() {
        notifyDestroyed();
    }

    public final void pauseApp() {
        s_screen.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void run() {
        GameLogic.runGame();
        // Hides the screen before quitting.
        s_screen.pause();
        s_screen = null;
        quit();
    }
}
