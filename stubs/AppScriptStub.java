// Stand-in for the Google Apps Script web app that SplashActivity asks for a link: answers
// GET /exec?sheetName=...&range=... with the text of one cell as {"url": ...}, or {"error": ...},
// each sheet a CSV file named after it in one folder. Run: java stubs/AppScriptStub.java PORT SHEETS_FOLDER
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppScriptStub {
    private static final Pattern CELL = Pattern.compile("([A-Z]+)([1-9][0-9]*)");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Apps Script stand-in on http://127.0.0.1:" + args[0] + "/exec");
    }

    /** Serves the sheets in the folder on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path sheets) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /exec is served, and the JSON comes back at once with status
            // 200, whereas a deployed Apps Script web app lives under /macros/s/ and its
            // deployment id before /exec, and answers a GET with a redirect to another Google host
            // that returns the JSON.
            if (exchange.getRequestURI().getPath().equals("/exec")) {
                reply(exchange, 200, answer(exchange.getRequestURI().getRawQuery(), sheets));
            } else {
                reply(exchange, 404, "{\"error\": \"Not found\"}");
            }
        });
        server.start();
        return server;
    }

    private static String answer(String rawQuery, Path sheets) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            String[] keyValue = pair.split("=", 2);
            parameters.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        String sheetName = parameters.getOrDefault("sheetName", "");
        String range = parameters.getOrDefault("range", "");
        Path sheet = sheets.resolve(sheetName + ".csv");
        Matcher cell = CELL.matcher(range);
        if (!Files.isRegularFile(sheet)) {
            return "{\"error\": " + quote("Sheet not found: " + sheetName) + "}";
        } else if (!cell.matches()) {
            return "{\"error\": " + quote("Range is not a single cell: " + range) + "}";
        }
        int column = 0;
        for (char letter : cell.group(1).toCharArray()) {
            column = column * 26 + letter - 'A' + 1;
        }
        int row = Integer.parseInt(cell.group(2));
        List<String> lines = Files.readAllLines(sheet, StandardCharsets.UTF_8);
        String[] fields = row <= lines.size() ? lines.get(row - 1).split(",", -1) : new String[0];
        return "{\"url\": " + quote(column <= fields.length ? fields[column - 1] : "") + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
