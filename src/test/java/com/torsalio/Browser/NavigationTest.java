package com.torsalio.Browser;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Links and cards, timers, Back, Refresh, Stop, scrolling. */
public class NavigationTest extends BrowserTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        serve("/posted", 200, "text/vnd.wap.wml", "<wml><card title=\"Posted\"><p><a href=\"second.wml\">On</a></p></card></wml>");
        server.createContext("/slow", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                try { Thread.sleep(2000); } catch (InterruptedException e) { }
                reply(ex, 200, "text/vnd.wap.wml", "<wml><card title=\"Slow\"><p>late</p></card></wml>");
            }
        });
    }

    @Test
    public void linksAndCards() throws Exception {
        load(base + "links.wml");
        assertEquals("Links", title());
        assertEquals("template do as a link", 1, item("Tmpl").getType());
        tap(item("Next deck"));
        assertEquals("Second Deck", title());
        assertEquals("relative href resolved", base + "second.wml", browser.getCurrentUrl());

        load(base + "links.wml");
        tap(item("Named"));
        assertEquals("Other", title());
        assertEquals("Hello World|Tmpl|", pageText());

        load(base + "links.wml");
        tap(item("Load"));
        assertEquals("Refresh", title());

        load(base + "links.wml#fwd");
        assertEquals("onenterforward", "Other", title());
    }

    @Test
    public void relativeUrlsKeepTheHost() throws Exception {
        assertEquals("https://host/a.wml", HttpUtil.resolveUrl("https://host", "a.wml"));
        assertEquals("http://host/a.wml", HttpUtil.resolveUrl("http://host?x=b/c", "a.wml"));
        assertEquals("http://host/a.wml", HttpUtil.resolveUrl("http://host?x=b", "a.wml"));
    }

    @Test
    public void accessFromAnotherDomainIsRefused() throws Exception {
        load(base + "first.wml");
        assertEquals("The deck cannot be viewed due to access restrictions.", alertFor(base + "access.wml"));
    }

    @Test
    public void timers() throws Exception {
        long started = System.currentTimeMillis();
        load(base + "timers.wml");
        assertEquals("Done", title());
        assertTrue(System.currentTimeMillis() - started >= 1000);
        load(base + "timers.wml#t2");
        assertEquals("onevent ontimer", "Done", title());
    }

    @Test
    public void backDrawsThePreviousPageAndPostsAgain() throws Exception {
        load(base + "first.wml");
        load(base + "second.wml");
        int size = ((Vector) get(browser, "history")).size();
        menu("Back");
        assertEquals("First Deck", title());
        assertEquals(size, ((Vector) get(browser, "history")).size());

        setCache(false);
        load(base + "post.wml");
        tap(item("Send"));
        assertEquals("Posted", title());
        tap(item("On"));
        menu("Back");
        assertEquals("Posted", title());
        assertEquals(2, requestsFor("/posted"));
        assertEquals("POST", lastRequest().method);
        assertEquals("a=1", lastRequest().body);
        setCache(true);
    }

    @Test
    public void refreshAsksTheServerAgain() throws Exception {
        load(base + "refresh.wml");
        load(base + "refresh.wml");
        assertEquals("second visit from the cache", 1, requestsFor("/refresh.wml"));
        menu("Refresh");
        assertEquals(2, requestsFor("/refresh.wml"));
        assertEquals("Refresh", title());
    }

    @Test
    public void stopEndsTheLoadAndKeepsThePage() throws Exception {
        load(base + "first.wml");
        browser.loadUrl(1, base + "slow", null);
        Thread.sleep(400);
        long pressed = System.currentTimeMillis();
        menu("Stop");
        assertTrue(System.currentTimeMillis() - pressed < 1500);
        assertSame(browser.getHomeCanvas(), current());
        Thread.sleep(2500);
        assertNull(alertText());
        assertSame(browser.getHomeCanvas(), current());
        assertEquals("First Deck", title());
    }

    @Test
    public void scrollingAndTaps() throws Exception {
        load(base + "long.wml");
        BrowserCanvas canvas = browser.getHomeCanvas();
        int down = canvas.getKeyCode(Canvas.DOWN);
        canvas.keyPressed(down);
        canvas.keyReleased(down);
        assertEquals(1, ((Integer) get(canvas, "scrollIndex")).intValue());
        canvas.keyPressed(Canvas.KEY_NUM7);
        canvas.keyReleased(Canvas.KEY_NUM7);
        int paged = ((Integer) get(canvas, "scrollIndex")).intValue();
        assertTrue(paged > 2);
        canvas.keyPressed(Canvas.KEY_NUM1);
        canvas.keyReleased(Canvas.KEY_NUM1);
        assertTrue(((Integer) get(canvas, "scrollIndex")).intValue() < paged);

        load(base + "long.wml");
        tap(input(0));
        showing((javax.microedition.lcdui.Displayable) get(canvas, "inputBox"));
        assertSame(get(canvas, "inputBox"), current());
        canvas.commandAction(jBrowser.cancelCommand, (javax.microedition.lcdui.Displayable) get(canvas, "inputBox"));
        home();
        tap(item("Top link"));
        assertEquals("Second Deck", title());
    }
}
