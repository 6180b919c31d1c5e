/*
 * Holds direction keys through Play and checks how the hero moves, his facing flag and his
 * velocity. A second test walks him into the town's bounds, a blocked cell and a solid NPC, and
 * checks that the camera follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
    @Test
    public void eachDirectionKeyMovesTheHeroThatWayUntilItIsLetGo() throws Exception {
        Play.newGame();
        final Unit hero = Unit.player;
        int x = hero.x;
        Play.hold(Canvas.RIGHT, 400);
        assertTrue(hero.x > x);
        // Flag 1 is clear after walking right and set after walking left.
        assertFalse(hero.hasFlag(1));
        x = hero.x;
        Thread.sleep(300);
        // After release and a 300 ms wait, x must not have changed.
        assertEquals(x, hero.x);
        Play.hold(Canvas.LEFT, 300);
        assertTrue(hero.x < x);
        assertTrue(hero.hasFlag(1));
        final int groundY = hero.groundY;
        Play.hold(Canvas.UP, 300);
        assertTrue(hero.groundY < groundY);
        Play.hold(Canvas.DOWN, 600);
        assertTrue(hero.groundY > groundY);
        assertEquals(0, hero.velX);
        assertEquals(0, hero.velY);
    }

    @Test
    public void boundsBlockedCellsAndSolidSpritesHoldHimAndTheCameraFollows() throws Exception {
        Play.newGame();
        final Unit hero = Unit.player;
        final Unit npc = Game.actors[1];
        // The NPC is marked busy before the hero walks right into it, so it must stop him short of
        // its x.
        npc.busy = true;
        Play.hold(Canvas.RIGHT, 2500);
        assertTrue(hero.x > 100 && hero.x < npc.x);
        assertTrue(Game.cameraX() > 0);
        Play.hold(Canvas.LEFT, 3000);
        // Walking left stops the hero exactly 10 pixels inside Game.boundLeft.
        assertEquals(Game.boundLeft + 10, hero.x);
        Play.hold(Canvas.UP, 2000);
        assertEquals(Game.boundTop, hero.groundY);
        Play.hold(Canvas.RIGHT, 3000);
        // Along the top edge, walking right stops between x 200 and 224, and groundY stays on
        // boundTop.
        assertTrue(hero.x > 200 && hero.x < 224);
        assertEquals(Game.boundTop, hero.groundY);
    }
}
