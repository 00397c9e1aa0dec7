import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite and bitmap font: palettes, modules (images), frames (module lists), timed animations
 * (frame lists) and an optional charmap (char to glyph module), in the payload layout that
 * parse() reads and src/packer/Packer.java writes.
 */
final class Cursor
{
    static int textWidth;
    static int textHeight;
    static int pointerX = -1;
    static int pointerY = -1;
    // Pool 0 = level actor sprites, pool 1 = tile layers; bookkeeping only, rows never null.
    static Image[][] sharedCache = new Image[2][0];
    static Cursor[] weaponSprites = new Cursor[11];
    static Cursor[] vehicleSprites = new Cursor[11];
    static Cursor[] pickupSprites = new Cursor[3];
    private static boolean rangePending;
    private static int rangeStart;
    private static int rangeEnd;
    // Wrap width of drawParagraph; its callers give none.
    private static final int PARAGRAPH_WIDTH = 300;

    int paletteCount = 1;
    Image[][] imageCache = new Image[1][0];
    int animIndex = -1;
    private int palette;
    private int[][] palettes = new int[1][];
    private int moduleCount;
    private int[] moduleWidth;
    private int[] moduleHeight;
    private byte[] moduleEncoding;
    private int[] moduleOffset;
    // Raw payload; null once releaseData has run.
    private byte[] data;
    // Per frame: n x {module, dx, dy, flags}.
    private int[][] frames = new int[0][];
    // Per animation: n x {frame, duration, dx, dy, flags}.
    private int[][] anims = new int[0][];
    // Glyph module per char code, -1 = none.
    private short[] glyphs;
    private int lineHeight;
    private int spaceAdvance;
    private int letterSpacing;
    private int position;

    void load(byte[] data, int offset, int id) {
        this.data = data;
        position = offset;
        palettes = new int[1][];
        paletteCount = 1;
        moduleCount = 0;
        frames = new int[0][];
        anims = new int[0][];
        glyphs = null;
        if (data != null) {
            parse();
        }
        imageCache = new Image[paletteCount][moduleCount];
        palette = 0;
        animIndex = -1;
        if (glyphs != null) {
            textHeight = lineHeight;
        }
    }

    private void parse() {
        readUnsignedByte(); // version
        int count = readUnsignedByte();
        int colourCount = readUnsignedByte();
        paletteCount = count > 0 ? count : 1;
        palettes = new int[paletteCount][];
        for (int p = 0; p < count; p++) {
            int[] colour = new int[colourCount];
            for (int c = 0; c < colourCount; c++) {
                colour[c] = readUnsignedShort() | readUnsignedShort() << 16;
            }
            palettes[p] = colour;
        }
        count = readUnsignedShort();
        moduleWidth = new int[count];
        moduleHeight = new int[count];
        moduleEncoding = new byte[count];
        moduleOffset = new int[count];
        moduleCount = count;
        for (int m = 0; m < count; m++) {
            moduleWidth[m] = readUnsignedShort();
            moduleHeight[m] = readUnsignedShort();
            moduleEncoding[m] = (byte) readUnsignedByte();
            moduleOffset[m] = position;
            position += moduleEncoding[m] == 0 ? 1 : moduleWidth[m] * moduleHeight[m];
        }
        frames = new int[readUnsignedShort()][];
        for (int f = 0; f < frames.length; f++) {
            int[] parts = new int[readUnsignedByte() * 4];
            for (int i = 0; i < parts.length; i += 4) {
                parts[i] = readUnsignedShort();
                parts[i + 1] = (short) readUnsignedShort();
                parts[i + 2] = (short) readUnsignedShort();
                parts[i + 3] = readUnsignedByte();
            }
            frames[f] = parts;
        }
        anims = new int[readUnsignedShort()][];
        for (int a = 0; a < anims.length; a++) {
            int[] steps = new int[readUnsignedByte() * 5];
            for (int i = 0; i < steps.length; i += 5) {
                steps[i] = readUnsignedShort();
                steps[i + 1] = readUnsignedByte();
                steps[i + 2] = (short) readUnsignedShort();
                steps[i + 3] = (short) readUnsignedShort();
                steps[i + 4] = readUnsignedByte();
            }
            anims[a] = steps;
        }
        count = readUnsignedShort();
        if (count > 0) {
            int[] chars = new int[count];
            int[] modules = new int[count];
            int maxChar = 0;
            for (int i = 0; i < count; i++) {
                chars[i] = readUnsignedShort();
                modules[i] = readUnsignedShort();
                maxChar = Math.max(maxChar, chars[i]);
            }
            lineHeight = readUnsignedByte();
            spaceAdvance = readUnsignedByte();
            letterSpacing = data[position++];
            short[] map = new short[maxChar + 1];
            for (int i = 0; i <= maxChar; i++) {
                map[i] = -1;
            }
            for (int i = 0; i < count; i++) {
                map[chars[i]] = (short) modules[i];
            }
            glyphs = map;
        }
    }

