/*
 * Exercises StationTransport end to end against real sockets on the loopback address. serve
 * registers each server socket, accepts on a daemon thread and hands every connection to a Handler
 * on its own daemon thread, and close shuts them all after each test. A test builds a transport,
 * waits in await until ready turns true, then checks fault, status, data and direct. Route tests
 * first pin the static useDirect field through remember, and the direct helper passes a canned
 * reply to the station handler through raw.
 */
package cn.telrito.station;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs its own servers on 127.0.0.1; station.example resolves there through
 * stubs/hosts, and the direct route reaches 127.0.0.1:443 through station.ecs (see pom.xml). A
 * platform request carries a User-Agent header and a direct one does not, which tells the routes
 * apart on the station server.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTransportTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Every server a test opens, including silent ones that never get a handler, so that close
     * releases all of them.
     */
    private final List<ServerSocket> servers = new ArrayList<>();
    /**
     * Written by the test thread in direct and read by handler worker threads; volatile makes the
     * newest canned reply visible to them.
     */
    private volatile String raw;

    /**
     * Answers one accepted connection; anything it throws is swallowed by the worker, and the
     * socket is closed once it returns.
     */
    private interface Handler {
        void answer(Socket client) throws Exception;
    }

    @After
    public void close() throws IOException {
        // Closing a server makes its blocked accept throw IOException, which ends that acceptor's
        // loop.
        for (ServerSocket server : servers) server.close();
    }

    /**
     * Each client gets its own worker, so a handler that sleeps, as the race test's does for 2500
     * ms, does not hold up the next connection. Daemon threads keep leftover workers from holding
     * the JVM open.
     */
    private ServerSocket serve(ServerSocket server, Handler handler) {
        servers.add(server);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    Thread worker = new Thread(() -> {
                        // Closing the socket after the handler is what ends a body that has no
                        // length, as in the streamed limit test.
                        try (Socket open = client) {
                            handler.answer(open);
                        } catch (Exception ignored) {
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                }
            } catch (IOException ended) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private String plain(Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, which address then reads back.
        return address(serve(new ServerSocket(0, 50, LOOPBACK), handler));
    }

    private static String address(ServerSocket server) {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** The station server on 127.0.0.1:443, keyed by stubs/station.p12 through pom.xml. */
    private void station(Handler handler) throws Exception {
        // The default context takes its key material from the JVM's key store settings, so the
        // server presents that certificate for station.example.
        serve(SSLContext.getDefault().getServerSocketFactory()
                .createServerSocket(443, 50, LOOPBACK), handler);
    }

    /** Reads one request: its head, then as many body bytes as its Content-Length gives. */
    private static String request(Socket client) throws IOException {
        InputStream input = client.getInputStream();
        // The head is read one byte at a time until the blank line, each byte becoming one char,
        // and stops early if the stream ends.
        String head = "";
        int value;
        while (!head.endsWith("\r\n\r\n") && (value = input.read()) >= 0) head += (char) value;
        Matcher length = Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
        // Without a Content-Length the body is empty; readNBytes blocks until the announced count
        // arrives or the stream ends.
        byte[] body = input.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
        return head + new String(body, UTF_8);
    }

    private static void write(Socket client, String text) throws IOException {
        client.getOutputStream().write(text.getBytes(UTF_8));
    }

    /**
     * Content-Length counts chars, which equals bytes only for ASCII bodies like these;
     * response(200, "hello") gives "HTTP/1.1 200 X\r\nContent-Length: 5\r\nConnection:
     * close\r\n\r\nhello".
     */
    private static String response(int status, String body) {
        return "HTTP/1.1 " + status + " X\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body;
    }

    /**
     * useDirect is static, hence the null receiver, and it stays set across transports and tests,
     * which is why every route test sets it before starting.
     */
    private static void remember(boolean direct) throws Exception {
        Field field = StationTransport.class.getDeclaredField("useDirect");
        field.setAccessible(true);
        field.setBoolean(null, direct);
    }

    private static StationTransport await(StationTransport transport) throws InterruptedException {
        // Waits at most 1000 × 10 ms, about ten seconds, and returns the transport whether or not
        // it became ready.
        for (int i = 0; i < 1000 && !transport.ready; i++) Thread.sleep(10);
        return transport;
    }

    private static StationTransport get(String address, int seconds, int limit)
            throws InterruptedException {
        // A null body with false is the GET form.
        return await(new StationTransport(address, null, false, seconds, limit));
    }

    private static String text(StationTransport transport) {
        return new String(transport.data, UTF_8);
    }

    @Test
    public void getReturnsStatusAndBody() throws Exception {
        String address = plain(client -> {
            request(client);
            write(client, response(200, "hello"));
        });
        StationTransport transport = get(address + "/greeting", 5, 1000);
        // An empty fault string marks success; plain http goes by the platform route, so direct
        // stays false.
        assertEquals("", transport.fault);
        assertEquals(200, transport.status);
        assertEquals("hello", text(transport));
        assertFalse(transport.direct);
    }

    @Test
    public void postSendsJsonWithFixedLengthAndWipesTheBody() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        String address = plain(client -> {
            seen.add(request(client));
            write(client, response(201, "made"));
        });
        byte[] body = "{\"a\":1}".getBytes(UTF_8);
        StationTransport transport
                = await(new StationTransport(address + "/items", body, true, 5, 1000));
        assertEquals("", transport.fault);
        assertEquals(201, transport.status);
        assertEquals("made", text(transport));
        String request = seen.get(0);
        assertTrue(request, request.startsWith("POST /items "));
        assertTrue(request, request.contains("Content-Type: application/json\r\n"));
        assertTrue(request, request.contains("Content-Length: 7\r\n"));
        assertTrue(request, request.endsWith("\r\n\r\n{\"a\":1}"));
        // The seven-byte array must come back all zeros, so the transport is expected to wipe the
        // caller's body once sent.
        assertArrayEquals(new byte[7], body);
    }

    @Test
    public void errorStatusesKeepTheirBodyAndRedirectsEndAsFormat() throws Exception {
        String address = plain(client -> {
            String path = request(client).split(" ")[1];
            // The status comes from the path, so "/404" is answered with 404 and "page 404".
            int status = Integer.parseInt(path.substring(1));
            write(client, response(status, "page " + status));
        });
        StationTransport missing = get(address + "/404", 5, 1000);
        assertEquals("", missing.fault);
        assertEquals(404, missing.status);
        assertEquals("page 404", text(missing));
        StationTransport moved = get(address + "/301", 5, 1000);
        // A 301 is not followed: it ends as FORMAT with status left at 0.
        assertEquals("FORMAT", moved.fault);
        assertEquals(0, moved.status);
    }

    @Test
    public void malformedAddressesEndAsFormat() throws Exception {
        // A user part, a fragment, an empty host, a non-http scheme, an unparseable address and
        // null each end as FORMAT.
        for (String address : new String[] {"http://user@127.0.0.1/", "http://127.0.0.1/#top",
                "http:///path", "ftp://127.0.0.1/", "http://[broken", null}) {
            assertEquals(String.valueOf(address), "FORMAT", get(address, 5, 1000).fault);
        }
    }

    @Test
    public void bodiesOverTheLimitEndAsLimitWhetherAnnouncedOrStreamed() throws Exception {
        String announced = plain(client -> {
            request(client);
            // Twenty bytes announced by Content-Length exceed a limit of 10.
            write(client, response(200, "x".repeat(20)));
        });
        assertEquals("LIMIT", get(announced, 5, 10).fault);
        String streamed = plain(client -> {
            request(client);
            write(client, "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + "x".repeat(20));
        });
        // Without a length the body runs to the close; 20 bytes fail a limit of 10 but pass a
        // limit of exactly 20.
        assertEquals("LIMIT", get(streamed, 5, 10).fault);
        assertEquals("", get(streamed, 5, 20).fault);
    }

    @Test
    public void deadlineEndsASilentRequestAsTimeout() throws Exception {
        // Never handed to serve, so the connection waits in the backlog and nothing ever answers.
        ServerSocket silent = new ServerSocket(0, 50, LOOPBACK);
        servers.add(silent);
        long start = System.nanoTime();
        StationTransport transport = get(address(silent) + "/", 1, 1000);
        assertEquals("TIMEOUT", transport.fault);
        // A one-second deadline must end the request well inside three seconds.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
    }

    @Test
    public void abortEndsARunningRequestAsCancelled() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, LOOPBACK);
        servers.add(silent);
        StationTransport transport = new StationTransport(
                address(silent) + "/", null, false, 10, 1000);
        Thread.sleep(300);
        assertFalse(transport.ready);
        transport.abort();
        // ready is checked right after abort returns, so abort is expected to settle the result
        // before it returns.
        assertTrue(transport.ready);
        assertEquals("CANCELLED", transport.fault);
    }

    @Test
    public void failuresAreNamedDnsTlsAndNetwork() throws Exception {
        // nowhere.example does not resolve, which gives DNS.
        assertEquals("DNS", get("http://nowhere.example/", 5, 1000).fault);
        String speaksHttp = plain(client -> {
            // Sends plain HTTP before any handshake, then reads until the client closes, so the
            // https request fails as TLS.
            write(client, response(200, "plain"));
            client.getInputStream().readAllBytes();
        });
        assertEquals("TLS", get(speaksHttp.replace("http:", "https:") + "/", 5, 1000).fault);
        ServerSocket closed = new ServerSocket(0, 50, LOOPBACK);
        closed.close();
        // The port was closed before use, so the connection is refused and ends as NETWORK.
        assertEquals("NETWORK", get(address(closed) + "/", 5, 1000).fault);
    }

    @Test
    public void directRouteAnswersWhenThePlatformFailsEarly() throws Exception {
        remember(false);
        station(client -> {
            // Platform requests carry User-Agent and get no reply, so the socket just closes and
            // that route fails early.
            if (!request(client).contains("User-Agent:")) write(client, response(200, "direct"));
        });
        StationTransport transport = get("https://station.example/logo.png", 5, 1000);
        assertEquals("", transport.fault);
        assertEquals(200, transport.status);
        assertEquals("direct", text(transport));
        assertTrue(transport.direct);
    }

    @Test
    public void raceBacksUpASlowRouteExceptForPngAndRemembersTheWinner() throws Exception {
        remember(false);
        List<Boolean> routes = Collections.synchronizedList(new ArrayList<>());
        station(client -> {
            boolean platform = request(client).contains("User-Agent:");
            routes.add(platform);
            // Only the platform route is slowed, past the two-second deadline used below.
            if (platform) Thread.sleep(2500);
            write(client, response(200, platform ? "platform" : "direct"));
        });
        // A .png is not raced, so with five seconds the slow platform route still answers.
        StationTransport picture = get("https://station.example/a.png", 5, 1000);
        assertEquals("platform", text(picture));
        assertFalse(picture.direct);
        // With a two-second deadline the direct route is expected to win the race and be
        // remembered.
        StationTransport raced = get("https://station.example/a", 2, 1000);
        assertEquals("", raced.fault);
        assertEquals("direct", text(raced));
        assertTrue(raced.direct);
        StationTransport next = get("https://station.example/a", 2, 1000);
        assertEquals("direct", text(next));
        // The fourth connection recorded is the first made for next; it being direct shows the
        // remembered winner is tried first.
        assertEquals(Boolean.FALSE, routes.get(3));
    }

    /** A POST is never raced, so with the direct route remembered it alone answers. */
    private StationTransport direct(String path, String response, int limit) throws Exception {
        raw = response;
        return await(new StationTransport(
                "https://station.example" + path, "{}".getBytes(UTF_8), true, 5, limit));
    }

    @Test
    public void directRouteReadsLengthChunkedAndUntilEofBodies() throws Exception {
        remember(true);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        station(client -> {
            seen.add(request(client));
            write(client, raw);
        });
        StationTransport sized
                = direct("/q?x=1", "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", 1000);
        assertEquals("", sized.fault);
        assertEquals("hello", text(sized));
        assertTrue(sized.direct);
        String request = seen.get(0);
        // Host follows the request line and Content-Length comes last, right before the body.
        assertTrue(request, request.startsWith("POST /q?x=1 HTTP/1.1\r\nHost: station.example"));
        assertTrue(request, request.contains("\r\nContent-Type: application/json\r\n"));
        assertTrue(request, request.endsWith("\r\nContent-Length: 2\r\n\r\n{}"));
        StationTransport chunked = direct("/", "HTTP/1.1 404 No\r\nTransfer-Encoding: chunked"
                + "\r\n\r\n3\r\nhel\r\n2;x=y\r\nlo\r\n0\r\nTrailer: t\r\n\r\n", 1000);
        assertEquals(404, chunked.status);
        assertEquals("hello", text(chunked));
        StationTransport untilEof = direct("/", "HTTP/1.0 200 OK\r\n\r\nhello", 1000);
        assertEquals("hello", text(untilEof));
    }

    @Test
    public void directRouteRefusesMalformedResponses() throws Exception {
        remember(true);
        station(client -> {
            request(client);
            write(client, raw);
        });
        // A bare \n line end, HTTP/2, a non-numeric status, 101, a repeated Content-Length,
        // Content-Length with chunked, and any transfer or content encoding give FORMAT. Five of
        // six announced bytes then a close give NETWORK. A header of over 8200 chars and chunks
        // totalling 3 + 6 = 9 bytes give LIMIT.
        String[][] cases = {
                {"FORMAT", "HTTP/1.1 200 OK\nContent-Length: 0\r\n\r\n"},
                {"FORMAT", "HTTP/2 200 OK\r\n\r\n"},
                {"FORMAT", "HTTP/1.1 2x0 OK\r\n\r\n"},
                {"FORMAT", "HTTP/1.1 101 Switching\r\n\r\n"},
                {"FORMAT", "HTTP/1.1 200 OK\r\nContent-Length: 1\r\nContent-Length: 1\r\n\r\nx"},
                {"FORMAT", "HTTP/1.1 200 OK\r\nContent-Length: 1\r\nTransfer-Encoding: chunked"
                        + "\r\n\r\n0\r\n\r\n"},
                {"FORMAT", "HTTP/1.1 200 OK\r\nTransfer-Encoding: gzip\r\n\r\n"},
                {"FORMAT", "HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\n\r\n"},
                {"NETWORK", "HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\nhello"},
                {"LIMIT", "HTTP/1.1 200 OK\r\nX: " + "a".repeat(8200) + "\r\n\r\n"},
                {"LIMIT", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + "3\r\nabc\r\n6\r\nabcdef\r\n0\r\n\r\n"},
        };
        // Each assertion message is the raw reply, naming the failing case.
        for (String[] each : cases) assertEquals(each[1], each[0], direct("/", each[1], 8).fault);
        // A path starting with "//" ends as FORMAT before any reply is read.
        assertEquals("FORMAT", direct("//twice", "HTTP/1.1 200 OK\r\n\r\n", 8).fault);
    }
}
