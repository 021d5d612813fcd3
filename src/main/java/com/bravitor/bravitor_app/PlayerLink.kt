package com.bravitor.bravitor_app

/**
 * What the launcher knows of the player. The player runs in the ":player" process, so this side
 * learns of it only from the intent that starts it and the PLAYER_* broadcasts it sends back: a
 * game counts as open from the player's start until it reports PLAYER_ENDED.
 */
object PlayerLink {
    @Volatile private var relay: PlayerEventRelay? = null
    @Volatile private var gameOpen = false

    /** Player events go to Dart through [relay]. A later engine's relay replaces the earlier one. */
    fun attach(relay: PlayerEventRelay) {
        this.relay = relay
    }

    fun isGameOpen(): Boolean = gameOpen

    /** The launcher has just started the player with a game. */
    fun started() {
        gameOpen = true
    }

    /** The player reported that its game ended; Dart hears "ended". */
    fun ended() {
        gameOpen = false
        relay?.send("ended", null)
    }
}
