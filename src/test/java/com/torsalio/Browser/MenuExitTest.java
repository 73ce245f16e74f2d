package com.torsalio.Browser;

import org.junit.Test;

/** Menu > Exit ends the MIDlet. */
public class MenuExitTest extends BrowserTestSupport {

    @Test
    public void menuExit() throws Exception {
        menu("Exit");
        assertEnded();
    }
}
