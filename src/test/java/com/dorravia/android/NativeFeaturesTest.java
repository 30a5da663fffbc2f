/*
 * Robolectric tests for the native features the page reaches through the JavaScript bridge and
 * activity results: QR scanning, the file chooser with a camera option, sharing, Google and
 * Facebook sign-in, and logging. Each test gets a fresh launched activity and its bridge from the
 * field initializers. The helpers answer the camera permission request, feed file-chooser results
 * through the activity's callback, and read the last evaluated script after running posted work,
 * since the activity posts its scripts to the main thread.
 */
package com.dorravia.android;

import static android.Manifest.permission.CAMERA;
import static com.dorravia.android.MainActivityTest.idle;
import static com.dorravia.android.MainActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeFeaturesTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own activity.
     */
    final MainActivity activity = launch();
    final MainActivity.JsBridge bridge =
            (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("JAVASCRIPT_OBJ");
    /**
     * Starts non-null so a null read back after a pick can only come from the activity's callback.
     */
    Uri[] picked = {Uri.EMPTY};

    String lastScript() {
        // Scripts for the page are posted, so they are evaluated only once the looper runs.
        idle(0);
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    void answerPermission(int requestCode, boolean granted) {
        // Checks the activity asked with the expected request code before answering it.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (granted) {
            // Also grants in the shadow application, so a later permission check by the activity
            // agrees with the answer.
            shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        }
        activity.onRequestPermissionsResult(requestCode, new String[] {CAMERA},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    Uri[] pick(int resultCode, Intent data) {
        // Installs the callback the activity hands picked files to, then feeds a result under
        // request code 100, the file chooser's code.
        activity.setFilePathCallback(uris -> picked = uris);
        activity.onActivityResult(100, resultCode, data);
        return picked;
    }

    @Test
    public void scanStartsTheQrScannerAndDispatchesItsText() {
        bridge.scan();
        // Scanning asks for the camera with code 102; once granted the scanner starts for a result
        // with code 110.
        answerPermission(102, true);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(110, scan.requestCode);
        assertEquals(QrCodeScannerCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        assertEquals("Hold your camera up to a Card QR Code.", scan.intent.getStringExtra("PROMPT_MESSAGE"));
        assertEquals(false, scan.intent.getBooleanExtra("BEEP_ENABLED", true));
        // Builds the scanner from that intent to check that it lays out the barcode view.
        Activity scanner = Robolectric.buildActivity(QrCodeScannerCaptureActivity.class, scan.intent).create().get();
        assertNotNull(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));

        activity.onActivityResult(110, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "card \"7\""));
        // The scanned text is escaped for the script, so card "7" arrives as the string "card
        // \"7\"".
        assertEquals("rp.dispatch({type: '@native-app/scan', payload: {url: \"card \\\"7\\\"\"}})", lastScript());
    }

    @Test
    public void scanWithoutPermissionOrContentsDoesNothing() {
        bridge.scan();
        answerPermission(102, false);
        assertEquals(102, shadowOf(activity).getNextStartedActivityForResult().requestCode); // the last one started: no scanner
        activity.onActivityResult(110, Activity.RESULT_CANCELED, null);
        // A cancelled scan with no data evaluates no script at all.
        assertNull(lastScript());
    }

    @Test
    public void fileChooserOffersAnyFileAndTheCamera() {
        // Registers a camera app for image capture, so the chooser gets a camera option besides
        // files.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ValueCallback<Uri[]> page = uris -> picked = uris;
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, new Params());
        // The file chooser asks for the camera with code 101.
        answerPermission(101, true);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        assertEquals("Choose image(s)", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The wrapped intent accepts any type and allows picking several files.
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", files.getType());
        assertTrue(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Parcelable[] extra = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The first initial intent is the camera capture, writing to a FileProvider URI for a new
        // file named JPEG_ and so on.
        Uri output = ((Intent) extra[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dorravia.android.fileprovider", output.getAuthority());
        assertTrue(output.getLastPathSegment(), output.getLastPathSegment().startsWith("JPEG_"));

        // An OK result with no data means the camera shot the photo, so the page gets the photo's
        // file path as a file URI.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new java.io.File(activity.imageFilePath)), picked[0]);
    }

    @Test
    public void fileChooserResultsReachThePage() {
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://a/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://a/2")));
        Intent clipped = new Intent();
        clipped.setClipData(clip);
        // Clip data with two items yields two URIs.
        assertEquals(2, pick(Activity.RESULT_OK, clipped).length);
        // A single data URI yields just that one.
        assertArrayEquals(new Uri[] {Uri.parse("content://a/3")}, pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://a/3"))));
        activity.setImageFilePath("/pictures/JPEG_1.jpg");
        // With no data the stored photo path is turned into a file URI.
        assertArrayEquals(new Uri[] {Uri.parse("file:///pictures/JPEG_1.jpg")}, pick(Activity.RESULT_OK, new Intent()));
        // A cancel hands null to the page's callback.
        assertNull(pick(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void shareStartsAChooserForTheCardText() {
        bridge.shareFromWeb("https://app.cardhub.example/c/7");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is a fixed prefix followed by the link from the page.
        assertEquals("Card shared by a Cardhub user: https://app.cardhub.example/c/7", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void googleSignInHandsTheServerAuthCodeToThePage() throws Exception {
        bridge.onGoogleLoginClick();
        // The page is told a login has started before the sign-in screen opens with code 120.
        assertEquals("window.androidObj.context.onLoginStateChange(true)", lastScript());
        assertEquals(120, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // What the sign-in service sends back, built with the SDK's own JSON form of an account.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"expirationTime\": \"0\", \"grantedScopes\": [\"email\"],"
                + " \"obfuscatedIdentifier\": \"u1\", \"serverAuthCode\": \"code-1\"}");
        activity.onActivityResult(120, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals("window.androidObj.context.onGoogleLoginResponse({code:'code-1'})", lastScript());
        activity.onActivityResult(120, Activity.RESULT_CANCELED, null);
        // A cancel tells the page the login has stopped.
        assertEquals("window.androidObj.context.onLoginStateChange(false)", lastScript());
    }

    @Test
    public void facebookSignInHandsTheAccessTokenToThePage() throws Exception {
        bridge.onFacebookLoginClick();
        // The Facebook login also tells the page a login has started first.
        assertEquals("window.androidObj.context.onLoginStateChange(true)", lastScript());
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The SDK's login request travels in the started intent; it must ask for exactly these two
        // permissions.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        List<String> permissions = Arrays.asList("public_profile", "email");
        assertEquals(new HashSet<>(permissions), callHidden(request, "getPermissions"));
        // What the login service sends back: the SDK's own token result for the SDK's own request.
        AccessToken token = new AccessToken("token-1", FacebookSdk.getApplicationId(), "user-1", permissions, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult isn't public, so it is reached by reflection and made accessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Parcelable result = (Parcelable) tokenResult.invoke(null, request, token);
        // The result goes back under the SDK's own result key, and the page gets the access token.
        activity.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        assertEquals("window.androidObj.context.onFacebookLoginResponse({accessToken:'token-1'})", lastScript());
        activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("window.androidObj.context.onLoginStateChange(false)", lastScript());
        // Evaluating an empty script replaces the last evaluated one, so the assert below can't
        // pass on the earlier report.
        activity.webView.evaluateJavascript("", null); // an error must report again
        // OK with no result data counts as a failed login.
        activity.onActivityResult(login.requestCode, Activity.RESULT_OK, null);
        assertEquals("window.androidObj.context.onLoginStateChange(false)", lastScript());
    }

    static Object callHidden(Object target, String name) throws Exception {
        // Looks only among the object's own class's declared methods, so an inherited method isn't
        // found.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    @Test
    public void logWritesThePagesMessage() {
        bridge.log("hello");
        // Messages from the page are logged under the tag "From Web".
        assertEquals("hello", ShadowLog.getLogsForTag("From Web").get(0).msg);
    }

    /** The page's file input, as the WebView hands it over. */
    static class Params extends WebChromeClient.FileChooserParams {
        /**
         * Several files may be picked, and with no accept types the chooser offers any file type.
         */
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
