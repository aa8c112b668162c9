/*
 * Hilt injects this launch screen, which then draws edge to edge and hands the whole window to the
 * MastersApp composable.
 */
package studio.dalsanex

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint
import studio.dalsanex.ui.MastersApp

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { MastersApp() }
    }
}
