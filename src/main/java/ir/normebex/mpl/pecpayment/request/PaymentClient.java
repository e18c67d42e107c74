package ir.normebex.mpl.pecpayment.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ir.normebex.mpl.pecpayment.model.CardDataSource;
import ir.normebex.mpl.pecpayment.model.CardDeleteRequest;
import ir.normebex.mpl.pecpayment.model.CardToCardRequest;
import ir.normebex.mpl.pecpayment.model.CardTransferRequest;
import ir.normebex.mpl.pecpayment.model.DestCardInfo;
import ir.normebex.mpl.pecpayment.model.InquiryResponse;
import ir.normebex.mpl.pecpayment.model.PaymentRequest;
import ir.normebex.mpl.pecpayment.model.ResponseField;
import ir.normebex.mpl.pecpayment.model.SavedCardItem;
import ir.normebex.mpl.pecpayment.model.TransferResponse;
import ir.normebex.mpl.pecpayment.request.listener.CardRemoveListener;
import ir.normebex.mpl.pecpayment.request.listener.InquiryResultListener;
import ir.normebex.mpl.pecpayment.request.listener.ResultCallback;
import ir.normebex.mpl.pecpayment.request.listener.TransferResultListener;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's client of the bank's card-to-card gateway, JSON over Volley: init (the token's
 * card data), the destination owner's inquiry, the transfer, and the delete of a saved card. Every
 * answer carries Status, 0 for success, and Message. The system property standin.baseUrl, when set,
 * replaces the gateway's scheme, host and port.
 */
public final class PaymentClient {
    private static final String GATEWAY = "https://gateway.pec.example";
    /**
     * The message handed to the inquiry listener when no answer comes, in place of the gateway's
     * own.
     */
    private static final String NO_ANSWER = "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u062f\u0631\u06af\u0627\u0647 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f";
    private static PaymentClient instance;
    private final RequestQueue queue;
    /**
     * Replaced on every getInstance call, so init reports to whichever context came last.
     */
    private Context context;
    /**
     * Set only by a successful init. deleteCard reads it, so a delete needs an init first.
     */
    private CardDataSource cardData;

    private PaymentClient(Context context) {
        // The queue is built once, from the application context, on the first getInstance call
        // only.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static PaymentClient getInstance(Context context) {
        if (instance == null) {
            instance = new PaymentClient(context);
        }
        // Swapped even on an existing instance, so the latest caller receives the init callback.
        instance.context = context;
        return instance;
    }

    /**
     * An empty property counts as unset. For example, path "Init" becomes GATEWAY +
     * "/CardToCard/Init".
     */
    private static String url(String path) {
        String base = System.getProperty("standin.baseUrl");
        return (base != null && !base.isEmpty() ? base : GATEWAY) + "/CardToCard/" + path;
    }

