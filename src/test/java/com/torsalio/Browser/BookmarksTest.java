/*
 * Drives the bookmark screens of the running MIDlet and checks both the list and the stored record
 * 4, which holds one "name=url" line per bookmark. add fills and saves the add form and returns
 * the alert text, or null when no alert is showing. choose selects a list entry and then an option
 * on the options list. The tests run in name order because b_refusals relies on what
 * a_addGoEditDelete leaves: a single bookmark named "two".
 */
package com.torsalio.Browser;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bookmarks through their screens, kept in record 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarksTest extends BrowserTestSupport {

    static List list() throws Exception {
        return (List) screen("bookmarkList");
    }

    /**
     * home() comes first so that an alert left by an earlier add is dismissed before the list's
     * Add command is pressed.
     */
    static String add(String name, String url) throws Exception {
        home();
        press("addCommand", list());
        showing(screen("addBookmarkForm"));
        // Checks that the add form starts with an empty name every time, so earlier input is not
        // carried into the next add.
        assertEquals("", ((TextField) get(jBrowser.class, "newBookmarkNameField")).getString());
        ((TextField) get(jBrowser.class, "newBookmarkNameField")).setString(name);
        ((TextField) get(jBrowser.class, "newBookmarkUrlField")).setString(url);
        press("saveCommand", screen("addBookmarkForm"));
        // A null result means the save raised no alert; a refusal returns its message.
        return alertText();
    }

    /** Selects a bookmark, then Go (0), Edit (1) or Delete (2) on its options. */
    static void choose(int bookmark, int option) throws Exception {
        // Selecting the entry and then sending SELECT_COMMAND stands in for a press on the phone's
        // select key.
        list().setSelectedIndex(bookmark, true);
        browser.commandAction(List.SELECT_COMMAND, list());
        List options = (List) screen("bookmarkOptionsList");
        options.setSelectedIndex(option, true);
        browser.commandAction(List.SELECT_COMMAND, options);
        waitIdle();
    }

    static String record4() throws Exception {
        // Reads the record as ISO-8859-1, so each byte becomes one char of the "name=url\n" lines.
        return new String(RecordStore.openRecordStore("jBrowser", false).getRecord(4), "ISO-8859-1");
    }

    @Test
    public void a_addGoEditDelete() throws Exception {
        assertNull(add("one", base + "first.wml"));
        assertNull(add("two", base + "second.wml"));
        assertEquals(2, list().size());

        // Index 1 is "two", which points to second.wml, so Go shows that deck.
        choose(1, 0);
        assertEquals("Second Deck", title());

        // Edit keeps the name "two" and gives it a URL whose query itself contains '='.
        choose(1, 1);
        assertEquals("two", ((TextField) get(jBrowser.class, "bookmarkNameField")).getString());
        ((TextField) get(jBrowser.class, "bookmarkUrlField")).setString(base + "first.wml?edited=1");
        press("saveCommand", screen("editBookmarkForm"));

        // Deleting index 0 removes "one", but only after the confirm screen is accepted.
        choose(0, 2);
        assertSame(screen("confirmForm"), current());
        press("okCommand", screen("confirmForm"));
        assertEquals("two=" + base + "first.wml?edited=1\n", record4());
        assertEquals(1, list().size());
        assertEquals("two", list().getString(0));
        // only the first '=' ends the name
        choose(0, 0);
        assertEquals("/first.wml?edited=1", lastRequest().path);
    }

    @Test
    public void b_refusals() throws Exception {
        // "two" is still stored from the first test, so adding that name again is refused.
        assertEquals("Shortcut for bookmark already exists, bookmark can't be saved.", add("two", base));
        assertEquals("One of the bookmark field is missing or it is invalid.", add("empty", ""));
        // The loop starts at the current size, so with one bookmark left it adds b1 to b9 and
        // reaches exactly 10; refused adds never count.
        for (int i = list().size(); i < 10; i++) assertNull(add("b" + i, base + i));
        // The eleventh add is refused and the list stays at 10.
        assertEquals("Maximum of 10 bookmark items are allowed", add("eleventh", base));
        assertEquals(10, list().size());
    }
}
