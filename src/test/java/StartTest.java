/*
 * Runs one MIDlet session in three ordered tests that depend on each other: the start-up sequence
 * up to the sound question, a yes answer that leads to the main menu, and Exit after a vibration
 * change. Each step polls the shared GameScreen with Phone.waitFor, so the tests rely on
 * NAME_ASCENDING order and a single Phone.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the sound question answered yes, and Exit, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void t1_splashThenLogoThenSoundQuestion() throws Exception {
        final GameScreen game = Phone.start();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // The splash stage, with the background loaded while the logo is still absent.
                return game.backgroundImage != null && game.logoImage == null;
            }
        });
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.logoImage != null;
            }
        });
        // The logo starts right of the screen centre and must move until logoX equals
        // screenCenterX.
        assertTrue(game.logoX > game.screenCenterX);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.logoX == game.screenCenterX;
            }
        });
        // The pause shows the intro text does not appear by itself once the logo stops.
        Thread.sleep(500);
        assertNull("waits for a key", game.introText);
        Phone.press(53);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.introText != null;
            }
        });
        assertEquals("Enable sound?", game.introText);
    }

    @Test
    public void t2_yesTurnsSoundOnAndOpensTheMainMenu() throws Exception {
        // t1 left the sound question showing, so key 53 here is the yes answer.
        Phone.press(53);
        Phone.waitForMenu();
        assertTrue(GameScreen.soundOn);
        assertEquals("the menu music plays", GameScreen.menuMusic, SoundPlayer.current);
        assertEquals(1, Phone.record("options")[1]);
        assertEquals("New game, Select level, Options, Help, About, Exit", Phone.menu());
    }

    @Test
    public void t3_exitSavesTheSettingsAndEnds() throws Exception {
        Phone.choose("Options");
        Phone.choose("Vibration on");
        Phone.choose("Back");
        Phone.choose("Exit");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // Exit counts as done once the emulator's current MIDlet is no longer this game's.
                return org.microemu.MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet;
            }
        });
        assertNotSame(GameMidlet.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        // The record is read after exit, so field 2 holds what Exit stored.
        assertEquals("vibration off is saved", 0, Phone.record("options")[2]);
    }
}
