/*
 * A capture activity subclass that adds no behavior of its own.
 */
package com.dorravia.android;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class QrCodeScannerCaptureActivity extends CaptureActivity {
}
