/*
 * Stand-in for the provider's REST server (accounts, balance, vouchers, purchase check, email and
 * phone confirmation, rates, crash reports), its SIP registrar and proxy (answering the SIP engine
 * stand-in's HTTP requests with SIP status lines) and its XMPP live-support server (Apache Vysper
 * in-process). Both listen on 127.0.0.1 only and keep their state in memory.
 * Start alone: runs until killed. Tests call start() and stop().
 */
package com.dalratro.call.thailand.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each HTTP context passes its parsed query to one handler, and answer() sends the returned string
 * with status 200, typed as JSON when it starts with a brace or bracket. The handlers share the
 * static maps that start() rebuilds, so start() must run before createAccount or any request. Most
 * handlers are synchronized on the class, the same lock crashReport takes. A generated voucher
 * moves credit from its creator's balance into sVouchers until a top-up credits it to the named
 * user and removes it. createAccount also adds an XMPP user to the registry that startXmpp sets
 * up.
 */
public class BackendServer {

    public static final int PORT = 18080;
    public static final int XMPP_PORT = 15222;
    public static final String XMPP_DOMAIN = "localhost";
    public static final String SUPPORT_USER = "support";
    public static final String SUPPORT_PASSWORD = "support-pass";
    public static final double START_BALANCE = 5.00;
    /** Where a new account says it comes from: iso#name#dial code of the sign-up answer. */
    private static final String ORIGIN = "th#Thailand#66";

    private static final SecureRandom sRandom = new SecureRandom();
    private static final Gson sGson = new Gson();

    private static HttpServer sHttp;
    private static XMPPServer sXmpp;
    private static AccountManagement sXmppAccounts;

    private static class Account {
        String user, password, device, appKey, email, pendingEmailCode, phone, smsCode;
        double balance = START_BALANCE;
        boolean emailConfirmed;
    }

    private static class Rate {
        String country, iso, type;
        double rate;
        String[] prefixes;
    }

