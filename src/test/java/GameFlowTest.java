import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// through the program: hints, pause options, cheats, bonus and targets levels, the arena
public class GameFlowTest {
    static boolean messageShown() throws Exception {
        return ((Boolean) Emu.get(Emu.gs(), "messageShown")).booleanValue();
    }

    /**
     * Flags of the hint messages already shown, by message number.
     */
    static boolean shown(int message) throws Exception {
        return ((boolean[]) Emu.get(Emu.gs(), "shownFlags"))[message];
    }

    static void closeMessage() throws Exception {
        // Waits up to about 0.9 s for a message to appear, then fires until it closes.
        for (int i = 0; i < 30 && !messageShown(); i++) {
            Thread.sleep(30);
        }
        while (messageShown()) {
            Emu.keys(Emu.FIRE);
        }
    }

    static void loseBall(Board b) throws Exception {
        // Fires until the ball leaves the paddle.
        for (int i = 0; i < 20 && b.projectile.velocity.y == 0; i++) {
            Emu.keys(Emu.FIRE);
        }
        // With the shield on, the bottom would bounce the ball back.
        b.shieldTime = 0;
        b.projectile.position.set(b.projectile.position.x, Board.H - (4 << 12));
        b.projectile.velocity.set(0, 130 << 12);
    }

    @Test
    public void hintsShowOnceAndPauseOptionsSetSoundAndHints() throws Exception {
        // A new device: no saved records.
        Emu.fresh("DCHOC-7=1");
        Emu.mainItem("Story");
        assertTrue(Emu.skipTo(13));
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(40));
        closeMessage();
        assertTrue(shown(0));
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(43));
        Board b = Emu.board();
        Emu.keys(Emu.FIRE);
        closeMessage();
        assertTrue(shown(1));
        // an interruption (a call, the window minimized): no time passes, the round comes back on its pause page
        for (int i = 0; i < 20 && b.projectile.velocity.y == 0; i++) {
            Emu.keys(Emu.FIRE);
        }
        // Pause and resume as the platform sends them on an interruption.
        MIDletBridge.getMIDletAccess().pauseApp();
        int y = b.projectile.position.y;
        Thread.sleep(300);
        assertEquals(y, b.projectile.position.y);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Emu.waitPage(15));
        assertEquals(y, b.projectile.position.y);
        Emu.choose(0);
        assertTrue(Emu.waitPage(43));
        Emu.keys(Emu.SOFT2);
        assertTrue(b.menuOpen);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.waitPage(15));
        Emu.choose(1);
        Emu.choose(5);
        Emu.choose(6);
        assertTrue(Emu.waitPage(40));
        // After these choices sound and hints are off, the hints setting saved in byte 4 of the
        // settings record.
        assertEquals(0, Platform.getVolume());
        assertEquals(0, Emu.progress().hints);
        assertEquals(0, Platform.loadRecord("settings")[4]);
        // shown once: the map's hint does not come again, and hints that are off never show
        Thread.sleep(200);
        assertFalse(messageShown());
        // With hints off, showMessage refuses and marks nothing shown.
        assertFalse(Emu.gs().showMessage(2));
        assertFalse(shown(2));
    }

    @Test
    public void cheatsOpenEveryLevelAndWorkOnBonusAndTargetsLevels() throws Exception {
        Emu.fresh("DCHOC-7=1", "DCHOC-16=1");
        // a saved game: a story started, its map shown
        Emu.mainItem("Story");
        assertTrue(Emu.skipTo(13));
        Emu.keys(Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.waitPage(40));
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.skipTo(0));
        // The cheat sequence, typed on the main menu, opens a message box and every level.
        Emu.keys('6', '6', '8', '4', '8', '6', '2', '6');
        assertNotNull(Emu.get(Emu.gs(), "messageBox"));
        assertEquals(21, Emu.progress().unlockedLevels);
        // Continue loads the saved game with every level open
        Emu.mainItem("Story");
        assertTrue(Emu.skipTo(1));
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(40));
        assertEquals(21, Emu.progress().unlockedLevels);
        // level 7 is a bonus level in its own colours
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.waitPage(43));
        Board b = Emu.board();
        assertTrue(Emu.progress().bonusLevel);
        Emu.keys(Emu.FIRE);
        Thread.sleep(100);
        assertEquals(Theme.levelColors[4][0][0], Emu.screen().getRGB(1, 1) & 0xffffff);
        // 7 picks a level name, 9 jumps there: level 4 is a targets round
        Emu.keys('7', '7', '7', '7');
        assertEquals(3, b.cheatLevel);
        Emu.keys('9');
        assertEquals(3, Emu.progress().level);
        assertEquals(1, b.mode);
        Emu.keys(Emu.FIRE);
        b.targets.states[0][3] = 0;
        // 1 restores target 0's state.
        Emu.keys('1');
        assertTrue(b.targets.states[0][3] > 0);
        // cheated progress is never saved
        assertEquals(1, Platform.loadRecord("gamedata")[1]);
    }

    @Test
    public void arenaAsksHintsOncePausesAndOffersRetry() throws Exception {
        Emu.fresh("DCHOC-7=1");
        Emu.mainItem("Arena");
        assertTrue(Emu.skipTo(5));
        Emu.choose(1);
        assertTrue(Emu.waitPage(14));
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(47));
        Board b = Emu.board();
        assertTrue(b.progress.endless);
        Emu.keys(Emu.FIRE);
        closeMessage();
        assertTrue(shown(12));
        // SOFT2, DOWN, FIRE: the pause menu's second item opens the arena's pause page 16.
        Emu.keys(Emu.SOFT2, Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.waitPage(16));
        Emu.choose(5);
        // Item 5 there turns the arena hints off.
        assertEquals(0, Emu.progress().arenaHints);
        Emu.choose(0);
        assertTrue(Emu.waitPage(47));
        loseBall(b);
        b.points = 400;
        // Page 17 is the results page the lost round leads to.
        assertTrue(Emu.skipTo(17));
        // Retry goes on from the total
        Emu.choose(0);
        assertTrue(Emu.waitPage(47));
        assertTrue(b.ready && !b.destroyed);
        // Retry keeps the 400 as the total.
        assertEquals(400, Emu.progress().getScore());
        loseBall(b);
        b.points = 300;
        assertTrue(Emu.skipTo(17));
        Emu.choose(1);
        assertTrue(Emu.waitPage(0));
        // Continue, after a new start, goes on from the saved total
        Emu.start("DCHOC-7=1");
        Emu.mainItem("Arena");
        assertTrue(Emu.skipTo(5));
        Emu.choose(0);
        assertTrue(Emu.waitPage(47));
        // 700 = the 400 kept by Retry plus the 300 of the second round.
        assertEquals(700, Emu.progress().getScore());
    }
}
