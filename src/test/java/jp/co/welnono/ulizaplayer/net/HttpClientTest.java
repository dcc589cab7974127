package jp.co.welnono.ulizaplayer.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The requests every job sends through HttpTraffic and HttpClient. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void aRedirectCycleEndsWithTheRedirectAsTheAnswer() throws Exception {
        // a server that sends every request back to itself
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://localhost:" + server.getAddress().getPort() + "/loop");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        // the connection leaves each redirect to HttpClient, as it does across http and https
        HttpURLConnection.setFollowRedirects(false);
        try {
            HttpTraffic traffic = new HttpTraffic(RuntimeEnvironment.getApplication());
            traffic.url = "http://localhost:" + server.getAddress().getPort() + "/loop";
            CompletableFuture.runAsync(traffic::sendRequestSync).get(20, TimeUnit.SECONDS);
            assertEquals(302, traffic.statusCode);
        } finally {
            HttpURLConnection.setFollowRedirects(true);
            server.stop(0);
        }
    }
}
