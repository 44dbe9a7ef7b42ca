/*
 * Stand-in for the office's server, which can't be had here. It serves over HTTPS what the app
 * calls, under a prefix of "" or "/oficina/<slug>": the login screen's form (ingresar, which opens
 * a session with no password check, as sign-in is not rebuilt) and the route-notice device
 * registration (avisos/android/activar, renovar, revocar). Its state lives in memory.
 * Start it with: java -cp <test class path> com.ixvemex.oficina.backend.OfficeBackend <keystore>
 */
package com.ixvemex.oficina.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests pass through handle, which answers 404 unless the method is POST and the whole path
 * matches PATH, then sends the ingresar form to login or a device action to devices, both under
 * the instance lock that also guards knows. Activation needs an oficina_sesion cookie whose
 * session was opened under the same prefix and user; renovar and revocar instead check the stored
 * device's prefix and deviceKey. A Refused sets its own status, while bad JSON, missing fields or
 * an empty empresa or usuario give 400; each answer is JSON with an ok flag.
 */
public final class OfficeBackend {
  private static final Pattern PATH =
      Pattern.compile("((?:/oficina/[a-z0-9_-]+)?)/(ingresar|avisos/android/(activar|renovar|revocar))");
  private static final String COOKIE = "oficina_sesion";
  private final SecureRandom random = new SecureRandom();
  /** Session id to {prefix, company, user}. */
  private final Map<String, String[]> sessions = new HashMap<>();
  private final Map<String, Device> devices = new HashMap<>();

  private static final class Device {
    String prefix, company, user, key, token, binding;
  }

  /** A request answered with an error status and message. */
  private static final class Refused extends Exception {
    final int status;

    Refused(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  public static void main(String[] args) throws Exception {
    new OfficeBackend().start(443, args[0], "oficina");
    System.out.println("Office stand-in on https://127.0.0.1:443/");
  }

  public HttpsServer start(int port, String keystore, String password) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keystore)) {
      keys.load(input, password.toCharArray());
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password.toCharArray());
    // Inside Robolectric Conscrypt is the first provider, and SunJSSE's server fails with it.
    SSLContext tls = Security.getProvider("Conscrypt") != null
        ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
    return server;
  }

  /** True while a registered device has this id. */
  public synchronized boolean knows(String device) {
    return devices.containsKey(device);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status;
    JSONObject answer;
    try {
      Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
      if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) throw new Refused(404, "No encontrado.");
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (this) {
        if (path.group(3) == null) {
          status = login(exchange, path.group(1), body);
          answer = new JSONObject().put("ok", true);
        } else {
          status = 200;
          answer = devices(exchange, path.group(1), path.group(3), new JSONObject(body));
        }
      }
    } catch (Refused refused) {
      status = refused.status;
      answer = new JSONObject(Map.of("ok", false, "error", refused.getMessage()));
    } catch (JSONException | IllegalArgumentException malformed) {
      status = 400;
      answer = new JSONObject(Map.of("ok", false, "error", "Solicitud inválida."));
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  /** Opens a session for the form's usuario in its empresa and sends the office home. */
  private int login(HttpExchange exchange, String prefix, String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    String company = form.getOrDefault("empresa", "");
    String user = form.getOrDefault("usuario", "");
    if (company.isEmpty() || user.isEmpty()) throw new IllegalArgumentException();
    String session = randomId();
    sessions.put(session, new String[] {prefix, company, user});
    exchange.getResponseHeaders().add("Set-Cookie",
        COOKIE + "=" + session + "; Path=" + prefix + "/; Secure; HttpOnly");
    exchange.getResponseHeaders().set("Location", prefix + "/");
    return 303;
  }

  private JSONObject devices(HttpExchange exchange, String prefix, String action, JSONObject body)
      throws JSONException, Refused {
    if ("activar".equals(action)) {
      String user = body.getString("user");
      String token = body.getString("token");
      String key = body.getString("deviceKey");
      // The app names itself; a request without it is malformed.
      body.getString("appPackage");
      String[] session = sessions.get(cookie(exchange));
      if (session == null || !session[0].equals(prefix)) throw new Refused(401, "Sesión no válida.");
      if (!session[2].equals(user)) throw new Refused(403, "No autorizado.");
      Device device = new Device();
      device.prefix = prefix;
      device.company = session[1];
      device.user = user;
      device.key = key;
      device.token = token;
      String id = randomId();
      devices.put(id, device);
      return bound(id, device);
    }
    String id = body.getString("device");
    String key = body.getString("deviceKey");
    Device device = devices.get(id);
    boolean owner = device != null && device.prefix.equals(prefix) && device.key.equals(key);
    if ("revocar".equals(action)) {
      if (owner) devices.remove(id);
      return new JSONObject().put("ok", true);
    }
    String token = body.getString("token");
    if (!owner) throw new Refused(403, "No autorizado.");
    device.token = token;
    return bound(id, device);
  }

  /** A new binding for the device, with the account it belongs to. */
  private JSONObject bound(String id, Device device) throws JSONException {
    device.binding = randomId();
    return new JSONObject().put("ok", true).put("device", id).put("binding", device.binding)
        .put("user", device.user).put("company", device.company).put("base", device.prefix + "/");
  }

  private static String cookie(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String part : header.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && COOKIE.equals(pair[0])) return pair[1];
    }
    return null;
  }

  private String randomId() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuilder result = new StringBuilder();
    for (byte value : bytes) result.append(String.format("%02x", value & 0xff));
    return result.toString();
  }
}
