/*
 * Resource packer. Reads the readable sources in src/main/data (font.txt, sprites.txt, text/*.txt,
 * levels/*.txt, sounds.txt) and writes the game's packs 1, 2, 3..9, 12, 13, 14, 15 and the PNGs
 * logo.png and u.png. Layouts: one part per pack, sprite payloads as read by Cursor.load, text
 * blocks, maps and zone scripts as read by GameCanvas.
 * Run: java src/packer/Packer.java <srcDir> <outDir>   (the build runs it at generate-resources)
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Methods share four static fields, so the order in main matters: readFont fills charmap, which
 * checkText needs in readTexts, and readTexts fills texts, which writeCommand needs when levels
 * are read. Any reader stops the run with a RuntimeException that names the file and the line.
 */
public class Packer {

    /**
     * A language's position here fixes its text file name and its block numbers in pack 12:
     * language i owns blocks 9*i to 9*i+8.
     */
    static final String[] LANGUAGES = { "en", "fr", "de", "it", "es" };
    /**
     * Every text block has exactly this many slots, and text indices and dialog lines must stay
     * below it.
     */
    static final int TEXT_COUNT = 128;
    /**
     * Level files level0 to level6 become packs "3" to "9".
     */
    static final int LEVELS = 7;

    /**
     * main sets both paths from its first two arguments, and every reader resolves its source file
     * against src.
     */
    static Path src;
    static Path out;
    /** Characters the font can draw; every text is checked against it. */
    static Map<Character, Integer> charmap;
    /** blocks[lang][k][index], null where the source gives nothing. */
    static String[][][] texts;

