/*
 * Checks cookie handling against the local server. The SET handler turns a request's query into a
 * Set-Cookie header. Each test loads a /set URL and then another page, and reads the Cookie header
 * from the last request the server saw. The cache is turned off so that every load reaches the
 * server and its headers get recorded.
 */
package com.torsalio.Browser;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A Set-Cookie reply is stored and sent back to that host. */
public class CookiesTest extends BrowserTestSupport {

    /**
     * A request without a query sets no cookie but still gets a small deck back.
     */
    static final HttpHandler SET = new HttpHandler() {
        public void handle(HttpExchange ex) throws java.io.IOException {
            String query = ex.getRequestURI().getQuery();
            if (query != null) ex.getResponseHeaders().set("Set-Cookie", query);
            reply(ex, 200, "text/vnd.wap.wml", "<wml><card title=\"Set\"><p>set</p></card></wml>");
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        server.createContext("/set", SET);
        // every visit must reach the server
        setCache(false);
    }

    @Test
    public void sessionCookieIsSentBack() throws Exception {
        // The second load must carry the cookie set by the first.
        load(base + "set?sid=42");
        load(base + "second.wml");
        assertEquals("sid=42", lastRequest().cookie);
    }

    @Test
    public void eachHostGetsItsOwnCookie() throws Exception {
        // Both names reach the same server, but the browser sees two hosts, so each keeps its own
        // cookie.
        String other = base.replace("127.0.0.1", "localhost");
        load(base + "set?who=first");
        load(other + "set?who=second");
        load(base + "second.wml");
        assertEquals("who=first", lastRequest().cookie);
        load(other + "second.wml");
        assertEquals("who=second", lastRequest().cookie);
    }

    @Test
    public void cookieWithExpiresIsStoredAndSentBack() throws Exception {
        // a host of its own, so no session cookie of the other tests answers first
        HttpServer second = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        second.createContext("/", SET);
        second.start();
        String host = "http://127.0.0.1:" + second.getAddress().getPort();
        String cookie = "keep=7; expires=Fri, 31 Dec 2027 23:59:59 GMT";
        // Spaces are escaped for the URL; getQuery hands back the decoded text, so the server sets
        // the cookie exactly as written.
        load(host + "/set?" + cookie.replace(" ", "%20"));
        load(host + "/page");
        // The whole value, including its expires attribute, is sent back unchanged.
        assertEquals(cookie, lastRequest().cookie);

        // An expiring cookie is persisted: record 1 of the "Cookies" store holds the host, written
        // as scheme, address and port with no trailing slash, followed by the cookie, each as a
        // UTF string.
        RecordStore store = RecordStore.openRecordStore("Cookies", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(host, in.readUTF());
        assertEquals(cookie, in.readUTF());
        second.stop(0);
    }
}
