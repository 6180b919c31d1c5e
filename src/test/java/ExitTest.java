/*
 * Starts a new game, takes the second choice of actors[5]'s menu, confirms the box it opens, and
 * waits until game.running turns false.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {
    @Test
    public void theInnkeepersQuitEndsTheGameAndTheMidlet() throws Exception {
        Play.newGame();
        final Game game = Play.choose(Game.actors[5], 1);
        Play.waitUntil(() -> game.getTopComponent() != null && game.getTopComponent().kind == Component.BOX);
        Play.press(Canvas.FIRE);
        Play.waitUntil(() -> !game.running);
    }
}
