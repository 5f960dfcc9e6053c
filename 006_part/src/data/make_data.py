#!/usr/bin/env python3
# Writes 006_part's placeholder data (the originals are lost) into src/main/resources:
# text table, view script, level packs, image archives (blank PNGs) and silent sounds.
# Run from 006_part: python3 src/data/make_data.py
import os, struct, subprocess, tempfile

R = 'src/main/resources'
os.makedirs(R + '/img', exist_ok=True)

# ---------------- text table ----------------
T = {}
T[7] = 'pack'
T[8] = 'views'
T[0] = 'Play'; T[1] = 'Options'; T[2] = 'Help'; T[3] = 'Exit'
T[4] = 'Back'; T[5] = 'Menu'; T[6] = 'presents'
T[9] = 'Tournament'; T[10] = 'Three stages in a row: your scores add up.'
T[11] = 'Sound: on'; T[12] = 'Sound: off'
T[13] = 'Start'; T[14] = 'Next'
T[15] = 'Driver name'; T[16] = 'PLAYER  '
T[17] = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .<>'
T[18] = 'Paused'; T[19] = 'Quit'; T[20] = 'Resume'; T[21] = 'Help'
T[22] = 'Ready'; T[23] = 'Set'; T[24] = 'Go!'
T[25] = 'Fall!'; T[26] = 'You fell off the road!'
T[27] = 'Time'; T[28] = 'Distance'; T[29] = 'Laps'; T[30] = 'Bonus'; T[31] = 'Hits'
T[32] = 'TIME'; T[33] = 'POWER'; T[34] = 'Time '; T[35] = ' m'; T[36] = 'Laps: '
T[37] = 'Press 5 to start'; T[38] = 'Combo +100'; T[39] = 'Score'; T[40] = 'False start!'
for i, g in enumerate(['Poor', 'Weak', 'Fair', 'Good', 'Great', 'Superb']):
    T[41 + i] = g + '!'
    T[47 + i] = g + ' run!'
T[53] = 'Stage 1'; T[54] = 'Stage 2'; T[55] = 'Stage 3'; T[56] = 'Total'; T[57] = 'Driver'
T[58] = 'Results'; T[59] = 'Full version'
T[60] = 'The stages are in the full version of the game.'
T[61] = 'Leaving the tournament...'
T[62] = 'Keys scroll along the track to the marker. Press the key shown on an item (2 4 5 6 8, or the joystick) as it reaches the marker: a hit fills the power gauge, a miss drains it and the time gauge. Every third hit in a row gives 100 bonus points. Right soft key or * pauses. Stage 1: pull the rope and run as far as you can. Stage 2: catch up with the pacer and count the laps. Stage 3: keep the bike in the middle lanes; miss too often on one side and you fall.'
T[65] = 'Rabbit race'; T[66] = 'Drag strip'; T[67] = 'Night ride'
T[68] = 'Stage 1: Rabbit race'; T[69] = 'Stage 2: Drag strip'; T[70] = 'Stage 3: Night ride'
T[72] = 'Hit the keys in time to fill the power gauge, then run. Go as far as you can before the time gauge runs out.'
T[73] = 'Hit the keys in time to launch, catch up with the pacer and count as many laps as you can.'
T[74] = 'Three lanes of keys: the left and right ones steer. Ride as far as you can without falling.'
T[76] = 'Start tournament'
T[84] = 'Loading failed'
T[91] = 'Loading'
N = 92
with open(R + '/text.txt', 'w', encoding='utf-8') as f:
    f.write('\n'.join(T.get(i, '-') for i in range(N)))

# ---------------- view script ----------------
def item(resId=0, x=0, y=0, cols=0, rows=0, cellW=0, cellH=0, flags=0, align=0, actions=0,
         frameCount=0, frame=0, varIndex=0, varValue=0, extFlags=0, layout=0, savedSlot=0,
         kind=0, anchorX=0, param=0, period=0, subFlags=0, state=0, fontStyle=72,
         color=0xFFFFFF, hl=0xFFFF00):
    b = struct.pack('>hhhhhhhhbhbbbbhbbbhhi', resId, x, y, cols, rows, cellW, cellH, flags, align,
                    actions, frameCount, frame, varIndex, varValue, extFlags, layout, savedSlot,
                    kind, anchorX, param, period)
    if flags & 2:
        b += struct.pack('>b', subFlags)
    if flags & 1:
        b += struct.pack('>bbii', state, fontStyle, color, hl)
    if flags & 4:
        b += struct.pack('>bi', state, color)
    if flags & 24:
        b += struct.pack('>bii', fontStyle, color, hl)
    return b

