/*
 * Drives the game's rules without keys or timers: board() builds a GameProgress by hand, loads
 * every step of a Board and dismisses its intro with the fire bit (16 in keysPressed), and run()
 * then steps it in 20 ms frames. Helpers set the ball's position and velocity directly, so each
 * test reaches a gate, a box or the bottom edge in a few frames. The emulator is started once in
 * setUp, and its GameScreen is shared by every Board built here. Only the last test goes through
 * the emulator's keys, pointer and screen pixels.
 */
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

// Board, Track, CourseData, Targets: the rules driven directly, and the boards of pages 43/47 in the emulator
public class BoardTest {
    /**
     * GameScreen of the running MIDlet, given to every GameProgress and Board these tests build.
     */
    static GameScreen gs;

    @BeforeClass public static void setUp() throws Exception {
        Emu.start();
        gs = Emu.gs();
        GameProgress p = (GameProgress) Emu.get(gs, "gameState");
        // Clears both hint counters of the shared progress.
        p.hints = p.arenaHints = 0;
    }

    // a loaded board on the level, the intro dismissed
    static Board board(int level, boolean endless) throws Exception {
        // A fresh GameProgress per board keeps score and level from leaking between tests; only gs
        // is shared.
        GameProgress p = new GameProgress(gs);
        p.level = level;
        p.endless = endless;
        p.prepareLevel();
        // The same style serves both text arguments; the glyph and width arguments are null, which
        // the TextStyle constructor does not read.
        TextStyle st = new TextStyle(null, null, Font.getDefaultFont(), 0xffffff, -1);
        Board b = new Board(p, gs, st, st);
        // Runs every load step in order, from 0 to getLoadSteps() - 1, as the board expects.
        for (int s = 0; s < b.getLoadSteps(); s++) {
            b.load(s);
        }
        assertTrue(b.ready && b.infoVisible);
        // The fire bit dismisses the intro; the test then asserts infoVisible is false.
        b.keysPressed = 16;
        b.update(20);
        assertFalse(b.infoVisible);
        return b;
    }

    static int run(Board b, int ms) {
        int r = 0;
        // Stops at the first non-zero result, so the returned code is the first frame's outcome
        // and later frames are not run; the time is rounded up to whole 20 ms frames.
        for (int t = 0; t < ms && r == 0; t += 20) {
            r = b.update(20);
        }
        return r;
    }

    static void fire(Board b) {
        b.keysPressed = 16;
        b.update(20);
    }

    // the ball goes straight at a gate from below
    static void aim(Board b, Kart at) {
        // The ball starts 14 px (in 20.12) straight below the gate and moves up at 130 px/s, about
        // 2.6 px per 20 ms frame.
        b.projectile.position.set(at.position.x, at.position.y + (14 << 12));
        b.projectile.velocity.set(0, -130 << 12);
    }

    // breaks the current formation but for gate 0, then hits that one
    static void clearFormation(Board b) {
        int s = b.track.currentSegment;
        int[] t = b.course.gateTypes[s];
        // Gates 1 onwards are marked broken (-1) and gate 0 is set to 0, so one hit breaks it and
        // clears the formation through the board's own code path.
        for (int j = 1; j < t.length; j++) {
            t[j] = -1;
        }
        t[0] = 0;
        aim(b, b.track.gates[s][0]);
        run(b, 100);
    }

    static void loseBall(Board b) {
        // The ball is put 4 px above the bottom edge, moving down, so it leaves the board within
        // the 100 ms run.
        b.projectile.position.set(b.projectile.position.x, Board.H - (4 << 12));
        b.projectile.velocity.set(0, 130 << 12);
        run(b, 100);
    }

    // fire through the results until update leaves the board
    static int confirm(Board b) {
        int r = 0;
        // Each try presses fire and advances 400 ms; up to 10 tries, 4 s in all, step the board
        // through its results panel.
        for (int i = 0; i < 10 && r == 0; i++) {
            b.keysPressed = 16;
            r = b.update(400);
        }
        return r;
    }

