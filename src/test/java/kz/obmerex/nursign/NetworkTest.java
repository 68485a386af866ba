/*
 * Runs the bundle against a local page server and checks remote signing end to end. Downloaded
 * binaries and XML come back as CMS and XML signatures that verify against the test key, and a
 * slow download can be cancelled from its progress dialog. Each download failure shows a message
 * equal to the answer's errorMessage, a file is uploaded once and later recognised by its hashes,
 * and downloads go through a proxy or basic authentication when configured. Each test gets a new
 * site folder, key store and server, and tearDown resets the JVM-wide proxy properties and
 * Authenticator.
 */
package kz.obmerex.nursign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.swing.JProgressBar;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import standin.server.PageServerStandIn;

/** Downloads, uploads and proxying against the page's server stand-in. */
class NetworkTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;
    Path site;
    TestKeys keys;
    PageServerStandIn server;

    @BeforeEach
    void setUp() throws Exception {
        site = Files.createDirectories(tmp.resolve("site"));
        // Alice is the subject whose certificate later verifies every signature and whose button
        // is clicked in the certificate list.
        keys = TestKeys.create(tmp.resolve("user.p12").toFile(), "secret", "Alice");
        // Port 0 lets the server pick a free port, read back through getPort. The last argument is
        // 0 here and 50_000 for the slow server in cancelOfSlowDownloadEndsRequest.
        server = PageServerStandIn.start(0, site.toFile(), 0);
    }

    @AfterEach
    void tearDown() {
        server.stop();
        // Proxy settings are JVM-wide system properties, so they are cleared after every test to
        // keep later tests off the proxy.
        clearProxy();
        // The default Authenticator is JVM-wide too; resetting it keeps one test's credentials out
        // of the next.
        Authenticator.setDefault(null);
    }

    private static void clearProxy() {
        for (String p : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(p);
        }
    }

    @Test
    void binaryIsDownloadedAndSigned() throws Exception {
        // Writes 5000 random bytes, seeded by their size, so the content is the same on every run.
        byte[] bytes = write("data.bin", 5000);
        try (HostFixture fixture = start()) {
            JSONObject answer = fixture.signWithNewKey(remote("binary", origin() + "/data.bin"), keys);
            // The result must be Base64 CMS data that carries the downloaded bytes and verifies
            // with Alice's certificate.
            assertSignedCms(bytes, answer.getString("result"));
        }
    }

    @Test
    void xmlIsDownloadedAndSigned() throws Exception {
        // The Cyrillic text checks that the content's encoding survives both download and signing.
        Files.writeString(site.resolve("doc.xml"), "<doc><sum>Сумма 100</sum></doc>");
        try (HostFixture fixture = start()) {
            JSONObject answer = fixture.signWithNewKey(remote("xml", origin() + "/doc.xml"), keys);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS and for validating the XML
            // signature.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
                    answer.getString("result").getBytes(StandardCharsets.UTF_8)));
            assertEquals("Сумма 100", doc.getElementsByTagName("sum").item(0).getTextContent());
            NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            assertEquals(1, signatures.getLength());
            // Validation uses Alice's public key as the only key, so a signature made with any
            // other key fails.
            DOMValidateContext context = new DOMValidateContext(
                    KeySelector.singletonKeySelector(keys.certificate("Alice").getPublicKey()), signatures.item(0));
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        }
    }

    @Test
    void cancelOfSlowDownloadEndsRequest() throws Exception {
        // 400,000 bytes from the slow server keep the download running long enough for its dialog
        // to be caught midway.
        write("slow.bin", 400_000);
        PageServerStandIn slow = PageServerStandIn.start(0, site.toFile(), 50_000);
        try (HostFixture fixture = start()) {
            CompletableFuture<JSONObject> answer = fixture.send(
                    remote("binary", "http://localhost:" + slow.getPort() + "/slow.bin"));
            Dialog dialog = Dialogs.waitTitled(Dialogs.text("dialog.download.title"));
            JProgressBar progress = Dialogs.all(dialog, JProgressBar.class).get(0);
            // The bar's maximum is the Content-Length that downloadRemoteFile passes to
            // startDownload.
            assertEquals(400_000, progress.getMaximum());
            // A value strictly between 0 and the total shows that the bar is updated while the
            // download runs.
            assertTrue(progress.getValue() > 0 && progress.getValue() < 400_000, "progress " + progress.getValue());
            Dialogs.click(dialog, Dialogs.text("button.cancel"));
            // Cancel is noticed at the next read, and the request then ends with the CANCEL
            // message.
            assertEquals(Dialogs.text("CANCEL"), closeError(answer));
        } finally {
            slow.stop();
        }
    }

    @Test
    void downloadErrorsAnswerTheirMessages() throws Exception {
        // 1,572,864 bytes (1.5 × 1,048,576) must exceed the limit set by max_file_size 1 below.
        write("big.bin", 1_572_864);
        Path refused = site.resolve("f");
        write("f", 100);
        // an access time this old is renewed by any read (relatime), so it shows the file was never served
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 3 * 86_400_000L);
        Files.setAttribute(refused, "lastAccessTime", old);
        int closedPort;
        // Binding port 0 and then closing the socket yields a port that nothing listens on, used
        // for the connection-failure case.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (HostFixture fixture = start("max_file_size", "1")) {
            // An empty URL must be refused as not valid.
            assertEquals(Dialogs.text("NOT_VALID_URL"), closeError(fixture.send(remote("binary", ""))));

            String otherHost = "http://127.0.0.1:" + server.getPort() + "/f";
            assertEquals(Dialogs.text("NOT_VALID_URL"), closeError(fixture.send(remote("binary", otherHost))));
            assertEquals(old, Files.getAttribute(refused, "lastAccessTime"), "the server read the refused file");

            assertEquals(Dialogs.text("MAX_FILE_SIZE_EXCEEDED"),
                    closeError(fixture.send(remote("binary", origin() + "/big.bin"))));
            // A refused connection falls under the general OTHER message.
            assertEquals(Dialogs.text("OTHER"),
                    closeError(fixture.send(remote("binary", "http://localhost:" + closedPort + "/f"))));
            // An XML file that the server lacks gives DOWNLOAD_FILE_EXCEPTION.
            assertEquals(Dialogs.text("DOWNLOAD_FILE_EXCEPTION"),
                    closeError(fixture.send(remote("xml", origin() + "/missing.xml"))));
        }
    }

    @Test
    void fileIsSignedAndUploadedOnceThenKnownByHashes() throws Exception {
        byte[] bytes = new byte[3000];
        // Seed 7 keeps these 3000 bytes the same on every run.
        new Random(7).nextBytes(bytes);
        Path file = Files.write(Files.createDirectories(tmp.resolve("mine")).resolve("report.pdf"), bytes);
        Path stored = site.resolve("uploads/report.pdf");
        Path sig = site.resolve("uploads/report.pdf.sig");
        // The testFileName setting names the file to sign; the answer's filePath must equal it.
        try (HostFixture fixture = start("testFileName", file.toString())) {
            JSONObject request = new JSONObject().put("type", "file").put("token", "t-1")
                    .put("url_upload", origin() + "/upload");
            // No key is loaded yet, so this request picks the key file and asks for its password.
            // The server has no copy of the file, so the file is sent.
            JSONObject first = fixture.signWithNewKey(request, keys).getJSONObject("result");
            assertTrue(first.getBoolean("fileReceived"), first.toString());
            assertEquals("uploads/report.pdf", first.getString("stored"));
            assertEquals(file.toString(), first.getString("filePath"));
            // The server's stored copy must equal the original bytes, and the .sig file must hold
            // the signature that the answer returned.
            assertArrayEquals(bytes, Files.readAllBytes(stored));
            assertEquals(first.getString("signature"), Files.readString(sig));
            assertSignedCms(bytes, Files.readString(sig));

            CompletableFuture<JSONObject> again = fixture.send(request);
            // The key is known from the first request, so the certificate list opens and Alice's
            // button is clicked before the password is entered.
            Dialogs.click(Dialogs.waitTitled(Dialogs.text("form.main_dialog.title")), "Alice");
            Dialogs.enterPassword("secret");
            JSONObject second = HostFixture.await(again).getJSONObject("result");
            // fileReceived false shows the file was not sent again, while the stored paths stay
            // the same.
            assertFalse(second.getBoolean("fileReceived"), second.toString());
            assertEquals("uploads/report.pdf", second.getString("stored"));
            assertEquals("uploads/report.pdf.sig", second.getString("signatureStored"));
            // The .sig file must now hold the second answer's signature, still verifying over the
            // original bytes.
            assertEquals(second.getString("signature"), Files.readString(sig));
            assertSignedCms(bytes, Files.readString(sig));
        }
    }

    @Test
    void downloadGoesThroughConfiguredProxyWithOrWithoutNtlm() throws Exception {
        byte[] bytes = write("data.bin", 2000);
        // Runs once with use_ntlm set to Y and once with N, each with a fresh fixture.
        for (String ntlm : new String[] {"Y", "N"}) {
            // Clears what the previous run may have left before this run starts.
            clearProxy();
            // files.localhost passes allow_origins, nothing listens on its port 1, and Java does not
            // bypass the proxy for it as it does for "localhost": only the proxy can serve it
            try (HostFixture fixture = start("use_proxy", "Y", "proxy_host", "127.0.0.1",
                    "proxy_port", String.valueOf(server.getPort()), "use_ntlm", ntlm)) {
                JSONObject answer = fixture.signWithNewKey(remote("binary", "http://files.localhost:1/data.bin"), keys);
                assertSignedCms(bytes, answer.getString("result"));
            }
        }
    }

    @Test
    void downloadLogsInWhereTheServerAsksForIt() throws Exception {
        // A separate server that answers /data.bin only to basic auth with the user "user" and the
        // password "pw".
        HttpServer guarded = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] bytes = "guarded".getBytes(StandardCharsets.UTF_8);
        guarded.createContext("/data.bin", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("site") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "user".equals(user) && "pw".equals(password);
            }
        });
        guarded.start();
        // The configured credentials must answer the server's challenge; any others would make
        // checkCredentials refuse the download.
        try (HostFixture fixture = start("use_auth", "Y", "auth_login", "user", "auth_pass", "pw")) {
            String url = "http://localhost:" + guarded.getAddress().getPort() + "/data.bin";
            assertSignedCms(bytes, fixture.signWithNewKey(remote("binary", url), keys).getString("result"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            guarded.stop(0);
        }
    }

    private byte[] write(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The size doubles as the seed, so a given size always yields the same content.
        new Random(size).nextBytes(bytes);
        Files.write(site.resolve(name), bytes);
        return bytes;
    }

    private String origin() {
        return "http://localhost:" + server.getPort();
    }

    /**
     * Puts allow_origins=localhost first, followed by the test's own settings, and uses the page
     * server's address as the origin.
     */
    private HostFixture start(String... settings) throws Exception {
        String[] all = new String[settings.length + 2];
        all[0] = "allow_origins";
        all[1] = "localhost";
        System.arraycopy(settings, 0, all, 2, settings.length);
        return HostFixture.start(origin(), all);
    }

    private static JSONObject remote(String type, String url) {
        // The URL to download goes under the key upload_url, together with source set to remote.
        return new JSONObject().put("type", type).put("source", "remote").put("upload_url", url);
    }

    /** Closes the error message dialog; returns the answer's errorMessage, checked against it. */
    private static String closeError(CompletableFuture<JSONObject> answer) throws Exception {
        String shown = Dialogs.closeMessage(Dialogs.text("joption.pane.title"), Dialogs.text("form.button.close_button"));
        JSONObject result = HostFixture.await(answer);
        assertEquals("500", result.getString("errorCode"), result.toString());
        assertEquals(shown, result.getString("errorMessage"));
        return result.getString("errorMessage");
    }

    private void assertSignedCms(byte[] content, String base64) throws Exception {
        // The answer is Base64 of a CMS SignedData with the content attached, so getSignedContent
        // holds the signed bytes.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(base64));
        assertArrayEquals(content, (byte[]) cms.getSignedContent().getContent());
        // Only the first signer is checked, and Alice's certificate must verify it.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(keys.certificate("Alice"))));
    }
}
