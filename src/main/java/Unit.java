/*
 * One Unit class drives the hero, the enemy types, NPCs, skill and hit effects, damage numbers,
 * pickups and script runners, and typeId selects which behaviour runs. Each frame updateFrame
 * advances the animation and starts any action queued by setAction through advanceAction. It then
 * dispatches on type: update for the hero, updateEnemy and think for enemies, wander for NPCs, or
 * a small per-type routine, and finally counts tick up. A hit passes from checkCollisions (struck
 * and attacker) through resolveHit and spawnDamageNumber to a reaction action, and movement ends
 * in applyMovement, which clamps to the map bounds and tiles. A short[][] script interpreter
 * (updateScript, runCommand, nextStep, endScript) drives dialogs, cutscenes, quests and encounters
 * through Game's shared state, and it holds on waiting until nextStep or skipStep is called. load
 * or configure must run before activate, because activate reads typeData and childIds.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are mutable records kept in Game's lists and arrays. getBounds, getWorldBox, attackBox
 * and bodyBox each return one reused array per unit, so a caller that needs two boxes of the same
 * kind from the same unit must copy the first before asking again.
 */
public final class Unit {
    /**
     * Only one talk prompt exists at a time. updateScript spawns a type 79 sprite here when the
     * player stands inside an NPC's bounds, and removes it and clears this field when the player
     * is outside the bounds of the NPC that is its master.
     */
    public static Unit talkIcon;
    public Unit linked;
    /**
     * Horizontal world position. applyMovement pushes it back to 10 when it is below 10 and to
     * Game.mapWidth - 10 when it is above that.
     */
    public int x;
    /**
     * Drawn height position. It equals groundY while standing and is smaller than groundY while
     * airborne; velZ and accZ move it. Landing checks test y >= groundY while velZ is positive
     * (falling) and then snap y to groundY.
     */
    public int y;
    /**
     * Floor line the unit stands on, moved by velY. sameLane, isAtHome, getBounds, getWorldBox and
     * the AI range checks compare this value, not y.
     */
    public int groundY;
    /**
     * Per-type animation data: frames, motion rows, boxes, sounds and a flags word. In the flags
     * word, bit 1 stops paint drawing the unit, bit 2 makes it solid in applyMovement, bit 4 marks
     * the hostile side and bit 8 lets checkCollisions hit it.
     */
    public Animation typeData;
    /**
     * When not -1, draw shows this frame id instead of state[0]; setAnimState resets it to -1.
     */
    private byte overrideAnim;
    /**
     * Animation cursor handed to Animation.advance. [0] is the frame id to draw, [1] the anim
     * (what getState returns), [2] the frame index inside it (getAnimFrame), and [3] is zeroed
     * with [2] on each change.
     */
    public int[] state;
    /**
     * Result of the last advanceAnim. Most action handlers leave their action only once this turns
     * true.
     */
    public boolean animEnded;
    /**
     * Image ids copied from the type's frames by loadSprites. The damage number copies entry 1
     * over entry 0 to switch the image it draws.
     */
    public short[] imageIds;
    /**
     * When set, contains and rectsIntersect both return false, so the unit neither triggers bounds
     * checks nor overlaps any box.
     */
    private boolean noCollide;
    /**
     * Loop flag for Animation.advance. advanceAction sets it to true exactly when column 4 of the
     * new action's row is 1.
     */
    private boolean loop;
    // its blow landed; it was struck this frame, by attacker
    public boolean landedHit;
    public boolean struck;
    public byte combo;
    /**
     * Set on the boss that took the latest hit, after checkCollisions has cleared it on every unit
     * in Game.bosses.
     */
    public boolean marked;
    /**
     * setAnimState sets this so the next advanceAnim returns at once. The new anim's first frame
     * is therefore shown for a whole frame before it starts moving.
     */
    public boolean needsRefresh;
    /**
     * A script-driven walk is in progress. updateFrame steps toward (targetX, targetY) each frame
     * and clears this only when both offsets reach zero.
     */
    public boolean moving;
    /**
     * Index into Game.actors of the unit whose script waits for this walk to end (command 30 with
     * cmd[6] 1). On arrival skipStep is called on that actor and this resets to -1.
     */
    private short pendingTarget;
    /**
     * Anim state the scripted walk plays; updateFrame sets it on the first walking frame.
     */
    private byte moveAnim;
    /**
     * Divides the remaining distance into a step count, so a larger divisor gives bigger steps.
     * With a distance of 100 and divisor 4 there are 25 steps, and a 75 px offset becomes 3 px per
     * frame. stepToTarget treats 0 as 4.
     */
    public byte moveDivisor;
    /**
     * Destination used by scripted walks, by the AI through stepToTarget and by the enemy dash and
     * leap in action 21.
     */
    private short targetX;
    private short targetY;
    /**
     * Action set when a scripted walk arrives; -1 means return to action 0.
     */
    public byte queuedAction;
    /**
     * The hero. initialize reassigns it on every map or scene change, after copying the stats from
     * the previous hero unit.
     */
    public static Unit player;
    // the units its action has hit
    public ObjectList victims;
    /**
     * Owning unit. The hero ignores hits whose attacker has him as master, several effects copy
     * its position each frame, and setLevel gives units owned by a boss their own stat formula.
     */
    public Unit master;
    /**
     * Unit whose attack box reached this one. checkCollisions sets it together with struck, and
     * the hit reaction clears both once it has chosen the response.
     */
    public Unit attacker;
    /**
     * While set, decide, checkItemKeys and think do nothing, and resolveHit skips the hp loss but
     * still shows the number. NPC conversations and script command 22 set it.
     */
    public boolean busy;
    /**
     * Bits of dirFlags. DIR_LEFT makes applyFrame negate velX, DIR_UP makes it negate velY, and
     * applyMovement's solid check reads which axis is being pressed.
     */
    public static byte DIR_UP = 1;
    public static byte DIR_DOWN = 2;
    public static byte DIR_LEFT = 4;
    public static byte DIR_RIGHT = 8;
    /**
     * Selects behaviour in updateFrame and elsewhere: player types go through Game.isPlayerType,
     * enemy types 30..47 get tables in activate, NPC ids are listed in isNpc, and single-purpose
     * effect ids each have their own branch.
     */
    public int typeId;
    /**
     * Status bits: 1 faces left, 4 dead (checkDeath), 8 frozen (updateFrame only animates), 16
     * skips collisions, 32 stops NPC wandering, 64 stops updates, and 0x100 marks a boss. paint
     * hides a unit with bit 16 or 64 set. remove uses 68 (4 and 64), and reset uses 84 or 20.
     */
    public int statusFlags;
    /**
     * Frames during which checkCollisions ignores incoming hits. The hero gets 10 when he gets up
     * from action 7, and update counts it down by one per frame.
     */
    public byte hitDelay;
    /**
     * Spawn point. load stores x in spawnX and the floor line in both spawnY and spawnZ. The AI
     * treats (spawnX, spawnZ) as home, and flying effects measure their 100 px range from spawnX.
     */
    public short spawnX;
    public short spawnY;
    public short spawnZ;
    /**
     * Index of this unit's four shorts in Game.mapSpriteData and the id its script is found by in
     * Game.scriptIds. reset wipes the unit when the index is outside 0..mapSpriteCount-1.
     */
    public short spawnIndex;
    public int dirFlags;
    /**
     * Repeat count read at load, 1 by default. The hero's skill 22 lowers its effect's count by
     * one.
     */
    public byte repeats;
    /**
     * Countdown whose meaning depends on the user: the started marker of a scripted walk, the
     * frames left in an NPC walk, or the frame budget of an enemy dash.
     */
    public short timer;
    /**
     * Frames since the current action or state began. advanceAction zeroes it and updateFrame adds
     * one after the type logic, so a handler that tests tick == 0 runs its setup once, on entry.
     */
    public short tick;
    // the hero's next attack of the chain, 11..14
    public byte comboAttack;
    /**
     * Ids read after the spawn record. For hostile types activate uses entry 0 as the level.
     */
    private short[] childIds;
    /**
     * Scratch box filled by attackBox; hitBoxB below is the one bodyBox fills.
     */
    private short[] hitBoxA;
    private short[] hitBoxB;
    /**
     * World-box offsets around (x, groundY). Outside tile mode getWorldBox multiplies them by 4,
     * so {-1,-1,1,1} spans 4 px on each side; in tile mode they are added to the tile offset.
     */
    public short[] hitBox;
    public short[] worldBox;
    /**
     * Trigger box relative to (x, groundY). getBounds writes its world copy into rect for the
     * contains checks.
     */
    public short[] bounds;
    public short[] rect;
    /**
     * Per-frame speeds: X across the screen, Y along the floor depth, Z in height. applyMovement
     * adds accX to velX and accZ to velZ each frame before moving.
     */
    public short velX;
    public short velY;
    public short velZ;
    public short accX;
    public short accZ;
    public short accY;
    /**
     * Five bytes per action: [anim, hit type, cross-lane flag, reach in tens of px, loop flag or
     * sound cue]. It is null for units that take no actions, and then setAction and advanceAction
     * ignore them.
     */
    public byte[] animTable;
    /**
     * Current action. advanceAction copies the old value into prevActionIndex before switching,
     * which aiWait reads.
     */
    public byte actionIndex;
    public byte prevActionIndex;
    // the hero's step forward at each frame of his attacks 11..14
    public static final byte[][] ATTACK_STEPS = { { 0, 0, 2, 0, 0, 0 }, { 0, 0, 8, 2, 0, 0 }, { 0, 0, 8, 3, 1, 0 }, { 0, 0, 8, 2, 0, 0 } };
    /**
     * Action table for player types, 27 rows. For example, row 13 is {5, 1, ...}: attack 13 plays
     * anim 5 and its hit type 1 makes the victim use hurt action 16. Row 14's hit type 2 knocks
     * the victim down.
     */
    public static byte[] animsDefault = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 10, -1, -1, -1, -1, 11, -1, -1, -1,
            -1, 10, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 14, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0,
            -1, -1, -1, -1, 3, 0, -1, -1, -1, 4, 0, -1, -1, -1, 5, 1, -1, -1, -1, 6, 2, -1, -1, -1, 8, -1, -1, -1, -1,
            9, -1, -1, -1, -1, 20, -1, -1, -1, -1, 17, -1, -1, -1, -1, 19, -1, -1, -1, -1, 15, 2, -1, -1, -1, 22, 2, -1,
            -1, -1, 25, 2, -1, -1, -1, 7, 1, -1, -1, -1, 17, 0, -1, -1, -1, 16, 1, -1, -1, -1, 15, 3, -1, -1, -1};
    /**
     * Tables for enemies, assigned by activate and read with the same five columns. This one has
     * 17 rows, and rows 15 and 16 are -1, so updateEnemy treats type 47 as having no hurt
     * animation. Its attacks 13 and 14 have column 2 set to 1, so they hit across lanes.
     */
    public static byte[] animsType47 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 10, -1, 4, 0, -1, 10, -1, 10, 0, 1, 16, -1, 10, 0, 1, 16, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1};
    // drop tables: pairs of (item id, chance in percent), then the gold range
    public static final short[] dropsType47 = {74, 80, 74, 10, 74, 9, 74, 1, 30, 100};
    /**
     * Has 23 rows, so aiChooseAttack may choose special action 20 for type 45. Rows 15 and 16 are
     * -1, so the type has no hurt animation.
     */
    public static byte[] animsType45 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 10, -1, 3, 0, -1, 10, -1, 4, 0, -1, 16, -1, 4, 0, -1, 16, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1, 10, -1, 1, 20, -1, 11, -1, -1, 10,
            1, 12, -1, -1, 10, -1};
    public static final short[] dropsType45 = {74, 35, 56, 25, 74, 35, 74, 5, 30, 100};
    /**
     * 17 rows, with rows 15 and 16 at -1, so type 44 never flinches on the ground and never picks
     * action 20.
     */
    public static byte[] animsType44 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 8, -1, 3, 0, -1, 8, -1, 4, 0, -1, 16, -1, 4, 0, 1, 18, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1};
    public static final short[] dropsType44 = {74, 35, 58, 25, 74, 35, 74, 5, 30, 100};
    /**
     * 23 rows, so type 42 can choose special action 20; rows 15 and 16 are -1 (no hurt animation).
     */
    public static byte[] animsType42 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 10, -1, 3, 0, -1, 10, -1, 4, 0, -1, 16, -1, 4, 0, -1, 16, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1, 10, 2, 1, 20, -1, 11, 2, -1, -1, 1,
            12, 2, -1, -1, -1};
    public static final short[] dropsType42 = {74, 35, 48, 30, 74, 35, 74, 5, 30, 100};
    /**
     * 17 rows; rows 15 and 16 hold anim 5, so type 41 does play hurt actions.
     */
    public static byte[] animsType41 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 3, -1, 3, 0, -1, 3, -1, 4, 0, -1, 3, -1, 4, 0, -1, 3, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1};
    public static final short[] dropsType41 = {74, 35, 60, 20, 61, 20, 74, 25, 30, 100};
    /**
     * 23 rows with hurt anims in rows 15 and 16, so type 40 both flinches and can pick special
     * action 20.
     */
    public static byte[] animsType40 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 10, -1, 3, 0, -1, 10, -1, 4, 0, -1, 10, -1, 4, 0, -1, 10, -1, 5, -1, -1, -1, -1, 5,
            -1, -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1, 10, 2, 1, 20, -1, 11, 2, -1, -1, 1,
            12, 2, -1, -1, -1};
    public static final short[] dropsType40 = {74, 40, 59, 15, 74, 35, 74, 10, 30, 100};
    /**
     * Exactly 20 rows (100 bytes), so animTable.length / 5 is 20. That is not above 20, so
     * aiChooseAttack keeps type 39 to attacks 11..14.
     */
    public static byte[] animsType39 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 10, -1, 3, 0, -1, 10, -1, 4, 0, -1, 10, -1, 4, 0, -1, 10, -1, 5, -1, -1, -1, -1, 5,
            -1, -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final short[] dropsType39 = {74, 35, 57, 20, 74, 35, 74, 10, 30, 100};
    public static byte[] animsType36 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 6, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    /**
     * Worked roll: ids 74, 55, 29, 74 with chances 35, 20, 15, 30 give table entries 0..34 to item
     * 74, 35..54 to 55, 55..69 to 29 and 70..99 to 74. A roll of 60 drops item 29.
     */
    public static final short[] dropsType36 = {74, 35, 55, 20, 29, 15, 74, 30, 30, 100};
    public static byte[] animsType37 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 4, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final short[] dropsType37 = {75, 35, 49, 45, 75, 15, 74, 5, 30, 100};
    public static byte[] animsType31 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 4, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final short[] dropsType31 = {74, 35, 46, 25, 47, 35, 74, 5, 30, 100};
    public static byte[] animsType32 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 4, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final short[] dropsType32 = {74, 25, 40, 35, 41, 35, 74, 5, 30, 100};
    public static byte[] animsType33 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 4, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final short[] dropsType33 = {74, 30, 42, 35, 43, 30, 74, 5, 30, 100};
    public static byte[] animsType34 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 4, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    /**
     * The chances sum to 96, so rollDrop leaves 4 of its 100 entries at -1, and 4 in 100 rolls for
     * type 34 drop nothing.
     */
    public static final short[] dropsType34 = {74, 35, 52, 30, 53, 30, 74, 1, 30, 100};
    public static byte[] animsType35 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 4, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final short[] dropsType35 = {74, 30, 54, 35, 74, 30, 74, 5, 30, 100};
    public static byte[] animsType38 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 4, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final short[] dropsType38 = {74, 30, 50, 30, 51, 35, 74, 5, 30, 100};
    public static byte[] animsType30 = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 6, -1, -1, -1, -1, 7, -1, -1, -1,
            -1, 5, -1, -1, -1, -1, 0, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1,
            -1, -1, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 3, 0, -1, 4, -1, 4, 0, -1, 4, -1, 5, -1, -1, -1, -1, 5, -1,
            -1, -1, -1, 6, -1, -1, -1, -1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1};
    public static final short[] dropsType30 = {74, 20, 44, 35, 45, 35, 74, 10, 30, 100};
    /**
     * Action waiting for advanceAction; -1 means none. The constructor leaves it at actionIndex
     * (0), so a fresh unit enters action 0 on its first frame once it has a table.
     */
    public byte nextAction;
    /**
     * Restart flag passed on to setState when the queued action starts.
     */
    public boolean nextActionRestart;
    /**
     * Attack chosen by aiChooseAttack (11..14 or 20), -1 before the first choice. think reads its
     * row for reach, and aiReturn only acts once this is set.
     */
    public byte plannedAttack;
    /**
     * AI state 0..7 that think dispatches on. The static block lists the eight names in the same
     * order.
     */
    public byte aiState;
    public int level;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    /**
     * Damage base for non-hero attackers and skill effects. resolveHit varies it by up to a tenth
     * either way, and setLevel and the skill handlers set it.
     */
    public int attackPower;
    /**
     * Index into Game.scripts, -1 when none. activate finds it by matching spawnIndex against
     * Game.scriptIds.
     */
    public int scriptIndex;
    public int scriptStep;
    /**
     * True while a script runs; updateScript executes scripts[scriptIndex][scriptStep] each frame
     * while it is set.
     */
    public boolean scripting;
    /**
     * Makes runCommand return at once. Commands that open UI set it, and nextStep or skipStep
     * clear it.
     */
    public boolean waiting;
    /**
     * Return frames {scriptIndex, step to resume}, pushed by commands 10 and 74 and popped by
     * endScript.
     */
    public Stack scriptStack;
    /**
     * Frames already waited by script command 0; reset to 0 when the wait ends.
     */
    public short counter;
    /**
     * Stops updateScript from starting this unit's script again while the player is still inside
     * its bounds or still talking to it.
     */
    public boolean engaged;
    /**
     * When set, checkCollisions does not add this unit's victims, so nothing stops it hitting the
     * same target again on a later frame.
     */
    public boolean detached;
    /**
     * Lets this unit's attacks hit across lanes, as a column 2 value of 1 does.
     */
    public boolean canTarget;
    /**
     * Drop table used by rollDrop and dropLoot; null for types without one, which then drop
     * nothing.
     */
    public short[] drops;

    static {
        // names of the AI states kept in aiState; not used at run time
        String[] aiStateNames = {"\u76d1\u89c6", "\u8b66\u89c9", "\u9009\u62e9\u5408\u9002\u7684\u653b\u51fb\u4f4d\u7f6e",
                "\u653b\u51fb", "\u7b49\u5f85", "\u56de\u539f\u5730", "\u79fb\u52a8\u4e2d", "\u5176\u5b83"};
    }
    
    /**
     * A new unit starts with statusFlags 68 (bits 4 and 64: dead and not updated), so it stays
     * inert and unpainted until place or revive clears those bits. nextAction starts equal to
     * actionIndex, both 0.
     */
    public Unit() {
        this.busy = false;
        this.overrideAnim = -1;
        this.state = new int[4];
        this.loop = true;
        this.pendingTarget = -1;
        this.queuedAction = -1;
        this.victims = new ObjectList();
        this.statusFlags = 68;
        this.repeats = 1;
        this.hitBoxA = new short[4];
        this.hitBoxB = new short[4];
        this.hitBox = new short[4];
        this.worldBox = new short[4];
        this.bounds = new short[4];
        this.rect = new short[4];
        this.nextAction = this.actionIndex;
        this.plannedAttack = -1;
        this.level = 1;
        this.hp = 0;
        this.maxHp = 1;
        this.mp = 0;
        this.maxMp = 1;
        this.attackPower = 0;
        this.scriptIndex = -1;
        this.scriptStep = -1;
        this.scripting = false;
        this.scriptStack = new Stack();
        this.detached = false;
        this.canTarget = false;
    }
    
    /**
     * True for the hero's skill actions 18..25, each of which spawns effects whose damage comes
     * from Game.skills.
     */
    public final boolean isSpecialAction() {
        return this.actionIndex == 18 || this.actionIndex == 19 || this.actionIndex == 20 || this.actionIndex == 21 || this.actionIndex == 22 || this.actionIndex == 23 || this.actionIndex == 24 || this.actionIndex == 25;
    }
    
    /**
     * Loads the type's animation through Game and copies its frame image ids into a fresh imageIds
     * array owned by this unit.
     */
    public final void loadSprites(int typeIdx) {
        Game.loadAnimation(typeIdx);
        final Animation anim = Game.animations[typeIdx];
        this.imageIds = new short[anim.frames.length];
        for (int k = 0; k < anim.frames.length; ++k) {
            if (this.imageIds == null) {
                ++Game.imageUseCount[anim.frames[k]];
            }
            this.imageIds[k] = anim.frames[k];
        }
    }
    
    /**
     * Reads one spawn record in fixed order: a short that is read and dropped, a type byte, a
     * start anim, the status int, a repeat byte, a child count (the byte shifted right by 1, so 8
     * gives 4), x, the floor line, four box shorts, then the child ids. Any change in the stream
     * layout must change these reads in the same order.
     */
    public final void load(final DataInputStream stream, final short index) throws Exception {
        this.spawnIndex = index;
        stream.readShort();
        this.typeId = stream.readUnsignedByte();
        // Spawn type 5 stands for the hero and becomes the currently chosen Game.heroType, so the
        // map can place whichever hero the player picked.
        if (this.typeId == 5 && Game.heroType != this.typeId) {
            this.typeId = Game.heroType;
        }
        this.typeData = Game.loadAnimation(this.typeId);
        this.loadSprites(this.typeId);
        final int animId = stream.readUnsignedByte();
        this.statusFlags = stream.readInt();
        // Bit 0x100 marks a boss. Bosses are listed in Game.bosses, where checkCollisions sets and
        // clears their marked field.
        if ((this.statusFlags & 0x100) != 0x0) {
            Game.bosses.add(this);
        }
        final byte repeatCount;
        // A stored 10 leaves repeats at its default of 1; any other value replaces it.
        if ((repeatCount = stream.readByte()) != 10) {
            this.repeats = repeatCount;
        }
        final int n = stream.readByte() >> 1;
        this.x = stream.readShort();
        this.spawnX = (short)this.x;
        this.groundY = stream.readShort();
        this.spawnY = (short)this.groundY;
        this.y = this.groundY;
        this.spawnZ = (short)this.y;
        // The four box shorts go into Game.mapSpriteData at index * 4 and are copied into bounds
        // below, so both hold the same trigger box.
        Game.mapSpriteData[index * 4] = stream.readShort();
        Game.mapSpriteData[index * 4 + 1] = stream.readShort();
        Game.mapSpriteData[index * 4 + 2] = stream.readShort();
        Game.mapSpriteData[index * 4 + 3] = stream.readShort();
        this.childIds = new short[n];
        for (int k = 0; k < n; ++k) {
            this.childIds[k] = stream.readShort();
        }
        System.arraycopy(Game.mapSpriteData, index << 2, this.bounds, 0, 4);
        this.setAnimState(animId, true, true);
        // Types with typeData flag 2 (solid) get the small world box {0,0,1,1}, which getWorldBox
        // scales and translates.
        if ((this.typeData.flags & 0x2) != 0x0) {
            this.hitBox[0] = (this.hitBox[1] = 0);
            this.hitBox[2] = (this.hitBox[3] = 1);
        }
        // The unit starts in action 0 at level 1; activate later sets the real level for hostile
        // types from childIds[0].
        this.actionIndex = 0;
        this.setLevel(1);
    }
    
    /**
     * Builds a unit without map data, as command 19 does for portraits. index may be -1, childIds
     * and bounds are all -1, and it starts in anim animFlags at level 1. Returns itself so the
     * call can be chained.
     */
    public final Unit configure(final int index, final int type, final int animFlags) {
        this.spawnIndex = (short)index;
        this.typeId = type;
        this.typeData = Game.loadAnimation(type);
        this.loadSprites(type);
        this.childIds = new short[] { -1, -1, -1, -1 };
        this.bounds = new short[] { -1, -1, -1, -1 };
        this.setAnimState(animFlags, true, true);
        if ((this.typeData.flags & 0x2) != 0x0) {
            this.hitBox[0] = (this.hitBox[1] = 0);
            this.hitBox[2] = (this.hitBox[3] = 1);
        }
        this.prevActionIndex = (this.actionIndex = 0);
        this.setLevel(1);
        return this;
    }
    
    /**
     * A unit whose spawnIndex lies outside the map's sprite range is wiped field by field and left
     * with statusFlags 84 (4, 16 and 64). A map-placed unit keeps its data and only gets 20 (4 and
     * 16), which marks it dead and skips collisions while it keeps updating.
     */
    public final void reset() {
        if (this.spawnIndex >= Game.mapSpriteCount || this.spawnIndex < 0) {
            this.animTable = null;
            this.prevActionIndex = (this.actionIndex = 0);
            this.attacker = null;
            this.struck = (this.landedHit = false);
            for (int i = 0; i < this.bounds.length; ++i) {
                this.hitBox[i] = (this.worldBox[i] = (this.rect[i] = (this.bounds[i] = 0)));
            }
            this.timer = (this.tick = (this.spawnIndex = 0));
            this.typeId = 0;
            this.velZ = (this.accZ = (this.velY = (this.accY = (this.velX = (this.accX = 0)))));
            this.dirFlags = 0;
            this.statusFlags = 84;
            this.master = null;
            this.repeats = 1;
            this.spawnX = (this.spawnY = (this.spawnZ = 0));
            this.childIds = null;
            this.comboAttack = 0;
            this.animEnded = false;
            this.clearAnimState();
            this.typeData = null;
            this.imageIds = null;
            this.loop = true;
            this.noCollide = false;
            this.groundY = (this.y = (this.x = 0));
            return;
        }
        this.statusFlags = 20;
    }
    
    public final boolean hasFlag(final int flag) {
        return (this.statusFlags & flag) != 0x0;
    }
    
    /**
     * Sets or clears the given bits. A change touching bit 16 or 64 is reported to
     * Game.registerSprite; writing statusFlags directly skips that report.
     */
    public final void setFlag(final int flag, final boolean on) {
        if (on) {
            this.statusFlags |= flag;
        }
        else {
            this.statusFlags &= ~flag;
        }
        if ((flag & 0x10) != 0x0 || (flag & 0x40) != 0x0) {
            Game.registerSprite(this);
        }
    }
    
    /**
     * Reads one column of an action row: animValue(11, 3) on animsType45 gives 10, the reach of
     * attack 11 in tens of pixels.
     */
    private int animValue(final int row, final int col) {
        return this.animTable[row * 5 + col];
    }
    
    /**
     * Sets up a player-type unit during activate. It either starts a fresh game or carries the
     * hero's stats over from a save or from the previous hero unit.
     */
    private void initialize() {
        // The hero starts at chain attack 11, idle, with the default table and a world box from -1
        // to 1 (4 px each side outside tile mode), and the combo counter reset.
        this.comboAttack = 11;
        this.setAction((byte)0);
        this.animTable = Unit.animsDefault;
        this.hitBox[0] = (this.hitBox[1] = -1);
        this.hitBox[2] = (this.hitBox[3] = 1);
        Game.comboCount = 0;
        // A fresh start (no map or scene change and no restore) clears skills, items, hotkeys and
        // equipment, grants 5 each of items 62 and 63, then recalculates stats at level 1 and
        // fills hp and mp.
        if (!Game.mapChanged && !Game.sceneChanged && !Game.restoring) {
            Unit.player = this;
            Game.resetSkills();
            Game.clearItems();
            Game.clearHotkeys();
            Game.unequipAll();
            Game.addItem(62, 5, true);
            Game.addItem(63, 5, true);
            Game.bindDefaults();
            this.level = 1;
            Game.recalcStats();
            this.restoreHp();
            this.restoreMp();
        }
        else {
            // An entryX of -1 means no entry point was given, so the position loaded from the map
            // stays.
            if (Game.entryX != -1) {
                this.x = Game.entryX;
                this.groundY = Game.entryY;
                this.y = this.groundY;
            }
            if (Game.restoring) {
                this.level = Game.savedLevel;
                this.hp = Game.savedHp;
                this.mp = Game.savedMp;
                this.maxMp = Game.savedMaxMp;
                this.maxHp = Game.savedMaxHp;
            }
            else {
                // Unit.player still refers to the previous hero here; it is reassigned only after
                // this copy, so the order of these statements matters.
                this.level = Unit.player.level;
                this.hp = Unit.player.hp;
                this.mp = Unit.player.mp;
                this.maxMp = Unit.player.maxMp;
                this.maxHp = Unit.player.maxHp;
            }
            this.setFlag(1, Game.entryFacingLeft);
            // Only a map change resets the best combo; a scene change on the same map keeps it.
            if (Game.mapChanged) {
                Game.maxCombo = 0;
            }
            Unit.player = this;
        }
        // Cleared so a later activate does not reuse this entry point.
        Game.entryX = -1;
        Game.entryY = -1;
    }
    
    /**
     * Turns the hero's held and released keys into direction bits, velocities and actions. Without
     * force it does nothing while a UI component is on top; it also does nothing while he is dead
     * (bit 4) or busy.
     */
    public final void decide(final boolean force) {
        if ((!force && Game.getInstance().getTopComponent() != null) || this.hasFlag(4)) {
            return;
        }
        if (this.busy) {
            return;
        }
        // Left/right is read before up/down and both can act in one frame, which gives diagonal
        // walking. dirFlags is set before applyFrame because applyFrame negates motion row 1's
        // velX when DIR_LEFT is set.
        if (Game.isKeyHeld(1)) {
            this.dirFlags &= ~Unit.DIR_RIGHT;
            this.dirFlags |= Unit.DIR_LEFT;
            this.setFlag(1, true);
            this.applyFrame(1);
            this.setAnimState(1, false, true);
        }
        else if (Game.isKeyHeld(2)) {
            this.dirFlags &= ~Unit.DIR_LEFT;
            this.dirFlags |= Unit.DIR_RIGHT;
            this.setFlag(1, false);
            this.setAnimState(1, false, true);
            this.applyFrame(1);
        }
        // Up/down reads motion row 2. DIR_UP is set first so applyFrame turns velY negative,
        // toward the top of the floor.
        if (Game.isKeyHeld(4)) {
            this.dirFlags &= ~Unit.DIR_DOWN;
            this.dirFlags |= Unit.DIR_UP;
            this.applyFrame(2);
            this.setAnimState(1, false, true);
        }
        else if (Game.isKeyHeld(8)) {
            this.dirFlags &= ~Unit.DIR_UP;
            this.dirFlags |= Unit.DIR_DOWN;
            this.applyFrame(2);
            this.setAnimState(1, false, true);
        }
        // Releasing a key stops only that axis. The hero returns to idle and dirFlags is cleared
        // only when the other axis is already still.
        if (Game.isKeyReleased(4)) {
            this.dirFlags &= ~Unit.DIR_UP;
            this.velY = 0;
            if (this.velX == 0) {
                this.dirFlags = 0;
                this.setAction((byte)0, true);
            }
        }
        if (Game.isKeyReleased(8)) {
            this.dirFlags &= ~Unit.DIR_DOWN;
            this.velY = 0;
            if (this.velX == 0) {
                this.dirFlags = 0;
                this.setAction((byte)0, true);
            }
        }
        if (Game.isKeyReleased(1)) {
            this.dirFlags &= ~Unit.DIR_LEFT;
            this.velX = 0;
            if (this.velY == 0) {
                this.dirFlags = 0;
                this.setAction((byte)0, true);
            }
        }
        if (Game.isKeyReleased(2)) {
            this.dirFlags &= ~Unit.DIR_RIGHT;
            this.velX = 0;
            if (this.velY == 0) {
                this.dirFlags = 0;
                this.setAction((byte)0, true);
            }
        }
        // The attack key queues the next chain attack (comboAttack, 11..14) unless a dialog is
        // open. It returns early, so no item key fires in the same frame.
        if (Game.isKeyPressedAny(16)) {
            if (!Game.isDialogOpen) {
                this.setAction(this.comboAttack);
            }
            return;
        }
        this.checkItemKeys();
    }
    
    /**
     * Hotkeys 128, 256, 512, 1024 and 2048 are tried in that order, so at most one fires per
     * frame, and none fires while a dialog is open or the hero is busy.
     */
    private void checkItemKeys() {
        if (this.busy) {
            return;
        }
        if (!Game.isDialogOpen) {
            if (Game.isKeyPressedAny(128)) {
                Game.useHotkey(128);
            }
            else if (Game.isKeyPressedAny(256)) {
                Game.useHotkey(256);
            }
            else if (Game.isKeyPressedAny(512)) {
                Game.useHotkey(512);
            }
            else if (Game.isKeyPressedAny(1024)) {
                Game.useHotkey(1024);
            }
            else if (Game.isKeyPressedAny(2048)) {
                Game.useHotkey(2048);
            }
        }
    }
    
    /**
     * True once the current action has hit someone; advanceAction clears the list when the next
     * action starts.
     */
    private boolean hasVictims() {
        return this.victims.count > 0;
    }
    
    /**
     * Per-frame logic for the hero, run from updateFrame after advanceAction. It stops entirely
     * while a battle is active. Otherwise it finds hits, keeps the combo chain timer, reacts to a
     * hit, levels up, runs the handler for the current action, and ends with applyMovement.
     */
    private void update() {
        if (Game.battleActive) {
            return;
        }
        this.checkCollisions();
        // While the current action has victims, the chain timer is held at 0. Once a new action
        // clears them it counts up, and after more than 20 frames the chain ends and the next
        // attack is 11 again.
        if (this.hasVictims()) {
            Game.chainTimer = 0;
            Game.chaining = true;
        }
        if (Game.chaining) {
            ++Game.chainTimer;
            if (Game.chainTimer > 20) {
                Game.chaining = false;
                this.comboAttack = 11;
            }
        }
        Game.updateTarget();
        if (this.struck) {
            // Hits from the hero's own summons (attacker.master == this) get no reaction, but
            // struck and attacker are still cleared below.
            if (this.attacker.master != this) {
                Game.shaking = false;
                this.comboAttack = 11;
                // He turns to face the attacker, taking the opposite of the attacker's facing bit.
                this.setFlag(1, !this.attacker.hasFlag(1));
                final boolean dodged = Unit.resolveHit(this.attacker, this);
                final boolean airborne = this.y != this.groundY;
                byte hitType = 0;
                // Hit type is column 1 of the attacker's current action row. animsType42 action 20
                // has 2, so that attack knocks the hero down.
                if (this.attacker.animTable != null) {
                    hitType = this.attacker.animTable[this.attacker.actionIndex * 5 + 1];
                }
                // The order decides the reaction: a hit in the air knocks down (3), then a dodge
                // gives 17, hit type 2 knocks down, 1 uses hurt 16 and anything else hurt 15.
                if (airborne) {
                    this.setAction((byte)3);
                }
                else if (dodged) {
                    this.setAction((byte)17);
                }
                else if (hitType == 2) {
                    this.setAction((byte)3);
                }
                else if (hitType == 1) {
                    this.setAction((byte)16);
                }
                else {
                    this.setAction((byte)15);
                }
                Game.comboCount = 0;
                this.tick = 0;
                this.timer = 0;
                // A killing blow replaces the queued reaction with knockdown 3, since a later
                // setAction overwrites nextAction.
                this.checkDeath();
                if (this.hasFlag(4)) {
                    this.setAction((byte)3);
                }
            }
            this.struck = false;
            this.attacker = null;
            // Applied at once so the reaction starts this frame rather than on the next.
            this.advanceAction();
        }
        // Checked every frame, so experience granted anywhere is converted into levels here as
        // well.
        this.checkLevelUp();
        if (this.hitDelay > 0) {
            --this.hitDelay;
        }
        // Per-action handlers. Most watch animEnded or landing and queue the next action, which
        // advanceAction starts on the next frame.
        switch (this.actionIndex) {
            case 0: {
                this.decide(true);
                break;
            }
            case 1:
            case 2: {
                this.decide(true);
                break;
            }
            // Knocked into the air. The first frame plays the hit sound; once he falls back to his
            // floor line he snaps to it and goes to 4.
            case 3: {
                if (this.tick == 0) {
                    Game.shaking = false;
                    Game.playSoundEffect(2);
                }
                if (this.y >= this.groundY && this.velZ > 0) {
                    this.y = this.groundY;
                    this.setAction((byte)4);
                    break;
                }
                break;
            }
            // Second landing stage. Here velZ may also be 0, so a unit already at rest on the
            // floor passes straight through to lying down (7).
            case 4: {
                if (this.y >= this.groundY && this.velZ >= 0) {
                    this.y = this.groundY;
                    this.setAction((byte)7);
                    break;
                }
                break;
            }
            case 5: {
                if (this.y >= this.groundY && this.velZ >= 0) {
                    this.y = this.groundY;
                    this.setAction((byte)4);
                    break;
                }
                break;
            }
            case 6: {
                if (this.animEnded) {
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            // Lying down. When the anim ends a dead hero goes to 8; a living one gets 10 frames of
            // hit immunity and stands up with action 6.
            case 7: {
                this.combo = 0;
                if (this.animEnded) {
                    if (this.hasFlag(4)) {
                        this.setAction((byte)8);
                        break;
                    }
                    this.hitDelay = 10;
                    this.setAction((byte)6);
                    break;
                }
                else {
                    break;
                }
            }
            // The death anim has finished, so the whole game pauses.
            case 8: {
                if (this.animEnded) {
                    Game.paused = true;
                    break;
                }
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14: {
                // The forward step comes from ATTACK_STEPS by animation frame. With comboAttack 13
                // at frame 2 velX is 8, or -8 when facing left. From frame 6 on, velX keeps its
                // last value.
                if (this.getAnimFrame() < Unit.ATTACK_STEPS[this.comboAttack - 11].length) {
                    this.velX = Unit.ATTACK_STEPS[this.comboAttack - 11][this.getAnimFrame()];
                    if (this.hasFlag(1)) {
                        this.velX = (short)(-this.velX);
                    }
                }
                // A connecting attack moves the chain on when it ends (14 wraps to 11) and reads
                // input at once, so a held or new press chains without an idle frame.
                if (this.hasVictims()) {
                    if (this.animEnded) {
                        if (this.comboAttack + 1 > 14) {
                            this.comboAttack = 11;
                        }
                        else {
                            ++this.comboAttack;
                        }
                        this.setAction((byte)0);
                        this.decide(true);
                    }
                    else if (this.getState() > 1) {
                        this.checkItemKeys();
                        if (this.nextAction != this.actionIndex) {
                            Game.bonusCount += 2;
                        }
                    }
                    this.checkItemKeys();
                    break;
                }
                // A missed attack ends the chain. The next attack is 11 again, and the keys are
                // cleared so the press that started this attack does not fire again.
                if (this.animEnded) {
                    this.comboAttack = 11;
                    this.setAction((byte)0);
                    Game.clearKeys();
                    this.decide(true);
                }
                this.checkItemKeys();
                break;
            }
            // Hurt actions. The first frame plays the hit sound and stops the shake, and he goes
            // idle when the anim ends.
            case 15:
            case 16: {
                if (this.tick == 0) {
                    Game.shaking = false;
                    Game.playSoundEffect(2);
                }
                if (this.animEnded) {
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            // Dodge. On the first frame he slides back 6 px per frame against his facing
            // (setMotion mirrors it) and a type 51 effect appears that copies his position each
            // frame until its anim ends.
            case 17: {
                if (this.tick == 0) {
                    Game.shaking = false;
                    Game.playSoundEffect(2);
                    this.setMotion(-6, 0, 0, 0, 0);
                    Game.spawnSprite(51, 0, true, this);
                }
                if (this.animEnded) {
                    this.comboAttack = 11;
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            // Skill 18 spawns a type 54 shake effect on entry. At tick 5 it spawns a type 52
            // effect 80 px above him with timer 1, whose damage is the skill's attackValue.
            case 18: {
                if (this.tick == 0) {
                    Game.spawnSprite(54, 0, true, this);
                    Game.playClip(1);
                    break;
                }
                if (this.tick == 5) {
                    final Unit effect;
                    (effect = Game.spawnSprite(52, 0, true, this)).y = this.y - 80;
                    effect.timer = 1;
                    effect.attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                    break;
                }
                if (this.animEnded) {
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            // Skill 19 fires a type 53 effect at tick 1, raised 10 px and moved 8 px ahead on his
            // facing side. At tick 8 the shake stops.
            case 19: {
                if (this.tick == 1) {
                    Game.playClip(1);
                    final Unit effect;
                    (effect = Game.spawnSprite(53, 0, true, this)).attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                    effect.y -= 10;
                    if (this.hasFlag(1)) {
                        effect.x -= 8;
                        break;
                    }
                    effect.x += 8;
                    break;
                }
                else if (this.tick == 8) {
                    Game.shaking = false;
                    break;
                }
                else {
                    if (this.animEnded) {
                        this.comboAttack = 11;
                        this.setAction((byte)0);
                        break;
                    }
                    break;
                }
            }
            // Skill 20 spawns two effects on entry, only type 57 carrying damage, and shakes the
            // screen from tick 0 to tick 4.
            case 20: {
                if (this.tick == 0) {
                    Game.playClip(1);
                    Game.spawnSprite(56, 0, true, this);
                    Game.spawnSprite(57, 0, true, this).attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                    Game.shaking = true;
                    break;
                }
                if (this.tick == 4) {
                    Game.shaking = false;
                    break;
                }
                if (this.animEnded) {
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            // Skill 21 runs through anim states 22, 23 and 24. In 22 he stops and charges. When
            // that anim ends he rushes with velX 5 and accX 2 (mirrored when facing left) while a
            // damaging type 55 effect follows him. After more than 6 ticks of 23 he stops. Type 55
            // removes itself once he reaches 24, and 24 ending returns him to idle.
            case 21: {
                if (this.getState() == 22) {
                    if (this.tick == 0) {
                        Game.shaking = true;
                        Game.playClip(1);
                        this.setMotion(0, 0, 0, 0, 0);
                        Game.spawnSprite(54, 0, true, this);
                        break;
                    }
                    if (this.animEnded) {
                        Game.shaking = false;
                        this.setState(this.getState() + 1, true);
                        this.setMotion(5, 2, 0, 0, 0);
                        this.tick = 0;
                        Game.spawnSprite(55, 0, true, this).attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                        break;
                    }
                    break;
                }
                else if (this.getState() == 23) {
                    if (this.tick > 6) {
                        this.setState(this.getState() + 1, true);
                        this.setMotion(0, 0, 0, 0, 0);
                        this.tick = 0;
                        break;
                    }
                    break;
                }
                else {
                    if (this.getState() == 24 && this.animEnded) {
                        this.setAction((byte)0);
                        break;
                    }
                    break;
                }
            }
            // Skill 22's type 58 effect has its repeat count lowered by one.
            case 22: {
                if (this.tick == 0) {
                    Game.playClip(1);
                    final Unit effect;
                    (effect = Game.spawnSprite(58, 0, true, this)).attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                    --effect.repeats;
                    break;
                }
                if (this.animEnded) {
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            case 23: {
                if (this.tick == 0) {
                    Game.spawnSprite(59, 0, true, this).attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                    break;
                }
                if (this.animEnded) {
                    this.comboAttack = 11;
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            case 24: {
                if (this.tick == 0) {
                    Game.playClip(1);
                    Game.spawnSprite(60, 0, true, this).attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                    Game.shaking = true;
                    break;
                }
                if (this.tick == 4) {
                    Game.shaking = false;
                    break;
                }
                if (this.animEnded) {
                    this.comboAttack = 11;
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            // Skill 25 spawns two damaging effects and ends on a tick count (more than 14) rather
            // than on animEnded.
            case 25: {
                if (this.tick == 0) {
                    Game.playClip(1);
                    Game.spawnSprite(61, 0, true, this).attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                    Game.spawnSprite(62, 0, true, this).attackPower = Game.skills[Game.groupOf(this.actionIndex)].attackValue();
                    Game.shaking = true;
                    break;
                }
                if (this.tick == 6) {
                    Game.shaking = false;
                    break;
                }
                if (this.tick > 14) {
                    this.comboAttack = 11;
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
            default: {
                if (this.animEnded) {
                    this.setAction((byte)0);
                    break;
                }
                break;
            }
        }
        // Velocities set by the handler above are applied in the same frame.
        this.applyMovement();
    }
    
    /**
     * Runs for script command 33. It unfreezes this unit, makes it Game.currentTarget and raises
     * battleActive, which stops the hero's update and leaves other units except type 1 only
     * animating. It then centres the camera on focus and zeroes velocities of this unit and of
     * every actor listed in Game.layerCells.
     */
    private void startBattle(final Unit first, final Unit focus) {
        this.setFlag(8, false);
        Game.currentTarget = this;
        Game.battleActive = true;
        if (focus != null) {
            Game.focusSprite = focus;
            Game.setCameraTargetX(Game.focusSprite.x, 0, 0, true);
            Game.setCameraTargetY(Game.focusSprite.groundY, 0, 0, true);
            Game.updateCamera();
        }
        for (int i = 0; i < Game.layerCount; ++i) {
            for (int j = 0; j < Game.layerRowCount[i]; ++j) {
                // The active row becomes the layer that lists this unit's spawnIndex.
                if (Game.layerCells[i][j] == this.spawnIndex && Game.activeRow != i) {
                    Game.activeRow = i;
                }
                this.accZ = (this.velZ = (this.velY = (this.velX = 0)));
                final Unit unit = Game.getActorAt(Game.layerCells[i][j]);
                unit.accZ = 0;
                unit.velZ = 0;
                unit.velY = 0;
                unit.velX = 0;
            }
        }
    }
    
    /**
     * Hit reaction for enemy types, followed by updateEnemyAction. The hit type starts from the
     * attacker's action row and is overridden by the attacker's type: effects 52, 55, 58, 59, 60
     * and 61 give 2 (knockdown), and 56 gives 4 (launch).
     */
    private void updateEnemy() {
        this.checkCollisions();
        if (this.landedHit && this.animEnded) {
            this.landedHit = false;
        }
        if (this.struck) {
            final boolean airborne = !(this.y == this.groundY && this.velZ == 0);
            byte hitType = 0;
            if (this.attacker.animTable != null) {
                hitType = this.attacker.animTable[this.attacker.actionIndex * 5 + 1];
            }
            if (this.attacker.typeId != 55 && this.attacker.typeId != 58 && this.attacker.typeId != 52 && this.attacker.typeId != 61 && this.attacker.typeId != 60 && this.attacker.typeId != 59) {
                if (this.attacker.typeId == 56) {
                    hitType = 4;
                }
            }
            else {
                hitType = 2;
            }
            // Types whose rows 15 and 16 have no anim (42, 44, 45 and 47 among the tables here) do
            // not flinch. On the ground they fall only to a launch; in the air or when killed they
            // go to 3 like any enemy.
            final boolean noHurtAnim = !(this.animValue(15, 0) != -1 && this.animValue(16, 0) != -1);
            this.setFlag(1, !this.attacker.hasFlag(1));
            Unit.resolveHit(this.attacker, this);
            this.checkDeath();
            // An enemy that is dead or off its floor goes to knockdown 3 whatever the hit type.
            if (!airborne && !this.hasFlag(4)) {
                if (noHurtAnim) {
                    Game.playSoundEffect(2);
                    if (hitType == 4 || this.y != this.groundY) {
                        this.setAction((byte)3);
                    }
                }
                else if (hitType != 2 && hitType != 4) {
                    if (hitType == 1) {
                        this.setAction((byte)16);
                    }
                    else {
                        this.setAction((byte)15);
                    }
                }
                else {
                    this.setAction((byte)3);
                }
            }
            else {
                this.setAction((byte)3);
            }
            this.struck = false;
            this.attacker = null;
            this.advanceAction();
            // A launch uses velX 12 (mirrored when facing left), velZ -28 and accZ 3. velZ climbs
            // by 3 per frame, -25, -22 and so on to -1, so the enemy rises for 9 frames, 117 px in
            // all, before it falls.
            if (hitType == 4) {
                this.setMotion(12, 0, 0, -28, 3);
            }
        }
        this.updateEnemyAction();
    }
    
    /**
     * Marks the unit dead and queues knockdown 3; the death itself plays out through the action
     * handlers.
     */
    public final void kill() {
        this.setFlag(4, true);
        this.setAction((byte)3);
    }
    
    /**
     * Idle again with bits 4, 16 and 64 cleared (84), and full hp and mp. Script commands 27 and
     * 31 use it.
     */
    private void revive() {
        this.setAction((byte)0);
        this.setFlag(84, false);
        this.restoreHp();
        this.restoreMp();
    }
    
    /**
     * Spawns the hit spark (type 2) at the given point; place then runs initHitEffect on it.
     */
    private static Unit spawnHitEffect(final Unit source, final int posX, final int posY, final int posGroundY) {
        final Unit effect;
        (effect = Game.spawnSprite(2, 7, false, source)).x = posX;
        effect.y = posY;
        effect.groundY = posGroundY;
        effect.place();
        return effect;
    }
    
    /**
     * The spark faces against its master. It plays anim 0..3 when the hero's attacks 11..14 caused
     * the hit and anim 7 for any other attacker, and keeps its anim when its master has no
     * attacker.
     */
    private void initHitEffect() {
        this.dirFlags |= this.master.hasFlag(1) ? Unit.DIR_LEFT : Unit.DIR_RIGHT;
        this.setFlag(1, !this.master.hasFlag(1));
        if (this.master.attacker != null) {
            final byte hitAction = this.master.attacker.actionIndex;
            if (this.master.attacker == Unit.player) {
                if (hitAction == 11) {
                    this.setState(0, true);
                    return;
                }
                if (hitAction == 12) {
                    this.setState(1, true);
                    return;
                }
                if (hitAction == 13) {
                    this.setState(2, true);
                    return;
                }
                if (hitAction == 14) {
                    this.setState(3, true);
                    return;
                }
                this.setState(7, true);
                return;
            }
            this.setState(7, true);
        }
    }
    
    /**
     * The spark removes itself (bits 4 and 64) once its anim ends.
     */
    private void updateHitEffect() {
        if (this.animEnded) {
            this.setFlag(68, true);
        }
    }
    
    /**
     * Spawns the damage number, places it, and spawns a hit spark at the same point. The amount is
     * kept in hp, and 0 makes paint draw frame 4 instead of digits.
     */
    private static Unit spawnDamageNumber(final Unit source, final int amount, final boolean critical) {
        final Unit number;
        (number = Game.spawnSprite(3, 0, false, source)).hp = amount;
        // a damage number shows a critical blow
        number.struck = critical;
        number.place();
        // Sides 0 and 2 of the master's body box, taken as absolute values, measure how far the
        // box reaches.
        int width = number.master.bodyBoxValue(0, false);
        int height = number.master.bodyBoxValue(2, false);
        if (width < 0) {
            width = -width;
        }
        if (height < 0) {
            height = -height;
        }
        // The number goes over its master unless the master is hostile and either body-box value
        // exceeds 80. Then it is placed at the hero, 30 px ahead of his facing.
        if ((width <= 80 && height <= 80) || (number.master.typeData.flags & 4) == 0) {
            number.copyPosition(number.master);
        }
        else {
            number.copyPosition(Unit.player);
            if (Unit.player.hasFlag(1)) {
                number.x -= 30;
            }
            else {
                number.x += 30;
            }
        }
        number.dirFlags |= number.master.hasFlag(1) ? Unit.DIR_LEFT : Unit.DIR_RIGHT;
        number.setFlag(1, number.master.hasFlag(1));
        // Moved 10 px down the floor and drawn 46 px above it. setState then restarts its anim and
        // applies motion row state.
        number.groundY += 10;
        number.y = number.groundY - 46;
        number.setState(number.getState(), true);
        Unit.spawnHitEffect(number.master, number.x, number.y, number.groundY);
        // A critical hit also spawns a type 63 sprite at the camera's top-left, facing right,
        // which removes itself when its anim ends.
        if (critical) {
            final Unit flash;
            (flash = Game.spawnSprite(63, 0, true, source)).setFlag(1, false);
            flash.x = Game.cameraX();
            flash.y = Game.cameraY();
            flash.groundY = Game.cameraY();
        }
        return number;
    }
    
    /**
     * State 0 lasts until tick 2. State 1 copies image 1 into slot 0, so paint draws the second
     * image, and 6 ticks later the number removes itself.
     */
    private void updateDamageNumber() {
        switch (this.getState()) {
            case 0: {
                if (this.tick == 2) {
                    this.setState(1, true);
                    this.tick = 0;
                }
                break;
            }
            case 1: {
                this.imageIds[0] = this.imageIds[1];
                if (this.tick == 6) {
                    this.setFlag(68, true);
                    this.tick = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
        this.applyMovement();
    }
    
    /**
     * Records the entry point and facing for initialize, then changes Game state. A map id at or
     * past mapCount goes to the ending state. A different valid map loads that map. The same map,
     * or a negative id, reloads the scene at entry point entry.
     */
    private static void changeMap(final short map, final short entry, final int entryX, final int entryY, final boolean facingLeft) {
        Game.entryX = entryX;
        Game.entryY = entryY;
        Game.targetEntry = entry;
        Game.targetMap = map;
        Game.entryFacingLeft = facingLeft;
        Game.clearKeys();
        if (map >= Game.mapCount) {
            Game.getInstance().changeState(Game.STATE_ENDING, 7, null);
            return;
        }
        if (Game.currentMap != map && map >= 0) {
            Game.mapChanged = true;
            Game.getInstance().changeState(Game.STATE_LOAD_MAP, 7, null);
            return;
        }
        Game.entryPoint = entry;
        Game.sceneChanged = true;
        Game.getInstance().changeState(Game.STATE_LOAD_MAP, 7, null);
    }
    
    /**
     * Starts the queued action when its row has an anim (column 0 >= 0). If the row's anim is -1,
     * nextAction is left as it is and is tried again on later frames until another setAction
     * replaces it.
     */
    private void advanceAction() {
        if (this.nextAction >= 0 && this.animTable != null) {
            final byte anim;
            if ((anim = this.animTable[this.nextAction * 5 + 0]) >= 0) {
                this.tick = 0;
                this.prevActionIndex = this.actionIndex;
                this.actionIndex = this.nextAction;
                this.setState(anim, this.nextActionRestart);
                // Clearing victims lets the new action hit units that the previous one already
                // hit.
                this.victims.clear();
                this.loop = this.animTable[this.nextAction * 5 + 4] == 1;
                this.nextAction = -1;
            }
        }
    }
    
    /**
     * Only queues the action; nothing changes until advanceAction. Negative actions are ignored,
     * and so are all actions on units without a table. A second call in the same frame replaces
     * the first.
     */
    private void setAction(final byte nextAction, final boolean restart) {
        if (nextAction >= 0 && this.animTable != null) {
            this.nextAction = nextAction;
            this.nextActionRestart = restart;
        }
    }
    
    public final void setAction(final byte action) {
        this.setAction(action, true);
    }
    
    /**
     * Switches the anim and, when restart is true, loads its motion row through applyFrame as
     * well.
     */
    public final void setState(final int anim, final boolean restart) {
        this.setAnimState(anim, restart, true);
        if (restart || this.getState() != anim) {
            this.applyFrame(anim);
        }
    }
    
    /**
     * Motion rows are 5 bytes per anim: a mask, then vx, vy, vz and az. Only fields whose mask bit
     * (1, 2, 4, 8) is set are loaded; vx is negated when moving or facing left and vy when moving
     * up. Mask 5 with vx 6 and vz -12 on a left-facing unit gives velX -6 and velZ -12 and leaves
     * velY. accX is zeroed in every case.
     */
    private void applyFrame(final int anim) {
        final byte[] motion = this.typeData.motion;
        final int base = anim * 5;
        final byte mask;
        if (((mask = motion[0 + base]) & 1) != 0) {
            this.velX = motion[1 + base];
            if ((this.dirFlags & Unit.DIR_LEFT) != 0 || this.hasFlag(1)) {
                this.velX = (short)(-this.velX);
            }
        }
        if ((mask & 2) != 0) {
            this.velY = motion[2 + base];
        }
        if ((mask & 4) != 0) {
            this.velZ = motion[3 + base];
        }
        if ((mask & 8) != 0) {
            this.accZ = motion[4 + base];
        }
        if ((this.dirFlags & Unit.DIR_UP) != 0 && (mask & 2) != 0) {
            this.velY = (short)(-this.velY);
        }
        this.accX = 0;
    }
    
    /**
     * Returns [vx, vy, vz, az] of a motion row without applying it. The enemy landing checks use
     * index 2 so that an anim with no vertical speed counts as already landed.
     */
    private byte[] frameMotion(final int anim) {
        final byte[] motion = this.typeData.motion;
        final int base = anim * 5;
        return new byte[] { motion[1 + base], motion[2 + base], motion[3 + base], motion[4 + base] };
    }
    
    /**
     * Finds at most one hit on this unit per frame. A unit with bit 16 is skipped. Otherwise every
     * sprite is checked as a possible attacker, and the first that qualifies sets struck and
     * attacker here and landedHit on itself.
     */
    private void checkCollisions() {
        if (this.hasFlag(16)) {
            return;
        }
        for (int i = 0; i < Game.sprites.count; ++i) {
            final Unit other = (Unit)Game.sprites.get(i);
            // The side comes from typeData flag 4: hero and allies on one side, hostile types on
            // the other, and only opposite sides can hit each other.
            final int hostile = (this.typeData.flags & 4) != 0 ? 1 : 0;
            final int otherHostile = (other.typeData.flags & 4) != 0 ? 1 : 0;
            // A hit needs a different unit, no hit immunity, this type hittable (flag 8), opposite
            // sides, the attacker within 240 px across and 320 px in depth, and the attacker's
            // attack box overlapping this unit's body box.
            if (other != this && this.hitDelay <= 0 && (this.typeData.flags & 8) != 0 && (hostile ^ otherHostile) != 0
                    && Unit.withinRange(other.x, other.groundY, this.x, this.groundY, 240, 320)
                    && this.boxesOverlap(other.attackBox(other.hasFlag(1)), this.bodyBox(this.hasFlag(1)))) {
                // This unit is already a victim of the attacker's current action, so the scan
                // stops here. An action therefore hits a given unit at most once while that unit
                // stays in its victims list.
                if (other.victims.indexOf(this) != -1) {
                    return;
                }
                // The hit needs the two floor lines within 12 px, unless the attack row's column 2
                // is 1 or the attacker has canTarget. A unit already struck and not yet handled is
                // not hit again.
                if (((other.animTable != null && other.animValue(other.actionIndex, 2) == 1) || this.sameLane(other) || other.canTarget) && !this.struck) {
                    this.struck = true;
                    this.attacker = other;
                    if (!other.detached) {
                        other.victims.add(this);
                    }
                    if (Game.bosses.indexOf(this) != -1) {
                        for (int k = 0; k < Game.bosses.count; ++k) {
                            ((Unit)Game.bosses.get(k)).marked = false;
                        }
                        this.marked = true;
                    }
                    // Hits by the hero or his summons raise the combo count, restart the combo
                    // display at state 2 and update the best combo.
                    if (other == Unit.player || other.master == Unit.player) {
                        Game.hitResetTimer = 0;
                        ++Game.comboCount;
                        Game.comboUnit.setState(2, true);
                        if (Game.comboCount > Game.maxCombo) {
                            Game.maxCombo = Game.comboCount;
                        }
                    }
                    other.landedHit = true;
                    return;
                }
            }
        }
    }
    
    /**
     * Back to watching (state 0). With tick reset, think re-checks after 2 more frames.
     */
    private void aiIdle() {
        this.tick = 0;
        this.aiState = 0;
    }
    
    /**
     * Right after getting up (previous action 6) the enemy picks an attack at once. Otherwise it
     * turns alert (state 1), and after 10 ticks it goes back to watching.
     */
    private void aiWait() {
        if (this.prevActionIndex == 6) {
            this.tick = 0;
            this.aiChooseAttack();
            return;
        }
        this.tick = 0;
        this.aiState = 1;
    }
    
    /**
     * Walks home at divisor 4 in state 5, but only once an attack has been planned and the unit is
     * more than 15 px from home on either axis.
     */
    private void aiReturn() {
        if (this.plannedAttack != -1 && !this.isAtHome()) {
            this.tick = 0;
            this.aiState = 5;
            this.setAction((byte)1);
            this.advanceAction();
            this.targetX = this.spawnX;
            this.targetY = this.spawnZ;
            this.moveDivisor = 4;
        }
    }
    
    /**
     * Tables with more than 20 rows (animsType40, 42 and 45 here) add special attack 20. Then 90
     * rolls in 100 take one of 11..14 at random and the other 10 take 20. Other tables pick 11..14
     * evenly.
     */
    private void aiChooseAttack() {
        this.aiState = 2;
        this.tick = 0;
        byte[] choices = { 11, 12, 13, 14 };
        if (this.animTable.length / 5 > 20) {
            choices = new byte[] { 11, 12, 13, 14, 20 };
        }
        final int roll = Game.random(0, 99);
        if (choices.length >= 5) {
            if (roll < 90) {
                this.plannedAttack = choices[Game.random(0, 3)];
                return;
            }
            this.plannedAttack = choices[choices.length - 1];
            return;
        }
        this.plannedAttack = choices[Game.random(0, choices.length - 1)];
    }
    
    /**
     * Starts the planned attack at once, or hands special attack 20 over to state 7.
     */
    private void aiAttack() {
        if (this.plannedAttack == 20) {
            this.aiSpecial();
            return;
        }
        this.setAction(this.plannedAttack, true);
        this.aiState = 3;
        this.advanceAction();
    }
    
    private void aiSpecial() {
        // tick is set to -1 on the next line, which the existing comment explains.
        this.aiState = 7;
        // counted up at the frame's end, so that state 7's first think sees tick 0
        this.tick = -1;
    }
    
    /**
     * Walks toward (destX, destY) in state 6 at divisor 4; think's stepToTarget sets the velocity
     * each frame.
     */
    private void aiMoveTo(final int destX, final int destY) {
        this.setAction((byte)1);
        this.advanceAction();
        this.tick = 0;
        this.aiState = 6;
        this.targetX = (short)destX;
        this.targetY = (short)destY;
        this.moveDivisor = 4;
    }
    
    /**
     * True when the unit is within 15 px of (spawnX, spawnZ) on both axes.
     */
    private boolean isAtHome() {
        int dx = this.x - this.spawnX;
        int dy = this.groundY - this.spawnZ;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return dy < 16 && dx < 16;
    }
    
    private boolean inRange(final Unit other, final int rangeX, final int rangeY) {
        return this.isNear(other, rangeX, rangeY);
    }
    
    /**
     * True when the target is within 240 px across and 120 px in depth of this unit's home,
     * wherever the unit is now.
     */
    private boolean canSeeFromHome(final Unit other) {
        return Unit.withinRange(this.spawnX, this.spawnZ, other.x, other.groundY, 240, 120);
    }
    
    /**
     * Sets a velocity that covers the remaining offset in steps = distance / moveDivisor frames
     * and faces the target; it returns true once steps is 0, i.e. distance below the divisor. If
     * MathUtil.distance gives 100 with divisor 4, steps is 25 and an 80 px x offset gives velX 3
     * after integer division.
     */
    private boolean stepToTarget() {
        final int dx = Math.abs(this.targetX - this.x);
        final int dy = Math.abs(this.targetY - this.groundY);
        if (this.moveDivisor == 0) {
            this.moveDivisor = 4;
        }
        final int steps;
        if ((steps = MathUtil.distance(dx, dy) / this.moveDivisor) > 0) {
            this.setFlag(1, this.targetX < this.x);
            this.velX = (short)((this.targetX - this.x) / steps);
            this.velY = (short)((this.targetY - this.groundY) / steps);
            return false;
        }
        return true;
    }
    
    /**
     * Enemy decision step, run each frame the enemy is not busy; it only chooses states and queues
     * actions. Reach comes from the planned attack's row, and decisions happen only while the
     * enemy stands or walks.
     */
    private void think() {
        int longReach = 0;
        int reachY = 0;
        int reachX = 0;
        // reachX is column 3 times 10. animsType45 attack 11 has 10, so it strikes within 100 px
        // across, and its column 2 is -1, so its reach in depth is 12 px. A reach of 70 px or more
        // marks a long-range attacker.
        if (this.plannedAttack >= 0) {
            reachX = this.animValue(this.plannedAttack, 3) * 10;
            reachY = this.animValue(this.plannedAttack, 2) == 1 ? reachX : 12;
            longReach = this.animValue(this.plannedAttack, 3) * 10 >= 70 ? 1 : 0;
        }
        // During attacks, hurt or knockdown the AI state just holds until the unit is idle or
        // walking again.
        if (this.actionIndex == 0 || this.actionIndex == 1 || this.actionIndex == 2) {
            if (this.aiState == 0 && this.tick >= 2) {
                if (this.canSeeFromHome(Unit.player)) {
                    // A long-range attacker with the hero within 30 px backs off toward home 80
                    // times in 100.
                    if (longReach != 0 && this.isNear(Unit.player, 30, 30) && Game.random(0, 99) < 80) {
                        this.aiReturn();
                        return;
                    }
                    // Otherwise 80 rolls in 100 plan an attack. If the hero is lying down (action
                    // 7), tick is set to 0..4 instead, so the check repeats within a few frames.
                    // The remaining rolls wait.
                    if (Game.random(0, 99) < 80) {
                        if (Unit.player.actionIndex != 7) {
                            this.aiChooseAttack();
                            return;
                        }
                        this.tick = (short)Game.random(0, 4);
                        return;
                    }
                    this.aiWait();
                    return;
                }
                // With the hero out of sight from home, a unit away from home heads back.
                if (!this.isAtHome()) {
                    this.aiReturn();
                    return;
                }
            }
            else if (this.aiState == 1) {
                if (this.tick >= 10) {
                    this.aiIdle();
                    return;
                }
            }
            else {
                // Bosses (bit 256) never wait on a roll: they attack when in reach, else they walk
                // to a point 40 px beside the hero on their current side. Other enemies attack 85
                // times in 100 when in reach and otherwise walk straight at the hero.
                if (this.aiState == 2) {
                    if (this.hasFlag(256)) {
                        if (this.inRange(Unit.player, reachX, reachY)) {
                            this.aiAttack();
                            return;
                        }
                        if (this.x > Unit.player.x) {
                            this.aiMoveTo(Unit.player.x + 40, Unit.player.groundY);
                            return;
                        }
                        this.aiMoveTo(Unit.player.x - 40, Unit.player.groundY);
                        return;
                    }
                    if (this.inRange(Unit.player, reachX, reachY)) {
                        if (Game.random(0, 99) < 85) {
                            this.aiAttack();
                            return;
                        }
                        this.aiIdle();
                        return;
                    }
                    Game.random(0, 99);
                    this.aiMoveTo(Unit.player.x, Unit.player.groundY);
                    return;
                }
                // States 3 and 4 wait for the attack or pause to return the unit to action 0, then
                // watch again.
                if (this.aiState == 3) {
                    if (this.actionIndex == 0) {
                        this.aiIdle();
                        return;
                    }
                }
                else if (this.aiState == 4) {
                    if (this.actionIndex == 0) {
                        this.aiIdle();
                        return;
                    }
                }
                else if (this.aiState == 5) {
                    if (this.canSeeFromHome(Unit.player) && this.animEnded) {
                        this.aiWait();
                        return;
                    }
                    if (this.stepToTarget()) {
                        this.velY = 0;
                        this.velX = 0;
                        this.aiIdle();
                        return;
                    }
                }
                else if (this.aiState == 6) {
                    if (this.animEnded) {
                        this.aiIdle();
                        return;
                    }
                    if (this.stepToTarget()) {
                        this.velY = 0;
                        this.velX = 0;
                        if (Game.random(0, 99) < 70) {
                            this.aiIdle();
                            return;
                        }
                        this.aiWait();
                        return;
                    }
                }
                else if (this.aiState == 7) {
                    if (this.typeId == 45 && this.tick == 0) {
                        this.setAction((byte)1);
                        this.advanceAction();
                        this.targetX = this.spawnX;
                        this.targetY = this.spawnZ;
                        this.moveDivisor = 6;
                        return;
                    }
                    if (this.typeId == 42) {
                        if (this.tick == 1) {
                            this.setAction(this.plannedAttack, true);
                            this.aiState = 3;
                            this.advanceAction();
                            return;
                        }
                    }
                    else if (this.typeId == 45) {
                        if (this.stepToTarget()) {
                            this.velY = 0;
                            this.velX = 0;
                            this.setAction(this.plannedAttack, true);
                            this.aiState = 3;
                            this.advanceAction();
                            return;
                        }
                    }
                    else if (this.typeId == 40 && this.tick == 1) {
                        this.setAction(this.plannedAttack, true);
                        this.aiState = 3;
                        this.advanceAction();
                    }
                }
            }
        }
    }
    
    /**
     * Action handlers for enemies, after think has queued any new action; movement is applied at
     * the end.
     */
    private void updateEnemyAction() {
        if (!this.busy) {
            this.think();
        }
        switch (this.actionIndex) {
            // Standing and walking enemies keep turning toward the hero.
            case 0: {
                if (this.x >= Unit.player.x) {
                    this.setFlag(1, true);
                    break;
                }
                if (this.x < Unit.player.x) {
                    this.setFlag(1, false);
                }
                break;
            }
            case 1:
            case 2: {
                if (this.x >= Unit.player.x) {
                    this.setFlag(1, true);
                    break;
                }
                if (this.x < Unit.player.x) {
                    this.setFlag(1, false);
                }
                break;
            }
            // Knocked into the air. victims is cleared every frame because an enemy in knockdown
            // must not count hits from its own action. The enemy lands on its floor line, or at
            // once when its anim has no vertical speed, and moves to 4.
            case 3: {
                if (this.tick == 0) {
                    this.victims.clear();
                    Game.playSoundEffect(2);
                }
                this.victims.clear();
                if ((this.y >= this.groundY && this.velZ > 0) || this.frameMotion(this.animValue(this.actionIndex, 0))[2] == 0) {
                    this.y = this.groundY;
                    Game.playSound(2, Game.channelMain);
                    this.setAction((byte)4);
                }
                break;
            }
            case 4: {
                if ((this.y >= this.groundY && this.velZ > 0) || this.frameMotion(this.animValue(this.actionIndex, 0))[2] == 0) {
                    this.y = this.groundY;
                    this.timer = 0;
                    this.tick = 0;
                    this.setAction((byte)7);
                }
                break;
            }
            case 5: {
                if (this.tick == 0) {
                    Game.playSoundEffect(2);
                }
                if ((this.y >= this.groundY && this.velZ > 0) || this.frameMotion(this.animValue(this.actionIndex, 0))[2] == 0) {
                    this.y = this.groundY;
                    this.timer = 0;
                    this.tick = 0;
                    Game.playSound(2, Game.channelMain);
                    this.setAction((byte)7);
                }
                break;
            }
            case 6: {
                if (this.animEnded) {
                    this.setAction((byte)0);
                }
                break;
            }
            // Lying down. When the anim ends a dead enemy goes to 8 and, unless busy, drops loot,
            // gives the hero experience and counts the kill once for each active quest that
            // targets its type. A living one turns to the hero and gets up with 6.
            case 7: {
                if (this.animEnded) {
                    this.checkDeath();
                    if (this.combo >= 8) {
                        this.combo = 0;
                    }
                    if (this.hasFlag(4)) {
                        this.setAction((byte)8);
                        if (!this.busy) {
                            Unit.dropLoot(this);
                            Unit.player.gainExp(this.expReward());
                            for (int i = 0; i < Game.activeQuests.count; ++i) {
                                if (((Quest)Game.activeQuests.get(i)).targetType == this.typeId) {
                                    ++Game.killCounts[this.typeId];
                                }
                            }
                        }
                        break;
                    }
                    if (this.x >= Unit.player.x) {
                        this.setFlag(1, true);
                    }
                    else if (this.x < Unit.player.x) {
                        this.setFlag(1, false);
                    }
                    this.setAction((byte)6);
                }
                break;
            }
            // Death. A type 29 effect appears on entry, and when the anim ends bit 64 stops all
            // further updates.
            case 8: {
                if (this.tick == 0) {
                    Game.spawnSprite(29, 1, true, this);
                }
                if (this.animEnded) {
                    this.setFlag(64, true);
                }
                break;
            }
            case 9:
            case 10: {
                if (this.animEnded) {
                    this.setAction((byte)0);
                }
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14: {
                // high nibble: tick to play the sound on, low nibble: sound id
                final byte soundCue;
                // A cue of 0x23 (35) plays sound 3 at tick 2. Values of 15 or less, including the
                // loop flag 1, play nothing.
                if ((soundCue = this.animTable[this.actionIndex * 5 + 4]) > 15 && this.tick == (soundCue >> 4 & 0xf)) {
                    Game.playSound(soundCue & 0xf, Game.channelMain);
                }
                // Type 47's attacks 13 and 14 clear victims every 5 ticks, so the same target can
                // be hit again during one attack, with a sound each time.
                if (this.typeId == 47) {
                    if ((this.actionIndex == 13 || this.actionIndex == 14) && this.tick % 5 == 0) {
                        Game.playSound(4, Game.channelMain);
                        this.victims.clear();
                    }
                }
                else if (this.typeId == 39) {
                    if (this.animEnded) {
                        final Unit effect = Game.spawnSprite(49, 0, true, this);
                        effect.y -= 30;
                    }
                }
                else if (this.typeId == 36 && this.animEnded && this.actionIndex == 14) {
                    final Unit effect = Game.spawnSprite(49, 0, true, this);
                    effect.y -= 30;
                }
                if (this.tick == 1) {
                    if (this.typeId == 44) {
                        if (this.actionIndex == 14) {
                            Game.playSound(40, Game.channelMain);
                        }
                    }
                    else if (this.typeId == 40) {
                        final Unit effect;
                        (effect = Game.spawnSprite(48, 0, true, this)).spawnX = (short)this.x;
                        effect.spawnY = (short)this.groundY;
                        effect.spawnZ = effect.spawnY;
                        effect.y -= 20;
                    }
                }
                // An attack that lifted the enemy ends when it lands; one on the floor ends with
                // its anim.
                if (this.y >= this.groundY && this.velZ > 0) {
                    this.y = this.groundY;
                    this.setAction((byte)0);
                    this.timer = 0;
                    break;
                }
                if (this.animEnded && this.y == this.groundY) {
                    this.setAction((byte)0);
                    this.timer = 0;
                }
                break;
            }
            // Hurt. It ends with the anim, or after 20 ticks if the anim runs longer. At the end
            // aiWait runs, so an enemy that just got up may counter-attack.
            case 15:
            case 16: {
                if (this.tick == 0) {
                    Game.playSoundEffect(2);
                }
                if (this.combo >= 8) {
                    this.combo = 0;
                }
                if (this.animEnded) {
                    this.aiWait();
                    this.setAction((byte)0);
                    break;
                }
                if (this.tick > 20) {
                    this.setAction((byte)0);
                }
                break;
            }
            // Flung back. While inside the screen with 20 px to spare it lands into 19. At a
            // screen edge it bounces: action 18, a small hop (velZ -10), reversed velX and accX of
            // 2 in the new direction.
            case 17: {
                if (this.tick == 0) {
                    Game.playSoundEffect(2);
                }
                if (this.x - 20 > Game.cameraX() && this.x + 20 < Game.cameraX() + Game.WIDTH) {
                    if (this.y >= this.groundY && this.velZ > 0) {
                        this.y = this.groundY;
                        Game.playSound(2, Game.channelMain);
                        this.setAction((byte)19);
                    }
                    break;
                }
                Game.playSound(1, Game.channelAlt);
                this.setAction((byte)18);
                this.velZ = -10;
                this.velX = (short)(-this.velX);
                if (this.velX < 0) {
                    this.accX = -2;
                    break;
                }
                this.accX = 2;
                break;
            }
            // Both stages end on landing with accX cleared; 19 then goes to lying down (7).
            case 18: {
                if (this.y >= this.groundY && this.velZ > 0) {
                    this.y = this.groundY;
                    this.accX = 0;
                    this.setAction((byte)19);
                }
                break;
            }
            case 19: {
                if (this.y >= this.groundY && this.velZ > 0) {
                    this.y = this.groundY;
                    this.accX = 0;
                    this.setAction((byte)7);
                }
                break;
            }
            // Wind-up of special attack 20. Type 40 aims at a point up to 40 px across and 10 px
            // in depth from the hero; type 42 aims 20..40 px past the hero on the far side in both
            // axes. Type 45 only moves on, and the rest aim at the hero.
            case 20: {
                if (this.typeId == 40) {
                    this.setFlag(1, this.x > Unit.player.x);
                    if (this.animEnded) {
                        this.setAction((byte)21);
                        this.targetX = (short)(Unit.player.x + Game.random(-40, 40));
                        this.targetY = (short)(Unit.player.groundY + Game.random(-10, 10));
                        // timer is the dash's frame budget: if MathUtil.distance returns 70, the
                        // dash lasts 10 frames.
                        this.timer = (short)(MathUtil.distance(Math.abs(this.targetX - this.x), Math.abs(this.targetY - this.groundY)) / 7);
                    }
                    break;
                }
                if (this.typeId == 42) {
                    this.setFlag(1, this.x > Unit.player.x);
                    if (this.animEnded) {
                        this.setAction((byte)21);
                        this.targetX = (short)(Unit.player.x + (this.hasFlag(1) ? -Game.random(20, 40) : Game.random(20, 40)));
                        this.targetY = (short)(Unit.player.groundY + (this.groundY > Unit.player.groundY ? -Game.random(20, 40) : Game.random(20, 40)));
                        this.timer = (short)(MathUtil.distance(Math.abs(this.targetX - this.x), Math.abs(this.targetY - this.groundY)) / 7);
                    }
                    break;
                }
                if (this.typeId == 45) {
                    if (this.animEnded) {
                        this.setAction((byte)21);
                    }
                    break;
                }
                if (this.animEnded) {
                    this.setAction((byte)21);
                    this.setFlag(1, Unit.player.x < this.x);
                    this.targetX = (short)Unit.player.x;
                    this.targetY = (short)Unit.player.groundY;
                }
                break;
            }
            // Special attack 20 in motion. Types 40 and 42 dash for timer frames, type 45 fires a
            // barrage, and the rest leap at their target.
            case 21: {
                if (this.typeId != 40 && this.typeId != 42) {
                    if (this.typeId == 45) {
                        // Type 45 spawns a shot at ticks 0, 10 and so on up to 50, six in all,
                        // just off the screen edge it faces, then recovers at tick 60.
                        if (this.tick >= 60) {
                            this.setAction((byte)22);
                            break;
                        }
                        if (this.tick % 10 == 0) {
                            final Unit shot = Game.spawnSprite(46, 0, true, this);
                            Game.playSound(30, Game.channelMain);
                            if (this.hasFlag(1)) {
                                shot.x = Game.cameraX() + Game.WIDTH + 40;
                            }
                            else {
                                shot.x = Game.cameraX() - 40;
                            }
                            // Shots travel on one of four floor lines: 220, 256, 292 or 328.
                            shot.groundY = Game.random(0, 3) * 36 + 220;
                            shot.y = shot.groundY;
                        }
                        break;
                    }
                    // The leap re-aims each frame at speed 8, or 14 for bosses, and ends on
                    // landing.
                    final int dx = Math.abs(this.targetX - this.x + this.velX);
                    final int dy = Math.abs(this.targetY - this.groundY + this.velY);
                    int speed = 8;
                    if (this.hasFlag(256)) {
                        speed = 14;
                    }
                    final int steps = MathUtil.distance(dx, dy) / speed;
                    // While falling, accZ grows by one each frame, so the descent keeps speeding
                    // up.
                    if (this.velZ > 0) {
                        ++this.accZ;
                    }
                    if (this.y >= this.groundY && this.velZ > 0) {
                        this.y = this.groundY;
                        Game.playSound(1, Game.channelMain);
                        this.setAction((byte)22);
                        break;
                    }
                    if (steps > 0) {
                        this.velX = (short)((this.targetX - this.x) / steps);
                        this.velY = (short)((this.targetY - this.groundY) / steps);
                        // A blocked tile (-1) in the move direction zeroes that axis of the leap.
                        final int tileY = Unit.tileAt(this.x, this.groundY + this.velY);
                        final int tileX = Unit.tileAt(this.x + this.velY, this.groundY);
                        if (tileY == -1) {
                            this.velY = 0;
                        }
                        if (tileX == -1) {
                            this.velX = 0;
                        }
                    }
                    break;
                }
                // The dash re-aims each frame over distance / 7 steps until timer runs out, then
                // recovers in 22.
                final int steps = MathUtil.distance(Math.abs(this.targetX - this.x), Math.abs(this.targetY - this.groundY)) / 7;
                --this.timer;
                if (this.timer > 0) {
                    this.velX = (short)((this.targetX - this.x) / steps);
                    this.velY = (short)((this.targetY - this.groundY) / steps);
                    break;
                }
                this.setAction((byte)22);
                break;
            }
            // Recovery from the special attack; when its anim ends the unit is idle again.
            case 22: {
                if (this.typeId == 40) {
                    if (this.animEnded) {
                        this.setAction((byte)0);
                    }
                    break;
                }
                if (this.typeId == 45) {
                    if (this.animEnded) {
                        this.setAction((byte)0);
                        Game.playSound(1, Game.channelMain);
                    }
                    break;
                }
                if (this.animEnded) {
                    this.y = this.groundY;
                    this.setAction((byte)0);
                    Game.playSound(1, Game.channelMain);
                }
                break;
            }
            default: {
                if (this.animEnded) {
                    this.setAction((byte)0);
                }
                break;
            }
        }
        this.applyMovement();
    }
    
    /**
     * Marks the unit dead once hp reaches zero; the action handlers then play the death.
     */
    private void checkDeath() {
        if (this.hp <= 0) {
            this.setFlag(4, true);
        }
    }
    
    private void restoreHp() {
        this.hp = this.maxHp;
    }
    
    private void restoreMp() {
        this.mp = this.maxMp;
    }
    
    /**
     * Adds hp, capped at maxHp; restoreMana below does the same for mp.
     */
    public final void heal(final int amount) {
        this.hp += amount;
        if (this.hp >= this.maxHp) {
            this.hp = this.maxHp;
        }
    }
    
    /**
     * Removes hp, clamped at 0 so checkDeath sees exactly 0 for any overkill.
     */
    private void damage(final int amount) {
        this.hp -= amount;
        if (this.hp < 0) {
            this.hp = 0;
        }
    }
    
    public final void restoreMana(final int amount) {
        this.mp += amount;
        if (this.mp >= this.maxMp) {
            this.mp = this.maxMp;
        }
    }
    
    /**
     * A foe more than 5 levels below the hero gives 1 point. Otherwise it gives expToLevel / level
     * ± 3, so with expToLevel 100 a level 4 foe gives 22..28.
     */
    private int expReward() {
        if (Unit.player.level > this.level + 5) {
            return 1;
        }
        return Game.expToLevel / this.level + Game.random(-3, 3);
    }
    
    /**
     * Adds experience and levels up as many times as it covers; each checkLevelUp pass takes
     * expToLevel away, so with a positive threshold the loop ends. On a level-up hp and mp keep
     * their percentage and gain 20% of the new maximum.
     */
    public final void gainExp(final int amount) {
        Game.experience += amount;
        final boolean leveled = Game.experience >= Game.expToLevel;
        final int oldMaxHp = Unit.player.maxHp;
        final int oldMaxMp = Unit.player.maxMp;
        while (Game.experience >= Game.expToLevel) {
            this.checkLevelUp();
        }
        if (leveled) {
            final Unit effect;
            (effect = Game.spawnSprite(18, 0, false, Unit.player)).activate();
            effect.place();
            // With 500 of 1000 hp and a new maximum of 1200, hp becomes 600 + 240 = 840, capped at
            // 1200.
            final int hpPercent = Unit.player.hp * 100 / oldMaxHp;
            Unit.player.hp = Unit.player.maxHp * hpPercent / 100 + Unit.player.maxHp * 20 / 100;
            if (Unit.player.hp > Unit.player.maxHp) {
                Unit.player.hp = Unit.player.maxHp;
            }
            final int mpPercent = Unit.player.mp * 100 / oldMaxMp;
            Unit.player.mp = Unit.player.maxMp * mpPercent / 100 + Unit.player.maxMp * 20 / 100;
            if (Unit.player.mp > Unit.player.maxMp) {
                Unit.player.mp = Unit.player.maxMp;
            }
            Game.playSoundEffect(6);
        }
    }
    
    /**
     * One level-up: experience 130 against expToLevel 100 gives the next level with 30 left over.
     * Strength +2, defense +1, max hp bonus +10, max mp bonus +5, critical +1, dodge +1 and
     * agility +2, then stats are recalculated.
     */
    private boolean checkLevelUp() {
        if (Game.experience >= Game.expToLevel) {
            ++this.level;
            final int rest = Game.experience - Game.expToLevel;
            Game.strength += 2;
            ++Game.defense;
            Game.maxHpBonus += 10;
            Game.maxMpBonus += 5;
            ++Game.critical;
            ++Game.dodge;
            Game.agility += 2;
            // Skill points stop growing at six per skill.
            if (Game.skillPoints < Game.skills.length * 6) {
                ++Game.skillPoints;
            }
            Game.recalcStats();
            Game.experience = rest > 0 ? rest : 0;
            return true;
        }
        return false;
    }
    
    /**
     * The hero's stats come from Game.recalcStats. Boss minions get 200 × (2 × level + 1) hp,
     * bosses 300 × and others 150 ×. A level 3 common foe has 1050 hp and 51 attack, and a level 3
     * boss 2100 hp and 12 attack.
     */
    public final void setLevel(final int level) {
        this.level = level;
        if (this == Unit.player) {
            Game.recalcStats();
        }
        else if (this.master != null && (this.master.statusFlags & 0x100) != 0) {
            this.maxHp = 200 * (level * 2 + 1);
            this.maxMp = 1000;
            this.attackPower = level * 6;
        }
        else if ((this.statusFlags & 0x100) != 0) {
            this.maxHp = 300 * (level * 2 + 1);
            this.maxMp = 1000;
            this.attackPower = level * 4;
        }
        else {
            this.maxHp = 150 * (level * 2 + 1);
            this.maxMp = 1000;
            this.attackPower = level * 17;
        }
        this.restoreHp();
    }
    
    // returns true when the blow missed or was dodged
    private static boolean resolveHit(final Unit attacker, final Unit victim) {
        // Three cases: the hero hitting an enemy, anyone else hitting an enemy, and anything
        // hitting the hero. A number is shown in every case, even when the victim is busy and
        // loses no hp.
        boolean dodged = false;
        if (victim != Unit.player) {
            if (attacker == Unit.player) {
                // Damage is Game.attack varied by up to a tenth: an attack of 90 gives 81..99.
                int amount = Game.attack + Game.random(-Game.attack / 10, Game.attack / 10);
                // 1 roll in 100 misses outright: 0 damage and reported as dodged.
                final boolean miss = Game.random(0, 99) < 1;
                final int critChance = Game.critical + Game.criticalBonus + Game.equipmentBonus()[4];
                boolean critical = false;
                if (miss) {
                    amount = 0;
                    critical = false;
                    dodged = true;
                }
                else if (Game.random(0, 999) < critChance) {
                    critical = true;
                    amount += amount / 3;
                    Game.criticalHit = true;
                }
                if (!victim.busy) {
                    victim.damage(amount);
                }
                Unit.spawnDamageNumber(victim, amount, critical);
            }
            else {
                final int amount = attacker.attackPower + Game.random(-attacker.attackPower / 10, attacker.attackPower / 10);
                if (!victim.busy) {
                    victim.damage(amount);
                }
                Unit.spawnDamageNumber(victim, amount, false);
            }
        }
        else {
            // Blows on the hero: the dodge chance is per thousand and zeroes the damage. Otherwise
            // 88 blows in 100 are flagged critical and deal a third more.
            int amount = attacker.attackPower + Game.random(-attacker.attackPower / 10, attacker.attackPower / 10);
            final int dodgeChance = Game.dodge + Game.dodgeBonus + Game.equipmentBonus()[5];
            boolean critical = Game.random(0, 99) < 88;
            if (Game.random(0, 999) < dodgeChance) {
                amount = 0;
                critical = false;
                dodged = true;
            }
            else if (critical) {
                amount += amount / 3;
            }
            if (!victim.busy) {
                victim.damage(amount);
            }
            Unit.spawnDamageNumber(victim, amount, critical);
        }
        return dodged;
    }
    
    /**
     * The hero is stopped 10 px inside Game.boundLeft and boundRight; loot is clamped to the same
     * limits.
     */
    private static boolean beyondLeft(final int posX) {
        return posX < Game.boundLeft + 10;
    }
    
    private static boolean beyondRight(final int posX) {
        return posX > Game.boundRight - 10;
    }
    
    private static boolean beyondTop(final int posY) {
        return posY < Game.boundTop;
    }
    
    private static boolean beyondBottom(final int posY) {
        return posY > Game.boundBottom;
    }
    
    /**
     * Moves the unit by one frame. It clamps x to the map, keeps the hero inside the horizontal
     * bounds and every unit's floor line inside the vertical bounds, blocks solid units against
     * each other, blocks tiles, then integrates speed and acceleration and lands on the floor
     * line.
     */
    private void applyMovement() {
        final int oldX = this.x;
        final int oldGroundY = this.groundY;
        final int nextX = this.x + this.velX + this.accX;
        final int nextY = this.groundY + this.velY + this.accY;
        int moveX = 1;
        int moveY = 1;
        // Clamping uses the current x, while the bound checks below use the position after this
        // frame's speed.
        if (this.x < 10) {
            this.x = 10;
            this.accX = 0;
            this.velX = 0;
        }
        else if (this.x > Game.mapWidth - 10) {
            this.x = Game.mapWidth - 10;
            this.accX = 0;
            this.velX = 0;
        }
        if (Unit.beyondLeft(nextX) && this == Unit.player) {
            this.x = Game.boundLeft + 10;
            moveX = 0;
        }
        else if (Unit.beyondRight(nextX) && this == Unit.player) {
            this.x = Game.boundRight - 10;
            moveX = 0;
        }
        // Any unit whose next floor line would leave boundTop..boundBottom is held 1 px inside and
        // its depth move is cancelled.
        if (Unit.beyondTop(nextY)) {
            this.groundY = Game.boundTop + 1;
            moveY = 0;
        }
        else if (Unit.beyondBottom(nextY)) {
            this.groundY = Game.boundBottom - 1;
            moveY = 0;
        }
        // Solid units (typeData flag 2) are moved tentatively to test overlaps with other placed
        // units. A block cancels the vertical axis when up or down is pressed, otherwise the
        // horizontal one, and then the position is restored.
        if ((this.typeData.flags & 2) != 0) {
            this.x = nextX;
            this.groundY = nextY;
            for (int i = 0; i < Game.sprites.count; ++i) {
                final Unit other;
                if ((other = (Unit)Game.sprites.get(i)) != this && other.spawnIndex > -1 && this.master != other && !this.hasFlag(8)
                        && this.boxesOverlap(this.getWorldBox(), other.getWorldBox()) && !this.hasFlag(16) && !this.hasFlag(4)) {
                    if ((this.dirFlags & Unit.DIR_UP) == 0 && (this.dirFlags & Unit.DIR_DOWN) == 0) {
                        if ((this.dirFlags & Unit.DIR_LEFT) != 0 || (this.dirFlags & Unit.DIR_RIGHT) != 0) {
                            moveX = 0;
                        }
                    }
                    else {
                        moveY = 0;
                    }
                }
            }
            this.x = oldX;
            this.groundY = oldGroundY;
        }
        // A -1 tile at the next position blocks that axis. Depth speed is also zeroed, but across
        // speed is kept, so the unit resumes once the way is clear.
        final int tileY = Unit.tileAt(this.x, nextY);
        final int tileX = Unit.tileAt(nextX, this.groundY);
        if (tileY == -1 && (this.velY != 0 || this.accY != 0)) {
            this.accY = 0;
            this.velY = 0;
            moveY = 0;
        }
        if (tileX == -1 && (this.velX != 0 || this.accX != 0)) {
            moveX = 0;
        }
        // velX is updated only when the move is allowed, so a blocked unit keeps accX from
        // building up speed.
        if (moveX != 0) {
            this.velX += this.accX;
            this.x += this.velX;
        }
        this.velZ += this.accZ;
        // Height takes velZ, plus velY when the depth move is allowed, so y and groundY shift
        // together and the height above the floor is kept.
        this.y += this.velZ + moveY * this.velY;
        if (moveY != 0) {
            this.groundY += this.velY;
        }
        // Falling below the floor line snaps back onto it; a rising unit may pass it.
        if (this.y >= this.groundY && this.velZ > 0) {
            this.y = this.groundY;
        }
    }
    
    /**
     * Readies a unit after load or configure. It clears talk and busy state, finds its script by
     * spawnIndex, then sets up the hero or assigns the enemy's action and drop tables, and gives
     * hostile types their level.
     */
    public final void activate() {
        this.engaged = false;
        this.busy = false;
        this.scriptStep = 0;
        // The first id in Game.scriptIds equal to spawnIndex wins; with no match scriptIndex keeps
        // its value (-1 from the constructor).
        for (int i = 0; i < Game.scriptIds.count; ++i) {
            if (((Short)Game.scriptIds.get(i)).shortValue() == this.spawnIndex) {
                this.scriptIndex = i;
                break;
            }
        }
        if (Game.isPlayerType(this.typeId)) {
            this.initialize();
        }
        else {
            switch (this.typeId) {
                case 30:
                    this.animTable = Unit.animsType30;
                    this.drops = Unit.dropsType30;
                    break;
                case 31:
                    this.animTable = Unit.animsType31;
                    this.drops = Unit.dropsType31;
                    break;
                case 32:
                    this.animTable = Unit.animsType32;
                    this.drops = Unit.dropsType32;
                    break;
                case 33:
                    this.animTable = Unit.animsType33;
                    this.drops = Unit.dropsType33;
                    break;
                case 34:
                    this.animTable = Unit.animsType34;
                    this.drops = Unit.dropsType34;
                    break;
                case 35:
                    this.animTable = Unit.animsType35;
                    this.drops = Unit.dropsType35;
                    break;
                case 36:
                    this.animTable = Unit.animsType36;
                    this.drops = Unit.dropsType36;
                    break;
                case 37:
                    this.animTable = Unit.animsType37;
                    this.drops = Unit.dropsType37;
                    break;
                case 38:
                    this.animTable = Unit.animsType38;
                    this.drops = Unit.dropsType38;
                    break;
                case 39:
                    this.animTable = Unit.animsType39;
                    this.drops = Unit.dropsType39;
                    break;
                case 40:
                    this.animTable = Unit.animsType40;
                    this.drops = Unit.dropsType40;
                    break;
                case 41:
                    this.animTable = Unit.animsType41;
                    this.drops = Unit.dropsType41;
                    break;
                case 42:
                    this.animTable = Unit.animsType42;
                    this.drops = Unit.dropsType42;
                    break;
                case 44:
                    this.animTable = Unit.animsType44;
                    this.drops = Unit.dropsType44;
                    break;
                case 45:
                    this.animTable = Unit.animsType45;
                    this.drops = Unit.dropsType45;
                    break;
                case 47:
                    this.animTable = Unit.animsType47;
                    this.drops = Unit.dropsType47;
                    break;
                // Other types keep a null animTable, so setAction does nothing for them.
                default:
                    break;
            }
        }
        // Hostile types take their level from the first child id: 3 gives maxHp 150 × 7 = 1050 and
        // attackPower 51 for a common foe.
        if ((this.typeData.flags & 4) != 0) {
            this.setLevel(this.childIds[0]);
        }
    }
    
    /**
     * Clears bits 4, 8, 16 and 64 (92) so the unit is alive, unfrozen, collidable and updated. Hit
     * sparks then pick their facing and anim, and the level-up effect (type 18) jumps to the hero.
     */
    public final void place() {
        this.setFlag(92, false);
        switch (this.typeId) {
            case 2:
                this.initHitEffect();
                return;
            case 3:
                return;
            case 18:
                this.x = Unit.player.x;
                this.y = Unit.player.y;
                this.groundY = this.y;
                break;
            case 21:
                return;
            default:
                break;
        }
    }
    
    /**
     * Main per-frame step. It does nothing while the game is paused or the unit has bit 64. During
     * a battle only type 1 goes past animating. A scripted walk runs first, then the animation
     * advances, the queued action starts, the type's logic runs and tick counts up.
     */
    public final void updateFrame() {
        if (!Game.paused && !this.hasFlag(64)) {
            // During a battle, units other than type 1 only animate, and their tick does not
            // advance.
            if (Game.battleActive && this.typeId != 1) {
                this.advanceAnim();
                return;
            }
            // Scripted walk: on exact arrival it starts the queued action (or idle) and, when a
            // script waits for it, calls skipStep on the actor at pendingTarget.
            if (this.moving) {
                final int dx = Math.abs(this.targetX - this.x);
                final int dy = Math.abs(this.targetY - this.groundY);
                if (dx <= 0 && dy <= 0) {
                    this.moving = false;
                    if (this.queuedAction != -1) {
                        this.setAction(this.queuedAction);
                        this.queuedAction = -1;
                    }
                    else {
                        this.setAction((byte)0);
                    }
                    if (this.pendingTarget != -1) {
                        Game.actors[this.pendingTarget].skipStep();
                        this.pendingTarget = -1;
                    }
                }
                else {
                    // First walking frame: play moveAnim and face the target.
                    if (this.timer == 0) {
                        this.setState(this.moveAnim, true);
                        this.dirFlags = this.targetX - this.x < 0 ? Unit.DIR_LEFT : Unit.DIR_RIGHT;
                        this.setFlag(1, this.dirFlags == Unit.DIR_LEFT);
                        this.timer = 1;
                    }
                    int steps = 0;
                    // A moveDivisor of 0 throws ArithmeticException; catching it leaves steps at
                    // 0, so the unit does not move that frame.
                    try {
                        steps = MathUtil.distance(dx, dy) / this.moveDivisor;
                    }
                    catch (Exception ignored) {}
                    // Each frame covers 1/steps of the remaining offset. If MathUtil.distance
                    // returns 50 with divisor 5, steps is 10, and offsets of 40 and 30 move it 4
                    // and 3 px.
                    if (steps > 0) {
                        this.x += (this.targetX - this.x) / steps;
                        this.groundY += (this.targetY - this.groundY) / steps;
                        this.y = this.groundY;
                    }
                }
                // Speeds are zeroed so that applyMovement later in the frame does not add to the
                // scripted step.
                this.velX = 0;
                this.velY = 0;
                // A frozen or busy walker runs its own script here and skips the rest of the
                // frame.
                if (this.hasFlag(8) || this.busy) {
                    this.updateScript();
                    ++this.tick;
                    this.advanceAnim();
                    return;
                }
            }
            this.advanceAnim();
            // A frozen unit (bit 8) animates but neither changes action nor counts ticks.
            if (this.hasFlag(8)) {
                return;
            }
            // Queued actions start here, before the type logic, so an action set during this
            // frame's logic starts on the next frame.
            this.advanceAction();
            if (Game.isPlayerType(this.typeId)) {
                this.update();
            }
            else if (this.isNpc()) {
                this.wander();
            }
            else {
                switch (this.typeId) {
                    case 2:
                        this.updateHitEffect();
                        break;
                    case 3:
                        this.updateDamageNumber();
                        break;
                    // The level-up effect hides itself (bits 16 and 64) once its anim ends.
                    case 18:
                        if (this.animEnded) {
                            this.setFlag(80, true);
                        }
                        break;
                    case 21:
                        this.updatePickup();
                        break;
                    // The effect spawned on an enemy's death removes itself when its anim ends,
                    // and at frame 5 of state 0 calls place on its master, which clears that
                    // master's bits 4, 8, 16 and 64.
                    case 29:
                        if (this.animEnded) {
                            this.remove();
                            break;
                        }
                        if (this.getState() == 0) {
                            if (this.getAnimFrame() == 5 && this.master != null) {
                                this.master.place();
                            }
                            break;
                        }
                        break;
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 44:
                    case 45:
                    case 47:
                        this.updateEnemy();
                        break;
                    // A type 45 barrage shot flies 12 px per frame on its facing side and removes
                    // itself 60 px past the camera edge.
                    case 46:
                        if (this.hasFlag(1)) {
                            if (this.offScreenLeft()) {
                                this.setFlag(68, true);
                                break;
                            }
                            this.x -= 12;
                            break;
                        }
                        if (this.offScreenRight()) {
                            this.setFlag(68, true);
                            break;
                        }
                        this.x += 12;
                        break;
                    // Type 40's projectile flies 12 px per frame until it hits or travels more
                    // than 100 px from spawnX, then plays state 1 and removes itself when that
                    // anim ends.
                    case 48:
                        if (this.getState() == 0) {
                            if (this.landedHit) {
                                this.setState(1, true);
                                this.landedHit = false;
                                break;
                            }
                            if (this.hasFlag(1)) {
                                if (Math.abs(this.x - this.spawnX) > 100) {
                                    this.setState(1, true);
                                    break;
                                }
                                this.x -= 12;
                                break;
                            }
                            if (Math.abs(this.x - this.spawnX) > 100) {
                                this.setState(1, true);
                                break;
                            }
                            this.x += 12;
                            break;
                        }
                        if (this.getState() == 1 && this.animEnded) {
                            this.remove();
                        }
                        break;
                    // The thrown effect arcs with velX 8, velZ -20 and accZ 3 from its first
                    // frame. A hit or landing switches it to state 1, and it removes itself when
                    // that anim ends.
                    case 49:
                        if (this.getState() == 0) {
                            if (this.landedHit || this.y >= this.groundY) {
                                if (this.y >= this.groundY) {
                                    this.y = this.groundY;
                                }
                                this.landedHit = false;
                                this.setState(1, true);
                            }
                            if (this.tick == 0) {
                                this.setMotion(8, 0, 0, -20, 3);
                            }
                            this.applyMovement();
                            break;
                        }
                        if (this.getState() == 1 && this.animEnded) {
                            this.remove();
                        }
                        break;
                    case 51:
                        this.copyPosition(this.master);
                        if (this.animEnded) {
                            this.remove();
                        }
                        break;
                    // Skill 18's effect hangs until its first anim ends, then drops with velX 20,
                    // velZ 10 and accZ 3 (mirrored by facing). On the floor it plays its impact
                    // and removes itself after the impact anim. It integrates its own motion and
                    // ignores tiles and bounds.
                    case 52:
                        if (this.getState() == 0) {
                            if (this.animEnded) {
                                this.setState(1, true);
                                this.setMotion(20, 0, 0, 10, 3);
                            }
                        }
                        else if (this.getState() == 1) {
                            if (this.y >= this.groundY) {
                                Game.playClip(0);
                                this.setState(2, true);
                                this.y = this.groundY;
                                this.setMotion(0, 0, 0, 0, 0);
                                Game.playSound(3, Game.channelImpact);
                            }
                        }
                        else if (this.getState() == 2 && this.animEnded) {
                            this.remove();
                        }
                        this.velX += this.accX;
                        this.x += this.velX;
                        this.velZ += this.accZ;
                        this.y += this.velZ + this.velY;
                        this.groundY += this.velY;
                        if (this.y > this.groundY) {
                            this.y = this.groundY;
                        }
                        break;
                    // Skill 19's effect charges in state 0, records spawnX, then flies 12 px per
                    // frame for just over 100 px before its final state.
                    case 53:
                        if (this.getState() == 0) {
                            if (this.animEnded) {
                                this.spawnX = (short)this.x;
                                this.setState(1, true);
                            }
                            break;
                        }
                        if (this.getState() == 1) {
                            if (this.hasFlag(1)) {
                                if (Math.abs(this.x - this.spawnX) > 100) {
                                    this.setState(2, true);
                                    break;
                                }
                                this.x -= 12;
                                break;
                            }
                            if (Math.abs(this.x - this.spawnX) > 100) {
                                this.setState(2, true);
                                break;
                            }
                            this.x += 12;
                            break;
                        }
                        if (this.getState() == 2 && this.animEnded) {
                            this.remove();
                        }
                        break;
                    // Shakes the screen while alive and stops the shake when removed.
                    case 54:
                        Game.shaking = true;
                        if (this.animEnded) {
                            Game.shaking = false;
                            this.remove();
                        }
                        break;
                    // Skill 21's rush effect follows its master and removes itself when the master
                    // reaches anim state 24; without a master it lasts 10 ticks.
                    case 55:
                        if (this.master != null) {
                            this.copyPosition(this.master);
                            if (this.master.getState() == 24) {
                                this.remove();
                            }
                            break;
                        }
                        if (this.tick > 10) {
                            this.remove();
                        }
                        break;
                    case 56:
                    case 57:
                        if (this.animEnded) {
                            this.remove();
                        }
                        break;
                    // Skill 22's effect plays the sound listed for its anim state on entry.
                    case 58:
                        if (this.tick == 0) {
                            Game.playSound(this.getSound(), Game.channelMain);
                        }
                        if (this.animEnded) {
                            this.remove();
                        }
                        break;
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                        if (this.animEnded) {
                            this.remove();
                        }
                        break;
                    // The talk prompt follows its master's position in every state.
                    case 79:
                        if (this.getState() == 2) {
                            if (this.master != null) {
                                this.x = this.master.x;
                                this.groundY = this.master.groundY;
                            }
                            break;
                        }
                        if (this.master != null) {
                            this.x = this.master.x;
                            this.groundY = this.master.groundY;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Counted after the type logic, so handlers see tick 0 on the frame an action starts.
            ++this.tick;
        }
    }
    
    /**
     * NPC type ids; these units wander and talk through updateScript instead of fighting.
     */
    public final boolean isNpc() {
        return this.typeId == 64 || this.typeId == 65 || this.typeId == 66 || this.typeId == 67 || this.typeId == 68 || this.typeId == 69 || this.typeId == 70 || this.typeId == 71 || this.typeId == 72 || this.typeId == 73
                || this.typeId == 75 || this.typeId == 76 || this.typeId == 77 || this.typeId == 74 || this.typeId == 80 || this.typeId == 81 || this.typeId == 82 || this.typeId == 83 || this.typeId == 84;
    }
    
    /**
     * Sets all five motion values at once; across values are mirrored when facing left, so
     * positive vx means ahead of the unit's facing.
     */
    private void setMotion(final int vx, final int ax, final int vy, final int vz, final int az) {
        this.velX = (short)vx;
        this.accX = (short)ax;
        this.velZ = (short)vz;
        this.accZ = (short)az;
        this.velY = (short)vy;
        if (this.hasFlag(1)) {
            this.velX = (short)(-this.velX);
            this.accX = (short)(-this.accX);
        }
    }
    
    /**
     * Idle NPCs with at least two sequences wander near home. Busy NPCs and those with bit 32 stay
     * put.
     */
    private void wander() {
        if (this.typeData.sequences.length >= 2) {
            if (this.busy || this.hasFlag(32)) {
                return;
            }
            switch (this.getState()) {
                case 0:
                    // Each frame tick is compared with a fresh random number, so the turn happens
                    // at a random moment early in the idle spell.
                    if (this.tick == Game.random(3, 10)) {
                        this.setFlag(1, Game.random(0, 1) == 1);
                        return;
                    }
                    // Walking starts at 4 px per frame ahead of its facing, for 4 to 12 frames.
                    if (this.tick > Game.random(50, 30)) {
                        this.setState(1, true);
                        this.setMotion(4, 0, 0, 0, 0);
                        this.timer = (short)Game.random(4, 12);
                        return;
                    }
                    break;
                case 1:
                    // A step that would take the NPC 100 px or more from spawnX stops it facing
                    // back toward home.
                    if (Math.abs(this.spawnX - (this.x + this.velX)) >= 100) {
                        if (this.x > this.spawnX) {
                            this.setFlag(1, true);
                        }
                        else {
                            this.setFlag(1, false);
                        }
                        this.setState(0, true);
                        this.setMotion(0, 0, 0, 0, 0);
                        this.tick = 0;
                    }
                    else if (this.timer <= 0) {
                        this.setState(0, true);
                        this.setMotion(0, 0, 0, 0, 0);
                        this.tick = 0;
                    }
                    --this.timer;
                    this.applyMovement();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * A negative index leaves the script state untouched. Otherwise the script restarts at step 0
     * with waiting cleared.
     */
    private void startScript(final int scriptIndex) {
        if (scriptIndex < 0) {
            return;
        }
        this.scripting = true;
        this.scriptIndex = scriptIndex;
        this.scriptStep = 0;
        this.waiting = false;
    }
    
    /**
     * Advances and runs the new step at once, so a chain of non-waiting commands runs within one
     * frame. Reaching the last entry ends the script (or resumes the caller) without running it:
     * in a four-entry script, steps 0..2 run and moving to 3 ends.
     */
    public final void nextStep() {
        this.waiting = false;
        ++this.scriptStep;
        final short[][] script = (short[][])Game.scripts.get(this.scriptIndex);
        if (this.scriptStep < script.length - 1) {
            this.runCommand(script[this.scriptStep]);
            return;
        }
        this.endScript(false);
    }
    
    /**
     * Like nextStep but does not run the new step; updateScript runs it on the next frame.
     * Scripted walks call it on arrival.
     */
    public final void skipStep() {
        this.waiting = false;
        ++this.scriptStep;
        final short[][] script = (short[][])Game.scripts.get(this.scriptIndex);
        if (this.scriptStep < script.length - 1) {
            return;
        }
        this.endScript(false);
    }
    
    /**
     * With all set, every saved frame is popped and the unit stops scripting. Without it, the
     * newest frame resumes its caller at the saved step, and scripting stops only when nothing was
     * saved.
     */
    private void endScript(final boolean all) {
        if (all) {
            while (!this.scriptStack.empty()) {
                final int[] frame = (int[])this.scriptStack.pop();
                this.startScript(frame[0]);
                this.scriptStep = frame[1];
            }
            this.scriptStack.removeAllElements();
        }
        else if (!this.scriptStack.empty()) {
            final int[] frame = (int[])this.scriptStack.pop();
            this.startScript(frame[0]);
            this.scriptStep = frame[1];
            return;
        }
        this.scripting = false;
        this.waiting = true;
    }
    
    /**
     * Starts scripts on their trigger and runs the current command. Type 0 starts its script
     * whenever it is not frozen. NPCs start on the talk key while the player stands in their
     * bounds, other units on the player entering their bounds. The current command runs unless a
     * menu is open or scripts are locked.
     */
    public final void updateScript() {
        if (!this.scripting) {
            if (this.typeId == 0) {
                if (!this.hasFlag(8) && !this.scripting) {
                    this.startScript(this.scriptIndex);
                }
            }
            else if (!this.engaged) {
                // engaged keeps this from firing again while the player stays inside.
                if (this.contains(Unit.player.x, Unit.player.groundY, this.getBounds())) {
                    if (this.isNpc()) {
                        if (!Unit.player.busy) {
                            if (Unit.talkIcon == null) {
                                Unit.talkIcon = Game.spawnSprite(79, 2, true, this);
                                Unit.talkIcon.y = this.groundY - 40;
                                ++Unit.talkIcon.groundY;
                            }
                            // Talking freezes both sides: the NPC and the hero turn busy, and the
                            // hero is put straight into idle.
                            if (Game.isKeyPressedAny(16)) {
                                this.engaged = true;
                                this.startScript(this.scriptIndex);
                                this.busy = true;
                                Unit.player.busy = true;
                                this.setState(0, true);
                                Unit.player.setAction((byte)0);
                                Unit.player.advanceAction();
                            }
                        }
                    }
                    else {
                        this.engaged = true;
                        this.startScript(this.scriptIndex);
                    }
                }
                else if (Unit.talkIcon != null && Unit.talkIcon.master == this) {
                    Unit.talkIcon.remove();
                    Unit.talkIcon = null;
                }
            }
            else if (this.isNpc()) {
                if (!this.scripting) {
                    this.engaged = false;
                    this.busy = false;
                    Unit.player.busy = false;
                }
            }
            else if (!this.contains(Unit.player.x, Unit.player.groundY, this.getBounds())) {
                this.engaged = false;
            }
        }
        if (!this.scripting) {
            return;
        }
        if (!Game.getInstance().menuOpen && !Game.scriptLocked) {
            this.runCommand(((short[][])Game.scripts.get(this.scriptIndex))[this.scriptStep]);
        }
    }
    
    /**
     * Executes one command, with cmd[0] as its opcode. A command that breaks falls through to
     * nextStep and chains straight into the next step. One that returns has either advanced
     * itself, left its step to poll again next frame, or set waiting, which holds the step until
     * nextStep or skipStep is called on this unit.
     */
    private void runCommand(final short[] cmd) {
        if (this.waiting) {
            return;
        }
        switch (cmd[0]) {
            case -1:
                this.nextStep();
                return;
            // Wait: each frame adds to counter, and once it reaches cmd[1] it resets and the
            // script moves on. With cmd[1] 3, the fourth call proceeds.
            case 0:
                if (this.counter++ >= cmd[1]) {
                    this.counter = 0;
                    break;
                }
                return;
            // With cmd[2] 1 it waits for key 1 << cmd[1] to be pressed; otherwise it simulates
            // that key press and moves on.
            case 1:
                if (cmd[2] == 1) {
                    if (Game.isKeyPressedAny(1 << cmd[1])) {
                        break;
                    }
                    return;
                }
                Game.simulateKey(1 << cmd[1]);
                break;
            // vars[cmd[1]] = compute(vars[cmd[1]], op cmd[2], right side), where the right side is
            // the constant cmd[4] when cmd[3] is 0 or vars[cmd[5]] when cmd[3] is 1.
            case 2: {
                final short index = cmd[1];
                final short op = cmd[2];
                switch (cmd[3]) {
                    case 0:
                        Game.vars[index] = Unit.compute(Game.vars[index], op, cmd[4]);
                        break;
                    case 1:
                        Game.vars[index] = Unit.compute(Game.vars[index], op, Game.vars[cmd[5]]);
                        break;
                    default:
                        break;
                }
                this.nextStep();
                return;
            }
            // Test with the same operand layout as command 2. On failure it jumps to the step
            // given by the last element; since nextStep then adds one, a target of 7 runs step 8
            // next.
            case 3: {
                boolean passed = false;
                final short index = cmd[1];
                final short op = cmd[2];
                switch (cmd[3]) {
                    case 0:
                        passed = Unit.compare(Game.vars[index], op, cmd[4]);
                        break;
                    case 1:
                        passed = Unit.compare(Game.vars[index], op, Game.vars[cmd[5]]);
                        break;
                    default:
                        break;
                }
                if (passed) {
                    break;
                }
                this.scriptStep = cmd[cmd.length - 1];
                break;
            }
            // Jumps set scriptStep to the step before the one to run, because the nextStep at the
            // bottom adds one: cmd[1] 5 continues at step 6.
            case 4:
                this.scriptStep = cmd[1];
                break;
            case 5:
                this.nextStep();
                return;
            case 6:
                this.nextStep();
                return;
            case 7:
                this.scriptStep = cmd[1];
                break;
            case 8:
                this.scriptStep = cmd[1];
                break;
            // End: cmd[1] 1 ends every nested script at once; otherwise the caller resumes.
            case 9:
                if (cmd.length > 1) {
                    this.endScript(cmd[1] == 1);
                    return;
                }
                this.endScript(false);
                return;
            // Calls the script registered for id cmd[1]. The return point (this script, next step)
            // is pushed, so the callee's end resumes here.
            case 10:
                for (int i = 0; i < Game.scriptIds.count; ++i) {
                    if (((Short)Game.scriptIds.get(i)).shortValue() == cmd[1]) {
                        this.scriptStack.push(new int[] { this.scriptIndex, this.scriptStep + 1 });
                        this.scriptIndex = i;
                        break;
                    }
                }
                if (this.scriptIndex >= 0) {
                    this.startScript(this.scriptIndex);
                    return;
                }
                return;
            // Dialog with title text cmd[1] (-1 for none), body text cmd[2] and options cmd[3] and
            // cmd[4]; this unit is handed to it and the script waits.
            case 11:
                Game.showDialog(Game.getInstance(), cmd[1] == -1 ? null : Game.texts[cmd[1]], Game.texts[cmd[2]], cmd[3], cmd[4] == 1, this, null);
                this.waiting = true;
                return;
            // Confirmation box using cmd[1]; the script waits.
            case 12:
                this.waiting = true;
                Game.showMessageBox(Game.getInstance(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", cmd[1], 0, false, this, null);
                return;
            // Choice menu from text ids cmd[1] up to the one before last, skipping -1 entries,
            // with cmd[7] passed as its last argument.
            case 14: {
                this.waiting = true;
                final ObjectList options = new ObjectList();
                for (int i = 1; i < cmd.length - 1; ++i) {
                    if (cmd[i] != -1) {
                        options.add(Game.texts[cmd[i]]);
                    }
                }
                final String[] labels = new String[options.count];
                options.copyInto(labels);
                Game.showChoice(Game.getInstance(), Game.getInstance().getTopComponent(), null, labels, this, cmd[7]);
                return;
            }
            // Shop with 40 goods read from cmd[3..42]; cmd[1] 0 and cmd[2] select how it opens.
            case 15: {
                this.waiting = true;
                final short[] goods = new short[40];
                for (int i = 0; i < goods.length; ++i) {
                    goods[i] = cmd[i + 3];
                }
                Game.showShop(Game.getInstance(), cmd[1] == 0, cmd[2], goods, this, null);
                return;
            }
            // Sets event cmd[1] and switches Game to the event state with cmd[2] and the flag
            // cmd[3] == 1; command 17 only sets the event.
            case 16:
                Game.setEvent(cmd[1]);
                Game.getInstance().changeState(Game.STATE_EVENT, 7, new Object[] { new Integer(cmd[2]), new Boolean(cmd[3] == 1) });
                break;
            case 17:
                Game.setEvent(cmd[1]);
                break;
            // Random pick among the non -1 values in cmd[2..5], or 1 when none is given, shown
            // with cmd[1].
            case 18: {
                this.waiting = true;
                final ObjectList choices = new ObjectList();
                for (int i = 2; i <= 5; ++i) {
                    if (cmd[i] != -1) {
                        choices.add(new Short(cmd[i]));
                    }
                }
                short choice;
                if (choices.count == 0) {
                    choice = 1;
                }
                else {
                    choice = (Short)choices.get(Game.random(0, choices.count - 1));
                }
                Game.showRandomPick(Game.getInstance(), cmd[1], choice, this, null);
                return;
            }
            // Portrait dialog: an optional portrait of type cmd[1], up to eight text lines from
            // cmd[2..9] framed by empty lines, and options cmd[13] and cmd[14].
            case 19: {
                this.waiting = true;
                Unit portrait;
                if (cmd[1] != -1) {
                    portrait = new Unit().configure(-1, cmd[1], 0);
                }
                else {
                    portrait = null;
                }
                final ObjectList lines;
                (lines = new ObjectList()).add("");
                for (int i = 2; i <= 9; ++i) {
                    if (cmd[i] != -1) {
                        lines.add(Game.texts[cmd[i]]);
                    }
                }
                lines.add("");
                final String[] text = new String[lines.count];
                lines.copyInto(text);
                Game.showPortraitDialog(Game.getInstance(), text, portrait, cmd[14], cmd[13] == 1, this, null);
                return;
            }
            // Text prompt for text cmd[1] with limits cmd[2] and cmd[3].
            case 20:
                this.waiting = true;
                Game.showTextPrompt(Game.getInstance(), Game.texts[cmd[1]], cmd[2], cmd[3], this, null);
                return;
            case 21:
                if (Game.getInstance().getTopComponent() != null) {
                    Game.getInstance().getTopComponent().close();
                }
                this.nextStep();
                return;
            // Holds actor cmd[1] for a cutscene. Most units are frozen with bit 8. The hero and
            // hostile types are left unfrozen but busy, or free when cmd[2] is 1. All are put on
            // the floor in idle.
            case 22: {
                final Unit actor;
                (actor = Game.actors[cmd[1]]).setFlag(8, true);
                if (actor == Unit.player || (actor.typeData.flags & 4) != 0) {
                    if (cmd[2] == 1) {
                        actor.setFlag(8, false);
                    }
                    else {
                        actor.setFlag(8, false);
                        actor.busy = true;
                    }
                }
                actor.y = actor.groundY;
                actor.setAction((byte)0);
                break;
            }
            // Releases an actor: ordinary units lose bit 8, and the hero and hostile types lose
            // busy and bit 8.
            case 23: {
                final Unit actor;
                if ((actor = Game.actors[cmd[1]]) != Unit.player && (actor.typeData.flags & 4) == 0) {
                    actor.statusFlags &= ~8;
                }
                else {
                    actor.busy = false;
                    actor.setFlag(8, false);
                }
                this.nextStep();
                return;
            }
            // Sets actor cmd[1]'s anim to cmd[2] directly, bypassing its action table.
            case 24: {
                Game.actors[cmd[1]].setAnimState(cmd[2], true, true);
                break;
            }
            // Teleports actor cmd[1] to x cmd[2], standing on floor line cmd[3].
            case 25: {
                final Unit actor;
                (actor = Game.actors[cmd[1]]).x = cmd[2];
                actor.y = cmd[3];
                actor.groundY = actor.y;
                break;
            }
            // Sets (cmd[3] 1) or clears status bit 1 << cmd[2] on actor cmd[1]; freezing with bit
            // 8 also clears busy.
            case 26: {
                final Unit actor;
                (actor = Game.actors[cmd[1]]).setFlag(1 << cmd[2], cmd[3] == 1);
                if (1 << cmd[2] == 8 && cmd[3] == 1) {
                    actor.busy = false;
                }
                this.nextStep();
                return;
            }
            // Spawns type cmd[2] at (cmd[3], cmd[4]), owned by actor cmd[1] unless that is -1, and
            // revives it to full strength.
            case 27: {
                final Unit actor = Game.spawnSprite(cmd[2], 0, true, null);
                if (cmd[1] != -1) {
                    actor.master = Game.actors[cmd[1]];
                }
                actor.x = cmd[3];
                actor.y = cmd[4];
                actor.groundY = actor.y;
                actor.revive();
                break;
            }
            // Stores the last actor index in vars[1]; command 59 acts on Game.actors[vars[1]], so
            // the pair addresses the newest actor.
            case 28:
                Game.vars[1] = (short)(Game.actorCount - 1);
                break;
            // vars[cmd[3]] becomes 1 when actor cmd[1] has bit 1 << cmd[2] set, else 0.
            case 29: {
                Game.vars[cmd[3]] = 0;
                final Unit actor;
                if ((actor = Game.actors[cmd[1]]).hasFlag(1 << cmd[2])) {
                    Game.vars[cmd[3]] = 1;
                }
                this.nextStep();
                return;
            }
            // Walks actor cmd[1] to (cmd[4], cmd[5]) with anim cmd[2] and divisor cmd[3]. With
            // cmd[6] 1 this script waits, and the walker calls skipStep on the actor indexed by
            // this unit's spawnIndex when it arrives.
            case 30: {
                final Unit actor;
                (actor = Game.actors[cmd[1]]).targetX = cmd[4];
                actor.targetY = cmd[5];
                actor.moving = true;
                actor.moveDivisor = (byte)cmd[3];
                actor.moveAnim = (byte)cmd[2];
                actor.timer = 0;
                if (cmd[6] == 1) {
                    this.waiting = true;
                    actor.pendingTarget = this.spawnIndex;
                    return;
                }
                this.nextStep();
                return;
            }
            // Revives actor cmd[1]; it stays frozen (bit 8) unless cmd[2] is 1.
            case 31: {
                final Unit actor;
                (actor = Game.actors[cmd[1]]).revive();
                actor.setFlag(8, cmd[2] != 1);
                break;
            }
            // Kills actor cmd[1]: hp 0, dead bit, then knockdown 3, or lying down 7 when cmd[2] is
            // 1.
            case 32: {
                final Unit actor;
                (actor = Game.actors[cmd[1]]).hp = 0;
                actor.checkDeath();
                if (cmd[2] != 1) {
                    actor.setAction((byte)3);
                }
                else {
                    actor.setAction((byte)7);
                }
                this.nextStep();
                return;
            }
            // Starts a battle around actor cmd[1] with the camera on actor cmd[2]; the script
            // waits.
            case 33: {
                this.waiting = true;
                Game.actors[cmd[1]].startBattle(this, Game.actors[cmd[2]]);
                return;
            }
            case 34:
                Game.configureScene(cmd[1], cmd[2]);
                break;
            case 35:
                Game.beginCutscene();
                break;
            case 36:
                Game.endCutscene();
                break;
            // Opens the store or the save menu; the script waits.
            case 37:
                this.waiting = true;
                Game.openStore(this);
                return;
            case 38:
                this.waiting = true;
                Game.openSaveMenu(this);
                return;
            case 39:
                this.nextStep();
                return;
            case 40:
                this.nextStep();
                return;
            // Changes map to cmd[3] at entry cmd[4], position (cmd[5], cmd[6]), facing left when
            // cmd[7] is 1.
            case 41: {
                Unit.changeMap(cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] == 1);
                break;
            }
            case 42:
                Game.getInstance().setRunning(false);
                break;
            // Focuses the camera on actor cmd[1], or the hero if that slot is null; cmd[2] 0
            // passes true to the camera setters, any other value false.
            case 43: {
                if (cmd[2] == 0) {
                    Game.focusSprite = Game.actors[cmd[1]];
                    if (Game.focusSprite == null) {
                        Game.focusSprite = Unit.player;
                    }
                    Game.setCameraTargetX(Game.focusSprite.x, 0, 0, true);
                    Game.setCameraTargetY(Game.focusSprite.groundY, 0, 0, true);
                    Game.updateCamera();
                    break;
                }
                Game.focusSprite = Game.actors[cmd[1]];
                if (Game.focusSprite == null) {
                    Game.focusSprite = Unit.player;
                }
                Game.setCameraTargetX(Game.focusSprite.x, 0, 0, false);
                Game.setCameraTargetY(Game.focusSprite.groundY, 0, 0, false);
                Game.updateCamera();
                break;
            }
            // vars[last] = 1 when every listed non-null actor in cmd[1..length-2] is dead. With no
            // actors listed, total and dead are both 0, so the result is 1.
            case 44: {
                int dead = 0;
                int total = 0;
                Game.vars[cmd[cmd.length - 1]] = 0;
                for (int i = 1; i <= cmd.length - 2; ++i) {
                    final Unit actor;
                    if (cmd[i] != -1 && (actor = Game.actors[cmd[i]]) != null) {
                        ++total;
                        if (actor.hasFlag(4)) {
                            ++dead;
                        }
                    }
                }
                if (total == dead) {
                    Game.vars[cmd[cmd.length - 1]] = 1;
                }
                this.nextStep();
                return;
            }
            // vars[last] = 1 when Game.encounterOver reports the encounter finished.
            case 45: {
                Game.vars[cmd[cmd.length - 1]] = 0;
                if (Game.encounterOver()) {
                    Game.vars[cmd[cmd.length - 1]] = 1;
                }
                this.nextStep();
                return;
            }
            case 46:
                Game.setHudVisible(cmd[1] == 1);
                break;
            case 47:
                Game.lockControls();
                break;
            case 48:
                Game.unlockControls();
                break;
            // Marks the current room as visited, which also disables a later command 60 there.
            case 49:
                Game.visited[Game.currentMap][Game.roomRow][Game.roomCol] = true;
                break;
            // vars[last] = 1 when the mark set by command 52 (col cmd[1], row cmd[2]) is the
            // current room.
            case 51:
                Game.vars[cmd[cmd.length - 1]] = (short)(Game.markRow == Game.roomRow && Game.markCol == Game.roomCol ? 1 : 0);
                break;
            case 52:
                Game.markCol = cmd[1];
                Game.markRow = cmd[2];
                break;
            // Adds cmd[2] of item cmd[1]; with cmd[3] 1 a message naming the item and count is
            // shown and the script waits. Command 54 removes items in the same way.
            case 53: {
                final short itemId;
                Game.addItem(itemId = cmd[1], cmd[2], false);
                if (cmd[3] == 1) {
                    this.waiting = true;
                    Game.showMessageBox(Game.getInstance(), "\u5f97\u5230",
                            new StringBuffer().append(Game.items[itemId].name).append(" ").append(cmd[2]).toString(), -1, 1,
                            false, this, null);
                    return;
                }
                this.nextStep();
                return;
            }
            case 54: {
                final short itemId;
                Game.removeItem(itemId = cmd[1], cmd[2]);
                if (cmd[3] == 1) {
                    this.waiting = true;
                    Game.showMessageBox(Game.getInstance(), "\u5931\u53bb", Game.items[itemId].name, -1, 1, false, this, null);
                    return;
                }
                this.nextStep();
                return;
            }
            // Adds cmd[3] of item cmd[2], passing cmd[1] == 1 as addItem's third argument.
            case 55: {
                final short itemId = cmd[2];
                final boolean quiet = cmd[1] == 1;
                Game.addItem(itemId, cmd[3], quiet);
                break;
            }
            case 56:
                Game.playSound(cmd[1], cmd[2]);
                break;
            // Queues action cmd[1] on the hero (57) or cmd[2] on an actor (58, 59), with cmd[2] or
            // cmd[3] == 1 as the restart flag.
            case 57:
                Unit.player.setAction((byte)cmd[1], cmd[2] == 1);
                break;
            case 58: {
                Game.actors[cmd[1]].setAction((byte)cmd[2], cmd[3] == 1);
                break;
            }
            case 59: {
                Game.actors[Game.vars[1]].setAction((byte)cmd[2], cmd[3] == 1);
                break;
            }
            // Sets up a random encounter once per room. cmd[1..5] hold up to five enemy types
            // (negative ones skipped), cmd[6] the area, cmd[7] the rate, cmd[8] + 1 the wave
            // count, cmd[9] the slots and cmd[10] the bonus. One random type per wave is queued.
            case 60: {
                if (Game.visited[Game.currentMap][Game.roomRow][Game.roomCol]) {
                    break;
                }
                Game.visited[Game.currentMap][Game.roomRow][Game.roomCol] = true;
                Game.encounterPending = true;
                final ObjectList types = new ObjectList();
                for (int i = 1; i < 6; ++i) {
                    if (cmd[i] >= 0) {
                        types.add(new Integer(cmd[i]));
                    }
                }
                Game.encounterTypes = new short[types.count];
                for (int i = 0; i < types.count; ++i) {
                    final short type = (short)types.getInt(i);
                    Game.encounterTypes[i] = type;
                }
                Game.encounterArea = cmd[6];
                Game.encounterRate = cmd[7];
                Game.encounterWaves = (short)(cmd[8] + 1);
                Game.encounterSlots = cmd[9];
                Game.encounterBonus = cmd[10];
                Game.encounterGrid = new short[Game.encounterSlots];
                Game.encounterPool = new ObjectList();
                Game.encounterQueue = new ObjectList();
                for (int i = 0; i < Game.encounterWaves; ++i) {
                    final int pick = Game.random(0, Game.encounterTypes.length - 1);
                    final short type = Game.encounterTypes[pick];
                    Game.encounterQueue.add(new Integer(type));
                }
                final int filled = Game.countEncounterSlots();
                // Fills the free slots from the queue, walking backward so that removeAt does not
                // shift entries still to visit. With 4 slots and 1 filled it places entries 2, 1
                // and 0.
                for (int i = Game.encounterSlots - filled - 1; i >= 0; --i) {
                    Game.placeEncounter(Game.encounterQueue.getInt(i));
                    Game.encounterQueue.removeAt(i);
                }
                this.nextStep();
                return;
            }
            // vars[cmd[1]] = a random value in cmd[2]..cmd[3].
            case 61:
                Game.vars[cmd[1]] = (short)Game.random(cmd[2], cmd[3]);
                break;
            case 62:
                Game.offerQuest(Game.quests[cmd[1]]);
                break;
            case 63:
                Game.updateQuest(Game.quests[cmd[1]], cmd[2] == 1);
                break;
            // Tries the actions cmd[2..] on actor cmd[1] in order and stops at the first that
            // Game.tryAction accepts.
            case 64: {
                final Unit actor = Game.actors[cmd[1]];
                for (int i = 2; i < cmd.length && !Game.tryAction((byte)cmd[i], actor); ++i) {}
                this.nextStep();
                return;
            }
            // Quest queries into vars[cmd[1]] about quest cmd[2]: accepted (65), completed (66),
            // completed but not finished (67), finished (68), active (69) and available (70).
            case 65:
                Game.vars[cmd[1]] = (short)(Game.quests[cmd[2]].accepted ? 1 : 0);
                break;
            case 66:
                Game.vars[cmd[1]] = (short)(Game.quests[cmd[2]].completed ? 1 : 0);
                break;
            case 67:
                Game.vars[cmd[1]] = (short)(Game.quests[cmd[2]].completed && !Game.quests[cmd[2]].finished ? 1 : 0);
                break;
            case 68:
                Game.vars[cmd[1]] = (short)(Game.quests[cmd[2]].finished ? 1 : 0);
                break;
            case 69: {
                int found = 0;
                final Quest[] active = Game.getActiveQuests();
                for (int i = 0; i < active.length; ++i) {
                    if (active[i] == Game.quests[cmd[2]]) {
                        found = 1;
                        break;
                    }
                }
                Game.vars[cmd[1]] = (short)found;
                break;
            }
            case 70:
                Game.vars[cmd[1]] = (short)(Game.quests[cmd[2]].available ? 1 : 0);
                break;
            // Accepts (71) or completes (72) quest cmd[1]; with cmd[2] 1 its info is shown and the
            // script waits.
            case 71: {
                final Quest quest;
                Game.acceptQuest(quest = Game.quests[cmd[1]]);
                if (cmd[2] == 1) {
                    Game.showQuestInfo(Game.getInstance(), quest, false, this, null);
                    this.waiting = true;
                    return;
                }
                this.nextStep();
                return;
            }
            case 72: {
                final Quest quest;
                Game.completeQuest(quest = Game.quests[cmd[1]]);
                if (cmd[2] == 1) {
                    Game.showQuestInfo(Game.getInstance(), quest, true, this, null);
                    this.waiting = true;
                    return;
                }
                this.nextStep();
                return;
            }
            case 73: {
                Game.quests[cmd[1]].completed = true;
                break;
            }
            case 74: {
                // builds a temporary script offering or turning in a quest and runs it
                final Quest quest;
                // Offer branch, for a quest that is available, not accepted and not finished. Up
                // to three intro dialogs come from cmd[1..12] in groups of four, each skipped when
                // its text is -1. Then comes a two-way choice, a refusal dialog from cmd[17..19],
                // and an accept path with dialog cmd[13..15] and events cmd[31] and cmd[32].
                if ((quest = Game.quests[cmd[29]]).available && !quest.accepted && !quest.finished) {
                    final Unit runner = Game.spawnSprite(1, 0, true, null);
                    final ObjectList steps = new ObjectList();
                    for (int i = 0; i < 3; ++i) {
                        final int base = 1 + i * 4;
                        if (cmd[base + 2] != -1) {
                            steps.add(new short[] { 11, cmd[base + 1], cmd[base + 2], cmd[base + 0], cmd[base + 3] });
                        }
                    }
                    steps.add(new short[] { 75 });
                    // Tests vars[69], which the choice above was given as its last argument. When
                    // it equals 1 the refusal dialog plays and the script ends. Otherwise the jump
                    // to steps.count + 3 makes nextStep land on the step after {5}, which accepts
                    // quest cmd[29].
                    steps.add(new short[] { 3, 69, 4, 0, 1, -1, (short)(steps.count + 3) });
                    steps.add(new short[] { 11, cmd[18], cmd[19], cmd[17], 0 });
                    // Sets bit 64 on the actor at the runner's spawnIndex, so the runner stops
                    // updating before the script ends.
                    steps.add(new short[] { 26, runner.spawnIndex, 6, 1 });
                    // {9, 1} ends every nested frame, so this unit stops scripting instead of
                    // resuming the caller.
                    steps.add(new short[] { 9, 1 });
                    steps.add(new short[] { 5 });
                    steps.add(new short[] { 71, cmd[29], 1 });
                    if (cmd[15] != -1) {
                        steps.add(new short[] { 11, cmd[14], cmd[15], cmd[13], 0 });
                    }
                    steps.add(new short[] { 17, cmd[31] });
                    steps.add(new short[] { 17, cmd[32] });
                    steps.add(new short[] { 26, runner.spawnIndex, 6, 1 });
                    steps.add(new short[] { 9, 1 });
                    steps.add(new short[] { -1 });
                    if (steps.count > 0) {
                        final short[][] script = new short[steps.count][];
                        for (int i = 0; i < script.length; ++i) {
                            script[i] = (short[])steps.get(i);
                        }
                        // The built script is registered under the runner's spawnIndex at index
                        // Game.scriptCount, read before addScript, and this unit runs it directly.
                        this.scriptStack.push(new int[] { this.scriptIndex, this.scriptStep + 1 });
                        runner.scriptIndex = Game.scriptCount;
                        this.scriptIndex = runner.scriptIndex;
                        Game.addScript(runner.spawnIndex, script);
                        this.waiting = true;
                        this.startScript(runner.scriptIndex);
                        return;
                    }
                    this.nextStep();
                    return;
                }
                // Reminder branch for an accepted quest not yet completed: up to two dialogs from
                // cmd[21..28], then the same cleanup and end.
                if (quest.available && quest.accepted && !quest.completed) {
                    final Unit runner = Game.spawnSprite(1, 0, true, this);
                    final ObjectList steps = new ObjectList();
                    for (int i = 0; i < 2; ++i) {
                        final int base = 21 + i * 4;
                        if (cmd[base + 2] != -1) {
                            steps.add(new short[] { 11, cmd[base + 1], cmd[base + 2], cmd[base + 0], cmd[base + 3] });
                        }
                    }
                    steps.add(new short[] { 26, runner.spawnIndex, 6, 1 });
                    steps.add(new short[] { 9, 1 });
                    steps.add(new short[] { -1 });
                    if (steps.count > 0) {
                        final short[][] script = new short[steps.count][];
                        for (int i = 0; i < script.length; ++i) {
                            script[i] = (short[])steps.get(i);
                        }
                        this.scriptStack.push(new int[] { this.scriptIndex, this.scriptStep + 1 });
                        runner.scriptIndex = Game.scriptCount;
                        this.scriptIndex = runner.scriptIndex;
                        Game.addScript(runner.spawnIndex, script);
                        this.waiting = true;
                        this.startScript(runner.scriptIndex);
                        return;
                    }
                    this.nextStep();
                    return;
                }
                this.nextStep();
                return;
            }
            // Two-label choice whose result is linked to 69, the variable tested by the step that
            // command 74 builds after it.
            case 75:
                Game.showChoice(Game.getInstance(), Game.getInstance().getTopComponent(), null, new String[] { "\u63a5\u53d7\u4efb\u52a1", "\u4e0d\u63a5\u53d7\u4efb\u52a1" },
                        this, 69);
                this.waiting = true;
                return;
            // Hands the whole command to a custom screen and waits.
            case 76:
                Game.showCustom(Game.getInstance(), cmd, this, null);
                this.waiting = true;
                return;
            default:
                break;
        }
        // Commands that break, and unknown opcodes, continue with the next step at once.
        this.nextStep();
    }
    
    /**
     * Ops 0..5 are <, <=, >, >=, == and !=; any other op fails the test.
     */
    private static boolean compare(final int left, final int op, final int right) {
        switch (op) {
            case 0:
                return left < right;
            case 1:
                return left <= right;
            case 2:
                return left > right;
            case 3:
                return left >= right;
            case 4:
                return left == right;
            case 5:
                return left != right;
            default:
                return false;
        }
    }
    
    /**
     * Ops: 0 assign, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7 absolute value
     * of right, 8 and, 9 or, 10 xor, 11 not of right, 12 shift left, 13 shift right; any other op
     * keeps left. A right of 0 for ops 4 and 5 throws ArithmeticException.
     */
    private static short compute(final int left, final int op, final int right) {
        int result = left;
        switch (op) {
            case 0:
                result = right;
                break;
            case 1:
                result = left + right;
                break;
            case 2:
                result = left - right;
                break;
            case 3:
                result = left * right;
                break;
            case 4:
                result = left / right;
                break;
            case 5:
                result = left % right;
                break;
            case 6:
                result = left + right;
                break;
            case 7:
                result = Math.abs(right);
                break;
            case 8:
                result = left & right;
                break;
            case 9:
                result = left | right;
                break;
            case 10:
                result = left ^ right;
                break;
            case 11:
                result = ~right;
                break;
            case 12:
                result = left << right;
                break;
            case 13:
                result = left >> right;
                break;
            default:
                break;
        }
        // Results above 32767 throw: 30000 + 5000 = 35000 fails. Results below -32768 are not
        // checked and wrap when cast to short.
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short)result;
    }
    
    /**
     * Draws the unit relative to the camera and screen offset unless bit 16 or 64 is set or
     * typeData flag 1 is set.
     */
    public final void paint(final Graphics graphics) {
        if (!this.hasFlag(80) && (this.typeData.flags & 1) == 0) {
            final int screenX = this.x - Game.cameraX() + Game.screenOffsetX;
            final int screenY = this.y - Game.cameraY() + Game.screenOffsetY;
            switch (this.typeId) {
                // Damage numbers: 0 draws frame 4 instead of digits, a critical adds frame 3
                // behind them, and digits come from image slot 0 split into ten glyphs of width /
                // 10 px.
                case 3:
                    if (this.hp == 0) {
                        this.drawFrame(graphics, screenX - 60, screenY, 4, false, false);
                        return;
                    }
                    if (this.struck) {
                        this.drawFrame(graphics, screenX - 60, screenY, 3, false, false);
                    }
                    Game.drawNumber(graphics, Game.images[this.imageIds[0]], String.valueOf(this.hp), "0123456789", screenX, screenY,
                            Game.images[this.imageIds[0]].getWidth() / 10, Game.images[this.imageIds[0]].getHeight(), 17, 1, 0);
                    return;
                default:
                    // Airborne units other than the talk prompt and hit sparks get a small filled
                    // shadow on their floor line.
                    if (this.y != this.groundY && this.typeId != 79 && this.typeId != 2) {
                        graphics.setColor(4736858);
                        graphics.fillRoundRect(screenX - 12, this.groundY - Game.cameraY() - 5, 24, 5, 8, 8);
                    }
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), false);
                    break;
            }
        }
    }
    
    /**
     * Returns an item id or -1. Pairs fill a 100-entry table in order, each taking max(chance, 1)
     * entries; entries left over stay -1 and drop nothing, and pairs past the 100th entry get
     * none. One entry is then picked with Game.random(0, 99).
     */
    private int rollDrop() {
        if (this.drops == null) {
            return -1;
        }
        final int count;
        final short[] ids = new short[count = (this.drops.length - 2) / 2];
        final short[] chances = new short[count];
        for (int i = 0; i < count; ++i) {
            ids[i] = this.drops[i * 2];
            chances[i] = this.drops[i * 2 + 1];
        }
        int filled = 0;
        int used = 0;
        int slot = 0;
        final byte[] table = new byte[100];
        // slot becomes -1 after the last pair, and the continue keeps it there for the rest of the
        // table.
        while (filled < 100) {
            table[filled] = (byte)slot;
            ++filled;
            ++used;
            if (slot == -1 || used < chances[slot]) {
                continue;
            }
            ++slot;
            if (slot >= chances.length) {
                slot = -1;
            }
            used = 0;
        }
        final byte picked;
        return (picked = table[Game.random(0, 99)]) != -1 ? ids[picked] : picked;
    }
    
    /**
     * Spawns the rolled item as a pickup (type 21) at the dead unit. hp holds the item id, and for
     * kind 9 items mp holds a gold amount between the table's last two values. The pickup gets a
     * 10 px trigger box and is kept inside the horizontal bounds.
     */
    private static void dropLoot(final Unit source) {
        final int itemId;
        if ((itemId = source.rollDrop()) < 0) {
            return;
        }
        final Unit loot;
        (loot = Game.spawnSprite(21, Game.items[itemId].kind, true, null)).copyPosition(source);
        loot.hp = itemId;
        if (Game.items[itemId].kind == 9) {
            final int length = source.drops.length;
            loot.mp = Game.random(source.drops[length - 2], source.drops[length - 1]);
        }
        loot.master = source;
        loot.copyPosition(source);
        loot.actionIndex = 0;
        loot.place();
        loot.bounds = new short[] { -10, -10, 10, 10 };
        if (Unit.beyondLeft(loot.x)) {
            loot.x = Game.boundLeft + 10;
            return;
        }
        if (Unit.beyondRight(loot.x)) {
            loot.x = Game.boundRight - 10;
        }
    }
    
    /**
     * Pickup life cycle driven through actionIndex directly, without setAction. 0 pops it up (velZ
     * -20, accZ 3), 1 falls, 2 waits for the hero to touch it or for 300 ticks, and 3 and 4 remove
     * it.
     */
    private void updatePickup() {
        switch (this.actionIndex) {
            // With velZ -20 and accZ 3 it rises 57 px over 6 frames and is back on the floor on
            // the 13th frame.
            case 0:
                this.velZ = -20;
                this.accZ = 3;
                this.actionIndex = 1;
                break;
            case 1:
                if (this.y >= this.groundY && this.velZ > 0) {
                    this.stopFall();
                    this.actionIndex = 2;
                }
                break;
            case 2:
                if (this.contains(Unit.player.x, Unit.player.groundY, this.getBounds())) {
                    // Anim state 9 means gold: mp is added as money. Other pickups go to the
                    // inventory, with a different message when addItem refuses them.
                    if (this.getState() == 9) {
                        Game.addGold(this.mp);
                        Game.getInstance().showMessage(new StringBuffer().append("\u5f97\u5230").append(this.mp).append("\u91d1").toString(), false,
                                true);
                    }
                    else {
                        if (Game.addItem(this.hp, 1, false)) {
                            Game.getInstance().showMessage(new StringBuffer().append("\u5f97\u5230").append(Game.items[this.hp].name).toString(), false,
                                    true);
                        }
                        else {
                            Game.getInstance().showMessage(new StringBuffer().append(Game.items[this.hp].name).append("\u8fc7\u591a").toString(), false,
                                    true);
                        }
                    }
                    this.actionIndex = 4;
                    break;
                }
                if (this.tick > 300) {
                    this.tick = 0;
                    this.actionIndex = 3;
                }
                break;
            case 3:
                this.remove();
                break;
            case 4:
                this.remove();
                break;
            default:
                break;
        }
        // Pickups integrate their own motion and ignore tiles and bounds.
        this.velX += this.accX;
        this.x += this.velX;
        this.velZ += this.accZ;
        this.y += this.velZ + this.velY;
        this.groundY += this.velY;
        if (this.y >= this.groundY && this.velZ > 0) {
            this.y = this.groundY;
        }
    }
    
    private void stopFall() {
        this.accZ = 0;
        this.velZ = 0;
    }
    
    /**
     * Sets bits 4 and 64: dead, no longer updated and no longer painted.
     */
    private void remove() {
        this.setFlag(68, true);
    }
    
    /**
     * Writes the trigger box at the current position into the shared rect array.
     */
    private short[] getBounds() {
        this.rect[0] = (short)(this.bounds[0] + this.x);
        this.rect[1] = (short)(this.bounds[1] + this.groundY);
        this.rect[2] = (short)(this.bounds[2] + this.x);
        this.rect[3] = (short)(this.bounds[3] + this.groundY);
        return this.rect;
    }
    
    /**
     * In tile mode the offsets are added to Game.tileOffset's packed result, high 16 bits for x
     * and low 16 bits for y, with the far corners swapped when facing left. Otherwise they are
     * multiplied by 4 and added to (x, groundY).
     */
    private short[] getWorldBox() {
        if (Game.tileMode) {
            final int packed;
            final short tileX = (short)((packed = Game.tileOffset(this.x, this.groundY)) >> 16 & 0xffff);
            final short tileY = (short)(packed & 0xffff);
            this.worldBox[0] = (short)(this.hitBox[0] + tileX);
            this.worldBox[1] = (short)(this.hitBox[1] + tileY);
            if (this.hasFlag(1)) {
                this.worldBox[2] = (short)(this.hitBox[3] + tileX);
                this.worldBox[3] = (short)(this.hitBox[2] + tileY);
            }
            else {
                this.worldBox[2] = (short)(this.hitBox[2] + tileX);
                this.worldBox[3] = (short)(this.hitBox[3] + tileY);
            }
        }
        else {
            this.worldBox[0] = (short)((this.hitBox[0] << 2) + this.x);
            this.worldBox[1] = (short)((this.hitBox[1] << 2) + this.groundY);
            this.worldBox[2] = (short)((this.hitBox[2] << 2) + this.x);
            this.worldBox[3] = (short)((this.hitBox[3] << 2) + this.groundY);
        }
        return this.worldBox;
    }
    
    private boolean boxesOverlap(final short[] first, final short[] second) {
        return this.rectsIntersect(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }
    
    /**
     * Compares this unit's height position y with the other's floor line, within rangeX across and
     * rangeY in depth.
     */
    private boolean isNear(final Unit other, final int rangeX, final int rangeY) {
        return Unit.withinRange(this.x, this.y, other.x, other.groundY, rangeX, rangeY);
    }
    
    /**
     * Box test on both axes, inclusive: offsets of 240 and 120 pass withinRange(..., 240, 120).
     */
    private static boolean withinRange(final int x1, final int y1, final int x2, final int y2, final int rangeX, final int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return dy <= rangeY && dx <= rangeX;
    }
    
    private boolean offScreenLeft() {
        return this.x < Game.cameraX() - 60;
    }
    
    private boolean offScreenRight() {
        return this.x > Game.cameraX() + Game.WIDTH + 60;
    }
    
    /**
     * Inclusive point-in-box test; nothing is ever inside a unit with noCollide set.
     */
    private boolean contains(final int px, final int py, final short[] box) {
        return !this.noCollide && px <= box[2] && py <= box[3] && px >= box[0] && py >= box[1];
    }
    
    /**
     * Same lane means floor lines within 12 px; attacks need it unless their row or attacker says
     * otherwise.
     */
    private boolean sameLane(final Unit other) {
        int dy;
        if ((dy = this.groundY - other.groundY) < 0) {
            dy = -dy;
        }
        return dy <= 12;
    }
    
    /**
     * Asks Game.checkTile about the tile at a point, in tile or pixel mode; applyMovement treats a
     * result of -1 as blocked.
     */
    private static int tileAt(final int px, final int py) {
        if (Game.tileMode) {
            return Game.checkTile(px, py, 2, true, false);
        }
        return Game.checkTile(px, py, 2, false, false);
    }
    
    /**
     * Copies position and spawn point; a null source leaves the unit where it is.
     */
    public final void copyPosition(final Unit other) {
        if (other != null) {
            this.x = other.x;
            this.groundY = other.groundY;
            this.y = other.y;
            this.spawnX = other.spawnX;
            this.spawnY = other.spawnY;
            this.spawnZ = other.spawnZ;
        }
    }
    
    /**
     * A new anim, or restart, rewinds the cursor to frame 0, clears overrideAnim, sets the loop
     * flag and arms needsRefresh. Asking for the playing anim without restart changes nothing.
     */
    public final void setAnimState(final int anim, final boolean restart, final boolean loop) {
        if (restart | anim != this.state[1]) {
            this.state[1] = anim;
            this.state[3] = 0;
            this.state[2] = 0;
            this.state[0] = this.typeData.frameAt(this.state[1], this.state[2]);
            this.animEnded = false;
            this.overrideAnim = -1;
            this.loop = loop;
            this.needsRefresh = true;
        }
    }
    
    /**
     * Skips one advance right after a change, then lets the type data step the cursor and report
     * the end.
     */
    public final void advanceAnim() {
        if (this.needsRefresh) {
            this.needsRefresh = false;
            return;
        }
        this.animEnded = this.typeData.advance(this.state, this.loop);
    }
    
    public final void draw(final Graphics graphics, final int px, final int py, final boolean flip, final boolean mirror) {
        this.drawFrame(graphics, px, py, this.overrideAnim != -1 ? this.overrideAnim : this.state[0], flip, mirror);
    }
    
    /**
     * Draws anim anim shifted by an angle. Game.computeOffset packs the shift as high and low
     * 16-bit halves, and the anim's motion byte 1 is read unsigned as its third argument.
     */
    public final void drawAnim(final Graphics graphics, int px, int py, final int anim, final int angle, final boolean flip, final boolean mirror) {
        this.setAnimState(anim, false, true);
        if (angle != 0) {
            final int offset = Game.computeOffset(angle, 0, this.typeData.motion[1 + anim * 5] & 0xff, 1);
            px -= (offset & ~0xffff) >> 16;
            py -= offset & 0xffff;
        }
        this.draw(graphics, px, py, flip, mirror);
    }
    
    public final void drawFrame(final Graphics graphics, final int px, final int py, final int frame, final boolean flip, final boolean mirror) {
        this.typeData.draw(graphics, this, px, py, frame, flip, mirror);
    }
    
    public final int getState() {
        return this.state[1];
    }
    
    private int getAnimFrame() {
        return this.state[2];
    }
    
    /**
     * Sound id listed for the current anim state.
     */
    private int getSound() {
        return this.typeData.soundIds[this.state[1]];
    }
    
    private int bodyBoxValue(final int side, final boolean flip) {
        return this.typeData.bodyBox(this.state[0], side, flip);
    }
    
    /**
     * Attack box of the current frame translated by (x, y). It uses the height position, so a
     * jumping unit's blows sit higher.
     */
    private short[] attackBox(final boolean flip) {
        final int frame = this.state[0];
        this.hitBoxA[0] = (short)(this.typeData.attackBox(frame, 0, flip) + this.x);
        this.hitBoxA[1] = (short)(this.typeData.attackBox(frame, 1, flip) + this.y);
        this.hitBoxA[2] = (short)(this.typeData.attackBox(frame, 2, flip) + this.x);
        this.hitBoxA[3] = (short)(this.typeData.attackBox(frame, 3, flip) + this.y);
        return this.hitBoxA;
    }
    
    /**
     * Body box of the current frame translated by (x, y), filled into the second scratch array.
     */
    private short[] bodyBox(final boolean flip) {
        final int frame = this.state[0];
        this.hitBoxB[0] = (short)(this.typeData.bodyBox(frame, 0, flip) + this.x);
        this.hitBoxB[1] = (short)(this.typeData.bodyBox(frame, 1, flip) + this.y);
        this.hitBoxB[2] = (short)(this.typeData.bodyBox(frame, 2, flip) + this.x);
        this.hitBoxB[3] = (short)(this.typeData.bodyBox(frame, 3, flip) + this.y);
        return this.hitBoxB;
    }
    
    /**
     * Boxes given as corners. A box whose two corners are the same point never intersects, and
     * edges that only touch do not count.
     */
    private boolean rectsIntersect(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
        if (this.noCollide) {
            return false;
        }
        if ((left1 == right1 && top1 == bottom1) || (left2 == right2 && top2 == bottom2)) {
            return false;
        }
        return left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1;
    }
    
    /**
     * Overlap of two boxes given as corner plus width and height, inclusive of touching edges.
     */
    public static boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
    }
    
    /**
     * Zeroes the animation cursor; reset uses it when wiping a unit.
     */
    private void clearAnimState() {
        this.state[0] = 0;
        this.state[1] = 0;
        this.state[2] = 0;
        this.state[3] = 0;
        this.needsRefresh = false;
    }
}
