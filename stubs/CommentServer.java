/*
 * Stand-in for the comment server that Player talks to at COMMENT_SERVER, which can't be had here.
 * A small working replacement: it listens on 127.0.0.1 at /_je/comment, stores each comment that is
 * POSTed as the form CommentSend sends, and answers a GET with the JSON array of the stored comments
 * that match every cond=FIELD.eq."VALUE" parameter, as CommentGet reads it. It starts empty.
 * Start: java stubs/CommentServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentServer {
    private static final String[] NUMBERS = {"vtime", "line", "color", "style"};
    private static final String[] STRINGS = {"comment", "locale"};

    private final List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("comment server at http://127.0.0.1:" + args[0] + "/_je/comment");
    }

    public static CommentServer start(int port) throws IOException {
        return new CommentServer(port);
    }

    private CommentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/_je/comment", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored comments, each the form that was posted. */
    public synchronized List<Map<String, String>> comments() {
        return new ArrayList<Map<String, String>>(comments);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post) {
            Map<String, String> form = new HashMap<String, String>();
            for (String[] pair : params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) {
                form.put(pair[0], pair[1]);
            }
            try {
                for (String name : NUMBERS) {
                    Integer.parseInt(form.get(name));
                }
                synchronized (this) {
                    comments.add(form);
                }
                answer = "ok";
            } catch (NumberFormatException e) {
                status = 400;
                answer = "vtime, line, color and style must be numbers";
            }
        } else {
            answer = find(params(exchange.getRequestURI().getRawQuery()));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (post ? "text/plain" : "application/json") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON array of the stored comments that match every cond=FIELD.eq."VALUE". */
    private synchronized String find(List<String[]> query) {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> comment : comments) {
            boolean match = true;
            for (String[] pair : query) {
                if (pair[0].equals("cond")) {
                    int eq = pair[1].indexOf(".eq.");
                    String value = eq < 0 ? null : pair[1].substring(eq + 4).replaceAll("^\"|\"$", "");
                    match &= eq >= 0 && value.equals(comment.get(pair[1].substring(0, eq)));
                }
            }
            if (match) {
                json.append(json.length() > 1 ? ",{" : "{");
                for (String name : STRINGS) {
                    json.append(quote(name)).append(':').append(quote(comment.get(name))).append(',');
                }
                for (String name : NUMBERS) {
                    json.append(quote(name)).append(':').append(Integer.parseInt(comment.get(name))).append(',');
                }
                json.setCharAt(json.length() - 1, '}');
            }
        }
        return json.append(']').toString();
    }

    private static List<String[]> params(String encoded) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                pairs.add(new String[] {URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : ""});
            }
        }
        return pairs;
    }

    /** A JSON string; all but printable ASCII is escaped, so the reader's charset does not matter. */
    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
