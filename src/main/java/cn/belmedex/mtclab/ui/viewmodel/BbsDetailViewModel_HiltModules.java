/*
 * Registers BbsDetailViewModel with Hilt's view-model maps: BindsModule puts the injected instance
 * into a ViewModel map under its class key, and KeyModule puts the same key into the key-set map.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BbsDetailViewModel_HiltModules {
  private BbsDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BbsDetailViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(BbsDetailViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BbsDetailViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key carries meaning in the key-set map, so the value is a fixed true.
      return true;
    }
  }
}
