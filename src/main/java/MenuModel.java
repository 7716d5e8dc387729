/*
 * Loads a packed menu description from resource data and runs page changes through a small state
 * machine. Item indices fall in three ranges in a row: static pages with Menu views, dynamic pages
 * holding an action table, and pair items that choose one of two actions by a GameScreen
 * condition. handleInput turns an action into a new focus through the link table and keeps a back
 * history. prepare resolves pair items, works out the views and images to load, then calls update,
 * which steps state toward 5, releasing old views and entering the page through GameScreen
 * callbacks. getProgress reports a percentage while state is 3.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Handles part of the menu system logic for GameScreen.
 * Describes a single menu page.
 */
public final class MenuModel {
    /**
     * Receives loading, unloading, condition and page-entry callbacks; set in load_menu.
     */
    GameScreen       viewController;
    byte[ ]          data;
    /**
     * Target item for each action index, -1 when the action has no link.
     */
    private short[ ] links;
    /**
     * Start position in data for each item; read here for dynamic tables and pair records.
     */
    short[ ]         offsets;
    /**
     * Kind of each item, -1 for none; views and images are released a kind at a time.
     */
    byte[ ]          kinds;

    final static int NULL_INDEX   = -1;

    /**
     * Page currently entered, NULL_INDEX before the first entry.
     */
    int              selected     = NULL_INDEX;
    /**
     * Page to enter next; set from the header or by handleInput, and reset to -1 once entered.
     */
    int              focus        = NULL_INDEX;
    
    
    /**
     * Menu view of the entered page when it is static, otherwise null.
     */
    Menu         current;
    /**
     * Action table of the entered dynamic page; handleInput(-2) follows its first entry.
     */
    private short[ ]          subItems;
    /**
     * Action pair of the current pair item: entry 0 when checkCondition holds, entry 1 otherwise.
     */
    private short[ ]          actions;
    
    
    /**
     * Static pages are [0, staticCount), dynamic pages [dynamicStart, dynamicEnd) and pairs start
     * at dynamicEnd; dynamicStart equals staticCount.
     */
    private int               staticCount;
    private int               dynamicStart;

    private int               dynamicEnd;
    private int               pairCount;
    Menu[ ]      views;
    
    short[ ][ ]        slots;
    private short[ ][ ] itemLists;
    private short[ ][ ] pairs;
    /**
     * Set after following a link forward, so the entered page starts at item 0 instead of its
     * saved cursor.
     */
    private boolean           navigating;
    /**
     * Whether leaving the current page through a link pushes it onto history; set on entry from
     * GameScreen.isFadeable, false for pair items.
     */
    private boolean           fadeable;
    
    private int               dynamicCount;
    /**
     * Back stack of page indices; historyTop is the count of live entries.
     */
    private short[ ]          history;
    private int               historyTop;
    /**
     * Work units for the current load: image steps plus screen steps plus one per pending view.
     */
    int               total;
    int               done;
    int               imageSteps;
    int               screenSteps;
    /**
     * Percentage share that getProgress gives to the dirty phase.
     */
    private int               progressBase;
    boolean           dirty;
    /**
     * Static page indices whose views must be built while loading; filled by prepare.
     */
    short[ ]          pendingViews;
    /**
     * Last menu cursor for each static page, restored on return unless navigating.
     */
    byte[ ]           savedStates;
    /**
     * Flags indexed by kind, set for kinds entered since their images were last unloaded.
     */
    private boolean[ ]        visited;
    boolean           complete;
    long              timestamp;
    /**
     * Shared by all instances; maps an image id to an Image or Graphic and is set to null on page
     * changes.
     */
    static Hashtable  imageCache;
    /**
     * Transition state stepped by update; 5 resets it to 0, and 3 is the loading phase.
     */
    int               state        = 0;

    private int               savedFocus;
    /**
     * Forces every static view to be rebuilt; prepare must read it before update clears it.
     */
    boolean           changed      = false;



    public MenuModel( int which, GameScreen renderer )
    {
        load_menu( which, renderer );
    }

    /**
     * True only for states 2, 3 and 4.
     */
    final boolean isActive()
    {
        if ( state < 2 || state > 4 )
            return false;
        else
            return true;
    }

