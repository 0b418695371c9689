package z.playw.slotmachine;

import game.slots.SlotGameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: reads its settings from the JAD, makes the game canvas current and runs the game
 * loop on a thread of its own until the loop ends.
 */
public final class Mid extends MIDlet implements Runnable {

    public static Mid instance;
    public static Display display;

    public static String scoreUrl;
    public static boolean purchaseEnabled;
    public static String purchaseData;
    public static String purchaseUrl;
    public static boolean cheatsAllowed;
    public static String version;
    public static String gameCode;

    public static String userName = "";
    public static String enteredName = "";
    public static boolean soundOn;

    public static short[] localeItems = { 0 };
    public static String[] localeNames = { "ENGLISH" };
    public static String[] localeTitles = { "LANGUAGE" };
    public static int localeIndex = 0;

    private SlotGameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause. Returning here keeps one canvas and one game thread.
        if (canvas != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        scoreUrl = getAppProperty("Score-Url");
        purchaseData = getAppProperty("Purchase-Data");
        purchaseUrl = getAppProperty("Purchase-Url");
        // Purchase needs both properties. Either one missing turns it off.
        purchaseEnabled = purchaseData != null && purchaseUrl != null;
        // Only the exact value "on" allows cheats. A missing or other value does not.
        cheatsAllowed = "on".equals(getAppProperty("Cheats"));
        version = getAppProperty("MIDlet-Version");
        gameCode = getAppProperty("Game-Code");
        // The settings record holds only the nickname in writeUTF form. With no record, userName
        // stays "".
        DataInputStream settings = openRecord("settings");
        if (settings != null) {
            try {
                userName = settings.readUTF();
            } catch (IOException e) {
                userName = "";
            }
        }
        canvas = new SlotGameCanvas();
        display.setCurrent(canvas);
        // The game loop runs off the thread that called startApp, so startApp returns at once.
        new Thread(this).start();
    }

    public void run() {
        canvas.runLoop();
        // When the loop returns, the MIDlet ends itself.
        destroyApp(true);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Paints the loading bar while the game thread loads. */
    public final void flush() {
        canvas.refresh();
    }

    /** The saved record of that name, or null when there is none. */
    public static DataInputStream openRecord(String name) {
        try {
            // false: a missing store is not created. It throws, which gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Each store keeps its data in record 1 alone.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, ByteArrayOutputStream bytes) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            // In a new store the first record added gets ID 1, and later saves overwrite that
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Written in the form startApp reads back with readUTF.
            new DataOutputStream(bytes).writeUTF(userName);
            saveRecord("settings", bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A string as the score server reads it: its UTF-8 length in two bytes, then the bytes. */
    public static byte[] toBytes(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF uses modified UTF-8 and throws UTFDataFormatException past 65535 encoded bytes.
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    /** Reads back a string that toBytes wrote. */
    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    /** The purchase payload goes to the purchase page as it is. */
    public static byte[] encode(byte[] data) {
        // Returns the same array, not a copy.
        return data;
    }

    /** The bytes as hex digits, upper case when asked. */
    public static String toText(byte[] data, boolean upperCase) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first. The & 0xf drops the sign bits that >> carries in from a
            // negative byte, so (byte) 0xA5 gives "a5" or "A5".
            text.append(digits.charAt((data[i] >> 4) & 0xf)).append(digits.charAt(data[i] & 0xf));
        }
        return text.toString();
    }
}
