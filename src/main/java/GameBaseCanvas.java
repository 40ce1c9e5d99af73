import javax.microedition.lcdui.Canvas;

/**
 * The canvas GameScreen draws on. It takes the whole screen, since the game draws its own
 * soft-key labels.
 */
public abstract class GameBaseCanvas extends Canvas {

    /**
     * Full screen is set in the constructor, so every subclass draws on the whole screen from the
     * start.
     */
    protected GameBaseCanvas() {
        this.setFullScreenMode(true);
    }
}
