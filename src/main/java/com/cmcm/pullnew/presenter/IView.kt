package com.cmcm.pullnew.presenter

/**
 * Simple loading contract for a single payload.
 */
interface IView<D> {
    /**
     * Called when loading fails; no payload is passed.
     */
    fun onLoadFailed()
    /**
     * The presenters here deliver this on the main thread.
     */
    fun onDataLoaded(data: D)
}
