/*
 * Builds PhoneBindViewModel instances for injection from three providers: a phone auth repository,
 * a SavedStateHandle and an Android Context. create() stores the providers; each get() asks all
 * three for a value and hands them to newInstance(), which calls the constructor directly.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import cn.belmedex.mtclab.data.repository.PhoneAuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhoneBindViewModel_Factory implements Factory<PhoneBindViewModel> {
  private final Provider<PhoneAuthRepository> phoneAuthRepositoryProvider;

  /**
   * The SavedStateHandle comes through a provider like the other dependencies, so whatever value
   * the provider supplies at get() time is the one the view model receives.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Context> contextProvider;

  private PhoneBindViewModel_Factory(Provider<PhoneAuthRepository> phoneAuthRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> contextProvider) {
    this.phoneAuthRepositoryProvider = phoneAuthRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contextProvider = contextProvider;
  }

  @ Override
  public PhoneBindViewModel get() {
    // The providers are asked in constructor order, repository first, then handle, then context;
    // each call produces a new view model.
    return newInstance(phoneAuthRepositoryProvider.get(), savedStateHandleProvider.get(), contextProvider.get());
  }

  public static PhoneBindViewModel_Factory create(
      Provider<PhoneAuthRepository> phoneAuthRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> contextProvider) {
    return new PhoneBindViewModel_Factory(phoneAuthRepositoryProvider, savedStateHandleProvider, contextProvider);
  }

  /**
   * Static, so a caller holding all three values, for example in a test, can build the view model
   * without providers.
   */
  public static PhoneBindViewModel newInstance(PhoneAuthRepository phoneAuthRepository,
      SavedStateHandle savedStateHandle, Context context) {
    return new PhoneBindViewModel(phoneAuthRepository, savedStateHandle, context);
  }
}