    /**
     * Layout: link count byte, one unused byte, that many big-endian link shorts, visited size,
     * static, dynamic and pair count bytes, one kind byte per item, one big-endian offset short
     * per item, then the starting focus byte.
     */
    private void load_menu( int which, GameScreen renderer )
    {
        int pack_offset;
        
        viewController = renderer;
        
        data = Resources.loadData( which );
        
        pack_offset = 0;
        int nLinks = data[ pack_offset++ ] & 0xff;
        pack_offset++;
        links = new short[ nLinks ];
        for ( int i = 0; i < nLinks; i++ )
            links[ i ] = ( short ) ( ( data[ pack_offset++ ] & 0xff ) << 8 | data[ pack_offset++ ] & 0xff );
        visited = new boolean[ data[ pack_offset++ ] & 0xff ];
        staticCount = data[ pack_offset++ ] & 0xff;
        dynamicStart = staticCount;
        dynamicCount = data[ pack_offset++ ] & 0xff;
        dynamicEnd = dynamicStart + dynamicCount;
        int nPairs = data[ pack_offset++ ] & 0xff;
        int numItems = staticCount + dynamicCount + nPairs;
        kinds = new byte[ numItems ];
        for ( int i = 0; i < numItems; i++ )
            kinds[ i ] = data[ pack_offset++ ];
        offsets = new short[ numItems ];
        for ( int i = 0; i < numItems; i++ )
            offsets[ i ] = ( short ) ( ( data[ pack_offset++ ] & 0xff ) << 8 | data[ pack_offset++ ] & 0xff );
        // Read without advancing because it is the last header field.
        focus = data[ pack_offset ] & 0xff;
        views = new Menu[ staticCount ];
        slots = new short[ staticCount ][ ];
        itemLists = new short[ dynamicCount ][ ];
        pairs = new short[ nPairs ][ ];
        savedStates = new byte[ staticCount ];
        // Every dynamic table is parsed here; update still reloads one whose slot is null.
        for ( int i = staticCount, j = 0; j < dynamicCount; i++ )
        {
            loadTable( i );
            j++;
        }
        int loaded = 0;
        // Each pair record is two bytes with 255 mapped to -1; bytes 03 FF give {3, -1}.
        for ( int i = dynamicEnd; loaded < nPairs; i++ )
        {
            int j = i;
            MenuModel r = this;
            // Because dynamicStart equals staticCount, this index reduces to j itself.
            int pointer = r.offsets[ r.staticCount + r.dynamicCount + ( j - r.dynamicEnd ) ];
            short first = ( short ) ( r.data[ pointer++ ] & 0xff );
            short second = ( short ) ( r.data[ pointer ] & 0xff );
            first = first == 255 ? ( short ) -1 : first;
            second = second == 255 ? ( short ) -1 : second;
            short[ ] pair = new short[ 2 ];
            pair[ 0 ] = first;
            pair[ 1 ] = second;
            r.pairs[ j - r.dynamicEnd ] = pair;
            loaded++;
        }
        pairCount = nPairs;
        // One history slot per item bounds the back stack.
        history = new short[ staticCount + nPairs + dynamicCount ];
        historyTop = 0;
        fadeable = false;
    }

