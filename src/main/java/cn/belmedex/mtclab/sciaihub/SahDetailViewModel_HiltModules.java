/*
 * Registers SahDetailViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule puts the instance, typed as ViewModel, into a map keyed by its class. KeyModule adds
 * the same class key to Hilt's key set.
 */
package cn.belmedex.mtclab.sciaihub;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SahDetailViewModel_HiltModules {
  private SahDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds no construction logic of its own; Dagger fills this map entry from the
     * SahDetailViewModel binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SahDetailViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(SahDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns the constant true; the entry exists to record the class key in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(SahDetailViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
