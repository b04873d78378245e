package com.jaltanor.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import com.jaltanor.android.controller.activity.SplashActivity
import com.jaltanor.android.support.AppDriver
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer

/**
 * The start command (README), not a test: starts the stub server, launches the launcher activity as the
 * manifest joins it, runs the main looper until the next screen shows, and prints what each screen shows
 * (with a PNG of it in target/start). -Dstart.lang=sc|tc picks the language on a first run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        StubServer.start()
        try {
            val splash = AppDriver.launch(SplashActivity::class.java)
            AppDriver.finishSplashVideo(splash)
            AppDriver.settle(1000)
            show(splash)
            if (splash.findViewById<View>(R.id.layout_lang).isShown) {
                val button = if (System.getProperty("start.lang") == "tc") R.id.btn_tc else R.id.btn_sc
                splash.findViewById<Button>(button).performClick()
            }
            val next = AppDriver.next(splash)
            AppDriver.settle(2000)
            show(next)
        } finally {
            StubServer.stop()
        }
    }

    private fun show(activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        AppDriver.visibleTexts(activity).forEach { println("   " + it) }
        val root = activity.window.decorView
        val dir = File(System.getProperty("start.dir") ?: "target/start").apply { mkdirs() }
        val png = File(dir, activity.javaClass.simpleName + ".png")
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (picture: $png)")
        } catch (e: Throwable) {
            println("   (no picture: $e)")
        }
    }
}
