/*
 * Builds one promotion screen from its launching Intent, then drives it until closed. onCreate
 * reads the extras, inflates the layout UITools picks for frame type and orientation, restyles
 * views from the shared LayoutConfigure, wires the buttons and loads the page. The WebView gets a
 * JavaScript bridge that forwards page events to the registered WebUIEventHandler, plus native
 * dialogs for alert, confirm and prompt. close is the single exit: it may store the hide flag,
 * finishes, and reports completion to ActivityRunnableHolder.
 */
package com.linecorp.pion.promotion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.data.ActivityRunnableHolder;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.internal.callback.PromotionCallbackError;
import com.linecorp.pion.promotion.internal.channel.WebUIEventHandler;
import com.linecorp.pion.promotion.internal.enumeration.LogLevel;
import com.linecorp.pion.promotion.internal.network.NetworkManager;
import com.linecorp.pion.promotion.internal.service.NeloService;
import com.linecorp.pion.promotion.internal.service.WebViewServiceImpl;
import com.linecorp.pion.promotion.internal.util.LayoutConfigurationManager;
import com.linecorp.pion.promotion.internal.util.LocalizationHelper;
import com.linecorp.pion.promotion.internal.util.PionPRWebUIEventHandlerManager;
import com.linecorp.pion.promotion.internal.util.PromotionCache;
import com.linecorp.pion.promotion.internal.util.UITools;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.model.Trigger;
import com.linecorp.pion.promotion.model.layout.Checkbox;
import com.linecorp.pion.promotion.model.layout.Container;
import com.linecorp.pion.promotion.model.layout.Image;
import com.linecorp.pion.promotion.model.layout.ImageButton;
import com.linecorp.pion.promotion.model.layout.Label;
import com.linecorp.pion.promotion.model.layout.Layout;
import com.linecorp.pion.promotion.network.model.WebViewReq;

/**
 * The promotion screen that triggerChannel opens, one per promotion: the layout of the template's
 * frame type and the device orientation, styled by the UI configuration, with a WebView on the
 * promotion page. Closing it hands over to the next promotion (ActivityRunnableHolder).
 */
public class PromotionActivity extends Activity {

    /**
     * Extra keys read in onCreate: template and webViewReq must be Parcelables, the trigger id a
     * String and the callback id an int.
     */
    public static final String EXTRA_TEMPLATE = "template";
    public static final String EXTRA_WEBVIEW_REQ = "webViewReq";
    public static final String EXTRA_TRIGGER_ID = "triggerId";
    public static final String EXTRA_CALLBACK_ID = "triggerCallbackId";
    /**
     * The page sends its events with window.PionPromotion.sendEvent(event, data).
     */
    public static final String JAVASCRIPT_INTERFACE = "PionPromotion";

    private static final String TAG = "PION_PromotionActivity";

    private Template template;
    private WebViewReq webViewReq;
    private String triggerId;
    /**
     * Stays -1 when the extra is missing and is passed unchanged to
     * ActivityRunnableHolder.completed.
     */
    private int triggerCallbackId;
    /**
     * Language of the checkbox text and of every JavaScript dialog title and button.
     */
    private String language;
    /**
     * Guards close so a second call, such as a back press during finishing, neither stores hide
     * again nor reports completion twice.
     */
    private boolean closed = false;

    private UITools uiTools;
    private WebView webView;
    private CheckBox showCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both Parcelables are required: webViewReq and template are dereferenced below without a
        // null check.
        template = intent.getParcelableExtra(EXTRA_TEMPLATE);
        webViewReq = intent.getParcelableExtra(EXTRA_WEBVIEW_REQ);
        triggerId = intent.getStringExtra(EXTRA_TRIGGER_ID);
        triggerCallbackId = intent.getIntExtra(EXTRA_CALLBACK_ID, -1);
        // For example, a request language of "ja" wins; a null one falls back to the template's
        // default language.
        language = webViewReq.getLanguage() != null ? webViewReq.getLanguage() : template.getDefaultLanguage();

