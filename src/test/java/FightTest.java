/*
 * Plays fights in level 1 on one phone that t1 starts; NAME_ASCENDING runs t1, t2 and t3 in order,
 * each going on from the game the last one left. t1 shoots a creature dead, t2 breaks the mine in
 * the player's way, and t3 lets the player die and restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Creatures, shots, the mine, and the player's death, in level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static GameScreen game;

    @Test
    public void t1_creaturesWalkChaseAttackAndDie() throws Exception {
        game = Phone.start();
        Phone.toMainMenu(54);
        Phone.newGame();
        game.detailLevel = 0;
        final int[] p = Phone.player();
        // Phone.actor gives the index into the actors array, and this is that row itself, so
        // creature follows the game thread's changes.
        final int[] creature = game.actors[Phone.actor(1)];
        final int x = creature[1];
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // Waits until the creature has moved off its first x, its slot 21 reads 1 and the
                // player has lost health.
                return creature[1] != x && creature[21] == 1 && p[17] < 100;
            }
        });
        GameScreen.bonusUnlocked = true;
        for (int i = 0; i < 200 && creature[17] > 0; ++i) {
            // Turns the player to the creature first: the sides differ when, say, the creature is
            // at x 100, the player at x 150 and slot 14 is 1, so key 4 (52) is pressed; then key 5
            // attacks, for at most 200 rounds.
            if (creature[1] < p[1] != p[14] < 0) {
                Phone.press(creature[1] < p[1] ? 52 : 54);
            }
            Phone.press(53);
        }
        assertTrue("killed by shots", creature[17] <= 0);
        assertEquals("dies", 4, creature[11]);
    }

    @Test
    public void t2_theMineBlocksUntilDestroyed() throws Exception {
        Phone.calm();
        int[] p = Phone.player();
        final int[] mine = game.actors[Phone.actor(15)];
        Phone.walkTo(mine[6]);
        assertEquals("blocked", mine[6] - 2, p[6]);
        for (int i = 0; i < 40 && mine[17] > 0; ++i) {
            Phone.press(53);
        }
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return mine[0] != 15;
            }
        });
        assertTrue("gone or a pickup", mine[0] == -1 || mine[0] >= 222);
        Phone.walkTo(mine[6] + 2);
        assertEquals(mine[6] + 2, p[6]);
    }

    @Test
    public void t3_deathShowsTheMessageAndAKeyRestarts() throws Exception {
        GameScreen.bonusUnlocked = false;
        int[] p = Phone.player();
        p[17] = 5;
        p[2] = 24;
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return "You died. Press a key.".equals(Phone.bubble());
            }
        });
        assertTrue(Phone.player()[17] <= 0);
        Thread.sleep(1200);
        Phone.press(53);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Phone.player()[17] == 100;
            }
        });
        assertEquals("back at the start", 2, Phone.player()[6]);
        assertEquals(15, game.actors[Phone.actor(15)][0]);
    }
}
