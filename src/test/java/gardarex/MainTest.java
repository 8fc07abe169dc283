/*
 * Runs the installer end to end. Each test builds a zip in memory and offers it either as a file
 * URL or through a local HTTP server. It then starts MainTest.main in a child JVM whose user.home
 * is the temporary folder and whose PATH begins with the stubs folder. In the child, a Swing timer
 * calls answer every 100 ms, which prints each dialog's title and message and clicks the requested
 * button, or closes the progress window. The parent checks the printed output, the exit code, the
 * product folder and the update log.
 */
package gardarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Each test runs the installer in a child JVM, as main() starts it, since it ends in System.exit. */
public class MainTest {

    /**
     * Path inside the product folder of an executable script; used both as a zip entry name and to
     * find the installed file.
     */
    static final String APP = "Demo For Mac OS X.app/Contents/MacOS/Demo";
    /**
     * When run, the script creates a marker file named after itself plus ".started", so a test can
     * see whether the app was launched.
     */
    static final String APP_SCRIPT = "#!/bin/sh\ntouch \"$0.started\"\n";
    /**
     * Set once in the child so the progress window is closed only once, although answer runs every
     * 100 ms.
     */
    static boolean closing = false;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /* The child JVM: args are the folder that holds the product, the zip's URL and the button to click. */
    public static void main(String[] args) throws Exception {
        // Main's static fields are set before its constructor runs, so the product folder resolves
        // under the temporary folder given as args[0]; location ends with a separator so plain
        // concatenation builds the paths.
        Main.productName = "Demo";
        Main.separator = File.separator;
        Main.location = args[0] + File.separator;
        // Started before the constructor, so it is already polling when the first window appears.
        new Timer(100, e -> answer(args[2])).start();
        new Main("Demo Installer", Main.location + "Demo", Main.location + "Demo" + File.separator + "Extensions", args[1], false);
    }

    static void answer(String button) {
        for (Window w : Window.getWindows()) {
            // The window is closed only once the progress bar has moved above 0, that is during
            // the download, except for "close connecting", which closes before any data arrives.
            if (w instanceof CustomProgress && w.isShowing() && button.startsWith("close") && !closing
                    && (((CustomProgress) w).progressBar.getValue() > 0 || button.equals("close connecting"))) {
                closing = true;
                // After 500 ms the "closed" folder is made first, which the HTTP handler waits
                // for, and then WINDOW_CLOSING is sent, which reaches the listener that
                // CustomProgress was given.
                Timer close = new Timer(500, e -> {
                    new File(Main.location, "closed").mkdir();
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                });
                close.setRepeats(false);
                close.start();
            }
            // A window holding a JOptionPane is taken to be a message dialog that needs an answer.
            List<JOptionPane> panes = find(w, JOptionPane.class);
            if (w.isShowing() && !panes.isEmpty()) {
                for (Window p : Window.getWindows()) {
                    // The width of any slideshow image is printed first, so the parent can see
                    // that a picture was displayed, as in "Picture 32".
                    if (p instanceof CustomProgress && ((CustomProgress) p).imageLabel.getIcon() != null) {
                        System.out.println("Picture " + ((CustomProgress) p).imageLabel.getIcon().getIconWidth());
                    }
                }
                // Prints "title: message", the text the tests match, e.g. "Demo Installer: Install
                // Complete".
                System.out.println(((Dialog) w).getTitle() + ": " + panes.get(0).getMessage());
                for (AbstractButton b : find(w, AbstractButton.class)) {
                    // Every button with the requested text is clicked, and so is OK, so plain
                    // message dialogs are dismissed too.
                    if (b.getText().equals(button) || b.getText().equals("OK")) {
                        b.doClick();
                    }
                }
            }
        }
    }

