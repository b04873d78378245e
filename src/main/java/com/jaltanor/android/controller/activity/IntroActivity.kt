/*
 * Shows a five-page swipeable intro guide and records that it has been seen once the user closes
 * it. onCreate sets the layout, then initContent attaches the private ViewPagerAdapter to the
 * ViewPager, links the page indicator and registers the activity as the page-change listener.
 * onPageSelected shows or hides the back and next arrows for the selected position, and each arrow
 * moves the pager by one page. The close button on the last page is the way out: it sets introShow
 * in the user data, commits it, finishes the activity and plays a slide-down transition.
 */
package com.jaltanor.android.controller.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.lwj.widget.viewpagerindicator.ViewPagerIndicator
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.SmartKeyboardActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils

/**
 * 启动引导页
 */
class IntroActivity : SmartKeyboardActivity(), ViewPager.OnPageChangeListener {

    /**
     * setContentView has to run before initContent, because initContent finds the pager, indicator
     * and arrows with findViewById and would get null before the layout exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化转场动画
        TransitionUtils.animateSlideLeft(this)

        // 将当前 Activity 加入 Activity 管理栈
        App.getInstance().addActivity(this)

        // 初始化资源文件
        setContentView(getLayoutResId())

        // 初始化试图控件数据
        initContent()
    }

    /**
     * Left empty so the back key does nothing here; the guide is left only through the close
     * button on the last page.
     */
    override fun onBackPressed() {

    }

    /**
     * Serves five pages whose picture, title and text come from four parallel lists indexed by
     * page position. All four lists must stay the same length as viewList, which alone sets
     * getCount.
     */
    private class ViewPagerAdapter(private val context: Context) : PagerAdapter() {

        private var viewList: ArrayList<View> = arrayListOf()
        private var imageList: ArrayList<Int> = arrayListOf()
        private var titleList: ArrayList<String> = arrayListOf()
        private var contentList: ArrayList<String> = arrayListOf()

        init {
            // Each page is inflated once up front from the same layout and kept, so
            // instantiateItem refills the same View object whenever that position comes back.
            viewList = arrayListOf(
                    LayoutInflater.from(context).inflate(R.layout.layout_intro, null),
                    LayoutInflater.from(context).inflate(R.layout.layout_intro, null),
                    LayoutInflater.from(context).inflate(R.layout.layout_intro, null),
                    LayoutInflater.from(context).inflate(R.layout.layout_intro, null),
                    LayoutInflater.from(context).inflate(R.layout.layout_intro, null)
            )

            imageList = arrayListOf(
                    R.drawable.ic_intro_1,
                    R.drawable.ic_intro_2,
                    R.drawable.ic_intro_3,
                    R.drawable.ic_intro_4,
                    R.drawable.ic_intro_5
            )

            titleList = arrayListOf(
                    context.getString(R.string.txt_intro_title_1),
                    context.getString(R.string.txt_intro_title_2),
                    context.getString(R.string.txt_intro_title_3),
                    context.getString(R.string.txt_intro_title_4),
                    context.getString(R.string.txt_intro_title_5)
            )

            contentList = arrayListOf(
                    context.getString(R.string.txt_intro_content_1),
                    context.getString(R.string.txt_intro_content_2),
                    context.getString(R.string.txt_intro_content_3),
                    context.getString(R.string.txt_intro_content_4),
                    context.getString(R.string.txt_intro_content_5)
            )
        }

        override fun getCount(): Int = viewList.size

        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val view = viewList[position]

            val ivIntro: ImageView = view.findViewById(R.id.iv_intro)
            val tvTitle: TextView = view.findViewById(R.id.tv_title)
            val tvContent: TextView = view.findViewById(R.id.tv_content)
            val button: Button = view.findViewById(R.id.bn_close)

            ivIntro.setImageResource(imageList[position])

            tvTitle.text = titleList[position]

            tvContent.text = contentList[position]

            // Position 4 is the last of the five pages, so the close button shows only there;
            // INVISIBLE rather than GONE keeps its space in the layout on the other pages.
            button.visibility = if (position == 4) View.VISIBLE else View.INVISIBLE

            // context is the IntroActivity passed in from initContent, which is why it can be cast
            // to Activity to finish it; the seen flag is written and committed before the activity
            // finishes.
            button.clickWithTrigger {
                val user = UserDataUtils.model()
                user.introShow = true
                UserDataUtils.commit(user)
                (context as Activity).finish()
                TransitionUtils.animateSlideDown(context)
            }

            container.addView(view)

            return view
        }

        /**
         * Removes the stored view for the position instead of obj; both are the same View, because
         * instantiateItem returns viewList[position].
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(viewList[position])
        }

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Example: page 0 hides the back arrow, page 4 hides the next arrow, and pages 1 to 3 show
     * both, so the visible arrows only step within 0 to 4.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> {
                findViewById<AppCompatImageView>(R.id.iv_arrow_back).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_arrow_next).visibility = View.VISIBLE
            }

            4 -> {
                findViewById<AppCompatImageView>(R.id.iv_arrow_back).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_arrow_next).visibility = View.GONE
            }

            else -> {
                findViewById<AppCompatImageView>(R.id.iv_arrow_back).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_arrow_next).visibility = View.VISIBLE
            }
        }
    }

    private fun initContent() {
        // 初始化 ViewPager 数据
        findViewById<ViewPager>(R.id.viewPager).adapter = ViewPagerAdapter(this)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(this)
        findViewById<ViewPagerIndicator>(R.id.indicator).setViewPager(findViewById<ViewPager>(R.id.viewPager), false)
        // onPageSelected is not called for the first page when the adapter is set, so the page-0
        // arrow state is applied here by hand.
        findViewById<AppCompatImageView>(R.id.iv_arrow_back).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.iv_arrow_next).visibility = View.VISIBLE

        // 切换到上一页
        findViewById<AppCompatImageView>(R.id.iv_arrow_back).clickWithTrigger {
            findViewById<ViewPager>(R.id.viewPager).apply {
                // Goes back one page; this arrow is hidden on page 0, so it can only be clicked
                // from page 1 upward.
                currentItem -= 1
            }
        }

        // 切换到下一页
        findViewById<AppCompatImageView>(R.id.iv_arrow_next).clickWithTrigger {
            findViewById<ViewPager>(R.id.viewPager).apply {
                currentItem += 1
            }
        }
    }

    @LayoutRes
    private fun getLayoutResId(): Int = R.layout.activity_intro

}
