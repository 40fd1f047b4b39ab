/*
 * Shows how a host app uses the bug-report library end to end under Robolectric with a plain
 * Application. It launches the library with a token and the endpoint of a local backend stub, then
 * records a log line, a trace value, an event and a user attribute, and uploads an issue. It waits
 * until the backend has received a bundle, then prints the session count, the issue summary and
 * each bundled file. Finally it checks that the four recorded strings appear somewhere in the
 * bundle.
 */
package com.jalvibex.example;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvibex.backend.JalvibexBackendStub;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexTestSupport;
import com.jalvibex.library.data.IssueSeverity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * What a host app does with the bug-report library: launch it with its token (the backend stand-in
 * as endpoint), log, trace, send an event, set a user attribute, and upload a report.
 * Run: mvn -B test -Dtest=JalvibexExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalvibexExample {

    @Test
    public void reportReachesBackend() throws Exception {
        // The same token is passed to launch below.
        final JalvibexBackendStub backend = new JalvibexBackendStub("example-token");
        Application app = RuntimeEnvironment.getApplication();
        // Prepares the Robolectric device for the library, and must run before launch.
        JalvibexTestSupport.prepareDevice(app);
        HashMap<String, Object> options = new HashMap<>();
        // The endpoint option sends the library's uploads to the local stub.
        options.put("endpoint", backend.endpoint());
        Jalvibex.launch(app, "example-token", options);

        Jalvibex.log("Cart opened");
        Jalvibex.trace("cart_items", 3);
        HashMap<String, Object> params = new HashMap<>();
        params.put("total", "12.50");
        Jalvibex.event("checkout", params);
        Jalvibex.setAttribute("plan", "premium");
        Jalvibex.upload("Checkout fails", "Pay does nothing", IssueSeverity.High);

        // The upload completes asynchronously, so waitFor blocks until the stub holds at least one
        // bundle.
        JalvibexTestSupport.waitFor(() -> !backend.bundles.isEmpty());
        // Takes the first issue id from the stub's issues map.
        String issueId = backend.issues.keySet().iterator().next();
        System.out.println("sessions: " + backend.sessions.size() + ", issue " + issueId + ": " + backend.issues.get(issueId).optString("summary"));
        Map<String, String> files = backend.bundleFiles(issueId);
        for (Map.Entry<String, String> file : files.entrySet()) {
            System.out.println(file.getKey() + ": " + file.getValue());
        }
        // Stopped once the bundle files have been read; the assertions below use only the map
        // already returned.
        backend.stop();

        // The map's toString joins every file name and content, so each contains check searches
        // all files at once.
        String bundle = files.toString();
        assertTrue(bundle.contains("Cart opened") && bundle.contains("cart_items")
                && bundle.contains("checkout") && bundle.contains("premium"));
    }
}
