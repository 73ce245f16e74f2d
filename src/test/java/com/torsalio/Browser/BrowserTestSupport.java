package com.torsalio.Browser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Boots the real MIDlet in MicroEmulator's headless host once per test JVM (surefire forks one
 * JVM per test class) and serves the decks under src/test/resources/pages from a local server.
 */
public abstract class BrowserTestSupport {

    /** One request as the test server saw it. */
    public static class Request {
        public String method, path, cookie, authorization, body;
    }

    protected static jBrowser browser;
    protected static HttpServer server;
    protected static String base;
    protected static final List<Request> requests = new ArrayList<Request>();

    @org.junit.BeforeClass
    public static synchronized void boot() throws Exception {
        if (browser != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                InputStream in = BrowserTestSupport.class.getResourceAsStream("/pages" + path);
                if (in == null) { reply(ex, 404, "text/plain", "missing"); return; }
                reply(ex, 200, type(path), read(in));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "com.torsalio.Browser.jBrowser"});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && browser == null; i++) {
            Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
            if (m instanceof jBrowser && ((jBrowser) m).getDisplay().getCurrent() != null) browser = (jBrowser) m;
            else Thread.sleep(50);
        }
    }

    static String type(String path) {
        if (path.endsWith(".wml")) return "text/vnd.wap.wml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".wbmp")) return "image/vnd.wap.wbmp";
        return "text/html";
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return new String(out.toByteArray(), "ISO-8859-1");
    }

    /** Records the request, then answers with the status, type and body (ISO-8859-1). */
    protected static void reply(HttpExchange ex, int code, String type, String body) throws java.io.IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().toString();
        r.cookie = ex.getRequestHeaders().getFirst("Cookie");
        r.authorization = ex.getRequestHeaders().getFirst("Authorization");
        r.body = read(ex.getRequestBody());
        synchronized (requests) { requests.add(r); }
        byte[] bytes = body.getBytes("ISO-8859-1");
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** Serves a fixed reply at the path. */
    protected static void serve(String path, final int code, final String type, final String body) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                reply(ex, code, type, body);
            }
        });
    }

    protected static Request lastRequest() {
        synchronized (requests) { return requests.get(requests.size() - 1); }
    }

    protected static int requestsFor(String path) {
        int n = 0;
        synchronized (requests) { for (Request r : requests) if (r.path.equals(path)) n++; }
        return n;
    }

    /** Waits until the loader threads have ended and nothing is loading. */
    protected static void waitIdle() throws Exception {
        Thread.sleep(100);
        for (int i = 0; i < 200; i++) {
            Thread t = browser.getThread();
            if (t != null) t.join(10000);
            if (!browser.getLoading() && (browser.getThread() == null || !browser.getThread().isAlive())) break;
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    protected static void load(String url) throws Exception {
        browser.loadUrl(1, url, null);
        waitIdle();
    }

    /** Menu > Go with the URL typed in. */
    protected static void go(String url) throws Exception {
        ((javax.microedition.lcdui.TextField) get(jBrowser.class, "urlField")).setString(url);
        press("goCommand", screen("goUrlForm"));
    }

    protected static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    protected static Command command(String name) throws Exception {
        return (Command) get(jBrowser.class, name);
    }

    /** Runs a command on a screen of the MIDlet, as the phone's soft keys do. */
    protected static void press(String commandName, Displayable screen) throws Exception {
        browser.commandAction(command(commandName), screen);
        waitIdle();
    }

    protected static Displayable screen(String field) throws Exception {
        return (Displayable) get(browser, field);
    }

    protected static Displayable current() {
        return browser.getDisplay().getCurrent();
    }

    protected static String alertText() {
        Displayable d = current();
        return d instanceof Alert ? ((Alert) d).getString() : null;
    }

    /** Dismisses an alert or any other screen by going back to the page. */
    protected static void home() throws Exception {
        browser.showHome();
        showing(browser.getHomeCanvas());
    }

    /** Waits until the host shows the screen (setCurrent takes effect on the event thread). */
    protected static void showing(javax.microedition.lcdui.Displayable d) throws Exception {
        for (int i = 0; i < 100 && current() != d; i++) Thread.sleep(20);
    }

    /** Loads a URL that fails, dismisses its alert and returns its text; first.wml stays drawn. */
    protected static String alertFor(String url) throws Exception {
        load(url);
        String text = alertText();
        home();
        org.junit.Assert.assertEquals("the page stays", "First Deck", title());
        return text;
    }

    /** The page items the canvas draws. */
    protected static Vector items() throws Exception {
        return (Vector) get(browser.getHomeCanvas(), "items");
    }

    /** The run of text an item draws, or null for an image. */
    protected static String text(PageItem p) {
        return p.getData() instanceof char[] ? new String((char[]) p.getData(), p.getLineIndex(), p.getSpanCount()) : null;
    }

    /** The text of every text or link run on the page, joined by '|'. */
    protected static String pageText() throws Exception {
        StringBuffer sb = new StringBuffer();
        Vector v = items();
        for (int i = 0; v != null && i < v.size(); i++) {
            PageItem p = (PageItem) v.elementAt(i);
            if (text(p) != null && p.getType() != 3 && p.getType() != 4) sb.append(text(p)).append('|');
        }
        return sb.toString();
    }

    /** The first text, link or input item whose text starts with the given text. */
    protected static PageItem item(String text) throws Exception {
        Vector v = items();
        for (int i = 0; i < v.size(); i++) {
            PageItem p = (PageItem) v.elementAt(i);
            if (text(p) != null && text(p).startsWith(text)) return p;
        }
        throw new AssertionError("no item " + text + " in " + pageText());
    }

    /** The n-th text input box on the page. */
    protected static PageItem input(int n) throws Exception {
        Vector v = items();
        for (int i = 0; i < v.size(); i++) {
            if (((PageItem) v.elementAt(i)).getType() == 3 && n-- == 0) return (PageItem) v.elementAt(i);
        }
        throw new AssertionError("no input box " + n);
    }

    /** The MIDlet has ended: the host shows its launcher. */
    protected static void assertEnded() throws Exception {
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == browser; i++) Thread.sleep(20);
        org.junit.Assert.assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }

    /** A tap on the item where the canvas draws it: links above their baseline, input boxes below. */
    protected static void tap(PageItem p) throws Exception {
        BrowserCanvas canvas = browser.getHomeCanvas();
        int y = p.getY() - TextLayout.DEFAULT_FONT_HEIGHT * ((Integer) get(canvas, "scrollIndex")).intValue();
        y += (p.getType() == 3 || p.getType() == 4) ? 2 : -2;
        canvas.pointerPressed(p.getX() + 1, y);
        canvas.pointerReleased(p.getX() + 1, y);
        waitIdle();
    }

    /** Menu > entry. */
    protected static void menu(String entry) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen("menuList");
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(entry)) list.setSelectedIndex(i, true);
        press("okCommand", list);
    }

    protected static void setCache(boolean on) throws Exception {
        Field f = jBrowser.class.getDeclaredField("cacheEnabled");
        f.setAccessible(true);
        f.setBoolean(browser, on);
    }

    protected static String title() throws Exception {
        return (String) get(browser.getHomeCanvas(), "title");
    }
}
