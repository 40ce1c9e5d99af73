import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound on MIDP's media API. Each play gets a new player for the sound's file, since
 * some phones close a player once it has played; a new sound stops the one before, so the menu
 * music ends when play starts.
 */
public final class SoundPlayer {
    // The sound files' bytes, null until load; a sound that cannot be read stays null.
    static byte[][] sounds = null;
    // The sound started last and its player.
    static int current = -1;
    static Player player = null;

    static void load(String[] files) {
        sounds = new byte[files.length][];
        for (int i = 0; i < files.length; ++i) {
            try {
                // A missing file gives a null stream, so the read throws and the catch leaves that
                // sound null.
                InputStream stream = SoundPlayer.class.getResourceAsStream(files[i]);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads until read returns -1, so the whole file is taken whatever its length.
                for (int b = stream.read(); b >= 0; b = stream.read()) {
                    bytes.write(b);
                }
                stream.close();
                sounds[i] = bytes.toByteArray();
            } catch (Exception exception) {
                // sound is skipped
            }
        }
    }

    static void play(int n) {
        // The menu music loops and is not restarted while it plays.
        if (sounds[n] == null || n == GameScreen.menuMusic && current == n) {
            return;
        }
        stopAll();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[n]), "audio/x-wav");
            player.realize();
            player.prefetch();
            if (n == GameScreen.menuMusic) {
                // A loop count of -1 repeats without end, until stopAll.
                player.setLoopCount(-1);
            }
            player.start();
            // current is set only once start succeeds; a failed play leaves it at -1 from stopAll.
            current = n;
        } catch (Exception exception) {
            // sound is skipped
        }
    }

    static void stopMusic() {
        if (current == GameScreen.menuMusic) {
            stopAll();
        }
    }

    static void stopAll() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception exception) {
            // already stopped
        }
        // Cleared even when stop throws, so the next play never reuses this player.
        player = null;
        current = -1;
    }

    // The hurt feedback: the phone vibrates.
    static void playHurt() {
        // The duration is in milliseconds.
        Display.getDisplay(GameMidlet.midlet).vibrate(200);
    }
}
