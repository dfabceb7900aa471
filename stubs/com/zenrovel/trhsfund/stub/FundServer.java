/*
 * A stand-in for the investment platform's HTTP API (port2/*.php), which can't be had here.
 *
 * It listens on 127.0.0.1 at the port of the JVM property http.proxyPort and answers the
 * proxy-form requests that the app sends to its fixed hosts, whatever the host. Its state is kept
 * in memory, seeded from fund-data.json beside it: users, HuoBao and ZhaiBao products, tenders,
 * messages, recharges, withdrawals, fund records, banks and areas. Each endpoint reads what the app
 * sends and answers with the fields the app reads, computed from that state. Users are found by the
 * user_id that the app sends; checklogin.php and UpdatePhone.php, which send none, use the session
 * cookie that login.php set. SMS codes go nowhere: they are kept here (codeFor) and printed.
 */
package com.zenrovel.trhsfund.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FundServer {
    private static final int PAGE_SIZE = 10;
    private static final String PHONE = "1[3578]\\d{9}";
    private static HttpServer server;
    private static FundServer instance;

    private final SecureRandom random = new SecureRandom();
    private JSONObject data;
    private final Map<String, String> sessions = new HashMap<>();
    /** phone_code_enc → {phone, code} of each code sent */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    /** users whose phone was verified for resetting the pay password */
    private final Set<String> resetAllowed = new HashSet<>();

    /** Starts the server once per JVM, on http.proxyPort; every call seeds its state anew. */
    public static synchronized FundServer start() throws IOException {
        if (server == null) {
            instance = new FundServer();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
            server.createContext("/", exchange -> instance.handle(exchange));
            server.start();
        }
        instance.seed();
        return instance;
    }

    private synchronized void seed() throws IOException {
        try (InputStream in = FundServer.class.getResourceAsStream("/fund-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sessions.clear();
        codes.clear();
        lastCodes.clear();
        resetAllowed.clear();
    }

    /** The state: the seed data as the requests since have changed it. */
    public synchronized JSONObject data() {
        return data;
    }

    /** The last SMS code sent to a phone. */
    public synchronized String codeFor(String phone) {
        return lastCodes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.endsWith(".php")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                Map<String, String> params = params(exchange, name.equals("login") ? "GBK" : "UTF-8");
                String answer;
                synchronized (this) {
                    answer = answer(name, params, exchange);
                }
                if (answer == null) {
                    status = 404;
                    answer = "";
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            } else {
                body = picture(path);
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange exchange, String queryCharset) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), queryCharset, params);
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), "UTF-8", params);
        return params;
    }

    private static void decode(String form, String charset, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
        }
    }

    private String answer(String name, Map<String, String> p, HttpExchange exchange) throws Exception {
        JSONObject user = find("users", "id", p.get("user_id"));
        switch (name) {
            case "getVersion":
                return data.getJSONObject("version").toString();
            case "getLoadingVer":
                return new JSONObject().put("ver", data.getString("loading_ver")).toString();
            case "getScrollPic":
                return pics("scroll_pics");
            case "getLoadingPic":
                return pics("loading_pics");
            case "login":
                return login(p, exchange);
            case "logout":
                return new JSONObject().put("code", "0").toString();
            case "checklogin":
                return session(exchange) == null ? code("1", "请先登录") : "";
            case "reg":
                return register(p);
            case "getUserAccount":
                if (user == null) {
                    return code("1", "请先登录");
                }
                return new JSONObject().put("total", fmt(total(user))).put("use_money", user.getString("use_money"))
                        .put("no_use_money", user.getString("no_use_money")).put("collection", fmt(collection(user))).toString();
            case "getUserinfo":
                return new JSONObject().put("real_status", user.getString("real_status")).put("phone_status", "1")
                        .put("paypassword", user.isNull("paypassword") ? JSONObject.NULL : "******")
                        .put("realname", user.getString("realname")).put("card_id", user.getString("card_id"))
                        .put("phone", user.getString("phone")).toString();
            case "getHuobaoList":
                return huobaoList();
            case "tenderHuobaoSubmit":
                return tenderHuobao(user, p);
            case "getHuobaoTenderList":
                return huobaoTenders(user, p);
            case "callHuobaoSubmit":
                return callHuobao(user, p);
            case "getBorrowList":
                return borrowList(p);
            case "getInvestContent":
                return investContent(p.get("borrow_id"));
            case "getLoanDetail":
                return loanDetail(p.get("borrow_id"));
            case "tender":
                return tender(user, p);
            case "getBorrowSuccess":
                return borrowSuccess(user, p);
            case "getMessageList":
                return messages(p);
            case "setMessage":
                return setMessage(p);
            case "getRechargeList":
                return records("recharges", user, p, "status", "money", "type", "addtime");
            case "getAccountLog":
                return records("account_logs", user, p, "addtime", "account_name", "money", "total", "use_money",
                        "no_use_money", "collection");
            case "getCashList":
                return cashList(user, p);
            case "cashNew":
                return cashNew(user, p);
            case "cashCancel":
                return cashCancel(user, p);
            case "getOffLineBank":
                return data.getJSONArray("offline_banks").toString();
            case "rechargeNew":
                return rechargeNew(user, p);
            case "getUserBank":
                return userBank(user);
            case "getLinkages":
                return "25".equals(p.get("type_id")) ? data.getJSONArray("bank_names").toString() : "[]";
            case "getAreaList":
                return areas(p.get("pid"));
            case "BankUpdate":
                return bankUpdate(user, p);
            case "setRealname":
                return setRealname(user, p);
            case "sendPhoneCode":
                return sendPhoneCode(p.get("phone"));
            case "virifyPhoneCode":
                return verifyPhoneCode(p);
            case "resetPayPassword":
                return resetPayPassword(user, p);
            case "setPayPassword":
                return setPayPassword(user, p);
            case "UpdatePhone":
                return updatePhone(session(exchange), p);
            default:
                return null;
        }
    }

    // ---- session, SMS codes

    private String login(Map<String, String> p, HttpExchange exchange) throws JSONException {
        JSONObject user = find("users", "phone", p.get("username"));
        if (user == null || !user.getString("password").equals(p.get("password"))) {
            return code("1", "用户名或密码错误");
        }
        String session = token();
        sessions.put(session, user.getString("id"));
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        return new JSONObject().put("code", "0").put("user_id", user.getString("id")).toString();
    }

    private JSONObject session(HttpExchange exchange) throws JSONException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv[0].equals("PHPSESSID") && kv.length > 1 && sessions.containsKey(kv[1])) {
                    return find("users", "id", sessions.get(kv[1]));
                }
            }
        }
        return null;
    }

    private String sendCode(String phone) throws JSONException {
        String code = String.format("%06d", random.nextInt(1000000));
        String enc = token();
        codes.put(enc, new String[]{phone, code});
        lastCodes.put(phone, code);
        System.out.println("[stub] SMS code for " + phone + ": " + code);
        return new JSONObject().put("code", "0").put("phone_code_enc", enc).toString();
    }

    private boolean codeMatches(String phone, String code, String enc) {
        String[] sent = enc == null ? null : codes.get(enc);
        return sent != null && sent[0].equals(phone) && sent[1].equals(code);
    }

    private String sendPhoneCode(String phone) throws JSONException {
        return phone != null && phone.matches(PHONE) ? sendCode(phone) : code("1", "手机号格式错误");
    }

    private String verifyPhoneCode(Map<String, String> p) throws JSONException {
        JSONObject user = find("users", "phone", p.get("phone"));
        if (user == null || !codeMatches(p.get("phone"), p.get("phone_code"), p.get("phone_code_enc"))) {
            return code("1", "验证码错误");
        }
        resetAllowed.add(user.getString("id"));
        return code("0", "验证成功");
    }

    private String register(Map<String, String> p) throws JSONException {
        String phone = p.get("phone");
        if (phone == null || !phone.matches(PHONE)) {
            return code("1", "手机号格式错误");
        }
        if (find("users", "phone", phone) != null) {
            return code("1", "该手机号已注册");
        }
        if (!p.containsKey("password")) {
            return sendCode(phone);
        }
        if (!codeMatches(phone, p.get("phone_code"), p.get("phone_code_enc"))) {
            return code("1", "手机验证码错误");
        }
        if (p.get("password").isEmpty()) {
            return code("1", "请输入登录密码");
        }
        JSONArray users = data.getJSONArray("users");
        users.put(new JSONObject().put("id", String.valueOf(users.length() + 1)).put("phone", phone)
                .put("password", p.get("password")).put("paypassword", JSONObject.NULL).put("real_status", "0")
                .put("realname", "").put("card_id", "").put("use_money", "0.00").put("no_use_money", "0.00")
                .put("bank", JSONObject.NULL).put("invite_code", p.getOrDefault("invite_code", "")));
        return code("0", "注册成功");
    }

    // ---- products and tenders

    private String huobaoList() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject h : all("huobao")) {
            list.put(new JSONObject(h.toString()).put("scale", percent(money(h, "sold"), money(h, "account"))));
        }
        return list.toString();
    }

    private String tenderHuobao(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject product = find("huobao", "huobao_id", p.get("huobao_id"));
        BigDecimal amount = amount(p.get("money"));
        String refused = user == null ? "请先登录"
                : product == null || !product.getString("status").equals("2") ? "该产品暂不可购买"
                : amount == null ? "购买金额错误"
                : payPasswordRefused(user, p.get("paypassword"));
        if (refused == null) {
            BigDecimal left = money(product, "account").subtract(money(product, "sold"));
            refused = amount.compareTo(left) > 0 ? "购买金额超过可购额度"
                    : amount.compareTo(money(user, "use_money")) > 0 ? "可用余额不足" : null;
        }
        if (refused != null) {
            return new JSONObject().put("tender_status", "0").put("msg", refused).toString();
        }
        product.put("sold", fmt(money(product, "sold").add(amount)));
        JSONObject held = null;
        for (JSONObject t : all("huobao_tenders")) {
            if (t.getString("user_id").equals(user.getString("id")) && t.getString("huobao_id").equals(product.getString("huobao_id"))) {
                held = t;
            }
        }
        if (held == null) {
            JSONArray tenders = data.getJSONArray("huobao_tenders");
            held = new JSONObject().put("id", String.valueOf(tenders.length() + 1)).put("huobao_id", product.getString("huobao_id"))
                    .put("user_id", user.getString("id")).put("account", "0.00").put("interest_total", "0.00");
            tenders.put(held);
        }
        held.put("account", fmt(money(held, "account").add(amount)));
        move(user, "购买活宝", amount.negate(), BigDecimal.ZERO);
        return new JSONObject().put("tender_status", "1").put("msg", "购买成功").toString();
    }

    private String huobaoTenders(JSONObject user, Map<String, String> p) throws JSONException {
        List<JSONObject> held = new ArrayList<>();
        for (JSONObject t : all("huobao_tenders")) {
            if (user != null && t.getString("user_id").equals(user.getString("id")) && money(t, "account").signum() > 0) {
                JSONObject product = find("huobao", "huobao_id", t.getString("huobao_id"));
                held.add(new JSONObject().put("id", t.getString("id")).put("name", product.getString("name"))
                        .put("account", t.getString("account")).put("interest_total", t.getString("interest_total"))
                        .put("earnings_rate_min", product.getString("earnings_rate_min")));
            }
        }
        JSONArray page = page(held, p);
        // a later page comes wrapped, as TenderLog reads it
        return p.containsKey("page") ? new JSONObject().put("list", page).toString() : page.toString();
    }

    private String callHuobao(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject held = find("huobao_tenders", "id", p.get("id"));
        BigDecimal amount = amount(p.get("money"));
        String refused = user == null || held == null || !held.getString("user_id").equals(user.getString("id")) ? "赎回记录不存在"
                : amount == null ? "赎回金额错误"
                : amount.compareTo(money(held, "account")) > 0 ? "赎回金额超过可赎回金额" : null;
        if (refused != null) {
            return new JSONObject().put("status", "0").put("msg", refused).toString();
        }
        held.put("account", fmt(money(held, "account").subtract(amount)));
        JSONObject product = find("huobao", "huobao_id", held.getString("huobao_id"));
        product.put("sold", fmt(money(product, "sold").subtract(amount)));
        move(user, "赎回活宝", amount, BigDecimal.ZERO);
        return new JSONObject().put("status", "1").put("msg", "赎回成功").toString();
    }

    private JSONObject borrow(JSONObject b) throws JSONException {
        BigDecimal invested = BigDecimal.ZERO;
        for (JSONObject t : all("tenders")) {
            if (t.getString("borrow_id").equals(b.getString("id"))) {
                invested = invested.add(money(t, "account"));
            }
        }
        return new JSONObject(b.toString()).put("other", fmt(money(b, "account").subtract(invested)))
                .put("scale", percent(invested, money(b, "account")));
    }

    private String borrowList(Map<String, String> p) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : all("borrows")) {
            list.add(borrow(b));
        }
        if ("jindu_down".equals(p.get("order"))) {
            list.sort((a, b) -> Integer.parseInt(b.optString("scale")) - Integer.parseInt(a.optString("scale")));
        }
        return page(list, p).toString();
    }

    private String investContent(String id) throws JSONException {
        JSONObject b = find("borrows", "id", id);
        return b == null ? code("1", "借款不存在") : borrow(b).toString();
    }

    private String loanDetail(String id) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject t : all("tenders")) {
            if (t.getString("borrow_id").equals(id)) {
                list.put(new JSONObject().put("account", t.getString("account"))
                        .put("username", find("users", "id", t.getString("user_id")).getString("phone"))
                        .put("addtime", t.getString("addtime")));
            }
        }
        return new JSONObject().put("list", list).toString();
    }

    private String tender(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject stored = find("borrows", "id", p.get("id"));
        BigDecimal amount = amount(p.get("money"));
        String refused = user == null ? "请先登录"
                : stored == null || !stored.getString("status").equals("1") ? "该标不可投资"
                : amount == null ? "投资金额错误"
                : stored.getString("is_dxb").equals("1") && !stored.getString("pwd").equals(p.get("dxbPWD")) ? "定向标密码错误"
                : payPasswordRefused(user, p.get("paypassword"));
        if (refused == null) {
            JSONObject b = borrow(stored);
            BigDecimal lowest = money(b, "lowest_account"), most = money(b, "most_account"), zsb = money(b, "zsb");
            refused = amount.compareTo(lowest) < 0 ? "最低投资金额为" + b.getString("lowest_account") + "元"
                    : most.signum() > 0 && amount.compareTo(most) > 0 ? "最多投资" + b.getString("most_account") + "元"
                    : zsb.signum() > 0 && amount.remainder(zsb).signum() != 0 ? "投资金额须为" + b.getString("zsb") + "元的整数倍"
                    : amount.compareTo(money(b, "other")) > 0 ? "投资金额超过剩余可投金额"
                    : amount.compareTo(money(user, "use_money")) > 0 ? "可用余额不足" : null;
        }
        if (refused != null) {
            return new JSONObject().put("tender_status", "0").put("msg", refused).toString();
        }
        data.getJSONArray("tenders").put(new JSONObject().put("borrow_id", stored.getString("id")).put("user_id", user.getString("id"))
                .put("account", fmt(amount)).put("addtime", String.valueOf(System.currentTimeMillis() / 1000)));
        if (money(borrow(stored), "other").signum() == 0) {
            stored.put("status", "3");
        }
        move(user, "投资债宝", amount.negate(), BigDecimal.ZERO);
        return new JSONObject().put("tender_status", "1").put("msg", "投标成功").toString();
    }

    private String borrowSuccess(JSONObject user, Map<String, String> p) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : all("tenders")) {
            if (user != null && t.getString("user_id").equals(user.getString("id"))) {
                JSONObject b = find("borrows", "id", t.getString("borrow_id"));
                list.add(0, new JSONObject().put("borrow_name", b.getString("name")).put("tender_account", t.getString("account"))
                        .put("time_limit", b.getString("time_limit")).put("isday", b.getString("isday"))
                        .put("time_limit_day", b.getString("time_limit_day")).put("apr", b.getString("apr")));
            }
        }
        return page(list, p).toString();
    }

    // ---- messages and records

    private String messages(Map<String, String> p) throws JSONException {
        String userId = p.containsKey("receive_user") ? p.get("receive_user") : p.get("user_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : all("messages")) {
            if (m.getString("user_id").equals(userId)) {
                list.add(0, m);
            }
        }
        return page(list, p).toString();
    }

    private String setMessage(Map<String, String> p) throws JSONException {
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getString("id").equals(p.get("id"))) {
                if ("1".equals(p.get("type"))) {
                    messages.remove(i);
                } else {
                    m.put("status", "1");
                }
                return new JSONObject().put("login_status", "1").toString();
            }
        }
        return new JSONObject().put("login_status", "0").toString();
    }

    private String records(String table, JSONObject user, Map<String, String> p, String... fields) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : all(table)) {
            if (user != null && r.getString("user_id").equals(user.getString("id"))) {
                JSONObject row = new JSONObject();
                for (String f : fields) {
                    row.put(f, r.getString(f));
                }
                list.add(0, row);
            }
        }
        return page(list, p).toString();
    }

    private String cashList(JSONObject user, Map<String, String> p) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONObject bank = user == null ? null : user.optJSONObject("bank");
        for (JSONObject c : all("cashes")) {
            if (user != null && c.getString("user_id").equals(user.getString("id"))) {
                list.add(0, new JSONObject().put("id", c.getString("id")).put("user_id", c.getString("user_id"))
                        .put("status", c.getString("status")).put("credited", c.getString("money")).put("addtime", c.getString("addtime"))
                        .put("bankname", bank == null ? "" : find("bank_names", "id", bank.getString("bank")).getString("value"))
                        .put("account", bank == null ? "" : bank.getString("account")));
            }
        }
        return page(list, p).toString();
    }

    private String cashNew(JSONObject user, Map<String, String> p) throws JSONException {
        BigDecimal amount = amount(p.get("money"));
        String refused = user == null ? "请先登录"
                : user.isNull("bank") ? "请先绑定银行卡"
                : amount == null ? "提现金额错误"
                : payPasswordRefused(user, p.get("paypassword"));
        if (refused == null && amount.compareTo(money(user, "use_money")) > 0) {
            refused = "可用余额不足";
        }
        if (refused != null) {
            return new JSONObject().put("cash_status", "0").put("msg", refused).toString();
        }
        JSONArray cashes = data.getJSONArray("cashes");
        cashes.put(new JSONObject().put("id", String.valueOf(cashes.length() + 1)).put("user_id", user.getString("id"))
                .put("status", "0").put("money", fmt(amount)).put("addtime", now()));
        move(user, "提现冻结", amount.negate(), amount);
        return new JSONObject().put("cash_status", "1").put("msg", "提现申请已提交,请等待审核").toString();
    }

    private String cashCancel(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject cash = find("cashes", "id", p.get("id"));
        if (user == null || cash == null || !cash.getString("user_id").equals(user.getString("id")) || !cash.getString("status").equals("0")) {
            return new JSONObject().put("cash_status", "0").toString();
        }
        cash.put("status", "3");
        move(user, "取消提现", money(cash, "money"), money(cash, "money").negate());
        return new JSONObject().put("cash_status", "1").toString();
    }

    private String rechargeNew(JSONObject user, Map<String, String> p) throws JSONException {
        BigDecimal amount = amount(p.get("money"));
        if (user == null || amount == null || find("offline_banks", "id", p.get("payment")) == null) {
            return new JSONObject().put("status", "0").toString();
        }
        data.getJSONArray("recharges").put(new JSONObject().put("user_id", user.getString("id")).put("status", "0")
                .put("money", fmt(amount)).put("type", "2").put("remark", p.getOrDefault("remark", ""))
                .put("payment", p.get("payment")).put("addtime", now()));
        return new JSONObject().put("status", "1").toString();
    }

    // ---- bank card, areas, security

    private String userBank(JSONObject user) throws JSONException {
        JSONObject bank = user == null ? null : user.optJSONObject("bank");
        if (bank == null) {
            return code("1", "未绑定银行卡");
        }
        JSONObject msg = new JSONObject().put("id", bank.getString("id")).put("realname", user.getString("realname"))
                .put("bankname", find("bank_names", "id", bank.getString("bank")).getString("value"))
                .put("account", bank.getString("account")).put("branch", bank.getString("branch"))
                .put("province_name", find("areas", "id", bank.getString("province")).getString("name"))
                .put("city_name", find("areas", "id", bank.getString("city")).getString("name"))
                .put("area_name", find("areas", "id", bank.getString("area")).getString("name"));
        return new JSONObject().put("code", "0").put("msg", msg).toString();
    }

    private String areas(String pid) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject a : all("areas")) {
            if (a.getString("pid").equals(pid)) {
                list.put(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name")));
            }
        }
        return list.toString();
    }

    private boolean isArea(String id, String pid) throws JSONException {
        JSONObject area = find("areas", "id", id);
        return area != null && area.getString("pid").equals(pid);
    }

    private String bankUpdate(JSONObject user, Map<String, String> p) throws JSONException {
        String account = p.getOrDefault("account", "");
        String refused = user == null ? "请先登录"
                : find("bank_names", "id", p.get("bank")) == null ? "请选择开户银行"
                : !account.matches("\\d{12,19}") ? "银行卡号格式错误"
                : !isArea(p.get("province"), "0") || !isArea(p.get("city"), p.get("province")) || !isArea(p.get("area"), p.get("city"))
                ? "请选择开户地区" : null;
        if (refused != null) {
            return code("1", refused);
        }
        user.put("bank", new JSONObject().put("id", user.isNull("bank") ? user.getString("id") : user.getJSONObject("bank").getString("id"))
                .put("bank", p.get("bank")).put("account", account).put("branch", p.get("branch"))
                .put("province", p.get("province")).put("city", p.get("city")).put("area", p.get("area")));
        return code("0", "银行卡保存成功");
    }

    private String setRealname(JSONObject user, Map<String, String> p) throws JSONException {
        String refused = user == null ? "请先登录"
                : user.getString("real_status").equals("1") ? "已通过实名认证"
                : find("users", "card_id", p.get("card_id")) != null ? "该身份证号已被认证" : null;
        if (refused != null) {
            return new JSONObject().put("status", "0").put("msg", refused).toString();
        }
        user.put("real_status", "1").put("realname", p.get("realname")).put("card_id", p.get("card_id"));
        return new JSONObject().put("status", "1").toString();
    }

    private String payPasswordRefused(JSONObject user, String paypassword) throws JSONException {
        return user.isNull("paypassword") ? "请先设置交易密码"
                : !user.getString("paypassword").equals(paypassword) ? "交易密码错误" : null;
    }

    private String setPayPassword(JSONObject user, Map<String, String> p) throws JSONException {
        // with no pay password set yet, the old one is the login password
        String old = user == null ? null : user.isNull("paypassword") ? user.getString("password") : user.getString("paypassword");
        String refused = user == null ? "请先登录"
                : !old.equals(p.get("oldpaypassword")) ? "原交易密码错误"
                : p.getOrDefault("newpaypassword", "").isEmpty() ? "新交易密码不能为空" : null;
        if (refused != null) {
            return new JSONObject().put("set_status", "0").put("msg", refused).toString();
        }
        user.put("paypassword", p.get("newpaypassword"));
        return new JSONObject().put("set_status", "1").toString();
    }

    private String resetPayPassword(JSONObject user, Map<String, String> p) throws JSONException {
        if (user == null || !resetAllowed.remove(user.getString("id"))) {
            return new JSONObject().put("set_status", "0").put("msg", "请先验证手机").toString();
        }
        if (p.getOrDefault("newpaypassword", "").isEmpty()) {
            return new JSONObject().put("set_status", "0").put("msg", "交易密码不能为空").toString();
        }
        user.put("paypassword", p.get("newpaypassword"));
        return new JSONObject().put("set_status", "1").toString();
    }

    private String updatePhone(JSONObject user, Map<String, String> p) throws JSONException {
        if (user == null) {
            return code("1", "请先登录");
        }
        String newPhone = p.get("new_phone");
        switch (p.getOrDefault("step", "")) {
            case "1":
                String refused = payPasswordRefused(user, p.get("password"));
                return refused != null ? code("1", refused) : sendCode(user.getString("phone"));
            case "2":
                if (!codeMatches(user.getString("phone"), p.get("phone_code"), p.get("phone_code_enc"))) {
                    return code("1", "验证码错误");
                }
                if (newPhone == null || !newPhone.matches(PHONE) || find("users", "phone", newPhone) != null) {
                    return code("1", "新手机号无效或已被使用");
                }
                return sendCode(newPhone);
            case "3":
                if (!codeMatches(newPhone, p.get("phone_code"), p.get("phone_code_enc"))) {
                    return code("1", "验证码错误");
                }
                user.put("phone", newPhone);
                return code("0", "手机号修改成功");
            default:
                return code("1", "参数错误");
        }
    }

    // ---- money

    private BigDecimal collection(JSONObject user) throws JSONException {
        BigDecimal sum = BigDecimal.ZERO;
        for (String table : new String[]{"tenders", "huobao_tenders"}) {
            for (JSONObject t : all(table)) {
                if (t.getString("user_id").equals(user.getString("id"))) {
                    sum = sum.add(money(t, "account"));
                }
            }
        }
        return sum;
    }

    private BigDecimal total(JSONObject user) throws JSONException {
        return money(user, "use_money").add(money(user, "no_use_money")).add(collection(user));
    }

    /** Moves money between the usable and the frozen balance and writes the fund record. */
    private void move(JSONObject user, String name, BigDecimal use, BigDecimal frozen) throws JSONException {
        user.put("use_money", fmt(money(user, "use_money").add(use)));
        user.put("no_use_money", fmt(money(user, "no_use_money").add(frozen)));
        data.getJSONArray("account_logs").put(new JSONObject().put("user_id", user.getString("id")).put("account_name", name)
                .put("money", fmt(use.signum() != 0 ? use.abs() : frozen.abs())).put("total", fmt(total(user)))
                .put("use_money", user.getString("use_money")).put("no_use_money", user.getString("no_use_money"))
                .put("collection", fmt(collection(user))).put("addtime", now()));
    }

    /** A positive amount of at most two decimals, or null. */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal amount = new BigDecimal(text.trim());
            return amount.signum() > 0 && amount.scale() <= 2 ? amount : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BigDecimal money(JSONObject o, String key) throws JSONException {
        return new BigDecimal(o.getString(key));
    }

    private static String fmt(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String percent(BigDecimal part, BigDecimal whole) {
        return part.multiply(BigDecimal.valueOf(100)).divide(whole, 0, RoundingMode.FLOOR).toPlainString();
    }

    // ---- helpers

    private List<JSONObject> all(String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.getJSONArray(table);
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private JSONObject find(String table, String key, String value) throws JSONException {
        for (JSONObject row : all(table)) {
            if (row.optString(key).equals(value) && value != null) {
                return row;
            }
        }
        return null;
    }

    private static JSONArray page(List<JSONObject> rows, Map<String, String> p) {
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            list.put(rows.get(i));
        }
        return list;
    }

    private String pics(String table) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray pics = data.getJSONArray(table);
        for (int i = 0; i < pics.length(); i++) {
            list.put(new JSONObject().put("pic", pics.getString(i)));
        }
        return list.toString();
    }

    /** A named picture: a solid placeholder in its colour, as PNG or JPEG by its extension. */
    private byte[] picture(String path) throws IOException {
        String colour = data.optJSONObject("pictures").optString(path, null);
        if (colour == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, path.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    private static String code(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
