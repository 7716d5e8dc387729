/*
 * Unit checks of the Menu widget built directly, without pages. They cover selection over a sparse
 * set of slots with wrap-around, choice items reporting a command, text wrapping and scrolling,
 * and pointer hit zones. Each test fills a Menu, sends it events through keyEvent and reads
 * update. update returns an {item, action} pair once for a pending event and null when none is
 * pending. The emulator starts once before all tests for the fonts and Platform that Menu uses.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// rules of the Menu widget that the pages rest on (fonts and Platform need the emulator)
public class MenuTest {
    @BeforeClass
    public static void device() throws Exception {
        Emu.start();
    }

    /**
     * Builds a list with count slots where only the indices in present hold an item; selection
     * passes over the empty ones.
     */
    static Menu list(int count, int[] present) {
        Menu m = new Menu();
        m.init(1, count, 3);
        for (int i = 0; i < present.length; i++) {
            m.setItem(present[i], 0, "Item " + present[i], null, 0);
        }
        m.setType(1);
        m.setBounds(0, 0, 176, 220);
        return m;
    }

    @Test
    public void selectionSkipsHolesAndWraps() {
        Menu m = list(6, new int[]{0, 2, 5});
        // Asking for empty slot 1 moves the selection on to the next filled slot, 2.
        m.setSelected(1);
        assertEquals(2, m.selected);
        m.keyEvent(Emu.DOWN, 0);
        assertEquals(5, m.selected);
        // From the last filled slot 5, DOWN wraps to 0 and UP wraps back to 5.
        m.keyEvent(Emu.DOWN, 0);
        assertEquals(0, m.selected);
        m.keyEvent(Emu.UP, 0);
        assertEquals(5, m.selected);
        // FIRE reports action 1 on item 5; the second update returns null because the event was
        // consumed.
        m.keyEvent(Emu.FIRE, 0);
        assertArrayEquals(new int[]{5, 1}, m.update(10));
        assertNull(m.update(10));
        // SOFT2 would report action 2, but reset drops the pending event and keeps the selection.
        m.keyEvent(Emu.SOFT2, 0);
        m.reset();
        assertNull(m.update(10));
        assertEquals(5, m.selected);
    }

    @Test
    public void choiceChangeReportsItsCommand() {
        Menu m = list(6, new int[]{0});
        m.setChoiceItem(5, "Hints", null, new String[]{"Off", "On"}, null, 0);
        m.setBounds(0, 0, 176, 220);
        // -1 means no choice yet. RIGHT moves it to 1, and FIRE steps past the last of the two
        // options back to 0. Each change is reported as action 1 on item 5.
        m.values[5] = -1;
        m.setSelected(5);
        m.keyEvent(Emu.RIGHT, 0);
        assertEquals(1, m.values[5]);
        assertArrayEquals(new int[]{5, 1}, m.update(10));
        m.keyEvent(Emu.FIRE, 0);
        assertEquals(0, m.values[5]);
        assertArrayEquals(new int[]{5, 1}, m.update(10));
    }

    @Test
    public void textWrapsAndScrolls() {
        Menu m = new Menu();
        m.init(1, 1, 3);
        // Type 2 is a text page; one item holds forty words, then a newline and "last".
        m.setType(2);
        String s = "";
        for (int i = 0; i < 40; i++) {
            s += "word" + i + " ";
        }
        m.setItem(0, 1, s + "\nlast", null, 0);
        m.itemFlags[0] = 1;
        // A 120 by 80 limit wraps the text to more than five lines, each within the width less
        // padding on both sides. The newline puts "last" on its own final line.
        m.setMaxSize(120, 80, false);
        assertTrue(m.width <= 120 && m.height <= 80);
        assertTrue(m.lines[0].length > 5);
        assertEquals("last", m.lines[0][m.lines[0].length - 1]);
        for (int i = 0; i < m.lines[0].length; i++) {
            assertTrue(Menu.light.stringWidth(m.lines[0][i]) <= m.width - 2 * Menu.PAD);
        }
        // In text mode DOWN scrolls and reports nothing; FIRE reports {0, 1} and SOFT2 {0, 2}.
        assertEquals(0, m.scroll);
        m.keyEvent(Emu.DOWN, 0);
        assertTrue(m.scroll > 0);
        assertNull(m.update(10));
        m.keyEvent(Emu.FIRE, 0);
        assertArrayEquals(new int[]{0, 1}, m.update(10));
        m.keyEvent(Emu.SOFT2, 0);
        assertArrayEquals(new int[]{0, 2}, m.update(10));
    }

    @Test
    public void pointerZones() {
        Menu m = list(4, new int[]{0, 1, 3});
        // Painting sets viewY, off, tops and heights, which pointer hits are measured against.
        m.paintAt(Image.createImage(176, 220).getGraphics(), 0, 0);
        // A pointer event packs x into the high 16 bits and y into the low, sent with mode 3. This
        // tap hits x 88 at the vertical middle of item 3.
        int y = m.viewY + m.off + m.tops[3] + m.heights[3] / 2;
        m.keyEvent(88 << 16 | y, 3);
        assertEquals(3, m.selected);
        assertArrayEquals(new int[]{3, 1}, m.update(10));
        // -7 reports action 2 like SOFT2, and a tap at x 10, y 215 near the bottom reports action
        // 1 on the selected item.
        m.keyEvent(-7, 3);
        assertArrayEquals(new int[]{3, 2}, m.update(10));
        m.keyEvent(10 << 16 | 215, 3);
        assertArrayEquals(new int[]{3, 1}, m.update(10));
        // a tap on the title of a scrolled list picks no item hidden under it
        m = list(30, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19});
        m.setTitle("Title", null, 0);
        m.setBounds(0, 0, 176, 220);
        // Selecting item 19 scrolls the list under the title. A tap at half of viewY then neither
        // changes the selection nor reports anything.
        m.setSelected(19);
        assertTrue(m.scroll > 0);
        m.keyEvent(88 << 16 | m.viewY / 2, 3);
        assertEquals(19, m.selected);
        assertNull(m.update(10));
    }
}
