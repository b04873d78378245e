/*
 * Reads a registration token from a QR code and verifies it with the server before registration
 * continues with country selection. The token comes either live from the back camera or from an
 * image picked from the gallery. initContent requests camera permission if needed, sets up a
 * single-scan CodeScanner and wires the upload button to ImagePicker, and both input paths end in
 * commit. commit releases the camera and sends the token. On status 0 it decrypts the response and
 * passes the broker id and token to RegisterCountryActivity; on an error status or a failure it
 * restarts the preview so scanning can resume. onResume and onPause start and release the preview
 * in step with the activity lifecycle.
 */
package com.jaltanor.android.controller.activity.register

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.example.library.ImagePicker
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.PhotoUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

class RegisterActivity : BaseActivity() {
    /**
     * The scanner stays null until initContent creates it, and every use goes through ?., so calls
     * made before then do nothing.
     */
    var codeScanner: CodeScanner? = null

    override fun getLayoutResId(): Int? {
        return R.layout.activity_register
    }

    /**
     * Restarts the camera when the screen returns to the foreground, including after commit has
     * released it to open the next screen.
     */
    override fun onResume() {
        super.onResume()
        codeScanner?.startPreview()
    }

    /**
     * Releasing here frees the camera whenever the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        codeScanner?.releaseResources()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, customerIsShow = true)

        val activity = this

        // The scanner below is built whether or not permission is held yet; once the request is
        // granted, onGranted starts the preview.
        if (!XXPermissions.isGrantedPermission(activity, Permission.CAMERA)) {
            // The request time lets onDenied tell a denial that comes back almost at once apart
            // from one the user took time over.
            val requestTime = Date().time

            XXPermissions.with(activity).permission(Permission.CAMERA)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        // Only CAMERA is requested, so all being true means the camera may now be
                        // used.
                        if (all) {
                            codeScanner?.startPreview()
                        }
                    }

                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        super.onDenied(permissions, never)
                        // Denied permanently right after the request: offer to open the app settings
                        if (Date().time - requestTime < 800) {
                            // For example, a denial that arrives 200 ms after the request with
                            // never set opens the settings dialog, while one that arrives after 3
                            // s does not.
                            if (never) {
                                permanentDeniedDialog()
                            }
                        }
                    }
                })
        }

        val scannerView = findViewById<CodeScannerView>(R.id.scannerView)
        codeScanner = CodeScanner(activity, scannerView).apply {
            camera = CodeScanner.CAMERA_BACK
        }
        codeScanner?.formats = CodeScanner.ALL_FORMATS

        codeScanner?.autoFocusMode = AutoFocusMode.CONTINUOUS
        // SINGLE mode stops after one decoded code, so each scan triggers commit once; scanning
        // resumes only when startPreview is called again.
        codeScanner?.scanMode = ScanMode.SINGLE
        codeScanner?.isAutoFocusEnabled = true
        codeScanner?.isFlashEnabled = false

        // Decoding results are delivered off the main thread, so runOnUiThread moves commit onto
        // it before it shows the loading view and dialogs.
        codeScanner?.decodeCallback = DecodeCallback {
            runOnUiThread {
                commit(it.text)
            }
        }
        // On a camera or decoding error the preview is simply restarted, with no message shown.
        codeScanner?.errorCallback = ErrorCallback {
            runOnUiThread {
                codeScanner?.startPreview()
            }
        }

        val btn_commit = findViewById<Button>(R.id.btn_commit)
        btn_commit.clickWithTrigger {
            val title = getString(R.string.txt_upload_qr_code)
            // galleryOnly restricts the picker to stored images, so only decodeFromUri handles
            // this path.
            ImagePicker.with(activity, title).galleryOnly().start { resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    val uri: Uri? = data?.data
                    decodeFromUri(uri)
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel only produces the format dialog when the error extra mentions
                    // "format_error"; an ordinary cancel shows nothing.
                    val contains = data?.getStringExtra("extra.error")?.contains(
                        "format_error"
                    ) == true
                    if (contains) {
                        DialogUtils.errorDialog(
                            activity,
                            resources.getString(R.string.txt_select_image_format_error),
                            false
                        )
                    }
                }
            }
        }
    }

    fun decodeFromUri(uri: Uri?) {
        LogUtils.println("decodeFromUri $uri")
        // An unreadable image yields an empty token
        val result = try {
            val bitmap = PhotoUtils.getBitmap(uri)
            // The copy in ARGB_8888 makes getPixels return packed ARGB ints, which is the form
            // RGBLuminanceSource reads.
            val bMap = bitmap?.copy(Bitmap.Config.ARGB_8888, false)
            LogUtils.println("decodeFromUri Bitmap $bMap")

            // A null bitmap makes !! throw here, and the catch below turns that into the empty
            // token; a 1000x800 image gives an array of 800000 pixels.
            val intArray = IntArray(bMap!!.width * bMap.height)

            bMap.getPixels(intArray, 0, bMap.width, 0, 0, bMap.width, bMap.height)

            val source = RGBLuminanceSource(bMap.width, bMap.height, intArray)

            // HybridBinarizer turns the luminance values into black and white using local
            // thresholds, which copes with uneven lighting in photos.
            val bitmap1 = BinaryBitmap(HybridBinarizer(source))

            val qrCodeReader = QRCodeReader()
            // TRY_HARDER spends more time searching the image, and CHARACTER_SET fixes how the
            // decoded bytes become text.
            val map = mapOf(
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to "utf-8"
            )

            val decode = qrCodeReader.decode(
                bitmap1, map
            )
            decode.text
        } catch (e: Exception) {
            ""
        }

        // An empty result is still sent to commit, so the server's error response drives the
        // dialog the user sees.
        commit(result)
    }

    /**
     * This dialog is shown only from onDenied; its positive button opens the app's system details
     * page, where the camera permission can be switched on.
     */
    private fun permanentDeniedDialog() {
        AlertDialog.Builder(this).setTitle(getString(R.string.txt_permission))
            .setMessage(getString(R.string.txt_camera_permission))
            .setNegativeButton(getString(R.string.action_cancel)) { _, _ ->
            }
            .setPositiveButton(getString(R.string.txt_go_settings)) { _, _ ->
                XXPermissions.startApplicationDetails(this)
            }.show()
    }

