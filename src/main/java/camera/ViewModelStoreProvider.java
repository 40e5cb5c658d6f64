/*
 * Deferred supplier of the activity's view-model store, given to ViewModelLazy so the store is
 * fetched only when the view model is first requested.
 */
package camera;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore>
{
    final ComponentActivity activity;
    
    public ViewModelStoreProvider(final ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }
    
    @Override
    public final ViewModelStore invoke() {
        final ViewModelStore store = this.activity.getViewModelStore();
        // A null store fails here with an exception naming viewModelStore, instead of later inside
        // the lazy lookup.
        Intrinsics.checkNotNullExpressionValue(store, "viewModelStore");
        return store;
    }
}
