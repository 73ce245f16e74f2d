/*
 * Checks Basic login and redirects against two handlers. /secret/ answers 200 only when the
 * Authorization header equals one fixed value; any other request gets 401 with a Basic challenge.
 * /moved answers 302 with a Location pointing to second.wml. login fills the auth form and presses
 * OK, which sends the request again.
 */
package com.torsalio.Browser;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** A 401 reply asks for a login; 301 and 302 are followed. */
public class LoginAndRedirectTest extends BrowserTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        server.createContext("/secret/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                if ("Basic dXNlcjpwYXNzd29yZA==".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    reply(ex, 200, "text/vnd.wap.wml", "<wml><card title=\"Inside\"><p>Welcome</p></card></wml>");
                } else {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                    reply(ex, 401, "text/plain", "login");
                }
            }
        });
        server.createContext("/moved", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.getResponseHeaders().set("Location", base + "second.wml");
                // The empty body makes reply send no body at all, so the browser has only the
                // Location header to follow.
                reply(ex, 302, "text/plain", "");
            }
        });
    }

    static void login(String user, String password) throws Exception {
        ((TextField) get(jBrowser.class, "usernameField")).setString(user);
        ((TextField) get(jBrowser.class, "passwordField")).setString(password);
        press("okCommand", screen("authForm"));
    }

    @Test
    public void unauthorizedAsksForLoginAndSendsBasicCredentials() throws Exception {
        load(base + "secret/page.wml");
        assertSame(screen("authForm"), current());

        // A wrong password gets another 401, and the auth form shows again.
        login("user", "wrong");
        showing(screen("authForm"));
        assertSame(screen("authForm"), current());
        // Two requests so far: the first load and the retry with the wrong password.
        assertEquals(2, requestsFor("/secret/page.wml"));

        login("user", "password");
        // Logging in with user and password must produce exactly the value the handler accepts.
        assertEquals("Basic dXNlcjpwYXNzd29yZA==", lastRequest().authorization);
        assertEquals("Inside", title());
        assertEquals("Welcome|", pageText());
    }

    @Test
    public void redirectEndsOnTheTarget() throws Exception {
        // The title of second.wml shows that the 302 was followed to its target.
        load(base + "moved");
        assertEquals("Second Deck", title());
    }
}
