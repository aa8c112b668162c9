package studio.dalsanex.ui;

/**
 * Holds the class name of {@link studio.dalsanex.ui.StudioViewModel} used as a lazy map key.
 */
public final class StudioViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static StudioViewModel keepFieldType;

  /**
   * Must equal StudioViewModel's full class name; keep it in step when renaming.
   */
  public static String lazyClassKeyName = "studio.dalsanex.ui.StudioViewModel";
}
