// Stand-in for the Droppen server, which is not reachable here. Serves GET /api/places for the
// X-Droppen-Key given in a data file, one place a line, tab-separated:
//   key id name address [kind mm_h snow_cm_h high low temperature intensity next_type next_kind
//   next_at stale hours]
// A line that stops after address is a place without weather; an empty field is left out; hours
// are "at mm snow_cm" triples joined by ",". The file is read on every request. Missing or unknown
// key: 401. Run: java stubs/DroppenServer.java <port> <data file>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DroppenServer {
    private static final String[] WEATHER = {"kind", "mm_h", "snow_cm_h", "high", "low", "temperature", "intensity"};

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/places", exchange -> {
            String key = exchange.getRequestHeaders().getFirst("X-Droppen-Key");
            List<String> places = new ArrayList<>();
            boolean known = false;
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", -1);
                if (key == null || f.length < 4 || !f[0].equals(key)) continue;
                known = true;
                places.add(place(f));
            }
            byte[] body = ("{\"places\":[" + String.join(",", places) + "]}").getBytes(StandardCharsets.UTF_8);
            if (!"GET".equals(exchange.getRequestMethod()) || !known) body = new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(!"GET".equals(exchange.getRequestMethod()) ? 405 : known ? 200 : 401,
                body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String place(String[] f) {
        StringBuilder s = new StringBuilder("{\"id\":" + f[1] + ",\"name\":" + text(f[2]) + ",\"address\":" + text(f[3]));
        if (f.length > 4) {
            List<String> w = new ArrayList<>();
            for (int i = 0; i < WEATHER.length; i++) field(w, WEATHER[i], at(f, 4 + i));
            List<String> next = new ArrayList<>();
            field(next, "type", at(f, 11));
            field(next, "kind", at(f, 12));
            field(next, "at", at(f, 13));
            if (!next.isEmpty()) w.add("\"next\":{" + String.join(",", next) + "}");
            if (!at(f, 14).isEmpty()) w.add("\"stale\":" + at(f, 14));
            List<String> hours = new ArrayList<>();
            for (String h : at(f, 15).split(",")) {
                String[] p = h.trim().split(" ");
                if (p.length == 3) hours.add("{\"at\":" + text(p[0]) + ",\"mm\":" + p[1] + ",\"snow_cm\":" + p[2] + "}");
            }
            w.add("\"hours\":[" + String.join(",", hours) + "]");
            s.append(",\"weather\":{").append(String.join(",", w)).append('}');
        }
        return s.append('}').toString();
    }

    private static String at(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    private static void field(List<String> out, String name, String value) {
        if (value.isEmpty()) return;
        out.add("\"" + name + "\":" + (value.matches("-?\\d+(\\.\\d+)?") ? value : text(value)));
    }

    private static String text(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("DroppenServer on http://127.0.0.1:" + args[0]);
    }
}
