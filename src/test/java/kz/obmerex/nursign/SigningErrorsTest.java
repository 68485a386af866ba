/*
 * Drives the signing dialogs through failure paths. Each test starts a host fixture and sends a
 * text request, keeping the answer as a future. It then works the dialogs that the request opens,
 * and only after that awaits the answer. This lets the dialogs be handled while the answer is
 * still pending.
 */
package kz.obmerex.nursign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SigningErrorsTest {

    /**
     * One text request, used by both tests and by both sends in the second test.
     */
    private static final JSONObject TEXT = new JSONObject().put("type", "text").put("data", "Hello");

    @ParameterizedTest
    @ValueSource(strings = {"ru", "en", "kz"})
    void wrongPasswordIsAnsweredAndShownInTheLanguageOfTheSettings(String lang) throws Exception {
        // The bundle for the same language that is passed to the fixture as its "lang" setting, so
        // the expected texts match what the dialogs show.
        ResourceBundle bundle = Dialogs.bundle(lang);
        TestKeys keys = TestKeys.create(new File(Files.createTempDirectory("keys").toFile(), "k.p12"), "secret", "Alice");
        try (HostFixture fixture = HostFixture.start(HostFixture.ORIGIN, "lang", lang)) {
            CompletableFuture<JSONObject> answer = fixture.send(TEXT);
            // The value that chooseFile returns must be the localized select-certificate text,
            // which ties the chooser to the chosen language.
            assertEquals(bundle.getString("form.main_dialog.select_certificate"), Dialogs.chooseFile(keys.file));
            Dialogs.enterPassword(bundle, "wrong");
            String shown = Dialogs.closeMessage(bundle.getString("joption.pane.title"),
                    bundle.getString("form.button.close_button"));
            // A wrong password gives errorCode "500" and a localized message, and that message
            // must be the same text as the message dialog closed above.
            JSONObject result = HostFixture.await(answer);
            assertEquals("500", result.getString("errorCode"));
            assertEquals(bundle.getString("WRONG_PASSWORD"), result.getString("errorMessage"));
            assertEquals(result.getString("errorMessage"), shown);
        }
    }

    @Test
    void cancelledChooserOrPasswordDialogAnswersEmpty() throws Exception {
        TestKeys keys = TestKeys.create(new File(Files.createTempDirectory("keys").toFile(), "k.p12"), "secret", "Alice");
        try (HostFixture fixture = HostFixture.start(HostFixture.ORIGIN)) {
            CompletableFuture<JSONObject> answer = fixture.send(TEXT);
            Dialogs.cancelFileChooser();
            // A cancelled chooser is answered with an empty JSON object. The fixture stays up and
            // a second request checks the same outcome for a cancelled password dialog.
            assertTrue(HostFixture.await(answer).isEmpty());

            answer = fixture.send(TEXT);
            Dialogs.chooseFile(keys.file);
            Dialogs.click(Dialogs.waitTitled(Dialogs.text("form.main_dialog.enter_password")), Dialogs.text("form.cancel_button"));
            assertTrue(HostFixture.await(answer).isEmpty());
        }
    }
}
