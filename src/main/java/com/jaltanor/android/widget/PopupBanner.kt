/*
 * Shows a full-screen promotional banner dialog whose image and link both come from
 * AppsConfig.getBannerModel(), and builds its layout once in onCreate through initContent. Either
 * of two close areas dismisses the dialog. Tapping the image, when a link is set, logs an
 * analytics event, opens the link with an ACTION_VIEW intent and runs a slide-up transition on the
 * stored context.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import com.bumptech.glide.Glide
import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils

class PopupBanner(context: Context) : Dialog(context,R.style.DialogTheme){

    private var mContext: Context?=null
    private var viewclose_1:RelativeLayout?=null
    private var viewclose_2:RelativeLayout?=null

    init{
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    fun initContent(){
        val view = layoutInflater.inflate(R.layout.activity_banner, null)
        setContentView(view)
        // The banner model is fetched again here and on every tap rather than cached, so the image
        // and the link reflect whatever AppsConfig holds at that moment.
        Glide.with(context).load(AppsConfig.getBannerModel()?.image).into(findViewById<AppCompatImageView>(R.id.iv_banner))
        viewclose_1 = view.findViewById(R.id.view_close_1)
        viewclose_2 = view.findViewById(R.id.view_close_2)
        viewclose_1?.clickWithTrigger {
            dismiss()
        }
        viewclose_2?.clickWithTrigger {
            dismiss()
        }
        findViewById<AppCompatImageView>(R.id.iv_banner).clickWithTrigger {
            val url = AppsConfig.getBannerModel()?.url
            // A null or empty link makes the tap do nothing at all: no event is logged and no
            // activity is started.
            if(url.isNullOrEmpty()) return@clickWithTrigger
            // The event name depends on UserDataUtils.isGuest(), and the link is sent as "detail".
            AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "plotioad_click_visitor" else "plotioad_click_member", bundleOf("detail" to AppsConfig.getBannerModel()?.url))
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(AppsConfig.getBannerModel()?.url)
            }
            mContext?.startActivity(intent)
            TransitionUtils.animateSlideUp(this@PopupBanner.mContext)
        }
    }

}
