/*
 * Writes an options record before the game reads it and checks the settings, Continue and the
 * Select level list it brings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void settingsAreReadBackAndSelectLevelListsTheLevelsReached() throws Exception {
        final GameScreen game = Phone.start();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.logoImage != null;
            }
        });
        // what an earlier run that saved in level 3 left: highest level 2, sound, vibration,
        // saved game, detail, tips
        RecordStore store = RecordStore.openRecordStore("options", true);
        // Traced: highest level 2, sound 0, vibration 0 so sfxEnabled is false, a saved game so
        // Continue shows, detail 1, tips 0.
        store.addRecord(new byte[]{2, 0, 0, 1, 1, 0}, 0, 6);
        store.closeRecordStore();
        Phone.toMainMenu(54);
        assertFalse(game.tipsEnabled);
        assertEquals(1, game.detailLevel);
        assertFalse(GameScreen.sfxEnabled);
        assertEquals(2, game.highestLevel);
        assertEquals("New game, Continue, Select level, Options, Help, About, Exit", Phone.menu());
        Phone.choose("Select level");
        // Highest level 2 lists levels 0 to 2 plus Back.
        assertEquals("The Gate, Old Road, Dark Wood, Back", Phone.menu());
        Phone.choose("Dark Wood");
        Phone.waitForPlay();
        assertEquals(2, game.levelIndex);
    }
}
