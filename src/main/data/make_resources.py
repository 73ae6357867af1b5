#!/usr/bin/env python3
# Generator of the plain placeholder data the game reads (src/main/resources/**): /resources.dat,
# flat-colour PNGs, palette blobs, string tables (en, de), aedit animations, maps + spawn files and
# tiny MIDI files. Standard library only; deterministic. Run: python3 src/main/data/make_resources.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')
files = {}                                      # path (no leading '/') -> bytes

# ---- resource names: id = index -------------------------------------------------------------
NAMES = ['/none'] * 110
def name(i, n): NAMES[i] = n
name(0, '/text/strings.bin'); name(1, '/snd/menu.mid'); name(2, '/snd/jingle.mid')
for i in range(7): name(10 + i, '/pal/pal%d.bin' % i)
LEVELS = {0: (36, 37, 'arena0'), 1: (27, 28, 'track1'), 2: (40, 41, 'track2'), 3: (29, 30, 'track3'),
          4: (33, 34, 'arena4'), 5: (31, 32, 'arena5'), 6: (38, 39, 'arena6')}
for lv, (m, s, n) in LEVELS.items(): name(m, '/map/%s.map' % n); name(s, '/map/%s.spn' % n)
name(53, '/anim/splash.txt'); name(77, '/save.bin'); name(78, '/anim/explode.txt')
name(79, '/anim/smoke.txt'); name(100, '/anim/spark.txt'); name(105, '/anim/cursor.txt')
name(109, '/anim/power.txt')
FREE = [i for i in range(110) if NAMES[i] == '/none']

# ---- PNG (indexed, 8 bit) --------------------------------------------------------------------
def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
def png(w, h, pal, pix=lambda x, y: 0):
    raw = b''.join(b'\0' + bytes(pix(x, y) for x in range(w)) for y in range(h))
    plte = b''.join(struct.pack('>I', c)[1:] for c in pal)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# palette blobs: 31 RGB entries (93 bytes); rows {0,6} primary, {6,5} primary, {11,6} light, {17,14} grey
SWATCH = [(0xFF0000, 0x760310), (0x0000FF, 0x000991), (0xFF4EC7, 0xA0317D), (0x39BA00, 0x247400),
          (0xFFEA00, 0xA09200), (0xFF6B2B, 0xC54514), (0x783586, 0x6B277F)]   # = MainMenu.palettes
