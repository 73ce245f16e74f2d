/*
 * Presses number keys on the page canvas and checks which screen opens: 3 and 0 open the menu with
 * an entry already selected, 2 opens the Go form, and 5 leaves first.wml showing. key returns to
 * the page first, so each key reaches the canvas even when another screen was showing.
 */
package com.torsalio.Browser;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Number keys on the page open the menu with an entry selected; 2 opens Go. */
public class KeypadTest extends BrowserTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        load(base + "first.wml");
    }

    static void key(int keyCode) throws Exception {
        home();
        browser.getHomeCanvas().keyPressed(keyCode);
        browser.getHomeCanvas().keyReleased(keyCode);
        // The screen can change later on the event thread, so a fixed pause comes before anything
        // is read.
        Thread.sleep(200);
    }

    static int menuEntry(int keyCode) throws Exception {
        key(keyCode);
        List menu = (List) screen("menuList");
        showing(menu);
        assertSame(menu, current());
        return menu.getSelectedIndex();
    }

    @Test
    public void shortcuts() throws Exception {
        assertEquals("Bookmarks", ((List) screen("menuList")).getString(menuEntry(Canvas.KEY_NUM3)));
        assertEquals("Home", ((List) screen("menuList")).getString(menuEntry(Canvas.KEY_NUM0)));
        key(Canvas.KEY_NUM2);
        showing(screen("goUrlForm"));
        assertSame(screen("goUrlForm"), current());
        // home() in key dismisses the Go form first; the page is still showing afterwards, so 5
        // opens no other screen.
        key(Canvas.KEY_NUM5);
        assertSame(browser.getHomeCanvas(), current());
        assertEquals("First Deck", title());
    }
}
