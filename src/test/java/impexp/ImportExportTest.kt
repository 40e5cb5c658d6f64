/*
 * Runs the wallet's BDD export and import end to end under Robolectric, both through the drawer
 * and through ImportActivity, against a temp file served behind a content URI. twoCards fills the
 * shared CardModel and exported writes it out. The tests then read the bytes back field by field
 * or import them into an emptied wallet. cards() reduces the wallet to values without ids, so
 * contents can be compared across an export and an import.
 */
package impexp

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.bdd.CardModel
import app.bdd.Coupon
import com.google.android.material.navigation.NavigationView
import com.valsara.cardwallet.R
import com.valsara.cardwallet.activity.ImportActivity
import com.valsara.cardwallet.activity.MainActivity
import imageloading.CardImageUtils
import model.CardRecord
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import testing.firstNativeDecode
import testing.rows
import testing.waitFor

/** Export and import of BDD files from the drawer, and a BDD file opened from another app. */
@RunWith(RobolectricTestRunner::class)
class ImportExportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A 4×4 PNG used as the bakery's logo and expected again in the export; PNG ignores the
     * quality of 100.
     */
    private val logoBytes = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Waits until the model's loading value is true before handing it out.
     */
    private fun model() = CardModel.get(app).also { m -> waitFor("cards loaded") { m.loading.value == true } }

    /**
     * Also called at the start of twoCards, so each test starts from exactly the cards it adds.
     */
    @After
    fun emptyWallet() = model().let { m -> m.allCards.forEach { m.removeCard(it.id) } }

    /** Two cards: a bakery card with a logo and a coupon, and a florist card. */
    private fun twoCards() {
        emptyWallet()
        val logo = CardImageUtils.newPictFile(app).apply { writeBytes(logoBytes) }
        val bakery = CardRecord(-1).apply { title = "Bakery"; number = "B-1"; format = "EAN_13"; filePath = logo.path }
        model().updateCard(bakery)
        model().persistRecord(Coupon(-1, bakery.id).apply { value = "C-1"; amount = 5.0; note = "bread" })
        model().updateCard(CardRecord(-1).apply { title = "Florist"; number = "F-2"; format = "QR_CODE"; owner = "Ann" })
    }

    private fun clickPositive() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun resultMessage() = shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message.toString()

    /**
     * An import or export is done once the activity's ImportExportViewModel has no status message.
     */
    private fun finished(activity: MainActivity) = ViewModelProvider(activity)[ImportExportViewModel::class.java]
        .statusMessage.value == null

    /** A document of a provider the test plays: [file]'s bytes under a content URI. */
    private fun document(file: File): Uri = Uri.parse("content://documents.test/${file.name}").also { uri ->
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Each open gets a fresh stream on the file, so a later import reads what an export wrote
        // to the same URI.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
    }

    /** Drawer item → confirm → document picker answered with [file] → the main screen resumes and runs it. */
    private fun throughDrawer(item: Int, file: File): String {
        val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
        clickPositive()
        // The confirmation starts the document picker for a result, which is answered here with
        // RESULT_OK and the file's URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document(file)))
        controller.pause().resume()
        waitFor("import or export") { finished(activity) }
        return resultMessage()
    }

    private fun exported(): File {
        twoCards()
        val file = File.createTempFile("cards", ".bdd")
        assertEquals(app.getString(R.string.ExportOk, "/" + file.name), throughDrawer(R.id.nav_export, file))
        return file
    }

    /**
     * Maps each title to number, format, owner, logo size (null without a file) and coupons as
     * value/amount/note. Ids are left out, so equal contents compare equal whatever ids the cards
     * have.
     */
    private fun cards() = model().allCards.associate { card ->
        val coupons = model().getRecordKeys(card.id).map { model().getRecord(it)!!.let { c -> "${c.value}/${c.amount}/${c.note}" } }
        card.title to listOf(card.number, card.format, card.owner, card.file?.readBytes()?.size, coupons)
    }

    @Test
    fun exportWritesEveryCardWithLogoAndCoupons() {
        val file = exported()
        // Reads the file in written order: a byte and an int, both 2, then per card the byte 0xFF,
        // one byte, four UTF strings, a long, the logo's length and bytes, and the coupon count,
        // with each coupon opening with 0xFE. Cards are keyed by title because their order is not
        // asserted.
        DataInputStream(file.inputStream()).use { s ->
            assertEquals(2, s.read())
            assertEquals(2, s.readInt())
            val seen = (1..2).associate {
                assertEquals(0xFF, s.read())
                s.read()
                val title = s.readUTF()
                val fields = listOf(s.readUTF(), s.readUTF(), s.readUTF())
                s.readLong()
                val logo = ByteArray(s.readInt()).also { s.readFully(it) }
                val coupons = (1..s.readInt()).map {
                    assertEquals(0xFE, s.read())
                    listOf(s.readUTF(), s.readUTF(), s.readDouble(), s.readLong(), s.read(), s.readUTF())
                }
                title to Triple(fields, logo, coupons)
            }
            // -1 shows the stream ends right after the second card.
            assertEquals(-1, s.read())
            // Unset strings come out empty, as the bakery's owner here and the coupon's second
            // field below show.
            assertEquals(listOf("B-1", "EAN_13", ""), seen["Bakery"]!!.first)
            assertArrayEquals(logoBytes, seen["Bakery"]!!.second)
            assertEquals(listOf(listOf("C-1", "", 5.0, Long.MAX_VALUE, 0, "bread")), seen["Bakery"]!!.third)
            assertEquals(listOf("F-2", "QR_CODE", "Ann"), seen["Florist"]!!.first)
            assertEquals(0, seen["Florist"]!!.second.size)
        }
    }

    @Test
    fun importRestoresTheCardsOnceIntoAnEmptyWallet() {
        val file = exported()
        val before = cards()
        emptyWallet()
        assertEquals(app.getString(R.string.ImportOk, "/" + file.name), throughDrawer(R.id.nav_import, file))
        assertEquals(before, cards())
        // Checked on the snapshot, which the import matched, so the restored logo file holds all
        // the PNG's bytes.
        assertEquals(logoBytes.size, before["Bakery"]!![3])

        // A second import of the same file must leave the contents as they were.
        throughDrawer(R.id.nav_import, file)
        assertEquals(before, cards())
    }

    @Test
    fun fileWithAnUnknownHeaderIsRefusedAndChangesNothing() {
        twoCards()
        val before = cards()
        // Opens with 7 instead of the 2 an export writes; the import must refuse it and leave the
        // wallet alone.
        val file = File.createTempFile("other", ".bdd").apply { writeBytes(byteArrayOf(7, 0, 0, 0, 1)) }
        assertEquals(app.getString(R.string.ImportInvalidFile, "/" + file.name), throughDrawer(R.id.nav_import, file))
        assertEquals(before, cards())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start draws: pictures decoded for real
    fun fileOpenedFromAnotherAppIsImportedOnceAfterConfirmation() {
        // Done before any activity starts, so the app's background picture decodes cannot race the
        // first native decode.
        firstNativeDecode()
        val file = exported()
        emptyWallet()
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(document(file), "application/octet-stream")
        val importer = Robolectric.buildActivity(ImportActivity::class.java, view).setup().get()
        assertTrue(resultMessage().contains(file.name))
        clickPositive()
        // Confirming makes ImportActivity start MainActivity, and that intent then starts the main
        // screen as the system would.
        val next = shadowOf(importer).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        waitFor("import") { finished(main.get()) && model().allCards.size == 2 }
        // The imported logo card has its row on the main screen.
        waitFor("the logo card's row") {
            rows(main.get(), 0).any { it.findViewById<TextView>(R.id.cardName).text == "Bakery" }
        }
        // Removing the florist and resuming again shows the import is not rerun; a rerun would
        // bring the florist back.
        val florist = model().allCards.first { it.title == "Florist" }
        model().removeCard(florist.id)
        main.pause().resume()
        waitFor("no second import") { finished(main.get()) }
        assertNull(model().allCards.firstOrNull { it.title == "Florist" })
    }
}
