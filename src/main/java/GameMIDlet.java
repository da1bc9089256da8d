/*
 * Shows a single game canvas and repaints it from a background thread until the app is destroyed.
 * The constructor stores the instance and starts the thread. startApp puts the canvas on the
 * display and creates the ExitPromo. destroyApp clears the thread field, which ends the loop in
 * run, and the static shutdown uses it before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    
    ExitPromo exitPromo;

    /**
     * Set by the constructor and cleared by shutdown, so shutdown only works once per instance.
     */
    static GameMIDlet instance;
 
    private GameCanvas shownCanvas = null;
    /**
     * Milliseconds slept between repaints.
     */
    private static short frameDelay = 70;
     
    private GameCanvas canvas = new GameCanvas();
    /**
     * Volatile so that clearing it in destroyApp is seen by the repaint thread's loop test.
     */
    private volatile Thread thread;
    
    public GameMIDlet() {
        instance = this;
        
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void startApp() {
        // startApp can be called again after a pause; this guard keeps the display and ExitPromo
        // from being set up twice.
        if (shownCanvas == null) {
            shownCanvas = canvas;
            this.exitPromo = new ExitPromo(this, canvas);
            Display.getDisplay(this).setCurrent(shownCanvas);
        }
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        // Ends the repaint loop in run.
        thread = null;
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run() {
        while (thread != null) {
            // Any exception, including an interrupted sleep, is dropped so the loop keeps
            // repainting until destroyApp.
            try {
                Thread.sleep(frameDelay);
                canvas.repaint();
            } catch (Exception e) {
            }
        }
    }
}
