import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    private static GameCanvas canvas;
    private static Display display;



    /**
     * Called when MIDlet is paused.
     */
    public final void pauseApp() {
        // Hides the canvas before reporting the pause, so the game can react while the MIDlet is
        // still active; canvas is static and set only by the constructor.
        canvas.hideNotify();
        notifyPaused();
    }

    /**
     * Called to signal the MIDlet to terminate.
     *
     * @param unconditional if true, then the MIDlet has to be
     *  unconditionally terminated and all resources has to be released.
     */
    public final void destroyApp(boolean unconditional) {
        // Stops the shared game thread first, so it no longer runs once the display is released.
        GameCanvas.stopGame();
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started; shows the game canvas.
     */
    public final void startApp() {
        display.setCurrent(canvas);
    }

    /**
     * Creates the game canvas and starts the game thread.
     */
    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            // If construction fails, the exception is only printed and canvas stays null, so
            // startApp and pauseApp would then fail.
            canvas = new GameCanvas (this);
            GameCanvas.gameThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
