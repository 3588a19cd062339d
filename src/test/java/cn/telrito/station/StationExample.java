/*
 * Runs one request through StationTransport from the command line: it builds the transport from
 * system properties, polls its ready flag every 20 ms, then prints status, fault, route and the
 * body decoded as UTF-8.
 */
package cn.telrito.station;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric as its host:
 * mvn -q test -Dtest=StationExample -Durl=URL [-Dbody=JSON] [-Dseconds=N] [-Dlimit=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StationExample {
    @Test
    public void run() throws InterruptedException {
        String body = System.getProperty("body");
        // A given body is sent as UTF-8 with the third argument true, the form the tests use for a
        // POST; without one both are null and false. The limit defaults to 1 << 20 = 1,048,576
        // bytes.
        StationTransport transport = new StationTransport(
                System.getProperty("url"),
                body == null ? null : body.getBytes(StandardCharsets.UTF_8),
                body != null,
                Integer.getInteger("seconds", 10),
                Integer.getInteger("limit", 1 << 20)
        );
        while (!transport.ready) Thread.sleep(20);
        System.out.println("status: " + transport.status);
        System.out.println("fault: " + transport.fault);
        System.out.println("direct: " + transport.direct);
        System.out.println("data: " + new String(transport.data, StandardCharsets.UTF_8));
    }
}
