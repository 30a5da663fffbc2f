/*
 * Hosts a web app in a full-screen WebView and supplies the native services it calls through a
 * JavaScript bridge: file and camera picking, QR scanning, Google and Facebook sign-in, sharing
 * and pull-to-refresh. Page script calls JsBridge, which starts permission requests or activities.
 * Their results come back through onRequestPermissionsResult and onActivityResult, which route on
 * request codes and answer the page by evaluating JavaScript or by completing the stored
 * file-chooser callback. PageClient keeps app URLs inside the WebView, sends other URLs to
 * external apps, swaps in a bundled error page on connection failures and injects a bundled script
 * after each page load. PopupChromeClient opens script-created windows in a second WebView inside
 * a dialog, and these classes share state through activity fields such as the current URL, the
 * pending file callback, the camera file path and the popup references.
 */
package com.dorravia.android

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.zxing.integration.android.IntentIntegrator
import com.dorravia.android.ui.VerticalSwipeRefreshLayout

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date

import org.json.JSONObject

/**
 * The WebView, swipe container and callback manager fields are assigned in onCreate, and the popup
 * fields in onCreateWindow. The member webView is set only at the end of onCreate, so any callback
 * that reads it must run after onCreate returns.
 */
class MainActivity : AppCompatActivity() {

    lateinit var webView: WebView
    /**
     * popupWebView and dialog hold only the most recently created popup; each onCreateWindow call
     * replaces both references, so onCloseWindow acts on the latest one.
     */
    lateinit var popupWebView: WebView
    lateinit var dialog: AlertDialog
    lateinit var swipeContainer: VerticalSwipeRefreshLayout
    lateinit var callbackManager: CallbackManager

    /**
     * The pending file-input callback stored by onShowFileChooser; onActivityResult completes it
     * with the picked URIs or with null and then clears it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Time in milliseconds of the last back press that showed the exit hint; zero means no hint
     * has been shown yet.
     */
    var lastBackPressedTime: Long = 0L
    var toast: Toast? = null

    /**
     * Set by createImageFile to the camera output path; onActivityResult falls back to it when the
     * picker returns no URI, which is how a camera capture arrives.
     */
    lateinit var imageFilePath: String

    /**
     * Passed to FileProvider.getUriForFile, which throws unless a provider with this authority is
     * declared for the app.
     */
    val fileProviderAuthority: String = "com.dorravia.android.fileprovider"

    /**
     * The three activity request codes and the two permission request codes must stay distinct,
     * because onActivityResult and onRequestPermissionsResult pick their branch by matching them;
     * any other activity result is handed to the Facebook callback manager.
     */
    val galleryRequestCode: Int = 100
    val qrRequestCode: Int = 110
    val googleSignInRequestCode: Int = 120

    val cameraPermissionRequestCode: Int = 101
    val scanPermissionRequestCode: Int = 102

    /**
     * Tracks the last non-error page loaded in the main WebView; handleError checks it to decide
     * whether to show the error page.
     */
    var currentUrl = "https://app.cardhub.example"
    /**
     * The name under which the bridge is exposed to page script; onPageFinished substitutes it
     * into the injected script, so both stay in step.
     */
    val javascriptInterfaceName = "JAVASCRIPT_OBJ"
    val homeUrl = "https://app.cardhub.example"
    /**
     * Replaces the whole default user agent string of both the main and popup WebViews.
     */
    val userAgent = "Cardhub Native (Android)"
    val cameraPermissions: ArrayList<String> = arrayListOf(Manifest.permission.CAMERA)
    val scanPermissions: ArrayList<String> = arrayListOf(Manifest.permission.CAMERA)

    // Whether the url belongs to the web app and is kept inside the WebView
    private fun isAppUrl(url: String?): Boolean {
        // A null url gives a null host and matches none of the checks, so it counts as external.
        // Any path or query on the app host matches. The site's root page, with or without the www
        // prefix, matches only as that exact string, so any other page on that site is external.
        val host = url?.let{ Uri.parse(it).host }
        return host == "app.cardhub.example"
            || url == "https://www.cardhub.example/"
            || url == "https://www.cardhub.example/".replace("www.", "")
    }

