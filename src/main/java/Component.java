import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// An on-screen window (dialog, message box, choice, shop, random pick, portrait dialog, text prompt, list).
// The direction keys move its cursor, fire confirms; on closing it lets its listener's script go on.
public final class Component {
    public static final int DIALOG = 0;
    public static final int BOX = 1;
    public static final int CHOICE = 2;
    public static final int SHOP = 3;
    public static final int PICK = 4;
    public static final int PORTRAIT = 5;
    public static final int PROMPT = 6;
    public static final int LIST = 7;
    public static final int SAVE = 8;
    private static final int WIDTH = 224;
    public int kind;
    public String title;
    public String[] lines;
    // the rows the cursor moves over
    public String[] options;
    public int cursor;
    // the var a box, choice or pick writes; a pick's value; a prompt's frames left
    public int var;
    public int value;
    public Unit listener;
    public Component parent;
    // a dialog that lets the script go on while it stays on screen
    public boolean stay;
    public Unit portrait;
    public int anim;
    public boolean flip;
    // a shop's items, whether it sells to the hero, its price in percent
    public int[] goods;
    public boolean buy;
    public int percent;

    public Component(final int kind, final String title, final String text, final Unit listener) {
        this.kind = kind;
        this.title = title;
        this.lines = text == null ? new String[0] : Component.wrap(text);
        this.listener = listener;
        this.var = -1;
    }

    public final Component open() {
        Game.windows.add(this);
        Game.isDialogOpen = true;
        return this;
    }

    public final void close() {
        final int index = Game.windows.indexOf(this);
        if (index == -1) {
            return;
        }
        Game.windows.removeAt(index);
        Game.isDialogOpen = Game.windows.count > 0;
        if (this.parent != null) {
            this.parent.close();
        }
        this.release();
    }

    private void release() {
        if (this.listener != null) {
            final Unit waiting = this.listener;
            this.listener = null;
            waiting.nextStep();
        }
    }

    // the keys of this frame
    public final void update() {
        if (this.stay) {
            this.release();
            return;
        }
        if (this.kind == PROMPT && --this.value <= 0) {
            this.close();
            return;
        }
        final int rows = this.options == null ? 0 : this.options.length;
        if (rows > 0 && Game.isKeyPressedAny(1 | 4)) {
            this.cursor = (this.cursor + rows - 1) % rows;
        }
        else if (rows > 0 && Game.isKeyPressedAny(2 | 8)) {
            this.cursor = (this.cursor + 1) % rows;
        }
        else if (Game.isKeyPressedAny(16)) {
            if (this.kind == SHOP && this.cursor < rows - 1) {
                this.trade(this.goods[this.cursor]);
                return;
            }
            if (this.kind == SAVE && this.cursor == 0) {
                Game.saveGame();
            }
            else if (this.kind == BOX && this.var >= 0) {
                // yes is 1, no is 0
                Game.vars[this.var] = (short)(this.cursor == 0 ? 1 : 0);
            }
            else if (this.kind == CHOICE) {
                Game.vars[this.var] = (short)this.cursor;
            }
            else if (this.kind == PICK) {
                Game.vars[this.var] = (short)this.value;
            }
            this.close();
        }
    }

    // buys one of the item with the hero's gold, refusing when it is short, or sells one for half its price
    private void trade(final int id) {
        final Item item = Game.items[id];
        final int price = this.buy ? item.price * this.percent / 100 : item.price / 2;
        if (!this.buy) {
            Game.removeItem(id, 1);
            Game.addGold(price);
            this.showGoods(null);
        }
        else if (Game.money < price) {
            Game.getInstance().showMessage("\u91d1\u94b1\u4e0d\u8db3", false, true);
        }
        else if (Game.addItem(id, 1, false)) {
            Game.addGold(-price);
        }
        else {
            Game.getInstance().showMessage(item.name + "\u8fc7\u591a", false, true);
        }
    }

    // a shop's rows: its goods to buy, or what the hero holds to sell; then leave
    public final void showGoods(final short[] wares) {
        final ObjectList ids = new ObjectList();
        for (int id = 0; id < Game.items.length; ++id) {
            if (this.buy ? Component.has(wares, id) : Game.itemCounts[id] > 0) {
                ids.add(new Integer(id));
            }
        }
        this.goods = new int[ids.count];
        this.options = new String[ids.count + 1];
        for (int i = 0; i < ids.count; ++i) {
            final Item item = Game.items[this.goods[i] = ids.getInt(i)];
            this.options[i] = item.name + "  " + (this.buy ? item.price * this.percent / 100 : item.price / 2);
        }
        this.options[ids.count] = "\u79bb\u5f00";
        this.cursor = Math.min(this.cursor, ids.count);
    }

    // a store's wares are all priced items
    private static boolean has(final short[] wares, final int id) {
        if (wares == null) {
            return Game.items[id] != null && Game.items[id].price > 0;
        }
        for (int i = 0; i < wares.length; ++i) {
            if (wares[i] == id) {
                return true;
            }
        }
        return false;
    }

    private static Font font() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    // breaks text into lines that fit the window
    private static String[] wrap(final String text) {
        final Font font = Component.font();
        final ObjectList lines = new ObjectList();
        int start = 0;
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\n' || font.substringWidth(text, start, i - start + 1) > WIDTH - 16) {
                lines.add(text.substring(start, i));
                start = i < text.length() && text.charAt(i) == '\n' ? i + 1 : i;
            }
        }
        final String[] result = new String[lines.count];
        lines.copyInto(result);
        return result;
    }

    public final void paint(final Graphics graphics) {
        final int lineHeight = Component.font().getHeight() + 2;
        if (this.kind == PROMPT) {
            graphics.setColor(0xffffff);
            graphics.drawString(this.lines[0], Game.WIDTH / 2, this.var, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // the option rows that fit the screen, from the first that keeps the cursor's row among them
        final int shown = this.options == null ? 0
                : Math.min(this.options.length, (Game.HEIGHT - 20) / lineHeight - (this.title != null ? 1 : 0) - this.lines.length);
        final int first = Math.max(0, this.cursor - shown + 1);
        final int rows = (this.title != null ? 1 : 0) + this.lines.length + shown + (this.kind == PICK ? 1 : 0);
        final int height = rows * lineHeight + 12;
        final int top = this.kind == CHOICE || this.kind == BOX || this.kind == SHOP || this.kind == SAVE ? (Game.HEIGHT - height) / 2 : Game.HEIGHT - height - 8;
        if (this.portrait != null) {
            this.portrait.drawAnim(graphics, 40, top - 4, this.anim, 0, this.flip, false);
        }
        graphics.setColor(0x102050);
        graphics.fillRect(8, top, WIDTH, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(8, top, WIDTH, height);
        int y = top + 6;
        if (this.title != null) {
            graphics.setColor(0xffff80);
            graphics.drawString(this.title, 16, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        graphics.setColor(0xffffff);
        for (int i = 0; i < this.lines.length; ++i, y += lineHeight) {
            graphics.drawString(this.lines[i], 16, y, Graphics.TOP | Graphics.LEFT);
        }
        if (this.kind == PICK) {
            graphics.drawString(String.valueOf(this.value), Game.WIDTH / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = first; i < first + shown; ++i, y += lineHeight) {
            graphics.setColor(i == this.cursor ? 0xffff00 : 0xc0c0c0);
            graphics.drawString((i == this.cursor ? "> " : "  ") + this.options[i], 16, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
