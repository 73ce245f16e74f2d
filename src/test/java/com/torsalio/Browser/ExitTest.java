package com.torsalio.Browser;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 21: the canvas's Exit ends the MIDlet (the host then shows its launcher). */
public class ExitTest extends BrowserTestSupport {

    static void assertEnded() throws Exception {
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == browser; i++) Thread.sleep(20);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }

    @Test
    public void canvasExit() throws Exception {
        browser.commandAction(command("exitCommand"), browser.getHomeCanvas());
        assertEnded();
    }
}
