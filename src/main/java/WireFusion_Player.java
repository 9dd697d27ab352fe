/*
 * Applet that downloads a list of data files while showing a progress screen, then creates a
 * rendering engine from a class name and hands it the data, with itself as host. start() launches
 * a loader thread that runs run(). stop() stops the engine and clears that thread field, which
 * run() polls so it can abandon a download. Downloaded bytes go into a static cache keyed by full
 * URL text, so later starts can reuse them. paint() switches from the loading screen to engine
 * output once the engine supplies a frame image or a pixel scene. AWT input events are converted
 * to old-style Events and forwarded to the engine.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class WireFusion_Player extends Applet implements WFPlayer, Runnable, ActionListener {
    /**
     * Created in run() and cleared by stop(); input events and send() reach the engine only while
     * this is non-null.
     */
    private NGInterface engine;
    /**
     * Set by start(), and cleared by stop() or at the end of run(); run() treats a null value as a
     * request to cancel.
     */
    private Thread loader;
    /**
     * Loading percentage, used as the reveal width of the foreground image; downloads keep it in 0
     * to 75, and stop() forces 100.
     */
    private int progress;
    private Image background;
    private Image foreground;
    /**
     * Off-screen image for the loading screen; paint uses it while it is non-null, and updateScene
     * clears it once the engine's scene takes over.
     */
    private Image buffer;
    private int width;
    private int height;
    private URL baseUrl;
    private PopupMenu popupMenu;
    /**
     * Backs sceneImage with the engine's pixel array, so changed regions can be pushed to the
     * image without rebuilding it.
     */
    private MemoryImageSource pixelSource;
    private Image sceneImage;
    private Image frameImage;
    /**
     * Set by setScene so that the next updateScene call drops the loading screen once.
     */
    private boolean sceneChanged;
    /**
     * Static, so downloaded bytes survive start/stop cycles and are shared by every instance from
     * the same class loader; keys are base URL text plus file name.
     */
    private static Hashtable cache;
    /**
     * Guards runScript so the page script is attempted at most once per instance.
     */
    private boolean scriptStarted;

    public PopupMenu getPopup() {
        return this.popupMenu;
    }

    public Image getImage(URL url) {
        return super.getImage(url);
    }

    public void showDocument(URL url, String target) {
        this.getAppletContext().showDocument(url, target);
    }

    public String getParameter(String name) {
        return super.getParameter(name);
    }

    public Container getCmp() {
        return this;
    }

    /**
     * Acts only when the value changes, so the script call and the repaint are not repeated. If a
     * named parameter is set, its value is called as a window-level JavaScript function with the
     * percentage as a string; any scripting failure is swallowed.
     */
    public void setP(int value) {
        if (this.progress != value) {
            this.progress = value;
            String name = this.getParameter(decode("dNrO\005lRgN\031"));
            try {
                if (name != null) {
                    JSObject.getWindow(this).call(name, new String[]{String.valueOf(value)});
                }
            } catch (Exception exception) {
            }

            this.repaint();
        }
    }

    /**
     * Reads configuration from applet parameters before start() runs: the base URL for data files,
     * the stage size and the two loading-screen images.
     */
    public void init() {
        this.enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        this.popupMenu = new PopupMenu();
        MenuItem menuItem = new MenuItem(decode("JBmH\036%\016,"));
        menuItem.addActionListener(this);
        this.popupMenu.add(menuItem);
        this.add(this.popupMenu);
        try {
            // If the parameter ends with a fixed suffix, the URL is built by wrapping the code
            // base plus the parameter text in fixed prefix and suffix strings; otherwise the
            // parameter is resolved against the code base. A failure only prints a message and
            // leaves baseUrl null.
            String param = this.getParameter(decode("iAqX"));
            if (param.endsWith(decode("%JcO"))) {
                param = decode("aAp\007") + this.getCodeBase() + param + decode("*\017");
                this.baseUrl = new URL(param);
            } else {
                this.baseUrl = new URL(this.getCodeBase(), this.getParameter(decode("iAqX")));
            }
        } catch (Exception exception) {
            System.out.println(decode("BNt\134\006bD\042_\013xE\042h8G"));
        }
        // Both size parameters must be present and numeric, because Integer.parseInt throws on
        // null or bad text and nothing here catches it.
        this.width = Integer.parseInt(this.getParameter(decode("|IfI\002")));
        this.height = Integer.parseInt(this.getParameter(decode("cEkZ\002\177")));
        this.buffer = this.createImage(this.width, this.height);
        try {
            // When an image parameter is missing, a fixed default path is used instead.
            String backgroundUrl = this.getParameter(decode("gOcY\010l"));
            String foregroundUrl = this.getParameter(decode("gOcY\014l"));
            if (backgroundUrl == null) {
                backgroundUrl = decode("gOcY\010l\016eT\014");
            }
            if (foregroundUrl == null) {
                foregroundUrl = decode("gOcY\014l\016eT\014");
            }
            this.background = this.getImage(backgroundUrl);
            this.foreground = this.getImage(foregroundUrl);
            MediaTracker mediaTracker = new MediaTracker(this);
            mediaTracker.addImage(this.background, 0);
            mediaTracker.addImage(this.foreground, 1);
            // Blocks until both images finish loading or fail, so the first paint can centre them
            // using their real sizes; an interruption is ignored.
            mediaTracker.waitForAll();
        } catch (Exception exception) {
        }
    }

    /**
     * Skips the default clear-then-paint cycle because paint redraws the whole area, which avoids
     * flicker.
     */
    public final void update(Graphics g) {
        this.paint(g);
    }

    /**
     * Prefers an image packaged with this class and reads the whole resource into memory. If that
     * fails, for example because the resource is absent, it loads the path relative to baseUrl
     * instead.
     */
    public Image getImage(String path) {
        try {
            DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            byte[] dataArray = new byte[inputStream.available()];
            inputStream.readFully(dataArray);
            inputStream.close();
            return Toolkit.getDefaultToolkit().createImage(dataArray);
        } catch (Exception exception) {
            return super.getImage(this.baseUrl, path);
        }
    }

    public void run() {
        Thread.currentThread().setPriority(4);
        Vector data = new Vector();
        try {
            // The file list is comma-separated, with a default used when the parameter is absent.
            // Cached files are appended to data at once; the rest are queued for download.
            String fileList = this.getParameter(decode("mInX\031"));
            if (fileList == null) {
                fileList = decode("hOlI\017eT,Y\013\177");
            }
            Hashtable table = new Hashtable();
            StringTokenizer tokenizer = new StringTokenizer(fileList, ",");
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken().trim();
                String key = this.baseUrl.toExternalForm() + token;
                byte[] cachedData = (byte[]) cache.get(key);
                if (cachedData == null) {
                    table.put(key, new URL(this.baseUrl, token));
                    continue;
                }
                data.addElement(cachedData);
            }
            // Uncached files are fetched in Hashtable enumeration order and appended after the
            // cached ones.
            int index = -1;
            int max = table.size();
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                int count = 0;
                ++index;
                String url = (String) keys.nextElement();
                URLConnection connection = ((URL) table.get(url)).openConnection();
                // Disabling URL caches makes each fetch read fresh bytes from the server.
                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                int contentLength = connection.getContentLength();
                int bytesRead = 0;
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[2048];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                while ((bytesRead = inputStream.read(buffer, 0, 2048)) != -1) {
                    if (this.loader == null) {
                        inputStream.close();
                        return;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    count += bytesRead;
                    // Downloads map to 0 to 75 percent: finished files add index*75/max, and the
                    // current file adds its share of 75/max. With max 2, index 1, contentLength
                    // 1000 and count 500, that gives 37 + 18 = 55. When the length is unknown, the
                    // current file adds 0.
                    this.setP(index * 75 / max + (contentLength > 0 ? count * 75 / (contentLength * max) : 0));
                    this.repaint();
                }
                inputStream.close();
                byte[] result = outputStream.toByteArray();
                data.addElement(result);
                // The default cache budget is 2097152 bytes. A numeric parameter in kilobytes
                // overrides it; a missing or bad value keeps the default.
                int limit = 2097152;
                try {
                    limit = (int) (1024.0 * Integer.parseInt(this.getParameter(decode("hAaU\017xIxX"))));
                } catch (Exception exception) {
                }
                int size = result.length;
                // A file larger than the whole budget is never cached.
                if (size <= limit) {
                    int total = 0;
                    // Walks the existing entries and sums their sizes. Once the running total
                    // exceeds the room left for the new file, that entry and each later one are
                    // removed. With a 2048-byte budget, a 1000-byte file and two 600-byte entries,
                    // the second entry brings the total to 1200, which is above 1048, so it is
                    // dropped.
                    Enumeration enumeration = cache.keys();
                    while (enumeration.hasMoreElements()) {
                        String key = (String) enumeration.nextElement();
                        total += ((byte[]) cache.get(key)).length;
                        if (total > limit - size) {
                            cache.remove(key);
                        }
                    }
                    cache.put(url, result);
                }
            }
        } catch (Exception exception) {
            // Any failure ends downloading, but the engine is still started with whatever data was
            // gathered. The stack trace is suppressed only for a missing file when the code base
            // has no host, as when the applet runs from local files.
            if (!(exception instanceof FileNotFoundException) || super.getCodeBase().getHost() != null && !super.getCodeBase().getHost().equals("")) {
                exception.printStackTrace();
            }
        }
        Thread.currentThread().setPriority(3);
        try {
            // The engine class is named by a decoded string and must implement NGInterface with a
            // public no-argument constructor. The loader checks before and after engine.start stop
            // the engine if stop() ran in the meantime.
            this.engine = (NGInterface) Class.forName(decode("EgGS\015bNg")).newInstance();
            if (this.loader == null) {
                this.stop();
                return;
            }
            // Passes the applet's current size rather than the width and height parameters.
            this.engine.start(data, this.getSize().width, this.getSize().height, this.baseUrl, this, true);
            if (this.loader == null) {
                this.stop();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Marks loading as finished, so a later stop() only stops the engine.
        this.loader = null;
    }

    /**
     * Centres the image on the stage and clips its right edge, revealing only that percentage from
     * the left. On a 400-wide stage with a 200-wide image, x is 100, and 50 percent clips at 200,
     * showing the left half. clipRect narrows any existing clip, which is why paint resets the
     * clip before drawing the foreground.
     */
    private void drawCentered(Graphics graphics, Image image, int percentage) {
        int imageWidth = image.getWidth(this);
        int imageHeight = image.getHeight(this);
        int x = (this.width - imageWidth) / 2;
        int y = (this.height - imageHeight) / 2;
        graphics.clipRect(0, 0, x + imageWidth * percentage / 100, y + imageHeight);
        graphics.drawImage(image, x, y, null);
    }

    public void showTxt(String status) {
        this.showStatus(status);
    }

    /**
     * While a frame is set, paint draws it centred in place of the loading screen or the pixel
     * scene.
     */
    public void show(Image scene) {
        this.frameImage = scene;
        this.repaint();
    }

    public void setScene(int[][] data, int width, int height) {
        // Uses only data[0] as the pixel array, as 24-bit RGB with masks 0xFF0000, 0xFF00 and 0xFF
        // and a scanline length of width. Animated mode with partial updates lets updateScene push
        // just the changed rectangles.
        this.pixelSource = new MemoryImageSource(width, height, new DirectColorModel(24, 16711680, 65280, 255), data[0], 0, width);
        this.pixelSource.setAnimated(true);
        this.pixelSource.setFullBufferUpdates(false);
        this.sceneChanged = true;
        this.sceneImage = this.createImage(this.pixelSource);
    }

    /**
     * Elements must be Rectangles, and setScene must have run first, because pixelSource is used
     * unconditionally.
     */
    public void updateScene(Vector rects) {
        int count = rects.size();
        for (int i = 0; i < count; ++i) {
            Rectangle rect = (Rectangle) rects.elementAt(i);
            this.pixelSource.newPixels(rect.x, rect.y, rect.width, rect.height);
        }
        // On the first update after setScene, clearing frameImage and buffer makes paint fall
        // through to sceneImage from then on.
        if (this.sceneChanged) {
            this.frameImage = null;
            this.buffer = null;
            this.sceneChanged = false;
            this.repaint();
        }
    }

    /**
     * Picks one layer in priority order: an engine frame, the loading screen in buffer, or the
     * pixel scene.
     */
    public final synchronized void paint(Graphics g) {
        if (g != null) {
            if (this.frameImage != null) {
                this.drawCentered(g, this.frameImage, 100);
            } else if (this.buffer != null) {
                boolean hasBothImages = this.background != null && this.foreground != null;
                Graphics bufferGraphics = this.buffer.getGraphics();
                Color backgroundColor = Color.white;
                // An optional parameter gives the background colour as hexadecimal RGB; an invalid
                // value throws NumberFormatException out of paint.
                String bgColor = this.getParameter(decode("iGaR\006dR"));
                if (bgColor != null) {
                    backgroundColor = new Color(Integer.parseInt(bgColor, 16));
                }
                bufferGraphics.setColor(backgroundColor);
                bufferGraphics.fillRect(0, 0, this.width, this.height);
                // The images are drawn only when both exist; otherwise the loading screen is just
                // the fill colour.
                if (hasBothImages) {
                    this.drawCentered(bufferGraphics, this.background, 100);
                }
                if (this.buffer != null) {
                    if (hasBothImages) {
                        // Resets the clip narrowed by the background's drawCentered, so the
                        // foreground's progress clip starts from the full stage.
                        bufferGraphics.setClip(0, 0, this.width, this.height);
                        this.drawCentered(bufferGraphics, this.foreground, this.progress);
                    }
                    g.drawImage(this.buffer, 0, 0, null);
                }
                bufferGraphics.dispose();
            } else {
                g.drawImage(this.sceneImage, 0, 0, this);
            }
        }
    }

    /**
     * Stops and drops the engine. Clearing loader makes a running run() return at its next check.
     * progress is set directly rather than through setP, so no script call or repaint happens.
     */
    public void stop() {
        if (this.engine != null) {
            this.engine.stop();
            this.engine = null;
        }
        this.loader = null;
        this.progress = 100;
    }

    /**
     * Each start launches a fresh loader thread; files fetched in earlier runs come from the
     * static cache.
     */
    public void start() {
        this.loader = new Thread(this);
        this.loader.start();
    }

    /**
     * Handles the single popup menu item by opening a fixed decoded URL in a fixed decoded target
     * frame; a malformed URL or a browser error is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            URL url = new URL(decode("cTvMP$\017uJ\035%Ez\134\007{Lg\023\011dM-"));
            String target = decode("TBn\134\004`");
            this.getAppletContext().showDocument(url, target);
        } catch (Exception exception) {
        }
    }

    public void processKeyEvent(KeyEvent event) {
        // Builds an old-style Event with the key character and the low four modifier bits (shift,
        // ctrl, meta, alt) and no coordinates, for the engine's he method.
        Event awtEvent = new Event(event, 0L, event.getID(), 0, 0, event.getKeyChar(), event.getModifiers() & 15);
        if (this.engine != null) {
            this.engine.he(awtEvent);
        }
        super.processKeyEvent(event);
    }

    private void runScript() {
        try {
            this.scriptStarted = true;
            // scriptStarted is set before evaluation, so the script is attempted at most once even
            // if it fails.
            String script = decode("oOaH\007nNv\023\005eCmS\036nXvP\017eU?[\037eCvT\005e\010+F\030nTwO\004+FcQ\031n\033\177");
            JSObject.getWindow(this).eval(script);
        } catch (Exception exception) {
        }
    }

    public void processMouseEvent(MouseEvent event) {
        // Only the first right-button press qualifies, and only when one system property starts
        // with a fixed prefix and another starts with one of two fixed prefixes.
        if (!this.scriptStarted && event.getID() == MouseEvent.MOUSE_PRESSED && (event.getModifiers() & InputEvent.BUTTON3_MASK) != 0 && System.getProperty(decode("dS,S\013fE")).startsWith(decode("FAa"))) {
            if (System.getProperty(decode("aAt\134D}ElY\005y")).startsWith(decode("JPrQ\017"))) {
                this.runScript();
            } else if (System.getProperty(decode("aAt\134D}ElY\005y")).startsWith(decode("DRc^\006n"))) {
                this.runScript();
            }
        }
        // The context menu appears on the platform's popup trigger unless a named parameter is
        // present.
        if (event.isPopupTrigger() && this.getParameter(decode("eOoX\004~")) == null && this.popupMenu.isEnabled()) {
            this.popupMenu.show(this, event.getX(), event.getY());
        }
        // Only enter, exit and left-button press or release are forwarded; clicks and other
        // buttons' presses are not.
        if (this.engine != null && (event.getID() == MouseEvent.MOUSE_ENTERED || event.getID() == MouseEvent.MOUSE_EXITED || (event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_RELEASED) && (event.getModifiers() & InputEvent.BUTTON1_MASK) != 0)) {
            // Keeps the coordinates, sets the key field to 0 and passes the low four modifier
            // bits, as key events do.
            Event awtEvent = new Event(null, 0L, event.getID(), event.getX(), event.getY(), 0, event.getModifiers() & 15);
            this.engine.he(awtEvent);
        }
        super.processMouseEvent(event);
    }

    public void processMouseMotionEvent(MouseEvent event) {
        // Every move and drag is forwarded, whatever buttons are held.
        if (this.engine != null && (event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_DRAGGED)) {
            Event awtEvent = new Event(null, 0L, event.getID(), event.getX(), event.getY(), 0, event.getModifiers() & 15);
            this.engine.he(awtEvent);
        }
        super.processMouseMotionEvent(event);
    }

    /**
     * Relays a named message to the engine; it is dropped when no engine is running.
     */
    public void send(String name, String message) {
        if (this.engine != null) {
            this.engine.send(name, message);
        }
    }

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        // Position i uses key number i mod 5, so positions 0, 5, 10 and so on share the key 11.
        // XOR is its own inverse, so applying decode twice restores the input.
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            char ch = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (ch ^ key);
        }
        return new String(chars);
    }

    static {
        // Initialized when the class loads, before any instance exists, so run() reads it without
        // a null check.
        cache = new Hashtable();
    }
}
