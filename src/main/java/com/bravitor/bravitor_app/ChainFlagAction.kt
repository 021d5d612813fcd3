package com.bravitor.bravitor_app

class ChainFlagAction(private val activity: PlayerActivity) : (Int) -> Unit {
	override fun invoke(p1: Int) {
		// The busy flag is flipped first so the background check reads the new value.
		activity.setBusy(!activity.isBusy())
		activity.runInBackground(FlagCheckProvider(activity), BusyStore(activity))
		activity.refreshViewport()
		activity.refreshMenu()
	}
}
