/*
 * Hides the activity's content whenever it pauses. On resume it either shows the content again or,
 * when the shared app-ready flag is set and a PIN is enabled, keeps the content hidden and
 * launches PIN entry. A random request code links the PIN screen's result back to this activity,
 * and a successful result plays a shutter-opening animation that starts at the y position the PIN
 * screen returns. setSafeTransition lets a subclass skip the hiding for the next pause only, as
 * the up-navigation handler does before it finishes.
 */
package com.getkeepsafe.browser.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.getkeepsafe.browser.activity.PinActivity.Companion.PinMode;
import com.getkeepsafe.browser.core.App;
import com.getkeepsafe.browser.ui.MaskedView;

import java.util.Collection;
import java.util.Random;

import kotlin.collections.CollectionsKt;

import unnamed.ShutterAnimator;
import unnamed.ViewRes;

public abstract class BaseActivity extends AppCompatActivity {

    public static final Companion Companion = new Companion();

    public BaseActivity() {
    }

    /**
     * Seeded from the clock and shared by every instance; its only use here is picking PIN request
     * codes.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * One-shot flag: setSafeTransition sets it and the next onPause clears it, so it exempts
     * exactly one pause from hiding the content.
     */
    private boolean dontHideOnNextPause;
    /**
     * Request code of the PIN launch still waiting for a result; it is reset to 0 once that result
     * has been handled.
     */
    private int pinRequestId;

    /**
     * Gives static access to the shared generator from outside this class's own members.
     */
    public static final Random access$getRandom$cp() {
        return random;
    }

    @Override
    protected void onPause() {
        if (this.dontHideOnNextPause) {
            this.dontHideOnNextPause = false;
        } else {
            View contentView = this.getWindow().getDecorView().findViewById(android.R.id.content);
            // The content stays hidden until onResume decides whether PIN entry is needed.
            contentView.setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // On the PIN path the content stays invisible and the ready flag is left set; only the PIN
        // result and its animation reveal anything.
        if (this.needToShowPin()) {
            View contentView = this.getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.setVisibility(View.INVISIBLE);
            // A fresh code in the range 0 to 65534 for each launch, so a result from an older
            // launch no longer matches.
            this.pinRequestId = random.nextInt(65535);
            PinActivity.Companion.launch(this, PinMode.ENTER, this.pinRequestId);
        } else {
            View contentView = this.getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.setVisibility(View.VISIBLE);
            // Clearing the shared flag after the content is shown means needToShowPin returns
            // false on later resumes until something sets the flag again.
            App.Companion.getAppReady().set(false);
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results carrying any other request code are ignored here. Resetting the code to 0 makes
        // a second delivery with the same code a no-op.
        if (requestCode == this.pinRequestId) {
            this.pinRequestId = 0;
            // y falls back to 0 when the result carries no data.
            if (resultCode == Activity.RESULT_OK) {
                this.onAfterEntryGranted(data != null ? data.getFloatExtra("y", 0.0F) : 0.0F);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer num = item != null ? item.getItemId() : null;
        // Only the toolbar's home (up) item is handled here; a null item or any other id goes to
        // the default handling.
        if (num == null || num != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The pause caused by finish must not hide the content, so it is marked as a safe
        // transition first.
        setSafeTransition();
        finish();
        return true;
    }

    protected final void setSafeTransition() {
        this.dontHideOnNextPause = true;
    }

    /**
     * Both conditions must hold: the app-wide ready flag is true and a PIN is enabled.
     */
    protected final boolean needToShowPin() {
        return App.Companion.getAppReady().get() && PinActivity.Companion.isPinEnabled();
    }

    /**
     * y is the vertical start position taken from the PIN result. If any of the four shutter views
     * is absent from this activity's layout, the method returns without animating, so layouts
     * without shutters still work.
     */
    private final void onAfterEntryGranted(float y) {
        Iterable views = (Iterable) CollectionsKt.listOf(new View[]{
                (MaskedView) this.findViewById(ViewRes.ViewIds.shutter_1),
                (MaskedView) this.findViewById(ViewRes.ViewIds.shutter_2),
                (ImageView) this.findViewById(ViewRes.ViewIds.image_shutter_1),
                (ImageView) this.findViewById(ViewRes.ViewIds.image_shutter_2)});
        // The shutter animation needs all four views to be present in the layout
        boolean anyMissing = false;
        if (!(views instanceof Collection) || !((Collection) views).isEmpty()) {
            for (Object view : views) {
                if (view == null) {
                    anyMissing = true;
                    break;
                }
            }
        }

        if (anyMissing) {
            return;
        }

        // Display size in pixels; together with y it gives the animator the frame it opens the
        // shutters across.
        Point size = new Point();
        WindowManager windowManager = this.getWindowManager();
        windowManager.getDefaultDisplay().getSize(size);
        float width = (float) size.x;
        float height = (float) size.y;
        MaskedView shutter1 = (MaskedView) this.findViewById(ViewRes.ViewIds.shutter_1);
        MaskedView shutter2 = (MaskedView) this.findViewById(ViewRes.ViewIds.shutter_2);
        ImageView imageShutter1 = (ImageView) this.findViewById(ViewRes.ViewIds.image_shutter_1);
        ImageView imageShutter2 = (ImageView) this.findViewById(ViewRes.ViewIds.image_shutter_2);
        (new ShutterAnimator(this, width, height, y, shutter1, shutter2, imageShutter1, imageShutter2, "SCREENSHOT")).animateOpen();
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