    /**
     * Depth-first search of the component tree that includes c itself.
     */
    static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /* Pairs of entry name and content; a name ending in "/" is a folder. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at
            // entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // ISO-8859-1 maps each char from 0 to 255 to one byte, so binary data that was
                // turned into a String with the same charset, such as the PNG and big.bin, is
                // written back unchanged.
                zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    String install(byte[] zip, String button) throws Exception {
        // TemporaryFolder.newFile throws if the file already exists, so this works once per test.
        File file = tmp.newFile("Demo_Installer.zip");
        Files.write(file.toPath(), zip);
        return install(file.toURI().toString(), button);
    }

    String install(String url, String button) throws Exception {
        // Runs the same java and classpath; user.home points at the temporary folder so the
        // Desktop link and the update archive land there.
        ProcessBuilder child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"),
                MainTest.class.getName(), tmp.getRoot().getPath(), url, button);
        // Commands run by name through PATH are looked up in the stubs folder first.
        child.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        File output = tmp.newFile("output.txt");
        // Standard output and errors are merged into one file, which also becomes the message of
        // each failed assertion.
        Process process = child.redirectErrorStream(true).redirectOutput(output).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // Kills a child that is still running after 60 s; ended is asserted before exitValue,
        // which would throw for a process that has not exited.
        process.destroyForcibly();
        String printed = read(output);
        assertTrue(printed, ended);
        assertEquals(printed, 0, process.exitValue());
        return printed;
    }

    /**
     * Polls every 100 ms, up to 100 times (about 10 s), stopping early on interrupt, and returns
     * whether the file exists at that point.
     */
    static boolean appears(File file) {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        return file.exists();
    }

    File product(String name) {
        return new File(tmp.getRoot(), "Demo/" + name);
    }

    String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    File archive() {
        // Takes the first entry of the archive folder, so each test expects one archive folder per
        // run.
        return new File(tmp.getRoot(), "DemoUpdateArchive").listFiles()[0];
    }

    String log() throws IOException {
        return read(new File(archive(), "log.txt"));
    }

    /**
     * Sets up a previous install whose README and extension file an update will replace.
     */
    void existingInstall() throws IOException {
        product("Extensions").mkdirs();
        Files.write(product("README.txt").toPath(), "old readme".getBytes());
        Files.write(product("Extensions/plug.txt").toPath(), "old plug".getBytes());
    }

    @Test
    public void freshInstallPutsEachEntryInPlaceAndExits() throws Exception {
        // Besides real files the zip holds folder entries, an empty file and macOS metadata
        // entries (__MACOSX, "._" names, .DS_Store); the listing check shows that none of these
        // end up in the product folder.
        String output = install(zip("Demo For Mac OS X.app/", "", "Demo For Mac OS X.app/Contents/", "",
                "Demo For Mac OS X.app/Contents/MacOS/", "", APP, APP_SCRIPT,
                "Extensions/", "", "Extensions/plug.txt", "plug", "README.txt", "readme", "empty.txt", "",
                "__MACOSX/", "", "__MACOSX/x", "x", "._README.txt", "x", ".DS_Store", "x"), "Exit");
        assertTrue(output.contains("Demo Installer: Install Complete"));
        assertEquals("readme", read(product("README.txt")));
        assertEquals("plug", read(product("Extensions/plug.txt")));
        assertEquals(List.of("Demo For Mac OS X.app", "Extensions", "README.txt"), List.of(product("").list()).stream().sorted().toList());
        assertTrue(product(APP).canExecute());
        assertFalse(product("README.txt").canExecute());
        assertTrue(log().trim().endsWith("Update finished"));
        // Waits half a second and then checks that the app did not start, since Exit was clicked
        // rather than Open.
        Thread.sleep(500);
        assertFalse(product(APP + ".started").exists());
    }

    @Test
    public void openStartsTheInstalledApp() throws Exception {
        // The Desktop folder under the temporary home is where a symbolic link to the app is
        // expected.
        new File(tmp.getRoot(), "Desktop").mkdir();
        install(zip(APP, APP_SCRIPT), "Open Demo");
        assertTrue(appears(product(APP + ".started")));
        assertTrue(Files.isSymbolicLink(new File(tmp.getRoot(), "Desktop/Demo For Mac OS X.app").toPath()));
    }

