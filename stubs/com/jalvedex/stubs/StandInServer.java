package com.jalvedex.stubs;

import com.jalvedex.utils.WebUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the check-in log server and the APK download server, which can't be had here:
 * one plain-JVM program on this machine, run as {@code StandInServer <port> <folder>}.
 * <ul>
 * <li>POST misc/json_cg_log with "c=&lt;category&gt;&amp;e=&lt;encrypted JSON&gt;": decrypts e with
 * WebUtils' key, prints the category and the JSON on one line and answers "1"; a body that doesn't
 * decrypt or parse is answered "0".</li>
 * <li>GET of any other path: that file of the folder, 200 whole, 206 from N on for
 * "Range: bytes=N-", 404 when it is missing.</li>
 * </ul>
 */
public final class StandInServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/misc/json_cg_log", StandInServer::log);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on port " + args[0] + ", serving " + args[1]);
    }

    private static void log(HttpExchange exchange) throws IOException {
        String answer = "0";
        try {
            String category = null;
            String encrypted = null;
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                String value = URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
                if (nameValue[0].equals("c")) {
                    category = value;
                } else if (nameValue[0].equals("e")) {
                    encrypted = value;
                }
            }
            JSONObject event = new JSONObject(decrypt(encrypted));
            System.out.println("event " + category + " " + event);
            answer = "1";
        } catch (Exception e) {
            System.out.println("refused event: " + e);
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The text that WebUtils.encrypt turned into this Base64 text. */
    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(WebUtils.KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] body = new byte[(int) (in.length() - from)];
            in.readFully(body);
            send(exchange, range != null ? 206 : 200, body);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } finally {
            exchange.close();
        }
    }
}
