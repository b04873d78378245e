// A stand-in for the code-scanner library (com.budiyev.android.codescanner), which no registry serves.
// The camera is a device: preview never starts here and nothing is decoded; the settings are kept.
package com.budiyev.android.codescanner

import android.content.Context
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

class CodeScanner(context: Context, view: CodeScannerView) {

    companion object {
        const val CAMERA_BACK = -1
        val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }

    var camera = CAMERA_BACK
    var formats = ALL_FORMATS
    var autoFocusMode = AutoFocusMode.CONTINUOUS
    var scanMode = ScanMode.SINGLE
    var isAutoFocusEnabled = true
    var isFlashEnabled = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    fun startPreview() {
    }

    fun releaseResources() {
    }
}

enum class AutoFocusMode { CONTINUOUS }

enum class ScanMode { SINGLE }

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}

fun interface ErrorCallback {
    fun onError(error: Throwable)
}
