/*
 * Turns plain-text asset sources into binary game data. main reads lang.txt first, because text 91
 * gives the number of question levels. It then fills one Pack from pack.txt, pictures.txt,
 * sprites.txt, questions.txt and ordering.txt, and serialises that Pack once at the end. Pack
 * holds numbered slots, which pack.txt must create before pictures or fonts are placed in them,
 * and named files, which are later keyed by String.hashCode. Checks throughout reject duplicate,
 * missing or out-of-range input with IllegalArgumentException.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game's resources from the plain-text sources in src/main/assets:
 * <pre>
 *   java src/build/BuildResources.java src/main/assets target/classes
 * </pre>
 * It writes /lang.dat (lang.txt), /1.pak (pack.txt, pictures.txt, sprites.txt, questions.txt,
 * ordering.txt) and the loose pictures of pictures.txt. Every picture is a flat-coloured
 * placeholder. The formats are those GameCanvas, SpriteSequence, TextUtil and Settings read.
 */
public class BuildResources {

    /**
     * Outputs are written as each stage finishes. A failure in a later source therefore leaves
     * lang.dat and any loose pictures already written, but no 1.pak.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: BuildResources <assets dir> <output dir>");
        }
        // Headless mode lets the BufferedImage and ImageIO work in png run without a display, so
        // it is set before any picture is built.
        System.setProperty("java.awt.headless", "true");
        Path in = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);

        String[] texts = readTexts(in.resolve("lang.txt"));
        Files.write(out.resolve("lang.dat"), langDat(texts));

        Pack pack = new Pack();
        // pack.txt must be read before pictures.txt. Its slots lines create the numbered entries
        // that "entry" pictures then fill, and set rejects any index outside them.
        readPackList(in.resolve("pack.txt"), pack);
        for (String[] f : lines(in.resolve("pictures.txt"))) {
            need(f, 4, "pictures.txt: WHERE NAME WIDTH HEIGHT COLOUR...");
            // Field 1 is the error label and, depending on field 0, a pack name, an entry index or
            // an output file name. For example, "loose a.png 20 10 FF0000" writes one 20x10 red
            // cell to a.png.
            byte[] png = png(Integer.parseInt(f[2]), Integer.parseInt(f[3]), colours(f, 4), f[1]);
            switch (f[0]) {
                case "pack" -> pack.put(f[1], png);
                case "entry" -> pack.set(Integer.parseInt(f[1]), png);
                case "loose" -> Files.write(out.resolve(f[1]), png);
                default -> throw new IllegalArgumentException("pictures.txt: unknown place " + f[0]);
            }
        }
        for (String[] f : lines(in.resolve("sprites.txt"))) {
            // For example, "hero,ghost 16 16 4 FF0000*4" gives both names the same 64x16 sheet of
            // four cells and the same descriptor, stored as NAME.sprite and NAME.png.
            need(f, 5, "sprites.txt: NAME[,NAME...] CELLW CELLH FRAMES COLOUR...");
            int cellW = Integer.parseInt(f[1]);
            int cellH = Integer.parseInt(f[2]);
            int[] cols = colours(f, 4);
            // The number of colours, not FRAMES, sets how many cells the sheet has; FRAMES only
            // picks which cells the animation shows.
            byte[] png = png(cellW * cols.length, cellH, cols, f[0]);
            byte[] sprite = spriteDescriptor(f[0], cellW, cellH, f[3], cols.length);
            for (String name : f[0].split(",")) {
                pack.put(name + ".sprite", sprite);
                pack.put(name + ".png", png);
            }
        }
        // The level count is text id 91 parsed as an int, and questions.txt must define exactly
        // that many levels.
        int levels = writeQuestions(in.resolve("questions.txt"), pack, Integer.parseInt(texts[91]));
        pack.put("ff.bin", orderingFile(in.resolve("ordering.txt")));
        // The hash checks in Pack.bytes run only here, after every named file has been added.
        Files.write(out.resolve("1.pak"), pack.bytes());
        System.out.println("BuildResources: " + texts.length + " texts, " + pack.size()
                + " pack entries, " + levels + " question levels -> " + out);
    }

    // ---- lang.dat: int count, then count UTF strings ----

    static String[] readTexts(Path file) throws IOException {
        // Ids may appear in any order; max tracks the highest so the array can be sized once all
        // lines are read.
        Map<Integer, String> byId = new HashMap<>();
        int max = -1;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Only a # in the first column marks a comment here. The id before the tab is trimmed,
            // and the text after it is kept apart from escapes.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            if (tab < 0) {
                throw new IllegalArgumentException("lang.txt: no tab in: " + line);
            }
            int id = Integer.parseInt(line.substring(0, tab).trim());
            // HashMap.put returns the earlier text for a repeated id, which is how duplicates are
            // caught.
            if (byId.put(id, unescape(line.substring(tab + 1))) != null) {
                throw new IllegalArgumentException("lang.txt: id " + id + " given twice");
            }
            max = Math.max(max, id);
        }
        String[] texts = new String[max + 1];
        for (int id = 0; id <= max; id++) {
            texts[id] = byId.get(id);
            // Gaps fail here: ids 0, 1 and 3 give max 3 and a null at 2. An empty text after the
            // tab is rejected too.
            if (texts[id] == null || texts[id].isEmpty()) {
                throw new IllegalArgumentException("lang.txt: id " + id + " missing or empty");
            }
        }
        // Even with no gaps, the file must reach at least id 276.
        if (texts.length < 277) {
            throw new IllegalArgumentException("lang.txt: the game reads ids 0..276");
        }
        return texts;
    }

    /**
     * Only \n and \t become control characters. Any other escaped character is kept without its
     * backslash, so \\ gives one backslash, and a backslash at the very end stays as it is.
     */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * writeUTF stores each text as a two-byte length plus modified UTF-8, and throws
     * UTFDataFormatException if a text encodes to more than 65535 bytes.
     */
    static byte[] langDat(String[] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(texts.length);
        for (String text : texts) {
            data.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    // ---- 1.pak: short count; count x (int nameHash, int offset, int size); the data in order ----

    static final class Pack {
        /**
         * Numbered entries, indexed from 0; an empty array marks a slot not yet filled.
         */
        final List<byte[]> numbered = new ArrayList<>();
        /**
         * Insertion order is kept, and named files are written in that order after the numbered
         * ones.
         */
        final Map<String, byte[]> named = new LinkedHashMap<>();

        /**
         * Only grows the list; a count at or below the current size changes nothing.
         */
        void slots(int n) {
            while (numbered.size() < n) {
                numbered.add(new byte[0]);
            }
        }

        /**
         * The slot must already exist through slots and must still be empty.
         */
        void set(int entry, byte[] data) {
            if (entry < 0 || entry >= numbered.size()) {
                throw new IllegalArgumentException("entry " + entry + " outside the pack's slots");
            }
            if (numbered.get(entry).length != 0) {
                throw new IllegalArgumentException("entry " + entry + " given twice");
            }
            numbered.set(entry, data);
        }

        void put(String name, byte[] data) {
            if (named.put(name, data) != null) {
                throw new IllegalArgumentException("pack file " + name + " given twice");
            }
        }

        int size() {
            return numbered.size() + named.size();
        }

        byte[] bytes() throws IOException {
            // Numbered entries are found by index and named ones by String.hashCode(). The numbered
            // entries get hash 0, which must not be the hash of a named one; two named files must
            // not share a hash either.
            Map<Integer, String> hashes = new HashMap<>();
            // Seeding 0 makes any named file whose hash is 0 collide with the numbered entries.
            hashes.put(0, "(numbered entries)");
            for (String name : named.keySet()) {
                // Distinct names can share a hash: "Aa" and "BB" both give 2112. The previous
                // value returned by put reveals such a clash.
                String other = hashes.put(name.hashCode(), name);
                if (other != null) {
                    throw new IllegalArgumentException("pack: " + name + " has the hash of " + other);
                }
            }
            List<Integer> ids = new ArrayList<>();
            // blocks and ids are parallel lists: numbered data first, each with id 0, then named
            // data with its name hash.
            List<byte[]> blocks = new ArrayList<>(numbered);
            numbered.forEach(b -> ids.add(0));
            named.forEach((name, b) -> {
                ids.add(name.hashCode());
                blocks.add(b);
            });
            // The count is written with writeShort, so it must not exceed 32767.
            if (blocks.size() > Short.MAX_VALUE) {
                throw new IllegalArgumentException("pack: too many entries");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeShort(blocks.size());
            // The table is 2 count bytes plus 12 bytes per entry. With three entries, the first
            // block starts at 38, and each later offset adds the previous block's length.
            int offset = 2 + 12 * blocks.size();
            for (int i = 0; i < blocks.size(); i++) {
                data.writeInt(ids.get(i));
                data.writeInt(offset);
                data.writeInt(blocks.get(i).length);
                offset += blocks.get(i).length;
            }
            for (byte[] block : blocks) {
                data.write(block);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * Each line's first word chooses the action; a slots line must precede any midi or font line
     * that uses those indexes.
     */
    static void readPackList(Path file, Pack pack) throws IOException {
        for (String[] f : lines(file)) {
            switch (f[0]) {
                case "slots" -> pack.slots(Integer.parseInt(f[1]));
                case "midi" -> {
                    need(f, 3, "pack.txt: midi FIRST-LAST MS");
                    // A single number also works: "7" splits to one element, so first and last are
                    // both 7. "3-5 1000" fills entries 3, 4 and 5 with separate 1000 ms files.
                    String[] range = f[1].split("-");
                    int last = Integer.parseInt(range[range.length - 1]);
                    for (int k = Integer.parseInt(range[0]); k <= last; k++) {
                        pack.set(k, midi(Integer.parseInt(f[2])));
                    }
                }
                case "font" -> {
                    need(f, 6, "pack.txt: font ENTRY SPACING CELLWIDTH LINEHEIGHT BASELINE");
                    pack.set(Integer.parseInt(f[1]), fontMetrics(Integer.parseInt(f[2]),
                            Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])));
                }
                default -> throw new IllegalArgumentException("pack.txt: unknown line " + f[0]);
            }
        }
    }

    /** Format 0, one track holding only the end-of-track event, ms milliseconds in (120 bpm). */
    static byte[] midi(int ms) throws IOException {
        // At 96 ticks per quarter note and 500 ms per quarter, 1000 ms gives 192 ticks.
        int ticks = ms * 96 / 500;
        ByteArrayOutputStream delta = new ByteArrayOutputStream();
        // Writes the delta as a MIDI variable-length quantity, with high 7-bit groups first and
        // the top bit set. Groups above the highest nonzero one are skipped, so 192 becomes 0x81
        // then 0x40.
        for (int shift = 21; shift > 0; shift -= 7) {
            if (ticks >> shift != 0) {
                delta.write(0x80 | (ticks >> shift) & 0x7F);
            }
        }
        delta.write(ticks & 0x7F);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        data.writeBytes("MTrk");
        // The track length counts the delta bytes plus the three bytes of the FF 2F 00
        // end-of-track event.
        data.writeInt(delta.size() + 3);
        delta.writeTo(data);
        data.write(new byte[] {(byte) 0xFF, 0x2F, 0x00});
        return bytes.toByteArray();
    }

    /**
     * TextUtil.loadFont: s8 spacing, s8 cellWidth, s8 lineHeight, s8 baseline from the bottom,
     * u8 glyph count, UTF glyph list, then per glyph an s8 width and an (s16 x, s16 y); no glyphs.
     */
    static byte[] fontMetrics(int spacing, int cellWidth, int lineHeight, int baseline) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // writeByte keeps only the low 8 bits of each value.
        data.writeByte(spacing);
        data.writeByte(cellWidth);
        data.writeByte(lineHeight);
        data.writeByte(baseline);
        // A glyph count of 0 and an empty UTF string (two zero length bytes) mean no per-glyph
        // records follow, so the file is 7 bytes.
        data.writeByte(0);
        data.writeUTF("");
        return bytes.toByteArray();
    }

    // ---- pictures and sprites ----

    /** A PNG of flat-coloured cells side by side. */
    static byte[] png(int width, int height, int[] cells, String what) throws IOException {
        // The width must split evenly among the cells. With no colours, the modulo throws
        // ArithmeticException instead.
        if (width <= 0 || height <= 0 || width % cells.length != 0) {
            throw new IllegalArgumentException(what + ": " + width + "x" + height
                    + " does not split into " + cells.length + " cells");
        }
        boolean alpha = false;
        for (int c : cells) {
            // The image gets an alpha channel only when some cell's top byte is not FF.
            alpha |= (c >>> 24) != 0xFF;
        }
        BufferedImage image = new BufferedImage(width, height,
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // For example, width 30 with 3 cells gives cellW 10, so x 25 takes cells[2].
        int cellW = width / cells.length;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, cells[x / cellW]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** RRGGBB (opaque) or AARRGGBB colours from field start on; "C*N" repeats C N times. */
    static int[] colours(String[] f, int start) {
        List<Integer> list = new ArrayList<>();
        for (int i = start; i < f.length; i++) {
            String[] rep = f[i].split("\\*");
            // Parsed as long so that eight-digit values such as FF00FF00 do not overflow before
            // the cast.
            long value = Long.parseLong(rep[0], 16);
            // Exactly six digits get alpha FF added; any other length is used as given. So
            // "FF0000" and "FFFF0000" are the same opaque red, and "FF0000*3" adds it three times.
            int colour = (int) (rep[0].length() == 6 ? value | 0xFF000000L : value);
            for (int n = rep.length > 1 ? Integer.parseInt(rep[1]) : 1; n > 0; n--) {
                list.add(colour);
            }
        }
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * SpriteSequence: u8 frames, u8 cellW, u8 cellH, frames x (u8 cell, u8 transform), s8 anchorX,
     * s8 anchorY, s8 cols, s8 rows. The sheet is one row of cells.
     */
    static byte[] spriteDescriptor(String what, int cellW, int cellH, String frames, int cells) {
        // FRAMES is either a count, where "3" shows cells 0, 1 and 2 untransformed, or a list such
        // as "0:0,2:1" of cell:transform pairs.
        List<int[]> records = new ArrayList<>();
        if (frames.contains(":")) {
            for (String r : frames.split(",")) {
                String[] p = r.split(":");
                records.add(new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])});
            }
        } else {
            for (int i = 0; i < Integer.parseInt(frames); i++) {
                records.add(new int[] {i, 0});
            }
        }
        // cellW, cellH and the frame count are unsigned bytes, but the cell count goes into the
        // signed cols byte, hence 127.
        if (cellW > 255 || cellH > 255 || records.size() > 255 || cells > 127) {
            throw new IllegalArgumentException(what + ": sprite too large for its descriptor");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(records.size());
        bytes.write(cellW);
        bytes.write(cellH);
        for (int[] r : records) {
            // Each frame must name a cell that exists on the one-row sheet.
            if (r[0] >= cells) {
                throw new IllegalArgumentException(what + ": frame shows cell " + r[0] + " of " + cells);
            }
            bytes.write(r[0]);
            bytes.write(r[1]);
        }
        // Anchor 0,0, then the sheet's column count and a single row.
        bytes.write(0);
        bytes.write(0);
        bytes.write(cells);
        bytes.write(1);
        return bytes.toByteArray();
    }

    // ---- questions ----

    /**
     * q&lt;level&gt;.bin in the pack (no 4-byte header; that is only skipped for loose files): int
     * count, then count x (UTF packId, UTF question, 4 x UTF answer, byte right, byte decoy).
     */
    static int writeQuestions(Path file, Pack pack, int levels) throws IOException {
        // One list per level, in file order. A "level N" line opens the next list, and N must
        // equal the number of levels seen so far.
        List<List<String[]>> byLevel = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("level ")) {
                if (Integer.parseInt(line.substring(6).trim()) != byLevel.size()) {
                    throw new IllegalArgumentException("questions.txt: levels must run 0, 1, 2 ...: " + line);
                }
                byLevel.add(new ArrayList<>());
                continue;
            }
            String[] f = fields(line);
            // The eight fields are pack id, question, four answers, right letter and decoy letter.
            // A question before the first level line is rejected.
            if (f.length != 8 || byLevel.isEmpty()) {
                throw new IllegalArgumentException("questions.txt: bad line: " + line);
            }
            byLevel.get(byLevel.size() - 1).add(f);
        }
        if (byLevel.size() != levels) {
            throw new IllegalArgumentException("questions.txt: " + byLevel.size()
                    + " levels, but texts[91] says " + levels);
        }
        int total = 0;
        for (int level = 0; level < levels; level++) {
            List<String[]> qs = byLevel.get(level);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(qs.size());
            boolean open = false;
            for (String[] q : qs) {
                int packId = Integer.parseInt(q[0]);
                // Each level needs at least one question whose pack id is 1 or lower.
                open |= packId <= 1;
                int right = letter(q[6], q[1]);
                int decoy = letter(q[7], q[1]);
                if (right == decoy) {
                    throw new IllegalArgumentException("questions.txt: decoy is the right answer: " + q[1]);
                }
                // The pack id is stored as text; fields 1 to 5 follow as the question and its four
                // answers.
                data.writeUTF(Integer.toString(packId));
                for (int i = 1; i <= 5; i++) {
                    data.writeUTF(q[i]);
                }
                data.writeByte(right);
                data.writeByte(decoy);
            }
            if (!open) {
                throw new IllegalArgumentException("questions.txt: level " + level + " has no pack 1 question");
            }
            total += qs.size();
            pack.put("q" + level + ".bin", bytes.toByteArray());
        }
        // The total is checked only after all levels are added to the pack, but the exception
        // still stops the build before 1.pak is written.
        if (total > 500) {
            throw new IllegalArgumentException("questions.txt: the game keeps flags for 500 questions");
        }
        return levels;
    }

    /** ff.bin in the pack: int count, then count x (UTF question, 4 x UTF item in order). */
    static byte[] orderingFile(Path file) throws IOException {
        List<String[]> qs = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = fields(line);
            // Each line holds the question and four items, written in the order the file gives
            // them.
            if (f.length != 5) {
                throw new IllegalArgumentException("ordering.txt: bad line: " + line);
            }
            qs.add(f);
        }
        if (qs.size() != 30) {
            throw new IllegalArgumentException("ordering.txt: the game needs exactly 30 questions, not " + qs.size());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(qs.size());
        for (String[] q : qs) {
            for (String s : q) {
                data.writeUTF(s);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Maps A..D to 0..3, so "C" gives 2; the question text only labels the error.
     */
    static int letter(String s, String question) {
        if (s.length() != 1 || s.charAt(0) < 'A' || s.charAt(0) > 'D') {
            throw new IllegalArgumentException("questions.txt: answer letter must be A-D: " + question);
        }
        return s.charAt(0) - 'A';
    }

    // ---- text helpers ----

    static String[] fields(String line) {
        // String.split drops trailing empty strings, so a line ending in | loses that field and
        // then fails its caller's field count rather than this check.
        String[] f = line.split("\\|");
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim();
            if (f[i].isEmpty()) {
                throw new IllegalArgumentException("empty field in: " + line);
            }
        }
        return f;
    }

    /** The non-comment lines of a file, split at white space. */
    static List<String[]> lines(Path file) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Unlike the readers that check "#" on the raw line, this one also treats a # after
            // leading blanks as a comment.
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                result.add(line.trim().split("\\s+"));
            }
        }
        return result;
    }

    /**
     * Only a minimum is checked, so extra fields pass; pictures and sprites rely on that for their
     * colour lists.
     */
    static void need(String[] f, int n, String form) {
        if (f.length < n) {
            throw new IllegalArgumentException(form + ": " + String.join(" ", f));
        }
    }
}
