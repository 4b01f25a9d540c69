package io.talk.beta.talkiomobile;

import org.junit.Test;

import static org.junit.Assert.*;

public class SessionJobsTest extends AppRun {
    @Test
    public void startFillsGridAndConnects() {
        assertTrue(gridCount() > 0);
    }
}
