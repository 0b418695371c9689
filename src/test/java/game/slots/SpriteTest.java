/*
 * Checks how AnimatedSprite reads and draws hand-built sprite files. spriteFile packs frames and
 * part entries in the layout the constructor reads, and draw renders glyph 0 into a one-row image
 * and returns its pixels. The tests compare pixel colours to show that a glyph attribute mirrors
 * its frame. They also show that entries reach frame 128 and x offsets past 127, in both the byte
 * and the short index form.
 */
package game.slots;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The lcdui Image and Graphics calls below run on the emulator started here.
        Emulator.start();
    }

    @Test
    public void aGlyphEntryThatFlipsDrawsItsFrameMirrored() throws Exception {
        BufferedImage frame = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        frame.setRGB(0, 0, 0xff0000);
        frame.setRGB(1, 0, 0x0000ff);
        // one part of one entry, frame 0 at 0, 0; its glyph's attribute 2 flips it
        AnimatedSprite sprite = new AnimatedSprite(spriteFile(false, new BufferedImage[] { frame }, new int[] { 0, 0, 0 }, 2), 0);
        int[] drawn = draw(sprite, 2);
        // Mirroring a red-then-blue row puts blue at x 0 and red at x 1.
        assertEquals(0x0000ff, drawn[0] & 0xffffff);
        assertEquals(0xff0000, drawn[1] & 0xffffff);
    }

    @Test
    public void partEntriesReachFrame128AndWideOffsetsInBothIndexWidths() throws Exception {
        BufferedImage[] frames = new BufferedImage[129];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            frames[i].setRGB(0, 0, i == 128 ? 0x0000ff : 0xff0000);
        }
        for (boolean wide : new boolean[] { false, true }) {
            // 0x90 is 144, past a signed byte, so only the short form is given it, while 100 fits
            // a byte.
            int x = wide ? 0x90 : 100;
            // Two parts: frame 0 at 0, 0 and frame 128 at x, 0. Frame 128 is itself past a signed
            // byte, so byte entries must be read unsigned to reach it.
            AnimatedSprite sprite = new AnimatedSprite(spriteFile(wide, frames, new int[] { 0, 0, 0, 128, x, 0 }, 0), 0);
            // The glyph runs from x 0 to the 1-pixel frame at x, so it measures x + 1.
            assertEquals("wide " + wide, x + 1, sprite.measureWidth(0));
            int[] drawn = draw(sprite, x + 1);
            assertEquals("wide " + wide, 0xff0000, drawn[0] & 0xffffff);
            assertEquals("wide " + wide, 0x0000ff, drawn[x] & 0xffffff);
        }
    }

    /** Draws glyph 0 at 0, 0 into a row of the given width and returns its pixels. */
    private static int[] draw(AnimatedSprite sprite, int width) {
        Image target = Image.createImage(width, 1);
        sprite.draw(target.getGraphics(), 0, 0L, 0, 0, true);
        int[] drawn = new int[width];
        target.getRGB(drawn, 0, width, 0, 0, width, 1);
        return drawn;
    }

    /**
     * AnimatedSprite's layout (version 1 with wide indices, else version 0): the frames' sizes, the
     * PNG's signature, IHDR and IEND, each frame's chunks between them, one part of the given
     * entries (frame, x, y) and one glyph showing that part for 10 ms with the given attribute.
     */
    private static byte[] spriteFile(boolean wide, BufferedImage[] frames, int[] entries, int attribute) throws IOException {
        byte[][] files = new byte[frames.length][];
        int longest = 0;
        for (int i = 0; i < frames.length; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(frames[i], "png", png);
            files[i] = png.toByteArray();
            // The 45 shared bytes are the 8-byte signature, 25 of IHDR and 12 of IEND, and longest
            // is the largest remaining chunk block.
            longest = Math.max(longest, files[i].length - 45);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Version 1 is followed by a further byte 1, and version 0 by nothing.
        out.writeByte(wide ? 1 : 0);
        if (wide) {
            out.writeByte(1);
        }
        out.writeShort(frames.length);
        for (BufferedImage frame : frames) {
            out.write(new byte[] { (byte) frame.getWidth(), (byte) frame.getHeight() });
        }
        byte[] file = files[0];
        // The signature, IHDR and IEND are taken from frame 0 and stored once, each after its
        // length.
        byte[][] shared = { Arrays.copyOfRange(file, 0, 8), Arrays.copyOfRange(file, 8, 33), Arrays.copyOfRange(file, file.length - 12, file.length) };
        for (byte[] piece : shared) {
            out.writeInt(piece.length);
            out.write(piece);
        }
        out.writeInt(longest);
        for (byte[] frame : files) {
            out.writeInt(frame.length - 45);
            // Each frame keeps only the chunks between its IHDR and IEND.
            out.write(frame, 33, frame.length - 45);
        }
        // Then a zero byte, one part, and entries.length / 3 entries, each value written as a byte
        // or a short depending on the index width.
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(entries.length / 3);
        for (int value : entries) {
            if (wide) {
                out.writeShort(value);
            } else {
                out.writeByte(value);
            }
        }
        // Then one glyph with one step, whose last byte is the attribute under test.
        out.writeShort(1);
        out.writeShort(1);
        out.write(new byte[] { 0, 1, (byte) attribute });
        return bytes.toByteArray();
    }
}
