/*
 * Covers travel between maps and what the field holds: map changes both ways and within the town,
 * the ending, a room encounter in waves, leaving mid-encounter, the chief's quest and the chief's
 * event screen. Tests move the hero by writing Unit.player's x and groundY, and they kill actors
 * that would get in the way. walkUntil then walks until Game.currentMap, game.state or a window
 * shows the next step. A map change replaces Unit.player, so checks read it again rather than
 * keeping the old reference.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WorldTest {
    // confirms windows until the condition holds
    private static void confirmUntil(final java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // FIRE is pressed at most 40 times, and the assertion fails if the condition still does
        // not hold.
        for (int i = 0; i < 40 && !condition.call(); ++i) {
            Play.press(Canvas.FIRE);
        }
        assertTrue(condition.call());
    }

    @Test
    public void mapChangesKeepTheHeroAndGoBothWaysAndWithinAMap() throws Exception {
        Play.newGame();
        // HP and MP are given odd values so their survival across each map change can be seen.
        Unit.player.hp = 123;
        Unit.player.mp = 45;
        Play.hold(Canvas.DOWN, 800);
        Play.walkUntil(Canvas.RIGHT, () -> Game.currentMap == 1 && Unit.player.typeId == 5);
        assertEquals(123, Unit.player.hp);
        assertEquals(45, Unit.player.mp);
        assertFalse(Unit.player.hasFlag(1));
        assertEquals(256, Unit.player.groundY);
        Play.walkUntil(Canvas.LEFT, () -> Game.currentMap == 0 && Unit.player.typeId == 5);
        assertTrue(Unit.player.hasFlag(1));
        // Back in town the hero stands at x 440, facing left.
        assertEquals(440, Unit.player.x);
        assertEquals(123, Unit.player.hp);
        final Unit before = Unit.player;
        Play.hold(Canvas.UP, 300);
        // UP and then LEFT hit a change within the town: a new Unit appears, but the map stays 0
        // and HP is kept.
        Play.walkUntil(Canvas.LEFT, () -> Unit.player != before && Unit.player.typeId == 5);
        assertEquals(0, Game.currentMap);
        assertEquals(440, Unit.player.x);
        assertEquals(123, Unit.player.hp);
    }

    @Test
    public void theFieldsFarEndShowsTheEndingThenTheTitle() throws Exception {
        final Game game = Play.newGameInField();
        // the bosses beside the way would knock the hero back
        Game.actors[15].kill();
        Game.actors[16].kill();
        // Both bosses must be gone before the hero is moved to x 2800 and walks on to state 4.
        Play.waitUntil(() -> Game.actors[16].hasFlag(64) && Game.actors[15].hasFlag(64));
        Unit.player.x = 2800;
        Play.walkUntil(Canvas.RIGHT, () -> game.state == 4);
        Thread.sleep(500);
        Play.press(Canvas.FIRE);
        Play.waitUntil(() -> game.state == 0);
    }

    @Test
    public void aRoomsEncounterRefillsItsSlotsTillAllWavesAreBeatenAndComesOnce() throws Exception {
        final Game game = Play.newGameInField();
        // the field's own enemies around the room keep away
        for (int i = 5; i <= 10; ++i) {
            Game.actors[i].kill();
        }
        Unit.player.x = 1370;
        Play.walkUntil(Canvas.RIGHT, () -> Game.encounterPending);
        // The room's encounter starts with two slots and two enemies placed.
        assertEquals(2, Game.countEncounterSlots());
        assertEquals(2, Game.encounterPool.count);
        // Each of the first two kills brings one more enemy, so the pool grows to 3 and then 4.
        // The last two kills bring none, so four enemies in all.
        for (int i = 0; i < 4; ++i) {
            final Unit enemy = (Unit)Game.encounterPool.get(i);
            enemy.kill();
            Play.waitUntil(() -> enemy.hasFlag(64));
            if (i < 2) {
                final int placed = i + 3;
                Play.waitUntil(() -> Game.encounterPool.count == placed);
            }
        }
        Play.waitUntil(() -> !Game.encounterPending && game.getTopComponent() != null);
        assertTrue(Game.encounterOver());
        assertEquals(4, Game.encounterPool.count);
        // Beating the room sets the visited flag for room 5 of map 1.
        assertTrue(Game.visited[1][0][5]);
        Play.press(Canvas.FIRE);
        // The hero steps back and walks onto the room again; this time it shows a PROMPT and
        // starts no encounter.
        Play.hold(Canvas.LEFT, 400);
        Play.walkUntil(Canvas.RIGHT, () -> game.getTopComponent() != null);
        assertEquals(Component.PROMPT, game.getTopComponent().kind);
        assertFalse(Game.encounterPending);
    }

    @Test
    public void leavingTheFieldMidEncounterEndsItTheGameGoesOnInTownAndTheRoomsScriptRunsOnTheWayBack() throws Exception {
        final Game game = Play.newGameInField();
        Unit.player.x = 1370;
        Play.walkUntil(Canvas.RIGHT, () -> Game.encounterPending);
        // The encounter is left pending by moving to x 40 and walking left into town.
        Unit.player.x = 40;
        Play.walkUntil(Canvas.LEFT, () -> Game.currentMap == 0 && Unit.player.typeId == 5);
        final int x = Unit.player.x;
        Play.hold(Canvas.LEFT, 300);
        // Walking left in town still moves the hero, so the game has gone on.
        assertTrue(Unit.player.x < x);
        Play.walkUntil(Canvas.RIGHT, () -> Game.currentMap == 1 && Unit.player.typeId == 5);
        Unit.player.x = 1370;
        Play.walkUntil(Canvas.RIGHT, () -> game.getTopComponent() != null);
        // Back in the room, a DIALOG opens instead of a new encounter.
        assertEquals(Component.DIALOG, game.getTopComponent().kind);
    }

    @Test
    public void theChiefsQuestIsOfferedAcceptedCountedAndTurnedIn() throws Exception {
        final Game game = Play.newGame();
        // vars[43] is set to 1 here. The event-screen test below leaves it at its new-game value,
        // and its talk ends in state 21 instead.
        Game.vars[43] = 1;
        final Unit chief = Game.actors[2];
        final Quest hunt = Game.quests[0];
        // The hero is placed 30 pixels left of the chief on his ground line, so fight only has a
        // short way to walk.
        Unit.player.x = chief.x - 30;
        Unit.player.groundY = Unit.player.y = chief.groundY;
        Play.fight(chief, () -> game.getTopComponent() != null);
        assertTrue(hunt.available && !hunt.accepted);
        confirmUntil(() -> game.getTopComponent() != null && game.getTopComponent().kind == Component.CHOICE);
        // FIRE picks the first option, which stores 0 in vars[69] and accepts the quest.
        Play.press(Canvas.FIRE);
        assertEquals(0, Game.vars[69]);
        assertTrue(hunt.accepted && Game.activeQuests.indexOf(hunt) >= 0 && !hunt.completed);
        confirmUntil(() -> game.getTopComponent() == null && !chief.scripting);
        // Finishing the talk also sets events 2 and 3.
        assertTrue(Game.events[2] && Game.events[3]);
        // Enemies of type 30 are spawned at (100, 290) and killed one by one, hunt.count in all.
        // Game.killCounts[30] must then equal hunt.count.
        for (int i = 0; i < hunt.count; ++i) {
            final Unit enemy = Game.spawnSprite(30, 0, true, null);
            enemy.x = 100;
            enemy.groundY = enemy.y = 290;
            enemy.kill();
            Play.waitUntil(() -> enemy.hasFlag(64));
        }
        assertEquals(hunt.count, Game.killCounts[30]);
        Play.waitUntil(() -> hunt.completed);
        // Completing the count does not finish the quest; that waits for the next talk with the
        // chief.
        assertFalse(hunt.finished);
        Play.fight(chief, () -> game.getTopComponent() != null);
        assertTrue(hunt.finished);
        // Gold equals the reward because a new game's hero starts with none; after the reward the
        // quest leaves activeQuests.
        assertEquals(hunt.rewardGold, Game.money);
        assertEquals(1, Game.itemCounts[hunt.rewardItem]);
        assertEquals(-1, Game.activeQuests.indexOf(hunt));
    }

    @Test
    public void theChiefsEventScreenShowsThenPlayGoesOn() throws Exception {
        final Game game = Play.newGame();
        final Unit chief = Game.actors[2];
        Unit.player.x = chief.x - 30;
        Unit.player.groundY = Unit.player.y = chief.groundY;
        // Without the vars[43] change, talking to the chief leads to state 21 and sets events[1];
        // FIRE then returns to state 1 with a window open.
        Play.fight(chief, () -> game.state == 21);
        assertTrue(Game.events[1]);
        Thread.sleep(500);
        Play.press(Canvas.FIRE);
        Play.waitUntil(() -> game.state == 1 && game.getTopComponent() != null);
    }
}
