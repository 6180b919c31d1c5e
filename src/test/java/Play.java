import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts GameMIDlet once in MicroEmulator without a display and plays it with the phone's keys.
public final class Play {
    private static Game game;

    public static synchronized Game start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
            waitUntil(() -> Game.getInstance() != null && Game.getInstance().running);
            game = Game.getInstance();
        }
        return game;
    }

    // back to the title, then "new game": the town with a new hero
    public static Game newGame() throws Exception {
        start().changeState(0, 0, null);
        Thread.sleep(400);
        final Unit old = Unit.player;
        press(Canvas.FIRE);
        waitUntil(() -> Unit.player != old && Unit.player != null && Game.currentMap == 0);
        Thread.sleep(600);
        return game;
    }

    public static void press(final int gameAction) throws Exception {
        hold(gameAction, 100);
    }

    public static void hold(final int gameAction, final int millis) throws Exception {
        game.keyPressed(game.getKeyCode(gameAction));
        Thread.sleep(millis);
        game.keyReleased(game.getKeyCode(gameAction));
        Thread.sleep(200);
    }

    public static void waitUntil(final Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
