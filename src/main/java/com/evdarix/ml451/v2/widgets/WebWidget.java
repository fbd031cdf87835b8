/*
 * Wraps an Android WebView as a widget. Instructions set a URL or HTML string, queue extra head
 * tags and change a text zoom factor stored per group through UserDefaults. The queued URL, HTML
 * and head tags are read only in onCreateView, so those instructions must run before the view is
 * created. onCreateView also routes JavaScript console output to Logcat and exposes an
 * "ml_web_bridge" object whose trigger call emits a widget event. Zoom changes are applied at once
 * if the page has finished loading; otherwise a flag defers them to onPageFinished.
 */
package com.evdarix.ml451.v2.widgets;

import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.UserDefaults;
import net.arnx.jsonic.JSON;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for a Webview layer
 */
public class WebWidget extends BaseWidget {
    private static final String TAG = "451/WebWidget";
    private static final boolean DEBUG = true;

    /**
     * Only onCreateView reads this and mHTMLStringToLoad, so setting them after the view exists
     * has no effect on what is shown.
     */
    private String mURLToLoad;
    private String mHTMLStringToLoad;
    /**
     * Set only when an HTML string is loaded, and used both as the load's base URL and to shorten
     * console source paths.
     */
    private String mBaseURL;
    /**
     * Set when a zoom change arrives before the page has loaded, so onPageFinished applies it.
     */
    private boolean mShouldApplyFontSizeFactorOnLoad = false;
    private boolean mWebViewIsLoaded = false;
    /**
     * Tags are injected only into HTML string loads, never into pages loaded by URL.
     */
    private List<String> mExtraHeadTags = new ArrayList<String>();

    /**
     * Widgets sharing a group read and write the same stored factor, because the group is the
     * suffix of the UserDefaults key.
     */
    private String mFontSizeFactorGroup = "";

    /**
     * Static, so the 500 ms save throttle is shared by every WebWidget instance with the same key.
     * The stored value is only a marker.
     */
    private static Map<String, Object> sLastFontSizeUpdates = new HashMap<String, Object>();
    private boolean mDisableHardwareAcceleration = false;

