/*
 * Drives the launcher window end to end. A class-wide HTTP server answers each request from the
 * shared served map, which every test fills before opening a fresh Updater on the Swing thread and
 * working its buttons, combo box and links. Results are checked by polling, either for a condition
 * or for a JDialog holding a JOptionPane, whose message is read before the dialog is disposed.
 * Port 9999 must be free before each window opens. Cases that need a separate JVM run this class's
 * main through run with a mode argument.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the real launcher window under a display, with the update server played by an HTTP
 * server on 127.0.0.1 that serves what each test puts in {@code served}. Surefire runs it in
 * target/game with the stand-ins from stubs/ on PATH, XDG_DATA_DIRS and ALSA_CONFIG_PATH.
 */
class UpdaterTest {
    /**
     * Put at the news path before each test and compared with the text area's content.
     */
    private static final String NEWS = "The game server opens at noon.\n";
    /**
     * Maps a request path to its body; concurrent because the server thread reads it while test
     * threads change it.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Null when no window is open, which lets close return early.
     */
    private Updater updater;

    @BeforeAll
    static void startUpdateServer() throws IOException {
        // Port 0 lets the system pick a free port; the chosen one goes into updater.url, which run
        // also forwards to child JVMs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404, and the length -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("updater.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @BeforeEach
    void open() throws Exception {
        // Clearing drops entries from earlier tests; the news entry is put back so a new window
        // finds its text.
        served.clear();
        served.put("/news/newseng.txt", NEWS.getBytes(StandardCharsets.UTF_8));
        reopen();
    }

    private void reopen() throws Exception {
        close();
        // Binding throws if the previous window still holds the port, so the test fails here
        // instead of hanging.
        new ServerSocket(9999).close();  // a window still holding the port would wait on its dialog
        SwingUtilities.invokeAndWait(() -> updater = new Updater());
    }

    /** Closes the window the way the window manager does, which frees port 9999. */
    @AfterEach
    void close() throws Exception {
        // Clearing the field first makes repeated calls harmless, since reopen, a test and
        // AfterEach may all call this.
        if (updater == null) return;
        Updater closing = updater;
        updater = null;
        SwingUtilities.invokeAndWait(() -> {
            // dispose alone sends no WINDOW_CLOSING, so each listener gets the event before the
            // window goes.
            for (WindowListener l : closing.getWindowListeners()) {
                l.windowClosing(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING));
            }
            closing.dispose();
        });
    }

    @Test
    void startOpensTheWindowAndRefusesASecondCopy() throws Exception {
        assertTrue(updater.isShowing() && updater.isUndecorated());
        // button throws NoSuchElementException when no button has that text, so the three calls
        // below also assert that the buttons exist.
        assertEquals(7, find(updater, JComboBox.class).get(0).getItemCount());
        assertEquals(9, find(updater, JEditorPane.class).size());
        assertEquals(1, find(updater, JTextArea.class).size());
        button(updater, "Download - Update");
        button(updater, "Enter the game x50");
        button(updater, "X");

        // Runs while this JVM's window holds the port; in "second" mode main prints the dialog
        // text, so stdout must contain it.
        Process second = run("second");
        assertEquals(1, second.exitValue());
        assertTrue(new String(second.getInputStream().readAllBytes()).contains("Updater Is Now Running!"));
    }

    @Test
    void slideshowFadesInAnImage() throws Exception {
        Updater.BackgroundPanel panel = find(updater, Updater.BackgroundPanel.class).get(0);
        // Paints the panel into a transparent 400x350 image and reads the alpha byte of pixel
        // (5,5); 255 means fully opaque.
        BooleanSupplier opaque = () -> {
            BufferedImage shot = new BufferedImage(400, 350, BufferedImage.TYPE_INT_ARGB);
            panel.paintComponent(shot.createGraphics());
            return shot.getRGB(5, 5) >>> 24 == 255;
        };
        assertFalse(opaque.getAsBoolean());
        await(opaque);
    }

    @Test
    void musicLoopsOnTheDefaultOutput() throws Exception {
        // A null mixer info selects the default mixer; the check passes once any of its source
        // lines is a running Clip.
        await(() -> Arrays.stream(AudioSystem.getMixer(null).getSourceLines())
                .anyMatch(line -> line instanceof Clip && ((Clip) line).isRunning()));
    }

    @Test
    void closingTheWindowFreesThePortAndTheXEndsTheProgram() throws Exception {
        // Rebinding right after close proves the port was freed; the "close" run must then end
        // with status 0.
        close();
        new ServerSocket(9999).close();

        assertEquals(0, run("close").exitValue());
    }

    @Test
    void updateUnpacksTheChosenArchive() throws Exception {
        Path unpacked = Paths.get("readme", "notes.txt");
        // The file is removed before its folder, since deleting a folder that still has entries
        // throws.
        Files.deleteIfExists(unpacked);
        Files.deleteIfExists(unpacked.getParent());
        served.put("/readmeeng.zip", zip("readme/notes.txt"));

        // Index 4 is the choice whose archive is served at /readmeeng.zip; the entry's content is
        // its own name, as zip writes it.
        update(4);
        assertEquals("Update Complete", dialog());
        assertEquals("readme/notes.txt", Files.readString(unpacked));
        assertFalse(Files.exists(Paths.get("Readme ENG .txt")));
    }

