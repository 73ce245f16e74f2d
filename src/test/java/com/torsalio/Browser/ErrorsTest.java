/*
 * Checks the exact alert text the browser shows for each kind of failed load. start registers
 * handlers for status codes, a non-WML type and oversized bodies, and then loads first.wml.
 * alertFor later dismisses each alert and asserts that this "First Deck" is still the page being
 * drawn.
 */
package com.torsalio.Browser;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Each failed load ends in its alert, and the page on screen stays. */
public class ErrorsTest extends BrowserTestSupport {

    /**
     * A deck of 7000 'x' characters, large enough to be refused as too large.
     */
    static final String BIG = "<wml><card title=\"Big\"><p>" + new String(new char[7000]).replace('\0', 'x') + "</p></card></wml>";

    @BeforeClass
    public static void start() throws Exception {
        server.createContext("/status/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // substring(8) drops "/status/", so "/status/404" answers with status 404.
                reply(ex, Integer.parseInt(ex.getRequestURI().getPath().substring(8)), "text/plain", "status");
            }
        });
        // The content type carries a charset parameter, but the expected alert names only
        // "text/html".
        serve("/html", 200, "text/html; charset=utf-8", "<html></html>");
        serve("/big", 200, "text/vnd.wap.wml", BIG);
        // Length 0 makes the server send the body in chunks with no Content-Length, so the size
        // can only be caught while reading.
        server.createContext("/streamed", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.getResponseHeaders().set("Content-Type", "text/vnd.wap.wml");
                ex.sendResponseHeaders(200, 0);
                OutputStream os = ex.getResponseBody();
                os.write(BIG.getBytes("ISO-8859-1"));
                os.close();
            }
        });
        load(base + "first.wml");
    }

    @Test
    public void notFound() throws Exception {
        assertEquals("HTTP : 404 - Requested page not found, received from server", alertFor(base + "status/404"));
    }

    @Test
    public void otherStatus() throws Exception {
        // Statuses without a description of their own leave an empty gap between the dashes.
        assertEquals("HTTP : 500 -  received from server", alertFor(base + "status/500"));
    }

    @Test
    public void noServer() throws Exception {
        // A port that was just bound and closed is expected to refuse the connection, which gives
        // the no-response case.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        assertEquals("There was no response. Server could be down or is not responding ",
                alertFor("http://127.0.0.1:" + port + "/first.wml"));
    }

    @Test
    public void contentTypeNotWml() throws Exception {
        assertEquals("Data with content type 'text/html' can't be displayed.", alertFor(base + "html"));
    }

    @Test
    public void tooLarge() throws Exception {
        String message = "Received response is too large to process, and can't be processed.";
        assertEquals(message, alertFor(base + "big"));
        assertEquals(message, alertFor(base + "streamed"));
    }

    @Test
    public void brokenDeckDrawsTheLastGoodDeckAgain() throws Exception {
        // After the parse failure the canvas draws first.wml again, with its own runs of text.
        assertEquals("Received Document is not a valid xml document and can't be rendered !", alertFor(base + "broken.wml"));
        assertEquals("Hello|bold|world|Centred|Second|", pageText());
    }
}
