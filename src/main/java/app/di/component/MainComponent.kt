/*
 * Injector for one screen, built through Builder for one activity. It sets every @Inject field of
 * a target, including private and inherited ones. It keeps one ViewModelFactory and one
 * DialogManager per component and hands every other type to AppComponent.
 */
package app.di.component

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.core.dialog.DialogManager
import app.tv.live.core.common.factory.ViewModelFactory
import javax.inject.Inject

/** Per-screen component: inject(target) fills the target's @Inject fields. */
class MainComponent(val activity: AppCompatActivity, private val appComponent: AppComponent) {
    private val viewModelFactory by lazy { ViewModelFactory(appComponent) }
    private val dialogManager by lazy { DialogManager(activity) }

    class Builder(private val appComponent: AppComponent) {
        private var activity: AppCompatActivity? = null

        fun activity(activity: AppCompatActivity): Builder {
            this.activity = activity
            return this
        }

        /**
         * activity() has to be called before build(), or this throws.
         */
        fun build(): MainComponent = MainComponent(activity!!, appComponent)
    }

    fun inject(target: Any) {
        var cls: Class<*>? = target.javaClass
        // Walks up to Object, so fields declared in superclasses are injected too.
        while (cls != null) {
            for (field in cls.declaredFields) {
                if (field.isAnnotationPresent(Inject::class.java)) {
                    field.isAccessible = true
                    field.set(target, provide(field.type))
                }
            }
            cls = cls.superclass
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun provide(cls: Class<*>): Any = when {
        cls == MainComponent::class.java -> this
        cls == ViewModelFactory::class.java -> viewModelFactory
        cls == DialogManager::class.java -> dialogManager
        // View models come from the activity's ViewModelProvider, so repeated injections on the
        // same activity get the same instance; the factory builds new ones through AppComponent.
        ViewModel::class.java.isAssignableFrom(cls) ->
            ViewModelProvider(activity, viewModelFactory)[cls as Class<ViewModel>]
        else -> appComponent.provide(cls)
    }
}
