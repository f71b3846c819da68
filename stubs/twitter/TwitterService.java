/*
 * Stand-in for Twitter's service, which cannot be reached here: a small HTTP server on this
 * machine that the real twitter4j is pointed at by twitter4j.properties on the class path. It
 * issues request tokens, answers its authentication page with a redirect to the app's callback
 * URL carrying an oauth_verifier, exchanges a verified request token for an access token, and
 * keeps each status update (with its media) made with an access token it issued.
 */
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a local HTTP server for the OAuth 1.0a sign-in flow and status updates. start reads the
 * address from twitter4j.properties and clears all tokens and tweets. signIn follows the
 * authentication redirect as a browser would. Handler answers each endpoint under the callbacks
 * lock, moving a request token through callbacks and verifiers and then issuing an access token
 * into accessTokens. Unlike Twitter, it never checks the OAuth signature, the consumer key or the
 * token secret, so any request carrying a token it issued is accepted.
 */
public final class TwitterService {

    /** A status update the service received. */
    public static final class Tweet {
        public final String text;
        public final int mediaBytes;

        Tweet(String text, int mediaBytes) {
            this.text = text;
            this.mediaBytes = mediaBytes;
        }
    }

    private static HttpServer server;
    private static volatile boolean available = true;
    private static final AtomicInteger serial = new AtomicInteger();
    private static final Map<String, String> callbacks = new HashMap<String, String>();
    private static final Map<String, String> verifiers = new HashMap<String, String>();
    private static final Set<String> accessTokens = new HashSet<String>();
    private static final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<Tweet>());

    private TwitterService() {
    }

    /** Starts the server at the address twitter4j.properties gives, once; each call forgets what it was told. */
    public static synchronized void start() {
        synchronized (callbacks) {
            callbacks.clear();
            verifiers.clear();
            accessTokens.clear();
        }
        tweets.clear();
        available = true;
        if (server != null) return;
        try {
            Properties properties = new Properties();
            InputStream in = TwitterService.class.getClassLoader().getResourceAsStream("twitter4j.properties");
            properties.load(in);
            in.close();
            URI base = new URI(properties.getProperty("restBaseURL"));
            server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
            server.createContext("/", new Handler());
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("the Twitter stand-in cannot start", e);
        }
    }

    /** Takes the service down, as when the phone is offline, or brings it back. */
    public static void setAvailable(boolean up) {
        available = up;
    }

    public static List<Tweet> tweets() {
        return tweets;
    }

    /**
     * What the user's browser does with the authentication page: it signs in and follows the
     * redirect. Returns the URL the browser is sent to, the app's callback.
     */
    public static String signIn(String authenticationUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(authenticationUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw new IOException("no sign-in redirect: " + connection.getResponseCode());
            }
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, String> oauthParameters(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) return parameters;
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            parameters.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static Map<String, String> query(String text) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (text == null) return parameters;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** The text of the status field and the size of the media part of a status update body. */
    private static Tweet tweetOf(HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String text = null;
            int media = 0;
            for (String part : all.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                if (headers.contains("name=\"status\"")) {
                    text = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if (headers.contains("name=\"media")) {
                    media = content.length();
                }
            }
            return new Tweet(text, media);
        }
        return new Tweet(query(new String(body, StandardCharsets.UTF_8)).get("status"), 0);
    }

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(exchange);
            if (!available) {
                answer(exchange, 503, "text/plain", "service unavailable");
                return;
            }
            Map<String, String> oauth = oauthParameters(exchange);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
                for (Map.Entry<String, String> p : query(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                    if (p.getKey().startsWith("oauth_") && !oauth.containsKey(p.getKey())) oauth.put(p.getKey(), p.getValue());
                }
            }
            synchronized (callbacks) {
                if (path.endsWith("/oauth/request_token")) {
                    String token = "request-" + serial.incrementAndGet();
                    callbacks.put(token, oauth.get("oauth_callback"));
                    answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=secret-" + token
                            + "&oauth_callback_confirmed=true");
                } else if (path.endsWith("/oauth/authenticate") || path.endsWith("/oauth/authorize")) {
                    String token = query(exchange.getRequestURI().getRawQuery()).get("oauth_token");
                    String callback = callbacks.get(token);
                    if (callback == null) {
                        answer(exchange, 400, "text/plain", "unknown request token");
                        return;
                    }
                    String verifier = "verifier-" + serial.incrementAndGet();
                    verifiers.put(token, verifier);
                    // Twitter's authentication page asks the user to sign in and approve the app,
                    // but here the page redirects to the callback at once, with no user step.
                    exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                } else if (path.endsWith("/oauth/access_token")) {
                    String token = oauth.get("oauth_token");
                    String verifier = oauth.get("oauth_verifier");
                    if (verifier == null || !verifier.equals(verifiers.remove(token))) {
                        answer(exchange, 401, "text/plain", "Invalid request token.");
                        return;
                    }
                    String access = "access-" + serial.incrementAndGet();
                    accessTokens.add(access);
                    // Every account is the same fixed screen name, and the user_id is just the
                    // shared counter's current value rather than a stable id for one user.
                    answer(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=secret-" + access
                            + "&user_id=" + serial.get() + "&screen_name=fody");
                } else if (path.endsWith("/statuses/update.json") || path.endsWith("/statuses/update_with_media.json")) {
                    if (!accessTokens.contains(oauth.get("oauth_token"))) {
                        answer(exchange, 401, "application/json",
                                "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                        return;
                    }
                    Tweet tweet = tweetOf(exchange, body);
                    tweets.add(tweet);
                    // The created_at value is fixed and the user object is constant, unlike
                    // Twitter, which reports the real posting time and the token owner's account.
                    answer(exchange, 200, "application/json", "{\"id\":" + serial.incrementAndGet() + ",\"text\":" + json(tweet.text)
                            + ",\"created_at\":\"Mon Dec 14 12:00:00 +0000 2026\",\"user\":{\"id\":1,\"name\":\"fody\",\"screen_name\":\"fody\"}}");
                } else {
                    answer(exchange, 404, "text/plain", "not found");
                }
            }
        }
    }
}