    private void post(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url(path), body, listener, errorListener);
        // 35 s timeout with zero retries, so a POST that timed out is not resent by the queue and
        // a transfer is not repeated by it.
        request.setRetryPolicy(new DefaultRetryPolicy(35000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets cancelRequests drop every pending call of this client at once.
        request.setTag(this);
        queue.add(request);
    }

    /**
     * Init: on an answer with Status 0 the initiator gets the card data, otherwise the Status, or
     * -1 when the gateway did not answer.
     */
    public final void sendRequest(PaymentRequest request) {
        // The context given to getInstance must implement ResultCallback, or this cast throws.
        final ResultCallback callback = (ResultCallback) context;
        JSONObject body = new JSONObject();
        try {
            // org.json drops a key whose value is null, so unset fields are left out of the body.
            body.put("Token", request.getToken());
            body.put("DeviceId", request.getDeviceId());
            body.put("OsVersion", request.getOsVersion());
            body.put("DeviceModel", request.getDeviceModel());
            body.put("IpAddress", request.getIpAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("Init", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing Status reads as -1, the same code as no answer.
                int status = response.optInt("Status", -1);
                if (status != 0) {
                    callback.onPaymentResult(null, status);
                    return;
                }
                try {
                    // Any required field missing from the card data fails the whole init with -1.
                    cardData = readCardData(response);
                } catch (JSONException e) {
                    callback.onPaymentResult(null, -1);
                    return;
                }
                callback.onPaymentResult(cardData, 0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onPaymentResult(null, -1);
            }
        });
    }

    private static CardDataSource readCardData(JSONObject response) throws JSONException {
        CardDataSource data = new CardDataSource();
        data.setPublicKey(response.getString("PublicKey"));
        // Optional, and read as an empty string when missing.
        data.setCardData(response.optString("CardData"));
        JSONObject banks = response.getJSONObject("SupportedBanks");
        for (Iterator<String> keys = banks.keys(); keys.hasNext(); ) {
            String bin = keys.next();
            data.getSupportedBanks().put(bin, banks.getString(bin));
            // MinAmounts and MaxAmounts must hold an entry for every supported bank key, or the
            // read throws and init fails.
            data.getMinAmounts().put(bin, response.getJSONObject("MinAmounts").getInt(bin));
            data.getMaxAmounts().put(bin, response.getJSONObject("MaxAmounts").getInt(bin));
        }
        JSONArray sources = response.getJSONArray("SourceCards");
        for (int i = 0; i < sources.length(); i++) {
            SavedCardItem card = new SavedCardItem();
            readCard(sources.getJSONObject(i), card);
            data.getSourceCards().add(card);
        }
        JSONArray dests = response.getJSONArray("DestCards");
        for (int i = 0; i < dests.length(); i++) {
            DestCardInfo card = new DestCardInfo();
            readCard(dests.getJSONObject(i), card);
            card.setOwnerName(dests.getJSONObject(i).optString("OwnerName"));
            data.getDestCards().add(card);
        }
        return data;
    }

    private static void readCard(JSONObject json, SavedCardItem card) throws JSONException {
        card.setToken(json.getString("Token"));
        card.setCardNumber(json.getString("CardNumber"));
        card.setDisplayPan(json.getString("DisplayPan"));
        // ExpY is read only when ExpM is present, and in that case it must be present too.
        if (json.has("ExpM")) {
            card.setExpiry(json.getString("ExpM"), json.getString("ExpY"));
        }
    }

    /**
     * The owner inquiry: the destination's owner, bank and the amount, for the confirm page.
     */
    public final void sendTransferRequest(CardTransferRequest request, final TransferResultListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("SessionId", request.getSessionId());
            body.put("EncryptedData", request.getEncryptedData());
            body.put("SourceToken", request.getSourceToken());
            body.put("DestToken", request.getDestToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("Inquiry", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int status = response.optInt("Status", -1);
                // A response object is built only for Status 0; the message passes through either
                // way and is empty when missing.
                listener.onTransferResult(status != 0 ? null : new TransferResponse(response.optString("DestPan"),
                        response.optString("DestBank"), response.optString("DestName"), response.optString("Amount")),
                        status, response.optString("Message"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onTransferResult(null, -1, NO_ANSWER);
            }
        });
    }

    /**
     * The transfer: its status, message, reference and receipt lines, for the result page.
     */
    public final void sendCardToCardRequest(CardToCardRequest request, final InquiryResultListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("SessionId", request.getSessionId());
            body.put("Token", request.getToken());
            body.put("UseTsp", request.getUseTsp());
            body.put("EncryptedData", request.getEncryptedData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("Transfer", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The second argument, 0, only means an answer came; the transfer's own outcome
                // lies in Status.
                InquiryResponse result = new InquiryResponse(response.optInt("Status", -1),
                        response.optString("Message"), response.optString("Reference"));
                JSONArray items = response.optJSONArray("Items");
                // A missing Items array leaves the receipt with no lines.
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    result.getItems().add(new ResponseField(item.optString("Key"), item.optString("Value")));
                }
                listener.onInquiryResult(result, 0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onInquiryResult(null, -1);
            }
        });
    }

    /**
     * Deletes a saved card; the listener is told whether it was a source or a destination card,
     * with its row.
     */
    public final void deleteCard(final CardDeleteRequest request, final CardRemoveListener listener) {
        // A number that matches a saved source card counts as a source card; every other number is
        // sent as a destination card.
        boolean source = false;
        for (SavedCardItem card : cardData.getSourceCards()) {
            source |= card.getCardNumber().equals(request.getCardNumber());
        }
        final boolean sourceCard = source;
        JSONObject body = new JSONObject();
        try {
            body.put("Token", request.getToken());
            body.put("CardNumber", request.getCardNumber());
            body.put("Source", sourceCard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("DeleteCard", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The row position never leaves the device; it is handed back so the caller can
                // drop that row.
                notifyRemoved(listener, sourceCard, response.optInt("Status", -1), request.getPosition());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyRemoved(listener, sourceCard, -1, request.getPosition());
            }
        });
    }

    private static void notifyRemoved(CardRemoveListener listener, boolean sourceCard, int status, int index) {
        if (sourceCard) {
            listener.onSourceCardRemoved(status, index);
        } else {
            listener.onDestCardRemoved(status, index);
        }
    }

    public final void cancelRequests() {
        // Cancelled requests call neither of their listeners.
        queue.cancelAll(this);
    }
}
