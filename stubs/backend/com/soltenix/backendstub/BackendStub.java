/*
 * Stand-in for the app's backend, which can't be had here: a small HTTPS server on localhost that
 * speaks the client's protocol from what it holds in stubs/backend-data (issued PINs, the
 * configuration, applets and build it serves) and in its state folder (registered devices, uploaded files). Each path is the lower
 * case name of the setting that points at it, e.g. /registrationurl for REGISTRATIONURL. Its TLS
 * key is the self-signed localhost certificate the build makes with keytool (target/backend).
 */
package com.soltenix.backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {

    public static final int PORT = 8443;
    public static final Path DATA = Paths.get("stubs/backend-data");
    public static final Path STATE = Paths.get("target/backend");
    private static final String KEYSTORE_PASSWORD = "changeit";

    private static BackendStub running;

    private final HttpsServer server;
    private final Path data;
    private final Path state;

    private BackendStub(Path data, Path state, int port) throws Exception {
        this.data = data;
        this.state = state;
        Files.createDirectories(state);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(state.resolve("localhost.jks"))));
        server.setExecutor(Executors.newCachedThreadPool());
        handle("/alreadyregisteredurl", this::alreadyRegistered);
        handle("/registrationurl", this::registration);
        handle("/urlconfigversion", this::configVersion);
        handle("/urlconfigdownload", this::configDownload);
        handle("/urlprogramversion", this::programVersion);
        handle("/urlprogramdownload", this::programDownload);
        handle("/urlupload", this::upload);
        handle("/appletconfigurl", this::appletConfig);
        handle("/getappleturl", this::applet);
        server.start();
    }

    /**
     * Starts the stand-in once per JVM, on PORT, with the project's data and state folders.
     */
    public static synchronized BackendStub start() throws Exception {
        if (running == null) {
            running = new BackendStub(DATA, STATE, PORT);
        }
        return running;
    }

    public Path state() {
        return state;
    }

    public static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** An answer: status code, content type and body. */
    static final class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Answer text(int code, String text) {
            return new Answer(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Route {
        Answer answer(HttpExchange exchange, Map<String, String> query) throws IOException;
    }

    private void handle(String path, Route route) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Answer answer;
                try {
                    answer = route.answer(exchange, query(exchange.getRequestURI().getRawQuery()));
                } catch (IOException | RuntimeException e) {
                    answer = Answer.text(500, "Internal error: " + e);
                }
                exchange.getResponseHeaders().set("Content-Type", answer.type);
                exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body);
                }
            }
        });
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Lines of a data file, without comments and blank lines. */
    static List<String> lines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    private static String device(Map<String, String> query) {
        String imei = query.get("imei");
        return imei != null && !imei.isEmpty() ? "imei:" + imei
                : query.get("mac_address") != null && !query.get("mac_address").isEmpty()
                        ? "mac:" + query.get("mac_address") : null;
    }

    private Path registered() {
        return state.resolve("registered-devices.txt");
    }

    private Answer alreadyRegistered(HttpExchange exchange, Map<String, String> query) throws IOException {
        String device = device(query);
        return Answer.text(200, device != null && lines(registered()).contains(device) ? "ok" : "no");
    }

    private synchronized Answer registration(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = query.get("token");
        String device = device(query);
        String status;
        if (token == null || device == null || query.get("softwareName") == null
                || query.get("policy_accepted") == null) {
            status = "PARAMETERS_MISSING";
        } else if (!token.matches("[A-Za-z0-9]{5,6}") || !"1".equals(query.get("policy_accepted"))) {
            status = "INVALID_PARAMETER";
        } else if (!lines(data.resolve("tokens.txt")).contains(token)) {
            status = "TOKEN_UNKNOWN";
        } else if (lines(registered()).contains(device)) {
            status = "DEVICE_ALREADY_REGISTERED";
        } else {
            Files.write(registered(), (device + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            status = "SUCCESSFULLY_REGISTERED";
        }
        String json = "{\"token\":\"" + (token == null ? "" : token.replace("\"", ""))
                + "\",\"parameterNames\":[],\"parameterDescription\":[],\"status\":\"" + status + "\"}";
        return new Answer(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The configuration file the backend serves: the newest Android_Gacela_*_config in its data. */
    private Path configFile() throws IOException {
        try (java.util.stream.Stream<Path> files = Files.list(data)) {
            return files.filter(p -> p.getFileName().toString().matches("Android_Gacela_v_[\\d_]+_config"))
                    .max((a, b) -> compareVersions(a.getFileName().toString(), b.getFileName().toString()))
                    .orElseThrow(() -> new IOException("No configuration in " + data));
        }
    }

    static int compareVersions(String a, String b) {
        String[] left = a.replaceAll("[^\\d_]", "").split("_+");
        String[] right = b.replaceAll("[^\\d_]", "").split("_+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length && !left[i].isEmpty() ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length && !right[i].isEmpty() ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private Answer configVersion(HttpExchange exchange, Map<String, String> query) throws IOException {
        for (String line : lines(configFile())) {
            if (line.startsWith("CONFIGVERSION=")) {
                return Answer.text(200, line.substring("CONFIGVERSION=".length()));
            }
        }
        return Answer.text(500, "The configuration has no CONFIGVERSION");
    }

    private Answer configDownload(HttpExchange exchange, Map<String, String> query) throws IOException {
        return new Answer(200, "text/plain; charset=utf-8", Files.readAllBytes(configFile()));
    }

    private Answer programVersion(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<String> version = lines(data.resolve("program-version.txt"));
        return version.isEmpty() ? Answer.text(404, "No build offered") : Answer.text(200, version.get(0));
    }

    /** The offered build's file, named after its version. */
    private Answer programDownload(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<String> version = lines(data.resolve("program-version.txt"));
        Path build = version.isEmpty() ? null : data.resolve(version.get(0) + ".apk");
        return build == null || !Files.exists(build) ? Answer.text(404, "No build offered")
                : new Answer(200, "application/vnd.android.package-archive", Files.readAllBytes(build));
    }

    /**
     * Stores the file part of a multipart upload under state/uploads with the file name it carries.
     */
    private Answer upload(HttpExchange exchange, Map<String, String> query) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || boundaryAt < 0) {
            return Answer.text(415, "Expected a multipart POST");
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(boundaryAt + "boundary=".length());
        int partAt = text.indexOf(delimiter);
        int headersEnd = text.indexOf("\r\n\r\n", partAt);
        int partEnd = text.indexOf("\r\n" + delimiter, headersEnd);
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"/\\\\]+)\"")
                .matcher(partAt < 0 || headersEnd < 0 ? "" : text.substring(partAt, headersEnd));
        if (partEnd < 0 || !name.find()) {
            return Answer.text(422, "No file part");
        }
        Path uploads = Files.createDirectories(state.resolve("uploads"));
        Files.write(uploads.resolve(name.group(1)), java.util.Arrays.copyOfRange(body, headersEnd + 4, partEnd));
        return Answer.text(200, "OK");
    }

    /** The applets it serves: one folder each under data/applets, named by its surveyId. */
    private List<Path> applets() throws IOException {
        try (java.util.stream.Stream<Path> folders = Files.list(data.resolve("applets"))) {
            return folders.filter(folder -> Files.exists(folder.resolve("manifest.json"))).sorted()
                    .collect(java.util.stream.Collectors.toList());
        }
    }

    private static String manifestNumber(Path folder, String name) throws IOException {
        java.util.regex.Matcher number = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*\"?(-?\\d+)")
                .matcher(new String(Files.readAllBytes(folder.resolve("manifest.json")), StandardCharsets.UTF_8));
        if (!number.find()) {
            throw new IOException("No " + name + " in " + folder.resolve("manifest.json"));
        }
        return number.group(1);
    }

    /** appletConfig.xml: each applet it holds with the version of its manifest. */
    private Answer appletConfig(HttpExchange exchange, Map<String, String> query) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<applets>\n");
        for (Path folder : applets()) {
            xml.append("    <applet surveyId=\"").append(folder.getFileName()).append("\" majorVersion=\"")
                    .append(manifestNumber(folder, "majorVersion")).append("\" minorVersion=\"")
                    .append(manifestNumber(folder, "minorVersion")).append("\"/>\n");
        }
        return new Answer(200, "application/xml", xml.append("</applets>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The zip of the requested applet's folder, entries relative to the folder. */
    private Answer applet(HttpExchange exchange, Map<String, String> query) throws IOException {
        String surveyId = query.get("surveyId");
        Path folder = surveyId == null ? null : data.resolve("applets").resolve(surveyId).normalize();
        if (folder == null || !applets().contains(folder)) {
            return Answer.text(404, "Unknown applet");
        }
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
             java.util.stream.Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new java.util.zip.ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return new Answer(200, "application/zip", zip.toByteArray());
    }

    /** Runs the stand-in on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in on https://localhost:" + PORT);
        Thread.currentThread().join();
    }
}
