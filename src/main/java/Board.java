import javax.microedition.lcdui.Graphics;

// STUB: being written
public final class Board {
    static final class Marker {
        void draw(int x, int y) {}
    }
    Animation aimDot, digits, explosion, shakeSprite, shield;
    int aimTime, blinkTime, bonusCount, boostTime, cameraX, cameraY, carryTime, cheatLevel = -1, countdown;
    Animation[] ballSprites, effectSprites, objectSprites, progressBar, resultIcons, resultSprites, specialPoses, trailSprites;
    Object captions, hintTexts, titles;
    boolean cheatsEnabled, destroyed, finished, infoVisible, introPending, menuOpen, pointerVisible, ready, showResults;
    CourseData course;
    int[] dimPixels, shadePixels, effectTime, effectType, popupType, trailTime, trailType;
    int dimTileHeight, dimTileWidth, direction, elapsed, flashTime, flashTimer, hitTime, infoIndex, keysHeld, keysPressed;
    boolean[] effectActive, ghostActive, popupActive, projectileVisible, trailActive;
    Vector2F[] effectPos, popupPos, trailPos;
    String finishText, statusText;
    Kart[] ghosts;
    String[][] infoTexts;
    TextStyle infoStyle, textStyle, titleStyle;
    String[] labels, levelNames;
    int mode, multiplier, phase, pointerKey, points, poseIndex, resultIndex, shakeTime, shieldTime, skin, slowTime, timeLeft, worldHeight, worldWidth;
    Marker[] offscreenMarkers;
    Marker pointer;
    Menu pauseMenu;
    Kart player, projectile;
    Animation[][] playerSprites;
    Vector2F pointerPos;
    GameProgress progress;
    Targets targets = new Targets();
    Track track = new Track();

    Board(GameProgress progress, GameScreen screen, TextStyle main, TextStyle small) {
        this.progress = progress;
        course = track.course;
        textStyle = small;
        titleStyle = main;
    }

    static int blendColor(int a, int b, int t, int n) { return a; }
    void drawNumber(Graphics g, Animation digits, int value, int x, int y, int anchor) {}
    int getLoadSteps() { return 2; }
    void jumpToLevel(int level) {}
    void load(int step) {}
    void onResume() {}
    void setMode(int mode) { this.mode = mode; }
    void unload() {}
    int update(int dt) { return 0; }
}
