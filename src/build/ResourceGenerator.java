import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the game's jar resources i, l, p, g0, g1, b0 and b1 from the plain text files of a
 * folder (tables.txt, strings.txt, images.txt, letters.txt, words.txt, puzzles.txt).
 * Usage: java src/build/ResourceGenerator.java SOURCE_DIR OUTPUT_DIR
 */
public class ResourceGenerator {

    /**
     * Set in main from args[0] and args[1]; every read and write below resolves against these two
     * folders.
     */
    static Path src;
    static Path dst;
    /** The 246-short table and the 70-int table of the file "i". */
    static short[] shortTable = new short[246];
    /**
     * Only slots 0..3, 55..63 and 67..69 are ever set; all other slots are written to "i" as 0.
     */
    static int[] intTable = new int[70];

    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        dst = Paths.get(args[1]);
        Files.createDirectories(dst);
        readTables();
        writeStrings();
        writeImages();
        // Runs after readTables because it needs the section and image-group bounds in
        // shortTable[33..40].
        writeBlobs();
        // "i" last: writeStrings and writeBlobs fill in intTable[].
        Out d = new Out();
        d.write(new byte[20]); // font header: no bitmap fonts
        for (short s : shortTable) {
            d.writeShort(s);
        }
        for (int v : intTable) {
            d.writeInt(v);
        }
        save("i", d);
    }

    /** Reads tables.txt into shortTable[]: keys, sections, image groups, transforms, menus, commands. */
    static void readTables() throws IOException {
        int pool = 0; // next free offset in the menu-group pool shortTable[73..144]
        for (String[] r : rows("tables.txt")) {
            // r[1] is parsed for every row kind, so each row needs at least two words. For
            // sections, images and transforms it is also the first value stored, because put
            // starts at r[1].
            int index = Integer.parseInt(r[1]);
            switch (r[0]) {
                case "keys":
                    for (int i = 2; i < r.length; i++) {
                        // One key per name after the index, stored from shortTable[index] on.
                        shortTable[index + i - 2] = (short) key(r[i]);
                    }
                    break;
                case "sections":
                    // Section s covers string slots shortTable[33+s] up to but not including
                    // shortTable[34+s]. shortTable[37] also sizes the string array in
                    // writeStrings.
                    put(33, r, 1);
                    break;
                case "images":
                    // Group n holds image ids shortTable[38+n] up to but not including
                    // shortTable[39+n].
                    put(38, r, 1);
                    break;
                case "transforms":
                    put(41, r, 1);
                    break;
                case "menu":
                    // group: type, title, item count, items
                    shortTable[145 + index] = (short) pool;
                    shortTable[73 + pool] = (short) Integer.parseInt(r[2]);
                    shortTable[74 + pool] = (short) Integer.parseInt(r[3]);
                    shortTable[75 + pool] = (short) (r.length - 4);
                    put(76 + pool, r, 4);
                    // A group takes 3 header shorts plus r.length - 4 items. Example: "menu 0 1 2
                    // 5 6" has 6 words and takes 5 shorts.
                    pool += r.length - 1;
                    break;
                case "command":
                    // record: kind, arg, visibility, name
                    put(158 + 4 * index, r, 2);
                    break;
                default:
                    throw new IllegalArgumentException("tables.txt: " + r[0]);
            }
        }
        // The check runs only after every row is stored, so by the time it throws, the overflow
        // has already written into slots from 145 on. It ends main before any file is saved.
        if (pool > 72) {
            throw new IllegalStateException("menus need " + pool + " shorts, the pool has 72");
        }
    }

    /** Stored key value: the phone's key code + 20, or 80 for no key. */
    static int key(String name) {
        String[] names = {"up", "down", "left", "right", "select", "softleft", "softright"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                // up gives -1 + 20 = 19 and softright gives -7 + 20 = 13, matching key codes
                // -1..-7.
                return -1 - i + 20;
            }
        }
        if (name.equals("none")) {
            return 80;
        }
        // For any other name, only its first character counts: "5" is 53 + 20 = 73.
        return name.charAt(0) + 20; // a digit
    }

    /** Puts the numbers r[from..] into shortTable[] from index at on. */
    static void put(int at, String[] r, int from) {
        for (int i = from; i < r.length; i++) {
            shortTable[at + i - from] = (short) Integer.parseInt(r[i]);
        }
    }

    /** Writes "l": every slot of every section as writeUTF, intTable[0..3] = each section's offset. */
    static void writeStrings() throws IOException {
        // Slots that strings.txt does not name stay "" and are still written.
        String[] text = new String[shortTable[37]];
        for (int k = 0; k < text.length; k++) {
            text[k] = "";
        }
        for (String line : Files.readAllLines(src.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            // Only a leading # marks a comment here, so a string can contain #, unlike the files
            // read through rows().
            if (line.length() > 0 && line.charAt(0) != '#') {
                // Each line is "slot text". A line with no space throws.
                int space = line.indexOf(' ');
                text[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1).replace("\\n", "\n");
            }
        }
        Out d = new Out();
        for (int s = 0; s < 4; s++) {
            // Byte offset of section s, taken before its first writeUTF.
            intTable[s] = d.size();
            for (int k = shortTable[33 + s]; k < shortTable[34 + s]; k++) {
                d.writeUTF(text[k]);
            }
        }
        save("l", d);
    }

    /** Writes the palette "p" and the image groups g0, g1: blank images of the listed sizes. */
    static void writeImages() throws IOException {
        int[][] image = new int[103][];
        Out palette = new Out();
        for (String[] r : rows("images.txt")) {
            if (r[0].equals("palette")) {
                palette.writeByte(1); // one bank
                // r.length counts the word "palette", which is the slot that stands for the
                // unstored colour 0. "palette 0F0 FFF" writes 3, then two shorts.
                palette.writeByte(r.length); // colours including colour 0, which is not stored
                for (int i = 1; i < r.length; i++) {
                    palette.writeShort(Integer.parseInt(r[i], 16));
                }
                continue;
            }
            // Either one id or an inclusive range "a-b". Ids above 102 throw.
            String[] ids = r[0].split("-");
            int last = Integer.parseInt(ids[ids.length - 1]);
            for (int id = Integer.parseInt(ids[0]); id <= last; id++) {
                // Width, height, and the colour index that fills every pixel.
                image[id] = new int[] {Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3])};
            }
        }
        save("p", palette);
        for (int n = 0; n < 2; n++) {
            Out d = new Out();
            for (int id = shortTable[38 + n]; id < shortTable[39 + n]; id++) {
                // An id with no line in images.txt becomes a 1 x 1 image of colour 0.
                int[] img = image[id] != null ? image[id] : new int[] {1, 1, 0};
                d.writeShort(img[0]);
                d.writeShort(img[1]);
                d.writeByte(0); // palette bank
                for (int i = 0; i < img[0] * img[1]; i++) {
                    d.writeByte(img[2]);
                }
                d.writeByte(0); // one byte the loader skips
            }
            save("g" + n, d);
        }
    }

    /**
     * Writes b0 (letter codes at 0, 85 letter values at 62, the bucket index at 402, 2499 puzzle
     * word ids at 16129) and b1 (the prefix-compressed dictionary), and their places into intTable[].
     */
    static void writeBlobs() throws IOException {
        List<String[]> letters = rows("letters.txt");
        int letterCount = letters.size();
        String codes = "";
        // 4998 bytes for 2499 two-byte word ids from offset 16129, 21127 bytes in all.
        ByteBuffer b0 = ByteBuffer.allocate(16129 + 4998);
        for (int i = 0; i < letterCount; i++) {
            // A letter's position in letters.txt is its code, and codes.indexOf maps a letter back
            // to it.
            char c = letters.get(i)[0].charAt(0);
            codes += c;
            b0.put(i, (byte) c);
            // values are indexed by position in the game's alphabet, which starts A..Z
            b0.putInt(62 + 4 * (c - 'A'), Integer.parseInt(letters.get(i)[1]));
        }
        // Dictionary: entry 0 is a dummy, then the words sorted. Each entry is a byte giving how
        // many letters it shares with the entry before, then its other letters.
        List<String> words = new ArrayList<String>();
        for (String[] r : rows("words.txt")) {
            words.add(r[0]);
        }
        Collections.sort(words);
        // The dummy is inserted after sorting, so it stays id 0 and the sorted words start at id
        // 1.
        words.add(0, "AA");
        int[] bucket = new int[letterCount * letterCount];
        for (int i = 0; i < bucket.length; i++) {
            bucket[i] = -1;
        }
        Map<String, Integer> ids = new HashMap<String, Integer>();
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        String prev = "";
        for (String w : words) {
            int shared = 0;
            // "CAT" after "CAR" shares 2: the entry is the byte 2, then "T".
            while (shared < prev.length() && shared < w.length() && prev.charAt(shared) == w.charAt(shared)) {
                shared++;
            }
            // a bucket, for the first two letters, points at the prefix byte of its first entry
            int b = codes.indexOf(w.charAt(0)) * letterCount + codes.indexOf(w.charAt(1));
            if (bucket[b] == -1) {
                // Sorting keeps all words with the same first two letters together, so the first
                // one seen marks the bucket's start. Buckets with no words stay -1.
                bucket[b] = dict.size();
            }
            // A word's id is its position in the dictionary, counting the dummy.
            ids.put(w, ids.size());
            dict.write(shared);
            dict.write(w.substring(shared).getBytes(StandardCharsets.US_ASCII));
            prev = w;
        }
        for (int i = 0; i < bucket.length; i++) {
            b0.putInt(402 + 4 * i, bucket[i]);
        }
        List<String[]> puzzles = rows("puzzles.txt");
        for (int i = 0; i < 2499; i++) {
            // puzzles.txt is cycled to fill all 2499 slots. An empty file throws
            // ArithmeticException.
            String w = puzzles.get(i % puzzles.size())[0];
            if (!ids.containsKey(w)) {
                throw new IllegalStateException("puzzles.txt: " + w + " is not in words.txt");
            }
            // Ids above 32767 are stored as negative shorts.
            b0.putShort(16129 + 2 * i, (short) (int) ids.get(w));
        }
        Files.write(dst.resolve("b0"), b0.array());
        Files.write(dst.resolve("b1"), dict.toByteArray());
        // File 1 is b1 and file 0 is b0.
        setTriple(55, 1, 0, dict.size());                     // dictionary
        setTriple(58, 0, 0, letterCount);                     // letter codes
        setTriple(61, 0, 402, letterCount * letterCount * 4); // bucket index
        setTriple(67, 0, 16129, 4998);                        // read and dropped by the game: the word ids
    }

    /** intTable[at..at+2] = (b file number, offset, size in bytes). */
    static void setTriple(int at, int file, int offset, int size) {
        intTable[at] = file;
        intTable[at + 1] = offset;
        intTable[at + 2] = size;
    }

    /** The lines of a file as words, without comments (from #) and blank lines. */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.length() > 0) {
                rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    /** A byte buffer to write big-endian data into. */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // out is the ByteArrayOutputStream handed to super in the constructor.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void save(String name, Out d) throws IOException {
        Files.write(dst.resolve(name), d.bytes());
    }
}
