// the local top-5 high-score table, kept in the record store "scores"; shown on pages 29, 35 and 41
public final class Leaderboard {
    // {table count, values per row, table shown, -, placement of the last game (1..5, else -1)}
    static int[] info = {1, 1, 0, 0, -1};
    // [table][row][value]: rows 0..4 sorted by score, row 5 takes the score pushed out
    static int[][][] scores = new int[1][6][1];
    Menu menu;

    Leaderboard() {
        byte[] data = Platform.loadRecord("scores");
        for (int i = 0; i < 5; i++) {
            int score = 0;
            for (int k = 0; data != null && data.length == 20 && k < 4; k++) {
                score = score << 8 | data[i * 4 + k] & 255;
            }
            scores[0][i][0] = score;
        }
    }

    static void save() {
        byte[] data = new byte[20];
        for (int i = 0; i < 20; i++) {
            data[i] = (byte) (scores[0][i >> 2][0] >> 24 - (i & 3) * 8);
        }
        Platform.saveRecord("scores", data, 1);
    }

    // 2: the local table (start-up page 35), 1: the table after a game (page 41)
    boolean isAvailable(int feature) {
        return feature == 1 || feature == 2;
    }

    void setMode(int table) {
        info[2] = table;
    }

    // the rows are text; only the player's new row can be selected, so it is the one highlighted
    void init() {
        int place = info[4];
        boolean placed = place >= 1 && place <= 5;
        menu = new Menu();
        menu.init(1, placed ? 6 : 5, 3);
        menu.setTitle(Platform.getString(210), null, 0);
        for (int i = 0; i < 5; i++) {
            menu.setItem(i, i + 1 == place ? 0 : 1, Platform.format(Platform.getString(211),
                    new String[]{"" + (i + 1), "" + scores[info[2]][i][0]}), null, 0);
        }
        if (placed) {
            menu.setItem(5, 1, Platform.format(Platform.getString(212), new String[]{"" + place}), null, 0);
        }
        menu.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
        menu.setSelected(0);
    }

    // non-zero when the player leaves (fire or back); the placement is shown only once
    int update(int dt) {
        if (menu.update(dt) == null) {
            return 0;
        }
        info[4] = -1;
        return 1;
    }
}
