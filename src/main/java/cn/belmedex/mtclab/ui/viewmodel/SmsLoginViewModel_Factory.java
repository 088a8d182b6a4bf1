/*
 * Builds SmsLoginViewModel instances for Dagger from three providers: a PhoneAuthRepository, a
 * SavedStateHandle and a Context. create stores the providers, and each get call pulls one value
 * from each of them and passes the three to newInstance, so every call returns a new view model.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import cn.belmedex.mtclab.data.repository.PhoneAuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SmsLoginViewModel_Factory implements Factory<SmsLoginViewModel> {
  private final Provider<PhoneAuthRepository> repoProvider;

  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<Context> ctxProvider;

  private SmsLoginViewModel_Factory(Provider<PhoneAuthRepository> repoProvider,
      Provider<SavedStateHandle> savedProvider, Provider<Context> ctxProvider) {
    this.repoProvider = repoProvider;
    this.savedProvider = savedProvider;
    this.ctxProvider = ctxProvider;
  }

  @Override
  public SmsLoginViewModel get() {
    // Each provider is queried once per get call, in the order repository, saved state, context,
    // which matches the order of the SmsLoginViewModel constructor's parameters.
    return newInstance(repoProvider.get(), savedProvider.get(), ctxProvider.get());
  }

  public static SmsLoginViewModel_Factory create(Provider<PhoneAuthRepository> repoProvider,
      Provider<SavedStateHandle> savedProvider, Provider<Context> ctxProvider) {
    return new SmsLoginViewModel_Factory(repoProvider, savedProvider, ctxProvider);
  }

  /**
   * Public so code outside this factory can build the view model directly from values it already
   * holds, without going through providers.
   */
  public static SmsLoginViewModel newInstance(PhoneAuthRepository repo, SavedStateHandle saved,
      Context context) {
    return new SmsLoginViewModel(repo, saved, context);
  }
}
