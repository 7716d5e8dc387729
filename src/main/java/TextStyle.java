import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a font and a colour to draw text with, and an outline colour (-1 none) drawn as a shadow
public final class TextStyle {
    Font font;
    int color;
    int outline;

    TextStyle(Object glyphs, Object widths, Font font, int color, int outline) throws IOException {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    final int getHeight() {
        return font.getHeight();
    }

    final int stringWidth(String text) {
        return font.stringWidth(text);
    }
}
