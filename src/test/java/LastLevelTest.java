/*
 * Jumps to the last level, kills its type 7 actor and follows the cleared panel, the scrolling
 * About page and the return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LastLevelTest {

    @Test
    public void clearingTheLastLevelShowsThePanelThenAboutThenTheMenu() throws Exception {
        final GameScreen game = Phone.start();
        Phone.toMainMenu(54);
        Phone.aboutKeys(50);
        Phone.choose("Select level");
        // 15 level rows and Back, against the 3 rows and Back SettingsTest sees with highest level
        // 2.
        assertEquals(16, Phone.menu().split(", ").length);
        Phone.choose("The Lair");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return GameScreen.inGame && !GameScreen.transitioning;
            }
        });
        assertEquals(14, game.levelIndex);
        Thread.sleep(500);
        assertTrue("the boss is left", !game.levelCleared);
        // Health 0 on the first type 7 actor is enough for the level to count as cleared.
        game.actors[Phone.actor(7)][17] = 0;
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.levelCleared;
            }
        });
        assertEquals("Level cleared!", game.labels[40]);
        Thread.sleep(1200);
        Phone.press(53);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return GameScreen.showingCredits && MenuUi.paused;
            }
        });
        final int first = MenuUi.firstVisibleItem;
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // The About text must scroll more than two rows on its own before it goes back to
                // the menu.
                return MenuUi.firstVisibleItem > first + 2;
            }
        });
        Phone.waitForMenu();
    }
}
