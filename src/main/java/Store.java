// STAND-IN for a billing service: no real billing service exists here. It shows the offer and answers every
// purchase "not made", so the game always stays unpaid.
public final class Store {
    boolean busy, visible;
    Menu menu;
    int state; // 4 = premium: only a test sets it, the stand-in never does
    private int mode;
    private int wait;
    private boolean answered;

    int getState() {
        return state;
    }

    String getTitle() {
        return Platform.getString(200);
    }

    // the offer before a game (3) and on leaving (5); no adverts (2): there is no ad service
    boolean hasFeature(int feature) {
        return feature == 3 || feature == 5;
    }

    // 4: the full store page 34, else an offer page between screens
    void setMode(int m) {
        mode = m;
    }

    void init() {
        answered = false;
        menu = page(202, new int[]{203, 204});
        visible = true;
    }

    // non-zero when done (never 4: nothing is ever bought)
    int update(int dt) {
        Engine.needsRepaint = true; // the page shows each change of the menu, keys or not
        if (!visible) {
            init(); // offer pages reached without a load step
        }
        if (busy) {
            if ((wait -= dt) <= 0) {
                busy = false;
                answered = true; // the stand-in's answer: unpaid
                menu = page(206, new int[]{207});
            }
            return 0;
        }
        int[] r = menu.update(dt);
        if (r == null) {
            return 0;
        }
        if (!answered && r[1] == 1 && r[0] == 1) {
            busy = true; // the purchase request
            wait = 1000;
            menu = page(205, new int[0]);
            return 0;
        }
        visible = false;
        mode = 0;
        return 1;
    }

    // a text block, then the lines to choose from
    private Menu page(int text, int[] lines) {
        Menu m = new Menu();
        m.init(1, lines.length + 1, 3);
        m.setTitle(Platform.getString(mode == 4 ? 200 : 201), null, 0);
        m.setItem(0, 1, Platform.getString(text), null, 0);
        for (int i = 0; i < lines.length; i++) {
            m.setItem(i + 1, 0, Platform.getString(lines[i]), null, 0);
        }
        m.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
        m.setSelected(0);
        return m;
    }
}