    private static Map<String, Account> sAccounts;          // by user name
    private static Map<String, Account> sAccountsByAppKey;
    private static Map<String, Double> sVouchers;           // unused voucher code -> amount
    private static Map<String, String> sVoucherOwners;      // unused voucher code -> user
    private static Set<String> sPurchaseTokens;
    private static Map<String, String> sLastEmailCodes;     // appKey -> last code mailed
    private static List<String> sCrashReports;
    private static List<Rate> sRates;
    private static int sNextUser;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend on http://127.0.0.1:" + PORT + ", XMPP on 127.0.0.1:" + XMPP_PORT);
        Thread.currentThread().join();
    }

    /** Starts both servers with fresh state. */
    public static synchronized void start() throws Exception {
        sAccounts = new HashMap<>();
        sAccountsByAppKey = new HashMap<>();
        sVouchers = new LinkedHashMap<>();
        sVoucherOwners = new HashMap<>();
        sPurchaseTokens = new HashSet<>();
        sLastEmailCodes = new HashMap<>();
        sCrashReports = new ArrayList<>();
        sRates = readRates();
        sNextUser = 100001;
        startXmpp();

        sHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        sHttp.createContext("/signup", ex -> answer(ex, signUp(query(ex))));
        sHttp.createContext("/rates", ex -> answer(ex, rates()));
        sHttp.createContext("/destination", ex -> answer(ex, destination(query(ex))));
        sHttp.createContext("/balance", ex -> answer(ex, balance(queryAndForm(ex))));
        sHttp.createContext("/voucher/topup", ex -> answer(ex, topupVoucher(query(ex))));
        sHttp.createContext("/voucher/generate", ex -> answer(ex, generateVoucher(query(ex))));
        sHttp.createContext("/vouchers", ex -> answer(ex, vouchers(query(ex))));
        sHttp.createContext("/purchase", ex -> answer(ex, verifyPurchase(query(ex))));
        sHttp.createContext("/email/add", ex -> answer(ex, addEmail(query(ex))));
        sHttp.createContext("/email/verify", ex -> answer(ex, verifyEmail(query(ex))));
        sHttp.createContext("/phone/code", ex -> answer(ex, phoneCode(query(ex))));
        sHttp.createContext("/phone/confirm", ex -> answer(ex, confirmPhone(query(ex))));
        sHttp.createContext("/sip/register", ex -> answer(ex, sipRegister(query(ex))));
        sHttp.createContext("/sip/invite", ex -> answer(ex, sipInvite(query(ex))));
        sHttp.createContext("/Exception", ex -> answer(ex, crashReport(ex)));
        sHttp.start();
    }

    public static synchronized void stop() {
        if (sHttp != null)
            sHttp.stop(0);
        if (sXmpp != null)
            sXmpp.stop();
        sHttp = null;
        sXmpp = null;
    }

    /** The code the last verification mail to this app key carried, or null. */
    public static synchronized String lastEmailCode(String appKey) {
        return sLastEmailCodes.get(appKey);
    }

    /** The code the last SMS to this user carried, or null. */
    public static synchronized String smsCode(String user) {
        Account a = sAccounts.get(user);
        return a == null ? null : a.smsCode;
    }

    /** The JSON bodies of the crash reports received. */
    public static synchronized List<String> crashReports() {
        return new ArrayList<>(sCrashReports);
    }

    /**
     * Creates an account (and its XMPP account with the same name and password); returns
     * user#pass#realm#device#balance#iso#name#code. A known app key gets its account again.
     */
    public static synchronized String createAccount(String device, String appKey) {
        if (sAccountsByAppKey.containsKey(appKey))
            return profile(sAccountsByAppKey.get(appKey));
        Account a = new Account();
        a.user = String.valueOf(sNextUser++);
        a.password = digits(8);
        a.device = device;
        a.appKey = appKey;
        try {
            sXmppAccounts.addUser(EntityImpl.parse(a.user + "@" + XMPP_DOMAIN), a.password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sAccounts.put(a.user, a);
        sAccountsByAppKey.put(appKey, a);
        return profile(a);
    }

    private static String profile(Account a) {
        return String.join("#", a.user, a.password, "127.0.0.1", a.device, money(a.balance), ORIGIN);
    }

    private static synchronized String signUp(Map<String, String> q) {
        String device = q.get("device"), appKey = q.get("appKey");
        if (empty(device) || empty(appKey))
            return "error: device and appKey are needed";
        return createAccount(device, appKey);
    }

    private static String rates() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Rate r : sRates)
            list.add(object("description", r.country + " - " + r.type, "voice_rate", r.rate + " USD"));
        return sGson.toJson(list);
    }

    /** The rate whose prefix matches the dialed number longest; [] when none does. */
    private static String destination(Map<String, String> q) {
        String number = q.getOrDefault("number", "").replaceAll("\\D", "").replaceFirst("^00", "");
        Rate best = null;
        int bestLength = 0;
        for (Rate r : sRates)
            for (String p : r.prefixes)
                if (number.startsWith(p) && p.length() > bestLength) {
                    best = r;
                    bestLength = p.length();
                }
        List<Map<String, Object>> list = new ArrayList<>();
        if (best != null)
            list.add(object("voice_rate", best.rate, "CalledNumber", number, "matchlong", bestLength,
                    "description", best.country + " - " + best.type, "iosFlag", best.iso));
        return sGson.toJson(list);
    }

    /** The SIP registrar: the engine stand-in's registration, answered with a SIP status line. */
    private static synchronized String sipRegister(Map<String, String> q) {
        return login(q) == null ? "403 Forbidden" : "200 OK";
    }

    /** The SIP proxy: a dial rings unless the account, its credit or a rate for the number is wanting. */
    private static synchronized String sipInvite(Map<String, String> q) {
        Account a = login(q);
        if (a == null)
            return "403 Forbidden";
        if (a.balance <= 0)
            return "402 Payment Required";
        return destination(q).equals("[]") ? "404 Not Found" : "180 Ringing";
    }

    private static synchronized String balance(Map<String, String> q) {
        Account a = login(q);
        return a == null ? "Wrong user name or password" : money(a.balance);
    }

    private static synchronized String topupVoucher(Map<String, String> q) {
        Account a = sAccounts.get(q.get("user"));
        Double amount = sVouchers.get(q.get("code"));
        if (a == null || amount == null)
            return "error: unknown user or unknown or used voucher";
        sVouchers.remove(q.get("code"));
        sVoucherOwners.remove(q.get("code"));
        a.balance += amount;
        return "Voucher of " + money(amount) + " added, balance " + money(a.balance);
    }

    private static synchronized String generateVoucher(Map<String, String> q) {
        Account a = login(q);
        double amount;
        try {
            amount = Double.parseDouble(q.get("amount"));
        } catch (NumberFormatException | NullPointerException e) {
            amount = 0;
        }
        if (a == null)
            return response(false, "Wrong user name or password");
        if (amount <= 0)
            return response(false, "Enter a valid amount");
        if (amount > a.balance)
            return response(false, "Not enough credit for this voucher");
        String code;
        do {
            code = digits(9);
        } while (sVouchers.containsKey(code));
        a.balance -= amount;
        sVouchers.put(code, amount);
        sVoucherOwners.put(code, a.user);
        return response(true, code);
    }

    private static synchronized String vouchers(Map<String, String> q) {
        Account a = login(q);
        if (a == null)
            return response(false, "Wrong user name or password");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Double> v : sVouchers.entrySet())
            if (a.user.equals(sVoucherOwners.get(v.getKey())))
                list.add(object("voucherCode", v.getKey(), "amount", v.getValue()));
        return response(true, object("vouchers", list));
    }

    /** Credits the dollar amount the sku names (..._<n>usd), once per purchase token. */
    private static synchronized String verifyPurchase(Map<String, String> q) {
        Account a = sAccounts.get(q.get("user"));
        Matcher m = Pattern.compile("_(\\d+)usd$").matcher(q.getOrDefault("sku", ""));
        String token = q.get("token");
        if (a == null || empty(token) || !m.find())
            return response(false, "Unknown user or product");
        if (!sPurchaseTokens.add(token))
            return response(false, "This purchase is already credited");
        a.balance += Integer.parseInt(m.group(1));
        return response(true, "Balance " + money(a.balance));
    }

    private static synchronized String addEmail(Map<String, String> q) {
        Account a = sAccountsByAppKey.get(q.get("appKey"));
        if (a == null || empty(q.get("email")))
            return response(false, "Unknown account");
        a.email = q.get("email");
        a.emailConfirmed = false;
        a.pendingEmailCode = digits(6);
        sLastEmailCodes.put(a.appKey, a.pendingEmailCode);
        System.out.println("[mail to " + a.email + "] confirmation code " + a.pendingEmailCode);
        return response(true, "Confirmation code sent to " + a.email);
    }

    private static synchronized String verifyEmail(Map<String, String> q) {
        Account a = sAccountsByAppKey.get(q.get("appKey"));
        if (a == null || a.pendingEmailCode == null || !a.pendingEmailCode.equals(q.get("code")))
            return response(false, "Wrong confirmation code");
        a.emailConfirmed = true;
        a.pendingEmailCode = null;
        return response(true, a.email + " confirmed");
    }

    private static synchronized String phoneCode(Map<String, String> q) {
        Account a = sAccounts.get(q.get("user"));
        if (a == null || empty(q.get("phone")))
            return "false";
        a.phone = q.get("phone");
        a.smsCode = digits(4);
        System.out.println("[SMS to " + a.phone + "] confirmation code " + a.smsCode);
        return "true";
    }

    private static synchronized String confirmPhone(Map<String, String> q) {
        Account a = sAccounts.get(q.get("user"));
        boolean ok = a != null && a.smsCode != null && a.smsCode.equals(q.get("code"));
        if (ok)
            a.smsCode = null;
        return String.valueOf(ok);
    }

    private static String crashReport(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (BackendServer.class) {
            sCrashReports.add(body);
        }
        System.out.println("[crash report] " + body);
        return sGson.toJson(object("isSuccess", true));
    }

    private static Account login(Map<String, String> q) {
        Account a = sAccounts.get(q.get("user"));
        return a != null && a.password.equals(q.get("password")) ? a : null;
    }

    private static String response(boolean ok, Object message) {
        return sGson.toJson(object("restResponse", ok, "restMessage", message));
    }

    private static Map<String, Object> object(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Query parameters, percent-decoded; a '+' stays a '+' (phone numbers). */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        return map;
    }

    /** Query parameters, then those of a POSTed form body (the dialer sends its password there). */
    private static Map<String, String> queryAndForm(HttpExchange ex) throws java.io.IOException {
        Map<String, String> map = query(ex);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length > 1)
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** rates.csv lines: country,iso,Mobile|Fixed,rate,prefixes separated by spaces. */
    private static List<Rate> readRates() throws java.io.IOException {
        List<Rate> rates = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/rates.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                String[] f = line.split(",");
                Rate r = new Rate();
                r.country = f[0];
                r.iso = f[1];
                r.type = f[2];
                r.rate = Double.parseDouble(f[3]);
                r.prefixes = f[4].trim().split(" +");
                rates.add(r);
            }
        }
        return rates;
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        sb.append(1 + sRandom.nextInt(9));
        while (sb.length() < count)
            sb.append(sRandom.nextInt(10));
        return sb.toString();
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Vysper on 127.0.0.1 with plaintext login, the support account and offline messages. */
    private static void startXmpp() throws Exception {
        MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
        registry.add(new MemoryOfflineStorageProvider());
        sXmppAccounts = (AccountManagement) registry.retrieve(AccountManagement.class);
        sXmppAccounts.addUser(EntityImpl.parse(SUPPORT_USER + "@" + XMPP_DOMAIN), SUPPORT_PASSWORD);

        char[] secret = "secret".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, secret);
        ByteArrayOutputStream jks = new ByteArrayOutputStream();
        keyStore.store(jks, secret);

        sXmpp = new XMPPServer(XMPP_DOMAIN);
        sXmpp.setStorageProviderRegistry(registry);
        sXmpp.setTLSCertificateInfo(new ByteArrayInputStream(jks.toByteArray()), "secret");
        sXmpp.addEndpoint(new LoopbackEndpoint());
        sXmpp.start();
    }

    /** Vysper's TCPEndpoint binds every interface and offers only STARTTLS; this one does neither. */
    private static class LoopbackEndpoint implements Endpoint {
        private ServerRuntimeContext mContext;
        private NioSocketAcceptor mAcceptor;

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            mContext = context;
        }

        @Override
        public void start() throws java.io.IOException {
            mAcceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
            filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            mAcceptor.setFilterChainBuilder(filters);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
                @Override
                public void sessionCreated(IoSession session) throws Exception {
                    super.sessionCreated(session);
                    ((SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER))
                            .setState(SessionState.ENCRYPTED);
                }
            };
            handler.setServerRuntimeContext(mContext);
            mAcceptor.setHandler(handler);
            mAcceptor.setReuseAddress(true);
            mAcceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), XMPP_PORT));
        }

        @Override
        public void stop() {
            mAcceptor.unbind();
            mAcceptor.dispose();
        }
    }
}
