/*
 * Stand-in for the operator and bank systems the app talks to: its back end
 * (/services/v3/EasyCharge/..., /api/..., /webservices/downloadApplication/android) and the
 * bank's payment page. It is not the real service. A small HTTP server on this machine
 * (JDK com.sun.net.httpserver), state in memory, every answer computed from the request; the
 * catalogue comes from stubs/server/catalogue.json. It answers a path whatever host the URL
 * named: the app's HTTP helper sends every request here through its base-URL setting.
 * As a billing stand-in it answers unpaid: an order is paid only when a test calls markPaid.
 * Started in-process by tests (StandInServer.start(port), port 0 = any free one) or on its own:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *       -Dexec.mainClass=com.brineno.standin.StandInServer
 * and the app pointed at it with -Dstandin.baseUrl=http://127.0.0.1:8089
 */
package com.brineno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class StandInServer implements HttpHandler {

    /** The text the ticket endpoints send for an unknown token; the app logs out on it. */
    public static final String UNDEFINED_USER = "کاربر تعریف نشده است";

    /** Catalogue read from the data file; a test may change it before the app asks. */
    public final JSONObject catalogue;
    /** Settings of the update endpoint. */
    public volatile String updateStatus = "Success";
    public volatile String updateErrorMessage = "";
    public volatile int minVersion = 1;
    public volatile int version = 1;
    public volatile boolean onlinePaymentGateway = true;

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private String lastOrderHash;
    private final Map<String, String> codes = new HashMap<>();        // phone -> verification code
    private final Map<String, User> users = new LinkedHashMap<>();    // token -> user
    private final java.util.List<Ticket> tickets = new java.util.ArrayList<>();
    private final Map<String, String> captchas = new HashMap<>();     // image number -> code
    private String captcha;

    public static StandInServer start(int port) throws IOException {
        File data = new File(System.getProperty("standin.catalogue", "stubs/server/catalogue.json"));
        StandInServer s = new StandInServer(port, new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        s.server.start();
        log("listening on " + s.baseUrl());
        return s;
    }

    private StandInServer(int port, String catalogueJson) throws IOException {
        try {
            catalogue = new JSONObject(catalogueJson);
        } catch (JSONException e) {
            throw new IOException("bad catalogue", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        File bank = new File(System.getProperty("standin.bank", "stubs/server/bank.json"));
        try {
            server.createContext("/CardToCard/", new BankGateway(this, new JSONObject(new String(Files.readAllBytes(bank.toPath()), StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IOException("bad bank data", e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What the app's base-URL setting should be set to, e.g. http://127.0.0.1:8089 */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The one way an order becomes paid: a test's own call, by order hash or gateway token. */
    public synchronized void markPaid(String orderHashOrToken) {
        Order o = findOrder(orderHashOrToken);
        if (o == null) throw new IllegalArgumentException("no order " + orderHashOrToken);
        if (o.paid) return;
        o.paid = true;
        o.refId = digits(12);
        o.date = persianDateTime();
        if (o.units != null) {
            for (int i = 0; i < o.count; i++) {
                JSONObject unit = new JSONObject();
                put(unit, "pin", o.type.startsWith("AN") ? licenceKey() : digits(o.type.startsWith("CC") ? 16 : 12));
                put(unit, "serial", digits(10));
                o.units.put(unit);
            }
        }
        log("order " + o.hash + " marked paid, refId " + o.refId);
    }

    public synchronized String lastOrderHash() {
        return lastOrderHash;
    }

    /** Whether a test has marked the order paid, by order hash or gateway token. */
    public synchronized boolean isPaid(String orderHashOrToken) {
        Order o = findOrder(orderHashOrToken);
        return o != null && o.paid;
    }

    /** The code last sent (the stand-in of the SMS) to this phone, or null. */
    public synchronized String verificationCode(String phone) {
        return codes.get(phone);
    }

    /** The code drawn in the last captcha image, or null once used. */
    public synchronized String lastCaptcha() {
        return captcha;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            log(ex.getRequestMethod() + " " + path + " " + p);
            String[] seg = path.split("/");
            String op = "", arg = "";
            for (int i = 0; i < seg.length - 1; i++) {
                if (seg[i].equals("EasyCharge") || seg[i].equals("api") || seg[i].equals("standin")) {
                    op = seg[i + 1];
                    arg = i + 2 < seg.length ? seg[i + 2] : "";
                    break;
                }
            }
            if (path.endsWith("/downloadApplication/android")) op = "downloadApplication";
            if (path.endsWith("/crashes/report")) {   // ACRA's crash reports: logged only
                send(ex, 200, "text/plain", "ok");
                return;
            }
            synchronized (this) {
                if (answerFile(ex, op, arg)) return;
                JSONObject answer = answer(ex, op, arg, p);
                if (answer == null) {
                    send(ex, 404, "application/json; charset=utf-8", error("نشانی یافت نشد").toString());
                } else {
                    send(ex, 200, "application/json; charset=utf-8", answer.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(HttpExchange ex, String op, String arg, Map<String, String> p) throws Exception {
        switch (op) {
            case "applicationInitializeData": {
                JSONObject products = new JSONObject();
                products.put("giftCard", catalogue.getJSONObject("giftCard"));
                products.put("antivirus", catalogue.getJSONObject("antivirus"));
                products.put("internetPackage", packagesByName());
                JSONObject o = success();
                o.put("products", products);
                o.put("paymentGateways", catalogue.getJSONArray("paymentGateways"));
                o.put("ussd", catalogue.getString("ussd"));
                o.put("operatorsServices", catalogue.getJSONObject("operatorsServices"));
                o.put("features", catalogue.getJSONObject("features"));
                return o;
            }
            case "initializeDataCategorizedFormat":
                return success().put("products", new JSONObject().put("internetPackage", catalogue.getJSONObject("internetPackage")));
            case "drivingBillLastUpdate":
                return success().put("lastUpdate", persianDate(0));
            case "downloadApplication": {
                JSONObject r = new JSONObject();
                r.put("Status", updateStatus);
                r.put("MinVersion", minVersion);
                r.put("Version", version);
                r.put("DownloadURL", base(ex) + "/standin/apk/" + version + ".apk");
                r.put("OnlinePaymentGateway", onlinePaymentGateway);
                r.put("ErrorMessage", updateErrorMessage);
                return new JSONObject().put("result", r);
            }
            case "topup":
            case "BuyProduct":
            case "bill":
            case "internetRecharge":
                return newOrder(ex, op, p);
            case "verifyOrder":
            case "verify": {
                Order o = orders.get(arg);
                return o == null ? error("سفارش یافت نشد") : receipt(o);
            }
            case "getCellphoneBill": {
                String phone = latin(p.get("cellphone"));
                if (!phone.matches("(091[0-9]{8})|(0990[0-9]{7})")) return error("فقط شماره های همراه اول قابل استعلام است");
                Random r = new Random((phone + p.get("period")).hashCode());
                String billId = billId(phone.substring(3), 5);
                return success().put("billId", billId).put("paymentId", paymentId(billId, (20 + r.nextInt(400)) * 1000L));
            }
            case "getDrivingBillCaptcha": {
                captcha = String.format("%05d", random.nextInt(100000));
                String number = String.valueOf(captchas.size() + 1);
                captchas.put(number, captcha);
                return success().put("captchaImageUrl", base(ex) + "/standin/captcha/" + number + ".png");
            }
            case "getDrivingBill":
                return drivingBill(latin(p.get("barcode")), latin(p.get("captchaCode")));
            case "sendVerificationCode": {
                String phone = latin(p.get("cellphone"));
                if (!phone.matches("09[0-49][0-9]{8}")) return error("شماره همراه نامعتبر است");
                String code = digits(6);
                codes.put(phone, code);
                log("SMS to " + phone + ": verification code " + code);
                return success();
            }
            case "checkVerificationCode": {
                String phone = latin(p.get("cellphone"));
                String code = codes.get(phone);
                if (code == null || !code.equals(latin(p.get("verificationCode")))) return error("کد تایید اشتباه است");
                codes.remove(phone);
                User user = null;
                for (User u : users.values()) if (u.phone.equals(phone)) user = u;
                if (user == null) {
                    user = new User();
                    user.phone = phone;
                    user.uid = String.valueOf(1000 + users.size());
                }
                user.fcmToken = p.get("fcmToken");
                String token = hex(20);
                users.put(token, user);
                return success().put("token", token).put("uid", user.uid).put("avatar", base(ex) + "/standin/avatar/" + user.uid + ".png");
            }
            default:
                return ticketAnswer(ex, op, arg, p);
        }
    }

    // ---------------------------------------------------------------- signed-in users and tickets

    private static final String OPEN = "باز", CLOSED = "بسته شده";

    private static class User {
        String uid, phone, fcmToken;
    }

    private static class Ticket {
        int id;
        User owner;
        String title, date, status = OPEN;
        final java.util.List<JSONObject> messages = new java.util.ArrayList<>();
    }

    private JSONObject ticketAnswer(HttpExchange ex, String op, String arg, Map<String, String> p) throws JSONException {
        if (!op.matches("updateFcmToken|getTicketList|createTicket|getTicketMessages|sendTicketMessage|closeTicket")) return null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User user = auth != null && auth.startsWith("Bearer ") ? users.get(auth.substring(7).trim()) : null;
        if (user == null) return error(UNDEFINED_USER);
        switch (op) {
            case "updateFcmToken":
                user.fcmToken = p.get("fcmToken");
                return success();
            case "getTicketList": {
                boolean closed = "closed".equals(p.get("type"));
                JSONArray list = new JSONArray();
                for (int i = tickets.size() - 1; i >= 0; i--) {
                    Ticket t = tickets.get(i);
                    if (t.owner != user || closed != t.status.equals(CLOSED)) continue;
                    boolean unseen = false;
                    for (JSONObject m : t.messages) unseen |= !m.getString("sender_type").equals("user") && !m.getBoolean("seen");
                    list.put(new JSONObject().put("id", t.id).put("type", "پشتیبانی").put("title", t.title)
                            .put("status", t.status).put("date", t.date).put("showHint", unseen));
                }
                return page(list, p.get("pageNumber"), "tickets");
            }
            case "createTicket": {
                String title = p.get("title"), message = p.get("message");
                if (title == null || title.trim().isEmpty() || message == null || message.trim().isEmpty()) {
                    return error("عنوان و متن پیام را وارد کنید");
                }
                Ticket t = new Ticket();
                t.id = 100 + tickets.size() + 1;
                t.owner = user;
                t.title = title;
                t.date = persianDateTime();
                tickets.add(t);
                addMessage(ex, t, message);
                return success().put("ticketId", String.valueOf(t.id));
            }
            default: {
                Ticket t = null;
                for (Ticket each : tickets) {
                    if (String.valueOf(each.id).equals(op.equals("closeTicket") ? arg : p.get("ticketId")) && each.owner == user) t = each;
                }
                if (t == null) return error("تیکت یافت نشد");
                if (op.equals("closeTicket")) {
                    t.status = CLOSED;
                    return success();
                }
                if (op.equals("sendTicketMessage")) {
                    if (t.status.equals(CLOSED)) return error("این تیکت بسته شده است");
                    if (p.get("message") == null || p.get("message").isEmpty()) return error("متن پیام را وارد کنید");
                    addMessage(ex, t, p.get("message"));
                    return success();
                }
                JSONArray list = new JSONArray();
                for (int i = t.messages.size() - 1; i >= 0; i--) list.put(t.messages.get(i));
                return page(list, p.get("pageNumber"), "messages")
                        .put("ticket", new JSONObject().put("id", t.id).put("title", t.title).put("date", t.date).put("status", t.status));
            }
        }
    }

    private void addMessage(HttpExchange ex, Ticket t, String content) throws JSONException {
        t.messages.add(new JSONObject().put("id", String.valueOf(t.messages.size() + 1)).put("sender_type", "user")
                .put("sender_name", t.owner.phone).put("sender_id", t.owner.phone).put("content", content)
                .put("avatar", base(ex) + "/standin/avatar/" + t.owner.uid + ".png").put("date", persianDateTime()).put("seen", false));
    }

    /** One page of ten items, newest first, with totalPage. */
    private static JSONObject page(JSONArray all, String pageNumber, String key) throws JSONException {
        int pageNo = (int) Math.max(1, number(pageNumber));
        JSONArray page = new JSONArray();
        for (int i = (pageNo - 1) * 10; i < Math.min(all.length(), pageNo * 10); i++) page.put(all.get(i));
        return success().put(key, page).put("totalPage", Math.max(1, (all.length() + 9) / 10));
    }

    // ---------------------------------------------------------------- traffic fines

    private static final String[] VIOLATIONS = {"عبور از چراغ قرمز", "سرعت غیرمجاز", "توقف در محل ممنوع", "عدم استفاده از کمربند ایمنی"};
    private static final String[] PLACES = {"تهران", "کرج", "اصفهان", "شیراز"};

    private JSONObject drivingBill(String barcode, String code) throws JSONException {
        if (captcha == null || !captcha.equals(code)) return error("کد امنیتی اشتباه است");
        captcha = null;
        if (!barcode.matches("[0-9]{8,20}")) return error("بارکد نامعتبر است");
        Random r = new Random(barcode.hashCode());
        String plaque = "پلاک ایران " + (10 + r.nextInt(89)) + " " + (100 + r.nextInt(900)) + "بجدسصطقلمنوهی".charAt(r.nextInt(13)) + (10 + r.nextInt(89));
        JSONArray bills = new JSONArray();
        int count = 1 + r.nextInt(3);
        for (int i = 0; i < count; i++) {
            long rials = (3 + r.nextInt(50)) * 10000L;
            String billId = billId(barcode.substring(barcode.length() - 7) + i, 9);
            int violation = r.nextInt(VIOLATIONS.length);
            bills.put(new JSONObject().put("plaque", plaque).put("bill_id", billId).put("payment_id", paymentId(billId, rials))
                    .put("amount", String.valueOf(rials)).put("description", VIOLATIONS[violation]).put("type", String.valueOf(2000 + violation))
                    .put("datetime", persianDate(-1 - r.nextInt(90)) + " " + (8 + r.nextInt(12)) + ":" + (10 + r.nextInt(50)))
                    .put("city", PLACES[r.nextInt(PLACES.length)]).put("location", "بزرگراه شماره " + (1 + r.nextInt(20))));
        }
        return success().put("plaque", plaque).put("totalCount", String.valueOf(count)).put("billsInfo", bills);
    }

    /** Files the app fetches by plain URL: the payment page, the APK. */
    private boolean answerFile(HttpExchange ex, String op, String arg) throws IOException, JSONException {
        switch (op) {
            case "pay": {
                Order o = orders.get(arg);
                if (o == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "no such order");
                    return true;
                }
                String data = Base64.getEncoder().encodeToString(receipt(o).toString().getBytes(StandardCharsets.UTF_8));
                String url = o.redirectUrl;
                url += url.endsWith("=") ? "" : (url.contains("?") ? "&" : "?") + "data=";
                ex.getResponseHeaders().set("Location", url + URLEncoder.encode(data, "UTF-8"));
                send(ex, 302, "text/plain", "");
                return true;
            }
            case "apk": {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
                    zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
                    zip.write(("stand-in build " + arg.replace(".apk", "") + "\n").getBytes(StandardCharsets.UTF_8));
                }
                sendBytes(ex, 200, "application/vnd.android.package-archive", bytes.toByteArray());
                return true;
            }
            case "captcha":
            case "avatar": {
                String code = op.equals("captcha") ? captchas.get(arg.replace(".png", "")) : null;
                if (op.equals("captcha") && code == null) {
                    send(ex, 404, "text/plain", "no such image");
                    return true;
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(op.equals("captcha") ? drawCode(code) : drawAvatar(arg), "png", png);
                sendBytes(ex, 200, "image/png", png.toByteArray());
                return true;
            }
            default:
                return false;
        }
    }

    /** 3x5 dot patterns of the digits 0..9, row by row. */
    private static final String[] DIGIT_DOTS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private BufferedImage drawCode(String code) {
        int cell = 6, w = code.length() * 4 * cell + 2 * cell, h = 7 * cell;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) img.setRGB(x, y, random.nextInt(6) == 0 ? 0xB0B0B0 : 0xF4F4E8);
        }
        for (int d = 0; d < code.length(); d++) {
            String dots = DIGIT_DOTS[code.charAt(d) - '0'];
            int left = cell + d * 4 * cell, top = cell + random.nextInt(cell / 2);
            for (int i = 0; i < 15; i++) {
                if (dots.charAt(i) != '1') continue;
                for (int x = 0; x < cell; x++) {
                    for (int y = 0; y < cell; y++) img.setRGB(left + i % 3 * cell + x, top + i / 3 * cell + y, 0x1A237E);
                }
            }
        }
        return img;
    }

    private static BufferedImage drawAvatar(String name) {
        int size = 96, colour = 0x404040 | (name.hashCode() & 0xBFBFBF);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int dx = x - size / 2, dy = y - size / 2;
                if (dx * dx + dy * dy <= size * size / 4) img.setRGB(x, y, 0xFF000000 | colour);
            }
        }
        return img;
    }

    // ---------------------------------------------------------------- orders

    private static class Order {
        String hash, token, kind, type, name, price, redirectUrl, refId, date;
        int count = 1;
        JSONObject details;
        JSONArray units;   // pins/codes of a product, made on payment
        boolean paid;
    }

    private JSONObject newOrder(HttpExchange ex, String op, Map<String, String> p) throws JSONException {
        Order o = new Order();
        o.kind = op;
        String cellphone = latin(p.get("cellphone"));
        if (!cellphone.matches("09[0-49][0-9]{8}")) return error("شماره همراه نامعتبر است");
        o.details = new JSONObject().put("cellphone", cellphone);
        switch (op) {
            case "topup": {
                String type = p.containsKey("type") ? p.get("type") : "";
                String operator = type.replace("!", "").toUpperCase();
                if (!operator.matches("MCI|MTN|RTL|WIMAX")) return error("اپراتور نامعتبر است");
                long amount = number(p.get("amount"));
                if (amount < 1000) return error("مبلغ نامعتبر است");
                o.type = "TopUp-" + type;
                o.name = "شارژ مستقیم " + operatorName(operator);
                o.price = String.valueOf(amount);
                break;
            }
            case "BuyProduct": {
                String id = p.containsKey("productId") ? p.get("productId") : "";
                o.units = new JSONArray();
                if (id.startsWith("CC-")) {
                    String[] parts = id.split("-");
                    long amount = parts.length == 3 ? number(parts[2]) : 0;
                    if (!parts[1].matches("MCI|MTN|RTL") || amount < 1000) return error("محصول یافت نشد");
                    o.type = "CC-" + parts[1] + "-" + amount;
                    o.name = "کارت شارژ " + operatorName(parts[1]) + " " + amount + " تومانی";
                    o.price = String.valueOf(amount);
                } else {
                    JSONObject product = findProduct(id);
                    if (product == null) return error("محصول یافت نشد");
                    o.type = id;
                    o.name = product.getString("name");
                    o.price = product.getString("price");
                }
                break;
            }
            case "bill": {
                String billId = latin(p.get("billId")), paymentId = latin(p.get("paymentId"));
                if (!validBill(billId, paymentId)) return error("شناسه قبض یا شناسه پرداخت نامعتبر است");
                o.type = "Bill";
                o.name = "پرداخت قبض";
                o.price = String.valueOf(Long.parseLong(paymentId.substring(0, paymentId.length() - 5)) * 100);
                o.details.put("billId", billId).put("paymentId", paymentId)
                        .put("billType", billId.substring(billId.length() - 2, billId.length() - 1));
                break;
            }
            default: {
                String id = latin(p.get("packageId"));
                JSONObject ip = catalogue.getJSONObject("internetPackage");
                for (Iterator<String> ops = ip.keys(); ops.hasNext() && o.type == null; ) {
                    String operator = ops.next();
                    for (JSONObject pkg : packages(ip.getJSONObject(operator))) {
                        if (pkg.getString("id").equals(id)) {
                            o.type = "IN-" + operator.toUpperCase();
                            o.name = pkg.getString("name");
                            o.price = pkg.getString("price");
                        }
                    }
                }
                if (o.type == null) return error("بسته یافت نشد");
            }
        }
        o.hash = hex(16);
        o.token = digits(18);
        o.redirectUrl = p.containsKey("redirectUrl") ? p.get("redirectUrl") : "";
        orders.put(o.hash, o);
        lastOrderHash = o.hash;
        JSONObject paymentInfo = new JSONObject().put("url", base(ex) + "/standin/pay/" + o.hash);
        if ("True".equals(p.get("paymentDetails"))) {
            paymentInfo.put("paymentGateway", new JSONObject().put("name", p.get("issuer")).put("authority", o.token));
        }
        return success().put("orderHash", o.hash).put("paymentInfo", paymentInfo);
    }

    private Order findOrder(String key) {
        Order o = orders.get(key);
        if (o != null) return o;
        for (Order each : orders.values()) {
            if (each.token.equals(key)) return each;
        }
        return null;
    }

    /** The receipt UriActivity, DialogManager and the verify calls read. */
    private JSONObject receipt(Order o) throws JSONException {
        JSONObject products = new JSONObject();
        products.put("type", o.type).put("name", o.name).put("price", o.price).put("count", String.valueOf(o.count));
        products.put("details", o.units != null ? o.units : o.details);
        JSONObject r = new JSONObject();
        r.put("orderHash", o.hash).put("products", products);
        if (!o.paid) {
            return r.put("status", "Failed").put("errorMessage", "پرداخت انجام نشد");
        }
        return r.put("status", "Success").put("refId", o.refId).put("date", o.date);
    }

    private JSONObject findProduct(String id) throws JSONException {
        for (String group : new String[]{"giftCard", "antivirus"}) {
            JSONObject brands = catalogue.getJSONObject(group);
            for (Iterator<String> it = brands.keys(); it.hasNext(); ) {
                JSONArray list = brands.getJSONArray(it.next());
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** Packages of one operator, over its SIM types and categories. */
    private static java.util.List<JSONObject> packages(JSONObject simTypes) throws JSONException {
        java.util.List<JSONObject> all = new java.util.ArrayList<>();
        for (Iterator<String> s = simTypes.keys(); s.hasNext(); ) {
            JSONObject categories = simTypes.getJSONObject(s.next());
            for (Iterator<String> c = categories.keys(); c.hasNext(); ) {
                JSONArray list = categories.getJSONArray(c.next());
                for (int i = 0; i < list.length(); i++) all.add(list.getJSONObject(i));
            }
        }
        return all;
    }

    /** The older shape G.getPackageId reads: operator -> name before its "-" -> packages. */
    private JSONObject packagesByName() throws JSONException {
        JSONObject out = new JSONObject();
        JSONObject ip = catalogue.getJSONObject("internetPackage");
        for (Iterator<String> ops = ip.keys(); ops.hasNext(); ) {
            String operator = ops.next();
            JSONObject byName = new JSONObject();
            for (JSONObject pkg : packages(ip.getJSONObject(operator))) {
                String key = pkg.getString("name").split("-")[0].trim();
                if (!byName.has(key)) byName.put(key, new JSONArray());
                byName.getJSONArray(key).put(new JSONObject().put("id", pkg.getString("id")).put("name", pkg.getString("name"))
                        .put("price", pkg.getString("price")).put("ussdCode", pkg.getString("ussdCode")));
            }
            out.put(operator, byName);
        }
        return out;
    }

    // ---------------------------------------------------------------- bill ids

    /** The mod-11 check digit of Iranian bill and payment ids (weights 2..7 from the right). */
    static int checkDigit(String digits) {
        int sum = 0, weight = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int mod = sum % 11;
        return mod <= 1 ? 0 : 11 - mod;
    }

    /** A bill id: file id, company code, bill type, check digit. */
    static String billId(String fileId, int type) {
        String s = (fileId + "102" + type).replaceFirst("^0+", "");
        return s + checkDigit(s);
    }

    /** A payment id of the bill: amount in thousands of rials, year digit, period, two check digits. */
    static String paymentId(String billId, long rials) {
        String[] today = persianDate(0).split("/");
        String p = (rials / 1000) + today[0].substring(3) + today[1];
        p += checkDigit(p);
        return p + checkDigit(billId + p);
    }

    static boolean validBill(String billId, String paymentId) {
        if (!billId.matches("[1-9][0-9]{5,17}") || !paymentId.matches("[1-9][0-9]{5,17}")) return false;
        String pay = paymentId.substring(0, paymentId.length() - 1);
        return checkDigit(billId.substring(0, billId.length() - 1)) == billId.charAt(billId.length() - 1) - '0'
                && checkDigit(pay.substring(0, pay.length() - 1)) == pay.charAt(pay.length() - 1) - '0'
                && checkDigit(billId + pay) == paymentId.charAt(paymentId.length() - 1) - '0';
    }

    // ---------------------------------------------------------------- helpers

    private static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "Success");
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        put(o, "status", "Error");
        put(o, "errorMessage", message);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String operatorName(String operator) {
        switch (operator.toUpperCase()) {
            case "MCI": return "همراه اول";
            case "MTN": return "ایرانسل";
            case "RTL": return "رایتل";
            default: return "وایمکس";
        }
    }

    /** Persian and Arabic digits to Latin ones; null to "". */
    private static String latin(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.trim().toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            b.append(c);
        }
        return b.toString();
    }

    private static long number(String s) {
        String d = latin(s).replaceAll("[^0-9]", "");
        return d.isEmpty() || d.length() > 15 ? 0 : Long.parseLong(d);
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder().append(1 + random.nextInt(9));
        while (b.length() < n) b.append(random.nextInt(10));
        return b.toString();
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private String licenceKey() {
        String letters = "ABCDEFGHJKLMNPRSTUVWX0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            if (i > 0 && i % 5 == 0) b.append('-');
            b.append(letters.charAt(random.nextInt(letters.length())));
        }
        return b.toString();
    }

    /** This server as the app reached it (the URLs it hands out are fetched directly). */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? baseUrl() : "http://" + host;
    }

    /** Today in the Persian calendar, Tehran time, as yyyy/MM/dd, moved by dayOffset days. */
    static String persianDate(int dayOffset) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        c.add(Calendar.DATE, dayOffset);
        int[] j = toPersian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        return String.format("%d/%02d/%02d", j[0], j[1], j[2]);
    }

    private static String persianDateTime() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        return persianDate(0) + String.format(" %02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Gregorian to Persian (Jalali) date: {year, month, day}. */
    static int[] toPersian(int gy, int gm, int gd) {
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        if (days < 186) return new int[]{(int) jy, 1 + (int) (days / 31), 1 + (int) (days % 31)};
        return new int[]{(int) jy, 7 + (int) ((days - 186) / 30), 1 + (int) ((days - 186) % 30)};
    }

    /** Form parameters of the query and of a form-encoded body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            parseForm(body.toString("UTF-8"), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        sendBytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
