/*
 * Exercises NPC scripts. Talking to actors[1] opens a choice window, the picked index lands in
 * Game.vars[10], and the script then opens a shop, a store, a prompt, or ends. The last test
 * builds its own scripts from short arrays and runs them on a fresh sprite. Windows are reached
 * through game.getTopComponent. A script counts as over once the hero's busy flag and the NPC's
 * scripting flag are both clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ScriptTest {
    // talks to the merchant and picks the choice at index from his menu
    private static Game talkAndChoose(final int index) throws Exception {
        Play.newGame();
        final Game game = Play.choose(Game.actors[1], index);
        // The hero is still busy because the merchant's script holds him after the choice.
        assertTrue(Unit.player.busy);
        assertEquals(index, Game.vars[10]);
        return game;
    }

    @Test
    public void talkingShowsTheMerchantsDialogAndTheScriptGoesOnAfterFire() throws Exception {
        final Game game = Play.newGame();
        final Unit merchant = Game.actors[1];
        Play.fight(merchant, () -> game.getTopComponent() != null);
        assertTrue(Unit.talkIcon != null && Unit.talkIcon.typeId == 79);
        Play.waitUntil(() -> game.getTopComponent().kind == Component.CHOICE);
        // The choice window's parent holds the merchant's text, and its first line must match the
        // expected greeting.
        assertEquals("\u5ba2\u5b98,\u8981\u70b9\u4ec0\u4e48?", game.getTopComponent().parent.lines[0]);
        // Four DOWNs reach the fifth option, and picking it closes every window.
        for (int i = 0; i < 4; ++i) {
            Play.press(Canvas.DOWN);
        }
        Play.press(Canvas.FIRE);
        assertEquals(null, game.getTopComponent());
        Play.waitUntil(() -> !Unit.player.busy && !merchant.scripting);
    }

    @Test
    public void theChoiceGoesIntoItsVarAndTheScriptBranchesOnIt() throws Exception {
        final Game game = talkAndChoose(3);
        Play.waitUntil(() -> game.getTopComponent() != null && game.getTopComponent().kind == Component.PROMPT);
    }

    @Test
    public void theShopSellsForTheHerosGoldAndRefusesWhenItIsShort() throws Exception {
        final Game game = talkAndChoose(0);
        // Gold is set only after the shop is open, so the first good's price must exceed 30 for
        // the refusal and its expected message.
        Game.money = 30;
        final Component shop = game.getTopComponent();
        assertEquals(Component.SHOP, shop.kind);
        Play.press(Canvas.FIRE);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", game.message);
        assertEquals(0, Game.itemCounts[shop.goods[0]]);
        // The cursor moves down until it rests on item 62; i is not used.
        for (int i = 0; shop.goods[shop.cursor] != 62; ++i) {
            Play.press(Canvas.DOWN);
        }
        Play.press(Canvas.FIRE);
        assertEquals(30 - Game.items[62].price, Game.money);
        // The count is six: the new game's five plus the one bought.
        assertEquals(6, Game.itemCounts[62]);
        // The second buy must be refused, which holds only while 30 is less than twice item 62's
        // price.
        Play.press(Canvas.FIRE);
        assertEquals(30 - Game.items[62].price, Game.money);
        assertEquals(6, Game.itemCounts[62]);
    }

    @Test
    public void theStoreShowsTheCursorsRowWithinTheScreenAndItsLastRowLeaves() throws Exception {
        final Game game = talkAndChoose(2);
        final Component store = game.getTopComponent();
        assertEquals(Component.SHOP, store.kind);
        Play.press(Canvas.UP);
        // UP from the first row wraps the cursor to the last option.
        assertEquals(store.options.length - 1, store.cursor);
        // what the window draws: its texts, the one in the cursor's colour, and its box
        final ArrayList<String> texts = new ArrayList<String>();
        final String[] cursorRow = new String[1];
        final int[] box = new int[2];
        // A stub Graphics records every text in drawing order, the text drawn while the colour is
        // 0xffff00, and the span of the last fillRect. A later fill overwrites the box.
        store.paint(new Graphics() {
            private int colour;

            public void setColor(final int rgb) {
                this.colour = rgb;
            }

            public void drawRect(final int x, final int y, final int width, final int height) {}

            public void fillRect(final int x, final int y, final int width, final int height) {
                box[0] = y;
                box[1] = y + height;
            }

            public void drawString(final String text, final int x, final int y, final int anchor) {
                texts.add(text);
                if (this.colour == 0xffff00) {
                    cursorRow[0] = text;
                }
            }
        });
        assertEquals("\u8d2d\u4e70", texts.get(0));
        assertEquals("> \u79bb\u5f00", cursorRow[0]);
        // The box has to lie between 0 and Game.HEIGHT, so the cursor's row stays on screen.
        assertTrue(box[0] >= 0 && box[1] <= Game.HEIGHT);
        // FIRE on the last row leaves the store and closes its window.
        Play.press(Canvas.FIRE);
        assertEquals(null, game.getTopComponent());
        Play.waitUntil(() -> !Unit.player.busy && !Game.actors[1].scripting);
    }

    @Test
    public void aCallReturnsAfterItselfAndAJumpSkipsTheStepsBetween() throws Exception {
        Play.newGame();
        // A fresh sprite runs the test's own script, under its spawnIndex, and script 200 serves
        // as the subroutine.
        final Unit runner = Game.spawnSprite(0, 0, true, null);
        final short sub = 200;
        Game.addScript(sub, new short[][] { { 2, 21, 0, 0, 7 }, { 9 }, { -1 } });
        Game.addScript(runner.spawnIndex, new short[][] {
            { 2, 20, 0, 0, 5 },
            { 10, sub },
            { 2, 22, 0, 1, 0, 21 },
            { 4, 4 },
            { 2, 20, 0, 0, 99 },
            { 26, runner.spawnIndex, 6, 1 },
            { 9, 1 },
            { -1 } });
        // The runner is pointed at the newest script, index scriptCount - 1.
        runner.scriptIndex = Game.scriptCount - 1;
        Play.waitUntil(() -> runner.hasFlag(64));
        // vars[20] ends at 5, not 99, so the step that would write 99 was skipped.
        assertEquals(5, Game.vars[20]);
        assertEquals(7, Game.vars[21]);
        // vars[21] is 7 from the subroutine, and vars[22] matching it shows that the step after
        // the call ran after the return.
        assertEquals(7, Game.vars[22]);
        assertFalse(runner.scripting);
    }
}