    /**
     * Runs from the stored state: after each case it increments state and goes on until it reaches
     * 3 with total above 0, or case 5 resets to 0. With total 0 from state 0: 1 releases views, 2
     * and 3 pass, 4 enters the page, and 5 returns with state 0. With total above 0 it stops at 3,
     * and the next call continues at 4.
     */
    final void update( )
    {
        // A local copy, so this.state changes only at the end or in case 5.
        int state = this.state;
        do
            switch ( state )
            {
                case 1:
                    if ( selected != NULL_INDEX )
                    {
                        MenuModel r = this;
                        // A changed menu drops every static view and the image cache so pages are
                        // rebuilt.
                        if ( changed )
                        {
                            changed = false;
                            for ( int j = staticCount; --j >= 0; )
                                release( j );
                            imageCache = null;
                            current = null;
                        }
                        byte focusKind = r.kinds[ r.focus ];
                        byte selectedKind;
                        selectedKind = r.selected != NULL_INDEX ? r.kinds[ r.selected ] : -1;
                        if ( selectedKind != -1 )
                        {
                            // Entering a kind that neither matches nor shares a group with the old
                            // one unloads images and views of every other visited kind.
                            if ( selectedKind != focusKind && !GameScreen.sharesGroup( selectedKind, focusKind ) )
                            {
                                for ( int k = r.visited.length; --k >= 0; )
                                {
                                    if ( r.visited[ k ] && k != focusKind )
                                    {
                                        r.viewController.unloadImages( k );
                                        for ( int l = r.kinds.length; --l >= 0; )
                                        {
                                            if ( r.kinds[ l ] == k && r.isLoaded( l ) )
                                                r.release( l );
                                        }
                                        r.visited[ k ] = false;
                                    }
                                }
                            }
                        }
                        else if ( r.isLoaded( r.selected ) )
                        {
                            // With no old kind, only the old page's own view is freed, and only
                            // when it is static.
                            r.release( r.selected );
                        }
                        r.current = null;
                        r.subItems = null;
                        r.actions = null;
                        Resources.collectGarbage( );
                    }
                    break;
                case 4:
                {
                    MenuModel r = this;
                    // Marking the kind lets a later switch to an unrelated kind unload it.
                    if ( kinds[ r.focus ] != -1 )
                        visited[ kinds[ r.focus ] ] = true;
                    imageCache = null;
                    viewController.setLoading( r.focus, false );
                    int previous = r.selected;
                    r.selected = r.focus;
                    r.focus = -1;
                    // If the entered page is on the history, truncate to it, removing it and every
                    // entry above.
                    for ( int h = r.historyTop; --h >= 0; )
                    {
                        if ( r.history[ h ] == r.selected )
                        {
                            r.historyTop = h;
                            break;
                        }
                    }
                    int entered = r.selected;
                    MenuModel outer = r;
                    // Static pages get their Menu, dynamic pages their table, and anything else is
                    // a pair item.
                    if ( r.isLoaded( entered ) )
                    {
                        int id = entered;
                        MenuModel inner = outer;
                        outer.current = outer.views[ id ];
                        if ( inner.navigating )
                            inner.current.setSelected( 0 );
                        else
                            inner.current.setSelected( inner.savedStates[ inner.selected ] & 0xff );
                        inner.viewController.setItemValue( id, inner.current, 2 );
                        inner.current.reset( );
                        inner.viewController.setItemValue( id, inner.current, 3 );
                        inner.fadeable = GameScreen.isFadeable( id );
                    }
                    else if ( entered >= outer.dynamicStart && entered < outer.dynamicStart + outer.dynamicCount )
                    {
                        int listIndex = entered;
                        MenuModel inner = outer;
                        // A missing table is loaded on demand.
                        if ( outer.itemLists[ listIndex - outer.dynamicStart ] == null )
                            inner.loadTable( listIndex );
                        inner.subItems = inner.itemLists[ listIndex - inner.dynamicStart ];
                        inner.fadeable = GameScreen.isFadeable( listIndex );
                    }
                    else
                    {
                        outer.select( entered );
                    }
                    // previous is the page left, NULL_INDEX on first entry.
                    r.viewController.enterScreen( previous, r.selected, r.current );
                }
                    break;
                case ( 5 ):
                    this.state = 0;
                    return;
            }
        while ( !( ++state == 3 ? total > 0 : false ) );
        // Stopping at 3 means work remains: mark the page loading and reset the counters.
        if ( state == 3 )
        {
            viewController.setLoading( focus, true );
            done = 0;
            dirty = false;
            Resources.collectGarbage( );
        }
        this.state = state;
    }

