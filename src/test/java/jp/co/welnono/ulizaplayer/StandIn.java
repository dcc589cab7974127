package jp.co.welnono.ulizaplayer;

import android.net.Uri;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

/** The stand-in server on the port that raw/application names, serving a fresh folder per test. */
public class StandIn extends ExternalResource {
    public File root;
    public StandInServer server;

    @Override
    protected void before() throws IOException {
        root = Files.createTempDirectory("standin").toFile();
        server = new StandInServer(root, StandInServer.DEFAULT_PORT);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Writes text under the root and returns its URL. */
    public String put(String path, String text) throws IOException {
        return put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public String put(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return server.url("/" + path);
    }

    /** Copies a test resource (a path under src/test/resources) under the root and returns its URL. */
    public String copy(String resource, String path) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (InputStream in = StandIn.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return server.url("/" + path);
    }

    /** Makes a path answer this status code. */
    public void status(String path, int code) throws IOException {
        put("status/" + path.replaceFirst("^/", "").replace('/', '_'), String.valueOf(code));
    }

    public List<String> requests() {
        return server.requests();
    }

    /** The requests to the beacon API (/api/track) so far, as URIs. */
    public List<Uri> beacons() {
        return requests().stream().filter(r -> r.startsWith("GET /api/track?"))
                .map(r -> Uri.parse("http://h" + r.substring(4))).collect(Collectors.toList());
    }
}
