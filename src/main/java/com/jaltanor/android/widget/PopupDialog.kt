/*
 * Shows a configurable alert dialog with an icon, text, an optional close icon and a commit
 * button. Callers set the public properties or setter functions before show(), because initContent
 * reads them once when onCreate runs. The commit and close listeners get a null view and the
 * dialog dismisses after each of them. A shared CountDownTimer drives two modes: countDown locks
 * the commit button and shows the seconds left until the timer finishes, and autoCountDown hides
 * the button, lets a tap anywhere commit, and commits by itself when time runs out.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jaltanor.android.R
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.handleUrlClicks
import com.jaltanor.android.ext.setHtml
import com.jaltanor.android.utils.CustomerServiceUtils

class PopupDialog(context: Context) : Dialog(context,R.style.DialogTheme){

    private var mContext:Context?=null

    var imageRes: Int = 0
    var iv_icon: ImageView?=null
    var content = ""
    var isHtmlContent = false
    var showCloseBtn = false
    var tv_content:TextView?=null
    var btn_txt = ""
    var iv_close: ImageView?=null
    var btn_commit:Button?=null
    private var onCloseClickListener:View.OnClickListener?=null
    private var onCommitClickListener:View.OnClickListener?=null
    /**
     * While true, commit clicks are ignored; onFinish sets it back to false.
     */
    var countDown = false
    /**
     * Milliseconds; the default gives a five-second countdown.
     */
    var countDownTime:Long = 5000
    /**
     * The duration is read once, when the timer is first used in initContent, so countDownTime
     * must be set before the first show(). Ticks come once per second.
     */
    private val countDownTimer by lazy { object : CountDownTimer(countDownTime, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // In auto mode the commit button is hidden, so there is no label to update.
            if (autoCountDown) return
            // One is added so the label never reads zero: at 4300 ms left, 4300/1000 = 4, plus 1
            // shows 5.
            btn_commit?.text = context.getString(R.string.txt_agree_and_accept_timing).format(millisUntilFinished/1000+1)
        }
        override fun onFinish() {
            // In auto mode, timing out acts as a commit: the commit listener runs, then the dialog
            // closes.
            if(autoCountDown){
                onCommitClickListener?.onClick(null)
                this@PopupDialog.dismiss()
                return
            }
            countDown = false
            btn_commit?.background = ContextCompat.getDrawable(context, R.drawable.button_normal)
            btn_commit?.text = context.getString(R.string.txt_agree_and_accept)
        }
    } }
    var isShowCommitBtn = true
    var rootView: RelativeLayout?=null
    /**
     * Also makes onTick skip the label, and changes what onFinish does.
     */
    var autoCountDown = false

    init{
        mContext = context
    }

    // Setter forms of the properties above, for callers that use them.
    @JvmName("setContentFn") fun setContent(content: String) { this.content = content }
    @JvmName("setImageResFn") fun setImageRes(imageRes: Int) { this.imageRes = imageRes }
    @JvmName("setBtnTxtFn") fun setBtn_txt(btnTxt: String) { btn_txt = btnTxt }
    @JvmName("setShowCloseBtnFn") fun setShowCloseBtn(show: Boolean) { showCloseBtn = show }
    @JvmName("setShowCommitBtnFn") fun setShowCommitBtn(show: Boolean) { isShowCommitBtn = show }
    @JvmName("setHtmlContentFn") fun setHtmlContent(html: Boolean) { isHtmlContent = html }
    @JvmName("setAutoCountDownFn") fun setAutoCountDown(auto: Boolean) { autoCountDown = auto }
    @JvmName("setCountDownTimeFn") fun setCountDownTime(time: Long) { countDownTime = time }

    fun setOnCommitClickListener(onCommitClickListener: View.OnClickListener?){
        this.onCommitClickListener = onCommitClickListener
    }

    fun setOnCloseClickListener(onCloseClickListener: View.OnClickListener?){
        this.onCloseClickListener = onCloseClickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    /**
     * Builds the view from the property values as they are at this call; changing those properties
     * later does not update the views already shown.
     */
    fun initContent(){
        val view = layoutInflater.inflate(R.layout.activity_alert, null)
        setContentView(view)
        iv_icon = view.findViewById(R.id.iv_icon)
        tv_content = view.findViewById(R.id.tv_content)
        btn_commit = view.findViewById(R.id.btn_ok)
        iv_close = view.findViewById(R.id.iv_close)
        rootView = view.findViewById(R.id.rootView)

        iv_close?.visibility = if(showCloseBtn) View.VISIBLE else View.GONE
        iv_close?.clickWithTrigger {
            // Stops the timer so that, in auto mode, onFinish cannot run a commit after the user
            // has closed the dialog.
            countDownTimer.cancel()
            if(onCloseClickListener==null){
                this.dismiss()
                return@clickWithTrigger
            }
            onCloseClickListener?.onClick(null)
            this.dismiss()
        }

        iv_icon?.setImageResource(imageRes)
        tv_content?.text = content
        // The HTML handling runs after the plain text has been set, so setHtml works on the
        // content already in the view.
        if(isHtmlContent){
            tv_content?.setHtml()
            tv_content?.setLinkTextColor(ContextCompat.getColor(mContext!!,R.color.colorPrimary))
            // Both handler arguments are ignored, so every link in the content opens customer
            // service whatever its target.
            tv_content?.handleUrlClicks { _, _ ->
                CustomerServiceUtils.show(mContext!!)
            }
        }

        btn_commit?.visibility = if(isShowCommitBtn) View.VISIBLE else View.GONE
        // If btn_txt is empty, the button keeps the text it has in the layout.
        if(btn_txt.isNotEmpty()) btn_commit?.text = btn_txt
        btn_commit?.clickWithTrigger {
            // Blocks commits while a non-auto countdown is running.
            if(countDown) return@clickWithTrigger
            if(onCommitClickListener==null){
                this.dismiss()
                return@clickWithTrigger
            }
            onCommitClickListener?.onClick(null)
            this.dismiss()
        }

        if (autoCountDown) {
            rootView?.clickWithTrigger {
                countDownTimer.cancel()
                onCommitClickListener?.onClick(null)
                this.dismiss()
            }
            // In auto mode the button is hidden even when isShowCommitBtn is true, because a tap
            // on the root view or the timeout does the committing.
            btn_commit?.visibility = View.GONE
            countDownTimer.start()
        }

        if(countDown){
            // Marks the button as disabled until onFinish restores the normal background and
            // label.
            btn_commit?.background = ContextCompat.getDrawable(mContext!!, R.drawable.button_noenabled)
            countDownTimer.start()
        }

    }

}
