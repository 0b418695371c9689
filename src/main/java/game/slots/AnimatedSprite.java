/*
 * Loads a packed sprite resource from a byte array at a given offset and draws animated sprites
 * from it. The data holds frame sizes, PNG frames rebuilt from shared header, IHDR and footer
 * chunks, part lists and glyph sequences. A part entry is a frame index plus an x,y offset; a
 * glyph entry is a part index, a tick count and an attribute byte. Drawing flows from draw or
 * playOnce through locateGlyph, which picks the glyph entry for a time, to drawParts, which places
 * each frame of that part. drawFrameBuffered then either blits an Image or pushes ARGB pixels
 * decoded from palette runs selected by level. Each playOnce call leaves lastIndex and overflow
 * describing the entry it drew.
 */
package game.slots;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    /**
     * Twice frameCount slots: base frames fill indices below frameCount, and an extra frame loaded
     * for base id goes to id + frameCount, reusing the size of frame id.
     */
    public Image[] frames;
    /**
     * When true, the pixel path reads pixelCache at frameIdx + level * frameCount instead of
     * decoding runs on every draw.
     */
    public boolean cached = false;
    /**
     * Three bytes per entry: part index, unsigned tick count, attribute byte; glyphOffsets[g] up
     * to glyphOffsets[g + 1] bounds sequence g, and glyphDurations[g] is its summed ticks.
     */
    public byte[] glyphData;
    public short[] glyphOffsets;
    public int[] glyphDurations;
    public int[] runStart;
    /**
     * Each byte packs a palette index in the bits kept by runMask and a run length minus one in
     * the bits left after shifting right by runShift.
     */
    public byte[] runData;
    public int[] colors;
    public byte runShift;
    public int runMask;
    /**
     * Three values per entry (frame index, x, y); partOffsets counts values, so with wideIndex
     * each value takes two bytes and its byte position is doubled.
     */
    public byte[] partData;
    public byte[] partAttrs;
    public short[] partOffsets;
    /**
     * Width then height per frame, read as unsigned bytes, so each side is 0 to 255.
     */
    public byte[] frameSizes;
    public short glyphCount;
    /**
     * Set by locateGlyph when a non-looping time has reached or passed the end of the sequence.
     */
    public boolean overflow;
    public int paletteSize;
    /**
     * Read only when the version byte is 1; any other version leaves it false.
     */
    public boolean wideIndex;
    public int[][] pixelCache;
    /**
     * Selects the palette row used by the pixel path; setLevel accepts only values below
     * levelLimit.
     */
    public byte level = 0;
    public byte levelLimit;
    /**
     * Entry number within the sequence chosen by the latest locateGlyph call.
     */
    public int lastIndex;
    public int frameCount;
    public boolean useImages = true;
    public byte[] transform;

    /**
     * Any exception while parsing is printed and swallowed, so a truncated resource leaves the
     * fields as far as parsing got.
     */
    public AnimatedSprite(byte[] data, int offset) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            dis.skip(offset);
            final byte version;
            // Only version 1 carries the extra byte that turns on two-byte part values.
            if ((version = dis.readByte()) == 1)
                wideIndex = dis.readByte() == 1;
            this.frameCount = dis.readShort();
            this.frameSizes = new byte[this.frameCount << 1];
            for (int i = 0; i < this.frameCount; ++i) {
                this.frameSizes[i << 1] = dis.readByte();
                this.frameSizes[(i << 1) + 1] = dis.readByte();
            }
            this.frames = new Image[this.frameCount << 1];
            // Three length-prefixed chunks shared by every frame; each frame stores only its own
            // middle chunk.
            final byte[] pngHeader = new byte[dis.readInt()];
            dis.read(pngHeader);
            final byte[] ihdr = new byte[dis.readInt()];
            dis.read(ihdr);
            final byte[] pngFooter = new byte[dis.readInt()];
            dis.read(pngFooter);
            // Sized once from a stored maximum chunk length plus the fixed parts; signature and
            // IHDR are copied to the front once and stay there because loadFrame writes chunk data
            // only after them.
            final byte[] buffer = new byte[dis.readInt() + pngHeader.length + ihdr.length + pngFooter.length];
            System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length);
            System.arraycopy(ihdr, 0, buffer, pngHeader.length, ihdr.length);
            for (int i = 0; i < this.frameCount; i++) {
                this.frames[i] = loadFrame(dis, buffer, pngHeader, ihdr, pngFooter, 0xff & this.frameSizes[i << 1], 0xff & this.frameSizes[(i << 1) + 1]);
            }
            // Count of extra frames, each prefixed by the base frame id whose slot and size it
            // borrows.
            for (int extra = 0xff & dis.readByte(), i = 0; i < extra; i++) {
                final int id = 0xff & dis.readByte();
                this.frames[id + this.frameCount] = loadFrame(dis, buffer, pngHeader, ihdr, pngFooter, this.frameWidth(id), this.frameHeight(id));
            }
            final int numParts = dis.readShort();
            this.partOffsets = new short[numParts + 1];
            this.partOffsets[0] = 0;
            int i;
            for (i = 0; i < numParts; ++i)
                this.partOffsets[i + 1] = (short) (dis.readShort() * 3);
            // Wide mode doubles the byte count because each value is a 16-bit word.
            this.partData = new byte[this.wideIndex ? this.partOffsets[i] << 1 : this.partOffsets[i]];
            // One attribute byte per part entry, indexed by value offset / 3.
            this.partAttrs = new byte[this.partOffsets[i] / 3 + 1];
            // Attributes stay zero after loading, so drawParts ends up passing through only the
            // flags it is given.
            for (int k = 0; k < this.partAttrs.length; ++k)
                this.partAttrs[k] = 0;
            dis.read(this.partData);
            glyphCount = dis.readShort();
            this.glyphOffsets = new short[glyphCount + 1];
            this.glyphOffsets[0] = 0;
            int n;
            for (n = 0; n < glyphCount; ++n)
                this.glyphOffsets[n + 1] = (short) (dis.readShort() * 3);
            glyphData = new byte[this.glyphOffsets[n]];
            dis.read(glyphData);
            this.glyphDurations = new int[this.glyphOffsets.length - 1];
            // Sums each sequence's tick bytes; ticks 5, 10 and 255 give 270 ticks, which
            // locateGlyph's divide by 10 treats as 2700 time units.
            for (int w = 0; w < this.glyphDurations.length; w++) {
                this.glyphDurations[w] = 0;
                int len = (this.glyphOffsets[w + 1] - this.glyphOffsets[w]) / 3;
                for (int j = 0; j < len; j++) {
                    final int ticks = glyphData[this.glyphOffsets[w] + j * 3 + 1];
                    this.glyphDurations[w] += 0xff & ticks;
                }
            }
            // With a limit of 1, setLevel accepts only level 0.
            this.levelLimit = 1;
            this.level = 0;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rebuilds a PNG from the shared chunks, patching the IHDR size and its CRC.
    private static Image loadFrame(DataInputStream dis, byte[] buffer, byte[] pngHeader, byte[] ihdr, byte[] pngFooter, int width, int height) throws IOException {
        final int fixedLen = pngHeader.length + ihdr.length;
        final int chunkLen = dis.readInt();
        // The frame's own chunk lands right after the fixed signature and IHDR.
        dis.read(buffer, fixedLen, chunkLen);
        System.arraycopy(pngFooter, 0, buffer, fixedLen + chunkLen, pngFooter.length);
        // Offsets follow the PNG layout: an 8-byte signature, IHDR length at 8 to 11 and type at
        // 12 to 15, so width sits at 16 and height at 20.
        writeInt(width, buffer, 16);
        writeInt(height, buffer, 20);
        // The CRC covers the chunk type plus 13 data bytes (17 bytes from 12) and is written right
        // after them at 29, as PNG requires once the size changes.
        final long crc = crc32(buffer, 12, 17);
        writeInt((int) crc, buffer, 29);
        // Only the bytes of this frame are decoded; leftover bytes from a longer earlier frame
        // past the footer are ignored.
        return Image.createImage(buffer, 0, fixedLen + chunkLen + pngFooter.length);
    }

    /**
     * Goes through the Nokia DirectGraphics API so the flags, converted by
     * SlotGameCanvas.manipulation, can be applied as its manipulation argument.
     */
    private void drawFrame(Graphics g, int index, int x, int y, short flags) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(this.frames[index], x, y, Graphics.LEFT | Graphics.TOP, SlotGameCanvas.manipulation(flags));
    }

    /**
     * Expands runStart[index] up to runStart[index + 1] into a width*height array; with runShift 4
     * and runMask 0x0F, byte 0x23 paints palette entry 3 for (0x23 >>> 4) + 1 = 3 pixels, from row
     * level * paletteSize.
     */
    private int[] decodeFrame(int index, int level) {
        int offset = 0;
        int[] pixels = new int[this.frameWidth(index) * this.frameHeight(index)];
        for (int i = this.runStart[index]; i < this.runStart[index + 1]; ++i) {
            final int colorIndex = this.runMask & this.runData[i];
            final int runLength = (0xff & this.runData[i]) >>> this.runShift;
            final int color = this.colors[level * this.paletteSize + colorIndex];
            this.fillRun(color, pixels, offset, runLength + 1);
            offset += runLength + 1;
        }
        return pixels;
    }

    /**
     * Out-of-range levels are ignored silently and the current level is kept.
     */
    public final void setLevel(int level) {
        if (level >= this.levelLimit)
            return;
        this.level = (byte) level;
    }

    /**
     * The pixel path uses scan length equal to width and keeps alpha, drawing the cached array if
     * cached or a freshly decoded one otherwise.
     */
    private void drawFrameBuffered(Graphics graphics, int frameIdx, int x, int y, short flags) {
        if (this.useImages) {
            this.drawFrame(graphics, frameIdx, x, y, flags);
        } else {
            try {
                final int width = this.frameWidth(frameIdx);
                final int height = this.frameHeight(frameIdx);
                if (cached)
                    DirectUtils.getDirectGraphics(graphics).drawPixels(this.pixelCache[frameIdx + this.level * this.frameCount], true, 0, width, x, y, width, height, SlotGameCanvas.manipulation(flags), DirectGraphics.TYPE_INT_8888_ARGB);
                else
                    DirectUtils.getDirectGraphics(graphics).drawPixels(decodeFrame(frameIdx, this.level), true, 0, width, x, y, width, height, SlotGameCanvas.manipulation(flags), DirectGraphics.TYPE_INT_8888_ARGB);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320 as used by PNG; the 256-entry table is built
     * lazily on the first call and shared statically, and the result is returned unsigned in a
     * long.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        int crc = 0xffffffff;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                int k = 8;
                while (--k >= 0) {
                    if ((c & 1) != 0)
                        c = 0xedb88320 ^ (c >>> 1);
                    else
                        c >>>= 1;
                }
                crcTable[n] = c;
            }
        }
        while (--length >= 0) {
            crc = crcTable[(crc ^ bytes[offset++]) & 0xff] ^ (crc >>> 8);
        }
        crc = crc ^ 0xffffffff;
        return crc & 0xffffffffL;
    }

    private static int[] crcTable;

    /**
     * Big-endian, the byte order PNG uses for sizes and CRCs.
     */
    private static void writeInt(final int w, final byte[] b, final int off) {
        b[off] = (byte) ((w & 0xff000000) >> 24);
        b[off + 1] = (byte) ((w & 0x00ff0000) >> 16);
        b[off + 2] = (byte) ((w & 0x0000ff00) >> 8);
        b[off + 3] = (byte) (w & 0x000000ff);
    }

    /**
     * Unrolled stores for lengths 1 to 16; longer runs write 16 then recurse on the rest, so 40
     * becomes 16, then 16 plus 8; decodeFrame always passes at least 1.
     */
    private void fillRun(int color, int[] pixels, int start, int length) {
        switch (length) {
            case 1:
                pixels[start] = color;
                break;
            case 2:
                pixels[start] = color;
                pixels[start + 1] = color;
                break;
            case 3:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                break;
            case 4:
                pixels[start + 1] = color;
                pixels[start] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                break;
            case 5:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                break;
            case 6:
                pixels[start + 1] = color;
                pixels[start] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                break;
            case 7:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                break;
            case 8:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                break;
            case 9:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                pixels[start + 8] = color;
                break;
            case 10:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                pixels[start + 8] = color;
                pixels[start + 9] = color;
                break;
            case 11:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                pixels[start + 8] = color;
                pixels[start + 9] = color;
                pixels[start + 10] = color;
                break;
            case 12:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                pixels[start + 8] = color;
                pixels[start + 9] = color;
                pixels[start + 10] = color;
                pixels[start + 11] = color;
                break;
            case 13:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                pixels[start + 8] = color;
                pixels[start + 9] = color;
                pixels[start + 10] = color;
                pixels[start + 11] = color;
                pixels[start + 12] = color;
                break;
            case 14:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                pixels[start + 8] = color;
                pixels[start + 9] = color;
                pixels[start + 10] = color;
                pixels[start + 11] = color;
                pixels[start + 12] = color;
                pixels[start + 13] = color;
                break;
            case 15:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                pixels[start + 8] = color;
                pixels[start + 9] = color;
                pixels[start + 10] = color;
                pixels[start + 11] = color;
                pixels[start + 12] = color;
                pixels[start + 13] = color;
                pixels[start + 14] = color;
                break;
            case 16:
                pixels[start] = color;
                pixels[start + 1] = color;
                pixels[start + 2] = color;
                pixels[start + 3] = color;
                pixels[start + 4] = color;
                pixels[start + 5] = color;
                pixels[start + 6] = color;
                pixels[start + 7] = color;
                pixels[start + 8] = color;
                pixels[start + 9] = color;
                pixels[start + 10] = color;
                pixels[start + 11] = color;
                pixels[start + 12] = color;
                pixels[start + 13] = color;
                pixels[start + 14] = color;
                pixels[start + 15] = color;
                break;
            default:
                this.fillRun(color, pixels, start, 16);
                this.fillRun(color, pixels, start + 16, length - 16);
                break;
        }
    }

    /**
     * Unsigned read, so stored bytes map to 0 to 255.
     */
    private int frameWidth(int index) {
        return 0xff & this.frameSizes[index << 1];
    }

    private int frameHeight(int index) {
        return 0xff & this.frameSizes[(index << 1) + 1];
    }

    /**
     * Tracks the smallest x and the largest x + width over a part's entries; entries at x = -4
     * width 10 and x = 3 width 8 give 11 - (-4) = 15.
     */
    public final int measureWidth(int part) {
        int leftBound = Integer.MAX_VALUE;
        int rightBound = Integer.MIN_VALUE;
        for (int i = this.partOffsets[part]; i < this.partOffsets[part + 1]; i += 3) {
            final int x = this.readSigned(this.partData, i + 1);
            final int width = this.frameWidth(this.readUnsigned(this.partData, i));
            leftBound = Math.min(leftBound, x);
            rightBound = Math.max(rightBound, x + width);
        }
        return rightBound - leftBound;
    }

    /**
     * In wide mode the value index is doubled and two bytes form a signed big-endian 16-bit value;
     * otherwise one signed byte, so offsets range -128 to 127.
     */
    private int readSigned(byte[] data, int index) {
        if (this.wideIndex) {
            index <<= 1;
            return data[index] << 8 | 0xff & data[index + 1];
        }
        return data[index];
    }

    /**
     * Frame indices are read unsigned: 0 to 255, or 0 to 65535 in wide mode.
     */
    private int readUnsigned(byte[] data, int index) {
        if (this.wideIndex) {
            index <<= 1;
            return 0xffff & (data[index] << 8 | 0xff & data[index + 1]);
        }
        return 0xff & data[index];
    }

    /**
     * i / 3 turns a value position into an entry number for partAttrs; XOR with flags lets the
     * caller toggle each entry's attribute bits.
     */
    public final void drawParts(Graphics g, int part, int x, int y, byte flags) {
        for (int i = this.partOffsets[part]; i < this.partOffsets[part + 1]; i += 3) {
            final int frameIdx = this.readUnsigned(this.partData, i);
            final byte attr = (byte) (partAttrs[i / 3] ^ flags);
            this.drawFrameBuffered(g, frameIdx, x + this.readSigned(this.partData, i + 1), y + this.readSigned(this.partData, i + 2), attr);
        }
    }

    /**
     * Draws the part named by the entry's first byte, with its third byte XOR flags as attributes;
     * returns -1 once a non-looping sequence has finished, otherwise the entry number drawn.
     */
    public final int playOnce(Graphics g, int glyph, long time, int x, int y, byte flags, boolean animate) {
        int entry = this.locateGlyph(glyph, time, animate);
        byte attrs = (byte) (this.glyphData[entry + 2] ^ flags);
        this.drawParts(g, this.glyphData[entry] & 0xff, x, y, attrs);
        if (this.overflow)
            return -1;
        else
            return this.lastIndex;
    }

    /**
     * int-time overload, widened to long, drawn with no extra flags.
     */
    public final void draw(Graphics g, int glyph, int time, int x, int y, boolean animate) {
        this.playOnce(g, glyph, time, x, y, (byte) 0, animate);
    }

    public final void draw(Graphics g, int glyph, long time, int x, int y, boolean animate) {
        this.playOnce(g, glyph, time, x, y, (byte) 0, animate);
    }

    // Finds the entry shown at the given time (in 10 ms ticks); loops or clamps at the end.
    private int locateGlyph(int glyph, long time, boolean animate) {
        // Cleared first so a looping call never reports a stale end from an earlier call.
        this.overflow = false;
        time = time / 10;
        if (animate)
            time %= this.glyphDurations[glyph];
        else if (time >= this.glyphDurations[glyph]) {
            this.overflow = true;
            time = this.glyphDurations[glyph];
        }
        int index = 0;
        int offset = 0;
        // Advances while the running tick total is below the time; ticks 5, 10, 20 with 12 ticks
        // give index 1, time 0 gives index 0, and a clamped 35 stops at index 2, the last entry.
        while (offset < time) {
            final int tick = glyphData[this.glyphOffsets[glyph] + index * 3 + 1];
            offset += 0xff & tick;
            if (offset < time)
                ++index;
        }
        this.lastIndex = index;
        return this.glyphOffsets[glyph] + index * 3;
    }
}
