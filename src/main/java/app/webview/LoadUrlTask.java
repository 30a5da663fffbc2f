/*
 * Runnable that loads the activity's current URL into its web view, reading the URL when run.
 */
package app.webview;

import com.dorravia.android.MainActivity;

public final class LoadUrlTask implements Runnable {
    public final MainActivity activity;

    public LoadUrlTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.getWebView().loadUrl(this.activity.getCurrentUrl());
    }
}
