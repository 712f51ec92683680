/*
 * Stand-in for the game's score server, which can't be had: a small HTTP server that does its
 * work for real. The game's URLs stay as they are; run the emulator's JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT and every request comes here.
 *
 *   java stubs/score/ScoreServer.java [PORT]      (default 8099)
 *
 * Requests (query of /servlet/J2MEHSServlet):
 *   cmd=cu&playername=N        create a profile: a positive number for a free name (now taken), 0 if taken
 *   cmd=ss&score=S&playername=N submit a score, S = knockouts << 24 | seconds; the best per name is
 *                              kept (more knockouts first, then less time); answers 1
 *   cmd=hs                     the top ten, best first, one "name|score|" line each
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    private final Map<String, Integer> players = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String reply = scores.answer(query(exchange.getRequestURI().getRawQuery()));
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** More knockouts first, then less time. */
    private static boolean better(int score, int than) {
        int knockouts = score >>> 24, thanKnockouts = than >>> 24;
        return knockouts != thanKnockouts ? knockouts > thanKnockouts : (score & 0xFFFFFF) < (than & 0xFFFFFF);
    }

    synchronized String answer(Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", ""), name = q.get("playername");
        switch (cmd) {
            case "cu":
                if (name == null || name.isEmpty() || players.containsKey(name)) {
                    return "0\n";
                }
                players.put(name, null);
                return players.size() + "\n";
            case "ss":
                int score = Integer.parseInt(q.get("score"));
                Integer best = players.get(name);
                if (best == null || better(score, best)) {
                    players.put(name, score);
                }
                return "1\n";
            case "hs":
                List<Map.Entry<String, Integer>> ranked = new ArrayList<>();
                for (Map.Entry<String, Integer> e : players.entrySet()) {
                    if (e.getValue() != null) {
                        ranked.add(e);
                    }
                }
                ranked.sort((a, b) -> better(a.getValue(), b.getValue()) ? -1 : better(b.getValue(), a.getValue()) ? 1 : 0);
                StringBuilder top = new StringBuilder();
                for (int i = 0; i < ranked.size() && i < 10; i++) {
                    top.append(ranked.get(i).getKey()).append('|').append(ranked.get(i).getValue()).append("|\n");
                }
                return top.toString();
            default:
                return null;
        }
    }
}
