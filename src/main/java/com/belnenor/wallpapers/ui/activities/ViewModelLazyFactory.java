/*
 * Builds the export view model on demand. It takes the activity's Koin instance and the view model
 * owner produced by the supplied owner function, then resolves ExportViewModel through
 * getViewModel.
 */
package com.belnenor.wallpapers.ui.activities;

import androidx.activity.ComponentActivity;

import unnamed.ExportViewModel;
import unnamed.ExtensionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import org.koin.core.qualifier.Qualifier;

public final class ViewModelLazyFactory extends Lambda<ExportViewModel> implements Function0<ExportViewModel> {
   /**
    * Only activity and owner are kept; qualifier, state and parameters are accepted but not used.
    */
   public ViewModelLazyFactory(ComponentActivity activity, Qualifier qualifier, Function0 state, Function0 owner, Function0 parameters) {
      super(0);
      this.activity = activity;
      this.owner = owner;
   }

   @Override
   public ExportViewModel invoke() {
      KClass viewModelClass = Reflection.getOrCreateKotlinClass(ExportViewModel.class);
      return (ExportViewModel) ExtensionsKt.getViewModel(ExtensionsKt.getKoin(activity), null, null, owner, viewModelClass, null);
   }

   public final ComponentActivity activity;
   public final Function0 owner;
}
