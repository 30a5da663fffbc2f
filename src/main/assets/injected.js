function () {
    /* Run by onPageFinished: the app's callbacks look for the page under window.androidObj. */
    window.androidObj = window.androidObj || {};
    window.androidObj.bridge = window.JAVASCRIPT_OBJ;
}