    private fun commit(text: String) {
        // The camera is released while the request is in flight, so a second code cannot trigger
        // another commit.
        codeScanner?.releaseResources()

        LoadingUtils.show(this)

        val postData = APIUtils.postData(
            JsonModel.VerifyRegistrationToken(
                registration_token = text
            )
        )
        APIUtils.getApiService().verifyRegistrationToken(postData)
            .enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {
                    LoadingUtils.hide()

                    if (response.body()?.status == 0) {
                        // The success payload is encrypted and is decoded into RegistrationToken
                        // here; if it comes back null, the two bundle entries below hold null.
                        val registration_token = EncryptUtil.responseDecrypt<JsonModel.RegistrationToken>(
                            response,
                            JsonModel.RegistrationToken::class.java
                        )
                        val bundle = Bundle()
                        bundle.putString("client_broker_id", registration_token?.broker_id)
                        bundle.putString("client_apply_referral_token", registration_token?.registration_token)
                        // This screen is not finished, so Back returns here, and onResume then
                        // restarts the preview.
                        startNewActivity(RegisterCountryActivity::class.java, bundle)
                    } else {
                        DialogUtils.errorDialog(
                            this@RegisterActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message,
                            onClickListener = {
                                codeScanner?.startPreview()
                            },
                            isFinish = false,
                            cancelable = true
                        )
                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    LoadingUtils.hide()

                    EventBus.getDefault().post("onApiFailure")
                    // After a transport failure the preview is restarted here as well, so the user
                    // can scan again without leaving the screen.
                    codeScanner?.startPreview()
                }
            })
    }
}
