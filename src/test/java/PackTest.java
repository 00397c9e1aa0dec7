/*
 * Checks the game's readers against their sources. getText is compared with the UTF-8 language
 * files, readBytes with pack entry 2 read straight from the built jar, and every level's load and
 * play with System.err, which must stay empty. The text test loads each block with loadLangBlock
 * before reading its lines. The pack test opens the resource with openResource, reads entries and
 * then calls closeResource.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Test;

/** The game's pack and text readers against the packed jar and the readable text sources. */
public class PackTest {
    /**
     * Each language's index here is its number: block = 9 * index + block number, so French block
     * 3 is 12.
     */
    private static final String[] LANGUAGES = {"en", "fr", "de", "it", "es"};

    @Test
    public void everyTextReadsBackAsWrittenInEveryLanguage() throws Exception {
        Game g = Game.start();
        int checked = 0;
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            List<String> lines = Files.readAllLines(Paths.get("src/main/data/text", LANGUAGES[lang] + ".txt"), StandardCharsets.UTF_8);
            int block = -1;
            for (String line : lines) {
                if (line.startsWith("[block ")) {
                    // A line "[block n]" gives n after the seven-character prefix, so "[block 3]"
                    // in fr.txt selects block 12 and loads it.
                    block = 9 * lang + Integer.parseInt(line.substring(7, line.indexOf(']')).trim());
                    g.call("GameCanvas", "loadLangBlock", new Class[] {int.class}, block);
                } else if (block >= 0 && line.indexOf('=') > 0 && !line.startsWith("#")) {
                    int index = Integer.parseInt(line.substring(0, line.indexOf('=')).trim());
                    assertEquals(LANGUAGES[lang] + " " + line, line.substring(line.indexOf('=') + 1),
                            g.call("GameCanvas", "getText", new Class[] {int.class, int.class}, block, index));
                    checked++;
                }
            }
        }
        // The total must exceed 500, so a run that reads few or no lines fails.
        assertTrue("every language file was read", checked > 5 * 100);
    }

    @Test
    public void packEntriesReadForwardAndBackward() throws Exception {
        Game g = Game.start();
        byte[] pack;
        // The jar path comes from the jad system property, or the default build output, with .jad
        // replaced by .jar. The jar entry named 2 is the pack.
        String jar = System.getProperty("jad", "target/gloftasc2-1.0.0.jad").replace(".jad", ".jar");
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("2"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            pack = out.toByteArray();
        }
        g.call("GameCanvas", "openResource", new Class[] {String.class}, "/2");
        // Entries are read out of order, both up and down, and include 0 and 50.
        for (int entry : new int[] {49, 14, 15, 50, 0}) {
            // Header: u16 count, u16 parts, u16 first entry of each part, then i32 offsets; each
            // entry starts with one byte that the reader skips.
            int offsets = 4 + 2 * (pack[2] & 0xff | pack[3] << 8);
            // The offsets table starts at 4 + 2 × parts, so 3 parts give 10. Entry e spans from
            // offset[e] + 1, past its skipped byte, up to offset[e + 1].
            int from = readInt(pack, offsets + 4 * entry) + 1;
            int to = readInt(pack, offsets + 4 * entry + 4);
            byte[] expected = new byte[to - from];
            System.arraycopy(pack, from, expected, 0, expected.length);
            assertArrayEquals("entry " + entry, expected,
                    (byte[]) g.call("GameCanvas", "readBytes", new Class[] {int.class}, entry));
        }
        g.call("GameCanvas", "closeResource", new Class[] {});
    }

    @Test
    public void everyLevelLoadsAndPlaysWithoutAnError() throws Exception {
        Game g = Game.atMainMenu();
        // System.err is captured while each of levels 0 to 6 loads and runs 150 steps, and it is
        // restored in finally even on failure. Any output fails the test.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            for (int level = 0; level < 7; level++) {
                g.newGameAt(level);
                assertEquals(level, g.getInt("GameCanvas", "levelIndex"));
                // The sprite at index 0, the player's, must have a null data field once loaded.
                assertNull("the player's sprite keeps its images, not its raw data",
                        g.get(((Object[]) g.get("GameCanvas", "sprites"))[0], "data"));
                for (int i = 0; i < 150; i++) {
                    g.step();
                }
                g.quitToMenu();
            }
        } finally {
            System.setErr(err);
        }
        assertEquals("", errors.toString());
    }

    /**
     * Reads a little-endian 32-bit value. Every byte is masked, so only the top byte sets the
     * sign.
     */
    private static int readInt(byte[] b, int at) {
        return b[at] & 0xff | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
