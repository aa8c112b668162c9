package studio.dalsanex.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import studio.dalsanex.data.Creation
import studio.dalsanex.data.CreationDao
import studio.dalsanex.data.Settings
import studio.dalsanex.domain.Artist
import studio.dalsanex.domain.Aspect
import studio.dalsanex.domain.Mode
import studio.dalsanex.domain.Sample
import studio.dalsanex.export.ExportWorker
import studio.dalsanex.network.StudioRepository

/**
 * State holder for the app's screens. Calls are delegated to
 * [StudioRepository]; failures are turned into readable messages instead
 * of crashing.
 */
@Suppress("TooManyFunctions")
class StudioViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    val repository: StudioRepository,
    val settings: Settings,
    internal val dao: CreationDao,
) : ViewModel() {

    // One library cache for the whole app; every screen observes it. It stays
    // active while subscribed and for five seconds after, so a configuration
    // change does not restart the database query.
    private val accountOwner = MutableStateFlow(settings.sessionEmail())
    /**
     * With the own-key setting on, only "personal-key" rows are shown; otherwise only rows whose
     * owner equals the current session email.
     */
    val gallery: StateFlow<List<Creation>> = combine(
        dao.observe(),
        accountOwner,
        settings.useOwn,
    ) { items, owner, useOwn -> GalleryFilter()(items, owner, useOwn) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val artists: List<Artist> = repository.artists
    val samples: List<Sample> = repository.samples

    // Account state. Every account request holds [accountBusy] until it
    // finishes, which blocks double submits.
    var accountEmail by mutableStateOf(settings.sessionEmail())
    // Mirrors the stored profile state; refreshed whenever the account changes.
    var accountNeedsPassword by mutableStateOf(settings.mustChangePassword())
    var accountBusy by mutableStateOf(false)
    var unlimited by mutableStateOf(false)
    val proxy = settings.proxyUrl
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val own = settings.useOwn
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // navigation
    var page by mutableStateOf("Home")
    var detail by mutableStateOf<Artist?>(null)

    // composer
    var mode by mutableStateOf(Mode.Prompt)
    /**
     * Requires a non-empty artist list; first() throws otherwise.
     */
    var artist by mutableStateOf(artists.first())
    var aspect by mutableStateOf(Aspect.Landscape)
    var text by mutableStateOf("")
    var moodText by mutableStateOf("Calm")
    var photo by mutableStateOf<Uri?>(null)
    var faithful by mutableFloatStateOf(0.8f)
    var busy by mutableStateOf(false)
    var previewPath by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)

    // result / gallery
    var selected by mutableStateOf<Creation?>(null)
    var quota by mutableStateOf<Int?>(null)

    // export
    var exportProgress by mutableIntStateOf(0)
    var exporting by mutableStateOf(false)
    var exportError by mutableStateOf<String?>(null)
    var extraPath by mutableStateOf<String?>(null)     // e-ink / frame crop
    var extraMethod by mutableStateOf<String?>(null)


    private var exportObserver: Job? = null

    init {
        // Load the saved default aspect, falling back to Landscape.
        viewModelScope.launch {
            // valueOf throws for an unknown stored name, which runCatching turns into the
            // Landscape default.
            aspect = runCatching { Aspect.valueOf(settings.aspect.first()) }.getOrDefault(Aspect.Landscape)
        }
    }

    /** Clear every account-derived value that belongs to the previous profile. */
    internal fun accountChanged() {
        accountEmail = settings.sessionEmail()
        // Publish the new owner so the gallery switches to its rows.
        accountOwner.value = accountEmail
        accountNeedsPassword = settings.mustChangePassword()
        selected = null
        previewPath = null
        photo = null
        text = ""
        quota = null
        unlimited = false
    }

    fun signIn(email: String, password: String) {
        // Account changes are refused while a generation or mood expansion is running, as well as
        // during another account request.
        if (accountBusy || busy) return
        accountBusy = true
        viewModelScope.launch {
            try {
                repository.signIn(email, password)
                accountChanged()
                refreshQuota()
                // Reads the flag refreshed by accountChanged(), so the prompt reflects the profile
                // just signed into.
                message = if (accountNeedsPassword) "Please change your temporary password below." else "Signed in."
            } catch (e: Exception) {
                failure(e)
            } finally {
                accountBusy = false
            }
        }
    }

    fun signOut() {
        if (accountBusy || busy) return
        accountBusy = true
        viewModelScope.launch {
            try {
                repository.signOut()
                message = "Signed out."
            } catch (e: Exception) {
                failure(e)
            } finally {
                // Forget the cached owner even when the sign-out request failed;
                // the UI must never keep presenting the old account as active.
                accountChanged()
                accountBusy = false
            }
        }
    }

    fun changePassword(current: String, password: String, confirm: String) {
        if (accountBusy || busy) return
        accountBusy = true
        viewModelScope.launch { PasswordChange(password, confirm, this@StudioViewModel, current)() }
    }

    /** Entry from Home. Mood must become a prompt before generation. */
    fun create(m: Mode) {
        mode = m
        page = "Create"
        // Mood mode starts with empty text, which expandMood later fills from the mood.
        if (m == Mode.Mood) text = ""
        refreshQuota()
    }

    fun useArtist(a: Artist) {
        artist = a; detail = null; page = "Create"; refreshQuota()
    }

    fun refreshQuota() {
        viewModelScope.launch {
            // Failures are ignored, leaving the previous quota and unlimited values in place.
            runCatching { repository.refreshQuota() }
                .onSuccess { quota = it; unlimited = repository.unlimited }
        }
    }

    /** Online failures surfaced as readable messages, never crashes. */
    internal fun failure(e: Throwable) {
        // Coroutine cancellation must keep propagating; swallowing it here would turn a cancelled
        // scope into a user-facing error message.
        if (e is CancellationException) throw e
        message = when (e) {
            is UnknownHostException, is ConnectException ->
                "No connection. Please check your internet connection and try again."
            is SocketTimeoutException, is InterruptedIOException ->
                "The studio took too long. Please try again later."
            else -> e.message ?: "Something went wrong. Please try again."
        }
    }

    fun expandMood() {
        // With the own-key setting on, no account is needed; otherwise a signed-in account without
        // a pending temporary password is required.
        if (!own.value && (accountEmail.isBlank() || accountNeedsPassword)) { page = "Settings"; message = "Please sign in and change any temporary password in Settings."; return }
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                text = repository.mood(moodText)
            } catch (e: Exception) {
                failure(e)
            } finally {
                // A mood produces text only; clear any previous preview.
                busy = false; previewPath = null; refreshQuota()
            }
        }
    }

    fun generate() {
        if (!own.value && (accountEmail.isBlank() || accountNeedsPassword)) { page = "Settings"; message = "Please sign in and change any temporary password in Settings."; return }
        if (busy) return
        // Photo repaint may omit words; fall back to a neutral instruction.
        val prompt = if (mode == Mode.Photo && text.isBlank()) {
            "Repaint the scene in this photograph."
        } else {
            text
        }
        // Inputs are captured before launching so edits made while generating do not change the
        // request already sent.
        val a = artist; val m = mode; val asp = aspect
        val p = photo; val f = faithful
        busy = true
        viewModelScope.launch {
            try {
                val c = repository.generate(prompt, a, m, asp, p, f) { MainThreadPreviewSetter(this@StudioViewModel)(it) }
                open(c)
            } catch (e: Exception) {
                failure(e)
            } finally {
                busy = false; previewPath = null; refreshQuota()
            }
        }
    }

    fun reuse(c: Creation) {
        text = c.prompt
        // Stored mode and aspect names must match the enum constants, or valueOf throws.
        mode = Mode.valueOf(c.mode)
        // Reopen the exact artist that produced this work.
        artist = artists.first { it.id == c.artistId }
        aspect = Aspect.valueOf(c.aspect)
        // Restore the source photo only when the creation kept one; never keep
        // a photo belonging to a previously opened item attached.
        photo = c.sourcePhotoPath.takeIf(String::isNotBlank)?.let { Uri.fromFile(File(it)) }
        if (mode == Mode.Photo && photo == null) {
            message = "Please choose the source photo again to regenerate this older artwork."
        }
        page = "Create"; refreshQuota()
    }

    fun open(c: Creation) {
        // A prior export may still be finishing. Cancel only UI observation;
        // WorkManager owns and can still complete that file. Never reuse its
        // progress or report it against the newly selected gallery item.
        exportObserver?.cancel()
        exporting = false
        exportProgress = 0
        exportError = null
        selected = c
        extraPath = null
        extraMethod = null
        page = "Result"
        // Start the export automatically when this creation has none yet.
        if (c.exportPath.isBlank()) export()
    }

    // ---- Export ------------------------------------------------------------
    fun export(eink: Boolean = false, smallFrame: Boolean = false) {
        val c = selected ?: return
        // Blocks a second enqueue while this item is exporting; open() clears the flag so another
        // item can start its own export.
        if (exporting) return
        exportProgress = 0; exporting = true; exportError = null; extraPath = null
        val request = OneTimeWorkRequestBuilder<ExportWorker>()
            .setInputData(workDataOf(
                "id" to c.id,
                "eink" to eink,
                "smallFrame" to smallFrame,
            ))
            .build()
        val wm = WorkManager.getInstance(context)
        // The unique name is per creation, so REPLACE cancels any export still running for this
        // same item before the new request starts.
        wm.enqueueUniqueWork("export-${c.id}", ExistingWorkPolicy.REPLACE, request)
        // Only one collector may write export state; the previous one is stopped before the new
        // request is observed.
        exportObserver?.cancel()
        exportObserver = viewModelScope.launch { ExportObserver(wm, request, this@StudioViewModel, c)(this) }
    }

    // ---- Settings ----------------------------------------------------------
    fun saveSettings(url: String, key: String, useOwn: Boolean, default: Aspect, palette: String) {
        viewModelScope.launch { saveSettings(url = url, palette = palette, useOwn = useOwn, aspect = default, key = key) }
    }

    fun forgetKey() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { KeyRemoval(this@StudioViewModel)() }
            // Own mode is switched off because no key remains to use with it.
            settings.setOwn(false)
            message = "Your API key has been removed."
        }
    }

}
