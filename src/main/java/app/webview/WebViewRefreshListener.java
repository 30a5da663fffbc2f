/*
 * Pull-to-refresh listener that reloads the page. It queues a LoadUrlTask on the web view rather
 * than loading directly inside the callback.
 */
package app.webview;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorravia.android.MainActivity;

public final class WebViewRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public WebViewRefreshListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onRefresh() {
        this.activity.getWebView().post(new LoadUrlTask(this.activity));
    }
}