        // A null or unknown frame type name still gets a screen, as BOARD.
        Promotion.FrameType frameType = frameType(template.getFrameType());
        // Any orientation other than landscape, including undefined, is treated as portrait.
        Promotion.Orientation orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Promotion.Orientation.LANDSCAPE : Promotion.Orientation.PORTRAIT;
        uiTools = new UITools(this);
        // Must precede every findViewById below, which look up views of this inflated layout by
        // name through UITools.
        setContentView(uiTools.getLayoutId(frameType, orientation));

        webView = (WebView) findViewById(uiTools.getId("webview"));
        showCheckbox = (CheckBox) findViewById(uiTools.getId("show_checkbox"));
        // The checkbox text always comes from LocalizationHelper; the UI configuration only styles
        // it.
        showCheckbox.setText(LocalizationHelper.CheckBoxTitle(language));

        // Only ConfigurationException is caught; then no configured style is applied and the
        // layout keeps its inflated look. A colour string that Color.parseColor rejects throws
        // IllegalArgumentException, which this catch does not cover, and styles applied before it
        // stay.
        try {
            applyLayout(LayoutConfigurationManager.sharedInstance().getLayoutConfigure(this).getLayout(frameType));
        } catch (ConfigurationException e) {
            Log.e(TAG, "UI configuration not applied: " + e.getMessage());
        }

