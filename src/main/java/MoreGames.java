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
                pages[k++] = page(titles[e], texts[e], Resources.loadImage(images[e]), 223, width);
            }
        }
        errorPage = page(220, 221, null, 224, Platform.getWidth());
        noLinkPage = page(220, 222, null, 224, Platform.getWidth());
    }

    private static Menu page(int title, int text, Image image, int line, int width) {
        Menu m = new Menu();
        m.init(1, 2, 3);
        m.setTitle(Platform.getString(title), null, 0);
        m.setItemImages(0, 1, Platform.getString(text), image == null ? null : new Image[]{image}, 0);
        m.itemFlags[0] = 1;
        m.setItem(1, 0, Platform.getString(line), null, 0);
        m.setSelected(1);
        m.setBounds(0, 0, width, Platform.getHeight());
        return m;
    }
}
