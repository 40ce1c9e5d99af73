/*
 * Checks pickups, the key and the doors of levels 1 and 2 in one game, t1 to t5 in name order,
 * each test starting where the last one left the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pickups, the key, and the doors between levels 1 and 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsDoorsTest {
    static GameScreen game;
    /**
     * Level 1's actors array as t3 leaves it, kept so t4 can check that coming back reuses that
     * very array.
     */
    static int[][] level1;

    @Test
    public void t1_pickupsHealArmAndRefill() throws Exception {
        game = Phone.start();
        Phone.toMainMenu(54);
        Phone.newGame();
        Phone.calm();
        GameScreen.bonusUnlocked = true;
        int[] p = Phone.player();
        // Health 90 so the pickup at column 7 shows that healing stops at 100.
        p[17] = 90;
        Phone.walkTo(7);
        assertEquals("healed up to 100", 100, p[17]);
        assertEquals("the weapon replaces the bare hand", 1, p[12]);
        Phone.walkTo(8);
        assertEquals("no ammo for this weapon", 224, game.actors[Phone.actor(224)][0]);
        // Weapon 4 with 3 shots, so the ammo at column 8, refused above while slot 12 was 1, is
        // now taken and brings slot 5 to 10.
        p[12] = 4;
        p[5] = 3;
        Phone.walkTo(9);
        Phone.walkTo(8);
        assertEquals("ammo refills weapon 4", 10, p[5]);
    }

    @Test
    public void t2_theKeySetsItsBitAndShowsItsIcon() throws Exception {
        int[] p = Phone.player();
        // The icon spot before the key is taken; slot 12 is 1 after t1, so y 14 is read both
        // times.
        int icon = Phone.pixel(game.screenWidth - 20, p[12] > 0 ? 14 : 4);
        Phone.walkTo(10);
        Phone.climbUp();
        Phone.walkTo(13);
        assertEquals(1, p[21]);
        assertNotEquals("the key icon", icon, Phone.pixel(game.screenWidth - 20, 14));
    }

    @Test
    public void t3_aDoorOpensOnlyWithItsKey() throws Exception {
        final int[] p = Phone.player();
        Phone.walkTo(10);
        // Key 8 until row 10, down off the upper floor where the key lay.
        for (int i = 0; i < 20 && p[7] < 10; ++i) {
            Phone.press(56);
        }
        final int[] mine = game.actors[Phone.actor(15)];
        Phone.walkTo(20);
        // The mine must be gone before the walk to column 26 can get past it.
        while (mine[17] > 0) {
            Phone.press(53);
        }
        Phone.walkTo(26);
        // With the bit cleared the door answers with the locked message; set again, the same door
        // takes the player to level 2.
        p[21] = 0;
        Phone.press(48);
        Thread.sleep(300);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return "Locked. Find the key.".equals(Phone.bubble());
            }
        });
        p[21] = 1;
        level1 = game.actors;
        Phone.press(56);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.levelIndex == 1 && GameScreen.inGame && !GameScreen.transitioning;
            }
        });
        assertEquals("at the door's spawn point", 4, Phone.player()[6]);
        assertEquals(10, Phone.player()[7]);
    }

    @Test
    public void t4_goingBackRestoresTheLevel() throws Exception {
        Phone.calm();
        Phone.walkTo(1);
        Phone.press(56);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.levelIndex == 0 && GameScreen.inGame && !GameScreen.transitioning;
            }
        });
        assertSame(level1, game.actors);
        assertEquals(25, Phone.player()[6]);
        // Actor type 209, the key taken in t2, keeps slot 17 at 0.
        assertEquals("the key stays taken", 0, game.actors[Phone.actor(209)][17]);
        Phone.walkTo(19);
        // Column 19 is reached, so the mine broken in t3 stays broken.
        assertEquals("the destroyed mine blocks no more", 19, Phone.player()[6]);
    }

    @Test
    public void t5_newGameStartsWithoutTheLastGamesDoorState() throws Exception {
        Phone.player()[17] = 50;
        Phone.press(35);
        Phone.pick("Main menu");
        Phone.waitForMenu();
        Phone.newGame();
        int[] p = Phone.player();
        // New game from the main menu sets back what t1 to t4 changed: column 2, full health, no
        // weapon, no key bit.
        assertEquals("at level 1's own start", 2, p[6]);
        assertEquals(100, p[17]);
        assertEquals("no weapon", 0, p[12]);
        assertEquals("no key bit", 0, p[21]);
    }
}
