/*
 * Downloads a zip archive over a URL connection and unpacks it into an install folder, moving any
 * file it would overwrite into a timestamped archive folder and recording each change as an undo
 * step. main derives the product name, folder locations and download address from the running
 * jar's file name and hands them to the constructor, which does the whole install, then makes a
 * desktop shortcut and offers to launch the program. When an error occurs or the progress window
 * is closed, rollBack replays the recorded undo steps newest-first. Each log call comes after
 * logFile is set or checks it for null.
 */
package gardarex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Being a WindowAdapter lets windowClosing act as the cancel handler; the instance is handed to
 * CustomProgress as its third argument.
 */
public class Main extends WindowAdapter {

    /**
     * Set in main to the first word of the jar name; it appears in dialog titles, folder names and
     * script names.
     */
    static String productName;
    final static boolean isUpdate = false;
    static File logFile;
    /**
     * Used both for log timestamps and for each run's archive folder name; dots replace colons so
     * the result is a legal Windows file name.
     */
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss");

    /**
     * Volatile because windowClosing sets it on the event thread while the constructor's loop,
     * running on the main thread, reads it.
     */
    volatile boolean userCancel = false;
    /**
     * Undo steps are appended in the order the changes happen, so rollBack can undo them
     * last-first.
     */
    List<Undo> undoList;
    /**
     * Kept as a field so windowClosing can close it and make a blocked read in the constructor
     * fail.
     */
    ZipInputStream zipStream;
    static String location;
    static String separator;

