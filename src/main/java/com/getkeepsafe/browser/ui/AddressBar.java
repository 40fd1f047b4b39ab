/*
 * A custom toolbar view holding the URL field, the tab and settings buttons, a lock icon, a clear
 * button and a progress bar, plus an autocomplete list shown in a container set by the host. Focus
 * on the URL field drives the layout: gaining it hides the side buttons and shows the raw URL
 * selected, while losing it restores the buttons and shows the display form from App's URL
 * recognizer. The stored url changes only through setUrl, on the Go key or the clear button;
 * typing marks the text as user-edited and refreshes suggestions. Host screens react through the
 * callback fields, and onGo receives a URL together with a source tag ("address-bar" or
 * "auto-complete").
 */
package com.getkeepsafe.browser.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getkeepsafe.browser.R;
import com.getkeepsafe.browser.core.App;

import java.util.HashMap;

import unnamed.AppResources;
import unnamed.Callback;
import unnamed.Dimens;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import unnamed.SearchAutocomplete;
import kotlin.text.StringsKt;
import kotlin.Unit;

/**
 * Each callback field may be null; every call site checks before invoking, so unset callbacks mean
 * the action does nothing.
 */
public final class AddressBar extends FrameLayout {
    /**
     * Last value passed to setCertificate, handed unchanged (possibly null) to onLockClicked.
     */
    private String certificate;
    private Function1<? super Boolean, Unit> onFocusChanged;
    private Function1<? super String, Unit> onLockClicked;
    private Function2<? super String, ? super String, Unit> onGo;
    private Callback<Unit> onTabsClicked;
    private Callback<Unit> onSettingsClicked;
    /**
     * Inflated once in the constructor but attached only while the URL field has focus and a
     * container has been set.
     */
    private final View autocompleteView;
    private final SearchAutocomplete autocompleteController;
    private FrameLayout autocompleteContainer;
    /**
     * Set true by any text change and reset to false right after updateUrlText writes the field
     * programmatically.
     */
    private boolean userEdited;
    /**
     * Keyed by view id and filled lazily by findCachedView.
     */
    private HashMap viewCache;
    /**
     * Stored URL, never null; setUrl rejects null and refreshes the field text.
     */
    private String url = "";
    private final View layoutView;