def text(resId, x, y, **k):
    k.setdefault('align', 17)
    return item(resId, x, y, flags=1 | k.pop('more', 0), **k)

def back(target=-1, resId=4):
    return text(resId, 234, 312, align=40, actions=4, savedSlot=target)

BG = 0x1A2A4C
views = []
def view(vid, items, score=1, lives=0, timer=0, bg=BG, frame=-1, health=10):
    views.append((vid, struct.pack('>hbiibib', score, lives, timer, bg, len(items), frame, health)
                  + b''.join(items)))

SEL = 1 | 128          # selectable text
ROW = SEL | 512        # selectable list row
# 0: timed splash
view(0, [item(11, 120, 120, flags=2, align=3),
         text(6, 120, 170)], score=1 | 2, lives=7, timer=1500)
# 7: main menu, a list
view(7, [text(9, 120, 90, fontStyle=64),
         text(0, 120, 140, more=ROW, layout=0, actions=1 | 2 | 8 | 16, varIndex=6, varValue=3, savedSlot=9),
         text(1, 120, 158, more=ROW, layout=1, actions=2 | 8 | 16, savedSlot=2),
         text(2, 120, 176, more=ROW, layout=2, actions=2 | 8 | 16, savedSlot=1),
         text(3, 120, 194, more=ROW, layout=3, actions=1 | 2 | 8 | 16, varIndex=0, varValue=1, savedSlot=-2)],
     health=4)
# 1: help, a scrolled text page with arrows
view(1, [text(2, 120, 70, fontStyle=64),
         text(62, 10, 100, align=20, actions=8 | 16, state=8),
         item(12, 120, 290, cellW=16, cellH=16, flags=2, align=33, kind=4),
         back(7)], frame=2, health=9)
# 2: options: a sound cycler bound to state[2], the driver name
view(2, [text(1, 120, 70, fontStyle=64),
         text(11, 120, 140, more=SEL, actions=1 | 2 | 8 | 16 | 32 | 64, frameCount=2, varIndex=2),
         text(15, 120, 170, more=SEL, actions=2 | 8 | 16, savedSlot=4),
         back(7)])
# 4: driver name: entry and character grid
view(4, [text(15, 120, 60, fontStyle=64),
         item(16, 120, 100, cellW=14, cellH=18, flags=8, align=17, frameCount=8, color=0x304070, hl=0x5080C0),
         item(17, 120, 140, cols=10, rows=4, cellW=20, cellH=20, flags=16, align=17,
              actions=128 | 256 | 512 | 1024 | 2048, savedSlot=2, color=0x304070, hl=0xC06020),
         back(2)])
# 9: the tournament start (the availability check sends to 30)
view(9, [text(9, 120, 80, fontStyle=64),
         text(10, 10, 110, align=20, state=8),
         text(76, 120, 200, more=SEL, actions=1 | 2, varIndex=6, varValue=3, extFlags=256, savedSlot=10),
         back(7)], health=4)
# 30: stages need the full version
view(30, [text(59, 120, 80, fontStyle=64),
          text(60, 10, 120, align=20, state=8),
          text(5, 120, 220, more=SEL, actions=2, savedSlot=7),
          back()], health=4)
# 10: stage intro; from the pause menu it is the help page
view(10, [text(68, 120, 70, fontStyle=64, extFlags=2048),
          text(72, 10, 110, align=20, state=8, extFlags=2048),
          text(13, 120, 250, more=SEL, actions=1 | 2, varIndex=1, varValue=1, savedSlot=-2, extFlags=2048)],
     health=6)
# 15/16/17: results of stage 1/2/3 from messages[0..4]
for vid, second in ((15, 28), (16, 29), (17, 28)):
    rows = [text(58, 120, 70, fontStyle=64)]
    for n, label in enumerate((27, second, 30, 31, 39)):
        rows.append(text(label, 30, 110 + 24 * n, align=20))
        rows.append(text(n, 210, 110 + 24 * n, align=24, state=32))
    rows.append(text(14, 120, 260, more=SEL, actions=2, extFlags=2048, savedSlot=7))
    view(vid, rows)
