/*
 * Runs compute on the calling thread, then passes its result to onDone on the activity's UI
 * thread.
 */
package com.bravitor.bravitor_app

class RunAndPostAction(
    private val compute: () -> Any?,
    private val activity: PlayerActivity,
    private val onDone: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val result = compute.invoke()
        activity.runOnUiThread { onDone.invoke(result) }
    }
}
