/*
 * Builds a course's layout, either parsed from /levels.txt or generated as a random arena
 * formation. Both paths end in build, which turns the formation strings into per-segment gate
 * types, colours and fixed-point centres. load also collects coins, target boxes, checkpoints and
 * the speed and time settings for the course whose id matches. Board, Track and Targets read the
 * result through the public arrays and getSetting.
 */
import java.util.Vector;

// the layout of one course from /levels.txt, or a generated arena formation
public final class CourseData {
    /**
     * Kept across reloads of the same course, so checkpoint progress survives a retry.
     */
    boolean[] checkpointReached = new boolean[0];
    /**
     * finishLine is the total number of gates, or the box count for a targets course.
     */
    int finishLine = 1, segmentCount;
    int[][] gateColors, gateTypes;
    // vertices: gate centres [segment][x0,y0,x1,...]; palette: theme per segment; objects: int[] coin x,y pairs,
    // or int[][] boxes {kind, x, y, vx, vy, hits} of a targets course
    Object normals, objects;
    int[] palette;
    int[][] vertices;
    int[] checkpointSegments = new int[0];
    // 0 aim-dot spacing px, 1 ball speed px/s, 2 seconds of a targets round
    int[] settings = {8, 130, 60};
    /**
     * -2 before any load, -1 after an arena formation, otherwise the last course id loaded.
     */
    private int index = -2;

    int getSetting(int i) {
        return settings[i];
    }

    int getTheme(int segment) {
        return palette[segment];
    }

    // gates of the segments before s
    int gatesBefore(int s) {
        int n = 0;
        while (--s >= 0) {
            n += gateTypes[s].length;
        }
        return n;
    }

    void load(int course, int theme) {
        // The whole file is read and split on every load.
        String[] lines = Platform.split(new String(Resources.readFile("/levels.txt")), '\n');
        Vector rows = new Vector(), cps = new Vector(), coins = new Vector(), boxes = new Vector();
        boolean in = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] w = Platform.split(line, ' ');
            char k = line.charAt(0);
            if (k == 'L' || k == 'T') {
                in = Integer.parseInt(w[1]) == course;
                if (in) {
                    settings[1] = Integer.parseInt(w[2]);
                    // 'L' courses have no time limit, so their seconds are 0.
                    settings[2] = k == 'T' ? Integer.parseInt(w[3]) : 0;
                }
            } else if (in && k == 'F') {
                // Each F line adds one segment string.
                rows.addElement(w[1]);
            } else if (in && k == 'C') {
                // C marks the segment read last as a checkpoint; a C before any F records -1.
                cps.addElement(new Integer(rows.size() - 1));
            } else if (in) {
                int[] v = new int[w.length - 1];
                for (int j = 0; j < v.length; j++) {
                    // Coin coordinates are shifted into fixed point; box fields stay raw.
                    v[j] = Integer.parseInt(w[j + 1]) << (k == '$' ? 12 : 0);
                }
                if (k == '$') {
                    coins.addElement(v);
                } else {
                    boxes.addElement(v);
                }
            }
        }
        String[] f = new String[rows.size()];
        rows.copyInto(f);
        build(f, theme);
        int[] c = new int[0];
        // All coin lines are joined into one flat x,y array.
        for (int i = 0; i < coins.size(); i++) {
            int[] add = (int[]) coins.elementAt(i), all = new int[c.length + add.length];
            System.arraycopy(c, 0, all, 0, c.length);
            System.arraycopy(add, 0, all, c.length, add.length);
            c = all;
        }
        objects = c;
        // Box lines replace the coins as objects, and their count becomes the finish line.
        if (boxes.size() > 0) {
            int[][] b = new int[boxes.size()][];
            boxes.copyInto(b);
            objects = b;
            finishLine = b.length;
        }
        checkpointSegments = new int[cps.size()];
        for (int i = 0; i < checkpointSegments.length; i++) {
            checkpointSegments[i] = ((Integer) cps.elementAt(i)).intValue();
        }
        // A new course, or a different checkpoint count, starts with no checkpoints reached.
        if (course != index || checkpointReached.length != checkpointSegments.length) {
            checkpointReached = new boolean[checkpointSegments.length];
        }
        index = course;
    }

    // one random arena formation; n = formations cleared so far
    void generate(int n) {
        // Rows grow from 3 to 6 and hits per gate from 1 to 4: at n = 4 there are 5 rows of
        // 1..2-hit gates.
        int rows = 3 + Math.min(n / 2, 3), hard = Math.min(1 + n / 3, 4);
        // Nine characters per row, the ninth being '|', with the trailing '|' left off.
        char[] cells = new char[rows * 9 - 1];
        for (int i = 0; i < cells.length; i++) {
            int r = GameProgress.random(20);
            // r below 2 gives a pickup gate, below 13 a gate of 1..hard hits, otherwise an empty
            // cell.
            cells[i] = i % 9 == 8 ? '|' : r < 2 ? (char) ('a' + GameProgress.random(6)) : r < 13 ? (char) ('1' + GameProgress.random(hard)) : '.';
        }
        // The first row's middle cell is always a gate, so a formation is never empty.
        cells[4] = '1';
        build(new String[]{new String(cells)}, 0);
        // One coin at a random point, already in fixed point.
        objects = new int[]{(20 + GameProgress.random(120)) << 12, (120 + GameProgress.random(100)) << 12};
        checkpointSegments = new int[0];
        checkpointReached = new boolean[0];
        settings[1] = 130;
        index = -1;
    }

    // formations: rows split by '|', 8 cells each: '1'-'4' gate of 1-4 hits, 'a'-'f' pickup gate, else empty
    private void build(String[] f, int theme) {
        // Two passes per segment: count the gates to size the arrays, then fill them.
        segmentCount = f.length;
        gateTypes = new int[f.length][];
        gateColors = new int[f.length][];
        int[][] v = new int[f.length][];
        int[] themes = new int[f.length];
        finishLine = 0;
        for (int s = 0; s < f.length; s++) {
            themes[s] = theme;
            int n = 0;
            for (int i = 0; i < f[s].length(); i++) {
                char c = f[s].charAt(i);
                n += c >= '1' && c <= '4' || c >= 'a' && c <= 'f' ? 1 : 0;
            }
            gateTypes[s] = new int[n];
            gateColors[s] = new int[n];
            v[s] = new int[n * 2];
            int r = 0, col = 0;
            n = 0;
            for (int i = 0; i < f[s].length(); i++) {
                char c = f[s].charAt(i);
                if (c == '|') {
                    r++;
                    col = 0;
                    continue;
                }
                if (c >= '1' && c <= '4' || c >= 'a' && c <= 'f') {
                    // Types 0..3 are hit gates and 4 a pickup gate; colour is the row modulo 4, or
                    // the pickup's letter index.
                    gateTypes[s][n] = c <= '4' ? c - '1' : 4;
                    gateColors[s][n] = c <= '4' ? r % 4 : c - 'a';
                    // Every non-'|' cell advances the column: a '2' at row 1, column 3 becomes
                    // type 1, colour 1, at (70, 38) units.
                    v[s][n * 2] = (10 + col * 20) << 12;
                    v[s][n * 2 + 1] = (24 + r * 14) << 12;
                    n++;
                }
                col++;
            }
            finishLine += n;
        }
        vertices = v;
        palette = themes;
    }
}
