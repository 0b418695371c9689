/*
 * Checks the main menu's item 10. Declining its question keeps the game running, while accepting
 * ends the game loop and asks the phone to open the purchase page. The emulator reports that
 * page's address through a Message listener, which collects the texts it is shown.
 */
package game.slots;

import static game.slots.Emulator.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class PurchaseTest {

    @Test
    public void buyAnsweredNoStaysYesAsksThePhoneToOpenThePurchasePageAndEnds() throws Exception {
        final List<String> shown = new ArrayList<String>();
        Message.addListener((level, title, text, error) -> shown.add(text));
        // The two attribute lines give the purchase page's address and the data that the game
        // encodes into its query.
        toMainMenu("Purchase-Url: http://127.0.0.1:8080/buy", "Purchase-Data: 0420a0b");
        choose(10);
        waitForDialog(SlotGameCanvas.strings[35]);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> canvas().overlay == null && SlotGameCanvas.gameState == 0);
        assertTrue(SlotGameCanvas.running);

        choose(10);
        waitForDialog(SlotGameCanvas.strings[35]);
        press(LEFT_SOFT);
        waitFor("the game loop to end", () -> !SlotGameCanvas.running);
        // code 42, payload 0a 0b, then 0x98 0x01 and 1001
        waitFor("the purchase page", () -> shown.toString().contains("http://127.0.0.1:8080/buy?dat=002a0a0b9801000003e9"));
    }
}
