import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// the MIDlet: creates the canvas, the controller and the menu model
public final class DCWall2 extends MIDlet {
    static final int MENU_PACK = 65536;
    static DCWall2 instance;
    Engine engine;
    GameScreen screen;
    MenuModel model;

    protected void startApp() {
        // Only the first start builds everything; later starts resume after pauseApp.
        if (engine == null) {
            instance = this;
            engine = new Engine(this);
            Display.getDisplay(this).setCurrent(engine);
            try {
                screen = new GameScreen(this,
                        new TextStyle(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffffff, 0),
                        new TextStyle(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0));
            } catch (java.io.IOException ex) {
            }
            model = new MenuModel(MENU_PACK, screen);
            engine.start();
        } else {
            // back from an interruption, as when the canvas is shown again: a round comes back on its pause page
            engine.showNotify();
            engine.paused = false;
        }
    }

    // switches the strings and has every menu view rebuilt
    final void setLanguage(int language) {
        // Column 1 of each languages entry is what setLanguage receives.
        Platform.setLanguage(Platform.getLanguages()[language][1]);
        if (model != null) {
            model.changed = true;
        }
    }

    protected void pauseApp() {
        // Set first so the loop stops ticking before the canvas is told it is hidden.
        engine.paused = true;
        engine.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        engine.running = false;
    }
}
