/*
 * Drives the app in the emulator from start-up to exit. The first test walks the first start's two
 * questions and checks that moving the selection on the first one switches Platform's strings at
 * once. It then checks that a second start, or a language preset in the app properties, skips
 * them. The other tests check the options page, whose sound, language and reset items write to
 * Platform, Leaderboard and the stored records, and the help pages, back navigation and exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// start-up, options, help, exit, second start
public class MenuFlowTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsMainMenu() throws Exception {
        Emu.fresh();
        assertTrue(Emu.waitPage(8));
        // The first question has exactly two items, and the selected one sets the strings before
        // anything is confirmed.
        assertEquals(2, Emu.model().current.itemCount);
        Emu.keys(Emu.DOWN);
        assertEquals("Hauptmenü", Platform.getString(42));
        Emu.keys(Emu.UP);
        assertEquals("Main menu", Platform.getString(42));
        // DOWN then FIRE confirms German, so every later string below is German.
        Emu.keys(Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.waitPage(7));
        Emu.keys(Emu.FIRE);
        // skipTo fires through pages until the given one is current, so the first start passes 27,
        // 28 and 49 before main menu 0.
        int[] order = {27, 28, 49, 0};
        for (int i = 0; i < 4; i++) {
            assertTrue(Emu.skipTo(order[i]));
        }
        assertEquals("Geschichte", Platform.getString(7));

        // a second start skips both questions
        Emu.start();
        // Without a wipe the saved answers stay, so the app opens on page 27 in German.
        assertTrue(Emu.waitPage(27));
        assertEquals("Geschichte", Platform.getString(7));

        // a preset language (its code) on a new phone: no question
        Emu.fresh("DCHOC-7=de");
        assertTrue(Emu.waitPage(27));
        assertEquals("Geschichte", Platform.getString(7));
    }

    @Test
    public void optionsKeepSoundAndLanguageAndResetClearsProgress() throws Exception {
        Emu.fresh();
        Emu.waitPage(8);
        Emu.keys(Emu.FIRE);
        Emu.waitPage(7);
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.skipTo(0));
        // Main menu item 6 opens options page 4. Its item 0 holds 1 here because FIRE on the sound
        // question took the first answer.
        Emu.choose(6);
        assertTrue(Emu.waitPage(4));
        assertEquals(1, Emu.model().current.values[0]);
        // Choosing item 0 flips that choice, and the volume reads 0 after a short wait.
        Emu.choose(0);
        Thread.sleep(100);
        assertEquals(0, Platform.getVolume());
        // Item 4 opens language page 9; its item 1 switches to German and leads back to options.
        Emu.choose(4);
        assertTrue(Emu.waitPage(9));
        Emu.choose(1);
        assertTrue(Emu.waitPage(4));
        assertEquals("Ton", Platform.getString(17));
        // A saved score gives the reset below something to clear.
        Leaderboard.scores[0][0][0] = 500;
        Leaderboard.save();
        Emu.gs().onMenuAction(18);
        // Item 5 asks on page 10, and 0 confirms. This clears the table and removes the gamedata
        // record. It also writes -1 at index 4 of settings, while sound and language stay.
        Emu.choose(5);
        assertTrue(Emu.waitPage(10));
        Emu.choose(0);
        assertTrue(Emu.waitPage(4));
        assertEquals(0, Leaderboard.scores[0][0][0]);
        assertNull(Platform.loadRecord("gamedata"));
        assertEquals(-1, Platform.loadRecord("settings")[4]);

        // After a restart, German and the silent volume are still in force.
        Emu.start();
        assertTrue(Emu.skipTo(0));
        assertEquals("Ton", Platform.getString(17));
        assertEquals(0, Platform.getVolume());
    }

    @Test
    public void helpScrollsAndReturnsAndExitEnds() throws Exception {
        Emu.start("DCHOC-7=1");
        assertTrue(Emu.skipTo(0));
        // Main menu item 11 leads to help page 2, and its item 2 to text page 20.
        Emu.choose(11);
        assertTrue(Emu.waitPage(2));
        Emu.choose(2);
        assertTrue(Emu.waitPage(20));
        Menu text = Emu.model().current;
        // On a text page DOWN scrolls instead of moving a selection.
        Emu.keys(Emu.DOWN, Emu.DOWN);
        assertTrue(text.scroll > 0);
        // SOFT2 goes back one page at a time: text, help list, then main menu.
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.waitPage(2));
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.waitPage(0));
        // Item 14 opens page 33, where SOFT2 stops the engine.
        Emu.choose(14);
        assertTrue(Emu.waitPage(33));
        Emu.keys(Emu.SOFT2);
        // Polls every 20 ms up to 100 times, and stops early once the game state is gone or the
        // engine has stopped.
        for (int i = 0; i < 100 && Emu.gs() != null && DCWall2.instance.engine.running; i++) {
            Thread.sleep(20);
        }
        assertFalse(DCWall2.instance.engine.running);
    }
}
