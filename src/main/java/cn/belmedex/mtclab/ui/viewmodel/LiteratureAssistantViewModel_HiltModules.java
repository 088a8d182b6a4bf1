/*
 * Registers LiteratureAssistantViewModel with Hilt: KeyModule puts its class into the key set Hilt
 * checks for injectable view models, and BindsModule maps the same class key to the view model
 * typed as ViewModel, so both entries must share one key.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LiteratureAssistantViewModel_HiltModules {
  private LiteratureAssistantViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LiteratureAssistantViewModel.class)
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
     * Abstract with no body, so the bound value is the LiteratureAssistantViewModel instance that
     * Dagger already provides, exposed as a ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LiteratureAssistantViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(LiteratureAssistantViewModel vm);
  }
}
