package game.slots;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import z.playw.slotmachine.Mid;

/** Runs the MIDlet in MicroEmulator inside the test's JVM and plays it with keys. */
public final class Emulator {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    /** Starts the game with the README's JAD plus the given "Name: value" lines. */
    public static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("slots", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The temporary JAD is slots.jad with the test's lines added after it.
        out.write(new String(Files.readAllBytes(Paths.get("slots.jad")), "UTF-8"));
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        // With the system class loader, the MIDlet runs on the same classes whose static fields
        // the tests read.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "z.playw.slotmachine.Mid" });
        waitFor("the logo", () -> SlotGameCanvas.startupStep >= 1);
    }

    /** From the start to the main menu, sound answered off. */
    public static void toMainMenu(String... jadLines) throws Exception {
        start(jadLines);
        // FIRE answers the sound question with off, and '5' moves on from the title.
        waitFor("the sound question", () -> SlotGameCanvas.gameState == 4 && SlotGameCanvas.screenState == 2);
        press(FIRE);
        waitFor("the title", () -> SlotGameCanvas.screenState == 1);
        press('5');
        waitFor("the main menu", () -> SlotGameCanvas.screenState == 2 && SlotGameCanvas.gameState == 0);
    }

    public static SlotGameCanvas canvas() {
        return (SlotGameCanvas) Mid.display.getCurrent();
    }

    /** Presses and releases a key, then lets the game take it. */
    public static void press(int keyCode) throws InterruptedException {
        // Both the press and the release are queued. The 250 ms wait gives the game thread time to
        // take them, since dialogs poll every 50 ms.
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Picks the main-menu list entry that shows strings[item]. */
    public static void choose(int item) throws Exception {
        SlotGameCanvas canvas = canvas();
        // After as many presses as there are entries the loop stops, and FIRE takes whatever is
        // then selected. selectedItem is private, so it is read by reflection.
        for (int i = 0; i < canvas.currentItems.length && canvas.currentItems[(Integer) get(canvas, "selectedItem")] != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The text of the dialog on screen, or null when there is none. */
    public static String dialogText() throws Exception {
        TextDialog dialog = canvas().overlay;
        return dialog == null ? null : (String) get(dialog, "text");
    }

    public static void waitForDialog(String text) throws Exception {
        waitFor("the dialog \"" + text + "\"", () -> text.equals(dialogText()));
    }

    /** Saves a game (last casino beaten, credits kept, completion %) as the canvas does. */
    public static void saveGame(int progressLevel, long credits, int completion) throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(saved);
        // The byte, long, byte order must match the "sg" record the canvas reads.
        out.writeByte(progressLevel);
        out.writeLong(credits);
        out.writeByte(completion);
        Mid.saveRecord("sg", saved);
    }

    /** From the main menu through PLAY (and CONTINUE) and the map into a casino's machine, idle. */
    public static SlotMachineScreen enterMachine(int casino) throws Exception {
        toMap();
        return playCasino(casino);
    }

    public static void toMap() throws Exception {
        choose(7);
        waitFor("the map or CONTINUE", () -> SlotGameCanvas.screenState == 3 || SlotGameCanvas.gameState == 1);
        // Still on a menu means the CONTINUE / NEW GAME list is showing, so CONTINUE is chosen.
        if (SlotGameCanvas.screenState == 2) {
            choose(15);
        }
        waitFor("the map", () -> SlotGameCanvas.screenState == 3 && SlotGameCanvas.subState == 0);
    }

    /** From the map into a casino's machine, past the welcome. */
    public static SlotMachineScreen playCasino(int casino) throws Exception {
        // cursor is a byte field, unboxed to compare with the casino number.
        while ((Byte) get(canvas(), "cursor") != casino) {
            press(RIGHT);
        }
        press(FIRE);
        // gamePhase 4 is the welcome, which LEFT_SOFT passes.
        waitFor("the welcome", () -> machine() != null && machine().gamePhase == 4);
        press(LEFT_SOFT);
        waitForIdle();
        return machine();
    }

    public static SlotMachineScreen machine() throws Exception {
        return (SlotMachineScreen) get(canvas(), "machineScreen");
    }

    public static void waitForIdle() throws Exception {
        waitFor("the machine to be idle", () -> machine().gamePhase == 0 && machine().gameState == -1
                && !(Boolean) get(machine(), "showWinText"));
    }

    /** Every reel shows the symbol on every row, this spin and the next. */
    public static void fillReels(int symbol) throws Exception {
        // Both the current rows and the strip of the current level are filled, so the spin after
        // this one lands on the symbol too.
        int[][] contents = (int[][]) get(machine(), "reelContents");
        for (int[] reel : contents) {
            Arrays.fill(reel, symbol);
        }
        Arrays.fill(((int[][]) get(machine(), "reelStrips"))[(Integer) get(machine(), "machineLevel")], symbol);
    }

    /** Moves the hand to spin and spins. */
    public static void spin() throws Exception {
        // Two steps right move the hand from its start to the spin control.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
    }

    /** Leaves the machine through the pause menu and the map for the main menu. */
    public static void leaveToMainMenu() throws Exception {
        press(LEFT_SOFT);
        leavePauseMenu();
    }

    /** From the pause menu, its first entry chosen, through the map to the main menu. */
    public static void leavePauseMenu() throws Exception {
        // Three steps down from the first entry reach the one that leaves the machine.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the map", () -> SlotGameCanvas.subState == 0);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> SlotGameCanvas.screenState == 2 && SlotGameCanvas.gameState == 0);
    }

    public static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s with an AssertionError, so JUnit reports which wait failed. The
        // condition is rechecked every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
