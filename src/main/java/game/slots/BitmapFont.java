package game.slots;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A font drawn from an AnimatedSprite, one part a character. The .ajofont file holds the line
 * height (a byte), the characters in part order (writeUTF form), then the sprite.
 */
public final class BitmapFont {

    public int lineHeight;

    private String characters;
    private AnimatedSprite sprite;

    public static BitmapFont fromData(byte[] data) {
        BitmapFont font = new BitmapFont();
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // The byte is read signed, so a line height must stay within 0-127.
            font.lineHeight = in.readByte();
            font.characters = in.readUTF();
            // The sprite starts where the character string ended. For example, 1 height byte, 2
            // length bytes and "ABC" put the sprite at offset 6.
            font.sprite = new AnimatedSprite(data, data.length - bytes.available());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    /** Picks the sprite's palette. */
    public void setStyle(int style) {
        sprite.setLevel(style);
    }

    private int charWidth(char c) {
        // Characters not in the font measure 0, and drawString skips them too. Each known glyph
        // takes its width plus a 1-pixel gap, so widths 5 and 3 give 10.
        int part = characters.indexOf(c);
        return part < 0 ? 0 : sprite.measureWidth(part) + 1;
    }

    private int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    /** One line of text; the anchor is Graphics' (LEFT, HCENTER, RIGHT with TOP, VCENTER, BOTTOM). */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        // HCENTER is tested before RIGHT, so HCENTER wins when both are set. Odd widths round
        // toward zero when halved.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        for (int i = 0; i < text.length(); i++) {
            int part = characters.indexOf(text.charAt(i));
            if (part >= 0) {
                sprite.drawParts(g, part, x, y, (byte) 0);
                x += sprite.measureWidth(part) + 1;
            }
        }
    }

    /**
     * The text wrapped at spaces and line breaks to the width w, each line aligned in the box by
     * the anchor. Returns the height of the wrapped text.
     */
    public int drawBoxed(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        Vector lines = new Vector();
        int start = 0;
        // The test is <= so that empty text gives one empty line, and a text ending in '\n' gets
        // an empty last line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            while (wordStart < end) {
                int wordEnd = text.indexOf(' ', wordStart);
                // A space past this line's break belongs to a later line, so the word stops at the
                // break.
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(wordStart, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word wider than w is never split. It gets a line of its own, and the
                // line.length() check keeps an empty line from being pushed before it.
                if (line.length() > 0 && stringWidth(joined) > w) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // Steps past the space. At the break this passes end and ends the word loop.
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        // Counts every line, including those the box or clip cuts off. With VCENTER or BOTTOM,
        // text taller than h starts above y.
        int height = lines.size() * lineHeight;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - height) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        }
        // Only the horizontal bits are passed on. Vertical placement is done here, so each line is
        // drawn TOP-anchored at its own row.
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (horizontal == Graphics.HCENTER) {
            x += w / 2;
        } else if (horizontal == Graphics.RIGHT) {
            x += w;
        }
        for (int i = 0; i < lines.size(); i++) {
            drawString(g, (String) lines.elementAt(i), x, y + i * lineHeight, horizontal | Graphics.TOP);
        }
        return height;
    }
}