# 27: total of the tournament
rows = [text(56, 120, 70, fontStyle=64), text(57, 30, 100, align=20), text(16, 210, 100, align=24)]
for n, label in enumerate((53, 54, 55, 56)):
    rows.append(text(label, 30, 130 + 24 * n, align=20))
    rows.append(text(n, 210, 130 + 24 * n, align=24, state=32))
rows.append(text(5, 120, 260, more=SEL, actions=2, savedSlot=7))
view(27, rows, score=1 | 4)
# 24: pause menu over the game
view(24, [text(18, 120, 120, fontStyle=64, extFlags=2048),
          text(20, 120, 160, more=SEL, actions=1 | 2 | 8 | 16, varIndex=1, varValue=6, savedSlot=-2),
          text(21, 120, 180, more=SEL, actions=2 | 8 | 16, savedSlot=10),
          text(19, 120, 200, more=SEL, actions=1 | 2 | 8 | 16, varIndex=17, extFlags=2048, savedSlot=-2)],
     score=1)
# 28: leaving a tournament
view(28, [text(61, 120, 160)], score=1 | 2, lives=7, timer=1000)

out = b''
for vid, body in views:
    out += struct.pack('>bi', vid, len(out) + 5 + len(body)) + body
open(R + '/views', 'wb').write(out)

# ---------------- images ----------------
def png(w, h, colour):
    fd, p = tempfile.mkstemp(suffix='.png'); os.close(fd)
    subprocess.check_call(['convert', '-size', '%dx%d' % (w, h), 'xc:' + colour, 'PNG8:' + p])
    b = open(p, 'rb').read(); os.remove(p)
    return b

def archive(name, pngs):
    open(R + '/img/' + name, 'wb').write(b''.join(struct.pack('>i', len(b)) + b for b in pngs))

# slot: (group, index); group 1 = game images, group 2 = view images
archive('1', [png(20, 20, '#203060'), png(23, 28, '#30B040'), png(24, 60, '#E0E0E0')])
archive('2', [png(120, 60, '#4060A0'), png(16, 16, '#A0A0A0')])
sources = [0] * 37
sources[1], sources[2], sources[3] = 0x100, 0x101, 0x102
sources[11], sources[12] = 0x200, 0x201
open(R + '/pack6', 'w').write(' '.join(map(str, sources)) + '\n')

# ---------------- level packs ----------------
def signed(v):
    v &= (1 << 64) - 1
    return v - (1 << 64) if v >> 63 else v

def fill(w, h, colour, sx=0, sy=0):
    return signed(255 | w << 8 | h << 16 | sx << 24 | sy << 32 | colour << 40)

def image(slot, w, h, sx=0, sy=0, ax=0, ay=0):
    return signed(slot | w << 8 | h << 16 | sx << 24 | sy << 32 | ax << 40 | ay << 48)

def cell(img, x=0, y=0, nested=False):
    return (1 << 28 if nested else 0) | (y & 0x3ff) << 18 | (x & 0x3ff) << 8 | img

def images(count, sky, ground):
    d = [fill(1, 1, 0)] * count
    d[0] = fill(120, 170, sky); d[1] = fill(120, 30, ground); d[2] = fill(60, 16, 0xC0C8E0)
    d[3] = fill(120, 32, 0x405030)
    d[4] = fill(8, 8, 0xE04040); d[5] = fill(8, 8, 0xE0A040)
    d[6] = fill(8, 8, 0xFFFFFF); d[7] = fill(8, 8, 0xFFFFFF)
    d[8] = image(2, 23, 28); d[9] = image(2, 23, 28); d[10] = fill(23, 28, 0x202020)
    d[11] = fill(6, 6, 0x808080); d[12] = fill(4, 4, 0x808080)
    d[13] = fill(4, 4, 0x808080); d[14] = fill(6, 6, 0x808080)
    d[18] = fill(10, 10, 0x606060); d[19] = fill(10, 10, 0x606060)
    d[20] = fill(12, 6, 0xFFFF00); d[21] = fill(12, 6, 0xFFFF00)
    d[22] = fill(200, 40, 0x304878)
    for i in range(23, 27):
        d[i] = fill(10, 10, 0x40A0E0 + 0x200000 * (i - 23))
    d[19] = fill(10, 10, 0x606060)
    for i in range(27, 32):
        d[i] = image(1, 20, 20, ax=0, ay=0)
    d[32] = image(3, 24, 60); d[33] = fill(30, 20, 0xD0B090); d[34] = fill(20, 40, 0x4080FF)
    d[35] = fill(20, 30, 0xFF8040); d[36] = fill(24, 56, 0xE06060); d[37] = fill(24, 50, 0x60E060)
    for i in range(44, 48):
        d[i] = fill(6, 6, [0x40FF40, 0xC0FF40, 0xFFC040, 0xFF4040][i - 44])
    return d

