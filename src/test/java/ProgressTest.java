/*
 * Checks GameProgress in two ways. Through the running app, Story leads to a hints question, the
 * level map on page 40 and the board. Directly, objects are built with a null argument and
 * resetRegular. addResult records a level's points, opens the next level on a win and moves to it.
 * getScore sums each level's best points in a story and the run's points in endless mode. write
 * and read carry this progress over, and the reader keeps its own hints value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import static org.junit.Assert.*;

// GameProgress: the story rules, and the level map of page 40 in the emulator
public class ProgressTest {
    static GameProgress gp() throws Exception {
        return Emu.progress();
    }

    // the model goes to the page (43 also while the board is still loading)
    static boolean heads(int page) throws Exception {
        // Polls every 20 ms for up to about four seconds on the model's selected page, which
        // changes before the page has finished loading.
        for (int i = 0; i < 200 && Emu.model().selected != page; i++) {
            Thread.sleep(20);
        }
        return Emu.model().selected == page;
    }

    // main menu -> Story, then fire through to the page
    static void story(int page) throws Exception {
        Emu.mainItem("Story");
        assertTrue(Emu.skipTo(page));
    }

    // a fresh game: Story -> New leads to the hints question (13), then the map
    static void freshMap(boolean hints) throws Exception {
        Emu.fresh();
        story(13);
        // On page 13, FIRE alone takes the first answer and DOWN then FIRE the second; true picks
        // the first.
        Emu.keys(hints ? Emu.FIRE : Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.waitPage(40));
    }

    @Test public void newStoryOpensMapWithLevel1AndFirePlaysIt() throws Exception {
        freshMap(true);
        GameFlowTest.closeMessage();
        GameProgress p = gp();
        assertEquals(1, p.unlockedLevels);
        // The map's layout values are read by field name through Emu.get to locate each cell on
        // screen.
        int top = ((Integer) Emu.get(p, "top")).intValue(), w = ((Integer) Emu.get(p, "cellW")).intValue(),
                h = ((Integer) Emu.get(p, "cellH")).intValue();
        // Seven rows of three cells are checked. For cell 5, the column is 5 % 3 = 2 and the row
        // is 5 / 3 = 1, so it samples x = 2w + w/2 and y = top + h + 4. Only level 1 shows its
        // theme colour; locked levels are dark grey.
        for (int i = 0; i < 21; i++) {
            int rgb = Emu.screen().getRGB(i % 3 * w + w / 2, top + i / 3 * h + 4) & 0xffffff;
            assertEquals("cell " + i, i == 0 ? Theme.levelColors[0][0][0] : 0x404040, rgb);
        }
        // With one level open, RIGHT and DOWN cannot move the selection off cell 0.
        Emu.keys(Emu.RIGHT, Emu.DOWN);
        assertEquals(0, ((Integer) Emu.get(p, "selected")).intValue());
        // FIRE plays the selected level and marks the story as started.
        Emu.keys(Emu.FIRE);
        assertTrue(heads(43));
        assertTrue(p.started);
        // a restart of the app: Continue brings back the same progress
        Emu.start();
        // After a restart, page 1 is where FIRE continues the saved story.
        story(1);
        // back leaves the story page for the main menu, not for the offer before it
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.waitPage(0));
        story(1);
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(40));
        assertEquals(1, gp().unlockedLevels);
        assertTrue(gp().started);
    }

    @Test public void hintPopupShowsBetweenLevels() throws Exception {
        freshMap(false);
        GameProgress p = gp();
        // A won level 1 sets popupPending. Playing next then shows page 45 first and clears the
        // flag.
        p.addResult(300, true);
        // a tap on the selected level plays it
        p.keyEvent(((Integer) Emu.get(p, "cellW")).intValue() / 2 << 16 | ((Integer) Emu.get(p, "top")).intValue() + 4, 3);
        assertTrue(Emu.waitPage(45));
        assertFalse(p.popupPending);
        Emu.keys(Emu.FIRE);
        assertTrue(heads(43));
        assertEquals(0, p.level);
    }

    /**
     * A progress outside the app: a null argument, then resetRegular for a new story at index 0
     * with one level open.
     */
    static GameProgress story() {
        GameProgress p = new GameProgress(null);
        p.resetRegular();
        return p;
    }

    @Test public void wonLevelUnlocksTheNext() {
        GameProgress p = story();
        // A win that leaves levels to play returns false, opens level 2 and moves to index 1. A
        // loss returns true and changes neither.
        assertFalse(p.addResult(500, true));
        assertEquals(2, p.unlockedLevels);
        assertEquals(1, p.level);
        assertTrue(p.popupPending);
        assertTrue(p.addResult(100, false));
        assertEquals(2, p.unlockedLevels);
        assertEquals(1, p.level);
    }

    @Test public void lastLevelWonFinishesTheStory() {
        GameProgress p = story();
        // With all 21 levels open, a win on index 20 finishes the story. level ends at
        // Theme.levels.length and no popup is set.
        p.unlockAll();
        p.level = 20;
        p.popupPending = false;
        assertTrue(p.addResult(10, true));
        assertTrue(p.finished);
        assertFalse(p.popupPending);
        assertEquals(Theme.levels.length, p.level);
        // the cheat's open levels stay open in a new story
        p.resetRegular();
        assertEquals(21, p.unlockedLevels);
    }

    // a replayed level lost: the panel's final total is the map's and the high-score table's; after Reset, Story
    // starts a new story, whose lost first level Continue keeps
    @Test public void replayTotalsAndContinueAfterReset() throws Exception {
        freshMap(false);
        GameProgress p = gp();
        // A best of 1600 on level 1 is set before a replay that will be lost with 1200 points.
        p.best[0] = 1600;
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(43));
        Board b = Emu.board();
        GameFlowTest.loseBall(b);
        b.points = 1200;
        // Fires until the results panel is up and its countdown is over. At that point getScore
        // plus the board's 1200 gives the kept 1600, which page 41 enters into the table.
        for (int i = 0; i < 20 && (!b.showResults || b.countdown > 0); i++) {
            Emu.keys(Emu.FIRE);
        }
        assertEquals(1600, p.getScore() + b.points);
        assertTrue(Emu.skipTo(41));
        assertEquals(1600, Leaderboard.scores[0][0][0]);
        assertTrue(Emu.skipTo(40));
        assertEquals(1600, p.getScore());
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.waitPage(0));
        // Options item 5, confirmed with 0, clears progress. Story then opens page 42, and back
        // from there reaches the hints question 13.
        Emu.choose(6);
        Emu.choose(5);
        Emu.choose(0);
        assertTrue(Emu.waitPage(4));
        Emu.keys(Emu.SOFT2);
        Emu.mainItem("Story");
        assertTrue(Emu.waitPage(42));
        Emu.keys(Emu.SOFT2);
        assertTrue(Emu.waitPage(13));
        Emu.keys(Emu.DOWN, Emu.FIRE);
        assertTrue(Emu.waitPage(40));
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(43));
        // The new story's first level is lost with 300 points. After a return to the main menu,
        // Continue shows 300 as its best.
        b.points = 300;
        GameFlowTest.loseBall(b);
        assertTrue(Emu.skipTo(40));
        Emu.keys(Emu.SOFT2);
        story(1);
        Emu.keys(Emu.FIRE);
        assertTrue(Emu.waitPage(40));
        assertEquals(300, gp().best[0]);
    }

    @Test public void scoreSumsBestPoints() {
        GameProgress p = story();
        // Level 1 keeps its best of 500 and level 2 its best of 700, so the later 200 and 300
        // don't count: 500 + 700 = 1200. In endless mode after restart the points add up instead:
        // 40 + 60 = 100.
        p.addResult(500, true);
        p.addResult(300, false);
        p.addResult(700, true);
        p.level = 0;
        p.addResult(200, true);
        assertEquals(1200, p.getScore());
        p.endless = true;
        p.restart();
        p.addResult(40, false);
        p.addResult(60, false);
        assertEquals(100, p.getScore());
    }

    @Test public void progressSurvivesWriteAndRead() throws Exception {
        GameProgress p = story();
        p.addResult(500, true);
        p.addResult(800, true);
        p.endless = true;
        p.addResult(90, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.write(new DataOutputStream(bytes));
        // The reader's 21 levels, best[9] and endless flag are replaced by the written state:
        // three levels open at index 2, and playCount 3 from three results. endless is read back
        // as set, so the score is 90 until it is cleared, and then the story sum 1300 returns.
        GameProgress q = story();
        q.hints = 1;
        q.unlockedLevels = 21;
        q.best[9] = 5;
        q.endless = true;
        q.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, q.unlockedLevels);
        assertEquals(2, q.level);
        assertEquals(3, q.playCount);
        assertEquals(90, q.getScore());
        assertEquals(1, q.hints);
        q.endless = false;
        assertEquals(1300, q.getScore());
    }
}
