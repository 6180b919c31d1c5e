/*
 * Holds one type's animation tables and uses them to step, draw and hit-test frames. The
 * constructor reads the fields in a fixed stream order, and frameData is a flat array of 11 shorts
 * per frame, indexed by frame number. Callers keep a state {frame, anim, index, ticks} that
 * advance moves through a sequence's (frame, ticks) pairs, and the frame it yields feeds draw,
 * bodyBox and attackBox.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// One type's animation data, read from /a<type>.bin (written by tools/make_data.py).
public final class Animation {
    // shorts a frame: local image, image dx, dy, body box (4), attack box (4)
    private static final int FRAME_SIZE = 11;
    public int flags;
    public short[] frames;
    public byte[] motion;
    public byte[] soundIds;
    public byte[][] sequences;
    private short[] frameData;

    public Animation(final DataInputStream stream) throws Exception {
        this.flags = stream.readUnsignedByte();
        this.frames = new short[stream.readUnsignedByte()];
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = stream.readShort();
        }
        this.frameData = new short[stream.readUnsignedByte() * FRAME_SIZE];
        for (int i = 0; i < this.frameData.length; ++i) {
            this.frameData[i] = stream.readShort();
        }
        final int count = stream.readUnsignedByte();
        this.motion = new byte[count * 5];
        this.soundIds = new byte[count];
        this.sequences = new byte[count][];
        for (int i = 0; i < count; ++i) {
            stream.readFully(this.motion, i * 5, 5);
            this.soundIds[i] = stream.readByte();
            // The length byte counts pairs, so the array gets twice that many bytes.
            stream.readFully(this.sequences[i] = new byte[stream.readUnsignedByte() * 2]);
        }
    }

    // the frame shown at step index of anim; a sequence holds (frame, ticks) pairs
    public final int frameAt(final int anim, final int index) {
        return this.sequences[anim][index * 2];
    }

    // steps state {frame, anim, index, ticks}; true when the sequence has run out
    public final boolean advance(final int[] state, final boolean loop) {
        final byte[] sequence = this.sequences[state[1]];
        // Ticks are counted before the check, so with a pair (7, 3) the frame stays for three
        // calls and the third call moves on.
        if (++state[3] < sequence[state[2] * 2 + 1]) {
            return false;
        }
        if (state[2] < sequence.length / 2 - 1) {
            state[3] = 0;
            state[0] = sequence[++state[2] * 2];
            return false;
        }
        // On the last pair without loop the state stays on that pair, so each later call returns
        // true again.
        if (loop) {
            state[2] = state[3] = 0;
            state[0] = sequence[0];
        }
        return true;
    }

    public final void draw(final Graphics graphics, final Unit unit, final int x, final int y, final int frame, final boolean flip, final boolean mirror) {
        final int base = frame * FRAME_SIZE;
        final Image image = Game.images[unit.imageIds[this.frameData[base]]];
        // Flipping mirrors the offset about x: offset 5 with a 20-wide image gives -25, so the
        // image spans x-25 to x-5.
        final int dx = flip ? -this.frameData[base + 1] - image.getWidth() : this.frameData[base + 1];
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x + dx, y + this.frameData[base + 2], Graphics.TOP | Graphics.LEFT);
    }

    public final int bodyBox(final int frame, final int side, final boolean flip) {
        return this.box(frame * FRAME_SIZE + 3, side, flip);
    }

    public final int attackBox(final int frame, final int side, final boolean flip) {
        return this.box(frame * FRAME_SIZE + 7, side, flip);
    }

    // one side (0 left, 1 top, 2 right, 3 bottom) of a box, mirrored when flip
    private int box(final int base, final int side, final boolean flip) {
        if (flip && (side & 1) == 0) {
            // Flipping swaps and negates left and right, with side 0 reading side 2 and the
            // reverse, so left -4, right 10 becomes left -10, right 4.
            return -this.frameData[base + 2 - side];
        }
        return this.frameData[base + side];
    }
}