PAL_ID = [11, 13, 12, 10, 14, 16, 15]          # GameContext.paletteData[k] = id PAL_ID[k]
def light(c): return sum(((((c >> s) & 255) + 255) // 2) << s for s in (16, 8, 0))
def blob(k):
    p = SWATCH[k][0]
    return [p] * 6 + [p] * 5 + [light(p)] * 6 + [0x808080] * 14
for k, rid in enumerate(PAL_ID):
    files[NAMES[rid][1:]] = b''.join(struct.pack('>I', c)[1:] for c in blob(k))

IMAGES = []                                     # (resId, cacheable, w, h)
def image(fname, w, h, colours, pix=lambda x, y: 0, cache=False):
    rid = FREE.pop(0); name(rid, '/img/' + fname)
    files['img/' + fname] = png(w, h, colours, pix)
    IMAGES.append((rid, cache, w, h)); return len(IMAGES) - 1
def flat(fname, w, h, c): return image(fname, w, h, [c])
def diag(fname, wall, floor, kind):             # 48x48 diagonal wall tile (terrain 26..29)
    test = {26: lambda x, y: x + y < 47, 27: lambda x, y: y < x, 28: lambda x, y: x + y > 47,
            29: lambda x, y: x < y}[kind]
    return image(fname, 48, 48, [floor, wall], lambda x, y: 1 if test(x, y) else 0)

S = 218
SPR = [None] * S
def spr(first, count, img):
    for i in range(first, first + count): SPR[i] = img
spr(0, 16, image('craft.png', 28, 28, blob(1),                 # key 0: PLTE replaced by paletteBuffer; pixels in
                lambda x, y: 11 if min(x, y, 27 - x, 27 - y) < 3 else 6 if 11 <= x <= 16 else 0, cache=True))
                                                # the 3 paint rows: body 0, stripes 6, trim 11
spr(16, 16, flat('enemy.png', 28, 28, 0xF4F4F4))
# tile id -> terrain: 0 solid (not drawn), 1 floor, 2..5 walls, 6..9 diagonals 26..29, 10 solid block
TERRAIN = [0, 1, 2, 3, 4, 5, 26, 27, 28, 29, 0]
for base, th, floor, wall in ((32, 't1', 0x404850, 0x8C7B6B), (57, 't0', 0x5C5040, 0xB07840)):
    solid = flat(th + '_solid.png', 48, 48, 0x202020)
    wimg = flat(th + '_wall.png', 48, 48, wall)
    tiles = [solid, flat(th + '_floor.png', 48, 48, floor)] + [wimg] * 4
    tiles += [diag('%s_d%d.png' % (th, k), wall, floor, k) for k in (26, 27, 28, 29)] + [solid]
    for t, img in enumerate(tiles): SPR[base + t] = img
spr(83, 70, flat('object.png', 16, 16, 0x909090))
SPR[155] = flat('splash.png', 120, 60, 0x2050C0)
SPR[160] = flat('logo.png', 120, 60, 0xC07020)
for i, c in enumerate([0x8C7B6B, 0xB07840, 0x404850, 0xC0A060, 0x6070A0, 0x507050, 0xA08060]):
    SPR[162 + i] = flat('prev%d.png' % i, 80, 80, c)
SPR[169] = flat('header.png', 176, 220, 0x303880)   # menu backgrounds, drawn at the top centre: screen size
SPR[170] = flat('bar.png', 176, 220, 0x202850)
SPR[171] = flat('banner.png', 40, 12, 0xD0A020)    # badge at the bottom of 169 when all stages are won
for i, c in enumerate([0x30C030, 0xC0C030, 0xE08020, 0xE02020, 0x404040]):
    SPR[172 + i] = flat('dmg%d.png' % i, 32, 32, c)
SPR[177] = flat('up.png', 10, 6, 0xFFFFFF); SPR[178] = flat('down.png', 10, 6, 0xFFFFFF)
SPR[180] = SPR[210] = flat('bullet.png', 10, 10, 0xFFD040)
SPR[181] = flat('left.png', 6, 10, 0xFFFFFF); SPR[182] = flat('right.png', 6, 10, 0xFFFFFF)
for i, (s, c) in enumerate([(12, 0xFFFF80), (20, 0xFFC040), (28, 0xFF8020), (36, 0xC04010)]):
    SPR[184 + i] = flat('ex%d.png' % i, s, s, c)
SPR[192] = flat('smoke0.png', 16, 16, 0x505050); SPR[193] = flat('smoke1.png', 16, 16, 0x787878)
for i, (s, c) in enumerate([(8, 0xFFFF40), (12, 0xFFA020), (6, 0xFFFFFF)]):
    SPR[206 + i] = flat('spark%d.png' % i, s, s, c)
SPR[209] = flat('boom.png', 32, 32, 0xFF6010)
for i, c in enumerate([0xFFE060, 0xFFB030, 0xFF8010]): SPR[211 + i] = flat('cur%d.png' % i, 10, 10, c)
for i, c in enumerate([0xFF4040, 0x40E040, 0x40A0FF, 0xFFFF40]):   # anim #i shows kind: power, repair, grip, shield
    SPR[214 + i] = flat('pow%d.png' % i, 16, 16, c)
dummy = flat('dummy.png', 8, 8, 0x606060)
SPR = [dummy if s is None else s for s in SPR]

# ---- aedit animations (AnimFrame) -------------------------------------------------------------
def aedit(anims):    # anims: [(name, unitMs, [[(tile, x, y)], ...cells])]
    out = ['aedit 2 2 0 %d' % len(anims)]
    for n, unit, cells in anims:
        out.append('%s %d %d' % (n, unit, len(cells)))
        out += ['1 %d %s' % (len(c), ' '.join('%d %d %d 0' % p for p in c)) for c in cells]
    return ('\n'.join(out) + '\n').encode()
def anim(rid, anims): files[NAMES[rid][1:]] = aedit(anims)
anim(53, [('splash', 2000, [[(0, -60, -30)]])])
anim(100, [('spark', 60, [[(1, -4, -4)], [(2, -6, -6)], [(3, -3, -3)]])])
anim(78, [('explode', 100, [[(t, -s // 2, -s // 2)] for t, s in ((1, 12), (2, 20), (3, 28), (4, 36))])])
anim(79, [('smoke', 200, [[(1, -8, -8)], [(2, -8, -8)]])])
anim(105, [('still', 1000, [[(0, -5, 0)]]), ('blink', 150, [[(t, -5, 0)] for t in (1, 2, 3, 2)])])
anim(109, [('power%d' % k, 250, [[(k, -8, -8)], [(k, -8, -10)]]) for k in range(4)])

# ---- maps and spawn files (TileMap) ------------------------------------------------------------
def mapfile(g):
    W, H = len(g[0]), len(g)
    head = b'\0' * 8 + bytes([W, H, len(TERRAIN)]) + b''.join(bytes([t]) + b'\0' * 9 for t in TERRAIN)
    return head + bytes(v for row in g for v in row)
def box(W, H):
    g = [[1] * W for _ in range(H)]
    for x in range(W): g[0][x], g[H - 1][x] = 4, 2
    for y in range(H): g[y][0], g[y][W - 1] = 3, 5
    g[0][0] = g[0][W - 1] = g[H - 1][0] = g[H - 1][W - 1] = 10
    return g
def block(g, x0, y0, x1, y1):                  # wall block, free sides outward, cut corners
    for x in range(x0, x1 + 1): g[y0][x], g[y1][x] = 2, 4
    for y in range(y0, y1 + 1): g[y][x0], g[y][x1] = 5, 3
    for y in range(y0 + 1, y1):
        for x in range(x0 + 1, x1): g[y][x] = 10
    g[y0][x0], g[y0][x1], g[y1][x0], g[y1][x1] = 8, 9, 7, 6
def spawn(starts, pairs):
    d = struct.pack('<H', 3 * len(starts)) + b''.join(bytes([0, x, y]) for x, y in starts)
    pts = [p for pr in pairs for p in pr]
    return d + bytes([1, len(pts)]) + b''.join(bytes(p) for p in pts) + b'\0' * 12 + struct.pack('<H', 0)
def ring(W, H, L):   # lap track, lane L wide; clockwise: grid on the top lane facing right (heading 330)
    g = box(W, H); block(g, L + 1, L + 1, W - 2 - L, H - 2 - L)
    starts = [(L + 3 - i // 4, 1 + i % 4) for i in range(8)]
    mx, b1, b2 = W // 2 - 1, H // 3, 2 * H // 3 - 2
    pairs = [((mx, 0), (mx + 2, L + 1)), ((W - 2 - L, b1), (W - 1, b1 + 2)), ((W - 2 - L, b2), (W - 1, b2 + 2)),
             ((mx + 2, H - 2 - L), (mx, H - 1)), ((0, b2 + 2), (L + 1, b2)), ((0, b1 + 2), (L + 1, b1)),
             ((0, 0), (L + 1, L + 1))]         # bands 2 tiles deep; last pair (finish) is the corner before the grid
    return g, starts, pairs
def arena(W, H, pillars):
    g = box(W, H)
    for x, y in pillars: g[y][x], g[y][x + 1], g[y + 1][x], g[y + 1][x + 1] = 8, 9, 7, 6
    cx = W // 2
    starts = [(cx - 2 + i % 4, 4 - i // 4) for i in range(8)]
    qx, qy = (W // 4, 3 * W // 4), (H // 4, 3 * H // 4)
    pairs = [((qx[0] - 1, qy[0] - 1), (qx[0] + 1, qy[0] + 1)), ((qx[1] - 1, qy[0] - 1), (qx[1] + 1, qy[0] + 1)),
             ((qx[1] - 1, qy[1] - 1), (qx[1] + 1, qy[1] + 1)), ((qx[0] - 1, qy[1] - 1), (qx[0] + 1, qy[1] + 1))]
    return g, starts, pairs
TRACKS = {0: arena(20, 20, []), 1: ring(24, 24, 5), 2: ring(22, 26, 5), 3: ring(30, 20, 5),
          4: arena(22, 22, [(10, 12)]), 5: arena(24, 20, [(7, 11), (15, 11)]),
          6: arena(22, 22, [(7, 9), (13, 9), (7, 12), (13, 12)])}
for lv, (g, starts, pairs) in TRACKS.items():
    m, s, _ = LEVELS[lv]
    files[NAMES[m][1:]] = mapfile(g); files[NAMES[s][1:]] = spawn(starts, pairs)

# ---- MIDI (format 0, one track, End of Track) --------------------------------------------------
def midi(notes, tick=96):
    ev = b'\x00\xc0\x00'
    for n in notes: ev += bytes([0, 0x90, n, 0x64, tick, 0x80, n, 0x40])   # tick < 128: one-byte delta
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev
files['snd/menu.mid'] = midi([60, 64, 67, 64, 62, 65, 69, 65])
files['snd/jingle.mid'] = midi([60, 64, 67, 72], 48)

# ---- string tables -------------------------------------------------------------------------
# strings.txt lines: id|English|German ('\n' = line break); ids not listed get '#id'
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'strings.txt'), encoding='utf-8') as f:
    TEXT = f.read().splitlines()
TABLE = {'en': {}, 'de': {}}
for line in TEXT:
    if line.strip() and not line.startswith('#'):
        i, en, de = line.split('|')
        TABLE['en'][int(i)], TABLE['de'][int(i)] = en.replace('\\n', '\n'), de.replace('\\n', '\n')
PARTS = [(95, 'left plating', 'Panzer links'), (100, 'engine', 'Motor'), (101, 'left wheels', 'Räder links'),
         (102, 'steering', 'Lenkung'), (97, 'fuel tank', 'Tank'), (98, 'chassis', 'Fahrgestell'),
         (99, 'right wheels', 'Räder rechts'), (96, 'right plating', 'Panzer rechts')]
LV = [('light damage.', 'leicht beschädigt.'), ('heavy damage.', 'schwer beschädigt.'),
      ('nearly broken.', 'fast kaputt.')]
for r, (lid, en, de) in enumerate(PARTS):
    TABLE['en'][lid], TABLE['de'][lid] = en.capitalize(), de
    for k, (le, ld) in enumerate(LV):
        TABLE['en'][116 + 3 * r + k], TABLE['de'][116 + 3 * r + k] = en.capitalize() + ': ' + le, de + ': ' + ld
def utf(s):
    b = s.encode('utf-8'); assert len(b) < 65536 and '\0' not in s
    return struct.pack('>H', len(b)) + b
for loc, t in TABLE.items():
    texts = [t.get(i, '#%d' % i) for i in range(287)]
    files['text/strings_%s.bin' % loc] = utf(''.join(texts)) + utf(''.join(chr(len(x)) for x in texts))

# ---- /resources.dat ------------------------------------------------------------------------
def str8(s): return bytes([len(s)]) + s.encode('ascii')
d = b'\1\0\0' + struct.pack('>H', len(NAMES)) + b''.join(str8(n) for n in NAMES)
d += struct.pack('>iH', 1000000, S) + b''.join(struct.pack('>h', r) for r in SPR)          # Painter
d += struct.pack('>H', len(IMAGES)) + b''.join(struct.pack('>HBhh', *i) for i in IMAGES)
d += struct.pack('>HH', 0, 0)                                                                # C, M
FONTS = [(0, 1, 0, 1, 12, 0xFFE060), (0, 0, 8, 1, 10, 0xFFFFFF)]   # 0 bold medium titles, 1 plain small
d += struct.pack('>H', len(FONTS)) + b''.join(struct.pack('>bbbhhi', *f) for f in FONTS)
d += struct.pack('>H4hH', 4, 0, 0, 0, 1, 2) + struct.pack('>HBHB', 1, 3, 2, 3)              # sounds
d += struct.pack('>H', 0)                                                                    # string table id
d += struct.pack('>HB', 0, 2) + str8('en') + utf('English') + str8('de') + utf('Deutsch')
d += struct.pack('>hhh', 1, 77, 1)                                                           # id 77: record store
files['resources.dat'] = d

for p, b in sorted(files.items()):
    path = os.path.join(OUT, p); os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f: f.write(b)
print('%d files, %d images, %d sprites' % (len(files), len(IMAGES), S))
