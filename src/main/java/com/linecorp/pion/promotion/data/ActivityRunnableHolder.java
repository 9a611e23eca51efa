/*
 * Queues runnables and posts them one per call to a Handler, and reports web view shown and
 * dismissed events through PromotionManager. addRunnable pushes onto a stack, postActivity pops
 * the newest entry and posts it, and completed either posts the next entry or, once the stack is
 * empty, reports dismissal and drops the trigger callback. The webViewDismissed flag makes the
 * shown event fire only on the first post after a dismissal, or on the very first post.
 */
package com.linecorp.pion.promotion.data;

import android.os.Handler;

import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.PromotionCallback;
import com.linecorp.pion.promotion.callback.TriggerCallbackManager;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class holds activity runnables, including webview, and posts them one at a time
 */
public class ActivityRunnableHolder {

    private volatile AtomicBoolean posting;
    private volatile AtomicBoolean webViewDismissed;
    private volatile Stack<Runnable> runnables;
    private Handler handler;

    private ActivityRunnableHolder() {
        posting = new AtomicBoolean(false);
        // Starting as true makes the first postActivity report ON_WEBVIEW_SHOWN.
        webViewDismissed = new AtomicBoolean(true);
        runnables = new Stack<>();
        // The no-argument Handler binds to the looper of the thread that builds the instance,
        // which is the thread that first calls getInstance, so posted runnables run on that
        // thread.
        handler = new Handler();
    }

    public static ActivityRunnableHolder getInstance() {
        return Holder.instance;
    }

    public void addRunnable(Runnable runnable) {
        runnables.add(runnable);
    }

    /**
     * Called with the trigger callback id once a runnable finishes. With nothing left, it reports
     * dismissal with code 1002 and removes the id from TriggerCallbackManager, so later lookups of
     * that id return null.
     */
    public void completed(int triggerCallbackId) {

        if (runnables.size() == 0) {
            PromotionManager.sharedInstance().doCallback(PromotionCallback.Event.ON_WEBVIEW_DISMISSED,
                    TriggerCallbackManager.getInstance().get(triggerCallbackId),
                    1002,
                    "WebView Dismissed");
            TriggerCallbackManager.getInstance().remove(triggerCallbackId);
            this.webViewDismissed.set(true);   // not posting any runnables, so its is 'webView is dismissed'
            return;
        }

        this.postActivity(triggerCallbackId);
    }

    public synchronized void postActivity(int triggerCallbackId) {

        if (posting.get()) {
            return;
        }
        posting.set(true);

        if (webViewDismissed.get()) {
            webViewDismissed.set(false);

            PromotionManager.sharedInstance().doCallback(PromotionCallback.Event.ON_WEBVIEW_SHOWN,
                    TriggerCallbackManager.getInstance().get(triggerCallbackId),
                    1001,
                    "WebView Shown");

        }
        if (!runnables.isEmpty()) {
            // Stack.pop takes the last runnable added, so runnables queued together are posted
            // newest first.
            Runnable runnable = runnables.pop();
            handler.post(runnable);
        }

        posting.set(false);
    }

    /**
     * Holder is initialized the first time getInstance touches it, and class initialization builds
     * the instance only once.
     */
    private static class Holder {

        private static final ActivityRunnableHolder instance = new ActivityRunnableHolder();
    }
}
