/*
 * Routes each frame's update, paint and key input, by a numeric screen id, to the modules it owns:
 * the level progress, the playing board, a hint popup, the store, the leaderboard and the static
 * MoreGames pages. updateScreen returns a code to its caller, where -1 keeps the screen;
 * enterScreen then records the new screen and menu, picks music and triggers saves. A zooming
 * message overlay is shared by screens 40, 43 and 47, and while it shows it takes over their
 * updates and input. Loading is staged: getLoadSteps gives a step count, loadStep performs each
 * step, and setLoading picks the colours drawProgressBar uses. Settings and progress persist in
 * the "settings" and "gamedata" records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Top-level game screen controller. Owns the sub-modules
// (gameState, board, popup, etc.) and dispatches input to whichever
// currently has focus. Also handles save/load of settings and game data.
public final class GameScreen {

    // keypad 6, 6, 8, 4, 8, 6, 2, 6 on the main menu unlocks the cheats
    private static final int[] cheatSequence = {54, 54, 56, 52, 56, 54, 50, 54};

    /**
     * Shared with the popup and the board, which both receive it in the constructor, so level,
     * theme, hint settings and score are read from one object.
     */
    private GameProgress gameState;
    private Board board;
    private HintPopup popup;
    private Menu menu; // menu of the current screen
    private int screenId; // current screen
    private int languageIndex = -1; // selected language index
    private boolean moreGamesSeen;
    private int lastMusic = -1; // music track that was started last
    private int lastScreen; // previous screen
    private boolean linkOpened; // a link was opened from the more-games screen
    private boolean justEntered; // filter the first update after entering

    /**
     * Four gradient colours for the loading screen, set by setLoading: entries 0 and 1 are the top
     * gradient, and 2 and 3 the lower band used only for screens 43 and 47.
     */
    private int[] colors;
    /**
     * Colour of the filled part of the loading bar, chosen again on each load start by setLoading.
     */
    private int barColor;

    private boolean cheatEntered;   // guard against saving cheated progress
    private int[] keyHistory;           // rolling window of recent keys
    /**
     * Count of recorded main-menu presses; its value modulo the sequence length is the next slot,
     * so the buffer always holds the last eight presses.
     */
    private int keyHistoryIndex;
    private Menu messageBox;
    /**
     * Milliseconds left before the cheat confirmation box is disposed; counted down at the end of
     * updateScreen.
     */
    private int messageTimer;

    /**
     * Hint message texts, indexed by showMessage's argument from 0 to 16; loaded on step 1 of
     * loading screens 40, 43 or 47, and cleared on a language change so they load again.
     */
    private String[] messages;
    // Message overlay that zooms in
    private Menu messageMenu;
    /**
     * Zoom progress of the message overlay, from 0 to 1000; paintScreen scales the box by
     * messageZoom/1000 and draws its text only at 1000.
     */
    private int messageZoom;
    private boolean messageShown;
    /**
     * While true, updateScreen stops forcing a repaint every frame; it is set on entering the
     * board screens and after a message closes, and cleared by most other screens and by
     * showMessage.
     */
    private boolean suppressed;
    /**
     * One flag per message index, set by showMessage the first time a message shows, so each one
     * appears only once; sized 17 to match messages.
     */
    public boolean[] shownFlags;
    /**
     * Set by markResumePending; the next updateScreen hides the message overlay and returns 0
     * without updating any screen.
     */
    private boolean resumePending;
    private int pendingMode; // menu item to select when the main menu is shown next
    private boolean pendingNotify;       // notify the screen on its next update

    private DCWall2 midlet;
    private Animation splash;
    private Animation logo;
    private Leaderboard leaderboard;
    /**
     * Availability of leaderboard id 2, read once; gates condition 53 and the leaderboard init in
     * loadImages.
     */
    private boolean hasLeaderboard;
    private boolean hasBonus;
    /**
     * Set by a confirm press on the splash or logo screen; updateScreen then ends that screen with
     * -2.
     */
    private boolean skipPressed;
    private Store store;
    /**
     * Mirrors store state 4: read at construction and refreshed whenever a store update finishes;
     * it changes main-menu labels and item highlights.
     */
    private boolean premium = false;
    /**
     * Store feature 2; gates condition 51 and the store init in loadImages.
     */
    private boolean adsEnabled;
    private Animation intro;
    private TextStyle grayStyle;
    private TextStyle blackStyle;
    /**
     * True after loadImages has set the main menu's highlight style; until unloadImages clears it,
     * getImageSteps reports no work for kind 0.
     */
    private boolean menuImagesLoaded;
    private TextStyle highlightStyle;
    private TextStyle textStyle;
    /**
     * True when config 5 lists more-games links; needed by main-menu items 1 and 7.
     */
    private boolean hasLinks;
    private int progressSteps;  // loading steps of the game progress before the board's

    // pixels for fade, cached
    private int[] fadePixels;
    /**
     * Tile size of the fade buffer, fixed by the first drawFade so that later calls reuse the same
     * array.
     */
    private int fadeWidth;
    private int fadeHeight;
    // pixels for shadow, cached
    private int[] shadowPixels;
    /**
     * Tile size of the soft-key shadow, fixed when drawBackground first builds it.
     */
    private int shadowWidth;
    private int shadowHeight;

    /**
     * Builds the modules, reads optional platform config and the store state, then restores
     * progress and settings; a saved settings record overrides the language picked from config.
     */
    public GameScreen(DCWall2 midlet_arg, TextStyle style_main, TextStyle style_small) {
        midlet = midlet_arg;
        // 17 flags, one per message index; showMessage uses the same index for this array and for
        // messages.
        shownFlags = new boolean[17];
        gameState = new GameProgress(this);
        // HintPopup and Board get the same GameProgress, so they read and change the very state
        // this class saves and loads.
        popup = new HintPopup(gameState);
        board = new Board(gameState, this, style_main, style_small);
        textStyle = style_small;
        // Optional config entries switch features on: a non-null entry 5 means more-games links
        // exist, and a non-null entry 23 means a bonus text is offered.
        hasLinks = Platform.getConfig(5) != null;
        hasBonus = Platform.getConfig(23) != null;
        leaderboard = Platform.getLeaderboard();
        hasLeaderboard = leaderboard.isAvailable(2);
        store = Platform.getStore();
        // Store state 4 counts as premium here and in updateScreen; saveGameData also refuses to
        // write in that state.
        premium = store.getState() == 4;
        adsEnabled = store.hasFeature(2);

        try {
            // Gray and black small-font styles for the language menus 7 and 8 in setItemValue; if
            // a construction throws, the style not yet assigned stays null.
            grayStyle = new TextStyle(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 13421772, -1);
            blackStyle = new TextStyle(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException ex) {
        }
        // Progress is restored first; the settings record read below then sets the two hint values
        // on the same GameProgress.
        loadGameData();
        lastMusic = -1;

        // Language choice: config 7 takes the platform language, a single available language is
        // picked outright, and otherwise -1 leaves it unchosen, which makes checkCondition(50)
        // true.
        languageIndex = -1;
        if (Platform.getConfig(7) != null) {
            languageIndex = Platform.getLanguage();
        } else if (Platform.getLanguages().length == 1) {
            languageIndex = 0;
        }

        byte[] settings;
        // The saved record overrides that choice. Its layout matches saveSettings: byte 0 is the
        // language, 3 the more-games-seen flag, 4 and 5 the two hint settings; bytes 1 and 2 are
        // not read. The record must hold at least six bytes.
        if ((settings = Platform.loadRecord("settings")) != null) {
            languageIndex = settings[0];
            midlet.setLanguage(languageIndex);
            moreGamesSeen = settings[3] == 1;
            gameState.hints = settings[4];
            gameState.arenaHints = settings[5];
        }
        colors = new int[4];
    }

    /**
     * Arms justEntered, so the next updateScreen on screen 43 or 47 returns 6 or 20 at once and
     * key input bypasses the message overlay until then; forgetting lastMusic makes the next
     * enterScreen start its track even if it is unchanged.
     */
    public final void resetKeyGuard() {
        justEntered = true;
        lastMusic = -1;
    }

    /**
     * Advances the given screen by dt milliseconds and returns a code for the caller: -1 keeps the
     * screen, 0 follows a pending resume, -2 and -3 end the splash, store, leaderboard and
     * more-games screens, and positive values come from the game screens. A pending resume, the
     * entry guard and a pending notify are handled before the message overlay, which blocks the
     * screen's own update while shown.
     */
    public final int updateScreen(int screen, int dt) {
        // Suppression only stops the forced repaint; the screen itself still updates.
        if (!suppressed) {
            Engine.needsRepaint = true;
        }

        if (resumePending) {
            messageShown = false;
            resumePending = false;
            return 0;
        }

        // First update after resetKeyGuard: the board screens leave at once with their exit codes,
        // while any other screen only clears the flag and carries on.
        if (justEntered) {
            justEntered = false;
            if (screen == 43) {
                return 6;
            }
            if (screen == 47) {
                return 20;
            }
        }
        // Deferred from enterScreen, so the resume call happens on the first real update after
        // loading.
        if (pendingNotify) {
            notifyScreen(screen);
            pendingNotify = false;
        }

        // The overlay zooms over 1000 ms of frame time, e.g. dt 50 takes 20 updates; crossing 1000
        // calls notifyScreen, which rewinds the message menu because messageShown is still true.
        if (messageShown && (screen == 40 || screen == 43 || screen == 47)) {
            int prevZoom = messageZoom;
            messageZoom += dt;
            if (messageZoom >= 1000) {
                messageZoom = 1000;
                if (prevZoom < 1000) {
                    notifyScreen(screen);
                }
                int[] result;
                // The message closes only when its menu reports item 0 with value 1; the screen is
                // then resumed and its forced repaint stopped.
                if ((result = messageMenu.update(dt)) != null && result[0] == 0 && result[1] == 1) {
                    messageShown = false;
                    notifyScreen(screen);
                    suppressed = true;
                }
            }
            // While a message shows, the screen beneath is frozen: no game update and no countdown
            // of the message-box timer.
            return -1;
        }

        switch (screen) {
            // Splash ends with -2 once its animation finishes or it is skipped, and the skip flag
            // is cleared here.
            case 27:
                if (skipPressed || splash.isFinished()) {
                    skipPressed = false;
                    return -2;
                } else {
                    splash.update(dt);
                }
                break;
            // Logo screen ends with -2 on a skip or when its animation finishes.
            case 28:
                if (skipPressed) {
                    return -2;
                }
                if (logo.isFinished()) {
                    return -2;
                }
                logo.update(dt);
                break;
            case 29:
                // Any non-zero leaderboard result ends screen 29 with -3, where screens 35 and 41
                // below end with -2.
                if (leaderboard.update(dt) != 0) {
                    return -3;
                }
                break;
            case 30:
            case 31: {
                Engine.needsRepaint = true;
                int result = 0;
                // Shared clock that drives the arrow bounce in paintScreen.
                MoreGames.time += dt;
                int status;
                // With no links configured the screen leaves at once with status 2.
                if (MoreGames.links.length == 0) {
                    status = 2;
                } else {
                    // Target page: a non-negative page index picks that page, -1 the error page
                    // and -2 the no-link page.
                    Menu target = null;
                    if (MoreGames.page >= 0) {
                        target = MoreGames.pages[MoreGames.page];
                    } else if (MoreGames.page == -1) {
                        target = MoreGames.errorPage;
                    } else if (MoreGames.page == -2) {
                        target = MoreGames.noLinkPage;
                    }
                    // Selections are handled only once the target is current; a changed page
                    // index, e.g. from left or right keys, makes this update switch current,
                    // remember the shown index and reset the new page.
                    if (MoreGames.current != null && MoreGames.current == target) {
                        int[] selection;
                        if ((selection = MoreGames.current.update(dt)) != null) {
                            // On a negative shownPage, leaving the no-link page returns to the
                            // page it came from, and leaving the error page quits with status 2.
                            if (MoreGames.shownPage < 0) {
                                if (MoreGames.shownPage == -2) {
                                    MoreGames.page = MoreGames.lastPage;
                                } else {
                                    result = 2;
                                }
                            } else if (selection[1] == MoreGames.linkItem) {
                                // Choosing the link item takes the URL of the shown page: the
                                // marker "nolink" shows the no-link page instead, a failed openUrl
                                // shows the error page, and a success quits with status 1.
                                if ((MoreGames.url = MoreGames.links[MoreGames.shownPage]).equals("nolink")) {
                                    MoreGames.lastPage = MoreGames.shownPage;
                                    MoreGames.page = -2;
                                } else if (Engine.openUrl(MoreGames.url)) {
                                    result = 1;
                                } else {
                                    MoreGames.page = -1;
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        MoreGames.shownPage = MoreGames.page;
                        MoreGames.current = target;
                        target.reset();
                    }
                    // Leaving drops all the static page state and stops sound, so the next visit
                    // is built again by loadStep.
                    if (result != 0) {
                        MoreGames.shownPage = 0;
                        MoreGames.page = 0;
                        Platform.stopSound();
                        MoreGames.current = null;
                        MoreGames.pages = null;
                        MoreGames.errorPage = null;
                        MoreGames.noLinkPage = null;
                        MoreGames.leftArrow = null;
                        MoreGames.rightArrow = null;
                    }
                    status = result;
                }
                if (status != 0) {
                    // Status 1 means a URL was opened; enterScreen uses linkOpened to leave the
                    // music alone around screen 31.
                    linkOpened = status == 1;
                    return -3;
                }
                break;
            }
            case 32:
            case 33:
            case 34:
            case 42:
            case 44:
            case 46:
            case 48: {
                int index;
                // Store screens end when the store update returns non-zero; a result of 4 marks
                // premium, and screen 34 leaves with -3 where the others use -2.
                if ((index = store.update(dt)) != 0) {
                    premium = index == 4;
                    if (screen == 34) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 35:
            case 41:
                if (leaderboard.update(dt) != 0) {
                    return -2;
                }
                break;
            case 40: {
                int index;
                // Progress screen results 1 and 2 map to codes 16 and 17; any other result keeps
                // the screen.
                if ((index = gameState.update(dt)) == 1) {
                    return 16;
                }
                if (index == 2) {
                    return 17;
                }
                break;
            }
            case 43: {
                int result;
                // Board results: 1 gives 6, 2 gives 8, and 3 ends the run and may record a high
                // score.
                if ((result = board.update(dt)) == 1) {
                    return 6;
                }
                if (result == 2) {
                    return 8;
                }
                if (result == 3) {
                    // A run with cheats never enters the table; it still leaves with 8.
                    if (!cheatEntered) {
                        int score = gameState.getScore();
                        int[] entry = new int[1];
                        entry[0] = score;
                        // info[2] is cleared here, and info[4] receives the placement, 1 to 5, or
                        // -1 when the score does not qualify.
                        Leaderboard.info[2] = 0;
                        // insert the score into the sorted table of the first mode
                        int rank = 6;
                        int placement;
                        // Only a score above the fifth entry qualifies. Walking up from index 4,
                        // each entry it beats moves down one row and rank drops by one; the score
                        // lands below the first entry it does not beat, or at the top. E.g.
                        // beating rows 4 and 3 but not 2: both shift, rank goes from 6 to 4, and
                        // the score goes to index 3. Index 5 is written, so each table has at
                        // least six rows.
                        if (entry[0] > Leaderboard.scores[0][4][0]) {
                            for (int i = 4; i >= 0; i--) {
                                if (entry[0] > Leaderboard.scores[0][i][0]) {
                                    Leaderboard.scores[0][i + 1] = Leaderboard.scores[0][i];
                                    rank--;
                                    if (i == 0) {
                                        Leaderboard.scores[0][i] = entry;
                                        break;
                                    }
                                }
                                if (entry[0] <= Leaderboard.scores[0][i][0]) {
                                    Leaderboard.scores[0][i + 1] = entry;
                                    break;
                                }
                            }
                            Leaderboard.save();
                            placement = rank;
                        } else {
                            placement = -1;
                        }
                        Leaderboard.info[4] = placement;
                        // With leaderboard id 1 available the run goes on to code 7, otherwise to
                        // 8.
                        if (leaderboard.isAvailable(1)) {
                            return 7;
                        }
                    }
                    return 8;
                }
                break;
            }
            case 45: {
                // The popup closes on item 0 of its menu; both the animation and the menu are
                // disposed, and loadStep builds fresh ones next time.
                popup.animation.update(dt);
                int[] answer;
                if ((answer = popup.menu.update(dt)) != null && answer[0] == 0) {
                    if (popup.animation != null) {
                        popup.animation.dispose();
                        popup.animation = null;
                    }
                    if (popup.menu != null) {
                        popup.menu.dispose();
                        popup.menu = null;
                    }
                    return -2;
                }
                break;
            }
            case 47: {
                int result;
                // Screen 47 maps board results 1 and 2 to 20 and 21; it records no scores.
                if ((result = board.update(dt)) == 1) {
                    return 20;
                }
                if (result == 2) {
                    return 21;
                }
                break;
            }
            case 49:
                // The intro ends with -2 when its animation finishes; a confirm press in
                // onKeyAction jumps it to the end.
                intro.update(dt);
                if (intro.isFinished()) {
                    return -2;
                }
                break;
            default:
                break;
        }
        // The cheat confirmation box lives for messageTimer ms, e.g. 2000 ms is 40 updates of 50
        // ms; the countdown runs on every screen not frozen by the message overlay.
        if (messageTimer > 0) {
            messageTimer -= dt;
            if (messageTimer <= 0 && messageBox != null) {
                messageBox.dispose();
                messageBox = null;
            }
        }
        return -1;  // stay on same screen
    }

    /**
     * Draws the given screen, then the zooming message box over it, then the soft-key strip.
     * Splash, logo and intro are centred on white; the menu-like screens draw their gradient
     * backdrop first.
     */
    public final void paintScreen(int screenId, Graphics g) {
        switch (screenId) {
            case 27:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                splash.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                break;
            case 28:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                logo.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                break;
            case 29:
            case 35:
            case 41:
                drawBackdrop(g, screenId);
                if (leaderboard.menu != null) {
                    leaderboard.menu.paintAt(g, 0, 0);
                }
                break;
            case 30:
            case 31:
                drawBackdrop(g, screenId);
                // A negative shownPage draws the error page (-1) or the no-link page (-2) instead
                // of a game page.
                if (MoreGames.shownPage < 0) {
                    if (MoreGames.shownPage == -1) {
                        MoreGames.errorPage.paintAt(g, 0, 0);
                    }
                    if (MoreGames.shownPage == -2) {
                        MoreGames.noLinkPage.paintAt(g, 0, 0);
                    }
                } else {
                    if (MoreGames.current != null) {
                        // With more than one page the content moves right by the arrow width plus
                        // 5 px, leaving room for the left arrow.
                        int titleOffset = 0;
                        int s = 0;
                        if (MoreGames.pageCount > 1) {
                            titleOffset = MoreGames.rightArrow.getWidth() + 5;
                        }
                        MoreGames.current.paintAt(g, titleOffset, 0);
                        if (MoreGames.shownPage > -1 && MoreGames.pageCount > 1) {
                            // arrows bounce sideways
                            s = (MoreGames.time / 120) % 5;
                            // s steps from 0 to 4, one step per 120 ms of MoreGames.time, e.g.
                            // time 360 gives 3; the left arrow moves left and the right arrow
                            // moves right by s pixels.
                            g.drawImage(MoreGames.leftArrow, (5 - s), Platform.getHeight() / 2, (Graphics.VCENTER | Graphics.LEFT));
                            g.drawImage(MoreGames.rightArrow, (Platform.getWidth() - 5) + s, Platform.getHeight() / 2, (Graphics.VCENTER | Graphics.RIGHT));
                        }
                    }
                }
                break;
            case 32:
            case 33:
            case 34:
            case 42:
            case 44:
            case 46:
            case 48:
                drawBackdrop(g, screenId);
                // The store menu is drawn only while the store reports itself visible.
                if (store.visible && store.menu != null) {
                    store.menu.paintAt(g, 0, 0);
                }
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                g.setColor(0);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                break;
            case 40:
                gameState.paint(g);
                break;
            case 43:
            case 47:
                // Board screens draw nothing until the board reports ready.
                if (board.ready) {
                    paintBoard(g);
                }
                break;
            case 45:
                if (popup.menu != null) {
                    int sw = Platform.getWidth();
                    int sh = Platform.getHeight();
                    // The popup background uses the theme's two popup colours; the animation sits
                    // centred a third of the way down, and the hint menu below it.
                    int theme = popup.progress.getTheme();
                    Menu.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(),
                            Theme.popupColors[theme][0], Theme.popupColors[theme][1], 1);
                    popup.animation.paint(g, sw >> 1, sh / 3);
                    popup.menu.paint(g);
                }
                break;
            case 49:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                intro.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                break;
            default:
                break;
        }

        // The box grows from the centre: width and height are scaled by messageZoom/1000, e.g. a
        // 200 px wide menu at zoom 500 is 100 px wide at x = (sw - 100)/2.
        if (messageShown) {
            int sw = Platform.getWidth();
            int sh = Platform.getHeight();
            int bw = (messageMenu.width * messageZoom) / 1000;
            int bh = (messageMenu.height * messageZoom) / 1000;
            int bx = (sw - bw) >> 1;
            int by = (sh - bh) >> 1;
            int boxBg;
            int boxBorder;

            // Bonus levels outside endless play use the colours of theme row 4, the same rule
            // paintBoard applies to its sky.
            if (gameState.bonusLevel && !gameState.endless) {
                boxBg = Theme.levelColors[4][0][0];
                boxBorder = Theme.levelColors[4][0][1];
            } else {
                int[] palette = gameState.getColors();
                boxBg = palette[0];
                boxBorder = palette[1];
            }
            g.setColor(boxBorder);
            // The outline sits one pixel outside the box on each side.
            g.drawRect(bx - 1, by - 1, bw + 1, bh + 1);
            Menu.fillGradient(g, bx, by, bw, bh, boxBg, boxBorder, 1);
            if (messageZoom == 1000) {
                messageMenu.paintAt(g, bx, by);
            }
        }
        // The soft-key strip is drawn last, over everything else.
        if (Platform.getSoftKeyHeight() > 0) {
            drawBackground(g);
        }
    }

    // draws the running game of the board
    private void paintBoard(Graphics g) {
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        int shiftX = 0;
        int skyTop;
        int skyBottom;
        int groundTop;
        int groundBottom;
        // Bonus levels outside endless play take theme row 4; otherwise the progress palette gives
        // sky top, sky bottom, ground top and ground bottom, in that order.
        if (!board.progress.endless && board.progress.bonusLevel) {
            skyTop = Theme.levelColors[4][0][0];
            skyBottom = Theme.levelColors[4][0][1];
            groundTop = Theme.levelColors[4][0][2];
            groundBottom = Theme.levelColors[4][0][3];
        } else {
            int[] palette;
            skyTop = (palette = board.progress.getColors())[0];
            skyBottom = palette[1];
            groundTop = palette[2];
            groundBottom = palette[3];
        }
        // The result flash lasts 600 ms: fade rises to 300 at 300 ms and falls back, e.g.
        // flashTime 450 gives 150. All four colours go to blendColor with fade out of 600, toward
        // the white value 0xffffff, or toward 0 when resultIndex is 1.
        if (board.flashTime < 600) {
            int fade;
            if (board.flashTime < 300) {
                fade = board.flashTime;
            } else {
                fade = 300 - (board.flashTime - 300);
            }
            int flashColor = 16777215;
            if (board.resultIndex == 1) {
                flashColor = 0;
            }
            skyBottom = Board.blendColor(flashColor, skyBottom, fade, 600);
            skyTop = Board.blendColor(flashColor, skyTop, fade, 600);
            groundTop = Board.blendColor(flashColor, groundTop, fade, 600);
            groundBottom = Board.blendColor(flashColor, groundBottom, fade, 600);
        }
        // Positions carry 12 fractional bits. In a world wider than the screen, the horizon and
        // HUD move sideways by half the camera's offset from centre: a 240 px screen, a 480 px
        // world and camera 0 give ((240<<12)/2 - 0)/2 >> 12 = 60 px.
        if (board.worldWidth > sw << 12) {
            shiftX = ((board.worldWidth - (sw << 12) >> 1) - board.cameraX) / 2 >> 12;
        }
        // Vertical shift is the same half offset, but never negative, so the horizon only moves
        // down.
        int shiftY = Math.max(0, (board.worldHeight - (sh << 12) - board.cameraY) / 2 >> 12);
        // The horizon sits at 38/50 of the screen height plus that shift, e.g. 243 px on a 320 px
        // screen; drawProgressBar splits its background at the same height.
        int horizon = sh * 38 / 50 + shiftY;
        Menu.fillGradient(g, 0, 0, sw, horizon, skyTop, skyBottom, 1);
        // The ground gradient is drawn only if the horizon is still on screen.
        if (horizon < sh) {
            Menu.fillGradient(g, 0, horizon, sw, sh - horizon, groundTop, groundBottom, 1);
        }
        // The dimming tile is built once: an eighth of each screen side plus the remainder, e.g.
        // 130 px gives 16 + 2 = 18; drawRGB with alpha repeats it over the panel or the screen.
        if (board.dimPixels == null) {
            board.dimTileWidth = sw >> 3;
            board.dimTileWidth += sw % board.dimTileWidth;
            board.dimTileHeight = sh >> 3;
            board.dimTileHeight += sh % board.dimTileHeight;
            board.dimPixels = new int[board.dimTileWidth * board.dimTileHeight];
            int index = board.dimPixels.length;
            while (--index >= 0) {
                board.dimPixels[index] = 1435011208;
            }
        }
        int textHeight = board.textStyle.getHeight();
        int titleHeight = board.titleStyle.getHeight();
        // The HUD is drawn only while the pause menu is closed; with it open, the screen above the
        // soft keys is dimmed instead.
        if (!board.menuOpen) {
            board.digits.selectFrame(0);
            int digitHeight;
            // The margin is a quarter of the digit height; the number sits one margin above the
            // horizon, and the progress bar above that.
            int margin = (digitHeight = board.digits.getFrame().height) / 4;
            int centerX = (sw >> 1) + shiftX;
            int numberY = horizon - margin;
            int barY = horizon - digitHeight - (margin << 1) - 3;
            // Shown number: the round's points, or in phases 4 and 7 the seconds left rounded up,
            // e.g. 1001 ms shows 2. A status text replaces it, and in phase 3 without one, the
            // finish text does.
            if (board.statusText == null && board.phase != 3) {
                if (board.phase != 4 && board.phase != 7) {
                    int shown = board.points;
                    if (board.showResults) {
                        // During results the shown points fall as countdown drops from 2000, while
                        // the total below rises by the same amount, e.g. 500 points at countdown
                        // 1000 shows 250 here and adds 250 there.
                        shown = board.points * board.countdown / 2000;
                    }
                    board.drawNumber(g, board.digits, shown, centerX, numberY, 1);
                } else {
                    board.drawNumber(g, board.digits, (board.timeLeft + 999) / 1000, centerX, numberY, 1);
                }
            } else {
                int textY = horizon - (digitHeight + (margin << 1) - board.titleStyle.getHeight() >> 1);
                String text;
                if ((text = board.statusText) == null) {
                    text = board.finishText;
                }
                board.titleStyle.drawString(g, text, centerX, textY, 33);
            }
            // Three-pixel lines in the ground colour mark the world's left and right edges, with
            // the world centred on the screen.
            int worldW = board.worldWidth >> 12;
            g.setColor(groundBottom);
            g.fillRect((sw - worldW >> 1) - 3, 0, 3, sh);
            g.fillRect((sw - worldW >> 1) + worldW, 0, 3, sh);
            int barWidth = Math.min(sw, board.worldWidth >> 12);
            int barX = sw - barWidth >> 1;
            // The progress bar appears only in non-endless play outside phases 3, 4 and 7;
            // otherwise a plain white strip of the marker's height is drawn. The marker's right
            // edge is at barWidth*remaining/total, so it starts at the right end and moves left as
            // distance grows, e.g. a 200 px bar at half distance puts it at 100.
            if (!board.progress.endless && board.phase != 3 && board.phase != 7 && board.phase != 4) {
                g.setClip(barX, 0, barWidth, sh);
                board.progressBar[0].paint(g, barX, barY);
                int remaining = board.course.finishLine - board.track.distance;
                int total = board.course.finishLine - board.track.startDistance;
                // The clamp keeps the marker inside the bar while the track is still short of its
                // start distance.
                if (remaining > total) {
                    remaining = total;
                }
                int markerX = -board.progressBar[1].getWidth() + barWidth * remaining / total;
                // While blinking, the marker shows only for the first 251 ms of each 500 ms cycle.
                if (board.blinkTime <= 0 || board.blinkTime % 500 <= 250) {
                    board.progressBar[1].paint(g, barX + markerX, barY);
                }
                g.setClip(0, 0, sw, sh);
            } else {
                g.setColor(16777215);
                g.fillRect(barX, barY, barWidth, board.progressBar[1].getHeight());
            }
            // A result icon, when one is set, is centred on the bar row.
            if (board.resultIndex >= 0) {
                board.resultIcons[board.resultIndex].paint(g, sw >> 1, barY);
            }
            // Panel height is padding, two title lines and one text line; levels add a quarter row
            // and the meter, phase 2 adds a row, and a positive bonusCount adds one more, each row
            // with a 1 px gap.
            if (board.showResults) {
                int pad = textHeight >> 1;
                int rowWidth = board.resultSprites[3].getWidth();
                int rowHeight = board.resultSprites[3].getHeight();
                int meterHeight = board.resultSprites[4].getHeight();
                int panelW = rowWidth + (pad << 1);
                int panelH = (pad << 1) + (titleHeight << 1) + textHeight;
                if (!board.progress.endless) {
                    panelH += (rowHeight >> 2) + meterHeight;
                    if (board.phase == 2) {
                        panelH += rowHeight + 1;
                        if (board.bonusCount > 0) {
                            panelH += rowHeight + 1;
                        }
                    }
                }
                // The panel is centred in the space above the bar, or between the top and the soft
                // keys when the space above the bar is too small.
                int panelY = barY - panelH >> 1;
                if (barY < panelH) {
                    panelY = sh - Platform.getSoftKeyHeight() - panelH >> 1;
                }
                int panelX = sw - panelW >> 1;
                g.setClip(panelX, panelY, panelW, panelH);
                // The panel is darkened tile by tile with the cached dim pixels, clipped to the
                // panel so the last tiles do not spill over.
                for (int y = 0; y < panelH; y += board.dimTileHeight) {
                    for (int x = 0; x < panelW; x += board.dimTileWidth) {
                        g.drawRGB(board.dimPixels, 0, board.dimTileWidth, panelX + x, panelY + y,
                                board.dimTileWidth, board.dimTileHeight, true);
                    }
                }
                int titleY = panelY + (pad + titleHeight);
                board.titleStyle.drawString(g, board.labels[0], sw >> 1, titleY, 33);
                int labelY = titleY + textHeight;
                board.textStyle.drawString(g, board.labels[1], sw >> 1, labelY, 33);
                int scoreY = labelY + titleHeight;
                // the round's points are counted into the total while the countdown runs
                String total = Integer.toString(board.progress.getScore() + board.points * (2000 - board.countdown) / 2000);
                board.titleStyle.drawString(g, total, sw >> 1, scoreY, 33);
                int arrowX = sw - board.resultSprites[4].getWidth() >> 1;
                // Arrows flank the total while the countdown still runs.
                if (board.countdown > 0) {
                    int half = titleHeight >> 1;
                    board.resultSprites[0].paint(g, arrowX, scoreY - half);
                    board.resultSprites[1].paint(g, sw - arrowX, scoreY - half);
                }
                if (!board.progress.endless) {
                    int meterY = scoreY + (rowHeight >> 2);
                    int meterWidth = board.resultSprites[5].getWidth();
                    int meterX = sw - meterWidth >> 1;
                    board.resultSprites[4].paint(g, sw >> 1, meterY);
                    board.textStyle.drawString(g, board.labels[2], meterX, meterY, 20);
                    board.resultSprites[5].paint(g, sw >> 1, meterY + textHeight);
                    SpriteFrame frame;
                    // Meter fill: the stored score and the round's points each scale the frame
                    // width by the same divisor, the points also by multiplier/1000, and the sum
                    // is capped at the frame width; the needle is drawn at that offset from the
                    // meter's frame origin.
                    int fill = (frame = board.resultSprites[5].getFrame()).width * board.progress.getScore() / 586740
                            + frame.width * board.points / 586740 * board.multiplier / 1000;
                    int fillWidth = Math.min(frame.width, fill);
                    int needleX = fillWidth + ((sw >> 1) + frame.x);
                    g.setClip(meterX, 0, meterWidth, sh);
                    // After the countdown, a multiplier below 1000 switches the needle to sprite 7
                    // and adds arrows around the meter.
                    if (board.countdown == 0 && board.multiplier < 1000) {
                        board.resultSprites[7].paint(g, needleX, meterY + textHeight);
                    } else {
                        board.resultSprites[6].paint(g, needleX, meterY + textHeight);
                    }
                    g.setClip(0, 0, sw, sh);
                    if (board.countdown == 0 && board.multiplier < 1000) {
                        int offset = textHeight + (board.resultSprites[5].getHeight() >> 1);
                        board.resultSprites[0].paint(g, arrowX, meterY + offset);
                        board.resultSprites[1].paint(g, sw - arrowX, meterY + offset);
                    }
                    int rowY = meterY + meterHeight;
                    int textOffset = rowHeight - textHeight >> 1;
                    // Bonus row in phase 2: icon and label are centred as a pair within the row
                    // sprite, with the icon taking one and a half icon widths.
                    if (board.phase == 2 && board.bonusCount > 0) {
                        rowY++;
                        board.resultSprites[3].paint(g, sw >> 1, rowY);
                        rowY += rowHeight;
                        int iconWidth = board.resultSprites[2].getWidth();
                        int iconX = (sw - rowWidth >> 1)
                                + (board.resultSprites[3].getWidth() - iconWidth * 3 / 2
                                - board.textStyle.stringWidth(board.labels[3]) >> 1);
                        board.resultSprites[2].paint(g, iconX, rowY - (rowHeight >> 1));
                        int labelX = iconX + iconWidth * 3 / 2;
                        board.textStyle.drawString(g, board.labels[3], labelX, rowY - textOffset, 36);
                    }
                    // Phase 2 always adds one more row, carrying label 4.
                    if (board.phase == 2) {
                        rowY++;
                        board.resultSprites[3].paint(g, sw >> 1, rowY);
                        board.textStyle.drawString(g, board.labels[4], sw >> 1, rowY + rowHeight - textOffset, 33);
                    }
                }
            }
        } else {
            // With the pause menu open the world behind is dimmed above the soft keys; the menu
            // itself is painted at the very end.
            g.setClip(0, 0, sw, sh - Platform.getSoftKeyHeight());
            for (int y = 0; y < sh - Platform.getSoftKeyHeight(); y += board.dimTileHeight) {
                for (int x = 0; x < sw; x += board.dimTileWidth) {
                    g.drawRGB(board.dimPixels, 0, board.dimTileWidth, x, y, board.dimTileWidth, board.dimTileHeight, true);
                }
            }
        }
        int camX = board.cameraX >> 12;
        int camY = board.cameraY >> 12;
        // World objects are hidden while results show; mode 0 draws the course and mode 1 the
        // targets.
        if (!board.showResults) {
            if (board.mode == 0) {
                Track track = board.track;
                int viewX = board.cameraX;
                int viewY = board.cameraY;
                int segments = track.course.segmentCount;
                // Gates are drawn for visible segments and for the current one, each position
                // converted to pixels relative to the camera.
                for (int s = 0; s < segments; s++) {
                    if (track.segmentVisible[s] || s == track.currentSegment) {
                        int[] types = track.course.gateTypes[s];
                        int[] gateColors = track.course.gateColors[s];
                        int theme = track.course.getTheme(s);
                        for (int j = 0; j < types.length; j++) {
                            int x = track.gates[s][j].position.x - viewX >> 12;
                            int y = track.gates[s][j].position.y - viewY >> 12;
                            int type = types[j];
                            // Gate state order: a hit burst first, then a fade-out with sprite 3,
                            // then its normal type; type -1 draws nothing.
                            if (track.gateHitTime[s][j] > 0) {
                                track.burstSprites[theme].setTime(80 - track.gateHitTime[s][j]);
                                track.burstSprites[theme].paint(g, x, y);
                            } else if (track.gateFadeTime[s][j] > 0) {
                                Animation fading;
                                (fading = track.gateSprites[gateColors[j]][theme][3]).setTime(track.gateFadeTime[s][j]);
                                fading.paint(g, x, y);
                                // Gate sprites are shared between gates, so after a timed draw the
                                // time is set to the end, the state the untimed draws below rely
                                // on.
                                fading.setTime(fading.getDuration());
                            } else if (type != -1) {
                                // Type 6 is drawn as type 7 until the track passes its start
                                // distance.
                                if (type == 6 && track.distance <= track.startDistance) {
                                    type++;
                                }
                                if (s == track.currentSegment) {
                                    int duration = track.gateSprites[0][0][0].getDuration();
                                    // On the current segment, normal gates (types below 4) animate
                                    // with segmentTime.
                                    if (type < 4) {
                                        Animation gate;
                                        (gate = track.gateSprites[gateColors[j]][theme][type]).setTime(track.segmentTime);
                                        gate.paint(g, x, y);
                                        gate.setTime(gate.getDuration());
                                        continue;
                                    }
                                    // Special gates on the current segment burst during the first
                                    // 200 ms after appearing or the last 200 ms before hiding, are
                                    // skipped while hidden, and otherwise draw specialSprites[type
                                    // - 4].
                                    if (track.segmentVisible[track.currentSegment] && track.segmentTime < 200
                                            || !track.segmentVisible[track.currentSegment] && track.segmentTime > duration - 200) {
                                        track.burstSprites[theme].paint(g, x, y);
                                        continue;
                                    }
                                    if (!track.segmentVisible[track.currentSegment]) {
                                        continue;
                                    }
                                } else if (type < 4) {
                                    track.gateSprites[gateColors[j]][theme][type].paint(g, x, y);
                                    continue;
                                }
                                track.specialSprites[theme][type - 4].paint(g, x, y);
                            }
                        }
                    }
                }
                // Pickups of kind 0 use item sprite 0, every other kind sprite 1.
                for (int i = 0; i < track.pickups.length; i++) {
                    int x = track.pickups[i].position.x - viewX >> 12;
                    int y = track.pickups[i].position.y - viewY >> 12;
                    track.itemSprites[track.pickups[i].kind == 0 ? 0 : 1].paint(g, x, y);
                }
                // Checkpoints show once reached or while active; the active one uses sprite 3,
                // reached ones sprite 2.
                boolean[] reached = track.course.checkpointReached;
                for (int i = 0; i < track.checkpoints.length; i++) {
                    if (reached[i] || track.activeCheckpoint == i) {
                        int x = track.checkpoints[i].position.x - viewX >> 12;
                        int y = track.checkpoints[i].position.y - viewY >> 12;
                        if (track.activeCheckpoint == i) {
                            track.itemSprites[3].paint(g, x, y);
                        } else {
                            track.itemSprites[2].paint(g, x, y);
                        }
                    }
                }
                // Collected coins play sprite 5 at their own time; uncollected ones use sprite 4.
                for (int i = 0; i < track.coins.length; i++) {
                    int x = track.coins[i].x - viewX >> 12;
                    int y = track.coins[i].y - viewY >> 12;
                    if (track.coinCollected[i]) {
                        track.itemSprites[5].setTime(track.coinTime[i]);
                    }
                    track.itemSprites[track.coinCollected[i] ? 5 : 4].paint(g, x, y);
                }
            } else if (board.mode == 1) {
                Targets targets = board.targets;
                for (int i = 0; i < targets.count; i++) {
                    // Targets with a positive fourth state are drawn, shifted by half their sprite
                    // size; kind 0 gets the overlay sprite stored at index count, one past the
                    // last target.
                    if (targets.states[i][3] > 0) {
                        int kind = targets.states[i][0];
                        int x = (targets.bodies[i].position.x - board.cameraX >> 12) + (targets.sprites[i].getWidth() >> 1);
                        int y = (targets.bodies[i].position.y - board.cameraY >> 12) + (targets.sprites[i].getHeight() >> 1);
                        targets.sprites[i].paint(g, x, y);
                        if (kind == 0) {
                            targets.sprites[targets.count].paint(g, x, y);
                        }
                    }
                }
            }
        }
        // Projectile, trails, aim line and ball are drawn only before the run finishes; trails and
        // the projectile sprite also need the board not destroyed.
        if (!board.finished) {
            if (board.projectileVisible[0] && !board.destroyed) {
                board.objectSprites[0].paint(g, board.projectile.position.x - board.cameraX >> 12,
                        board.projectile.position.y - board.cameraY >> 12);
            }
            if (!board.destroyed && !board.finished) {
                for (int i = 0; i < 5; i++) {
                    if (board.trailActive[i]) {
                        board.trailSprites[board.trailType[i]].setTime(board.trailTime[i]);
                        board.trailSprites[board.trailType[i]].paint(g, (board.trailPos[i].x >> 12) - camX,
                                (board.trailPos[i].y >> 12) - camY);
                    }
                }
            }
            int playerX = board.player.position.x - board.cameraX >> 12;
            int playerY = board.player.position.y - board.cameraY >> 12;
            if (board.shieldTime > 0) {
                board.shield.paint(g, playerX, playerY);
            }
            int ballFrame = 0;
            // Boost wins over slow in the choice of ball frame.
            if (board.boostTime > 0) {
                ballFrame = 1;
            } else if (board.slowTime > 0) {
                ballFrame = 2;
            }
            // Aim line: while falling (velocity.y > 0), t is dy, the gap from the projectile's
            // bottom to the player's top, over velocity.y, and dx is the sideways travel in that
            // time. If that lands within the player's half width, ten dots follow the bounce
            // direction derived from the hit offset times the player's radius.
            if (board.aimTime > 0) {
                // dotted line of the bounce off the player, if the projectile will hit it
                if (board.projectile.velocity.y > 0) {
                    int originX = board.projectile.position.x >> 12;
                    int originY = board.projectile.position.y >> 12;
                    int dy;
                    int t = FixedMath.div(dy = board.player.position.y - (board.player.size.y >> 1)
                            - (board.projectile.position.y + board.projectile.radius), board.projectile.velocity.y);
                    int dx = FixedMath.mul(board.projectile.velocity.x, t);
                    if (board.projectile.position.x + dx > board.player.position.x - (board.player.size.x >> 1)
                            && board.projectile.position.x + dx < board.player.position.x + (board.player.size.x >> 1)) {
                        // Dot spacing comes from course setting 0 and is turned into per-dot pixel
                        // steps along the bounce direction.
                        int spacing = board.course.getSetting(0);
                        int angle;
                        int dirX = -Resources.sin((angle = FixedMath.mul(FixedMath.div(board.player.position.x
                                - (board.projectile.position.x + dx), board.player.size.x >> 1), board.player.radius) >> 12) << 8);
                        int dirY = -Resources.cos(angle << 8);
                        int stepX = FixedMath.mul(dirX, spacing << 12) >> 12;
                        int stepY = FixedMath.mul(dirY, spacing << 12) >> 12;
                        g.setColor(16777215);
                        for (int i = 0; i < 10; i++) {
                            board.aimDot.paint(g, originX + (dx >> 12) - camX + stepX * i,
                                    originY + (dy >> 12) - camY + stepY * i);
                        }
                    }
                }
            }
            if (!board.destroyed && !board.infoVisible) {
                // The ball is drawn ahead of its physics position by velocity times elapsed/1000,
                // smoothing motion between updates; ghosts are drawn at their plain positions.
                int offsetX = FixedMath.mul(FixedMath.div(board.projectile.velocity.x, 1000 << 12), board.elapsed << 12);
                int offsetY = FixedMath.mul(FixedMath.div(board.projectile.velocity.y, 1000 << 12), board.elapsed << 12);
                board.ballSprites[ballFrame].paint(g, board.projectile.position.x - board.cameraX + offsetX >> 12,
                        board.projectile.position.y - board.cameraY + offsetY >> 12);
                for (int i = 0; i < 10; i++) {
                    if (board.ghostActive[i]) {
                        board.ballSprites[ballFrame].paint(g, board.ghosts[i].position.x - board.cameraX >> 12,
                                board.ghosts[i].position.y - board.cameraY >> 12);
                    }
                }
            }
        }
        // When destroyed, the explosion is drawn at the player; otherwise, before the finish, the
        // player is drawn with its hit and shake effects.
        if (board.destroyed) {
            board.explosion.paint(g, board.player.position.x - board.cameraX >> 12, board.player.position.y - board.cameraY >> 12);
        } else if (!board.finished) {
            int shakeX = 0;
            int shakeY = 0;
            if (board.hitTime > 0) {
                board.track.itemSprites[6].paint(g, board.player.position.x - board.cameraX >> 12,
                        board.player.position.y - board.cameraY >> 12);
            }
            if (board.shakeTime > 0) {
                board.shakeSprite.paint(g, board.player.position.x - board.cameraX >> 12,
                        board.player.position.y - board.cameraY >> 12);
                shakeX = GameProgress.random(4) - 2;
                shakeY = GameProgress.random(4) - 2;
            }
            // A special pose replaces the directional sprite; carrying picks the second set of
            // five sprites by adding 5 to the direction.
            if (board.poseIndex > -1) {
                board.specialPoses[board.poseIndex].paint(g, board.player.position.x - board.cameraX + shakeX >> 12,
                        board.player.position.y - board.cameraY + shakeY >> 12);
            } else {
                board.playerSprites[board.skin][board.direction + (board.carryTime > 0 ? 5 : 0)]
                        .paint(g, board.player.position.x - board.cameraX + shakeX >> 12,
                        board.player.position.y - board.cameraY + shakeY >> 12);
            }
        }
        // Nine white bands at every eighth of the screen height: they grow from nothing as
        // flashTimer falls from 2200 to 1200, stay full down to 1000, then shrink to nothing, e.g.
        // sh 320 and flashTimer 1700 give 20 px bands.
        if (board.flashTimer > 0) {
            for (int i = 0; i < 9; i++) {
                int bandHeight = sh >> 3;
                if (board.flashTimer > 1200) {
                    bandHeight = bandHeight * -(board.flashTimer - 2200) / 1000;
                } else if (board.flashTimer < 1000) {
                    bandHeight = bandHeight * board.flashTimer / 1000;
                }
                g.setColor(16777215);
                g.fillRect(0, (sh >> 3) * i - (bandHeight >> 1), sw, bandHeight);
            }
        }
        // Effect sprites keep playing at their own times, even after the run ends.
        for (int i = 0; i < 5; i++) {
            if (board.effectActive[i]) {
                board.effectSprites[board.effectType[i]].setTime(board.effectTime[i]);
                board.effectSprites[board.effectType[i]].paint(g, (board.effectPos[i].x >> 12) - camX,
                        (board.effectPos[i].y >> 12) - camY);
            }
        }
        // The pointer is hidden while results show.
        if (board.pointerVisible && !board.showResults) {
            board.pointer.draw((board.pointerPos.x >> 12) - camX, (board.pointerPos.y >> 12) - camY);
        }
        if (!board.finished) {
            for (int i = 0; i < 5; i++) {
                if (board.popupActive[i]) {
                    board.objectSprites[board.popupType[i]].paint(g, (board.popupPos[i].x >> 12) - camX,
                            (board.popupPos[i].y >> 12) - camY);
                }
            }
            // marker for a player below the screen
            if ((board.player.position.y >> 12) - camY > sh) {
                // Off the left or right edge a triangle points that way; on screen, the marker
                // depends on direction 0, direction 4 or any other.
                int markerX = (board.player.position.x >> 12) - camX;
                g.setColor(16777215);
                if (markerX < 0) {
                    g.fillTriangle(0, sh - 20, 10, sh - 30, 10, sh - 10);
                } else if (markerX > sw) {
                    g.fillTriangle(sw, sh - 20, sw - 10, sh - 30, sw - 10, sh - 10);
                } else if (board.direction == 0) {
                    board.offscreenMarkers[0].draw(markerX, sh - 10);
                } else if (board.direction == 4) {
                    board.offscreenMarkers[2].draw(markerX, sh - 10);
                } else {
                    board.offscreenMarkers[1].draw(markerX, sh - 10);
                }
            }
        }
        // Info overlay: a full-screen shade, built once like the dim tile, then the text lines
        // centred above the soft keys; infos 0 and 1 use the title style. In endless play or for
        // info 3 the text moves up two lines to fit the score label and value below, and it never
        // starts above y 0.
        if (board.infoVisible) {
            int lines = board.infoTexts[board.infoIndex].length;
            TextStyle style;
            int lineHeight = (style = board.infoIndex != 1 && board.infoIndex != 0 ? board.infoStyle : board.titleStyle).getHeight();
            if (board.shadePixels == null) {
                board.shadePixels = new int[board.dimTileWidth * board.dimTileHeight];
                int index = board.shadePixels.length;
                while (--index >= 0) {
                    board.shadePixels[index] = 1996488704;
                }
            }
            g.setClip(0, 0, sw, sh);
            for (int y = 0; y < sh; y += board.dimTileHeight) {
                for (int x = 0; x < sw; x += board.dimTileWidth) {
                    g.drawRGB(board.shadePixels, 0, board.dimTileWidth, x, y, board.dimTileWidth, board.dimTileHeight, true);
                }
            }
            int textY = sh - Platform.getSoftKeyHeight() - lines * lineHeight >> 1;
            if (board.progress.endless || board.infoIndex == 3) {
                textY -= lineHeight << 1;
            }
            if (textY < 0) {
                textY = 0;
            }
            for (int i = 0; i < lines; i++) {
                style.drawString(g, board.infoTexts[board.infoIndex][i], sw >> 1, textY, 17);
                textY += lineHeight;
            }
            if (board.progress.endless || board.infoIndex == 3) {
                int scoreY = textY + lineHeight;
                style.drawString(g, board.labels[1], sw >> 1, scoreY, 17);
                style.drawString(g, Integer.toString(board.progress.getScore()), sw >> 1, scoreY + lineHeight, 17);
            }
        }
        // The cheat level name shows in the corner once cycling has picked a level.
        if (board.cheatsEnabled && board.cheatLevel >= 0) {
            board.textStyle.drawString(g, board.levelNames[board.cheatLevel], 10, 10, 20);
        }
        // the pause menu goes over the world
        if (board.menuOpen) {
            g.setClip(0, 0, sw, sh);
            board.pauseMenu.paint(g);
        }
    }

    /**
     * Called on each screen change with the previous screen id and the new menu; does per-screen
     * setup, saves and music, and finally records the menu and screen that onKeyAction and
     * getLoadSteps read.
     */
    public final void enterScreen(int previous, int screen, Menu menu) {
        switch (screen) {
            case 0:
                suppressed = false;
                // Returning from the more-games screen selects item 7; a pending mode from
                // onMenuAction 3 or 4 selects item 2 or 3 instead, and is then cleared.
                if (previous == 31) {
                    menu.setSelected(7);
                }
                if (pendingMode == 1) {
                    menu.setSelected(2);
                } else if (pendingMode == 2) {
                    menu.setSelected(3);
                }

                pendingMode = 0;
                break;
            case 4:
            case 15:
            case 16:
                suppressed = false;
                break;
            case 39:
                Engine.instance.blankScreen = true;
                break;
            case 40:
                suppressed = false;
                // Progress is saved on entering the progress screen, and the resume is deferred to
                // the first update through pendingNotify.
                saveGameData();
                gameState.enterMenu();
                pendingNotify = true;
                break;
            case 43:
            case 47: {
                // Entering a board saves unless coming from screen 15 or 16; progress mode 3 plays
                // the target board (mode 1), any other mode the track board (mode 0).
                if (previous != 15 && previous != 16) {
                    saveGameData();
                }
                suppressed = true;
                int mode = gameState.getModeInfo()[0];

                if (mode == 3) {
                    board.setMode(1);
                } else {
                    board.setMode(0);
                }

                pendingNotify = true;
                break;
            }
            case 45:
                suppressed = false;
                saveGameData();
                // Entering the popup saves, rewinds the hint menu and clears the popup flag that
                // condition 58 reports.
                popup.menu.reset();
                gameState.popupPending = false;
                break;
            case 49:
                Platform.stopSound();
                Platform.playSound(14, 0);
                break;
            default:
                break;
        }

        // Leaving screen 4, 15 or 16 stores the settings those screens may have changed.
        if (previous == 4 || previous == 15 || previous == 16) {
            saveSettings();
        }
        lastScreen = previous;
        // keep the music unchanged around the more-games screen after a link was opened
        if (!linkOpened || previous != 31) {
            // lastScreen was just set to previous, so once a link was opened the music only
            // changes when neither the old nor the new screen is 31; linkOpened stays as set until
            // the more-games screen ends again.
            if (!linkOpened || screen != 31 && lastScreen != 31) {
                // pick the music track for the new screen
                int music = -1;
                switch (screen) {
                    case 40:
                    case 43:
                    case 45:
                    case 47: {
                        int theme;
                        // Game screens pick their track by theme; themes 4 and above share the
                        // last one.
                        if ((theme = gameState.getTheme()) == 0) {
                            music = 196608;
                        } else if (theme == 1) {
                            music = 262144;
                        } else if (theme == 2) {
                            music = 327680;
                        } else if (theme == 3) {
                            music = 393216;
                        } else {
                            music = 458752;
                        }
                        break;
                    }
                    case 29:
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 28:
                    case 49:
                    case 13:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 41:
                        music = 131072;
                        break;
                    default:
                        break;
                }

                // A screen without a track stops the music; a different track is started, and the
                // same one keeps playing.
                if (music == -1) {
                    Platform.stopMusic();
                } else if (music != lastMusic) {
                    Platform.playMusic(music, -1);
                }

                lastMusic = music;
            }
        }
        this.menu = menu;
        this.screenId = screen;
    }

    /**
     * Sends a key or pointer event to whatever has focus on the screen: the message overlay first,
     * then the screen's module.
     */
    public final void onKeyAction(int screenId, int code, int action) {
        int key = Platform.getGameKey(code);
        // isUp holds for key 53 pressed (action 0) or a pointer action 3 in zone 0; it skips the
        // splash, logo and intro and completes the message zoom.
        boolean isUp = (action == 0 && key == 53) || (action == 3 && Platform.getPointerZone(code) == 0);

        // While a message shows on screen 40, 43 or 47 it takes all input: before full zoom only
        // isUp acts, completing the zoom and notifying; after it, events go to the message menu.
        if (messageShown && !justEntered && (screenId == 40 || screenId == 43 || screenId == 47)) {
            if (messageZoom < 1000) {
                if (isUp) {
                    messageZoom = 1000;
                    notifyScreen(screenId);
                    return;
                }
            } else {
                messageMenu.keyEvent(code, action);
            }
            return;
        }

        switch (screenId) {
            case 0:
                // Cheat entry listens only to presses, and only when config 16 is set.
                if (action == 0 && Platform.getConfig(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[cheatSequence.length];
                    }
                    // Ring buffer of the last eight keys: slot index%8 takes the new key, and
                    // reading from slot (index+1)%8 onward checks them oldest first, so the
                    // sequence must be the last eight presses in order.
                    keyHistory[keyHistoryIndex % cheatSequence.length] = key;
                    boolean noMatch = false;
                    for (int i = 0; i < cheatSequence.length && !noMatch; i++) {
                        int recentKey = keyHistory[(keyHistoryIndex + i + 1) % cheatSequence.length];
                        if (recentKey != cheatSequence[i]) {
                            noMatch = true;
                        }
                    }
                    if (!noMatch) {
                        // A match turns on board cheats, unlocks everything and blocks saving
                        // through cheatEntered, which this class never clears; a centred box of
                        // three quarters of the screen shows string 21 for 2000 ms.
                        cheatEntered = true;
                        board.cheatLevel = -1;
                        board.cheatsEnabled = true;
                        gameState.unlockAll();

                        int w = Platform.getWidth() - (Platform.getWidth() >> 2);
                        int h = Platform.getHeight() - (Platform.getHeight() >> 2) - Platform.getSoftKeyHeight();
                        int bx = (Platform.getWidth() - w) >> 1;
                        int by = (Platform.getHeight() - h) >> 1;
                        messageTimer = 2000;
                        messageBox = new Menu();
                        messageBox.init(1, 1, 3);
                        messageBox.setItemImages(0, 1, Platform.getString(21), (Image[]) null, -1);
                        messageBox.itemFlags[0] = 1;
                        messageBox.setType(4);
                        messageBox.setBounds(bx, by, w, h);
                    }
                    keyHistoryIndex++;
                }
                break;
            case 8:
                // In the language menu, an up or down press sets the platform language from the
                // menu's selected entry and is not passed on.
                if (action == 0 && (key == 50 || key == 56)) {
                    int selected = this.menu.selected;
                    Platform.setLanguage(Platform.getLanguages()[selected][1]);
                    return;
                }
                break;
            case 27:
            case 28:
                if (isUp) {
                    skipPressed = true;
                    return;
                }
                break;
            case 29:
            case 35:
            case 41:
                if (leaderboard.menu != null) {
                    leaderboard.menu.keyEvent(code, action);
                }
                return;
            case 30:
            case 31: {
                // left/right page through the games
                if (MoreGames.current != null) {
                    if (MoreGames.pages != null) {
                        int pressedKey = 0;
                        if (action == 0) {
                            pressedKey = Platform.getGameKey(code);
                        }
                        // Paging works only on a shown page; left (52) and right (54) wrap around,
                        // e.g. with 3 pages, left from 0 goes to 2. The event still goes to the
                        // current page's menu.
                        if (MoreGames.shownPage >= 0) {
                            if (pressedKey == 52) {
                                if (--MoreGames.page < 0) {
                                    MoreGames.page = (MoreGames.pages.length - 1);
                                }
                            } else if (pressedKey == 54) {
                                if (++MoreGames.page > (MoreGames.pages.length - 1)) {
                                    MoreGames.page = 0;
                                }
                            }
                        }
                    }
                    MoreGames.current.keyEvent(code, action);
                }
                return;
            }
            case 32:
            case 33:
            case 34:
            case 42:
            case 44:
            case 46:
            case 48:
                // Store input is dropped while the store is hidden or busy.
                if (store.visible && !store.busy) {
                    if (store.menu != null) {
                        store.menu.keyEvent(code, action);
                    }
                }
                return;
            case 36:
            case 37:
            case 38:
            // Screens 36 to 38 and 45 forward events to the popup menu when it exists.
            case 45:
                if (popup.menu != null) {
                    popup.menu.keyEvent(code, action);
                }
                return;
            case 40:
                gameState.keyEvent(code, action);
                return;
            case 43:
            case 47: {
                // With the pause menu open, it receives every event.
                if (board.menuOpen) {
                    board.pauseMenu.keyEvent(code, action);
                    return;
                }

                // Actions 0 and 1 press and release the button bits; action 3 stores the pointer
                // code for the board; other actions are ignored.
                if (action != 0 && action != 1) {
                    if (action == 3) {
                        board.pointerKey = code;
                    }
                } else {
                    int gameKey = Platform.getGameKey(code);
                    int button = 0;
                    switch (gameKey) {
                        case 50:  // up
                            button = 4;
                            break;
                        case 52:  // left
                            button = 1;
                            break;
                        case 53:  // fire
                            button = 16;
                            break;
                        case 54:  // right
                            button = 2;
                            break;
                        case 56:  // down
                            button = 8;
                            break;
                        default:
                            break;
                    }
                    // A press sets both the held and pressed bits; a release clears only the held
                    // bit, leaving the pressed bit for the board.
                    if (action == 0) {
                        board.keysHeld |= button;
                        board.keysPressed |= button;
                    } else {
                        board.keysHeld &= ~button;
                    }
                }

                // cheat keys, only on press
                if (board.cheatsEnabled && action == 0) {
                    // Raw code 49 restarts the current level part: targets are flagged for reset,
                    // or the track's progress, gates, timer and distance are zeroed.
                    if (code == 49) {
                        if (board.mode == 1) {
                            board.targets.resetRequested = true;
                            return;
                        }
                        if (board.mode == 0) {
                            Track track;
                            (track = board.track).resetProgress();
                            track.resetGates();
                            track.timer = 0;
                            track.distance = 0;
                            return;
                        }
                    } else {
                        if (code == 55) {
                            // Code 55 steps the chosen level through 0 to 20 and wraps, e.g. -1 to
                            // 0 and 20 to 0; code 57 jumps to it and clears the choice.
                            board.cheatLevel = ++board.cheatLevel % 21;
                            return;
                        }
                        if (code == 57 && board.cheatLevel >= 0) {
                            board.jumpToLevel(board.cheatLevel);
                            board.cheatLevel = -1;
                        }
                    }
                }
                return;
            }
            case 49:
                // Confirm on the intro jumps it to its last frame, so the next update ends the
                // screen.
                if (isUp) {
                    intro.setTime(intro.getDuration());
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Answers the numbered menu conditions 50 to 65 from stored flags and modules; any other
     * number gives false.
     */
    public final boolean checkCondition(int condition) {
        switch (condition) {
            case 50:
                // Condition 50 holds while no language is chosen (-1).
                if (languageIndex == -1) {
                    return true;
                }
                return false;
            case 51:
                return adsEnabled;
            case 52:
                return true;
            case 53:
                return hasLeaderboard;
            case 54:
                return false;
            case 55:
                return false;
            case 56:
            case 61:
                return store.hasFeature(5);
            case 57:
            case 60:
                return store.hasFeature(3);
            case 58:
                return gameState.popupPending;
            case 59:
                // Condition 59 is false once the game is finished or on a bonus level.
                if (gameState.finished || gameState.bonusLevel) {
                    return false;
                }
                return true;
            case 62:
                // Condition 62 holds when nothing is unlocked or the level index is past the end
                // of the theme's level list.
                if (gameState.unlockedLevels == 0 || gameState.level >= Theme.levels.length) {
                    return true;
                }
                return false;
            case 63:
                // Conditions 63 and 64 hold while a hint setting is negative, as after the reset
                // action stores -1.
                if (gameState.hints < 0) {
                    return true;
                }
                return false;
            case 64:
                if (gameState.arenaHints < 0) {
                    return true;
                }
                return false;
            case 65:
                // Condition 65 holds after more than three plays.
                if (gameState.playCount > 3) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Menus of type 4 or 5 sit on white and all others on the screen's gradient; the cheat message
     * box draws over the main menu while it exists.
     */
    public final void paintWithMenu(int screenId, Graphics g, Menu menu) {
        if (isFullScreen(menu)) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        } else {
            drawBackdrop(g, screenId);
        }
        menu.paint(g);
        if (screenId == 0 && messageBox != null) {
            messageBox.paint(g);
        }
        if (Platform.getSoftKeyHeight() > 0) {
            drawBackground(g);
        }
    }

    // fill the background gradient for the menu screens
    private static void drawBackdrop(Graphics g, int screenId) {
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        // Default menu colours unless the screen has its own pair: screens 4, 9 and 10 share one,
        // while 2, 3, 29, 31 and 12 each have their own.
        int topColor = Theme.menuTop;
        int bottomColor = Theme.menuBottom;
        if (screenId == 4 || screenId == 9 || screenId == 10) {
            topColor = Theme.optionsTop;
            bottomColor = Theme.optionsBottom;
        } else if (screenId == 2) {
            topColor = Theme.helpTop;
            bottomColor = Theme.helpBottom;
        } else if (screenId == 3) {
            topColor = Theme.aboutTop;
            bottomColor = Theme.aboutBottom;
        } else if (screenId == 29) {
            topColor = Theme.leaderboardTop;
            bottomColor = Theme.leaderboardBottom;
        } else if (screenId == 31) {
            topColor = Theme.moreGamesTop;
            bottomColor = Theme.moreGamesBottom;
        } else if (screenId == 12) {
            topColor = Theme.bonusTop;
            bottomColor = Theme.bonusBottom;
        }
        Menu.fillGradient(g, 0, 0, sw, sh, topColor, bottomColor, 1);
    }

    /**
     * Applies a menu action id; several ids run the same body, and most changes are saved at once.
     */
    public final void onMenuAction(int actionId) {
        switch (actionId) {
            case 2:
                moreGamesSeen = true;
                break;
            case 3:
                // pendingMode makes the next main-menu entry select item 2 or, for endless play,
                // item 3; endless also restarts the progress and skips the board intro.
                pendingMode = 1;
                gameState.endless = false;
                break;
            case 4:
                pendingMode = 2;
                gameState.endless = true;
                board.introPending = false;
                gameState.restart();
                break;
            case 5:
            case 16:
                board.introPending = false;
                break;
            case 9:
            case 22:
            case 32: {
                // The sound toggle is item 1 of the menus firing ids 9 and 22 and item 0 for id
                // 32, matching where setItemValue writes the volume state; after saving, music
                // 131073 is played with count 1.
                int soundItem = 0;
                if (actionId == 9) {
                    soundItem = 1;
                } else if (actionId == 22) {
                    soundItem = 1;
                }
                int state = this.menu.values[soundItem];
                setSoundOn(state != 0);
                saveSettings();
                Platform.playMusic(131073, 1);
                break;
            }
            case 10:
            case 11:
            case 12:
            case 23:
            case 24:
            case 25:
            case 33:
            case 34:
            case 35:
            case 37:
                // reset all progress, records and high scores
                gameState.resetRegular();
                gameState.resetArena();
                // A null gamedata record is written with mode 1 in place of the progress; both
                // hint settings go back to -1, and every score cell of every table is zeroed, with
                // the sizes taken from info[0] and info[1].
                Platform.saveRecord("gamedata", null, 1);

                gameState.hints = -1;
                gameState.arenaHints = -1;
                for (int i = 0; i < Leaderboard.info[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int index = 0; index < Leaderboard.info[1]; index++) {
                            Leaderboard.scores[i][j][index] = 0;
                        }
                    }
                }
                Leaderboard.save();
                saveSettings();
                break;
            case 13: {
                // Hint values are read from item 5, where setItemValue put them for menus 15 and
                // 16.
                gameState.hints = this.menu.values[5];
                saveSettings();
                break;
            }
            case 14:
            case 27:
                // Reloads progress from the gamedata record; nothing changes if the record is
                // missing.
                loadGameData();
                break;
            case 15:
                gameState.resetRegular();
                saveGameData();
                break;
            case 18:
                gameState.hints = 1;
                saveSettings();
                break;
            case 19:
                gameState.hints = 0;
                saveSettings();
                break;
            case 26: {
                gameState.arenaHints = this.menu.values[5];
                saveSettings();
                break;
            }
            case 28:
                board.introPending = false;
                gameState.restart();
                break;
            case 29:
                gameState.resetArena();
                saveGameData();
                break;
            case 30:
                gameState.arenaHints = 1;
                saveSettings();
                break;
            case 31:
                gameState.arenaHints = 0;
                saveSettings();
                break;
            case 36:
                // A real language change saves and drops every cached text, so each is fetched
                // again in the new language; messages reload on the next loading step 1.
                languageIndex = this.menu.selected;
                if (languageIndex != Platform.getLanguage()) {
                    midlet.setLanguage(languageIndex);
                    saveSettings();
                    // drop texts cached in the old language
                    messages = null;
                    board.levelNames = null;
                    board.labels = null;
                    board.pauseMenu = null;
                    board.captions = null;
                    board.hintTexts = null;
                    board.titles = null;
                    board.infoTexts = null;
                }
                break;
            case 38:
                setSoundOn(true);
                break;
            case 39:
                setSoundOn(false);
                break;
            case 40:
                // Id 40 applies and saves the selected language without comparing it to the
                // current one.
                languageIndex = this.menu.selected;
                midlet.setLanguage(languageIndex);
                saveSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the text of a menu item with some overrides: premium swaps item 0 of menu 3 to
     * string 20, main-menu item 0 takes the store title and item 4 string 40, and string 43 gets
     * the bonus text inserted when a bonus exists. An empty string is returned as null.
     */
    public final String getLabel(int menuId, int stringId, int itemId) {
        if (menuId == 3) {
            if (itemId == 0 && premium) {
                stringId = 20;
            }
        } else if (menuId == 0) {
            if (itemId == 0) {
                return store.getTitle();
            } else if (itemId != 12 && itemId == 4) {
                return Platform.getString(40);
            }
        } else if (stringId != -2 || ((menuId != 4 || itemId != 3) && (menuId != 15 || itemId != 3) && (menuId != 16 || itemId != 3))) {
            if (stringId == 43 && hasBonus) {
                return Platform.format(Platform.getString(stringId), new String[]{Platform.getBonusText()});
            }
        }

        String o = Platform.getString(stringId);
        if (o != null && o.length() == 0) {
            return null;
        }
        return o;
    }

    /**
     * Stage 1 sets the black and gray styles of the language menus 7 and 8; stage 2 fills toggle
     * values, 1 when the volume is non-zero, plus the hint settings at item 5 for menus 15 and 16.
     * Stage 0 does nothing.
     */
    public final void setItemValue(int menuId, Menu menu, int stage) {
        if (stage != 0) {
            if (stage == 1) {
                switch (menuId) {
                    case 7:
                        menu.setStyles(null, blackStyle, grayStyle, blackStyle);
                        break;
                    case 8:
                        menu.setStyles(null, blackStyle, grayStyle, blackStyle);
                        break;
                    default:
                        break;
                }
            } else if (stage == 2) {
                int state = Platform.getVolume() == 0 ? 0 : 1;
                switch (menuId) {
                    case 15: {
                        menu.values[1] = state;
                        menu.values[5] = gameState.hints;
                        break;
                    }
                    case 16: {
                        menu.values[1] = state;
                        menu.values[5] = gameState.arenaHints;
                        break;
                    }
                    case 4:
                        menu.values[0] = state;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Page 9 is unused when only one language exists.
     */
    public static boolean isPageUsed(int page) {
        if (page == 9 && Platform.getLanguages().length == 1) {
            return false;
        }
        return true;
    }

    /**
     * True when either kind is 1.
     */
    public static boolean sharesGroup(int kind, int otherKind) {
        if (otherKind != 1 && kind != 1) {
            return false;
        }
        return true;
    }

    /**
     * Step counts per image kind; kind 0 costs 10 steps only until the main-menu images are
     * loaded.
     */
    public final int getImageSteps(int kind) {
        switch (kind) {
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 20;
            case 0:
                if (menuImagesLoaded) {
                    return 0;
                }
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Menu 4 loads the splash (item 0), logo (1) and intro (3); menu 3 sets up the store when ads
     * are on (item 0) and the leaderboard when available (item 1); menu 0 item 0 picks the
     * highlight style.
     */
    public final void loadImages(int menuId, int itemIndex) {
        switch (menuId) {
            case 4:
                if (itemIndex == 0) {
                    splash = new Animation(Resources.load(524290), false);
                    return;
                }
                if (itemIndex == 1) {
                    logo = new Animation(Resources.load(524291, false), false);
                    return;
                }
                if (itemIndex != 2 && itemIndex == 3) {
                    intro = new Animation(Resources.load(655366), false);
                    return;
                }
                break;
            case 3:
                if (itemIndex == 0) {
                    if (adsEnabled) {
                        store.init();
                    }
                }

                if (itemIndex == 1) {
                    if (hasLeaderboard) {
                        leaderboard.init();
                        return;
                    }
                } else if (itemIndex == 2) {
                    return;
                }
                break;
            case 0:
                if (itemIndex == 0) {
                    highlightStyle = textStyle;
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    menuImagesLoaded = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Menu 4 disposes the splash without a null check, so loadImages(4, 0) must have run first;
     * logo and intro are disposed only if loaded.
     */
    public final void unloadImages(int menuId) {
        switch (menuId) {
            case 0:
                highlightStyle = null;
                menuImagesLoaded = false;
                break;
            case 4:
                splash.dispose();
                splash = null;
                if (logo != null) {
                    logo.dispose();
                    logo = null;
                }

                if (intro != null) {
                    intro.dispose();
                    intro = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loading step counts per screen; screen 43 adds the progress steps to the board's, keeping
     * the first count in progressSteps so loadStep can split them, and returns 0 while the current
     * screen is 15.
     */
    public final int getLoadSteps(int screen) {
        switch (screen) {
            case 29:
                return 100;
            case 31:
                return 100;
            case 30:
                return 100;
            case 43:
                if (screenId == 15) {
                    return 0;
                }
                // E.g. 5 progress steps and 10 board steps give 15, and loadStep step 7 becomes
                // board.load(2).
                progressSteps = gameState.getLoadSteps();
                return progressSteps + board.getLoadSteps();
            case 40:
                return gameState.getLoadSteps();
            case 34:
                return 100;
            case 47:
                return board.getLoadSteps();
            case 38:
                return 100;
            case 45:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * On start, stops the music and forgets the track, then picks loading colours: defaults, the
     * popup pair for 45, the level's first palette for a finished or bonus board or an unstarted
     * progress screen, else the current progress palette. A bonus board also darkens the bar. On
     * finish, it resets the engine's frame timer.
     */
    public final void setLoading(int screen, boolean starting) {
        if (starting) {
            Platform.stopMusic();
            lastMusic = -1;
            colors[0] = Theme.menuTop;
            colors[1] = Theme.menuBottom;
            barColor = 16777215;
            if (screen == 43 && gameState.bonusLevel) {
                barColor = 4473924;
            }
            int theme = gameState.getTheme();
            if (screen == 45) {
                colors[0] = Theme.popupColors[theme][0];
                colors[1] = Theme.popupColors[theme][1];
                return;
            }
            if (screen == 43 && gameState.finished || screen == 40 && !gameState.started || screen == 43 && gameState.bonusLevel) {
                colors[0] = Theme.levelColors[theme][0][0];
                colors[1] = Theme.levelColors[theme][0][1];
                colors[2] = Theme.levelColors[theme][0][2];
                colors[3] = Theme.levelColors[theme][0][3];
                return;
            }
            if (screen == 43 || screen == 47 || screen == 40) {
                int[] palette = gameState.getColors();
                colors[0] = palette[0];
                colors[1] = palette[1];
                colors[2] = palette[2];
                colors[3] = palette[3];
                return;
            }
        } else {
            Engine.instance.resetFrameTimer();
        }
    }

    /**
     * Performs one numbered loading step of a screen; each screen does its work on the steps named
     * below, and the progress and board modules receive every step passed to them.
     */
    public final void loadStep(int screen, int step) {
        switch (screen) {
            case 29:
                if (step == 1) {
                    leaderboard.setMode(0);
                    leaderboard.init();
                }
                break;
            case 30:
            case 31:
                if (step == 1) {
                    // Layout resource: a count byte, then count records of four ints, stored
                    // transposed so layout[j] holds field j of every record; setup takes the rows
                    // in the order 1, 3, 0, 2.
                    byte[] data = Platform.loadResource(458755);
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(stream);
                    try {
                        byte count = in.readByte();
                        MoreGames.layout = new int[4][count];
                        for (int i = 0; i < count; i++) {
                            for (int j = 0; j < 4; j++) {
                                MoreGames.layout[j][i] = in.readInt();
                            }
                        }
                        in.close();
                        stream.close();
                    } catch (IOException ex) {
                    }
                    Platform.initScreen(34, 141, null, 0);
                    String config;
                    String[] links;
                    if ((config = Platform.getConfig(5)) != null) {
                        // links are separated by "!.!"
                        int count = 0;
                        int separator;
                        // The first pass counts pieces: "a!.!b" gives 2, and a trailing separator
                        // adds no empty piece, e.g. "a!.!" gives 1.
                        for (int pos = 0; pos < config.length(); pos = separator + "!.!".length()) {
                            count++;
                            if ((separator = config.indexOf("!.!", pos)) == -1) {
                                break;
                            }
                        }
                        String[] parsed = new String[count];
                        int pos = 0;
                        String language = Platform.getString(142);
                        for (int i = 0; i < count; i++) {
                            int end;
                            if ((end = config.indexOf("!.!", pos)) == -1) {
                                end = config.length();
                            }
                            // Each piece: "none" becomes null, "nolink" or an empty piece becomes
                            // the marker "nolink", and anything else gets aid, clk, car and lng
                            // parameters appended when absent.
                            if (pos < end) {
                                String link = config.substring(pos, end);
                                if ("none".equals(link)) {
                                    parsed[i] = null;
                                } else if (!"nolink".equals(link)) {
                                    if (link.indexOf("aid=") == -1) {
                                        link = link + "&aid=APP_ID";
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = link + "&clk=0";
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = link + "&car=" + Platform.getConfig(2);
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link = link + "&lng=" + language;
                                    }
                                    parsed[i] = link;
                                } else {
                                    parsed[i] = "nolink";
                                }
                            } else {
                                parsed[i] = "nolink";
                            }
                            // an application property may override each link
                            String override;
                            // A non-empty application property numbered by the link index replaces
                            // the link after trimming; "none" or a value equal to config 25 yields
                            // null.
                            if ((override = Platform.getAppProperty("DCHOC-GMG-" + i)) != null
                                    && !override.equals("")) {
                                String trimmed;
                                if ((trimmed = override.trim()).equals("none") || trimmed.equals(Platform.getConfig(25))) {
                                    trimmed = null;
                                }
                                parsed[i] = trimmed;
                            }
                            // Skips past the separator; after the last piece pos runs beyond the
                            // end, and the loop stops by count.
                            pos = end + "!.!".length();
                        }
                        links = parsed;
                    } else {
                        // Without config 5 the list is the single entry "none".
                        links = new String[]{"none"};
                    }
                    MoreGames.setup(MoreGames.layout[1], MoreGames.layout[3], MoreGames.layout[0], MoreGames.layout[2], links, 34, 5);
                    break;
                }
                // Step 2 saves the settings, storing the current moreGamesSeen flag.
                if (step == 2) {
                    saveSettings();
                }
                break;
            case 34:
                if (step == 1) {
                    store.setMode(4);
                    store.init();
                }
                break;
            case 38:
            case 45:
                if (step == 0) {
                    int theme;
                    // Popup animation by theme; theme 3 and above share one.
                    if ((theme = popup.progress.getTheme()) == 0) {
                        popup.animation = new Animation(Resources.load(590092), true);
                    } else if (theme == 1) {
                        popup.animation = new Animation(Resources.load(589885), true);
                    } else if (theme == 2) {
                        popup.animation = new Animation(Resources.load(589988), true);
                    } else {
                        popup.animation = new Animation(Resources.load(524525), true);
                    }
                    // The hint text cycles with the play count, e.g. 7 plays over 3 hints gives
                    // hint 1.
                    String hint = Platform.getString(Theme.hintStrings[popup.progress.playCount % Theme.hintStrings.length]);
                    popup.menu = new Menu();
                    popup.menu.init(1, 1, 3);
                    popup.menu.setType(2);
                    popup.menu.setItem(0, 1, hint, (Animation) null, 0);
                    popup.menu.itemFlags[0] = 1;
                    int sw = Platform.getWidth();
                    // Menu height is capped at two thirds of the screen minus the soft keys and
                    // half the animation, e.g. 320 px, 20 px keys and a 60 px animation give 213 -
                    // 20 - 30 = 163; the menu is centred sideways and placed just above the soft
                    // keys.
                    int maxHeight = (Platform.getHeight() << 1) / 3 - Platform.getSoftKeyHeight() - (popup.animation.getHeight() >> 1);
                    int w = popup.menu.getPreferredWidth(sw);
                    int h = popup.menu.getPreferredHeight(w, maxHeight);
                    int x = sw - w >> 1;
                    int y = Platform.getHeight() - Platform.getSoftKeyHeight() - h;
                    popup.menu.setBounds(x, y, w, h);
                }
                break;
            case 40:
                if (step == 0) {
                    // free the board's level data before the main menu loads
                    board.unload();
                    Track track;
                    CourseData data;
                    (data = (track = board.track).course).vertices = null;
                    data.normals = null;
                    data.gateTypes = null;
                    data.gateColors = null;
                    data.palette = null;
                    data.objects = null;
                    track.unload();
                    board.targets.reset();
                }
                // The progress module handles every step of screen 40, step 0 included, after the
                // freeing.
                gameState.loadStep(screen, step);
                break;
            case 43:
                // Screen 43 first prepares the level on step 0; steps below progressSteps then go
                // to the progress and the rest to the board, renumbered from 0.
                if (step == 0) {
                    gameState.prepareLevel();
                }
                if (step >= progressSteps) {
                    board.load(step - progressSteps);
                    break;
                }
                gameState.loadStep(screen, step);
                break;
            case 47:
                board.load(step);
                break;
            default:
                break;
        }
        // Messages load once, on step 1 of any game screen, and stay until a language change
        // clears them; showMessage reads them.
        if (messages == null && (screen == 40 || screen == 43 || screen == 47) && step == 1) {
            messages = new String[17];
            for (int i = 0; i < 17; i++) {
                messages[i] = Platform.getString(Theme.messageStrings[i]);
            }
        }
    }

    /**
     * Volume 3 means on and 0 means off; setItemValue treats any non-zero volume as on.
     */
    private static void setSoundOn(boolean on) {
        int i = 0;
        if (on) {
            i = 3;
        }
        Platform.setVolume(i);
    }

    /**
     * Six bytes in the layout the constructor reads; bytes 1 and 2 stay 0. The byte casts keep -1
     * as -1, so an unset language or hint setting survives a reload.
     */
    private void saveSettings() {
        byte[] settings = new byte[6];
        settings[0] = (byte) this.languageIndex;
        settings[3] = moreGamesSeen ? (byte) 1 : (byte) 0;
        settings[4] = (byte) gameState.hints;
        settings[5] = (byte) gameState.arenaHints;
        Platform.saveRecord("settings", settings, 1);
    }

    /**
     * Writes progress to gamedata unless the store is in state 4, the same state that marks
     * premium, or cheats were entered; a write error skips saveRecord and leaves the old record.
     */
    void saveGameData() {
        if (Platform.getStore().getState() == 4) {
            return;
        }
        if (cheatEntered) {
            return;   // cheat entered - don't overwrite legitimate save
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            gameState.write(out);
            out.close();
            Platform.saveRecord("gamedata", bytes.toByteArray(), 0);
        } catch (IOException ex) {
        }
    }

    /**
     * Restores progress from gamedata when present; a read error is ignored after whatever fields
     * were already read.
     */
    private void loadGameData() {
        byte[] saved;
        if ((saved = Platform.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(saved);
                DataInputStream dataInput = new DataInputStream(in);
                gameState.read(dataInput);
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The next updateScreen dismisses any message overlay and returns 0.
     */
    public final void markResumePending() {
        resumePending = true;
    }

    /**
     * Menu types 4 and 5 get a white background in paintWithMenu and a preferred-size, centred
     * layout in layoutMenu.
     */
    private static boolean isFullScreen(Menu menu) {
        if (menu.type == 4 || menu.type == 5) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether addMenuItem and addChoiceItem add an item; items not listed default to true.
     */
    private boolean isItemEnabled(int screenId, int itemId) {
        switch (screenId) {
            case 0:
                if (itemId == 8) {
                    return false;
                }
                if (itemId == 1) {
                    // The more-games entry uses item 1 until that screen has been visited once and
                    // item 7 after, both only when links exist.
                    if (hasLinks && !moreGamesSeen) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 7) {
                    if (hasLinks && moreGamesSeen) {
                        return true;
                    }
                    return false;
                }
                // Item 4 needs string 40 and item 0 a store title; items 5, 8 and 12 are always
                // off, and item 10 follows the bonus config.
                if (itemId == 4) {
                    if (Platform.getString(40) != null) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 0) {
                    if (store.getTitle() != null) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 12) {
                    return false;
                }
                if (itemId == 5) {
                    return false;
                }
                if (itemId == 10) {
                    return hasBonus;
                }
                break;
            case 4:
                if (itemId == 0) {
                    return true;
                }
                if (itemId == 1) {
                    return false;
                }
                if (itemId == 2) {
                    return false;
                }
                // The language choice in options shows only with more than one language.
                if (itemId == 4) {
                    if (Platform.getLanguages().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                break;
            case 15:
                if (itemId == 1) {
                    return true;
                }
                if (itemId == 2) {
                    return false;
                }
                if (itemId == 4) {
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                break;
            case 16:
                if (itemId == 1) {
                    return true;
                }
                if (itemId == 2) {
                    return false;
                }
                if (itemId == 4) {
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Language menus 8 and 9 replace the item count with the platform's language list, one item
     * per name, using flags 40 for menu 8 and 36 for menu 9.
     */
    public final void setItemState(int menuId, Menu menu, int targetValues, int itemCount, int menuState) {
        if (menuId != 8 && menuId != 9) {
            menu.init(targetValues, itemCount, menuState);
        } else {
            // language list
            String[][] names = Platform.getLanguages();
            menu.init(targetValues, names.length, menuState);
            int flags = menuId == 8 ? 40 : 36;
            for (int i = 0; i < names.length; i++) {
                menu.setItemImages(i, 0, names[i][0], (Image[]) null, flags);
            }
        }
    }

    /**
     * The text title is used only when there is no image.
     */
    public static void setMenuLabel(Menu menu, String text, Animation image, int align) {
        String label = null;
        if (image == null) {
            label = text;
        }
        menu.setTitle(label, image, align);
    }

    public static void setMenuImageLabel(Menu menu, String s, Image image, int align) {
        menu.setTitleImage(image == null ? s : null, image, align);
    }

    public final void setItemFlag(Menu menu, int flags, int item) {
        menu.itemFlags[item] = flags;
    }

    /**
     * Adds an enabled item, animated when an Animation is given, else with image frames. On the
     * main menu, item 1 gets custom timings and the highlight style unless premium, and item 0
     * only when premium; the per-item arrays are created on first need, sized by itemCount.
     */
    public final void addMenuItem(int screenId, Menu menu, int item, int key, String text, Animation image, Image[] images, int align) {
        if (isItemEnabled(screenId, item)) {
            if (image != null) {
                menu.setItem(item, key, text, image, align);
            } else {
                menu.setItemImages(item, key, text, images, align);
            }
            if (screenId == 0) {
                boolean custom = false;
                if (item == 1) {
                    if (!isItemEnabled(0, 1) || !premium) {
                        custom = true;
                    }
                } else if (item == 0 && premium) {
                    custom = true;
                }

                if (custom) {
                    int[] times = new int[]{300, 300, 300, 300, 1000, 300};

                    if (menu.itemTimings == null) {
                        menu.itemTimings = new int[menu.itemCount][];
                    }
                    menu.itemTimings[item] = times;
                    TextStyle style = highlightStyle;
                    if (menu.itemStyles == null) {
                        menu.itemStyles = new TextStyle[menu.itemCount];
                    }
                    menu.itemStyles[item] = style;
                }
            }
        }
    }

    /**
     * With an icon or a choice-label animation, the item is first set up as text only, then
     * widened to the widest choice label before the animations are attached.
     */
    public final void addChoiceItem(int screenId, Menu menu, int item, String text, Animation image, Image[] images, String[] arguments, Animation choiceLabels, Image[] labels, int align) {
        if (isItemEnabled(screenId, item)) {
            if (image != null || choiceLabels != null) {
                menu.setChoiceItem(item, text, null, arguments, null, align);
                int currentMaxWidth = menu.itemWidths[item];
                int choiceWidth = choiceLabels != null ? choiceLabels.getMaxWidth() : 0;
                menu.itemWidths[item] = Math.max(currentMaxWidth, choiceWidth);
                menu.itemIcons[item] = image;
                menu.choiceIcons[item] = choiceLabels;
                return;
            }
            menu.setChoiceItem(item, text, images, arguments, labels, align);
        }
    }

    public static void setMenuAlign(Menu menu, int align) {
        menu.setType(align);
    }

    /**
     * Types 4 and 5 get their preferred size within the area above the soft keys and are centred
     * there, e.g. a 150x100 box in 240x300 of free space sits at 45, 100; all other menus fill the
     * whole screen.
     */
    public final void layoutMenu(Menu menu) {
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        int mw = sw;
        int mh = sh;
        int mx = 0;
        int my = 0;

        if (isFullScreen(menu)) {
            int availW = Platform.getWidth();
            int availH = Platform.getHeight() - Platform.getSoftKeyHeight();
            mw = menu.getPreferredWidth(availW);
            mh = menu.getPreferredHeight(mw, availH);
            mx = (availW - mw) >> 1;
            my = (availH - mh) >> 1;
        }
        menu.setBounds(mx, my, mw, mh);
    }

    /**
     * Screens 7, 8, 27 and 28 are never faded.
     */
    public static boolean isFadeable(int screenId) {
        switch (screenId) {
            case 7:
            case 8:
            case 27:
            case 28:
                return false;
            default:
                return true;
        }
    }

    /**
     * The bar is 17/27 of the width and sh/37 high, but at least 5 px, e.g. 240x320 gives 151x8;
     * the filled part is progress percent of it. Game screens split the background at 38/50, like
     * paintBoard, and centre the bar in the sky; other screens use one gradient.
     */
    public final void drawProgressBar(Graphics g, int progress, int screenId) {
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        int barW = (sw * 17) / 27;
        int barH = Math.max(sh / 37, 5);
        int bx = (sw - barW) >> 1;
        int by = (sh - barH) >> 1;
        int progress_w = (barW * progress) / 100;
        if (screenId == 43 || screenId == 47) {
            int topHeight = ((sh * 38) / 50);
            Menu.fillGradient(g, 0, 0, sw, topHeight, colors[0], colors[1], 1);
            Menu.fillGradient(g, 0, topHeight, sw, sh - topHeight, colors[2], colors[3], 1);
            by = (topHeight - barH) >> 1;
        } else {
            Menu.fillGradient(g, 0, 0, sw, sh, colors[0], colors[1], 1);
        }
        // The empty part uses the top colour, and the filled part barColor.
        g.setColor(colors[0]);
        g.fillRect(bx, by, barW, barH);
        g.setColor(barColor);
        g.fillRect(bx, by, progress_w, barH);
        if (Platform.getSoftKeyHeight() > 0) {
            drawBackground(g);
        }
    }

    /**
     * Covers the screen with rgb at an alpha of fadeLevel*255/400, e.g. 200 gives 127 and 400 is
     * fully opaque; the tile buffer of about a quarter screen is made once and refilled on each
     * call.
     */
    public final void drawFade(int rgb, int fadeLevel, int chunkSize, Graphics g) {
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        int fw;
        int fh;
        if (fadePixels == null) {
            fw = sw >> 2;
            // Adding the remainder enlarges the tile when the size does not divide by 4, e.g. 130
            // gives 32 + 2 = 34.
            fw += sw % fw;
            fh = sh >> 2;
            fh += sh % fh;
            fadePixels = new int[fw * fh];
            fadeWidth = fw;
            fadeHeight = fh;
        } else {
            fw = fadeWidth;
            fh = fadeHeight;
        }

        int color = (rgb & 0xffffff) | (((fadeLevel * 255) / 400) << 24);
        int index = fadePixels.length;
        while (--index >= 0) {
            fadePixels[index] = color;
        }
        g.setClip(0, 0, sw, sh);
        for (int tiley = 0; tiley < sh; tiley += fh) {
            for (int tilex = 0; tilex < sw; tilex += fw) {
                g.drawRGB(fadePixels, 0, fw, tilex, tiley, fw, fh, true);
            }
        }
    }

    /**
     * Shows hint message messageIndex once: indices below 12 follow hints and 12 and above follow
     * arenaHints, where a value of 0 blocks them. Returns false if the message was already shown
     * or another message is up.
     */
    public final boolean showMessage(int messageIndex) {
        if (gameState.hints == 0 && messageIndex < 12) {
            return false;
        }
        if (gameState.arenaHints == 0 && messageIndex >= 12) {
            return false;
        }
        if (!shownFlags[messageIndex] && !messageShown) {
            shownFlags[messageIndex] = true;
            // The message menu is built once; later calls change only its text.
            if (messageMenu == null) {
                messageMenu = new Menu();
                messageMenu.init(1, 1, 3);
                messageMenu.setType(2);
                messageMenu.itemFlags[0] = 1;
            }
            messageMenu.setItem(0, 1, messages[messageIndex], (Animation) null, 0);
            // The size limit is 90% of the width and 90% of the height left after twice the
            // soft-key height.
            int sh = Platform.getHeight() - (Platform.getSoftKeyHeight() << 1);
            int w = Platform.getWidth() * 9 / 10;
            int h = sh * 9 / 10;
            messageMenu.setMaxSize(w, h, false);
            messageZoom = 0;
            messageShown = true;
            // With messageShown set and zoom at 0, notifyScreen stops sounds whatever screen id it
            // gets; the forced repaint is turned back on and the frame timer reset.
            notifyScreen(0);
            suppressed = false;
            Engine.instance.resetFrameTimer();
            return true;
        }
        return false;
    }

    /**
     * Pause and resume hook: with a message up, it stops sound while the message zooms and rewinds
     * its menu once full; otherwise it resumes the progress screen or a board screen.
     */
    private void notifyScreen(int screenId) {
        if (messageShown) {
            if (messageZoom < 1000) {
                Platform.stopSound();
            } else {
                messageMenu.reset();
            }
        } else if (screenId == 40) {
            gameState.onResume();
        } else if (screenId == 43 || screenId == 47) {
            board.onResume();
        }
    }

    // darkened strip behind the soft keys
    private void drawBackground(Graphics g) {
        // Drawn only when soft key 1 is set, or soft key 3 is set to something other than 9. The
        // strip tile is a quarter screen wide plus the remainder and as high as the soft keys; it
        // is built once and repeated along the bottom.
        if (Platform.getSoftKey(1) != -1 || (Platform.getSoftKey(3) != -1 && Platform.getSoftKey(3) != 9)) {
            if (shadowPixels == null) {
                shadowWidth = Platform.getWidth() >> 2;
                shadowWidth += Platform.getWidth() % shadowWidth;
                shadowHeight = Platform.getSoftKeyHeight();
                shadowPixels = new int[shadowWidth * shadowHeight];
                for (int i = 0; i < shadowPixels.length; i++) {
                    shadowPixels[i] = 0x33000000;
                }
            }
            g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
            for (int tilex = 0; tilex < Platform.getWidth(); tilex += shadowWidth) {
                g.drawRGB(shadowPixels, 0, shadowWidth, tilex, Platform.getHeight() - shadowHeight, shadowWidth, shadowHeight, true);
            }
        }
    }
}
