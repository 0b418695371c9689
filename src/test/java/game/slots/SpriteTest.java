package game.slots;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

    @Test
    public void aGlyphEntryThatFlipsDrawsItsFrameMirrored() throws Exception {
        Emulator.start();
        BufferedImage frame = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        frame.setRGB(0, 0, 0xff0000);
        frame.setRGB(1, 0, 0x0000ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(frame, "png", png);
        byte[] file = png.toByteArray();

        // AnimatedSprite's layout: the PNG's signature, IHDR and IEND, then the frame's chunks between them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(1);
        out.write(new byte[] { 2, 1 });
        byte[][] shared = { Arrays.copyOfRange(file, 0, 8), Arrays.copyOfRange(file, 8, 33), Arrays.copyOfRange(file, file.length - 12, file.length) };
        for (byte[] piece : shared) {
            out.writeInt(piece.length);
            out.write(piece);
        }
        byte[] chunks = Arrays.copyOfRange(file, 33, file.length - 12);
        out.writeInt(chunks.length);
        out.writeInt(chunks.length);
        out.write(chunks);
        out.writeByte(0);
        out.writeShort(1); // one part of one entry: frame 0 at 0, 0
        out.writeShort(1);
        out.write(new byte[] { 0, 0, 0 });
        out.writeShort(1); // one glyph of one entry: part 0 for 10 ms, attribute 2 (flipped)
        out.writeShort(1);
        out.write(new byte[] { 0, 1, 2 });

        AnimatedSprite sprite = new AnimatedSprite(bytes.toByteArray(), 0);
        Image target = Image.createImage(2, 1);
        sprite.draw(target.getGraphics(), 0, 0L, 0, 0, true);
        int[] drawn = new int[2];
        target.getRGB(drawn, 0, 2, 0, 0, 2, 1);
        assertEquals(0x0000ff, drawn[0] & 0xffffff);
        assertEquals(0xff0000, drawn[1] & 0xffffff);
    }
}
