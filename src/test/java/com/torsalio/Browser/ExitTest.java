package com.torsalio.Browser;

import org.junit.Test;

/** The canvas's Exit ends the MIDlet (the host then shows its launcher). */
public class ExitTest extends BrowserTestSupport {

    @Test
    public void canvasExit() throws Exception {
        browser.commandAction(command("exitCommand"), browser.getHomeCanvas());
        assertEnded();
    }
}
