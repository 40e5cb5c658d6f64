/*
 * Drives the barcode and logo capture screens of both camera stacks under Robolectric. It feeds
 * them built frames and pictures, then checks the result intents, the shared bitmap slot in
 * WalletStore, the permission dialogs and the torch. The helpers make the inputs: frame draws a
 * code into a padded luminance buffer, image wraps bytes in a one-plane ImageProxy, and started
 * and forResult set a calling package before setup so that setResult can be read back. Each test
 * grants or denies CAMERA before building a screen, because the screen acts on that state during
 * setup. answer then plays the system prompt's reply against a paused screen.
 */
package com.valsara.cardwallet.activity.scan

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.camera.CameraModel
import app.coupon.WalletStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.valsara.cardwallet.R
import com.valsara.cardwallet.activity.EditCardActivity
import com.valsara.cardwallet.activity.EditCouponActivity
import com.valsara.cardwallet.activity.EditLogoActivity
import com.valsara.cardwallet.activity.scan.camerax.ScanBarcodeActivityX
import com.valsara.cardwallet.activity.scan.camerax.ScanLogoActivityX
import com.valsara.cardwallet.activity.scan.legacy.ScanBarcodeActivity
import com.valsara.cardwallet.activity.scan.legacy.ScanLogoActivity
import com.valsara.cardwallet.activity.widget.LogoSurfaceView
import navigation.ActivityRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToneGenerator
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import javax.imageio.ImageIO
import testing.waitFor