    private int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    private int readUnsignedShort() {
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    /** Builds the images of modules firstModule..lastModule (-1 = last) in palette pal; every caller passes copyFromPal -1. */
    void buildCache(int pal, int firstModule, int lastModule, int copyFromPal) {
        if (pal < 0 || pal >= paletteCount) {
            return;
        }
        if (lastModule < 0 || lastModule >= moduleCount) {
            lastModule = moduleCount - 1;
        }
        for (int m = Math.max(firstModule, 0); m <= lastModule; m++) {
            imageCache[pal][m] = createImage(pal, m);
        }
    }

    /** Drops the raw pixel data; only images already built can draw afterwards. */
    void releaseData() {
        data = null;
    }

    void cachePalette(int pal) {
        buildCache(pal, 0, -1, -1);
    }

    void setPalette(int pal) {
        palette = pal;
    }

    int getPalette() {
        return palette;
    }

    private Image createImage(int pal, int module) {
        int width = moduleWidth[module];
        int height = moduleHeight[module];
        int[] colour = palettes[pal];
        int offset = moduleOffset[module];
        boolean solid = moduleEncoding[module] == 0;
        if (data == null || colour == null || width <= 0 || height <= 0 || offset + (solid ? 1 : width * height) > data.length) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int index = data[solid ? offset : offset + i] & 0xff;
            argb[i] = index < colour.length ? colour[index] : 0;
        }
        return Image.createRGBImage(argb, width, height, true);
    }

    /** Image of a module in the current palette (palette 0 when out of range), built on demand. */
    private Image getImage(int module) {
        if (module < 0 || module >= moduleCount) {
            return null;
        }
        int pal = palette >= 0 && palette < paletteCount ? palette : 0;
        Image image = imageCache[pal][module];
        if (image == null && data != null) {
            image = imageCache[pal][module] = createImage(pal, module);
        }
        return image;
    }

    private static int transform(int flags) {
        switch (flags & 3) {
            case 1:
                return Sprite.TRANS_MIRROR;
            case 2:
                return Sprite.TRANS_MIRROR_ROT180;
            case 3:
                return Sprite.TRANS_ROT180;
        }
        return Sprite.TRANS_NONE;
    }

    /** Draws a module with its top-left at (x, y); flags bit 0 mirrors in x, bit 1 in y. */
    void drawModule(Graphics g, int module, int x, int y, int flags) {
        Image image = getImage(module);
        if (g != null && image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(flags), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws every part of a frame around the origin (x + hx, y + hy), mirrored per flags. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (frame < 0 || frame >= frames.length || frames[frame] == null) {
            return;
        }
        int[] parts = frames[frame];
        x += hx;
        y += hy;
        for (int i = 0; i + 3 < parts.length; i += 4) {
            int module = parts[i];
            if (module >= moduleCount) {
                continue;
            }
            int px = (flags & 1) != 0 ? x - parts[i + 1] - moduleWidth[module] : x + parts[i + 1];
            int py = (flags & 2) != 0 ? y - parts[i + 2] - moduleHeight[module] : y + parts[i + 2];
            drawModule(g, module, px, py, flags ^ parts[i + 3]);
        }
    }

    /** Draws frame aframe of animation anim at (x, y) plus its offset, mirrored per flags. */
    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        int[] steps = animStep(anim, aframe);
        if (steps == null) {
            return;
        }
        int i = aframe * 5;
        x += (flags & 1) != 0 ? -steps[i + 2] : steps[i + 2];
        y += (flags & 2) != 0 ? -steps[i + 3] : steps[i + 3];
        drawFrame(g, steps[i], x, y, flags ^ steps[i + 4], hx, hy);
    }

