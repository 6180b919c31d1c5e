/*
 * Drives fights in the running game through Play's key helpers and checks damage, combos, enemy
 * strikes, levelling, game over, dodges, critical hits and the drop table. Each test but the last
 * starts with Play.newGameInField, then polls static state on Game and Unit through fight or
 * waitUntil. Tests that raise Game.dodge or Game.critical set them back to zero afterwards,
 * because those statics are still there for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {
    @Test
    public void theHerosComboLowersAnEnemysHpWithNumbersEffectsAndACombo() throws Exception {
        Play.newGameInField();
        final Unit enemy = Game.actors[1];
        final boolean[] seen = new boolean[2];
        // Besides ending the fight once the enemy is hurt and Game.maxCombo reaches 2, the check
        // ORs into seen whether live sprites of types 3 and 2 were present. A sprite that lasts
        // only a few frames therefore still counts.
        Play.fight(enemy, () -> {
            seen[0] |= Play.findSprite(3) != null;
            seen[1] |= Play.findSprite(2) != null;
            return enemy.hp < enemy.maxHp && Game.maxCombo >= 2;
        });
        // The bound is nine tenths of attack in integer maths: with attack 50 the enemy must have
        // lost at least 45 HP.
        assertTrue(enemy.maxHp - enemy.hp >= Game.attack * 9 / 10);
        assertTrue(seen[0] && seen[1]);
    }

    @Test
    public void anEnemysBlowLowersTheHerosHpAndEveryEnemyTypeOfTheFieldWalksUpAndStrikes() throws Exception {
        Play.newGameInField();
        final Unit hero = Unit.player;
        // No keys are pressed here, so the wait relies on the first enemy walking up and striking
        // on its own.
        Play.waitUntil(() -> hero.hp < hero.maxHp);
        assertTrue(hero.maxHp - hero.hp >= Game.actors[1].attackPower * 9 / 10);
        // the boss 45's special, that its AI picks one time in ten: back home, a wind-up, then shots across the screen
        final Unit boss = Game.actors[15];
        boss.plannedAttack = 20;
        hero.x = boss.x - 80;
        hero.groundY = hero.y = boss.groundY;
        boss.aiState = 2;
        Play.waitUntil(() -> boss.actionIndex == 21);
        // each of the others alone, the hero standing out of its reach and of the next one's sight
        for (int i = 2; i <= 16; ++i) {
            Game.actors[i - 1].kill();
            Play.waitUntil(() -> hero.actionIndex == 0);
            final Unit enemy = Game.actors[i];
            final int x = enemy.x;
            hero.x = x - 80;
            hero.groundY = hero.y = enemy.groundY;
            hero.hp = hero.maxHp;
            Play.waitUntil(() -> hero.hp < hero.maxHp);
            Play.waitUntil(() -> enemy.x != x);
        }
    }

    @Test
    public void aKillGivesExpAndEnoughExpRaisesTheLevelAndStats() throws Exception {
        Play.newGameInField();
        final Unit enemy = Game.actors[1];
        Play.fight(enemy, () -> enemy.hasFlag(4));
        Play.waitUntil(() -> Game.experience > 0 || Unit.player.level > 1);
        Play.waitUntil(() -> Play.findSprite(21) != null || enemy.hasFlag(64));
        final Unit hero = Unit.player;
        final int level = hero.level;
        final int attack = Game.attack;
        final int maxHp = hero.maxHp;
        final int toLevel = Game.expToLevel;
        // This gives exactly the missing experience: with expToLevel 100 and experience 30 the
        // call is gainExp(70).
        hero.gainExp(Game.expToLevel - Game.experience);
        assertEquals(level + 1, hero.level);
        assertTrue(Game.attack > attack && hero.maxHp > maxHp && Game.expToLevel > toLevel);
        assertTrue(Play.findSprite(18) != null);
    }

    @Test
    public void theHerosDeathLeadsToGameOverThenTheTitle() throws Exception {
        final Game game = Play.newGameInField();
        Unit.player.hp = 1;
        Play.waitUntil(() -> game.state == 2);
        assertTrue(Game.paused);
        Thread.sleep(500);
        Play.press(Canvas.FIRE);
        Play.waitUntil(() -> game.state == 0);
    }

    @Test
    public void aDodgedBlowDoesNoHarmAndKnocksTheHeroDown() throws Exception {
        Play.newGameInField();
        Game.dodge = 1000;
        final Unit hero = Unit.player;
        Play.waitUntil(() -> hero.actionIndex == 17);
        assertEquals(hero.maxHp, hero.hp);
        Game.dodge = 0;
    }

    @Test
    public void aCriticalBlowDoesAThirdMore() throws Exception {
        Play.newGameInField();
        Game.critical = 1000;
        // criticalHit is cleared first, so the assertion below can only see a flag set during this
        // fight.
        Game.criticalHit = false;
        final Unit enemy = Game.actors[1];
        Play.fight(enemy, () -> enemy.hp < enemy.maxHp);
        Game.critical = 0;
        assertTrue(Game.criticalHit);
        // Nine tenths comes first and then four thirds, each step truncating: attack 60 gives 54,
        // then 72.
        assertTrue(enemy.maxHp - enemy.hp >= Game.attack * 9 / 10 * 4 / 3);
    }

    @Test
    public void theDropTableGivesEachItemItsChance() throws Exception {
        final Unit enemy = new Unit();
        enemy.drops = Unit.dropsType30;
        // rollDrop is private and is called by reflection on a bare Unit, outside any running
        // game; its Integer result indexes counts, so ids must stay below 76.
        final Method rollDrop = Unit.class.getDeclaredMethod("rollDrop");
        rollDrop.setAccessible(true);
        final int[] counts = new int[76];
        for (int i = 0; i < 2000; ++i) {
            ++counts[(Integer)rollDrop.invoke(enemy)];
        }
        // 74 twice (20 and 10), 44 and 45 35 each: every roll drops
        assertEquals(2000, counts[74] + counts[44] + counts[45]);
        // The expected counts are 2000 times 30, 35 and 35 percent, that is 600, 700 and 700, each
        // allowed to be off by less than 120.
        assertTrue(Math.abs(counts[74] - 600) < 120 && Math.abs(counts[44] - 700) < 120 && Math.abs(counts[45] - 700) < 120);
    }
}
