/*
 * Static gateway to the device. It covers screen size from Engine.instance, key and pointer
 * mapping, and a string table loaded lazily from /strings_<code>.txt with {i} formatting. It also
 * reads application properties, accesses single-record RecordStores, lazily creates the
 * Leaderboard and Store singletons, and remembers the volume and music state. getString loads the
 * strings on first use and takes the language from config 7 when it is set.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// device services: screen, keys, strings, records, config and the sound state
public final class Platform {
    private static final String[][] languages = {{"English", "en"}, {"Deutsch", "de"}};
    private static int language;
    private static Hashtable strings = new Hashtable();
    private static int volume = -1;
    static int musicId = -1;
    static int musicLoops;
    static int[] softKeys = {-1, -1, -1, -1};
    private static Leaderboard leaderboard;
    private static Store store;

    static int getWidth() {
        return Engine.instance.getWidth();
    }

    static int getHeight() {
        return Engine.instance.getHeight();
    }

    static int getSoftKeyHeight() {
        // A fixed 16-pixel soft key bar, used by the pointer hit tests and layouts.
        return 16;
    }

    // string id of the label on soft key 1 (left) or 3 (right), -1 for none
    static int getSoftKey(int key) {
        return softKeys[key];
    }

    /**
     * Maps the negative direction and fire codes onto the number-key codes 50, 56, 52, 54 and 53,
     * so callers test one set of codes; all other codes pass through unchanged.
     */
    static int getGameKey(int code) {
        switch (code) {
            case -1:
                return 50;
            case -2:
                return 56;
            case -3:
                return 52;
            case -4:
                return 54;
            case -5:
                return 53;
            default:
                return code;
        }
    }

    // a pointer code is x << 16 | y, or a soft key code: 0 the screen, 1 left soft key, 2 right soft key
    static int getPointerZone(int code) {
        if (code < 0) {
            // Any negative code other than -6 counts as the right soft key.
            return code == -6 ? 1 : 2;
        }
        // Points above the soft key bar belong to the screen; below it, the bar splits into
        // halves, e.g. on a 240-wide screen x 100 is the left key.
        if ((code & 0xffff) < getHeight() - getSoftKeyHeight()) {
            return 0;
        }
        return (code >> 16) < getWidth() / 2 ? 1 : 2;
    }

    static String[][] getLanguages() {
        return languages;
    }

    static int getLanguage() {
        // Forces the lazy string load, so the language reflects config 7 before it is read.
        if (strings.isEmpty()) {
            getString(0);
        }
        return language;
    }

    static void setLanguage(String code) {
        for (int i = 0; i < languages.length; i++) {
            // An unknown code keeps the previous language, which is then loaded.
            if (languages[i][1].equals(code)) {
                language = i;
            }
        }
        strings.clear();
        byte[] data = Resources.readFile("/strings_" + languages[language][1] + ".txt");
        String[] lines;
        try {
            // Decodes the file as UTF-8, falling back to the default charset if that throws.
            lines = split(new String(data, 0, data.length, "UTF-8"), '\n');
        } catch (Exception ex) {
            lines = split(new String(data), '\n');
        }
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // Lines without '=', or starting with it, are skipped; the text before '=' must parse
            // as an integer.
            if (eq > 0) {
                String text = lines[i].substring(eq + 1);
                int nl;
                // Each two-character sequence of backslash and n in the file becomes a real line
                // break.
                while ((nl = text.indexOf("\\n")) >= 0) {
                    text = text.substring(0, nl) + '\n' + text.substring(nl + 2);
                }
                strings.put(new Integer(Integer.parseInt(lines[i].substring(0, eq).trim())), text);
            }
        }
    }

    static String getString(int id) {
        if (strings.isEmpty()) {
            String preset = getConfig(7); // a language code: the preset language
            setLanguage(preset != null ? preset.trim() : languages[language][1]);
        }
        // Unknown ids give null.
        return (String) strings.get(new Integer(id));
    }

    // replaces {i} with args[i]
    static String format(String pattern, String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Only the first occurrence of each placeholder is replaced.
            int at = pattern.indexOf("{" + i + "}");
            if (at >= 0) {
                pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + 3);
            }
        }
        return pattern;
    }

    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The tail after the last separator is always added, so "a,,b" gives three parts and an
        // empty text gives one empty part.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static String getAppProperty(String name) {
        return DCWall2.instance.getAppProperty(name);
    }

    static String getConfig(int id) {
        return getAppProperty("DCHOC-" + id);
    }

    static String getBonusText() {
        return getConfig(23);
    }

    static void initScreen(int title, int text, Object owner, int flags) {
    }

    static byte[] loadResource(int id) {
        return Resources.loadData(id);
    }

    static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Only record 1 is used; an empty or missing store gives null.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    // null data deletes the record
    static void saveRecord(String name, byte[] data, int mode) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The first save adds record 1, and later saves overwrite it; failures are swallowed.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static Leaderboard getLeaderboard() {
        if (leaderboard == null) {
            leaderboard = new Leaderboard();
        }
        return leaderboard;
    }

    static Store getStore() {
        if (store == null) {
            store = new Store();
        }
        return store;
    }

    // nothing is audible: only the sound state is kept
    static int getVolume() {
        if (volume < 0) {
            byte[] saved = loadRecord("volume");
            // The volume is read from its store once, defaulting to 3, then cached.
            volume = saved != null ? saved[0] : 3;
        }
        return volume;
    }

    static void setVolume(int v) {
        volume = v;
        saveRecord("volume", new byte[]{(byte) v}, 1);
    }

    static void playMusic(int id, int loops) {
        musicId = id;
        musicLoops = loops;
    }

    static void stopMusic() {
        musicId = -1;
    }

    static void playSound(int id, int loops) {
    }

    static void stopSound() {
    }
}
