package studio.dalsanex.ui;

/**
 * Holds the class name of {@link studio.dalsanex.ui.StudioViewModel} used as a lazy map key.
 */
public final class StudioViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static StudioViewModel keepFieldType;

  /**
   * Must equal StudioViewModel's full class name, so renaming or moving it requires updating this.
   */
  public static String lazyClassKeyName = "studio.dalsanex.ui.StudioViewModel";
}
