#!/usr/bin/env python3
"""Writes the game's data into src/main/resources; its output is committed.

a<type>.bin  one type's animation (read by Animation)
i<id>.png    blank placeholder images, one plain colour each
m<map>.bin   maps (read by Game.loadMap; each sprite record as Unit.load reads it)
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
images = []


def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def image(w, h, colour):
    images.append((w, h, ((colour >> 16) & 255, (colour >> 8) & 255, colour & 255)))
    return len(images) - 1


def frame(local, w, h, attack=(0, 0, 0, 0), dx=None, dy=None):
    """image drawn centred on x with its bottom on y; the body box is the image; the attack box faces right"""
    return (local, -(w // 2) if dx is None else dx, -h if dy is None else dy, -(w // 2), -h, w // 2, 0) + tuple(attack)


def anim(steps, motion=(0, 0, 0, 0, 0), sound=0):
    """steps: (frame, ticks) pairs; motion: mask (1 velX, 2 velY, 4 velZ, 8 accZ), velX, velY, velZ, accZ"""
    return (motion, sound, steps)


def write_type(kind, flags, image_ids, frames, anims):
    data = struct.pack('>BB', flags, len(image_ids)) + b''.join(struct.pack('>h', i) for i in image_ids)
    data += struct.pack('>B', len(frames)) + b''.join(struct.pack('>11h', *f) for f in frames)
    data += struct.pack('>B', len(anims))
    for motion, sound, steps in anims:
        data += struct.pack('>5bbB', *motion, sound, len(steps)) + b''.join(struct.pack('>bb', *s) for s in steps)
    with open(os.path.join(OUT, 'a%d.bin' % kind), 'wb') as f:
        f.write(data)


def plain(kind, flags, w, h, colour, count, steps=((0, 4),), attack=None, motions=None):
    """a type of one image; frame 1 carries the attack box"""
    frames = [frame(0, w, h), frame(0, w, h, attack or (0, 0, 0, 0))]
    first = 1 if attack else 0
    write_type(kind, flags, [image(w, h, colour)], frames,
               [anim([(first, t) for _, t in steps], (motions or {}).get(i, (0, 0, 0, 0, 0))) for i in range(count)])


NOT_DRAWN, SOLID, ENEMY, HITTABLE = 1, 2, 4, 8
STOP = (3, 0, 0, 0, 0)
LAND = (13, 0, 0, 0, 0)

# script runners and the trigger: not drawn
for kind in (0, 1, 4):
    plain(kind, NOT_DRAWN, 1, 1, 0, 1)

# the hero: 26 anims as Unit.animsDefault uses them
hero = [anim([(0, 4)], STOP), anim([(0, 3)], (1, 6, 0, 0, 0)), anim([(0, 3)], (2, 0, 4, 0, 0))]
hero += [anim([(0, 2), (1, 3), (0, 2)]) for _ in range(4)]                # 3..6 the combo
hero += [anim([(1, 3)] * 4), anim([(0, 6)], (1, -4, 0, 0, 0)), anim([(0, 6)], (1, -6, 0, 0, 0))]  # 7, 8, 9
hero += [anim([(0, 30)], (13, -4, 0, -12, 2)), anim([(0, 4)]), anim([(0, 10)], LAND)]  # 10 knock-up, 11 fall, 12 lying
hero += [anim([(0, 6)], STOP), anim([(0, 12)], LAND)]                      # 13 get up, 14 death
hero += [anim([(1, 3)] * 4), anim([(1, 16)]), anim([(1, 3)] * 4), anim([(0, 4)]), anim([(1, 4)] * 3)]  # 15..19
hero += [anim([(0, 8)]), anim([(0, 4)]), anim([(0, 6)]), anim([(1, 10)]), anim([(0, 6)]), anim([(1, 12)])]  # 20..25
write_type(5, SOLID | HITTABLE, [image(24, 48, 0x3060ff)], [frame(0, 24, 48), frame(0, 24, 48, (0, -48, 44, 0))], hero)

# enemies: reach of their attacks in pixels, colour
ENEMIES = {30: (40, 0xc03030), 31: (40, 0xc06030), 32: (40, 0xc09030), 33: (40, 0x90c030), 34: (40, 0x30c060),
           35: (40, 0x30c0c0), 36: (60, 0x3090c0), 37: (40, 0x6030c0), 38: (40, 0x9030c0), 39: (100, 0xc030c0),
           40: (100, 0xc03090), 41: (30, 0x806040), 42: (100, 0x408060), 44: (80, 0x404080), 45: (100, 0x800000),
           47: (100, 0x008080)}
for kind, (reach, colour) in ENEMIES.items():
    write_type(kind, ENEMY | HITTABLE, [image(28, 44, colour)], [frame(0, 28, 44), frame(0, 28, 44, (0, -44, reach + 10, 0))], [
        anim([(0, 4)], STOP), anim([(0, 30)]), anim([(0, 30)]),             # 0 idle, 1 and 2 walk
        anim([(0, 3), (1, 3), (0, 3)], STOP), anim([(0, 3), (1, 4), (0, 3)], STOP),  # 3, 4 attacks
        anim([(0, 8)], (1, -3, 0, 0, 0)), anim([(0, 30)], (13, -4, 0, -12, 2)),  # 5 hurt, 6 knock-up
        anim([(0, 2)]), anim([(0, 12)], LAND), anim([(0, 10)]),             # 7 fall, 8 lying, 9 death
        anim([(0, 6)], STOP), anim([(1, 20)]), anim([(0, 6)], STOP)])         # 10..12 specials

# effects
plain(2, 0, 16, 16, 0xffffff, 8, ((0, 2), (0, 2)))                          # hit
plain(18, 0, 40, 60, 0xffd700, 1, ((0, 4),) * 4)                             # level up
plain(19, NOT_DRAWN, 1, 1, 0, 3)                                             # HUD combo
plain(29, 0, 30, 30, 0x808080, 2, ((0, 2),) * 6)                             # death
plain(46, ENEMY, 24, 8, 0xff8000, 1, attack=(-12, -8, 12, 0))               # 45's shot
plain(48, ENEMY, 30, 20, 0xff4000, 2, ((0, 3),) * 2, attack=(-15, -20, 15, 0))
plain(49, ENEMY, 20, 20, 0x8000ff, 2, ((0, 3),) * 2, attack=(-10, -20, 10, 0))
plain(51, 0, 30, 10, 0xc0c0c0, 1, ((0, 2),) * 5)
plain(52, 0, 40, 40, 0x80c0ff, 3, ((0, 3),) * 2, attack=(-30, -40, 30, 0))
plain(53, 0, 30, 20, 0x80ffff, 3, ((0, 3),) * 2, attack=(-15, -20, 15, 0))
plain(54, 0, 36, 56, 0xe0e0ff, 1, ((0, 3),) * 3)
for kind in range(55, 63):
    plain(kind, 0, 60, 50, 0xa0d0ff, 1, ((0, 3),) * 3, attack=(-30, -50, 50, 0))
write_type(63, 0, [image(240, 320, 0xffffff)], [frame(0, 240, 320, dx=0, dy=0)], [anim([(0, 1)])])  # critical flash

# damage number: digit strips, then the critical and miss labels
write_type(3, 0, [image(60, 10, 0xffffff), image(60, 10, 0xff4040), image(40, 10, 0xffff00), image(40, 10, 0xa0a0a0)],
           [frame(0, 60, 10), frame(1, 60, 10), frame(0, 60, 10), frame(2, 40, 10, dx=40, dy=-12), frame(3, 40, 10, dx=40, dy=0)],
           [anim([(0, 1)], (4, 0, 0, -2, 0)), anim([(0, 1)])])

# loot: one anim and one colour for each item kind (9 is gold)
write_type(21, 0, [image(12, 12, 0x804000 + k * 0x1010) for k in range(9)] + [image(12, 12, 0xffd700)],
           [frame(k, 12, 12) for k in range(10)], [anim([(k, 4)]) for k in range(10)])

# NPCs and the talk icon
plain(64, SOLID, 24, 46, 0xe0c080, 2)
plain(65, SOLID, 24, 46, 0xc0a0e0, 2)
write_type(79, 0, [image(12, 12, 0xffffff)], [frame(0, 12, 12, dy=-64)], [anim([(0, 4)]) for _ in range(3)])

for n, (w, h, rgb) in enumerate(images):
    with open(os.path.join(OUT, 'i%d.png' % n), 'wb') as f:
        f.write(png(w, h, rgb))


def write_map(number, width, colour, blocked, entries, sprites, scripts):
    """blocked: cell rectangles (col0, row0, col1, row1); sprites: (type, anim, flags, x, groundY, box, children)"""
    cols, rows = width // 16, 20
    cells = bytearray(cols * rows)
    for c0, r0, c1, r1 in [(0, 0, cols - 1, 10), (0, 19, cols - 1, 19)] + blocked:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                cells[r * cols + c] = 255
    data = struct.pack('>hhi4h?Bhh', width, 320, colour, 0, 176, width, 300, False, 16, cols, rows) + bytes(cells)
    data += struct.pack('>B', len(entries)) + b''.join(struct.pack('>3h', *e) for e in entries)
    data += struct.pack('>B', 0)
    data += struct.pack('>h', len(sprites))
    for i, (kind, first, flags, x, y, box, children) in enumerate(sprites):
        data += struct.pack('>hBBibbhh4h', i, kind, first, flags, 10, len(children) * 2, x, y, *box)
        data += b''.join(struct.pack('>h', c) for c in children)
    data += struct.pack('>h', len(scripts))
    for owner, steps in scripts:
        data += struct.pack('>hh', owner, len(steps) + 1)
        for step in steps + [[-1]]:
            data += struct.pack('>B', len(step)) + b''.join(struct.pack('>h', v) for v in step)
    with open(os.path.join(OUT, 'm%d.bin' % number), 'wb') as f:
        f.write(data)


TALK = (-30, -20, 30, 20)
EXIT = (-12, -70, 12, 70)
# the town: the hero, two NPCs, a house, the exit to the field on the right
write_map(0, 480, 0x70a050, [(14, 11, 16, 13)], [(40, 256, 0), (440, 256, 1)], [
    (5, 0, 0, 40, 256, (0, 0, 0, 0), []),
    (64, 0, 0, 170, 256, TALK, []),
    (65, 0, 0, 330, 200, TALK, []),
    (4, 0, 0, 470, 240, EXIT, []),
], [(3, [[41, 0, 0, 1, 0, -1, -1, 0]])])
# the field: enemies, the way back to the town on the left
write_map(1, 960, 0x908060, [(30, 12, 31, 13)], [(40, 256, 0)], [
    (5, 0, 0, 40, 256, (0, 0, 0, 0), []),
    (30, 0, 0, 300, 220, (0, 0, 0, 0), [1]),
    (31, 0, 0, 420, 260, (0, 0, 0, 0), [1]),
    (32, 0, 0, 600, 230, (0, 0, 0, 0), [1]),
    (4, 0, 0, 10, 240, EXIT, []),
], [(4, [[41, 0, 0, 0, 1, -1, -1, 1]])])
