/*
 * Checks items and hotkeys in the running game: picking up loot, the starting potions, a skill
 * key, the MP and stack limits, and equipping and raising skills through the menu. Each test
 * starts with Play.newGame or newGameInField and then reads and writes Game's static counts,
 * equipment and the hero's HP and MP directly. Item ids index both Game.items and Game.itemCounts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemTest {
    @Test
    public void walkingOntoLootPicksItUpWithAMessage() throws Exception {
        Play.newGameInField();
        final Unit enemy = Game.actors[1];
        Play.fight(enemy, () -> enemy.hasFlag(4));
        Play.waitUntil(() -> Play.findSprite(21) != null);
        // A loot sprite carries the item id in hp and, for gold, the amount in mp. The sleep comes
        // before fight walks the hero onto it, which ends once the sprite has flag 64.
        final Unit loot = Play.findSprite(21);
        final int id = loot.hp;
        final int count = Game.itemCounts[id];
        Thread.sleep(1000);
        Play.fight(loot, () -> loot.hasFlag(64));
        if (Game.items[id].kind == 9) {
            // Money has to equal the dropped amount, which holds only because a new game's hero
            // has no gold before the pickup.
            assertEquals(loot.mp, Game.money);
            assertEquals("\u5f97\u5230" + loot.mp + "\u91d1", Game.getInstance().message);
        }
        else {
            assertEquals(count + 1, Game.itemCounts[id]);
            assertEquals("\u5f97\u5230" + Game.items[id].name, Game.getInstance().message);
        }
    }

    @Test
    public void aNewGameStartsWithFivePotionsEachOnHotkeysThatUseThem() throws Exception {
        Play.newGame();
        final Unit hero = Unit.player;
        assertEquals(5, Game.itemCounts[62]);
        assertEquals(5, Game.itemCounts[63]);
        // HP at 100 and MP at 0 leave room to measure what each potion restores, bonus[1] for HP
        // and bonus[2] for MP, as laid out in Item.
        hero.hp = 100;
        hero.mp = 0;
        Play.holdKey(Canvas.KEY_NUM1, 100);
        Play.holdKey(Canvas.KEY_NUM3, 100);
        assertEquals(100 + Game.items[62].bonus[1], hero.hp);
        assertEquals(Game.items[63].bonus[2], hero.mp);
        assertEquals(4, Game.itemCounts[62]);
        assertEquals(4, Game.itemCounts[63]);
        // With item 62's stack emptied, NUM1 must leave HP unchanged.
        Game.removeItem(62, 4);
        Play.holdKey(Canvas.KEY_NUM1, 100);
        assertEquals(100 + Game.items[62].bonus[1], hero.hp);
    }

    @Test
    public void aSkillHotkeySpendsMpAndItsEffectsHurtEnemies() throws Exception {
        Play.newGameInField();
        final Unit hero = Unit.player;
        final Unit enemy = Game.actors[1];
        // The test waits until the enemy has come within 50 pixels and on nearly the same ground
        // line, because the skill has to reach it.
        Play.waitUntil(() -> Math.abs(enemy.x - hero.x) < 50 && Math.abs(enemy.groundY - hero.groundY) < 8);
        Play.holdKey(Canvas.KEY_NUM0, 60);
        assertEquals(20, hero.actionIndex);
        // The hero starts with full MP, so after the skill exactly skills[2].mpCost is gone.
        assertEquals(hero.maxMp - Game.skills[2].mpCost, hero.mp);
        final Unit effect = Play.findSprite(57);
        // The effect sprite carries the skill's attack value, and the enemy's HP must fall by at
        // least nine tenths of it.
        assertEquals(Game.skills[2].attackValue(), effect.attackPower);
        Play.waitUntil(() -> enemy.maxHp - enemy.hp >= effect.attackPower * 9 / 10);
    }

    @Test
    public void tooLittleMpOrTooManyItemsAreRefused() throws Exception {
        Play.newGame();
        final Unit hero = Unit.player;
        // MP is one short of skill 0's cost, so NUM7 must start no special action and spend
        // nothing.
        hero.mp = Game.skills[0].mpCost - 1;
        Play.holdKey(Canvas.KEY_NUM7, 100);
        assertFalse(hero.isSpecialAction());
        assertEquals(Game.skills[0].mpCost - 1, hero.mp);
        // With no item 40 owned, 99 fit and one more is refused, leaving the stack at 99.
        assertTrue(Game.addItem(40, 99, true));
        assertFalse(Game.addItem(40, 1, true));
        assertEquals(99, Game.itemCounts[40]);
    }

    @Test
    public void theMenuEquipsItemsAndSpendsSkillPoints() throws Exception {
        final Game game = Play.newGame();
        final int attack = Game.attack;
        Game.addItem(40, 1, true);
        // The menu is opened with raw key code -6 through holdKey, because that key is not reached
        // through a game action.
        Play.holdKey(-6, 100);
        assertTrue(game.menuOpen);
        Play.press(Canvas.FIRE);
        Play.press(Canvas.FIRE);
        assertEquals(40, Game.equipped[1]);
        assertEquals(attack + Game.items[40].bonus[0], Game.attack);
        Play.holdKey(-6, 100);
        Play.press(Canvas.DOWN);
        Play.press(Canvas.FIRE);
        // The skill point is granted only after the skill screen is open, and value is read before
        // spending it, so the rise can be compared.
        Game.skillPoints = 1;
        final int value = Game.skills[0].attackValue();
        Play.press(Canvas.FIRE);
        assertEquals(2, Game.skills[0].level);
        assertEquals(0, Game.skillPoints);
        assertTrue(Game.skills[0].attackValue() > value);
        Play.holdKey(-6, 100);
        Play.press(Canvas.UP);
        Play.press(Canvas.FIRE);
        assertFalse(game.menuOpen);
        // the last one sold or spent by a script is taken off
        Game.removeItem(40, 1);
        // Slot 1 goes back to -1 and attack loses the item's bonus again.
        assertEquals(-1, Game.equipped[1]);
        assertEquals(attack, Game.attack);
    }
}
