// Stand-in for the check-scan server at checkscan.example that the bundled library com.ixletra.cfbscansdk sends
// scanned receipt QR codes to: the showcases of stubs/backend/data/checkscan/showcases.json, the checks sent, and
// the result image of each (data/checkscan/result.png, a plain placeholder). The real server can't be had.
package com.galrotia.nlstore.standin;

import com.galrotia.nlstore.standin.ShopBackend.Reply;
import com.galrotia.nlstore.standin.ShopBackend.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The check-scan server: POST /showcase/api/apps/offline_products_add_check/ reads the multipart form
 * (token_app, showcase_key, c4b_app_os, c4b_app_version_code, check_code), refuses an unknown showcase key, a
 * check code that is not a receipt's QR text and a check already sent, each with {"error": ...}, and registers a
 * new check, answering {"image": path} of its result image, which GET then serves. Called by ShopBackend under
 * its lock.
 */
final class CheckScanData {

    private static final String ADD_CHECK = "/showcase/api/apps/offline_products_add_check/";
    private static final Pattern RESULT = Pattern.compile("/showcase/media/checks/([1-9]\\d{0,8})\\.png");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    /** The fields of a receipt's QR text and their forms; n (the operation's kind) may be left out. */
    private static final Map<String, Pattern> RECEIPT = Map.of(
            "t", Pattern.compile("\\d{8}T\\d{4}(\\d{2})?"),
            "s", Pattern.compile("\\d+(\\.\\d{1,2})?"),
            "fn", Pattern.compile("\\d{16}"),
            "i", Pattern.compile("\\d{1,10}"),
            "fp", Pattern.compile("\\d{1,10}"),
            "n", Pattern.compile("\\d"));

    private final Set<String> showcase_keys = new HashSet<>();
    private final byte[] result_png;
    /** The checks registered in order, by fiscal drive, document number and fiscal sign; each one's form as sent. */
    private final Map<String, Map<String, String>> checks = new LinkedHashMap<>();

    CheckScanData(Path dir) {
        try {
            JsonObject showcases = JsonParser.parseString(Files.readString(dir.resolve("showcases.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement s : showcases.getAsJsonArray("showcases"))
                showcase_keys.add(s.getAsJsonObject().get("key").getAsString());
            result_png = Files.readAllBytes(dir.resolve("result.png"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Reply route(Request r) {
        if (r.method().equals("POST") && r.path().equals(ADD_CHECK)) return add_check(r);
        Matcher result = RESULT.matcher(r.path());
        if (r.method().equals("GET") && result.matches() && Integer.parseInt(result.group(1)) <= checks.size())
            return new Reply(200, null, result_png).header("Content-Type", "image/png");
        return Reply.json(404, error("Not found."));
    }

    /** Registers a new receipt of a known showcase; the answer's image path names the check's result. */
    private Reply add_check(Request r) {
        Map<String, String> form = multipart(r.body());
        if (form == null) return Reply.json(400, error("A multipart form is expected."));
        if (!showcase_keys.contains(form.get("showcase_key"))) return Reply.ok(error("Неизвестный ключ витрины."));
        Map<String, String> receipt = receipt(form.get("check_code"));
        if (receipt == null) return Reply.ok(error("Это не QR-код кассового чека."));
        String id = receipt.get("fn") + "/" + receipt.get("i") + "/" + receipt.get("fp");
        if (checks.containsKey(id)) return Reply.ok(error("Этот чек уже отправлен."));
        checks.put(id, form);
        JsonObject answer = new JsonObject();
        answer.addProperty("image", "/showcase/media/checks/" + checks.size() + ".png");
        return Reply.ok(answer);
    }

    /** The fields of a receipt's QR text, or null when it has others, misses one or has one in another form. */
    private static Map<String, String> receipt(String code) {
        if (code == null) return null;
        Map<String, String> out = new HashMap<>();
        for (String pair : code.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) return null;
            String name = pair.substring(0, eq), value = pair.substring(eq + 1);
            Pattern form = RECEIPT.get(name);
            if (form == null || !form.matcher(value).matches() || out.put(name, value) != null) return null;
        }
        out.remove("n");
        return out.size() == 5 ? out : null;
    }

    /**
     * The fields of a multipart/form-data body, or null if it is none. The delimiter is the body's first line; a
     * last delimiter without its closing "--" is taken as the end.
     */
    private static Map<String, String> multipart(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        int eol = text.indexOf("\r\n");
        if (!text.startsWith("--") || eol < 3) return null;
        String delimiter = "\r\n" + text.substring(0, eol);
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : ("\r\n" + text).split(Pattern.quote(delimiter), -1)) {
            int head_end = part.indexOf("\r\n\r\n");
            if (head_end < 0) continue;
            Matcher name = NAME.matcher(part.substring(0, head_end));
            if (name.find()) out.put(name.group(1), part.substring(head_end + 4));
        }
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out;
    }
}