    /** Steps of animation anim when aframe is one of its frames, else null. */
    private int[] animStep(int anim, int aframe) {
        if (anim < 0 || anim >= anims.length || anims[anim] == null || aframe < 0 || aframe * 5 + 4 >= anims[anim].length) {
            return null;
        }
        return anims[anim];
    }

    /** Number of frames of animation anim, at least 1. */
    int getFrameCount(int anim) {
        if (anim < 0 || anim >= anims.length || anims[anim] == null || anims[anim].length < 5) {
            return 1;
        }
        return anims[anim].length / 5;
    }

    // Ticks that frame aframe of animation anim lasts, >= 1 (1 when out of range).
    int getAnimFrameDuration(int anim, int aframe) {
        int[] steps = animStep(anim, aframe);
        return steps == null ? 1 : Math.max(steps[aframe * 5 + 1], 1);
    }

    // out[0..3] = {left, top, right, bottom} of frame aframe of anim around the origin (mirrored when flipX); 0s when none.
    void getAnimFrameRect(int anim, int aframe, boolean flipX, int[] out) {
        if (out == null || out.length < 4) {
            return;
        }
        out[0] = out[1] = out[2] = out[3] = 0;
        int[] steps = animStep(anim, aframe);
        if (steps == null) {
            return;
        }
        int i = aframe * 5;
        int frame = steps[i];
        if (frame < 0 || frame >= frames.length || frames[frame] == null) {
            return;
        }
        int flags = (flipX ? 1 : 0) ^ steps[i + 4];
        int x = flipX ? -steps[i + 2] : steps[i + 2];
        int y = steps[i + 3];
        int[] parts = frames[frame];
        boolean empty = true;
        for (int p = 0; p + 3 < parts.length; p += 4) {
            int module = parts[p];
            if (module >= moduleCount) {
                continue;
            }
            int width = moduleWidth[module];
            int height = moduleHeight[module];
            int left = x + ((flags & 1) != 0 ? -parts[p + 1] - width : parts[p + 1]);
            int top = y + ((flags & 2) != 0 ? -parts[p + 2] - height : parts[p + 2]);
            if (empty || left < out[0]) {
                out[0] = left;
            }
            if (empty || top < out[1]) {
                out[1] = top;
            }
            if (empty || left + width > out[2]) {
                out[2] = left + width;
            }
            if (empty || top + height > out[3]) {
                out[3] = top + height;
            }
            empty = false;
        }
    }