        findViewById(uiTools.getId("close_button")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The back button shares onBackPressed, so it steps back in page history before closing.
        findViewById(uiTools.getId("back_button")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The bridge and clients are installed before loadUrl so the first page already sees
        // window.PionPromotion and uses the native dialogs.
        setUpWebView();
        webView.loadUrl(pageUrl());
    }

    /**
     * Matching is exact: "POSTER" gives POSTER, while "poster" (IllegalArgumentException) or null
     * (NullPointerException) gives BOARD.
     */
    static Promotion.FrameType frameType(String frameType) {
        try {
            return Promotion.FrameType.valueOf(frameType);
        } catch (RuntimeException e) {
            return Promotion.FrameType.BOARD;
        }
    }

    /**
     * The promotion page of the promotion server, asked with the request's fields.
     */
    String pageUrl() {
        // buildUpon keeps whatever path and query NetworkManager put in the base URL for the
        // current phase and appends these parameters after it, each value URL-encoded.
        Uri.Builder builder = Uri.parse(NetworkManager.getInstance()
                .promotionUrl(this, PromotionCache.getInstance().getPhase(), "/page")).buildUpon();
        // Parameters are added in this fixed order; numeric fields are sent as their
        // String.valueOf text.
        builder.appendQueryParameter("trigger", webViewReq.getTrigger())
                .appendQueryParameter("promotionId", webViewReq.getPromotionId())
                .appendQueryParameter("templateId", webViewReq.getTemplateId())
                .appendQueryParameter("appId", webViewReq.getAppId())
                .appendQueryParameter("appVersion", webViewReq.getAppVersion())
                .appendQueryParameter("userKey", webViewReq.getUserKey())
                .appendQueryParameter("advertisingId", webViewReq.getAdvertisingId())
                .appendQueryParameter("language", webViewReq.getLanguage())
                .appendQueryParameter("country", webViewReq.getCountry())
                .appendQueryParameter("region", webViewReq.getRegion())
                .appendQueryParameter("osType", webViewReq.getOsType())
                .appendQueryParameter("screenWidth", String.valueOf(webViewReq.getScreenWidth()))
                .appendQueryParameter("screenHeight", String.valueOf(webViewReq.getScreenHeight()))
                .appendQueryParameter("scale", String.valueOf(webViewReq.getScale()));
        return builder.build().toString();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setUpWebView() {
        // JavaScript must be on for the page and for the PionPromotion bridge to work at all.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PageEventInterface(), JAVASCRIPT_INTERFACE);
        // Setting a plain WebViewClient makes links open inside this WebView instead of leaving
        // the app for a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true takes over the alert; the page's script stays blocked until
                // result is confirmed or cancelled, so every way out of the dialog resolves it.
                new AlertDialog.Builder(PromotionActivity.this)
                        .setTitle(LocalizationHelper.DialogTitle.Alarm(language))
                        .setMessage(message)
                        .setPositiveButton(LocalizationHelper.Button.Ok(language), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setOnCancelListener(cancel(result))
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Yes makes the page's confirm() return true; No or dismissal makes it return
                // false.
                new AlertDialog.Builder(PromotionActivity.this)
                        .setTitle(LocalizationHelper.DialogTitle.Confirm(language))
                        .setMessage(message)
                        .setPositiveButton(LocalizationHelper.Button.Yes(language), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(LocalizationHelper.Button.No(language), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(cancel(result))
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // OK returns the typed text, prefilled with the page's default, to prompt(); No or
                // dismissal makes it return null.
                final EditText input = new EditText(PromotionActivity.this);
                input.setText(defaultValue);
                new AlertDialog.Builder(PromotionActivity.this)
                        .setTitle(LocalizationHelper.DialogTitle.Input(language))
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton(LocalizationHelper.Button.Ok(language), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(input.getText().toString());
                            }
                        })
                        .setNegativeButton(LocalizationHelper.Button.No(language), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(cancel(result))
                        .show();
                return true;
            }
        });
    }

    /**
     * Shared by all three dialogs, since JsPromptResult is a JsResult; dismissing a dialog without
     * a button then cancels the script's call.
     */
    private static DialogInterface.OnCancelListener cancel(final JsResult result) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        };
    }

    /**
     * The JavaScript interface of the page: each event goes to the registered WebUIEventHandler.
     */
    public class PageEventInterface {
        /**
         * The annotation is what lets page scripts call this method; calls arrive on a WebView
         * bridge thread, not the main thread, so the handler runs there too.
         */
        @JavascriptInterface
        public void sendEvent(String event, String data) {
            WebUIEventHandler handler = PionPRWebUIEventHandlerManager.getHandler();
            // With no handler registered, the event is logged and dropped.
            if (handler == null) {
                Log.w(TAG, "no WebUIEventHandler for page event " + event);
                return;
            }
            try {
                handler.handleEvent(event, data);
            } catch (Exception e) {
                // Handler failures are reported to NeloService rather than thrown back into the
                // bridge call.
                NeloService.getInstance().sendNeloMessage(LogLevel.ERROR, "WebUIEventHandler failed: " + e,
                        PromotionCallbackError.STATUS_ERROR_WEB_UI_EVENT_HANDLER_FAILED.CODE);
            }
        }
    }

    /**
     * For example, after the page moved from A to B, the first back press returns to A and the
     * next one closes.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // close replaces super.onBackPressed so the hide flag and completion report are never
        // skipped.
        close();
    }

    /**
     * Stores "don't show today" when checked, finishes, and lets the next promotion show.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        // A checked box stores Trigger.HIDE for this trigger and promotion, so
        // saveAndSelectShowable skips it until its day has passed.
        if (showCheckbox.isChecked()) {
            try {
                WebViewServiceImpl.getInstance().updateWebViewHide(triggerId, template.getPromotionId(), Trigger.HIDE);
            } catch (DBException e) {
                // A database failure is only reported; the screen still finishes and completion is
                // still signalled.
                NeloService.getInstance().sendNeloMessage(LogLevel.ERROR, e.getMessage(),
                        PromotionCallbackError.STATUS_ERROR_DB_ACCESS_FAILED.CODE);
            }
        }
        finish();
        // Called after finish on every close path, with the callback id from the Intent, possibly
        // -1.
        ActivityRunnableHolder.getInstance().completed(triggerCallbackId);
    }

    /**
     * Every part of layout is dereferenced, so a missing one throws NullPointerException; views
     * are looked up by fixed names that each frame layout must contain.
     */
    private void applyLayout(Layout layout) {
        applyContainer(uiTools.getId("window"), layout.getWindow());
        applyContainer(uiTools.getId("root"), layout.getRoot());
        applyContainer(uiTools.getId("webview"), layout.getWebView());
        applyContainer(uiTools.getId("header"), layout.getHeader());
        applyContainer(uiTools.getId("footer"), layout.getFooter());
        applyImageButton(uiTools.getId("close_button"), layout.getCloseButton());
        applyImageButton(uiTools.getId("back_button"), layout.getBackButton());
        applyLabel((TextView) findViewById(uiTools.getId("title_label")), layout.getTitleLabel());
        applyImage(uiTools.getId("title_image"), layout.getTitleImage());
        applyCheckbox(layout.getShowCheckbox());
    }

    /**
     * Null sizes keep the inflated ones; given values are treated as dp and converted by
     * uiTools.pixel. The LayoutParams are edited in place from onCreate, before the first layout
     * pass.
     */
    private void applySize(View view, Integer width, Integer height) {
        if (width != null) {
            view.getLayoutParams().width = uiTools.pixel(width);
        }
        if (height != null) {
            view.getLayoutParams().height = uiTools.pixel(height);
        }
    }

    private void applyContainer(int id, Container container) {
        View view = findViewById(id);
        applySize(view, container.getWidth(), container.getHeight());
        if (container.getBackgroundColor() != null) {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException otherwise.
            view.setBackgroundColor(Color.parseColor(container.getBackgroundColor()));
        }
        // Border and corner settings need a view implementing CustomLayout; other views ignore
        // them.
        if (view instanceof CustomLayout) {
            CustomLayout customLayout = (CustomLayout) view;
            // Either border setting alone still draws a border: the missing colour becomes fully
            // transparent "#00000000" and the missing width 0, so borderColor "#FF0000" alone
            // gives setBorder("#FF0000", 0).
            if (container.getBorderColor() != null || container.getBorderWidth() != null) {
                customLayout.setBorder(container.getBorderColor() != null ? container.getBorderColor() : "#00000000",
                        container.getBorderWidth() != null ? container.getBorderWidth() : 0);
            }
            if (container.getCornerRadius() != null) {
                customLayout.setCornerRadius(container.getCornerRadius());
            }
        }
    }

    private void applyImageButton(int id, ImageButton imageButton) {
        // The widget class is fully qualified because the model class here is also named
        // ImageButton.
        android.widget.ImageButton view = (android.widget.ImageButton) findViewById(id);
        applySize(view, imageButton.getWidth(), imageButton.getHeight());
        if (imageButton.getImage() != null) {
            // The drawable name is resolved in the app's package at apply time.
            view.setImageResource(drawable(imageButton.getImage()));
        }
        if (imageButton.getBackgroundColor() != null) {
            view.setBackgroundColor(Color.parseColor(imageButton.getBackgroundColor()));
        }
    }

    private void applyImage(int id, Image image) {
        ImageView view = (ImageView) findViewById(id);
        applySize(view, image.getWidth(), image.getHeight());
        if (image.getImage() != null) {
            view.setImageResource(drawable(image.getImage()));
            // The title image is shown only when an image is configured; otherwise its inflated
            // visibility stays.
            view.setVisibility(View.VISIBLE);
        }
    }

    private void applyLabel(TextView view, Label label) {
        if (label.getText() != null) {
            view.setText(label.getText());
        }
        applyText(view, label.getTextColor(), label.getTextSize());
        if (label.getTextStyle() != null) {
            // Matching is exact: "bold" gives BOLD, "italic" gives ITALIC, and any other value,
            // such as "Bold", gives NORMAL, keeping the current font family.
            view.setTypeface(view.getTypeface(), "bold".equals(label.getTextStyle()) ? Typeface.BOLD
                    : "italic".equals(label.getTextStyle()) ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }

    private void applyCheckbox(Checkbox checkbox) {
        // Only colour and size apply; the text stays the localized one set in onCreate.
        applyText(showCheckbox, checkbox.getTextColor(), checkbox.getTextSize());
    }

    private static void applyText(TextView view, String textColor, Integer textSize) {
        if (textColor != null) {
            view.setTextColor(Color.parseColor(textColor));
        }
        if (textSize != null) {
            // Sizes are in sp, so a configured 14 is scaled by the user's font size setting.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    private int drawable(String name) {
        // Returns 0 when no drawable has that name.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }
}
