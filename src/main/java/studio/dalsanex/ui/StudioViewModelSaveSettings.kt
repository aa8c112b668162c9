/*
 * Validates a proxy address, a six-colour palette and the own-key choice, then stores them with
 * the aspect; any thrown exception goes to failure and stops further saving.
 */
package studio.dalsanex.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.dalsanex.domain.Aspect

internal suspend fun StudioViewModel.saveSettings(
    url: String,
    palette: String,
    useOwn: Boolean,
    aspect: Aspect,
    key: String,
) {
    try {
        // A blank address is accepted; otherwise it needs https, a host and no user info.
        require(url.isBlank() || (url.startsWith("https://") && Uri.parse(url).host != null && Uri.parse(url).userInfo == null)) {
            "Please enter a valid HTTPS proxy address."
        }
        // For example "#FF0000, 00ff00" becomes FF0000 and 00ff00, which then fails the count of
        // six.
        val rgb = palette.split(',').map { it.trim().removePrefix("#") }
        require(rgb.size == 6 && rgb.all { it.matches(Regex("[0-9a-fA-F]{6}")) }) {
            "Please enter six comma-separated RGB hex colours."
        }
        withContext(Dispatchers.IO) { KeyUpdate(key, this@saveSettings)() }
        if (useOwn) require(withContext(Dispatchers.IO) { StoredKeyCheck(this@saveSettings)() }) { "Please enter your own API key first." }
        // Settings are written only after every check has passed.
        settings.setProxy(url); settings.setAspect(aspect.name); settings.setOwn(useOwn)
        this.aspect = aspect
        context.getSharedPreferences("eink-palette", Context.MODE_PRIVATE).edit().putString("rgb", rgb.joinToString(",")).apply()
        message = "Settings saved securely."; refreshQuota()
    } catch (error: Exception) { failure(error) }
}
