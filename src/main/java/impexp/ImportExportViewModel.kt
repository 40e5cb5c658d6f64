/*
 * Exports or imports cards through a user-chosen content Uri on an IO coroutine and reports the
 * outcome through LiveData. A non-null statusMessage marks a job in progress, so a second request
 * is ignored until that job clears it. Each job opens a stream from the content resolver, hands it
 * to BddIO, and turns any thrown exception into a message. It then switches to the main thread,
 * clears the status, and posts one ImportExportResult.
 */
package impexp

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.bdd.BddIO
import app.scope.appScope
import app.livedata.EventLiveData
import com.valsara.cardwallet.R
import com.valsara.cardwallet.application.AppApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException

class ImportExportViewModel: ViewModel() {
    /**
     * importing records which operation produced the result; fileName is set only on success and
     * errorMessage only on failure.
     */
    class ImportExportResult(val importing: Boolean, val fileName: String?, val errorMessage: String?)

    val statusMessage = MutableLiveData<String>()
    val result = EventLiveData<ImportExportResult>()

    fun exportBddU(context: Context, uri: Uri) {
        /**
         * A job is still running, so this request is dropped rather than queued.
         */
        if (statusMessage.value != null) {
            return
        }

        statusMessage.value = context.getString(R.string.ExportCards)

        /**
         * The name is resolved before launching so both the success result and the error text can
         * use it.
         */
        val fileName = FileNames.fileName(uri)
        appScope.launch(Dispatchers.IO) {
            // The passed context supplies only the status text; stream and BddIO work use the
            // application context.
            val appContext = AppApplication.getAppContext()

            // BddIO returns an error message, or null on success
            val errorMessage = try {
                (appContext.contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(fileName)).use { outStream ->
                    BddIO.exportBddT(outStream, appContext)
                }
            } catch (ex: Throwable) {
                // An exception becomes a user message that includes the file name and the
                // exception text.
                String.format(appContext.getString(R.string.ExportErrorFileMsg), fileName, ex.message)
            }

            // LiveData values must be set on the main thread, hence the switch before clearing the
            // busy flag.
            withContext(Dispatchers.Main) {
                statusMessage.value = null
                if (errorMessage == null) {
                    result.value = ImportExportResult(false, fileName, null)
                } else {
                    result.value = ImportExportResult(false, null, errorMessage)
                }
            }
        }
    }

    /**
     * Mirrors exportBddU, but reads the Uri and passes the file name to BddIO.
     */
    fun importBddU(context: Context, uri: Uri) {
        if (statusMessage.value != null) {
            return
        }

        statusMessage.value = context.getString(R.string.ImportCards)

        val fileName = FileNames.fileName(uri)
        appScope.launch(Dispatchers.IO) {
            val appContext = AppApplication.getAppContext()

            // BddIO returns an error message, or null on success
            val errorMessage = try {
                (appContext.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(fileName)).use { inStream ->
                    BddIO.importBddT(inStream, appContext, fileName)
                }
            } catch (ex: Throwable) {
                String.format(appContext.getString(R.string.ImportErrorFileMsg), fileName, ex.message)
            }

            withContext(Dispatchers.Main) {
                statusMessage.value = null
                if (errorMessage == null) {
                    result.value = ImportExportResult(true, fileName, null)
                } else {
                    result.value = ImportExportResult(true, null, errorMessage)
                }
            }
        }
    }
}
