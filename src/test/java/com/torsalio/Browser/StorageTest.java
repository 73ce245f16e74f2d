package com.torsalio.Browser;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Homepage, cache and About, kept in record stores. */
public class StorageTest extends BrowserTestSupport {

    static TextField homepage() throws Exception {
        return (TextField) get(jBrowser.class, "homepageField");
    }

    @Test
    public void homepageIsSavedLoadedAndReadBack() throws Exception {
        homepage().setString("");
        menu("Home");
        assertEquals("HomePage not set", alertText());
        home();

        // the stores closed on pause are open again after each resume
        for (int i = 0; i < 2; i++) {
            browser.pauseApp();
            browser.startApp();
        }
        homepage().setString(base + "second.wml");
        press("okCommand", screen("settingsForm"));
        assertEquals("2\n" + base + "second.wml\n", new String(RecordStore.openRecordStore("jBrowser", false).getRecord(1), "ISO-8859-1"));
        menu("Home");
        assertEquals("Second Deck", title());

        // a new start reads record 1 back into the Settings field
        homepage().setString("");
        java.lang.reflect.Method init = jBrowser.class.getDeclaredMethod("initRecordStore");
        init.setAccessible(true);
        init.invoke(browser);
        assertEquals(base + "second.wml", homepage().getString());
    }

    static void cacheList(boolean enable, boolean empty) throws Exception {
        List list = (List) screen("cacheList");
        list.setSelectedIndex(0, enable);
        list.setSelectedIndex(1, empty);
        press("okCommand", list);
    }

    @Test
    public void cacheServesStoresAndEmpties() throws Exception {
        load(base + "refresh.wml");
        load(base + "refresh.wml");
        assertEquals(1, requestsFor("/refresh.wml"));
        assertTrue(RecordStore.openRecordStore("cache", false).getNumRecords() > 0);

        cacheList(false, false);
        load(base + "refresh.wml");
        assertEquals("cache off: the server is asked", 2, requestsFor("/refresh.wml"));
        cacheList(true, false);

        cacheList(true, true);
        assertSame(screen("confirmForm"), current());
        press("okCommand", screen("confirmForm"));
        assertEquals(0, RecordStore.openRecordStore("cache", true).getNumRecords());
        cacheList(true, true);
        press("okCommand", screen("confirmForm"));
        assertEquals("Cache is already empty", alertText());
        home();
    }

    @Test
    public void aboutShowsNameVersionAndRemainingDays() throws Exception {
        menu("About");
        Form about = (Form) screen("aboutForm");
        assertSame(about, current());
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < about.size(); i++) {
            if (about.get(i) instanceof StringItem) text.append(((StringItem) about.get(i)).getText());
        }
        assertTrue(text.toString(), text.toString().startsWith("\njBrowser\nEvaluation\nVersion 1.0.4"));
        assertTrue(text.toString(), text.toString().endsWith("\nRemaining days : 60"));
    }
}