    @Override
    public void onCreateView() {
        WebView webview = (WebView)getView();

        webview.setWebViewClient(new CustomWebViewClient());

        // Read once here, so the instruction that sets it only matters if it runs before
        // onCreateView.
        if (mDisableHardwareAcceleration) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Enable javascript
        webview.getSettings().setJavaScriptEnabled(true);

        // Grant file access, but keep file pages to their own origin
        try {
            // Each setter sits in its own try, so a platform level lacking one setter skips it and
            // still runs the rest.
            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } catch (NoSuchMethodError e) {}

        try {
            webview.getSettings().setAllowFileAccess(true);
        } catch (NoSuchMethodError e) {}

        try {
            webview.getSettings().setAllowContentAccess(true);
        } catch (NoSuchMethodError e) {}

        try {
            webview.getSettings().setAllowFileAccessFromFileURLs(false);
        } catch (NoSuchMethodError e) {}

        // Add a javascript interface to the webview
        webview.addJavascriptInterface(new BridgeJavascriptInterface(), "ml_web_bridge");
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();

                String message = consoleMessage.message();
                String source = consoleMessage.sourceId();
                int line = consoleMessage.lineNumber();

                if (source != null && mBaseURL != null && source.startsWith(mBaseURL)) {
                    source = source.substring(mBaseURL.length());
                    if (source.startsWith("/")) source = source.substring(1);
                }

                // An empty source falls back to the base URL, which may itself be null, in which
                // case only the message is logged.
                if (source == null || source.length() == 0) source = mBaseURL;


                // A "__D__", "__W__" or "__E__" prefix on the message overrides its log level
                if (message != null && message.startsWith("__")) {
                    if (message.startsWith("__D__")) {
                        level = ConsoleMessage.MessageLevel.DEBUG;
                        // The prefix is five characters, so "__W__disk full" is logged as the
                        // warning "disk full".
                        message = message.substring(5);
                    } else if (message.startsWith("__W__")) {
                        level = ConsoleMessage.MessageLevel.WARNING;
                        message = message.substring(5);
                    } else if (message.startsWith("__E__")) {
                        level = ConsoleMessage.MessageLevel.ERROR;
                        message = message.substring(5);
                    }
                }


                // TIP maps to verbose and LOG to info. A null source drops the "source:line" part.
                switch (level) {
                    case DEBUG: {
                        if (source != null) {
                            Log.d(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.d(TAG, message);
                        }
                    } break;

                    case ERROR: {
                        if (source != null) {
                            Log.e(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.e(TAG, message);
                        }
                    } break;

                    case LOG: {
                        if (source != null) {
                            Log.i(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.i(TAG, message);
                        }
                    } break;

                    case TIP: {
                        if (source != null) {
                            Log.v(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.v(TAG, message);
                        }
                    } break;

                    case WARNING: {
                        if (source != null) {
                            Log.w(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.w(TAG, message);
                        }
                    } break;

                    default: {
                        if (source != null) {
                            Log.d(TAG, source + ":" + line + " " + message);
                        } else {
                            Log.d(TAG, message);
                        }
                    }
                }

                // Returning true marks the message as handled by this client.
                return true;
            }
        });

        // If both a URL and HTML are set, the URL load is issued first and the HTML load second.
        if (mURLToLoad != null && mURLToLoad.length() > 0) {
            webview.loadUrl(mURLToLoad);
        }

        if (mHTMLStringToLoad != null && mHTMLStringToLoad.length() > 0) {
            mBaseURL = Bridge.getInstance().getRootURL();

            String htmlToWrite = mHTMLStringToLoad;

            // Any HTML without "</head>" gets wrapped in a full document first, so the indexOf
            // below always finds a position.
            if (mExtraHeadTags.size() > 0) {
                // if there is at least one extra head tag to put and the html string to load have no "</head>" tag
                if (htmlToWrite.indexOf("</head>") == -1) {
                    // put the html string in a HTML document
                    htmlToWrite = "<!DOCTYPE html>" +
                            "<html>" +
                                "<head></head>" +
                                "<body>" +
                                    htmlToWrite +
                                "</body>" +
                            "</html>";
                }

                // generate extra head tags
                StringBuilder tags = new StringBuilder();
                for (String tag : mExtraHeadTags) {
                    tags.append(tag);
                    tags.append("\n");
                }

                // inject all tags before the </head>
                int index = htmlToWrite.indexOf("</head>");
                // Tags keep their insertion order, each on its own line, just before "</head>".
                htmlToWrite = htmlToWrite.substring(0, index) + "\n" + tags + htmlToWrite.substring(index);
            }

            webview.loadDataWithBaseURL(mBaseURL, htmlToWrite, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onDestroyView() {
        final WebView webView = (WebView)getView();

        // Releases the WebView. The view must not be used after this.
        webView.destroy();
    }

    @Override
    protected View createView() {
        // toString delegates to viewToString so the view prints in the widget's own format.
        return new WebView(getContext()) {
            @Override
            public String toString() {
                return viewToString(this);
            }
        };
    }

    @Override
    public void runInstruction(Instruction instruction) {
        boolean isEmbedded;

        switch (instruction.type) {
            case WIDGET_SET_URL: {
                mURLToLoad = (String)instruction.params[0];
            } break;

            case WIDGET_SET_HTML_STRING: {
                mHTMLStringToLoad = (String)instruction.params[0];
            } break;

            case WIDGET_ADD_STYLESHEET: {
                String url = (String)instruction.params[0];
                // The optional second parameter marks params[0] as inline content rather than a
                // location. It is false when absent.
                isEmbedded = instruction.params.length > 1 ? Booleans.asBoolean(instruction.params[1]) : false;

                if (isEmbedded) {
                    mExtraHeadTags.add("<style type=\"text/css\">\n" + url + "\n</style>");
                } else {
                    // Non-embedded values are first passed through Bridge.asURL before going into
                    // the href.
                    url = Bridge.getInstance().asURL(url);
                    mExtraHeadTags.add("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + url + "\" />");
                }
            } break;

            case WIDGET_ADD_JAVASCRIPT: {
                String url = (String)instruction.params[0];
                isEmbedded = instruction.params.length > 1 ? Booleans.asBoolean(instruction.params[1]) : false;

                if (isEmbedded) {
                    mExtraHeadTags.add("<script type=\"text/javascript\">\n" + url + "\n</script>");
                } else {
                    url = Bridge.getInstance().asURL(url);
                    mExtraHeadTags.add("<script type=\"text/javascript\" src=\"" + url + "\"></script>");
                }
            } break;

            case WIDGET_INCREASE_FONT_SIZE: {
                // Multiplies by 1.25 only while below 3, e.g. 2.56 becomes 3.2, so the result can
                // pass 3. A press within 500 ms of the last save reads the unchanged stored value.
                float factor = getFontSizeFactor();

                if (factor < 3.0f) {
                    factor = (float) (factor * 1.25);
                    setFontSizeFactor(factor);
                }

                applyFontSizeFactor();
            } break;

            case WIDGET_DECREASE_FONT_SIZE: {
                float factor = getFontSizeFactor();

                // Divides by 1.25 only while above 0.33, e.g. 0.4 becomes 0.32, so the result can
                // drop under 0.33.
                if (factor > 0.33f) {
                    factor = (float) (factor / 1.25);
                    setFontSizeFactor(factor);
                }

                applyFontSizeFactor();
            } break;


            case WIDGET_SET_FONT_SIZE_FACTOR: {
                // Clamped to 0.33–3, e.g. 5 is stored as 3 and 0.1 as 0.33.
                float factor = ((Number)instruction.params[0]).floatValue();

                if (factor < 0.33f) {
                    factor = 0.33f;

                } else if (factor > 3f) {
                    factor = 3f;
                }

                setFontSizeFactor(factor);
                applyFontSizeFactor();

            } break;

            case WIDGET_SET_FONT_SIZE_FACTOR_GROUP: {
                mFontSizeFactorGroup = (String) instruction.params[0];
            } break;

            case WIDGET_DISABLE_HARDWARE_ACCELERATION: {
                mDisableHardwareAcceleration = true;
            }

            default: {
                super.runInstruction(instruction);
            }
        }
    }


    /**
     * Applies the stored factor as text zoom once the page has loaded. Before that, it only sets
     * the deferral flag.
     */
    private void applyFontSizeFactor() {
        WebView webView = (WebView)getView();

        if (webView != null && mWebViewIsLoaded) {
            // The factor becomes a percentage truncated to int, e.g. 1.5625 gives 156.
            webView.getSettings().setTextZoom((int) (100 * getFontSizeFactor()));
            mShouldApplyFontSizeFactorOnLoad = false;

        } else {
            mShouldApplyFontSizeFactorOnLoad = true;
        }
    }


    private float getFontSizeFactor() {
        // A missing or non-positive stored value reads as 1, meaning no zoom.
        float factor = Numbers.asFloat(UserDefaults.load(getContext(), "WebWidgetView_font_" + mFontSizeFactorGroup));

        if (factor <= 0f) factor = 1f;
        return factor;
    }

    private void setFontSizeFactor(float factor) {
        if (factor <= 0f) factor = 1f;

        // Saves for the same key are ignored for 500 ms after the last one
        final String key = "WebWidgetView_font_" + mFontSizeFactorGroup;

        // Only the first save per key in a 500 ms window is written. Later ones in that window are
        // dropped, not queued.
        if (sLastFontSizeUpdates.get(key) == null) {
            sLastFontSizeUpdates.put(key, 1);

            UserDefaults.save(getContext(), key, factor);

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clears the marker so the next save for this key is written.
                    sLastFontSizeUpdates.remove(key);
                }
            }, 500);
        }
    }


    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Any later zoom change is applied immediately instead of deferred.
            mWebViewIsLoaded = true;

            // A stored factor other than 1 is reapplied on every page load, not only when a change
            // was deferred.
            if (mShouldApplyFontSizeFactorOnLoad || getFontSizeFactor() != 1) {
                applyFontSizeFactor();
            }
        }
    }

    private class BridgeJavascriptInterface {
        @JavascriptInterface
        public void trigger(String eventName, String args) {
            // Called from page JavaScript as ml_web_bridge.trigger(name, json). Runs on the thread
            // WebView uses for bridge calls, and emits the decoded JSON as the single event
            // argument.
            WebWidget.this.emitEvent(eventName, new Object[]{JSON.decode(args)});
        }
    }
}
