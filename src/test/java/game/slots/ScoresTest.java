/*
 * Runs the online high-score features against a ScoreServer started on a free local port. Before
 * each test the nickname is cleared and the score URL restored, because one test points it at a
 * closed port. The tests register nicknames through multi-tap entry, send free-play credits, list
 * everyone's scores and one's own, refuse a taken nickname and show the connection error. Helpers
 * post scores the way another phone would, in the request layout the server reads.
 */
package game.slots;

import static game.slots.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.ScoreServer;
import z.playw.slotmachine.Mid;

public class ScoresTest {

    private static String url;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Port 0 lets the server pick a free port, and the URL is built from the port it actually
        // bound.
        url = "http://127.0.0.1:" + ScoreServer.start(0).getAddress().getPort() + "/scores";
        toMainMenu("Score-Url: " + url);
    }

    @Before
    public void newPhone() {
        Mid.userName = "";
        Mid.scoreUrl = url;
    }

    @Test
    public void freePlayRegistersAndSendsTheCreditsToTheTable() throws Exception {
        // Item 39 starts free play, where the machine hides its target amount.
        choose(39);
        SlotMachineScreen machine = enterMachine(0);
        assertTrue(machine.hideTargetAmount);
        machine.credits = 1234;
        press(LEFT_SOFT);
        // Three DOWNs then FIRE pick the pause menu's fourth item, which asks whether to send the
        // credits.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the submit question", () -> SlotGameCanvas.subState == 110);
        assertEquals(SlotGameCanvas.highScoreStrings[0], "Send your credits as an online score?");
        press(LEFT_SOFT);
        // With the nickname empty, the game shows highScoreStrings[2] before it sends anything.
        waitForDialog(SlotGameCanvas.highScoreStrings[2]);
        press(LEFT_SOFT);
        typeNickname("BOB");
        press(LEFT_SOFT);
        waitFor("the table", () -> SlotGameCanvas.gameState == 9 && SlotGameCanvas.screenState == 2);
        assertEquals("BOB", Mid.userName);
        // The nickname is saved as the first UTF string of the settings record.
        assertEquals("BOB", Mid.openRecord("settings").readUTF());
        assertEquals("BOB", SlotGameCanvas.scoreEntries[0].label);
        assertEquals(1234, SlotGameCanvas.scoreEntries[0].score);
        press(FIRE);
        waitFor("the main menu", () -> SlotGameCanvas.gameState == 0 && SlotGameCanvas.screenState == 2);
    }

    @Test
    public void topScoresHoldEveryoneAndMyScoresOnlyMine() throws Exception {
        postScore("DOG", 500);
        openTopScores();
        waitForDialog(SlotGameCanvas.highScoreStrings[2]);
        press(FIRE);
        typeNickname("CAT");
        press(LEFT_SOFT);
        waitFor("the top scores", () -> SlotGameCanvas.gameState == 7);
        assertTrue(hasEntry("DOG", 500));
        press(RIGHT_SOFT);
        waitFor("the high-score list", () -> SlotGameCanvas.gameState == 6);
        choose(22);
        waitFor("my scores", () -> SlotGameCanvas.gameState == 8);
        // CAT has sent no score, so its own list is empty even though DOG's 500 is on the server.
        assertEquals(0, SlotGameCanvas.scoreEntries.length);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> SlotGameCanvas.gameState == 0);
    }

    @Test
    public void aTakenNicknameIsRefusedAndAnotherAskedFor() throws Exception {
        postScore("EEL", 300);
        openTopScores();
        waitForDialog(SlotGameCanvas.highScoreStrings[2]);
        press(FIRE);
        typeNickname("EEL");
        press(LEFT_SOFT);
        // postScore already registered EEL, so the server answers 2 and the game shows
        // highScoreStrings[10] before asking again.
        waitForDialog(SlotGameCanvas.highScoreStrings[10]);
        press(FIRE);
        typeNickname("FOX");
        press(LEFT_SOFT);
        waitFor("the top scores", () -> SlotGameCanvas.gameState == 7);
        assertEquals("FOX", Mid.userName);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> SlotGameCanvas.gameState == 0);
    }

    @Test
    public void withTheServerDownTheConnectionErrorComesUpAndTheMenuStays() throws Exception {
        // Binding a socket and then closing it yields a local port with nothing listening.
        ServerSocket closed = new ServerSocket(0);
        Mid.scoreUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/scores";
        closed.close();
        Mid.userName = "GNU";
        openTopScores();
        // After FIRE the same error comes up again, and RIGHT_SOFT drops it, leaving the list at
        // gameState 6.
        waitForDialog(SlotGameCanvas.highScoreStrings[7] + ". " + SlotGameCanvas.highScoreStrings[14]);
        press(FIRE);
        waitForDialog(SlotGameCanvas.highScoreStrings[7] + ". " + SlotGameCanvas.highScoreStrings[14]);
        press(RIGHT_SOFT);
        waitFor("the list again", () -> canvas().overlay == null);
        assertEquals(6, SlotGameCanvas.gameState);
        assertTrue(SlotGameCanvas.running);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> SlotGameCanvas.gameState == 0);
    }

    @Test
    public void nicknameEntryTakesThreeToFourteenDeletesAndCancels() throws Exception {
        openTopScores();
        waitForDialog(SlotGameCanvas.highScoreStrings[2]);
        press(FIRE);
        typeNickname("AB");
        // Two letters are too few, so LEFT_SOFT leaves the entry open holding AB, and RIGHT_SOFT
        // then deletes one letter.
        press(LEFT_SOFT);
        assertEquals("AB", entered());
        press(RIGHT_SOFT);
        assertEquals("A", entered());
        // A plus these 15 letters would make 16, but only 14 are kept, so the final T and W are
        // dropped.
        typeNickname("DGJMPTWADGJMPTW");
        assertEquals("ADGJMPTWADGJMP", entered());
        // Fourteen deletes empty the entry, and one more RIGHT_SOFT on an empty entry cancels it.
        for (int i = 0; i < 14; i++) {
            press(RIGHT_SOFT);
        }
        assertEquals("", entered());
        press(RIGHT_SOFT);
        waitFor("the list again", () -> canvas().overlay == null && SlotGameCanvas.gameState == 6);
        assertEquals("", Mid.userName);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> SlotGameCanvas.gameState == 0);
    }

    private static void openTopScores() throws Exception {
        choose(9);
        waitFor("the high-score list", () -> SlotGameCanvas.gameState == 6);
        choose(21);
    }

    /** Types on the multi-tap keys, waiting out a letter before another on the same key. */
    private static void typeNickname(String name) throws Exception {
        waitFor("the nickname entry", () -> dialogText() != null && dialogText().startsWith(SlotGameCanvas.highScoreStrings[5]));
        String[] groups = SlotGameCanvas.keyInput.groups;
        int last = -1;
        for (char c : name.toCharArray()) {
            // The search starts at key 2 and walks up to the first key whose group holds the
            // letter.
            int key = 2;
            while (groups[key].indexOf(c) < 0) {
                key++;
            }
            if (key == last) {
                // Without the pause, the taps would cycle the previous letter instead of starting
                // a new one.
                Thread.sleep(1100);
            }
            // A letter at index i in its group takes i + 1 taps.
            for (int tap = 0; tap <= groups[key].indexOf(c); tap++) {
                press('0' + key);
            }
            last = key;
        }
    }

    private static String entered() throws Exception {
        String text = dialogText();
        // The entry sits after the blank line and before the dialog's last character, which is
        // dropped.
        return text.substring(text.indexOf("\n\n") + 2, text.length() - 1);
    }

    private static boolean hasEntry(String nickname, int score) {
        for (SlotGameCanvas.ScoreEntry entry : SlotGameCanvas.scoreEntries) {
            if (entry.label.equals(nickname) && entry.score == score) {
                return true;
            }
        }
        return false;
    }

    /** Another phone registers the nickname and sends a score, as the game would. */
    private static void postScore(String nickname, int score) throws Exception {
        // Type 2 registers the nickname given in the body, with an empty current nickname.
        post(2, "", nickname.getBytes("UTF-8"));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        // Builds a type 0 record in the order the server reads it: kind 1, zero logged events, a
        // byte, game code, version and the score.
        out.writeByte(1);
        out.writeShort(0);
        out.writeByte(5);
        out.writeUTF("SLOTS");
        out.writeUTF("1.0.0");
        out.writeInt(score);
        post(0, nickname, record.toByteArray());
    }

    private static void post(int type, String nickname, byte[] request) throws Exception {
        HttpURLConnection link = (HttpURLConnection) new URL(url).openConnection();
        link.setDoOutput(true);
        OutputStream out = link.getOutputStream();
        out.write(type);
        // Mid.toBytes gives the nickname in the form the server reads with readUTF.
        out.write(Mid.toBytes(nickname));
        out.write(request);
        out.close();
        // Status 0 means the server accepted the request.
        assertEquals(0, link.getInputStream().read());
    }
}
