/*
 * Application class that lets Hilt build the app-wide singleton component.
 */
package studio.dalsanex

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class MastersApplication : Hilt_MastersApplication()
