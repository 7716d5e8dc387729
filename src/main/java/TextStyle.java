import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a font and a colour to draw text with
public final class TextStyle {
    Font font;
    int color;

    TextStyle(Object glyphs, Object widths, Font font, int color, int outline) throws IOException {
        this.font = font;
        this.color = color;
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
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
