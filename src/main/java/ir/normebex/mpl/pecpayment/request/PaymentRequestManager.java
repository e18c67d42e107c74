/*
 * Sends card-delete requests to a payment server and reports each outcome to registered progress
 * listeners. One shared instance, built by getInstance or replaced by reinitialize, owns a Volley
 * request queue, the listener set and a StringTable. sendDeleteCardRequest posts a JSON body with
 * the card's token and number through TokenJsonRequest, and ResponseListener and
 * RequestErrorListener then call back into notifyListeners. The static counters cursor and
 * sequence are shared across methods and rewritten on each call. The parity of each new step picks
 * which branch runs, so one call's counters steer the next.
 */
package ir.normebex.mpl.pecpayment.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ir.normebex.mpl.pecpayment.model.CardDeleteRequest;
import ir.normebex.mpl.pecpayment.request.listener.ProgressListener;
import ir.normebex.mpl.pecpayment.view.PaymentCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentRequestManager {

    private RequestQueue requestQueue;
    private Context context;
    private StringTable strings;
    /**
     * A second registration of the same callback is a no-op here. notifyListeners iterates this
     * set directly, so adding a listener during notification would make the HashSet iterator fail.
     */
    private HashSet<ProgressListener> listeners;
    /**
     * Created lazily by getInstance and overwritten by reinitialize; it is static, so it outlives
     * any one caller.
     */
    private static PaymentRequestManager instance;

    private static boolean useTable = true;
    private static int keyOffset = 151;

    private static boolean useBytes = true;
    private static int sequence = 1;
    /**
     * Both counters stay in 0 to 127 because of the % 128 after each step; cursor starts at 0 and
     * sequence at 1.
     */
    private static int cursor;

    private static char[] table = {};

    /**
     * Private, so instances come only from getInstance or reinitialize; the queue is built from
     * the given context.
     */
    private PaymentRequestManager(Context context) {
        listeners = new HashSet<>();
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        strings = new StringTable();
    }

    public final void addListener(PaymentCallback callback) {
        // cursor and sequence step each other on every call and pick the branches below
        int step = cursor + 49;
        // Example: with cursor 0, step is 49, sequence becomes 49 and parity is 1, so the else
        // branch adds the callback if it is absent.
        sequence = step % 128;
        int parity = step % 2;
        if (parity == 0) {
            boolean contains = listeners.contains(callback);
            int trap = 94 / 0;
            if ((!contains ? 0 : 1) == 0) {
                listeners.add(callback);
            }
        } else if ((listeners.contains(callback) ? 0 : 1) != 0) {
            listeners.add(callback);
        }
        int next = sequence + 113;
        cursor = next % 128;
        if (next % 2 != 0) {
            int trap = 54 / 0;
            return;
        }
    }

    /**
     * Forwards a progress value to each listener; callers pass a card position on a server reply
     * and -1 on a network error.
     */
    public final void notifyListeners(int progress, boolean failed) {
        if (listeners != null) {
            int step = sequence + 117;
            cursor = step % 128;
            Iterator<ProgressListener> iterator;
            if ((step % 2 != 0 ? 0 : 1) != 0) {
                iterator = listeners.iterator();
            } else {
                iterator = listeners.iterator();
                ((PaymentRequestManager) null).baseHashCode();
            }
            while (iterator.hasNext()) {
                int inner = sequence + 121;
                cursor = inner % 128;
                int innerParity = inner % 2;
                ProgressListener listener = iterator.next();
                // only reached for non-null listeners when failed is false
                if ((!failed ? 35 : 20) != 35 || (listener != null ? 73 : 91) == 91) {
                    continue;
                }
                int next = cursor + 111;
                sequence = next % 128;
                if (next % 2 == 0) {
                    listener.onProgress(progress);
                    int trap = 38 / 0;
                    continue;
                }
                listener.onProgress(progress);
            }
        }
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static PaymentRequestManager getInstance(final Context context) {
        int step = sequence + 45;
        cursor = step % 128;
        int parity = step % 2;
        if (instance == null) {
            instance = new PaymentRequestManager(context);
            int next = cursor + 113;
            sequence = next % 128;
            if ((next % 2 == 0 ? 86 : 94) != 94) {
                int trap = 63 / 0;
            }
        }
        return instance;
    }

    /**
     * Always builds a fresh instance, so listeners registered on the old one are no longer
     * notified and its request queue is dropped.
     */
    public static void reinitialize(final Context context) {
        instance = new PaymentRequestManager(context);
        int step = sequence + 75;
        cursor = step % 128;
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            return;
        }
        ((PaymentRequestManager) null).baseHashCode();
    }

    /**
     * If put throws, the exception is printed and the request is still queued with whatever fields
     * were already added.
     */
    public final void sendDeleteCardRequest(CardDeleteRequest cardDeleteRequest) {
        JSONObject body = new JSONObject();
        try {
            body.put("Token", cardDeleteRequest.getToken());
            body.put("CardNumber", cardDeleteRequest.getCardNumber());
            int step = cursor + 103;
            sequence = step % 128;
            if ((step % 2 == 0 ? 14 : 57) != 57) {
                int nullLength = ((Object[]) null).length;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The URL comes from decodeString, and the response listener keeps the request so it can
        // report the card's position.
        JsonObjectRequest jsonObjectRequest = new TokenJsonRequest(this,
                decodeString("", null, null, 127).intern(), body,
                new ResponseListener(this, cardDeleteRequest), new RequestErrorListener(this));
        // A 35000 ms timeout with zero retries means exactly one attempt per request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds a string from one of three sources chosen by the static flags: the ISO-8859-1 bytes
     * of str when useBytes is set, else the chars of b when useTable is set, else indices. In the
     * plain path each output char i takes source element len-1-i, shifts it by bits, looks that
     * index up in table and subtracts keyOffset. A 3-element source therefore fills key[0], key[1]
     * and key[2] from elements 2, 1 and 0.
     */
    private static String decodeString(String str, String b, int[] indices, int bits) {
        try {
            char[] chars = null;
            int index = 0;
            if ((b != null ? 0 : 1) != 1) {
                int step = sequence + 7;
                cursor = step % 128;
                if (step % 2 != 0) {
                    chars = b.toCharArray();
                    int trap = 15 / 0;
                } else {
                    chars = b.toCharArray();
                }
            }
            byte[] bytes = str != null ? str.getBytes("ISO-8859-1") : null;
            char[] arr = table;
            int off = keyOffset;
            if (useBytes) {
                int len = bytes.length;
                char[] key = new char[len];
                while (index < len) {
                    int step = cursor + 47;
                    sequence = step % 128;
                    if ((step % 2 == 0 ? 36 : 21) != 21) {
                        key[index] = (char) (arr[bytes[(len + 1) % index] % bits] + off);
                        index += 106;
                        continue;
                    }
                    key[index] = (char) (arr[bytes[len - 1 - index] + bits] - off);
                    index++;
                }
                return new String(key);
            }
            if (useTable) {
                int len = chars.length;
                char[] key = new char[len];
                while (index < len) {
                    int step = cursor + 89;
                    sequence = step % 128;
                    if ((step % 2 == 0 ? 58 : 73) != 73) {
                        key[index] = (char) (arr[chars[(len >>> 1) / index] << bits] / off);
                        index += 9;
                        continue;
                    }
                    key[index] = (char) (arr[chars[len - 1 - index] - bits] - off);
                    index++;
                }
                return new String(key);
            }
            int len = indices.length;
            char[] key = new char[len];
            for (; index < len; index++) {
                key[index] = (char) (arr[indices[len - 1 - index] - bits] - off);
            }
            return new String(key);
        } catch (UnsupportedEncodingException e) {
            // getBytes declares this checked exception even for a charset every Java platform
            // supports, and sneakyThrow passes it on unchecked.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
