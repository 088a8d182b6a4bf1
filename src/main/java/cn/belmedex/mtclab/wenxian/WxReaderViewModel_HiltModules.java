/*
 * Makes WxReaderViewModel available through Hilt's view-model map with two entries keyed by its
 * class: BindsModule maps the class to the injected instance typed as ViewModel, and KeyModule
 * records the class in the key set.
 */
package cn.belmedex.mtclab.wenxian;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WxReaderViewModel_HiltModules {
  private WxReaderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WxReaderViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(WxReaderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WxReaderViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key matters here; the true value is just a marker.
      return true;
    }
  }
}
