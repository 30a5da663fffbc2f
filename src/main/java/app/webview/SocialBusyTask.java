/*
 * Runnable that tells the page script whether a social action is busy, by running a store dispatch
 * in the web view.
 */
package app.webview;

import com.dorravia.android.MainActivity;

public final class SocialBusyTask implements Runnable {
    public final MainActivity activity;
    public final boolean busy;

    public SocialBusyTask(MainActivity mainActivity, boolean busy) {
        this.activity = mainActivity;
        this.busy = busy;
    }

    @Override
    public final void run() {
        // For busy true, the script is rp.dispatch({type: '@app/set-social-busy', payload: true}).
        // The null callback means the result is discarded.
        StringBuilder script = new StringBuilder("rp.dispatch({type: '@app/set-social-busy', payload: ");
        script.append(this.busy);
        script.append("})");
        this.activity.getWebView().evaluateJavascript(script.toString(), null);
    }
}
