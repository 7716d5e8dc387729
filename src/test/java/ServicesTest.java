/*
 * Exercises the high-score table, the More games pages and the Store page in the running app.
 * fresh gives a test a wiped device that holds a known table of five scores. await and the busy
 * loop poll static fields, which the pages change some time after a key press. The tests check the
 * texts the menus hold, screen pixels, and what storage keeps across a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Leaderboard, MoreGames and the Store stand-in in the emulator
public class ServicesTest {
    /**
     * App properties; with this DCHOC-5 value More games has two pages, the first one with a link.
     */
    static final String LINKS = "DCHOC-5=http://a.example/x!.!nolink";

    // a new device whose table holds 900, 700, 500, 300, 100
    static void fresh(String... props) throws Exception {
        // Starts, wipes storage, saves the table, then starts again so the app loads the table
        // from storage.
        Emu.start(props);
        Emu.wipe();
        for (int i = 0; i < 5; i++) {
            Leaderboard.scores[0][i][0] = 900 - 200 * i;
        }
        Leaderboard.save();
        Emu.start(props);
    }

    /**
     * The table's menu is reached through the game state's leaderboard field, read by name.
     */
    static Menu table() throws Exception {
        return ((Leaderboard) Emu.get(Emu.gs(), "leaderboard")).menu;
    }

    /**
     * Waits up to a second for MoreGames to show a page. The result pages -1 and -2 are waited for
     * the same way.
     */
    static void await(int shownPage) throws Exception {
        for (int i = 0; i < 50 && MoreGames.shownPage != shownPage; i++) {
            Thread.sleep(20);
        }
        assertEquals(shownPage, MoreGames.shownPage);
    }

    @Test public void highScoresShowTheTopFiveKeptAfterARestartAndClearedByReset() throws Exception {
        fresh("DCHOC-7=1");
        // Emptying the table in memory before the restart shows that the rows come from storage.
        Leaderboard.scores = new int[1][6][1];
        Emu.start("DCHOC-7=1");
        Emu.mainItem("High scores");
        assertTrue(Emu.waitPage(29));
        Menu m = table();
        assertEquals("1. 900", m.texts[0]);
        assertEquals("5. 100", m.texts[4]);
        // The rows can't be selected.
        assertFalse(m.selectable(m.selected));
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.waitPage(0));
        // After action 37 and a restart, the top stored score is 0.
        Emu.gs().onMenuAction(37);
        Emu.start("DCHOC-7=1");
        assertTrue(Emu.skipTo(0));
        assertEquals(0, Leaderboard.scores[0][0][0]);
    }

    @Test public void aStoryGameOverPutsTheScoreAtItsRank() throws Exception {
        fresh("DCHOC-7=1");
        Emu.mainItem("Story");
        assertTrue(Emu.skipTo(13));
        Emu.keys(Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.skipTo(43));
        Board b = Emu.board();
        // Positions and speeds use 12 fraction bits. With the shield off, the ball sits 4 units
        // above Board.H and moves down at 130 units, so the level is lost with 600 points.
        for (int i = 0; i < 20 && b.phase == 0; i++) {
            Emu.keys(Emu.FIRE);
        }
        b.shieldTime = 0;
        b.points = 600;
        b.projectile.position.set(b.projectile.position.x, Board.H - (4 << 12));
        b.projectile.velocity.set(0, 130 << 12);
        assertTrue(Emu.skipTo(41));
        // 600 ranks third, between 700 and 500, and 100 drops out. info[4] holds that rank while
        // the table is shown, row 2 is selected and the text at index 5 shows the 3.
        assertEquals(3, Leaderboard.info[4]);
        int[] want = {900, 700, 600, 500, 300};
        for (int i = 0; i < 5; i++) {
            assertEquals(want[i], Leaderboard.scores[0][i][0]);
        }
        Menu m = table();
        assertEquals(2, m.selected);
        assertTrue(m.texts[5].indexOf('3') > 0);
        Emu.keys(Emu.FIRE);
        // the offer after the game shows, and then the store's answer, with no key pressed
        assertTrue(Emu.waitPage(46));
        // whites counts white pixels on screen; the count must change between the busy state and
        // the store's answer, string 206.
        Thread.sleep(200);
        assertTrue(Emu.whites() > 0);
        Emu.keys(Emu.FIRE);
        Thread.sleep(100);
        int busy = Emu.whites();
        Thread.sleep(1500);
        assertEquals(Platform.getString(206), Platform.getStore().menu.texts[0]);
        assertTrue(Emu.whites() != busy);
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(40));
        assertEquals(-1, Leaderboard.info[4]);
    }

    @Test public void moreGamesPagesArrowsLinksAndNoLink() throws Exception {
        fresh("DCHOC-7=1", LINKS);
        Emu.mainItem("More games NEW");
        assertTrue(Emu.waitPage(31));
        await(0);
        // The first link is the configured one with a parameter appended.
        assertEquals(2, MoreGames.pageCount);
        assertTrue(MoreGames.links[0].startsWith("http://a.example/x&aid="));
        Thread.sleep(100);
        // Yellow at both side edges at height 110 marks the page arrows.
        assertEquals(0xffcc00, Emu.screen().getRGB(8, 110) & 0xffffff);
        assertEquals(0xffcc00, Emu.screen().getRGB(168, 110) & 0xffffff);
        Emu.keys(Emu.RIGHT);
        await(1);
        // FIRE on page 1 shows result page -2, FIRE again returns to page 1, and LEFT goes back to
        // page 0.
        Emu.keys(Emu.FIRE);
        await(-2);
        Emu.keys(Emu.FIRE);
        await(1);
        Emu.keys(Emu.LEFT);
        await(0);
        // the platform opens the link (MicroEmulator shows it): back to the main menu
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(0));
        assertEquals(MoreGames.url, Emu.request);
        assertTrue(Emu.request.startsWith("http://a.example/x&aid="));
        // a link the platform cannot handle: the error page
        Emu.start("DCHOC-7=1", "DCHOC-5=http://unhandled.example/y");
        Emu.mainItem("More games");
        assertTrue(Emu.waitPage(31));
        await(0);
        // With a DCHOC-5 the platform can't open, FIRE shows page -1, and SOFT2 leaves for the
        // main menu.
        Emu.keys(Emu.FIRE);
        await(-1);
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.waitPage(0));
    }

    @Test public void appPropertiesOverrideOrDropLinks() throws Exception {
        // With GMG-0 set to none and GMG-1 set to a link, one page remains. It holds that link
        // under title string 227, built by calling loadStep directly.
        Emu.start("DCHOC-7=1", LINKS, "DCHOC-GMG-1=http://b.example/y", "DCHOC-GMG-0=none");
        assertTrue(Emu.skipTo(0));
        Emu.gs().loadStep(30, 1);
        assertEquals(1, MoreGames.pageCount);
        assertEquals("http://b.example/y", MoreGames.links[0]);
        assertEquals(Platform.getString(227), MoreGames.pages[0].title);
    }

    @Test public void theStoreOffersAndBuyingLeavesTheGameUnpaid() throws Exception {
        Emu.start("DCHOC-7=1");
        Emu.mainItem("Store");
        assertTrue(Emu.waitPage(34));
        Store s = Platform.getStore();
        // The offer shows string 202 first with string 203 selected. FIRE makes it busy until
        // string 206 replaces the first text.
        assertEquals(Platform.getString(202), s.menu.texts[0]);
        assertEquals(Platform.getString(203), s.menu.texts[s.menu.selected]);
        Emu.keys(Emu.FIRE);
        assertTrue(s.busy);
        for (int i = 0; i < 100 && s.busy; i++) {
            Thread.sleep(20);
        }
        assertEquals(Platform.getString(206), s.menu.texts[0]);
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(0));
        // After buying, the state is not 4 and the game's premium flag stays false.
        assertTrue(s.getState() != 4 && !((Boolean) Emu.get(Emu.gs(), "premium")).booleanValue());
        Emu.mainItem("Store");
        assertTrue(Emu.waitPage(34));
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.waitPage(0));
        // an offer page between screens (48) builds itself on its first update, back leaves it
        Store offer = new Store();
        assertEquals(0, offer.update(20));
        assertEquals(Platform.getString(201), offer.menu.title);
        offer.menu.keyEvent(Emu.SOFT2, 0);
        assertEquals(1, offer.update(20));
        assertFalse(offer.visible);
    }
}
