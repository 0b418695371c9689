/*
 * Plays the slot machines through the emulator, setting reels, credits and save records directly
 * or by reflection. The class setup reaches the main menu once, and before each test a fresh save
 * of progress -1, credits 0 and completion 0 is written. That save uses the same byte, long, byte
 * layout that the tests later read back from the sg record. The tests cover map access, each
 * casino's paylines, the bonus round, unlocking, keeping credits, game over, and the pay table and
 * pause menus.
 */
package game.slots;

import static game.slots.Emulator.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.slotmachine.Mid;

public class MachineTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
    }

    @Before
    public void newSave() throws Exception {
        saveGame(-1, 0L, 0);
    }

    @Test
    public void mapEntersOnlyUpToOnePastTheLastBeatenAndTheCheatIsOff() throws Exception {
        // Progress 0 lets casinos up to 1 be entered, so cursor 2 is one too far and FIRE leaves
        // the map at subState 0.
        saveGame(0, 0L, 20);
        toMap();
        while ((Byte) get(canvas(), "cursor") != 2) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(0, SlotGameCanvas.subState);
        press('9');
        press('7');
        press('1');
        assertFalse(canvas().cheatActive);
        assertEquals(0, SlotGameCanvas.progressLevel);
        assertEquals(1, get(playCasino(1), "machineLevel"));
        leaveToMainMenu();
    }

    @Test
    public void eachMachinePaysByItsOwnLines() throws Exception {
        // Progress 3 lets every one of the five casinos be entered.
        saveGame(3, 0L, 80);
        // symbol 2 on every row, bet 5: centre line; three rows; rows under the bet; five lines; lines under the bet
        int[] paid = { 600, 3 * 100, 150, 5 * 80, 70 };
        String[] marked = { "01000", "11100", "10000", "11111", "10000" };
        int[] tier = { 3, 3, 2, 3, 2 };
        for (int casino = 0; casino < 5; casino++) {
            SlotMachineScreen machine = enterMachine(casino);
            fillReels(2);
            spin();
            waitFor("the spin", () -> machine().gamePhase != 0);
            // The bet of 5 comes off when the spin starts, so 100 credits become 95.
            assertEquals(95, machine.credits);
            waitFor("the win's lamps", () -> machine().gamePhase == 3);
            assertEquals("casino " + casino, tier[casino], get(machine, "winTier"));
            waitForIdle();
            assertEquals("casino " + casino, 95 + paid[casino], machine.credits);
            String won = "";
            // The machine's win flags become a string of 0s and 1s, so casino 1's 11100 means its
            // first three lines won.
            for (boolean line : (boolean[]) get(machine, "winLines")) {
                won += line ? "1" : "0";
            }
            assertEquals("casino " + casino, marked[casino], won);
            leaveToMainMenu();
        }
        // the third machine's pair of 3 pays 60 a line at bet 10, on the two rows bet only
        SlotMachineScreen machine = enterMachine(2);
        // RIGHT then FIRE raise the bet to 10, as the 90 credits left after the spin show.
        press(RIGHT);
        press(FIRE);
        int[][] reels = (int[][]) get(machine, "reelContents");
        Arrays.fill(reels[0], 3);
        Arrays.fill(reels[1], 3);
        Arrays.fill(reels[2], 2);
        spin();
        waitFor("the spin", () -> machine().gamePhase != 0);
        assertEquals(90, machine.credits);
        waitForIdle();
        // Two rows at 60 each: 90 + 120 = 210.
        assertEquals(90 + 2 * 60, machine.credits);
        leaveToMainMenu();
    }

    @Test
    public void fifthWinStartsTheBonusAndFireStopsOneReelAPress() throws Exception {
        SlotMachineScreen machine = enterMachine(0);
        // With symbol 6 on every reel, each spin wins, and the fifth spin brings the bonus line in
        // gameState 8.
        fillReels(6);
        for (int win = 1; win < 5; win++) {
            spin();
            waitFor("the spin", () -> machine().gamePhase != 0);
            if (win == 1) {
                // Only the first win shows a line (phase 4, gameState 7) that must be dismissed
                // with LEFT_SOFT; the later wins go straight to idle.
                waitFor("the first win's line", () -> machine().gamePhase == 4 && machine().gameState == 7);
                press(LEFT_SOFT);
            }
            waitForIdle();
        }
        spin();
        waitFor("the bonus line", () -> machine().gamePhase == 4 && machine().gameState == 8);
        press(LEFT_SOFT);
        waitForIdle();
        press(FIRE);
        waitFor("the held reels", () -> machine.bonusActive);
        // The array is fetched once, and the loop watches it change as each FIRE stops the next
        // reel while the reels to its right keep turning.
        boolean[] stopped = (boolean[]) get(machine, "reelStopped");
        assertFalse(stopped[0] || stopped[1] || stopped[2]);
        for (int reel = 0; reel < 3; reel++) {
            final int next = reel;
            press(FIRE);
            waitFor("reel " + reel + " to stop", () -> stopped[next]);
            for (int later = reel + 1; later < 3; later++) {
                assertFalse(stopped[later]);
            }
        }
        assertFalse(machine.bonusActive);
        waitFor("the bonus win line", () -> machine().gamePhase == 4);
        press(LEFT_SOFT);
        waitForIdle();
        leaveToMainMenu();
    }

    @Test
    public void reachingTheTargetUnlocksTheNextCasinoAndIsSaved() throws Exception {
        SlotMachineScreen machine = enterMachine(0);
        // 1995 credits less the bet of 5, plus the 600 that symbol 2 pays on the centre line,
        // takes casino 0 past its target, so the girl's line (gameState 3) follows.
        machine.credits = 1995;
        fillReels(2);
        spin();
        waitFor("the girl's line", () -> machine.gamePhase == 4 && machine.gameState == 3);
        press(LEFT_SOFT);
        waitFor("the map", () -> SlotGameCanvas.subState == 0);
        // Progress 0 and completion 20 must hold both in memory and in the sg record.
        assertEquals(0, SlotGameCanvas.progressLevel);
        assertEquals(20, SlotGameCanvas.completion);
        assertTrue((Boolean) get(canvas(), "unlockPending"));
        DataInputStream saved = Mid.openRecord("sg");
        assertEquals(0, saved.readByte());
        saved.readLong();
        assertEquals(20, saved.readByte());
        press(RIGHT_SOFT);
    }

    @Test
    public void leavingTheNewestMachineKeepsItsCreditsForNextTime() throws Exception {
        SlotMachineScreen machine = enterMachine(0);
        machine.credits = 700;
        leaveToMainMenu();
        DataInputStream saved = Mid.openRecord("sg");
        // The record keeps the casino's 700 credits while progress stays -1, and entering again
        // restores them.
        assertEquals(-1, saved.readByte());
        assertEquals(700L, saved.readLong());
        assertEquals(7, saved.readByte());
        assertEquals(700, enterMachine(0).credits);
        leaveToMainMenu();
    }

    @Test
    public void runningOutOfCreditsOnADoubledBetEndsTheGameAtZeroAndUnlocksNothing() throws Exception {
        SlotMachineScreen machine = enterMachine(0);
        machine.credits = 5;
        machine.gameState = 1; // the double offer that a losing spin rolls 2 times in 7
        waitFor("the double question", () -> machine.gamePhase == 4);
        press(LEFT_SOFT);
        waitForIdle();
        assertEquals(1, machine.bonusMultiplier);
        int[][] reels = (int[][]) get(machine, "reelContents");
        // Symbols 2, 3 and 6 on the three reels make a losing spin that takes the last 5 credits.
        Arrays.fill(reels[0], 2);
        Arrays.fill(reels[1], 3);
        Arrays.fill(reels[2], 6);
        spin();
        waitFor("the game over line", () -> machine.gamePhase == 4 && machine.gameState == 5);
        assertEquals(0, machine.credits);
        press(LEFT_SOFT);
        waitFor("the map", () -> SlotGameCanvas.subState == 0);
        // Game over leaves progress at -1 both in memory and in the record.
        assertEquals(-1, SlotGameCanvas.progressLevel);
        assertEquals(-1, Mid.openRecord("sg").readByte());
        press(RIGHT_SOFT);
    }

    @Test
    public void payTablePagesAndPauseMenu() throws Exception {
        saveGame(0, 0L, 20);
        SlotMachineScreen machine = enterMachine(1);
        // RIGHT_SOFT opens the pay table (subState 3), DOWN and UP page its rows, and RIGHT_SOFT
        // returns to the machine (subState 2).
        press(RIGHT_SOFT);
        assertEquals(3, SlotGameCanvas.subState);
        press(DOWN);
        assertTrue(machine.lowerRowsShown);
        press(UP);
        assertFalse(machine.lowerRowsShown);
        press(RIGHT_SOFT);
        assertEquals(2, SlotGameCanvas.subState);

        press(LEFT_SOFT);
        assertEquals(4, SlotGameCanvas.subState);
        // In the pause menu (subState 4), the second item turns sound on and the third sets
        // gameState 5. RIGHT_SOFT then backs out to the pause menu, and its first item returns to
        // the machine.
        press(DOWN);
        press(FIRE);
        assertTrue(Mid.soundOn);
        press(DOWN);
        press(FIRE);
        assertEquals(5, SlotGameCanvas.gameState);
        press(RIGHT_SOFT);
        assertEquals(3, SlotGameCanvas.screenState);
        assertEquals(4, SlotGameCanvas.subState);
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(2, SlotGameCanvas.subState);
        leaveToMainMenu();
    }
}
