/*
 * An Int callback that ignores its argument; DownloadCallback passes it to fetchTurnip.
 */
package com.bravitor.bravitor_app

internal val NoOpIntConsumer: (Int) -> Unit = { }
