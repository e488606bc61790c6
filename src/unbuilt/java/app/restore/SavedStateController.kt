/*
 * Binds a SavedStateRegistry to an owner's lifecycle. Attaching adds a Recreator observer and
 * attaches the registry. Restoring attaches first if that has not happened, then passes the bundle
 * to the registry. Saving writes the registry's state into the given bundle.
 */
package app.restore

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

class SavedStateController private constructor(private val owner: SavedStateOwner) {

    val savedStateRegistry = SavedStateRegistry()
    private var attached = false

    fun performAttach() {
        val lifecycle = owner.lifecycle
        // Attaching is allowed only while the lifecycle is still INITIALIZED; any later call
        // throws.
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED)
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")

        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        attached = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!attached) performAttach()
        val lifecycle = owner.lifecycle
        // Restoring after the owner has reached STARTED throws.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            throw IllegalStateException("performRestore cannot be called when owner is ${lifecycle.currentState}")
        savedStateRegistry.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) = savedStateRegistry.performSave(outBundle)

    companion object {
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateController = SavedStateController(owner)
    }
}
