/*
 * Creates the game canvas only on the first start, shows it and sets it running; later starts do
 * nothing, and destroy clears the game's running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private Game game;

    protected final void startApp() {
        if (this.game == null) {
            this.game = new Game(this);
            Display.getDisplay(this).setCurrent(this.game);
            this.game.setRunning(true);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        if (this.game != null) {
            this.game.running = false;
        }
    }
}
