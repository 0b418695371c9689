/*
 * Hides the game by putting a Form over the canvas, then shows it again, and checks what that does
 * to play and to sound. Recording proxies replace the sound manager's players so the test can read
 * which tracks were started or stopped. Hidden mid-spin, the machine opens its pause menu and
 * stops the spin sound, and shown again it keeps the menu track silent. Hidden and shown on the
 * menu, the menu music starts again.
 */
package game.slots;

import static game.slots.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import z.playw.slotmachine.Mid;

public class HideTest {

    /** A player that only keeps its state: this machine has no audio line for the emulator's MIDI players. */
    private static Player recorder() {
        // A one-element array lets the handler change the state it captures; it starts PREFETCHED,
        // the same state that stop returns it to.
        int[] state = { Player.PREFETCHED };
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class }, (proxy, method, args) -> {
            if (method.getName().equals("start")) {
                state[0] = Player.STARTED;
            } else if (method.getName().equals("stop")) {
                state[0] = Player.PREFETCHED;
            }
            // Only getState answers with a value; every other method returns null.
            return method.getName().equals("getState") ? state[0] : null;
        });
    }

    /** Another screen comes up over the game (a call, say) and goes again. */
    private static void hide(SlotGameCanvas canvas) throws Exception {
        Mid.display.setCurrent(new Form("call"));
        waitFor("the game to be hidden", () -> !canvas.isShown());
    }

    @Test
    public void hiddenInAMachineTheGamePausesAndFallsSilentShownOnTheMenuItsMusicPlays() throws Exception {
        toMainMenu();
        // Reflection overwrites each entry of SoundManager's private static players array in
        // place, so the game's own start and stop calls reach the recorders.
        Field field = SoundManager.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(null);
        for (int i = 0; i < players.length; i++) {
            players[i] = recorder();
        }
        Mid.soundOn = true;
        SlotGameCanvas canvas = canvas();

        enterMachine(0);
        spin();
        assertEquals(Player.STARTED, players[SlotGameCanvas.soundSpin].getState());
        hide(canvas);
        waitFor("the pause menu", () -> SlotGameCanvas.subState == 4);
        assertEquals(Player.PREFETCHED, players[SlotGameCanvas.soundSpin].getState());
        Mid.display.setCurrent(canvas);
        waitFor("the game to be shown", canvas::isShown);
        // While the pause menu is up, showing the game again must not start the menu track.
        assertEquals(Player.PREFETCHED, players[SlotGameCanvas.soundMenu].getState());

        leavePauseMenu();
        hide(canvas);
        assertEquals(Player.PREFETCHED, players[SlotGameCanvas.soundMenu].getState());
        Mid.display.setCurrent(canvas);
        waitFor("the menu music", () -> players[SlotGameCanvas.soundMenu].getState() == Player.STARTED);
    }
}
