/*
 * Builds binary resource files from text sources. main reads packs.txt: each pack or plain line
 * opens an output file, and each following line becomes one record through record(). write()
 * stores a file's records either concatenated or behind a count and offset table. The records come
 * from small encoders (16-bit arrays, string banks, WAV silence, sprites and level pages), which
 * all share the little-endian short16 and int32 writers. level() runs once per record of a level
 * page and rereads the level file each time. Parsed text files are cached in textFiles, and main
 * must set dataDir before any record is built.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the resource files of the suite JAR from the plain sources in the data folder.
 *
 * <pre>java src/build/ResourceGenerator.java src/main/data target/classes</pre>
 *
 * The files and their records are listed in DATA/packs.txt; "/7" is written to OUT/7. All numbers
 * are little-endian, as the loaders in GameCanvas read them.
 */
public class ResourceGenerator {
    /**
     * Set once by main from the first argument. Every path in packs.txt, sprite, level, legend and
     * text files resolves against it, so it must be set before record() runs.
     */
    private static Path dataDir;
    /**
     * Parsed text files keyed by the path as written. Bank records and level "texts" lines naming
     * the same path share one parse, so each file is read and checked once per run.
     */
    private static final Map<String, Map<Integer, TreeMap<Integer, String>>> textFiles = new HashMap<>();

