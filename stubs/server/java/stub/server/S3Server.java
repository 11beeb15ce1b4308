/*
 * Stand-in for Amazon S3, which cannot be had here: an HTTPS server (self-signed certificate of
 * stubs/s3-keystore.p12 for *.s3.amazonaws.com and *.s3-accelerate.amazonaws.com) that keeps the
 * objects of the buckets that the app uses in memory, starting with the files under stubs/files/s3.
 * It serves what the AWS SDK's TransferUtility and the app ask for: the bucket's accelerate
 * configuration, object PUT (plain or aws-chunked), multipart uploads, and object GET (with Range);
 * with blockPublicAcls set it refuses public-read writes, as a bucket that blocks public ACLs does,
 * and with unreachable set it answers nothing, as S3 seen from a phone without network.
 * The app's JVM reaches it through stubs/hosts and trusts it through stubs/s3-truststore.p12.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class S3Server {

    /** Objects by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** The bucket's "block public ACLs" setting: a write that asks for a public-read ACL is refused. */
    public volatile boolean blockPublicAcls;
    /** Set while the phone has no network: nothing is answered, and each connection is dropped. */
    public volatile boolean unreachable;
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final HttpsServer https;

    public S3Server(File stubsDir, int port) throws Exception {
        File seed = new File(stubsDir, "files/s3");
        loadSeed(seed, seed);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(stubsDir, "s3-keystore.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    private void loadSeed(File root, File dir) throws IOException {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                loadSeed(root, files[i]);
            } else {
                objects.put("sms-production-new/" + root.toPath().relativize(files[i].toPath()).toString().replace('\\', '/'),
                        Files.readAllBytes(files[i].toPath()));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (unreachable) {
            exchange.close();
            return;
        }
        // No request signature or credentials are checked, so any request is served, whereas S3
        // refuses a request whose signature does not match.
        try {
            awaitRoundTrip();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String bucket = host.contains(".s3") ? host.substring(0, host.indexOf(".s3")) : "";
            String key = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8");
            if (bucket.isEmpty() && key.contains("/")) {
                bucket = key.substring(0, key.indexOf('/'));
                key = key.substring(key.indexOf('/') + 1);
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String name = bucket + "/" + key;
            if (query.containsKey("accelerate")) {
                readBody(exchange);
                // The configuration that a PUT sends is read and dropped, and a GET always reports
                // Enabled, whereas S3 reports the status that was last set.
                reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AccelerateConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                        + (method.equals("GET") ? "<Status>Enabled</Status>" : "") + "</AccelerateConfiguration>");
            } else if (blockPublicAcls && "public-read".equals(exchange.getRequestHeaders().getFirst("x-amz-acl"))) {
                readBody(exchange);
                reply(exchange, 403, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>");
            } else if (method.equals("POST") && query.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new TreeMap<>());
                reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitiateMultipartUploadResult><Bucket>" + bucket
                        + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("PUT") && query.containsKey("uploadId")) {
                byte[] part = readBody(exchange);
                // An unknown uploadId throws here and the catch answers 500, whereas S3 answers
                // 404 NoSuchUpload.
                uploads.get(query.get("uploadId")).put(Integer.parseInt(query.get("partNumber")), part);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(part) + "\"");
                reply(exchange, 200, "");
            } else if (method.equals("POST") && query.containsKey("uploadId")) {
                readBody(exchange);
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                // The completion body's part list is ignored and all uploaded parts are joined in
                // part-number order, whereas S3 joins only the listed parts.
                for (byte[] part : uploads.remove(query.get("uploadId")).values()) {
                    whole.write(part);
                }
                objects.put(name, whole.toByteArray());
                // The ETag is the MD5 of the whole object, whereas S3 gives a multipart object the
                // MD5 of its parts' MD5s, followed by a dash and the part count.
                reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CompleteMultipartUploadResult><Bucket>" + bucket
                        + "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(whole.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
            } else if (method.equals("DELETE") && query.containsKey("uploadId")) {
                uploads.remove(query.get("uploadId"));
                reply(exchange, 204, null);
            } else if (method.equals("PUT")) {
                byte[] body = readBody(exchange);
                objects.put(name, body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                reply(exchange, 200, "");
            } else if ((method.equals("GET") || method.equals("HEAD")) && objects.containsKey(name)) {
                sendObject(exchange, objects.get(name), method.equals("HEAD"));
            } else {
                // A GET of the bucket itself and a DELETE of an object also end here, whereas S3
                // lists the bucket or deletes the object.
                reply(exchange, 404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>Not found</Message><Key>"
                        + key + "</Key></Error>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "<Error><Code>InternalError</Code><Message>" + e + "</Message></Error>");
        }
    }

    /**
     * Each request is answered after a network's round trip, as S3 over the internet is: the app
     * attaches its transfer listener only after TransferUtility has started the transfer
     * (AmazonS3TransferUtility.UploadStart), and the SDK tells no listener of a state reached before.
     */
    private static void awaitRoundTrip() throws InterruptedException {
        Thread.sleep(200);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new TreeMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** The request's bytes; an aws-chunked body ("STREAMING-" signature) loses its chunk framing. */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha == null || !sha.startsWith("STREAMING-")) {
            return body;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = indexOfCrlf(body, at);
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static int indexOfCrlf(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        return bytes.length;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void sendObject(HttpExchange exchange, byte[] body, boolean headOnly) throws Exception {
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the range's start is read and the rest of the object is sent, whereas S3
            // honours the end too (bytes=0-99 gives 100 bytes); a suffix range such as bytes=-500
            // fails to parse here and answers 500.
            from = Math.min(body.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range == null ? 200 : 206, headOnly ? -1 : body.length - from);
        OutputStream out = exchange.getResponseBody();
        if (!headOnly) {
            out.write(body, from, body.length - from);
        }
        out.close();
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
