package com.belnenor.wallpapers.ui.activities;

import androidx.activity.ComponentActivity;

import unnamed.ExportViewModel;
import unnamed.c58;
import unnamed.e68;
import unnamed.f68;
import unnamed.i68;
import unnamed.oh8;
import unnamed.s68;
import unnamed.s98;

/**
 * Resolves ExportViewModel for the activity, using the owner factory for its store. The qualifier,
 * state and parameters arguments are accepted but not kept, so they have no effect.
 */
public final class ViewModelLazyFactory extends f68 implements c58 {
   public ViewModelLazyFactory(ComponentActivity activity, oh8 qualifier, c58 state, c58 owner, c58 parameters) {
      super(0);
      this.activity = activity;
      this.owner = owner;
   }

   @Override
   public Object b() {
      ComponentActivity storeActivity = this.activity;
      c58 ownerFactory = this.owner;
      s68 viewModelClass = i68.a(ExportViewModel.class);
      e68.e(storeActivity, "$this$getViewModel");
      e68.e(ownerFactory, "owner");
      e68.e(viewModelClass, "clazz");
      return s98.d(s98.b(storeActivity), null, null, ownerFactory, viewModelClass, null);
   }

   public final ComponentActivity activity;
   public final c58 owner;
}
