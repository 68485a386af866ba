package kz.obmerex.nursign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import standin.host.HostStandIn;

/**
 * Starts the built bundle in the host stand-in, as the README's start command does, with a
 * settings file of the test's own in a fresh home folder.
 */
final class HostFixture implements AutoCloseable {

    static final String ORIGIN = "http://localhost:8000";

    final Path home;
    final HostStandIn host;

    private HostFixture(Path home, HostStandIn host) {
        this.home = home;
        this.host = host;
    }

    /** Settings given as "key", "value" pairs; the module fills in its defaults for the rest. */
    static HostFixture start(String origin, String... settings) throws Exception {
        Path home = writeSettings(settings);
        return new HostFixture(home, HostStandIn.start(bundleJar(), origin, true));
    }

    static Path writeSettings(String... settings) throws Exception {
        Path home = Files.createTempDirectory("nursign-home");
        System.setProperty("user.home", home.toString());
        if (settings.length > 0) {
            Properties properties = new Properties();
            properties.setProperty("max_file_size", "20");
            for (int i = 0; i < settings.length; i += 2) {
                properties.setProperty(settings[i], settings[i + 1]);
            }
            File dir = home.resolve(".NURSign").resolve("config").toFile();
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, "nursign.properties"))) {
                properties.store(out, null);
            }
        }
        return home;
    }

    static File bundleJar() {
        return new File(System.getProperty("bundle.jar", "target/nursign-1.0.0.jar"));
    }

    JSONObject process(JSONObject request) {
        request.put("module", "NURSign");
        return new JSONObject(host.process(request.toString()));
    }

    /** Sends the request on a thread of its own, so the test can answer the dialogs it opens. */
    CompletableFuture<JSONObject> send(JSONObject request) {
        return CompletableFuture.supplyAsync(() -> process(request));
    }

    /** Sends a signing request with no key loaded yet: picks the key file, enters its password. */
    JSONObject signWithNewKey(JSONObject request, TestKeys keys) throws Exception {
        CompletableFuture<JSONObject> answer = send(request);
        Dialogs.chooseFile(keys.file);
        Dialogs.enterPassword(TestKeys.PASSWORD);
        JSONObject result = await(answer);
        assertEquals("NONE", result.getString("errorCode"), result.toString());
        return result;
    }

    static JSONObject await(CompletableFuture<JSONObject> answer) throws Exception {
        return answer.get(60, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        host.stop();
    }
}
