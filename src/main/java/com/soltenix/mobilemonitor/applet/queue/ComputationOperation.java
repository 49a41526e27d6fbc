/*
 * Computes an applet's result through a WebView. On the computation thread, work tries the shared
 * lock without waiting, checks that the applet is idle and has new events, and marks it as
 * computing. It then posts a runnable to the supplied handler, which loads the applet's trigger
 * URL in a fresh WebView. The page answers through the bridge's result or error call, which counts
 * down the internal latch. work waits on that latch for at most 30 seconds, then clears the
 * computation flag and releases the lock, after which the executor releases the caller's external
 * latch.
 */
package com.soltenix.mobilemonitor.applet.queue;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltenix.mobilemonitor.applet.core.AbstractAppletWebviewCommunication;
import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public final class ComputationOperation extends AbstractQueueOperation implements SynchronizedOperation, BlockingOperation {

    private static final String LOG_TAG = ComputationOperation.class.getName();
    /**
     * Measured in seconds; after it expires the worker stops waiting, even though the page may
     * still call back later.
     */
    private static final int COMPUTATION_TIMEOUT = 30;
    private final String appletUid;
    private final Handler handler;
    /**
     * Latch to wait until the computation has finished.
     */
    private final CountDownLatch computationLatch = new CountDownLatch(1);
    /**
     * Latch of the caller, released once this operation has finished.
     */
    private final CountDownLatch externalLatch;
    /**
     * Assigned by the queue's dispatchOperation before the item is queued; work dereferences it,
     * so running this operation any other way needs setLock first.
     */
    private Lock lock;

    protected ComputationOperation(Context context, String appletUid, Handler handler, final CountDownLatch externalLatch) {
        super(context);
        this.externalLatch = externalLatch;
        this.appletUid = appletUid;
        this.handler = handler;
    }

    @Override
    protected void work() {
        // tryLock returns at once: if an update holds the shared lock, this computation is dropped
        // and not retried.
        if (this.lock.tryLock()) {
            try {
                Applet appletToCompute = appletRegistry.getApplet(this.appletUid);
                // The checks short-circuit, so setComputation(TRUE) is only tried after the others
                // pass, and a false result from it also skips; every return here still passes
                // through the finally that unlocks.
                if (appletToCompute == null || !appletToCompute.hasNewEvents()
                        || appletToCompute.isInPresentation() || appletToCompute.isInComputation()
                        || !appletToCompute.setComputation(Boolean.TRUE)) {
                    LeoLog.d(LOG_TAG, "Skip computation of applet '" + this.appletUid + "'.");
                    return;
                }

                try {
                    // The WebView is built and run on the handler's thread while this executor
                    // thread blocks on the latch below.
                    this.handler.post(new RunAppletComputation());

                    // await returns false on timeout; either way the computation flag is cleared
                    // in the finally below.
                    if (!this.computationLatch.await(COMPUTATION_TIMEOUT, TimeUnit.SECONDS)) {
                        LeoLog.e(LOG_TAG, "Computation of applet '" + this.appletUid + "' timed out.");
                    } else {
                        LeoLog.d(LOG_TAG, "Computation of applet '" + this.appletUid + "' finished.");
                    }
                } catch (InterruptedException e) {
                    LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
                } finally {
                    appletToCompute.setComputation(Boolean.FALSE);
                }
            } finally {
                this.lock.unlock();
            }
        } else {
            LeoLog.d(LOG_TAG, "Cannot compute applet '" + this.appletUid + "'" +
                    "because an applet update is running.");
        }
    }

    /**
     * Looked up in the registry on every call, so each callback uses the registry's current applet
     * object.
     */
    private Applet getApplet() {
        return appletRegistry.getApplet(this.appletUid);
    }

    @Override
    public String toString() {
        return "Computation for applet '" + this.appletUid + "'.";
    }

    @Override
    public Lock getLock() {
        return lock;
    }

    @Override
    public void setLock(Lock lock) {
        this.lock = lock;
    }

    @Override
    public CountDownLatch getExternalLatch() {
        return this.externalLatch;
    }

    /**
     * JavaScript interface called by the computation WebView.
     */
    public final class ComputationWebViewInterface extends AbstractAppletWebviewCommunication {

        @Override
        @JavascriptInterface
        public void result(String result) {

            // Called by page script; the result goes to onComputeFinish. If that throws, the flag
            // is cleared here, and in both cases the latch is released so work stops waiting.
            Applet computationApplet = getApplet();

            LeoLog.d(LOG_TAG, String.format("Result from computation received for applet %s, result - %s", computationApplet.getUid(), result));
            try {
                computationApplet.onComputeFinish(result);
            } catch (Exception e) {
                LeoLog.e(LOG_TAG, String.format("An error occured while running onComputeFinish on applet %s", computationApplet.getUid()));
                computationApplet.setComputation(false);
            }
            computationLatch.countDown();
        }

        @Override
        @JavascriptInterface
        public void error(String error) {

            // Reports a script-side failure: it clears the computation flag and releases the latch
            // so that work ends without waiting for the timeout.
            Applet computationApplet = getApplet();
            LeoLog.e(LOG_TAG, String.format("An error occured during computing applet %s, message - %s", getAppletUid(), error));
            computationApplet.setComputation(Boolean.FALSE);
            computationLatch.countDown();
        }

        @Override
        @JavascriptInterface
        public String getAppletUid() {
            return appletUid;
        }

        @Override
        @JavascriptInterface
        public Context getContext() {
            return context;
        }
    }

    /**
     * Runs on the handler's thread: it reads the trigger URL, flushes the applet's pending events
     * and then starts the WebView.
     */
    class RunAppletComputation implements Runnable {

        @Override
        public void run() {

            Applet computationApplet = getApplet();

            String urlToLoad = computationApplet.getTriggerUrl();
            LeoLog.d(LOG_TAG, String.format("Start computing applet %s with Url %s", computationApplet.getUid(), urlToLoad));

            getApplet().flushEvents();

            runWebView(urlToLoad);
        }

        private void runWebView(String urlToLoad) {

            //Initializes WebView
            final WebView webView = new WebView(context);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient());
            webView.addJavascriptInterface(new ComputationWebViewInterface(), "AndroidInterface");
            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // The page gets its data through the bridge; its script may not reach other files
            // or origins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }
            //Finish initializing WebView

            webView.loadUrl(urlToLoad);
        }
    }
}
