/**
 * A bitmap font drawn from one of GameCanvas's images. Its description is record id of pack 6:
 * style, image slot, glyph height, first character, then one width per glyph (glyphs sit side by
 * side in the image). load gives null when the pack has no such font, and the system font is used.
 */
class CustomFont {
    /**
     * Must be set through setCanvas before load, which queues the font image on it.
     */
    private static GameCanvas canvas;
    private int style;
    private int image;
    private int height;
    private int first;
    private int[] offsets;
    private int[] widths;

    static void setCanvas(GameCanvas c) {
        canvas = c;
    }

    static CustomFont load(int id) {
        int[] r;
        try {
            r = ResourceLoader.load(ResourceLoader.texts[7], 6).readInts(id);
        } catch (Exception e) {
            return null;
        }
        // A font needs at least five numbers: the four header values and one width.
        if (r == null || r.length < 5) {
            return null;
        }
        CustomFont f = new CustomFont();
        f.style = r[0];
        f.image = r[1];
        f.height = r[2];
        f.first = r[3];
        // For example, widths 6 and 7 give offsets 0 and 6, and the second glyph is the character
        // first + 1.
        f.widths = new int[r.length - 4];
        f.offsets = new int[f.widths.length];
        int x = 0;
        for (int i = 0; i < f.widths.length; i++) {
            f.widths[i] = r[4 + i];
            f.offsets[i] = x;
            x += f.widths[i];
        }
        canvas.queueImage(f.image);
        return f;
    }

    int getStyle() {
        return style;
    }

    private int glyph(char c) {
        int g = c - first;
        // Characters outside the font give -1; they are skipped, taking no width when measured or
        // drawn.
        return g >= 0 && g < widths.length ? g : -1;
    }

    private int measure(char[] chars, int offset, int length) {
        int w = 0;
        for (int i = offset; i < offset + length; i++) {
            int g = glyph(chars[i]);
            if (g != -1) {
                w += widths[g];
            }
        }
        return w;
    }

    int measure(String s) {
        return measure(s.toCharArray(), 0, s.length());
    }

    void drawString(String s, int x, int y, int anchor) {
        draw(s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    void drawGlyphs(int offset, int length, int x, int y, int anchor) {
        // Draws from the shared GameCanvas.charBuffer; offset and length index into it.
        draw(GameCanvas.charBuffer, offset, length, x, y, anchor);
    }

    // Anchor bits as in Graphics: 8 right, 1 centre, 32 bottom, 2 middle.
    private void draw(char[] chars, int offset, int length, int x, int y, int anchor) {
        int w = measure(chars, offset, length);
        if ((anchor & 8) == 8) {
            // Right and centre are both applied when both bits are set; a width of 13 moves a
            // centred string 6 pixels left.
            x -= w;
        }
        if ((anchor & 1) == 1) {
            x -= w >> 1;
        }
        if ((anchor & 32) == 32) {
            y -= height;
        }
        if ((anchor & 2) == 2) {
            y -= height >> 1;
        }
        for (int i = offset; i < offset + length; i++) {
            int g = glyph(chars[i]);
            if (g != -1) {
                // Glyphs are cut from the top row of the image, at offsets[g].
                GameCanvas.drawAligned(image, x, y, widths[g], height, offsets[g], 0);
                x += widths[g];
            }
        }
    }
}
