/*
 * A menu or dialog widget: rows are set by index after init, then setBounds or setMaxSize runs
 * layout, which wraps text, stacks the rows and works out the scrolled view under the title. Key
 * and pointer input from keyEvent moves the selection, changes choice values and queues one
 * command pair, which update hands back once and then clears. paintAt draws the frame, the title
 * and the visible rows clipped to the view, plus a scroll bar when the content is taller than the
 * view. Rows whose key stays -1 are left out of layout, input and painting.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// menu/dialog widget: selectable lines, choice toggles, wrapped text blocks, in a box or over the full screen
public class Menu {
    static final int PAD = 4, ARROW = 8;
    /**
     * Shared by every menu and created on first use by style; they serve as the fallback when a
     * style slot is null.
     */
    static TextStyle light, dark;
    /**
     * selected is a row index; type picks the frame and whether a soft-key strip is reserved at
     * the bottom.
     */
    int itemCount, type, width, height, selected;
    int[] itemFlags, values, itemWidths;
    Animation[] itemIcons, choiceIcons;
    int[][] itemTimings;
    TextStyle[] itemStyles;
    /**
     * ox and oy hold the origin of the last paint, which pointer hits are measured from; off
     * centres short content in the view, and scroll is the content offset.
     */
    int x, y, ox, oy, time, scroll, off, viewY, viewH, contentH, titleAlign;
    /**
     * keys per row: -1 unused, 1 text block, 2 choice toggle, other values a selectable line;
     * pending is {row, command} waiting for update.
     */
    int[] keys, aligns, tops, heights, pending;
    String[] texts;
    String[][] lines, choices;
    Image[][] images, choiceImages;
    String title;
    Animation titleAnim;
    Image titleImage;
    TextStyle titleStyle, textStyle, normStyle, focusStyle;

    Menu() {
    }

    /**
     * Fills bands 4 pixels high, blending each 8-bit channel linearly from top to bottom across h
     * - 1; e.g. red 0 to 255 over h = 9 gives 255 * 4 / 8 = 127 in the band at i = 4.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int steps) {
        for (int i = 0; i < h; i += 4) {
            int c = 0;
            for (int s = 0; s < 24; s += 8) {
                int a = top >> s & 0xff;
                c |= a + ((bottom >> s & 0xff) - a) * i / Math.max(1, h - 1) << s;
            }
            g.setColor(c);
            g.fillRect(x, y + i, w, Math.min(4, h - i));
        }
    }

    void init(int a, int count, int c) {
        itemCount = count;
        itemFlags = new int[count];
        values = new int[Math.max(count, 6)];
        itemWidths = new int[count];
        itemIcons = new Animation[count];
        choiceIcons = new Animation[count];
        keys = new int[count];
        aligns = new int[count];
        tops = new int[count];
        heights = new int[count];
        texts = new String[count];
        lines = new String[count][];
        choices = new String[count][];
        images = new Image[count][];
        choiceImages = new Image[count][];
        // -1 marks a row that was never set, so a menu sized larger than its use still lays out
        // and paints only the rows filled in.
        for (int i = 0; i < count; i++) {
            keys[i] = -1;
        }
    }

    private void set(int i, int key, String text, int align) {
        keys[i] = key;
        // A text block always gets a non-null string, since later code calls stringWidth on
        // texts[i] without a check.
        texts[i] = text == null && key == 1 ? "" : text;
        aligns[i] = align;
    }

    void setItem(int i, int key, String text, Animation image, int align) {
        set(i, key, text, align);
        itemIcons[i] = image;
    }

    void setItemImages(int i, int key, String text, Image[] images, int align) {
        set(i, key, text, align);
        this.images[i] = images;
    }

    void setChoiceItem(int i, String text, Image[] images, String[] choices, Image[] labels, int align) {
        set(i, 2, text, align);
        this.images[i] = images;
        this.choices[i] = choices;
        choiceImages[i] = labels;
        // The value slot is as wide as the widest label string or image, measured with the style
        // in place now, so rowWidth and paintItem keep the same width for every value.
        int w = 0;
        for (int k = 0; choices != null && k < choices.length; k++) {
            w = Math.max(w, style(normStyle).stringWidth(choices[k]));
        }
        for (int k = 0; labels != null && k < labels.length; k++) {
            w = Math.max(w, labels[k].getWidth());
        }
        itemWidths[i] = w;
    }

    void setTitle(String text, Animation image, int align) {
        title = text;
        titleAnim = image;
        titleImage = null;
        titleAlign = align;
    }

    void setTitleImage(String text, Image image, int align) {
        // setTitle clears titleImage, so the image has to be stored after that call.
        setTitle(text, null, align);
        titleImage = image;
    }

    void setType(int t) {
        type = t;
    }

    void setStyles(TextStyle title, TextStyle text, TextStyle norm, TextStyle focus) {
        titleStyle = title != null ? title : titleStyle;
        textStyle = text != null ? text : textStyle;
        normStyle = norm != null ? norm : normStyle;
        focusStyle = focus != null ? focus : focusStyle;
        // A null argument keeps the old style; layout runs again only once a width is set, because
        // text wrapping depends on it.
        if (width > 0) {
            layout();
        }
    }

    void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        layout();
    }

    void setMaxSize(int w, int h, boolean b) {
        // getPreferredHeight sets width itself and runs layout at that width before the height is
        // read.
        width = getPreferredWidth(w);
        height = getPreferredHeight(width, h);
        layout();
    }

    int getPreferredWidth(int maxW) {
        int w = titleAnim != null ? titleAnim.getWidth() : titleImage != null ? titleImage.getWidth()
                : title != null ? style(titleStyle).stringWidth(title) : 0;
        for (int i = 0; i < itemCount; i++) {
            if (isText(i)) {
                String[] p = Platform.split(texts[i] == null ? "" : texts[i], '\n');
                for (int k = 0; k < p.length; k++) {
                    w = Math.max(w, style(textStyle).stringWidth(p[k]));
                }
            } else if (keys[i] >= 0) {
                w = Math.max(w, rowWidth(i, style(focusStyle)) + 8);
            }
        }
        // The 3 extra pixels leave room for the scroll bar drawn at width - 3; e.g. a widest row
        // of 100 with PAD 4 gives 111, capped at maxW.
        return Math.min(maxW, w + 2 * PAD + 3);
    }

    int getPreferredHeight(int w, int maxH) {
        width = w;
        layout();
        // Also sets width and lays out again, so calling it changes the menu.
        return Math.min(maxH, viewY + contentH + PAD + bottom());
    }

    void setSelected(int i) {
        selected = i;
        // An unselectable index moves to the next selectable row after it, then wraps to the first
        // one; if there is none, the index is kept as given.
        if (!selectable(i)) {
            int j = next(i, 1);
            if ((j = j < 0 ? next(-1, 1) : j) >= 0) {
                selected = j;
            }
        }
        show(selected);
    }

    boolean isText(int i) {
        return keys[i] >= 0 && (keys[i] == 1 || itemFlags[i] == 1);
    }

    boolean selectable(int i) {
        return i >= 0 && i < itemCount && keys[i] >= 0 && !isText(i);
    }

    private int next(int from, int d) {
        for (int i = from + d; i >= 0 && i < itemCount; i += d) {
            if (selectable(i)) {
                return i;
            }
        }
        return -1;
    }

    private int bottom() {
        // Types 2, 4 and 5 leave no room for the soft-key strip.
        return type == 2 || type == 4 || type == 5 ? 0 : Platform.getSoftKeyHeight();
    }

    private TextStyle style(TextStyle s) {
        if (light == null) {
            try {
                Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                light = new TextStyle(null, null, f, 0xffffff, -1);
                dark = new TextStyle(null, null, f, 0, -1);
            } catch (IOException e) {
            }
        }
        // A missing style falls back to black text on the white-box types 4 and 5, and to white
        // text on the others.
        return s != null ? s : type == 4 || type == 5 ? dark : light;
    }

    private void text(Graphics g, TextStyle s, String str, int x, int y, int anchor) {
        if (s == light) {
            // White text gets a black copy one pixel down and right as a shadow.
            dark.drawString(g, str, x + 1, y + 1, anchor);
        }
        s.drawString(g, str, x, y, anchor);
    }

    private Image image(int i, boolean f) {
        Image[] a = images[i];
        // A second image, when there is one, is the focused look of the row.
        return a == null || a.length == 0 ? null : a[f && a.length > 1 ? 1 : 0];
    }

    private int iconWidth(int i) {
        return itemIcons[i] != null ? itemIcons[i].getWidth() : image(i, false) != null ? image(i, false).getWidth() : 0;
    }

    private int rowWidth(int i, TextStyle s) {
        int w = iconWidth(i), tw = texts[i] != null ? s.stringWidth(texts[i]) : 0;
        // The 4-pixel gap is added only when both icon and text are there; e.g. icon 16 and text
        // 40 give 60, and a choice with a 30-pixel slot adds 4 + 30 + 16 for 110.
        w += w > 0 && tw > 0 ? 4 + tw : tw;
        return keys[i] == 2 ? w + 4 + itemWidths[i] + 2 * ARROW : w;
    }

    void layout() {
        int fh = style(textStyle).getHeight(), t = 0;
        for (int i = 0; i < itemCount; i++) {
            int h = 0;
            if (isText(i)) {
                // Text blocks wrap to the same inner width that getPreferredWidth adds back: the
                // box minus padding and the scroll-bar strip.
                lines[i] = wrap(texts[i], width - 2 * PAD - 3, style(textStyle));
                h = lines[i].length * fh + 2;
            } else if (keys[i] >= 0) {
                h = itemIcons[i] != null ? itemIcons[i].getHeight() : image(i, false) != null ? image(i, false).getHeight() : 0;
                // A line row is at least one focus-font line tall, plus 4 for the focus frame.
                h = Math.max(h, style(focusStyle).getHeight()) + 4;
            }
            tops[i] = t;
            heights[i] = h;
            t += h;
        }
        contentH = t;
        t = titleAnim != null ? titleAnim.getHeight() : titleImage != null ? titleImage.getHeight()
                : title != null ? style(titleStyle).getHeight() : -PAD;
        viewY = 2 * PAD + t;
        viewH = Math.max(0, height - viewY - PAD - bottom());
        // E.g. height 200, a 12-pixel title and no soft-key strip give viewY 20 and viewH 176; 100
        // pixels of content then sit 38 pixels lower, centred.
        off = Math.max(0, viewH - contentH) / 2;
        // Clamps the old scroll again, since the content or view height may have shrunk.
        scrollTo(scroll);
    }

    static String[] wrap(String s, int w, TextStyle st) {
        Vector v = new Vector();
        s = s == null ? "" : s;
        int n = s.length();
        // Each newline-separated paragraph is wrapped on its own; an empty string still yields one
        // empty line.
        for (int start = 0; start <= n; ) {
            int nl = s.indexOf('\n', start), ls = start;
            nl = nl < 0 ? n : nl;
            do {
                int end = ls, brk = -1;
                // Grows the line while the text up to end still fits, remembering the last space
                // seen.
                while (end < nl && st.stringWidth(s.substring(ls, end + 1)) <= w) {
                    brk = s.charAt(end) == ' ' ? end : brk;
                    end++;
                }
                // A line stopped inside a word breaks back at its last space; e.g. "ab cd" with
                // room for four characters stops at 'd' and breaks at index 2, giving "ab" and
                // then "cd".
                if (end < nl && s.charAt(end) != ' ' && brk > ls) {
                    end = brk;
                }
                // At least one character is taken even if it does not fit, so the loop always
                // advances.
                end = end == ls && end < nl ? end + 1 : end;
                v.addElement(s.substring(ls, end).trim());
                for (ls = end; ls < nl && s.charAt(ls) == ' '; ls++) {
                }
            } while (ls < nl);
            start = nl + 1;
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    private boolean scrollTo(int s) {
        int old = scroll;
        // When the content is shorter than the view, the upper limit is negative and the result
        // becomes 0; the return value tells callers whether anything moved.
        scroll = Math.max(0, Math.min(s, contentH - viewH));
        return scroll != old;
    }

    private void show(int i) {
        if (selectable(i)) {
            // Scrolls just enough to fit the row: up to its top if it lies above the view, down so
            // its bottom meets the view bottom if it lies below.
            scrollTo(Math.max(Math.min(scroll, tops[i]), tops[i] + heights[i] - viewH));
        }
    }

    private void command(int c) {
        // A menu with no selectable rows reports row 0.
        pending = new int[]{next(-1, 1) < 0 ? 0 : selected, c};
    }

    private void change(int d) {
        int n = choices[selected] != null ? choices[selected].length
                : choiceImages[selected] != null ? choiceImages[selected].length : 2;
        // Wraps within n values, where n is 2 when there are no labels; a negative value counts as
        // 0, e.g. n = 3 and value 2 with d = 1 gives 0.
        values[selected] = (Math.max(0, values[selected]) + d + n) % n;
        command(1);
    }

    void keyEvent(int code, int action) {
        if (action == 3) {
            // The pointer position comes packed in code, x in the upper 16 bits and y in the lower
            // 16, and is made relative to the last painted origin.
            int z = Platform.getPointerZone(code), px = (code >> 16) - ox, py = (code & 0xffff) - oy;
            if (z != 0) {
                command(z);
            } else if (px >= 0 && px < width && py >= 0 && py < height) {
                // Without selectable rows, any tap inside the box confirms.
                if (next(-1, 1) < 0) {
                    command(1);
                }
                if (py < viewY || py >= viewY + viewH) {
                    return;
                }
                // Turns the screen y into a content y, the same space as tops.
                py -= viewY + off - scroll;
                for (int i = 0; i < itemCount; i++) {
                    if (selectable(i) && py >= tops[i] && py < tops[i] + heights[i]) {
                        selected = i;
                        if (keys[i] == 2) {
                            change(1);
                        } else {
                            command(1);
                        }
                    }
                }
            }
            return;
        }
        if (action != 0) {
            return;
        }
        int k = Platform.getGameKey(code);
        boolean choice = selectable(selected) && keys[selected] == 2;
        if (k == 50 || k == 56) {
            int d = k == 50 ? -1 : 1, j = next(selected, d);
            // With no further row in that direction, the view scrolls one text line; only when
            // scrolling cannot move does the selection wrap to the other end.
            if (j < 0 && !scrollTo(scroll + d * style(textStyle).getHeight())) {
                j = next(d > 0 ? -1 : itemCount, d);
            }
            if (j >= 0) {
                selected = j;
                show(j);
            }
        } else if (choice && (k == 52 || k == 54 || k == 53 || k == -6)) {
            change(k == 52 ? -1 : 1);
        } else if (k == 53 || k == -6) {
            command(1);
        } else if (k == -7) {
            command(2);
        }
    }

    int[] update(int dt) {
        time += dt;
        if (titleAnim != null) {
            titleAnim.update(dt);
        }
        // The pending command is handed out once; a second call returns null until new input
        // arrives.
        int[] r = pending;
        pending = null;
        return r;
    }

    void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    void paintAt(Graphics g, int dx, int dy) {
        // The origin is saved in ox and oy for pointer hit tests, so taps are matched against
        // where the menu was last painted.
        int bx = ox = x + dx, by = oy = y + dy, cx = bx + width / 2, l = bx + PAD;
        if (type == 4 || type == 5) {
            g.setColor(0xffffff);
            g.fillRect(bx, by, width, height);
            g.setColor(0);
            g.drawRect(bx, by, width - 1, height - 1);
        } else if (type == 2) {
            g.setColor(0xffffff);
            g.drawRect(bx, by, width - 1, height - 1);
        }
        int ty = by + PAD, a = titleAlign == -1 ? Graphics.LEFT : Graphics.HCENTER, ax = a == Graphics.LEFT ? l : cx;
        if (titleAnim != null) {
            titleAnim.paint(g, a == Graphics.LEFT ? l + titleAnim.getWidth() / 2 : cx, ty + titleAnim.getHeight() / 2);
        } else if (titleImage != null) {
            g.drawImage(titleImage, ax, ty, Graphics.TOP | a);
        } else if (title != null) {
            text(g, style(titleStyle), title, ax, ty, Graphics.TOP | a);
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int vy = by + viewY, base = vy + off - scroll;
        g.clipRect(bx, vy, width, viewH);
        for (int i = 0; i < itemCount; i++) {
            int ry = base + tops[i];
            // Rows never set and rows wholly outside the view are skipped.
            if (keys[i] < 0 || ry + heights[i] < vy || ry > vy + viewH) {
                continue;
            }
            if (isText(i)) {
                TextStyle s = style(textStyle);
                for (int k = 0; k < lines[i].length; k++) {
                    a = aligns[i] == -1 ? Graphics.LEFT : Graphics.HCENTER;
                    text(g, s, lines[i][k], a == Graphics.LEFT ? l : cx, ry + 1 + k * s.getHeight(), Graphics.TOP | a);
                }
            } else {
                paintItem(g, i, bx, ry);
            }
        }
        // The caller's clip comes back before the scroll bar, which lies outside the view's clip.
        g.setClip(clipX, clipY, clipW, clipH);
        if (contentH > viewH && viewH > 0) {
            // The thumb grows with the visible share of content, at least 4 pixels; e.g. viewH 100
            // and contentH 400 give 25, and scroll 150 of 300 puts it 37 pixels down.
            int h = Math.max(4, viewH * viewH / contentH);
            g.setColor(style(textStyle).color);
            g.fillRect(bx + width - 3, vy + scroll * (viewH - h) / (contentH - viewH), 2, h);
        }
    }

    private void paintItem(Graphics g, int i, int bx, int ry) {
        boolean f = i == selected;
        TextStyle s = style(f ? focusStyle : normStyle);
        int[] t = itemTimings != null ? itemTimings[i] : null;
        if (t != null && itemStyles != null && itemStyles[i] != null) {
            int sum = 0, k = 0;
            for (int j = 0; j < t.length; j++) {
                sum += t[j];
            }
            // The timings are alternating phases over time; an even phase uses the row's own
            // style. E.g. {300, 200} at time 650 gives m = 150, phase 0, the row style; at 400 it
            // gives phase 1, the normal style.
            for (int m = time % sum; m >= t[k]; k++) {
                m -= t[k];
            }
            s = (k & 1) == 0 ? itemStyles[i] : s;
        }
        int h = heights[i], my = ry + h / 2, w = rowWidth(i, s), iw = iconWidth(i);
        // Left-aligned rows start just inside the padding; other rows centre on their own width.
        int px = aligns[i] == -1 ? bx + PAD + 2 : bx + (width - w) / 2;
        if (f) {
            g.setColor(s.color);
            g.drawRoundRect(bx + 2, ry + 1, width - 8, h - 3, 6, 6);
        }
        if (itemIcons[i] != null) {
            itemIcons[i].paint(g, px + iw / 2, my);
        } else if (image(i, f) != null) {
            g.drawImage(image(i, f), px, my, Graphics.LEFT | Graphics.VCENTER);
        }
        if (texts[i] != null) {
            text(g, s, texts[i], px + (iw > 0 ? iw + 4 : 0), my - s.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (keys[i] == 2) {
            // The value is centred in the slot at the right end of the row, which rowWidth added.
            int cw = itemWidths[i] + 2 * ARROW, c = px + w - cw / 2, v = Math.max(0, values[i]);
            if (choiceIcons[i] != null) {
                choiceIcons[i].selectFrame(v);
                choiceIcons[i].paint(g, c, my);
            } else if (choiceImages[i] != null) {
                g.drawImage(choiceImages[i][v % choiceImages[i].length], c, my, Graphics.HCENTER | Graphics.VCENTER);
            } else if (choices[i] != null) {
                text(g, s, choices[i][v % choices[i].length], c, my - s.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
            if (f) {
                g.setColor(s.color);
                int lx = c - cw / 2, rx = c + cw / 2;
                g.fillTriangle(lx, my, lx + 4, my - 4, lx + 4, my + 4);
                g.fillTriangle(rx, my, rx - 4, my - 4, rx - 4, my + 4);
            }
        }
    }

    void reset() {
        time = 0;
        scroll = 0;
        pending = null;
        // Reselects after the reset so the selection is valid and shown at scroll 0.
        setSelected(selected);
    }

    void dispose() {
        // Drops image and animation references; the row texts and layout stay.
        for (int i = 0; i < itemCount; i++) {
            images[i] = choiceImages[i] = null;
            itemIcons[i] = choiceIcons[i] = null;
        }
        titleAnim = null;
        titleImage = null;
        pending = null;
    }
}
