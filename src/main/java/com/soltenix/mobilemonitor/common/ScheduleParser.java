/*
 * Finds a next point in time by running an expression through a JavaScript page in the app's
 * assets inside an off-screen WebView. parse() posts a runner to the main thread, the runner loads
 * the page with the command type and encoded expression as query parameters, and the page answers
 * through the object exposed as 'Android', which forwards the epoch milliseconds or an error text
 * to the listener.
 */
package com.soltenix.mobilemonitor.common;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Class to parse a given expression string to determine the next valid point in time in milliseconds.
 */
public class ScheduleParser {
    private static final String LOG_TAG = ScheduleParser.class.getName();
    private final Context context;
    private final String expression;
    private final String type;
    private final IScheduleParserListener listener;

    public ScheduleParser(Context context, String expression, String type, IScheduleParserListener listener) {
        this.context = context;
        this.expression = expression;
        this.type = type;
        this.listener = listener;
    }

    /**
     * WebView must be created and driven on the main thread, so parse() may be called from any
     * thread; each call builds a new runner and WebView.
     */
    public void parse() {
        // Grab a handler for the main (UI) thread
        Handler handler = new Handler(Looper.getMainLooper());
        // Run the web view runner on the UI thread
        handler.post(new LaterJsWebViewRunner(this.context, this.expression, this.type));
    }

    public final class LaterJsWebViewRunner implements Runnable
    {
        private final Context context;
        private final String expression;
        private final String type;
        private WebView webView;

        public LaterJsWebViewRunner(Context context, String expression, String type)
        {
            this.context = context;
            this.expression = expression;
            this.type = type;
        }

        @Override
        public void run()
        {
            this.webView = new WebView(this.context);
            this.webView.getSettings().setJavaScriptEnabled(true);
            // The page's console output goes to LeoLog.d, which writes only when INTERNALLOGGING
            // is on; returning true marks the message as handled.
            this.webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    LeoLog.d(LOG_TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    return true;
                }
            });

            // Registered before loadUrl, because an injected object only becomes visible to script
            // on the next page load.
            this.webView.addJavascriptInterface(new JavascriptInterface(), "Android");
            // The page decodes the parameter, so spaces, '#', '&' and '%' reach it unchanged.
            String url = "file:///android_asset/scheduleparser/index.html?command=\""+ type +"\"&expression=\""+Uri.encode(expression)+"\"";
            LeoLog.d(LOG_TAG, String.format("load URL=%s", url));
            this.webView.loadUrl(url);
        }

        /**
         * Null until run() has executed on the main thread.
         */
        public WebView getWebView()
        {
            return this.webView;
        }
    }

    /**
     * The annotation is fully qualified because this class's own name hides
     * android.webkit.JavascriptInterface; without it, script could not call these methods on API
     * level 17 and above.
     */
    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void onExpressionParsed(long epochTimeMillis) {
            listener.onExpressionParsed(epochTimeMillis);
        }

        @android.webkit.JavascriptInterface
        public void onExpressionParseError(String message) {
            listener.onExpressionParseError(message);
        }
    }

    public interface IScheduleParserListener{
        void onExpressionParsed(long epochTimeMillis);
        void onExpressionParseError(String expressionParseError);
    }
}
