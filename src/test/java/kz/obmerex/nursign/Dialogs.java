package kz.obmerex.nursign;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Answers the bundle's dialogs as a user would: finds the showing window, types, clicks.
 */
final class Dialogs {

    static final ResourceBundle RU = bundle("ru");

    static String text(String key) {
        return RU.getString(key);
    }

    /** The bundle of a "lang" setting, looked up as the module does (no fallback to the JVM's locale). */
    static ResourceBundle bundle(String lang) {
        return ResourceBundle.getBundle("kz.obmerex.nursign.messages", new Locale(lang),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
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
        SwingUtilities.invokeAndWait(button(root, b -> b.getText() != null && b.getText().contains(text))::doClick);
    }

    static AbstractButton button(Container root, Predicate<AbstractButton> match) {
        return all(root, AbstractButton.class).stream().filter(match).findFirst()
                .orElseThrow(() -> new AssertionError("no such button"));
    }

    /** Clicks without waiting, for buttons whose action opens a modal dialog. */
    static void clickLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Right-clicks the component and clicks the item of the context menu it opens. */
    static void clickPopupItem(Component component, String item) throws Exception {
        SwingUtilities.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        Window window = waitWindow(w -> all(w, JMenuItem.class).stream().anyMatch(m -> m.isShowing() && item.equals(m.getText())));
        AbstractButton menuItem = button(window, b -> b instanceof JMenuItem && b.isShowing() && item.equals(b.getText()));
        SwingUtilities.invokeAndWait(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            menuItem.doClick();
        });
    }

    /** Picks the file in the showing file chooser; returns the chooser's title. */
    static String chooseFile(File file) throws Exception {
        Window window = waitWindow(w -> !all(w, JFileChooser.class).isEmpty());
        JFileChooser chooser = all(window, JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        return ((Dialog) window).getTitle();
    }

    static void cancelFileChooser() throws Exception {
        Window window = waitWindow(w -> !all(w, JFileChooser.class).isEmpty());
        JFileChooser chooser = all(window, JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
    }

    /** Types the password in the showing password dialog and presses OK. */
    static void enterPassword(String password) throws Exception {
        enterPassword(RU, password);
    }

    /** As enterPassword, with the dialog in the bundle's language. */
    static void enterPassword(ResourceBundle bundle, String password) throws Exception {
        Dialog dialog = waitTitled(bundle.getString("form.main_dialog.enter_password"));
        JPasswordField field = all(dialog, JPasswordField.class).get(0);
        SwingUtilities.invokeAndWait(() -> field.setText(password));
        click(dialog, bundle.getString("form.ok_button"));
    }

    /** Reads the text of the showing message dialog with the given title and closes it. */
    static String closeMessage(String title, String closeText) throws Exception {
        Dialog dialog = waitTitled(title);
        String message = all(dialog, JLabel.class).get(0).getText();
        click(dialog, closeText);
        return message;
    }
}
