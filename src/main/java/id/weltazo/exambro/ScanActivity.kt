package id.weltazo.exambro

import com.journeyapps.barcodescanner.CaptureActivity

/** Layar pemindai QR yang dibuka ScanContract (ScanOptions.setCaptureActivity). */
class ScanActivity : CaptureActivity()