    /** The next drawString draws only s.substring(start, end), clamped to the string. */
    static void setTextRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
        rangePending = true;
    }

    static void reserveCache(int pool, int size) {
        if (pool >= 0 && pool < sharedCache.length) {
            sharedCache[pool] = new Image[Math.max(size, 0)];
        }
    }

    static void clearCache(int pool) {
        if (pool >= 0 && pool < sharedCache.length) {
            for (int i = 0; i < sharedCache[pool].length; i++) {
                sharedCache[pool][i] = null;
            }
        }
    }

    /** Length of the line break at index i: 1 for '\n', 2 for a backslash plus n or N, else 0. */
    private static int breakLength(String s, int i) {
        char c = s.charAt(i);
        if (c == '\n') {
            return 1;
        }
        if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == 'N')) {
            return 2;
        }
        return 0;
    }

    private int glyph(char c) {
        return glyphs != null && c < glyphs.length ? glyphs[c] : -1;
    }

    private int advance(char c) {
        int module = glyph(c);
        return module >= 0 && module < moduleCount ? moduleWidth[module] + letterSpacing : spaceAdvance;
    }

    /** Width of s[start, end), line breaks skipped. */
    private int lineWidth(String s, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int skip = breakLength(s, i);
            if (skip > 0) {
                i += skip - 1;
            } else {
                width += advance(s.charAt(i));
            }
        }
        return width;
    }

    /** Draws s[start, end) with its top-left at (x, y), line breaks skipped. */
    private void drawLine(Graphics g, String s, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            int skip = breakLength(s, i);
            if (skip > 0) {
                i += skip - 1;
                continue;
            }
            char c = s.charAt(i);
            Image image = getImage(glyph(c));
            if (g != null && image != null) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += advance(c);
        }
    }

    private static int alignX(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private static int alignY(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - height : y;
    }

    /** Draws one line at the anchor; sets textWidth and textHeight. Applies a pending setTextRange. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int start = 0;
        int end = s == null ? 0 : s.length();
        if (rangePending) {
            rangePending = false;
            start = Math.max(start, rangeStart);
            end = Math.min(end, rangeEnd);
        }
        if (start >= end) {
            return;
        }
        textWidth = lineWidth(s, start, end);
        textHeight = lineHeight;
        drawLine(g, s, start, end, alignX(x, textWidth, anchor), alignY(y, lineHeight, anchor));
    }

    /**
     * Splits s at line breaks and, when maxWidth > 0, at the last space before the width is
     * exceeded. Returns {count, start0, end0, start1, end1, ...}.
     */
    private int[] splitLines(String s, int maxWidth) {
        int[] lines = new int[9];
        int count = 0;
        int length = s.length();
        int lineStart = 0;
        int lastSpace = -1;
        int width = 0;
        for (int i = 0; ; ) {
            int skip = i < length ? breakLength(s, i) : 1;
            boolean wrap = false;
            if (skip == 0) {
                char c = s.charAt(i);
                if (c == ' ') {
                    lastSpace = i;
                }
                width += advance(c);
                wrap = maxWidth > 0 && width > maxWidth && lastSpace > lineStart;
                if (!wrap) {
                    i++;
                    continue;
                }
            }
            if (2 * count + 3 > lines.length) {
                int[] grown = new int[lines.length * 2];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[2 * count + 1] = lineStart;
            lines[2 * count + 2] = wrap ? lastSpace : i;
            count++;
            if (!wrap && i >= length) {
                break;
            }
            i = wrap ? lastSpace + 1 : i + skip;
            lineStart = i;
            lastSpace = -1;
            width = 0;
        }
        lines[0] = count;
        return lines;
    }

    /** Draws the lines of s as a block placed by the anchor; each line is aligned on x. */
    private void drawBlock(Graphics g, String s, int x, int y, int anchor, int maxWidth) {
        if (s == null) {
            return;
        }
        int[] lines = splitLines(s, maxWidth);
        int count = lines[0];
        y = alignY(y, count * lineHeight, anchor);
        for (int i = 0; i < count; i++) {
            int start = lines[2 * i + 1];
            int end = lines[2 * i + 2];
            drawLine(g, s, start, end, alignX(x, lineWidth(s, start, end), anchor), y + i * lineHeight);
        }
        measure(s, lines);
    }

    void drawPage(Graphics g, String s, int x, int y, int anchor) {
        drawBlock(g, s, x, y, anchor, 0);
    }

    /** drawPage that also wraps at spaces to PARAGRAPH_WIDTH pixels. */
    void drawParagraph(Graphics g, String s, int x, int y, int anchor) {
        drawBlock(g, s, x, y, anchor, PARAGRAPH_WIDTH);
    }

    /** Sets textWidth to the widest line and textHeight to the block height. */
    private void measure(String s, int[] lines) {
        int width = 0;
        for (int i = 0; i < lines[0]; i++) {
            width = Math.max(width, lineWidth(s, lines[2 * i + 1], lines[2 * i + 2]));
        }
        textWidth = width;
        textHeight = lines[0] * lineHeight;
    }

    void measureText(String s) {
        if (s == null) {
            textWidth = 0;
            textHeight = 0;
            return;
        }
        measure(s, splitLines(s, 0));
    }

    /** Height of s as drawPage draws it: lines x line height. */
    int measurePageHeight(String s) {
        if (s == null) {
            return 0;
        }
        int[] lines = splitLines(s, 0);
        measure(s, lines);
        return lines[0] * lineHeight;
    }
}
