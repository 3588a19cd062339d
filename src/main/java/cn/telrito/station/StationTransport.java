/*
 * Runs one HTTP or HTTPS request in the background under a single overall deadline, and reports
 * the outcome through the public fields ready, status, data, fault and direct. The constructor
 * schedules a timeout and hands start to the timer thread. start validates the URL and launches an
 * Attempt on the IO pool, either through HttpURLConnection or as a hand-written HTTP/1.1 exchange
 * over TLS to the fixed ECS address. For bodyless https requests to CLOUD, a second Attempt on the
 * other route starts after a short delay or after the first fails early. Every outcome ends in the
 * synchronized finish, which sets ready once, cancels timers and the losing Attempt, and remembers
 * the route that succeeded.
 */
package cn.telrito.station;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public final class StationTransport {
    /**
     * ECS is the literal address a direct Attempt connects to on port 443; the station.ecs system
     * property replaces it. CLOUD is the host name it presents in SNI, in hostname checks and in
     * the Host header.
     */
    private static final String ECS = System.getProperty("station.ecs", "203.0.113.10"),
            CLOUD = "station.example";
    /**
     * There are no core threads and the queue is a SynchronousQueue, so each task needs an idle or
     * new thread. A ninth concurrent task is rejected, which launch reports as NETWORK. Idle
     * threads exit after 30 seconds.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(
            0,
            8,
            30,
            TimeUnit.SECONDS,
            new SynchronousQueue<>()
    );
    /**
     * The single timer thread runs start, the delayed probe and the timeout, so start never runs
     * on the constructor's caller.
     */
    private static final ScheduledThreadPoolExecutor TIMER
            = new ScheduledThreadPoolExecutor(1);
    /**
     * Closing happens here rather than inside finish, so the thread holding this instance's lock
     * never waits on a socket or connection shutdown.
     */
    private static final ExecutorService CLOSER
            = Executors.newFixedThreadPool(2);

    private final String address;
    private final byte[] body;
    private final int limit;
    /**
     * This is an absolute System.nanoTime value; remaining() measures every network step against
     * it.
     */
    private final long deadline;
    private ScheduledFuture<?> timeout, backup;
    private URL url;
    private Attempt primary, secondary;
    /**
     * probing holds only for bodyless https requests to CLOUD on the default port. firstFailed
     * lets an early failure trigger a single extra Attempt; a later failure ends the request.
     */
    private boolean probing, firstFailed;
    /**
     * ready is set exactly once, by finish, and is volatile so threads that poll it see the result
     * fields that were written before it.
     */
    public volatile boolean ready, direct;
    public int status;
    /**
     * Stays empty on success; otherwise it holds FORMAT, TIMEOUT, DNS, TLS, LIMIT, NETWORK or
     * CANCELLED.
     */
    public String fault = "";
    public byte[] data = new byte[0];

    // 记住上次成功的线路（直连或平台），下次作为第一路使用。
    private static volatile boolean useDirect;

    static {
        // Cancelled timeout and backup tasks leave the queue at once instead of lingering until
        // their delay expires.
        TIMER.setRemoveOnCancelPolicy(true);
    }

    public StationTransport(
            String address,
            byte[] body,
            boolean post,
            int seconds,
            int limit
    ) {
        this.address = address;
        this.body = post ? body : null;
        this.limit = limit;
        deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // The timeout is scheduled before start is queued. If it fires first, start sees ready and
        // returns.
        timeout = TIMER.schedule(
                () -> finish(null, "TIMEOUT"),
                seconds,
                TimeUnit.SECONDS
        );
        TIMER.execute(() -> start(seconds));
    }

    private synchronized void start(int seconds) {
        if (ready) return;
        try {
            url = new URI(address).toURL();
            // User info, fragments, empty hosts and schemes other than http or https are rejected;
            // the ProtocolException only routes control into FORMAT.
            if (url.getUserInfo() != null
                    || url.getRef() != null
                    || url.getHost().isEmpty()
                    || !("https".equals(url.getProtocol())
                    || "http".equals(url.getProtocol()))) {
                throw new ProtocolException();
            }
        } catch (Exception e) {
            finish(null, "FORMAT");
            return;
        }
        boolean known = CLOUD.equalsIgnoreCase(url.getHost())
                && "https".equals(url.getProtocol())
                && (url.getPort() == -1 || url.getPort() == 443);
        // The remembered route is used only for the known host; any other URL always goes through
        // the platform connection.
        direct = known && useDirect;
        probing = known && body == null;
        primary = new Attempt(direct);
        // The backup delay is min(1400, seconds * 350) ms, e.g. 700 ms for 2 seconds and 1400 ms
        // for 10 or more. Paths ending in .png get no timed backup, but still get one after an
        // early failure.
        if (probing && !url.getPath().endsWith(".png")) {
            backup = TIMER.schedule(
                    this::probe,
                    Math.min(1400, seconds * 350),
                    TimeUnit.MILLISECONDS
            );
        }
        launch(primary);
    }

    /**
     * If the pool rejects the primary, failed probes once. If the secondary is also rejected,
     * firstFailed is already set, so the request finishes as NETWORK; the recursion is bounded.
     */
    private void launch(Attempt run) {
        try {
            IO.execute(run);
        } catch (RejectedExecutionException e) {
            failed("NETWORK");
        }
    }

    private synchronized void probe() {
        // At most one secondary exists, and it always uses the route opposite to the primary.
        if (ready || !probing || secondary != null) return;
        launch(secondary = new Attempt(!primary.viaEcs));
    }

    private synchronized void failed(String type) {
        if (ready) return;
        if (probing && !firstFailed) {
            firstFailed = true;
            // 第一路早期失败后，等待已有第二路或立即补一路。
            probe();
        } else {
            finish(null, type);
        }
    }

    /**
     * When run is null (failure, timeout or abort), status stays 0 and data stays empty. useDirect
     * changes only for raced requests that got status 200.
     */
    private synchronized void finish(Attempt run, String type) {
        if (ready) return;
        if (run != null) {
            status = run.code;
            data = run.result;
            direct = run.viaEcs;
            if (probing && status == 200) useDirect = direct;
        }
        fault = type;
        ready = true;
        if (timeout != null) timeout.cancel(false);
        if (backup != null) backup.cancel(false);
        // Only the losers are cancelled here; the winning Attempt closes its own connection in
        // run's finally block.
        if (primary != null && primary != run) primary.cancel();
        if (secondary != null && secondary != run) secondary.cancel();
    }

    public void abort() {
        finish(null, "CANCELLED");
    }

    /**
     * This also throws once ready is set, so a losing Attempt stops at its next check; its failed
     * call is then ignored. It never returns 0, which would mean "no timeout" to the connection
     * and socket setters, because under 1 ms left counts as expired.
     */
    private int remaining() throws SocketTimeoutException {
        long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (ready || left <= 0) throw new SocketTimeoutException();
        return (int) left;
    }

    /**
     * These calls are kept in their own class and are reached only on API level N and above. A
     * LinkageError from TLS classes is reported by run as TLS.
     */
    private static final class ModernTls {
        static void configure(SSLSocket socket) {
            SSLParameters parameters = socket.getSSLParameters();
            // The socket was connected to a literal address, so SNI must name CLOUD explicitly.
            // HTTPS endpoint identification then checks the certificate against that name during
            // the handshake.
            parameters.setServerNames(
                    Collections.singletonList(new SNIHostName(CLOUD))
            );
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        }
    }

    private final class Attempt implements Runnable {
        final boolean viaEcs;

        // 竞速取消和超时后台都会跨线程调用close。
        volatile HttpURLConnection http;
        volatile Socket socket;
        int code;
        byte[] result;
        /**
         * This counts every byte read through line across the whole response, including chunk-size
         * and trailer lines, and is capped at 65536.
         */
        private int headerBytes;

        Attempt(boolean viaEcs) {
            this.viaEcs = viaEcs;
        }

        /**
         * Closing from another thread makes a blocked connect or read throw. run then calls
         * failed, which returns because ready is already set.
         */
        void cancel() {
            CLOSER.execute(this::close);
        }

        private void close() {
            Socket channel = socket;
            if (channel != null) try {
                channel.close();
            } catch (IOException ignored) {
            }
            HttpURLConnection connection = http;
            if (connection != null) try {
                connection.disconnect();
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                // This check means an Attempt that was queued after the deadline or after the race
                // ended does no network work.
                remaining();
                if (viaEcs) directRequest();
                else platformRequest();
                finish(this, "");
            } catch (UnknownHostException e) {
                failed("DNS");
            } catch (SocketTimeoutException e) {
                failed("TIMEOUT");
            } catch (SSLException e) {
                failed("TLS");
            } catch (TooLarge e) {
                finish(null, "LIMIT");
            } catch (ProtocolException | NumberFormatException e) {
                finish(null, "FORMAT");
            } catch (Exception e) {
                failed("NETWORK");
            } catch (LinkageError e) {
                failed("TLS");
            } finally {
                // The body is wiped once it has been used. Only one Attempt ever carries a body,
                // because probing requires body to be null.
                if (body != null) Arrays.fill(body, (byte) 0);
                close();
            }
        }

        /**
         * Only 200–299 and 400–599 are accepted. Redirects are not followed, so a 301 ends as
         * FORMAT.
         */
        private void validateStatus() throws ProtocolException {
            if (code < 200 || code > 599 || code >= 300
                    && code < 400) throw new ProtocolException();
        }

        private void platformRequest() throws IOException {
            HttpURLConnection connection
                    = (HttpURLConnection) url.openConnection();
            http = connection;
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(remaining());
            connection.setReadTimeout(remaining());
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // 已知长度，直接流式传输请求体。
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    remaining();
                    output.write(body);
                }
            }
            code = connection.getResponseCode();
            validateStatus();
            // getContentLength returns -1 when the length is unknown, so this passes; read then
            // enforces the limit while streaming.
            if (connection.getContentLength() > limit) throw new TooLarge();
            // For status 400 and above the body comes from the error stream, and a null stream
            // yields an empty result.
            try (InputStream input = code >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream()) {
                result = input == null
                        ? new byte[0]
                        : read(input, connection.getContentLength(), false);
            }
        }

        private void directRequest() throws IOException {
            // getFile includes the query string. Only printable ASCII without spaces is allowed,
            // which keeps CR and LF out of the hand-written request line.
            String path = url.getFile();
            if (path.isEmpty()) path = "/";
            if (!path.startsWith("/")
                    || path.startsWith("//")
                    || !path.matches("[!-~]+")) throw new ProtocolException();
            // The socket field is set before connect so that close() can interrupt a pending
            // connect. The TLS layer is created with autoClose, so closing it also closes channel.
            Socket channel = new Socket();
            socket = channel;
            channel.connect(
                    new InetSocketAddress(ECS, 443),
                    remaining()
            );
            channel.setSoTimeout(remaining());
            try (SSLSocket secure = (SSLSocket) HttpsURLConnection
                    .getDefaultSSLSocketFactory()
                    .createSocket(channel, CLOUD, 443, true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ModernTls.configure(secure);
                }
                secure.setSoTimeout(remaining());
                secure.startHandshake();
                // The explicit verifier check also covers platforms below N, where endpoint
                // identification is not configured.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(
                        CLOUD,
                        secure.getSession()
                )) throw new SSLPeerUnverifiedException("hostname");
                remaining();
                // With Connection: close, a response that has neither a length nor chunking is
                // read until EOF.
                String request = (body == null ? "GET " : "POST ") + path
                        + " HTTP/1.1\r\nHost: " + CLOUD
                        + "\r\nConnection: close\r\nAccept-Encoding: identity\r\n"
                        + (body == null ? ""
                        : "Content-Type: application/json\r\nContent-Length: "
                        + body.length + "\r\n") + "\r\n";
                OutputStream output = secure.getOutputStream();
                output.write(request.getBytes(StandardCharsets.US_ASCII));
                if (body != null) output.write(body);
                output.flush();
                readResponse(new BufferedInputStream(secure.getInputStream()));
            }
        }

        /**
         * Every line must end in CRLF; a bare CR, bare LF or EOF is a ProtocolException. Each line
         * may hold at most 8192 characters.
         */
        private String line(InputStream input) throws IOException {
            StringBuilder builder = new StringBuilder();
            while (true) {
                if (++headerBytes > 65536 || builder.length() > 8192) {
                    throw new TooLarge();
                }
                int value = input.read();
                if (value == '\r' && input.read() == '\n') {
                    return builder.toString();
                }
                if (value < 0 || value == '\n' || value == '\r') {
                    throw new ProtocolException();
                }
                builder.append((char) value);
            }
        }

        private void readResponse(InputStream input) throws IOException {
            // For example, "HTTP/1.1 200 OK" splits into three parts; the reason phrase is
            // optional. A non-numeric code throws NumberFormatException and ends as FORMAT.
            String[] parts = line(input).split(" ", 3);
            if (parts.length < 2 || !("HTTP/1.1".equals(parts[0])
                    || "HTTP/1.0".equals(parts[0]))) {
                throw new ProtocolException();
            }
            code = Integer.parseInt(parts[1]);
            validateStatus();
            long length = -1;
            boolean chunked = false;
            while (true) {
                String header = line(input);
                if (header.isEmpty()) break;
                int colon = header.indexOf(':');
                if (colon <= 0) throw new ProtocolException();
                String name = header.substring(0, colon);
                String value = header.substring(colon + 1).trim();
                if ("Content-Length".equalsIgnoreCase(name)) {
                    // Duplicate Content-Length or Transfer-Encoding headers are rejected, and
                    // chunked is the only transfer coding accepted.
                    if (length >= 0) throw new ProtocolException();
                    length = Long.parseLong(value);
                    if (length < 0) throw new ProtocolException();
                } else if ("Transfer-Encoding".equalsIgnoreCase(name)) {
                    if (chunked || !"chunked".equalsIgnoreCase(value)) {
                        throw new ProtocolException();
                    }
                    chunked = true;
                } else if ("Content-Encoding".equalsIgnoreCase(name)
                        && !"identity".equalsIgnoreCase(value)) {
                    throw new ProtocolException();
                }
            }
            if (chunked && length >= 0) throw new ProtocolException();
            result = read(input, length, chunked);
        }

        /**
         * length -1 reads until EOF, a non-negative length reads exactly that many bytes, and
         * chunked reads one chunk per loop pass. The limit is checked before each chunk and after
         * each read: with limit 1000 and 900 bytes held, a 200-byte chunk throws TooLarge.
         */
        private byte[] read(
                InputStream input,
                long length,
                boolean chunked
        ) throws IOException {
            byte[] buffer = new byte[16384];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while (true) {
                if (chunked) {
                    String[] parts = line(input).split(";", 2);
                    String size = parts[0].trim();
                    if (!size.matches("[0-9a-fA-F]{1,15}")) {
                        throw new ProtocolException();
                    }
                    length = Long.parseLong(size, 16);
                    if (length == 0) {
                        while (!line(input).isEmpty()) remaining();
                        break;
                    }
                }
                if (length > limit - output.size()) throw new TooLarge();
                while (length != 0) {
                    remaining();
                    int read = input.read(
                            buffer,
                            0,
                            length < 0 ? buffer.length : (int) Math.min(
                                    buffer.length,
                                    length
                            )
                    );
                    // EOF is acceptable only when the length is unknown; a short fixed-length or
                    // chunked body throws EOFException, which ends as NETWORK.
                    if (read < 0) {
                        if (length > 0) throw new EOFException();
                        break;
                    }
                    if (read > limit - output.size()) throw new TooLarge();
                    output.write(buffer, 0, read);
                    if (length > 0) length -= read;
                }
                // Each chunk's data must be followed by an empty CRLF line.
                if (chunked && !line(input).isEmpty()) {
                    throw new ProtocolException();
                }
                if (!chunked) break;
            }
            return output.toByteArray();
        }
    }

    /**
     * A distinct type so that run can map oversized responses to LIMIT rather than NETWORK.
     */
    private static final class TooLarge extends IOException {}
}
