// Stand-in for the app's server: a small working replacement on loopback that answers the app's
// form POSTs (initialize, err_ip) from the bundled /appserver/initialize.json, encrypting as the app expects.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads /appserver/initialize.json once in the constructor, turning a missing resource or bad JSON
 * into an IOException, and start() binds an ephemeral loopback port and returns its base URL. Each
 * request's form is recorded in requests, then checked against the SHA-256 hex of prefix, current
 * UTC hour and suffix (read from system properties), so the expected auth changes every hour.
 * err_ip gets a plain success; initialize gets the JSON with each server's config AES-CBC
 * encrypted once and ray_config and data_tunnel twice, with lang_contents reduced to the requested
 * language or en. Failures while answering come back as result error with HTTP 200.
 */
public class AppServer {

    public final JSONObject data;
    /** Every request's form fields, in order of arrival. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private final String authPrefix;
    private final String authSuffix;
    private final String k1;
    private final String iv1;
    private final String kr;
    private final String ivr;
    private final String kt;
    private final String ivt;
    private HttpServer server;

    public AppServer() throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("/appserver/initialize.json")) {
            if (in == null) {
                throw new IOException("missing resource /appserver/initialize.json");
            }
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        authPrefix = s("c5c3b6f1606c45e7462a4fb4babec5f1");
        authSuffix = s("4b01a51dee9e3a205824aea188bb4a02");
        k1 = s("6cf9409a3d91e55057d28a9114b6747a") + "openvpnMainActivity";
        iv1 = "thisToast" + s("b65b9f0ca59ce4652474c1aa7e0f15ba");
        kr = s("c5c3b6f1606c45e7462a4fb4babec5f1") + "." + s("fc96fdf7c6c6fa130dfdbc406b26e68a") + "."
                + s("294ef20e05970de0c3cecab7e7456f65");
        ivr = s("fb39e04e45558c0481b428be4277f04c") + "." + s("f592b0b72720d22def62f7f174831e74") + "."
                + s("0907a9e8d3d05cafbb0ed6e92b26a932");
        kt = s("4c0a51c7cda8932593d21e274efd1dff") + "." + s("0cd0ec5955f325c7587f7bda4554bcd6") + "."
                + s("16498eb79686a2dc2c552b15c2c1f7a0");
        ivt = s("5c61c34891ec5879f6d658a16cf14e99") + "." + s("92a03cf1fe62000e7ec664610003135c") + "."
                + s("fe85113606297a309881305f512359e7");
    }

    private static String s(String name) {
        return System.getProperty(name, "");
    }

    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject answer;
        try {
            answer = answer(parseForm(body));
        } catch (Exception e) {
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(String body) {
        Map<String, String> map = new HashMap<>();
        map.put("result", "error");
        map.put("body", body);
        return new JSONObject(map);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private JSONObject answer(Map<String, String> form) throws Exception {
        requests.add(form);
        if (!expectedAuth().equals(form.get("auth"))) {
            return error("wrong auth");
        }
        String command = form.get("command");
        if ("err_ip".equals(command)) {
            return new JSONObject().put("result", "success");
        }
        if (!"initialize".equals(command)) {
            return error("unknown command");
        }
        JSONObject out = new JSONObject(data.toString());
        JSONArray servers = data.getJSONArray("server_list");
        JSONArray encrypted = new JSONArray();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject plain = servers.getJSONObject(i);
            JSONObject entry = new JSONObject(plain.toString());
            entry.put("config", enc(k1, iv1, plain.getString("config")));
            entry.put("ray_config", enc(kr, ivr, enc(k1, iv1, plain.getString("ray_config"))));
            entry.put("data_tunnel", enc(kt, ivt, enc(k1, iv1, plain.getJSONObject("data_tunnel").toString())));
            encrypted.put(entry);
        }
        out.put("server_list", encrypted);
        JSONObject langs = (JSONObject) out.remove("lang_contents");
        String lang = form.get("lang");
        out.put("lang_content", lang != null && langs.has(lang) ? langs.getJSONObject(lang) : langs.getJSONObject("en"));
        out.put("result", "success");
        return out;
    }

    private String expectedAuth() throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = authPrefix + fmt.format(new Date()) + authSuffix;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String enc(String key, String iv, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