    /**
     * Resolves the target page, sizes the loading work, then starts update. Each pair item at
     * focus picks actions[0] or actions[1] by checkCondition, and handleInput moves focus on until
     * focus is no pair. It reads kinds[focus], so focus must hold a valid item.
     */
    final void prepare()
    {
        // selected is used while resolving pairs and restored after the loop.
        savedFocus = selected;
        while (true)
        {
            int target = focus;
            MenuModel model = this;
            int pairStart = dynamicStart + dynamicCount;
            boolean isPair = target >= pairStart && focus < pairStart + model.pairCount;
            if (!isPair) break;
            this.selected = this.focus;
            this.select(this.focus);
            int pairIndex = this.focus;
            MenuModel owner = this;
            if (owner.viewController.checkCondition(pairIndex)) {
                owner.handleInput(owner.actions[0]);
                continue;
            }
            owner.handleInput(owner.actions[1]);
        }
        this.selected = savedFocus;
        MenuModel menu = this;
        this.imageSteps = 0;

        // kind of the page being entered
        byte focusKind = this.kinds[this.focus];

        // kind of the page being left, -1 if none
        byte selectedKind;
        // A changed menu or a missing old page counts as a new kind, so the whole kind is queued.
        if (this.changed || this.selected == -1) {
            selectedKind = -1;
        } else {
            selectedKind = this.kinds[this.selected];
        }

        if (focusKind != -1 && focusKind != selectedKind) {

            // Image steps are counted only when the new kind shares no group with the old one.
            if (!GameScreen.sharesGroup(focusKind, selectedKind)) {
                this.imageSteps = this.viewController.getImageSteps(focusKind);
            }

            // collect the pages of the new kind whose views still have to be built
            Vector loadQueue = new Vector();
            // Queues used static pages of the new kind whose view is missing, or all of them when
            // changed.
            for(int index = 0; index < this.kinds.length; index++) {
                if (this.kinds[index] == focusKind &&
                        this.isLoaded(index) &&
                        (this.views[index] == null || this.changed) &&
                        GameScreen.isPageUsed(index)) {
                    loadQueue.addElement(new Short( (short) index));
                }
            }


            int size = loadQueue.size();
            this.pendingViews = new short[size];

            for (int index = 0; index < size; index++) {
                this.pendingViews[index] = (Short)loadQueue.elementAt(index);
            }
        } else {
            // Same kind as before: only the target page itself may need a view.
            int focused = this.focus;
            if (this.isLoaded(focused) && this.views[focused] == null) {
                this.pendingViews = new short[]{(short) focused};
            } else {
                this.pendingViews = new short[0];
            }
        }




        // total amount of work used for progress reporting
        menu.screenSteps = menu.viewController.getLoadSteps(menu.focus);
        // For example 6 image steps, 3 screen steps and 2 pending views give total 11.
        menu.total = menu.imageSteps + menu.screenSteps + menu.pendingViews.length;
        menu.progressBase = 75;
        this.update();
    }

    private boolean isLoaded( int index )
    {
        return index < staticCount;
    }

    private void select( int index )
    {
        actions = pairs[ index - dynamicEnd ];
        fadeable = false;
    }

    /**
     * Reads count records of a big-endian 4-byte id plus a type byte and returns the offset after
     * them; count 3 from offset 10 returns 25. graphics[0] gets a GraphicSet if any type is 2 or
     * 3, else images[0] gets an Image array; both stay null when every id is -1. Lookups go
     * through imageCache, which must hold a table first.
     */
    static int loadImages( byte[ ] bytes, int offset, int count, Image[ ][ ] images, GraphicSet[ ] graphics )
    {
        images[ 0 ] = null;
        graphics[ 0 ] = null;
        int[ ] ids = new int[ count ];
        byte[ ] types = new byte[ count ];
        int anyValid = 0;
        int anyGraphic = 0;
        for ( int i = 0; i < count; i++ )
        {
            ids[ i ] = readInt( bytes, offset );
            offset += 4;
            // Once set to 1 a flag stays 1, recording whether any record qualifies.
            anyValid = anyValid != 0 || ids[ i ] != -1 ? 1 : 0;
            types[ i ] = bytes[ offset++ ];
            anyGraphic = anyGraphic != 0 || types[ i ] == 2 || types[ i ] == 3 ? 1 : 0;
        }
        if ( anyValid != 0 )
        {
            if ( anyGraphic != 0 )
            {
                Graphic[ ] parts = new Graphic[ count ];
                for ( int i = 0; i < count; i++ )
                {
                    int id = ids[ i ];
                    Integer key = new Integer( id );
                    Graphic part;
                    part = ( Graphic ) imageCache.get( key );
                    if ( part == null )
                    {
                        part = new Graphic( Resources.loadImage( id ) );
                        imageCache.put( key, part );
                    }
                    parts[ i ] = part;
                }
                graphics[ 0 ] = new GraphicSet( parts, true );
            }
            else
            {
                images[ 0 ] = new Image[ count ];
                for ( int i = 0; i < count; i++ )
                {
                    int id = ids[ i ];
                    Integer key = new Integer( id );
                    Image image;
                    image = ( Image ) imageCache.get( key );
                    if ( image == null )
                    {
                        // Only types 0 and 1 are loaded; other types leave a null slot unless
                        // already cached.
                        if ( types[ i ] == 0 || types[ i ] == 1 )
                            image = Resources.loadImage( id );
                        if ( image != null )
                            imageCache.put( key, image );
                    }
                    images[ 0 ][ i ] = image;
                }
            }
        }
        return offset;
    }

