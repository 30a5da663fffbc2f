package app.webview;

import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorravia.android.MainActivity;

public final class WebViewRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public WebViewRefreshListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onRefresh() {
        MainActivity activity = this.activity;
        WebView webView = activity.getWebView();
        // Posting defers the reload to the WebView's message queue instead of loading inside the
        // refresh callback.
        webView.post(new LoadUrlTask(activity));
    }
}
