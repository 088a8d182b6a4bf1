package cn.belmedex.mtclab;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * HAND-WRITTEN stand-in for the base class hilt-compiler would generate. Injects fields when the
 * context becomes available (inside ComponentActivity.onCreate, before the subclass body runs) and
 * routes the default ViewModel factory through Hilt, which makes hiltViewModel() work.
 */
public abstract class Hilt_MainActivity extends ComponentActivity
    implements GeneratedComponentManagerHolder {
  private final ActivityComponentManager componentManager = new ActivityComponentManager(this);

  protected Hilt_MainActivity() {
    addOnContextAvailableListener(context ->
        ((MainActivity_GeneratedInjector) generatedComponent())
            .injectMainActivity((MainActivity) this));
  }

  @Override
  public final ActivityComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