def pack(n, imgs, sprites, anims, head):
    lines = head + [str(v) for v in imgs] + [' '.join(map(str, s)) for s in sprites] \
        + [' '.join(str(d << 16 | f) for f, d in a) for a in anims]
    open(R + '/pack%d' % n, 'w').write('\n'.join(lines) + '\n')

def anim(*frames):
    return list(frames)

# stage 1: record 0 rope anchors per sprite, 1..7 rope shapes, images 8.., sprites 61.., anims 88..
spr = [[cell(32)] for _ in range(27)]
spr[0] = [cell(32), cell(2, 9, -10, True)]
spr[1] = [cell(36), cell(2, 9, -10, True)]
for k in range(2, 14):
    spr[k] = [cell(44, 0, 0)]
spr[18] = [cell(33)]; spr[21] = [cell(33, 0, 4)]
rope = ['-1'] * 27
rope[0] = str((0 << 16) | (20 & 255) << 8 | 2)
rope[1] = str((-1 << 16 & 0xffffffff) - (1 << 32) if False else -1 << 16 | (20 << 8) | 2)
shapes = [' '.join(str((y & 255) << 8 | (x & 255)) for x, y in ((20, 4), (40, 10), (60, 14)))] * 7
pack(1, images(53, 0x203870, 0x806040), spr,
     [anim((0, 10)), anim((0, 5), (1, 5)), anim((0, 8), (1, 8)), anim((1, 10), (0, 10), (1, 10)),
      anim((0, 25), (1, 25)), anim((1, 10), (0, 10)), anim((18, 10), (21, 10))],
     [' '.join(rope)] + shapes)
# stage 2 (pack 3): images 0.., sprites 54.., anims 126..
spr = [[cell(32)] for _ in range(72)]
spr[1] = [cell(36)]; spr[2] = [cell(37)]
spr[19] = [cell(34), cell(24, 4, -14, True)]; spr[22] = [cell(34, 0, 4), cell(24, 4, -10, True)]
spr[24] = [cell(23)]
pack(3, images(54, 0x302040, 0x707070), spr,
     [anim((0, 10)), anim((0, 5), (2, 5)), anim((2, 10), (0, 10)), anim((1, 8), (0, 8)),
      anim((0, 15), (2, 15)), anim((2, 10), (0, 10)), anim((0, 10), (1, 10)), anim((1, 20), (0, 20)),
      anim((2, 20), (0, 20)), anim((1, 20), (0, 20)),
      anim((19, 10)), anim((19, 10), (22, 10)), anim((22, 10), (19, 10)), anim((19, 15), (22, 15)),
      anim((22, 15), (19, 15)), anim((19, 10), (22, 10))], [])
# stage 3 (pack 2): images 0.., sprites 61.., anims 119..
spr = [[cell(32)] for _ in range(58)]
spr[0] = [cell(35)]
spr[1] = [cell(32), cell(10, 6, -12, True)]; spr[2] = [cell(36), cell(10, 6, -12, True)]
for k in range(10, 18):
    spr[k] = [cell(6, 0, 0), cell(4, 0, 0)]
pack(2, images(61, 0x101030, 0x303030), spr,
     [anim((0, 10), (0, 10)), anim((1, 10)), anim((1, 10), (2, 10)), anim((1, 8), (2, 8)),
      anim((2, 15), (1, 15), (2, 15)), anim((2, 30), (1, 30)), anim((1, 30), (2, 30)),
      anim((1, 20), (2, 20))], [])

# ---------------- silent sounds ----------------
import wave
for sid in (1, 3):
    w = wave.open(R + '/s%d.wav' % sid, 'wb')
    w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
    w.writeframes(b'\x80' * 2000)
    w.close()
