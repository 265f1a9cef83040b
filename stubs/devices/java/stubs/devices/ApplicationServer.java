// A stand-in for the application's server, which cannot be had: a small HTTP server on 127.0.0.1
// answering the app's three calls (form-encoded UTF-8 in, JSON out). The system property
// ixsavan.server.url points the app at it.
//   REST/JSDC050/searchZipcodeByAddress  address -> the zip code of the row of zipcodes.csv (beside
//       this file) whose town name the address starts with, "%" in the address standing for any
//       characters, the longest start first: {"returnCd":0,"zipcode":"1000014"}, else {"returnCd":1}.
//   REST/JSDC070/insert  the form of model.ConfirmFormData -> {"returnCd":1, name, econNo, charge,
//       systemDateTime (yyyyMMddHHmmss), payLimitDay (yyyyMMdd), url}, or {"returnCd":-1} for a
//       form it refuses. Every certificate costs FEE yen, whatever its type; the payment is due
//       PAY_DAYS days after acceptance; the payment URL is this server's /pay/<econNo> page.
//   REST/BSC001C/logout  -> {"returnCd":0}; counted in logouts.
// Any other path answers 404 with plain text. By hand: java -cp target/test-classes
// stubs.devices.ApplicationServer [port]
package stubs.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class ApplicationServer {
    public static final int FEE = 1400;
    public static final int PAY_DAYS = 7;
    static final String[] COUNTS = {"type10Count", "type11OneYearCount", "type11ThreeYearCount",
        "type11FiveYearCount", "type14Count", "type15ACount", "type15BCount", "type15CCount"};
    static final String[] REQUIRED = {"licenseNo", "zipCode", "address", "applicantName",
        "applicantKanaName", "birthday", "phone1", "policeStation", "mailAddress"};

    public final AtomicInteger logouts = new AtomicInteger();
    final AtomicInteger payments = new AtomicInteger();
    final List<String[]> zipcodes = new ArrayList<>();
    final HttpServer server;

    public ApplicationServer(int port) throws IOException {
        try (InputStream in = ApplicationServer.class.getResourceAsStream("/zipcodes.csv")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.contains(",")) zipcodes.add(line.trim().split(",", 2));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts it; returns the base URL for ixsavan.server.url. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("-Dixsavan.server.url="
                + new ApplicationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start());
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (path.equals("/REST/JSDC050/searchZipcodeByAddress")) {
            String zip = searchZipcode(form.getOrDefault("address", ""));
            reply = zip == null ? json("returnCd", 1) : json("returnCd", 0, "zipcode", zip);
        } else if (path.equals("/REST/JSDC070/insert")) {
            reply = insert(form, "http://" + exchange.getRequestHeaders().getFirst("Host"));
        } else if (path.equals("/REST/BSC001C/logout")) {
            logouts.incrementAndGet();
            reply = json("returnCd", 0);
        } else if (path.startsWith("/pay/")) {
            send(exchange, 200, "text/html; charset=UTF-8", "<p>決済番号 " + path.substring(5) + " のお支払い</p>");
            return;
        } else {
            send(exchange, 404, "text/plain; charset=UTF-8", "no such page: " + path);
            return;
        }
        send(exchange, 200, "application/json; charset=UTF-8", reply);
    }

    /** The longest start of the address ("%" as any characters) that is a whole town name. */
    String searchZipcode(String address) {
        for (int end = address.length(); end > 0; end--) {
            StringBuilder regex = new StringBuilder();
            for (String part : address.substring(0, end).split("%", -1)) {
                regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
            }
            Pattern like = Pattern.compile(regex.toString());
            for (String[] row : zipcodes) {
                if (like.matcher(row[1]).matches()) return row[0];
            }
        }
        return null;
    }

    String insert(Map<String, String> form, String base) {
        int total = 0;
        for (String name : COUNTS) {
            String count = form.getOrDefault(name, "");
            if (!count.matches("[0-9]{1,3}")) return json("returnCd", -1);
            total += Integer.parseInt(count);
        }
        for (String name : REQUIRED) {
            if (form.getOrDefault(name, "").trim().isEmpty()) return json("returnCd", -1);
        }
        String phone2 = form.getOrDefault("phone2", "");
        String eng = form.getOrDefault("nameEngRequested", "0");
        if (total == 0 || !form.get("zipCode").matches("[0-9]{7}")
                || !form.get("birthday").matches("[1-5][0-9]{6}")
                || !isPhone(form.get("phone1")) || !(phone2.isEmpty() || isPhone(phone2))
                || !form.get("mailAddress").matches("[^@\\s]+@[^@\\s]+")
                || !(eng.equals("0") || eng.equals("1") && !form.getOrDefault("nameEng", "").isEmpty())) {
            return json("returnCd", -1);
        }
        LocalDateTime now = LocalDateTime.now();
        String econNo = now.format(DateTimeFormatter.ofPattern("yyMMdd"))
                + String.format("%06d", payments.incrementAndGet());
        return json("returnCd", 1, "name", form.get("applicantName"), "econNo", econNo,
                "charge", total * FEE,
                "systemDateTime", now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")),
                "payLimitDay", now.plusDays(PAY_DAYS).format(DateTimeFormatter.BASIC_ISO_DATE),
                "url", base + "/pay/" + econNo);
    }

    /** A Japanese number: 10 or 11 digits from a leading 0, hyphens allowed between groups. */
    static boolean isPhone(String phone) {
        return phone.matches("0[0-9]{1,4}-?[0-9]{1,4}-?[0-9]{3,4}") && phone.replace("-", "").matches(".{10,11}");
    }

    /** A JSON object from name, value pairs; non-ASCII is written as \\u escapes. */
    static String json(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i > 0 ? "," : "").append('"').append(pairs[i]).append("\":");
            if (pairs[i + 1] instanceof Number) {
                out.append(pairs[i + 1]);
                continue;
            }
            out.append('"');
            for (char c : String.valueOf(pairs[i + 1]).toCharArray()) {
                out.append(c < 0x20 || c > 0x7e || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : c);
            }
            out.append('"');
        }
        return out.append('}').toString();
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
