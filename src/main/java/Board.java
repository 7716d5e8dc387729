/*
 * Runs one round of a paddle-and-ball game in 12-bit fixed-point world units: the paddle slides
 * along the bottom, and a ball launched from it bounces off walls and the paddle, scoring on gates
 * (Track) or boxes (Targets). GameScreen calls load once for each step that getLoadSteps reports,
 * then calls update with the elapsed milliseconds. update takes the queued keys and pointer tap,
 * ticks the timers and runs fixed 10 ms step() calls that move the paddle, the balls, the pickups
 * and the camera. The round's outcome goes back as update's return code, and the points go into
 * GameProgress.addResult once the result screen is dismissed. Effects, popups and trails share
 * small pools of five, and the extra balls share a pool of ten; slot hands out the entries.
 */
import javax.microedition.lcdui.Graphics;

// the game of pages 43/47: course rounds (Track), targets rounds (Targets) and the endless arena; GameScreen paints it
public final class Board {
    // a sprite drawn without a Graphics: uses the one of the running paint (Engine's)
    final class Marker {
        Animation sprite;

        Marker(int id) {
            sprite = anim(id);
        }

        void draw(int x, int y) {
            sprite.paint(Engine.graphics, x, y);
        }
    }

    /**
     * W and H are the world's 160 x 300 units shifted into fixed point; STEP is the length of one
     * physics step in ms, and update runs step() once per STEP of accumulated time.
     */
    static final int W = 160 << 12, H = 300 << 12, STEP = 10;
    /**
     * The paddle rests 20 units above the world's bottom; HALF is half its width, matching the
     * player.size of HALF * 2 set in the constructor.
     */
    private static final int PADDLE_Y = H - (20 << 12), HALF = 16 << 12;
    Animation aimDot, digits, explosion, shakeSprite, shield;
    int aimTime, blinkTime, bonusCount, boostTime, cameraX, cameraY, carryTime, cheatLevel = -1, countdown;
    Animation[] ballSprites, effectSprites, objectSprites, progressBar, resultIcons, resultSprites, specialPoses, trailSprites;
    // titles: theme names, captions: pickup names, hintTexts: round goals
    String[] captions, hintTexts, titles;
    boolean cheatsEnabled, destroyed, finished, infoVisible, introPending, menuOpen, pointerVisible, ready, showResults;
    CourseData course;
    int[] dimPixels, shadePixels;
    /**
     * Parallel per-slot arrays for the effect, popup and trail pools; slot picks the index and the
     * same index is used in all of a pool's arrays.
     */
    int[] effectTime = new int[5], effectType = new int[5], popupType = new int[5], trailTime = new int[5], trailType = new int[5];
    /**
     * direction is the paddle pose 0..4 set in step: 2 while still, 1 or 3 moving slowly, 0 or 4
     * after 250 ms of movement; flashTime counts back up to 600 in timers.
     */
    int dimTileHeight, dimTileWidth, direction = 2, elapsed, flashTime = 600, flashTimer, hitTime, infoIndex, keysHeld, keysPressed;
    /**
     * ghostActive marks which of the ten extra balls in ghosts are in play; projectileVisible[0]
     * mirrors carried each frame.
     */
    boolean[] effectActive = new boolean[5], ghostActive = new boolean[10], popupActive = new boolean[5],
            projectileVisible = new boolean[1], trailActive = new boolean[5];
    Vector2F[] effectPos = new Vector2F[5], popupPos = new Vector2F[5], trailPos = new Vector2F[5];
    String finishText, statusText;
    Kart[] ghosts = new Kart[10];
    String[][] infoTexts;
    TextStyle infoStyle, textStyle, titleStyle;
    String[] labels, levelNames;
    int mode, multiplier, phase, pointerKey = -1, points, poseIndex = -1, resultIndex = -1, shakeTime, shieldTime, skin,
            slowTime, timeLeft, worldHeight = H, worldWidth = W;
    Marker[] offscreenMarkers;
    Marker pointer;
    Menu pauseMenu;
    Kart player = new Kart(), projectile = new Kart();
    Animation[][] playerSprites;
    Vector2F pointerPos = new Vector2F();
    GameProgress progress;
    Targets targets = new Targets();
    Track track = new Track();
    private GameScreen screen;
    private boolean carried;
    /**
     * targetX is the x the paddle moves to after a tap, or -1 for none; moveTime is the ms of
     * continuous movement; carryOffset is the carried ball's x relative to the paddle's centre.
     */
    private int carryOffset, targetX = -1, moveTime, statusTime, pointerTime, endTime, trailDelay, speed, formations;
    private int[] popupTime = new int[5];

