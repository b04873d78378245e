/*
 * Checks under Robolectric, against the stub server, that a signed-in user can change the avatar:
 * Mine opens the picture screen, a picked photo goes through the crop dialog, and the result is
 * read back from the stub store and from two avatar views. The first test keeps the main screen's
 * ActivityController. It stops the main screen while the picture screen is on top and brings it
 * back afterwards, the path on which Mine is expected to show the new picture. showsPhoto lets
 * Picasso deliver before it samples a pixel. The second test feeds the picker a text file and
 * expects a refusal with no upload.
 */
package com.jaltanor.android.controller.activity.information

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.SplashActivity
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.dialog
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer

/** The avatar: Mine → the picture → 更新 → a photo picked, cropped and uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePicActivityTest : BackendTest() {

    @Before fun freshMembers() = Mine.freshMembers()

    /** Android creates the manifest's providers (Picasso's) as the app starts; Robolectric only on first use. */
    @Before fun startProviders() {
        // Acquiring a client makes Robolectric create Picasso's provider now, before any screen
        // loads an image. The !! fails the test if no provider has that authority, and the client
        // is closed at once because only the creation matters.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.jaltanor.android.com.squareup.picasso")!!.close()
    }

    /** AppDriver.startSignedIn(), keeping the main screen's controller to leave it and come back. */
    private fun signedInMain(): ActivityController<Activity> {
        // Stored before the splash is launched, so the app starts in the sc language with the
        // saved login of account 800001, the account whose icon the tests later read on the stub
        // server.
        AppDriver.storeUserData {
            lang = "sc"
            introShow = true
            showPrivatePolicy = true
            client_id = "800001"
            client_password = "Test1234"
            save_password = true
        }
        val splash = AppDriver.launch(SplashActivity::class.java)
        AppDriver.finishSplashVideo(splash)
        // The controller AppDriver.cover returns is kept so the test can pause, stop and later
        // restart the main screen by hand.
        return AppDriver.cover(splash).also { AppDriver.settle() }
    }

    /**
     * Whether [view] shows the blue photo of Mine.photo (not the default avatar). Picasso hands its
     * results over after a delay on its own looper, which runs on the test's clock: it is let run.
     */
    private fun showsPhoto(view: ImageView): Boolean {
        AppDriver.pass(250)
        // A drawable that is not a BitmapDrawable counts as no photo yet, so AppDriver.waitUntil
        // simply asks again.
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return false
        // Only the centre pixel is tested. For example, (0, 0, 255) passes, while a grey (128,
        // 128, 128) fails on both red and green.
        val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60
    }

    @Test
    fun aPickedPhotoIsCroppedUploadedAndShownOnMineAndTheProfileScreen() {
        val mainScreen = signedInMain()
        val main = mainScreen.get()
        val mine = Mine.open(main)
        tap(mine.findViewById(R.id.bn_profile_pic))
        val pic = AppDriver.next(main, "the profile picture")
        // The main screen is stopped as Android would stop it under the picture screen, so that
        // restarting it runs onRestart, onStart and onResume.
        mainScreen.pause().stop()
        tap(pic.findViewById(R.id.iv_text))
        Mine.answerPicker(pic, Mine.photo(pic))
        // The crop dialog appears only after the picked file has been read, so the test waits for
        // its crop view before pressing commit.
        AppDriver.waitUntil("the crop dialog") { dialog()?.findViewById<View>(R.id.cropImageView) != null }
        tap(dialog()!!.findViewById(R.id.btn_commit))

        // The picture screen finishing marks the end of the upload. After that, the stub store
        // must hold an icon of more than 100 bytes, and no dialog may be left open.
        AppDriver.waitUntil("the upload") { pic.isFinishing }
        assertTrue(StubServer.store.clients["800001"]!!.icon!!.size > 100)
        assertTrue(dialog() == null)
        mainScreen.restart().start().resume()
        AppDriver.waitUntil("the new avatar on Mine") { showsPhoto(mine.findViewById(R.id.iv_profile)) }

        // Reopening the picture screen checks that it also loads the new avatar, not only Mine.
        tap(mine.findViewById(R.id.bn_profile_pic))
        val again = AppDriver.next(main, "the profile picture")
        AppDriver.waitUntil("the new avatar") { showsPhoto(again.findViewById(R.id.iv_profile)) }
    }

    @Test
    fun aFileThatIsNoImageIsRefusedAndNothingIsUploaded() {
        val main = AppDriver.startSignedIn()
        tap(Mine.open(main).findViewById(R.id.bn_profile_pic))
        val pic = AppDriver.next(main, "the profile picture")
        tap(pic.findViewById(R.id.iv_text))
        // A plain text file in the screen's cache directory stands in for a picked file that is
        // not an image.
        val notAnImage = java.io.File(pic.cacheDir, "notes.txt").apply { writeText("not an image") }
        Mine.answerPicker(pic, notAnImage)

        AppDriver.awaitPopup("图片格式错误，请选择JPG或PNG图片。")
        // The icon stays null: the refusal happens before anything reaches the server.
        assertNull(StubServer.store.clients["800001"]!!.icon)
        // The screen neither closes nor starts another activity, so the user stays where they can
        // pick again.
        assertTrue(!pic.isFinishing && shadowOf(pic).nextStartedActivity == null)
    }
}
