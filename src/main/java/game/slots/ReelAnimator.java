package game.slots;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the glyphs of one sprite, each from the time it was first drawn, as the lock over a
 * casino on the map does.
 */
public final class ReelAnimator {

    private final AnimatedSprite sprite;
    private final long[] startTimes;

    public ReelAnimator(AnimatedSprite sprite) {
        this.sprite = sprite;
        // One start time per glyph. -1 means the glyph has not been drawn since the last reset.
        startTimes = new long[sprite.glyphCount];
        reset();
    }

    /** Returns what AnimatedSprite.playOnce returns: -1 once a glyph that does not loop has ended. */
    public int draw(Graphics g, int glyph, long time, int x, int y, boolean loop) {
        // The first draw fixes the start. A glyph first drawn at 1000 and drawn again at 1250
        // plays at 250 ms.
        if (startTimes[glyph] < 0) {
            startTimes[glyph] = time;
        }
        return sprite.playOnce(g, glyph, time - startTimes[glyph], x, y, (byte) 0, loop);
    }

    public void reset() {
        // Every glyph restarts from its next draw.
        for (int i = 0; i < startTimes.length; i++) {
            startTimes[i] = -1;
        }
    }
}
