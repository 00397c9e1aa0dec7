/*
 * Draws the game's font and sprites into a 320×240 off-screen image and finds the box of non-black
 * pixels. From that box the tests check text anchors, page height with the line-break escape, a
 * text range that lasts one draw, and horizontal mirroring of a sprite frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game's font and sprites, as loaded from its packs: text anchors, line breaks, ranges, mirroring. */
public class CursorTest {
    /**
     * drawString's parameters: graphics, text, x, y, anchor.
     */
    private static final Class[] STRING = {Graphics.class, String.class, int.class, int.class, int.class};
    /**
     * drawFrame's parameters: graphics, frame, x, y, then three ints; the tests set the first of
     * those three to 1 to mirror the frame.
     */
    private static final Class[] FRAME = {Graphics.class, int.class, int.class, int.class, int.class, int.class, int.class};

    /**
     * Recreated by start, so each test draws on a fresh image.
     */
    private Image image;
    private Graphics g;

    private Game start() throws Exception {
        Game game = Game.atMainMenu();
        image = Image.createImage(320, 240);
        g = image.getGraphics();
        return game;
    }

    /**
     * Resets the clip to the whole image first, so the black fill covers every pixel before the
     * next drawing.
     */
    private void clear() {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    /** {left, top, right, bottom} of the pixels drawn since clear(), inclusive. */
    private int[] drawn() {
        // Starts inside out, so if nothing is drawn, right stays below left.
        int[] box = {320, 240, -1, -1};
        int[] row = new int[320];
        for (int y = 0; y < 240; y++) {
            image.getRGB(row, 0, 320, 0, y, 320, 1);
            for (int x = 0; x < 320; x++) {
                // The alpha byte is masked off, and any pure black pixel counts as not drawn.
                if ((row[x] & 0xffffff) != 0) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    private int[] text(Game game, String s, int anchor) throws Exception {
        clear();
        // The anchor point is the image centre, (160, 120).
        game.invoke(game.get("GameCanvas", "mainFont"), "drawString", STRING, g, s, 160, 120, anchor);
        return drawn();
    }

    @Test
    public void textAnchorsPlaceTheLineAroundThePoint() throws Exception {
        Game game = start();
        int[] leftTop = text(game, "HH", Graphics.LEFT | Graphics.TOP);
        // The small tolerances leave room for blank margins inside the glyph cells.
        assertTrue(leftTop[0] >= 160 && leftTop[0] <= 162 && leftTop[1] >= 120 && leftTop[1] <= 124);
        int width = leftTop[2] - leftTop[0];
        int[] rightBottom = text(game, "HH", Graphics.RIGHT | Graphics.BOTTOM);
        assertTrue(rightBottom[2] <= 160 && rightBottom[2] >= 156 && rightBottom[3] <= 120 && rightBottom[3] >= 112);
        int[] centre = text(game, "HH", Graphics.HCENTER | Graphics.VCENTER);
        // The box centre may be 2 pixels off horizontally and 3 vertically.
        assertTrue(Math.abs((centre[0] + centre[2]) / 2 - 160) <= 2 && Math.abs((centre[1] + centre[3]) / 2 - 120) <= 3);
        assertEquals("the width does not depend on the anchor", width, centre[2] - centre[0]);
    }

    @Test
    public void pagesBreakOnTheEscapeAndRangesApplyOnce() throws Exception {
        Game game = start();
        Object font = game.get("GameCanvas", "mainFont");
        int one = (Integer) game.invoke(font, "measurePageHeight", new Class[] {String.class}, "AB");
        // In Java source "A\\nB" is a backslash followed by n, not a newline; the font treats that
        // pair as a line break, so the height doubles.
        int two = (Integer) game.invoke(font, "measurePageHeight", new Class[] {String.class}, "A\\nB");
        assertEquals(2 * one, two);
        int[] whole = text(game, "HHHH", Graphics.LEFT | Graphics.TOP);
        game.call("Cursor", "setTextRange", new Class[] {int.class, int.class}, 0, 2);
        int[] half = text(game, "HHHH", Graphics.LEFT | Graphics.TOP);
        assertTrue(half[2] - half[0] < whole[2] - whole[0]);
        assertEquals("the range is spent", whole[2], text(game, "HHHH", Graphics.LEFT | Graphics.TOP)[2]);
    }

    @Test
    public void mirroredFramesFlipAroundTheOrigin() throws Exception {
        Game game = start();
        Object hud = ((Object[]) game.get("GameCanvas", "sprites"))[15];
        clear();
        game.invoke(hud, "drawFrame", FRAME, g, 77, 160, 120, 0, 0, 0);
        int[] plain = drawn();
        clear();
        game.invoke(hud, "drawFrame", FRAME, g, 77, 160, 120, 1, 0, 0);
        int[] mirrored = drawn();
        assertTrue("something is drawn", plain[2] >= plain[0]);
        // Flipping about x 160 maps 160 + d to 160 − d − 1: a plain right edge of 170 becomes a
        // mirrored left edge of 149.
        assertEquals(160 - (plain[2] - 160) - 1, mirrored[0]);
        assertEquals(plain[1], mirrored[1]);
    }
}
