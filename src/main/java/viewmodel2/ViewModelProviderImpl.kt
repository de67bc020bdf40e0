/*
 * Returns the view model stored under a key, reusing it when modelClass.a accepts it and otherwise
 * building one through d_2.a with the factory, then storing it under that key.
 */
package viewmodel2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.internal.SynchronizedObject
import androidx.lifecycle.viewmodel.internal.ViewModelProviders

class ViewModelProviderImpl(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val defaultExtras: a_2
) {
    private val lock = SynchronizedObject()

    fun <T : ViewModel> getViewModel(modelClass: rh.b_2<T>, key: String = ViewModelProviders.c(modelClass)): T {
        // Holding the lock makes check and creation one step, so two concurrent calls on this
        // provider cannot both create and store a model.
        return synchronized(lock) {
            val viewModel = store.get(key)
            if (modelClass.a(viewModel)) {
                if (factory is ViewModelProvider.OnRequeryFactory) {
                    factory.onRequery(viewModel!!)
                }
                viewModel as T
            } else {
                // The extras copy carries the key so the factory can read it.
                val extras = b_2(defaultExtras).apply {
                    c(ViewModelProvider.VIEW_MODEL_KEY, key)
                }
                val newViewModel = d_2.a(factory, modelClass, extras)
                store.put(key, newViewModel)
                newViewModel
            }
        }
    }
}
