/*
 * Hosts the feedback conversation screen and an optional first-run email prompt, all inside one
 * Activity with nested fragments, view holders and a list adapter. The Activity styles a custom
 * action bar, starts a refresh on the shared FeedbackManager, and pushes RequestEmailFragment onto
 * the back stack when no user id is stored and the email has not been asked for. ContentFragment
 * feeds a MessagesAdapter from the manager: it lists pending InitialMessages and ReceivedMessages,
 * posts each manager callback to the main thread, and asks for older pages as the user scrolls
 * near the top. Scrolling also marks newly visible developer messages as read.
 */
package com.jalvibex.library.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.R;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.feedback.FeedbackManager;
import com.jalvibex.library.feedback.FeedbackState;
import com.jalvibex.library.feedback.MessageSorter;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.resourcestore.AppSettings;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.AnimationEndListener;
import com.jalvibex.library.util.gui.ViewUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class FeedbackActivity extends Activity {

    private static final boolean sIsVerbose = false;
    private static final String sLogTag = "FeedbackActivity";

    private AppSettings mPreferences;

    private TextView mActionBarTitle;
    private TextView mActionBarSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with cancelRefresh in onDestroy, so the manager refreshes only while this
        // Activity exists.
        JalvibexManager.getInstance().getFeedbackManager().scheduleRefresh();

        setContentView(R.layout.jalvibex_activity_feedback);

        initializeActionBar();

        applyStyle();

        // mPreferences must be assigned before showEmailFragmentIfNeeded, which reads the stored
        // user id and the email-requested flag from it.
        mPreferences = JalvibexManager.getInstance().getDataStore();
        showEmailFragmentIfNeeded();

        // The listener hides the email container once the back stack empties, which happens when
        // the email fragment pops itself.
        getFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only warns; loading still goes ahead, and the list header shows any resulting error from
        // the manager state.
        if (JalvibexManager.getInstance().getNetworkType() == DeviceInfoProvider.NetworkType.NotReachable) {
            Toast.makeText(this, R.string.jalvibex_feedback_network_unavailable_toast, Toast.LENGTH_SHORT).show();
        }

        // Re-reads the locale date and time formats on every resume, so a change made while the
        // screen was paused shows when it returns.
        MessageViewHolder.initFormats(this);
    }

    @Override
    public void onBackPressed() {

        // While the email fragment is showing, it takes the back press and animates itself away
        // instead of closing the screen.
        if (notifyEmailFragmentOnBackPressed()) {
            return;
        }

        // The count is read before super.onBackPressed pops an entry. If the stack was already
        // empty, super finishes the Activity, and only then is the adapter told the screen closed.
        final boolean feedbackRoot = getFragmentManager().getBackStackEntryCount() == 0;
        super.onBackPressed();

        if (feedbackRoot) {
            JalvibexInternalAdapter.onFeedbackActivityClosed();
        }
    }

    @Override
    protected void onDestroy()
    {
        JalvibexManager.getInstance().getFeedbackManager().cancelRefresh();
        super.onDestroy();
    }

    private boolean notifyEmailFragmentOnBackPressed()
    {
        // Finds the email fragment by its container id. A null result means the prompt is not
        // shown, so the caller handles back normally.
        RequestEmailFragment emailFragment = (RequestEmailFragment)getFragmentManager().findFragmentById(R.id.requestEmailContainer);
        if (emailFragment != null) {
            emailFragment.onBackPressed();
            return true;
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    private void applyStyle()
    {
        final JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();
        // Applied only when a color is configured; otherwise the layout's own background stays.
        if (appearance.FeedbackBackgroundColor != null) {
            (findViewById(R.id.container)).setBackgroundColor(appearance.FeedbackBackgroundColor);
        }
    }

    @SuppressWarnings("deprecation")
    private void initializeActionBar()
    {
        final JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_feedback_action_bar);

        // When no action bar color is configured, falls back to the library's dialog background
        // color resource.
        Integer backgroundColor = appearance.FeedbackActionBarColor == null ?
                  getResources().getColor(R.color.jalvibex_dialog_background_color)
                : appearance.FeedbackActionBarColor;

        actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));

        View backButton = actionBar.getCustomView().findViewById(R.id.negativeButton);
        backButton.setOnClickListener(mActionBarBackButtonClickListener);

        mActionBarTitle = (TextView)actionBar.getCustomView().findViewById(R.id.title);
        mActionBarSubtitle = (TextView)actionBar.getCustomView().findViewById(R.id.subtitle);

        // In landscape the title shrinks to 17sp and both labels move up by 1 and 2 dip, using
        // negative top margins.
        if (JalvibexManager.getInstance().getDeviceInfo().getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
            mActionBarTitle.setTextSize(17);
            setTopMargin(mActionBarTitle, -1);
            setTopMargin(mActionBarSubtitle, -2);
        }

        if (appearance.FeedbackTitleTextColor != null) {
            mActionBarTitle.setTextColor(appearance.FeedbackTitleTextColor);
            mActionBarSubtitle.setTextColor(appearance.FeedbackTitleTextColor);
        }

        // Gives the back button its pressed and normal backgrounds: a configured color where one
        // is set, or the matching drawable resource otherwise.
        SendBundleActivity.setViewClickedBackgroundColor(backButton, this,
                appearance.FeedbackActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked,
                appearance.FeedbackActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

    }

    /**
     * Does nothing when the view's layout params carry no margins. Otherwise it converts dip to
     * pixels and reassigns the params so the layout updates.
     */
    private void setTopMargin(View v, int dip) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            lp.topMargin = ViewUtils.dipsToPixels(this, dip);
            v.setLayoutParams(lp);
        }
    }

    private void showEmailFragmentIfNeeded() {

        // The prompt is needed only when no user id is stored and the email was never requested.
        // Any other case hides the container so it takes no space.
        if (StringUtils.isNullOrEmpty(mPreferences.getUserId()) && !mPreferences.isEmailRequested()) {

            // After a recreation the fragment manager may already have restored the fragment, so a
            // second copy is added only when none is found.
            if (getFragmentManager().findFragmentById(R.id.requestEmailContainer) == null) {
                addFragment(new RequestEmailFragment(), true);
            }
        }
        else {
            findViewById(R.id.requestEmailContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Always replaces whatever is in the email container. The class simple name serves as both the
     * fragment tag and the back stack entry name.
     */
    private void addFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getFragmentManager().beginTransaction()
                .replace(R.id.requestEmailContainer, fragment, getName(fragment.getClass()));

        if (addToBackStack) {
            ft.addToBackStack(getName(fragment.getClass()));
        }

        // commitAllowingStateLoss lets the commit run even after the Activity state has been
        // saved, at the cost of the transaction possibly being lost if the state is restored.
        ft.commitAllowingStateLoss();
    }

    private static String getName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /**
     * Mirrors onBackPressed for the custom action bar button. The email fragment gets first
     * refusal; otherwise the adapter is notified and the Activity finishes directly, without
     * consulting the back stack.
     */
    final private View.OnClickListener mActionBarBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (notifyEmailFragmentOnBackPressed())
                return;

            JalvibexInternalAdapter.onFeedbackActivityClosed();
            finish();
        }
    };

    /**
     * Fires after every back stack change. An empty stack means the email fragment is gone, so its
     * container is collapsed.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                findViewById(R.id.requestEmailContainer).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Asks once for an email, which is stored as the user id. Continue or Skip marks the request
     * as done, slides the view out, and pops it off the back stack.
     */
    public static class RequestEmailFragment extends Fragment {

        private static final Pattern ROUGH_CHECK_EMAIL_PATTERN = Pattern.compile(".+@.+\\..+");

        private Button mContinueButton;
        private EditText mEmailEdit;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.jalvibex_fragment_request_email, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mContinueButton = (Button)view.findViewById(R.id.continueButton);

            mEmailEdit = (EditText)view.findViewById(R.id.email);
            mEmailEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Continue stays disabled until the text passes the rough email pattern.
                    mContinueButton.setEnabled(isValidEmail(s));
                }
            });

            // Because this runs after the watcher is attached, it also sets the initial enabled
            // state of Continue from any stored user id.
            mEmailEdit.setText(JalvibexManager.getInstance().getDataStore().getUserId());

            final RequestEmailFragment thisInstance = this;
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The entered text becomes the user id before the fragment removes itself,
                    // which also records that the email was requested.
                    JalvibexManager.getInstance().setUserId(ViewUtils.getText(mEmailEdit));
                    thisInstance.removeItself();
                }
            });

            Button skipButton = (Button)view.findViewById(R.id.skipButton);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    thisInstance.removeItself();
                }
            });

            // Hides the action bar subtitle while the prompt is up; onDestroy makes it visible
            // again.
            getActivity().getActionBar().getCustomView().findViewById(R.id.subtitle).setVisibility(View.GONE);
            applyStyle(view, skipButton);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onDestroy()
        {
            // Undoes the subtitle hiding done in onViewCreated when the fragment is popped.
            getActivity().getActionBar().getCustomView().findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
            super.onDestroy();
        }

        public void onBackPressed()
        {
            removeItself();
        }

        private void applyStyle(View fragment, Button skipButton)
        {
            final JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();

            TextView label = (TextView)fragment.findViewById(R.id.requestEmailLabel);
            if (appearance.FeedbackTitleTextColor != null) {
                label.setTextColor(appearance.FeedbackTitleTextColor);
            }

            if (appearance.FeedbackEmailSkipTextColor != null)
                skipButton.setTextColor(appearance.FeedbackEmailSkipTextColor);

            // The skip button's custom pressed background is applied only when a clicked color is
            // configured; its normal state uses the feedback background color or the default
            // drawable.
            if (appearance.FeedbackEmailSkipBackgroundClickedColor != null)
            {
                SendBundleActivity.setViewClickedBackgroundColor(skipButton, getActivity(), appearance.FeedbackEmailSkipBackgroundClickedColor,
                        R.drawable.jalvibex_feedback_button_skip_click, appearance.FeedbackBackgroundColor, R.drawable.jalvibex_feedback_button_skip_normal);
            }

            if (appearance.FeedbackEmailBackgroundColor != null)
                fragment.setBackgroundColor(appearance.FeedbackEmailBackgroundColor);

            if (appearance.FeedbackInputTextColor != null)
                mEmailEdit.setTextColor(appearance.FeedbackInputTextColor);
            if (appearance.FeedbackInputTextHintColor != null)
                mEmailEdit.setHintTextColor(appearance.FeedbackInputTextHintColor);

            setContinueButtonBackground();
        }

        /**
         * Needs API 16 for View.setBackground, so older devices keep the layout's default button
         * background.
         */
        private void setContinueButtonBackground()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                return;

            final JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();

            Drawable clickedDrawable = getButtonDrawable(appearance.FeedbackEmailContinueClickedColor, R.drawable.jalvibex_button_blue_click, getActivity());
            Drawable activeDrawable = getButtonDrawable(appearance.FeedbackEmailContinueActiveColor, R.drawable.jalvibex_button_blue_normal, getActivity());
            Drawable notActiveDrawable = getButtonDrawable(appearance.FeedbackEmailContinueNotActiveColor, R.drawable.jalvibex_button_blue_disabled, getActivity());

            // StateListDrawable uses the first entry whose states match, so the order matters.
            // Pressed wins over enabled, and the empty state set matches anything and must stay
            // last, where it catches the disabled button.
            StateListDrawable continueDrawable = new StateListDrawable();
            continueDrawable.addState(new int[]{android.R.attr.state_pressed}, clickedDrawable);
            continueDrawable.addState(new int[]{android.R.attr.state_enabled}, activeDrawable);
            continueDrawable.addState(new int[]{}, notActiveDrawable);
            mContinueButton.setBackground(continueDrawable);
        }

        /**
         * A null color keeps the bundled drawable resource. Any configured color becomes a flat
         * rectangle of that color.
         */
        private static Drawable getButtonDrawable(Integer color, int jpegResId, Context context)
        {
            if (color == null) {
                return context.getResources().getDrawable(jpegResId);
            }

            ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(color);
            return shapeDrawable;
        }
        private void removeItself()
        {
            // The flag is set before the animation starts, so the prompt will not be offered again
            // even if the screen closes mid-animation.
            setEmailForFeedbackRequested();

            // Animates the view's top edge from its current top to its bottom over 400 ms, sliding
            // the content down out of view. The back stack pop happens only when the animation
            // ends.
            ObjectAnimator out = ObjectAnimator.ofInt(getView(), "top", getView().getTop(), getView().getBottom()).setDuration(400);
            out.addListener(new AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    getActivity().getFragmentManager().popBackStack();
                }
            });
            out.start();
        }

        private void setEmailForFeedbackRequested()
        {
            AppSettings prefs = JalvibexManager.getInstance().getDataStore();
            prefs.setEmailRequested(true);
        }

        private static boolean isValidEmail(Editable s)
        {
            // A null Editable counts as invalid and keeps Continue disabled.
            if (s == null)
                return false;

            return ROUGH_CHECK_EMAIL_PATTERN.matcher(s).matches();
        }
    }

    /**
     * Drives the list's header row, which shows either a loading indicator or an error message
     * with an optional retry button, based on FeedbackManager state.
     */
    static class LoadingErrorViewHolder {

        private View loadingContainer;
        private View errorContainer;
        private View retryButton;
        private TextView errorInfo;
        private View.OnClickListener retryClickListener;

        LoadingErrorViewHolder(View rootView, View.OnClickListener retryClickListener)
        {
            this.retryClickListener = retryClickListener;
            loadingContainer = rootView.findViewById(R.id.loadingContainer);
            errorContainer = rootView.findViewById(R.id.errorContainer);
            retryButton = rootView.findViewById(R.id.retry);
            errorInfo = (TextView)rootView.findViewById(R.id.errorInfo);
            retryButton.setOnClickListener(this.retryClickListener);
            applyStyle(rootView);
        }

        void updateState(FeedbackState state)
        {
            // An error takes precedence over loading. For example, a network error hides the
            // loading view, shows the network error text and hides retry; only the General kind
            // shows retry, with the general error text.
            if (state.errorKind != null) {
                loadingContainer.setVisibility(View.GONE);

                errorContainer.setVisibility(View.VISIBLE);
                retryButton.setVisibility(state.errorKind != FeedbackState.FeedbackErrorKind.General ? View.GONE : View.VISIBLE);

                int res = state.errorKind == FeedbackState.FeedbackErrorKind.General ? R.string.jalvibex_feedback_general_error_info : R.string.jalvibex_feedback_network_error_info;
                errorInfo.setText(res);
            }
            else {
                errorContainer.setVisibility(View.GONE);
                // With no error, the header shows loading only while the manager is loading, and
                // is otherwise empty.
                loadingContainer.setVisibility(state.isLoading ? View.VISIBLE : View.GONE);
            }
        }

        private void applyStyle(View view)
        {
            final JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();

            if (appearance.FeedbackBottomDelimiterColor != null) {
                view.findViewById(R.id.delimiter).setBackgroundColor(appearance.FeedbackBottomDelimiterColor);
            }

            if (appearance.FeedbackLoadingBarBackgroundColor != null) {
                view.setBackgroundColor(appearance.FeedbackLoadingBarBackgroundColor);
            }

            if (appearance.FeedbackLoadingTextColor != null) {
                TextView loadingLabel = (TextView)view.findViewById(R.id.loadingLabel);
                loadingLabel.setTextColor(appearance.FeedbackLoadingTextColor);
            }

            if (appearance.FeedbackErrorTextColor != null) {
                errorInfo.setTextColor(appearance.FeedbackErrorTextColor);
            }

        }
    }

    /**
     * Binds one chat bubble. The static date and time formats, calendars and tinted bubble
     * drawables are shared by every row, so they are set up once and reused.
     */
    static class MessageViewHolder {

        private TextView text;
        private TextView versionChangedText;
        private TextView dateText;
        private View textContainer;
        private ImageView sentIcon;

        /**
         * Set by initFormats on each resume and lazily in formatTimestamp if still null.
         */
        private static DateFormat dateFormat;
        private static DateFormat timeFormat;
        private static Calendar nowCalendar;
        private static Calendar messageCalendar;
        /**
         * Together with cachedDayOfYear and cachedYear, this holds when the current day was last
         * computed and what it was, so "today" and "yesterday" checks do not rebuild a Calendar
         * for every row.
         */
        private static long cachedTimeMillis;
        private static int cachedDayOfYear;
        private static int cachedYear;

        private static Drawable developerBubbleDrawable;
        private static Drawable clientBubbleDrawable;

        static void initFormats(Context context) {
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        /**
         * Looks up the row's views once for reuse. Only the colors that do not depend on the
         * message are applied here; bind applies the rest.
         */
        MessageViewHolder(View rootView) {
            text = (TextView)rootView.findViewById(R.id.text);
            versionChangedText = (TextView)rootView.findViewById(R.id.versionChangedInfo);
            dateText = (TextView)rootView.findViewById(R.id.date);
            textContainer = rootView.findViewById(R.id.textContainer);
            sentIcon = (ImageView)rootView.findViewById(R.id.sentIcon);

            final JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();
            if (appearance.FeedbackDateTextColor != null) {
                dateText.setTextColor(appearance.FeedbackDateTextColor);
            }

            if (appearance.FeedbackVersionChangedTextColor != null) {
                versionChangedText.setTextColor(appearance.FeedbackVersionChangedTextColor);
            }

            if (appearance.FeedbackVersionChangedBackgroundColor != null) {
                versionChangedText.setBackgroundColor(appearance.FeedbackVersionChangedBackgroundColor);
            }
        }

        void bind(Message message, String versionChangedInfo) {
            final JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();

            // Developer messages use the incoming colors and user messages the outgoing ones. A
            // configured bubble color needs API 16 for setBackground, so older devices and
            // unconfigured apps use the stock bubble drawable, and text defaults to white.
            if (message.getType() == MessageType.Developer)
            {
                if (appearance.FeedbackIncomingBubbleColor == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textContainer.setBackgroundResource(R.drawable.jalvibex_feedback_developer_message_background);
                }
                else {
                    textContainer.setBackground(getDeveloperBubbleDrawable(text.getContext(), appearance.FeedbackIncomingBubbleColor));
                }

                text.setTextColor(appearance.FeedbackIncomingTextColor == null ? Color.WHITE: appearance.FeedbackIncomingTextColor);
            }
            else // User
            {
                if (appearance.FeedbackOutgoingBubbleColor == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textContainer.setBackgroundResource(R.drawable.jalvibex_feedback_client_message_background);
                }
                else {
                    textContainer.setBackground(getClientBubbleDrawable(text.getContext(), appearance.FeedbackOutgoingBubbleColor));
                }

                text.setTextColor(appearance.FeedbackOutgoingTextColor == null ? Color.WHITE: appearance.FeedbackOutgoingTextColor);
            }

            text.setText(message.getText());

            // Developer bubbles sit on the left and user bubbles on the right. The params are set
            // again because a recycled row may carry the other side's gravity.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)textContainer.getLayoutParams();
            lp.gravity = message.getType() == MessageType.Developer ? Gravity.LEFT : Gravity.RIGHT;
            textContainer.setLayoutParams(lp);

            // A timestamp of 0 is treated as having no date, and the date line is hidden.
            if (message.getTimestamp() != 0) {
                dateText.setVisibility(View.VISIBLE);
                dateText.setText(formatTimestamp(message.getTimestamp()));
            }
            else {
                dateText.setVisibility(View.GONE);
            }

            // A null version text hides the banner, so a recycled row does not keep an earlier
            // banner.
            boolean showVersionChanged = versionChangedInfo != null;
            versionChangedText.setVisibility(showVersionChanged ? View.VISIBLE : View.GONE);
            if (showVersionChanged) {
                versionChangedText.setText(versionChangedInfo);
            }

            if (message.getType() == MessageType.Developer)
                sentIcon.setVisibility(View.GONE);
            else {
                sentIcon.setVisibility(View.VISIBLE);
                Resources resources = JalvibexManager.getInstance().getApplication().getResources();
                // User messages that are already ReceivedMessages get the sent icon. Any other
                // user message, such as a pending InitialMessage, gets the not-sent icon.
                Drawable drawable = (message instanceof ReceivedMessage) ?
                        resources.getDrawable(R.drawable.jalvibex_feedback_icon_message_sent) :
                        resources.getDrawable(R.drawable.jalvibex_feedback_icon_message_not_sent);
                sentIcon.setImageDrawable(drawable);
            }
        }

        /**
         * Built and tinted on the first call only; later calls return the same instance whatever
         * color they pass. One Drawable object then backs every developer bubble.
         */
        private static Drawable getDeveloperBubbleDrawable(Context context, int color) {
            if (developerBubbleDrawable == null) {
                developerBubbleDrawable = context.getResources().getDrawable(R.drawable.jalvibex_feedback_developer_message_background);
                float[] matrix = createTintMatrix(color);
                developerBubbleDrawable.setColorFilter(new ColorMatrixColorFilter(matrix));
            }

            return developerBubbleDrawable;
        }

        /**
         * Same lazy caching as the developer bubble: the color passed on the first call fixes the
         * tint for all client bubbles.
         */
        private static Drawable getClientBubbleDrawable(Context context, int color) {
            if (clientBubbleDrawable == null) {
                clientBubbleDrawable = context.getResources().getDrawable(R.drawable.jalvibex_feedback_client_message_background);
                float[] matrix = createTintMatrix(color);
                clientBubbleDrawable.setColorFilter(new ColorMatrixColorFilter(matrix));
            }

            return clientBubbleDrawable;
        }

        /**
         * A 4x5 ColorMatrix in which each RGB row ignores the source pixel and outputs only the
         * offset column, while the alpha row keeps the source alpha. For 0xFF3366CC, every visible
         * pixel becomes R=51, G=102, B=204 and keeps its original transparency.
         */
        private static float[] createTintMatrix(int c)
        {
            return new float[]{
                    0, 0, 0, 0, (c >> 16) & 0xFF,
                    0, 0, 0, 0, (c >> 8) & 0xFF,
                    0, 0, 0, 0, (c) & 0xFF,
                    0, 0, 0, 1, 0
            };
        }

        private static String formatTimestamp(long timestamp) {
            // The formats are filled in here if initFormats has not run yet, using the application
            // context.
            Application application = JalvibexManager.getInstance().getApplication();
            if (dateFormat == null)
                dateFormat = android.text.format.DateFormat.getDateFormat(application);
            if (timeFormat == null)
                timeFormat = android.text.format.DateFormat.getTimeFormat(application);

            if (messageCalendar == null) {
                messageCalendar = Calendar.getInstance();
            }

            // A single shared Calendar is reused for every message, so this method depends on
            // being called from one thread at a time.
            messageCalendar.setTimeInMillis(timestamp);

            long nowMillis = System.currentTimeMillis();
            if (nowCalendar == null || (nowMillis - cachedTimeMillis) > DateUtils.HOUR_IN_MILLIS) { // refresh the cached current day at most once an hour
                if (nowCalendar == null) {
                    nowCalendar = Calendar.getInstance();
                }
                else {
                    nowCalendar.setTimeInMillis(nowMillis);
                }

                cachedTimeMillis = nowMillis;
                cachedDayOfYear = nowCalendar.get(Calendar.DAY_OF_YEAR);
                cachedYear = nowCalendar.get(Calendar.YEAR);
            }

            // The comparisons are made against the cached day, which can be up to an hour stale.
            // For example, a message on day 120 of the cached year, with a cached day of 121, is
            // labelled with the yesterday string.
            final int dayOfYear = messageCalendar.get(Calendar.DAY_OF_YEAR);
            final boolean sameYear = messageCalendar.get(Calendar.YEAR) == cachedYear;
            Date date = new Date(timestamp);

            // A message in the cached year is labelled "today" when its day of year equals the
            // cached day and "yesterday" when it is one less. Any other day uses the locale date format.
            String msgDate =
                    (sameYear && dayOfYear == cachedDayOfYear) ?
                            application.getString(R.string.jalvibex_today) :
                            (sameYear && dayOfYear == cachedDayOfYear - 1) ?
                                    application.getString(R.string.jalvibex_yesterday) :
                                    dateFormat.format(date);

            // Joins the date label and the locale time, for example the today string followed by "
            // at " and a time such as 10:15.
            return MessageFormat.format("{0} at {1}", msgDate, timeFormat.format(date));
        }
    }

    /**
     * Adapter layout: position 0 is always the loading and error header, followed by every
     * ReceivedMessage in list order, then every pending InitialMessage. For example, 3 received
     * and 2 initial messages give 6 rows.
     */
    static class MessagesAdapter extends BaseAdapter
    {
        private final ArrayList<ReceivedMessage> receivedMessages = new ArrayList<>();
        private final ArrayList<InitialMessage> initialMessages = new ArrayList<>();

        private View.OnClickListener retryListener;

        private MessagesAdapter() {
        }

        public void setRetryListener(View.OnClickListener retryListener) {
            this.retryListener = retryListener;
        }

        void addInitialMessage(InitialMessage message) {
            initialMessages.add(message);
            notifyDataSetChanged();
        }

        void addInitialMessages(List<InitialMessage> list) {
            initialMessages.addAll(list);
            notifyDataSetChanged();
        }

        void addReceivedMessages(List<ReceivedMessage> messages, boolean isOlder) {
            if (isOlder) {
                ArrayList<ReceivedMessage> newMessages = new ArrayList<>();
                for (ReceivedMessage m : messages) {
                    // Duplicates are detected with MessageSorter.COMPARATOR rather than equals,
                    // and a negative index means the message is not present yet.
                    if (CollectionUtils.indexOf(receivedMessages, m, MessageSorter.COMPARATOR) < 0) {
                        newMessages.add(m);
                    }
                }

                // Older messages are inserted at the front, except when the first received message
                // is synthetic; it then stays on top and the batch goes in at index 1.
                int idx = receivedMessages.size() < 1 || !receivedMessages.get(0).isSynthetic ? 0 : 1;
                receivedMessages.addAll(idx, newMessages);
            }
            else {
                // Newer messages are appended one at a time, so a message repeated later in the
                // same batch is found by the check and skipped.
                for (ReceivedMessage m : messages) {
                    if (CollectionUtils.indexOf(receivedMessages, m, MessageSorter.COMPARATOR) < 0) {
                        receivedMessages.add(m);
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * The pending message is removed only if it is found. The received version is appended
         * unless an equal one is already listed, so a missed removal still adds the new message.
         */
        void replaceInitialMessage(InitialMessage oldMsg, ReceivedMessage newMsg) {
            int idx = CollectionUtils.indexOf(initialMessages, oldMsg, MessageSorter.COMPARATOR);
            if (idx >= 0) {
                initialMessages.remove(idx);
            }

            if (CollectionUtils.indexOf(receivedMessages, newMsg, MessageSorter.COMPARATOR) < 0) {
                receivedMessages.add(newMsg);
            }

            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int i)
        {
            // No row reacts to clicks or selection; the list is display only.
            return false;
        }

        @Override
        public int getViewTypeCount()
        {
            // Two view types make ListView recycle header and message rows separately, so getView
            // never receives a convertView of the wrong layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            return position == 0 ? 1 : 0;
        }

        @Override
        public int getCount()
        {
            return receivedMessages.size() + initialMessages.size() + 1;
        }

        @Override
        public Object getItem(int i)
        {
            // Subtracting the header, then the received count, maps a position to its list. For
            // example, with 3 received messages, position 4 becomes 3, then 0, which is
            // initialMessages index 0.
            if (i == 0)
                return null; // null means loading header

            --i;

            if (i < receivedMessages.size()) {
                return receivedMessages.get(i);
            }

            i -= receivedMessages.size();
            return initialMessages.get(i);
        }

        public Message getMessage(int i) {
            // Returns null for position 0, the header, and callers treat null as "not a message".
            return (Message) getItem(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Message msg = getMessage(position);
            switch (getItemViewType(position)) {
                case 0: {
                    if (convertView == null) {
                        LayoutInflater inflater = LayoutInflater.from(JalvibexManager.getInstance().getApplication());
                        // Inflated with the application context and no parent. The holder is
                        // stored in the tag so a recycled view skips the findViewById calls.
                        convertView = inflater.inflate(R.layout.jalvibex_feedback_message, null);
                        convertView.setTag(new MessageViewHolder(convertView));
                    }

                    MessageViewHolder holder = (MessageViewHolder)convertView.getTag();
                    holder.bind(msg, getVersionChangedText(position));
                    break;
                }
                case 1: {
                    if (convertView == null) {
                        LayoutInflater inflater = LayoutInflater.from(JalvibexManager.getInstance().getApplication());
                        convertView = inflater.inflate(R.layout.jalvibex_feedback_loading_item, null);
                        convertView.setTag(new LoadingErrorViewHolder(convertView, this.retryListener));
                    }
                    LoadingErrorViewHolder holder = (LoadingErrorViewHolder)convertView.getTag();
                    // The header is redrawn from the manager's current state each time the list
                    // asks for it. Notifying the adapter is what updates the loading or error
                    // display.
                    holder.updateState(JalvibexManager.getInstance().getFeedbackManager().getState());
                    break;
                }
            }

            return convertView;
        }

        private String getVersionChangedText(int messagePosition) {
            // Position 0 is the header and position 1 is the first message, so neither ever shows
            // a version-changed banner.
            if (messagePosition <= 1)
                return null;

            Message msg = getMessage(messagePosition);
            if (msg instanceof ReceivedMessage) {
                ReceivedMessage receivedMessage = (ReceivedMessage)msg;
                if (receivedMessage.versionChangedFrom != null) {
                    // Only received messages that carry versionChangedFrom get the banner, which
                    // is filled with the old version and the message's environment app version.
                    return JalvibexManager.getInstance().getApplication().getString(R.string.jalvibex_feedback_app_version_changed, receivedMessage.versionChangedFrom, receivedMessage.environment.app.version);
                }
            }

            return null;
        }
    }

    /**
     * Shows the conversation list and input box. It keeps the adapter in step with FeedbackManager
     * through a listener and marks developer messages read as they scroll into view.
     */
    public static class ContentFragment extends Fragment {

        /**
         * Older messages are requested once the first visible position is at or above this value,
         * that is, within five rows of the top.
         */
        private static final int VISIBLE_ITEMS_THRESHOLD = 5;
        private View mSendButton;
        private EditText mInputMessageEdit;
        private ListView mListView;
        private MessagesAdapter mMessagesAdapter;

        /**
         * Together with mPreviousVisibleItemCount, this remembers the last processed visible
         * window; -1 means none yet, so every visible row is checked.
         */
        private int mPreviousFirstVisibleItem = -1;
        private int mPreviousVisibleItemCount = -1;
        /**
         * Reused buffer for one scroll pass; it is cleared before each collection.
         */
        private final ArrayList<ReceivedMessage> mMessagesToMarkRead = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.jalvibex_fragment_feedback_messages, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            mInputMessageEdit = (EditText)view.findViewById(R.id.inputEdit);

            mSendButton = view.findViewById(R.id.sendButton);
            mSendButton.setOnClickListener(mSendButtonClickListener);

            mListView = (ListView)view.findViewById(R.id.list);
            mListView.setOnScrollListener(mListScrollListener);

            mMessagesAdapter = new MessagesAdapter();
            mMessagesAdapter.setRetryListener(mRetryButtonClickListener);
            mListView.setAdapter(mMessagesAdapter);

            FeedbackManager feedbackManager = JalvibexManager.getInstance().getFeedbackManager();

            // The messages already pending are loaded before the listener is attached, so the
            // later onInitialMessageAdded calls add only new ones.
            mMessagesAdapter.addInitialMessages(feedbackManager.getInitialMessages());
            feedbackManager.addListener(mModelListener, true);

            applyStyle(view);
        }

        @Override
        public void onDestroy()
        {
            // Detaching the listener stops manager callbacks from touching this fragment's views
            // after it is destroyed.
            JalvibexManager.getInstance().getFeedbackManager().removeListener(mModelListener);
            super.onDestroy();
        }

        private void applyStyle(View view)
        {
            final JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();

            if (appearance.FeedbackInputTextColor !=  null)
                mInputMessageEdit.setTextColor(appearance.FeedbackInputTextColor);
            if (appearance.FeedbackInputTextHintColor != null)
                mInputMessageEdit.setHintTextColor(appearance.FeedbackInputTextHintColor);
            if (appearance.FeedbackBottomDelimiterColor != null)
                view.findViewById(R.id.delimiter).setBackgroundColor(appearance.FeedbackBottomDelimiterColor);
        }

        private void updateMessagesReadState(int firstVisibleItem, int visibleItemCount) {
            if (mPreviousFirstVisibleItem == firstVisibleItem && mPreviousVisibleItemCount == visibleItemCount) // list not changed
                return;

            // Skips the pass when neither edge of the window is a ReceivedMessage. The header
            // returns null and pending InitialMessages fail the check as well.
            if (!(mMessagesAdapter.getItem(firstVisibleItem) instanceof ReceivedMessage) &&
                !(mMessagesAdapter.getItem(firstVisibleItem + visibleItemCount - 1) instanceof ReceivedMessage)) {
                return;
            }

            mMessagesToMarkRead.clear();
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i) {
                // Only positions that were not in the previous window are checked. For example,
                // going from 3..6 to 5..8 checks positions 7 and 8.
                if (mPreviousFirstVisibleItem == -1 || i < mPreviousFirstVisibleItem || i >= mPreviousFirstVisibleItem + mPreviousVisibleItemCount) {
                    markMessageAsReadIfNeeded(i, mMessagesToMarkRead);
                }
            }

            if (mMessagesToMarkRead.size() > 0) {
                JalvibexManager.getInstance().getFeedbackManager().markMessagesAsRead(mMessagesToMarkRead);
            }

            // The window is stored only after a pass that got past both early returns.
            mPreviousFirstVisibleItem = firstVisibleItem;
            mPreviousVisibleItemCount = visibleItemCount;
        }

        private void markMessageAsReadIfNeeded(int idx, List<ReceivedMessage> messagesToMarkRead) {
            if (idx >= mMessagesAdapter.getCount()) // just in case...
                return;

            Message msg = mMessagesAdapter.getMessage(idx);
            if (msg instanceof ReceivedMessage) {

                ReceivedMessage message = (ReceivedMessage)msg;
                // Only unread developer messages are collected. Setting the status locally stops a
                // later pass from sending the same message again before the manager reports back.
                if (message.status != ReceivedMessage.Status.Read && message.type == MessageType.Developer) {

                    messagesToMarkRead.add(message);
                    message.status = ReceivedMessage.Status.Read;
                }
            }
        }

        /**
         * Positions shift whenever messages are inserted, so the next scroll treats the whole
         * visible window as new.
         */
        private void resetMarkMessagesAsReadState() {
            mPreviousFirstVisibleItem = -1;
            mPreviousVisibleItemCount = -1;
        }

        private final View.OnClickListener mSendButtonClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String text = ViewUtils.getText(mInputMessageEdit);

                // Blank or whitespace-only input is ignored, and the box is not cleared.
                if (text == null || text.trim().isEmpty())
                    return;

                InitialMessage message = new InitialMessage();
                message.text = text;
                message.created_on = System.currentTimeMillis();
                // The adapter is not changed here; the message reaches the list through the
                // onInitialMessageAdded callback.
                JalvibexManager.getInstance().getFeedbackManager().addInitialMessage(message);

                mInputMessageEdit.setText(null);
            }
        };

        private final View.OnClickListener mRetryButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                JalvibexManager.getInstance().getFeedbackManager().requestPreviousPage();
                // Redraws the header so it picks up the loading state the new request causes.
                mMessagesAdapter.notifyDataSetChanged();
            }
        };

        /**
         * Every callback posts its work to the main thread before touching the adapter or list,
         * since Android views may be changed only on the UI thread.
         */
        private FeedbackManager.FeedbackListener mModelListener = new FeedbackManager.FeedbackListener() {
            @Override
            public void onInitialMessageAdded(final InitialMessage message)
            {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        mMessagesAdapter.addInitialMessage(message);
                        mListView.smoothScrollToPosition(mMessagesAdapter.getCount() - 1);
                    }
                });
            }

            @Override
            public void onMessagesLoaded(final ArrayList<ReceivedMessage> messages)
            {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        resetMarkMessagesAsReadState();
                        // Both values are read before adding, because adding changes the count.
                        // Auto-scroll happens only if the last row was already visible and there
                        // is something new.
                        boolean scroll = mListView.getLastVisiblePosition() == mMessagesAdapter.getCount() - 1 && messages.size() > 0;
                        boolean hadItemsBefore = mMessagesAdapter.getCount() > 1;
                        mMessagesAdapter.addReceivedMessages(messages, false);
                        if (scroll) {
                            int idx = mMessagesAdapter.getCount() - 1;
                            // More than one row before the load means messages were already shown,
                            // so the list scrolls smoothly; a first load jumps straight to the end
                            // with setSelection.
                            if (hadItemsBefore) {
                                mListView.smoothScrollToPosition(idx);
                            }
                            else {
                                mListView.setSelection(idx);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFeedbackUnavailable()
            {
                ThreadUtils.runOnMainThread(new Runnable() { @Override public void run()
                {
                    // Nothing to add; the redraw lets the header show the error now held in the
                    // manager state.
                    mMessagesAdapter.notifyDataSetChanged();
                }});
            }

            @Override
            public void onMessageSent(final InitialMessage orig, final ReceivedMessage updated)
            {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        resetMarkMessagesAsReadState();
                        // Swaps the pending message for its received form; the read-tracking
                        // window is reset because positions shift.
                        mMessagesAdapter.replaceInitialMessage(orig, updated);
                    }
                });
            }

            @Override
            public void onPreviousPageLoaded(final ArrayList<ReceivedMessage> messages)
            {
                ThreadUtils.runOnMainThread(new Runnable() { @Override public void run()
                {
                    resetMarkMessagesAsReadState();
                    // Older pages go to the front of the received list, or just after a synthetic
                    // first message.
                    mMessagesAdapter.addReceivedMessages(messages, true);
                }});
            }
        };

        private final AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // ListView can report an empty window before layout; there is nothing to mark or
                // page in that case.
                if (visibleItemCount == 0)
                    return;

                updateMessagesReadState(firstVisibleItem, visibleItemCount);

                FeedbackManager feedbackManager = JalvibexManager.getInstance().getFeedbackManager();
                FeedbackState state = feedbackManager.getState();
                // No new page is requested while sending, loading or showing an error, which stops
                // repeated requests as scrolling continues.
                if (state.isSending || state.isLoading || state.errorKind != null)
                    return;

                if (firstVisibleItem <= VISIBLE_ITEMS_THRESHOLD) {
                    feedbackManager.requestPreviousPage();
                    // The redraw makes the header row show the loading state for the request just
                    // made.
                    mMessagesAdapter.notifyDataSetChanged(); // show loading header
                }
            }
        };

    }
}
