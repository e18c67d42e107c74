/*
 * Holds nine strings, each produced when an instance is built. A private decoder walks its source
 * in reverse, offsets each element by bits, looks it up in table and subtracts offset. The
 * decoder's static counters seed and cursor are rewritten on every call and their parity picks
 * branches, so each field's decoding sees the counters left by the field before it.
 * PaymentRequestManager builds one per instance.
 */
package ir.normebex.mpl.pecpayment.request;

import java.io.UnsupportedEncodingException;

public final class StringTable {
    /**
     * Instance fields are initialised in declaration order, after the static fields below have
     * been set during class initialisation.
     */
    private String headerText = decodeString(null, null, "", 127).intern();
    private String footerText = decodeString(null, null, "", 127).intern();
    private String titleText = decodeString(null, null, "", 127).intern();
    private String buttonText = decodeString(null, null, "", 127).intern();
    private String messageText = decodeString(null, null, "", 127).intern();
    private String hintText = decodeString(null, null, "", 127).intern();
    private String labelText = decodeString(null, null, "", 127).intern();
    private String captionText = decodeString(null, null, "", 127).intern();
    private String summaryText = decodeString(null, null, "", 127).intern();

    private static char[] table = {};
    private static int offset = 71;
    private static boolean useTable = true;
    private static boolean useBytes = true;
    private static int seed;
    /**
     * Starting at 1, the first call gets step 102, seed 102 and parity 0, so the else-if branch
     * converts b to bytes.
     */
    private static int cursor = 1;

    /**
     * Arguments are ordered s, inds, b, unlike the manager's decoder. With useBytes set, the bytes
     * of b are decoded and s and inds are ignored.
     */
    private static String decodeString(String s, int[] inds, String b, int bits) {
        try {
            byte[] bytes = null;
            // seed and cursor step each other on every call and pick the branches below
            int step = cursor + 101;
            seed = step % 128;
            int parity = step % 2;
            int index = 0;
            if ((parity != 0 ? 0 : 1) != 1) {
                int trap = 91 / 0;
                if ((b != null ? 54 : 51) == 54) {
                    bytes = b.getBytes("ISO-8859-1");
                }
            } else if ((b != null ? 6 : 67) != 67) {
                bytes = b.getBytes("ISO-8859-1");
            }
            char[] chars = s != null ? s.toCharArray() : null;
            char[] arr = table;
            int off = offset;
            // True only when useBytes is false; only then is useTable consulted to choose s over
            // inds.
            if ((useBytes ? 1 : 0) != 1) {
                if (useTable) {
                    int len = chars.length;
                    char[] key = new char[len];
                    int next = seed + 17;
                    cursor = next % 128;
                    int nextParity = next % 2;
                    for (; (index < len ? 91 : 9) == 91; index++) {
                        key[index] = (char) (arr[chars[len - 1 - index] - bits] - off);
                    }
                    return new String(key);
                }
                int len = inds.length;
                char[] key = new char[len];
                for (; index < len; index++) {
                    key[index] = (char) (arr[inds[len - 1 - index] - bits] - off);
                }
                String decoded = new String(key);
                int next = seed + 93;
                cursor = next % 128;
                if (next % 2 == 0) {
                    int nullLength = ((Object[]) null).length;
                    return decoded;
                }
                return decoded;
            }
            int next = seed + 33;
            cursor = next % 128;
            int len;
            char[] key;
            // Continuing the first call, seed 102 gives next 135 and cursor 7. 135 is odd, so the
            // loop starts at index 0.
            if (next % 2 == 0) {
                len = bytes.length;
                key = new char[len];
                index = 1;
            } else {
                len = bytes.length;
                key = new char[len];
            }
            for (; index < len; index++) {
                int inner = seed + 41;
                cursor = inner % 128;
                int innerParity = inner % 2;
                key[index] = (char) (arr[bytes[len - 1 - index] + bits] - off);
            }
            return new String(key);
        } catch (UnsupportedEncodingException e) {
            // getBytes declares this checked exception; sneakyThrow rethrows it without a throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