    Board(GameProgress progress, GameScreen screen, TextStyle main, TextStyle small) {
        this.progress = progress;
        this.screen = screen;
        course = track.course;
        textStyle = infoStyle = small;
        titleStyle = main;
        player.shapeType = 3;
        player.size = new Vector2F(HALF * 2, 6 << 12);
        // Not used as a collision size here: ballVelocity scales the launch angle by this value,
        // so the angle grows from 0 at the paddle's centre toward its edges.
        player.radius = 44 << 12;
        // GameScreen's dim tiles, small enough to end at the screen's and the panel's edges: MicroEmulator's drawRGB
        // neither clips nor stops at the screen's edge (it throws there)
        dimTileWidth = dimTileHeight = 4;
        // One 4 x 4 tile of identical pixels.
        dimPixels = new int[16];
        for (int i = 0; i < 16; i++) {
            dimPixels[i] = 0x55888888;
        }
        // Every pooled object is created once here; startRound only clears the active flags, so
        // nothing is allocated during play.
        for (int i = 0; i < 10; i++) {
            ghosts[i] = new Kart();
        }
        for (int i = 0; i < 5; i++) {
            effectPos[i] = new Vector2F();
            popupPos[i] = new Vector2F();
            trailPos[i] = new Vector2F();
        }
    }

    /**
     * Mixes the three low 8-bit channels as a * t / n + b * (n - t) / n and drops the top byte; t
     * == n gives a and t == 0 gives b. For a = 0xff0000, b = 0x0000ff, t = 1, n = 2, red is 255 /
     * 2 = 127 and blue 127, giving 0x7f007f.
     */
    static int blendColor(int a, int b, int t, int n) {
        int c = 0;
        for (int s = 0; s < 24; s += 8) {
            c |= (((a >> s) & 255) * t / n + ((b >> s) & 255) * (n - t) / n) << s;
        }
        return c;
    }

    // value centred on x (anchor 1) or from x, digits standing on y
    void drawNumber(Graphics g, Animation font, int value, int x, int y, int anchor) {
        String s = Integer.toString(value);
        int w = font.getWidth();
        // Centred example: value 305, glyph width 8, x 100 gives 100 - 12 + 4 = 92, so the digits
        // go at 92, 100 and 108; the half-glyph shift in x, like the half-height shift in y,
        // places each frame by its middle.
        x = (anchor == 1 ? x - s.length() * w / 2 : x) + w / 2;
        for (int i = 0; i < s.length(); i++) {
            // The frame index is the digit's value, 0..9.
            font.selectFrame(s.charAt(i) - '0');
            font.paint(g, x + i * w, y - font.getHeight() / 2);
        }
    }

    // 0 while a suspended round is still loaded (GameScreen clears introPending when a new game starts)
    int getLoadSteps() {
        // Otherwise three steps, matching load's cases 0, 1 and 2.
        return ready && introPending ? 0 : 3;
    }

    void load(int step) {
        if (step == 0) {
            ready = false;
            // Sprites survive unload, so they are loaded only the first time.
            if (digits == null) {
                loadSprites();
            }
        } else if (step == 1) {
            loadCourse();
        } else {
            startRound();
            // introPending makes a later getLoadSteps report 0, so coming back to a suspended
            // round skips the reload.
            ready = introPending = true;
        }
    }

    /**
     * Keeps the sprites and all round state; only the flags that gate update and the pause menu
     * are cleared.
     */
    void unload() {
        ready = false;
        menuOpen = false;
    }

