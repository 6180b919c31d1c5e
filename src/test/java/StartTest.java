/*
 * Starts a new game and checks the town map, the hero's type and place in Game.sprites, and that
 * actors[1] is an NPC whose x changes without input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameLoadsTheTownWithTheHeroAndWanderingNpcs() throws Exception {
        Play.newGame();
        assertEquals(0, Game.currentMap);
        assertEquals(5, Unit.player.typeId);
        assertTrue(Game.sprites.indexOf(Unit.player) >= 0);
        final Unit npc = Game.actors[1];
        assertTrue(npc.isNpc());
        final int x = npc.x;
        Play.waitUntil(() -> npc.x != x);
    }
}
