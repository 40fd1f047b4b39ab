/*
 * Settings screen that ties a PIN switch to the shared preference key PREF_KEY_USE_PIN and opens
 * the content-blocker settings and PIN creation screens. onCreate wires the buttons once. onResume
 * re-reads whether a PIN is stored and what the preference holds every time the screen comes back,
 * so a PIN created in PinActivity is reflected on return. onPause reports the PIN state and the
 * active blocker count to analytics. The Launcher held in Companion just builds the explicit
 * intent that starts this activity.
 */
package com.getkeepsafe.browser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.getkeepsafe.browser.R;
import com.getkeepsafe.browser.activity.PinActivity.Companion.PinMode;
import com.getkeepsafe.browser.core.App;

import unnamed.AppResources;
import unnamed.DefaultArgs;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Params;
import unnamed.PrefSwitchBinder;
import unnamed.SharedPrefs;

public final class SettingsActivity extends BaseActivity {
    public static final Launcher Companion = new Launcher(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Same key that onResume reads, so the switch the binder manages and the value shown on
        // resume refer to one preference; the binder object itself is not kept.
        new PrefSwitchBinder((SwitchCompat) findViewById(AppResources.id.switch_use_pin), "PREF_KEY_USE_PIN");

        final Button blockerButton = findViewById(AppResources.id.button_blocker_settings);
        blockerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each way out of this screen, both buttons and back, calls setSafeTransition
                // before starting or finishing an activity.
                setSafeTransition();

                Intent intent = SettingsBlockerActivity.Companion.createIntent(SettingsActivity.this);
                startActivity(intent);
            }
        });

        final Button pinButton = findViewById(AppResources.id.button_set_pin);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSafeTransition();
                // 0 is the default request code
                PinActivity.Companion.launch((Activity) SettingsActivity.this, PinMode.CREATE, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With a stored PIN the use-PIN row is shown and the button offers to change it; without
        // one the row is hidden and the button offers to add one.
        if (PinActivity.Companion.hasStoredPin()) {
            RelativeLayout layout = findViewById(AppResources.id.layout_use_pin);
            layout.setVisibility(View.VISIBLE);

            Button button = findViewById(AppResources.id.button_set_pin);
            button.setText(getText(R.string.settings_action_pin_change));
        } else {
            RelativeLayout layout = findViewById(AppResources.id.layout_use_pin);
            layout.setVisibility(View.GONE);

            Button button = findViewById(AppResources.id.button_set_pin);
            button.setText(getText(R.string.settings_action_pin_add));
        }

        final SwitchCompat compatSwitch = findViewById(AppResources.id.switch_use_pin);
        // The switch is re-synced from storage on each resume, and is off when the key was never
        // written.
        compatSwitch.setChecked(SharedPrefs.getBoolean("PREF_KEY_USE_PIN", false));

        App.Companion.getInstance().getAnalytics().track("SETTINGS_VIEW");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, including when leaving for the blocker or PIN screen, not only when
        // this screen closes; active-blockers is the count at that moment.
        App.Companion.getInstance().getAnalytics().track("SETTINGS_CONFIRM",
                Params.create("pin_set", PinActivity.Companion.isPinEnabled()),
                Params.create("active-blockers", App.Companion.getInstance().getContentBlocker().activeCount()));
    }

    @Override
    public void onBackPressed() {
        setSafeTransition();

        // setSafeTransition has already run above, so it is in place before the activity ends.
        finish();
        super.onBackPressed();
    }

    /**
     * Plays the part of a companion object: the public constructor ignores its DefaultArgs marker
     * and is called with null for the single Companion instance, and createIntent rejects a null
     * context through Intrinsics before building the intent.
     */
    public static final class Launcher {
        private Launcher() {}

        public Launcher(DefaultArgs marker) {
            this();
        }

        public final Intent createIntent(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            return new Intent(context, SettingsActivity.class);
        }
    }
}
