package kz.obmerex.nursign;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Answers the bundle's dialogs as a user would: finds the showing window, types, clicks.
 */
final class Dialogs {

    static final ResourceBundle RU = ResourceBundle.getBundle("kz.obmerex.nursign.messages", Locale.ROOT);

    static String text(String key) {
        return RU.getString(key);
    }

    /** The showing modal dialog whose title is the given text. */
    static Dialog waitTitled(String title) throws Exception {
        return (Dialog) waitWindow(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
    }

    static Window waitWindow(Predicate<Window> match) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && match.test(window)) {
                    Thread.sleep(200);
                    return window;
                }
            }
            Thread.sleep(100);
        }
        StringBuilder seen = new StringBuilder();
        for (Window window : Window.getWindows()) {
            seen.append(' ').append(window.getClass().getSimpleName()).append(window.isShowing() ? "(showing)" : "");
        }
        throw new AssertionError("no such window is showing; windows:" + seen);
    }

    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /** Clicks the button whose text contains the given text. */
    static void click(Container root, String text) throws Exception {
        AbstractButton button = all(root, AbstractButton.class).stream()
                .filter(b -> b.getText() != null && b.getText().contains(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Picks the file in the showing file chooser. */
    static void chooseFile(File file) throws Exception {
        Window window = waitWindow(w -> !all(w, JFileChooser.class).isEmpty());
        JFileChooser chooser = all(window, JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static void cancelFileChooser() throws Exception {
        Window window = waitWindow(w -> !all(w, JFileChooser.class).isEmpty());
        JFileChooser chooser = all(window, JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
    }

    /** Types the password in the showing password dialog and presses OK. */
    static void enterPassword(String password) throws Exception {
        Dialog dialog = waitTitled(text("form.main_dialog.enter_password"));
        JPasswordField field = all(dialog, JPasswordField.class).get(0);
        SwingUtilities.invokeAndWait(() -> field.setText(password));
        click(dialog, text("form.ok_button"));
    }

    /** Reads the text of the showing message dialog with the given title and closes it. */
    static String closeMessage(String title, String closeText) throws Exception {
        Dialog dialog = waitTitled(title);
        String message = all(dialog, JLabel.class).get(0).getText();
        click(dialog, closeText);
        return message;
    }
}
