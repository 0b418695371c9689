package game.slots;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Images and data files from the root of the game jar.
 */
public final class ResourceStore {

    private static ResourceStore instance;

    public static ResourceStore getInstance() {
        if (instance == null) {
            instance = new ResourceStore();
        }
        return instance;
    }

    /** The image, or null when it is missing or broken. */
    public static Image loadImage(String name) {
        try {
            // The leading "/" resolves the name from the jar root, not from this class's package.
            return Image.createImage("/" + name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The file's bytes, or null when it is missing. */
    public static byte[] loadBytes(String name) {
        // A missing file gives a null stream, which is turned into a null result.
        InputStream in = ResourceStore.class.getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read may return fewer bytes than the buffer holds, so only count bytes are kept from
            // each pass.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
