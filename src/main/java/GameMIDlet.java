import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    
    ExitPromo controller;

    static GameMIDlet instance;
 
    private GameCanvas gameCanvas = null;
    /**
     * Milliseconds slept between repaints, so about 14 frames per second.
     */
    private static short frameDelay = 70;
     
    private GameCanvas gameState = new GameCanvas();
    private volatile Thread thread;
    
    public GameMIDlet() {
        instance = this;
        
        // The repaint thread starts here, before startApp has shown any screen.
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void startApp() {
        // Only the first call builds the screens, so resuming after pauseApp keeps the current
        // game state.
        if (gameCanvas == null) {
            gameCanvas = gameState;
            this.controller = new ExitPromo(this, gameState);
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        // Ends the repaint loop in run.
        thread = null;
    }

    public static void shutdown() {
        instance.destroyApp(true);
        ((MIDlet) instance).notifyDestroyed();
        // Call at most once: instance is null afterwards.
        instance = null;
    }

    public void run() {
        while (thread != null) {
            // Any exception, including an interrupted sleep, is dropped so the loop keeps
            // repainting until destroyApp.
            try {
                Thread.sleep(frameDelay);
                ((Canvas) gameState).repaint();
            } catch (Exception e) {
            }
        }
    }
}
