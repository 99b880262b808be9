// Stand-in for Flutter's Android embedding (no registry serves it): platform views, with only the
// members this app calls, and Dart's side of creating and disposing them.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    /** False when a factory is already registered under [viewTypeId]. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}

/** Shows the platform views that Dart asks for in the activity's content. */
class PlatformViewsController {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = HashMap<Int, PlatformView>()
    private var context: Context? = null
    private var container: ViewGroup? = null

    val registry: PlatformViewRegistry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
            if (viewTypeId in factories) return false
            factories[viewTypeId] = factory
            return true
        }
    }

    fun attach(context: Context, container: ViewGroup) {
        this.context = context
        this.container = container
    }

    /** Dart's side: creates a view of a registered type, with its creation params, and shows it. */
    fun createView(viewType: String, viewId: Int, creationParams: Any?): PlatformView {
        val factory = checkNotNull(factories[viewType]) { "No factory registered for $viewType" }
        check(viewId !in views) { "View id $viewId is already in use" }
        val host = checkNotNull(container) { "The engine is not attached to an activity" }
        val view = factory.create(checkNotNull(context), viewId, creationParams)
        views[viewId] = view
        host.addView(view.getView(), ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return view
    }

    /** Dart's side: removes the view from the content and disposes it. */
    fun disposeView(viewId: Int) {
        val view = views.remove(viewId) ?: return
        container?.removeView(view.getView())
        view.dispose()
    }
}
