// Stand-in for Filament's Engine: creates and destroys the renderer's objects and holds the component managers; no GPU behind it.
package com.google.android.filament

class Engine private constructor() {
    val transformManager = TransformManager()
    val renderableManager = RenderableManager()
    val lightManager = LightManager()

    private val cameras = HashMap<Int, Camera>()
    // Objects created and not yet destroyed; a destroyed one may not be used again.
    private val live = HashSet<Any>()
    // Work the "GPU" does after the commands of a frame are issued (pixel read-backs).
    private val pending = ArrayList<Runnable>()

    fun createSwapChain(surface: Any, flags: Long): SwapChain = keep(SwapChain(surface, flags))

    fun createRenderer(): Renderer = keep(Renderer(this))

    fun createScene(): Scene = keep(Scene())

    fun createView(): View = keep(View())

    fun createCamera(entity: Int): Camera = Camera(transformManager, entity).also {
        transformManager.create(entity)
        cameras[entity] = it
    }

    fun destroyRenderer(renderer: Renderer) = drop(renderer)

    fun destroyView(view: View) = drop(view)

    fun destroyScene(scene: Scene) = drop(scene)

    fun destroySwapChain(swapChain: SwapChain) = drop(swapChain)

    fun destroyTexture(texture: Texture) = drop(texture)

    fun destroyColorGrading(colorGrading: ColorGrading) = drop(colorGrading)

    fun destroyCameraComponent(entity: Int) {
        cameras.remove(entity)
    }

    // Destroys every component the entity has.
    fun destroyEntity(entity: Int) {
        cameras.remove(entity)
        lightManager.destroy(entity)
        renderableManager.destroy(entity)
        transformManager.destroy(entity)
    }

    // Runs the queued GPU work and returns when it is done.
    fun flushAndWait() {
        val work = pending.toList()
        pending.clear()
        work.forEach { it.run() }
    }

    internal fun <T : Any> keep(item: T): T = item.also { live += it }

    internal fun check(item: Any) = check(item in live) { "Calling method on destroyed ${item.javaClass.simpleName}" }

    internal fun queue(work: Runnable) {
        pending += work
    }

    private fun drop(item: Any) {
        check(item)
        live -= item
    }

    companion object {
        // Set once the native library is loaded (Gltfio.init).
        @Volatile internal var nativeLoaded = false

        @JvmStatic
        fun create(): Engine {
            if (!nativeLoaded) throw UnsatisfiedLinkError("filament-jni is not loaded: call Gltfio.init() first")
            return Engine()
        }
    }
}
