package com.getkeepsafe.browser;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import suggest.SuggestServerStub;

/**
 * Named in the pom as the test run's listener: before any test (or StartApp) runs, it starts the
 * suggest stand-in on loopback and points the setting suggest.url at it, unless that is given.
 */
public class StandIns extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("suggest.url") == null) {
            SuggestServerStub suggest = new SuggestServerStub();
            System.setProperty("suggest.url", suggest.url());
            System.out.println("Suggest stand-in: " + suggest.url());
        }
    }
}
