/*
 * Registers StudioViewModel with Hilt's view model maps under a lazy class key. BindsModule puts
 * the injected instance into the ViewModel map, and KeyModule adds a true entry under the same key
 * to the key set map.
 */
package studio.dalsanex.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A class containing Hilt @Module annotated classes used by studio.dalsanex.ui.StudioViewModel.
 */
public final class StudioViewModel_HiltModules {
  private StudioViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * As a Binds method, it adds no construction logic and reuses StudioViewModel's own injected
     * binding.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(StudioViewModel.class)
    public abstract ViewModel binds(StudioViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(StudioViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