    @Test
    void updateErrorsEnableTheButtonAgainAndWriteNothingOutside() throws Exception {
        // Nothing is served for index 0, so the download gets a 404 and an error dialog, after
        // which the button must come back.
        update(0);
        assertTrue(dialog().startsWith("Update Error: "));
        await(button(updater, "Download - Update")::isEnabled);

        // The entry name climbs out of the target folder; the update must refuse it and leave the
        // parent folder untouched.
        served.put("/videoeng.zip", zip("../outside.txt"));
        update(5);
        assertEquals("Update Error: Entry is outside of the target dir: ../outside.txt", dialog());
        assertFalse(Files.exists(Paths.get("..", "outside.txt")));
    }

    @Test
    void newsShowsTheServedTextOrAnError() throws Exception {
        JTextArea news = find(updater, JTextArea.class).get(0);
        await(() -> NEWS.equals(news.getText()));

        // With news no longer served, the reopened window must show the error text.
        served.clear();
        reopen();
        JTextArea missing = find(updater, JTextArea.class).get(0);
        await(() -> "Error Loading News".equals(missing.getText()));
    }

    @Test
    void enterTheGameStartsTheClientOrSaysItCannot() throws Exception {
        // On the Unix file system these tests run on, the backslash is part of one file name in
        // the working folder, not a separator.
        Path client = Paths.get("system\\l2.exe");
        Path record = Paths.get("client-started.log");
        Files.deleteIfExists(record);
        Files.deleteIfExists(client);
        Files.createSymbolicLink(client, Paths.get(System.getProperty("basedir"), "stubs", "game-client.sh"));

        SwingUtilities.invokeLater(() -> button(updater, "Enter the game x50").doClick());
        // The record must hold the canonical working folder plus a newline.
        String folder = new File("").getCanonicalPath() + "\n";
        await(() -> folder.equals(read(record)));

        // Without the link, the same click must end in the error dialog.
        Files.delete(client);
        SwingUtilities.invokeLater(() -> button(updater, "Enter the game x50").doClick());
        assertEquals("Error starting client!", dialog());
    }

    @Test
    void aLinkOpensItsAddressInTheBrowser() throws Exception {
        Path record = Paths.get("browser-opened.log");
        Files.deleteIfExists(record);
        JEditorPane site = find(updater, JEditorPane.class).get(0);

        // Delivers a left click at x=10, halfway down the first editor pane, on the Swing thread.
        SwingUtilities.invokeAndWait(() -> site.dispatchEvent(new MouseEvent(site, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 10, site.getHeight() / 2, 1, false, MouseEvent.BUTTON1)));
        await(() -> "https://gameportal.example\n".equals(read(record)));
    }

    /** Runs the launcher in a JVM of its own: "second" answers the dialog of a second copy, "close" presses the X. */
    public static void main(String[] args) throws Exception {
        // The waiting thread starts before Updater.main because main may block on the second-copy
        // dialog.
        if (args[0].equals("second")) {
            new Thread(() -> {
                try {
                    System.out.println(dialog());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        }
        Updater.main(args);
        if (args[0].equals("close")) {
            // Waits until the window shows, then presses its X on the Swing thread.
            await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Updater && w.isShowing()));
            Window window = Arrays.stream(Window.getWindows()).filter(w -> w instanceof Updater).findFirst().get();
            SwingUtilities.invokeLater(() -> button(window, "X").doClick());
        }
    }

    /** Runs main in a JVM of its own and waits for it to end; one that hangs is killed. */
    private static Process run(String mode) throws Exception {
        // Reuses this JVM's java binary and classpath; stderr is merged into stdout so the caller
        // reads both.
        Process launcher = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dupdater.url=" + System.getProperty("updater.url"),
                "UpdaterTest", mode).redirectErrorStream(true).start();
        // A child still running after 60 seconds is killed and awaited, so exitValue has a value
        // to return.
        if (!launcher.waitFor(60, SECONDS)) launcher.destroyForcibly().waitFor();
        return launcher;
    }

    private void update(int index) throws Exception {
        // Selecting and clicking in one task keeps the choice and the click in order on the Swing
        // thread.
        SwingUtilities.invokeAndWait(() -> {
            find(updater, JComboBox.class).get(0).setSelectedIndex(index);
            button(updater, "Download - Update").doClick();
        });
    }

    private static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the archive's end before the bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Returns the message of the dialog that is showing, once there is one, and closes it. */
    private static String dialog() throws InterruptedException {
        // 200 rounds of 50 ms give a dialog about 10 seconds to appear.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Assumes the dialog holds a JOptionPane; the message object is turned into
                    // text.
                    String message = String.valueOf(find((JDialog) w, JOptionPane.class).get(0).getMessage());
                    w.dispose();
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog was shown");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The final check after the loop makes a timeout fail the assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so await keeps polling until it
            // appears.
            return "";
        }
    }

    private static JButton button(Container root, String text) {
        return find(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * Depth-first search of the whole tree below root, descending into matches too; root itself is
     * never included.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }
}
