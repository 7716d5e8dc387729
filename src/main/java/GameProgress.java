/*
 * Holds the story state (current level, best points per level, unlocked count, play count) and the
 * endless arena total, and drives the level map. loadStep builds the fonts, texts and a 3-column,
 * 7-row grid for page 40. keyEvent moves or confirms the selection, update hands each pending
 * result (1 play, 2 back) to the caller once, and paint draws the grid. addResult folds each
 * finished round in, and write and read persist the fields in one fixed order that must match on
 * both sides.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// story progress (best points, unlocked levels), the arena total, and the level map of page 40
public final class GameProgress {
    /**
     * Mode row for endless play; its index 1 makes getTheme return theme 0 there.
     */
    private static final int[] ARENA = {0, 0, -1};
    private static Random rand = new Random();
    int hints = -1, arenaHints = -1, level, unlockedLevels, playCount;
    boolean bonusLevel, endless, finished, popupPending, started;
    int[] best = new int[Theme.levels.length];
    // roundPoints: the points of a round on the results panel, counted into the total while the panel runs
    int roundPoints;
    private int arenaTotal, selected, result, top, cellW, cellH;
    private boolean allOpen; // the cheat: every level stays open, also in a loaded or a new story
    private String[] texts;
    private GameScreen screen;
    private Font small, bold;

    GameProgress(GameScreen screen) {
        this.screen = screen;
    }

    static int random(int n) {
        // Masking the sign bit keeps the remainder in 0..n-1; n must be positive, since 0 throws
        // ArithmeticException.
        return (rand.nextInt() & 0x7fffffff) % n;
    }

    int[] getModeInfo() {
        // The level is clamped, so after the last level is won (level equals the table length) the
        // final row still serves.
        return endless ? ARENA : Theme.levels[Math.min(level, Theme.levels.length - 1)];
    }

    int getTheme() {
        return getModeInfo()[1];
    }

    int[] getColors() {
        return Theme.levelColors[getTheme()][0];
    }

    int getScore() {
        if (endless) {
            return arenaTotal;
        }
        int sum = 0;
        for (int i = 0; i < best.length; i++) {
            // Taking roundPoints off the current level's best lets the results panel add them back
            // as it counts; max keeps the value from going below zero.
            sum += i == level ? Math.max(best[i] - roundPoints, 0) : best[i];
        }
        return sum;
    }

    // records a finished round; true when it ends the game
    boolean addResult(int points, boolean won) {
        playCount++;
        roundPoints = 0;
        if (endless) {
            arenaTotal += points;
            return true;
        }
        // Only an improvement is stored, and even a lost round can raise it.
        if (points > best[level]) {
            best[level] = points;
        }
        if (!won) {
            return true;
        }
        level++;
        // Unlocks one past the new level, capped at the table length; e.g. winning level 2 of 10
        // sets level 3 and at least 4 unlocked.
        unlockedLevels = Math.max(unlockedLevels, Math.min(level + 1, best.length));
        // A popup is due while levels remain; winning the last one sets finished and returns true
        // to end the game.
        popupPending = level < best.length;
        if (!popupPending) {
            finished = true;
        }
        return !popupPending;
    }

    void prepareLevel() {
        started = true;
        // Theme 4 marks a bonus level, but only outside endless mode.
        bonusLevel = !endless && getTheme() == 4;
    }

    int getLoadSteps() {
        return 2;
    }

    void loadStep(int page, int step) {
        if (page == 40 && step == 0) {
            unlockedLevels = Math.max(unlockedLevels, 1); // a story is started once its map shows
            texts = new String[10];
            for (int i = 0; i < 10; i++) {
                texts[i] = Platform.getString(180 + i);
            }
            small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            // top reserves room for the bold title, the small score line and 4 pixels.
            top = bold.getHeight() + small.getHeight() + 4;
            cellW = Platform.getWidth() / 3;
            // Seven rows share the height left after the soft keys, the two info lines below the
            // grid, 2 pixels and the header.
            cellH = (Platform.getHeight() - Platform.getSoftKeyHeight() - 2 * small.getHeight() - 2 - top) / 7;
        }
    }

    void enterMenu() {
        // The selection starts on the current level, capped to the last open one; with nothing
        // unlocked it is 0.
        selected = Math.min(level, Math.max(unlockedLevels, 1) - 1);
        result = roundPoints = 0;
    }

    void onResume() {
        screen.showMessage(0);
    }

    int update(int dt) {
        // The result is returned once and cleared, so the caller sees each play or back request a
        // single time.
        int r = result;
        result = 0;
        return r;
    }

    private void play() {
        level = selected;
        prepareLevel();
        result = 1;
    }

    void keyEvent(int code, int action) {
        // The first level is always selectable, even before anything is unlocked.
        int open = Math.max(unlockedLevels, 1);
        if (action == 3) {
            int zone = Platform.getPointerZone(code);
            if (zone == 0) {
                // A pointer code packs x in the high 16 bits and y in the low 16; e.g. with top
                // 30, cellH 20 and cellW 40, the point (50, 75) gives row 2, column 1, cell 7.
                int x = code >> 16, y = code & 0xffff, i = (y - top) / cellH * 3 + x / cellW;
                if (y >= top && x / cellW < 3 && i < open) {
                    // A tap on the already selected cell plays it; a tap on another open cell only
                    // selects it.
                    if (i == selected) {
                        play();
                    }
                    selected = i;
                }
                return;
            }
            // Taps on the soft key bar become the left (-6) or right (-7) soft key code and go on
            // as key presses.
            code = zone == 1 ? -6 : -7;
        } else if (action != 0) {
            return;
        }
        int key = Platform.getGameKey(code), to = selected;
        // Up and down move by a whole row of three; left and right step through the row ends into
        // the neighbouring row.
        if (key == 50) {
            to -= 3;
        } else if (key == 56) {
            to += 3;
        } else if (key == 52) {
            to--;
        } else if (key == 54) {
            to++;
        } else if (key == 53 || key == -6) {
            play();
        } else if (key == -7) {
            result = 2;
        }
        // Moves outside the open range are dropped, so the cursor stops at the edges.
        if (to >= 0 && to < open) {
            selected = to;
        }
    }

    void paint(Graphics g) {
        int sw = Platform.getWidth(), sh = Platform.getHeight(), open = Math.max(unlockedLevels, 1);
        Menu.fillGradient(g, 0, 0, sw, sh, Theme.menuTop, Theme.menuBottom, 1);
        g.setColor(0xffffff);
        g.setFont(bold);
        g.drawString(texts[0], sw >> 1, 1, Graphics.TOP | Graphics.HCENTER);
        g.setFont(small);
        g.drawString(Platform.format(texts[1], new String[]{"" + getScore()}), sw >> 1, bold.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < best.length; i++) {
            int x = i % 3 * cellW, y = top + i / 3 * cellH;
            int[] c = Theme.levelColors[Theme.levels[i][1]][0];
            // Locked cells are grey with a dim number; open cells use their level's theme colours,
            // with a strip in the third colour.
            g.setColor(i < open ? c[0] : 0x404040);
            g.fillRect(x + 1, y + 1, cellW - 2, cellH - 2);
            if (i < open) {
                g.setColor(c[2]);
                g.fillRect(x + 1, y + cellH - 4, cellW - 2, 3);
            }
            g.setColor(i == selected ? 0xffffff : 0);
            g.drawRect(x + 1, y + 1, cellW - 3, cellH - 3);
            if (i == selected) {
                g.drawRect(x + 2, y + 2, cellW - 5, cellH - 5);
            }
            g.setColor(i < open ? 0xffffff : 0x909090);
            g.drawString("" + (i + 1), x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
            if (i < open && best[i] > 0) {
                g.drawString("" + best[i], x + cellW - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        int[] row = Theme.levels[selected];
        // The kind text is entry 5 when the row's first value is 3, entry 6 for the bonus theme 4,
        // else entry 4.
        String kind = texts[row[0] == 3 ? 5 : row[1] == 4 ? 6 : 4];
        int y = top + 7 * cellH + 1;
        g.setColor(0xffffff);
        g.drawString(Platform.format(texts[2], new String[]{"" + (selected + 1), kind}), sw >> 1, y, Graphics.TOP | Graphics.HCENTER);
        // Once the story is finished, the second line shows a fixed text instead of the best
        // score.
        g.drawString(finished ? texts[7] : Platform.format(texts[3], new String[]{"" + best[selected]}),
                sw >> 1, y + small.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString(texts[8], 2, sh - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(texts[9], sw - 2, sh - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Order and widths here must match read exactly; level and unlockedLevels are stored as single
     * bytes.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeByte(level);
        out.writeByte(unlockedLevels);
        for (int i = 0; i < best.length; i++) {
            out.writeInt(best[i]);
        }
        out.writeInt(playCount);
        out.writeBoolean(started);
        out.writeBoolean(finished);
        out.writeInt(arenaTotal);
    }

    void read(DataInputStream in) throws IOException {
        // resetRegular runs first so that best is sized to the current level table before it is
        // filled.
        resetRegular();
        unlockedLevels = arenaTotal = 0;
        level = in.readByte();
        // With the cheat on, every level stays open even when the saved count is smaller.
        unlockedLevels = Math.max(in.readByte(), allOpen ? Theme.levels.length : 0);
        for (int i = 0; i < best.length; i++) {
            best[i] = in.readInt();
        }
        playCount = in.readInt();
        started = in.readBoolean();
        finished = in.readBoolean();
        arenaTotal = in.readInt();
    }

    // a new story
    void resetRegular() {
        level = playCount = 0;
        unlockedLevels = allOpen ? Theme.levels.length : 0; // 0: nothing to continue
        best = new int[Theme.levels.length];
        started = finished = bonusLevel = popupPending = false;
    }

    // a new endless round goes on from the arena total (Retry); only resetArena starts it from 0 (New)
    void restart() {
    }

    void resetArena() {
        arenaTotal = 0;
    }

    void unlockAll() {
        allOpen = true;
        unlockedLevels = Theme.levels.length;
    }
}
