/*
 * Starts the built bundle and checks how it handles requests and start-up. A version request is
 * answered, an unknown type gets error 500, the first start writes a settings file with defaults,
 * and a start without a crypto provider is refused.
 */
package kz.obmerex.nursign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleException;

import standin.host.HostStandIn;

class BundleStartTest {

    @Test
    void answersVersionAndRefusesUnknownTypes() throws Exception {
        // With no settings given, HostFixture writes no settings file, so the file read below can
        // only have been written by the bundle itself.
        try (HostFixture fixture = HostFixture.start(HostFixture.ORIGIN)) {
            JSONObject version = fixture.process(new JSONObject().put("type", "version"));
            assertEquals("NONE", version.getString("errorCode"));
            assertEquals("1.0.0", version.getJSONObject("result").getString("version"));

            JSONObject unknown = fixture.process(new JSONObject().put("type", "nothing"));
            assertEquals("500", unknown.getString("errorCode"));

            // the first start writes the settings file with its defaults
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(
                    fixture.home.resolve(".NURSign/config/nursign.properties").toFile())) {
                settings.load(in);
            }
            assertEquals("20", settings.getProperty("max_file_size"));
            assertEquals("ru", settings.getProperty("lang"));
        }
    }

    @Test
    void refusesToStartWithoutProvider() throws Exception {
        // Starts the bundle directly, without HostFixture, passing false where HostFixture passes
        // true to HostStandIn.start.
        HostFixture.writeSettings();
        File bundle = HostFixture.bundleJar();
        BundleException refused = assertThrows(BundleException.class,
                () -> HostStandIn.start(bundle, HostFixture.ORIGIN, false));
        // The framework wraps the start failure in a BundleException. Its cause must name
        // IllegalStateException, the type thrown when a service lookup finds nothing.
        assertTrue(String.valueOf(refused.getCause()).contains("IllegalStateException"), String.valueOf(refused));
    }
}
