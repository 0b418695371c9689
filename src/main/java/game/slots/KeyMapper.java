package game.slots;

/**
 * Queues key presses and releases from the UI thread for the game thread, as the key characters
 * the game reads: '\u0000' left soft, '\u0001' right soft, '\u0002' fire, '\u0003' left,
 * '\u0004' right, '\u0005' up, '\u0006' down, and '0'-'9', '*', '#' as themselves.
 */
public final class KeyMapper {

    /** The multi-tap letters of keys 0-9, * and #. */
    public String[] groups;

    public boolean hasEvents;
    /** What the last key taken by nextKey was: 0 press, 1 release. */
    public int eventType;

    private final char[] keys = new char[32];
    private final int[] types = new int[32];
    private int first, count;

    public KeyMapper(String letters) {
        groups = SlotGameCanvas.splitString(letters, '^');
    }

    public void pressKey(int keyCode) {
        add(keyCode, 0);
    }

    public void releaseKey(int keyCode) {
        add(keyCode, 1);
    }

    private synchronized void add(int keyCode, int type) {
        char key;
        switch (keyCode) {
            case -6: key = '\u0000'; break;
            case -7: key = '\u0001'; break;
            case -5: key = '\u0002'; break;
            case -3: key = '\u0003'; break;
            case -4: key = '\u0004'; break;
            case -1: key = '\u0005'; break;
            case -2: key = '\u0006'; break;
            default:
                if ((keyCode < '0' || keyCode > '9') && keyCode != '*' && keyCode != '#') {
                    return;
                }
                key = (char) keyCode;
        }
        if (count == keys.length) {
            return;
        }
        int last = (first + count) % keys.length;
        keys[last] = key;
        types[last] = type;
        count++;
        hasEvents = true;
    }

    public synchronized char nextKey() {
        char key = keys[first];
        eventType = types[first];
        first = (first + 1) % keys.length;
        count--;
        hasEvents = count > 0;
        return key;
    }

    public synchronized void reset() {
        first = 0;
        count = 0;
        hasEvents = false;
    }
}
