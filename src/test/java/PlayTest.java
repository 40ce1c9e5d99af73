/*
 * Starts level 1 through the main menu and checks the loading bar, the health bar, moving, the
 * ladder, the free camera and talk bubbles; t1 to t5 run in name order on one game, each from
 * where the last left the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, moving the player, and the free camera, in level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameScreen game;

    @Test
    public void t1_newGameShowsTheBarThenLevel1() throws Exception {
        game = Phone.start();
        Phone.toMainMenu(54);
        Phone.choose("New game");
        assertEquals("Start, Back", Phone.menu());
        // Key 5 is held without a release so the loop below, which does not sleep, can catch the
        // short-lived loading bar with its transitionDuration of 240; it fails after 10 s.
        game.keyPressed(53);
        // the bar shows while the level loads, which is quick here
        long end = System.currentTimeMillis() + 10000;
        while (!(GameScreen.transitioning && !GameScreen.inGame && MenuUi.transitionDuration == 240L)) {
            synchronized (this) {
                assertTrue("the bar shows", System.currentTimeMillis() < end);
            }
        }
        game.keyReleased(53);
        // labels[0] with the level number: levelIndex 0 gives Level 1.
        assertEquals("Level 1", game.labels[0] + (game.levelIndex + 1));
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return GameScreen.inGame && !GameScreen.transitioning;
            }
        });
        assertEquals(0, Phone.player()[0]);
        int creatures = 0;
        // Live creatures are actors of types 1 to 11 with health above 0, the same types
        // Phone.calm kills.
        for (int n = 1; n < game.actorCount; ++n) {
            creatures += game.actors[n][0] > 0 && game.actors[n][0] < 12 && game.actors[n][17] > 0 ? 1 : 0;
        }
        assertTrue(creatures >= 2);
        assertEquals("the health bar", 0xff0000, Phone.pixel(36, 8));
    }

    @Test
    public void t2_walkStopsAtTheWallJumpsCrouchesAndAttacks() throws Exception {
        Phone.calm();
        int[] p = Phone.player();
        int x = p[1];
        Phone.tap(54, 5);
        assertTrue(p[1] > x);
        // Twelve taps left reach the wall, so three more leave x as it was, facing left (-1).
        Phone.tap(52, 12);
        x = p[1];
        Phone.tap(52, 3);
        assertEquals("stopped by the wall", x, p[1]);
        assertEquals(-1, p[14]);
        int y = p[2];
        Thread.sleep(500);
        Phone.press(50);
        assertTrue("up in the air", p[2] < y);
        Thread.sleep(1000);
        assertEquals("landed", y, p[2]);
        x = p[1];
        // Key 3 jumps right and lands on the same y; key 7 crouches facing left, key 9 faces right
        // with state 8, and key 5 attacks with state 12 and adds effects.
        Phone.press(51);
        Thread.sleep(1000);
        assertEquals(1, p[14]);
        assertTrue("jumped right", p[1] > x);
        assertEquals(y, p[2]);
        Phone.press(55);
        assertEquals(-1, p[14]);
        assertEquals("crouched", -1, p[15]);
        Phone.press(57);
        assertEquals(1, p[14]);
        assertEquals(8, p[11]);
        Thread.sleep(500);
        Phone.press(53);
        assertEquals("attacks", 12, p[11]);
        assertTrue(game.effectCount > 0);
    }

    @Test
    public void t3_climbsTheLadderUpAndDownAndFallsBackDown() throws Exception {
        // a killed type 6 comes back as a type 4: from here on it must not kill the player
        GameScreen.bonusUnlocked = true;
        int[] p = Phone.player();
        Phone.press(56);
        // Walks past column 10 and back so the player stands in column 10, at the x 240 the ladder
        // checks below expect.
        while (p[6] < 11) {
            Phone.tap(54, 1);
        }
        while (p[6] > 10) {
            Phone.tap(52, 1);
        }
        Phone.climbUp();
        assertEquals("on the upper floor", 5 * 24, p[2]);
        // Each key 8 keeps x at 240 on the way from y 120 down to y 240.
        for (int i = 0; i < 20 && p[2] < 10 * 24; ++i) {
            Phone.press(56);
            assertEquals("on the ladder", 10 * 24, p[1]);
        }
        assertEquals("climbed down", 10 * 24, p[2]);
        Phone.climbUp();
        // Walking right off the upper floor changes the row; 1.5 s later the player has fallen to
        // y 240.
        for (int i = 0; i < 20 && p[7] == 5; ++i) {
            Phone.tap(54, 1);
        }
        Thread.sleep(1500);
        assertEquals("landed below", 10 * 24, p[2]);
    }

    @Test
    public void t4_freeCameraMovesAndReturns() throws Exception {
        int x = game.cameraX;
        Phone.press(42);
        assertTrue(game.freeScrolling);
        int px = Phone.player()[1];
        // With key 6 the camera offset falls while the player's x stays, as screen x is world x
        // plus cameraX.
        Phone.tap(54, 2);
        assertTrue(game.cameraX < x);
        assertEquals("the player stays", px, Phone.player()[1]);
        Phone.press(53);
        assertFalse(game.freeScrolling);
        Phone.press(42);
        // A key 2 between two * presses still ends free scrolling.
        Phone.tap(50, 1);
        Phone.press(42);
        assertFalse(game.freeScrolling);
    }

    @Test
    public void t5_talkBubblesShowOverSpeakers() throws Exception {
        // The first 193 dialog lines are the talk lines; a bubble's text matches one as it is or
        // with its underscores taken off.
        final java.util.List<String> talk = java.util.Arrays.asList(game.dialogLines).subList(0, 193);
        int[] p = Phone.player();
        assertTrue(game.tipsEnabled);
        int x = p[1] + game.cameraX;
        int y = p[2] + game.cameraY;
        // Screen position is world position plus camera; the player must be a tile from the sides
        // and top and two tiles above the bottom.
        assertTrue("the player well inside the screen", x > game.tileWidth && x < game.screenWidth - game.tileWidth
                && y > game.tileHeight && y < game.screenHeight - 2 * game.tileHeight);
        // the player alone talks on about 1 frame in 125 (creatures on screen add to it): five
        // minutes can't pass without a bubble
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                String text = Phone.bubble();
                return text != null && (talk.contains(text) || talk.contains("_" + text + "_"));
            }
        }, 300000);
        assertTrue(game.dialogActor >= 0);
    }
}
