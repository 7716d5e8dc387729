/*
 * Reads classpath resources into byte arrays and builds placeholder art. /art.txt is parsed once
 * into a table keyed by group << 16 | index, and each entry is the six-int spec that Animation and
 * loadImage use. loadImage paints a solid box of that size and colour. Also gives sine and cosine
 * in 20.12 fixed point.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// resource loading: data files, and the placeholder art listed in /art.txt
public final class Resources {
    private static Hashtable art;

    // raw bytes of /data/<id>.bin, or null
    static byte[] loadData(int id) {
        return readFile("/data/" + id + ".bin");
    }

    static byte[] readFile(String name) {
        try {
            InputStream in = Resources.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reading stops at the end-of-stream marker -1, or on a zero-length read.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    // the art table entry {width, height, frames, frame ms, colour, flags} of a resource id
    static Object load(int id) {
        if (art == null) {
            art = new Hashtable();
            // Each non-blank line that is not a '#' comment holds "group,index", then width,
            // height, frames, frame ms, a colour in hex after a two-character prefix, and flags.
            String[] lines = Platform.split(new String(readFile("/art.txt")), '\n');
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] f = Platform.split(line, ' ');
                String[] idPart = Platform.split(f[0], ',');
                int[] spec = new int[6];
                for (int j = 0; j < 6; j++) {
                    spec[j] = j == 4 ? Integer.parseInt(f[5].substring(2), 16) : Integer.parseInt(f[j + 1]);
                }
                // The two id parts form one key, e.g. "14,1" becomes 14 << 16 | 1 = 917505.
                art.put(new Integer(Integer.parseInt(idPart[0]) << 16 | Integer.parseInt(idPart[1])), spec);
            }
        }
        return art.get(new Integer(id));
    }

    static Object load(int id, boolean cached) {
        return load(id);
    }

    static Image loadImage(int id) {
        int[] spec = (int[]) load(id);
        Image image = Image.createImage(spec[0], spec[1]);
        Graphics g = image.getGraphics();
        g.setColor(spec[4]);
        g.fillRect(0, 0, spec[0], spec[1]);
        return image;
    }

    static void collectGarbage() {
        System.gc();
    }

    // angle in 1/65536 of a turn -> 20.12 fixed
    static int sin(int angle) {
        // A quarter turn, 16384, gives 4096 (1.0); adding 0.5 before floor rounds to the nearest
        // step, and cos shifts the angle by that quarter turn.
        return (int) Math.floor(Math.sin(angle * Math.PI / 32768) * 4096 + 0.5);
    }

    static int cos(int angle) {
        return sin(angle + 16384);
    }
}