    public static void main(String[] args) throws IOException {
        // Anything but exactly a data folder and an output folder prints the usage and exits with
        // status 2.
        if (args.length != 2) {
            System.err.println("usage: java src/build/ResourceGenerator.java <dataDir> <outputDir>");
            System.exit(2);
        }
        dataDir = Path.of(args[0]);
        Path outDir = Path.of(args[1]);
        // Also creates missing parent folders; an existing folder is left as it is.
        Files.createDirectories(outDir);

        // The file being built: name stays null until the first pack or plain line, and records
        // gathers its records until the next header or the end of packs.txt.
        String name = null;
        boolean packed = false;
        List<byte[]> records = new ArrayList<>();
        int lineNumber = 0;
        for (String line : Files.readAllLines(dataDir.resolve("packs.txt"), StandardCharsets.UTF_8)) {
            lineNumber++;
            int hash = line.indexOf('#');
            // Cuts a "#" comment, then splits on whitespace, so "bytes 01 ff # note" gives [bytes,
            // 01, ff]. A blank or comment-only line gives one empty word and is skipped.
            String[] words = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                // A header line first flushes the previous file, so records always belong to the
                // latest header.
                if (words[0].equals("pack") || words[0].equals("plain")) {
                    if (name != null) {
                        write(outDir, name, packed, records);
                    }
                    // A header without a name throws ArrayIndexOutOfBoundsException, which the
                    // catch below reports with the line number.
                    name = words[1];
                    if (!name.startsWith("/")) {
                        throw new IllegalArgumentException("a resource name starts with /");
                    }
                    // The list is cleared only after write has consumed it, so it can be reused
                    // for the next file.
                    packed = words[0].equals("pack");
                    records.clear();
                } else if (name == null) {
                    throw new IllegalArgumentException("a record before the first pack line");
                } else {
                    // The game looks a bank up by the number inside it, but loads it as record N.
                    if (words[0].equals("bank") && Integer.parseInt(words[2]) != records.size()) {
                        throw new IllegalArgumentException("bank " + words[2] + " must be record " + words[2]);
                    }
                    records.add(record(words));
                }
            } catch (RuntimeException | IOException e) {
                System.err.println("packs.txt:" + lineNumber + ": " + e);
                System.exit(1);
            }
        }
        // The last file has no following header to flush it, so it is written here.
        if (name != null) {
            write(outDir, name, packed, records);
        }
    }

    /** One record from a line of packs.txt. */
    private static byte[] record(String[] words) throws IOException {
        // Each kind returns only the record's own bytes; write adds the lead byte and offsets when
        // the file is packed.
        switch (words[0]) {
        case "file":
            // A "file" record is the named file's bytes, copied as they are.
            return Files.readAllBytes(dataDir.resolve(words[1]));
        case "bytes":
            // Each hex word becomes one byte, so "ff" parses to 255 and is stored as the byte
            // 0xFF. Larger values keep only their low 8 bits.
            byte[] bytes = new byte[words.length - 1];
            for (int i = 1; i < words.length; i++) {
                bytes[i - 1] = (byte) Integer.parseInt(words[i], 16);
            }
            return bytes;
        case "bank":
            return bank(words[1], Integer.parseInt(words[2]));
        case "cosine":
        case "sine":
            // A quarter wave for sineOf: trigResolution 1024, so 90 degrees is 256 steps; 8.8
            // fixed point (256 = 1.0).
            int[] wave = new int[257];
            // The loop includes i = 256, so both ends are present: sine runs from 0 to 256 and
            // cosine from 256 to 0. At i = 128 (45 degrees) both give round(256 * 0.7071) = 181.
            for (int i = 0; i <= 256; i++) {
                double angle = Math.PI / 2 * i / 256;
                wave[i] = (int) Math.round(256 * (words[0].equals("sine") ? Math.sin(angle) : Math.cos(angle)));
            }
            // 257 entries exceed 255, so array() writes the wide form with a 16-bit count.
            return array(2, wave);
        case "sqrt":
            // squareRoot(a) = table[a] >> 4 for a < 256, so table[i] = 16 * sqrt(i).
            int[] root = new int[256];
            for (int i = 0; i < 256; i++) {
                // Integer floor of sqrt(256 * i), which is 16 * sqrt(i). The loop lowers it
                // whenever the double result rounded up too far. For i = 2, sqrt(512) = 22.6 gives
                // 22, and for i = 255 it gives 255.
                int r = (int) Math.sqrt(256 * i);
                while (r * r > 256 * i) {
                    r--;
                }
                root[i] = r;
            }
            return array(2, root);
        case "glyphs":
            return glyphs(words[1]);
        case "silence":
            return silence(Integer.parseInt(words[1]));
        case "sprite":
            // The optional third word picks the palette written first; without it, palette 0 stays
            // first.
            return sprite(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
        case "level":
            return level(words[1], Integer.parseInt(words[2]));
        case "palette":
            // A palette for Sprite.setPaletteData: s32 ARGB colours.
            ByteArrayOutputStream colours = new ByteArrayOutputStream();
            for (int i = 1; i < words.length; i++) {
                // Each colour is an s32 in little-endian order. There is no count prefix, so the
                // record length divided by 4 gives the number of colours.
                int32(colours, colour(words[i]));
            }
            return colours.toByteArray();
        default:
            throw new IllegalArgumentException("unknown record kind " + words[0]);
        }
    }

    /** A placeholder sound: a WAV file of MS milliseconds of silence, 8000 Hz, 8-bit mono. */
    private static byte[] silence(int ms) throws IOException {
        // At 8000 samples a second there are 8 samples per millisecond, so 100 ms gives 800 sample
        // bytes.
        int samples = 8 * ms;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes("US-ASCII"));
        // The RIFF size is the file length minus 8: the 4-byte "WAVE" tag, the 8 + 16 bytes of the
        // fmt chunk and the 8-byte data header make 36, plus the samples. For 100 ms that is 836.
        int32(out, 36 + samples);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        // The fmt chunk body is 16 bytes, then format 1 (PCM) and 1 channel.
        int32(out, 16);
        short16(out, 1);
        short16(out, 1);
        int32(out, 8000);
        // Byte rate equals the sample rate because each frame is one byte; then block align 1 and
        // 8 bits per sample.
        int32(out, 8000);
        short16(out, 1);
        short16(out, 8);
        out.write("data".getBytes("US-ASCII"));
        int32(out, samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned with 128 as the zero level, so all samples at 128 are
            // silence.
            out.write(128);
        }
        return out.toByteArray();
    }

    /**
     * Packed: u16 record count, u16 chunk count (1), u16 first record of the chunk (0), u32 x
     * (count + 1) offsets from the file start (the last is the file end), then the records. The
     * loader (seekChunk) takes the first byte of every record as a lead byte, so 0 goes first.
     */
    private static void write(Path outDir, String name, boolean packed, List<byte[]> records) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (packed) {
            // The limit keeps the record count within a signed 16-bit value.
            int n = records.size();
            if (n > 32767) {
                throw new IllegalArgumentException(name + ": too many records");
            }
            short16(out, n);
            // One chunk, which starts at record 0.
            short16(out, 1);
            short16(out, 0);
            // Data starts after the 6-byte header and n + 1 offsets. For three records of 2, 5 and
            // 1 bytes the header is 6 + 16 = 22, so the offsets are 22, 25 and 31, and the end
            // offset is 33.
            int position = 6 + 4 * (n + 1);
            for (byte[] record : records) {
                int32(out, position);
                // Each record takes its lead byte plus its own bytes, matching the writes below.
                position += 1 + record.length;
            }
            int32(out, position);
            for (byte[] record : records) {
                // The lead zero byte counted in the offsets above.
                out.write(0);
                out.write(record);
            }
        } else {
            // A plain file is the records back to back, with no header, offsets or lead bytes.
            for (byte[] record : records) {
                out.write(record);
            }
        }
        // Drops the leading "/", which main required, so "/7" becomes OUT/7. An existing file is
        // replaced.
        Files.write(outDir.resolve(name.substring(1)), out.toByteArray());
        System.out.println(name + ": " + records.size() + " records, " + out.size() + " bytes");
    }

    /**
     * A serialized array as readObject reads it: header (1 << 4 = 16-bit elements, 8 = 16-bit
     * count, type 1 = short[], 2 = int[]), the count, then the elements.
     */
    private static byte[] array(int type, int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 256-entry character map (type 1) gets the header 0x10 | 8 | 1 = 0x19 and then a u16
        // 256. A 10-entry array would get 0x11 and a single count byte of 10.
        boolean wide = values.length > 255;
        out.write(0x10 | (wide ? 8 : 0) | type);
        if (wide) {
            short16(out, values.length);
        } else {
            out.write(values.length);
        }
        for (int v : values) {
            // Elements are always written as 16 bits whatever the type, so each must fit a signed
            // short. The sqrt table (up to 255) and the wave tables (up to 256) do.
            if (v < -32768 || v > 32767) {
                throw new IllegalArgumentException("value out of 16 bits: " + v);
            }
            short16(out, v);
        }
        return out.toByteArray();
    }

    /**
     * A string bank as loadBlock reads it: u8 bank number, s32 count, s32 x count end offsets,
     * then the UTF-8 bytes. Ids missing below the highest one get "-".
     */
    private static byte[] bank(String path, int number) throws IOException {
        // Uses the cached parse of the path; the number must name one of its [bank N] sections.
        TreeMap<Integer, String> texts = texts(path).get(number);
        if (texts == null) {
            throw new IllegalArgumentException(path + " has no [bank " + number + "]");
        }
        // The count comes from the highest id, not from the number of entries, so ids 0 to count -
        // 1 form a dense range.
        int count = texts.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bank number is the record's first byte, followed by the s32 count.
        out.write(number);
        int32(out, count);
        for (int id = 0; id < count; id++) {
            // Each offset is the end of that text within the body. For {0: "A", 2: "BC"} the count
            // is 3, id 1 gets "-", the body is "A-BC" and the offsets are 1, 2 and 4.
            body.write(texts.getOrDefault(id, "-").getBytes(StandardCharsets.UTF_8));
            int32(out, body.size());
        }
        out.write(body.toByteArray());
        return out.toByteArray();
    }

    /** Reads "[bank N]" sections of "ID = TEXT" lines; "\n" in a text is a line break. */
    private static Map<Integer, TreeMap<Integer, String>> texts(String path) throws IOException {
        Map<Integer, TreeMap<Integer, String>> banks = textFiles.get(path);
        if (banks != null) {
            return banks;
        }
        banks = new HashMap<>();
        TreeMap<Integer, String> bank = null;
        int lineNumber = 0;
        for (String line : Files.readAllLines(dataDir.resolve(path), StandardCharsets.UTF_8)) {
            lineNumber++;
            // Only a "#" at the start of a line is a comment, so a text may contain "#".
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String where = path + ":" + lineNumber + ": ";
            // For "[bank 3]", substring(6, length - 1) gives "3"; surrounding spaces are trimmed
            // before parsing.
            if (line.startsWith("[bank ") && line.endsWith("]")) {
                int number = Integer.parseInt(line.substring(6, line.length() - 1).trim());
                // Bank numbers run from 0 to 31 and are unique within one file. Each fits the
                // single byte that bank() writes.
                if (number < 0 || number > 31 || banks.containsKey(number)) {
                    throw new IllegalArgumentException(where + "bad or repeated bank " + number);
                }
                // The id lines that follow go into this bank until the next header.
                banks.put(number, bank = new TreeMap<>());
                continue;
            }
            int equals = line.indexOf('=');
            // An id line before any bank header, or a line without "=", is an error.
            if (bank == null || equals < 0) {
                throw new IllegalArgumentException(where + "expected [bank N] or ID = TEXT");
            }
            int id = Integer.parseInt(line.substring(0, equals).trim());
            // Splits at the first "=", so a text may contain more "=" characters. Its outer spaces
            // are trimmed, and the two characters backslash n become a newline.
            String text = line.substring(equals + 1).trim().replace("\\n", "\n");
            // Ids run from 0 to 1023 and are unique within a bank; the same id may be used in
            // different banks.
            if (id < 0 || id > 1023 || bank.containsKey(id)) {
                throw new IllegalArgumentException(where + "bad or repeated id " + id);
            }
            // The game reads an empty text as null, and its decoder knows only 1- to 3-byte UTF-8.
            if (text.isEmpty() || text.codePoints().anyMatch(c -> c > 0xFFFF)) {
                throw new IllegalArgumentException(where + "empty text or a character above U+FFFF");
            }
            bank.put(id, text);
        }
        // A file is cached only once it has parsed completely, since any error throws before this
        // line.
        textFiles.put(path, banks);
        return banks;
    }

    /**
     * The font's character map: short[256], char code to glyph index. Glyph 0 is the space, then
     * the characters of the file in order. Lower case falls back to upper case, anything else to
     * glyph 0.
     */
    private static byte[] glyphs(String path) throws IOException {
        String order = glyphOrder(path);
        int[] map = new int[256];
        for (int c = 0; c < 256; c++) {
            // An exact match comes first. The glyph index is the position in the order string,
            // where the space is 0.
            int glyph = order.indexOf(String.valueOf((char) c));
            if (glyph < 0) {
                // If 'a' is missing, the index of 'A' is used. If both are missing, max(0, -1)
                // gives glyph 0, the space. Characters above 255 in the order are never reached
                // through the map.
                glyph = Math.max(0, order.indexOf(String.valueOf(Character.toUpperCase((char) c))));
            }
            map[c] = glyph;
        }
        // 256 entries take the wide form, with the header 0x19.
        return array(1, map);
    }

    /** The glyph order of a character map file: the space, then its characters. */
    private static String glyphOrder(String path) throws IOException {
        // Seeded with a space so glyph 0 is always the space. Spaces are removed from the lines,
        // so no other glyph is a space.
        StringBuilder order = new StringBuilder(" ");
        for (String line : Files.readAllLines(dataDir.resolve(path), StandardCharsets.UTF_8)) {
            // Only lines starting with "#" are skipped, so a "#" later in a line counts as a
            // glyph.
            if (!line.startsWith("#")) {
                order.append(line.replace(" ", ""));
            }
        }
        return order.toString();
    }

    /**
     * A sprite as Sprite.load reads it, from a text file of these lines ("#" starts a comment):
     * <pre>
     * palette C ...        the next palette; a colour is RRGGBB, AARRGGBB or - (transparent)
     * spacing L G          for text: L px between letters, G px between lines
     * block NAME W H C     a module: a W x H block of colour number C (-: nothing is drawn, the
     *                      module only gives its frame a size)
     * pixels NAME W H      a module: the next H lines, W characters each, colour numbers 0-9 or
     *                      . (transparent)
     * frame NAME X Y ...   the next frame: these modules, each at X, Y from the frame's origin;
     *                      "frame" alone is an empty frame
     * frames N NAME X Y .. N frames alike
     * anim F ...           the next animation: these frames
     * glyphs PATH SIZE     the font: a module and a frame for each glyph of the character map
     *                      PATH (glyph 0 is the space), drawn in the JDK's sans serif, bold,
     *                      SIZE px, in colour 1 with a colour 2 shadow
     * </pre>
     * Written: u8 palette count, u8 colour count, s32 ARGB colours; u8 letter gap, u8 line gap;
     * u16 module count, each u16 width, u16 height, u8 kind (0: u8 colour, 255 nothing; 1: width x
     * height u8 colours, 255 transparent); u16 frame count, each u8 part count and per part u16
     * module, s16 x, s16 y; u8 animation count, each u8 length and u16 frames. The file's palette
     * firstPalette is written first, the ones before it after its last.
     */
    private static byte[] sprite(String path, int firstPalette) throws IOException {
        // The lists fill in file order, and positions become ids. names runs parallel to modules
        // so frame lines can resolve a module name to its index.
        List<int[]> palettes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<byte[]> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        int[] spacing = new int[2];
        // One more than the highest colour number any module uses; it is checked against the
        // longest palette after parsing.
        int used = 0;
        List<String> lines = Files.readAllLines(dataDir.resolve(path), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            int hash = line.indexOf('#');
            // The same comment cutting and splitting as in packs.txt.
            String[] w = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            try {
                switch (w[0]) {
                case "":
                    break;
                case "palette":
                    // Each entry goes through colour(), so "-" gives 0, fully transparent.
                    int[] palette = new int[w.length - 1];
                    for (int i = 1; i < w.length; i++) {
                        palette[i - 1] = colour(w[i]);
                    }
                    palettes.add(palette);
                    break;
                case "spacing":
                    spacing[0] = Integer.parseInt(w[1]);
                    spacing[1] = Integer.parseInt(w[2]);
                    break;
                case "block":
                    names.add(w[1]);
                    // A "-" block gets colour 255, which draws nothing and never raises used.
                    int colour = w[4].equals("-") ? 255 : Integer.parseInt(w[4]);
                    used = Math.max(used, colour == 255 ? 0 : colour + 1);
                    modules.add(module(Integer.parseInt(w[2]), Integer.parseInt(w[3]), colour, null));
                    break;
                case "pixels":
                    int width = Integer.parseInt(w[2]);
                    byte[] pixels = new byte[width * Integer.parseInt(w[3])];
                    for (int i = 0; i < pixels.length; i++) {
                        // Pixel i sits at row i / width and column i % width of the lines after
                        // the header. With W = 3 and H = 2, i = 4 is line n + 2, column 1. A short
                        // line throws and is reported with its line number.
                        char c = lines.get(n + 1 + i / width).charAt(i % width);
                        if (c != '.' && Character.digit(c, 10) < 0) {
                            throw new IllegalArgumentException("a pixel is 0-9 or .");
                        }
                        pixels[i] = (byte) (c == '.' ? 255 : Character.digit(c, 10));
                        used = Math.max(used, c == '.' ? 0 : Character.digit(c, 10) + 1);
                    }
                    // Skips the pixel lines so they are not read as commands; the loop's n++ then
                    // moves past the last one.
                    n += pixels.length / width;
                    names.add(w[1]);
                    modules.add(module(width, pixels.length / width, 0, pixels));
                    break;
                case "frame":
                case "frames":
                    // Frame words start after "frame", or after the count for "frames".
                    int first = w[0].equals("frame") ? 1 : 2;
                    int[] parts = new int[w.length - first];
                    for (int i = 0; i < parts.length; i++) {
                        String word = w[first + i];
                        // Every third word is a module name, resolved to its first index; the
                        // other two are the x and y offsets. "frame head 0 -4 body 0 8" gives
                        // {head, 0, -4, body, 0, 8} with the names replaced by their indices.
                        parts[i] = i % 3 != 0 ? Integer.parseInt(word) : names.indexOf(word);
                        if (i % 3 == 0 && parts[i] < 0) {
                            throw new IllegalArgumentException("no module " + word);
                        }
                    }
                    // Rejects an incomplete trailing triple, and more than 255 parts because the
                    // part count is written as a u8.
                    if (parts.length % 3 != 0 || parts.length > 3 * 255) {
                        throw new IllegalArgumentException("a frame is up to 255 times NAME X Y");
                    }
                    // "frames N" adds the same array N times, so "frames 0 ..." adds none.
                    for (int i = first == 1 ? 1 : Integer.parseInt(w[1]); i > 0; i--) {
                        frames.add(parts);
                    }
                    break;
                case "anim":
                    int[] anim = new int[w.length - 1];
                    for (int i = 0; i < anim.length; i++) {
                        // Frame numbers index the frames list and are checked only when written,
                        // once every frame, including glyph frames, exists.
                        anim[i] = Integer.parseInt(w[i + 1]);
                    }
                    anims.add(anim);
                    break;
                case "glyphs":
                    // Glyph modules and frames are appended at the current ends of the lists, so
                    // their indices follow everything declared before this line.
                    glyphs(w[1], Integer.parseInt(w[2]), names, modules, frames);
                    // Glyph pixels use colours 1 and 2, so the palettes need at least 3 colours.
                    used = Math.max(used, 3);
                    break;
                default:
                    throw new IllegalArgumentException("unknown line " + w[0]);
                }
            } catch (RuntimeException e) {
                // Adds the sprite path and the 1-based line number; main then adds the packs.txt
                // line.
                throw new IllegalArgumentException(path + ":" + (n + 1) + ": " + e, e);
            }
        }
        // colours is the longest palette. Shorter palettes are padded with 0 (transparent) when
        // written, so every palette has the same length.
        int colours = 0;
        for (int[] palette : palettes) {
            colours = Math.max(colours, palette.length);
        }
        if (palettes.isEmpty() || palettes.size() > 255 || colours > 255 || anims.size() > 255) {
            throw new IllegalArgumentException(path + ": 1 to 255 palettes of up to 255 colours, up to 255 animations");
        }
        // A pixel digit 4 makes used 5, which needs a palette of at least 5 colours.
        if (used > colours) {
            throw new IllegalArgumentException(path + ": colour " + (used - 1) + " is in no palette");
        }
        // Rotates to the left: 4 palettes with firstPalette 1 become 1, 2, 3, 0. The distance is
        // taken modulo the palette count.
        Collections.rotate(palettes, -firstPalette);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(palettes.size());
        out.write(colours);
        for (int[] palette : palettes) {
            for (int i = 0; i < colours; i++) {
                int32(out, i < palette.length ? palette[i] : 0);
            }
        }
        // Letter and line gaps are written as single bytes, keeping only their low 8 bits.
        out.write(spacing[0]);
        out.write(spacing[1]);
        short16(out, modules.size());
        for (byte[] module : modules) {
            out.write(module);
        }
        short16(out, frames.size());
        for (int[] parts : frames) {
            // The part count is the number of triples. Each module index and offset follows as 16
            // bits, with negative offsets in two's complement.
            out.write(parts.length / 3);
            for (int part : parts) {
                short16(out, part);
            }
        }
        out.write(anims.size());
        for (int[] anim : anims) {
            if (anim.length > 255) {
                throw new IllegalArgumentException(path + ": an animation of more than 255 frames");
            }
            out.write(anim.length);
            for (int frame : anim) {
                // Every animation frame must be an existing frame index.
                if (frame < 0 || frame >= frames.size()) {
                    throw new IllegalArgumentException(path + ": no frame " + frame);
                }
                short16(out, frame);
            }
        }
        return out.toByteArray();
    }

    /**
     * Record PART of a level page ("/15" to "/21") from a level file of these lines ("#" starts a
     * comment):
     * <pre>
     * legend PATH          read the lines of PATH (tile, object and class lines) here
     * tile C FRONT BACK    map character C: tileset frame FRONT in front and BACK behind (-: none)
     * object C OP HEIGHT   map character C: an object of type OP, HEIGHT px tall, standing on the
     *                      bottom of its cell, centred across it (its cell has no tiles)
     * class TILE CLASS     the class of tile TILE (getTileType); tiles not named are 17 (empty)
     * area OP C R W H      an area object of type OP over W x H cells from column C, row R
     * script, track, at    the cutscene scripts, and texts their texts (see scripts)
     * map                  the following lines are the map, top row first, a character a cell
     * </pre>
     * Objects are numbered from 1, the map's in reading order and then the areas. Written: 0 the
     * object script, as loadObjects reads it: per object u8 op, u16 id, s16 x (centre), s16 y
     * (top), u8 0 (no parameters); per area u8 op, u16 id, u8 4, s16 x, y, width, height. 1 the
     * cutscene table from the script lines (see scripts). 2 the map: u16 columns, u16 rows, then a
     * tile byte per cell, row by row (255: none). 3 the tiles behind, a byte per cell. 4 the tile
     * class table: a class byte for each tile 0 to 254.
     */
    private static byte[] level(String path, int part) throws IOException {
        // tiles maps a map character to {front, back}, and things maps one to {op, height}. A
        // character defined again keeps its last definition.
        Map<Character, int[]> tiles = new HashMap<>();
        Map<Character, int[]> things = new HashMap<>();
        byte[] classes = new byte[255];
        // All 255 tile classes start as 17 until a class line sets them.
        java.util.Arrays.fill(classes, (byte) 17);
        List<int[]> areas = new ArrayList<>();
        List<String[]> scriptLines = new ArrayList<>();
        String[] textBank = null;
        List<String> rows = new ArrayList<>();
        // A mutable copy, so legend lines can be spliced in.
        List<String> lines = new ArrayList<>(Files.readAllLines(dataDir.resolve(path), StandardCharsets.UTF_8));
        boolean inMap = false;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            // After "map", every later line, blank or not, is taken as a map row as it stands;
            // nothing after it is read as a command.
            if (inMap) {
                rows.add(line);
                continue;
            }
            inMap = line.trim().equals("map");
            if (inMap) {
                continue;
            }
            // The character of a tile or object line may be "#", which elsewhere starts a comment.
            int space = line.indexOf(' ');
            // For tile and object lines, the key is the character right after the first space.
            char key = line.startsWith("tile ") || line.startsWith("object ") ? line.charAt(space + 1) : ' ';
            // The key is replaced by 'x' so a '#' key is not cut off as a comment: "tile # 3 -"
            // becomes [tile, x, 3, -] with key '#'.
            String text = key == ' ' ? line : line.substring(0, space + 1) + "x" + line.substring(space + 2);
            int hash = text.indexOf('#');
            String[] w = (hash < 0 ? text : text.substring(0, hash)).trim().split("\\s+");
            try {
                switch (w[0]) {
                case "":
                    break;
                case "legend":
                    // The legend's lines are spliced right after the current line, so they are
                    // read next as if written in its place; a legend may itself contain legend
                    // lines.
                    lines.addAll(n + 1, Files.readAllLines(dataDir.resolve(w[1]), StandardCharsets.UTF_8));
                    break;
                case "tile":
                    // number() turns "-" into 255, meaning no tile.
                    tiles.put(key, new int[] {number(w[2]), number(w[3])});
                    break;
                case "object":
                    things.put(key, new int[] {Integer.parseInt(w[2]), Integer.parseInt(w[3])});
                    break;
                case "class":
                    // Tile numbers 0 to 254 index the 255-entry table. Any other number throws and
                    // is reported with the line.
                    classes[Integer.parseInt(w[1])] = (byte) Integer.parseInt(w[2]);
                    break;
                case "area":
                    // OP, column, row, width and height, all counted in cells.
                    int[] area = new int[5];
                    for (int i = 0; i < 5; i++) {
                        area[i] = Integer.parseInt(w[i + 1]);
                    }
                    areas.add(area);
                    break;
                case "script":
                case "track":
                case "at":
                    // The line's location is appended as a last word. scripts() uses it in error
                    // messages, and both scripts() and command() count words with it included.
                    w = java.util.Arrays.copyOf(w, w.length + 1);
                    w[w.length - 1] = path + ": " + line.trim();
                    scriptLines.add(w);
                    break;
                case "texts":
                    // With several texts lines, the last one wins.
                    textBank = w;
                    break;
                default:
                    throw new IllegalArgumentException("unknown line " + w[0]);
                }
            } catch (RuntimeException e) {
                // Reported with the line text rather than a number, since legend splicing shifts
                // the positions in the list.
                throw new IllegalArgumentException(path + ": " + line + ": " + e, e);
            }
        }
        // The first row sets the column count, and every row must match it.
        int columns = rows.isEmpty() ? 0 : rows.get(0).length();
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // The map record opens with columns and rows; the cell bytes follow as the loop writes
        // them.
        short16(map, columns);
        short16(map, rows.size());
        // One counter for map objects and then areas, so ids run from 1 in reading order, with the
        // areas after the map's objects.
        int id = 0;
        int starts = 0;
        int pars = 0;
        // The id of the object in each cell (row * 1000 + column; -1 the player's start, which
        // makes no object), and of each area at its top left cell.
        Map<Integer, Integer> objects = new HashMap<>();
        Map<Integer, Integer> areaIds = new HashMap<>();
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns; c++) {
                // A row of a different length looks up character 0 instead, which fails unless 0
                // was given a tile or object.
                char ch = rows.get(r).length() == columns ? rows.get(r).charAt(c) : 0;
                int[] tile = tiles.get(ch);
                int[] thing = things.get(ch);
                if (tile == null && thing == null) {
                    throw new IllegalArgumentException(path + ": map row " + r + ": not " + columns
                            + " known characters");
                }
                // A cell holding only an object has no tile in either layer (255).
                map.write(tile == null ? 255 : tile[0]);
                back.write(tile == null ? 255 : tile[1]);
                if (thing != null) {
                    script.write(thing[0]);
                    short16(script, ++id);
                    // Keyed row * 1000 + column. The player's start (op 1) is stored as -1 so
                    // cell() rejects it, yet it still takes an id and a script record.
                    objects.put(r * 1000 + c, thing[0] == 1 ? -1 : id);
                    // Cells are 20 px. Column 3, row 2 and height 30 give x = 70 (the centre) and
                    // y = 40 + 20 - 30 = 30, so the object's bottom sits on the cell's bottom.
                    short16(script, 20 * c + 10);
                    short16(script, 20 * r + 20 - thing[1]);
                    script.write(0);
                    starts += thing[0] == 1 ? 1 : 0;
                    // Matching the op between slashes means op 1 does not match 11.
                    pars += "/11/36/45/87/88/".contains("/" + thing[0] + "/") ? 1 : 0;
                }
            }
        }
        for (int[] area : areas) {
            script.write(area[0]);
            short16(script, ++id);
            // An area is keyed at its top left cell, area[2] the row and area[1] the column, as
            // cell() looks it up.
            areaIds.put(area[2] * 1000 + area[1], id);
            script.write(4);
            for (int i = 1; i < 5; i++) {
                // Column, row, width and height are each multiplied by 20 to give pixels: area
                // cells 3, 2, 4, 1 become x 60, y 40, width 80 and height 20.
                short16(script, 20 * area[i]);
            }
        }
        // The game needs one player's start, and the summary divides by the number of par objects.
        if (starts != 1 || pars == 0 || columns < 20 || rows.size() < 11) {
            throw new IllegalArgumentException(path + ": a level needs one start (op 1), a par object (op 11,"
                    + " 36, 45, 87 or 88) and at least 20 x 11 cells (the view)");
        }
        // Loaded through the cache. It is null when there is no texts line or the bank is missing,
        // and a null bank turns off the text checks in command().
        TreeMap<Integer, String> bank = textBank == null ? null : texts(textBank[1]).get(Integer.parseInt(textBank[2]));
        // Every part is built on each call and only one is returned; part 4, and any other number,
        // gives the class table.
        return part == 0 ? script.toByteArray() : part == 1 ? scripts(scriptLines, objects, areaIds, bank)
                : part == 2 ? map.toByteArray()
                : part == 3 ? back.toByteArray() : classes;
    }

    /**
     * Script commands: name, code, arguments (h s16, i s32, b u8, s a script's name written as its
     * s16 id), the tracks that may hold it (a actor, c camera, * any). Their sizes are the ones
     * loadScripts and updateScripts read (Updatable.COMMAND_SIZES for codes from 100).
     */
    private static final String[][] COMMANDS = {
        {"view", "11", "hh", "c"}, {"centre", "12", "hh", "c"}, {"move", "21", "hh", "a"},
        {"anim", "22", "h", "a"}, {"scale", "23", "i", "a"}, {"turn", "24", "i", "a"},
        {"lift", "25", "h", "a"}, {"do", "38", "hh", "*"}, {"chain", "101", "s", "*"},
        {"sound", "102", "h", "*"}, {"close", "103", "", "*"}, {"shake", "104", "hhb", "*"},
        {"ask", "105", "hhh", "*"}, {"action", "106", "hhhh", "a"}, {"text", "108", "h", "*"},
        {"flag", "109", "hb", "a"}, {"wait", "110", "hhs", "*"},
    };

    /**
     * The cutscene table (record 1 of a level page) from a level file's script lines, which come
     * before its map:
     * <pre>
     * script NAME       a script. NAME intro is id 0, the intro GameCanvas plays as the level is
     *                   entered; C R (column, row) is the id of the object there, or of the area
     *                   whose top left cell that is, which plays when the player meets it (an area,
     *                   the exit); any other word is an id from 1000 up, in order, for chain and
     *                   wait to start
     * track main        a track of the script's own commands (type 0)
     * track camera      a track that moves the camera (type 1)
     * track C R         a track that drives the object in column C, row R of the map (type 2)
     * at F CMD ARGS     command CMD on frame F of the script (16 frames a second). The commands of
     *                   one frame make one key frame; a track's frames never go back. Moves
     *                   (view, centre, move, lift) go from the previous key frame to reach their
     *                   value on F; the others act on F.
     * texts PATH N      the level's texts, bank N of PATH: text and ask ids are checked there
     * </pre>
     * The commands (positions are map pixels):
     * <pre>
     * view X Y          11: the view's top left at (X, Y), kept inside the map (camera)
     * centre X Y        12: the same with the point (X, Y) where the view keeps the player (camera)
     * move X Y          21: the object's centre and top; a negative value keeps that axis (actor)
     * anim N            22: the object shows animation N (actor)
     * scale N           23: its box at N / 65536 of its size (actor)
     * turn N            24: turned by N (1024 a full turn): faces left within a quarter of 512
     * lift N            25: the picture N px above the object (actor)
     * do A B            38: action A: 0, 1 and 2 the fade speed 8, 30 and 0, 3 every object but
     *                   the player stops, 4 the screen goes black, 5 shows again, 6 the player's keys
     *                   off (until the next level), 7 and 8 text B scrolls on black (not yet drawn
     *                   right on the turned screen), 9 the player waits 800 ms
     * chain NAME        101: script NAME starts when a script ends (not when it is skipped), once;
     *                   chain none (or a script started otherwise) drops the request
     * sound N           102: sound N (0 to 8 music and jingles, 9 up effects); -1 and -2 set the
     *                   full and half volume
     * close             103: closes the text of command 108 if it is still shown
     * shake F S D       104: the view shakes S px: D 1 dies away over F frames, D 0 goes on
     * ask M FIRST LAST  105: the step texts FIRST to LAST of the level's bank are shown (state 28)
     *                   and the scripts wait until they are read; M 1 slides the script's objects
     * action A S N MS   106: the object plays animation A, then is in state S << 16 with
     *                   animation N, and waits MS milliseconds (actor)
     * text ID           108: text ID of the level's bank; the scripts wait until the player closes it
     * flag MASK B       109: flag MASK of the object on (B 0) or off (actor)
     * wait K C NAME     110: C 0 waits for the key of digit K + 1; C 1 ends that wait and, if the
     *                   key was pressed, ends script 0 and starts script NAME
     * </pre>
     * Written: u8 script count; per script u16 id, u8 track count, u16 0; per track u8 type, u8 0,
     * (type 2) u16 the object's id, u16 key frame count; per key frame u16 frame, u8 command count,
     * then per command u8 code and its arguments. loadScripts keeps each track with two more bytes,
     * the offset of its first key frame, which resetScripts and endScript rewind it to.
     */
    private static byte[] scripts(List<String[]> lines, Map<Integer, Integer> objects, Map<Integer, Integer> areas,
            TreeMap<Integer, String> bank) {
        // Each script's id first, so that chain and wait may name a script further down.
        Map<String, Integer> ids = new HashMap<>();
        // Plain named scripts take ids 1000, 1001 and up, in order of appearance.
        int named = 1000;
        for (String[] w : lines) {
            if (w[0].equals("script")) {
                // With the appended location, "script C R" has 4 words and "script NAME" has 3.
                // The cell form is named by "C R".
                String name = w.length > 3 ? w[1] + " " + w[2] : w[1];
                try {
                    // intro is 0, and the cell form takes the id of the object or area there, so a
                    // script at map object 5 gets id 5.
                    int id = name.equals("intro") ? 0 : w.length > 3 ? cell(objects, areas, w, true) : named++;
                    // Rejects a repeated name as well as two names that resolve to the same id.
                    if (ids.containsKey(name) || ids.containsValue(id)) {
                        throw new IllegalArgumentException("a second script " + name);
                    }
                    ids.put(name, id);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(w[w.length - 1] + ": " + e.getMessage(), e);
                }
            }
        }
        // The first line must be a script, so every track belongs to one.
        if (!lines.isEmpty() && !lines.get(0)[0].equals("script")) {
            throw new IllegalArgumentException(lines.get(0)[lines.get(0).length - 1] + ": a script line goes first");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The script count comes first; the 127 limit is checked only after all scripts are
        // written.
        out.write(ids.size());
        List<Track> tracks = new ArrayList<>();
        // One extra pass with a stand-alone "script" line flushes the last script's tracks.
        for (int n = 0; n <= lines.size(); n++) {
            String[] w = n < lines.size() ? lines.get(n) : new String[] {"script"};
            String where = w[w.length - 1];
            try {
                if (w[0].equals("script") || w[0].equals("track")) {
                    // Every later script line, and the extra one, writes out the previous script's
                    // tracks; at n == 0 there are none yet.
                    if (w[0].equals("script") && n > 0) {
                        // The script before this line is complete: its header, then its tracks.
                        writeTracks(out, tracks);
                        tracks.clear();
                    }
                    if (w[0].equals("script") && n < lines.size()) {
                        // The script's u16 id. writeTracks adds its track count and u16 0 when the
                        // next script line arrives, so those bytes follow the id.
                        short16(out, ids.get(w.length > 3 ? w[1] + " " + w[2] : w[1]));
                    } else if (w[0].equals("track")) {
                        Track track = new Track();
                        // Any word other than main or camera is read as a column, with w[2] as the
                        // row.
                        track.type = w[1].equals("main") ? 0 : w[1].equals("camera") ? 1 : 2;
                        // Only map objects can be driven; areas are not searched, and the player's
                        // start is rejected.
                        track.actor = track.type == 2 ? cell(objects, null, w, false) : -1;
                        tracks.add(track);
                    }
                } else {
                    // Only "at" lines reach this branch, and they need a track before them.
                    if (tracks.isEmpty()) {
                        throw new IllegalArgumentException("a track line goes first");
                    }
                    Track track = tracks.get(tracks.size() - 1);
                    int frame = Integer.parseInt(w[1]);
                    // An equal frame is allowed and joins the same key frame: 0, 16, 16, 20 is
                    // accepted, but 16 after 20 is not.
                    if (frame < 0 || frame > 32767 || !track.frames.isEmpty() && frame < track.frames.lastKey()) {
                        throw new IllegalArgumentException("a frame before the track's last one");
                    }
                    // The TreeMap keeps key frames in frame order, and each list keeps its
                    // commands in line order.
                    track.frames.computeIfAbsent(frame, f -> new ArrayList<>()).add(command(track.type, w, ids, bank));
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(where + ": " + e.getMessage(), e);
            }
        }
        if (ids.size() > 127) {
            throw new IllegalArgumentException("more than 127 scripts");
        }
        return out.toByteArray();
    }

    /** A script's track: its type, the id of the object it drives (type 2), its key frames. */
    private static final class Track {
        /**
         * 0 for main, 1 for camera, 2 for an object.
         */
        int type;
        /**
         * The driven object's id, used only for type 2; the other types hold -1.
         */
        int actor;
        /**
         * Frame number mapped to the encoded commands of that key frame.
         */
        TreeMap<Integer, List<byte[]>> frames = new TreeMap<>();
    }

    private static void writeTracks(ByteArrayOutputStream out, List<Track> tracks) {
        // Track count byte and u16 0, written right after the script's id.
        out.write(tracks.size());
        short16(out, 0);
        for (Track track : tracks) {
            out.write(track.type);
            // A zero byte after each track's type.
            out.write(0);
            if (track.type == 2) {
                short16(out, track.actor);
            }
            short16(out, track.frames.size());
            for (Map.Entry<Integer, List<byte[]>> frame : track.frames.entrySet()) {
                short16(out, frame.getKey());
                // The command count of the key frame, as a u8.
                out.write(frame.getValue().size());
                for (byte[] command : frame.getValue()) {
                    out.write(command, 0, command.length);
                }
            }
        }
    }

    /** The id of the object (or, with areas, the area) at the column and row of w[1], w[2]. */
    private static int cell(Map<Integer, Integer> objects, Map<Integer, Integer> areas, String[] w, boolean either) {
        // Row * 1000 + column, the same key the object and area maps use.
        int key = Integer.parseInt(w[2]) * 1000 + Integer.parseInt(w[1]);
        Integer id = objects.get(key);
        // Areas are searched only when either is true; track lines pass false with no area map.
        if (id == null && either) {
            id = areas.get(key);
        }
        // -1 marks the player's start, which has no object to point at.
        if (id == null || id < 0) {
            throw new IllegalArgumentException("no object at column " + w[1] + ", row " + w[2]
                    + " (the player's start makes none)");
        }
        return id;
    }

    /** One command of an "at" line: its code and arguments. */
    private static byte[] command(int type, String[] w, Map<String, Integer> ids, TreeMap<Integer, String> bank) {
        String[] spec = null;
        // Scans the whole table; the names are unique, so at most one entry matches.
        for (String[] c : COMMANDS) {
            if (c[0].equals(w[2])) {
                spec = c;
            }
        }
        if (spec == null) {
            throw new IllegalArgumentException("unknown command " + w[2]);
        }
        String args = spec[2];
        // w holds "at", the frame, the command name, its arguments and the location. "at 16 move
        // 100 -1" has 6 words and so 2 arguments, matching "hh".
        if (w.length - 4 != args.length()) {
            throw new IllegalArgumentException(w[2] + " takes " + args.length() + " arguments");
        }
        // a needs an object track (type 2), c needs the camera track (type 1), and * fits any
        // track.
        if (spec[3].equals("a") && type != 2 || spec[3].equals("c") && type != 1) {
            throw new IllegalArgumentException(w[2] + " belongs in " + (spec[3].equals("a") ? "an object's" : "the camera's")
                    + " track");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The command code byte, so shake starts with 104 (0x68).
        out.write(Integer.parseInt(spec[1]));
        int[] values = new int[args.length()];
        for (int i = 0; i < args.length(); i++) {
            String word = w[3 + i];
            int v;
            if (args.charAt(i) == 's') {
                if (!ids.containsKey(word) && !word.equals("none")) {
                    throw new IllegalArgumentException("no script " + word);
                }
                // No script has id -1: findScript gives -1, no script.
                v = word.equals("none") ? -1 : ids.get(word);
            } else {
                v = Integer.parseInt(word);
            }
            // A b value must lie in 0 to 255, and h and s values must fit a signed short. An i
            // value is limited only by parseInt.
            if (args.charAt(i) == 'b' ? v < 0 || v > 255 : args.charAt(i) != 'i' && (v < -32768 || v > 32767)) {
                throw new IllegalArgumentException(word + " does not fit");
            }
            values[i] = v;
            // "shake 16 4 1" encodes as 68 10 00 04 00 01 in hex.
            if (args.charAt(i) == 'b') {
                out.write(v);
            } else if (args.charAt(i) == 'i') {
                int32(out, v);
            } else {
                short16(out, v);
            }
        }
        // Texts must exist; step texts start with a speaker digit 0 to 4 (5 to 8 have no name).
        if (bank != null && w[2].equals("text") && !bank.containsKey(values[0])) {
            throw new IllegalArgumentException("no text " + values[0]);
        }
        if (bank != null && w[2].equals("ask")) {
            // values[1] is FIRST and values[2] is LAST, covering 1 to 15 texts: 10 to 24 is
            // accepted, 10 to 25 is not.
            if (values[2] < values[1] || values[2] - values[1] >= 15) {
                throw new IllegalArgumentException("1 to 15 step texts");
            }
            for (int id = values[1]; id <= values[2]; id++) {
                String text = bank.get(id);
                if (text == null || text.length() < 2 || text.charAt(0) >= '5' && text.charAt(0) <= '8') {
                    throw new IllegalArgumentException("text " + id + " is not a step text");
                }
            }
        }
        return out.toByteArray();
    }

    /** A tile number, or - for none (255). */
    private static int number(String word) {
        return word.equals("-") ? 255 : Integer.parseInt(word);
    }

    /** A module: pixels, or (pixels null) a block of one colour, 255 for nothing. */
    private static byte[] module(int width, int height, int colour, byte[] pixels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The module layout: u16 width, u16 height and a kind byte.
        short16(out, width);
        short16(out, height);
        // Kind 0 is a one-colour block; kind 1 is a pixel grid.
        out.write(pixels == null ? 0 : 1);
        if (pixels == null) {
            out.write(colour);
        } else {
            // The pixels follow row by row, width times height bytes.
            out.write(pixels, 0, pixels.length);
        }
        return out.toByteArray();
    }

    /**
     * The font's glyphs: each character of the map's order drawn with the JDK's sans serif (bold,
     * SIZE px, no smoothing), cut to its ink, in colour 1 with a shadow of colour 2 one pixel
     * right and down. All glyphs share the rows from the highest to the lowest ink; a glyph
     * without ink (the space) is an empty block as wide as its advance.
     */
    private static void glyphs(String path, int size, List<String> names, List<byte[]> modules, List<int[]> frames)
            throws IOException {
        String order = glyphOrder(path);
        // The shapes depend on the font the JDK maps its logical sans serif to.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, size);
        // A square canvas of 4 x SIZE. Each glyph is drawn at x = SIZE on the baseline 2 x SIZE,
        // leaving room above and below.
        int side = 4 * size;
        BufferedImage[] images = new BufferedImage[order.length()];
        // Both start outside the canvas, so any ink narrows them.
        int top = side;
        int bottom = -1;
        for (int i = 0; i < images.length; i++) {
            images[i] = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = images[i].createGraphics();
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(order.substring(i, i + 1), size, 2 * size);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (ink(images[i], x, y)) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        // One shared height for all glyphs, so every glyph covers the same rows.
        int height = bottom - top + 1;
        for (int i = 0; i < images.length; i++) {
            // The glyph's own horizontal ink extent, measured within the shared rows.
            int left = side;
            int right = -1;
            for (int y = top; y <= bottom; y++) {
                for (int x = 0; x < side; x++) {
                    if (ink(images[i], x, y)) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            names.add("glyph" + i);
            // Each glyph's frame holds just its module at 0, 0; modules.size() before the add is
            // that module's index.
            frames.add(new int[] {modules.size(), 0, 0});
            // With no ink, the glyph becomes an empty block as wide as its advance from
            // FontMetrics, in colour 255, which draws nothing.
            if (right < 0) {
                Graphics2D g = images[i].createGraphics();
                modules.add(module(g.getFontMetrics(font).charWidth(order.charAt(i)), height, 255, null));
                continue;
            }
            // One column more than the ink, for the shadow: ink in columns 10 to 14 gives width 6.
            int width = right - left + 2;
            byte[] pixels = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Ink is colour 1. A cell without ink but with ink at its upper left is colour
                    // 2, so the shadow is the glyph moved one pixel right and down, showing only
                    // where the glyph does not cover it.
                    pixels[y * width + x] = (byte) (ink(images[i], left + x, top + y) ? 1
                            : ink(images[i], left + x - 1, top + y - 1) ? 2 : 255);
                }
            }
            modules.add(module(width, height, 0, pixels));
        }
    }

    private static boolean ink(BufferedImage image, int x, int y) {
        // Alpha of 128 or more counts as ink. Negative coordinates, reached by the shadow lookup
        // at column or row -1, return false instead of throwing.
        return x >= 0 && y >= 0 && (image.getRGB(x, y) >>> 24) >= 128;
    }

    /** RRGGBB (opaque), AARRGGBB, or - (transparent). */
    private static int colour(String word) {
        if (word.equals("-")) {
            return 0;
        }
        // Parsed as a long because an AARRGGBB value with a high alpha exceeds int; the cast keeps
        // the 32 bits, so "80FF0000" gives 0x80FF0000.
        int argb = (int) Long.parseLong(word, 16);
        // Six digits get the alpha FF, making them opaque.
        return word.length() == 6 ? 0xFF000000 | argb : argb;
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        // write keeps only the low 8 bits of each call, so -2 becomes FE FF.
        out.write(v);
        out.write(v >> 8);
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        // Low half first, then high half: 0x12345678 becomes 78 56 34 12.
        short16(out, v);
        short16(out, v >> 16);
    }
}
