/*
 * Stand-in for the app's outside servers, which can't be had here, all on loopback and over HTTPS
 * with the self-signed key and certificate (for localhost and rest.payments.example) of
 * stubs/servers.p12, which the tests' JVM trusts:
 * - the readings server (port 9090, string resource server_url): register, values, review, balance;
 * - the payments service of UCSPaymentActivity (port 9595, rest.payments.example through the hosts
 *   file): account state, payment with a redirect to its own payment page, which stays unpaid;
 * - the card gateway (port 9596, string resource alba_url): card token, payment, answered unpaid.
 * Organizations and accounts come from stubs/data.json. Run standalone with main(), or in-process
 * with start().
 */
package com.velrevex.linergo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {

    public static final int READINGS_PORT = 9090;
    public static final int PAYMENTS_PORT = 9595;
    public static final int GATEWAY_PORT = 9596;
    private static final char[] KEYSTORE_PASSWORD = "linergo".toCharArray();

    private static final Gson gson = new Gson();
    private static List<HttpServer> servers;
    private static JsonArray organizations;

    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, Set<String>> registered = new HashMap<>();
    /** Readings by their clientIdentity, each with the "account" it was sent for. */
    public static final Map<String, JsonObject> readings = Collections.synchronizedMap(new LinkedHashMap<>());
    public static final List<String> reviews = Collections.synchronizedList(new ArrayList<>());
    public static final List<JsonObject> payments = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private static volatile boolean cardPaymentsPaid;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on 127.0.0.1:" + READINGS_PORT + ", " + PAYMENTS_PORT + ", " + GATEWAY_PORT);
        Thread.currentThread().join();
    }

    public static synchronized void start() throws IOException {
        if (servers != null)
            return;
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data.json"), StandardCharsets.UTF_8)) {
            organizations = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("organizations");
        }
        servers = new ArrayList<>();
        servers.add(server(READINGS_PORT, StubServers::readings));
        servers.add(server(PAYMENTS_PORT, StubServers::payments));
        servers.add(server(GATEWAY_PORT, StubServers::gateway));
    }

    public static synchronized void stop() {
        if (servers == null)
            return;
        for (HttpServer server : servers)
            server.stop(0);
        servers = null;
    }

    /** Only a test sets this: the gateway then answers its payments as paid. */
    public static void setCardPaymentsPaid(boolean paid) {
        cardPaymentsPaid = paid;
    }

    private interface Handler {
        void handle(HttpExchange exchange, String path, String body) throws IOException;
    }

    private static HttpServer server(int port, Handler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    handler.handle(exchange, exchange.getRequestURI().getPath(), body);
                } catch (RuntimeException e) {
                    error(exchange, 500, "Неверный запрос: " + e);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    /** The servers' key and certificate. */
    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get("stubs/servers.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- readings server ----

    private static void readings(HttpExchange exchange, String path, String body) throws IOException {
        String[] credentials = credentials(exchange);
        if (path.equals("/register")) {
            JsonObject profile = JsonParser.parseString(body).getAsJsonObject();
            if (credentials == null || (passwords.containsKey(credentials[0]) && !passwords.get(credentials[0]).equals(credentials[1]))) {
                unauthorized(exchange);
                return;
            }
            JsonObject organization = organization(string(profile, "code"));
            if (organization == null) {
                error(exchange, 500, "Организация с кодом " + string(profile, "code") + " не найдена");
                return;
            }
            if (account(organization, string(profile, "account_value")) == null) {
                error(exchange, 500, "Лицевой счёт " + string(profile, "account_value") + " не найден");
                return;
            }
            passwords.put(credentials[0], credentials[1]);
            registered.computeIfAbsent(credentials[0], k -> new HashSet<>()).add(string(profile, "code") + "/" + string(profile, "account_value"));
            JsonObject answer = organization.deepCopy();
            answer.remove("accounts");
            json(exchange, 200, answer);
            return;
        }
        if (credentials == null || !credentials[1].equals(passwords.get(credentials[0]))) {
            unauthorized(exchange);
            return;
        }
        Set<String> accounts = registered.get(credentials[0]);
        if (path.equals("/balance")) {
            String account = query(exchange).get("account");
            for (String each : accounts) {
                if (each.endsWith("/" + account)) {
                    JsonObject balance = new JsonObject();
                    balance.addProperty("amount", account(organization(each.split("/")[0]), account).get("toPay").getAsDouble());
                    balance.addProperty("account", account);
                    balance.addProperty("datetime", System.currentTimeMillis());
                    json(exchange, 200, balance);
                    return;
                }
            }
            error(exchange, 500, "Лицевой счёт " + account + " не зарегистрирован");
            return;
        }
        JsonObject dto = JsonParser.parseString(body).getAsJsonObject();
        JsonObject profile = dto.getAsJsonObject("profileDTO");
        if (profile == null || !accounts.contains(string(profile, "code") + "/" + string(profile, "account_value"))) {
            error(exchange, 500, "Лицевой счёт не зарегистрирован");
            return;
        }
        String data = string(dto, "data");
        if (path.equals("/review")) {
            if (data == null || data.trim().isEmpty()) {
                error(exchange, 500, "Напишите текст отзыва");
                return;
            }
            reviews.add(data);
            json(exchange, 200, new JsonObject());
        } else if (path.equals("/values")) {
            JsonArray values = data == null ? new JsonArray() : JsonParser.parseString(data).getAsJsonArray();
            if (values.size() == 0) {
                error(exchange, 500, "Нет показаний для передачи");
                return;
            }
            for (JsonElement each : values) {
                JsonObject value = each.getAsJsonObject();
                if (string(value, "counter_id") == null || !value.has("counterValue")) {
                    error(exchange, 500, "Показание без счётчика или значения");
                    return;
                }
            }
            for (JsonElement each : values) {
                JsonObject value = each.getAsJsonObject();
                value.addProperty("account", string(profile, "account_value"));
                readings.put(string(value, "clientIdentity"), value);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("count", values.size());
            json(exchange, 200, answer);
        } else {
            error(exchange, 404, "Нет такого метода");
        }
    }

    // ---- payments service ----

    private static void payments(HttpExchange exchange, String path, String body) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject organization = organization(query.get("organizationCode"));
        if (path.equals("/rest/getAndroidAccountState")) {
            JsonObject account = organization == null ? null : account(organization, query.get("accountNumber"));
            if (account == null) {
                text(exchange, 404, "Лицевой счёт не найден");
                return;
            }
            JsonObject saldo = new JsonObject();
            saldo.addProperty("accountId", string(account, "account"));
            saldo.add("balance", account.get("balance"));
            saldo.addProperty("balanceUpdateDatetime", String.format("%tF", Calendar.getInstance()));
            saldo.add("ownerFioMasked", account.get("owner"));
            saldo.add("toPay", account.get("toPay"));
            saldo.add("billAmount", account.get("billAmount"));
            saldo.add("billingPeriod", account.get("billingPeriod"));
            json(exchange, 200, saldo);
        } else if (path.equals("/rest/postDataAndroid")) {
            JsonObject saldo = JsonParser.parseString(body).getAsJsonObject();
            if (organization == null || account(organization, string(saldo, "accountId")) == null) {
                text(exchange, 400, "Лицевой счёт не найден");
                return;
            }
            if (!saldo.has("toPay") || saldo.get("toPay").getAsBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
                text(exchange, 400, "Сумма оплаты должна быть больше нуля");
                return;
            }
            saldo.addProperty("id", payments.size() + 1);
            saldo.addProperty("paid", false);
            payments.add(saldo);
            JsonObject answer = new JsonObject();
            answer.addProperty("redirect_url", "https://rest.payments.example:" + PAYMENTS_PORT + "/pay/" + payments.size());
            json(exchange, 200, answer);
        } else if (path.startsWith("/pay/")) {
            JsonObject payment = payments.get(Integer.parseInt(path.substring(5)) - 1);
            text(exchange, 200, "Платёж №" + payment.get("id") + " по счёту " + string(payment, "accountId")
                    + " на сумму " + payment.get("toPay") + " руб.: не оплачен");
        } else {
            text(exchange, 404, "Нет такого метода");
        }
    }

    // ---- card gateway ----

    private static void gateway(HttpExchange exchange, String path, String body) throws IOException {
        Map<String, String> form = parse(body);
        JsonObject answer = new JsonObject();
        if (path.equals("/token")) {
            JsonObject errors = new JsonObject();
            String card = form.getOrDefault("card", "").replace(" ", "");
            if (!card.matches("\\d{13,19}") || !luhn(card))
                errors.addProperty("card", "Неверный номер карты");
            if (form.getOrDefault("card_holder", "").trim().isEmpty())
                errors.addProperty("card_holder", "Укажите держателя карты");
            String month = form.getOrDefault("exp_month", "");
            String year = form.getOrDefault("exp_year", "");
            Calendar now = Calendar.getInstance();
            if (!month.matches("0[1-9]|1[0-2]"))
                errors.addProperty("exp_month", "Неверный месяц");
            if (!year.matches("\\d\\d"))
                errors.addProperty("exp_year", "Неверный год");
            else if (Integer.parseInt(year) < now.get(Calendar.YEAR) % 100)
                errors.addProperty("exp_year", "Срок действия карты истёк");
            else if (Integer.parseInt(year) == now.get(Calendar.YEAR) % 100 && !errors.has("exp_month")
                    && Integer.parseInt(month) < now.get(Calendar.MONTH) + 1)
                errors.addProperty("exp_month", "Срок действия карты истёк");
            if (!form.getOrDefault("cvc", "").matches("\\d{3}"))
                errors.addProperty("cvc", "Неверный CVC");
            if (errors.size() > 0) {
                answer.add("errors", errors);
            } else {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer.addProperty("token", token);
            }
            json(exchange, 200, answer);
        } else if (path.equals("/payment")) {
            if (!tokens.remove(form.get("token"))) {
                error(exchange, 400, "Неизвестный токен");
                return;
            }
            boolean paid = cardPaymentsPaid;
            answer.addProperty("status", paid ? "paid" : "unpaid");
            answer.addProperty("message", "Платёж на сумму " + form.get("cost") + " руб.: " + (paid ? "оплачен" : "не оплачен"));
            json(exchange, 200, answer);
        } else {
            error(exchange, 404, "Нет такого метода");
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1)
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    // ---- helpers ----

    private static JsonObject organization(String code) {
        for (JsonElement each : organizations)
            if (each.getAsJsonObject().get("code").getAsString().equals(code))
                return each.getAsJsonObject();
        return null;
    }

    private static JsonObject account(JsonObject organization, String account) {
        for (JsonElement each : organization.getAsJsonArray("accounts"))
            if (each.getAsJsonObject().get("account").getAsString().equals(account))
                return each.getAsJsonObject();
        return null;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** The login and password of a Basic Authorization header, or null. */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && !pair[0].isEmpty() ? pair : null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null)
            return values;
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void unauthorized(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"linergo\"");
        error(exchange, 401, "Неверный логин или пароль");
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        json(exchange, code, answer);
    }

    private static void json(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", gson.toJson(answer));
    }

    private static void text(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", text);
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