    void onResume() {
        // Drops any input held across the interruption, and the leftover elapsed time, so no burst
        // of catch-up steps runs on return.
        keysHeld = keysPressed = elapsed = 0;
        pointerKey = -1;
        texts();
    }

    void setMode(int m) {
        // m is only compared with the current mode; the new mode itself comes from
        // progress.getModeInfo inside loadCourse.
        if (ready && m != mode) {
            loadCourse();
            startRound();
        }
    }

    void jumpToLevel(int n) {
        progress.level = n;
        progress.prepareLevel();
        loadCourse();
        startRound();
    }

    private Animation anim(int id) {
        return new Animation(Resources.load(id), false);
    }

    /**
     * Loads n sprites from consecutive resource ids starting at id.
     */
    private Animation[] anims(int id, int n) {
        Animation[] a = new Animation[n];
        for (int i = 0; i < n; i++) {
            a[i] = anim(id + i);
        }
        return a;
    }

    private void loadSprites() {
        int b = 11 << 16;
        digits = anim(b);
        progressBar = anims(b + 1, 2);
        resultIcons = anims(b + 3, 2);
        resultSprites = anims(b + 5, 8);
        objectSprites = anims(b + 13, 4);
        trailSprites = anims(b + 17, 2);
        effectSprites = anims(b + 19, 3);
        ballSprites = anims(b + 22, 3);
        // A single skin of ten frames.
        playerSprites = new Animation[][]{anims(b + 25, 10)};
        specialPoses = anims(b + 35, 1);
        explosion = anim(b + 36);
        shield = anim(b + 37);
        shakeSprite = anim(b + 38);
        aimDot = anim(b + 39);
        pointer = new Marker(b + 40);
        offscreenMarkers = new Marker[]{new Marker(b + 41), new Marker(b + 42), new Marker(b + 43)};
        b = 12 << 16;
        Animation[][] gates = new Animation[4][];
        for (int c = 0; c < 4; c++) {
            gates[c] = anims(b + c * 4, 4);
        }
        Animation burst = anim(b + 16);
        Animation[] specials = anims(b + 17, 1);
        // Gate sprites are indexed [colour][theme]; all five themes share the same four colour
        // sets, burst and special sprites.
        track.gateSprites = new Animation[4][5][];
        track.burstSprites = new Animation[5];
        track.specialSprites = new Animation[5][];
        for (int t = 0; t < 5; t++) {
            for (int c = 0; c < 4; c++) {
                track.gateSprites[c][t] = gates[c];
            }
            track.burstSprites[t] = burst;
            track.specialSprites[t] = specials;
        }
        track.itemSprites = anims(b + 21, 7);
        targets.kinds = anims(b + 28, 4);
    }

    private void loadCourse() {
        int[] info = progress.getModeInfo();
        // Only mode-info kind 3 plays as a targets round (mode 1); every other kind plays the gate
        // course (mode 0).
        mode = info[0] == 3 ? 1 : 0;
        if (progress.endless) {
            // The arena starts from the easiest formation, n = 0.
            course.generate(0);
        } else {
            course.load(info[2], progress.getTheme());
        }
        if (mode == 1) {
            // Needs the course to have box lines, since CourseData.load stores objects as int[][]
            // only when it read boxes.
            targets.setup((int[][]) course.objects);
        } else {
            track.build();
        }
    }

