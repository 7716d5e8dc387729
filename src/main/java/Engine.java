/*
 * Full-screen canvas whose own thread loops about every 30 ms, running tick under the same lock as
 * paint. Key and pointer events arrive on the UI thread and go into a queue that tick drains only
 * while MenuModel is interactive (state 0) with no focus. Setting focus fades the screen out, then
 * tick sets state 1 and calls prepare; in state 3 tick runs the loading steps (images, GameScreen
 * steps, then menu views built from the pack) in 50 ms slices until it reaches state 4. paint
 * draws the loading bar, a menu page or a GameScreen page, then the fade and the soft-key labels.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.io.ConnectionNotFoundException;

// the full-screen canvas and main loop: drives MenuModel and GameScreen, builds the menu views from the pack
public final class Engine extends Canvas implements Runnable {
    static Engine instance;
    /**
     * Set by game code; the loop repaints only when it is set.
     */
    static boolean needsRepaint;
    static Graphics graphics; // of the running paint
    /**
     * Once set, the loop ends and the MIDlet is destroyed on its next pass.
     */
    boolean blankScreen;
    boolean paused; // by the platform (pauseApp): no time passes
    boolean running;
    private DCWall2 midlet;
    private long lastTime;
    /**
     * -1 means no fade; otherwise it rises to 400 while a page is being left.
     */
    private int fadeLevel = -1;
    /**
     * Each entry is {code, action}: action 0 press, 1 release, 3 pointer tap or board command.
     */
    private Vector keys = new Vector();

    Engine(DCWall2 midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    final void start() {
        running = true;
        resetFrameTimer();
        new Thread(this).start();
    }

    final void resetFrameTimer() {
        lastTime = System.currentTimeMillis();
    }

    static boolean openUrl(String url) {
        try {
            // false: opened while the game runs; true: opened once the game exits. Only an exception is a failure
            DCWall2.instance.platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException ex) {
            return false;
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                if (!paused) {
                    // dt is capped at 100 ms, so a long stall cannot advance the game by a large
                    // jump.
                    tick((int) Math.min(start - lastTime, 100));
                }
            }
            // Updated even while paused, so resuming does not pass the paused time as dt.
            lastTime = start;
            if (blankScreen) {
                running = false;
                midlet.notifyDestroyed();
                return;
            }
            if (needsRepaint) {
                needsRepaint = false;
                repaint();
                // Waits until the paint has run, so the next tick never overlaps it.
                serviceRepaints();
            }
            // Targets 30 ms per loop and always sleeps at least 1 ms.
            long wait = 30 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    private void tick(int dt) {
        MenuModel m = midlet.model;
        GameScreen gs = midlet.screen;
        // Each key goes to the current menu view on static pages (below views.length) and always
        // to GameScreen.
        while (m.state == 0 && m.focus == -1 && !keys.isEmpty()) {
            int[] key = (int[]) keys.elementAt(0);
            keys.removeElementAt(0);
            if (m.selected >= 0 && m.selected < m.views.length) {
                m.current.keyEvent(key[0], key[1]);
            }
            gs.onKeyAction(m.selected, key[0], key[1]);
            needsRepaint = true;
        }
        if (m.state == 0 && m.focus != -1) {
            // fade out, then leave the page
            needsRepaint = true;
            // The fade grows 4 per ms, so at 30 ms frames it goes 120, 240, 360, 480 and ends
            // after four ticks; with no page selected it is skipped.
            if (m.selected != -1 && fadeLevel < 400) {
                fadeLevel = Math.max(fadeLevel, 0) + dt * 4;
                return;
            }
            fadeLevel = -1;
            // Keys still queued for the old page are dropped.
            keys.removeAllElements();
            m.state = 1;
            m.prepare();
        } else if (m.state == 0) {
            // GameScreen returns -1 when it has no action, letting the page's Menu act instead.
            int r = gs.updateScreen(m.selected, dt);
            if (r != -1) {
                m.handleInput(r);
            } else if (m.selected >= 0 && m.selected < m.views.length) {
                int[] res = m.current.update(dt);
                if (res != null) {
                    short[] slots = m.slots[m.selected];
                    // The last slot holds the back action; a chosen item with a valid index uses
                    // its own slot, and any other result uses back.
                    m.handleInput(res[1] == 1 && res[0] < slots.length - 1 ? slots[res[0]] : slots[slots.length - 1]);
                }
            }
        } else if (m.state == 3) {
            needsRepaint = true;
            // The first frame in state 3 only paints the empty bar.
            if (!m.dirty) {
                // one frame of the empty bar first
                m.dirty = true;
                m.complete = false;
                return;
            }
            m.timestamp = System.currentTimeMillis();
            // Runs load steps for at most 50 ms per tick; indices below imageSteps load images,
            // the next screenSteps go to GameScreen, and the rest build views.
            while (m.done < m.total && System.currentTimeMillis() - m.timestamp < 50) {
                int k = m.done;
                if (k < m.imageSteps) {
                    gs.loadImages(m.kinds[m.focus], k);
                } else if (k < m.imageSteps + m.screenSteps) {
                    gs.loadStep(m.focus, k - m.imageSteps);
                } else {
                    buildView(m, gs, m.pendingViews[k - m.imageSteps - m.screenSteps]);
                }
                m.done++;
            }
            if (m.done == m.total) {
                m.complete = true;
                m.state = 4;
                m.update();
                // Prevents the loading time from reaching the game as one dt.
                resetFrameTimer();
            }
        }
    }

    // builds the Menu of a static page from its pack record
    private void buildView(MenuModel m, GameScreen gs, int page) {
        if (MenuModel.imageCache == null) {
            MenuModel.imageCache = new Hashtable();
        }
        byte[] d = m.data;
        int p = m.offsets[page];
        Menu menu = new Menu();
        int a = d[p++] & 0xff;
        int count = d[p++] & 0xff;
        gs.setItemState(page, menu, a, count, d[p++] & 0xff);
        GameScreen.setMenuAlign(menu, d[p++] & 0xff);
        javax.microedition.lcdui.Image[][] images = new javax.microedition.lcdui.Image[1][];
        GraphicSet[] graphics = new GraphicSet[1];
        int str = readShort(d, p);
        p = MenuModel.loadImages(d, p + 3, d[p + 2] & 0xff, images, graphics);
        if (images[0] != null) {
            GameScreen.setMenuImageLabel(menu, gs.getLabel(page, str, -1), images[0][0], d[p++]);
        } else {
            GameScreen.setMenuLabel(menu, gs.getLabel(page, str, -1), null, d[p++]);
        }
        // One action per item plus the back action in the last entry.
        short[] slots = new short[menu.itemCount + 1];
        slots[menu.itemCount] = d[p++];
        // Every item starts with the shared default action, and the loop below overwrites it for
        // each of the count items it reads.
        short all = (short) toAction(d[p++]);
        for (int i = 0; i < menu.itemCount; i++) {
            slots[i] = all;
        }
        for (int i = 0; i < count; i++) {
            int kind = d[p++];
            int key = d[p++];
            str = readShort(d, p);
            p = MenuModel.loadImages(d, p + 3, d[p + 2] & 0xff, images, graphics);
            int align = d[p++];
            int flags = d[p++] & 0xff;
            slots[i] = (short) toAction(d[p++]);
            String text = gs.getLabel(page, str, i);
            if (kind == 1) {
                String[] choices = new String[d[p++] & 0xff];
                for (int j = 0; j < choices.length; j++, p += 2) {
                    choices[j] = gs.getLabel(page, readShort(d, p), i);
                }
                p = MenuModel.loadImages(d, p + 1, d[p] & 0xff, images, graphics);
                gs.addChoiceItem(page, menu, i, text, null, images[0], choices, null, null, align);
            } else {
                gs.addMenuItem(page, menu, i, key, text, null, images[0], align);
            }
            if (flags != 0) {
                gs.setItemFlag(menu, flags, i);
            }
        }
        gs.setItemValue(page, menu, 1);
        gs.layoutMenu(menu);
        m.views[page] = menu;
        m.slots[page] = slots;
    }

    private static int readShort(byte[] d, int p) {
        // Big-endian signed 16-bit value.
        return (short) ((d[p] << 8) | (d[p + 1] & 0xff));
    }

    private static int toAction(byte b) {
        // -1 and -3 keep their sign; every other byte reads as 0..255, so 0xC8 becomes 200.
        return b == -1 ? -1 : b == -3 ? -3 : b & 0xff;
    }

    protected synchronized void paint(Graphics g) {
        MenuModel m = midlet.model;
        GameScreen gs = midlet.screen;
        graphics = g;
        if (m == null) {
            return;
        }
        int page = m.selected;
        if (m.state == 3) {
            gs.drawProgressBar(g, m.getProgress(), m.focus);
            // Nothing else is drawn on the loading screen, and no soft keys are shown.
            page = -1;
        } else if (page == -1 || m.state != 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else if (page < m.views.length) {
            gs.paintWithMenu(page, g, m.current);
        } else {
            gs.paintScreen(page, g);
        }
        // Resets whatever clip the page left before drawing the overlays.
        g.setClip(0, 0, getWidth(), getHeight());
        if (fadeLevel > 0) {
            gs.drawFade(0, Math.min(fadeLevel, 400), 0, g);
        }
        // soft-key labels
        Platform.softKeys[1] = -1;
        Platform.softKeys[3] = -1;
        // Soft-key labels are hidden while a fade runs.
        if (page != -1 && fadeLevel < 0) {
            if (page < m.views.length) {
                Platform.softKeys[1] = 1;
                // The right label appears only when the page has a back action.
                if (m.slots[page][m.slots[page].length - 1] != -1) {
                    Platform.softKeys[3] = 2;
                }
            } else if (page == 43 || page == 47) {
                Platform.softKeys[3] = 3;
            } else if (page >= 29 && page < 49 && (page <= 35 || page >= 41)) {
                // the store, high-score, more-games and popup pages show a Menu too
                Platform.softKeys[1] = 1;
                Platform.softKeys[3] = 2;
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            int y = getHeight() - 1;
            if (Platform.softKeys[1] != -1) {
                g.drawString(Platform.getString(Platform.softKeys[1]), 2, y, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (Platform.softKeys[3] != -1) {
                g.drawString(Platform.getString(Platform.softKeys[3]), getWidth() - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    private void queue(int code, int action) {
        if (midlet.model == null) {
            return;
        }
        int page = midlet.model.selected;
        // On the boards the soft keys act as a command on press (action 3); their releases are
        // dropped.
        if ((code == -6 || code == -7) && (page == 43 || page == 47)) {
            // the soft keys act as commands on the boards
            if (action != 0) {
                return;
            }
            action = 3;
        }
        keys.addElement(new int[]{code, action});
    }

    protected void keyPressed(int code) {
        queue(code, 0);
    }

    protected void keyReleased(int code) {
        queue(code, 1);
    }

    protected void pointerPressed(int x, int y) {
        // Packs x in the high 16 bits and y in the low 16, the same packing Board.update splits.
        queue(x << 16 | y, 3);
    }

    protected void hideNotify() {
        if (midlet.screen != null) {
            // Has GameScreen return to the round's pause page when the canvas is shown again.
            midlet.screen.markResumePending();
        }
    }

    protected void showNotify() {
        if (midlet.screen != null) {
            midlet.screen.resetKeyGuard();
            // The time spent hidden is not passed on as dt.
            resetFrameTimer();
        }
    }
}
