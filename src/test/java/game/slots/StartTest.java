/*
 * Starts the game from scratch and walks through the sound question, the title and the main menu.
 * It checks the items each menu shows and that DOWN moves the menu cursor.
 */
package game.slots;

import static game.slots.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.slotmachine.Mid;

public class StartTest {

    @Test
    public void soundQuestionThenTitleThenMainMenu() throws Exception {
        start();
        waitFor("the sound question", () -> SlotGameCanvas.gameState == 4 && SlotGameCanvas.screenState == 2);
        assertArrayEquals(new short[] { 19, 20 }, canvas().currentItems);
        assertEquals("SOUND ON?", SlotGameCanvas.strings[38]);
        // UP then FIRE pick the first item, 19, which turns sound on.
        press(UP);
        press(FIRE);
        waitFor("the title", () -> SlotGameCanvas.screenState == 1);
        assertTrue(Mid.soundOn);
        press(FIRE);
        waitFor("the main menu", () -> SlotGameCanvas.screenState == 2 && SlotGameCanvas.gameState == 0);
        assertArrayEquals(new short[] { 7, 39, 17, 9, 10, 11, 12, 13 }, canvas().currentItems);
        press(DOWN);
        assertEquals(1, get(canvas(), "selectedItem"));
    }
}
