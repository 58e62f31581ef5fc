#!/usr/bin/env python3
"""Writes the game's resource archive, src/main/resources/gamelib.0, from tools/archive.txt.

The archive is the plainest one the game's code reads: one part, a header of two ints (0 and the
whole size), a short count and an int offset a record, then the records. A record is a flag byte
(0), an int count of shorts (0), an int count of entries, an int count of inline values, then its
entries. The list in archive.txt is read as words; '#' starts a comment. A record starts with
'record N' and holds tagged values:

  null                  no value
  ref N                 back-reference to value N (the dependencies' entries, then this
                        record's inline values). In the screens' packages (SCREENS) N is
                        written as if package 79L were empty: from 1 on it moves by 79L's count
  short N / byte N / bool N / int N
  text "..."            a zero-terminated Latin-1 text (type 11)
  shorts N ...  ;       a short array (type 10)
  ints N ...            an int list (type 13): N, then N ints
  rgb R G B             three unsigned bytes (type 28)
  vec T A B C NODE      a translation (type 25) or a scale (type 41): three ints in 16.16, then
                        the node it moves (a value); quat W X Y Z NODE a rotation (type 26): four
                        ints in 4.28 (268435456 is 1.0), then the node it turns
  group { nodes }       a group of 3D nodes (type 27)
  widget T X Y W H AXIS W0 BOOL INDEX { children }          a widget of type T; type 1 (a
                        sprite widget) takes its sprite sheet value after the children, type 12
                        (a text; BOOL multi-line, INDEX 0 left, 1 centred, 2 right) its font and
                        its string values, type 38 (a text input) its label value (a text),
                        the most characters it takes and the characters it takes (a text)
  option X Y W H AXIS W0 BOOL INDEX { children } CMD ON [focus VALUE]
                        an option (type 35): the widget fields, then the command byte it sends
                        when chosen, whether it is enabled (0 or 1), and the widget that takes the
                        focus in its place (null when 'focus' is left out)
  list T X Y W H AXIS W0 BOOL INDEX { children } FWD BACK VIEW BOOL BOOL CAPACITY { items }
                        a list of type T (36 or 37); FWD, BACK and VIEW are values
  palette B N RGB...    a palette (type 5, unpacked: flag N, then N*3+4 bytes in hex, or N*3
                        bytes and the PNG chunk CRC is added)
  picture W H PALETTE   a flat W x H picture (type 4): an indexed PNG, every pixel entry 0,
                        written without its PLTE chunk, which the game fills from PALETTE
  frames N ... ;        a frame table (type 3), eight shorts a frame: source x, y, width,
                        height, offset x, y, full width, height
  sprites PICTURE FRAMES  a sprite sheet (type 2) of two values
  clock                 a clock (type 8) with no fields of its own: the parts a screen plays
  rect X Y W H R G B    a solid colour rectangle (type 7): its box, then three unsigned bytes
  metrics HEIGHT SPACING FROM TO GLYPH ... ;
                        font metrics (type 15): the characters FROM to TO take frame GLYPH of the
                        font's sprite sheet, all others none; then line height and spacing
  font METRICS SPRITES  a font (type 42) of two values: its metrics and its glyphs' sprite sheet
  mesh X Y Z CX CY CZ R APPEARANCE VERTICES STRIPS
                        a mesh (type 29): its translation, its bounding sphere (centre and
                        radius), all ints in 16.16, then three values: its appearance, its vertex
                        buffer and its triangle strips (null null null: a place with no mesh)
  appearance            an appearance (type 30): the default one, nothing more
  vertices N X Y Z ... SCALE COLOR
                        a vertex buffer (type 23): N vertices of three shorts, the scale in 16.16
                        M3G applies to them and the one colour (0xAARRGGBB) every vertex takes
  strips N L ...        triangle strips over the vertices in turn (type 24): N lengths
  sound NOTE            a sound (type 14): a one-note MIDI file (NOTE its key, 0 to 127) and its
                        MIME type, audio/midi

Usage: python3 tools/make_archive.py   (from the project root)
"""
import os, re, struct, sys, zlib

# The screens' packages take the entries of 77, 78L, 5, 79L, 4 and 3 before their own
# (GameScreen.mapFormats). 79L, the texts a screen takes by id (records 87 to 91, one a language),
# grows with the texts; a screen's refs past package 5's one entry (the font) move by its count,
# so that the screens need no renumbering.
SCREENS = {49, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65, 66, 67, 68, 69, 70, 71, 72, 73, 76}
TEXTS = (87, 88, 89, 90, 91)

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE = os.path.join(HERE, "archive.txt")
TARGET = os.path.join(HERE, "..", "src", "main", "resources", "gamelib.0")