    @Test public void ballStaysOnPaddleUntilFire() throws Exception {
        Board b = board(0, false);
        run(b, 1000);
        // While the ball is held it has no vertical speed, and its x stays 6 px to the right of
        // the paddle's x.
        assertEquals(0, b.projectile.velocity.y);
        assertEquals(b.player.position.x + (6 << 12), b.projectile.position.x);
        assertTrue(b.projectileVisible[0]);
        fire(b);
        assertTrue(b.projectile.velocity.y < 0 && b.phase == 1);
        int y = b.projectile.position.y;
        run(b, 200);
        assertTrue(b.projectile.position.y < y);
    }

    @Test public void paddleMovesWithKeysAndPointer() throws Exception {
        Board b = board(0, false);
        int x = b.player.position.x;
        // keysHeld 2 moves the paddle right and 1 moves it left; 3 s of left movement reaches the
        // left limit of 16 px.
        b.keysHeld = 2;
        run(b, 300);
        assertTrue(b.player.position.x > x && b.direction > 2);
        b.keysHeld = 1;
        run(b, 3000);
        assertEquals(16 << 12, b.player.position.x);
        b.keysHeld = 0;
        // The pointer packs x in the high 16 bits and y in the low ones: 120 << 16 | 100 is x 120,
        // y 100. The paddle follows the pointer's x plus cameraX, which ends at -8 px.
        b.pointerKey = 120 << 16 | 100;
        run(b, 1000);
        assertEquals((120 << 12) + b.cameraX, b.player.position.x);
        assertEquals(-8 << 12, b.cameraX);
    }

    @Test public void gateBreaksAndScores() throws Exception {
        Board b = board(0, false);
        fire(b);
        // The last gate of level 0's first formation breaks in one hit: its type becomes -1, it
        // scores 100 and adds 1 to distance, and the ball goes back down.
        int j = b.track.gates[0].length - 1;
        aim(b, b.track.gates[0][j]);
        run(b, 40);
        assertEquals(-1, b.course.gateTypes[0][j]);
        assertTrue(b.track.gateHitTime[0][j] > 0 && b.points == 100 && b.track.distance == 1);
        assertTrue(b.projectile.velocity.y > 0);
        // a 2-hit gate loses one hit and fades
        Board c = board(2, false);
        fire(c);
        aim(c, c.track.gates[0][4]);
        run(c, 40);
        assertEquals(0, c.course.gateTypes[0][4]);
        assertTrue(c.track.gateFadeTime[0][4] > 0 && c.points == 50);
    }

    @Test public void nextFormationFollowsAClearedOne() throws Exception {
        Board b = board(0, false);
        fire(b);
        clearFormation(b);
        assertFalse(b.track.segmentVisible[0]);
        // 1100 = 100 for breaking gate 0 plus 1000 for clearing the formation.
        assertEquals(1100, b.points);
        // After the 500 ms run, formation 1 is current and visible.
        run(b, 500);
        assertEquals(1, b.track.currentSegment);
        assertTrue(b.track.segmentVisible[1]);
    }

    @Test public void pickupsTakeEffect() throws Exception {
        Board b = board(0, false);
        fire(b);
        // Kinds 0 to 5 are each dropped onto the paddle and caught within a single 20 ms frame.
        for (int k = 0; k < 6; k++) {
            b.track.pickups = new Track.Pickup[]{new Track.Pickup(b.player.position, k)};
            run(b, 20);
            assertEquals(0, b.track.pickups.length);
        }
        assertTrue(b.slowTime > 0 && b.boostTime == 0 && b.shieldTime > 0 && b.aimTime > 0 && b.carryTime > 0);
        assertTrue(b.ghostActive[0] && b.ghostActive[1] && !b.ghostActive[2]);
        assertEquals(b.captions[5], b.statusText);
        // shield: the bottom bounces the ball back
        loseBall(b);
        assertTrue(b.resultIndex < 0 && b.projectile.velocity.y < 0);
        // a pickup gate releases one that falls
        Board c = board(0, false);
        fire(c);
        // Makes formation 1 current, so its pickup gate (type 4) can be hit; the released pickup's
        // kind comes from course.gateColors and is asserted to be 0.
        c.track.show(1);
        int j = 0;
        while (c.course.gateTypes[1][j] != 4) {
            j++;
        }
        aim(c, c.track.gates[1][j]);
        run(c, 100);
        int y = c.track.pickups[0].position.y;
        run(c, 100);
        assertTrue(c.track.pickups[0].position.y > y && c.track.pickups[0].kind == 0);
    }

