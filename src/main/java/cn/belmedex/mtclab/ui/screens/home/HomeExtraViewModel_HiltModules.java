/*
 * Registers HomeExtraViewModel with Hilt through two map entries that share one class key.
 * KeyModule marks the class in the key-set map, and BindsModule maps it to its instance binding in
 * the view-model map.
 */
package cn.belmedex.mtclab.ui.screens.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HomeExtraViewModel_HiltModules {
  private HomeExtraViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HomeExtraViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the map key carries meaning here; the true value just marks the class as present.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HomeExtraViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(HomeExtraViewModel vm);
  }
}