    /**
     * The steps run in a fixed order: sprites and the font come first, then texts, then levels
     * (which check dialog lines against the texts), then the tables, sounds and images.
     */
    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);

        // Besides the font bytes, this call fills charmap, which every later text check uses.
        byte[] font = readFont(src.resolve("font.txt"));
        Map<String, Sprite> sprites = readSprites(src.resolve("sprites.txt"));
        // Pack 1 holds the font followed by two sprites, and sprite throws if either key is
        // missing from sprites.txt.
        writePack("1", list(font, sprite(sprites, "1/1"), sprite(sprites, "1/2")));
        List<byte[]> pack2 = new ArrayList<>();
        // The bound is inclusive, which gives 51 entries, 2/0 to 2/50.
        for (int i = 0; i <= 50; i++) {
            pack2.add(sprite(sprites, "2/" + i));
        }
        writePack("2", pack2);
        List<byte[]> pack13 = new ArrayList<>();
        // Pack 13 takes sprites 13/0 to 13/4 in key order.
        for (int i = 0; i < 5; i++) {
            pack13.add(sprite(sprites, "13/" + i));
        }
        writePack("13", pack13);

        // This must come after readFont, because every text is checked against charmap, and before
        // the level loop, which looks up dialog lines in texts.
        writePack("12", readTexts());
        Map<String, Integer> types = readTypes(src.resolve("levels/types.txt"));
        // Level 0 is written as pack "3" and level 6 as pack "9".
        for (int level = 0; level < LEVELS; level++) {
            writePack(String.valueOf(level + 3), readLevel(level, types));
        }

        // Sine table scaled by 256: callers shift the product back by 8 bits.
        Out sine = new Out();
        // Each of the 256 steps is 1/256 of a turn. For example, i = 64 gives sin(pi/2)*256 = 256,
        // and i = 192 gives -256, which u32 writes as the bytes 00 ff ff ff. The table is 1024
        // bytes.
        for (int i = 0; i < 256; i++) {
            sine.u32((int) Math.round(Math.sin(2 * Math.PI * i / 256) * 256));
        }
        writePack("14", list(sine.toByteArray()));
        writePack("15", readSounds(src.resolve("sounds.txt")));

        // Both images get the same frame shape and differ only in their two colours.
        writePng("logo.png", 0x203060, 0xf0c020);
        writePng("u.png", 0x602030, 0x40c0f0);
    }

    // ---------------------------------------------------------------- output helpers

    /** Little-endian byte writer. */
    static class Out extends ByteArrayOutputStream {
        /**
         * Only the low 8 bits are written, so u8(300) writes 44 (0x2c) and u8(-1) writes 0xff.
         */
        void u8(int v) {
            write(v & 0xff);
        }

        /**
         * The low byte comes first, so u16(0x1234) writes 34 12. Negative values keep their
         * two's-complement low 16 bits.
         */
        void u16(int v) {
            u8(v);
            u8(v >> 8);
        }

        /**
         * This writes two 16-bit halves, the low half first. The shift is arithmetic, but u16
         * keeps only 16 bits of it, so u32(-1) writes ff ff ff ff.
         */
        void u32(int v) {
            u16(v);
            u16(v >> 16);
        }

        void bytes(byte[] b) {
            write(b, 0, b.length);
        }
    }

    /**
     * This copies the arguments into a new ArrayList, so the result can take more entries.
     */
    static List<byte[]> list(byte[]... entries) {
        List<byte[]> l = new ArrayList<>();
        for (byte[] e : entries) {
            l.add(e);
        }
        return l;
    }

    /** One-part pack: u16 count, u16 1, u16 0, (n+1) absolute offsets, entries of lead byte + payload. */
    static void writePack(String name, List<byte[]> entries) throws IOException {
        int n = entries.size();
        Out o = new Out();
        // The six header bytes are the entry count, then the fixed part count 1, then 0.
        o.u16(n);
        o.u16(1);
        o.u16(0);
        // Data starts after the 6 header bytes and n+1 four-byte offsets. With two entries of 3
        // and 5 bytes, pos starts at 18 and the offsets come out as 18, 22 and 28.
        int pos = 6 + 4 * (n + 1);
        for (byte[] e : entries) {
            o.u32(pos);
            pos += 1 + e.length;
        }
        // The extra closing offset equals the file length, so each entry's size is the next offset
        // minus its own, counting the lead byte.
        o.u32(pos);
        for (byte[] e : entries) {
            // The zero lead byte in front of each payload is why the offsets above step by 1 +
            // e.length.
            o.u8(0);
            o.bytes(e);
        }
        // Files.write with no options creates the file, or truncates one that already exists.
        Files.write(out.resolve(name), o.toByteArray());
    }

    static void writePng(String name, int background, int shape) throws IOException {
        // The image is 64x32 RGB with no alpha.
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                // The shape is a rectangular frame 4 pixels thick spanning x 8..55 and y 8..23.
                // Its inside, x 12..51 and y 12..19, keeps the background colour.
                boolean inShape = x >= 8 && x < 56 && y >= 8 && y < 24 && (x < 12 || x >= 52 || y < 12 || y >= 20);
                image.setRGB(x, y, inShape ? shape : background);
            }
        }
        ImageIO.write(image, "png", out.resolve(name).toFile());
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw error(...)" and the
     * compiler sees each of those branches end.
     */
    static RuntimeException error(String where, String message) {
        return new RuntimeException(where + ": " + message);
    }

    /** Trimmed lines, with comment lines ("# ..." or a lone "#") made empty. */
    static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        boolean font = file.getFileName().toString().equals("font.txt"); // glyph rows may be "#"
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String t = line.trim();
            // && binds tighter than ||, so a line starting with "# " is blanked in every file. A
            // lone "#" is blanked everywhere except font.txt, where it can be a one-pixel glyph
            // row.
            if (t.startsWith("# ") || t.equals("#") && !font) {
                t = "";
            }
            result.add(t);
        }
        return result;
    }

    /**
     * Parsing goes through long, so eight hex digits with the top bit set still convert and wrap
     * into a negative int.
     */
    static int hex(String s) {
        return (int) Long.parseLong(s, 16);
    }

    // ---------------------------------------------------------------- sprites

    /** A sprite as read by Cursor.load (one palette here; the font builds its own). */
    static class Sprite {
        /**
         * Each module is an int[4]. A border of -1 gives a plain block in the body colour; any
         * other value draws a one-pixel ring in that colour.
         */
        List<int[]> modules = new ArrayList<>(); // w, h, body rgb, border rgb or -1
        TreeMap<Integer, int[]> frames = new TreeMap<>(); // parts: module, dx, dy, ...
        TreeMap<Integer, int[]> anims = new TreeMap<>(); // aframes: frame, duration, ...
        /**
         * This is the least number of frames written; bytes raises it to cover the highest
         * explicit frame.
         */
        int frameCount;
        /**
         * "feet" and "centre" anchor generated frames; "empty" gives them no parts; any other
         * value anchors them at the top-left corner.
         */
        String origin = "empty";
        int animCount;
        int animLength = 1;
        int animDuration = 1;
        int animFrame = -1; // -1: anim a uses frame a % frameCount

        /**
         * An explicit frame wins. Otherwise frame i shows module i mod moduleCount, placed by
         * origin. With modules 16x24 and 8x8, origin "feet" and i = 3, this gives module 1 at {-4,
         * -8}.
         */
        int[] frame(int i) {
            if (frames.containsKey(i)) {
                return frames.get(i);
            }
            if (origin.equals("empty") || modules.isEmpty()) {
                return new int[0];
            }
            int m = i % modules.size();
            int w = modules.get(m)[0];
            int h = modules.get(m)[1];
            switch (origin) {
                case "feet":
                    return new int[] { m, -w / 2, -h };
                case "centre":
                    return new int[] { m, -w / 2, -h / 2 };
                default:
                    return new int[] { m, 0, 0 };
            }
        }

        /**
         * An explicit anim wins. Otherwise it repeats one frame animLength times. With the actor
         * defaults (6 frames, length 6, duration 2), anim 8 becomes frame 2 six times, each
         * lasting 2.
         */
        int[] anim(int a) {
            if (anims.containsKey(a)) {
                return anims.get(a);
            }
            // Math.max(1, ...) avoids a division by zero when frameCount is 0, and then every anim
            // uses frame 0.
            int f = animFrame >= 0 ? animFrame : a % Math.max(1, frameCount);
            int[] l = new int[animLength * 2];
            for (int i = 0; i < animLength; i++) {
                l[i * 2] = f;
                l[i * 2 + 1] = animDuration;
            }
            return l;
        }

        /**
         * Colour indices follow first use, and index 0 is always transparent. Modules with body
         * 0x102030, then body 0x102030 with border 0xffffff, give -1→0, 0x102030→1 and 0xffffff→2.
         */
        byte[] bytes() {
            Map<Integer, Integer> palette = new LinkedHashMap<>();
            palette.put(-1, 0); // transparent
            for (int[] m : modules) {
                // palette.size() is evaluated before the insert, so it is the next free index, and
                // a repeated colour keeps the index it got first.
                palette.putIfAbsent(m[2], palette.size());
                if (m[3] >= 0) {
                    palette.putIfAbsent(m[3], palette.size());
                }
            }
            Out o = new Out();
            // The font writes the same header as 1, palette count, colours per palette, so here
            // that is one palette holding every colour of the sprite.
            o.u8(1);
            o.u8(1);
            o.u8(palette.size());
            for (int rgb : palette.keySet()) {
                // The transparent key -1 is written as 0. Every real colour gets full alpha 0xff.
                o.u32(rgb < 0 ? 0 : 0xff000000 | rgb);
            }
            o.u16(modules.size());
            for (int[] m : modules) {
                o.u16(m[0]);
                o.u16(m[1]);
                // Mode 0 stores a single index that fills the whole module. Mode 1 stores w*h
                // indices row by row, using the border colour on the outer ring.
                if (m[3] < 0) {
                    o.u8(0);
                    o.u8(palette.get(m[2]));
                } else {
                    o.u8(1);
                    for (int y = 0; y < m[1]; y++) {
                        for (int x = 0; x < m[0]; x++) {
                            // A module one pixel wide or high is all edge, so it is drawn entirely
                            // in the border colour.
                            boolean edge = x == 0 || y == 0 || x == m[0] - 1 || y == m[1] - 1;
                            o.u8(palette.get(edge ? m[3] : m[2]));
                        }
                    }
                }
            }
            // The frame count covers both frameCount and the highest explicit frame. With
            // frameCount 6 and an explicit frame 9, ten frames are written, and frames 6 to 8 come
            // from frame().
            int frameTotal = Math.max(frameCount, frames.isEmpty() ? 0 : frames.lastKey() + 1);
            o.u16(frameTotal);
            for (int i = 0; i < frameTotal; i++) {
                int[] parts = frame(i);
                // Parts are read back as triples. Negative offsets are written as 16-bit two's
                // complement (-4 becomes 0xfffc), and each part ends with one zero byte.
                o.u8(parts.length / 3);
                for (int p = 0; p < parts.length; p += 3) {
                    o.u16(parts[p]);
                    o.u16(parts[p + 1]);
                    o.u16(parts[p + 2]);
                    o.u8(0);
                }
            }
            // This follows the same rule as frames: the higher of animCount and the highest
            // explicit anim plus one.
            int animTotal = Math.max(animCount, anims.isEmpty() ? 0 : anims.lastKey() + 1);
            o.u16(animTotal);
            for (int a = 0; a < animTotal; a++) {
                int[] l = anim(a);
                // Each step is a u16 frame and a u8 duration, followed by five zero bytes.
                o.u8(l.length / 2);
                for (int i = 0; i < l.length; i += 2) {
                    o.u16(l[i]);
                    o.u8(l[i + 1]);
                    o.u16(0);
                    o.u16(0);
                    o.u8(0);
                }
            }
            o.u16(0); // not a font
            return o.toByteArray();
        }
    }

    /**
     * This throws if the key was never declared, and encodes the sprite again on every call.
     */
    static byte[] sprite(Map<String, Sprite> sprites, String key) {
        Sprite s = sprites.get(key);
        if (s == null) {
            throw error("sprites.txt", "no sprite " + key);
        }
        return s.bytes();
    }

    /** Shade k of a colour: each step lightens it a little, so a sprite's shapes stay apart. */
    static int shade(int rgb, int k) {
        int r = Math.min(255, (rgb >> 16 & 0xff) + k * 20);
        int g = Math.min(255, (rgb >> 8 & 0xff) + k * 20);
        int b = Math.min(255, (rgb & 0xff) + k * 20);
        return r << 16 | g << 8 | b;
    }

    /**
     * The dash search starts at index 1, so "-3" is the single value -3. "4-7" gives {4, 7} and
     * "5" gives {5, 5}. A reversed range such as "7-4" leaves the callers' loops empty.
     */
    static int[] range(String s) {
        int dash = s.indexOf('-', 1);
        return dash < 0 ? new int[] { Integer.parseInt(s), Integer.parseInt(s) }
                : new int[] { Integer.parseInt(s.substring(0, dash)), Integer.parseInt(s.substring(dash + 1)) };
    }

    /**
     * "module", "frames", "frame", "anims" and "anim" lines change the sprite most recently opened
     * by "actor" or "sprite", so they must follow one of them. A repeated key replaces the earlier
     * sprite.
     */
    static Map<String, Sprite> readSprites(Path file) throws IOException {
        Map<String, Sprite> sprites = new LinkedHashMap<>();
        Sprite s = null;
        int n = 0;
        for (String line : lines(file)) {
            // n counts blank lines as well, so "where" matches the line in the file.
            n++;
            if (line.isEmpty()) {
                continue;
            }
            String where = file.getFileName() + ":" + n;
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "actor": {
                    // actor <pack/entry> <name> <origin> <anims> <rrggbb> <w>x<h>...
                    s = new Sprite();
                    // The sprite is stored under its key at once; the lines that follow fill it in
                    // place.
                    sprites.put(w[1], s);
                    s.origin = w[3];
                    s.animCount = Integer.parseInt(w[4]);
                    int rgb = hex(w[5]);
                    // Every size after the colour becomes a borderless module. The first uses the
                    // colour as given, and each later one is lightened by shade one step more.
                    for (int k = 6; k < w.length; k++) {
                        String[] size = w[k].split("x");
                        s.modules.add(new int[] { Integer.parseInt(size[0]), Integer.parseInt(size[1]), shade(rgb, k - 6), -1 });
                    }
                    // These are the actor defaults: six frames and anims of six steps lasting 2
                    // each. Later "frames" or "anims" lines in the same block override them.
                    s.frameCount = 6;
                    s.animLength = 6;
                    s.animDuration = 2;
                    break;
                }
                case "sprite":
                    s = new Sprite();
                    sprites.put(w[1], s);
                    break;
                case "module":
                    // The form is "module <w>x<h> <body> [border]". Leaving out the border gives a
                    // plain block.
                    String[] size = w[1].split("x");
                    s.modules.add(new int[] { Integer.parseInt(size[0]), Integer.parseInt(size[1]), hex(w[2]),
                            w.length > 3 ? hex(w[3]) : -1 });
                    break;
                case "frames":
                    s.frameCount = Integer.parseInt(w[1]);
                    s.origin = w[2];
                    break;
                case "frame": {
                    // "frame 0-2 1@-4,-8" sets frames 0, 1 and 2 to module 1 at offset (-4, -8).
                    // Each word after the range adds one part.
                    int[] r = range(w[1]);
                    int[] parts = new int[(w.length - 2) * 3];
                    for (int k = 2; k < w.length; k++) {
                        String[] p = w[k].split("[@,]");
                        for (int j = 0; j < 3; j++) {
                            parts[(k - 2) * 3 + j] = Integer.parseInt(p[j]);
                        }
                        // The module index is checked against the modules declared so far, so
                        // module lines must come before any frame line that uses them.
                        if (parts[(k - 2) * 3] >= s.modules.size()) {
                            throw error(where, "no module " + p[0]);
                        }
                    }
                    for (int i = r[0]; i <= r[1]; i++) {
                        // Every frame in the range shares this array, and a later frame line for
                        // the same index replaces it.
                        s.frames.put(i, parts);
                    }
                    break;
                }
                case "anims":
                    s.animCount = Integer.parseInt(w[1]);
                    s.animLength = Integer.parseInt(w[2]);
                    s.animDuration = Integer.parseInt(w[3]);
                    // The optional fifth word fixes the frame used by every generated anim instead
                    // of a mod frameCount.
                    s.animFrame = w.length > 4 ? Integer.parseInt(w[4]) : -1;
                    break;
                case "anim": {
                    int[] r = range(w[1]);
                    int[] l = new int[(w.length - 2) * 2];
                    for (int k = 2; k < w.length; k++) {
                        // "3*4" means frame 3 for 4 ticks, and a bare "3" means a duration of 1.
                        String[] p = w[k].split("\\*");
                        l[(k - 2) * 2] = Integer.parseInt(p[0]);
                        l[(k - 2) * 2 + 1] = p.length > 1 ? Integer.parseInt(p[1]) : 1;
                    }
                    for (int i = r[0]; i <= r[1]; i++) {
                        s.anims.put(i, l);
                    }
                    break;
                }
                default:
                    throw error(where, "unknown line " + line);
            }
        }
        return sprites;
    }

    // ---------------------------------------------------------------- font

    /**
     * Glyphs are drawn as rows of '.' and '#' on a 10-row grid (row 0 carries accents of
     * capitals, rows 8 and 9 descenders). Each becomes a module one pixel larger on every side,
     * whose extra ring and inner gaps next to the body form the outline.
     */
    static byte[] readFont(Path file) throws IOException {
        // Glyph rows 0 to 9 map to module rows 1 to 10, inside the one-pixel ring.
        final int rows = 10;
        List<int[]> palettes = new ArrayList<>();
        TreeMap<Character, boolean[][]> glyphs = new TreeMap<>();
        Map<String, boolean[][]> accents = new LinkedHashMap<>();
        Map<String, Integer> accentRow = new LinkedHashMap<>();
        // Without "spacing" in the file, the -1 default is written as the byte 0xff.
        int lineHeight = 12;
        int space = 4;
        int spacing = -1;
        List<String> all = lines(file);
        for (int n = 0; n < all.size(); n++) {
            String line = all.get(n);
            if (line.isEmpty()) {
                continue;
            }
            String where = file.getFileName() + ":" + (n + 1);
            // Words are split on single spaces, so runs of spaces give empty words.
            String[] w = line.split(" ");
            if (w[0].equals("palette")) {
                palettes.add(new int[] { hex(w[1]), hex(w[2]) });
            } else if (w[0].equals("lineheight")) {
                lineHeight = Integer.parseInt(w[1]);
            } else if (w[0].equals("space")) {
                space = Integer.parseInt(w[1]);
            } else if (w[0].equals("spacing")) {
                spacing = Integer.parseInt(w[1]);
            } else if (w[0].equals("char") || w[0].equals("accent")) {
                List<String> pattern = new ArrayList<>();
                // The glyph rows are the following lines made only of '.' and '#'. n moves past
                // them, so the outer loop picks up after the pattern.
                while (n + 1 < all.size() && all.get(n + 1).matches("[.#]+")) {
                    pattern.add(all.get(++n));
                }
                // top is the grid row of the first pattern row. Top 2 with five rows fills rows 2
                // to 6, and the rows must be of equal width and end before row 10.
                int top = Integer.parseInt(w[2]);
                int width = pattern.isEmpty() ? 0 : pattern.get(0).length();
                boolean[][] g = new boolean[rows][width];
                for (int r = 0; r < pattern.size(); r++) {
                    if (pattern.get(r).length() != width || top + r >= rows) {
                        throw error(where, "bad glyph rows");
                    }
                    for (int x = 0; x < width; x++) {
                        g[top + r][x] = pattern.get(r).charAt(x) == '#';
                    }
                }
                if (w[0].equals("accent")) {
                    accents.put(w[1], g);
                } else {
                    // A later "char" line for the same character replaces the earlier glyph.
                    glyphs.put(glyphChar(w[1]), g);
                }
            } else if (w[0].equals("compose")) {
                // The form is "compose <new> <base> <accent>", and the base and accent must be
                // defined earlier in the file with equal widths. The result is their cell-by-cell
                // OR.
                boolean[][] base = glyphs.get(glyphChar(w[2]));
                boolean[][] accent = accents.get(w[3]);
                if (base == null || accent == null || base[0].length != accent[0].length) {
                    throw error(where, "cannot compose " + line);
                }
                boolean[][] g = new boolean[rows][base[0].length];
                for (int r = 0; r < rows; r++) {
                    for (int x = 0; x < g[r].length; x++) {
                        g[r][x] = base[r][x] || accent[r][x];
                    }
                }
                glyphs.put(glyphChar(w[1]), g);
            } else {
                throw error(where, "unknown line " + line);
            }
        }
        // The font needs at least six palettes, and the line height may not exceed 12.
        if (palettes.size() < 6 || lineHeight > 12) {
            throw error("font.txt", "needs 6 palettes and a line height up to 12");
        }
        Out o = new Out();
        // Each palette has three colours: 0 transparent, 1 body, 2 outline, which match the pixel
        // values written below.
        o.u8(1);
        o.u8(palettes.size());
        o.u8(3);
        for (int[] p : palettes) {
            o.u32(0);
            o.u32(0xff000000 | p[0]);
            o.u32(0xff000000 | p[1]);
        }
        // The TreeMap walks glyphs in character-code order, so a glyph's module index is its rank,
        // and charmap records that rank.
        o.u16(glyphs.size());
        charmap = new LinkedHashMap<>();
        for (Map.Entry<Character, boolean[][]> e : glyphs.entrySet()) {
            boolean[][] g = e.getValue();
            // A 5-wide glyph becomes a 7x12 module.
            int w = g[0].length + 2;
            int h = rows + 2;
            charmap.put(e.getKey(), charmap.size());
            o.u16(w);
            o.u16(h);
            // Mode 1, as for bordered sprite modules, means one palette index per pixel.
            o.u8(1);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = 0;
                    // Module pixel (x, y) covers glyph cell (x-1, y-1). Ink gives 1; otherwise any
                    // inked cell among the eight neighbours gives 2; anything else stays 0.
                    if (ink(g, x - 1, y - 1)) {
                        c = 1;
                    } else {
                        // The outer loop stops as soon as c is set, so the neighbour scan ends
                        // early.
                        for (int dy = -1; dy <= 1 && c == 0; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                if (ink(g, x - 1 + dx, y - 1 + dy)) {
                                    c = 2;
                                }
                            }
                        }
                    }
                    o.u8(c);
                }
            }
        }
        // Fonts carry no frames or anims. After those two counts comes the table of character and
        // module pairs.
        o.u16(0); // frames
        o.u16(0); // anims
        o.u16(charmap.size());
        for (Map.Entry<Character, Integer> e : charmap.entrySet()) {
            o.u16(e.getKey());
            o.u16(e.getValue());
        }
        o.u8(lineHeight);
        o.u8(space);
        o.u8(spacing);
        return o.toByteArray();
    }

    /**
     * "U+0041" gives 'A' from its hex code; any other word gives its first character.
     */
    static char glyphChar(String s) {
        return s.startsWith("U+") ? (char) Integer.parseInt(s.substring(2), 16) : s.charAt(0);
    }

    /**
     * Cells outside the grid count as having no ink, which lets the extra ring hold only outline.
     */
    static boolean ink(boolean[][] g, int x, int y) {
        return y >= 0 && y < g.length && x >= 0 && x < g[0].length && g[y][x];
    }

    // ---------------------------------------------------------------- text

    /** 45 blocks, block 9 * language + k; each block: i32 count, count i32 end offsets, UTF-8 text. */
    static List<byte[]> readTexts() throws IOException {
        // Each language has nine blocks. Block 0 holds text 28, and blocks 2 to 8 hold the dialog
        // lines of levels 0 to 6.
        texts = new String[LANGUAGES.length][9][TEXT_COUNT];
        List<byte[]> blocks = new ArrayList<>();
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            Path file = src.resolve("text/" + LANGUAGES[lang] + ".txt");
            // block stays -1 until the first "[block n]" header, so an entry before any header
            // fails the range check.
            int block = -1;
            int n = 0;
            for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                n++;
                // Only trailing whitespace is removed, so spaces right after '=' stay part of the
                // text.
                String line = raw.replaceAll("\\s+$", "");
                String where = file.getFileName() + ":" + n;
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[block ")) {
                    // "[block 3]" selects block 3.
                    block = Integer.parseInt(line.substring(7, line.indexOf(']')));
                    continue;
                }
                // A line with no '=' gives -1 here, and substring then throws.
                int eq = line.indexOf('=');
                int index = Integer.parseInt(line.substring(0, eq).trim());
                String text = line.substring(eq + 1);
                if (block < 0 || block > 8 || index < 0 || index >= TEXT_COUNT) {
                    throw error(where, "block or index out of range");
                }
                checkText(where, text);
                // A later line with the same block and index replaces the earlier text.
                texts[lang][block][index] = text;
            }
            for (int k = 0; k < 9; k++) {
                Out o = new Out();
                Out body = new Out();
                o.u32(TEXT_COUNT);
                for (int i = 0; i < TEXT_COUNT; i++) {
                    // Empty slots are filled with "-", so every block has exactly 128 texts.
                    String t = texts[lang][k][i] != null ? texts[lang][k][i] : "-";
                    body.bytes(t.getBytes(StandardCharsets.UTF_8));
                    // End offsets are cumulative from the start of the text area. The texts "Hi"
                    // and "-" give offsets 2 and 3.
                    o.u32(body.size());
                }
                o.bytes(body.toByteArray());
                // The limit covers the whole block, including its 516-byte header of count and
                // offsets.
                if (o.size() >= 32768) {
                    throw error(file.toString(), "block " + k + " is 32 KB or more");
                }
                // Blocks are added by language, then by k, so English takes pack entries 0 to 8
                // and French 9 to 17.
                blocks.add(o.toByteArray());
            }
        }
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            // Text 28 of block 0 must exist in every language and contain "$VVV".
            String about = texts[lang][0][28];
            if (about == null || !about.contains("$VVV")) {
                throw error(LANGUAGES[lang] + ".txt", "text 28 needs $VVV");
            }
        }
        return blocks;
    }

    /** Non-empty, drawable by the font, and a backslash only as the escape "\n". */
    static void checkText(String where, String text) {
        if (text.isEmpty()) {
            throw error(where, "empty text");
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // "\n" stays in the text as two characters. The i++ skips the 'n', so it is not
            // checked against the font.
            if (c == '\\') {
                if (i + 1 >= text.length() || text.charAt(i + 1) != 'n') {
                    throw error(where, "a backslash must start the escape \\n");
                }
                i++;
            } else if (!charmap.containsKey(c)) {
                throw error(where, "the font has no '" + c + "'");
            }
        }
    }

    // ---------------------------------------------------------------- levels

    static final String[] FIELDS = { "type", "x", "y", "id", "flags", "mode", "link", "zone", "sprite", "count",
            "limit", "variant", "x1", "y1", "x2", "y2", "ztype", "start", "s18", "s19" };

    /**
     * A later line with the same name overrides the earlier one, and a line with fewer than two
     * words throws.
     */
    static Map<String, Integer> readTypes(Path file) throws IOException {
        Map<String, Integer> types = new LinkedHashMap<>();
        for (String line : lines(file)) {
            if (!line.isEmpty()) {
                String[] w = line.split("\\s+");
                types.put(w[0], Integer.parseInt(w[1]));
            }
        }
        return types;
    }

    /** Legend: char -> { collision, bottom tile, top tile } (255 = no tile). */
    static void readLegend(Map<Character, int[]> legend, String[] w) {
        legend.put(w[1].charAt(0), new int[] { Integer.parseInt(w[2]), w[3].equals("-") ? 255 : Integer.parseInt(w[3]),
                w[4].equals("-") ? 255 : Integer.parseInt(w[4]) });
    }

    /**
     * The legend is read again for every level. Entities, the map and zone scripts are gathered in
     * one pass and checked at the end.
     */
    static List<byte[]> readLevel(int level, Map<String, Integer> types) throws IOException {
        Map<Character, int[]> legend = new LinkedHashMap<>();
        for (String line : lines(src.resolve("levels/legend.txt"))) {
            if (!line.isEmpty()) {
                readLegend(legend, line.split("\\s+"));
            }
        }
        Path file = src.resolve("levels/level" + level + ".txt");
        List<String> all = lines(file);
        List<String> map = new ArrayList<>();
        Out entities = new Out();
        boolean hasPlayer = false;
        List<Integer> exitZones = new ArrayList<>();
        List<Integer> zoneIds = new ArrayList<>();
        Out zones = new Out();
        // zone, track and the counters hold the zone and track being built. They are flushed when
        // the next zone or track starts, or at end of file.
        Out zone = null;
        int trackCount = 0;
        Out track = null;
        int keyCount = 0;
        int lastTime = -1;
        for (int n = 0; n < all.size(); n++) {
            String line = all.get(n);
            if (line.isEmpty()) {
                continue;
            }
            String where = file.getFileName() + ":" + (n + 1);
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "map":
                    // Map rows are the non-blank lines that follow, up to the next blank line. A
                    // second "map" line adds more rows.
                    while (n + 1 < all.size() && !all.get(n + 1).isEmpty()) {
                        map.add(all.get(++n));
                    }
                    break;
                case "entity": {
                    short[] p = new short[20];
                    p[6] = p[7] = p[8] = -1; // no link, zone or sprite
                    Integer type = types.get(w[1]);
                    if (type == null) {
                        throw error(where, "no type " + w[1] + " in types.txt");
                    }
                    // The Integer is unboxed and then narrowed to 16 bits.
                    p[0] = (short) (int) type;
                    for (int k = 2; k < w.length; k++) {
                        String[] kv = w[k].split("=");
                        // indexOf gives 0 for "type" and -1 for unknown names, and the check
                        // rejects both.
                        int f = List.of(FIELDS).indexOf(kv[0]);
                        if (f < 1) {
                            throw error(where, "unknown field " + kv[0]);
                        }
                        // Values are narrowed to 16 bits, so 70000 is stored as 4464.
                        p[f] = (short) Integer.parseInt(kv[1]);
                    }
                    // The player is any entity whose types.txt number is 0, whatever its name.
                    hasPlayer |= p[0] == 0;
                    // An exit's count field names a target zone, and it is checked against the
                    // defined zones once the file is read.
                    if (w[1].equals("exit")) {
                        exitZones.add((int) p[9]);
                    }
                    // Every entity record takes 41 bytes: the count 20, then 20 u16 values.
                    entities.u8(20);
                    for (short v : p) {
                        entities.u16(v);
                    }
                    break;
                }
                case "zone":
                    // Starting a new zone closes the previous one, including any open track.
                    if (zone != null) {
                        endZone(zones, zone, trackCount, track, keyCount);
                    }
                    zone = new Out();
                    // The id is kept for the exit check and written as the zone's first two bytes.
                    // endZone later puts the track count after them.
                    zoneIds.add(Integer.parseInt(w[1]));
                    zone.u16(Integer.parseInt(w[1]));
                    trackCount = 0;
                    track = null;
                    break;
                case "track":
                    if (zone == null) {
                        throw error(where, "track outside a zone");
                    }
                    // Only camera tracks are accepted.
                    if (!w[1].equals("camera")) {
                        throw error(where, "the track kind is camera");
                    }
                    if (track != null) {
                        endTrack(zone, track, keyCount);
                    }
                    track = new Out();
                    trackCount++;
                    keyCount = 0;
                    lastTime = -1;
                    // The two header bytes are 1 and 0. The key count is known only when the track
                    // closes, so endTrack inserts it after them.
                    track.u8(1);
                    track.u8(0);
                    break;
                case "key": {
                    if (track == null) {
                        throw error(where, "key outside a track");
                    }
                    int time = Integer.parseInt(w[1]);
                    // Times must rise strictly. lastTime starts at -1, so the first key may be at
                    // time 0.
                    if (time <= lastTime) {
                        throw error(where, "key times must rise within a track");
                    }
                    lastTime = time;
                    // The "key <time>" prefix is removed and the rest is split on ';'. "key 10
                    // centre 3 4; dialog 1 5" gives two commands.
                    String[] commands = line.replaceFirst("^key\\s+\\d+\\s*", "").split(";");
                    track.u16(time);
                    track.u8(commands.length);
                    for (String c : commands) {
                        writeCommand(where, track, c.trim().split("\\s+"), level);
                    }
                    keyCount++;
                    break;
                }
                default:
                    throw error(where, "unknown line " + line);
            }
        }
        // The last zone and its open track are flushed here, because no later "zone" line will
        // close them.
        if (zone != null) {
            endZone(zones, zone, trackCount, track, keyCount);
        }
        if (!hasPlayer) {
            throw error(file.toString(), "no player (type 0) entity");
        }
        // Each exit's zone must be defined somewhere in the same file, whether before or after the
        // exit.
        for (int z : exitZones) {
            if (!zoneIds.contains(z)) {
                throw error(file.toString(), "exit names zone " + z + " which is not defined");
            }
        }
        int rows = map.size();
        int cols = rows == 0 ? 0 : map.get(0).length();
        // The width comes from the first row, and the map must be at least 16 columns by 11 rows.
        if (cols < 16 || rows < 11) {
            throw error(file.toString(), "map must be at least 16 x 11");
        }
        // There are three layers, collision, bottom and top, each stored row-major at index r*cols
        // + c.
        byte[][] layers = new byte[3][cols * rows];
        for (int r = 0; r < rows; r++) {
            if (map.get(r).length() != cols) {
                throw error(file.toString(), "map row " + r + " has another width");
            }
            for (int c = 0; c < cols; c++) {
                int[] cell = legend.get(map.get(r).charAt(c));
                if (cell == null) {
                    throw error(file.toString(), "no legend for '" + map.get(r).charAt(c) + "'");
                }
                for (int l = 0; l < 3; l++) {
                    // A missing tile, 255, is stored as the byte -1.
                    layers[l][r * cols + c] = (byte) cell[l];
                }
            }
        }
        Out dims = new Out();
        dims.u16(cols);
        dims.u16(rows);
        // The flags use 2 bits per cell, rounded up, and are all zero. A 16x11 map gives 44 bytes.
        byte[] flags = new byte[(cols * rows + 3) / 4];
        byte[] zoneBytes = zones.toByteArray();
        byte[] script = new byte[zoneBytes.length + 1];
        // The zone count is a single byte in front of the zone data.
        script[0] = (byte) zoneIds.size();
        System.arraycopy(zoneBytes, 0, script, 1, zoneBytes.length);
        // There are 11 entries, in a fixed order: entities, then each layer followed by the map
        // size, with an empty entry after the first size, flags and the zone script after the
        // second, and flags after the third.
        return list(entities.toByteArray(), layers[0], dims.toByteArray(), new byte[0], layers[1],
                dims.toByteArray(), flags, script, layers[2], dims.toByteArray(), flags);
    }

    /**
     * The track is rebuilt as its two header bytes, the u16 key count, then the keys.
     */
    static void endTrack(Out zone, Out track, int keyCount) {
        byte[] t = track.toByteArray();
        zone.write(t, 0, 2);
        zone.u16(keyCount);
        zone.write(t, 2, t.length - 2);
    }

    /**
     * A zone is written as its u16 id, the u8 track count, two zero bytes, then its tracks. The
     * open track is closed first.
     */
    static void endZone(Out zones, Out zone, int trackCount, Out track, int keyCount) {
        if (track != null) {
            endTrack(zone, track, keyCount);
        }
        byte[] z = zone.toByteArray();
        zones.write(z, 0, 2);
        zones.u8(trackCount);
        zones.u8(0);
        zones.u8(0);
        zones.write(z, 2, z.length - 2);
    }

    /**
     * The command name becomes a fixed number and preset arguments, followed by the words given.
     * "centre 5 6" gives [12, 5, 6], "end" gives [38, 3, 0] and "dialog 1 4" gives [39, 0, 1, 4].
     */
    static void writeCommand(String where, Out o, String[] w, int level) {
        String[] named;
        switch (w[0]) {
            case "centre": named = new String[] { "12" }; break;
            case "end": named = new String[] { "38", "3", "0" }; break;
            case "dialog": named = new String[] { "39", "0" }; break;
            default: throw error(where, "unknown command " + w[0]);
        }
        List<String> args = new ArrayList<>(List.of(named));
        for (int k = 1; k < w.length; k++) {
            args.add(w[k]);
        }
        int cmd = Integer.parseInt(args.get(0));
        // Command 39 takes three u16 values and the others take two, so "end" accepts no extra
        // words.
        int count = cmd == 39 ? 3 : 2; // shorts, as GameCanvas parses commands 12, 38 and 39
        if (args.size() - 1 != count) {
            throw error(where, "command " + cmd + " takes " + count + " arguments");
        }
        if (cmd == 39) {
            int a = Integer.parseInt(args.get(2));
            int b = Integer.parseInt(args.get(3));
            // Lines run from a to b with 1 <= a <= b <= 127 and at most 15 lines. "dialog 1 15"
            // passes and "dialog 1 16" fails.
            if (a < 1 || b < a || b - a >= 15 || b >= TEXT_COUNT) {
                throw error(where, "dialog lines must be 1..127, at most 15");
            }
            for (int lang = 0; lang < LANGUAGES.length; lang++) {
                for (int i = a; i <= b; i++) {
                    // Every language must define each line in block 2 + level, which relies on
                    // readTexts having run.
                    if (texts[lang][2 + level][i] == null) {
                        throw error(where, LANGUAGES[lang] + ".txt has no line " + i + " in block " + (2 + level));
                    }
                }
            }
        }
        // The command is written as one byte, followed by its arguments as u16 values.
        o.u8(cmd);
        for (int k = 1; k <= count; k++) {
            o.u16(Integer.parseInt(args.get(k)));
        }
    }

    // ---------------------------------------------------------------- sounds

    /** 22 entries: "midi <n> <notes...>" for 0..5 and "wav <n> <hz> <samples>" for 6..21. */
    static List<byte[]> readSounds(Path file) throws IOException {
        byte[][] sounds = new byte[22][];
        for (String line : lines(file)) {
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            // w[1] is the slot from 0 to 21, where a repeated slot replaces the sound and any
            // other slot throws.
            int n = Integer.parseInt(w[1]);
            if (w[0].equals("midi")) {
                Out track = new Out();
                for (int k = 2; k < w.length; k++) {
                    int note = Integer.parseInt(w[k]);
                    // Each note is a note-on at delta 0 with velocity 100, then a note-off 48
                    // ticks later. At 96 ticks per quarter note, that is half a beat.
                    track.bytes(new byte[] { 0, (byte) 0x90, (byte) note, 100 });
                    track.bytes(new byte[] { 48, (byte) 0x80, (byte) note, 0 });
                }
                // The track ends with the standard end-of-track meta event.
                track.bytes(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
                Out o = new Out();
                o.bytes("MThd".getBytes(StandardCharsets.US_ASCII));
                // The MThd header has length 6, format 0, one track and a division of 96 ticks per
                // quarter note.
                o.bytes(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
                o.bytes("MTrk".getBytes(StandardCharsets.US_ASCII));
                int len = track.size();
                // MIDI lengths are big-endian, so they are written by hand rather than with Out's
                // little-endian u32.
                o.bytes(new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len });
                o.bytes(track.toByteArray());
                sounds[n] = o.toByteArray();
            } else {
                int hz = Integer.parseInt(w[2]);
                int samples = Integer.parseInt(w[3]);
                Out o = new Out();
                o.bytes("RIFF".getBytes(StandardCharsets.US_ASCII));
                // The RIFF size is 36 header bytes plus one byte per sample.
                o.u32(36 + samples);
                o.bytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
                o.u32(16);
                o.u16(1);
                o.u16(1);
                // The header declares 8000 samples per second, 8000 bytes per second, 1-byte
                // frames and 8-bit samples, so one byte holds one mono sample.
                o.u32(8000);
                o.u32(8000);
                o.u16(1);
                o.u16(8);
                o.bytes("data".getBytes(StandardCharsets.US_ASCII));
                o.u32(samples);
                for (int i = 0; i < samples; i++) {
                    // The sound is a square wave whose height falls linearly from 48 toward 0.
                    // With hz = 1000, i*2000/8000 changes every 4 samples, giving a period of 8
                    // samples, which is 1000 Hz at 8000 samples per second.
                    int amplitude = 48 * (samples - i) / samples;
                    // 8-bit PCM is unsigned, so silence is 128 and the wave swings around it. hz =
                    // 0 keeps every sample on the high side.
                    o.u8(128 + ((i * hz * 2 / 8000) % 2 == 0 ? amplitude : -amplitude));
                }
                sounds[n] = o.toByteArray();
            }
        }
        List<byte[]> l = new ArrayList<>();
        // All 22 slots must be filled, and missing slots are reported by number.
        for (int i = 0; i < 22; i++) {
            if (sounds[i] == null) {
                throw error("sounds.txt", "no sound " + i);
            }
            l.add(sounds[i]);
        }
        return l;
    }
}