    @Test public void multiballAndCarry() throws Exception {
        Board b = board(0, false);
        fire(b);
        // Kind 5 sets ghostActive[0] and [1], so losing one ball leaves exactly one of them active
        // and the round goes on.
        b.track.pickups = new Track.Pickup[]{new Track.Pickup(b.player.position, 5)};
        run(b, 20);
        loseBall(b);
        assertTrue(b.resultIndex < 0 && !b.destroyed && b.ghostActive[0] != b.ghostActive[1]);
        // carry: the paddle holds the ball until fire
        b.carryTime = 5000;
        b.projectile.position.set(b.player.position.x, b.player.position.y - (12 << 12));
        b.projectile.velocity.set(0, 130 << 12);
        run(b, 200);
        assertEquals(0, b.projectile.velocity.y);
        fire(b);
        assertTrue(b.projectile.velocity.y < 0);
    }

    @Test public void checkpointKeepsProgressForARetry() throws Exception {
        Board b = board(1, false);
        fire(b);
        // On level 1, checkpoint 0 lies on formation 1: two clears reach it, and activeCheckpoint
        // becomes -1 because no further checkpoint follows.
        assertEquals(0, b.track.activeCheckpoint);
        clearFormation(b);
        run(b, 500);
        clearFormation(b);
        assertTrue(b.course.checkpointReached[0] && b.blinkTime > 0);
        assertEquals(-1, b.track.activeCheckpoint);
        loseBall(b);
        assertTrue(b.destroyed && b.resultIndex == 1 && b.phase == 3);
        // A lost round returns 3. Loading steps 0 to 2 again restarts at formation 2, the one
        // after the reached checkpoint, with startDistance at gatesBefore(2).
        assertEquals(3, confirm(b));
        for (int s = 0; s < 3; s++) {
            b.load(s);
        }
        assertEquals(2, b.track.currentSegment);
        assertEquals(b.course.gatesBefore(2), b.track.startDistance);
        assertTrue(b.course.finishLine > b.track.startDistance);
        // Clearing the reached flags sends begin back to formation 0.
        b.track.resetProgress();
        assertEquals(0, b.track.currentSegment);
        assertFalse(b.course.checkpointReached[0]);
    }

    @Test public void lastFormationWinsAndResultsCount() throws Exception {
        Board b = board(0, false);
        fire(b);
        // Level 0 has two formations, so the second clear wins the round; bonusCount 1 is set
        // before the clears, and the score is expected to pass 2500.
        b.bonusCount = 1;
        clearFormation(b);
        run(b, 500);
        clearFormation(b);
        run(b, 500);
        assertTrue(b.resultIndex == 0 && b.phase == 2 && b.poseIndex == 0);
        // the ball is held on the paddle, below the results panel
        assertEquals(Board.H - (26 << 12), b.projectile.position.y);
        int points = b.points;
        assertTrue(points > 2000 + 500);
        // After 2 s the results show with flashTime 600; 3 s later the countdown is 0 and the
        // multiplier is 1000.
        run(b, 2000);
        assertTrue(b.showResults && b.flashTime == 600);
        run(b, 3000);
        assertTrue(b.countdown == 0 && b.multiplier == 1000);
        // A won round returns 2, saves the points as the score and moves progress on to level 1.
        assertEquals(2, confirm(b));
        assertEquals(points, b.progress.getScore());
        assertEquals(1, b.progress.level);
    }

