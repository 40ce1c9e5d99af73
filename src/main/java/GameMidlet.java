import javax.microedition.midlet.MIDlet;

/**
 * The start of the game: creates the one GameScreen and hands the MIDlet to it.
 */
public final class GameMidlet extends MIDlet {
    // The running MIDlet; GameScreen asks it for its Display, properties and platform requests.
    static GameMidlet midlet;
    // Sound files for SoundPlayer.load: effects 0..12, then the menu music at GameScreen.menuMusic.
    static String[] resources = new String[]{"/s0.wav", "/s1.wav", "/s2.wav", "/s3.wav", "/s4.wav", "/s5.wav", "/s6.wav", "/s7.wav", "/s8.wav", "/s9.wav", "/s10.wav", "/s11.wav", "/s12.wav", "/s13.wav"};
    /**
     * Stays null until the first startApp.
     */
    GameScreen screen;

    public GameMidlet() {
        // Set before startApp runs, so GameScreen and SoundPlayer can reach the MIDlet through
        // this static field.
        midlet = this;
    }

    protected void startApp() {
        // After a pause the game thread is still there, so only the first start makes one.
        if (this.screen == null) {
            this.screen = new GameScreen();
            this.screen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exit() {
        // notifyDestroyed only tells the platform the MIDlet is done; it does not call destroyApp.
        midlet.notifyDestroyed();
    }
}
