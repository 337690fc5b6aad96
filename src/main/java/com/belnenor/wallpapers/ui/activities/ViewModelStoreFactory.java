package com.belnenor.wallpapers.ui.activities;

import androidx.activity.ComponentActivity;

import unnamed.c58;
import unnamed.e68;
import unnamed.f68;
import unnamed.fg;
import unnamed.hg8;

/**
 * Pairs the activity's view model store with the activity as owner. The store is read only when
 * b() runs, not at construction time.
 */
public final class ViewModelStoreFactory extends f68 implements c58 {
    public final ComponentActivity activity;

    public ViewModelStoreFactory(ComponentActivity activity) {
       super(0);
      this.activity = activity;
   }

   @Override
   public Object b() {
        ComponentActivity storeOwner = this.activity;
        e68.e(storeOwner, "storeOwner");
        fg viewModelStore = storeOwner.getViewModelStore();
        e68.d(viewModelStore, "storeOwner.viewModelStore");
        return new hg8(viewModelStore, storeOwner);

   }
}
