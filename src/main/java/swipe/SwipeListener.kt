package swipe

/**
 * Implemented by a [SwipeViewHolderBase] that follows its own swipe.
 */
interface SwipeListener {
    /** The swipe view has moved by [offset] pixels; 0 when it is back at rest. */
    fun onSwipe(offset: Float)

    /** The undo wait of a swiped row has run for [progress] (0 to 1) of its delay. */
    fun onSwipeProgress(progress: Float)
}
