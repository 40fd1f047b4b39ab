/*
 * Runs a full-screen three-page introduction behind a splash overlay that fades out 1.5 seconds
 * after creation. An inline PagerAdapter builds each page from one shared layout. Only the last
 * page shows its button panel, offering to create a PIN or to skip. Both buttons store the
 * completion flag, log an analytics event and finish the activity; the create button also launches
 * PIN creation first. Page views are reported as ONBOARDING_VIEW events with a 1-based order and a
 * screen name, and the Companion provides the start intent and the completion check.
 */
package com.getkeepsafe.browser.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getkeepsafe.browser.R;
import com.getkeepsafe.browser.activity.PinActivity.Companion.PinMode;
import com.getkeepsafe.browser.core.App;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import unnamed.EventTracker;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import android.support.v4.view.PagerAdapter;
import kotlin.Pair;
import unnamed.SharedPrefs;
import kotlin.TuplesKt;
import unnamed.ViewRes;

public final class OnboardingActivity extends AppCompatActivity {

    /**
     * Preference key for the completion flag. The click handlers and isOnboardingComplete use the
     * same text as a literal, so all of them must change together.
     */
    public static final String PREF_KEY_ONBOARDING_COMPLETE = "PREF_KEY_ONBOARDING_COMPLETE";
    public static final Companion Companion = new Companion();

