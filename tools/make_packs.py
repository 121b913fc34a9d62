#!/usr/bin/env python3
"""Writes the game's data packs (/0 .. /24, /en) and GloftMAHE.jad into src/main/resources.

Art is blank placeholders (frame sizes only), sounds are silent, texts are short labels.
Formats: README "Data packs" and the reading classes (Sprite, Cursor, CommandQueue, Actor,
ActiveEvent, GameScreen.loadFrames/spawnActors/loadStringTable).  Run: python3 tools/make_packs.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def ints(*v):
    return struct.pack('>%di' % len(v), *v)


def container(entries):
    """Pack or string table: int count, the end offset of each entry, then the entry bytes."""
    ends, end = [], 0
    for e in entries:
        end += len(e)
        ends.append(end)
    return ints(len(entries), *ends) + b''.join(entries)


def byte_array(v):
    return b'\1' + ints(len(v)) + bytes(x & 255 for x in v)


def short_array(v):
    return b'\2' + ints(len(v)) + struct.pack('>%dh' % len(v), *v)


def int_array(v):
    return b'\3' + ints(len(v)) + ints(*v)


def strings(texts):
    return b'\4' + container([t.encode('utf-8') for t in texts])


def png(w, h, rgb):
    def chunk(kind, data):
        return ints(len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def wav(ms):
    """Silent 8 kHz 8-bit mono PCM, ms long."""
    n = ms * 8
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


# ---- texts (main table, /en e0 and /4 e0): id -> what the code uses it for; others are 'Text N'
LEVELS = range(9)
TEXTS = {
    6: 'Yes', 7: 'No', 8: 'Enable sound?', 9: 'Sound', 10: 'Option 10', 11: 'Option 11',
    12: 'Loading', 13: 'Press 5', 14: 'Exit the game?', 16: 'Restart the level?',
    17: 'Start a new game? Progress is lost.', 19: 'Level select', 30: 'Difficulty', 31: 'Easy',
    32: 'Normal', 33: 'Hard', 37: 'Play', 38: 'Main menu', 39: 'New game', 40: 'Options',
    41: 'Help', 42: 'About', 43: 'Exit', 44: 'More games', 46: 'Reset progress', 47: 'Vibration',
    48: 'Reset all progress?', 49: 'Progress reset.', 50: 'Continue', 51: 'Resume',
    52: 'Restart level', 53: 'Quit to the main menu?', 54: 'About. Version {0}', 56: 'Status',
    61: 'The end.', 62: 'Last level cleared!', 63: 'Level cleared!', 64: 'More games await.',
    85: 'Help hint', 87: 'Help hint 2', 88: 'Help hint 3', 100: 'Help page', 104: 'Banner',
    105: 'Hero', 106: 'Partner', 119: 'Message', 128: 'Prompt', 129: 'Prompt 2',
    135: 'About this level', 154: 'Goals', 182: 'Level', 183: 'Music', 184: 'Sound effects',
    218: 'Credits. Version {0}',
    # event messages (ActiveEvent ops 104/105, scripts below)
    219: 'The gate is ahead.', 220: 'Press the keys shown!', 221: 'Press 5 again and again!',
    222: 'Well done. Press 5.',
}
for n in range(107, 115):
    TEXTS[n] = 'Speaker %d' % (n - 105)
for L in LEVELS:
    TEXTS[20 + L] = 'Level %d' % (L + 1)
    TEXTS[89 + L] = 'Level %d brief' % (L + 1)
    TEXTS[136 + 2 * L] = 'Level %d description' % (L + 1)
    for k, base in enumerate((155, 164, 173)):
        TEXTS[base + L] = 'Level %d goal %d' % (L + 1, k + 1)
TEXT_TABLE = [TEXTS.get(i, 'Text %d' % i) for i in range(max(TEXTS) + 1)]

# per-level string tables (/en e1+level): dialogue lines '#<side><portrait>text'
LINES0 = ['#00So this is the place.', '#00Keep your eyes open.', '#11Halt! Do you come in peace?',
          '#11Then pass, friend.', '#11Then turn back!', '#00Done!', '#00Too slow...']
LINES = ['#00Something is wrong here.', '#00Stay close.', '#11Made it!', '#11Missed!']


# ---- sprites: u8 palettes, modules (w, h), frames (parts: module, x, y), anims (steps), font
def box(w, h, at='c'):
    """A one-part frame: w x h placed around the draw point."""
    x = {'c': -(w // 2), 'tl': 0, 'tr': -w, 'bl': 0, 'br': -w, 'bc': -(w // 2), 'tc': -(w // 2)}[at]
    y = {'c': -(h // 2), 'tl': 0, 'tr': 0, 'bl': -h, 'br': -h, 'bc': -h, 'tc': 0}[at]
    return (w, h, x, y)


def sprite(frames=(), anims=None, modules=(), font=(0, 0)):
    """frames: one box each; anims default to anim i = frame i twice."""
    modules = list(modules)
    body = b''
    for w, h, x, y in frames:
        if (w, h) not in modules:
            modules.append((w, h))
        body += struct.pack('>BHhh', 1, modules.index((w, h)), x, y)
    if anims is None:
        anims = [[i, i] for i in range(len(frames))]
    out = struct.pack('>BH', 10, len(modules)) + b''.join(struct.pack('>HH', *m) for m in modules)
    out += struct.pack('>H', len(frames)) + body + struct.pack('>H', len(anims))
    for a in anims:
        out += struct.pack('>B%dH' % len(a), len(a), *a)
    return out + bytes(font)


def boxes(n, *groups):
    """n boxes of 40x40 centred, then (ids, box) overrides."""
    out = [box(40, 40)] * n
    for ids, b in groups:
        for i in ids:
            out[i] = b
    return out


def ui(n, *groups):
    return sprite(boxes(n, *groups))


FONT_BODY, FONT_TITLE = sprite(font=(0, 0)), sprite(font=(16, 1))
TILES = sprite(modules=[(30, 30)] * 16)
ACTOR = sprite([box(40, 60, 'bc')] * 128, modules=[(40, 60)] * 4)
BUTTONS = ui(21, ((0, 1, 2, 4), box(200, 44)), ((9, 13), box(48, 48, 'tl')), ((10, 14), box(48, 48, 'tr')),
             ((11, 15), box(48, 32, 'bc')), ((12, 16), box(48, 32, 'tc')), ((17, 19), box(80, 53, 'bl')),
             ((18, 20), box(80, 53, 'br')))
THUMBS = ui(15, (range(9), box(100, 120, 'tl')), ((9, 14), box(24, 24, 'tl')), ((12, 13), box(16, 16)))
TOUCH = sprite(boxes(33, (range(9), box(200, 200)), ((9, 10, 11, 12, 15, 18, 19, 20, 27, 31), box(90, 90)),
                     ((14, 28, 29), box(50, 50)), ((21, 22), (60, 40, 0, -7)), ((26, 30), box(70, 70, 'tl'))),
               [[f, f] for f in (27, 28, 29, 0, 0, 30, 30, 0, 31)])
PACK12 = [ui(3, ((0,), box(640, 360)), ((2,), box(320, 120))), ui(2, ((1,), box(640, 360))),
          ui(1, ((0,), box(8, 12, 'tl')))]
PACK22 = [ui(1, ((0,), box(640, 360))), ui(12, (range(11), box(120, 160)), ((11,), box(600, 100))),
          BUTTONS, ui(8), THUMBS, ui(9), ui(64, ((31, 32), box(80, 53, 'br')), ((51,), box(80, 22, 'tl')), ((52,), (76, 18, 2, 2))), ui(47), TOUCH]


# ---- layouts (/5): typed short[] of 8-short elements kind, x, y, w, h, a, b, c
def P(x=0, y=0, w=0, h=0, a=0, b=0, c=0):
    return [0, x, y, w, h, a, b, c]


def F(slot, x, y, anim, step=0):
    return [1, x, y, 0, 0, slot, anim, step]


def R(x, y, w, h, rgb):
    return [2, x, y, w, h, (rgb >> 16) & 0xFF, (rgb & 0xFFFF) - (rgb & 0x8000) * 2, 0]


def items(points):
    """Item r at point 2r+1."""
    return [e for p in points for e in (P(), p)]


MAIN = items([P(100 if r < 4 else 340, 100 + 52 * (r % 4), 200, 44) for r in range(8)])
LAYOUTS = {
    0: [R(0, 0, 640, 360, 0x102040), P(320, 330, 0, 0, 1, 3, 3), F(0, 320, 180, 0)],
    2: [R(0, 0, 640, 360, 0x101830), F(1, 320, 180, 1)],
    3: [P(), P(320, 40, 0, 0, 1, 0, 3)],
    4: MAIN, 5: MAIN,
    6: [R(207, 64, 240, 268, 0), P(327, 135), P(), P(327, 185), P(), P(327, 235)],
    8: [R(0, 0, 640, 360, 0)],
    9: [R(0, 0, 230, 46, 0x303030), P(8, 8, 0, 0, 0, -1, 20), R(100, 8, 105, 14, 0x400000),
        P(100, 30), P(120, 26), P(260, 24), P(285, 18)],
    11: [R(260, 4, 120, 22, 0x303030), P(), R(265, 8, 110, 14, 0x400000)],
    12: [P(450, 26), P(475, 18), P(600, 26)],
    13: [P(270, 60)],
    14: [R(285, 320, 70, 22, 0x303030)],
    15: [P(), R(538, 93, 84, 26, 0), R(540, 95, 80, 22, 0x202040)],
    16: [R(0, 0, 640, 360, 0xC02020)],
    19: [R(200, 78, 240, 230, 0)] + items([P(320, y) for y in (110, 165, 220, 275)])[1:],
    20: items([P(320, y) for y in (130, 185, 240)]),
    21: [R(200, 118, 240, 120, 0)] + items([P(320, y) for y in (150, 205)])[1:],
    22: [R(200, 118, 240, 120, 0)] + items([P(320, y) for y in (150, 205)])[1:],
}

# ---- levels: GameScreen.stageKinds; map packs /13 + level, gfx packs per stagePaths
KINDS = [0, 0, 1, 1, 2, 1, 3, 4, 4]
GFX = {'7': 2, '8': 3, '9': 2, '10': 2, '11': 2}   # gfx pack -> tile sheet entries


def actors(records):
    """Map entry 0: per record a count byte, then little-endian int16 fields."""
    return b''.join(bytes([len(r)]) + struct.pack('<%dh' % len(r), *r) for r in records)


def level_actors(level):
    x = 480 if level == 4 else 600
    recs = [[0, 0, 60, 300, 0, 1, 100, 100],                      # hero
            [9, 1, 180, 330, 2, 2], [9, 2, 300, 300, 0, 20],      # pickups: 2 items, 20 ammo,
            [9, 3, 420, 300, 1, 30],                              # 30 health
            [1, 4, x, 300, 0, 0, 0, 30, 10, 512, 40],             # enemy
            [100, 5] + ([560, 180, 60, 180] if level == 4 else [1380, 180, 90, 180])]  # goal
    if level == 2:
        recs.append([5, 6, 30, 320, 0, 0, 1000])                  # escort
    triggers = [240, 900] if level == 0 else [240]
    recs += [[8, len(recs) + k, x, 180, 0, 30, 180, 0, k + 1] for k, x in enumerate(triggers)]
    return recs + [[9, len(recs), 360, 300, 3, 10],               # a full special meter
                   [8, len(recs) + 1, 400, 180, 0, 30, 180, 0, -1]]  # checkpoint: no event


# event scripts (map entry 1, little-endian, GameScreen.loadFrames): events, tracks, timed ops
def events(evs):
    out = bytes([len(evs)])
    for eid, flags, recs in evs:
        out += struct.pack('<HBxx', eid, 1) + struct.pack('<BBh', 0, flags, len(recs))
        for t, ops in recs:
            out += struct.pack('<HB', t, len(ops)) + b''.join(ops)
    return out


LB_IN, LB_OUT, FADE_TO_BLACK, FADE_FROM_BLACK = b'\1', b'\2', b'\3', b'\4'


def op(code, fmt, *v):
    return bytes([code]) + struct.pack('<' + fmt, *v)


def camera(mode, speed=0): return op(11, 'hh', mode, speed)
def follow(actor_id, speed): return op(12, 'hh', actor_id, speed)
def dialogue(first, last, ticks=0): return op(100, 'HHh', first, last, ticks)
def answer(line0, line1, ticks=0): return op(101, 'HHh', line0, line1, ticks)
def prompt(x, y, k0, k1, k2): return op(102, 'hhbbbxx', x, y, k0, k1, k2)
def message(text, style): return op(104, 'Hh', text, style)
def banner(text, ticks): return op(105, 'Hh', text, ticks)
def mash(start, gain): return op(106, 'hh', start, gain)
def pages(first, last): return op(108, 'HH', first, last)
def choice(first=0): return op(111, 'h', first)


TALK = [(0, [LB_IN]), (6, [dialogue(0, 1)])]
SCRIPTS = {
    0: [(1, 2, [(0, [LB_IN, follow(7, 16)]), (40, [dialogue(0, 1)]), (41, [LB_OUT])]),
        (2, 2, [(0, [LB_IN, camera(9, -8)]), (30, [camera(1), message(219, 0)]),
                (60, [dialogue(2, 2)]), (61, [choice(0)]), (62, [answer(3, 4)]),
                (63, [message(220, 4), prompt(320, 200, 4, 6, 5)]), (64, [answer(5, 6)]),
                (65, [LB_OUT])])],
    1: [(1, 2, [(0, [LB_IN, camera(6)]), (6, [dialogue(0, 1)]), (7, [camera(1), LB_OUT])])],
    2: [(1, 2, TALK + [(7, [message(221, 4), mash(60, 15)]), (8, [answer(2, 3)]), (9, [LB_OUT])])],
    3: [(1, 2, TALK + [(7, [FADE_TO_BLACK]), (40, [FADE_FROM_BLACK]), (41, [LB_OUT])])],
    4: [(1, 2, TALK + [(20, [banner(222, 0)]), (21, [LB_OUT])])],
    5: [(1, 3, [(0, [dialogue(0, 1, 60)])])],
    6: [(1, 2, TALK + [(7, [message(219, 2)]), (8, [LB_OUT])])],
    7: [(1, 2, TALK + [(7, [prompt(320, 200, -1, 0, 0)]), (8, [answer(2, 3)]), (9, [LB_OUT])])],
    8: [(1, 2, TALK + [(7, [pages(2, 3)]), (8, [LB_OUT])])],
}


def map_pack(level):
    """e0 actors, e1 events, e2 collision grid, then 3 entries per tile layer (Cursor.loadLayer):
    u16 cols, u16 rows; a tile byte per cell (255 empty); a flip-flag byte per cell."""
    cols, rows = (22 if level == 4 else 50), 12
    grid = bytes([1] * (cols * 6) + [0] * (cols * 6))            # rows 0..5 solid, 6..11 walkable
    back = bytes([1 if r < 6 else 2 + (c + r) % 2 for r in range(rows) for c in range(cols)])
    front = bytes([4 if r == 5 and c % 7 == 3 else 255 for r in range(rows) for c in range(cols)])
    flags = bytes([1 if r == 5 and c % 14 == 3 else 0 for r in range(rows) for c in range(cols)])
    head = struct.pack('>HH', cols, rows)
    layers = [head, back, bytes(cols * rows), head, front, flags]
    return container([actors(level_actors(level)), events(SCRIPTS[level]), grid] + layers)


def main():
    os.makedirs(OUT, exist_ok=True)

    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    texts = strings(TEXT_TABLE)
    write('en', container([texts] + [strings(LINES0 if L == 0 else LINES) for L in LEVELS]))
    write('4', container([texts]))
    write('0', container([]))
    write('1', container([png(640, 360, (16, 24, 48))]))
    moves = [1, 10, 6, 12, 24, 5, 0, 1, 10, 4, 30, 60, 5, 0]
    boxes = [v for t in range(24) for v in ((-12, -24, 12, 0) if t == 9 else (-15, -60, 15, 0))]
    write('2', container([int_array(boxes), int_array([0] * 48), byte_array([10] * 8 + [5] * 24),
                          byte_array([]), int_array([]), byte_array([]), int_array(moves),
                          int_array([2000] * 8 + [250] * 24)]))
    write('3', container([struct.pack('>HH', 40, 60)] * 11))
    write('5', container([short_array(sum(LAYOUTS.get(i, []), [])) for i in range(23)]))
    write('6', container([short_array(range(32, 127)), FONT_TITLE, FONT_BODY]))
    for name, n in GFX.items():
        write(name, container([TILES] * n))
    write('12', container(PACK12))
    for L in LEVELS:
        write(str(13 + L), map_pack(L))
    write('22', container(PACK22))
    write('23', container([wav(2000)] * 8 + [wav(250)] * 24))
    write('24', container([ACTOR] * 52))
    write('GloftMAHE.jad', b'MIDlet-Name: GloftMAHE\nMIDlet-Vendor: GloftMAHE\nMIDlet-Version: 1.0.0\n'
          b'MIDlet-1: GloftMAHE, , GloftMAHE\nMicroEdition-Profile: MIDP-2.0\n'
          b'MicroEdition-Configuration: CLDC-1.1\n')


main()
