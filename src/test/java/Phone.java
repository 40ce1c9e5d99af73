import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the real GameMidlet in MicroEmulator's headless phone in this JVM, presses its keys
 * through GameScreen's own key handlers and reads what it shows and stores.
 */
final class Phone {

    interface Check {
        boolean ok() throws Exception;
    }

    static GameScreen game;

    static GameScreen start(String... extra) throws Exception {
        // Three fixed options, the extras from index 3, the MIDlet class last. With two extras:
        // six entries, class at 5.
        final String[] args = new String[4 + extra.length];
        // With the system class loader the game's classes are the ones this test loads, so the
        // statics read here are the running game's.
        args[0] = "--usesystemclassloader";
        args[1] = "--rms";
        // Records live in memory, so each JVM starts with no saves or options.
        args[2] = "memory";
        System.arraycopy(extra, 0, args, 3, extra.length);
        args[args.length - 1] = "GameMidlet";
        Thread thread = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        waitFor(new Check() {
            public boolean ok() {
                return GameMidlet.midlet != null && GameMidlet.midlet.screen != null;
            }
        });
        game = GameMidlet.midlet.screen;
        return game;
    }

    static void waitFor(Check check) throws Exception {
        // 60 seconds unless the caller gives a longer time.
        waitFor(check, 60000);
    }

    static void waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void press(int key) throws Exception {
        // Calls the handlers on the test's thread; the 150 ms pauses give the game loop time to
        // see the key down and then up.
        game.keyPressed(key);
        Thread.sleep(150);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    /** Waits through the splash and the logo, then answers the sound question with key. */
    static void toMainMenu(int key) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                // The logo stands at the screen's centre once it has slid in.
                return game.logoImage != null && game.logoX == game.screenCenterX;
            }
        });
        // Key 5 goes past the logo to the sound question.
        press(53);
        waitFor(new Check() {
            public boolean ok() {
                return game.introText != null;
            }
        });
        press(key);
        waitForMenu();
    }

    static void waitForMenu() throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                // animFrames 0 means the menu has stopped moving and takes keys.
                return GameScreen.inMainMenu && !GameScreen.showingHelp && MenuUi.dialogTree != null && MenuUi.animFrames == 0;
            }
        });
    }

    /** Presses #, then key, then 5 on the About page. */
    static void aboutKeys(int key) throws Exception {
        choose("About");
        waitFor(new Check() {
            public boolean ok() {
                return GameScreen.showingCredits && MenuUi.cheatTriggers != null;
            }
        });
        press(35);
        press(key);
        press(53);
        waitForMenu();
    }

    /** The labels of the main menu rows now listed. */
    static String menu() {
        StringBuffer text = new StringBuffer();
        byte[] node = MenuUi.dialogTree[MenuUi.currentNode];
        // node[2] is the row count and the children start at node[4]. A child of kind 2 takes its
        // label from the entry just after its own children.
        for (int row = 0; row < node[2]; ++row) {
            byte[] child = MenuUi.dialogTree[node[row + 4]];
            text.append(row == 0 ? "" : ", ").append(MenuUi.optionLabels[child[0] == 2 ? child[child[2] + 4] : child[1]]);
        }
        return text.toString();
    }

    /** Moves the main menu's cursor to the row with this label and selects it. */
    static void choose(String label) throws Exception {
        int row = java.util.Arrays.asList(menu().split(", ")).indexOf(label);
        if (row < 0) {
            throw new AssertionError(label + " is not in " + menu());
        }
        // Key 8 moves down one row; each move waits for the animation before the cursor is read
        // again.
        while (MenuUi.cursorIndex != row) {
            press(56);
            waitFor(new Check() {
                public boolean ok() {
                    return MenuUi.animFrames == 0;
                }
            });
        }
        press(53);
    }

    static byte[] record(String name) throws Exception {
        // false: the store must exist, or openRecordStore throws.
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Record 1 is the first one added to the store.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** From the main menu: New game, Start, and waits until level 1 plays. */
    static void newGame() throws Exception {
        choose("New game");
        choose("Start");
        waitFor(new Check() {
            public boolean ok() {
                return GameScreen.inGame && !GameScreen.transitioning;
            }
        });
    }

    /** Holds key down for ms, as a person holding a key does. */
    static void hold(int key, long ms) throws Exception {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    static int[] player() {
        return game.actors[0];
    }

    /** Taps key n times, a game frame or so each. */
    static void tap(int key, int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            hold(key, 100);
        }
    }

    /** Paints the screen into an image and returns the colour at x, y. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(game.screenWidth, game.screenHeight);
        game.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Leaves the creatures of the level dead, and spawns none. */
    static void calm() {
        game.detailLevel = 0;
        for (int n = 1; n < game.actorCount; ++n) {
            // Types 1 to 11 are the creatures.
            if (game.actors[n][0] > 0 && game.actors[n][0] < 12) {
                game.actors[n][17] = 0;
            }
        }
    }

    /** Presses 2 until the player stands on the upper floor (row 5, y 120). */
    static void climbUp() throws Exception {
        // Tiles are 24 high: row 5 is y 120.
        for (int i = 0; i < 20 && player()[2] > 5 * 24; ++i) {
            press(50);
        }
        Thread.sleep(500);
    }

    /** Walks the player to column c. */
    static void walkTo(int c) throws Exception {
        // Gives up after four taps that do not change x, so a wall ends the walk.
        for (int still = 0; still < 4 && player()[6] != c; ) {
            int x = player()[1];
            tap(player()[6] < c ? 54 : 52, 1);
            still = player()[1] == x ? still + 1 : 0;
        }
    }

    /** The text of the talk bubble that shows, or null. */
    static String bubble() {
        char[] text = MenuUi.textChars;
        // The first character of textChars is not part of the text.
        return game.dialogOpen && text != null ? new String(text, 1, text.length - 1) : null;
    }

    /** The index of the first actor of this type. */
    static int actor(int type) {
        for (int n = 0; n < game.actorCount; ++n) {
            if (game.actors[n][0] == type) {
                return n;
            }
        }
        return -1;
    }

    /** Picks the in-game box menu's item with this label, once the box stands still. */
    static void pick(String label) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return GameScreen.menuOpen && MenuUi.items != null && MenuUi.velocityX == 0 && MenuUi.velocityY == 0;
            }
        });
        int row = java.util.Arrays.asList(MenuUi.items).indexOf(label);
        if (row < 0) {
            throw new AssertionError(label + " is not in " + java.util.Arrays.asList(MenuUi.items));
        }
        while (MenuUi.selectedIndex != row) {
            // Key 8 moves the selection down one item.
            press(56);
        }
        press(53);
    }

    static void waitForPlay() throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return GameScreen.inGame && !GameScreen.transitioning && !GameScreen.menuOpen;
            }
        });
    }
}
