package com.dorravia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: boots the app in Robolectric (the Android host here) from the manifest's MAIN/LAUNCHER
 * intent, or from a VIEW intent for -Durl=LINK, and prints the URL its WebView loaded.
 * Left out of the normal test run; `mvn -q test -Dtest=Start [-Durl=LINK]` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String link = System.getProperty("url");
        // Without -Durl the manifest's launcher intent is used; with it, a VIEW intent limited to
        // this package.
        Intent intent = link == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
        // The manifest decides the activity; it must be MainActivity or a subclass, else
        // asSubclass throws.
        ActivityInfo activity = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Class<? extends MainActivity> type = Class.forName(activity.name).asSubclass(MainActivity.class);
        // setup runs the activity through create, start and resume, so the first page load has
        // been requested.
        WebView webView = Robolectric.buildActivity(type, intent).setup().get().webView;
        System.out.println(activity.name + " shows " + shadowOf(webView).getLastLoadedUrl());
    }
}
