/*
 * Signs in, opens 关于我们 from the Mine tab and checks its menu: a fixed version row followed by the
 * rows the server supplies. Tapping the version row must open the device information screen filled
 * from the running device. Tapping a server row must hand a view intent to the browser instead of
 * opening an in-app screen.
 */
package com.jaltanor.android.controller.activity.information

import android.os.Build
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.Mine.row
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mine → 关于我们: the version row, then the server's pages. */
class AboutActivityTest : BackendTest() {

    @Test
    fun theVersionRowShowsTheDeviceAndTheServersRowsOpenTheirPages() {
        val main = AppDriver.startSignedIn()
        val about = Mine.screen(main, "关于我们")
        val list = about.findViewById<RecyclerView>(R.id.recyclerView)
        // The version row is there from the start, so more than one row means the server's menu
        // has arrived; asserting earlier would see only the first title.
        AppDriver.waitUntil("the server's menu") { list.adapter!!.itemCount > 1 }
        assertEquals(listOf("版本信息", "公司简介", "监管信息", "联系我们", "下载应用"),
            (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tv_title).text.toString() })

        tap(row(list, 0).findViewById(R.id.view_title))
        val device = AppDriver.next(about, "the device information")
        assertTrue(device is DeviceInformationActivity)
        // The brand is expected upper-cased on screen, while model and OS release are shown as the
        // device reports them; the last value is the app's version string.
        assertEquals(listOf(Build.BRAND.uppercase(), Build.MODEL, Build.VERSION.RELEASE, "1.6.7"),
            listOf(R.id.tv_brand, R.id.tv_model, R.id.tv_os_version, R.id.tv_app_version).map { device.findViewById<TextView>(it).text.toString() })

        tap(row(list, 1).findViewById(R.id.view_title))
        assertEquals("https://localhost:8443/page/about/company?lang=sc", Mine.browsed(about))
    }
}