    /**
     * Parses dynamic page i's table: a count byte, then one byte per entry with 255 as -1, so 02
     * 05 FF gives {5, -1}.
     */
    private void loadTable( int i )
    {
        byte[ ] bytes = data;
        int pointer = offsets[ staticCount + ( i - dynamicStart ) ];
        short[ ] table = new short[ bytes[ pointer++ ] & 0xff ];
        for ( int i2 = 0; i2 < table.length; pointer++, i2++ )
        {
            int value = bytes[ pointer ] & 0xff;
            table[ i2 ] = ( short ) ( value == 255 ? -1 : value );
        }
        itemLists[ i - dynamicStart ] = table;
    }

    // 255 marks an empty index
    static short toIndex( byte b )
    {
        // Masking turns a byte of -1 into 255, so 0 to 254 return unchanged and only 255 becomes
        // -1.
        short value;
        if ( ( value = ( short ) ( b & 0xff ) ) == 255 )
            return -1;
        return value;
    }

    public static int readInt( byte[ ] a, int off )
    {
        // Big-endian; the first byte needs no mask since its sign bits shift out, so 00 00 01 02
        // gives 258.
        return ( a[ off++ ] << 24 ) | ( ( a[ off++ ] & 0xff ) << 16 ) | ( ( a[ off++ ] & 0xff ) << 8 )
                | ( ( a[ off ] & 0xff ) << 0 );
    }

    final void handleInput( int action )
    {
        // The page on top of the back stack, or -1 when it is empty.
        short previous = -1;
        if ( historyTop > 0 )
            previous = history[ historyTop - 1 ];
        switch ( action )
        {
            case -1:
                return;
            // Follows the first entry of the current dynamic table; with no entries it ends below,
            // as -2 is no link index.
            case -2:
                if ( subItems != null && subItems.length > 0 )
                {
                    handleInput( subItems[ 0 ] );
                    return;
                }
                break;
            // Goes back one page by popping the history top into focus.
            case -3:
                navigating = false;
                focus = previous;
                historyTop--;
                return;
            default:
                break;
        }
        // Other negative actions do nothing.
        if ( action >= 0 )
        {
            short link;
            if ( ( link = links[ action ] ) != -1 )
            {
                navigating = true;
                focus = link;
                // Saves the cursor of the static page being left so a return can restore it.
                if ( isLoaded( selected ) )
                    savedStates[ selected ] = ( byte ) current.selected;
                // Linking to the page on top of the history counts as going back: pop instead of
                // push.
                if ( previous == link )
                {
                    navigating = false;
                    historyTop--;
                }
                else if ( fadeable )
                    history[ historyTop++ ] = ( short ) selected;
            }
            // The controller hears every non-negative action, linked or not.
            viewController.onMenuAction( action );
        }
    }

    /**
     * Disposes a static page's view and clears its slot; an unbuilt view is skipped.
     */
    private void release( int index )
    {
        if ( views[ index ] != null )
        {
            views[ index ].dispose( );
            views[ index ] = null;
        }
    }

    /**
     * Returns -1 outside state 3. Otherwise the first 100 minus progressBase percent track done
     * while not dirty, and the rest while dirty; with progressBase 75, total 10 and done 4 this
     * gives 10, or 25 + 30 = 55 when dirty.
     */
    public final int getProgress( )
    {
        int result = -1;
        if ( state == 3 )
        {
            if ( complete )
                return 100;
            int base = 100 - progressBase;
            if ( dirty )
                result = base + ( done * progressBase ) / total;
            else
                result = ( done * base ) / total;
        }
        return result;
    }



}
