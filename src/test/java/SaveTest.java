/*
 * Runs the save cycle end to end. Continue is tried from the title with no save, then a new game
 * gets hand-set stats, gold, items, a variable, a quest, a visited flag and a room mark. It is
 * saved through actors[5]'s first choice and loaded with Continue, and each value is compared. The
 * loaded hero is a new Unit, so the old one is kept for its position and max HP and MP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {
    @Test
    public void continueSaysWhenThereIsNoSaveThenTheInnkeeperSavesAndContinueReadsItBack() throws Exception {
        final Game game = Play.start();
        game.changeState(0, 0, null);
        Thread.sleep(400);
        Play.press(Canvas.DOWN);
        Play.press(Canvas.FIRE);
        // The message must equal the expected no-save text, and the game stays on the title.
        assertEquals("\u6ca1\u6709\u5b58\u6863", game.message);
        assertEquals(0, game.state);
        // UP puts the cursor back on the first entry, so newGame's FIRE starts a new game.
        Play.press(Canvas.UP);
        Play.newGame();
        final Unit hero = Unit.player;
        hero.hp = 150;
        hero.mp = 60;
        Game.money = 77;
        Game.experience = 30;
        Game.addItem(40, 2, true);
        Game.vars[50] = 9;
        Game.acceptQuest(Game.quests[0]);
        Game.visited[1][0][3] = true;
        // room 5 of the field cleared (cmd 52)
        Game.markCol = 5;
        Game.markRow = 0;
        Play.choose(Game.actors[5], 0);
        assertEquals(Component.SAVE, game.getTopComponent().kind);
        Play.press(Canvas.FIRE);
        assertEquals("\u5df2\u4fdd\u5b58", game.message);
        final int x = hero.x;
        final int groundY = hero.groundY;
        game.changeState(0, 0, null);
        Thread.sleep(400);
        Play.press(Canvas.DOWN);
        Play.press(Canvas.FIRE);
        // Loading is recognised by a new Unit.player and game state 1.
        Play.waitUntil(() -> Unit.player != hero && Unit.player != null && game.state == 1);
        final Unit loaded = Unit.player;
        assertEquals(0, Game.currentMap);
        assertEquals(x, loaded.x);
        assertEquals(groundY, loaded.groundY);
        assertEquals(1, loaded.level);
        assertEquals(150, loaded.hp);
        assertEquals(60, loaded.mp);
        assertEquals(hero.maxHp, loaded.maxHp);
        assertEquals(hero.maxMp, loaded.maxMp);
        assertEquals(77, Game.money);
        assertEquals(30, Game.experience);
        assertEquals(2, Game.itemCounts[40]);
        // The five potions of item 62 come from the new game, not from the test.
        assertEquals(5, Game.itemCounts[62]);
        assertEquals(9, Game.vars[50]);
        assertTrue(Game.quests[0].accepted && Game.activeQuests.indexOf(Game.quests[0]) >= 0);
        assertTrue(Game.visited[1][0][3]);
        // The neighbouring flag must still be false, so loading did not simply set every flag.
        assertFalse(Game.visited[1][0][4]);
        // its later visit takes the cleared branch (cmd 51)
        Play.hold(Canvas.DOWN, 1500);
        Play.walkUntil(Canvas.RIGHT, () -> Game.currentMap == 1 && Unit.player.typeId == 5);
        Unit.player.x = 1370;
        Play.walkUntil(Canvas.RIGHT, () -> game.getTopComponent() != null);
        assertEquals(Component.PROMPT, game.getTopComponent().kind);
    }
}
