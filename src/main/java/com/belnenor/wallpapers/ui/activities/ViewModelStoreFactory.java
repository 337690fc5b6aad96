package com.belnenor.wallpapers.ui.activities;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import org.koin.androidx.viewmodel.ViewModelOwner;

/**
 * Pairs the activity's view model store with the activity as owner. The store is read only when
 * invoke() runs, not at construction time.
 */
public final class ViewModelStoreFactory extends Lambda<ViewModelOwner> implements Function0<ViewModelOwner> {
    public final ComponentActivity activity;

    public ViewModelStoreFactory(ComponentActivity activity) {
       super(0);
      this.activity = activity;
   }

   @Override
   public ViewModelOwner invoke() {
        return new ViewModelOwner(activity.getViewModelStore(), activity);

   }
}
