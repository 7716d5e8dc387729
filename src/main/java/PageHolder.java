/**
 * Wraps a Page; its Menu and GraphicSet fields start out null.
 */
public final class PageHolder {
    Page        page;
    Menu        view_holder;
    GraphicSet  page_holder;
    
    public PageHolder( Page r )
    {
        page = r;
    }
}
