/*
 * Drives the main menu's item 13 through the emulator: declining its confirmation with RIGHT_SOFT
 * leaves the game running, and confirming with FIRE stops the game loop.
 */
package game.slots;

import static game.slots.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAskedNoStaysInTheMenuYesEndsTheGameLoop() throws Exception {
        toMainMenu();
        choose(13);
        waitForDialog(SlotGameCanvas.strings[37]);
        press(RIGHT_SOFT);
        // The overlay must clear and gameState return to 0 before the item is chosen again.
        waitFor("the main menu", () -> canvas().overlay == null && SlotGameCanvas.gameState == 0);
        assertTrue(SlotGameCanvas.running);

        choose(13);
        waitForDialog(SlotGameCanvas.strings[37]);
        press(FIRE);
        waitFor("the game loop to end", () -> !SlotGameCanvas.running);
    }
}