def tokens(text):
    for line in text.splitlines():
        for m in re.finditer(r'"([^"]*)"|(\S+)', strip_comment(line)):
            yield ("str", m.group(1)) if m.group(1) is not None else ("word", m.group(2))


def strip_comment(line):
    quoted = False
    for i, c in enumerate(line):
        if c == '"':
            quoted = not quoted
        elif c == "#" and not quoted:
            return line[:i]
    return line


class Writer:
    def __init__(self, words):
        self.words = words
        self.pos = 0
        self.inline = 0
        self.shift = 0

    def next(self):
        word = self.words[self.pos]
        self.pos += 1
        return word[1]

    def num(self):
        return int(self.next(), 0)

    def value(self):
        kind = self.next()
        if kind == "null":
            return struct.pack(">h", 1)
        if kind == "ref":
            number = self.num()
            return struct.pack(">h", number + (self.shift if number > 0 else 0) + 2)
        self.inline += 1
        head = struct.pack(">h", 0)
        if kind == "short":
            return head + struct.pack(">bh", -4, self.num())
        if kind == "byte":
            return head + struct.pack(">bb", -3, self.num())
        if kind == "bool":
            return head + struct.pack(">bb", -2, self.num())
        if kind == "int":
            return head + struct.pack(">bi", 17, self.num())
        if kind == "text":
            data = self.next().encode("latin-1") + b"\0"
            return head + struct.pack(">bh", 11, len(data)) + data
        if kind == "shorts":
            items = []
            while self.words[self.pos][1] != ";":
                items.append(self.num())
            self.pos += 1
            return head + struct.pack(">bh", 10, len(items)) + struct.pack(">%dh" % len(items), *items)
        if kind == "ints":
            count = self.num()
            return head + struct.pack(">bi%di" % count, 13, count, *(self.num() for _ in range(count)))
        if kind == "rgb":
            return head + struct.pack(">bBBB", 28, self.num(), self.num(), self.num())
        if kind == "clock":
            return head + struct.pack(">b", 8)
        if kind == "rect":
            return head + struct.pack(">b4h3B", 7, *(self.num() for _ in range(7)))
        if kind == "vec":
            return head + struct.pack(">biii", self.num(), self.num(), self.num(), self.num()) + self.value()
        if kind == "quat":
            return head + struct.pack(">biiii", 26, self.num(), self.num(), self.num(), self.num()) + self.value()
        if kind == "group":
            items = self.block()
            return head + struct.pack(">bh", 27, len(items)) + b"".join(items)
        if kind == "palette":
            flag = self.num()
            count = self.num()
            data = bytes.fromhex(self.next())
            if len(data) == count * 3:
                data += struct.pack(">I", zlib.crc32(b"PLTE" + data))
            assert flag == 0 and len(data) == count * 3 + 4
            return head + struct.pack(">bbh", 5, flag, count) + data
        if kind == "picture":
            w, h = self.num(), self.num()
            out = head + struct.pack(">b", 4) + self.value()
            rows = (b"\0" * (w + 1)) * h
            png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIbbbbb", w, h, 8, 3, 0, 0, 0))
            png += chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
            return out + struct.pack(">i", len(png)) + png
        if kind == "frames":
            items = []
            while self.words[self.pos][1] != ";":
                items.append(self.num())
            self.pos += 1
            assert len(items) % 8 == 0
            return head + struct.pack(">bh", 3, len(items) // 8) + struct.pack(">%dh" % len(items), *items)
        if kind == "metrics":
            height, spacing = self.num(), self.num()
            glyphs = [255] * 256
            while self.words[self.pos][1] != ";":
                first, last, glyph = self.num(), self.num(), self.num()
                glyphs[first:last + 1] = [glyph] * (last + 1 - first)
            self.pos += 1
            self.inline += 1
            # the character map is an untyped inline value (type 3 without its type byte)
            glyph_map = struct.pack(">hh", 0, 32) + struct.pack(">256h", *glyphs)
            return head + struct.pack(">b", 15) + glyph_map + struct.pack(">ibb", 0, height, spacing)
        if kind == "font":
            return head + struct.pack(">b", 42) + self.value() + self.value()
        if kind == "sound":
            # format 0, one track, 96 ticks a beat: the note on, a beat, the note off, the end
            events = struct.pack(">BBBB", 0, 0x90, self.num(), 100)
            events += struct.pack(">BBBBB", 0x60, 0x80, events[2], 0, 0) + b"\xff\x2f\x00"
            midi = b"MThd" + struct.pack(">ihhh", 6, 0, 1, 96) + b"MTrk" + struct.pack(">i", len(events)) + events
            data = b"audio/midi\0"
            self.inline += 1    # the MIME type is an inline text of its own
            return head + struct.pack(">bi", 14, len(midi)) + midi + struct.pack(">hbh", 0, 11, len(data)) + data
        if kind == "mesh":
            out = head + struct.pack(">b7i", 29, *(self.num() for _ in range(7)))
            return out + self.value() + self.value() + self.value()
        if kind == "appearance":
            return head + struct.pack(">b", 30)
        if kind == "vertices":
            count = self.num()
            items = [self.num() for _ in range(count * 3)]
            return head + struct.pack(">bh%dhiI" % len(items), 23, count, *items, self.num(), self.num())
        if kind == "strips":
            count = self.num()
            return head + struct.pack(">bh%dh" % count, 24, count, *(self.num() for _ in range(count)))
        if kind == "sprites":
            return head + struct.pack(">b", 2) + self.value() + self.value()
        if kind == "option":
            out = head + struct.pack(">b", 35) + self.fields() + struct.pack(">bb", self.num(), self.num())
            if self.pos < len(self.words) and self.words[self.pos][1] == "focus":
                self.pos += 1
                return out + self.value()
            return out + struct.pack(">h", 1)
        if kind in ("widget", "list"):
            widget_type = self.num()
            out = head + struct.pack(">b", widget_type) + self.fields()
            if widget_type == 1:
                out += self.value()
            if widget_type == 12:
                out += self.value() + self.value()
            if widget_type == 38:
                out += self.value() + struct.pack(">h", self.num()) + self.value()
            if kind == "list":
                out += self.value() + self.value() + self.value()
                out += struct.pack(">bb", self.num(), self.num())
                capacity = self.num()
                items = self.block()
                out += struct.pack(">ii", len(items), capacity) + b"".join(items)
            return out
        raise SystemExit("archive.txt: unknown value '%s'" % kind)

    def fields(self):
        x, y, w, h, axis, w0 = (self.num() for _ in range(6))
        flag, index = self.num(), self.num()
        children = self.block()
        return struct.pack(">hhhhhhbbh", x, y, w, h, axis, w0, flag, index, len(children)) + b"".join(children)

    def block(self):
        assert self.next() == "{"
        items = []
        while self.words[self.pos][1] != "}":
            items.append(self.value())
        self.pos += 1
        return items


def chunk(name, data):
    return struct.pack(">I", len(data)) + name + data + struct.pack(">I", zlib.crc32(name + data))


def read(words, counts):
    records = {}
    writer = Writer(words)
    while writer.pos < len(words):
        assert writer.next() == "record"
        number = writer.num()
        writer.inline = 0
        writer.shift = counts.get(TEXTS[0], 0) if number in SCREENS else 0
        entries = []
        while writer.pos < len(words) and words[writer.pos][1] != "record":
            entries.append(writer.value())
        counts[number] = len(entries)
        records[number] = struct.pack(">bii", 0, 0, len(entries)) + struct.pack(">i", writer.inline) + b"".join(entries)
    return records


def main():
    words = list(tokens(open(SOURCE, encoding="utf-8").read()))
    counts = {}
    read(words, counts)
    # every language takes its texts at the same places
    assert len(set(counts.get(n, 0) for n in TEXTS)) == 1
    records = read(words, counts)
    count = max(records) + 1 if records else 0
    head = 8 + 2 + 4 * count
    body = b""
    offsets = []
    for number in range(count):
        offsets.append(head + len(body))
        body += records.get(number, struct.pack(">biii", 0, 0, 0, 0))
    size = head + len(body)
    data = struct.pack(">iih", 0, size, count) + struct.pack(">%di" % count, *offsets) + body
    os.makedirs(os.path.dirname(TARGET), exist_ok=True)
    open(TARGET, "wb").write(data)
    print("gamelib.0: %d records, %d bytes" % (count, size))


if __name__ == "__main__":
    sys.exit(main())
