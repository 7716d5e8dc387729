// colours, levels and string ids of the game's look
public final class Theme {
    /**
     * Colours are 0xRRGGBB. A pair is the top and bottom colour of a gradient, as fillGradient
     * takes them.
     */
    static int menuTop = 0x1a3a6e, menuBottom = 0x6fa8dc;
    static int optionsTop = 0x2e5e2e, optionsBottom = 0x8cc98c;
    static int helpTop = 0x4a2a6e, helpBottom = 0xa58cd0;
    static int aboutTop = 0x6e4a1a, aboutBottom = 0xd8b47c;
    static int bonusTop = 0x6e1a3a, bonusBottom = 0xd87ca0;
    static int leaderboardTop = 0x1a5e6e, leaderboardBottom = 0x7cc8d8;
    static int moreGamesTop = 0x3a3a3a, moreGamesBottom = 0x9a9a9a;
    // {kind (3 = targets), theme (4 = bonus), course}
    static int[][] levels = {
        {0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {3, 0, 3}, {0, 0, 4}, {0, 0, 5}, {0, 4, 6},
        {0, 1, 7}, {3, 1, 8}, {0, 1, 9}, {0, 1, 10}, {0, 2, 11}, {0, 2, 12}, {3, 2, 13},
        {0, 2, 14}, {0, 2, 15}, {0, 4, 16}, {0, 3, 17}, {3, 3, 18}, {0, 3, 19}, {0, 3, 20}};
    // per theme: {sky top, sky bottom, ground top, ground bottom}
    static int[][][] levelColors = {
        {{0x3c8ee0, 0xbfe4ff, 0x5cae3c, 0x2e6a1e}},
        {{0xe08a3c, 0xffe2a8, 0xd8b060, 0x8a6428}},
        {{0x1a2a5e, 0x6a8ad0, 0xc8d8f0, 0x7890b8}},
        {{0x4a1010, 0xd0603a, 0x5a4a44, 0x2a2020}},
        {{0x6a2a9a, 0xf0c8ff, 0xf0c040, 0xa07010}}};
    /**
     * Five start/end colour pairs, the same count as levelColors.
     */
    static int[][] popupColors = {
        {0x2060a0, 0x90c8f0}, {0xa06020, 0xf0d090}, {0x203060, 0x8090c0}, {0x602020, 0xd08060}, {0x602080, 0xe0a0f0}};
    /**
     * String ids are looked up by position, so reordering changes which text is used.
     */
    static int[] hintStrings = {170, 171, 172, 173, 174, 175, 176, 177, 178, 179};
    static int[] messageStrings = {150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166};
}
