/*
 * The game canvas runs a fixed-rate loop on its own thread. Each frame, tick() first latches the
 * key bits gathered by the key callbacks, then either steps a fade or runs the current state:
 * title, play, event screen, ending or game over. Then render() draws the frame and flushGraphics
 * shows it. In play, an open menu or the top window takes the frame's keys; the world then runs
 * its units' scripts and frames, eases the camera toward its focus, and advances encounters and
 * quests. Static state is shared with Unit and Component: key bits, windows, actors and sprites,
 * items, vars and quests. Maps load from resource files only at the covered midpoint of a fade,
 * and a save is kept as one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game canvas: loop, states, keys, camera, maps and sprites.
public final class Game extends GameCanvas implements Runnable {
    /**
     * Screen size in pixels. The camera is clamped to the map size minus these, and updateWorld
     * divides the hero's position by them to get the room.
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    /**
     * The target length of a frame. run sleeps whatever is left of it, at least 1 ms, so a slow
     * frame is never made up later.
     */
    private static final int FRAME_MILLIS = 60;
    private static final int STATE_TITLE = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_GAME_OVER = 2;
    public static final int STATE_ENDING = 4;
    /**
     * Never a resting state: tick loads targetMap and switches to STATE_PLAY in the same frame it
     * is entered.
     */
    public static final int STATE_LOAD_MAP = 10;
    /**
     * changeState needs args for this state: an Integer text index and a Boolean that chooses
     * between waiting for fire and a timed screen.
     */
    public static final int STATE_EVENT = 21;
    /**
     * Read by index in tick: row 0 starts a new game, row 1 continues from the save, and any other
     * row ends the MIDlet.
     */
    private static final String[] TITLE_MENU = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u9000\u51fa" };
    /**
     * The RecordStore name that both save and load open, creating the store when it is absent.
     */
    private static final String SAVE = "rpg";
    // a room is a screen's width of a map
    private static final int ROOM_COLUMNS = 16;
    // the in-game menu: items, skills, quests, close
    private static final String[] GAME_MENU = { "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u5173\u95ed" };
    // the rows that the menu's box holds
    private static final int MENU_ROWS = 10;
    /**
     * Set by the constructor so that static helpers such as saveGame and completed quests can show
     * messages.
     */
    private static Game instance;
    private static final Random rng = new Random();
    private final MIDlet midlet;
    /**
     * Guards the loop in run; only setRunning changes it.
     */
    public boolean running;
    /**
     * While true, tick hands every play frame to updateMenu, and neither windows nor the world
     * run.
     */
    public boolean menuOpen;
    public int state;
    /**
     * The state that a fade switches to at its midpoint.
     */
    private int nextState;
    /**
     * Counts a transition down from 8 or 5. state takes nextState when it reaches 4, and while it
     * is positive tick does nothing else and render draws bands.
     */
    private int fade;
    /**
     * One cursor shared by the title menu and the in-game menu; each entry point resets it to 0.
     */
    private int menuIndex;
    // the event screen's text and frames left (-1: till fire)
    private int eventText;
    /**
     * Positive values count frames down to a change back to play; -1 waits for fire.
     */
    private int eventTimer;
    /**
     * 0 is the top menu; 1, 2 and 3 are the pages menuRows builds from held items, skills and
     * active quests.
     */
    private int menuPage;
    public String message;
    /**
     * Set to 30 by showMessage and counted down in render, not tick, so a message keeps fading out
     * even during a fade.
     */
    private int messageTimer;

    // keys: 1 left, 2 right, 4 up, 8 down, 16 fire, 128..2048 hotkeys
    private static int keysHeld;
    /**
     * Pressed and released bits for this frame, copied from the pending bits at the start of tick
     * so the whole frame sees the same presses.
     */
    private static int keysPressed;
    private static int keysReleased;
    /**
     * Filled by keyPressed and keyReleased on the UI thread between frames, then handed over and
     * cleared by tick.
     */
    private static int pendingPressed;
    private static int pendingReleased;
    /**
     * Zeroes the world's keys after the top window has read them, and makes isKeyHeld false.
     */
    private static boolean controlsLocked;
    public static boolean scriptLocked;
    /**
     * Kept in step with windows by Component.open and close: true while any window is on the
     * stack.
     */
    public static boolean isDialogOpen;
    /**
     * When updateWorld leaves this true, tick fades into game over.
     */
    public static boolean paused;

    // camera
    private static int cameraX;
    /**
     * The camera's top-left in map pixels, eased each frame toward the clamped target.
     */
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Followed by the camera every world frame; loadMap sets it to the hero.
     */
    public static Unit focusSprite;
    /**
     * Random shake offsets in -3..3 while shaking, otherwise 0; paintWorld adds them to blocked
     * cells.
     */
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static boolean shaking;

    // types, images, sprites
    public static int heroType = 5;
    /**
     * Per-type cache filled by loadAnimation. images is shared by image id, so types that use the
     * same frames load each image once.
     */
    public static Animation[] animations = new Animation[128];
    public static Image[] images = new Image[512];
    public static int[] imageUseCount = new int[512];
    /**
     * The units updated and painted each frame, in insertion order; paintWorld sorts a copy.
     */
    public static ObjectList sprites = new ObjectList();
    // the units flagged 256, whose HP the HUD shows once hit
    public static ObjectList bosses = new ObjectList();
    /**
     * Every unit by index. The first mapSpriteCount come from the map file; later slots hold
     * spawned units and are reused once a unit there is flagged 64.
     */
    public static Unit[] actors = new Unit[0];
    /**
     * One past the highest index spawnSprite has used, never less than mapSpriteCount.
     */
    public static int actorCount;

    // map
    public static int mapCount = 2;
    /**
     * visited's initializer reads mapCount, so mapCount must stay declared above it and keep its
     * value at class load.
     */
    public static int currentMap = -1;
    public static int mapWidth;
    private static int mapHeight;
    private static int background;
    /**
     * The playable area's edges in pixels; placeEncounter keeps new enemies inside them.
     */
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static boolean tileMode;
    /**
     * cells holds cellCols by cellRows bytes, row by row; a value of -1 is a blocked cell, which
     * paintWorld draws grey.
     */
    private static int cellSize = 16;
    private static int cellCols;
    private static int cellRows;
    private static byte[] cells = new byte[0];
    /**
     * Entry points as x, groundY pairs; entry n sits at indices 2n and 2n+1.
     */
    private static short[] entries = new short[0];
    public static int mapSpriteCount;
    public static short[] mapSpriteData = new short[0];
    /**
     * Parallel lists: the owner of the script at index i is at scriptIds index i, and scriptCount
     * is their shared length.
     */
    public static ObjectList scripts = new ObjectList();
    public static ObjectList scriptIds = new ObjectList();
    public static int scriptCount;
    public static int layerCount;
    /**
     * Per layer, a count of rows and that many shorts, as loadMap reads them.
     */
    public static int[] layerRowCount = new int[0];
    public static short[][] layerCells = new short[0][];
    public static int activeRow;

    // entry into a map
    public static int targetMap;
    /**
     * Entry index into the map's entry table, used when no scene change chose entryPoint; -1 for
     * none.
     */
    public static int targetEntry = -1;
    public static int entryPoint = -1;
    /**
     * An explicit start position. When it is -1, loadMap may take one from the entry table; load
     * sets it to the saved position.
     */
    public static int entryX = -1;
    public static int entryY = -1;
    public static boolean entryFacingLeft;
    /**
     * Tells loadMap to use entryPoint rather than targetEntry; cleared after each load.
     */
    public static boolean sceneChanged;
    public static boolean mapChanged;
    /**
     * Set by continueGame so that loadMap recalculates stats from the loaded values; cleared after
     * the load.
     */
    public static boolean restoring;

    // combat, stats, HUD, sound
    public static int attack;
    /**
     * Allocated stat points; recalcStats turns strength, maxHpBonus and maxMpBonus into attack,
     * max HP and max MP.
     */
    public static int strength;
    public static int defense;
    public static int agility;
    public static int critical;
    public static int criticalBonus;
    public static int dodge;
    public static int dodgeBonus;
    public static int maxHpBonus;
    public static int maxMpBonus;
    public static int experience;
    public static int expToLevel;
    public static int skillPoints;
    public static boolean criticalHit;
    public static int comboCount;
    public static int maxCombo;
    public static int hitResetTimer;
    /**
     * A unit drawn beside the combo count; loadMap creates it once and paintHud drives its
     * animation.
     */
    public static Unit comboUnit;
    public static int bonusCount;
    // while the hero's blows land his attacks follow on; 20 frames after the last they start again
    public static int chainTimer;
    public static boolean chaining;
    public static Unit currentTarget;
    public static boolean battleActive;
    /**
     * Indices into channels; each channel plays one sound at a time.
     */
    public static int channelMain;
    public static int channelAlt = 1;
    public static int channelImpact = 2;
    private static boolean hudVisible = true;
    /**
     * One cached, prefetched Player per sound id, up to 64 ids.
     */
    private static final Player[] players = new Player[64];
    private static final Player[] channels = new Player[3];
    private static boolean mute;
    /**
     * Scratch array that equipmentBonus refills and returns; every caller shares it, so a later
     * call overwrites earlier results.
     */
    private static final int[] equipment = new int[6];

    // items, skills, hotkeys
    private static final int MAX_ITEMS = 99;
    /**
     * A hotkey value at or above SKILL_KEY names skill value - SKILL_KEY; a lower value is an item
     * id.
     */
    private static final int SKILL_KEY = 100;
    private static final int MAX_SKILL_LEVEL = 7;
    /**
     * The bits for number keys 1, 3, 7, 9 and 0 as keyBit assigns them; a bit's position here is
     * its hotkey slot.
     */
    private static final int[] HOTKEYS = { 128, 256, 512, 1024, 2048 };
    /**
     * Indexed by the id each record in items.bin carries; ids without a record stay null.
     */
    public static Item[] items = new Item[76];
    public static int[] itemCounts = new int[76];
    // the item worn for each kind
    public static int[] equipped = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Slot i belongs to the key HOTKEYS[i].
     */
    public static int[] hotkeys = new int[5];
    public static Skill[] skills;

    // scripts, windows, scenes
    public static String[] texts;
    /**
     * Script variables; box, choice and pick windows write their answers here when fire closes
     * them.
     */
    public static short[] vars = new short[128];
    /**
     * A stack of windows: the last one is on top and takes the keys, and render paints them all
     * from bottom to top.
     */
    public static ObjectList windows = new ObjectList();
    private static boolean cutscene;
    private static int sceneTop = 40;
    private static int sceneBottom = 40;
    // the script that waits on a battle focus (cmd 33) and the frames it holds
    private static Unit battleListener;
    /**
     * Frames the battle focus holds before its waiting script goes on.
     */
    private static int battleTimer;

    // world
    public static boolean[][][] visited = new boolean[Game.mapCount][1][ROOM_COLUMNS];
    /**
     * World flags set by setEvent, cleared by reset and kept in the save.
     */
    public static boolean[] events = new boolean[64];
    private static int encounterTimer;
    /**
     * The room the hero stands in, recomputed each world frame from his position.
     */
    public static int roomRow;
    public static int roomCol;
    public static int markRow;
    public static int markCol;
    /**
     * True while an encounter runs; updateWorld advances it, loadMap ends it.
     */
    public static boolean encounterPending;
    public static short[] encounterTypes;
    public static int encounterArea;
    /**
     * Frames between refilling free slots from encounterQueue.
     */
    public static int encounterRate;
    public static short encounterWaves;
    /**
     * How many of encounterGrid's slots are in use; at most this many queued enemies are on the
     * field at once.
     */
    public static int encounterSlots;
    public static int encounterBonus;
    public static short[] encounterGrid;
    public static ObjectList encounterPool;
    public static ObjectList encounterQueue;
    public static Quest[] quests;
    public static ObjectList activeQuests = new ObjectList();
    public static int[] killCounts = new int[128];
    // the saved hero, as Unit.initialize reads it
    public static int savedLevel;
    public static int savedHp;
    public static int savedMp;
    public static int savedMaxHp;
    public static int savedMaxMp;
    // the gold the hero has
    public static int money;

    /**
     * GameCanvas is built with key events delivered, so the keyPressed and keyReleased callbacks
     * fire. The four tables load in order, and any failure becomes a RuntimeException, so the game
     * stops at start rather than running half loaded.
     */
    public Game(final MIDlet midlet) {
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);
        Game.instance = this;
        try {
            Game.loadItems();
            Game.loadSkills();
            Game.loadTexts();
            Game.loadQuests();
        }
        catch (Exception e) {
            throw new RuntimeException("items: " + e);
        }
    }

    /**
     * A byte count, then per quest two UTF strings and four shorts; the read order must match the
     * file. A targetType or rewardItem below 0 means none.
     */
    private static void loadQuests() throws Exception {
        final DataInputStream stream = Game.open("/quests.bin");
        Game.quests = new Quest[stream.readUnsignedByte()];
        for (int i = 0; i < Game.quests.length; ++i) {
            final Quest quest = Game.quests[i] = new Quest();
            quest.name = stream.readUTF();
            quest.text = stream.readUTF();
            quest.targetType = stream.readShort();
            quest.count = stream.readShort();
            quest.rewardGold = stream.readShort();
            quest.rewardItem = stream.readShort();
        }
        stream.close();
    }

    /**
     * A short count, then that many UTF strings; scripts, event screens and showCustom use their
     * indices.
     */
    private static void loadTexts() throws Exception {
        final DataInputStream stream = Game.open("/texts.bin");
        Game.texts = new String[stream.readShort()];
        for (int i = 0; i < Game.texts.length; ++i) {
            Game.texts[i] = stream.readUTF();
        }
        stream.close();
    }

    /**
     * A byte count, then a name, MP cost and power per skill. Levels are not stored here; load and
     * resetSkills set them.
     */
    private static void loadSkills() throws Exception {
        final DataInputStream stream = Game.open("/skills.bin");
        Game.skills = new Skill[stream.readUnsignedByte()];
        for (int i = 0; i < Game.skills.length; ++i) {
            final Skill skill = Game.skills[i] = new Skill();
            skill.name = stream.readUTF();
            skill.mpCost = stream.readShort();
            skill.power = stream.readShort();
        }
        stream.close();
    }

    /**
     * Each record carries its own id byte, so items.bin may list ids in any order and skip some.
     * bonus holds six shorts, in the order recalcStats describes.
     */
    private static void loadItems() throws Exception {
        final DataInputStream stream = Game.open("/items.bin");
        for (int n = stream.readUnsignedByte(); n > 0; --n) {
            final Item item = new Item();
            Game.items[stream.readUnsignedByte()] = item;
            item.name = stream.readUTF();
            item.kind = stream.readByte();
            item.price = stream.readShort();
            item.bonus = new int[6];
            for (int i = 0; i < 6; ++i) {
                item.bonus[i] = stream.readShort();
            }
        }
        stream.close();
    }

    public static Game getInstance() {
        return Game.instance;
    }

    /**
     * Starting spawns the loop thread only when not already running. Stopping lets the loop exit
     * at its next check and tells the MIDlet to end.
     */
    public final void setRunning(final boolean running) {
        if (running && !this.running) {
            this.running = true;
            new Thread(this).start();
        }
        else if (!running && this.running) {
            this.running = false;
            this.midlet.notifyDestroyed();
        }
    }

    /**
     * args are read only for STATE_EVENT: args[0] is the text index, and args[1] true waits for
     * fire, false shows the screen for 40 frames. Any other state ignores args, so null is fine.
     */
    public final void changeState(final int state, final int transition, final Object[] args) {
        this.nextState = state;
        if (state == STATE_EVENT) {
            this.eventText = ((Integer)args[0]).intValue();
            this.eventTimer = ((Boolean)args[1]).booleanValue() ? -1 : 40;
        }
        // a fade darkens for four frames before the change; otherwise it comes on the next frame
        this.fade = transition == 7 ? 8 : 5;
    }

    /**
     * An exception in one frame is printed and the loop goes on to the next. For example, a frame
     * that took 45 ms sleeps 15 ms; one that took 70 ms sleeps 1.
     */
    public final void run() {
        final Graphics graphics = this.getGraphics();
        while (this.running) {
            final long start = System.currentTimeMillis();
            try {
                this.tick();
                this.render(graphics);
                this.flushGraphics();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            final long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch (InterruptedException ignored) {}
        }
    }

    private void tick() throws Exception {
        // Presses that arrive while this frame runs stay pending for the next frame rather than
        // being lost or seen twice.
        Game.keysPressed = Game.pendingPressed;
        Game.keysReleased = Game.pendingReleased;
        Game.pendingPressed = 0;
        Game.pendingReleased = 0;
        if (this.fade > 0) {
            // the screen darkens, the state changes, then it lightens
            if (--this.fade == 4) {
                this.state = this.nextState;
                // At fade 4 render draws both bands half the screen high, so the map loads and the
                // hero is placed while the screen is fully black.
                if (this.state == STATE_LOAD_MAP) {
                    Game.loadMap(Game.targetMap);
                    this.state = STATE_PLAY;
                }
            }
            return;
        }
        switch (this.state) {
            case STATE_TITLE:
                // The title menu wraps: up from row 0 goes to row 2.
                if (Game.isKeyPressedAny(4)) {
                    this.menuIndex = (this.menuIndex + TITLE_MENU.length - 1) % TITLE_MENU.length;
                }
                else if (Game.isKeyPressedAny(8)) {
                    this.menuIndex = (this.menuIndex + 1) % TITLE_MENU.length;
                }
                else if (Game.isKeyPressedAny(16)) {
                    if (this.menuIndex == 0) {
                        this.newGame();
                    }
                    else if (this.menuIndex == 1) {
                        this.continueGame();
                    }
                    else {
                        this.setRunning(false);
                    }
                }
                break;
            case STATE_ENDING:
                if (Game.isKeyPressedAny(16)) {
                    this.changeState(STATE_TITLE, 7, null);
                }
                break;
            case STATE_EVENT:
                // A timed screen counts down and changes on the frame it reaches 0, so 40 frames
                // last about 2.4 s at 60 ms each. With -1 the change waits for fire.
                if (this.eventTimer > 0 ? --this.eventTimer == 0 : Game.isKeyPressedAny(16)) {
                    this.changeState(STATE_PLAY, 7, null);
                }
                break;
            case STATE_PLAY:
                if (this.menuOpen) {
                    this.updateMenu();
                    break;
                }
                // The world still runs under an open window; only the keys are withheld from it.
                final Component top = this.getTopComponent();
                if (top != null) {
                    // a window takes the keys of the frame
                    top.update();
                    // Clearing the pressed bits here keeps the press that closed or moved the
                    // window from reaching the hero in the same frame.
                    Game.keysPressed = 0;
                }
                else if (Game.isKeyPressedAny(32) && !Game.controlsLocked) {
                    this.menuOpen = true;
                    this.menuPage = this.menuIndex = 0;
                    break;
                }
                if (Game.controlsLocked) {
                    // windows still take the keys, the world only those that scripts press
                    Game.keysPressed = 0;
                }
                this.updateWorld();
                if (Game.paused) {
                    this.changeState(STATE_GAME_OVER, 7, null);
                }
                break;
            case STATE_GAME_OVER:
                if (Game.isKeyPressedAny(16)) {
                    this.changeState(STATE_TITLE, 7, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * reset has already set targetEntry to -1, so with entryX also -1 loadMap takes no point from
     * the entry table.
     */
    private void newGame() {
        this.reset();
        Game.targetMap = 0;
        Game.entryX = -1;
        Game.entryY = -1;
        this.changeState(STATE_LOAD_MAP, 7, null);
    }

    // the saved game, at its map and place
    private void continueGame() throws Exception {
        // load overwrites what reset cleared with the saved values; with no record the game shows
        // a message and stays on the title.
        this.reset();
        if (!Game.load()) {
            this.showMessage("\u6ca1\u6709\u5b58\u6863", false, true);
            return;
        }
        Game.restoring = true;
        this.changeState(STATE_LOAD_MAP, 7, null);
    }

    // what a game started from the title begins without
    private void reset() {
        // Items held, worn equipment, hotkeys and skill levels are left as they are here; load, or
        // other callers, set them.
        Game.targetEntry = -1;
        Game.mapChanged = false;
        Game.sceneChanged = false;
        Game.restoring = false;
        Game.paused = false;
        Game.strength = Game.defense = Game.agility = Game.critical = Game.dodge = Game.maxHpBonus = Game.maxMpBonus = 0;
        Game.experience = Game.skillPoints = Game.money = Game.comboCount = 0;
        Game.markRow = Game.markCol = -1;
        Game.activeQuests.clear();
        for (int i = 0; i < Game.quests.length; ++i) {
            // Every quest loses all four flags, so none stays offered, accepted or done from an
            // earlier game.
            Game.quests[i].available = Game.quests[i].accepted = Game.quests[i].completed = Game.quests[i].finished = false;
        }
        for (int i = 0; i < Game.killCounts.length; ++i) {
            Game.killCounts[i] = 0;
        }
        for (int i = 0; i < Game.events.length; ++i) {
            Game.events[i] = false;
        }
        for (int map = 0; map < Game.visited.length; ++map) {
            for (int col = 0; col < ROOM_COLUMNS; ++col) {
                Game.visited[map][0][col] = false;
            }
        }
        this.menuOpen = false;
        Game.windows.clear();
        Game.isDialogOpen = Game.cutscene = Game.battleActive = false;
        Game.battleListener = null;
        Game.hudVisible = true;
        Game.controlsLocked = false;
        for (int i = 0; i < Game.vars.length; ++i) {
            Game.vars[i] = 0;
        }
    }

    private void updateWorld() {
        // Scripts and frames loop over a snapshot, so units that scripts spawn or remove this
        // frame do not disturb the loops; new units start next frame.
        final Unit[] live = Game.liveSprites();
        for (int i = 0; i < live.length; ++i) {
            // Units flagged 64 while earlier scripts ran this frame are still in the snapshot;
            // this check skips their scripts.
            if (!live[i].hasFlag(64)) {
                live[i].updateScript();
            }
        }
        // a battle focus (cmd 33) holds the scene a while, then the script that waits on it goes on
        if (Game.battleActive && Game.battleListener == null) {
            Game.battleTimer = 20;
            for (int i = 0; i < Game.actors.length; ++i) {
                final Unit unit = Game.actors[i];
                if (unit != null && unit.scripting && unit.waiting && ((short[][])Game.scripts.get(unit.scriptIndex))[unit.scriptStep][0] == 33) {
                    Game.battleListener = unit;
                }
            }
        }
        else if (Game.battleListener != null && --Game.battleTimer <= 0) {
            Game.battleActive = false;
            final Unit waiting = Game.battleListener;
            Game.battleListener = null;
            waiting.nextStep();
        }
        for (int i = 0; i < live.length; ++i) {
            live[i].updateFrame();
        }
        if (Game.focusSprite != null) {
            Game.setCameraTargetX(Game.focusSprite.x, 0, 0, false);
            Game.setCameraTargetY(Game.focusSprite.groundY, 0, 0, false);
        }
        Game.updateCamera();
        // For example, x = 500 with WIDTH 240 gives room column 2.
        Game.roomCol = Unit.player.x / WIDTH;
        Game.roomRow = Unit.player.groundY / HEIGHT;
        if (Game.encounterPending) {
            Game.updateEncounter();
        }
        for (int i = 0; i < Game.activeQuests.count; ++i) {
            final Quest quest = (Quest)Game.activeQuests.get(i);
            // Checking completed before and after updateQuest shows the message only on the frame
            // a quest completes.
            if (!quest.completed) {
                Game.updateQuest(quest, false);
                if (quest.completed) {
                    Game.instance.showMessage(quest.name + " \u5b8c\u6210", false, true);
                }
            }
        }
        // a combo ends when no hit follows for a while
        if (++Game.hitResetTimer > 40) {
            Game.comboCount = 0;
        }
        // A new offset is drawn every frame while shaking, in -3..3 each way.
        Game.screenOffsetX = Game.shaking ? Game.random(-3, 3) : 0;
        Game.screenOffsetY = Game.shaking ? Game.random(-3, 3) : 0;
    }

    // the rows of the menu's page: its labels, the items held, the skills or the active quests
    private String[] menuRows() {
        // Rebuilt on every call from live counts. Page 1 lists held items in id order, the same
        // order heldItem walks, so a row index maps back to its item.
        final ObjectList rows = new ObjectList();
        if (this.menuPage == 0) {
            return GAME_MENU;
        }
        if (this.menuPage == 1) {
            for (int id = 0; id < Game.itemCounts.length; ++id) {
                if (Game.itemCounts[id] > 0) {
                    // Marks the row whose id is worn in its kind's equipped slot.
                    rows.add(Game.items[id].name + " x" + Game.itemCounts[id] + (Game.equipped[Game.items[id].kind] == id ? " [E]" : ""));
                }
            }
        }
        else if (this.menuPage == 2) {
            for (int i = 0; i < Game.skills.length; ++i) {
                rows.add(Game.skills[i].name + " Lv" + Game.skills[i].level + " MP" + Game.skills[i].mpCost);
            }
        }
        else {
            final Quest[] active = Game.getActiveQuests();
            for (int i = 0; i < active.length; ++i) {
                rows.add(active[i].name + (active[i].completed ? " \u2713" : ""));
            }
        }
        final String[] labels = new String[rows.count];
        rows.copyInto(labels);
        return labels;
    }

    // the id of the n-th item held
    private static int heldItem(int n) {
        // n counts down over held ids only. For example, with counts {0, 3, 0, 1}, n = 1 returns
        // id 3. It returns -1 when fewer than n + 1 ids are held.
        for (int id = 0; id < Game.itemCounts.length; ++id) {
            if (Game.itemCounts[id] > 0 && n-- == 0) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Up and down wrap over the current page's rows. The soft key returns from a page to the top
     * menu, or closes the menu from the top.
     */
    private void updateMenu() {
        final int rows = this.menuRows().length;
        if (Game.isKeyPressedAny(4) && rows > 0) {
            this.menuIndex = (this.menuIndex + rows - 1) % rows;
        }
        else if (Game.isKeyPressedAny(8) && rows > 0) {
            this.menuIndex = (this.menuIndex + 1) % rows;
        }
        else if (Game.isKeyPressedAny(32)) {
            this.menuOpen = this.menuPage != 0;
            this.menuPage = this.menuIndex = 0;
        }
        else if (Game.isKeyPressedAny(16)) {
            if (this.menuPage == 0) {
                // Row 3 on the top page closes the menu; rows 0..2 open pages 1..3.
                this.menuOpen = this.menuIndex != 3;
                this.menuPage = this.menuIndex + 1;
                this.menuIndex = 0;
            }
            else if (this.menuPage == 1 && rows > 0) {
                // Using an item can empty its row, so the cursor is clamped to the new last row.
                Game.useItem(Game.heldItem(this.menuIndex));
                this.menuIndex = Math.min(this.menuIndex, this.menuRows().length - 1);
            }
            else if (this.menuPage == 2 && Game.skillPoints > 0 && Game.skills[this.menuIndex].level < MAX_SKILL_LEVEL) {
                --Game.skillPoints;
                ++Game.skills[this.menuIndex].level;
            }
            else if (this.menuPage == 3) {
                this.menuPage = this.menuIndex = 0;
            }
        }
        else if (Game.isKeyPressedAny(128 | 256 | 512 | 1024 | 2048) && rows > 0) {
            // a hotkey takes the potion or skill chosen
            final int key = Game.hotkeyOf(Game.keysPressed);
            if (this.menuPage == 2) {
                Game.hotkeys[key] = SKILL_KEY + this.menuIndex;
            }
            else if (this.menuPage == 1 && Game.items[Game.heldItem(this.menuIndex)].kind == 0) {
                Game.hotkeys[key] = Game.heldItem(this.menuIndex);
            }
        }
    }

    /**
     * The box is 200 by 230 pixels at (20, 50), with rows 20 pixels apart from y 76. For example,
     * with menuIndex 12, rows 3..12 are drawn.
     */
    private void paintMenu(final Graphics graphics) {
        final String[] rows = this.menuRows();
        graphics.setColor(0x000040);
        graphics.fillRect(20, 50, 200, 230);
        graphics.setColor(0xffffff);
        graphics.drawRect(20, 50, 200, 230);
        if (this.menuPage == 2) {
            graphics.drawString("\u6280\u80fd\u70b9 " + Game.skillPoints, 30, 56, Graphics.TOP | Graphics.LEFT);
        }
        // the rows that fit the box, from the first that keeps the cursor's row among them
        final int first = Math.max(0, this.menuIndex - MENU_ROWS + 1);
        for (int i = first; i < rows.length && i < first + MENU_ROWS; ++i) {
            graphics.setColor(i == this.menuIndex ? 0xffff00 : 0xffffff);
            graphics.drawString(rows[i], 30, 76 + (i - first) * 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A copy, so lists that change while it is walked leave the walk unaffected.
     */
    private static Unit[] liveSprites() {
        final Unit[] live = new Unit[Game.sprites.count];
        Game.sprites.copyInto(live);
        return live;
    }

    /**
     * The order decides what covers what: world, HUD, cutscene bars, windows from bottom to top,
     * menu, game-over text, message, and the fade bands last over everything.
     */
    private void render(final Graphics graphics) {
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        if (this.state == STATE_TITLE) {
            graphics.setColor(0x102040);
            graphics.fillRect(0, 0, WIDTH, HEIGHT);
            for (int i = 0; i < TITLE_MENU.length; ++i) {
                graphics.setColor(i == this.menuIndex ? 0xffff00 : 0xffffff);
                graphics.drawString(TITLE_MENU[i], WIDTH / 2, 180 + i * 30, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else if (this.state == STATE_ENDING || this.state == STATE_EVENT) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, WIDTH, HEIGHT);
            graphics.setColor(0xffffff);
            // An event screen shows the text chosen by changeState's args.
            graphics.drawString(this.state == STATE_ENDING ? "\u5168\u5267\u7ec8" : Game.texts[this.eventText], WIDTH / 2, HEIGHT / 2,
                    Graphics.HCENTER | Graphics.TOP);
        }
        else {
            Game.paintWorld(graphics);
            if (Game.hudVisible) {
                Game.paintHud(graphics);
            }
            if (Game.cutscene) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, WIDTH, Game.sceneTop);
                graphics.fillRect(0, HEIGHT - Game.sceneBottom, WIDTH, Game.sceneBottom);
            }
            for (int i = 0; i < Game.windows.count; ++i) {
                ((Component)Game.windows.get(i)).paint(graphics);
            }
            if (this.menuOpen) {
                this.paintMenu(graphics);
            }
            if (this.state == STATE_GAME_OVER) {
                graphics.setColor(0xff4040);
                graphics.drawString("\u6e38\u620f\u7ed3\u675f", WIDTH / 2, HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (this.messageTimer > 0) {
            --this.messageTimer;
            graphics.setColor(0xffffff);
            graphics.drawString(this.message, WIDTH / 2, 290, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.fade > 0) {
            // a fade drawn as black bands closing and opening
            final int band = (4 - Math.abs(this.fade - 4)) * HEIGHT / 8;
            graphics.setColor(0);
            graphics.fillRect(0, 0, WIDTH, band);
            graphics.fillRect(0, HEIGHT - band, WIDTH, band);
        }
    }

    /**
     * Blocked cells are drawn over the background colour. Units are then insertion-sorted by
     * groundY, so a unit lower on screen is drawn later, over those behind it.
     */
    private static void paintWorld(final Graphics graphics) {
        graphics.setColor(Game.background);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(0x404040);
        for (int i = 0; i < Game.cells.length; ++i) {
            if (Game.cells[i] == -1) {
                graphics.fillRect(i % Game.cellCols * Game.cellSize - Game.cameraX + Game.screenOffsetX,
                        i / Game.cellCols * Game.cellSize - Game.cameraY + Game.screenOffsetY,
                        Game.cellSize, Game.cellSize);
            }
        }
        final Unit[] live = Game.liveSprites();
        for (int i = 1; i < live.length; ++i) {
            final Unit unit = live[i];
            int j = i - 1;
            // The comparison is strictly greater, so units on the same groundY keep their list
            // order and do not flicker between frames.
            for (; j >= 0 && live[j].groundY > unit.groundY; --j) {
                live[j + 1] = live[j];
            }
            live[j + 1] = unit;
        }
        for (int i = 0; i < live.length; ++i) {
            live[i].paint(graphics);
        }
    }

    // the hero's HP, MP, level, exp and gold, the combo, the target's or the marked boss's HP
    private static void paintHud(final Graphics graphics) {
        // Bars are for HP, MP and experience toward expToLevel. The combo unit's animation runs
        // every frame even while hidden.
        final Unit hero = Unit.player;
        Game.paintBar(graphics, 4, 4, hero.hp, hero.maxHp, 0xe02020);
        Game.paintBar(graphics, 4, 12, hero.mp, hero.maxMp, 0x2040e0);
        Game.paintBar(graphics, 4, 20, Game.experience, Game.expToLevel, 0xe0e020);
        graphics.setColor(0xffffff);
        graphics.drawString("Lv" + hero.level + "  " + hero.hp + "/" + hero.maxHp + "  $" + Game.money, 4, 26, Graphics.TOP | Graphics.LEFT);
        Game.comboUnit.advanceAnim();
        // Once state 2 has played through, the combo unit goes back to state 0.
        if (Game.comboUnit.getState() == 2 && Game.comboUnit.animEnded) {
            Game.comboUnit.setAnimState(0, true, true);
        }
        if (Game.comboCount >= 2) {
            Game.comboUnit.draw(graphics, 150, 60, false, false);
            graphics.setColor(0xffff00);
            graphics.drawString(Game.comboCount + " COMBO", 196, 58, Graphics.TOP | Graphics.HCENTER);
        }
        Unit shown = Game.currentTarget;
        // A marked, live boss takes the bar over currentTarget; of several, the last in bosses
        // wins.
        for (int i = 0; i < Game.bosses.count; ++i) {
            final Unit boss = (Unit)Game.bosses.get(i);
            if (boss.marked && !boss.hasFlag(64)) {
                shown = boss;
            }
        }
        if (shown != null && !shown.hasFlag(64)) {
            Game.paintBar(graphics, 136, 4, shown.hp, shown.maxHp, 0xff8000);
        }
    }

    /**
     * A bar 100 pixels wide. For example, 300 of 600 fills 50; values above max fill all 100, and
     * a max of 0 draws an empty bar.
     */
    private static void paintBar(final Graphics graphics, final int x, final int y, final int value, final int max, final int colour) {
        graphics.setColor(0x202020);
        graphics.fillRect(x, y, 100, 6);
        graphics.setColor(colour);
        graphics.fillRect(x, y, max > 0 ? Math.min(100, value * 100 / max) : 0, 6);
    }

    // keys

    private int keyBit(final int keyCode) {
        // The soft-key codes -6 and -7 are checked as raw codes before game actions. Keys with no
        // game action give 0 and set no bit.
        switch (keyCode) {
            case KEY_NUM1:
                return 128;
            case KEY_NUM3:
                return 256;
            case KEY_NUM7:
                return 512;
            case KEY_NUM9:
                return 1024;
            case KEY_NUM0:
                return 2048;
            case -6:
            case -7:
                // the soft keys open the menu
                return 32;
            default:
                break;
        }
        switch (this.getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Runs on the UI thread. The held bit changes at once, while the pressed bit waits in pending
     * for tick to latch.
     */
    protected final void keyPressed(final int keyCode) {
        final int bit = this.keyBit(keyCode);
        Game.keysHeld |= bit;
        Game.pendingPressed |= bit;
    }

    protected final void keyReleased(final int keyCode) {
        final int bit = this.keyBit(keyCode);
        Game.keysHeld &= ~bit;
        Game.pendingReleased |= bit;
    }

    // while a window is open or the controls are locked the hero walks no more
    public static boolean isKeyHeld(final int key) {
        // Held keys move the hero, so they read false whenever any window is open or controls are
        // locked, even while the key is down.
        return (Game.keysHeld & key) != 0 && !Game.isDialogOpen && !Game.controlsLocked;
    }

    public static boolean isKeyReleased(final int key) {
        return (Game.keysReleased & key) != 0;
    }

    public static boolean isKeyPressedAny(final int keys) {
        return (Game.keysPressed & keys) != 0;
    }

    /**
     * The bit is ORed into the current frame's latched keys, so it counts only for the rest of
     * this frame. Under locked controls, scripts can still press keys for the world this way.
     */
    public static void simulateKey(final int key) {
        Game.keysPressed |= key;
    }

    // forgets presses not yet handled
    public static void clearKeys() {
        // Pending presses are dropped as well, so a press made during this frame is not seen next
        // frame; held and released bits stay.
        Game.keysPressed = 0;
        Game.pendingPressed = 0;
    }

    public static void lockControls() {
        Game.controlsLocked = true;
    }

    public static void unlockControls() {
        Game.controlsLocked = false;
    }

    // camera

    public static int cameraX() {
        return Game.cameraX;
    }

    public static int cameraY() {
        return Game.cameraY;
    }

    /**
     * Centres pos + offset on screen and clamps to 0..mapWidth - WIDTH. For example, with mapWidth
     * 480, pos 100 gives 0 and pos 400 gives 240. On a map narrower than the screen the target is
     * 0.
     */
    public static void setCameraTargetX(final int pos, final int offset, final int unused, final boolean jump) {
        Game.cameraTargetX = Math.max(0, Math.min(Game.mapWidth - WIDTH, pos + offset - WIDTH / 2));
        if (jump) {
            Game.cameraX = Game.cameraTargetX;
        }
    }

    public static void setCameraTargetY(final int pos, final int offset, final int unused, final boolean jump) {
        Game.cameraTargetY = Math.max(0, Math.min(Game.mapHeight - HEIGHT, pos + offset - HEIGHT / 2));
        if (jump) {
            Game.cameraY = Game.cameraTargetY;
        }
    }

    // moves the camera a third of the way to its target
    public static void updateCamera() {
        // Moving right or down, adding 2 before dividing makes the step round up. For example,
        // from 0 toward 10 steps by 4; from 9 toward 10 steps by 1.
        Game.cameraX += (Game.cameraTargetX - Game.cameraX + (Game.cameraTargetX > Game.cameraX ? 2 : 0)) / 3;
        Game.cameraY += (Game.cameraTargetY - Game.cameraY + (Game.cameraTargetY > Game.cameraY ? 2 : 0)) / 3;
    }

    // inclusive; a when b < a
    public static int random(final int a, final int b) {
        // Masking the sign bit keeps the modulo non-negative. For example, random(-3, 3) takes a
        // value 0..6 and returns -3..3.
        if (b <= a) {
            return a;
        }
        return a + (Game.rng.nextInt() & 0x7fffffff) % (b - a + 1);
    }

    // draws digits from a strip of glyphs laid out as in charset
    public static void drawNumber(final Graphics graphics, final Image font, final String digits, final String charset, int x, int y,
            final int charW, final int charH, final int anchor, final int spacing, final int unused) {
        // The width covers every glyph and the gaps between them. For example, three digits at
        // charW 8 and spacing 1 are 26 wide. A character not in charset leaves a blank cell.
        final int width = digits.length() * (charW + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charH;
        }
        for (int i = 0; i < digits.length(); ++i) {
            final int glyph = charset.indexOf(digits.charAt(i));
            if (glyph >= 0) {
                graphics.drawRegion(font, glyph * charW, 0, charW, charH, Sprite.TRANS_NONE, x + i * (charW + spacing), y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // (dx << 16 | dy & 0xffff) of a point radius away at angle degrees
    public static int computeOffset(final int angle, final int unused, final int radius, final int unused2) {
        // Casts truncate toward zero. dy sits in the low 16 bits as a two's-complement short, so
        // readers restore it with a short cast. For example, angle 0 and radius 10 give dx 10, dy
        // 0, packed as 655360.
        final double radians = Math.toRadians(angle);
        final int dx = (int)(Math.cos(radians) * radius);
        final int dy = (int)(Math.sin(radians) * radius);
        return dx << 16 | dy & 0xffff;
    }

    // maps and sprites

    private static DataInputStream open(final String name) {
        return new DataInputStream(Game.class.getResourceAsStream(name));
    }

    // loads type's animation and its images
    public static Animation loadAnimation(final int type) {
        // An animation is stored only after all of its images have loaded, so a failed load leaves
        // the slot empty and the next call tries again. Images are shared by id across types.
        if (Game.animations[type] == null) {
            try {
                final DataInputStream stream = Game.open("/a" + type + ".bin");
                final Animation animation = new Animation(stream);
                stream.close();
                for (int i = 0; i < animation.frames.length; ++i) {
                    final int id = animation.frames[i];
                    if (Game.images[id] == null) {
                        Game.images[id] = Image.createImage("/i" + id + ".png");
                    }
                }
                Game.animations[type] = animation;
            }
            catch (Exception e) {
                throw new RuntimeException("type " + type + ": " + e);
            }
        }
        return Game.animations[type];
    }

    public static boolean isPlayerType(final int type) {
        return type == Game.heroType;
    }

    /**
     * Reads in this order: size, background colour, bounds (left, top, right, bottom), tile flag,
     * cell size and grid, blocked cells, entry points, layers, units, then scripts. Units are
     * activated and the camera is set only after everything is read.
     */
    private static void loadMap(final int map) throws Exception {
        final DataInputStream stream = Game.open("/m" + map + ".bin");
        Game.currentMap = map;
        Game.mapWidth = stream.readShort();
        Game.mapHeight = stream.readShort();
        Game.background = stream.readInt();
        Game.boundLeft = stream.readShort();
        Game.boundTop = stream.readShort();
        Game.boundRight = stream.readShort();
        Game.boundBottom = stream.readShort();
        Game.tileMode = stream.readBoolean();
        Game.cellSize = stream.readUnsignedByte();
        Game.cellCols = stream.readShort();
        Game.cellRows = stream.readShort();
        // One byte per cell, row by row.
        stream.readFully(Game.cells = new byte[Game.cellCols * Game.cellRows]);
        // entry points: x, groundY
        Game.entries = new short[stream.readUnsignedByte() * 2];
        for (int i = 0; i < Game.entries.length; ++i) {
            Game.entries[i] = stream.readShort();
        }
        Game.layerCount = stream.readUnsignedByte();
        Game.layerRowCount = new int[Game.layerCount];
        Game.layerCells = new short[Game.layerCount][];
        for (int i = 0; i < Game.layerCount; ++i) {
            Game.layerCells[i] = new short[Game.layerRowCount[i] = stream.readUnsignedByte()];
            for (int j = 0; j < Game.layerRowCount[i]; ++j) {
                Game.layerCells[i][j] = stream.readShort();
            }
        }
        // Old sprites, bosses and the target go before this map's units are made, so nothing from
        // the previous map is updated or drawn.
        Game.sprites.clear();
        Game.bosses.clear();
        Game.currentTarget = null;
        Unit.talkIcon = null;
        // an encounter ends with its map: its slots name the old map's actors
        Game.encounterPending = false;
        Game.mapSpriteCount = stream.readShort();
        Game.actorCount = Game.mapSpriteCount;
        Game.mapSpriteData = new short[Game.mapSpriteCount * 4];
        // Leaves 64 spare slots past the map's units for spawnSprite.
        Game.actors = new Unit[Game.mapSpriteCount + 64];
        for (int i = 0; i < Game.mapSpriteCount; ++i) {
            (Game.actors[i] = new Unit()).load(stream, (short)i);
        }
        Game.scripts.clear();
        Game.scriptIds.clear();
        Game.scriptCount = 0;
        // A count, then per script an owner, a step count, and each step as a byte length followed
        // by shorts. Step element 0 is the command number that updateWorld tests for 33.
        for (int n = stream.readShort(); n > 0; --n) {
            final short owner = stream.readShort();
            final short[][] script = new short[stream.readShort()][];
            for (int i = 0; i < script.length; ++i) {
                script[i] = new short[stream.readUnsignedByte()];
                for (int j = 0; j < script[i].length; ++j) {
                    script[i][j] = stream.readShort();
                }
            }
            Game.addScript(owner, script);
        }
        stream.close();
        // A scene change uses entryPoint, otherwise targetEntry. An explicit entryX wins over
        // both. For example, entry 2 takes entries[4] and entries[5].
        final int entry = Game.sceneChanged ? Game.entryPoint : Game.targetEntry;
        if (Game.entryX == -1 && entry >= 0) {
            Game.entryX = Game.entries[entry * 2];
            Game.entryY = Game.entries[entry * 2 + 1];
        }
        for (int i = 0; i < Game.mapSpriteCount; ++i) {
            final Unit unit = Game.actors[i];
            // Activation runs after all units and scripts exist; units already flagged 64 stay out
            // of sprites.
            unit.activate();
            if (!unit.hasFlag(64)) {
                Game.sprites.add(unit);
            }
        }
        // Runs after activation so that Unit.player exists for recalcStats.
        if (Game.restoring) {
            Game.recalcStats();
        }
        Game.mapChanged = false;
        Game.sceneChanged = false;
        Game.restoring = false;
        Game.entryPoint = -1;
        Game.targetEntry = -1;
        Game.focusSprite = Unit.player;
        if (Game.comboUnit == null) {
            Game.comboUnit = new Unit().configure(-1, 19, 0);
        }
        // The camera jumps rather than eases, so a new map never opens with a pan.
        Game.setCameraTargetX(Unit.player.x, 0, 0, true);
        Game.setCameraTargetY(Unit.player.groundY, 0, 0, true);
    }

    /**
     * A script's index is its position in scripts, matching its owner's position in scriptIds.
     */
    public static void addScript(final short owner, final short[][] script) {
        Game.scripts.add(script);
        Game.scriptIds.add(new Short(owner));
        ++Game.scriptCount;
    }

    // -1 where blocked or outside the map
    public static int checkTile(final int px, final int py, final int layer, final boolean tiled, final boolean unused) {
        // For example, with cellSize 16, (40, 20) is column 2, row 1, which reads cells[cellCols +
        // 2]. layer, tiled and the last argument are not used.
        if (px < 0 || py < 0 || px / Game.cellSize >= Game.cellCols || py / Game.cellSize >= Game.cellRows) {
            return -1;
        }
        return Game.cells[py / Game.cellSize * Game.cellCols + px / Game.cellSize];
    }

    /**
     * Packs the cell column into the high half and the row into the low half.
     */
    public static int tileOffset(final int px, final int py) {
        return px / Game.cellSize << 16 | py / Game.cellSize & 0xffff;
    }

    public static Unit getActorAt(final int index) {
        return Game.actors[index];
    }

    // a live unit enters sprites; one flagged 64 (removed) leaves it and frees its slot
    public static void registerSprite(final Unit unit) {
        // Calling it twice has no further effect: a unit is never listed twice, and removing an
        // unlisted unit does nothing.
        final int index = Game.sprites.indexOf(unit);
        if (unit.hasFlag(64)) {
            if (index != -1) {
                Game.sprites.removeAt(index);
            }
        }
        else if (index == -1) {
            Game.sprites.add(unit);
        }
    }

    public static Unit spawnSprite(final int type, final int anim, final boolean start, final Unit master) {
        // The search starts past the map's own units, so it never replaces one. It takes the first
        // slot that is empty or holds a unit flagged 64, reusing that Unit object.
        int index = Game.mapSpriteCount;
        while (index < Game.actors.length && Game.actors[index] != null && !Game.actors[index].hasFlag(64)) {
            ++index;
        }
        // A full array doubles. For example, 70 slots all live grow to 140.
        if (index == Game.actors.length) {
            final Unit[] grown = new Unit[index * 2];
            System.arraycopy(Game.actors, 0, grown, 0, index);
            Game.actors = grown;
        }
        if (Game.actors[index] == null) {
            Game.actors[index] = new Unit();
        }
        final Unit unit = Game.actors[index];
        unit.spawnIndex = (short)index;
        unit.reset();
        unit.configure(index, type, anim);
        unit.master = master;
        if (master != null) {
            unit.copyPosition(master);
            // A spawned unit copies its master's position and flag 1.
            unit.setFlag(1, master.hasFlag(1));
        }
        if (index >= Game.actorCount) {
            Game.actorCount = index + 1;
        }
        if (start) {
            unit.activate();
            if ((unit.typeData.flags & 4) != 0) {
                // spawned units have no child ids to read a level from: an enemy's effect takes its master's
                unit.setLevel(master != null ? master.level : 1);
            }
            // place runs only for started units, after their level is set.
            unit.place();
        }
        return unit;
    }

    // combat, stats, HUD, sound

    // bonus: 0 attack, 1 max HP, 2 max MP, 3 defense, 4 critical, 5 dodge
    public static void recalcStats() {
        // For example, strength 2 and an attack bonus of 15 give 80 + 20 + 15 = 115 attack.
        // Current HP and MP are not clamped here; useItem does that afterwards.
        final int[] bonus = Game.equipmentBonus();
        Game.attack = 80 + Game.strength * 10 + bonus[0];
        Unit.player.maxHp = 600 + Game.maxHpBonus * 10 + bonus[1];
        Unit.player.maxMp = 100 + Game.maxMpBonus * 2 + bonus[2];
        Game.expToLevel = Unit.player.level * 100;
    }

    public static int[] equipmentBonus() {
        // Each of the six values is summed over every kind that has an item worn.
        for (int i = 0; i < Game.equipment.length; ++i) {
            Game.equipment[i] = 0;
            for (int kind = 0; kind < Game.equipped.length; ++kind) {
                if (Game.equipped[kind] >= 0) {
                    Game.equipment[i] += Game.items[Game.equipped[kind]].bonus[i];
                }
            }
        }
        return Game.equipment;
    }

    // the enemy the hero hit last, while it lives
    public static void updateTarget() {
        // The last unit in the hero's victims list becomes the target. A target flagged 64 is
        // dropped even when nothing new was hit.
        final ObjectList hit = Unit.player.victims;
        if (hit.count > 0) {
            Game.currentTarget = (Unit)hit.get(hit.count - 1);
        }
        if (Game.currentTarget != null && Game.currentTarget.hasFlag(64)) {
            Game.currentTarget = null;
        }
    }

    // plays /s<id>.wav on a channel, stopping what the channel played
    public static void playSound(final int id, final int channel) {
        // A player is made and prefetched once per id and rewound each time it plays. Any failure
        // mutes sound for the rest of the run.
        if (Game.mute) {
            return;
        }
        try {
            if (Game.players[id] == null) {
                Game.players[id] = Manager.createPlayer(Game.class.getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
                Game.players[id].prefetch();
            }
            if (Game.channels[channel] != null) {
                Game.channels[channel].stop();
            }
            Game.players[id].setMediaTime(0);
            (Game.channels[channel] = Game.players[id]).start();
        }
        catch (Exception e) {
            // a phone that cannot play sound plays none
            Game.mute = true;
        }
    }

    public static void playSoundEffect(final int id) {
        Game.playSound(id, Game.channelImpact);
    }

    public static void playClip(final int id) {
        Game.playSound(id, Game.channelAlt);
    }

    public static void setHudVisible(final boolean visible) {
        Game.hudVisible = visible;
    }

    // items, skills, hotkeys

    public static boolean addItem(final int id, final int count, final boolean quiet) {
        // The add is all or nothing. For example, 98 held plus 2 returns false and adds none.
        // Sound 5 plays unless quiet.
        if (Game.itemCounts[id] + count > MAX_ITEMS) {
            return false;
        }
        Game.itemCounts[id] += count;
        if (!quiet) {
            Game.playSoundEffect(5);
        }
        return true;
    }

    public static void removeItem(final int id, final int count) {
        // Counts never go below 0. When the last worn copy is removed, useItem takes it off, since
        // its guard lets a worn item through.
        Game.itemCounts[id] = Math.max(0, Game.itemCounts[id] - count);
        if (Game.itemCounts[id] == 0 && Game.equipped[Game.items[id].kind] == id) {
            Game.useItem(id);
        }
    }

    public static void clearItems() {
        for (int i = 0; i < Game.itemCounts.length; ++i) {
            Game.itemCounts[i] = 0;
        }
    }

    // a potion restores what its bonus says; equipment is put on, or taken off when worn
    private static void useItem(final int id) {
        // The guard lets a worn item with no count left still be taken off. Wearing a new item of
        // a kind replaces the old one in that kind's single slot.
        final Item item = Game.items[id];
        if (Game.itemCounts[id] <= 0 && Game.equipped[item.kind] != id) {
            return;
        }
        if (item.kind == 0) {
            // A potion heals bonus[1] HP and restores bonus[2] MP, then one is used up.
            Unit.player.heal(item.bonus[1]);
            Unit.player.restoreMana(item.bonus[2]);
            Game.removeItem(id, 1);
            return;
        }
        Game.equipped[item.kind] = Game.equipped[item.kind] == id ? -1 : id;
        Game.recalcStats();
        // no more HP and MP than the new maximum
        Unit.player.heal(0);
        Unit.player.restoreMana(0);
    }

    public static void addGold(final int amount) {
        Game.money += amount;
    }

    /**
     * One message at a time; a newer one replaces the old and restarts its 30 frames.
     */
    public final void showMessage(final String text, final boolean unused, final boolean unused2) {
        this.message = text;
        this.messageTimer = 30;
    }

    // hotkeys: an item id, or SKILL_KEY + a skill; -1 for none
    public static void clearHotkeys() {
        // Every slot becomes -1, which useHotkey ignores.
        for (int i = 0; i < Game.hotkeys.length; ++i) {
            Game.hotkeys[i] = -1;
        }
    }

    public static void unequipAll() {
        for (int i = 0; i < Game.equipped.length; ++i) {
            Game.equipped[i] = -1;
        }
    }

    public static void bindDefaults() {
        // Slots 0 and 1 hold item ids 62 and 63; slots 2..4 hold skills 0..2.
        Game.hotkeys[0] = 62;
        Game.hotkeys[1] = 63;
        Game.hotkeys[2] = SKILL_KEY;
        Game.hotkeys[3] = SKILL_KEY + 1;
        Game.hotkeys[4] = SKILL_KEY + 2;
    }

    /**
     * When several hotkeys are pressed together, the first bit in HOTKEYS order wins.
     */
    private static int hotkeyOf(final int key) {
        for (int i = 0; i < HOTKEYS.length; ++i) {
            if ((key & HOTKEYS[i]) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static void useHotkey(final int key) {
        // A skill hotkey starts action 18 plus the skill number. For example, SKILL_KEY + 2 starts
        // action 20.
        final int held = Game.hotkeys[Game.hotkeyOf(key)];
        if (held >= SKILL_KEY) {
            Game.tryAction((byte)(held - SKILL_KEY + 18), Unit.player);
        }
        else if (held >= 0) {
            Game.useItem(held);
        }
    }

    // the hero's skill actions 18..25, one skill each
    public static int groupOf(final int action) {
        return action - 18;
    }

    // starts the action unless the unit is in a skill already; the hero's skills cost MP
    public static boolean tryAction(final byte action, final Unit unit) {
        // MP is checked and spent before setAction. For example, with 30 MP and a cost of 40
        // nothing happens and false is returned.
        if (unit.isSpecialAction()) {
            return false;
        }
        if (unit == Unit.player && action >= 18 && action <= 25) {
            final Skill skill = Game.skills[Game.groupOf(action)];
            if (unit.mp < skill.mpCost) {
                return false;
            }
            unit.mp -= skill.mpCost;
        }
        unit.setAction(action);
        return true;
    }

    public static void resetSkills() {
        for (int i = 0; i < Game.skills.length; ++i) {
            Game.skills[i].level = 1;
        }
    }

    // scripts and windows

    public final Component getTopComponent() {
        // The last window opened; only it reads keys.
        return Game.windows.count > 0 ? (Component)Game.windows.get(Game.windows.count - 1) : null;
    }

    // a dialog that stays lets the script go on at once, to be closed by a later window or command
    public static void showDialog(final Game game, final String title, final String text, final int style, final boolean stay, final Unit listener,
            final Object unused) {
        // stay is set right after open; update, which reads it, runs no earlier than the next
        // tick.
        new Component(Component.DIALOG, title, text, listener).open().stay = stay;
    }

    // kind 0 asks yes (1) or no (0) into vars[var]; otherwise it only tells
    public static void showMessageBox(final Game game, final String title, final String text, final int var, final int kind, final boolean stay,
            final Unit listener, final Object unused) {
        // Without options the box just closes on fire. With kind 0 it gets two rows, and row 0
        // writes 1.
        final Component box = new Component(Component.BOX, title, text, listener).open();
        if (kind == 0) {
            box.var = var;
            box.options = new String[] { "\u662f", "\u5426" };
        }
    }

    /**
     * Closing the choice also closes parent, which closes its own parent in turn, each resuming
     * its own listener.
     */
    public static void showChoice(final Game game, final Component parent, final String title, final String[] labels, final Unit listener,
            final int var) {
        final Component choice = new Component(Component.CHOICE, title, null, listener).open();
        choice.parent = parent;
        choice.options = labels;
        choice.var = var;
    }

    public static void showPortraitDialog(final Game game, final String[] lines, final Unit portrait, final int anim, final boolean flip,
            final Unit listener, final Object unused) {
        final Component dialog = new Component(Component.PORTRAIT, null, null, listener).open();
        dialog.lines = lines;
        dialog.portrait = portrait;
        dialog.anim = anim;
        dialog.flip = flip;
    }

    // a line of text shown at y for some frames
    public static void showTextPrompt(final Game game, final String text, final int frames, final int y, final Unit listener, final Object unused) {
        // value is the frame count that update decrements; var is the y at which paint draws the
        // text.
        final Component prompt = new Component(Component.PROMPT, null, text, listener).open();
        prompt.value = frames;
        prompt.var = y;
    }

    /**
     * The value written into vars[var] is the one the caller passes in; the window only shows it
     * and stores it on fire.
     */
    public static void showRandomPick(final Game game, final int var, final short value, final Unit listener, final Object unused) {
        final Component pick = new Component(Component.PICK, "\u62bd\u7b7e", null, listener).open();
        pick.var = var;
        pick.value = value;
    }

    // cmd 76: a title text, then the texts of its lines
    public static void showCustom(final Game game, final short[] cmd, final Unit listener, final Object unused) {
        // cmd[1] is the title's text index and cmd[2..] are line text indices; negative entries
        // are skipped. Lines are joined by newlines, which wrap splits again.
        final StringBuffer text = new StringBuffer();
        for (int i = 2; i < cmd.length; ++i) {
            if (cmd[i] >= 0) {
                text.append(Game.texts[cmd[i]]).append('\n');
            }
        }
        new Component(Component.LIST, Game.texts[cmd[1]], text.toString(), listener).open();
    }

    /**
     * With goods null, the shop lists every priced item; showGoods lists the hero's items when
     * selling.
     */
    public static void showShop(final Game game, final boolean buy, final int percent, final short[] goods, final Unit listener, final Object unused) {
        final Component shop = new Component(Component.SHOP, buy ? "\u8d2d\u4e70" : "\u51fa\u552e", null, listener).open();
        shop.buy = buy;
        shop.percent = percent;
        shop.showGoods(goods);
    }

    // a quest's name, text, kills and reward; done says it is turned in
    public static void showQuestInfo(final Game game, final Quest quest, final boolean done, final Unit listener, final Object unused) {
        // The kill line appears only for a quest with a target type, and the item name only when
        // there is a reward item.
        new Component(Component.LIST, quest.name + (done ? " \u5b8c\u6210" : ""), quest.text + "\n"
                + (quest.targetType >= 0 ? Game.killCounts[quest.targetType] + "/" + quest.count + "\n" : "")
                + "\u5956\u52b1 " + quest.rewardGold + "\u91d1" + (quest.rewardItem >= 0 ? " " + Game.items[quest.rewardItem].name : ""), listener)
                .open();
    }

    // the store sells every priced item at its price
    public static void openStore(final Unit listener) {
        // Prices are at 100 percent of each item's price.
        Game.showShop(Game.instance, true, 100, null, listener, null);
    }

    // asks whether to save; yes writes the game
    public static void openSaveMenu(final Unit listener) {
        final Component box = new Component(Component.SAVE, "\u5b58\u6863", "\u4fdd\u5b58\u8fdb\u5ea6?", listener).open();
        box.options = new String[] { "\u662f", "\u5426" };
    }

    /**
     * Either outcome is reported as a message; an exception from save never reaches the caller.
     */
    public static void saveGame() {
        try {
            Game.save();
            Game.instance.showMessage("\u5df2\u4fdd\u5b58", false, true);
        }
        catch (Exception e) {
            Game.instance.showMessage("\u4fdd\u5b58\u5931\u8d25", false, true);
        }
    }

    // the heights of a cutscene's black bars
    public static void configureScene(final int top, final int bottom) {
        // Heights in pixels of the black bars render draws while a cutscene runs.
        Game.sceneTop = top;
        Game.sceneBottom = bottom;
    }

    public static void beginCutscene() {
        Game.cutscene = true;
    }

    public static void endCutscene() {
        Game.cutscene = false;
    }

    // world

    // true while no encounter runs: a room's waves are beaten
    public static boolean encounterOver() {
        return !Game.encounterPending;
    }

    // encounterGrid holds the actor index + 1 of each slot's enemy, 0 when free
    public static int countEncounterSlots() {
        // Frees any slot whose enemy is flagged 64. For example, grid {3, 0, 8} with actor 7
        // removed becomes {3, 0, 0} and returns 1.
        int filled = 0;
        for (int i = 0; i < Game.encounterSlots; ++i) {
            if (Game.encounterGrid[i] > 0 && Game.actors[Game.encounterGrid[i] - 1].hasFlag(64)) {
                Game.encounterGrid[i] = 0;
            }
            if (Game.encounterGrid[i] > 0) {
                ++filled;
            }
        }
        return filled;
    }

    // an enemy of the type in a free slot, near the hero, at level 1 (as the maps' enemies) plus the encounter's bonus
    public static void placeEncounter(final int type) {
        // Takes the first free slot. updateEncounter calls this only while fewer than
        // encounterSlots are filled. The x is kept 20 pixels inside the bounds and the y 10
        // pixels; the timer restarts so the next refill waits encounterRate frames.
        int slot = 0;
        while (Game.encounterGrid[slot] > 0) {
            ++slot;
        }
        final Unit enemy = Game.spawnSprite(type, 0, true, null);
        enemy.setLevel(1 + Game.encounterBonus);
        enemy.x = Math.max(Game.boundLeft + 20, Math.min(Game.boundRight - 20, Unit.player.x + Game.random(-Game.encounterArea, Game.encounterArea)));
        enemy.groundY = enemy.y = Game.random(Game.boundTop + 10, Game.boundBottom - 10);
        enemy.spawnX = (short)enemy.x;
        enemy.spawnZ = (short)enemy.groundY;
        Game.encounterGrid[slot] = (short)(enemy.spawnIndex + 1);
        Game.encounterPool.add(enemy);
        Game.encounterTimer = Game.encounterRate;
    }

    // refills a freed slot from the queue every encounterRate frames; the encounter ends when all are beaten
    private static void updateEncounter() {
        // With the queue empty, the encounter stays pending until the last placed enemy is gone.
        final int filled = Game.countEncounterSlots();
        if (Game.encounterQueue.count == 0) {
            Game.encounterPending = filled > 0;
        }
        else if (filled < Game.encounterSlots && --Game.encounterTimer <= 0) {
            Game.placeEncounter(Game.encounterQueue.getInt(0));
            Game.encounterQueue.removeAt(0);
        }
    }

    public static void setEvent(final int id) {
        Game.events[id] = true;
    }

    public static void offerQuest(final Quest quest) {
        quest.available = true;
    }

    // completes the quest when forced or when its kills are counted
    public static void updateQuest(final Quest quest, final boolean done) {
        // Only accepted quests complete. A kill quest completes at its count; a quest without a
        // target type completes only when done is passed.
        if (quest.accepted && (done || quest.targetType >= 0 && Game.killCounts[quest.targetType] >= quest.count)) {
            quest.completed = true;
        }
    }

    public static void acceptQuest(final Quest quest) {
        quest.available = quest.accepted = true;
        if (quest.targetType >= 0) {
            // The kill count restarts, so only kills made after accepting count toward this quest.
            Game.killCounts[quest.targetType] = 0;
        }
        Game.activeQuests.add(quest);
    }

    // turning a quest in gives its reward
    public static void completeQuest(final Quest quest) {
        // Both flags are set even on a quest that was never counted complete, and it leaves the
        // active list.
        quest.completed = quest.finished = true;
        Game.addGold(quest.rewardGold);
        if (quest.rewardItem >= 0) {
            Game.addItem(quest.rewardItem, 1, false);
        }
        final int index = Game.activeQuests.indexOf(quest);
        if (index >= 0) {
            Game.activeQuests.removeAt(index);
        }
    }

    public static Quest[] getActiveQuests() {
        final Quest[] active = new Quest[Game.activeQuests.count];
        Game.activeQuests.copyInto(active);
        return active;
    }

    // save and continue: one record in the RecordStore
    private static void save() throws Exception {
        // Layout: 20 ints, then itemCounts, equipped, hotkeys and killCounts as ints, skill levels
        // as bytes, four booleans per quest, vars as shorts, visited, then events. load reads
        // exactly this order, so both must change together.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final Unit hero = Unit.player;
        // The hero's x and groundY are saved where load reads entryX and entryY, so continuing
        // starts at this spot.
        final int[] values = { Game.currentMap, hero.x, hero.groundY, hero.level, hero.hp, hero.mp, hero.maxHp, hero.maxMp, Game.experience,
                Game.money, Game.strength, Game.defense, Game.agility, Game.critical, Game.dodge, Game.maxHpBonus, Game.maxMpBonus,
                Game.skillPoints, Game.markRow, Game.markCol };
        Game.writeInts(out, values);
        Game.writeInts(out, Game.itemCounts);
        Game.writeInts(out, Game.equipped);
        Game.writeInts(out, Game.hotkeys);
        Game.writeInts(out, Game.killCounts);
        for (int i = 0; i < Game.skills.length; ++i) {
            out.writeByte(Game.skills[i].level);
        }
        for (int i = 0; i < Game.quests.length; ++i) {
            final Quest quest = Game.quests[i];
            out.writeBoolean(quest.available);
            out.writeBoolean(quest.accepted);
            out.writeBoolean(quest.completed);
            out.writeBoolean(quest.finished);
        }
        for (int i = 0; i < Game.vars.length; ++i) {
            out.writeShort(Game.vars[i]);
        }
        for (int map = 0; map < Game.visited.length; ++map) {
            for (int col = 0; col < Game.visited[map][0].length; ++col) {
                out.writeBoolean(Game.visited[map][0][col]);
            }
        }
        for (int i = 0; i < Game.events.length; ++i) {
            out.writeBoolean(Game.events[i]);
        }
        final byte[] data = bytes.toByteArray();
        final RecordStore store = RecordStore.openRecordStore(SAVE, true);
        // A new store gives its first record id 1, so later saves overwrite record 1.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        }
        else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    private static void writeInts(final DataOutputStream out, final int[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(final DataInputStream in, final int[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
        }
    }

    // reads the save, or returns false when there is none
    private static boolean load() throws Exception {
        // The store is created if absent, so an empty store means no save. The hero's numbers go
        // into the saved fields, not into Unit.player, and his position becomes entryX and entryY.
        final RecordStore store = RecordStore.openRecordStore(SAVE, true);
        final byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        if (data == null) {
            return false;
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Game.targetMap = in.readInt();
        Game.entryX = in.readInt();
        Game.entryY = in.readInt();
        Game.savedLevel = in.readInt();
        Game.savedHp = in.readInt();
        Game.savedMp = in.readInt();
        Game.savedMaxHp = in.readInt();
        Game.savedMaxMp = in.readInt();
        Game.experience = in.readInt();
        Game.money = in.readInt();
        Game.strength = in.readInt();
        Game.defense = in.readInt();
        Game.agility = in.readInt();
        Game.critical = in.readInt();
        Game.dodge = in.readInt();
        Game.maxHpBonus = in.readInt();
        Game.maxMpBonus = in.readInt();
        Game.skillPoints = in.readInt();
        Game.markRow = in.readInt();
        Game.markCol = in.readInt();
        Game.readInts(in, Game.itemCounts);
        Game.readInts(in, Game.equipped);
        Game.readInts(in, Game.hotkeys);
        Game.readInts(in, Game.killCounts);
        for (int i = 0; i < Game.skills.length; ++i) {
            Game.skills[i].level = in.readByte();
        }
        // The active list is rebuilt in quest order from quests accepted but not finished.
        Game.activeQuests.clear();
        for (int i = 0; i < Game.quests.length; ++i) {
            final Quest quest = Game.quests[i];
            quest.available = in.readBoolean();
            quest.accepted = in.readBoolean();
            quest.completed = in.readBoolean();
            quest.finished = in.readBoolean();
            if (quest.accepted && !quest.finished) {
                Game.activeQuests.add(quest);
            }
        }
        for (int i = 0; i < Game.vars.length; ++i) {
            Game.vars[i] = in.readShort();
        }
        for (int map = 0; map < Game.visited.length; ++map) {
            for (int col = 0; col < Game.visited[map][0].length; ++col) {
                Game.visited[map][0][col] = in.readBoolean();
            }
        }
        for (int i = 0; i < Game.events.length; ++i) {
            Game.events[i] = in.readBoolean();
        }
        return true;
    }
}
