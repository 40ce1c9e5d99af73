/*
 * Works the in-game # menu and the main menu in one game started by t1; name order runs t1 to t8
 * and each test starts from the screen the last one left. Settings and saves are read back from
 * the record stores alc and options that the game writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, its settings, saves, and the main menu's Options, Help and About. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen game;

    /**
     * The box menu's labels as one string, such as [Continue, Restart level].
     */
    static String items() {
        return Arrays.asList(MenuUi.items).toString();
    }

    @Test
    public void t1_hashOpensAndClosesTheBoxMenu() throws Exception {
        game = Phone.start();
        Phone.toMainMenu(54);
        Phone.newGame();
        Phone.calm();
        GameScreen.bonusUnlocked = true;
        Phone.press(35);
        Phone.pick("Continue");
        Phone.waitForPlay();
        Phone.press(35);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return MenuUi.items != null && MenuUi.velocityX == 0 && MenuUi.velocityY == 0;
            }
        });
        assertEquals("[Continue, Restart level, Tips on, Sound off, Detail low, Save game, Load game, Main menu, Exit]", items());
        // A second # closes the box, and five taps of key 6 then still move the player right.
        Phone.press(35);
        Phone.waitForPlay();
        int x = Phone.player()[1];
        Phone.tap(54, 5);
        assertTrue("play goes on", Phone.player()[1] > x);
    }

    @Test
    public void t2_restartResetsThePlayer() throws Exception {
        int[] p = Phone.player();
        // Weapon 3 and health 40, so the restart's reset to 100, no weapon and column 2 can be
        // seen.
        p[12] = 3;
        p[17] = 40;
        Phone.press(35);
        Phone.pick("Restart level");
        Phone.waitForPlay();
        p = Phone.player();
        assertEquals(100, p[17]);
        assertEquals(0, p[12]);
        assertEquals(2, p[6]);
    }

    @Test
    public void t3_tipsSoundAndDetailSwitch() throws Exception {
        Phone.press(35);
        // Each pick flips a setting and its label: two picks of the tips row bring tips back on, a
        // third leaves them off, and detail steps 0, 1, 2 and back to 0.
        Phone.pick("Tips on");
        Phone.pick("Tips off");
        assertTrue(game.tipsEnabled);
        Phone.pick("Tips on");
        assertFalse(game.tipsEnabled);
        Phone.pick("Sound off");
        assertTrue(GameScreen.soundOn);
        Phone.pick("Sound on");
        assertFalse(GameScreen.soundOn);
        assertEquals("sound off stops all sound", -1, SoundPlayer.current);
        Phone.pick("Detail low");
        assertEquals(1, game.detailLevel);
        Phone.pick("Detail medium");
        assertEquals(2, game.detailLevel);
        Phone.pick("Detail high");
        assertEquals(0, game.detailLevel);
        assertTrue(items().contains("Tips off, Sound off, Detail low"));
        Phone.pick("Continue");
        Phone.waitForPlay();
    }

    @Test
    public void t4_saveThenLoadBringsTheGameBack() throws Exception {
        int[] p = Phone.player();
        Phone.tap(54, 3);
        final int x = p[1];
        p[21] = 2;
        Phone.press(35);
        Phone.pick("Save game");
        Phone.waitForPlay();
        byte[] saved = Phone.record("alc");
        assertEquals(4447, saved.length);
        // Options bytes in the order SettingsTest lists: highest level 0, sound off, vibration on,
        // a saved game, detail 0 and tips off, as t3 left them.
        assertArrayEquals("settings saved too", new byte[]{0, 0, 1, 1, 0, 0}, Phone.record("options"));
        Phone.tap(54, 3);
        p[21] = 0;
        // Three changes after the save, to x, the key bit and a map cell, that loading must undo.
        game.collisionMap[5][5] = 1;
        Phone.press(35);
        Phone.pick("Load game");
        Phone.waitForPlay();
        p = Phone.player();
        assertEquals(x, p[1]);
        assertEquals(2, p[21]);
        assertEquals(0, game.levelIndex);
        assertEquals("the map as saved", 0, game.collisionMap[5][5]);
    }

    @Test
    public void t5_mainMenuSavesAndContinueLoads() throws Exception {
        final int x = Phone.player()[1];
        Phone.tap(54, 5);
        Phone.press(35);
        Phone.pick("Main menu");
        Phone.waitForMenu();
        // Continue shows here after the save; SiteUrlTest's menu on a new phone lacks it.
        assertEquals("New game, Continue, Select level, Options, Help, About, Exit", Phone.menu());
        Phone.choose("Continue");
        Phone.waitForPlay();
        // x was read before the five taps, so a larger x on Continue means leaving for the main
        // menu saved them.
        assertTrue("saved on leaving", Phone.player()[1] > x);
        Phone.press(35);
        Phone.pick("Main menu");
        Phone.waitForMenu();
    }

    @Test
    public void t6_optionsSwitchSoundAndVibration() throws Exception {
        Phone.choose("Options");
        assertEquals("Sound off, Vibration on, Back", Phone.menu());
        Phone.choose("Sound off");
        Phone.choose("Vibration on");
        assertEquals("Sound on, Vibration off, Back", Phone.menu());
        Phone.choose("Back");
        assertTrue(GameScreen.soundOn);
        Phone.choose("Help");
        // sfxEnabled follows the vibration byte, options[2], which SettingsTest also shows: 0
        // there leaves it false.
        assertFalse(GameScreen.sfxEnabled);
        assertEquals(1, Phone.record("options")[1]);
        assertEquals(0, Phone.record("options")[2]);
    }

    @Test
    public void t7_helpAndAboutScrollCloseAndTakeKeys() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return GameScreen.helpMode && !MenuUi.scrollingAnim;
            }
        });
        // Help opens at row 1; key 8 scrolls down, key 2 back up and key 5 closes it.
        assertEquals(1, MenuUi.firstVisibleItem);
        Phone.press(56);
        int row = MenuUi.firstVisibleItem;
        assertTrue(row > 1);
        Phone.press(50);
        assertTrue(MenuUi.firstVisibleItem < row);
        Phone.press(53);
        Phone.waitForMenu();
        // About's #, 8, 5 sequence sets bonusUnlocked.
        Phone.aboutKeys(56);
        assertTrue("no damage", GameScreen.bonusUnlocked);
    }

    @Test
    public void t8_exitInPlaySavesAndEnds() throws Exception {
        Phone.choose("Continue");
        Phone.waitForPlay();
        Phone.tap(54, 2);
        int x = Phone.player()[1];
        Phone.press(35);
        Phone.pick("Exit");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // The emulator's current MIDlet changes once the game ends.
                return org.microemu.MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet;
            }
        });
        byte[] saved = Phone.record("alc");
        // Bytes 2 to 5 of the save hold actor 0's first two values as little-endian 16-bit
        // numbers, low byte masked: x 300 is stored as 44, 1 and read back as 44 | 256 = 300.
        int[] actors0 = new int[]{saved[2] & 0xff | saved[3] << 8, saved[4] & 0xff | saved[5] << 8};
        assertEquals(x, actors0[1]);
    }
}
