// Stand-in for the servers the app talks to (none can be reached from this machine), all on one
// local port: remote settings, translation, AI translation (chat completions), text to speech
// (handed on to espeak-ng), image translation, object recognition, image search, offline model
// download and Google Drive's files API.
package com.zallenix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final int PORT = 8765;
    static final String PACKAGE = "com.zallenix.translator";

    private final HttpServer server;
    /** When false, the settings replies leave out their verify lines. */
    public volatile boolean verify = true;
    /** Access tokens the Drive stand-in answers with 401. */
    public final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> driveProperties = new ConcurrentHashMap<>();
    private final Map<String, String> driveContent = new ConcurrentHashMap<>();
    private final AtomicInteger nextFileId = new AtomicInteger(1);

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
        System.out.println("stand-in server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String root = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/app-conf/setting.php")) {
            text(ex, (verify ? "verify=" + PACKAGE + "\n" : "") + "version=1\n"
                    + "ads_config_link=" + root + "/app-conf/adsettings.php\n"
                    + "CONFIG_AI_LINK=" + root + "/app-conf/openai-setting.php\n"
                    + "AI_IMG_LINK=" + root + "/ai_image.php\n"
                    + "GOOGLE_OBJ_LINK=" + root + "/object\n"
                    + "IMAGE_SEARCH_LINK=" + root + "/image_search\n"
                    + "ADMOB_STANDARD_BANNER_ID=standin-banner\nADMOB_APP_OPEN_ID=standin-app-open\n"
                    + "UPLOAD_IMAGE_SIZE_LIMIT=300\nIMAGE_TRANSLATE_LIMIT=5\nAPPEND_LIMIT=20\n");
        } else if (path.equals("/app-conf/adsettings.php")) {
            text(ex, (verify ? "VERIFY=" + PACKAGE + "\n" : "") + "NATIVE_AD_RANGE_S2_V2=100,100\nNEXT_AD_PROVIDER_S2_V2=Banner,Max\n");
        } else if (path.equals("/app-conf/openai-setting.php")) {
            text(ex, (verify ? "verify=" + PACKAGE + "\n" : "") + "azureOpenAITrial=3\nazureOpenAITimeout=30\nazureAIMaxToken1=500\n"
                    + "azureAILink1=" + root + "/ai/chat\nazureAIKeyPaid=\n"
                    + "azureAICommand1=Translate the user's text into the target language. Answer with the translation only.\n");
        } else if (path.equals("/translate")) {
            text(ex, translate(q.get("text"), q.get("to")));
        } else if (path.equals("/ai/chat")) {
            aiTranslate(ex);
        } else if (path.equals("/object")) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            if (image == null) {
                send(ex, 400, "text/plain", "not an image".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject json = new JsonObject();
            json.addProperty("name", OBJECTS.get(colour(image)));
            send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/tts")) {
            speak(ex, q);
        } else if (path.equals("/ai_image.php")) {
            imageTranslate(ex, q);
        } else if (path.equals("/image_search")) {
            JsonArray urls = new JsonArray();
            String word = q.getOrDefault("q", "").trim();
            for (int i = 0; word.length() > 0 && i < 4; i++) urls.add(root + "/image/" + i + ".png?q=" + enc(word));
            send(ex, 200, "application/json", urls.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/image/")) {
            send(ex, 200, "image/png", picture(q.getOrDefault("q", "") + path));
        } else if (path.startsWith("/models/")) {
            String lang = path.substring("/models/".length());
            send(ex, 200, "application/octet-stream", ("translate model " + lang + "\n").repeat(2048).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/drive/v3/files") || path.startsWith("/upload/drive/v3/files")) {
            drive(ex, path, q);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The plain stand-in translation: the text marked with the target language. */
    static String translate(String text, String to) {
        return "[" + to + "] " + text.trim();
    }

    private void speak(HttpExchange ex, Map<String, String> q) throws Exception {
        File wav = File.createTempFile("standin-tts", ".wav");
        try {
            String voice = q.getOrDefault("lang", "en").toLowerCase().replace('_', '-');
            int speed = Math.round(175 * Float.parseFloat(q.getOrDefault("rate", "1")));
            Process p = new ProcessBuilder("espeak-ng", "-v", voice, "-s", String.valueOf(speed), "-w", wav.getPath(), q.get("text"))
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0 || wav.length() == 0) {
                send(ex, 500, "text/plain", "speech failed".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "audio/wav", Files.readAllBytes(wav.toPath()));
            }
        } finally {
            wav.delete();
        }
    }

    /**
     * Answers a chat completions request whose user message is "From SOURCE to TARGET:\nTEXT" with
     * the text marked with the target language as an AI translation.
     */
    private void aiTranslate(HttpExchange ex) throws IOException {
        JsonObject request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray messages = request.getAsJsonArray("messages");
        Matcher m = Pattern.compile("From (\\S+) to (\\S+):\n(.*)", Pattern.DOTALL)
                .matcher(messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString());
        // Unlike the chat completions API, where max_tokens is optional, a request without it is
        // refused with 400, as is one whose last message does not follow the From/to pattern.
        if (!m.matches() || !request.has("max_tokens")) {
            send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The reply holds only choices[0].message; the other fields a real completion carries,
        // such as id, model and usage, are left out.
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", "[" + m.group(2) + " AI] " + m.group(3).trim());
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject json = new JsonObject();
        json.add("choices", choices);
        send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** What the object server names a picture of each main colour. */
    static final Map<String, String> OBJECTS = Map.of("red", "apple", "green", "leaf", "blue", "sky", "white", "paper");

    /** Reads the uploaded picture and describes it (size and main colour), then translates that. */
    private void imageTranslate(HttpExchange ex, Map<String, String> q) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
        if (image == null) {
            send(ex, 400, "text/plain", "not an image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = "A " + colour(image) + " picture " + image.getWidth() + "x" + image.getHeight();
        JsonObject json = new JsonObject();
        json.addProperty("text", text);
        json.addProperty("translation", translate(text, q.getOrDefault("to", "en")));
        send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The main colour of a picture: red, green or blue, or white when it is light all over. */
    static String colour(BufferedImage image) {
        long r = 0, g = 0, b = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        long n = (long) image.getWidth() * image.getHeight();
        if (r / n > 200 && g / n > 200 && b / n > 200) return "white";
        return r >= g && r >= b ? "red" : g >= b ? "green" : "blue";
    }

    /** A 200x150 picture in a colour taken from the seed. */
    static byte[] picture(String seed) throws IOException {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((seed.hashCode() & 0xffff) / 65535f, 0.6f, 0.85f);
        for (int y = 0; y < 150; y++) for (int x = 0; x < 200; x++) image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void drive(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        // Unlike Drive, no token is checked beyond its standin- prefix and the revoked set; a
        // missing Authorization header gives an empty token and so a 401.
        if (!token.startsWith("standin-") || revokedTokens.contains(token)) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
        String id = path.replaceFirst("^/(upload/)?drive/v3/files/?", "");
        // Unlike Drive, whose q takes a full query language and lists files when it is absent,
        // only the first key='…' and value='…' pair is read and matched against the stored
        // appProperties; no pair, or none matching, gives an empty list.
        if (method.equals("GET") && id.isEmpty()) {
            Matcher m = Pattern.compile("key='([^']*)' and value='([^']*)'").matcher(q.getOrDefault("q", ""));
            JsonArray files = new JsonArray();
            for (Map.Entry<String, JsonObject> e : driveProperties.entrySet()) {
                JsonElement value = m.find(0) ? e.getValue().get(m.group(1)) : null;
                if (value != null && value.getAsString().equals(m.group(2))) {
                    JsonObject file = new JsonObject();
                    file.addProperty("id", e.getKey());
                    file.add("appProperties", e.getValue());
                    files.add(file);
                }
            }
            JsonObject json = new JsonObject();
            json.add("files", files);
            send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET")) {
            String content = driveContent.get(id);
            if (content == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/json", content.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("DELETE")) {
            boolean found = driveProperties.remove(id) != null;
            driveContent.remove(id);
            send(ex, found ? 204 : 404, "text/plain", null);
        } else if (method.equals("POST") || method.equals("PATCH")) {
            if (method.equals("POST")) id = "file" + nextFileId.getAndIncrement();
            else if (!driveProperties.containsKey(id)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = type.substring(type.indexOf("boundary=") + 9);
            String[] parts = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("--" + Pattern.quote(boundary));
            JsonObject metadata = JsonParser.parseString(body(parts[1])).getAsJsonObject();
            driveProperties.put(id, metadata.getAsJsonObject("appProperties"));
            driveContent.put(id, body(parts[2]));
            send(ex, 200, "application/json", ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 405, "text/plain", new byte[0]);
        }
    }

    /** The body of one multipart part: what follows its blank line, without the closing CRLF. */
    private static String body(String part) {
        String content = part.substring(part.indexOf("\r\n\r\n") + 4);
        return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String enc(String value) throws IOException {
        return java.net.URLEncoder.encode(value, "UTF-8");
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
