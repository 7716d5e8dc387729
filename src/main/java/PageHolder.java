public final class PageHolder {
    Page        page;
    MenuView    view_holder;
    GraphicSet  page_holder;
    
    public PageHolder( Page r )
    {
        page = r;
    }
}
