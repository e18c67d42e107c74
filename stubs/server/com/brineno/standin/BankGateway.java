/*
 * Stand-in for the bank's card-to-card gateway that the card-payment library's PaymentClient
 * calls (/CardToCard/Init, Inquiry, Transfer, DeleteCard). It is not the real service: banks and
 * cards come from stubs/server/bank.json, card data arrives RSA-encrypted with this gateway's own
 * key pair, and saved cards are kept in memory per device. As a billing stand-in it declines
 * every transfer of a token that a test has not marked paid on the StandInServer.
 */
package com.brineno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

public class BankGateway implements HttpHandler {
    private final StandInServer server;
    private final JSONObject data;
    private final KeyPair keys;
    private final Random random = new Random();
    private final Map<String, Session> sessions = new HashMap<>();         // payment token -> session
    private final Map<String, List<JSONObject>> sourceCards = new HashMap<>(); // device -> saved cards
    private final Map<String, List<JSONObject>> destCards = new HashMap<>();

    private static class Session {
        String device, cardData, sourcePan, destPan;
        int amount;
    }

    public BankGateway(StandInServer server, JSONObject data) throws Exception {
        this.server = server;
        this.data = data;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            String path = ex.getRequestURI().getPath();
            JSONObject request = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), request).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            answer = ("{\"Status\":-1,\"Message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
        ex.close();
    }

    private JSONObject answer(String op, JSONObject request) throws Exception {
        String token = request.optString("Token");
        switch (op) {
            case "Init": {
                Session s = new Session();
                s.device = request.optString("DeviceId");
                s.cardData = Long.toHexString(random.nextLong());
                sessions.put(token, s);
                JSONObject banks = data.getJSONObject("banks");
                JSONObject names = new JSONObject(), min = new JSONObject(), max = new JSONObject();
                for (Iterator<String> it = banks.keys(); it.hasNext(); ) {
                    String bin = it.next();
                    names.put(bin, banks.getJSONObject(bin).getString("name"));
                    min.put(bin, banks.getJSONObject(bin).getInt("min"));
                    max.put(bin, banks.getJSONObject(bin).getInt("max"));
                }
                RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                return status(0, "").put("PublicKey", "<RSAKeyValue><Modulus>" + base64(key.getModulus())
                                + "</Modulus><Exponent>" + base64(key.getPublicExponent()) + "</Exponent></RSAKeyValue>")
                        .put("CardData", s.cardData).put("SupportedBanks", names).put("MinAmounts", min).put("MaxAmounts", max)
                        .put("SourceCards", new JSONArray(saved(sourceCards, s.device))).put("DestCards", new JSONArray(saved(destCards, s.device)));
            }
            case "Inquiry": {
                Session s = sessions.get(request.optString("SessionId"));
                if (s == null) return status(21, "نشست پرداخت یافت نشد");
                JSONObject plain = decrypt(request.getString("EncryptedData"));
                String source = request.has("SourceToken") ? savedPan(sourceCards, s.device, request.getString("SourceToken")) : plain.optString("Pan");
                String dest = request.has("DestToken") ? savedPan(destCards, s.device, request.getString("DestToken")) : plain.optString("DestPan");
                JSONObject destCard = card(dest);
                if (source == null || bank(source) == null) return status(15, "کارت مبدا پشتیبانی نمی شود");
                if (destCard == null) return status(14, "کارت مقصد نامعتبر است");
                s.sourcePan = source;
                s.destPan = dest;
                s.amount = plain.getInt("Amount");
                JSONObject bin = data.getJSONObject("banks").optJSONObject(dest.substring(0, 6));
                return status(0, "").put("DestPan", mask(dest)).put("DestName", destCard.getString("owner"))
                        .put("DestBank", bin == null ? "" : bin.getString("name")).put("Amount", String.valueOf(s.amount));
            }
            case "Transfer": {
                Session s = sessions.get(request.optString("SessionId"));
                if (s == null || s.sourcePan == null) return status(21, "نشست پرداخت یافت نشد");
                JSONObject plain = decrypt(request.getString("EncryptedData"));
                JSONObject card = card(s.sourcePan);
                if (!s.cardData.equals(plain.optString("CardData"))) return status(21, "نشست پرداخت نامعتبر است");
                if (card == null || !card.getString("pin2").equals(plain.optString("PIN2"))) return status(55, "رمز دوم نادرست است");
                if (!card.getString("cvv2").equals(plain.optString("CVV2"))) return status(56, "CVV2 نادرست است");
                if (!card.getString("expY").equals(plain.optString("ExpY")) || !card.getString("expM").equals(plain.optString("ExpM"))) {
                    return status(54, "تاریخ انقضای کارت نادرست است");
                }
                if (!server.isPaid(request.optString("SessionId"))) return status(51, "موجودی کافی نیست");
                String reference = String.valueOf(100000000 + random.nextInt(900000000));
                if (request.optBoolean("UseTsp") && savedPan(sourceCards, s.device, null, s.sourcePan) == null) {
                    save(sourceCards, s.device, s.sourcePan).put("ExpM", card.getString("expM")).put("ExpY", card.getString("expY"));
                }
                if (savedPan(destCards, s.device, null, s.destPan) == null) {
                    save(destCards, s.device, s.destPan).put("OwnerName", card(s.destPan).getString("owner"));
                }
                JSONArray items = new JSONArray()
                        .put(new JSONObject().put("Key", "مبلغ").put("Value", String.valueOf(s.amount)))
                        .put(new JSONObject().put("Key", "کارت مقصد").put("Value", mask(s.destPan)))
                        .put(new JSONObject().put("Key", "شماره پیگیری").put("Value", reference));
                return status(0, "تراکنش با موفقیت انجام شد").put("Reference", reference).put("Items", items);
            }
            case "DeleteCard": {
                Session s = sessions.get(token);
                if (s == null) return status(21, "نشست پرداخت یافت نشد");
                List<JSONObject> list = saved(request.optBoolean("Source") ? sourceCards : destCards, s.device);
                for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                    if (it.next().getString("CardNumber").equals(request.optString("CardNumber"))) {
                        it.remove();
                        return status(0, "");
                    }
                }
                return status(25, "کارت یافت نشد");
            }
            default:
                return status(-1, "نشانی یافت نشد");
        }
    }

    private static JSONObject status(int status, String message) throws JSONException {
        return new JSONObject().put("Status", status).put("Message", message);
    }

    private JSONObject card(String pan) throws JSONException {
        JSONArray cards = data.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("pan").equals(pan)) return cards.getJSONObject(i);
        }
        return null;
    }

    private JSONObject bank(String pan) throws JSONException {
        return pan.length() < 6 ? null : data.getJSONObject("banks").optJSONObject(pan.substring(0, 6));
    }

    private static List<JSONObject> saved(Map<String, List<JSONObject>> cards, String device) {
        List<JSONObject> list = cards.get(device);
        if (list == null) cards.put(device, list = new ArrayList<>());
        return list;
    }

    private String savedPan(Map<String, List<JSONObject>> cards, String device, String token) throws JSONException {
        return savedPan(cards, device, token, null);
    }

    /** The pan of a saved card found by its token, or by its pan when token is null. */
    private String savedPan(Map<String, List<JSONObject>> cards, String device, String token, String pan) throws JSONException {
        for (JSONObject c : saved(cards, device)) {
            String cardPan = c.getString("Pan");
            if (token != null ? c.getString("Token").equals(token) : cardPan.equals(pan)) return cardPan;
        }
        return null;
    }

    private JSONObject save(Map<String, List<JSONObject>> cards, String device, String pan) throws JSONException {
        JSONObject c = new JSONObject().put("Pan", pan).put("Token", Long.toHexString(random.nextLong()))
                .put("CardNumber", pan.substring(0, 6) + "******" + pan.substring(12)).put("DisplayPan", mask(pan));
        saved(cards, device).add(c);
        return c;
    }

    private static String mask(String pan) {
        return pan.substring(0, 4) + "-" + pan.substring(4, 6) + "**-****-" + pan.substring(12);
    }

    private static String base64(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0) bytes = java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private JSONObject decrypt(String encrypted) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encrypted);
        int block = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int start = 0; start < bytes.length; start += block) {
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            plain.write(cipher.doFinal(bytes, start, block));
        }
        return new JSONObject(plain.toString("UTF-8"));
    }
}
