/*
 * STAND-IN FOR THE PUBLIC METROLOGY REGISTRY (FGIS ARSHIN), NOT THE REGISTRY ITSELF.
 *
 * A small HTTP server on this machine's loopback address that answers the verification query of
 * com.garvimex.verification.FgisMeterVerification from its own few records:
 *     GET /vri?mi_modification=TYPE&mi_number=SERIAL
 *     -> {"result":{"count":N,"items":[{"vri_id","verification_date","valid_date","result_docnum"}]}}
 * Records (dates counted from today): EClerk-M-RHT No. 1001 is valid, EClerk-M-2Pt No. 1002 has
 * expired; any other type and serial has none.
 *
 * Start (single-file source launch, no build): java stubs/registry/RegistryStandIn.java [PORT]
 * (default 8089; 0 picks a free port). It prints "listening on http://localhost:PORT" and runs
 * until stopped. Point the program at it with -Declerk.registryUrl=http://localhost:PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RegistryStandIn {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    record Entry(String id, String type, String serial, LocalDate verified, LocalDate validUntil, String docNum) {
        String json() {
            return String.format(
                "{\"vri_id\":\"%s\",\"verification_date\":\"%s\",\"valid_date\":\"%s\",\"result_docnum\":\"%s\"}",
                id, DATE.format(verified), DATE.format(validUntil), docNum);
        }
    }

    private static final LocalDate TODAY = LocalDate.now();
    private static final List<Entry> ENTRIES = List.of(
        new Entry("1-1001", "EClerk-M-RHT", "1001", TODAY.minusMonths(2), TODAY.minusMonths(2).plusYears(1).minusDays(1),
            "\u0421-\u0412\u042f/" + DATE.format(TODAY.minusMonths(2)).replace('.', '-') + "/1001"),
        new Entry("1-1002", "EClerk-M-2Pt", "1002", TODAY.minusYears(2), TODAY.minusYears(1).minusDays(1),
            "\u0421-\u0412\u042f/" + DATE.format(TODAY.minusYears(2)).replace('.', '-') + "/1002"));

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/vri", RegistryStandIn::answer);
        server.start();
        System.out.println("listening on http://localhost:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void answer(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String type = q.getOrDefault("mi_modification", "");
        String serial = q.getOrDefault("mi_number", "");
        List<Entry> found = ENTRIES.stream()
            .filter(e -> e.type().equalsIgnoreCase(type) && e.serial().equals(serial))
            .collect(Collectors.toList());
        String body = "{\"result\":{\"count\":" + found.size() + ",\"items\":["
            + found.stream().map(Entry::json).collect(Collectors.joining(",")) + "]}}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
