package com.torsalio.Browser;

import static org.junit.Assert.*;

import java.net.URLDecoder;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Inputs edited in the text box, selects, variables, and the form sent by get or post. */
public class FormsTest extends BrowserTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        setCache(false);
        serve("/echo", 200, "text/vnd.wap.wml", "<wml><card title=\"Sent\"><p>sent</p></card></wml>");
    }

    /** Taps the n-th input box and saves the text typed in the canvas's text box. */
    static String type(int n, String text) throws Exception {
        tap(input(n));
        BrowserCanvas canvas = browser.getHomeCanvas();
        TextBox box = (TextBox) get(canvas, "inputBox");
        assertSame(box, current());
        box.setString(text);
        canvas.commandAction(jBrowser.saveCommand, box);
        waitIdle();
        String alert = alertText();
        home();
        return alert;
    }

    @Test
    public void typedTextIsPostedAndSentInTheQuery() throws Exception {
        load(base + "form.wml");
        assertNull(type(0, "a b&c"));
        tap(item("Post"));
        assertEquals("Sent", title());
        assertEquals("POST", lastRequest().method);
        assertEquals("u=a%20b%26c", lastRequest().body);

        load(base + "form.wml");
        tap(item("Get"));
        assertEquals("GET", lastRequest().method);
        assertEquals("/echo?u=a%20b%26c", lastRequest().path);

        // a control char is escaped with two hex digits
        load(base + "form.wml");
        assertNull(type(0, "a\tb"));
        tap(item("Post"));
        assertEquals("u=a%09b", lastRequest().body);
    }

    @Test
    public void variablesAreExpandedToTheEndOfTheText() throws Exception {
        load(base + "form.wml");
        assertNull(type(0, "50%"));
        load(base + "form.wml#v");
        assertEquals("Cost 5$|Hi 50%|Raw 50%|Post|", pageText());

        // a value starting with '$' is kept as an expression, so its variable reads as empty
        tap(item("Post"));
        assertEquals("Sent", title());
        assertEquals("p=", lastRequest().body);
    }

    /** Loads the card, taps the options in turn, then Send; returns the body the server received. */
    static String send(String card, String... options) throws Exception {
        load(base + "form.wml#" + card);
        for (String option : options) tap(item(option));
        tap(item("Send"));
        return URLDecoder.decode(lastRequest().body, "ISO-8859-1");
    }

    @Test
    public void selectedOptionsAreSent() throws Exception {
        assertEquals("f=banana&v=carrot;pea", send("s", "Banana", "Carrot", "Pea"));
        // iname selects send 1-based indexes; a multiple one after a single one makes its own buffer
        assertEquals("k=2&m=1;2", send("n", "Why", "Pe", "Qu"));
        // each multiple select keeps its own values, also with a single select between them
        assertEquals("a=1&b=x&c=3", send("t", "A1", "C3"));
    }

    @Test
    public void formatAndEmptyokAreChecked() throws Exception {
        load(base + "form.wml#c");
        assertEquals("Invalid format of the input text", type(0, "12a"));
        assertNull(type(0, "123"));
        assertEquals("Empty input field is not allowed.", type(1, ""));
    }
}