    @Test
    public void updateKeepsEachReplacedFileInTheArchive() throws Exception {
        existingInstall();
        install(zip("Extensions/", "", "Extensions/plug.txt", "new plug", "README.txt", "new readme"), "Exit");
        assertEquals("new readme", read(product("README.txt")));
        assertEquals("new plug", read(product("Extensions/plug.txt")));
        assertEquals("old readme", read(new File(archive(), "README.txt")));
        assertEquals("old plug", read(new File(archive(), "Extensions/plug.txt")));
    }

    @Test
    public void picturesAreShownNotInstalledAndABadOneIsSkipped() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        // bad.jpg is not an image and a.png is a 32 by 16 PNG; the checks expect the first to be
        // logged as incompatible, the second to be shown, and neither to be installed.
        String output = install(zip("_Pictures/", "", "_Pictures/bad.jpg", "not a picture",
                "_Pictures/a.png", png.toString("ISO-8859-1"), "README.txt", "readme"), "Exit");
        assertTrue(output.contains("Picture 32"));
        assertTrue(log().contains("Incompatible Image File: _Pictures/bad.jpg"));
        assertEquals(List.of("README.txt"), List.of(product("").list()));
    }

    @Test
    public void failedUpdateLeavesTheProductAsItWas() throws Exception {
        existingInstall();
        // "../evil.txt" points outside the product folder; the checks expect the entries written
        // before it to be undone and nothing to be written outside.
        String output = install(zip("added/", "", "added/new.txt", "new", "README.txt", "new readme",
                "../evil.txt", "evil"), "OK");
        assertTrue(output.contains("Demo: Update Failed: "));
        assertTrue(output.contains("The error was:\nArchive entry points outside"));
        assertTrue(log().contains("ERROR: Archive entry points outside"));
        assertFalse(product("added").exists());
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertEquals("old readme", read(product("README.txt")));
    }

    /* "close" closes the window during the download, "close connecting" before the server answers. */
    void closeTheWindow(String button) throws Exception {
        existingInstall();
        // Random bytes with the fixed seed 1 barely compress, so the zip stays about 100000 bytes
        // and its first half is a sizeable partial download.
        byte[] big = new byte[100000];
        new Random(1).nextBytes(big);
        byte[] whole = zip("added/", "", "added/new.txt", "new", "README.txt", "new readme",
                "big.bin", new String(big, StandardCharsets.ISO_8859_1));
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // For "close connecting" the headers are held back until the window has closed, so the
            // installer is still waiting for the response.
            if (button.equals("close connecting")) {
                appears(new File(tmp.getRoot(), "closed"));
            }
            // The full length is announced, but only the first half is sent and flushed; the rest
            // waits until the "closed" marker appears, so the close lands in the middle of the
            // download.
            exchange.sendResponseHeaders(200, whole.length);
            OutputStream out = exchange.getResponseBody();
            out.write(whole, 0, whole.length / 2);
            out.flush();
            appears(new File(tmp.getRoot(), "closed"));
            out.write(whole, whole.length / 2, whole.length - whole.length / 2);
            exchange.close();
        });
        server.start();
        try {
            String output = install("http://localhost:" + server.getAddress().getPort() + "/Demo_Installer.zip", button);
            assertTrue(output.contains("Demo: Update Aborted"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
        assertFalse(product("added").exists());
        assertFalse(product("big.bin").exists());
        assertEquals("old readme", read(product("README.txt")));
    }

    @Test
    public void closingTheWindowDuringTheDownloadRollsBack() throws Exception {
        closeTheWindow("close");
        // The log must record the cancel as well as the aborted message.
        assertTrue(log().contains("User Cancelled Install"));
    }

    @Test
    public void closingTheWindowWhileConnectingAborts() throws Exception {
        closeTheWindow("close connecting");
    }
}