    private void startRound() {
        resultIndex = cheatLevel = poseIndex = -1;
        showResults = destroyed = finished = menuOpen = false;
        carried = true;
        // phase 7 or 0 means the ball still waits on the paddle; launch moves it to 4 or 1, and
        // end to 2 or 3.
        phase = mode == 1 ? 7 : 0;
        points = bonusCount = countdown = multiplier = formations = flashTimer = 0;
        aimTime = blinkTime = boostTime = carryTime = hitTime = shakeTime = shieldTime = slowTime = statusTime = pointerTime = 0;
        flashTime = 600;
        statusText = null;
        pointerVisible = false;
        for (int i = 0; i < 10; i++) {
            ghostActive[i] = false;
            if (i < 5) {
                effectActive[i] = popupActive[i] = trailActive[i] = false;
            }
        }
        // The paddle starts centred and the ball sits on it (carried), offset 6 units right of the
        // paddle's centre.
        player.position.set(W / 2, PADDLE_Y);
        carryOffset = 6 << 12;
        targetX = -1;
        direction = 2;
        speed = course.getSetting(1);
        // Centres the world across the screen: on a 240-pixel-wide screen, cameraX is -(240 - 160)
        // / 2 = -40 units.
        cameraX = -((Platform.getWidth() << 12) - W) / 2;
        // Starts with the world's bottom at the screen's bottom.
        cameraY = H - (Platform.getHeight() << 12);
        projectile.reset(W / 2, PADDLE_Y, 0, 0, 3 << 12);
        projectile.sticky = true;
        if (mode == 1) {
            targets.spawn();
            // The round length in settings is in seconds; timeLeft counts milliseconds.
            timeLeft = course.getSetting(2) * 1000;
            track.distance = track.startDistance = 0;
        } else {
            track.begin();
        }
        // Selects the row of infoTexts: 0 course, 1 targets, 2 arena.
        infoIndex = progress.endless ? 2 : mode;
        infoVisible = true;
        // Cleared so that texts() builds them again for this level and result.
        infoTexts = null;
        labels = null;
        onResume();
    }

    // rebuilds the texts a language change drops
    private void texts() {
        if (levelNames == null) {
            levelNames = new String[Theme.levels.length];
            for (int i = 0; i < levelNames.length; i++) {
                levelNames[i] = format(100, i + 1);
            }
        }
        if (titles == null) {
            titles = strings(118, 5);
        }
        if (captions == null) {
            captions = strings(123, 6);
        }
        if (hintTexts == null) {
            hintTexts = strings(114, 4);
        }
        String[] h = hintTexts;
        if (infoTexts == null) {
            // Levels beyond the name list reuse the last name.
            String name = levelNames[Math.min(progress.level, levelNames.length - 1)];
            // The three rows match infoIndex: course name with theme and goal, targets name with
            // the round's seconds, and the arena.
            infoTexts = new String[][]{Platform.split(name + "\n" + titles[progress.getTheme()] + "\n" + h[0] + "\n" + h[3], '\n'),
                    Platform.split(name + "\n" + Platform.format(h[1], new String[]{"" + course.getSetting(2)}) + "\n" + h[3], '\n'),
                    Platform.split(Platform.getString(129) + "\n" + h[2] + "\n" + h[3], '\n')};
        }
        if (labels == null) {
            // The first label depends on the outcome (arena, win or loss); the time bonus uses the
            // same formula as end, and a course round always shows 2000.
            labels = new String[]{Platform.getString(progress.endless ? 103 : resultIndex == 0 ? 101 : 102), Platform.getString(104),
                    Platform.getString(105), format(106, bonusCount), format(107, mode == 1 ? timeLeft / 1000 * 100 : 2000)};
        }
        // Rebuilt on every call because finished can change after the labels are built.
        finishText = Platform.getString(progress.endless ? 103 : finished ? 109 : 108);
        if (pauseMenu == null) {
            Menu m = pauseMenu = new Menu();
            m.init(1, 3, 3);
            m.setType(4);
            m.setTitle(Platform.getString(110), null, 0);
            for (int i = 0; i < 3; i++) {
                m.setItem(i, 0, Platform.getString(111 + i), null, 0);
            }
            // The pause menu is at most 4/5 of the screen wide and is centred in the area above
            // the soft keys.
            int sw = Platform.getWidth(), w = m.getPreferredWidth(sw * 4 / 5);
            int sh = Platform.getHeight() - Platform.getSoftKeyHeight(), mh = m.getPreferredHeight(w, sh);
            // The subtraction binds before the shift, so each offset is (free space) / 2.
            m.setBounds(sw - w >> 1, sh - mh >> 1, w, mh);
        }
    }

    private static String format(int id, int value) {
        return Platform.format(Platform.getString(id), new String[]{"" + value});
    }

