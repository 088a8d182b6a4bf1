/*
 * Registers CalViewModel with Hilt's view-model map in two halves. BindsModule maps the class key
 * to the injected instance, while KeyModule puts the same class key into a key set with a true
 * marker.
 */
package cn.belmedex.mtclab.cal;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CalViewModel_HiltModules {
  private CalViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CalViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(CalViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CalViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the entry keyed by CalViewModel carries meaning here; the constant true just fills
      // the required Boolean value.
      return true;
    }
  }
}
