package net.obdanor.wiz;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obdanor.wiz.components.ApiClient;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A local server in place of the splash-ad service. ApiClient keeps the first base URL it is
 * given, so start() points the app's feed at this server before any screen asks for it.
 */
public final class TestFeed {
    public static final String FEED_PATH = "/_xml_feed/wiz_app_cy/_generate_XML_feeds/splash_ads.php";

    private static MockWebServer server;
    private static final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    private static final List<String> requested = new CopyOnWriteArrayList<>();

    private TestFeed() {
    }

    /**
     * Starts the server once, pointing the app's feed at it, and forgets what earlier calls served.
     */
    public static void start() throws IOException {
        // The server and the feed base URL are set once per JVM. Later calls only clear the two
        // tables below.
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requested.add(request.getPath());
                    MockResponse response = responses.get(request.getPath());
                    // Every request is recorded before it is answered, so tests see paths that
                    // were asked for even when they got a 404.
                    return response != null ? response : new MockResponse().setResponseCode(404);
                }
            });
            server.start();
            ApiClient.getClientXml(server.url("/").toString());
        }
        responses.clear();
        requested.clear();
    }

    public static String url(String path) {
        return server.url(path).toString();
    }

    public static void serve(String path, MockResponse response) {
        responses.put(path, response);
    }

    /**
     * Serves a small PNG, one of the app's own drawables, at the path.
     */
    public static void serveImage(String path) throws IOException {
        // Read relative to the working directory, so tests must run from the project root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/tutorial_2.png"));
        serve(path, new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png)));
    }

    /**
     * Live list in request order. Index 0 is the first request made after the last start().
     */
    public static List<String> requested() {
        return requested;
    }
}
