package com.bravitor.bravitor_app

class ChainFlagAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(step: Int) {
		// The threaded video flag is flipped first so the background check reads the new value.
		activity.setThreadedVideo(!activity.isThreadedVideo())
		activity.runInBackground(FlagCheckProvider(activity), BusyStore(activity))
		activity.refreshViewport()
		activity.refreshMenu()
	}
}
