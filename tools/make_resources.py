#!/usr/bin/env python3
"""Writes the binary resources under src/main/resources: blank placeholder images (flat colours,
each sized as the code that cuts it needs), the level maps in the layout GameEngine.loadMapFile
reads, and silent MIDI files. Run from the repository root: python3 tools/make_resources.py"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    path = os.path.join(RES, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(width, height, colour_at):
    """colour_at(x, y) gives an (r, g, b, a) tuple."""
    rows = b''.join(b'\0' + b''.join(struct.pack('4B', *colour_at(x, y)) for x in range(width))
                    for y in range(height))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def flat(path, width, height, colour):
    write(path, png(width, height, lambda x, y: colour))


# name: (width, height, rgba). Frame strips are sized as their readers divide them.
IMAGES = {
    'any': (100, 16, (230, 230, 230, 255)),
    'intro': (176, 208, (40, 60, 90, 255)),
    'intro2': (176, 208, (60, 40, 40, 255)),
    'word': (160, 180, (200, 170, 60, 255)),       # 2 columns by 9 rows of wheel entries
    'bullet1': (12, 6, (255, 240, 0, 255)), 'bullet2': (12, 6, (255, 200, 0, 255)),
    'bullet3': (18, 6, (255, 160, 0, 255)),        # 3 frames
    'bullet4': (12, 6, (255, 255, 255, 255)), 'bullet5': (12, 6, (0, 255, 255, 255)),
    'bullet6': (12, 6, (0, 200, 255, 255)), 'bullet7': (12, 6, (0, 150, 255, 255)),
    'bullet8': (12, 6, (150, 255, 150, 255)), 'bullet9': (16, 8, (255, 100, 255, 255)),
    'bullet10': (12, 6, (255, 150, 255, 255)),
    'bullet11': (12, 12, (255, 80, 80, 255)),      # 2 frames by 2 rows
    'explode1': (100, 20, (255, 120, 0, 160)), 'explode2': (100, 20, (255, 90, 0, 160)),
    'explode3': (120, 20, (255, 60, 0, 160)), 'explode4': (100, 20, (200, 200, 200, 160)),
    'explode5': (120, 20, (255, 255, 120, 160)), 'explode6': (120, 20, (255, 180, 60, 160)),
    'shield': (96, 24, (120, 200, 255, 90)),       # 4 frames
    'control': (176, 26, (50, 50, 50, 255)),
    'props': (80, 40, (255, 215, 0, 255)),         # 4 kinds by 2 frames of 20x20
    'number1': (70, 10, (255, 255, 255, 255)), 'number2': (70, 10, (255, 230, 0, 255)),
    'number3': (74, 10, (255, 255, 255, 255)),     # 10 digits and a colon
    'number4': (70, 10, (0, 255, 0, 255)), 'number5': (70, 10, (0, 200, 255, 255)),
    'number6': (120, 20, (255, 255, 255, 255)),
    'rect': (120, 110, (70, 70, 90, 255)),
    'rect2': (20, 20, (120, 120, 140, 255)), 'rect3': (20, 20, (90, 90, 110, 255)),
    'electric1': (80, 20, (150, 150, 255, 140)), 'electric2': (80, 20, (80, 255, 80, 110)),
    'role0': (56, 80, (180, 80, 80, 255)), 'role1': (56, 80, (80, 140, 200, 255)),
    'role2': (56, 80, (80, 180, 90, 255)), 'role3': (56, 80, (200, 180, 80, 255)),
    'dirt': (4, 12, (110, 90, 60, 255)),           # 3 frames stacked
    'cursor': (24, 48, (255, 255, 0, 120)),        # 2 frames stacked
    'cursor2': (31, 66, (255, 255, 0, 120)),
    'star': (6, 6, (255, 255, 0, 255)),
    'gold': (50, 10, (255, 200, 0, 255)),          # 5 frames
    'score': (176, 208, (30, 30, 60, 255)),
    'arrow1': (40, 20, (255, 255, 255, 255)),      # 2 by 2 arrows
    'arrow2': (64, 16, (255, 80, 80, 200)),        # 4 frames
    'arrow3': (24, 24, (255, 255, 255, 255)),      # 2 by 2 arrows
    'arrow4': (60, 8, (255, 220, 120, 255)),
    'sel_role': (176, 208, (40, 50, 40, 255)),
    'rim1': (120, 120, (100, 80, 60, 255)), 'rim2': (16, 16, (100, 80, 60, 255)),
    'rim3': (16, 16, (100, 80, 60, 255)),
    'plane': (44, 52, (160, 160, 170, 200)),
}
for n in range(1, 19):
    IMAGES['tank%d' % n] = (20, 60, (60 + n * 8, 200 - n * 8, 90, 255) if n <= 12 else (200, 60, 40, 255))
for n in range(1, 14):
    IMAGES['clue%d' % n] = (120, 24, (20, 20, 20, 200))

# The element sheet: 100 tiles of 20x20, tile k drawing map id k + 1, coloured by kind of id.
TILE_COLOURS = [((1, 37), (70, 120, 60)), ((38, 39), (30, 80, 30)), ((40, 40), (170, 220, 255)),
                ((41, 46), (90, 110, 70)), ((47, 50), (120, 60, 150)), ((51, 53), (240, 140, 0)),
                ((54, 63), (150, 90, 50)), ((64, 64), (120, 120, 120)), ((65, 72), (200, 40, 40)),
                ((73, 77), (40, 200, 200)), ((78, 85), (220, 220, 40)), ((86, 93), (200, 40, 200)),
                ((94, 95), (240, 240, 255)), ((96, 99), (200, 170, 120)), ((100, 100), (70, 120, 60))]


def tile_colour(x, y):
    tile_id = (y // 20) * 10 + x // 20 + 1
    for (low, high), rgb in TILE_COLOURS:
        if low <= tile_id <= high:
            return rgb + (255,)


# One plain layout for every level, 12 columns by 14 rows. '.' open ground, 'S' spawn going down
# (49), 'B' brick (54), 'W' wall (64), 'P' player start (100), 'C' core (94).
LAYOUT = [
    '..S......S..',
    '............',
    '.BB..WW..BB.',
    '............',
    'W...B..B...W',
    '............',
    '.B..WWWW..B.',
    '............',
    '..B......B..',
    '............',
    '.W........W.',
    '..P.........',
    '.....C......',
    '............',
]
OBJECT_IDS = {'.': 0, 'S': 49, 'B': 54, 'W': 64, 'P': 100, 'C': 94}


def write_map(folder, number):
    rows, cols = len(LAYOUT), len(LAYOUT[0])
    write('%s/map%d_map0.txt' % (folder, number), bytes([rows, cols]) + bytes([1] * rows * cols))
    write('%s/map%d_map1.txt' % (folder, number), bytes(OBJECT_IDS[c] for row in LAYOUT for c in row))


# A format 0 MIDI file whose one track holds a single silent bar.
SILENT_MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 5) + b'\x83\x00\xff\x2f\x00'

if __name__ == '__main__':
    for name, (width, height, colour) in IMAGES.items():
        flat('image/%s.png' % name, width, height, colour)
    write('image/element.png', png(200, 200, tile_colour))
    flat('logo/logo1.png', 120, 60, (200, 200, 200, 255))
    flat('logo/logo2.png', 120, 60, (120, 160, 220, 255))
    flat('logo/sound.png', 140, 20, (230, 230, 230, 255))   # 7 cells; the first two are the soft keys
    for level in range(20):
        write_map('drama_map', level)
    for level in range(5):
        write_map('td_map', level)
    write_map('exist_map', 0)
    for track in ('title', 'bg1', 'shop'):
        write('audio/%s.mid' % track, SILENT_MIDI)
