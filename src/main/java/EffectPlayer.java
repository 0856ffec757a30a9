/*
 * Loads MIDI effects from the jar into realized players and replays one by index from
 * GameCanvas.effects, with a 100 ms vibration, each gated by its own static flag. The flags are
 * global state: play reads them on every call, and the setters write them. Vibration needs
 * GameMidlet.midlet to be set, because it is fetched through that MIDlet's Display.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound effect, a MIDI tune loaded from the jar; the sound and vibration settings that "SETT"
 * stores and the options screen toggles.
 */
public final class EffectPlayer {

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;

    private final Player player;

    /**
     * The name is looked up from the jar root by prefixing a slash. Realizing here lets the first
     * play skip that step.
     */
    public EffectPlayer(String name) throws Exception {
        InputStream input = GameMidlet.midlet.getClass().getResourceAsStream("/" + name);
        player = Manager.createPlayer(input, "audio/midi");
        player.realize();
    }

    // plays effect i of GameCanvas.effects while sound is on, and vibrates while vibration is on
    public static void play(int i) {
        if (vibrationEnabled) {
            Display.getDisplay(GameMidlet.midlet).vibrate(100);
        }
        // Vibration comes first, so it still happens with sound off or before effects exist; a
        // missing array or slot skips only the sound. i must lie within the array, because this
        // check runs outside the try.
        if (!soundEnabled || GameCanvas.effects == null || GameCanvas.effects[i] == null) {
            return;
        }
        try {
            Player player = GameCanvas.effects[i].player;
            // Stopping and rewinding to 0 restarts an effect that is already playing from its
            // beginning, instead of letting start resume it where it left off.
            player.stop();
            player.setMediaTime(0L);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }
}
