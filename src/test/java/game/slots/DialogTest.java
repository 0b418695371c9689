/*
 * Drives the help list, the buy entry and the new-game question from the main menu, checking
 * dialog texts, menu states and the saved game record.
 */
package game.slots;

import static game.slots.Emulator.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.slotmachine.Mid;

public class DialogTest {

    /**
     * The game starts once for the whole class, so every test must leave it back on the main menu
     * for the next one.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
    }

    @Test
    public void helpPageShowsItsTextAndClosesBackToTheList() throws Exception {
        choose(11);
        waitFor("the help list", () -> SlotGameCanvas.gameState == 5);
        choose(23);
        waitForDialog(SlotGameCanvas.strings[25]);
        // Right soft closes the page's dialog but leaves the help list open; a second right soft
        // then leaves the list.
        press(RIGHT_SOFT);
        waitFor("the dialog to close", () -> canvas().overlay == null);
        assertEquals(5, SlotGameCanvas.gameState);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> SlotGameCanvas.gameState == 0);
    }

    @Test
    public void buyWithThePurchaseOffOnlySaysSo() throws Exception {
        choose(10);
        waitForDialog(SlotGameCanvas.strings[36]);
        press(FIRE);
        waitFor("the main menu", () -> canvas().overlay == null && SlotGameCanvas.gameState == 0);
        assertTrue(SlotGameCanvas.running);
    }

    @Test
    public void newGameAskedNoGoesBackYesWipesTheSavedGame() throws Exception {
        saveGame(1, 500L, 40);

        choose(7);
        waitFor("CONTINUE / NEW GAME", () -> SlotGameCanvas.gameState == 1);
        choose(14);
        waitForDialog(SlotGameCanvas.strings[16]);
        // Right soft answers no, so the saved record still starts with the last casino beaten, 1.
        press(RIGHT_SOFT);
        waitFor("the list again", () -> canvas().overlay == null && SlotGameCanvas.gameState == 1);
        assertEquals(1, Mid.openRecord("sg").readByte());

        choose(14);
        waitForDialog(SlotGameCanvas.strings[16]);
        press(LEFT_SOFT);
        waitFor("the map", () -> SlotGameCanvas.screenState == 3);
        DataInputStream record = Mid.openRecord("sg");
        // Answering yes rewrote the record in saveGame's field order: -1 casinos beaten, zero
        // credits and zero completion.
        assertEquals(-1, record.readByte());
        assertEquals(0L, record.readLong());
        assertEquals(0, record.readByte());
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> SlotGameCanvas.screenState == 2 && SlotGameCanvas.gameState == 0);
    }
}
