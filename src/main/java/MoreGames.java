import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// the "more games" pages 30/31: one page per game link; GameScreen turns the pages and opens the links
public final class MoreGames {
    static Menu current, errorPage, noLinkPage;
    static Menu[] pages;
    static int lastPage, linkItem = 1, page, pageCount, shownPage, time;
    static int[][] layout;
    static Image leftArrow, rightArrow;
    static String[] links;
    static String url;

    // layout entry per game: title string, text string, image art id, title colour (link i shows entry i);
    // links that are null or "none" get no page; screen and config (34, 5) are not needed here
    static void setup(int[] titles, int[] texts, int[] images, int[] colours, String[] urls, int screen, int config) {
        leftArrow = Resources.loadImage(917504);
        rightArrow = Resources.loadImage(917505);
        pageCount = 0;
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null && !urls[i].equals("none")) {
                pageCount++;
            }
        }
        links = new String[pageCount];
        pages = new Menu[pageCount];
        int width = Platform.getWidth() - (pageCount > 1 ? 2 * (rightArrow.getWidth() + 5) : 0);
        for (int i = 0, k = 0; k < pageCount; i++) {
            if (urls[i] != null && !urls[i].equals("none")) {
                int e = i % titles.length;
                links[k] = urls[i];
                pages[k++] = page(titles[e], texts[e], 223, Resources.loadImage(images[e]), colours[e], width);
            }
        }
        errorPage = page(220, 221, 224, null, 0xffffff, Platform.getWidth());
        noLinkPage = page(220, 222, 224, null, 0xffffff, Platform.getWidth());
    }

    // title in its colour, text, then the line to select
    private static Menu page(int title, int text, int line, Image image, int colour, int width) {
        Menu m = new Menu();
        m.init(1, 2, 3);
        m.setTitle(Platform.getString(title), null, 0);
        m.setItem(0, 1, Platform.getString(text), null, 0);
        m.setItemImages(1, 0, Platform.getString(line), image == null ? null : new Image[]{image}, 0);
        try {
            m.setStyles(new TextStyle(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                    colour, -1), null, null, null);
        } catch (IOException ex) {
        }
        m.setBounds(0, 0, width, Platform.getHeight());
        m.setSelected(1);
        return m;
    }
}
