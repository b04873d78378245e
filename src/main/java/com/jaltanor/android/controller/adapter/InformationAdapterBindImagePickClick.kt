/*
 * Opens the image picker when a row's layout is clicked and, on success, compresses the chosen
 * image into a JPEG file held by the hosting InformationActivity, then previews it in the same
 * row. The title of the row's first data set picks the target: the client address or bank image
 * titles fill imageFile_1, and the wallet address title fills imageFile_2. Compression runs on the
 * IO dispatcher inside a main-scope coroutine. The loading indicator shown beforehand is hidden on
 * the main thread afterwards. A cancelled pick that reports a format error shows an error dialog.
 */
package com.jaltanor.android.controller.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import com.example.library.ImagePicker
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.FileUtils
import com.jaltanor.android.utils.LoadingUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.shouheng.compress.Compress
import me.shouheng.compress.strategy.Strategies
import me.shouheng.compress.strategy.luban.Luban

class InformationAdapterBindImagePickClick(
    private val adapter: InformationAdapter,
    private val holder: InformationAdapter.ViewHolder
) : (LinearLayout) -> Unit {
    override fun invoke(it: LinearLayout) {
        // The picker title always comes from the upload_bank string, whichever row was clicked;
        // the adapter's context must be an Activity or this cast throws.
        ImagePicker
            .with(adapter.context as Activity, adapter.context.getString(R.string.upload_bank))
            .start { resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    LoadingUtils.show(adapter.context)

                    // layoutPosition is read when the result arrives, so it indexes the row's
                    // current position in adapter.models, and only the first dataSet entry's title
                    // is compared.
                    val title = adapter.models[holder.layoutPosition].dataSet[0].title
                    // Titles are matched against localized resource strings, so they must equal
                    // the resource text exactly.
                    if (title == adapter.context.getString(R.string.txt_client_address_image) || title == adapter.context.getString(
                            R.string.bank_image
                        )) {
                        MainScope().launch {
                            val activity = adapter.context as InformationActivity
                            // A result without a Uri hides the loading indicator and ends the
                            // coroutine, leaving imageFile_1 unchanged.
                            val uri = data?.data ?: run { LoadingUtils.hide(); return@launch }
                            // The picked Uri is copied to a file by FileUtils, then compressed
                            // with the Luban strategy as JPEG at quality 75; get suspends on
                            // Dispatchers.IO until the output file is ready.
                            activity.imageFile_1 =
                                (Compress
                                    .with(
                                        adapter.context,
                                        FileUtils.from(adapter.context, uri)
                                    )
                                    .setFormat(Bitmap.CompressFormat.JPEG)
                                    .setQuality(75)
                                    .strategy(Strategies.luban()) as Luban)
                                    .get(Dispatchers.IO)

                            // View work needs the main thread, and the indicator is hidden before
                            // the preview is set.
                            withContext(Dispatchers.Main) {
                                LoadingUtils.hide()

                                // iv_picked is nullable, so a holder without it gets neither the
                                // image nor the visibility change.
                                holder.iv_picked?.setImageURI(activity.imageFile_1?.let {
                                    Uri.fromFile(
                                        it
                                    )
                                })
                                holder.iv_picked?.visibility = View.VISIBLE
                            }
                        }
                    } else if (title == adapter.context.getString(R.string.txt_upload_wallet_address)) {
                        MainScope().launch {
                            val activity = adapter.context as InformationActivity
                            val uri = data?.data ?: run { LoadingUtils.hide(); return@launch }
                            activity.imageFile_2 =
                                (Compress
                                    .with(
                                        adapter.context,
                                        FileUtils.from(adapter.context, uri)
                                    )
                                    .setFormat(Bitmap.CompressFormat.JPEG)
                                    .setQuality(75)
                                    .strategy(Strategies.luban()) as Luban).get(Dispatchers.IO)

                            withContext(Dispatchers.Main) {
                                LoadingUtils.hide()

                                holder.iv_picked?.setImageURI(activity.imageFile_2?.let {
                                    Uri.fromFile(
                                        it
                                    )
                                })
                                holder.iv_picked?.visibility = View.VISIBLE
                            }
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // On cancel, the picker's error text is read from the extra.error extra; a
                    // dialog appears only when it contains format_error, so a plain cancellation
                    // stays silent.
                    val error = data?.getStringExtra("extra.error")
                    if (error?.contains("format_error") == true) {
                        DialogUtils.errorDialog(
                            adapter.context,
                            adapter.context.getString(R.string.txt_select_image_format_error),
                            false
                        )
                    }
                }
            }
    }
}
