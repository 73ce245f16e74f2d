package com.torsalio.Browser;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 21: Menu > Exit ends the MIDlet. */
public class MenuExitTest extends BrowserTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @Test
    public void menuExit() throws Exception {
        menu("Exit");
        ExitTest.assertEnded();
    }
}
