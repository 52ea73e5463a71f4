package app.tv.live.core.common.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.di.component.AppComponent

/** Builds any view model from its constructor, with the app component providing its parameters. */
class ViewModelFactory(private val component: AppComponent) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.cast(component.provide(modelClass))!!
}