    /**
     * Exits the JVM once the modal dialog is dismissed, so no caller ever resumes after this call;
     * the exit status is 0 even for errors.
     */
    protected static void errorDialog(String title, String message) {
        JOptionPane.showMessageDialog(null, message, productName + ": " + title, JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }

    /**
     * Opens the file in append mode on each call, so every line is on disk before the next step;
     * write failures are swallowed so logging can never stop the install.
     */
    final static void log(String msg) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(logFile, true);
            fw.write(dateFormat.format(new Date()) + ": " + msg + "\r\n");
        } catch (IOException ex) {
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Example: a jar named "Foo Setup 2.1.jar" becomes "Foo Setup 2.1", the regex split cuts the
     * trailing " 2.1" to give "Foo Setup", the download name becomes "Foo_Setup.zip" and
     * productName becomes "Foo".
     */
    public static void main(String[] args) throws URISyntaxException {
        String jarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
        // Drops the last four characters, which assumes the name ends in ".jar".
        jarFile = jarFile.substring(0, 
                jarFile.length() - 4);
        jarFile = Pattern.compile("\\W?[^A-Za-z]*$").split(jarFile)[0];
        separator = System.getProperty("file.separator");
        String updateURI = "http://dl.updates.example/installer/" + jarFile.replaceAll(" ", "_") + ".zip";
        
        productName = jarFile.split(" |_")[0];
        String exeName, script;
        String[] shortcut, execute;
        // A "/" separator selects the Mac layout; any other separator selects the Windows layout.
        if (separator.equals("/")) {
            location = "/";
            exeName = location + productName + separator + productName + " For Mac OS X.app"; 
            shortcut = new String[]{
                "ln",
                "-s",
                exeName,
                System.getProperty("user.home") + "/Desktop/"
            };
            
            execute = new String[]{
                "open",
                exeName
            };
        } else {
            location = "C:\\";
            exeName = location + productName + separator + productName + " For Windows.exe";        
            // The VBScript creates a .lnk on the user's Desktop pointing at exeName; running it
            // through wscript.exe creates the shortcut.
            script = "Set sh = CreateObject(\"WScript.Shell\")"
                    + "\nSet shortcut = sh.CreateShortcut(\"" + System.getProperty("user.home") + "\\Desktop\\" + productName + " For Windows.lnk\")"
                    + "\nshortcut.TargetPath = \"" + exeName + "\""
                    + "\nshortcut.Save";
            try {
                FileOutputStream fo = new FileOutputStream(new File(location + productName + "MakeShortcut.vbs"));
                fo.write(script.getBytes());
                fo.close();
            } catch (Exception ignore) {}
            shortcut = new String[]{
                "wscript.exe",
                location + productName + "MakeShortcut.vbs",
            };
            
            execute = new String[]{
                exeName,
            };
        }

        // With location "C:\" and product "Foo", the install folder is "C:\Foo" and extensions go
        // to "C:\Foo\Extensions"; the last argument selects the Windows shortcut and launch
        // commands.
        new Main(jarFile, location + productName, location + productName + separator + "Extensions", updateURI, !separator.equals("/"));
    }

    public Main(String jarName, String motelMateFolderLocation, String extensionFolderLocation, String updateZipURL, boolean windows) {
        CustomProgress progressMonitor = new CustomProgress(jarName, "Connecting", this);
        undoList = new ArrayList<Undo>();

        try {
            URL url = new URL(updateZipURL);
            URLConnection connection = url.openConnection();

            // The reported length is the 100% mark for the progress bar.
            int downloadSize = connection.getContentLength();

            // Progress is taken from myStream.getTotalBytes(), so the counting wrapper must sit
            // beneath the buffer and zip streams.
            MyStream myStream = new MyStream(connection.getInputStream());
            BufferedInputStream in = new BufferedInputStream(myStream);

            zipStream = new ZipInputStream(in);

            File motelMateFolder = new File(motelMateFolderLocation);
            File extensionFolder = new File(extensionFolderLocation);
            // The archive sits beside the install folder, for example "C:\FooUpdateArchive".
            File updateFolder = new File(motelMateFolder.getParent(), productName + "UpdateArchive");

            if (!updateFolder.exists()) {
                updateFolder.mkdir();
            }

            // Each run gets its own timestamped subfolder; if it already exists (two runs in the
            // same second), mkdirs returns false and errorDialog ends the program.
            updateFolder = new File(updateFolder, dateFormat.format(new Date()));
            if (!updateFolder.mkdirs()) {
                errorDialog("Folder Creation Error", "Could not create " + productName + "UpdateArchive Folder");
            }

            logFile = new File(updateFolder, "log.txt");

            if (!motelMateFolder.exists()) {
                log(productName + " folder does not exist: Creating");
                if (!motelMateFolder.mkdirs()) {
                    errorDialog("Folder Creation Error", "Could not create " + productName + " Folder");
                }
            }

            progressMonitor.setNote("Downloading and Installing");

            
            ZipEntry entry;
            log("Downloading " + updateZipURL + " and installing into " + motelMateFolderLocation);
            // Each entry is handled under the lock that rollBack also takes, so a cancel can never
            // roll back half of an entry's changes.
            while ((entry = zipStream.getNextEntry()) != null) synchronized (this) {
                if (userCancel) {
                    return;
                }
                // workaround for file included with OS X when creating ZIP with archive utility
                String eName = entry.getName();
                // Skips Finder metadata; the "._" test also skips any entry whose path contains
                // "._" anywhere.
                if (eName.startsWith("__MACOSX")
                        || eName.contains("._")
                        || eName.endsWith(".DS_Store")) {
                    continue;
                }

                // By default, install everything here:
                File folder = motelMateFolder;
                File uFolder = updateFolder;
                /*Entries under "Extensions" at the root are installed inside
                 extensionFolder*/
                File extensionsUpdateFolder = new File(updateFolder, "Extensions");
                if (eName.startsWith("Extensions")) {
                    // New folders are recorded as Delete steps so a rollback removes them again.
                    if (!extensionsUpdateFolder.exists()) {
                        log("Creating Extensions Folder inside " + productName + "UpdateArchive Folder");
                        extensionsUpdateFolder.mkdir();
                        undoList.add(new Delete(extensionsUpdateFolder));
                    }
                    
                    if (!extensionFolder.exists()) {
                        log("Creating Extensions Folder inside " + productName + " Folder");
                        extensionFolder.mkdir();
                        undoList.add(new Delete(extensionFolder));
                    }
                    
                    folder = extensionFolder;
                    uFolder = extensionsUpdateFolder;
                    
                    // Removes the 11 characters of "Extensions/", so "Extensions/Foo/a.jar"
                    // becomes "Foo/a.jar"; the bare "Extensions/" entry becomes "", which
                    // resolveInside accepts as the folder itself.
                    eName = eName.substring(11);
                }

                if (entry.isDirectory()) {
                    // Image folders are never created on disk; their images are only shown in the
                    // progress window.
                    if (eName.startsWith("_Pictures")) {
                        continue;
                    }
                    
                    File dir = resolveInside(folder, eName);
                    if (!dir.exists()) {
                        dir.mkdir();
                        undoList.add(new Delete(dir));
                    }
                } else {
                    // Images are decoded straight from the zip stream; an unreadable one is logged
                    // and skipped rather than failing the install.
                    if (eName.startsWith("_Pictures") && (eName.endsWith(".jpg") || eName.endsWith(".png") || eName.endsWith(".gif"))) {
                        try {
                            log("Adding Image For Display: " + eName);
                            progressMonitor.addImage(ImageIO.read(zipStream));
                        } catch (Exception e) {
                            log("Incompatible Image File: " + eName);
                        }
                        continue;
                    }
                    log("Found compressed file: " + eName);
                    // resolveInside throws for an entry such as "../x" whose canonical path leaves
                    // the folder, which sends control to the rollback handler.
                    File f = resolveInside(folder, eName);
                    if (!f.getParentFile().exists()) {
                        log("Parent folder(s) doesn't exist - creating");
                        f.getParentFile().mkdirs();
                    } else if (f.exists()) {
                        log("File already exists - Preparing to move old file into updateFolder");
                        File b = resolveInside(uFolder, eName);
                        if (!b.getParentFile().exists()) {
                            log("Respective updateFolder path doesn't exist - creating");
                            b.getParentFile().mkdirs();
                            undoList.add(new Delete(b.getParentFile()));
                        }
                        log("Moving file: " + f.getAbsolutePath() + " to: " + b.getAbsolutePath());
                        // A failed move throws, so the install rolls back instead of overwriting a
                        // file it could not back up.
                        if (!f.renameTo(b)) {
                            throw new Exception("Could not move File: " + f.getAbsolutePath() + " to " + b.getAbsolutePath());
                        }
                        f = new File(folder, eName);
                        // This Move is recorded before the Delete added below, so rollback first
                        // deletes the new file and then moves the old one back.
                        undoList.add(new Move(new File(uFolder, eName), new File(folder, eName)));
                    }
                    // Save the new file
                    log("Saving compressed file: " + f.getAbsolutePath());
                    FileOutputStream output = new FileOutputStream(f);
                    int len = 0;
                    byte[] buffer = new byte[4096];
                    // Recorded before any bytes are written so a partial file is also removed by
                    // rollback.
                    undoList.add(new Delete(f));
                    try {
                        while ((len = zipStream.read(buffer)) > 0) {
                            if (userCancel) {
                                // Returning here still runs the finally, which closes the output
                                // file.
                                return;
                            }
                            output.write(buffer, 0, len);
                            // Example: 250,000 of 1,000,000 bytes gives 25; the 100L makes the
                            // product long, so large byte counts cannot overflow before the
                            // division.
                            progressMonitor.setProgress((int) (myStream.getTotalBytes() * 100L / downloadSize));
                        }
                    } finally {
                        output.close();
                    }
                    // An empty entry is deleted and its Delete step, the newest in the list, is
                    // removed with it.
                    if (f.length() == 0) {
                        f.delete();
                        undoList.remove(undoList.size() - 1);
                        continue;
                    }
                    // Zip extraction keeps no Unix permissions, so files in an app bundle's
                    // Contents/MacOS are made executable for every user.
                    if(f.getAbsolutePath().contains("Contents/MacOS/")){
                        f.setExecutable(true, false);
                    }
                }
            }

            progressMonitor.close();
            log("Update finished");
        } catch (Exception ex) {
            // Closing the stream on cancel makes reads throw; windowClosing already rolls back and
            // reports, so nothing more is done here.
            if (userCancel) {
                return;
            }
            ex.printStackTrace();
            try {
                if (logFile != null) {
                    log("ERROR: " + ex.getMessage());
                }
                progressMonitor.setProgress(0);
                progressMonitor.setNote("Rolling Back");
                // Rollback runs before the dialog because errorDialog exits the JVM.
                rollBack();
                progressMonitor.close();
                errorDialog("Update Failed", "An error occurred during update, your " + productName + " has been left unchanged.\n"
                        + "Please contact " + productName + " Support on 0800 000 000.\n"
                        + "The error was:\n"
                        + ex.getMessage());
            } catch (Exception e) {
                // Reached when the rollback or progress updates fail, so both messages are shown.
                if (logFile != null) {
                    log("Critical Error");
                }
                errorDialog("Critical Error", "Please contact " + productName + " Support on 0800 000 000.  "
                        + "Update Failed: " + ex.getMessage() + "  Rollback Failed: " + e.getMessage());
            }
        }
        
        // Reached only after a successful install, since failures exit through errorDialog and a
        // cancel returns early.
        String[] execute;
        String[] shortcut;
        if (windows) {
            String exeName = location + productName + separator + productName + " For Windows.exe";
            execute = new String[]{
                exeName,
            };
            String script = "Set sh = CreateObject(\"WScript.Shell\")"
                    + "\nSet shortcut = sh.CreateShortcut(\"" + System.getProperty("user.home") + "\\Desktop\\" + productName + " For Windows.lnk\")"
                    + "\nshortcut.TargetPath = \"" + exeName + "\""
                    + "\nshortcut.Save";
            try {
                // The shortcut script is written into the install folder and run by wscript.exe
                // below.
                FileOutputStream fo = new FileOutputStream(new File(location + productName + separator + "MakeShortcut.vbs"));
                fo.write(script.getBytes());
                fo.close();
            } catch (Exception ignore) {
            }
            shortcut = new String[]{
                "wscript.exe",
                location + productName + separator + "MakeShortcut.vbs",};
        } else {
            String exeName = location + productName + separator + productName + " For Mac OS X.app";
            shortcut = new String[]{
                "ln",
                "-s",
                exeName,
                System.getProperty("user.home") + "/Desktop/"
            };
            execute = new String[]{
                "open",
                exeName
            };
        }
        try {
            // exec starts the command without waiting for it, so a failing shortcut script goes
            // unnoticed; only a failure to start it is reported.
            Runtime.getRuntime().exec(shortcut);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Could not create Desktop Shortcut: " + ex.getMessage(), productName + ": Alert", JOptionPane.ERROR_MESSAGE);
        }
            
        Object[] options = {"Open " + productName, "Exit"};
        int n = JOptionPane.showOptionDialog(null, "Install Complete", productName + " Installer",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // Any answer but the first button, including closing the dialog, exits without launching.
        if (n != JOptionPane.YES_OPTION) {
            System.exit(0);
        } 
        
        try {
            Runtime.getRuntime().exec(execute);
        } catch (Exception ex) {
            errorDialog("Alert", "Could not open " + productName + ": " + ex.getMessage());
        }
        
        System.exit(0);
    }

    /**
     * Canonical paths resolve ".." and links before comparing; adding the separator stops a base
     * of "/opt/Foo" from accepting "/opt/Foo2/x".
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Archive entry points outside of " + base.getAbsolutePath() + ": " + name);
        }
        return target;
    }

    /**
     * Synchronized with the constructor's entry loop, and walks the list newest-first so later
     * changes are undone before the earlier ones they depend on.
     */
    protected synchronized void rollBack() {
        int size = undoList.size();
        for (int x = size - 1; x > -1; x--) {
            undoList.get(x).execute();
        }
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // The flag is set first so the constructor returns quietly instead of reporting the forced
        // stream failure as an error.
        userCancel = true;
        try {
            if (zipStream != null) {
                zipStream.close();
            }
        } catch (IOException ex) {
        }
        if (logFile != null) {
            log("User Cancelled Install");
        }
        // Waits for the lock the current entry holds; closing the stream makes that entry's read
        // fail and release it.
        rollBack();
        e.getWindow().setVisible(false);
        errorDialog("Update Aborted", "User cancelled during update, your " + productName + " has been left unchanged.\n");
    }
}
