/*
 * Wraps an art-table entry {width, height, frames, frame ms, colour, flags} as a timed animation.
 * update advances a clock, and getFrameIndex turns that clock into a frame number. paint draws the
 * entry's colour box, offset by the SpriteFrame computed once in the constructor. Looping
 * animations wrap the clock; others run past the end and then report isFinished.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a placeholder animation: a filled rectangle per frame, centred on the point it is painted at
// (flag 2: hangs below it, flag 4: starts at it); flag 1 writes the frame number on it (digit fonts)
public final class Animation {
    private int[] spec;
    private boolean loop;
    private int time;
    private SpriteFrame frame = new SpriteFrame();

    Animation(Object resource, boolean loop) {
        spec = (int[]) resource;
        this.loop = loop;
        frame.width = spec[0];
        frame.height = spec[1];
        // Flag 4 puts the left edge at the paint point; otherwise the box shifts left by half its
        // width, e.g. width 21 gives -10.
        frame.x = (spec[5] & 4) != 0 ? 0 : -(spec[0] >> 1);
        frame.y = (spec[5] & 2) != 0 ? 0 : -(spec[1] >> 1);
    }

    final void update(int dt) {
        time += dt;
        // The modulo keeps the leftover time: with duration 300, time 350 wraps to 50, not 0.
        if (loop && time >= getDuration()) {
            time %= getDuration();
        }
    }

    final void setTime(int t) {
        time = t;
    }

    final void selectFrame(int i) {
        time = i * spec[3];
    }

    final int getDuration() {
        return spec[2] * spec[3];
    }

    final boolean isFinished() {
        return !loop && time >= getDuration();
    }

    private int getFrameIndex() {
        // Negative time clamps to frame 0, and time past the end holds the last frame; with 4
        // frames of 100 ms, time 450 gives frame 3.
        return Math.min(Math.max(time, 0) / spec[3], spec[2] - 1);
    }

    final SpriteFrame getFrame() {
        return frame;
    }

    final int getWidth() {
        return spec[0];
    }

    final int getHeight() {
        return spec[1];
    }

    final int getMaxWidth() {
        return spec[0];
    }

    final void paint(Graphics g, int x, int y) {
        g.setColor(spec[4]);
        g.fillRect(x + frame.x, y + frame.y, spec[0], spec[1]);
        if ((spec[5] & 1) != 0) {
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(String.valueOf(getFrameIndex()), x, y + frame.y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    final void dispose() {
    }
}
