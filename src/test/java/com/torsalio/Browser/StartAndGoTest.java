package com.torsalio.Browser;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, and Menu > Go. */
public class StartAndGoTest extends BrowserTestSupport {

    @Test
    public void startShowsTheCanvasAndStoresTheInstallTime() throws Exception {
        assertSame(browser.getHomeCanvas(), current());
        byte[] record = RecordStore.openRecordStore("jBrowser", false).getRecord(5);
        long installed = new DataInputStream(new ByteArrayInputStream(record)).readLong();
        assertTrue(Math.abs(System.currentTimeMillis() - installed) < 60000);
    }

    @Test
    public void goDrawsTheDeck() throws Exception {
        go(base + "first.wml");
        assertSame(browser.getHomeCanvas(), current());
        assertEquals("First Deck", title());
        assertEquals("Hello|bold|world|Centred|Second|", pageText());
        for (int i = 0; i < items().size(); i++) {
            PageItem p = (PageItem) items().elementAt(i);
            String text = text(p);
            Font font = Font.getFont(p.getStyle().face, p.getStyle().fontStyle, p.getStyle().size);
            if (i == 0) assertTrue("first line under the title bar", p.getY() - font.getBaselinePosition() >= TextLayout.LINE_HEIGHT);
            if (text.equals("bold")) {
                assertTrue(font.isBold());
                assertEquals(font.stringWidth("bold"), p.getColumnIndex() - p.getX());
            }
            if (text.equals("Centred")) assertTrue(p.getX() > 2);
            if (text.equals("Second")) assertEquals(1, p.getType());
        }
    }

    @Test(timeout = 30000)
    public void lineBreaksAndATrailingDeclaration() throws Exception {
        serve("/breaks.wml", 200, "text/vnd.wap.wml", "<wml><card title=\"Breaks\"><p>ab&#10;cd</p></card></wml><?");
        load(base + "breaks.wml");
        assertEquals("Breaks", title());
        assertEquals("ab|cd|", pageText());
    }

    @Test
    public void goRefusesEmptyAndInvalidUrls() throws Exception {
        go("");
        assertEquals("Url not specified ", alertText());
        home();
        go("www.example.com/first.wml");
        assertEquals("Invalid url found. Request can't be processed", alertText());
        home();
        go("http://mailto:someone@example.com");
        assertTrue(alertText().startsWith("Service of using \"mailto:\" is not available"));
        home();
    }
}
