import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
    private static Path dataDir;
    private static final Map<String, Map<Integer, TreeMap<Integer, String>>> textFiles = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java src/build/ResourceGenerator.java <dataDir> <outputDir>");
            System.exit(2);
        }
        dataDir = Path.of(args[0]);
        Path outDir = Path.of(args[1]);
        Files.createDirectories(outDir);

        String name = null;
        boolean packed = false;
        List<byte[]> records = new ArrayList<>();
        int lineNumber = 0;
        for (String line : Files.readAllLines(dataDir.resolve("packs.txt"), StandardCharsets.UTF_8)) {
            lineNumber++;
            int hash = line.indexOf('#');
            String[] words = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                if (words[0].equals("pack") || words[0].equals("plain")) {
                    if (name != null) {
                        write(outDir, name, packed, records);
                    }
                    name = words[1];
                    if (!name.startsWith("/")) {
                        throw new IllegalArgumentException("a resource name starts with /");
                    }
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
        if (name != null) {
            write(outDir, name, packed, records);
        }
    }

    /** One record from a line of packs.txt. */
    private static byte[] record(String[] words) throws IOException {
        switch (words[0]) {
        case "file":
            return Files.readAllBytes(dataDir.resolve(words[1]));
        case "bytes":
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
            for (int i = 0; i <= 256; i++) {
                double angle = Math.PI / 2 * i / 256;
                wave[i] = (int) Math.round(256 * (words[0].equals("sine") ? Math.sin(angle) : Math.cos(angle)));
            }
            return array(2, wave);
        case "sqrt":
            // fastLookup(a) = table[a] >> 4 for a < 256, so table[i] = 16 * sqrt(i).
            int[] root = new int[256];
            for (int i = 0; i < 256; i++) {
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
        default:
            throw new IllegalArgumentException("unknown record kind " + words[0]);
        }
    }

    /** A placeholder sound: a WAV file of MS milliseconds of silence, 8000 Hz, 8-bit mono. */
    private static byte[] silence(int ms) throws IOException {
        int samples = 8 * ms;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes("US-ASCII"));
        int32(out, 36 + samples);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        int32(out, 16);
        short16(out, 1);
        short16(out, 1);
        int32(out, 8000);
        int32(out, 8000);
        short16(out, 1);
        short16(out, 8);
        out.write("data".getBytes("US-ASCII"));
        int32(out, samples);
        for (int i = 0; i < samples; i++) {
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
            int n = records.size();
            if (n > 32767) {
                throw new IllegalArgumentException(name + ": too many records");
            }
            short16(out, n);
            short16(out, 1);
            short16(out, 0);
            int position = 6 + 4 * (n + 1);
            for (byte[] record : records) {
                int32(out, position);
                position += 1 + record.length;
            }
            int32(out, position);
            for (byte[] record : records) {
                out.write(0);
                out.write(record);
            }
        } else {
            for (byte[] record : records) {
                out.write(record);
            }
        }
        Files.write(outDir.resolve(name.substring(1)), out.toByteArray());
        System.out.println(name + ": " + records.size() + " records, " + out.size() + " bytes");
    }

    /**
     * A serialized array as readObject reads it: header (1 << 4 = 16-bit elements, 8 = 16-bit
     * count, type 1 = short[], 2 = int[]), the count, then the elements.
     */
    private static byte[] array(int type, int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean wide = values.length > 255;
        out.write(0x10 | (wide ? 8 : 0) | type);
        if (wide) {
            short16(out, values.length);
        } else {
            out.write(values.length);
        }
        for (int v : values) {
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
        TreeMap<Integer, String> texts = texts(path).get(number);
        if (texts == null) {
            throw new IllegalArgumentException(path + " has no [bank " + number + "]");
        }
        int count = texts.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(number);
        int32(out, count);
        for (int id = 0; id < count; id++) {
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
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String where = path + ":" + lineNumber + ": ";
            if (line.startsWith("[bank ") && line.endsWith("]")) {
                int number = Integer.parseInt(line.substring(6, line.length() - 1).trim());
                if (number < 0 || number > 31 || banks.containsKey(number)) {
                    throw new IllegalArgumentException(where + "bad or repeated bank " + number);
                }
                banks.put(number, bank = new TreeMap<>());
                continue;
            }
            int equals = line.indexOf('=');
            if (bank == null || equals < 0) {
                throw new IllegalArgumentException(where + "expected [bank N] or ID = TEXT");
            }
            int id = Integer.parseInt(line.substring(0, equals).trim());
            String text = line.substring(equals + 1).trim().replace("\\n", "\n");
            if (id < 0 || id > 1023 || bank.containsKey(id)) {
                throw new IllegalArgumentException(where + "bad or repeated id " + id);
            }
            // The game reads an empty text as null, and its decoder knows only 1- to 3-byte UTF-8.
            if (text.isEmpty() || text.codePoints().anyMatch(c -> c > 0xFFFF)) {
                throw new IllegalArgumentException(where + "empty text or a character above U+FFFF");
            }
            bank.put(id, text);
        }
        textFiles.put(path, banks);
        return banks;
    }

    /**
     * The font's character map: short[256], char code to glyph index. Glyph 0 is the space, then
     * the characters of the file in order. Lower case falls back to upper case, anything else to
     * glyph 0.
     */
    private static byte[] glyphs(String path) throws IOException {
        StringBuilder order = new StringBuilder(" ");
        for (String line : Files.readAllLines(dataDir.resolve(path), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                order.append(line.replace(" ", ""));
            }
        }
        int[] map = new int[256];
        for (int c = 0; c < 256; c++) {
            int glyph = order.indexOf(String.valueOf((char) c));
            if (glyph < 0) {
                glyph = Math.max(0, order.indexOf(String.valueOf(Character.toUpperCase((char) c))));
            }
            map[c] = glyph;
        }
        return array(1, map);
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        short16(out, v);
        short16(out, v >> 16);
    }
}
