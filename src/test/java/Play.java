import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts GameMIDlet once in MicroEmulator without a display and plays it with the phone's keys.
public final class Play {
    /**
     * Shared by every test in the JVM: the MIDlet starts once, and each test resets it through
     * newGame.
     */
    private static Game game;

    public static synchronized Game start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
            // The instance is only taken once the game reports running, so later key presses reach
            // a live loop.
            waitUntil(() -> Game.getInstance() != null && Game.getInstance().running);
            game = Game.getInstance();
        }
        return game;
    }

    // back to the title, then "new game": the town with a new hero
    public static Game newGame() throws Exception {
        start().changeState(0, 0, null);
        // The pauses let the game loop act on the state change before keys are sent.
        Thread.sleep(400);
        final Unit old = Unit.player;
        press(Canvas.FIRE);
        // A new game makes a new hero, so the old one is compared; map 0 alone could already hold
        // when starting from the town.
        waitUntil(() -> Unit.player != old && Unit.player != null && Game.currentMap == 0);
        Thread.sleep(600);
        return game;
    }

    // from the town's start, down out of the NPC's lane, right through the exit into the field and on towards its first enemy
    public static Game newGameInField() throws Exception {
        newGame();
        hold(Canvas.DOWN, 800);
        // Type 5 and an actors[1] of type 30 show that the field's units are in place, not just
        // that currentMap switched.
        walkUntil(Canvas.RIGHT, () -> Game.currentMap == 1 && Unit.player.typeId == 5 && Game.actors[1].typeId == 30);
        hold(Canvas.RIGHT, 800);
        return game;
    }

    // walks up to the enemy and strikes until done
    public static void fight(final Unit enemy, final Callable<Boolean> done) throws Exception {
        // 30 s overall, longer than waitUntil's 10 s, since every round spends time holding keys.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fight timed out");
            }
            final Unit hero = Unit.player;
            // It lines up on ground level first (within 8), then closes to 36 across, and only
            // then strikes.
            if (Math.abs(hero.groundY - enemy.groundY) > 8) {
                hold(hero.groundY > enemy.groundY ? Canvas.UP : Canvas.DOWN, 60);
            }
            else if (Math.abs(hero.x - enemy.x) > 36) {
                hold(hero.x > enemy.x ? Canvas.LEFT : Canvas.RIGHT, 60);
            }
            else {
                // A 20 ms tap turns towards the target without walking far, so FIRE goes its way.
                hold(hero.x > enemy.x ? Canvas.LEFT : Canvas.RIGHT, 20);
                press(Canvas.FIRE);
            }
        }
    }

    // talks to the NPC and picks the choice at index from the menu it shows
    public static Game choose(final Unit npc, final int index) throws Exception {
        // Approach and FIRE both talk to an NPC and hit an enemy; it stops as soon as any window
        // opens.
        fight(npc, () -> game.getTopComponent() != null);
        // The first window may not be the choice yet, so this waits for the choice itself.
        waitUntil(() -> game.getTopComponent().kind == Component.CHOICE);
        for (int i = 0; i < index; ++i) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        return game;
    }

    // a live sprite of the type
    public static Unit findSprite(final int type) {
        // Returns the first match in sprite order, or null when none is live.
        for (int i = 0; i < Game.sprites.count; ++i) {
            final Unit unit = (Unit)Game.sprites.get(i);
            if (unit.typeId == type && !unit.hasFlag(64)) {
                return unit;
            }
        }
        return null;
    }

    // holds a direction key until the condition holds
    public static void walkUntil(final int gameAction, final Callable<Boolean> condition) throws Exception {
        // The key stays down for the whole wait, unlike hold's fixed time.
        game.keyPressed(game.getKeyCode(gameAction));
        waitUntil(condition);
        game.keyReleased(game.getKeyCode(gameAction));
        Thread.sleep(300);
    }

    public static void press(final int gameAction) throws Exception {
        hold(gameAction, 100);
    }

    public static void hold(final int gameAction, final int millis) throws Exception {
        holdKey(game.getKeyCode(gameAction), millis);
    }

    public static void holdKey(final int keyCode, final int millis) throws Exception {
        game.keyPressed(keyCode);
        Thread.sleep(millis);
        game.keyReleased(keyCode);
        // Each release is followed by 200 ms so callers read state after the game has handled it.
        Thread.sleep(200);
    }

    public static void waitUntil(final Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s, then fails the test.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