    @Test public void lostBallEndsTheRound() throws Exception {
        Board b = board(0, false);
        fire(b);
        run(b, 200);
        b.points = 70;
        loseBall(b);
        assertTrue(b.destroyed && b.resultIndex == 1);
        assertEquals(b.labels[0], Platform.getString(102));
        // A lost round returns 3 and keeps the 70 points as the score.
        assertEquals(3, confirm(b));
        assertEquals(70, b.progress.getScore());
    }

    @Test public void targetsRound() throws Exception {
        // Level 3 is a targets course: mode 1, and phase 7 until fire. The 60000 ms timer does not
        // run during that wait.
        Board b = board(3, false);
        assertEquals(1, b.mode);
        assertEquals(7, b.phase);
        assertEquals(60000, b.timeLeft);
        run(b, 500);
        assertEquals(60000, b.timeLeft);
        Targets t = b.targets;
        int x = t.bodies[0].position.x;
        fire(b);
        assertEquals(4, b.phase);
        run(b, 200);
        assertTrue(t.bodies[0].position.x != x && b.timeLeft < 60000);
        // All boxes but box 0 are set to no hits left; box 0 keeps one hit and is stopped, so the
        // ball fired from 20 px below it clears the last box and wins (phase 2).
        for (int i = 1; i < t.count; i++) {
            t.states[i][3] = 0;
        }
        t.states[0][3] = 1;
        t.bodies[0].velocity.set(0, 0);
        b.projectile.position.set(t.bodies[0].position.x + (12 << 12), t.bodies[0].position.y + (20 << 12));
        b.projectile.velocity.set(0, -130 << 12);
        run(b, 200);
        assertEquals(0, b.resultIndex);
        assertEquals(2, b.phase);
        // the time runs out
        Board c = board(8, false);
        fire(c);
        c.timeLeft = 100;
        run(c, 200);
        assertTrue(c.finished && c.resultIndex == 1 && c.phase == 3);
        assertEquals(Platform.getString(109), c.finishText);
    }

    @Test public void endlessFormationsKeepComing() throws Exception {
        Board b = board(0, true);
        assertEquals(2, b.infoIndex);
        fire(b);
        for (int n = 1; n <= 3; n++) {
            clearFormation(b);
            run(b, 500);
            assertTrue(b.track.segmentVisible[0] && !b.track.cleared());
        }
        // In endless mode, formation n adds 100 for its gate plus a bonus of 500 × n: 3 × 100 +
        // 500 + 1000 + 1500 = 3300, which is saved as the score.
        assertEquals(3 * 100 + 500 + 1000 + 1500, b.points);
        loseBall(b);
        assertEquals(b.finishText, Platform.getString(103));
        assertEquals(2, confirm(b));
        assertEquals(3300, b.progress.getScore());
    }

    @Test public void pauseMenu() throws Exception {
        Board b = board(0, false);
        // Code -7 (SOFT2 in Emu) opens the pause menu, and sending -7 to the menu closes it. One
        // DOWN (-2) and FIRE (-5) make update return 1; two DOWNs make it return 2.
        b.pointerKey = -7;
        b.update(20);
        assertTrue(b.menuOpen);
        b.pauseMenu.keyEvent(-7, 3);
        b.update(20);
        assertFalse(b.menuOpen);
        b.pointerKey = -7;
        b.update(20);
        b.pauseMenu.keyEvent(-2, 0);
        b.pauseMenu.keyEvent(-5, 0);
        assertEquals(1, b.update(20));
        b.pointerKey = -7;
        b.update(20);
        b.pauseMenu.keyEvent(-2, 0);
        b.pauseMenu.keyEvent(-2, 0);
        b.pauseMenu.keyEvent(-5, 0);
        assertEquals(2, b.update(20));
    }

