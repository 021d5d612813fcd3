// Stand-in for Filament's EntityManager: hands out entity ids, which components are then attached to.
package com.google.android.filament

import java.util.concurrent.atomic.AtomicInteger

class EntityManager private constructor() {
    // 0 is the null entity.
    private val next = AtomicInteger(1)

    fun create(): Int = next.getAndIncrement()

    companion object {
        private val shared = EntityManager()

        @JvmStatic
        fun get(): EntityManager = shared
    }
}