    private static String[] strings(int id, int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) {
            s[i] = Platform.getString(id + i);
        }
        return s;
    }

    // messages 1..11 story, 12..16 arena; GameScreen shows each once
    private void hint(int story, int arena) {
        // An id of 0 means this mode has no message for the event.
        int id = progress.endless ? arena : story;
        if (id > 0) {
            screen.showMessage(id);
        }
    }

    // 1 pause options, 2 leave, 3 game over (story), else stay
    int update(int dt) {
        Engine.needsRepaint = true;
        texts();
        // While the pause menu is open, only the menu runs; choosing item 1 or 2 returns that
        // code, and any other result just closes the menu and resumes.
        if (menuOpen) {
            int[] r = pauseMenu.update(dt);
            if (r != null) {
                menuOpen = false;
                if (r[1] == 1 && r[0] > 0) {
                    onResume();
                    infoVisible = false;
                    return r[0];
                }
            }
            return 0;
        }
        // Inputs are consumed at once, so each press or tap acts in exactly one update.
        int keys = keysPressed, pk = pointerKey;
        keysPressed = 0;
        pointerKey = -1;
        // Zone 2 opens the pause menu, zone 1 acts as fire, and zone 0 is the playfield.
        int zone = pk == -1 ? -1 : Platform.getPointerZone(pk);
        if (zone == 2 && !showResults) {
            menuOpen = true;
            cheatLevel = -1;
            pauseMenu.setSelected(0);
            pauseMenu.reset();
            keysHeld = 0;
            return 0;
        }
        boolean fire = (keys & 16) != 0 || zone == 1;
        if (infoVisible) {
            if (fire || zone == 0) {
                infoVisible = false;
                hint(mode == 1 ? 11 : 1, 12);
            }
            return 0;
        }
        if (zone == 0 && resultIndex < 0) {
            // pk packs screen x in its high 16 bits and y in its low 16 bits, as
            // Engine.pointerPressed queues it; both are shifted into world units and offset by the
            // camera.
            pointerPos.set((pk >> 16 << 12) + cameraX, ((pk & 0xffff) << 12) + cameraY);
            pointerVisible = true;
            pointerTime = 400;
            // A tap on the paddle while the ball is carried launches it; any other playfield tap
            // sets the x the paddle moves to.
            if (carried && Math.abs(pointerPos.x - player.position.x) < HALF && Math.abs(pointerPos.y - PADDLE_Y) < 16 << 12) {
                fire = true;
            } else {
                targetX = pointerPos.x;
            }
        }
        // Timers keep running during the result stage so effects and popups finish.
        timers(dt);
        if (resultIndex >= 0) {
            return results(dt, fire || zone == 0);
        }
        if (fire && carried) {
            launch();
        }
        if (mode == 1 && targets.resetRequested) {
            targets.spawn();
        }
        elapsed += dt;
        // With 0 ms carried over, a 35 ms frame runs 3 steps and carries 5 ms; the loop stops as
        // soon as a step ends the round.
        while (elapsed >= STEP && resultIndex < 0) {
            elapsed -= STEP;
            step();
        }
        if (resultIndex < 0) {
            // A course round moves to the next formation when track.update reports it; a targets
            // round loses time only in phase 4, after launch.
            if (mode == 0 && track.update(dt)) {
                nextFormation();
            } else if (phase == 4) {
                timeLeft -= dt;
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    finished = true;
                    end(false);
                }
            }
        }
        return 0;
    }

    private void timers(int dt) {
        aimTime = Math.max(0, aimTime - dt);
        blinkTime = Math.max(0, blinkTime - dt);
        boostTime = Math.max(0, boostTime - dt);
        carryTime = Math.max(0, carryTime - dt);
        hitTime = Math.max(0, hitTime - dt);
        shakeTime = Math.max(0, shakeTime - dt);
        shieldTime = Math.max(0, shieldTime - dt);
        slowTime = Math.max(0, slowTime - dt);
        flashTime = Math.min(600, flashTime + dt);
        // pointerTime may go below zero; only its sign is used.
        pointerVisible = (pointerTime -= dt) > 0;
        if ((statusTime -= dt) <= 0) {
            statusText = null;
        }
        projectileVisible[0] = carried;
        explosion.update(dt);
        for (int i = 0; i < 5; i++) {
            // Trails and effects live as long as their sprite's animation; popups last 600 ms and
            // drift up 25 units/s, so a 30 ms frame raises them 3072 / 4096 = 0.75 units.
            trailActive[i] = trailActive[i] && (trailTime[i] += dt) < trailSprites[trailType[i]].getDuration();
            effectActive[i] = effectActive[i] && (effectTime[i] += dt) < effectSprites[effectType[i]].getDuration();
            popupActive[i] = popupActive[i] && (popupTime[i] -= dt) > 0;
            popupPos[i].y -= (25 * dt << 12) / 1000;
        }
    }

    /**
     * Stages: a pause of up to 1500 ms (fire skips it after 300), a 2000 ms countdown, a
     * multiplier rising to 1000 (skipped in the arena), then fire commits the result; fire also
     * skips each timed stage.
     */
    private int results(int dt, boolean fire) {
        endTime += dt;
        if (!showResults) {
            if (endTime > 1500 || fire && endTime > 300) {
                showResults = true;
                countdown = 2000;
                progress.roundPoints = points;
            }
        } else if (countdown > 0) {
            countdown = fire ? 0 : Math.max(0, countdown - dt);
        } else if (!progress.endless && multiplier < 1000) {
            multiplier = fire ? 1000 : Math.min(1000, multiplier + dt);
        } else if (fire) {
            // addResult reports whether the story game is over; story then returns 3, and every
            // other case returns 2 to leave.
            boolean over = progress.addResult(points, resultIndex == 0);
            points = 0;
            if (progress.endless) {
                screen.saveGameData(); // the arena total, for Continue
            }
            return over && !progress.endless ? 3 : 2;
        }
        return 0;
    }

    private void end(boolean won) {
        resultIndex = won ? 0 : 1;
        // phase 2 only for a story win; losses and every arena end use phase 3.
        phase = won && !progress.endless ? 2 : 3;
        flashTime = endTime = 0;
        if (won) {
            poseIndex = 0;
            carried = true;
            projectile.position.set(player.position.x + carryOffset, PADDLE_Y - (6 << 12)); // held, below the panel
            projectile.velocity.set(0, 0);
            // Targets bonus: 23500 ms left gives 23 * 100 = 2300, course rounds add a flat 2000,
            // and each coin taken adds 500.
            points += (mode == 1 ? timeLeft / 1000 * 100 : 2000) + bonusCount * 500;
            // A won course clears its checkpoints, so its next play starts from the beginning.
            for (int i = 0; i < course.checkpointReached.length; i++) {
                course.checkpointReached[i] = false;
            }
        }
        labels = null;
        keysHeld = 0;
    }

    private void launch() {
        carried = false;
        phase = mode == 1 ? 4 : 1;
        // The offset is negated to the paddle-minus-ball form ballVelocity expects.
        ballVelocity(-carryOffset);
    }

    // sends the ball off the paddle as Kart's shape 3 does for a hit at offset (paddle x - ball x)
    private void ballVelocity(int offset) {
        int angle = FixedMath.mul(FixedMath.div(offset, HALF), player.radius) >> 12;
        // The velocity points upward and leans by the angle; setSpeed then fixes its length.
        projectile.velocity.set(-Resources.sin(angle << 8), -Resources.cos(angle << 8));
        setSpeed(projectile);
    }

    private void setSpeed(Kart b) {
        // Boost gives 140% and slow divides by 1.5: a speed of 130 becomes 182 or 86. catchPickup
        // clears the other timer when it sets either one.
        int s = speed * (boostTime > 0 ? 140 : 100) / (slowTime > 0 ? 150 : 100);
        b.velocity.normalize();
        b.velocity.scale(s << 12);
    }

    // one fixed physics step
    private void step() {
        // Held bit 1 moves left and bit 2 moves right; a held key cancels any tap target.
        int dir = (keysHeld & 1) != 0 ? -1 : (keysHeld & 2) != 0 ? 1 : 0;
        if (dir != 0) {
            targetX = -1;
        } else if (targetX >= 0) {
            int d = targetX - player.position.x;
            // Within 1 unit of the target the paddle stands still, which prevents jitter.
            dir = d < -(1 << 12) ? -1 : d > 1 << 12 ? 1 : 0;
        }
        moveTime = dir == 0 ? 0 : moveTime + STEP;
        // 150 units/s, or 220 after 250 ms of movement: one 10 ms step moves (150 << 12) * 10 /
        // 1000 = 6144, or 1.5 units.
        int x = player.position.x + dir * ((moveTime > 250 ? 220 : 150) << 12) * STEP / 1000;
        // Snaps onto the target when a step would pass it, then drops the target.
        if (targetX >= 0 && (dir < 0 ? x < targetX : x > targetX)) {
            x = targetX;
            targetX = -1;
        }
        // Keeps the whole paddle inside the world.
        player.position.x = Math.max(HALF, Math.min(W - HALF, x));
        direction = 2 + dir * (moveTime > 250 ? 2 : 1);
        if (carried) {
            projectile.position.set(player.position.x + carryOffset, PADDLE_Y - (6 << 12));
            projectile.velocity.set(0, 0);
        } else {
            moveBall(projectile, -1);
        }
        // Stops once a step has ended the round, since losing a ball can end it.
        for (int i = 0; i < 10 && resultIndex < 0; i++) {
            if (ghostActive[i]) {
                moveBall(ghosts[i], i);
            }
        }
        if (mode == 1) {
            targets.update(STEP, W, H / 2);
        }
        // Only course rounds have pickups; the loop runs backward so removing one leaves the lower
        // indices valid, and at most one pickup is caught per step.
        for (int i = mode == 0 ? track.pickups.length : 0; --i >= 0; ) {
            Track.Pickup p = track.pickups[i];
            if (Math.abs(p.position.x - player.position.x) < HALF + (5 << 12) && Math.abs(p.position.y - PADDLE_Y) < 6 << 12) {
                track.removePickup(i);
                catchPickup(p.kind);
                break;
            }
        }
        // Aims the camera so the ball (or the paddle while carrying) sits 35% down the screen,
        // clamps it to the world, and closes 1/8 of the gap each step.
        int target = (carried ? PADDLE_Y : projectile.position.y) - (Platform.getHeight() << 12) * 7 / 20;
        target = Math.max(0, Math.min(H - (Platform.getHeight() << 12), target));
        cameraY += (target - cameraY) / 8;
        // Drops a trail sprite every 50 ms while the ball flies.
        if ((trailDelay += STEP) >= 50 && !carried) {
            trailDelay = 0;
            int i = slot(trailActive);
            trailActive[i] = true;
            trailTime[i] = 0;
            trailType[i] = boostTime > 0 ? 1 : 0;
            trailPos[i].set(projectile.position);
        }
    }

    private void moveBall(Kart b, int ghost) {
        b.step(STEP);
        b.clearImpulses();
        int wall = b.checkBounds(0, W, H);
        b.clearImpulses();
        // checkBounds result 4 is the ball leaving the world, which loses it unless the shield is
        // on.
        if (wall == 4 && shieldTime <= 0) {
            loseBall(ghost);
            return;
        }
        // A paddle bounce counts only when the ball was falling and now rises; the carry pickup
        // catches only the main ball (ghost -1).
        if (b.velocity.y > 0 && b.resolveCollision(player) && b.velocity.y < 0) {
            if (carryTime > 0 && ghost < 0) {
                carried = true;
                carryOffset = b.position.x - player.position.x;
            }
        }
        if (mode == 1) {
            int r = targets.hit(b);
            if (r > 0) {
                // A result of 2 scores 300 and counts in track.distance; the round is won when
                // targets.left() is 0.
                score(r == 2 ? 300 : 100, b.position, r);
                if (r == 2) {
                    effect(2, b.position);
                    track.distance++;
                    if (targets.left() == 0) {
                        end(true);
                    }
                }
            }
        } else {
            int r = track.hit(b);
            if (r > 0) {
                score(r == 1 ? 50 : 100, b.position, 1);
                if (r > 1) {
                    hint(2, 0);
                }
                if (track.cleared()) {
                    formationCleared();
                }
            }
            int c = track.takeCoin(b);
            if (c >= 0) {
                bonusCount++;
                score(500, track.coins[c], 2);
                effect(2, track.coins[c]);
                hint(4, 16);
            }
        }
        setSpeed(b);
    }

    private void loseBall(int ghost) {
        effect(1, (ghost < 0 ? projectile : ghosts[ghost]).position);
        if (ghost < 0) {
            // Finds the first active extra ball; if none remain, the round is lost.
            for (ghost = 0; ghost < 10 && !ghostActive[ghost]; ghost++) {
            }
            if (ghost == 10) {
                destroyed = true;
                explosion.setTime(0);
                end(false);
                return;
            }
            projectile.position.set(ghosts[ghost].position);
            // The previous position is copied too, so the next step does not start from where the
            // lost ball was.
            projectile.previousPosition.set(ghosts[ghost].position);
            projectile.velocity.set(ghosts[ghost].velocity);
        }
        ghostActive[ghost] = false;
        shakeTime = 300;
    }

    private void formationCleared() {
        boolean checkpoint = track.clearSegment();
        // Arena formations pay more each time: the third one (formations 2) is worth 500 * 3 =
        // 1500; story formations pay 1000.
        score(progress.endless ? 500 * (formations + 1) : 1000, new Vector2F(W / 2, 60 << 12), 3);
        if (checkpoint) {
            blinkTime = 2000;
            hint(3, 0);
        }
        if (progress.endless) {
            formations++;
            hint(0, 13);
            // Every third cleared arena formation raises the ball speed by 15.
            if (formations % 3 == 0) {
                speed += 15;
                hint(0, 15);
            }
        }
    }

    private void nextFormation() {
        if (progress.endless) {
            // Each new arena formation is generated from the number cleared so far, so it gets
            // harder.
            course.generate(formations);
            track.build();
            track.show(0);
        } else if (track.currentSegment + 1 < course.segmentCount) {
            track.show(track.currentSegment + 1);
        } else {
            end(true);
        }
    }

    private void catchPickup(int kind) {
        score(250, player.position, 2);
        effect(0, player.position);
        hitTime = 300;
        statusText = captions[kind];
        statusTime = 1200;
        if (kind == 0) {
            boostTime = 8000;
            slowTime = 0;
        } else if (kind == 1) {
            slowTime = 8000;
            boostTime = 0;
        } else if (kind == 2) {
            shieldTime = 10000;
        } else if (kind == 3) {
            aimTime = 12000;
        } else if (kind == 4) {
            carryTime = 15000;
        } else {
            // Kinds 5 and up add at most two extra balls from the main ball's spot, on mirrored
            // angles, using free entries only.
            for (int n = 0, i = 0; i < 10 && n < 2; i++) {
                if (!ghostActive[i]) {
                    Kart g = ghosts[i];
                    g.reset(projectile.position.x, projectile.position.y, 0, 0, 3 << 12);
                    g.sticky = true;
                    int a = n++ == 0 ? 5461 : -5461;
                    g.velocity.set(Resources.sin(a), -Resources.cos(a));
                    setSpeed(g);
                    ghostActive[i] = true;
                }
            }
        }
        // Each pickup kind has its own story message.
        hint(5 + kind, 14);
    }

    private void score(int n, Vector2F at, int type) {
        // Points are doubled while the boost is on.
        points += boostTime > 0 ? n * 2 : n;
        int i = slot(popupActive);
        popupActive[i] = true;
        popupType[i] = type;
        popupTime[i] = 600;
        popupPos[i].set(at);
    }

    private void effect(int type, Vector2F at) {
        int i = slot(effectActive);
        effectActive[i] = true;
        effectType[i] = type;
        effectTime[i] = 0;
        effectPos[i].set(at);
    }

    /**
     * Returns the first free index among 0..3, and 4 whenever 0..3 are all in use, so slot 4 is
     * overwritten then.
     */
    private static int slot(boolean[] used) {
        int i = 0;
        while (i < 4 && used[i]) {
            i++;
        }
        return i;
    }
}
