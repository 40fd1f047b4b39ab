/*
 * Screen of four switches, each bound by a CategorySwitchBinder to one content-blocker category:
 * Advertising, Analytics, Social and Content. The binders are created in onCreate and not stored.
 * Back navigation sets the safe transition before finishing. The Launcher in Companion builds the
 * explicit intent that SettingsActivity uses to open this screen.
 */
package com.getkeepsafe.browser.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;

import com.getkeepsafe.browser.R;

import unnamed.AppResources;
import unnamed.CategorySwitchBinder;
import unnamed.DefaultArgs;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsBlockerActivity extends BaseActivity {
    public static final Launcher Companion = new Launcher(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_blocker);

        // Each category string is passed as given, and it is the only link between a switch and
        // its category.
        new CategorySwitchBinder((SwitchCompat) findViewById(AppResources.id.switch_block_ads), "Advertising");
        new CategorySwitchBinder((SwitchCompat) findViewById(AppResources.id.switch_block_analytics), "Analytics");
        new CategorySwitchBinder((SwitchCompat) findViewById(AppResources.id.switch_block_social), "Social");
        new CategorySwitchBinder((SwitchCompat) findViewById(AppResources.id.switch_block_content), "Content");
    }

    @Override
    public void onBackPressed() {
        setSafeTransition();

        finish();
        super.onBackPressed();
    }

    /**
     * Same launcher shape as in SettingsActivity: the marker is ignored and the context must be
     * non-null.
     */
    public static final class Launcher {
        private Launcher() {}

        public Launcher(DefaultArgs marker) {
            this();
        }

        public final Intent createIntent(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            return new Intent(context, SettingsBlockerActivity.class);
        }
    }
}
