import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable
{
    private static RecordStore recordStore;


    private static int[] offsets2;

    private static int[][] blockOffsets;

    private static byte[][] blockData;

    private static int[] stringCounts;

    private static int[] slotIndex;

    private static String[][] stringCache;


    private static InputStream currentStream;

    private static int[] chunkOffsetsB;

    private static byte[][] recordData;

    private static short entryCount;

    private static short[] charMap;

    static final boolean debug;

    private static String encoding;

    private static Graphics graphics;

    public static boolean paused;

    private static int loadBlock(InputStream instream)
    {
        int i = 0;
        try
        {
            i = readStreamByte(instream);
            stringCounts[i] = readStreamInt(instream);
            // The count is capped at 1024 because a string id keeps its index in only 10 bits.
            if (stringCounts[i] > 1024)
                stringCounts[i] = 1024;
            blockOffsets[i] = new int[stringCounts[i] + 1];
            for (int k = 1; k < stringCounts[i] + 1; k++)
                blockOffsets[i][k] = readStreamInt(instream);
            // The last offset is the total byte length of the block.
            blockData[i] = new byte[blockOffsets[i][stringCounts[i]]];
            readStreamFully(instream, blockData[i], 0, blockData[i].length);
        }
        catch (Exception e) {}
        // On any read error the arrays are left partly filled and the block index read so far is
        // returned, or 0 if none was read.
        return i;
    }

    private static void loadStrings(String s, int i)
    {
        // On the first call the tables do not exist yet. clearBlock returns early because
        // slotIndex is null.
        clearBlock(i);
        loadResource(s);
        seekChunk(i);
        if (slotIndex == null)
        {
            slotIndex = new int[32];
            for (int j = 0; j < 32; j++)
                slotIndex[j] = -1;
            blockData = new byte[32][];
            blockOffsets = new int[32][];
            stringCounts = new int[32];
            stringCache = new String[32][];
        }
        slotIndex[i] = loadBlock(currentStream);
        releaseResource();
        buildStringCache(slotIndex[i]);
    }

    private static String decodeUtf8(byte[] abyte0, int i, int j)
    {
        // Each char takes at least one byte, so j chars always suffice.
        char ac[] = new char[j];
        int k = 0;
        int l = i;
        for (int i1 = i + j; l < i1;)
            if ((abyte0[l] & 0x80) == 0)
                ac[k++] = (char)abyte0[l++];
            else if ((abyte0[l] & 0xe0) == 224 && l + 2 < i1 && (abyte0[l + 1] & 0xc0) == 128 && (abyte0[l + 2] & 0xc0) == 128)
            {
                ac[k++] = (char)((abyte0[l] & 0xf) << 12 | (abyte0[l + 1] & 0x3f) << 6 | abyte0[l + 2] & 0x3f);
                l += 3;
            }
            else
            {
                // A sequence that is malformed or cut off at the end makes the whole result "".
                if ((abyte0[l] & 0xc0) != 192 || l + 1 >= i1 || (abyte0[l + 1] & 0xc0) != 128)
                    return "";
                ac[k++] = (char)((abyte0[l] & 0x1f) << 6 | abyte0[l + 1] & 0x3f);
                l += 2;
            }

        return new String(ac, 0, k);
    }

    // The id holds the block in its upper bits and the string index in its lower 10 bits.
    private static String getString3(int i)
    {
        // The id packs the block into the upper bits, so 2051 = 2*1024 + 3 gives block 2, string
        // 3.
        int k = i >> 10;
        i &= 0x3ff;
        if (stringCache != null && stringCache[k] != null)
            return stringCache[k][i];
        try
        {
            int l;
            // Entry 0 of each offsets array stays 0, so string n spans from offset n to offset
            // n+1. A zero-length string comes back as null, not "".
            if ((l = blockOffsets[k][i + 1] - blockOffsets[k][i]) == 0)
                return null;
            if (!encoding.equals("UTF-8"))
                return new String(blockData[k], blockOffsets[k][i], l, encoding);
            return decodeUtf8(blockData[k], blockOffsets[k][i], l);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void buildStringCache(int i)
    {
        if (stringCounts[i] == 0)
            return;
        String as[] = new String[stringCounts[i]];
        for (int j = 0; j < stringCounts[i]; j++)
            as[j] = getString3(j + (i << 10));

        stringCache[i] = as;
        blockOffsets[i] = null;
        blockData[i] = null;
        System.gc();
    }

    private static void clearBlock(int i)
    {
        if (slotIndex == null)
            return;
        int j;
        if ((j = slotIndex[i]) == -1)
            return;
        // i is the requested slot and j is the block number that was loaded into it.
        if (stringCache[j] != null)
        {
            for (int k = 0; k < stringCounts[j]; k++)
                stringCache[j][k] = null;

            stringCache[j] = null;
        }
        blockOffsets[j] = null;
        blockData[j] = null;
        stringCounts[j] = 0;
        slotIndex[i] = -1;
    }

    // Replaces each "%sN" (N = 0..9) with as[N].
    private static String formatString(String s, String as[])
    {
        String s1 = "";
        int i;
        // For example, "Hi %s0, %s1" with {"A","B"} becomes "Hi A, B".
        if ((i = s.indexOf('%')) < 0)
            return s;
        int j = 0;
        i = 0;
        do
        {
            // A '%' as the last char is copied as is, and "%s" not followed by a digit is also
            // left in the text.
            if ((i = s.indexOf('%', i)) < 0 || i == s.length() - 1)
            {
                s1 = s1 + s.substring(j);
                i = -1;
            }
            else if (s.charAt(i + 1) == 's')
            {
                int k = -1;
                if (i + 2 < s.length())
                    k = s.charAt(i + 2) - 48;
                if (k < 0 || k > 9)
                {
                    i++;
                }
                else
                {
                    s1 = s1 + s.substring(j, i);
                    // as needs more than N entries for every "%sN" used.
                    s1 = s1 + as[k];
                    j = i + 3;
                    i = j;
                }
            }
            else
            {
                i++;
            }
        } while (i >= 0);
        return s1;
    }

    private static void closeStore()
    {
        if (recordStore == null)
            return;
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException recordstoreexception) { }
        recordStore = null;
    }

    private static void openStore(String s) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(s, true);
    }

    private static byte[] readRecords(String s)
    {
        boolean flag = false;
        int i = 0;
        int j = 0;
        try
        {
            while (!flag)
            {
                // The store is opened with create set, so a missing store is created empty and
                // ends the count. Any exception also ends counting, keeping the totals so far.
                openStore(s + i);
                if (recordStore.getNumRecords() > 0)
                {
                    j += recordStore.getRecordSize(1);
                    i++;
                }
                else
                {
                    flag = true;
                }
                closeStore();
            }
        }
        catch (Exception exception) { }
        // The result is null when no chunk holds data.
        if (j > 0)
        {
            byte[] abyte0 = new byte[j];
            int k = 0;
            for (int i1 = 0; i1 < i; i1++)
            {
                byte abyte1[] = readRecord(s + i1);
                System.arraycopy(abyte1, 0, abyte0, k, abyte1.length);
                k += abyte1.length;
            }

            return abyte0;
        }
        return null;
    }

    private static byte[] readRecord(String s)
    {
        byte[] abyte0 = null;
        try
        {
            openStore(s);
            if (recordStore.getNumRecords() > 0)
                abyte0 = recordStore.getRecord(1);
        }
        catch (RecordStoreException recordstoreexception)
        {
            abyte0 = null;
        }
        closeStore();
        return abyte0;
    }

    // Splits the data into chunks of 8 bytes, each kept in its own numbered record store.
    private static void writeRecords(String s, byte[] abyte0)
    {
        int i = 0;
        int j = abyte0.length;
        int k = 0;
        while (j > 0)
        {
            // For example, 20 bytes go to stores s0 (bytes 0-7), s1 (8-15) and s2 (16-19). Empty
            // input writes nothing.
            int l = 8 < j ? 8 : j;
            try
            {
                openStore(s + k);
                if (recordStore.getNumRecords() > 0)
                    recordStore.setRecord(1, abyte0, i, l);
                else
                    recordStore.addRecord(abyte0, i, l);
            }
            catch (RecordStoreException recordstoreexception) { }
            closeStore();
            i += 8;
            j -= 8;
            k++;
        }
    }

    public static void fillGradient(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int l1 = i1 >> 16 & 0xff;
        int i2 = i1 >> 8 & 0xff;
        int j2 = i1 & 0xff;
        int k2 = (j1 >> 16 & 0xff) - l1;
        int l2 = (j1 >> 8 & 0xff) - i2;
        int i3 = (j1 & 0xff) - j2;
        int j3 = (i + k) - 1;
        int k3 = (j + l) - 1;
        int l3 = l1 << 16;
        int i4 = i2 << 16;
        int j4 = j2 << 16;
        // Channels step in 16.16 fixed point. 4 draws columns right to left, 8 left to right, 16
        // rows bottom to top, and 32 rows top to bottom. Any other value draws nothing. Colour i1
        // is used for the first line drawn.
        if (k1 == 4)
        {
            int j5 = j3 - i;
            // A width of 1 makes the divisor zero and throws ArithmeticException. For example, red
            // going from 0 to 255 over 256 columns gives a step of (255<<16)/255 = 65536, so red
            // rises by one level per column.
            int l5 = (k2 << 16) / j5;
            int j6 = (l2 << 16) / j5;
            int i7 = (i3 << 16) / j5;
            for (int i5 = j3; i5 >= i; i5--)
            {
                setRgbColor(l3 >> 16, i4 >> 16, j4 >> 16);
                fillRectAt(i5, j, i5, k3);
                l3 += l5;
                i4 += j6;
                j4 += i7;
            }

        }
        else if (k1 == 8)
        {
            int k5 = j3 - i;
            int i6 = (k2 << 16) / k5;
            int k6 = (l2 << 16) / k5;
            int j7 = (i3 << 16) / k5;
            for (int j5 = i; j5 <= j3; j5++)
            {
                setRgbColor(l3 >> 16, i4 >> 16, j4 >> 16);
                fillRectAt(j5, j, j5, k3);
                l3 += i6;
                i4 += k6;
                j4 += j7;
            }

        }
        else if (k1 == 16)
        {
            int l5 = k3 - j;
            int j6 = (k2 << 16) / l5;
            int i7 = (l2 << 16) / l5;
            int k7 = (i3 << 16) / l5;
            for (int k5 = k3; k5 >= j; k5--)
            {
                setRgbColor(l3 >> 16, i4 >> 16, j4 >> 16);
                fillRectAt(i, k5, j3, k5);
                l3 += j6;
                i4 += i7;
                j4 += k7;
            }

        }
        else if (k1 == 32)
        {
            int i6 = k3 - j;
            int k6 = (k2 << 16) / i6;
            int j7 = (l2 << 16) / i6;
            int l7 = (i3 << 16) / i6;
            for (int l6 = j; l6 <= k3; l6++)
            {
                setRgbColor(l3 >> 16, i4 >> 16, j4 >> 16);
                fillRectAt(i, l6, j3, l6);
                l3 += k6;
                i4 += j7;
                j4 += l7;
            }

        }
    }
}
