/*
 * Drives one game session through three ordered checks that share the static game and player
 * state. The checks are a fall that should end standing on tile 21, a fatal hit that must play
 * sound 1, and a round trip through a door with key 48 after which a mine must still stop the
 * player. Each test moves the player by writing pixel and tile fields straight into the player
 * array. It then polls with Phone.waitFor until the game loop reaches the expected state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tile-21 landing, the fatal-hit sound and the door under key 0, in levels 1 and 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlipsTest {
    /**
     * Set by the first test and reused by the later ones, which is why method order is fixed by
     * name.
     */
    static GameScreen game;

    /** Puts the player at pixel x, y and its tiles. */
    static void place(int x, int y) {
        // Indexes 1 and 2 hold the pixel position, 6 and 7 the tile column and row; tiles are 24
        // pixels, so x 353 gives column 14.
        int[] p = Phone.player();
        p[1] = x;
        p[2] = y;
        p[6] = x / 24;
        p[7] = y / 24;
    }

    @Test
    public void t1_aFallEndsOnTile21OnlyAsOnGround() throws Exception {
        game = Phone.start();
        Phone.toMainMenu(53);
        Phone.newGame();
        Phone.calm();
        GameScreen.bonusUnlocked = true;
        // the upper floor ends in tile 21 at column 15; the player's middle 5 pixels into it
        assertEquals(21, game.tileIds[15][7]);
        // x is 360 + 5 - 12 = 353, so the middle at x + 12 lands 5 pixels into column 15, and y 96
        // is row 4.
        place(15 * 24 + 5 - 12, 4 * 24);
        Phone.player()[11] = 11;
        Phone.player()[13] = 0;
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // Done once field 11 leaves the value 11 and the tile row has reached 10, below
                // start row 4.
                return Phone.player()[11] != 11 && Phone.player()[7] == 10;
            }
        });
        Thread.sleep(500);
        int x = Phone.player()[1];
        Phone.tap(54, 5);
        // Moving right after a tap on 54 shows the landing left the player able to walk.
        assertTrue("walks", Phone.player()[1] > x);
    }

    @Test
    public void t2_aFatalHitPlaysTheFatalSound() throws Exception {
        GameScreen.bonusUnlocked = false;
        // only the fatal-hit sound can be played
        byte[][] sounds = new byte[SoundPlayer.sounds.length][];
        // All other entries stay null, so only sound 1 has data.
        sounds[1] = SoundPlayer.sounds[1];
        SoundPlayer.sounds = sounds;
        // Field 17 starts at 5 and the wait below ends once it is zero or less.
        Phone.player()[17] = 5;
        place(2 * 24, 24);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.player()[17] <= 0;
            }
        });
        Thread.sleep(300);
        assertEquals(1, SoundPlayer.current);
        Thread.sleep(1200);
        Phone.press(53);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // Pressing 53 after the pause is expected to restore field 17 to 100.
                return Phone.player()[17] == 100;
            }
        });
    }

    @Test
    public void t3_aDoorOpenedWithZeroKeepsTheLiveMine() throws Exception {
        GameScreen.bonusUnlocked = true;
        Phone.calm();
        Phone.player()[21] = 1;
        // Column 26, row 10 is pixel 624, 240.
        place(26 * 24, 10 * 24);
        Phone.press(48);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.levelIndex == 1 && GameScreen.inGame && !GameScreen.transitioning;
            }
        });
        Phone.calm();
        Phone.walkTo(1);
        Phone.press(48);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.levelIndex == 0 && GameScreen.inGame && !GameScreen.transitioning;
            }
        });
        Phone.walkTo(21);
        // Walking toward column 21 must stop at column 23.
        assertEquals("the mine blocks", 23, Phone.player()[6]);
    }
}