    public OnboardingActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature has to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The flag serves as both value and mask, so only the fullscreen bit is changed.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.getWindow().setFlags(flags, flags);
        this.setContentView(R.layout.activity_onboarding);
        // Fade out the splash layout after a short delay
        Observable.timer(1500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public final void accept(Long tick) {
                ((RelativeLayout) OnboardingActivity.this.findViewById(ViewRes.ViewIds.layout_splash)).animate().alpha(0.0F).withEndAction(new Runnable() {
                    @Override
                    public final void run() {
                        RelativeLayout splash = (RelativeLayout) OnboardingActivity.this.findViewById(ViewRes.ViewIds.layout_splash);
                        // GONE, so the faded splash no longer covers the pager or takes touches.
                        splash.setVisibility(View.GONE);
                    }
                }).start();
            }
        });

        ViewPager pager = (ViewPager) this.findViewById(ViewRes.ViewIds.viewpager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated without attaching because a PagerAdapter must add the page to the
                // container itself, which happens just before it is returned.
                View view = LayoutInflater.from(OnboardingActivity.this).inflate(R.layout.layout_onboarding_page, container, false);
                switch (position) {
                    case 0: {
                        view.setBackgroundColor(view.getResources().getColor(R.color.onboardingBackground1));
                        ((ImageView) view.findViewById(ViewRes.ViewIds.image)).setImageResource(R.drawable.onboarding_01);
                        ((TextView) view.findViewById(ViewRes.ViewIds.textview_title)).setText(R.string.onboarding_1_title);
                        ((TextView) view.findViewById(ViewRes.ViewIds.textview_desc)).setText(R.string.onboarding_1_desc);
                        LinearLayout panel = (LinearLayout) view.findViewById(ViewRes.ViewIds.panel_buttons);
                        // INVISIBLE rather than GONE keeps the panel's space, so the image and
                        // text sit in the same place on every page.
                        panel.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case 1: {
                        view.setBackgroundColor(view.getResources().getColor(R.color.onboardingBackground2));
                        ((ImageView) view.findViewById(ViewRes.ViewIds.image)).setImageResource(R.drawable.onboarding_02);
                        ((TextView) view.findViewById(ViewRes.ViewIds.textview_title)).setText(R.string.onboarding_2_title);
                        ((TextView) view.findViewById(ViewRes.ViewIds.textview_desc)).setText(R.string.onboarding_2_desc);
                        LinearLayout panel = (LinearLayout) view.findViewById(ViewRes.ViewIds.panel_buttons);
                        panel.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case 2:
                        view.setBackgroundColor(view.getResources().getColor(R.color.onboardingBackground3));
                        ((ImageView) view.findViewById(ViewRes.ViewIds.image)).setImageResource(R.drawable.onboarding_03);
                        ((TextView) view.findViewById(ViewRes.ViewIds.textview_title)).setText(R.string.onboarding_3_title);
                        ((TextView) view.findViewById(ViewRes.ViewIds.textview_desc)).setText(R.string.onboarding_3_desc);
                        ((Button) view.findViewById(ViewRes.ViewIds.button_create_pin)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                // PIN creation is started before this activity finishes, so the
                                // user moves straight into choosing a PIN.
                                PinActivity.Companion.launch$default(PinActivity.Companion, OnboardingActivity.this, PinMode.CREATE, 0, 4, null);
                                // Stored before finishing, so isOnboardingComplete returns true
                                // from now on, whichever button was pressed.
                                SharedPrefs.putBoolean("PREF_KEY_ONBOARDING_COMPLETE", true);
                                App.Companion.getInstance().getAnalytics().trackEvent("ONBOARDING_PIN_CLICK");
                                OnboardingActivity.this.finish();
                            }
                        });
                        ((Button) view.findViewById(ViewRes.ViewIds.button_skip)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                SharedPrefs.putBoolean("PREF_KEY_ONBOARDING_COMPLETE", true);
                                App.Companion.getInstance().getAnalytics().trackEvent("ONBOARDING_PIN_SKIP");
                                OnboardingActivity.this.finish();
                            }
                        });
                        break;
                    // Positions beyond 2 would keep the bare inflated layout, but getCount limits
                    // the pager to positions 0 through 2.
                    default:
                        break;
                }

                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object obj) {
                container.removeView((View) obj);
            }

            @Override
            public boolean isViewFromObject(View view, Object obj) {
                // The page view itself is the key object that instantiateItem returns, so identity
                // of view and key is the whole test.
                return Intrinsics.areEqual(view, obj);
            }

            @Override
            public int getCount() {
                // Must stay in step with the switch cases above and with the names in
                // getScreenAnalyticsName.
                return 3;
            }
        });
        ((ViewPager) this.findViewById(ViewRes.ViewIds.viewpager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                EventTracker analytics = App.Companion.getInstance().getAnalytics();
                Pair[] params = new Pair[2];
                // Pager positions start at 0 but analytics order starts at 1. For example,
                // position 2 becomes order 3 and screen "privacy".
                int order = position + 1;
                params[0] = TuplesKt.to("order", order);
                params[1] = TuplesKt.to("screen", OnboardingActivity.this.getScreenAnalyticsName(order));
                analytics.trackEvent("ONBOARDING_VIEW", params);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        // The first page is reported by hand because the listener only reports selections after
        // the pager has started.
        App.Companion.getInstance().getAnalytics()
                .trackEvent("ONBOARDING_VIEW", TuplesKt.to("order", Integer.valueOf(1)), TuplesKt.to("screen", this.getScreenAnalyticsName(1)));
        ((TabLayout) this.findViewById(ViewRes.ViewIds.tablayout_dots)).setupWithViewPager((ViewPager) this.findViewById(ViewRes.ViewIds.viewpager), true);
    }

    /**
     * Takes the 1-based page order: 1 to 3 map to names, and any other value gives an empty
     * string.
     */
    private final String getScreenAnalyticsName(int position) {
        String name;
        switch (position) {
            case 1:
                name = "browse-fast";
                break;
            case 2:
                name = "security";
                break;
            case 3:
                name = "privacy";
                break;
            default:
                name = "";
                break;
        }

        return name;
    }

    public static final class Companion {

        private Companion() {
        }

        public final Intent createIntent(Context context) {
            return new Intent(context, OnboardingActivity.class);
        }

        /**
         * Returns false until one of the onboarding buttons has stored the flag.
         */
        public final boolean isOnboardingComplete() {
            return SharedPrefs.getBoolean("PREF_KEY_ONBOARDING_COMPLETE", false);
        }
    }
}
