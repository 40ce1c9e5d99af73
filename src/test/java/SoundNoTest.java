/*
 * Answers the start-up sound question with key 54 and checks that sound stays off, no sounds load,
 * options record field 1 is 0 and the main menu appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundNoTest {

    @Test
    public void noLeavesSoundOffAndOpensTheMainMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu(54);
        assertFalse(GameScreen.soundOn);
        assertNull("no sound is loaded", SoundPlayer.sounds);
        assertEquals(0, Phone.record("options")[1]);
        assertEquals("New game, Select level, Options, Help, About, Exit", Phone.menu());
    }
}
