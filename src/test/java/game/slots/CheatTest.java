/*
 * Checks that with the Cheats setting on, typing 9, 7, 1 on the main menu turns the cheat on and
 * sets and saves progress level 4, while 9781 does not.
 */
package game.slots;

import static game.slots.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

import z.playw.slotmachine.Mid;

public class CheatTest {

    @Test
    public void withTheSettingOnNineSevenOneOpensEveryCasino() throws Exception {
        toMainMenu("Cheats: on");
        press('9');
        press('7');
        press('8');
        press('1');
        assertFalse(canvas().cheatActive);
        press('9');
        press('7');
        press('1');
        assertTrue(canvas().cheatActive);
        assertEquals(4, SlotGameCanvas.progressLevel);
        assertEquals(4, Mid.openRecord("sg").readByte());
    }
}
