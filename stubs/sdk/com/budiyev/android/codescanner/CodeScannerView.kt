// A stand-in for the code-scanner library (com.budiyev.android.codescanner), which no registry serves:
// the view the camera preview would fill (the camera is a device; it stays empty here).
package com.budiyev.android.codescanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CodeScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
