/*
 * Runs the player applet through init, start, paint, input events and stop against a Host that
 * serves as both its AppletStub and AppletContext, supplying page parameters, a temporary folder
 * as code base and a status string the test can poll. Content files are written into that folder,
 * or into a jar in it, and started() waits until the engine's status ends in " files", so
 * assertions run only after loading. Rendering is checked by painting into an offscreen 320 x 240
 * image and sampling pixels, and printed output is checked by capturing System.out for each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the applet as a page would: Host plays the browser's part, the engine is what the applet loads by name.
public class PlayerTest {
    /**
     * Colours as 24-bit RGB with alpha removed, matching what pixel() returns; a content file
     * whose first three bytes are 255, 0, 0 paints RED.
     */
    private static final int RED = 0xff0000, BLUE = 0x0000ff;

    /**
     * Every file a test writes lives here, so no content file carries over into another test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Replaced by each applet() call, so when a test makes several players, status assertions read
     * the latest one.
     */
    private Host host;
    /**
     * Kept so that restoreOutput can put the real stream back after captureOutput has redirected
     * it.
     */
    private PrintStream stdout = System.out;
    /**
     * Collects everything printed during one test, including the engine's log lines and the
     * scripts JSObject prints.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Answers as the page: parameters come from the params map, the document base and code base
     * are both the temporary folder, and only status and showDocument with a target are recorded;
     * lookups of other applets, audio clips and streams give null.
     */
    static class Host implements AppletStub, AppletContext {
        Map<String, String> params = new HashMap<String, String>();
        URL codeBase;
        /**
         * Starts empty rather than null so the endsWith check in started() cannot throw before the
         * first status; volatile because started() polls it in a loop while the player may write
         * it from another thread.
         */
        volatile String status = "";
        /**
         * Holds the URL and target joined by a space, as the menu test expects with target _blank.
         */
        String shown;

        public boolean isActive() { return true; }
        public URL getDocumentBase() { return codeBase; }
        public URL getCodeBase() { return codeBase; }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return null; }
        public void showDocument(URL url) { }
        public void showDocument(URL url, String target) { shown = url + " " + target; }
        public void showStatus(String s) { status = s; }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return null; }
    }

    @Before
    public void captureOutput() {
        // Autoflush makes each println reach the buffer at once, before assertions read
        // out.toString().
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    // an applet on a 320 x 240 stage, initialised with the given page parameters
    private WireFusion_Player applet(String... params) throws Exception {
        // A new Host for each applet, so parameters from an earlier call never leak into this one.
        host = new Host();
        // The code base is the temporary folder as a file: URL, so a base of "" or "content/"
        // resolves to files written by file().
        host.codeBase = dir.getRoot().toURI().toURL();
        host.params.put("width", "320");
        host.params.put("height", "240");
        // Parameters come as name, value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            host.params.put(params[i], params[i + 1]);
        }
        WireFusion_Player player = new WireFusion_Player();
        player.setStub(host);
        // addNotify gives the frame and applet peers without making the frame visible, so events
        // can be dispatched but popups fail with "parent not showing on screen".
        Frame frame = new Frame();
        frame.add(player);
        frame.addNotify();
        player.setSize(320, 240);
        // init runs without start, so applet() returns a player that has not started its engine.
        player.init();
        return player;
    }

    // starts the applet and waits until the engine says how many files it got
    private WireFusion_Player started(String... params) throws Exception {
        WireFusion_Player player = applet(params);
        player.start();
        // Polls every 50 ms for at most 200 rounds, about 10 seconds; on timeout it returns anyway
        // and the later assertions fail instead.
        for (int i = 0; i < 200 && !host.status.endsWith(" files"); i++) {
            Thread.sleep(50);
        }
        return player;
    }

    /**
     * Values are cast to bytes, so 255 is stored as -1; the parent folder is created first for
     * names like content/a.dat.
     */
    private File file(String name, int... bytes) throws Exception {
        File file = new File(dir.getRoot(), name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Paints a fresh image on each call and masks off alpha, so for example 0xffff0000 comes back
     * as 0xff0000, which is RED.
     */
    private static int pixel(WireFusion_Player player, int x, int y) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        player.paint(image.getGraphics());
        return image.getRGB(x, y) & 0xffffff;
    }

    /**
     * Compared as sets, so it passes whichever order the two files were painted in; y 60 and y 180
     * are the middles of the two 120-row stripes that two files give on a 240-row stage.
     */
    private static void assertStripes(WireFusion_Player player) {
        assertEquals(new HashSet<Integer>(Arrays.asList(RED, BLUE)),
                new HashSet<Integer>(Arrays.asList(pixel(player, 10, 60), pixel(player, 10, 180))));
    }

    private void rightClick(WireFusion_Player player) {
        player.dispatchEvent(new MouseEvent(player, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, true));
    }

    @Test
    public void loadingScreenShowsColourAndJarImagesRevealedByProgress() throws Exception {
        // The x probes 100 and 220 lie on either side of the stage's middle, so with setP(50) the
        // left one is expected revealed and the right one not.
        WireFusion_Player player = applet("bgcolor", "336699");
        player.setP(50);
        assertEquals(0x336699, pixel(player, 5, 5));
        assertEquals(0x000080, pixel(player, 100, 120));
        assertEquals(0xc0c0c0, pixel(player, 220, 120));
        assertEquals(0xffffff, pixel(applet(), 5, 5));
    }

    @Test
    public void listedFilesReachTheEngine() throws Exception {
        file("content/a.dat", 255, 0, 0);
        file("content/b.dat", 0, 0, 255);
        // The files list has a space after the comma, which the player is expected to tolerate.
        WireFusion_Player player = started("base", "content/", "files", "a.dat, b.dat");
        assertEquals("2 files", host.status);
        assertStripes(player);
    }

    @Test
    public void jarBaseIsReadThroughJarUrl() throws Exception {
        ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(dir.getRoot(), "content.jar")));
        for (String name : new String[] {"a.dat", "b.dat"}) {
            jar.putNextEntry(new ZipEntry(name));
            // Written as signed bytes, with -1 standing for 255, so a.dat paints red and b.dat
            // blue.
            jar.write(name.equals("a.dat") ? new byte[] {-1, 0, 0} : new byte[] {0, 0, -1});
        }
        jar.close();
        assertStripes(started("base", "content.jar", "files", "a.dat,b.dat"));
        // The engine prints the code base URL it was given, so this shows the content came through
        // a jar: URL.
        assertTrue(out.toString().contains("from jar:file:"));
    }

    @Test
    public void cacheServesLaterPlayersButKeepsNoFileOverItsSize() throws Exception {
        File small = file("small.dat", 255, 0, 0);
        // A 3-byte and a 2048-byte file; with cachesize 1 the test expects the small one to be
        // cached and the large one not.
        File large = file("large.dat", new int[2048]);
        started("base", "", "files", "small.dat", "cachesize", "1");
        started("base", "", "files", "large.dat", "cachesize", "1");
        assertEquals("1 files", host.status);
        // Once both files are deleted, only the cache can supply content to the third player.
        small.delete();
        large.delete();
        WireFusion_Player player = started("base", "", "files", "small.dat,large.dat", "cachesize", "1");
        // Only small.dat comes back, so one file fills the whole stage and 10,10 is red.
        assertEquals("1 files", host.status);
        assertEquals(RED, pixel(player, 10, 10));
    }

    @Test
    public void mouseAndKeysReachTheEngine() throws Exception {
        file("a.dat", 255, 0, 0);
        WireFusion_Player player = started("base", "", "files", "a.dat");
        // The engine whitens an 8 x 8 square around the press, clamped inside the stage; here it
        // spans 96 to 103 by 56 to 63, which covers 100,60.
        player.dispatchEvent(new MouseEvent(player, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 100, 60, 1, false));
        assertEquals(0xffffff, pixel(player, 100, 60));
        player.processKeyEvent(new KeyEvent(player, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Q, 'q')); // no focus owner off screen
        assertEquals("key q", host.status);
    }

    @Test
    public void pageMessagesReachTheEngine() throws Exception {
        // send reaches the engine, which echoes the name and message as the status.
        started("base", "").send("page", "hello");
        assertEquals("page: hello", host.status);
    }

    @Test
    public void menuOpensAboutPageUnlessNomenu() throws Exception {
        WireFusion_Player player = applet("base", "");
        // Item 0 is expected to be the about entry, and its action should open the page in target
        // _blank.
        MenuItem item = player.getPopup().getItem(0);
        item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
        assertEquals("http://www.example.com/ _blank", host.shown);
        try {
            rightClick(player);
            throw new AssertionError("the menu was not shown");
        } catch (RuntimeException e) {
            assertEquals("parent not showing on screen", e.getMessage()); // the frame is not on screen
        }
        // With nomenu set, a right click must not try to show the popup, so no exception escapes.
        rightClick(applet("base", "", "nomenu", ""));
    }

    @Test
    public void stopStopsTheEngine() throws Exception {
        started("base", "").stop();
        // The engine logs when it stops, so this line shows that stop() was passed on.
        assertTrue(out.toString().contains("NGEngine: stopped"));
    }

    @Test
    public void missingBaseAndFilesFallBack() throws Exception {
        started();
        // Without base or files, the test expects a printed "Invalid base URL" and a start with no
        // content.
        assertTrue(out.toString().contains("Invalid base URL"));
        assertEquals("0 files", host.status);
        file("content.dat", 0, 0, 255);
        // With base "" and no files list, content.dat is expected to load by default; a single
        // file fills the stage, so the centre is blue.
        assertEquals(BLUE, pixel(started("base", ""), 160, 120));
    }

    @Test
    public void pageScriptsGetProgressAndTheMacMenuScriptOnce() throws Exception {
        file("a.dat", 255, 0, 0);
        started("base", "", "files", "a.dat", "onprogress", "progress");
        // JSObject prints each call as name(args), so onprogress=progress appears as progress(75)
        // and progress(100) lines.
        assertTrue(out.toString().contains("progress(75)\n"));
        assertTrue(out.toString().contains("progress(100)\n"));
        String os = System.getProperty("os.name"), vendor = System.getProperty("java.vendor");
        // These os.name and java.vendor values apply only to the next player and are restored in
        // finally, even if a click throws.
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("java.vendor", "Oracle Corporation");
        try {
            WireFusion_Player player = applet("base", "", "nomenu", "");
            rightClick(player);
            rightClick(player);
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("java.vendor", vendor);
        }
        String script = "document.oncontextmenu=function(){return false;}\n";
        // Equal first and last indexes mean the script was printed at most once despite two right
        // clicks, and the contains check then requires exactly once.
        assertEquals(out.toString().indexOf(script), out.toString().lastIndexOf(script));
        assertTrue(out.toString().contains(script));
    }
}
