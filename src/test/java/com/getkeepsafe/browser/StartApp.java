/*
 * Runs the app's launcher activity once under Robolectric with native graphics. It opens either
 * the launcher intent or a VIEW intent for the url system property. It prints the visible views
 * and any activity the start launched, then renders the decor view to a PNG file.
 * startAccountsServer runs before the test, so accounts.url holds a server address by the time the
 * app starts. print walks the view tree depth first and writes one indented line for each visible
 * view that has an app id or text.
 */
package com.getkeepsafe.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getkeepsafe.accounts.AccountsServerStub;
import com.getkeepsafe.browser.browser.BrowserActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a device would: the Application from the manifest, then the
 * launcher activity, with the URL of -Durl=... to open. Prints what the screen shows and saves a
 * screenshot to target/screenshot.png. Run: mvn -B test -Dtest=StartApp [-Durl=https://...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The accounts server stand-in, before the app starts, unless -Daccounts.url is given. */
    @BeforeClass
    public static void startAccountsServer() throws Exception {
        // A value given on the command line wins. Otherwise a local AccountsServerStub is started
        // and its URL is set before any activity is built.
        if (System.getProperty("accounts.url") == null) {
            System.setProperty("accounts.url", new AccountsServerStub().url());
        }
        System.out.println("Accounts server: " + System.getProperty("accounts.url"));
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        // An unset url and an empty one both fall back to MAIN with the LAUNCHER category, so
        // -Durl= with no value behaves like a plain launch.
        Intent intent = url == null || url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root, "  ");
        // getNextStartedActivity takes the first intent the start launched off the shadow's queue,
        // for example an onboarding screen on a first run.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Started next: " + next.getComponent().getClassName());
        }

        // The decor view is measured and laid out at a fixed 1080×1920 so that drawing has a size
        // to fill.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // ARGB_8888 keeps full colour and alpha, and under NATIVE graphics mode the draw produces
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE returns before its children are visited, so hidden subtrees
        // are skipped whole.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids above 0x7f000000 are treated as app resources and printed by entry name. Framework
        // ids such as android.R.id.content, and small generated ids, print no name.
        String name = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither a name nor text prints nothing, but its children are still visited
        // one indent level deeper.
        if (!name.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