/** The scanner screens on both camera stacks and the camera permission round, for cards, logos and coupons. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    /**
     * The application context: permissions are granted or denied on it, and its package name is
     * set as the caller of each screen built through started.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun backCamera() {
        // Gives ShadowCamera a back-facing camera with id 0 before every test; the torch test
        // opens this id directly.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    /**
     * Runs everything queued on the paused main looper, so posted dialog clicks and permission
     * results take effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A screen as the editors start it, for a result (so with a calling package). */
    private fun <T : Activity> forResult(type: Class<T>, intent: Intent = Intent(app, type)): T = started(type, intent).get()

    /**
     * Builds the activity without starting it, so the calling package is already set when onCreate
     * runs; setting it after setup would come too late for code that checks for a caller while
     * being created.
     */
    private fun <T : Activity> started(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> {
        val controller = Robolectric.buildActivity(type, intent)
        shadowOf(controller.get()).setCallingPackage(app.packageName)
        // Returns the controller rather than the activity, so tests can still pause and resume the
        // screen.
        return controller.setup()
    }

    /** The camera the legacy screen opened in the background. */
    private fun openedCamera(screen: ComponentActivity): Camera {
        // ViewModelProvider scoped to the screen returns the screen's own CameraModel, so this is
        // the model the background open writes into; waitFor polls until it holds a camera.
        val model = ViewModelProvider(screen)[CameraModel::class.java]
        waitFor("the camera") { model.getCamera() != null }
        return model.getCamera()!!
    }

    /** Luminance rows, [stride] bytes apart, of a white frame with the code [text] in its middle. */
    private fun frame(text: String, format: BarcodeFormat, width: Int, height: Int, stride: Int, size: Int): ByteArray {
        // Asks ZXing for a matrix size pixels wide and size/2 high; for EAN_13 with size 280 that
        // is a request of 280 by 140.
        val code = MultiFormatWriter().encode(text, format, size, size / 2)
        // Every byte starts at -1, that is 0xFF or full white, including the padding bytes between
        // width and stride at the end of each row.
        val data = ByteArray(stride * height) { -1 }
        // Centres the code; a 240-wide matrix in a 320-wide frame gives left = 40.
        val left = (width - code.width) / 2
        val top = (height - code.height) / 2
        // Only dark modules are written, as 0 (black), and rows are addressed by stride, not
        // width: with stride 384, row y starts at byte (top + y) * 384.
        for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) data[(top + y) * stride + left + x] = 0
        return data
    }

    /** What the camera hands over: one plane of [bytes], rows [stride] bytes apart. */
    private fun image(bytes: ByteArray, width: Int, height: Int, stride: Int) = object : ImageProxy {
        // close does nothing, so the screen closing the image has no effect on the test's bytes.
        override fun close() {}
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
            // Each call wraps the array anew, so every reader starts at position 0 with the full
            // length, whatever an earlier reader consumed.
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            override fun getRowStride() = stride
        })
    }

    /**
     * Enters a number by hand and confirms it, the path that skips the camera entirely.
     */
    private fun type(screen: Activity, number: String) {
        screen.findViewById<EditText>(R.id.cardId).setText(number)
        screen.findViewById<View>(R.id.validateId).performClick()
    }

    /**
     * Takes the newest dialog and fails with a cast error if it is not an AlertDialog.
     */
    private fun dialogMessage() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Idles after the click because the dialog's handler can post more work, such as the next
     * dialog or a permission request.
     */
    private fun dialogOk() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The user answers the system prompt the screen launched; the screen is paused behind it meanwhile. */
    private fun answer(screen: ActivityController<out Activity>, result: Int) {
        // Reuses the request code and permission list of the screen's last requestPermissions
        // call, so the reply matches what was asked.
        val request = shadowOf(screen.get()).lastRequestedPermission
        // The screen is paused as if covered by the prompt. The grant is applied before the
        // callback, so a permission check inside the callback agrees with the reply; a denial
        // leaves the permission as the test set it.
        screen.pause()
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(CAMERA)
        // Every requested permission gets the same result.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        // Resumes afterwards, so code that runs on resume sees the new permission state.
        screen.resume()
        idle()
    }

    @Test
    fun cameraXScannerReadsAFrameAndReturnsNumberAndFormat() {
        // Granted before the screen is built, so it goes straight to the camera and no prompt is
        // recorded.
        shadowOf(app).grantPermissions(CAMERA)
        val scanner = forResult(ScanBarcodeActivityX::class.java)
        // the stand-in's camera has no flash unit
        assertEquals(View.INVISIBLE, scanner.findViewById<View>(R.id.flashLight).visibility)
        // rows padded beyond the width, as camera planes often are
        val width = 320
        val height = 240
        // Stride 384 against width 320 leaves 64 white padding bytes per row, 92160 bytes in all;
        // reading rows as width bytes long would shear the code.
        val stride = 384
        val luminance = frame("CARD 0042", BarcodeFormat.QR_CODE, width, height, stride, 240)
        (scanner.useCaseGroup as ImageAnalysis).deliverFrame(image(luminance, width, height, stride))
        // The read ends off the test's thread, so the test polls for the screen to finish instead
        // of asserting at once.
        waitFor("the read") { scanner.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("CARD 0042", shadowOf(scanner).resultIntent.getStringExtra("CardNumber"))
        assertEquals("QR_CODE", shadowOf(scanner).resultIntent.getStringExtra("CardType"))
        // A tone is played on a successful read.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    @Test
    fun legacyScannerReadsAPreviewFrame() {
        shadowOf(app).grantPermissions(CAMERA)
        // Keeps the controller, since this test drives pause and resume by hand.
        val screen = started(ScanBarcodeActivity::class.java)
        val scanner = screen.get()
        openedCamera(scanner)
        // left, back and left again while the camera opens anew: the pause does not wait for the
        // open, and the camera that comes after it is released until the screen is back
        screen.pause().resume().pause()
        // Same model as in openedCamera; loadingState turning false marks the end of the open that
        // ran during the second pause.
        val model = ViewModelProvider(scanner)[CameraModel::class.java]
        waitFor("the open") { !model.loadingState().get() }
        assertNull(model.getCamera())
        // The resume starts a fresh open, and the camera it returns is the one fed below.
        screen.resume()
        val camera = openedCamera(scanner)
        // the preview surface comes (or changes) after the camera opened: the preview restarts, the reading goes on
        shadowOf(scanner.findViewById<SurfaceView>(R.id.preview)).fakeSurfaceHolder.emitSurfaceChanged(0, 640, 480)
        // the default preview of Robolectric's camera is 640x480; the code sits in the aiming window
        shadowOf(camera).invokePreviewCallback(frame("4006381333931", BarcodeFormat.EAN_13, 640, 480, 640, 280))
        // Asserted right after the callback with no wait, so the legacy screen completes the read
        // inside the preview callback.
        assertTrue(scanner.isFinishing)
        assertEquals("4006381333931", shadowOf(scanner).resultIntent.getStringExtra("CardNumber"))
        assertEquals("EAN_13", shadowOf(scanner).resultIntent.getStringExtra("CardType"))
    }

    @Test
    fun typedNumberGoesBackAsCode128OrToTheEditorWithoutCaller() {
        shadowOf(app).grantPermissions(CAMERA)
        // The EAN_13 extras of an earlier scan are passed in, yet the typed number comes back with
        // CODE_128.
        val scanner = forResult(ScanBarcodeActivityX::class.java, Intent(app, ScanBarcodeActivityX::class.java)
            .putExtra("CardNumber", "4006381333931").putExtra("CardType", "EAN_13"))
        type(scanner, "12345")
        assertEquals("12345", shadowOf(scanner).resultIntent.getStringExtra("CardNumber"))
        assertEquals("CODE_128", shadowOf(scanner).resultIntent.getStringExtra("CardType"))

        // the add button of the main screen starts the scanner with the page index
        val forCard = Robolectric.buildActivity(ActivityRouter.searchActivity(),
            Intent(app, ActivityRouter.searchActivity()).putExtra("ViewIndex", 2)).setup().get()
        type(forCard, "777")
        val editor = shadowOf(forCard).nextStartedActivity
        assertEquals(EditCardActivity::class.java.name, editor.component!!.className)
        assertEquals("777", editor.getStringExtra("CardNumber"))
        assertEquals("CODE_128", editor.getStringExtra("CardType"))
        // The page index given to the scanner reaches the editor unchanged.
        assertEquals(2, editor.getIntExtra("ViewIndex", -1))
        assertTrue(forCard.isFinishing)

        // the coupon screen's scan gives the card id
        val forCoupon = Robolectric.buildActivity(ScanBarcodeActivity::class.java,
            Intent(app, ScanBarcodeActivity::class.java).putExtra("CardID", 7)).setup().get()
        type(forCoupon, "C-1")
        val couponEditor = shadowOf(forCoupon).nextStartedActivity
        assertEquals(EditCouponActivity::class.java.name, couponEditor.component!!.className)
        assertEquals(7, couponEditor.getIntExtra("CardID", -1))
    }

    @Test
    fun cameraXLogoScreenTakesAPictureForTheLogoEditor() {
        // Denied at first so the first tap lands before the camera is usable; answer grants it
        // afterwards.
        shadowOf(app).denyPermissions(CAMERA)
        WalletStore.bitmap = null
        val screen = started(ScanLogoActivityX::class.java)
        val logo = screen.get()
        // a tap before the camera is ready does not block the taps after
        logo.findViewById<View>(R.id.takePict).performClick()
        answer(screen, PackageManager.PERMISSION_GRANTED)
        // A 24 by 16 JPEG; it goes in as one compressed blob, hence a stride of 0.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        (logo.useCaseGroup as ImageCapture).deliverPicture(image(jpeg, 24, 16, 0))
        logo.findViewById<View>(R.id.takePict).performClick()
        waitFor("the picture") { logo.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(logo).resultCode)
        // the logo editor shows the picture of the shared slot
        val editor = Robolectric.buildActivity(EditLogoActivity::class.java).setup().get()
        val shown = (editor.findViewById<ImageView>(R.id.logoImage).drawable as BitmapDrawable).bitmap
        // Compared as a list so a failure shows width and height together.
        assertEquals(listOf(24, 16), listOf(shown.width, shown.height))
    }

    @Test
    fun logoScreensReturnThePickedGalleryPictureThroughTheSharedSlot() {
        shadowOf(app).grantPermissions(CAMERA)
        val uri = Uri.parse("content://media/logo.png")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        for (type in listOf(ScanLogoActivityX::class.java, ScanLogoActivity::class.java)) {
            // Cleared for each screen, so the width check proves this screen filled the slot.
            WalletStore.bitmap = null
            // Registered on every pass, since the stream is used up after one read.
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
            val logo = forResult(type)
            logo.findViewById<View>(R.id.searchGallery).performClick()
            val pick = shadowOf(logo).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            // receiveResult hands the picker's answer to the screen as its activity result.
            shadowOf(logo).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
            assertEquals(Activity.RESULT_OK, shadowOf(logo).resultCode)
            // Width 12 shows the picked PNG was decoded into the slot.
            assertEquals(12, WalletStore.bitmap!!.width)
        }
    }

    @Test
    fun cameraRefusedForGoodLeavesTypingOrTheGallery() {
        shadowOf(app).denyPermissions(CAMERA)
        // first time the system prompt comes at once; refused for good: the sorry dialog, then no camera frame
        val scanner = started(ScanBarcodeActivityX::class.java)
        // No rationale flag is set, so this denial reads as final.
        answer(scanner, PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.CameraPermSorry), dialogMessage())
        dialogOk()
        // The camera area goes away, but the screen stays open for typing.
        assertEquals(View.GONE, scanner.get().findViewById<View>(R.id.camFrame).visibility)
        assertFalse(scanner.get().isFinishing)

        // asked before, the system no longer asks: the sorry dialog, then the gallery once the message closes
        val logo = forResult(ScanLogoActivityX::class.java)
        assertEquals(app.getString(R.string.CameraPermSorry), dialogMessage())
        dialogOk()
        assertEquals(app.getString(R.string.LogoNoPerm), dialogMessage())
        // Nothing is clicked on the second message; four seconds of looper time are enough to
        // reach the gallery request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(logo).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun cameraRefusedForNowLeavesAndIsExplainedNextTime() {
        shadowOf(app).denyPermissions(CAMERA)
        // With the rationale flag set, the denial below is only for now.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val scanner = started(ScanBarcodeActivityX::class.java)
        answer(scanner, PackageManager.PERMISSION_DENIED)
        assertTrue(scanner.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).resultCode)
        // the next time the rationale comes before the system prompt
        val logo = forResult(ScanLogoActivity::class.java)
        assertEquals(app.getString(R.string.CameraPermRationale), dialogMessage())
        assertEquals(null, shadowOf(logo).lastRequestedPermission)
        dialogOk()
        assertEquals(CAMERA, shadowOf(logo).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun torchTogglesWhereTheCameraHasOne() {
        // The torch needs both the system feature and a camera that lists FLASH_MODE_TORCH among
        // its supported modes.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // The modes are set on a camera opened and released here, before the screen opens its own.
        Camera.open(0).run {
            Shadow.extract<ShadowCamera.ShadowParameters>(parameters)
                .setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
            release()
        }
        shadowOf(app).grantPermissions(CAMERA)
        // Built step by step so the invalidation flag can be cleared after create and before the
        // camera opens.
        val screen = Robolectric.buildActivity(ScanLogoActivity::class.java).create()
        val overlay = screen.get().findViewById<LogoSurfaceView>(R.id.drawView)
        shadowOf(overlay).clearWasInvalidated()
        val logo = screen.start().postCreate(null).resume().visible().get()
        val camera = openedCamera(logo)
        // the overlay is drawn again around the picture frame the camera gives
        assertTrue(shadowOf(overlay).wasInvalidated())
        val torch = logo.findViewById<View>(R.id.flashLight)
        assertEquals(View.VISIBLE, torch.visibility)
        torch.performClick()
        // Each click flips between TORCH and OFF on the camera's parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        torch.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
    }
}
