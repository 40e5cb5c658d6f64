package app.scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The one process-wide scope, on the main thread; a failing job does not cancel the others.
 */
val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
