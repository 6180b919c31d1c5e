#!/usr/bin/env python3
"""Writes the game's data into src/main/resources; its output is committed.

a<type>.bin  one type's animation (read by Animation)
i<id>.png    blank placeholder images, one plain colour each
s<id>.wav    blank placeholder sounds: a tenth of a second of silence
items.bin    the items
skills.bin   the hero's skills, one for each skill action 18..25
texts.bin    the texts that scripts show, by number
quests.bin   the quests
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


def frame(local, w, h, attack=(0, 0, 0, 0), dx=None, dy=None, down=False):
    """image drawn centred on x with its bottom on y; the body box is the image, none when down; the attack box faces right"""
    body = (0, 0, 0, 0) if down else (-(w // 2), -h, w // 2, 0)
    return (local, -(w // 2) if dx is None else dx, -h if dy is None else dy) + body + tuple(attack)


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
hero += [anim([(0, 30)], (13, -4, 0, -12, 2)), anim([(0, 4)]), anim([(2, 10)], LAND)]  # 10 knock-up, 11 fall, 12 lying
hero += [anim([(2, 6)], STOP), anim([(2, 12)], LAND)]                      # 13 get up, 14 death: not hit while down
hero += [anim([(1, 3)] * 4), anim([(1, 16)]), anim([(1, 3)] * 4), anim([(0, 4)]), anim([(1, 4)] * 3)]  # 15..19
hero += [anim([(0, 8)]), anim([(0, 4)]), anim([(0, 6)]), anim([(1, 10)]), anim([(0, 6)]), anim([(1, 12)])]  # 20..25
write_type(5, SOLID | HITTABLE, [image(24, 48, 0x3060ff)],
           [frame(0, 24, 48), frame(0, 24, 48, (0, -48, 44, 0)), frame(0, 24, 48, down=True)], hero)

# enemies: the reach in pixels of their first and second attacks (Unit's anim tables), colour; bosses are larger
ENEMIES = {30: (40, 40, 0xc03030), 31: (40, 40, 0xc06030), 32: (40, 40, 0xc09030), 33: (40, 40, 0x90c030),
           34: (40, 40, 0x30c060), 35: (40, 40, 0x30c0c0), 36: (40, 60, 0x3090c0), 37: (40, 40, 0x6030c0),
           38: (40, 40, 0x9030c0), 39: (100, 100, 0xc030c0), 40: (100, 100, 0xc03090), 41: (30, 30, 0x806040),
           42: (100, 160, 0x408060), 44: (80, 180, 0x404080), 45: (100, 160, 0x800000), 47: (100, 160, 0x008080)}
for kind, (reach_a, reach_b, colour) in ENEMIES.items():
    w, h = (40, 64) if kind in (45, 47) else (28, 44)
    if kind == 47:
        specials = [anim([(2, 20)], STOP), anim([(0, 4)]), anim([(0, 4)])]   # 10 repeated hits
    else:
        specials = [anim([(0, 6)], STOP), anim([(0 if kind == 45 else 3, 4)]), anim([(0, 6)], STOP)]  # wind-up, dash or shots, recover
    write_type(kind, ENEMY | HITTABLE, [image(w, h, colour)],
               [frame(0, w, h), frame(0, w, h, (0, -h, reach_a + 10, 0)), frame(0, w, h, (0, -h, reach_b + 10, 0)),
                frame(0, w, h, (-w // 2, -h, w, 0)), frame(0, w, h, down=True)], [
        anim([(0, 4)], STOP), anim([(0, 30)]), anim([(0, 30)]),             # 0 idle, 1 and 2 walk
        anim([(0, 3), (1, 3), (0, 3)], STOP), anim([(0, 3), (2, 4), (0, 3)], STOP),  # 3, 4 attacks
        anim([(0, 8)], (1, -3, 0, 0, 0)), anim([(0, 30)], (13, -4, 0, -12, 2)),  # 5 hurt, 6 knock-up
        anim([(0, 2)]), anim([(4, 12)], LAND), anim([(4, 10)])] + specials)  # 7 fall, 8 lying, 9 death: not hit while down

# effects
plain(2, 0, 16, 16, 0xffffff, 8, ((0, 2), (0, 2)))                          # hit
plain(18, 0, 40, 60, 0xffd700, 1, ((0, 4),) * 4)                             # level up
write_type(19, 0, [image(40, 12, 0xff8000)], [frame(0, 40, 12, dx=0, dy=0), frame(0, 40, 12, dx=0, dy=-3)],
           [anim([(0, 4)]), anim([(0, 4)]), anim([(1, 3), (0, 3)])])          # HUD combo: 2 pops on a hit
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
plain(66, SOLID, 24, 46, 0xa0e0c0, 2)
write_type(79, 0, [image(12, 12, 0xffffff)], [frame(0, 12, 12, dy=-64)], [anim([(0, 4)]) for _ in range(3)])

for n in (0, 1, 2, 3, 4, 5, 6, 30, 40):
    with open(os.path.join(OUT, 's%d.wav' % n), 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', 36 + 800) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
                + b'data' + struct.pack('<I', 800) + b'\x80' * 800)

# items: id, name, kind (0 potion, 1 weapon, 2 armour, 3 trinket, 9 gold), price,
# bonus (attack, max HP, max MP, defense, critical, dodge; a potion restores its HP and MP)
ITEMS = [(29, '\u7389\u4f69', 3, 300, (0, 0, 0, 0, 20, 0)), (40, '\u94c1\u5251', 1, 100, (10, 0, 0, 0, 0, 0)),
         (41, '\u76ae\u7532', 2, 100, (0, 30, 0, 2, 0, 0)), (42, '\u94a2\u5251', 1, 200, (20, 0, 0, 0, 0, 0)),
         (43, '\u94c1\u7532', 2, 200, (0, 60, 0, 4, 0, 0)), (44, '\u77ed\u5200', 1, 80, (8, 0, 0, 0, 0, 0)),
         (45, '\u5e03\u8863', 2, 60, (0, 20, 0, 1, 0, 0)), (46, '\u957f\u67aa', 1, 150, (15, 0, 0, 0, 0, 0)),
         (47, '\u62a4\u8155', 3, 150, (0, 0, 0, 0, 0, 20)), (48, '\u5b9d\u5251', 1, 400, (35, 0, 0, 0, 0, 0)),
         (49, '\u91d1\u6212\u6307', 3, 300, (0, 0, 0, 0, 30, 0)), (50, '\u94dc\u9524', 1, 180, (18, 0, 0, 0, 0, 0)),
         (51, '\u9501\u5b50\u7532', 2, 300, (0, 80, 0, 6, 0, 0)), (52, '\u5927\u5200', 1, 250, (25, 0, 0, 0, 0, 0)),
         (53, '\u6218\u9774', 3, 250, (0, 0, 0, 0, 0, 30)), (54, '\u5934\u76d4', 2, 150, (0, 40, 0, 3, 0, 0)),
         (55, '\u53cc\u5251', 1, 220, (22, 0, 0, 0, 0, 0)), (56, '\u7075\u73e0', 3, 300, (0, 0, 40, 0, 0, 0)),
         (57, '\u6cd5\u888d', 2, 300, (0, 0, 60, 2, 0, 0)), (58, '\u9b54\u6756', 1, 300, (30, 0, 20, 0, 0, 0)),
         (59, '\u9f99\u9cde\u7532', 2, 600, (0, 120, 0, 8, 0, 0)), (60, '\u62a4\u8eab\u7b26', 3, 400, (0, 0, 0, 0, 0, 40)),
         (61, '\u7384\u94c1\u5251', 1, 600, (45, 0, 0, 0, 0, 0)), (62, '\u91d1\u521b\u836f', 0, 20, (0, 100, 0, 0, 0, 0)),
         (63, '\u56de\u6c14\u4e39', 0, 30, (0, 0, 50, 0, 0, 0)), (74, '\u91d1\u5e01', 9, 0, (0, 0, 0, 0, 0, 0)),
         (75, '\u5143\u5b9d', 9, 0, (0, 0, 0, 0, 0, 0))]


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


with open(os.path.join(OUT, 'items.bin'), 'wb') as f:
    f.write(struct.pack('>B', len(ITEMS)))
    for number, name, kind, price, bonus in ITEMS:
        f.write(struct.pack('>B', number) + utf(name) + struct.pack('>bh6h', kind, price, *bonus))

# skills: name, MP cost, damage a level
SKILLS = [('\u6d41\u661f', 10, 60), ('\u5251\u6c14', 15, 70), ('\u65cb\u98ce', 20, 80), ('\u7a81\u523a', 25, 90),
          ('\u9707\u5730', 30, 100), ('\u51b0\u5c01', 30, 110), ('\u96f7\u9706', 35, 130), ('\u70c8\u7130', 40, 150)]
with open(os.path.join(OUT, 'skills.bin'), 'wb') as f:
    f.write(struct.pack('>B', len(SKILLS)))
    for name, cost, power in SKILLS:
        f.write(utf(name) + struct.pack('>hh', cost, power))

for n, (w, h, rgb) in enumerate(images):
    with open(os.path.join(OUT, 'i%d.png' % n), 'wb') as f:
        f.write(png(w, h, rgb))


def write_map(number, width, colour, blocked, entries, sprites, scripts, layers=()):
    """blocked: cell rectangles (col0, row0, col1, row1); entries: (x, groundY); sprites: (type, anim, flags, x, groundY, box, children);
    scripts: (owner spawn index, steps); layers: groups of spawn indices"""
    cols, rows = width // 16, 20
    cells = bytearray(cols * rows)
    for c0, r0, c1, r1 in [(0, 0, cols - 1, 10), (0, 19, cols - 1, 19)] + blocked:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                cells[r * cols + c] = 255
    data = struct.pack('>hhi4h?Bhh', width, 320, colour, 0, 176, width, 303, False, 16, cols, rows) + bytes(cells)
    data += struct.pack('>B', len(entries)) + b''.join(struct.pack('>2h', *e) for e in entries)
    data += struct.pack('>B', len(layers))
    for layer in layers:
        data += struct.pack('>B', len(layer)) + b''.join(struct.pack('>h', i) for i in layer)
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
texts = []


def T(text):
    """the number of a text in texts.bin"""
    if text not in texts:
        texts.append(text)
    return texts.index(text)


def script(*steps):
    """steps are commands, or a label naming the next command; a jump ('->label') goes on after the command
    it names, as Unit's jumps do, so it assembles as that command's index less one"""
    labels, commands = {}, []
    for step in steps:
        if isinstance(step, str):
            labels[step] = len(commands)
        else:
            commands.append(step)
    return [[labels[v[2:]] - 1 if isinstance(v, str) else v for v in c] for c in commands]


HERO, MERCHANT, CHIEF, EXIT_TRIGGER, MONSTER, INNKEEPER, DOOR = 0, 1, 2, 3, 4, 5, 6
HUNT, LETTER = 0, 1  # the quests
STORY = 100  # the owner of the merchant's story, called with cmd 10
NONE = -1
# the merchant: takes the chief's letter (quest 1) when it is carried; else a dialog that stays under a choice,
# then buy, sell, the store, a story, or nothing
merchant = script(
    [69, 47, LETTER],
    [66, 48, LETTER],
    [3, 47, 4, 0, 1, NONE, '->menu'],
    [3, 48, 4, 0, 0, NONE, '->menu'],
    [73, LETTER],
    [11, T('\u8001\u677f'), T('\u6751\u957f\u7684\u4fe1?\u591a\u8c22!'), 0, 0],
    [9],
    'menu',
    [11, T('\u8001\u677f'), T('\u5ba2\u5b98,\u8981\u70b9\u4ec0\u4e48?'), 0, 1],
    [14, T('\u4e70\u4e1c\u897f'), T('\u5356\u4e1c\u897f'), T('\u901b\u5546\u5e97'), T('\u542c\u6545\u4e8b'),
     T('\u6ca1\u4e8b'), NONE, 10],
    [3, 10, 4, 0, 0, NONE, '->sell'],
    [15, 0, 100] + [62, 63, 40, 41, 44, 45] + [NONE] * 34,
    [4, '->end'],
    'sell',
    [3, 10, 4, 0, 1, NONE, '->store'],
    [15, 1, 100] + [NONE] * 40,
    [4, '->end'],
    'store',
    [3, 10, 4, 0, 2, NONE, '->story'],
    [37],
    [4, '->end'],
    'story',
    [3, 10, 4, 0, 3, NONE, '->end'],
    [10, STORY],
    [11, T('\u8001\u677f'), T('\u6545\u4e8b\u8bb2\u5b8c\u4e86\u3002'), 0, 0],
    'end',
    [9])
# the story: a prompt, the chief's portrait, a yes/no gift, a random pick, variables and jumps, a sound,
# a dialog closed by cmd 21 after a wait, and a list
story = script(
    [20, T('\u5f88\u4e45\u4ee5\u524d\u2026\u2026'), 30, 120],
    [19, 65, T('\u6211\u662f\u6751\u957f\u3002'), T('\u6751\u5916\u6709\u5996\u602a\u51fa\u6ca1,'),
     T('\u4f60\u8981\u5c0f\u5fc3\u3002'), NONE, NONE, NONE, NONE, NONE, 0, 0, 0, 0, 0],
    [12, 11],
    [3, 11, 4, 0, 1, NONE, '->nogift'],
    [53, 62, 2, 1],
    [54, 63, 1, 1],
    [55, 1, 40, 1],
    [7, '->fortune'],
    'nogift',
    [11, NONE, T('\u90a3\u5c31\u7b97\u4e86\u3002'), 0, 0],
    'fortune',
    [18, 12, 1, 2, 3, NONE],
    [61, 13, 1, 6],
    [2, 14, 0, 0, 5],
    [2, 14, 1, 1, 0, 12],
    [8, '->sound'],
    [11, NONE, T('\u4e0d\u4f1a\u663e\u793a'), 0, 0],
    'sound',
    [56, 6, 0],
    [11, NONE, T('\u7b7e\u6587\u5982\u4e0b:'), 0, 1],
    [0, 10],
    [21],
    [76, T('\u7b7e\u6587'), T('\u4e0a\u4e0a\u7b7e'), T('\u51fa\u95e8\u5927\u5409'), NONE],
    [9])
# the chief: a cutscene with controls locked: the actors, the hidden monster, a battle focus, a ghost, the hero's
# moves and a fire that the script presses; then, unlocked, it waits for the player's fire
chief = script(
    [3, 43, 4, 0, 0, NONE, '->quest'],
    [2, 43, 0, 0, 1],
    [16, 1, T('\u7b2c\u4e00\u7ae0  \u5996\u6751'), 1],
    [22, HERO, 0],
    [47],
    [34, 30, 30],
    [35],
    [46, 0],
    [43, CHIEF, 1],
    [11, T('\u6751\u957f'), T('\u5c11\u4fa0,\u6751\u91cc\u6709\u5996\u602a!'), 0, 0],
    [30, CHIEF, 1, 4, 300, 256, 1],
    [24, CHIEF, 0],
    [31, MONSTER, 0],
    [33, MONSTER, MONSTER],
    [58, MONSTER, 11, 1],
    [0, 15],
    [32, MONSTER, 0],
    [44, MONSTER, NONE, 16],
    [27, MONSTER, 31, 340, 230],
    [28],
    [59, 1, 8, 1],
    [25, MERCHANT, 120, 290],
    [26, MERCHANT, 5, 1],
    [29, MERCHANT, 5, 15],
    [64, HERO, 18, 11],
    [0, 10],
    [57, 0, 1],
    [23, HERO],
    [1, 4, 0],
    [0, 10],
    [22, HERO, 0],
    [43, HERO, 0],
    [46, 1],
    [36],
    [48],
    [20, T('\u8bf7\u6309\u786e\u8ba4\u952e'), 40, 150],
    [1, 4, 1],
    [23, HERO],
    [26, MERCHANT, 5, 0],
    [9],
    # the quests: the hunt is offered (cmd 74), counted, turned in; then the letter, which the merchant takes
    'quest',
    [70, 40, HUNT],
    [3, 40, 4, 0, 0, NONE, '->offered'],
    [62, HUNT],
    'offered',
    [63, HUNT, 0],
    [65, 44, HUNT],
    [66, 46, HUNT],
    [68, 42, HUNT],
    [3, 42, 4, 0, 0, NONE, '->letter'],
    [67, 41, HUNT],
    [3, 41, 4, 0, 0, NONE, '->turnin'],
    [74, 0, T('\u6751\u957f'), T('\u6751\u4e1c\u7684\u8d64\u5996\u4f24\u4e86\u4e0d\u5c11\u4eba\u3002'), 0, 0, T('\u6751\u957f'), T('\u4f60\u80fd\u66ff\u6211\u9664\u6389\u4e24\u53ea\u5417?'), 1,
     NONE, NONE, NONE, NONE, 0, T('\u6751\u957f'), T('\u597d!\u9664\u5996\u4e4b\u540e\u56de\u6765\u627e\u6211\u3002'), NONE, 0, T('\u6751\u957f'), T('\u5509,\u90a3\u5c31\u7b97\u4e86\u3002'), NONE,
     0, T('\u6751\u957f'), T('\u8d64\u5996\u8fd8\u6ca1\u9664\u5c3d\u5462\u3002'), 0, NONE, NONE, NONE, NONE, HUNT, NONE, 2, 3],
    [9],
    'turnin',
    [72, HUNT, 1],
    [9],
    'letter',
    [68, 42, LETTER],
    [3, 42, 4, 0, 0, NONE, '->thanks'],
    [69, 47, LETTER],
    [3, 47, 4, 0, 0, NONE, '->carried'],
    [62, LETTER],
    [71, LETTER, 1],
    [9],
    'carried',
    [67, 41, LETTER],
    [3, 41, 4, 0, 1, NONE, '->remind'],
    [72, LETTER, 1],
    [9],
    'remind',
    [11, T('\u6751\u957f'), T('\u628a\u4fe1\u9001\u7ed9\u8001\u677f\u5427\u3002'), 0, 0],
    [9],
    'thanks',
    [11, T('\u6751\u957f'), T('\u591a\u8c22\u5c11\u4fa0!'), 0, 0],
    [9])
# the innkeeper: save (cmd 38), or quit the game (cmd 42) after a yes
innkeeper = script(
    [11, T('\u638c\u67dc'), T('\u5ba2\u5b98\u8981\u6b47\u6b47\u5417?'), 0, 1],
    [14, T('\u5b58\u6863'), T('\u9000\u51fa\u6e38\u620f'), T('\u79bb\u5f00'), NONE, NONE, NONE, 20],
    [3, 20, 4, 0, 0, NONE, '->quit'],
    [38],
    [9],
    'quit',
    [3, 20, 4, 0, 1, NONE, '->end'],
    [12, 21],
    [3, 21, 4, 0, 1, NONE, '->end'],
    [42],
    'end',
    [9])
# the town: the hero, the merchant and the chief, the exit to the field on the right, a monster hidden (flag 64)
# and held (8) till the chief's cutscene
# the innkeeper stays put (flag 32); the house's door moves the hero to the town's other entry (the same map)
write_map(0, 480, 0x70a050, [(14, 11, 16, 13)], [(40, 256), (440, 256)], [
    (5, 0, 0, 40, 256, (0, 0, 0, 0), []),
    (64, 0, 0, 170, 256, TALK, []),
    (65, 0, 0, 330, 200, TALK, []),
    (4, 0, 0, 470, 240, EXIT, []),
    (30, 0, 64 | 8, 380, 250, (0, 0, 0, 0), [1]),
    (66, 0, 32, 100, 200, TALK, []),
    (4, 0, 0, 248, 232, (-10, -8, 10, 8), []),
], [(MERCHANT, merchant), (CHIEF, chief), (EXIT_TRIGGER, [[41, 0, 0, 1, 0, -1, -1, 0]]), (STORY, story),
    (INNKEEPER, innkeeper), (DOOR, [[41, 0, 0, 0, 1, -1, -1, 1]])],
    [(MERCHANT, CHIEF, MONSTER)])
# the field: every enemy type, 170 pixels apart, the bosses (status 0x100) 45 and 47 last; the way back on the left
BOSS = 0x100
field = [(5, 0, 0, 40, 256, (0, 0, 0, 0), [])]
for n, kind in enumerate(sorted(ENEMIES, key=lambda k: k in (45, 47))):
    field.append((kind, 0, BOSS if kind in (45, 47) else 0, 300 + n * 170, (256, 220, 284)[n % 3], (0, 0, 0, 0),
                  [2 if kind in (45, 47) else 1]))
# an encounter room (room 5: x 1200..1439): waves of 4 enemies of types 30 (twice as likely) and 33 at level 3, two at a time, once;
# then the room is marked (cmd 52) and a later visit (cmd 51) says it is cleared
ROOM = 5
encounter = script(
    [51, 32],
    [3, 32, 4, 0, 0, NONE, '->cleared'],
    [60, 30, 30, 33, NONE, NONE, 100, 20, 3, 2, 2],
    'wait',
    [0, 10],
    [45, 31],
    [3, 31, 4, 0, 0, NONE, '->done'],
    [4, '->wait'],
    'done',
    [49],
    [52, ROOM, 0],
    [11, NONE, T('\u5996\u602a\u5168\u706d!'), 0, 0],
    [9],
    'cleared',
    [20, T('\u8fd9\u91cc\u5df2\u7ecf\u6e05\u51c0\u4e86\u3002'), 30, 120],
    [9])
# the way on past the bosses: the ending (map 2, past the map count)
ending = script([41, 0, 0, 2, 0, -1, -1, 0], [9])
write_map(1, 2880, 0x908060, [(66, 12, 67, 13)], [(40, 256)], field + [
    (4, 0, 0, 10, 240, EXIT, []),
    (4, 0, 0, ROOM * 240 + 200, 240, EXIT, []),
    (4, 0, 0, 2860, 240, EXIT, [])],
    [(len(field), [[41, 0, 0, 0, 1, -1, -1, 1]]), (len(field) + 1, encounter), (len(field) + 2, ending)])

# quests: name, text, target type (-1 none), kills, reward gold, reward item (-1 none)
QUESTS = [('\u9664\u5996', '\u6253\u5012\u4e24\u53ea\u8d64\u5996', 30, 2, 200, 42), ('\u9001\u4fe1', '\u628a\u6751\u957f\u7684\u4fe1\u9001\u7ed9\u8001\u677f', -1, 0, 50, -1)]
with open(os.path.join(OUT, 'quests.bin'), 'wb') as f:
    f.write(struct.pack('>B', len(QUESTS)))
    for name, text, target, kills, gold, item in QUESTS:
        f.write(utf(name) + utf(text) + struct.pack('>4h', target, kills, gold, item))

with open(os.path.join(OUT, 'texts.bin'), 'wb') as f:
    f.write(struct.pack('>h', len(texts)) + b''.join(utf(t) for t in texts))
