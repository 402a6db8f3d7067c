/*
 * Drives the emulated browser through its file features: content it cannot show, the download
 * list, saving under a chosen name, the phone's folder browser and form uploads, then lower-level
 * checks of resuming, naming and the multipart body. A one-time setup builds a temporary home with
 * two roots and starts the phone. Every test shares that file system, the running canvas, the
 * window list and the record of messages. Helpers press keys, walk lists and read private fields
 * of the file browser by reflection, and waitDone polls a transfer until it stops. Tests that
 * change the proxy, the retrieval mode or the download folder put them back afterwards, because
 * later tests expect the defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Downloads, saving, the file browser and uploads. The emulator maps file:/// to
 * user.home/.microemulator/filesystem, so this run gets a temporary home: its roots are root1 (the
 * download folder) and card (with docs/ holding two sample files).
 */
public class FilesTest {

    /**
     * The canvas the phone start-up returns; the helpers read its current screen, overlay and
     * display to see what the user would see.
     */
    static GameCanvas canvas;
    /** The folder the emulator maps file:/// to; each subfolder is a root. */
    static File fs;
    /** What the phone was asked to open itself (platformRequest). */
    static final Vector asked = new Vector();

    /**
     * Compared against FormItem.type by focusField to reach the field that opens the file browser,
     * in both the preferences form and the upload form.
     */
    static final int FILE = -375382907;
    /**
     * Compared against FormItem.type to reach the field whose selection sends the upload form.
     */
    static final int SUBMIT = 865021987;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh directory per run, so files left by an earlier run cannot turn expected names
        // into numbered ones.
        File home = Files.createTempDirectory("tsunami-files").toFile();
        fs = new File(home, ".microemulator/filesystem");
        // root1 starts empty as the download folder, while card/docs gets copies of two samples so
        // the browser and upload tests have files to list and send.
        new File(fs, "root1").mkdirs();
        new File(fs, "card/docs").mkdirs();
        Files.copy(sample("local.html").toPath(), new File(fs, "card/docs/local.html").toPath());
        Files.copy(sample("tune.mid").toPath(), new File(fs, "card/docs/tune.mid").toPath());
        System.setProperty("user.home", home.getPath());
        canvas = Phone.startWithServer();
        // Records the text of every message the emulator shows, so a test can check what the phone
        // was asked to open by looking at the last entry.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                asked.addElement(text);
            }
        });
    }

    static File sample(String name) {
        // Relative to the working directory, so the tests must run where stubs/site/files exists.
        return new File("stubs/site/files", name);
    }

    /** The file a transfer writes, in the download folder it was started with. */
    static File written(String folderUrl, FileTransfer ft) {
        return new File(fs, folderUrl.substring("file:///".length()) + ft.fileName);
    }

    static void assertSameBytes(File expected, File actual) throws Exception {
        // Checks existence first so a missing file fails with its path instead of a read error.
        assertTrue(actual + " exists", actual.isFile());
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** Opens a file's address and picks Download in the dialog for content it cannot show. */
    static FileTransfer download(String path) {
        Phone.load(Phone.site(path));
        // One move then select lands on Download, as the three choices in
        // offersWhatToDoWithContentItCannotShow show.
        Phone.key(-3);
        Phone.key(-5);
        // Takes the last window as the new transfer, so nothing else may add a window between the
        // selection and this call.
        return newest();
    }

    static FileTransfer newest() {
        // Fails with an index error on an empty window list.
        return WindowManager.getWindow(WindowManager.windows.size() - 1);
    }

    static void waitDone(final FileTransfer ft) {
        Phone.waitUntil("the download has ended", new Phone.Check() {
            public boolean ok() {
                return !ft.isDownloading();
            }
        });
        // Lets the phone settle after the transfer ends, so the next key press or assertion sees
        // the updated screen.
        Phone.idle();
    }

    /** How often the server stand-in answered this sample file with this status. */
    static int served(String name, int status) {
        // Counts log lines equal to, for example, "GET /files/big.dat -> 206"; a request that
        // carried a query string does not match.
        int n = 0;
        // Holds the log's lock for the whole scan so entries added meanwhile cannot shift the
        // loop.
        synchronized (Phone.server.log) {
            for (int i = 0; i < Phone.server.log.size(); i++)
                if (((String) Phone.server.log.get(i)).equals("GET /files/" + name + " -> " + status))
                    n++;
        }
        return n;
    }

    /** Options, then Go to, then Downloads. */
    static void openDownloads() throws Exception {
        // -6 opens Options from the page; the check below relies on the Downloads list reporting
        // screen type 13.
        Phone.key(-6);
        Phone.menu("Go to");
        Phone.menu("Downloads");
        assertEquals(13, canvas.getCurrentScreen().screenType);
    }

    /** Moves the focus down the download list to the row of this transfer. */
    static void focusRow(FileTransfer ft) {
        // Rows are captioned with d: and the transfer's index in the window list, so a row's
        // caption changes when an earlier transfer is removed.
        String caption = "d:" + WindowManager.windows.indexOf(ft);
        // At most 30 steps down; if the row is never focused the helper fails instead of looping
        // forever.
        for (int i = 0; i < 30; i++) {
            LayoutElement e = canvas.getCurrentScreen().display.getCurrentNode();
            if (e != null && caption.equals(e.getCaption()))
                return;
            Phone.key(-2);
        }
        throw new AssertionError("no row " + caption);
    }

    /** On the focused download row: Options, Actions, then the item. */
    static void action(String item) throws Exception {
        // On a download row, -7 opens its options.
        Phone.key(-7);
        Phone.menu("Actions");
        Phone.menu(item);
    }

    /** Moves the focus down to the form field of this input type. */
    static void focusField(int type) {
        // Same bounded search as focusRow, matching on the input type instead of a caption.
        for (int i = 0; i < 30; i++) {
            LayoutElement e = canvas.getCurrentScreen().display.getCurrentNode();
            if (e instanceof FormItem && ((FormItem) e).type == type)
                return;
            Phone.key(-2);
        }
        throw new AssertionError("no field " + type);
    }

    static Object field(Object o, String name) throws Exception {
        // The field is looked up on FileBrowser, not on the runtime class of o, so only fields
        // declared there work; the overlay passed in must be a FileBrowser.
        Field f = FileBrowser.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The labels of the file browser's rows; row 0 is the folder shown. */
    static String rows() throws Exception {
        // Row 0 holds the folder shown; at the top level its label is empty, so the result starts
        // with a space, as in " card/ root1/".
        TypedValue[] e = (TypedValue[]) field(canvas.overlay, "entries");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < e.length; i++)
            b.append(i == 0 ? "" : " ").append(e[i].label);
        return b.toString();
    }

    /** In the file browser, moves down to the row with this label and selects it. */
    static void choose(String label) throws Exception {
        // The entries are read once; after a selection the browser may show another folder, so the
        // helper returns at once.
        TypedValue[] e = (TypedValue[]) field(canvas.overlay, "entries");
        for (int i = 0; i <= e.length; i++) {
            // The selected index is read anew on each pass because every key press moves it.
            if (label.equals(e[((Integer) field(canvas.overlay, "selectedIndex")).intValue()].label)) {
                // Pressing select on a folder row opens that folder; on a file row it picks the
                // file.
                Phone.key(-5);
                return;
            }
            Phone.key(-2);
        }
        throw new AssertionError("no row " + label + " in " + rows());
    }

    /** Keys typed into the shown text editor. */
    static void type(String keys) {
        // Sends each character as a press and a release to the current displayable, which must be
        // the text editor; "####**2" is what the rename and save tests type to get from
        // "report.txt" to "report2" and from "tune.mid" to "tune2".
        Item ed = (Item) canvas.display.getCurrent();
        for (int i = 0; i < keys.length(); i++) {
            ed.keyPressed(keys.charAt(i));
            ed.keyReleased(keys.charAt(i));
        }
    }

    /** Presses the soft button of the editor's OK command. */
    static void editorOk() {
        // The editor's OK is reached through a soft button carrying an OK command, pressed and
        // released through the J2SE input method.
        Vector sb = DeviceFactory.getDevice().getSoftButtons();
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int i = 0; i < sb.size(); i++) {
            SoftButton b = (SoftButton) sb.elementAt(i);
            if (b.getCommand() != null && b.getCommand().getCommandType() == Command.OK) {
                // The key character is '\0' because the button carries the command, not a typed
                // character.
                im.buttonPressed((J2SEButton) b, '\0');
                im.buttonReleased((J2SEButton) b, '\0');
                Phone.idle();
                return;
            }
        }
        // Reached when no soft button carries an OK command, for example when no editor is shown.
        throw new AssertionError("no OK command");
    }

    // ------------------------------------------------------------------ what the user does

    /** The dialog for content the browser cannot show: cancel, open with the phone, download. */
    @Test
    public void offersWhatToDoWithContentItCannotShow() throws Exception {
        // The window count before the dialog lets the cancel case prove that no transfer was
        // added.
        int windows = WindowManager.windows.size();
        Phone.load(Phone.site("files/notes.dat"));
        ListMenu d = (ListMenu) canvas.overlay;
        assertEquals("application/octet-stream", d.lines[1].trim());
        // Three moves then select ends with choice -1 and no new window, the cancel outcome.
        Phone.key(-3);
        Phone.key(-3);
        Phone.key(-3);
        Phone.key(-5);
        assertEquals(-1, GameCanvas.dialogChoice);
        assertEquals(windows, WindowManager.windows.size());

        Phone.load(Phone.site("files/tune.mid"));
        // Two moves then select asks the phone to open the address itself.
        Phone.key(-3);
        Phone.key(-3);
        Phone.key(-5);
        // The request reaches the message listener asynchronously, so the check waits before
        // reading the last entry.
        Phone.pause(300);
        assertTrue(asked.toString(), asked.lastElement().toString().endsWith(Phone.site("files/tune.mid")));

        Phone.load(Phone.site("files/notes.dat"));
        // Read before the download starts, since written() needs the folder the transfer began
        // with.
        String folder = GameCanvas.filePrefix;
        Phone.key(-3);
        Phone.key(-5);
        assertEquals(1, canvas.getCurrentScreen().menuKind);
        FileTransfer ft = newest();
        assertEquals(windows + 1, WindowManager.windows.size());
        waitDone(ft);
        // State 0 is what a finished transfer reports here; the pause step in managesDownloads
        // sees 1 and the failed redirect sees 2.
        assertEquals(0, ft.getState());
        assertSameBytes(sample("notes.dat"), written(folder, ft));
    }

    /** Downloads in the background with progress, the list and its menus, two files at once. */
    @Test
    public void managesDownloads() throws Exception {
        String folder = GameCanvas.filePrefix;
        // get.bin comes back under the name report.txt, which the transfer takes from the
        // response.
        FileTransfer report = download("files/get.bin");
        waitDone(report);
        assertEquals("report.txt", report.fileName);
        // Not waited for, so big.dat is still running when the list opens.
        FileTransfer big = download("files/big.dat");

        // progress while it runs
        openDownloads();
        focusRow(big);
        // -6 on a row opens the progress box bound to that transfer; its total of 16384 is known
        // before the end, and painting it must not fail.
        Phone.key(-6);
        StorageUsageDialog box = (StorageUsageDialog) canvas.overlay;
        assertSame(big, box.transfer);
        assertTrue(big.isDownloading());
        assertEquals(16384, big.totalSize);
        assertNotNull(Phone.paint());
        // -7 closes the progress box before the row menus are used.
        Phone.key(-7);

        // stop, then resume from the bytes on disk
        focusRow(big);
        action("Pause");
        assertEquals(1, big.getState());
        // The pause must land mid-transfer: more than 0 and fewer than 16384 bytes.
        int stopped = big.transferred;
        assertTrue(stopped > 0 && stopped < 16384);
        // After a second the file on disk still has exactly the paused length, so no writes went
        // on after Pause.
        Phone.pause(1000);
        assertEquals(stopped, written(folder, big).length());
        focusRow(big);
        action("Resume");
        waitDone(big);
        assertEquals(0, big.getState());
        assertEquals(16384, big.transferred);
        // Exactly one 206 answer for big.dat shows the resume asked for the remaining range
        // instead of fetching the whole file.
        assertEquals(1, served("big.dat", 206));
        assertSameBytes(sample("big.dat"), written(folder, big));

        // rename, restart, remove with the file, clear the list without the files
        focusRow(report);
        Phone.key(-7);
        Phone.menu("Rename");
        File before = written(folder, report);
        type("####**2");
        editorOk();
        // The typed keys turn "report.txt" into "report2"; the old file must be gone and the
        // renamed one must keep the same bytes.
        assertEquals("report2", report.fileName);
        assertFalse(before.exists());
        assertSameBytes(sample("get.bin"), written(folder, report));
        // Whole-file answers counted before Restart; exactly one more 200 shows Restart fetched
        // the file again from the start.
        int whole = served("get.bin", 200);
        focusRow(report);
        action("Restart");
        waitDone(report);
        assertEquals(whole + 1, served("get.bin", 200));
        assertSameBytes(sample("get.bin"), written(folder, report));
        focusRow(report);
        // Delete removes both the row and its file.
        action("Delete");
        assertFalse(WindowManager.windows.contains(report));
        assertFalse(written(folder, report).exists());
        // Clear list empties the window list but leaves files on disk, as big.dat shows.
        Phone.key(-7);
        Phone.menu("Clear list");
        assertEquals(0, WindowManager.windows.size());
        assertTrue(written(folder, big).exists());
    }

    /** Delete on a running download stops it; its file does not come back. */
    @Test
    public void deletingARunningDownloadStopsIt() throws Exception {
        String folder = GameCanvas.filePrefix;
        FileTransfer big = download("files/big.dat");
        openDownloads();
        // Waits for the first bytes so Delete hits a transfer that is really running.
        Phone.waitUntil("a part is written", new Phone.Check() {
            public boolean ok() {
                return big.transferred > 0;
            }
        });
        focusRow(big);
        action("Delete");
        assertFalse(WindowManager.windows.contains(big));
        // Two seconds give a still running transfer time to write again; the file must stay
        // absent.
        Phone.pause(2000);
        assertFalse(written(folder, big).exists());
    }

    /** A download redirected to an address that cannot be reached fails; it does not stay at downloading. */
    @Test
    public void aDownloadRedirectedNowhereFails() throws Exception {
        try {
            // Proxy off with retrieval mode 1, the same direct setting resumesFromTheBytesOnDisk
            // uses in its first round.
            CachingHttpLoader.useProxy = false;
            CachingHttpLoader.retrievalMode = 1;
            // The redirect target's port is not a number, so the connection cannot be made; the
            // null name leaves naming to the transfer.
            FileTransfer ft = new FileTransfer(Phone.site("redirect?to=http://127.0.0.1:none/files/notes.dat"), null);
            waitDone(ft);
            // State 2 is the failure the transfer must end in instead of staying at downloading.
            assertEquals(2, ft.getState());
        } finally {
            // Put back in finally so a failed assertion cannot leave later tests without the
            // proxy.
            CachingHttpLoader.useProxy = true;
            CachingHttpLoader.retrievalMode = 0;
        }
    }

    /** Saving content under a name the user chooses. */
    @Test
    public void savesUnderAChosenName() throws Exception {
        String folder = GameCanvas.filePrefix;
        Phone.load(Phone.site("files/tune.mid"));
        // Selecting here opens a text editor holding the file name taken from the address.
        Phone.key(-5);
        Item ed = (Item) canvas.display.getCurrent();
        assertEquals("tune.mid", ed.getText());
        type("####**2");
        editorOk();
        FileTransfer ft = newest();
        waitDone(ft);
        // The typed keys turn "tune.mid" into "tune2", and the bytes must match the sample.
        assertEquals("tune2", ft.fileName);
        assertSameBytes(sample("tune.mid"), written(folder, ft));
    }

    /** The file browser walks roots and folders, opens a phone file, chooses the download folder. */
    @Test
    public void browsesThePhonesFiles() throws Exception {
        Phone.load(Phone.site("files/index.html"));
        Phone.key(-6);
        Phone.menu("Actions");
        Phone.menu("More");
        Phone.menu("Open file");
        // sorted orders the rows after row 0, so the check does not depend on the order the folder
        // is listed in.
        assertEquals(" card/ root1/", sorted(rows()));
        choose("card/");
        assertEquals("/card/ docs/", rows());
        choose("docs/");
        assertEquals("/card/docs/ local.html tune.mid", sorted(rows()));
        // -1 then select goes from docs back up to card, as the row check shows.
        Phone.key(-1);
        Phone.key(-5);
        assertEquals("/card/ docs/", rows());
        choose("docs/");
        choose("local.html");
        Phone.key(-6);
        BrowserScreen b = Phone.waitLoaded();
        assertEquals("file:///card/docs/local.html", b.defaultUrl);
        assertTrue(Phone.text(b).indexOf("opened from the phone's memory card") >= 0);

        Phone.key(-6);
        Phone.menu("View");
        Phone.menu("Preferences");
        // In Preferences the file field opens the same browser to pick the download folder.
        focusField(FILE);
        Phone.key(-5);
        choose("card/");
        choose("docs/");
        // The lister's connection is kept so the test can check that confirming the folder closes
        // it.
        FileConnection open = ((FileLister) field(canvas.overlay, "lister")).connection;
        Phone.key(-6);
        assertFalse(open.isOpen());
        // The second -6 saves the preferences, making card/docs the download folder.
        Phone.key(-6);
        assertEquals("file:///card/docs/", GameCanvas.filePrefix);
        FileTransfer ft = download("files/path.bin");
        waitDone(ft);
        assertSameBytes(sample("path.bin"), new File(fs, "card/docs/" + ft.fileName));
        // Resets the download folder for later tests; this runs only when every assertion above
        // passes.
        GameCanvas.filePrefix = "file:///root1/";
    }

    /** A folder that cannot be listed (gone since the listing) shows no rows; Select goes back up, Cancel closes it. */
    @Test
    public void aFolderThatCannotBeListedLeadsBackUp() throws Exception {
        File gone = new File(fs, "card/gone");
        // Created before the listing so card shows it, then deleted before it is chosen, so its
        // listing fails.
        gone.mkdirs();
        Phone.load(Phone.site("files/index.html"));
        Phone.key(-6);
        Phone.menu("Actions");
        Phone.menu("More");
        Phone.menu("Open file");
        choose("card/");
        gone.delete();
        choose("gone/");
        // With no rows, select goes back up to /card/.
        Phone.key(-5);
        assertTrue(rows(), rows().startsWith("/card/ "));
        FileConnection open = ((FileLister) field(canvas.overlay, "lister")).connection;
        // -7 closes the browser, and its open connection must be closed with it.
        Phone.key(-7);
        assertFalse(open.isOpen());
    }

    static String sorted(String rows) {
        // The limit -1 keeps the empty row 0 label, and sorting from index 1 keeps it first: "
        // root1/ card/" becomes " card/ root1/".
        String[] r = rows.split(" ", -1);
        java.util.Arrays.sort(r, 1, r.length);
        return String.join(" ", r);
    }

    /** A form with two file fields uploads both files, which the stand-in echoes. */
    @Test
    public void uploadsFilesFromAForm() throws Exception {
        Phone.load(Phone.site("files/upload.html"));
        focusField(FILE);
        // Opens the browser from the first file field and picks card/docs/tune.mid; -6 confirms
        // and -2 moves on toward the second field.
        Phone.key(-5);
        choose("card/");
        choose("docs/");
        choose("tune.mid");
        Phone.key(-6);
        Phone.key(-2);
        focusField(FILE);
        Phone.key(-5);
        choose("card/");
        choose("docs/");
        choose("local.html");
        Phone.key(-6);
        focusField(SUBMIT);
        Phone.key(-5);
        String echo = Phone.text(Phone.waitLoaded());
        assertTrue(echo, echo.indexOf("content-type: multipart/form-data; boundary=") >= 0);
        assertTrue(echo, echo.indexOf("note=two files & more") >= 0);
        // 26 bytes is the length the upload test expects for the tune.mid sample, echoed back by
        // the test server.
        assertTrue(echo, echo.indexOf("file doc: tune.mid, 26 bytes") >= 0);
        assertTrue(echo, echo.indexOf("file pic: local.html, " + sample("local.html").length() + " bytes") >= 0);
    }

    // ------------------------------------------------------------------ the rules

    /** A stopped download resumes with Range from the bytes on disk, directly and through the proxy. */
    @Test
    public void resumesFromTheBytesOnDisk() throws Exception {
        String folder = GameCanvas.filePrefix;
        try {
            // Round 0 goes direct with retrieval mode 1; round 1 goes through the proxy with mode
            // 0.
            for (int proxy = 0; proxy < 2; proxy++) {
                CachingHttpLoader.useProxy = proxy == 1;
                CachingHttpLoader.retrievalMode = (byte) (proxy == 1 ? 0 : 1);
                // A distinct name per round keeps the two files apart from each other and from
                // other notes.dat downloads.
                FileTransfer ft = new FileTransfer(Phone.site("files/notes.dat"), "resume" + proxy + ".dat");
                // Added to the window list so resumeWindow can find it by index.
                WindowManager.addWindow(ft);
                waitDone(ft);
                RandomAccessFile f = new RandomAccessFile(written(folder, ft), "rw");
                // Cuts the finished file to 20 bytes, as if it had stopped there; with notes.dat
                // at 69 bytes the resume must fetch the last 49.
                f.setLength(20);
                f.close();
                // Marks it paused so it can be resumed.
                ft.setState(1);
                int partials = served("notes.dat", 206);
                WindowManager.resumeWindow(WindowManager.windows.indexOf(ft));
                waitDone(ft);
                assertEquals(partials + 1, served("notes.dat", 206));
                assertEquals(69, ft.totalSize);
                assertEquals(69, ft.transferred);
                assertSameBytes(sample("notes.dat"), written(folder, ft));
                // Removed so the next round's index lookups see only its own transfer.
                WindowManager.removeWindow(WindowManager.windows.indexOf(ft), true);
            }
        } finally {
            CachingHttpLoader.useProxy = true;
            CachingHttpLoader.retrievalMode = 0;
        }
    }

    /** The name asked for, else Content-Disposition without its path, else the address; never a taken name. */
    @Test
    public void choosesFileNames() throws Exception {
        // The last path segment with the query dropped; an address ending in a slash gives
        // "NewFile".
        assertEquals("pic.jpg", FileTransfer.fileNameFromUrl("http://h/dir/pic.jpg?size=2"));
        assertEquals("NewFile", FileTransfer.fileNameFromUrl("http://h/dir/"));
        // A folder of its own, so files from other tests cannot change which names are free.
        new File(fs, "card/names").mkdirs();
        GameCanvas.filePrefix = "file:///card/names/";
        try {
            // Order matters: the second notes.dat and the second get.bin get "(1)" before the
            // extension because the first copies are already there; path.bin's name loses its
            // path, and a name asked for wins.
            String[][] cases = {
                {"files/notes.dat", null, "notes.dat"},
                {"files/notes.dat", null, "notes(1).dat"},
                {"files/get.bin", null, "report.txt"},
                {"files/get.bin", null, "report(1).txt"},
                {"files/path.bin", null, "evil name.txt"},
                {"files/get.bin", "mine.txt", "mine.txt"},
                {"files/tune.mid?x=1", null, "tune.mid"},
            };
            for (int i = 0; i < cases.length; i++) {
                FileTransfer ft = new FileTransfer(Phone.site(cases[i][0]), cases[i][1]);
                waitDone(ft);
                assertEquals(cases[i][2], ft.fileName);
                // Each file must exist under the expected name in the folder set above.
                assertTrue(new File(fs, "card/names/" + cases[i][2]).isFile());
            }
        } finally {
            GameCanvas.filePrefix = "file:///root1/";
        }
    }

    /**
     * The multipart body built from file:// paths (a file field left empty sends an empty part):
     * raw directly, base64 chunks through the proxy.
     */
    @Test
    public void buildsTheMultipartBody() throws Exception {
        // A name with a space and a body with CRLF, written as ISO-8859-1 so the bytes match the
        // expected body exactly.
        Files.write(new File(fs, "root1/up load.txt").toPath(), "two\r\nlines".getBytes("ISO-8859-1"));
        String form = "note=a+b%26c&minisoyo_bb_doc=" + HtmlUrlCodec.urlEncode("file:///root1/up load.txt") + "&minisoyo_bb_pic=";
        String host = CachingHttpLoader.proxyAddress;
        try {
            for (int proxy = 0; proxy < 2; proxy++) {
                // Bound to loopback on a free port with a backlog of one, for a single request per
                // round.
                ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                CachingHttpLoader.useProxy = proxy == 1;
                CachingHttpLoader.retrievalMode = 1;
                // The proxy address points at the same socket, so the proxied request lands here
                // as well.
                CachingHttpLoader.proxyAddress = "127.0.0.1:" + server.getLocalPort();
                final String[] request = new String[2];
                Thread t = capture(server, request);
                byte[] data = form.getBytes();
                new CachingHttpLoader(null, "http://127.0.0.1:" + server.getLocalPort() + "/up", data, data.length, 2, 0, false);
                // Waits up to five seconds; if nothing came, request[0] stays null and header()
                // fails.
                t.join(5000);
                String head = request[0];
                // Through the proxy the content type travels in the WAProxContentType header
                // instead of Content-Type.
                String type = header(head, proxy == 1 ? "WAProxContentType" : "Content-Type");
                assertTrue(head, type.startsWith("multipart/form-data; boundary="));
                // The boundary is everything after the first '=' of the content type.
                String b = type.substring(type.indexOf('=') + 1);
                String body = request[1];
                if (proxy == 1)
                    body = new String(StubServer.decodeChunks(new ByteArrayInputStream(body.getBytes("ISO-8859-1")), b, null), "ISO-8859-1");
                // The empty pic field still sends a part with its headers and an empty line of
                // content.
                assertEquals("--" + b + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\na b&c\r\n"
                        + "--" + b + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"up load.txt\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\ntwo\r\nlines\r\n"
                        + "--" + b + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n\r\n--" + b + "--\r\n", body);
                // Closed each round so the next round binds a new port.
                server.close();
            }
        } finally {
            CachingHttpLoader.useProxy = true;
            CachingHttpLoader.retrievalMode = 0;
            CachingHttpLoader.proxyAddress = host;
        }
    }

    /** Answers one request on the socket with a small page, keeping its head and body. */
    static Thread capture(final ServerSocket server, final String[] request) {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Accepts one connection only.
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // Reads one byte at a time until the blank line, so no body byte is taken as
                    // part of the head.
                    while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                        head.write(in.read());
                    request[0] = head.toString("ISO-8859-1");
                    // The body length comes from Content-Length; without that header, header()
                    // throws and the error text is kept.
                    byte[] body = new byte[Integer.parseInt(header(request[0], "Content-Length"))];
                    for (int n = 0; n < body.length;)
                        n += in.read(body, n, body.length - n);
                    request[1] = new String(body, "ISO-8859-1");
                    // The answer also carries WAProxResponseCode, so the same reply serves the
                    // direct and the proxied round.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nWAProxResponseCode: 200\r\n"
                            + "Content-Length: 2\r\nConnection: close\r\n\r\nok").getBytes("ISO-8859-1"));
                    s.close();
                } catch (Exception e) {
                    // The error text replaces the head, so the test's assertion message shows what
                    // went wrong.
                    request[0] = e.toString();
                }
            }
        };
        t.start();
        return t;
    }

    static String header(String head, String name) {
        // Matches "Name:" case-insensitively at the start of a line and returns the trimmed rest
        // of the first match: "content-length: 12" gives "12" for Content-Length.
        for (String line : head.split("\r\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        throw new AssertionError("no " + name + " in " + head);
    }
}
