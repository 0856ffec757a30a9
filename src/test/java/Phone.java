/*
 * Drives the game under MicroEmulator's headless mode from JUnit. start launches the MIDlet on its
 * own thread and waits for the main menu. press sends a key down and up with pauses, and waitFor
 * and waitState poll GameCanvas statics until a condition holds. Every helper reads the game's
 * live static state, so start must have run first. field, lineStart and call reach private statics
 * and methods of GameCanvas by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts GameMidlet in MicroEmulator without a window, as the README starts it, and
 * plays it through the phone's keys.
 */
final class Phone {

    /**
     * Negative codes cover the arrows, select and the soft keys; digits and '*' are pressed by
     * their char values, which widen to int.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    // starts the MIDlet and waits for the main menu
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The emulator runs on its own thread so that this method can poll for the MIDlet while it
        // starts.
        new Thread(() -> org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"})).start();
        // Waits up to 30 s for startApp to set GameMidlet.midlet. If that times out, control falls
        // through to waitFor, which fails after its own 20 s.
        long end = System.currentTimeMillis() + 30000;
        while (GameMidlet.midlet == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        waitFor(() -> GameCanvas.gameState == 1);
    }

    // from the main menu: new game with the default name, past the opening message, on the map
    static void newGame() throws Exception {
        press(SELECT);
        waitState(12);
        press(SOFT_RIGHT);
        waitState(7);
        press(SELECT);
        waitState(0);
        // The map must also stop being blocked before the first map key is sent.
        waitFor(() -> !GameCanvas.blocked);
    }

    // moves the map cursor onto map cell x, y, then selects it twice: plan the path, walk it
    static void walkTo(int x, int y) throws Exception {
        // The map cell under the cursor is the cursor cell plus the camera offset in whole cells;
        // for example, cursorX2 3 with cameraX 32 on 16-pixel cells is cell 5. The value is
        // re-read after every press, because a press can scroll the camera as well as move the
        // cursor.
        while (GameCanvas.cursorX2 + GameCanvas.cameraX / GameCanvas.cellWidth2 != x) {
            press(GameCanvas.cursorX2 + GameCanvas.cameraX / GameCanvas.cellWidth2 < x ? RIGHT : LEFT);
        }
        while (GameCanvas.cursorRow2 + GameCanvas.cameraY / GameCanvas.cellHeight2 != y) {
            press(GameCanvas.cursorRow2 + GameCanvas.cameraY / GameCanvas.cellHeight2 < y ? DOWN : UP);
        }
        press(SELECT);
        press(SELECT);
        waitFor(() -> !GameCanvas.gameOver && !GameCanvas.blocked);
        Thread.sleep(300);
    }

    // the map menu (left soft key on the map): status, list, items, army, quests, overview, end of day
    static void mapMenu(int row, int state) throws Exception {
        press(SOFT_LEFT);
        waitState(15);
        press(DOWN, row);
        press(SELECT);
        waitState(state);
    }

    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The 80 ms hold and the 250 ms gap keep presses apart; RulesTest shows that a second key
        // within 200 ms is ignored in menus.
        Thread.sleep(80);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(250);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Polls every 20 ms for up to 20 s. On timeout, the error names the current gameState to show
     * where the game stalled, and exceptions thrown by the condition propagate.
     */
    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameCanvas.gameState);
            }
            Thread.sleep(20);
        }
    }

    // waits until the state is entered and its first frames are drawn
    static void waitState(int state) throws Exception {
        waitFor(() -> GameCanvas.gameState == state && GameCanvas.nextScreen == 300);
        Thread.sleep(300);
    }

    /**
     * Reads a static of GameCanvas, private or not. Primitives come back boxed, so callers cast,
     * as in (short) field("activeUnit").
     */
    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // where text line id starts among the glyphs of t0
    static short lineStart(int id) throws Exception {
        return ((short[]) field("lineStarts"))[id];
    }

    /**
     * The method is found by name and exact parameter types, so callers pass short.class and the
     * like to match. Exceptions thrown inside arrive wrapped in InvocationTargetException.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Unlike BooleanSupplier, this lets conditions throw checked exceptions.
     */
    interface Condition {
        boolean holds() throws Exception;
    }
}
