/*
 * Shows an issue-report form with summary, description, email, a severity picker and an optional
 * screenshot preview that can be annotated in EditScreenshotActivity. onCreate first asks
 * JalvibexInternalAdapter whether it may proceed, then builds the action bar, views, colors and
 * screenshot, and pre-fills fields from the SendBundleInfo extra. Annotations live in mPaths as
 * ColoredPath objects; each time the list changes they are redrawn over the initial screenshot,
 * and they survive recreation through the saved instance state. Send stores the annotated
 * screenshot and reports success with the collected SendBundleInfo. Accepting the discard dialog
 * reports failure with null, and both the back key and the negative button open that dialog.
 */
package com.jalvibex.library.send;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.R;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.dialog.ConfirmationDialog;
import com.jalvibex.library.dialog.ConfirmationDialogListener;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.gui.PaintState;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.view.ColoredPath;
import com.jalvibex.library.view.DrawingView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SendBundleActivity extends Activity
{
    /**
     * Keys for the two launch extras; getSendBundleInfoExtra and getSourceExtra read them back
     * under the same names.
     */
    private static final String EXTRA_SEND_BUNDLE_INFO = "jalvibex:sendBundleInfo";
    private static final String EXTRA_REPORT_SOURCE = "jalvibex:reportSource";

    /**
     * A null argument is left out of the intent, so the matching getter later returns null: the
     * form starts with default values and the report's IssueSource is null.
     */
    public static Intent getIntent(Context context, SendBundleInfo sendBundleInfo, CreateIssueRequest.Source source)
    {
        Intent intent = new Intent(context, SendBundleActivity.class);
        if (sendBundleInfo != null)
        {
            intent.putExtra(EXTRA_SEND_BUNDLE_INFO, sendBundleInfo);
        }

        if (source != null)
        {
            intent.putExtra(EXTRA_REPORT_SOURCE, source);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // When the adapter refuses, the activity finishes before any layout is inflated, so none
        // of the view or bitmap fields are set.
        boolean canProcess = JalvibexInternalAdapter.onSendBundleActivityStarted(this);
        super.onCreate(savedInstanceState);

        if (!canProcess)
        {
            finish();
            return;
        }

        // The order matters: initializeActionBar must run before initializeViews because the send
        // and cancel buttons live in the action bar's custom view, and applyStyle and
        // loadScreenshot dereference the view fields that initializeViews assigns.
        setContentView(R.layout.jalvibex_dialog_send_bundle);
        initializeActionBar();
        initializeViews();
        applyStyle();
        loadScreenshot();
        updateViews(getSendBundleInfoExtra(getIntent()));

        DeviceInfoProvider deviceInfoProvider = JalvibexManager.getInstance().getDeviceInfo();
        // The soft keyboard starts hidden in landscape or on minimal-size screens and visible in
        // all other cases.
        if (deviceInfoProvider.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE || deviceInfoProvider.isMinimalVideoSize(this))
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        else
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // On recreation the saved paths replace mPaths and are drawn onto the new annotated
        // bitmap; on a first start the unannotated screenshot goes to the resource store instead.
        if (savedInstanceState != null)
        {
            ArrayList<ColoredPath> coloredPaths = savedInstanceState.<ColoredPath>getParcelableArrayList(STATE_COLORED_PATHS);
            mPaths.clear();
            mPaths.addAll(coloredPaths);
            updateCanvasByPaths(mPaths);
        }
        else
        {
            if (mInitialBitmap != null)
            {
                JalvibexManager.getInstance().getResourceStore().saveInitialScreenshot(mInitialBitmap);
            }
        }

        applySettingsForSmallScreen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the annotation paths are saved here; onCreate restores them under the same key.
        outState.putParcelableArrayList(STATE_COLORED_PATHS, mPaths);
    }

    @Override
    public void onBackPressed()
    {
        // Back does not close the activity directly; it goes through the same discard confirmation
        // as the negative button.
        showRemoveBugDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the edit screen's result is handled here. A cancelled edit keeps the current paths,
        // and an OK result replaces the whole list rather than appending to it.
        if (requestCode == EDIT_SCREENSHOT_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                ArrayList<ColoredPath> colorPaths = EditScreenshotActivity.getResult(data);
                mPaths.clear();
                mPaths.addAll(colorPaths);
                updateCanvasByPaths(mPaths);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each appearance color is optional; when one is null, the matching views keep the colors from
     * the layout.
     */
    private void applyStyle()
    {
        JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();
        if (appearance.ReportBackgroundColor != null)
            findViewById(R.id.scrollView).setBackgroundColor(appearance.ReportBackgroundColor);

        if (appearance.ReportVersionColor != null)
            mVersionView.setTextColor(appearance.ReportVersionColor);

        if (appearance.ReportTextColor != null)
        {
            mSummaryView.setTextColor(appearance.ReportTextColor);
            mDescriptionView.setTextColor(appearance.ReportTextColor);
            mEmailView.setTextColor(appearance.ReportTextColor);
        }

        if (appearance.ReportEditTextBackgroundColor != null)
        {
            mSummaryView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
            mDescriptionView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
            mEmailView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
        }

        if (appearance.ReportHintColor != null)
        {
            mSummaryView.setHintTextColor(appearance.ReportHintColor);
            mDescriptionView.setHintTextColor(appearance.ReportHintColor);
            mEmailView.setHintTextColor(appearance.ReportHintColor);
        }

        // When the appearance colors are null, both action-bar buttons fall back to the bundled
        // pressed and normal drawables.
        setViewClickedBackgroundColor(
            mPositiveButton,
            this,
            appearance.ReportActionBarButtonBackgroundClickedColor,
            R.drawable.jalvibex_action_bar_background_clicked,
            appearance.ReportActionBarColor,
            R.drawable.jalvibex_action_bar_background_normal);

        setViewClickedBackgroundColor(
            mNegativeButton,
            this,
            appearance.ReportActionBarButtonBackgroundClickedColor,
            R.drawable.jalvibex_action_bar_background_clicked,
            appearance.ReportActionBarColor,
            R.drawable.jalvibex_action_bar_background_normal);

        if (appearance.ReportActionBarTextColor != null)
            mPositiveButton.setTextColor(appearance.ReportActionBarTextColor);
    }

    /**
     * Below Jelly Bean this returns without touching the background, since View.setBackground only
     * exists from that API level. A null color selects the drawable resource; otherwise a plain
     * rectangle in that color is used.
     */
    public static void setViewClickedBackgroundColor(
        View view,
        Context context,
        Integer clickedBackgroundColor,
        int clickedBackgroundDrawableResourceId,
        Integer enabledBackgroundColor,
        int enabledBackgroundDrawableResourceId)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            return;
        }

        Drawable clickedBackgroundDrawable = null;
        Drawable enabledBackgroundDrawable = null;
        if (clickedBackgroundColor == null)
            clickedBackgroundDrawable = context.getResources().getDrawable(clickedBackgroundDrawableResourceId);
        else {
            clickedBackgroundDrawable = new ShapeDrawable(new RectShape());
            ((ShapeDrawable) clickedBackgroundDrawable).getPaint().setColor(clickedBackgroundColor);
        }

        if (enabledBackgroundColor == null)
            enabledBackgroundDrawable = context.getResources().getDrawable(enabledBackgroundDrawableResourceId);
        else {
            enabledBackgroundDrawable = new ShapeDrawable(new RectShape());
            ((ShapeDrawable) enabledBackgroundDrawable).getPaint().setColor(enabledBackgroundColor);
        }

        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the pressed entry must be added
        // before the enabled one, or an enabled view would never show the pressed background.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, clickedBackgroundDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledBackgroundDrawable);
        view.setBackground(stateListDrawable);
    }

    /**
     * Applies specific style for small screens.
     */
    private void applySettingsForSmallScreen()
    {
        final DisplayMetrics metrics = JalvibexManager.getInstance().getDeviceInfo().getDisplayMetrics(this);

        // The listener is never removed, so the check runs on every layout pass of the decor view.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Layouts with a zero right or bottom edge, or a zero width, are skipped so the
                // division always has a measured width.
                if (right != 0 && bottom != 0)
                {
                    int screenWidth = view.getWidth();
                    if (screenWidth != 0)
                    {
                        // screens narrower than 360dp are treated as small.
                        float screenWidthDp = screenWidth / metrics.density;
                        // Example: 700 px at density 2.0 gives 350 dp, which is under 360, so the
                        // edit label shrinks to 13.5 sp; 720 px at the same density gives exactly
                        // 360 dp and keeps its size.
                        if (screenWidthDp < 360)
                        {
                            mEditScreenshotView.setTextSize(13.5f);
                        }
                    }
                }
            }
        });
    }

    /**
     * Installs the custom layout that holds the send and cancel buttons, and fills the bar with
     * ReportActionBarColor or the default dialog background color.
     */
    private void initializeActionBar()
    {
        JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();
        final ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_edit_screenshot_action_bar);

        Drawable colorDrawable = new ColorDrawable(appearance.ReportActionBarColor != null
            ? appearance.ReportActionBarColor
            : getResources().getColor(R.color.jalvibex_dialog_background_color));
        actionBar.setBackgroundDrawable(colorDrawable);
    }

    /**
     * Accept reports a failed result with no info and closes the activity. Decline does nothing,
     * so the form and its contents stay as they are.
     */
    private void showRemoveBugDialog()
    {
        ConfirmationDialog dialog = new ConfirmationDialog(this);
        dialog.setTitleText(getString(R.string.jalvibex_delete_bug_title));
        dialog.setDescriptionText(getString(R.string.jalvibex_delete_bug_description));
        dialog.setDeclineText(getString(R.string.jalvibex_delete_bug_decline));
        dialog.setAcceptText(getString(R.string.jalvibex_delete_bug_accept));
        dialog.setClickListener(new ConfirmationDialogListener()
        {
            @Override
            public void onAccept()
            {
                JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
                SendBundleActivity.this.finish();
            }

            @Override
            public void onDecline()
            {
            }
        });
        dialog.show();
    }

    /**
     * Besides collecting the form, this saves the typed email as the manager's user id whenever it
     * differs, so updateViews pre-fills that email the next time the form opens.
     */
    private SendBundleInfo getSendBundleInfo()
    {
        SendBundleInfo si = new SendBundleInfo(JalvibexManager.getInstance().getNoVideoReason());
        si.Summary = ViewUtils.getText(mSummaryView);
        si.Description = ViewUtils.getText(mDescriptionView);
        String email = ViewUtils.getText(mEmailView);
        if (!ObjectUtils.equals(email, JalvibexManager.getInstance().getUserId()))
        {
            JalvibexManager.getInstance().setUserId(email);
        }
        si.Email = email;
        si.Severity = getCheckedSeverity();
        si.screenshotAttrs = getScreenshotAttrs();
        si.IssueSource = getSourceExtra(getIntent());
        return si;
    }

    /**
     * Returns null when no usable screenshot was loaded or it has been removed, even if mPaths
     * still holds paths. Otherwise hasAnnotations is true when at least one path exists.
     */
    private ScreenshotAttrs getScreenshotAttrs()
    {
        if (mAnnotatedBitmap == null)
        {
            return null;
        }
        else
        {
            boolean hasAnnotations = !CollectionUtils.isEmpty(mPaths);
            return new ScreenshotAttrs(mAnnotatedBitmap, hasAnnotations);
        }
    }

    private void initializeViews()
    {
        mSummaryView = (TextView) findViewById(R.id.summary);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mEmailView = (TextView) findViewById(R.id.email);

        // Both buttons are looked up in the action bar's custom view, not in the content layout.
        mPositiveButton = (TextView) getActionBar().getCustomView().findViewById(R.id.positiveButton);
        mPositiveButton.setText(R.string.jalvibex_send);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);

        mNegativeButton = getActionBar().getCustomView().findViewById(R.id.negativeButton);
        mNegativeButton.setOnClickListener(negativeButtonClickListener);

        mVersionView = (TextView) findViewById(R.id.version);
        // Produces the text "v" followed by the version string resource.
        mVersionView.setText(MessageFormat.format("v{0}", getString(R.string.jalvibex_version)));

        initializeSeverityViews();
        mEditScreenshotView = (TextView) findViewById(R.id.editScreenshot);
        mEditScreenshotView.setOnClickListener(mEditScreenshotClickListener);

        mRemoveScreenshotView = findViewById(R.id.removeScreenshot);
        mRemoveScreenshotView.setOnClickListener(mRemoveScreenshotClickListener);

        mScreenshotContainer = findViewById(R.id.screenshotContainer);
        mScreenshotView = (ImageView) findViewById(R.id.screenshot);
        mIssueTypesPanel = findViewById(R.id.issueTypesPanel);

        // Hiding the panel does not skip the severity setup, so getCheckedSeverity still returns
        // the severity that updateViews preselected.
        if (!JalvibexManager.getInstance().getConfig().isIssueSeverityEnabled()) {
            mIssueTypesPanel.setVisibility(View.GONE);
        }
    }

    /**
     * mAnnotatedBitmap is created from the initial screenshot and wrapped by mCanvas.
     * mInitialBitmap stays the unmarked base that updateCanvasByPaths redraws from.
     */
    private void loadScreenshot()
    {
        mInitialBitmap = JalvibexManager.getInstance().getScreenshot();

        // A bitmap with zero width or height is handled like a missing one: the preview is hidden
        // and the description gets 2 minimum lines on minimal-size screens and 3 otherwise.
        if (mInitialBitmap != null && mInitialBitmap.getWidth() > 0 && mInitialBitmap.getHeight() > 0)
        {
            mAnnotatedBitmap = Bitmap.createBitmap(mInitialBitmap);
            mCanvas = new Canvas(mAnnotatedBitmap);
            mScreenshotView.setImageBitmap(mAnnotatedBitmap);
            mPaint = DrawingView.createPaint(this);
        }
        else
        {
            hideScreenshotView();
            DeviceInfoProvider deviceInfo = JalvibexManager.getInstance().getDeviceInfo();
            boolean isMinimalSize = deviceInfo.isMinimalVideoSize(this);
            final int linesCount = isMinimalSize ? 2 : 3;
            mDescriptionView.setMinLines(linesCount);
        }

        // The warning covers only the zero-size case; a null screenshot is not logged.
        if (mInitialBitmap != null && (mInitialBitmap.getWidth() == 0 || mInitialBitmap.getHeight() == 0))
        {
            Logger.logWarning(sLogTag, MessageFormat.format("loadScreenshot(): mInitialBitmap has size ({0};{1})", mInitialBitmap.getWidth(), mInitialBitmap.getHeight()));
        }
    }

    /**
     * Besides hiding the preview and its remove button, this sets the description's right padding
     * to the normal padding dimension and keeps the other three sides unchanged.
     */
    private void hideScreenshotView()
    {
        mScreenshotContainer.setVisibility(View.GONE);
        mRemoveScreenshotView.setVisibility(View.GONE);

        int rightPadding = Math.round(getResources().getDimension(R.dimen.jalvibex_padding_normal));
        mDescriptionView.setPadding(mDescriptionView.getPaddingLeft(), mDescriptionView.getPaddingTop(), rightPadding, mDescriptionView.getPaddingBottom());
    }

    /**
     * Each redraw starts from scratch: drawing the initial bitmap first wipes earlier strokes,
     * then every path is drawn in its own color. It returns early when no screenshot is loaded or
     * it has been removed.
     */
    private void updateCanvasByPaths(List<ColoredPath> paths)
    {
        if (mInitialBitmap == null || mCanvas == null)
        {
            return;
        }

        // PaintState keeps the paint's current settings so the stroke width and color changed in
        // the loop can be restored afterwards.
        PaintState state = new PaintState(mPaint);
        mCanvas.drawBitmap(mInitialBitmap, 0f, 0f, mPaint);
        int strokeWidth = DrawingView.getDefaultStrokeWidth(this);

        for (int i = 0; i < paths.size(); ++i)
        {
            ColoredPath cp = paths.get(i);
            // The stroke width is set only from the first path, as the default width scaled by
            // that path's fraction of the bitmap width. Later paths reuse the same width.
            if (i == 0)
            {
                mPaint.setStrokeWidth(strokeWidth * cp.pathData.toFraction(mInitialBitmap.getWidth()));
            }

            mPaint.setColor(cp.color);
            ViewUtils.drawPath(cp.pathData, mInitialBitmap.getWidth(), mCanvas, mPaint);
        }

        state.restore();

        // request redraw
        mScreenshotView.invalidate();
    }

    private final View.OnClickListener mEditScreenshotClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The edit screen receives the current paths and the recorded video duration; its
            // result comes back through onActivityResult with EDIT_SCREENSHOT_REQUEST_CODE.
            int videoDurationMs = JalvibexManager.getInstance().getDataStore().getVideoDurationMs();
            Intent intent = EditScreenshotActivity.getIntent(SendBundleActivity.this, mPaths, videoDurationMs);
            startActivityForResult(intent, EDIT_SCREENSHOT_REQUEST_CODE);
        }
    };

    private final View.OnClickListener mRemoveScreenshotClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ConfirmationDialog dialog = new ConfirmationDialog(SendBundleActivity.this);
            dialog.setClickListener(mRemoveScreenshotDialogClickListener);
            dialog.setTitleText(getString(R.string.jalvibex_delete_screenshot_title));
            dialog.setDescriptionText(getString(R.string.jalvibex_delete_screenshot_description));
            dialog.setDeclineText(getString(R.string.jalvibex_delete_screenshot_decline));
            dialog.setAcceptText(getString(R.string.jalvibex_delete_screenshot_accept));
            dialog.show();
        }
    };

    private final ConfirmationDialogListener mRemoveScreenshotDialogClickListener = new ConfirmationDialogListener()
    {
        @Override
        public void onAccept()
        {
            // The data store is told the screenshot is no longer attached. Both bitmaps are
            // recycled and set to null, so getScreenshotAttrs returns null and updateCanvasByPaths
            // returns early, even though mCanvas still points at the recycled bitmap.
            JalvibexManager.getInstance().getDataStore().setScreenshotAttached(false);

            mInitialBitmap.recycle();
            mInitialBitmap = null;

            mAnnotatedBitmap.recycle();
            mAnnotatedBitmap = null;

            hideScreenshotView();
        }

        @Override
        public void onDecline()
        {
            // Do nothing.
        }
    };

    // Views of the selectable severity level groups.
    private List<View> mSeverityViews;

    private final View.OnClickListener mLevelGroupClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag comes from initializeSeverityViews. updateSeverityViews then restyles every
            // group, so the clicked group becomes the only selected one.
            SeverityTag st = (SeverityTag) v.getTag();

            updateSeverityViews(st.severity);
        }
    };

    /**
     * Holds a severity group's label and icon together with its severity value. The selected flag
     * is what getCheckedSeverity reads, and only updateSeverityViews sets it.
     */
    class SeverityTag
    {
        ImageView icon;
        TextView label;
        IssueSeverity severity;
        boolean selected;

        public SeverityTag(View v, IssueSeverity severity)
        {
            this.severity = severity;
            label = (TextView) v.findViewById(R.id.text);
            icon = (ImageView) v.findViewById(R.id.image);
        }
    }

    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            showRemoveBugDialog();
        }
    };

    private View.OnClickListener positiveButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The annotated screenshot is stored before the result is reported and the activity
            // finishes; when the screenshot was removed or never loaded, nothing is stored.
            if (mAnnotatedBitmap != null) {
                JalvibexManager.getInstance().getResourceStore().saveAnnotatedScreenshot(mAnnotatedBitmap);
            }
            JalvibexInternalAdapter.onSendBundleActivityResult(true, SendBundleActivity.this.getSendBundleInfo());
            SendBundleActivity.this.finish();
        }
    };

    /**
     * Returns null when the intent lacks the extra, which makes updateViews fall back to the
     * configured default severity and leave summary and description empty.
     */
    private SendBundleInfo getSendBundleInfoExtra(Intent intent)
    {
        if (intent == null || !intent.hasExtra(EXTRA_SEND_BUNDLE_INFO))
        {
            return null;
        }

        return (SendBundleInfo) intent.getSerializableExtra(EXTRA_SEND_BUNDLE_INFO);
    }

    private CreateIssueRequest.Source getSourceExtra(Intent intent)
    {
        if (intent == null || !intent.hasExtra(EXTRA_REPORT_SOURCE))
        {
            return null;
        }

        return (CreateIssueRequest.Source) intent.getSerializableExtra(EXTRA_REPORT_SOURCE);
    }

    /**
     * Returns the first group marked selected. If none is marked, which happens when the last
     * severity passed to updateSeverityViews matched no group, it logs a warning and uses the
     * configured default.
     */
    private IssueSeverity getCheckedSeverity()
    {
        for (View severityView : mSeverityViews)
        {
            SeverityTag st = (SeverityTag) severityView.getTag();
            if (st.selected) return st.severity;
        }

        Logger.logWarning(sLogTag, "Didn't find selected severity in getCheckedSeverity() method.");
        return JalvibexManager.getInstance().getConfig().getDefaultSeverity();
    }

    /**
     * Order and mapping: low to VeryLow, middle to Medium, high to High, critical to Critical,
     * blocker to Blocker. All five groups share one click listener.
     */
    private void initializeSeverityViews()
    {
        mSeverityViews = new ArrayList<>();

        View view = findViewById(R.id.lowLevelGroup);
        view.setTag(new SeverityTag(view, IssueSeverity.VeryLow));
        mSeverityViews.add(view);

        view = findViewById(R.id.middleLevelGroup);
        view.setTag(new SeverityTag(view, IssueSeverity.Medium));
        mSeverityViews.add(view);

        view = findViewById(R.id.highLevelGroup);
        view.setTag(new SeverityTag(view, IssueSeverity.High));
        mSeverityViews.add(view);

        view = findViewById(R.id.criticalLevelGroup);
        view.setTag(new SeverityTag(view, IssueSeverity.Critical));
        mSeverityViews.add(view);

        view = findViewById(R.id.blockerLevelGroup);
        view.setTag(new SeverityTag(view, IssueSeverity.Blocker));
        mSeverityViews.add(view);

        for (View severityView : mSeverityViews)
        {
            severityView.setOnClickListener(mLevelGroupClickListener);
        }
    }

    /**
     * The email is always pre-filled from the stored user id. Summary and description come only
     * from a supplied info, and a null severity in it falls back to the configured default.
     */
    private void updateViews(SendBundleInfo info)
    {
        IssueSeverity defaultSeverity = JalvibexManager.getInstance().getConfig().getDefaultSeverity();

        mEmailView.setText(JalvibexManager.getInstance().getUserId());

        if (info == null)
        {
            updateSeverityViews(defaultSeverity);
            return;
        }

        mSummaryView.setText(info.Summary);
        mDescriptionView.setText(info.Description);
        updateSeverityViews(info.Severity != null ? info.Severity : defaultSeverity);
    }

    /**
     * The matching group gets the active label color and a fully opaque icon. Every other group
     * gets the report text color and icon alpha 51, which is 20% of 255.
     */
    private void updateSeverityViews(IssueSeverity newSeverity)
    {
        JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();
        for (View severityView : mSeverityViews)
        {
            SeverityTag st = (SeverityTag) severityView.getTag();
            if (st.severity == newSeverity)
            {
                st.label.setTextColor(appearance.ReportSeverityLabelActiveColor != null ? appearance.ReportSeverityLabelActiveColor : getResources().getColor(R.color.jalvibex_active_issue_type_color));
                ViewUtils.setImageViewAlpha(st.icon, 255);
                st.selected = true;
            }
            else
            {
                st.label.setTextColor(appearance.ReportTextColor != null ? appearance.ReportTextColor : getResources().getColor(R.color.jalvibex_dialog_text_color));
                ViewUtils.setImageViewAlpha(st.icon, 51);
                st.selected = false;
            }
        }
    }

    private static final boolean sIsVerbose = false;

    private static final String sLogTag =  SendBundleActivity.class.getSimpleName();

    /**
     * Distinguishes the edit screen's result from other results, which go to the superclass.
     */
    private static final int EDIT_SCREENSHOT_REQUEST_CODE = 252;

    private static final String STATE_COLORED_PATHS = "jalvibex:coloredPaths";

    /**
     * A final list that is only cleared and refilled in place. It is passed to the edit screen,
     * saved in the instance state and drawn by updateCanvasByPaths.
     */
    private final ArrayList<ColoredPath> mPaths = new ArrayList<ColoredPath>();

    private TextView mSummaryView;
    private TextView mDescriptionView;
    private TextView mEmailView;
    protected TextView mPositiveButton;
    protected View mNegativeButton;
    private TextView mVersionView;

    private View mScreenshotContainer;
    private ImageView mScreenshotView;
    private View mRemoveScreenshotView;

    private View mIssueTypesPanel;

    private TextView mEditScreenshotView;

    /**
     * Both bitmaps are null when no usable screenshot was loaded or after removal; mCanvas and
     * mPaint are set only when loading succeeds.
     */
    private Bitmap mInitialBitmap;
    private Bitmap mAnnotatedBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
}
