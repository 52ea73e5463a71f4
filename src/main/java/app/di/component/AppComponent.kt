/*
 * Holds the app-wide single instances and builds any other requested class by reflection,
 * resolving each constructor parameter the same way in turn. MainComponent falls back to provide
 * for every type it does not hold itself.
 */
package app.di.component

import android.app.Application
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.storage.SharedPrefStorage
import javax.inject.Inject

/**
 * The app-wide dependencies. Anything else is built anew from its constructor (the @Inject one,
 * else the widest), its parameters provided the same way.
 */
open class AppComponent(val application: Application) {
    private val prefs by lazy { SharedPrefStorage(application) }
    private val repository by lazy { ApiRepository(application) }

    fun prefs(): SharedPrefStorage = prefs

    fun repository(): ApiRepository = repository

    fun mainComponentBuilder(): MainComponent.Builder = MainComponent.Builder(this)

    open fun provide(cls: Class<*>): Any = when {
        // Checked first, so any supertype of the application, such as Context, resolves to the
        // application.
        cls.isInstance(application) -> application
        cls == AppComponent::class.java -> this
        cls == SharedPrefStorage::class.java -> prefs
        cls == ApiRepository::class.java -> repository
        else -> {
            // Only public constructors are listed, so a class with none throws
            // IllegalArgumentException; each call builds a fresh instance.
            val constructors = cls.constructors.filter { !it.isSynthetic }
            val constructor = constructors.firstOrNull { it.isAnnotationPresent(Inject::class.java) }
                ?: constructors.maxByOrNull { it.parameterCount }
                ?: throw IllegalArgumentException("Cannot provide $cls")
            constructor.newInstance(*constructor.parameterTypes.map { provide(it) }.toTypedArray())
        }
    }
}
