// Stand-in for Filament's Scene: the entities a view draws, and its indirect light.
package com.google.android.filament

class Scene internal constructor() {
    internal val entities = LinkedHashSet<Int>()
    internal var indirectLight: IndirectLight? = null
        private set

    fun setIndirectLight(light: IndirectLight?) {
        indirectLight = light
    }

    fun addEntities(list: IntArray) {
        entities.addAll(list.toList())
    }

    fun removeEntities(list: IntArray) {
        entities.removeAll(list.toSet())
    }

    fun removeEntity(entity: Int) {
        entities.remove(entity)
    }
}