    @Test public void rules() throws Exception {
        // blendColor gives the second colour at time 0 and the first at the full 600 ms.
        assertEquals(0x123456, Board.blendColor(0xffffff, 0x123456, 0, 600));
        assertEquals(0xffffff, Board.blendColor(0xffffff, 0, 600, 600));
        Board b = board(0, false);
        // getLoadSteps is 0 while the board is ready; with introPending cleared it is 3.
        assertEquals(0, b.getLoadSteps());
        b.introPending = false;
        assertEquals(3, b.getLoadSteps());
        fire(b);
        int vy = b.projectile.velocity.y;
        b.setMode(0);
        assertEquals(vy, b.projectile.velocity.y);
        // jumpToLevel(3) switches to a targets round (mode 1) and sets the level.
        b.jumpToLevel(3);
        assertEquals(1, b.mode);
        assertEquals(3, b.progress.level);
        // every course loads with gates or boxes, and a bar that can move
        CourseData c = new CourseData();
        // Targets courses (kind 3) keep int[][] boxes in objects and the other courses an int[],
        // which Track.build reads as coin pairs; no checkpoint lies on a course's last formation.
        for (int i = 0; i < Theme.levels.length; i++) {
            c.load(i, 0);
            assertEquals("course " + i, Theme.levels[i][0] == 3, c.objects instanceof int[][]);
            assertTrue("course " + i, c.finishLine > 0 && (c.segmentCount > 0 || Theme.levels[i][0] == 3));
            for (int k = 0; k < c.checkpointSegments.length; k++) {
                assertTrue(c.checkpointSegments[k] < c.segmentCount - 1);
            }
        }
        // texts a language change drops are rebuilt before use
        b.labels = null;
        b.levelNames = null;
        b.pauseMenu = null;
        b.infoTexts = null;
        b.update(20);
        assertTrue(b.labels.length >= 5 && b.levelNames.length == 21 && b.pauseMenu != null && b.infoTexts[1].length > 1);
        // a moving polygon body builds its outline, and a ball inside it bounces off
        Kart poly = new Kart();
        poly.shapeType = 1;
        poly.vertices = new Vector2F[]{new Vector2F(0, 0), new Vector2F(20 << 12, 0), new Vector2F(20 << 12, 20 << 12), new Vector2F(0, 20 << 12)};
        poly.velocity.set(4096, 0);
        poly.step(20);
        Kart ball = new Kart();
        ball.reset(poly.position.x + (10 << 12), poly.position.y + (10 << 12), 0, -4096, 2 << 12);
        assertTrue(ball.resolveCollision(poly));
        ball.reset(poly.position.x + (40 << 12), poly.position.y + (10 << 12), 0, -4096, 2 << 12);
        assertFalse(ball.resolveCollision(poly));
    }

    @Test public void arenaBoardInTheEmulator() throws Exception {
        Emu.start();
        Emu.mainItem("Arena");
        assertTrue(Emu.skipTo(47));
        Board b = Emu.board();
        assertTrue(b.ready && b.progress.endless && b.mode == 0);
        // the pointer mark shows where the player touches, also under a caption (the ball still on the paddle)
        Emu.keys(Emu.FIRE);
        GameFlowTest.closeMessage();
        b.statusText = "x";
        // statusTime is private, so reflection keeps the caption on screen for 5 s while the
        // pointer mark is checked for white at (88, 100).
        java.lang.reflect.Field f = Board.class.getDeclaredField("statusTime");
        f.setAccessible(true);
        f.setInt(b, 5000);
        Engine.instance.pointerPressed(88, 100);
        Thread.sleep(150);
        assertEquals(0xffffff, Emu.screen().getRGB(88, 100) & 0xffffff);
        // fire closes the intro, then the arena hint, then launches
        for (int i = 0; i < 20 && b.phase == 0; i++) {
            Emu.keys(Emu.FIRE);
            Thread.sleep(100);
        }
        assertTrue(((boolean[]) Emu.get(Emu.gs(), "shownFlags"))[12]);
        assertTrue(b.projectile.velocity.y != 0);
        // SOFT2 opens the pause menu and a second SOFT2 closes it.
        Emu.keys(Emu.SOFT2);
        assertTrue(b.menuOpen);
        Emu.keys(Emu.SOFT2);
        Thread.sleep(100);
        assertFalse(b.menuOpen);
    }
}