    public AddressBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
        // Inflated with no parent and then added as this view's only child, so every id lookup
        // below goes through layoutView.
        View layout = FrameLayout.inflate(context, R.layout.layout_address_bar, null);
        Intrinsics.checkExpressionValueIsNotNull(layout, "inflate(context, R.layou\u2026layout_address_bar, null)");
        this.layoutView = layout;
        View inflate = FrameLayout.inflate(context, R.layout.layout_autocomplete, null);
        Intrinsics.checkExpressionValueIsNotNull(inflate, "inflate(context, R.layou…ayout_autocomplete, null)");
        this.autocompleteView = inflate;
        // The controller fills autocompleteView with suggestions; its click callback is wired at
        // the end of the constructor.
        this.autocompleteController = new SearchAutocomplete(context, this.autocompleteView);
        addView(this.layoutView);
        ImageButton imageButton = (ImageButton) this.layoutView.findViewById(AppResources.ViewIds.button_settings);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                Callback<Unit> onSettingsClicked = AddressBar.this.getOnSettingsClicked();
                if (onSettingsClicked != null) {
                    onSettingsClicked.invoke();
                }
            }
        });
        ImageButton imageButton2 = (ImageButton) this.layoutView.findViewById(AppResources.ViewIds.button_tabs);
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                Callback<Unit> onTabsClicked = AddressBar.this.getOnTabsClicked();
                if (onTabsClicked != null) {
                    onTabsClicked.invoke();
                }
            }
        });
        EditText editText = (EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url);
        Intrinsics.checkExpressionValueIsNotNull(editText, "view.edit_url");
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override // android.view.View.OnFocusChangeListener
            public final void onFocusChange(View view, boolean z) {
                // Gaining focus gives the field the full width: side buttons, tab count and left
                // panel hidden, start padding 12dp; losing focus reverses each of these with
                // padding 0 and also resets the layout's padding.
                if (z) {
                    ImageButton imageButton3 = (ImageButton) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.button_settings);
                    Intrinsics.checkExpressionValueIsNotNull(imageButton3, "view.button_settings");
                    imageButton3.setVisibility(View.GONE);
                    ImageButton imageButton4 = (ImageButton) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.button_tabs);
                    Intrinsics.checkExpressionValueIsNotNull(imageButton4, "view.button_tabs");
                    imageButton4.setVisibility(View.GONE);
                    TextView textView = (TextView) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.textview_tab_count);
                    Intrinsics.checkExpressionValueIsNotNull(textView, "view.textview_tab_count");
                    textView.setVisibility(View.GONE);
                    RelativeLayout relativeLayout = (RelativeLayout) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.panel_buttons_left);
                    Intrinsics.checkExpressionValueIsNotNull(relativeLayout, "view.panel_buttons_left");
                    relativeLayout.setVisibility(View.GONE);
                    EditText editText2 = (EditText) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.edit_url);
                    Intrinsics.checkExpressionValueIsNotNull(editText2, "view.edit_url");
                    Dimens.setStartPadding(editText2, (int) Dimens.dpToPx((Context) context, 12.0f));
                    Function1<Boolean, Unit> onFocusChanged = AddressBar.this.getOnFocusChanged();
                    if (onFocusChanged != null) {
                        onFocusChanged.invoke(true);
                    }
                } else {
                    ImageButton imageButton5 = (ImageButton) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.button_settings);
                    Intrinsics.checkExpressionValueIsNotNull(imageButton5, "view.button_settings");
                    imageButton5.setVisibility(View.VISIBLE);
                    ImageButton imageButton6 = (ImageButton) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.button_tabs);
                    Intrinsics.checkExpressionValueIsNotNull(imageButton6, "view.button_tabs");
                    imageButton6.setVisibility(View.VISIBLE);
                    TextView textView2 = (TextView) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.textview_tab_count);
                    Intrinsics.checkExpressionValueIsNotNull(textView2, "view.textview_tab_count");
                    textView2.setVisibility(View.VISIBLE);
                    RelativeLayout relativeLayout2 = (RelativeLayout) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.panel_buttons_left);
                    Intrinsics.checkExpressionValueIsNotNull(relativeLayout2, "view.panel_buttons_left");
                    relativeLayout2.setVisibility(View.VISIBLE);
                    EditText editText3 = (EditText) AddressBar.this.layoutView.findViewById(AppResources.ViewIds.edit_url);
                    Intrinsics.checkExpressionValueIsNotNull(editText3, "view.edit_url");
                    Dimens.setStartPadding(editText3, (int) Dimens.dpToPx((Context) context, 0.0f));
                    Function1<Boolean, Unit> onFocusChanged2 = AddressBar.this.getOnFocusChanged();
                    if (onFocusChanged2 != null) {
                        onFocusChanged2.invoke(false);
                    }
                    View view2 = AddressBar.this.layoutView;
                    Context context2 = context;
                    Dimens.resetPadding(view2, context2);
                }
                // Runs after the visibility changes, so updateUrlText can re-hide the left panel
                // on blur when the url is blank, and the field switches between raw and display
                // URL.
                AddressBar.this.updateUrlText();
                AddressBar.this.updateClearButton();
                AddressBar.this.updateAutocomplete();
            }
        });
        ((EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Other editor actions are ignored.
                if (i == EditorInfo.IME_ACTION_GO) {
                    AddressBar addressBar = AddressBar.this;
                    EditText editText2 = (EditText) addressBar.layoutView.findViewById(AppResources.ViewIds.edit_url);
                    Intrinsics.checkExpressionValueIsNotNull(editText2, "view.edit_url");
                    addressBar.setUrl(editText2.getText().toString());
                    Function2<String, String, Unit> onGo = AddressBar.this.getOnGo();
                    if (onGo != null) {
                        onGo.invoke(AddressBar.this.getUrl(), "address-bar");
                    }
                }
                // Returning false leaves the action unconsumed, so the platform's default handling
                // still runs.
                return false;
            }
        });
        ((EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url)).addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable editable) {
                // Also fires for programmatic setText calls, which is why updateUrlText resets the
                // flag afterwards.
                AddressBar.this.userEdited = true;
                AddressBar.this.updateClearButton();
                AddressBar.this.updateAutocomplete();
            }
        });
        ImageButton imageButton3 = (ImageButton) this.layoutView.findViewById(AppResources.ViewIds.button_clear);
        imageButton3.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                // Emptying the url rewrites the field, which triggers the text watcher, and
                // updateClearButton then hides this button because url is empty.
                AddressBar.this.setUrl("");
            }
        });
        ImageButton imageButton4 = (ImageButton) this.layoutView.findViewById(AppResources.ViewIds.button_lock);
        imageButton4.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                Function1<String, Unit> onLockClicked = AddressBar.this.getOnLockClicked();
                if (onLockClicked != null) {
                    onLockClicked.invoke(AddressBar.this.certificate);
                }
            }
        });
        // Adapts the suggestion click to a Kotlin Function1: invoke casts its argument to String,
        // forwards it to onGo tagged "auto-complete", and returns Unit.
        final class SuggestionClickHandler extends Lambda implements Function1 {
            SuggestionClickHandler() {
                super(1);
            }

            public final void onSuggestionClick(String str) {
                Intrinsics.checkParameterIsNotNull(str, "it");
                Function2<String, String, Unit> onGo = AddressBar.this.getOnGo();
                if (onGo != null) {
                    onGo.invoke(str, "auto-complete");
                }
            }

            @Override
            public Object invoke(Object o) {
                onSuggestionClick((String) o);
                return Unit.INSTANCE;
            }
        }
        this.autocompleteController.setOnSuggestionClick(new SuggestionClickHandler());
    }

    public final Callback<Unit> getOnSettingsClicked() {
        return this.onSettingsClicked;
    }

    public final void setOnSettingsClicked(Callback<Unit> callback) {
        this.onSettingsClicked = callback;
    }

    public final Callback<Unit> getOnTabsClicked() {
        return this.onTabsClicked;
    }

    public final void setOnTabsClicked(Callback<Unit> callback) {
        this.onTabsClicked = callback;
    }

    public final Function2<String, String, Unit> getOnGo() {
        return (Function2<String, String, Unit>) this.onGo;
    }

    public final void setOnGo(Function2<? super String, ? super String, Unit> function2) {
        this.onGo = function2;
    }

    public final Function1<Boolean, Unit> getOnFocusChanged() {
        return (Function1<Boolean, Unit>) this.onFocusChanged;
    }

    public final void setOnFocusChanged(Function1<? super Boolean, Unit> function1) {
        this.onFocusChanged = function1;
    }

    public final Function1<String, Unit> getOnLockClicked() {
        return (Function1<String, Unit>) this.onLockClicked;
    }

    public final void setOnLockClicked(Function1<? super String, Unit> function1) {
        this.onLockClicked = function1;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * Null is rejected; the field text is refreshed at once in the form that matches the current
     * focus.
     */
    public final void setUrl(String str) {
        Intrinsics.checkParameterIsNotNull(str, "value");
        this.url = str;
        updateUrlText();
    }

    /**
     * Until this is called, updateAutocomplete does nothing and no suggestions appear.
     */
    public final void setAutocompleteContainer(FrameLayout frameLayout) {
        Intrinsics.checkParameterIsNotNull(frameLayout, "frameLayout");
        this.autocompleteContainer = frameLayout;
    }

    public final void setProgress(int i) {
        // Only values 1 to 99 show the bar; 0, 100 or anything outside that range hides it. For
        // example 45 shows a partly filled bar, 100 hides it once the load completes.
        if (1 <= i && 99 >= i) {
            ProgressBar progressBar = (ProgressBar) this.layoutView.findViewById(AppResources.ViewIds.progress);
            Intrinsics.checkExpressionValueIsNotNull(progressBar, "view.progress");
            progressBar.setProgress(i);
            ProgressBar progressBar2 = (ProgressBar) this.layoutView.findViewById(AppResources.ViewIds.progress);
            Intrinsics.checkExpressionValueIsNotNull(progressBar2, "view.progress");
            progressBar2.setVisibility(View.VISIBLE);
            return;
        }
        ProgressBar progressBar3 = (ProgressBar) this.layoutView.findViewById(AppResources.ViewIds.progress);
        Intrinsics.checkExpressionValueIsNotNull(progressBar3, "view.progress");
        progressBar3.setVisibility(View.GONE);
    }

    public final void setTabCount(int i) {
        TextView textView = (TextView) this.layoutView.findViewById(AppResources.ViewIds.textview_tab_count);
        Intrinsics.checkExpressionValueIsNotNull(textView, "view.textview_tab_count");
        textView.setText(String.valueOf(i));
    }

    /**
     * The lock button becomes visible on any call; a non-null certificate shows the locked icon,
     * null shows the unlocked one.
     */
    public final void setCertificate(String str) {
        this.certificate = str;
        ImageButton imageButton = (ImageButton) this.layoutView.findViewById(AppResources.ViewIds.button_lock);
        Intrinsics.checkExpressionValueIsNotNull(imageButton, "view.button_lock");
        imageButton.setVisibility(View.VISIBLE);
        if (str != null) {
            ((ImageButton) findCachedView(AppResources.ViewIds.button_lock)).setImageResource(R.drawable.locked_blue);
        } else {
            ((ImageButton) findCachedView(AppResources.ViewIds.button_lock)).setImageResource(R.drawable.unlocked);
        }
    }

    private final void updateClearButton() {
        ImageButton imageButton = (ImageButton) this.layoutView.findViewById(AppResources.ViewIds.button_clear);
        Intrinsics.checkExpressionValueIsNotNull(imageButton, "view.button_clear");
        // Visible only when the stored url is non-empty and the field has focus. It checks url
        // rather than the typed text, and typing alone does not change url.
        imageButton.setVisibility(this.url.length() > 0 && ((EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url)).hasFocus() ? View.VISIBLE : View.GONE);
    }

    private final void updateUrlText() {
        // While editing the raw URL is shown, otherwise its display form
        if (((EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url)).hasFocus()) {
            ((EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url)).setText(this.url);
            ((EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url)).selectAll();
            // Must follow setText, because setText triggers the text watcher, which would
            // otherwise leave userEdited true for text the user never typed.
            this.userEdited = false;
        } else {
            EditText editText = (EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url);
            editText.setText(App.companion.getInstance().getUrlRecognizer().toDisplayUrl(this.url));
        }
        // A blank url hides the left panel and pads 12dp in both focus states; a non-blank url
        // restores them only when unfocused, since the focus handler has already hidden them while
        // editing.
        if (StringsKt.isBlank(this.url)) {
            RelativeLayout relativeLayout = (RelativeLayout) this.layoutView.findViewById(AppResources.ViewIds.panel_buttons_left);
            Intrinsics.checkExpressionValueIsNotNull(relativeLayout, "view.panel_buttons_left");
            relativeLayout.setVisibility(View.GONE);
            EditText editText2 = (EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url);
            Intrinsics.checkExpressionValueIsNotNull(editText2, "view.edit_url");
            Context context = getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            Dimens.setStartPadding(editText2, (int) Dimens.dpToPx(context, 12.0f));
        } else if (!((EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url)).hasFocus()) {
            RelativeLayout relativeLayout2 = (RelativeLayout) this.layoutView.findViewById(AppResources.ViewIds.panel_buttons_left);
            Intrinsics.checkExpressionValueIsNotNull(relativeLayout2, "view.panel_buttons_left");
            relativeLayout2.setVisibility(View.VISIBLE);
            EditText editText3 = (EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url);
            Intrinsics.checkExpressionValueIsNotNull(editText3, "view.edit_url");
            Context context2 = getContext();
            Intrinsics.checkExpressionValueIsNotNull(context2, "context");
            Dimens.setStartPadding(editText3, (int) Dimens.dpToPx(context2, 0.0f));
        }
    }

    private final void updateAutocomplete() {
        FrameLayout frameLayout = this.autocompleteContainer;
        if (frameLayout != null) {
            if (((EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url)).hasFocus()) {
                // indexOfChild returns -1 when the view is not attached; the view is added once
                // per focus and old suggestions are cleared so stale results do not show.
                if (frameLayout.indexOfChild(this.autocompleteView) == -1) {
                    frameLayout.addView(this.autocompleteView);
                    this.autocompleteController.clearSuggestions();
                }
                SearchAutocomplete searchAutocomplete = this.autocompleteController;
                EditText editText = (EditText) this.layoutView.findViewById(AppResources.ViewIds.edit_url);
                Intrinsics.checkExpressionValueIsNotNull(editText, "view.edit_url");
                // Suggestions are recomputed from the field's current text on every focus change
                // and every text change.
                searchAutocomplete.updateSuggestions(editText.getText().toString());
            } else if (frameLayout.indexOfChild(this.autocompleteView) != -1) {
                frameLayout.removeView(this.autocompleteView);
            }
        }
    }

    /**
     * Looks ids up on this view and remembers them. A null result is stored too, but because get
     * then returns null, the lookup simply repeats on the next call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(i);
        if (view == null) {
            View findViewById = findViewById(i);
            this.viewCache.put(i, findViewById);
            return findViewById;
        }
        return view;
    }
}
