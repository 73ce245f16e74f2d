package com.torsalio.Browser;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * 60 days after the stored install time, start shows the expiry and exits. The install
 * time is aged in record 5 as a user's clock would age it; startApp runs again as after pauseApp.
 */
public class ExpiryTest extends BrowserTestSupport {

    static final long DAY = 24 * 60 * 60 * 1000L;

    static void installedDaysAgo(long days) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - days * DAY);
        RecordStore.openRecordStore("jBrowser", false).setRecord(5, bytes.toByteArray(), 0, 8);
    }

    @Test
    public void expiredEvaluationExits() throws Exception {
        installedDaysAgo(59);
        browser.startApp();
        showing(screen("confirmForm"));
        assertSame(browser.getHomeCanvas(), current());

        installedDaysAgo(61);
        browser.startApp();
        showing(screen("confirmForm"));
        assertSame(screen("confirmForm"), current());
        assertEquals("Evaluation period of jBrowser expired, exiting....", ((StringItem) get(browser, "confirmText")).getText());
        press("okCommand", screen("confirmForm"));
        assertEnded();
    }
}
