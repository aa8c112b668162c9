package studio.dalsanex

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt builds its singleton component here, where StudioModule's singletons live.
 */
@HiltAndroidApp
class MastersApplication : Application()
