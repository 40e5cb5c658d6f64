package ui.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import com.panaustikx.smartalert.SmartAlertDialog
import com.panaustikx.smartalert.AlertType

/**
 * Represents a fragment for managing permission prompts.
 */
class RequestPermissionFragment : Fragment() {

	private val viewModelDelegate = viewModels<PermissionViewModel>()
	private var listener: OnPermissionListener? = null

	// Handler when the permission(s) is(are) requested by the user
	private val permissionLauncher =
		registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(),
			::handlePermissionsResult)

	private val viewModel get() = viewModelDelegate.value

	private fun handlePermissionsResult(results: Map<String, Boolean>) {
		val listener = listener ?: return
		// onAttach only accepts a FragmentActivity that implements OnPermissionListener, so this
		// cast yields the host activity.
		val context = listener as Context

		val permissions = results.keys.toTypedArray()
		// Any one granted permission counts as success, so a partial grant still reports 1.
		if (hasAnyPermission(context, permissions)) {
			listener.onPermissionResult(viewModel.requestCode, 1)
		} else {
			// If the system would still show a rationale for any permission, the user can be asked
			// again and 0 is reported. Otherwise the denial is treated as permanent.
			for (permission in permissions)
				if (shouldShowRequestPermissionRationale(permission)) {
					listener.onPermissionResult(viewModel.requestCode, 0)
					return
				}

			showSorryDialog(context)
		}
	}

	// Reports a permanent denial, after the sorry dialog if its texts were given
	private fun showSorryDialog(context: Context) {
		// The sorry texts are the title, message and button text, and onCreate rejects fewer than
		// 3 items. The dialog is not cancelable, so -1 arrives only once the button is pressed.
		if (viewModel.sorry != null) {
			SmartAlertDialog(context, type = AlertType.Error, trackActivity = false, cancelable = false)
				.setTitle(viewModel.sorry!![0])
				.setMessage(viewModel.sorry!![1])
				.setPositiveButton(viewModel.sorry!![2]) {
					listener?.onPermissionResult(viewModel.requestCode, -1)
					true
				}
				.show()
		} else {
			listener?.onPermissionResult(viewModel.requestCode, -1)
		}
	}

	/**
	 * This does nothing before onAttach or after onDetach. If any permission is already held, it
	 * reports 1 at once without prompting.
	 */
	fun checkAndRequest() {
		val listener = listener ?: return
		val context = listener as Context

		if (hasAnyPermission(context, viewModel.permissions)) {
			listener.onPermissionResult(viewModel.requestCode, 1)
		} else {
			// preRequested stays true only if PermissionChecker.wasRequested returned true for every
			// permission. Any other permission is passed to PermissionChecker.markRequested, and the
			// system prompt is launched directly.
			var preRequested = true
			for (permission in viewModel.permissions) {
				if (!PermissionChecker.wasRequested(context, permission)) {
					PermissionChecker.markRequested(context, permission)
					preRequested = false
				}
			}

			// If the user can still be asked, the rationale dialog comes first when texts were
			// given. Without a pending rationale, the denial is handled as permanent.
			if (preRequested) {
				var requestRationale = false
				for (permission in viewModel.permissions) {
					if (shouldShowRequestPermissionRationale(permission)) {
						requestRationale = true
						break
					}
				}

				if (requestRationale)
					if (viewModel.rationale != null) {
						SmartAlertDialog(context, type = AlertType.Warning,
							trackActivity = false,
							cancelable = false)
							.setTitle(viewModel.rationale!![0])
							.setMessage(viewModel.rationale!![1])
							.setPositiveButton(viewModel.rationale!![2]) {
								// The system prompt opens only after the non-cancelable rationale
								// dialog is confirmed.
								permissionLauncher.launch(viewModel.permissions)
								true
							}
							.show()
					} else
						permissionLauncher.launch(viewModel.permissions)
				else
					showSorryDialog(context)
			} else
				permissionLauncher.launch(viewModel.permissions)
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)

		if (context is FragmentActivity) {
			if (context is OnPermissionListener) {
				listener = context
			} else
				throw IllegalArgumentException(
					"The fragment activity should implements RequestPermissionFragment.OnPermission")
		} else
			throw IllegalArgumentException("Fragment should be attached to an FragmentActivity")
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Setup is kept in the view model so it survives configuration changes. A missing request
		// code reads as -1 and is rejected, and so are absent or empty permissions and dialog
		// arrays with fewer than 3 items.
		arguments?.let { bundle ->
			viewModel.requestCode = bundle.getInt("RequestCode", -1)
			if (viewModel.requestCode >= 0) {
				val permissions = bundle.getStringArray("Permissions")
				if (!(permissions.isNullOrEmpty())) {
					viewModel.permissions = permissions

					viewModel.rationale = bundle.getStringArray("DialogRationale")
					if (viewModel.rationale != null &&
						(viewModel.rationale!!.size < 3)
					)
						throw IllegalArgumentException(
							"The rationale text strings should have a length of 3")

					viewModel.sorry = bundle.getStringArray("DialogSorry")
					if (viewModel.sorry != null &&
						(viewModel.sorry!!.size < 3)
					)
						throw IllegalArgumentException(
							"The sorry text strings should have a length of 3")
					return
				} else
					throw IllegalArgumentException("Permissions should be provided")
			} else
				throw IllegalArgumentException("A request code should be provided")
		} ?: throw IllegalArgumentException("Arguments should be provided")
	}

	override fun onDetach() {
		super.onDetach()
		// With the listener cleared, result callbacks and checkAndRequest do nothing while
		// detached.
		listener = null
	}

	/**
	 * Defines a watchdog callback for permission request results.
	 */
	interface OnPermissionListener {
		/**
		 * Use this callback to handle the result status of the permission's grant request.
		 *
		 * @param requestCode - The request code of the associated request.
		 * @param result - The result returned by the user, represents:
		 * - 0: When denied and the user are allowed to ask again.
		 * - -1: When denied and the user cannot be allowed to ask again.
		 * - 1: When granted for the presented permission.
		 */
		fun onPermissionResult(requestCode: Int, result: Int)
	}

	/**
	 * Represents a special-purpose
	 * [RequestPermissionFragment.Companion.obtain]'s related [ViewModel]
	 * class meant to retain [RequestPermissionFragment]-related data across configuration changes.
	 */
	class PermissionViewModel : ViewModel() {
		/**
		 * -1 means no request code was set; onCreate rejects negative codes.
		 */
		var requestCode: Int = -1
		/**
		 * This is set in onCreate, and reading it earlier throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var permissions: Array<String>
		var rationale: Array<String>? = null
		var sorry: Array<String>? = null
	}

	companion object {
		fun hasCameraPermission(context: Context): Boolean {
			return hasPermission(context, Manifest.permission.CAMERA)
		}

		fun hasPermission(context: Context, permission: String): Boolean {
			return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
		}

		/**
		 * Verifies if at least one of the given permissions was granted.
		 *
		 * @param context Context to check permission from.
		 * @param permissions Permissions list to be validate.
		 * @return Result of validation:
		 * - true: If one of the given permissions has been granted.
		 * - false: If none of the given permissions have been granted.
		 */
		fun hasAnyPermission(context: Context, permissions: Array<String>): Boolean {
			// This returns on the first granted permission, and an empty array gives false.
			for (permission in permissions)
				if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
					return true

			return false
		}

		/**
		 * Obtains (restore or create) a [RequestPermissionFragment] instance.
		 *  The returned value also represents a watchdog handler
		 * for checking and requesting permissions appropriately.
		 *
		 * @param context - An activity instance that owns the caller.
		 * @param id - A custom name identifier for the related fragment.
		 * @param permissions - Permissions directly related to the fragment.
		 * @param requestCode - A request code to be associated with the grant request.
		 * @param rationale - A string array that specifies the title, message,
		 * and button text for the rationale dialog (3 items).
		 * @param sorry - A string array that specifies the title, message,
		 * and button text for the sorry dialog (3 items).
		 */
		fun obtain(context: FragmentActivity,
		           id: String,
		           permissions: Array<String>,
		           requestCode: Int,
		           rationale: Array<String>? = null,
		           sorry: Array<String>? = null
		): RequestPermissionFragment {

			val manager = context.supportFragmentManager
			// The tag is the id followed by the request code, e.g. "cam." and 5 give "cam.5". The
			// same pair finds the existing fragment instead of adding a second one.
			val name = id + requestCode

			@Suppress("FoldInitializerAndIfToElvis")
			var fragment: RequestPermissionFragment? = manager.findFragmentByTag(name)
				as RequestPermissionFragment?

			// Creating Fragment
			if (fragment == null) {
				fragment = RequestPermissionFragment()
				// commit() only schedules the transaction, so the arguments assigned below are in
				// place before the fragment's onCreate runs.
				manager.beginTransaction()
					.add(fragment, name)
					.commit()

				// Setting Bundle's arguments for the fragment creation time
				val arguments = Bundle().also {
					it.putInt("RequestCode", requestCode)
					it.putStringArray("Permissions", permissions)
					// Arrays shorter than 3 are left out here, so onCreate sees no texts and skips
					// that dialog instead of throwing.
					if (rationale != null) {
						if (rationale.size >= 3)
							it.putStringArray("DialogRationale", rationale)
					}
					if (sorry != null) {
						if (sorry.size >= 3)
							it.putStringArray("DialogSorry", sorry)
					}
				}

				fragment.arguments = arguments
			}

			return fragment
		}

		/**
		 * Obtains (restore or create) a [RequestPermissionFragment] instance related to
		 * the [Manifest.permission.CAMERA] permission grant logics.
		 *
		 * @param context - An activity instance that owns the caller.
		 * @param requestCode - A request code to be associated with the grant request.
		 * @param rationale - A string array that specifies the title, message,
		 * and button text for the rationale dialog (3 items).
		 * @param sorry - A string array that specifies the title, message,
		 * and button text for the sorry dialog (3 items).
		 * @see obtain
		 */
		fun obtainCameraFragment(context: FragmentActivity,
		                         requestCode: Int,
		                         rationale: Array<String>? = null,
		                         sorry: Array<String>? = null
		): RequestPermissionFragment {
			// The id ends with a dot, so request code 7 gives the tag
			// "com.valsara.androidperm.CAMERA.7".
			return obtain(
				context,
				"com.valsara.androidperm.CAMERA.",
				arrayOf(Manifest.permission.CAMERA),
				requestCode,
				rationale, sorry
			)
		}
	}
}
