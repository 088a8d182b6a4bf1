/*
 * Registers OssUploadViewModel with Hilt: KeyModule adds its class to the key set of injectable
 * view models, and BindsModule maps the same class key to the view model typed as ViewModel, so
 * both entries must share one key.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OssUploadViewModel_HiltModules {
  private OssUploadViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OssUploadViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract with no body: Dagger binds the OssUploadViewModel instance it already provides
     * under the ViewModel type.
     */
    @Binds
    @IntoMap
    @LazyClassKey(OssUploadViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(OssUploadViewModel vm);
  }
}
