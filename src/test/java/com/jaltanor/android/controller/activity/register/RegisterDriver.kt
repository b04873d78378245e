package com.jaltanor.android.controller.activity.register

import android.Manifest
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.SplashActivity
import com.jaltanor.android.support.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** What the register tests do as the user: open the entry screens, pick pictures, tap fields, pickers and buttons. */
object RegisterDriver {

    /** The login screen of a first run, reached from the launcher. */
    fun openLogin(): Activity {
        val splash = AppDriver.launch(SplashActivity::class.java)
        AppDriver.finishSplashVideo(splash)
        splash.findViewById<View>(R.id.btn_sc).performClick()
        return AppDriver.next(splash).also { assertTrue(it is LoginActivity) }
    }

    /** The QR screen, opened from the login screen by a user who allowed the camera before. */
    fun openRegister(): Activity {
        val login = openLogin()
        shadowOf(login.application).grantPermissions(Manifest.permission.CAMERA)
        login.findViewById<View>(R.id.btn_register).performClick()
        return AppDriver.next(login).also { assertTrue(it is RegisterActivity) }
    }

    fun openStatus(): Activity {
        val login = openLogin()
        login.findViewById<View>(R.id.btn_register_status).performClick()
        return AppDriver.next(login).also { assertTrue(it is RegisterStatusActivity) }
    }

    /** A PNG file with a QR code of [text] (a blank picture when null). */
    fun qrImage(text: String?): File {
        val size = 300
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xFFFFFF)
        return File.createTempFile("qrcode", ".png").also { it.deleteOnExit(); ImageIO.write(image, "png", it) }
    }

    /** Taps [button] and answers the image chooser it starts with [file], as the gallery would. */
    fun pickImage(activity: Activity, file: File, button: Int = R.id.btn_commit) {
        click(activity, button)
        val shadow = shadowOf(activity)
        var chooser: Intent? = null
        AppDriver.waitUntil("the image chooser") { chooser = shadow.nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        shadow.receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    fun Activity.field(id: Int): EditText = findViewById(id)

    /** Taps a view (a moment after the last tap: the app ignores quick repeats). */
    fun click(activity: Activity, id: Int) {
        AppDriver.settle(650)
        activity.findViewById<View>(id).performClick()
    }

    /** Taps the button of the popup on top. */
    fun popupButton() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_commit).performClick()

    /**
     * Taps a field: it takes the focus, which opens its picker. Robolectric's Activity.getCurrentFocus
     * reports only the view a test names, so the field is named: the app clears it after a pick.
     */
    fun tap(field: EditText) {
        field.requestFocus()
        var context = field.context
        while (context !is Activity) context = (context as ContextWrapper).baseContext
        shadowOf(context).setCurrentFocus(field)
    }

    /** Taps a picker field; returns the list it opens, once its rows show. */
    fun open(field: EditText): RecyclerView {
        tap(field)
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_spinner_dropdown)
        AppDriver.waitUntil("the picker's rows") { list.childCount > 0 }
        return list
    }

    /** The labels a picker field lists (the user looks and closes it). */
    fun listed(field: EditText): List<String> =
        open(field).let { list -> (0 until list.childCount).flatMap { texts(list.getChildAt(it)) } }
            .also { ShadowDialog.getLatestDialog().cancel(); AppDriver.settle(100) }

    /** Taps a picker field and the row that shows [label]. */
    fun choose(field: EditText, label: String) {
        val list = open(field)
        (0 until list.childCount).map { list.getChildAt(it) }.first { label in texts(it) }.performClick()
        AppDriver.settle(100)
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }
}