    /**
     * Below Android M the check is skipped and every permission counts as granted; an empty list
     * also returns true.
     */
    fun hasPermissions(scope: ArrayList<String>): Boolean {
        scope.forEach {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * The scan result returns to onActivityResult under qrRequestCode; only QR codes are accepted.
     */
    fun launchQrScanner() {
        val scanner = IntentIntegrator(this)
        scanner.setRequestCode(qrRequestCode)
        scanner.setCaptureActivity(QrCodeScannerCaptureActivity::class.java)
        scanner.setDesiredBarcodeFormats("QR_CODE")
        scanner.setPrompt("Hold your camera up to a Card QR Code.")
        scanner.setOrientationLocked(false)
        scanner.setBeepEnabled(false)
        scanner.initiateScan()
    }

    /**
     * Called from onRequestPermissionsResult once camera permission is confirmed, or directly from
     * JsBridge.scan below Android M.
     */
    private fun startQrScan() {
        launchQrScanner()
    }

    /**
     * createTempFile adds a unique part after the timestamp prefix, so two calls in the same
     * second still get different files. The path is kept in imageFilePath for onActivityResult.
     */
    fun createImageFile(): File {
        val time = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + time + "_"
        val storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (storageDir!!.exists()) storageDir.mkdirs()
        val file = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
        imageFilePath = file.absolutePath
        return file
    }

    /**
     * Builds a chooser over a content picker that allows several JPEG or PNG selections. It adds a
     * camera option only when camera permission is held and some app handles the capture intent,
     * and the camera writes to a new file through a FileProvider URI. Both paths end in
     * onActivityResult under galleryRequestCode.
     */
    fun openFileChooser() {
        var takePictureIntent: Intent? = null
        val extraIntents = ArrayList<Parcelable>()
        val fileIntent = Intent(Intent.ACTION_GET_CONTENT)
        fileIntent.type = "*/*"
        fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
        if (hasPermissions(cameraPermissions)) {
            try {
                val photoFile = createImageFile()
                takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent.resolveActivity(this.packageManager) != null) {
                    val photoURI: Uri = FileProvider.getUriForFile(this.applicationContext, fileProviderAuthority, photoFile)
                    takePictureIntent.putExtra("android.intent.extra.videoQuality", 1)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    extraIntents.add(takePictureIntent)
                }
            } catch (e: IOException) {
                Toast.makeText(this, "Could not create file!", Toast.LENGTH_SHORT).show()
            }

        }
        val chooser = Intent.createChooser(fileIntent, "Choose image(s)")
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
        startActivityForResult(chooser, galleryRequestCode)
    }

    /**
     * Routes by request code. A cancelled scan has null contents and falls through to the final
     * line. The Facebook branch returns early when callbackManager handled the result, which
     * leaves the file callback untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.d("requestCode", requestCode.toString())
        Log.d("resultCode", resultCode.toString())
        if (requestCode == qrRequestCode) {
            val result = IntentIntegrator.parseActivityResult(resultCode, intent)
            val qrContent = result.contents
            if (qrContent != null) {
                // The scanned text is passed as a quoted JSON string literal
                this.webView.evaluateJavascript("rp.dispatch({type: '@native-app/scan', payload: {url: ${JSONObject.quote(qrContent)}}})", null)
                return
            }
        } else if (requestCode == googleSignInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
            try {
                val account = task.getResult(ApiException::class.java)
                Log.d("Google Success", account?.serverAuthCode.toString())
                // On success the page receives the server auth code through its
                // onGoogleLoginResponse handler; an ApiException instead reports the login as no
                // longer in progress.
                this.webView.evaluateJavascript("window.androidObj.context.onGoogleLoginResponse({code:'${account?.serverAuthCode}'})", null)
            } catch(e: ApiException) {
                    Log.d("Google Error", e.statusCode.toString())
                    notifyLoginStateChange(false)
            }
            filePathCallback = null
            return
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val results = ArrayList<Uri>()
                if (intent != null) {
                    val dataString = intent.dataString
                    val clipData = intent.clipData
                    // Several picks arrive as clipData and a single pick as the data URI. With
                    // neither, as after a camera capture that writes to EXTRA_OUTPUT, the camera
                    // file path is used. For example, two selected images give a two-element
                    // array.
                    if (clipData != null) for (i in 0 until clipData.itemCount) results.add(
                        clipData.getItemAt(i).uri
                    ) else results.add(if (dataString != null) Uri.parse(dataString) else Uri.fromFile(File(imageFilePath)))
                } else results.add(Uri.fromFile(File(imageFilePath)))
                filePathCallback?.onReceiveValue(results.toTypedArray())
            } else filePathCallback?.onReceiveValue(null)
        } else {
            if (callbackManager.onActivityResult(requestCode, resultCode, intent)) return
        }
        filePathCallback = null
    }

    /**
     * Goes back through WebView history first; only at the start of history does a second press
     * within 2700 ms close the activity. For example, a press at 1000 ms shows the hint. Another
     * press at 3000 ms is within 1000 + 2700 = 3700 and exits, while one at 4000 ms shows the hint
     * again and restarts the window.
     */
    override fun onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack()
        } else {
            val now = System.currentTimeMillis()
            if (lastBackPressedTime + 2700 > now) {
                if (toast != null) {
                    // Cancels the hint so it does not stay on screen after the activity finishes.
                    toast!!.cancel()
                }
                super.onBackPressed()
            } else {
                toast = Toast.makeText(this, "Press again to exit the app.", Toast.LENGTH_SHORT)
                toast!!.show()
                lastBackPressedTime = now
                return
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The Facebook callback is registered here; results reach it only because onActivityResult
        // passes unmatched request codes to callbackManager.
        FacebookSdk.sdkInitialize(applicationContext)
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onError(error: FacebookException) {
                Log.d("Facebook Error", error.toString())
                notifyLoginStateChange(false)
            }

            // A null result sends nothing to the page, so the page's login state is left
            // unchanged.
            override fun onSuccess(result: LoginResult?) {
                Log.d("Facebook Success", "Login")
                if (result != null) {
                    this@MainActivity.webView.evaluateJavascript("window.androidObj.context.onFacebookLoginResponse({accessToken:'${result.accessToken.token}'})", null)
                }
            }

            override fun onCancel() {
                notifyLoginStateChange(false)
                Log.d("Facebook Cancel", "Login")
            }
        })
        // A deep link is opened only from an ACTION_VIEW intent with an http or https scheme that
        // isAppUrl accepts; any other launch starts at homeUrl.
        var url: String? = null
        if (intent?.action == Intent.ACTION_VIEW) {
            val data = intent?.data
            val scheme = data?.scheme?.toLowerCase()
            if (data != null && (scheme == "https" || scheme == "http") && isAppUrl(data.toString())) {
                url = data.toString()
            }
        }
        swipeContainer = findViewById(R.id.swipeContainer) as VerticalSwipeRefreshLayout
        val color = ContextCompat.getColor(applicationContext, R.color.primaryBlue)
        swipeContainer.setColorSchemeColors(color)
        // A pull loads homeUrl rather than reloading the current page; onPageFinished clears the
        // spinner.
        swipeContainer.setOnRefreshListener {
            swipeContainer.isRefreshing = true
            this.webView.loadUrl(homeUrl)
        }
        // Remote debugging of web content is on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val webView = findViewById(R.id.activity_main_webview) as WebView
        // A local variable shadows the webView field here; the field is assigned at the end of
        // this method.
        webView.addJavascriptInterface(JsBridge(this), javascriptInterfaceName)
        // onCreateWindow applies the same settings to each popup WebView.
        webView.settings.let {
            it.setAllowFileAccessFromFileURLs(true)
            it.setAllowContentAccess(true)
            it.setAllowFileAccess(true)
            it.domStorageEnabled = true
            // With multiple windows supported and script allowed to open windows, window.open
            // calls reach onCreateWindow.
            it.setSupportMultipleWindows(true)
            it.javaScriptEnabled = true
            it.setAppCacheEnabled(true)
            it.cacheMode = WebSettings.LOAD_DEFAULT
            it.setAppCachePath(cacheDir.path)
            it.useWideViewPort = true
            it.loadWithOverviewMode = true
            it.javaScriptCanOpenWindowsAutomatically = true
            it.mediaPlaybackRequiresUserGesture = false
            webView.settings.userAgentString = userAgent
        }
        val cookieManager = CookieManager.getInstance().also { cookieManager ->
            cookieManager.setAcceptCookie(true);
        }
        // Third-party cookie control exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        webView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.offWhite))
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.fitsSystemWindows = true
        webView.loadUrl(url ?: homeUrl)
        // The main WebView gets a non-popup client, so its app URLs load unchanged and no
        // hide-nav-back action is sent.
        webView.webViewClient = PageClient(webView, false)
        webView.webChromeClient = PopupChromeClient()
        val actionBarColor = Color.parseColor("#ffFEBB31")
        val colorDrawable = ColorDrawable(actionBarColor)
        actionBar?.setBackgroundDrawable(colorDrawable)
        this.webView = webView

    }

    /**
     * Bridge methods run on a thread other than the UI thread, while evaluateJavascript must run
     * on the WebView's thread, so the call is posted to the view. True marks a login as started;
     * false marks it as failed or cancelled.
     */
    private fun notifyLoginStateChange(isStarted: Boolean) {
        this.webView.post {
            this.webView.evaluateJavascript("window.androidObj.context.onLoginStateChange($isStarted)", null)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The camera request opens the chooser whatever was granted, because openFileChooser
        // checks the permission itself and leaves out the camera option when it is denied. A
        // denied scan permission does nothing more.
        when (requestCode) {
            cameraPermissionRequestCode ->  openFileChooser()
            scanPermissionRequestCode ->  if (hasPermissions(scanPermissions)) startQrScan()
        }
    }

    inner class PopupChromeClient: WebChromeClient() {
        /**
         * Returning true takes ownership of the callback, which onActivityResult must later
         * answer. On Android M and later the chooser opens only after the permission dialog, from
         * onRequestPermissionsResult.
         */
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            this@MainActivity.filePathCallback = filePathCallback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(cameraPermissions.toTypedArray(), cameraPermissionRequestCode) else openFileChooser()
            return true
        }

        /**
         * Both cleanup calls are wrapped because the lateinit popup fields are unset if no popup
         * was ever created, and reading them then throws.
         */
        override fun onCloseWindow(window: WebView?) {
            Log.d("onCloseWindow", currentUrl)
            try {
                popupWebView.destroy()
            } catch (ex: Exception) {}
            try {
                dialog.dismiss()
            } catch (ex: Exception) {}
        }

        /**
         * Asks the opening view for the focused link's href through a message whose data bundle
         * carries it under "url". A fresh WebView is set up like the main one with a popup
         * PageClient, then handed to the opener through the WebViewTransport. sendToTarget
         * completes the window creation so the new page loads into it. The dialog is shown only
         * for app URLs; otherwise the popup exists without being displayed, and its client sends
         * external loads to other apps.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMessage: Message): Boolean {
            val href = view!!.handler.obtainMessage()
            view.requestFocusNodeHref(href)
            val url = href.data.getString("url")
            popupWebView = WebView(applicationContext)
            popupWebView.isVerticalScrollBarEnabled = false
            popupWebView.isHorizontalScrollBarEnabled = false
            popupWebView.webViewClient = PageClient(popupWebView, true)
            popupWebView.webChromeClient = PopupChromeClient()
            popupWebView.addJavascriptInterface(JsBridge(this@MainActivity), javascriptInterfaceName)
            val settings = popupWebView.settings
            settings.let {
                it.setAllowFileAccessFromFileURLs(true)
                it.setAllowContentAccess(true)
                it.setAllowFileAccess(true)
                it.domStorageEnabled = true
                it.setSupportMultipleWindows(true)
                it.javaScriptEnabled = true
                it.setAppCacheEnabled(true)
                it.cacheMode = WebSettings.LOAD_DEFAULT
                it.setAppCachePath(cacheDir.path)
                it.useWideViewPort = true
                it.loadWithOverviewMode = true
                it.javaScriptCanOpenWindowsAutomatically = true
                it.mediaPlaybackRequiresUserGesture = false
                settings.userAgentString = userAgent
            }
            val cookieManager = CookieManager.getInstance().also { cookieManager ->
                cookieManager.setAcceptCookie(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(popupWebView, true);
            }
            dialog = AlertDialog.Builder(ContextThemeWrapper(this@MainActivity, R.style.AlertDialogTheme)).create()
            dialog.setTitle("")
            dialog.setView(popupWebView)
            dialog.window?.setLayout(200, 200)
            val transport = resultMessage.obj as WebView.WebViewTransport
            transport.webView = popupWebView
            resultMessage.sendToTarget()

            if (this@MainActivity.isAppUrl(url)) {
                // The Close button destroys the popup WebView before dismissing the dialog, in the
                // same order as onCloseWindow.
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close", DialogInterface.OnClickListener { dialog, which ->
                    popupWebView.destroy()
                    dialog.dismiss()
                })
                dialog.show()
            }
            return true
        }
    }

    /**
     * Methods marked JavascriptInterface are callable from page script under
     * javascriptInterfaceName and run off the UI thread. reload posts its work to the UI thread;
     * the other methods act on the calling thread.
     */
    inner class JsBridge(private val activity: MainActivity) {
        @JavascriptInterface
        fun log(message: String) {
            Log.d("From Web", message)
        }

        @JavascriptInterface
        fun scan() {
            // On Android M and later the scan starts from onRequestPermissionsResult, and only
            // once permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) this@MainActivity.requestPermissions(scanPermissions.toTypedArray(), scanPermissionRequestCode)
            else startQrScan()
        }

        @JavascriptInterface
        fun reload() {
            // Marks the view as refreshing before reloading; onPageFinished turns the spinner off.
            activity.webView.post {
                activity.swipeContainer.isRefreshing = true
                activity.webView.reload()
            }
        }

        @JavascriptInterface
        fun enablePullRefresh(enabled: Boolean) {
            activity.swipeContainer.setPullRefreshEnabled(enabled)
        }

        @JavascriptInterface
        fun onGoogleLoginClick() {
            // Tells the page a login is in progress before launching; onActivityResult reports the
            // outcome under googleSignInRequestCode. The options request the email and a server
            // auth code for the given server client ID.
            notifyLoginStateChange(true)
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID")
                .build()
            val googleSignInClient = GoogleSignIn.getClient(activity, gso)
            val signInIntent = googleSignInClient.getSignInIntent()
            this@MainActivity.startActivityForResult(signInIntent, googleSignInRequestCode)
        }

        @JavascriptInterface
        fun onFacebookLoginClick() {
            notifyLoginStateChange(true)
            // Logging out first clears any current Facebook session before asking for
            // public_profile and email. The result reaches the LoginManager callback from onCreate
            // through onActivityResult.
            LoginManager.getInstance().logOut()
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"))
        }

        @JavascriptInterface
        fun shareFromWeb(url: String) {
            // Sends the URL as plain text inside a fixed sentence through the system share
            // chooser.
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Card shared by a Cardhub user: $url")
            shareIntent.type = "text/plain"
            val chooser = Intent.createChooser(shareIntent, null)
            this@MainActivity.startActivity(chooser)
        }
    }

    /**
     * One instance serves each WebView. The popup flag decides whether app URLs are tagged for
     * popup display and whether the page is told to hide its back navigation. Error handling
     * always targets the main WebView, even from a popup client.
     */
    inner class PageClient(val webView: WebView, val isPopup: Boolean): WebViewClient() {

        /**
         * True while the error page is the one being loaded, which delays making the view visible
         * after it finishes.
         */
        var showingErrorPage = false
        var handler = Handler()
        /**
         * The delayed show scheduled by onPageFinished, kept so that onPageStarted or a later
         * finish can cancel it.
         */
        var pendingShowRunnable: Runnable? = null
        val errorPageUrl = "file:///android_asset/error/index.html"

        /**
         * Both overloads lead to handleUrlOverride, so older and newer platform versions get the
         * same decision.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            return this.handleUrlOverride(view, request.url.toString())
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return this.handleUrlOverride(view, url)
        }

        /**
         * Returning false lets the WebView load the URL itself, while true means the load is
         * handled here. In a popup, an app URL without "popup" anywhere in it is reloaded with
         * that marker: a URL without a query gets "?popup" and one with a query gets "&popup". The
         * reloaded URL then contains "popup", so the second pass returns false and the loop ends.
         * Non-app URLs go to an external app, a missing handler is ignored, and true keeps them
         * out of the WebView either way.
         */
        private fun handleUrlOverride(view: WebView?, url: String?): Boolean {
            Log.d("shouldOverrideUrl", url)
            var targetUrl: String? = url.toString()
            if (isAppUrl(targetUrl)) {
                if (isPopup && view != null && targetUrl != null && targetUrl.indexOf("popup") == -1) {
                    targetUrl += if (targetUrl.indexOf("?") > -1) "&popup" else "?popup"
                    view.stopLoading()
                    // The new load is posted to run after this callback returns, instead of being
                    // started inside it.
                    Handler().postDelayed({ view.loadUrl(targetUrl) }, 0)
                    return true
                }
                return false
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
                } catch (ex: ActivityNotFoundException) {}
                return true
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures replace the page; failing subresources are ignored.
            if (request.isForMainFrame) this.handleError(view, error.errorCode, error.description.toString())
        }

        @Suppress("OverridingDeprecatedMember")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            this.handleError(view, errorCode, description)
        }

        /**
         * Only host lookup, connect and timeout errors bring up the error page. They do so only
         * while the last real page is an app URL and the error page is not already current. The
         * main WebView is hidden before the bundled page loads, and onPageFinished shows it again.
         */
        fun handleError(view: WebView?, errorCode: Int, description: String?) {
            Log.d("onReceivedError code", errorCode.toString())
            Log.d("onReceivedError desc", description.toString())
            if (listOf(WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT).contains(errorCode) && isAppUrl(currentUrl) && currentUrl.indexOf(errorPageUrl) <= -1) {
                try {
                    view?.stopLoading()
                    view?.clearView()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                showingErrorPage = true
                this@MainActivity.webView.stopLoading()
                this@MainActivity.webView.visibility = View.INVISIBLE
                this@MainActivity.webView.loadUrl(errorPageUrl)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            // For the error page the view stays hidden and is shown only after a delay; a normal
            // page is shown at once.
            if (showingErrorPage) {
                pendingShowRunnable?.let { handler.removeCallbacks(it) }
                webView.visibility = View.INVISIBLE
                val showRunnable = Runnable {
                    // Wait 600ms so that an onPageStarted right after this one can cancel showing the view
                    webView.visibility = View.VISIBLE
                }
                pendingShowRunnable = showRunnable
                handler.postDelayed(showRunnable, 600)
            } else {
                webView.visibility = View.VISIBLE
            }
            swipeContainer.isRefreshing = false

            // Reads the bundled script and renames the bridge placeholder to
            // javascriptInterfaceName; any read failure leaves the content empty. The script runs
            // as an immediately called function on every finished page, popups included.
            val jsContent = try {
                assets.open("injected.js").use { stream ->
                    BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use {
                        it.readText()
                    }.replace("JAVASCRIPT_OBJ", this@MainActivity.javascriptInterfaceName)
                }
            } catch (e: Exception) {
                ""
            }
            webView.loadUrl("javascript:($jsContent)()")

            // Only popups send the hide-nav-back action to the page.
            if (isPopup) {
                webView.evaluateJavascript("rp.dispatch({type: '@native-app/hide-nav-back', payload: {}})", null)
            }
        }

        /**
         * Keeps currentUrl in step whenever the visited history changes, not only when a page
         * starts.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            Log.d("doUpdateVisitedHistory", url)
            updateCurrentUrl();
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            Log.d("onPageStarted", url);
            updateCurrentUrl();
            // The flag is taken from the main WebView's URL, so starting to load any other page
            // clears it. Any pending delayed show is cancelled so it cannot reveal a page while it
            // loads.
            showingErrorPage = this@MainActivity.webView.url == errorPageUrl
            pendingShowRunnable?.let { handler.removeCallbacks(it) }
        }

        /**
         * The error page is never recorded, so currentUrl keeps the last real page; handleError
         * relies on this when it checks for app URLs.
         */
        private fun updateCurrentUrl() {
            if (this@MainActivity.webView.url != errorPageUrl) {
                currentUrl = this@MainActivity.webView.url
            }
        }

    }

}
