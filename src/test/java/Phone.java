import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless phone, as the README's start command does in a
 * window, presses its keys and reads the game's fields. The MIDlet's classes live in
 * MicroEmulator's MIDlet class loader, so they are reached by reflection. One phone a JVM.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY0 = 48, KEY5 = 53;

    private static boolean started;
    /** Everything the phone printed, for the stack traces of exceptions thrown in the game. */
    static final java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "GameMIDlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && get("GameCanvas.instance") != null);
    }

    private static java.io.PrintStream tee(final java.io.PrintStream to) {
        return new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                synchronized (log) {
                    log.write(b);
                }
                to.write(b);
            }
        }, true);
    }

    /**
     * The exceptions printed with a frame of the game's own code, less the ones the game catches
     * itself when no save or no audio line exists.
     */
    static String gameErrors() throws Exception {
        StringBuilder found = new StringBuilder();
        String text;
        synchronized (log) {
            text = log.toString("UTF-8");
        }
        for (String trace : text.split("\n(?=\\S)")) {
            if (trace.matches("(?s).*\n\\s+at (GameCanvas|BattleScreen|Player2|TileMap|SpriteDrawer|LevelScript|ItemUtil|GameData|MusicPlayer|GameMIDlet|ExitPromo)\\..*")
                    && !trace.matches("(?s)^\\S*(RecordStore|InvalidRecordID|MidiUnavailable).*")) {
                found.append(trace).append('\n');
            }
        }
        return found.toString();
    }

    static Class<?> type(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    /** A static field and a path of fields and array indexes from it: "GameCanvas.instance.game.actors.0.hp". */
    static Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object value = null;
        Class<?> owner = type(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (value != null && value.getClass().isArray()) {
                value = Array.get(value, Integer.parseInt(parts[i]));
            } else {
                Field field = field(value == null ? owner : value.getClass(), parts[i]);
                value = field.get(value);
            }
            if (value == null && i < parts.length - 1) {
                return null;
            }
        }
        return value;
    }

    static void set(String path, Object newValue) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = get(path.substring(0, dot));
        String name = path.substring(dot + 1);
        if (owner == null) {
            field(type(path.substring(0, dot)), name).set(null, newValue);
        } else if (owner.getClass().isArray()) {
            Array.set(owner, Integer.parseInt(name), newValue);
        } else {
            field(owner.getClass(), name).set(owner, newValue);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** Calls a method of the object at path (or of a class, for a static one) with the given arguments. */
    static Object call(String path, String method, Object... args) throws Exception {
        Object target = path.indexOf('.') < 0 ? null : get(path);
        Class<?> c = target == null ? type(path) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static int state() throws Exception {
        return ((Number) get("GameCanvas.state")).intValue();
    }

    static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    /** Presses keys one by one; a key is sent once a notice shown on the screen has gone, as the game drops keys until then. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            waitFor("the notice to go", () -> get("GameCanvas.instance") == null || !(Boolean) get("GameCanvas.instance.noticeShowing"));
            hold(key, 60);
            onEventThread(() -> true);
            Thread.sleep(150);
        }
    }

    /**
     * Runs job on the phone's event thread, which paints the frames and takes the keys, so it runs
     * between two frames and after every key sent so far; returns once it has run.
     */
    static void onEventThread(Check job) throws Exception {
        java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            try {
                done.complete(job.ok());
            } catch (Exception e) {
                done.completeExceptionally(e);
            }
        });
        waitFor("the phone's event thread", done::isDone);
        done.get();
    }

    /** Puts the villagers who wander (wanderMode) off the map and stills them, so they stand in no one's path. */
    static void moveWanderersAway() throws Exception {
        onEventThread(() -> {
            Object[] npcs = (Object[]) get("GameCanvas.instance.game.npcs");
            for (int i = 0; i < npcs.length; i++) {
                String npc = "GameCanvas.instance.game.npcs." + i;
                if (num(npc + ".wanderMode") != 0) {
                    set(npc + ".wanderMode", (byte) 0);
                    call(npc, "setState", (byte) 0);
                    set(npc + ".x", -100);
                    set(npc + ".y", -100);
                }
            }
            return true;
        });
    }

    static void hold(int key, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Moves a menu cursor held in GameCanvas.frame with key until it shows item. */
    static void menuTo(int item, int key) throws Exception {
        for (int i = 0; i < 10 && num("GameCanvas.frame") != item; i++) {
            press(key);
        }
        if (num("GameCanvas.frame") != item) {
            throw new AssertionError("menu item " + item + " not reached");
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 30000, check);
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the game has painted n more frames. */
    static void waitFrames(int n) throws Exception {
        int from = num("GameCanvas.frameCount");
        waitFor(n + " frames", () -> num("GameCanvas.frameCount") >= from + n);
    }

    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
    }

    /** The hero on the map: actors[partyOrder[0]]. */
    static Object leader() throws Exception {
        return get("GameCanvas.instance.game.actors." + num("BattleScreen.partyOrder.0"));
    }

    static int[] leaderXY() throws Exception {
        Object hero = leader();
        return new int[] {field(hero.getClass(), "x").getInt(hero), field(hero.getClass(), "y").getInt(hero)};
    }

    /**
     * Holds a direction key until the leader's x (axis 0) or y (axis 1) reaches target. When
     * something stops the hero it tries again a few times, since villagers wander out of the way.
     */
    static void walk(int axis, int target) throws Exception {
        for (int attempt = 0; attempt < 4 && Math.abs(target - leaderXY()[axis]) >= 4; attempt++) {
            int key = axis == 0 ? (target < leaderXY()[0] ? LEFT : RIGHT) : (target < leaderXY()[1] ? UP : DOWN);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            int last = leaderXY()[axis], still = 0;
            while (Math.abs(target - leaderXY()[axis]) >= 4 && still < 20) {
                Thread.sleep(20);
                int now = leaderXY()[axis];
                still = now == last ? still + 1 : 0;
                last = now;
            }
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            Thread.sleep(300);
        }
    }

    /** From the sound question: no sound, the loading screen, "press any key", the title. */
    static void toTitle() throws Exception {
        waitState(12);
        press(SOFT_RIGHT);
        waitState(0);
        press(KEY5);
        waitState(2);
    }

    /** From the title: the first item (new game or continue), loading, then play on the map. */
    static void startFromTitle() throws Exception {
        press(KEY5);
        waitState(1);
        waitFor("play", () -> state() == 7 || state() == 10);
    }

    /** Starts the phone, chooses no sound and a new game, and plays the opening scene to its end on stage 1. */
    static void newGame() throws Exception {
        start();
        toTitle();
        startFromTitle();
        finishScene();
    }

    /** Advances dialogue with 5 until the map is played again with no scene running. */
    static void finishScene() throws Exception {
        waitFor("the scene to end", () -> {
            if (state() == 10) {
                press(KEY5);
            }
            return state() == 7 && !((Boolean) get("GameCanvas.instance.game.eventRunning"));
        });
    }
}
