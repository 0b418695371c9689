package game.slots;

import javax.microedition.lcdui.Graphics;

/**
 * The modal dialogs and the text entry. Each runs on the game thread that asked for it: it sets
 * the canvas' overlay, repaints and reads the key events itself until it has its answer.
 */
public final class TextDialog {

    private final int style;
    private final String title;
    private final BitmapFont font;
    private String text;
    private int buttons;
    private int scroll;
    private int textHeight, visibleHeight;

    private TextDialog(int style, String text, char[] title, BitmapFont font, int buttons) {
        this.style = style;
        this.text = text;
        this.title = title == null ? null : new String(title);
        this.font = font;
        this.buttons = buttons;
    }

    /**
     * Shows the message until left soft or fire (1) or right soft (2) closes it; a dialog of type
     * 0 only informs and answers 1 either way. Style 0 is a full page, 1 a box over the screen.
     */
    public static int show(int type, int style, char[] message, char[] title, BitmapFont font,
            SlotGameCanvas canvas, int buttons) {
        TextDialog dialog = new TextDialog(style, new String(message), title, font, buttons);
        canvas.overlay = dialog;
        int answer = 0;
        while (answer == 0) {
            switch (dialog.nextKey(canvas)) {
                case '\u0000':
                case '\u0002':
                    answer = 1;
                    break;
                case '\u0001':
                    answer = type == 1 ? 2 : 1;
                    break;
                case '\u0005':
                    dialog.scroll = Math.max(0, dialog.scroll - font.lineHeight);
                    break;
                case '\u0006':
                    if (dialog.scroll + dialog.visibleHeight < dialog.textHeight) {
                        dialog.scroll += font.lineHeight;
                    }
                    break;
            }
        }
        canvas.overlay = null;
        return answer;
    }

    /** Shows the message, with no keys, until the thread has ended. */
    public static void showWhileRunning(char[] message, char[] title, BitmapFont font, Thread thread,
            SlotGameCanvas canvas) throws InterruptedException {
        canvas.overlay = new TextDialog(1, new String(message), title, font, 0);
        while (thread.isAlive()) {
            canvas.updateElapsed();
            canvas.repaint();
            canvas.serviceRepaints();
            Thread.sleep(50L);
        }
        canvas.overlay = null;
    }

    /**
     * Multi-tap entry of at most max characters: a key pressed again within a second steps to its
     * next letter. Left soft accepts at least min characters; right soft deletes the last one, or
     * cancels with "" when there is none.
     */
    public static String inputText(char[] prompt, char[] title, BitmapFont font, SlotGameCanvas canvas,
            int min, int max) {
        String[] groups = SlotGameCanvas.keyInput.groups;
        StringBuffer entered = new StringBuffer();
        TextDialog dialog = new TextDialog(1, "", title, font, 0);
        canvas.overlay = dialog;
        int lastGroup = -1;
        int tap = 0;
        long lastTime = 0L;
        while (true) {
            dialog.text = new String(prompt) + "\n\n" + entered + "_";
            dialog.buttons = entered.length() == 0 ? 3 : 9;
            char key = dialog.nextKey(canvas);
            long now = System.currentTimeMillis();
            if (key == '\u0000' && entered.length() >= min) {
                break;
            } else if (key == '\u0001') {
                if (entered.length() == 0) {
                    break;
                }
                entered.setLength(entered.length() - 1);
                lastGroup = -1;
            } else if (key >= '0' && key <= '9' || key == '*' || key == '#') {
                int group = key == '*' ? 10 : key == '#' ? 11 : key - '0';
                if (group == lastGroup && now - lastTime < 1000L) {
                    tap = (tap + 1) % groups[group].length();
                    entered.setCharAt(entered.length() - 1, groups[group].charAt(tap));
                    lastTime = now;
                } else if (entered.length() < max) {
                    tap = 0;
                    entered.append(groups[group].charAt(0));
                    lastGroup = group;
                    lastTime = now;
                }
            }
        }
        canvas.overlay = null;
        return entered.toString();
    }

    // Repaints until a key is pressed and returns it. The frame clock runs on, so that the game
    // loop does not take the wait for the phone hiding the game.
    private char nextKey(SlotGameCanvas canvas) {
        KeyMapper keys = SlotGameCanvas.keyInput;
        while (true) {
            canvas.updateElapsed();
            canvas.repaint();
            canvas.serviceRepaints();
            while (keys.hasEvents) {
                char key = keys.nextKey();
                if (keys.eventType == 0) {
                    return key;
                }
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void draw(Graphics g) {
        int left = 0, top = 0, width = 176, bottom = 208 - font.lineHeight - 4;
        if (style == 1) {
            left = 8;
            top = 40;
            width = 160;
            bottom = 168;
            g.setColor(0xff9800);
            g.fillRect(left - 2, top - 2, width + 4, bottom - top + 4);
        }
        g.setColor(0);
        g.fillRect(left, top, width, style == 1 ? bottom - top : 208);
        if (title != null) {
            font.drawString(g, title, left + width / 2, top + 2, Graphics.HCENTER | Graphics.TOP);
            top += font.lineHeight + 4;
        }
        visibleHeight = bottom - top - 4;
        g.setClip(left + 4, top, width - 8, visibleHeight);
        textHeight = font.drawBoxed(g, text, left + 4, top - scroll, width - 8, visibleHeight, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
        SlotGameCanvas.drawButtons(g, buttons);
    }
}
