/*
 * Builds the whole screen in code as one vertical LinearLayout and wires its buttons to the
 * repositories, TrackingService and the sync client. It owns two ExoPlayers, one for channels and
 * one for podcasts. Each render method clears its container and rebuilds the rows from fresh
 * repository reads, so every change is followed by the matching render, or by renderAll when it
 * goes through work. Players, their listeners, the media session and the notification are
 * collected in disposables and released in reverse order when the activity is destroyed.
 */
package com.weltaro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerNotificationManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one screen, framework widgets in a ScrollView: Cuenta, Perfil, Actividad, Sesiones,
 * Canales and Podcasts. Network and file work runs on Dispatchers.IO and comes back to the main
 * thread; messages are shown through deliverSyncMessage.
 */
class MainActivity : Activity() {
    /**
     * Runs on the main thread and is cancelled in onDestroy, so coroutines still pending cannot
     * touch views after the screen is gone.
     */
    private val scope = MainScope()
    /**
     * Filled in creation order and disposed reversed. The listener, session and notification
     * entries therefore run before the disposable of the player they were attached to.
     */
    private val disposables = mutableListOf<DisposableEffectResult>()
    /**
     * Kept apart from disposables because it is replaced on every channel choice; play and
     * onDestroy dispose it before the view goes away.
     */
    private var youTubeView: DisposableEffectResult? = null
    /**
     * Internal so tests can read the players and media objects directly; assigned in onCreate
     * before anything uses them.
     */
    internal lateinit var gridPlayer: ExoPlayer
    internal lateinit var podcastPlayer: ExoPlayer
    /**
     * Stays null until the first channel is played; that check is what makes play build the
     * session and the notification only once.
     */
    internal var mediaSession: MediaSession? = null
    internal var mediaNotification: PlayerNotificationManager? = null

    // Podcast state, shared with PodcastPlayerListener.
    private val playedRefresh = mutableStateOf(0)
    private val selectedPodcast = mutableStateOf<Podcast?>(null)
    private val episodes = mutableStateOf(emptyList<PodcastEpisode>())
    private val playingEpisode = mutableStateOf<String?>(null)
    private val playingPodcastName = mutableStateOf<String?>(null)
    private val playingTitle = mutableStateOf<String?>(null)
    private val playingEpisodeDate = mutableStateOf<String?>(null)
    private val selectedEpisodeRequester = mutableStateOf<BringIntoViewRequester?>(null)
    /**
     * Held only in memory: each search replaces it, and a failed search leaves it empty.
     */
    private var searchResults = emptyList<Podcast>()
    /**
     * Also applied when another podcast's episodes are opened, not just to the list on screen.
     */
    private var newestFirst = true
    /**
     * Sent with the start request; the radio group below is checked from this value and only
     * updates it on click.
     */
    private var sport = Sport.WALK

    private lateinit var content: LinearLayout
    private lateinit var message: TextView
    private lateinit var userField: EditText
    private lateinit var passwordField: EditText
    private lateinit var phoneField: EditText
    private lateinit var weightField: EditText
    private lateinit var heightField: EditText
    private lateinit var birthField: EditText
    private lateinit var sexGroup: RadioGroup
    private lateinit var snapshotView: TextView
    private lateinit var sessionList: LinearLayout
    private lateinit var channelList: LinearLayout
    private lateinit var videoFrame: FrameLayout
    private lateinit var searchField: EditText
    private lateinit var podcastList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // content must exist before any add call, since add appends to it.
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(content) })
        // Added first, so the message line sits at the top of the screen where show writes it.
        message = add(label(""))

        section("Cuenta")
        userField = add(field("Usuario"))
        passwordField = add(field("Contraseña", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD))
        add(button("Entrar") { signIn() })
        phoneField = add(field("Teléfono", InputType.TYPE_CLASS_PHONE))
        // Prefers the stored phone and falls back to one detected on the device.
        phoneField.setText(SessionIdentity.get(this) ?: SessionIdentity.detect(this))
        add(button("Guardar teléfono") {
            SessionIdentity.save(this, phoneField.text.toString())
            say("Teléfono guardado")
        })

        section("Perfil")
        weightField = add(field("Peso (kg)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL))
        heightField = add(field("Altura (cm)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL))
        birthField = add(field("Nacimiento (AAAA-MM-DD)"))
        // Each radio button carries the stored value as its tag and the visible word as its text.
        // renderProfile checks a button by tag and saveProfile reads the tag back.
        sexGroup = add(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            SEXES.forEach { (value, text) -> addView(RadioButton(this@MainActivity).apply { this.text = text; tag = value }) }
        })
        add(row(button("Guardar perfil") { saveProfile() }, button("Borrar perfil") {
            ExerciseProfileRepository.save(this, null)
            renderProfile(); renderSessions(); say("Perfil borrado")
        }))

        section("Actividad")
        add(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            // The group has no change listener; each button's click sets sport directly.
            Sport.values().forEach { value ->
                addView(RadioButton(this@MainActivity).apply {
                    text = value.label
                    isChecked = value == sport
                    setOnClickListener { sport = value }
                })
            }
        })
        add(row(
            button("Iniciar") { TrackingService.start(this, sport) },
            button("Pausar") { TrackingService.pause(this) },
            button("Reanudar") { TrackingService.resume(this) },
            button("Parar") { TrackingService.stop(this) }
        ))
        // Filled by renderSnapshot from the TrackerStore collector started further down.
        snapshotView = add(label(""))

        section("Sesiones")
        sessionList = add(column())
        add(row(
            button("Exportar HTML") { export(Intent.ACTION_VIEW, "text/html") { SessionRepository.exportAllHtml(this, SessionRepository.read(this)) } },
            button("Exportar copia") { export(Intent.ACTION_SEND, "application/json") { SessionRepository.exportBackup(this) } },
            button("Importar copia") {
                // The chosen document returns through onActivityResult under IMPORT_REQUEST.
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT_REQUEST)
            }
        ))

        section("Canales")
        add(button("Sincronizar canales") {
            // A false result shows lastError, or a generic text when that is blank.
            work { if (SessionSyncClient.syncChannelsNow(this)) "Canales sincronizados" else SessionSyncClient.lastError.ifBlank { "No se pudieron sincronizar los canales" } }
        })
        // Hosts the embedded live view for channels that map to an embed address; it is empty
        // otherwise.
        videoFrame = add(FrameLayout(this))
        channelList = add(column())

        section("Podcasts")
        searchField = add(field("Buscar podcast"))
        add(button("Buscar") { search() })
        podcastList = add(column())

        gridPlayer = ExoPlayer.Builder(this).build().also { disposables += GridPlayerDisposable(it) }
        podcastPlayer = ExoPlayer.Builder(this).build().also { disposables += PlayerReleaseDisposable(it) }
        // Gets the same state holders this screen reads, so the listener's updates show up in
        // renderPodcasts.
        val podcastListener = PodcastPlayerListener(
            podcastPlayer, applicationContext, emptyMap(), scope, playedRefresh, selectedPodcast, episodes,
            playingEpisode, playingPodcastName, playingTitle, playingEpisodeDate, selectedEpisodeRequester
        )
        // Rebuilds the podcast list when the item or playback state changes, so the now-playing
        // line and the buttons follow the player.
        val screenListener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = renderPodcasts()
            override fun onPlaybackStateChanged(playbackState: Int) = renderPodcasts()
        }
        podcastPlayer.addListener(podcastListener)
        podcastPlayer.addListener(screenListener)
        // Registered after the player's own release entry, so the reversed disposal removes these
        // listeners first.
        disposables += PodcastPlayerDisposable(podcastPlayer, podcastListener)
        disposables += PlayerListenerDisposable(podcastPlayer, screenListener)

        // An interrupted recording comes back paused, from where the mirror left it.
        if (TrackerStore.snapshot.value.status == TrackingStatus.IDLE) {
            // Restores the mirror only when nothing is recording in this process; a live snapshot
            // from a running service is left alone.
            TrackingRecoveryRepository.read(this)?.let(TrackerStore::update)
        }
        // Each emission redraws the status line on the main thread until scope is cancelled.
        scope.launch { TrackerStore.snapshot.collect(::renderSnapshot) }
        // Shows local data at once; the coroutine below renders again after the tracker session
        // has been opened on the IO dispatcher.
        renderAll()
        UpdateManager.check(applicationContext)
        scope.launch {
            withContext(Dispatchers.IO) { openTrackerSession(applicationContext) }
            renderAll()
        }
        // The request is made only while fine location is missing. Its result is not read here,
        // because requestLocationFixes checks the permissions itself each time fixes are
        // requested.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_NUMBERS), 1)
        }
    }

    /**
     * The embedded view goes first, then the disposables in reverse order, and the scope last, so
     * no coroutine resumes against released players.
     */
    override fun onDestroy() {
        youTubeView?.dispose()
        disposables.asReversed().forEach { it.dispose() }
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Cancelled picks, other request codes and results without a document are all ignored.
        if (requestCode == IMPORT_REQUEST && resultCode == RESULT_OK && uri != null) {
            // The number importBackup returns goes into the message; a thrown error is shown
            // instead through work.
            work { "Sesiones importadas: ${SessionRepository.importBackup(this, uri)}" }
        }
    }

    private fun signIn() {
        // Field text is read here on the main thread, before the task moves to the IO dispatcher.
        val user = userField.text.toString()
        val password = passwordField.text.toString()
        work {
            // getOrThrow turns a failed login into an exception, which work catches and shows;
            // nothing is saved in that case.
            val (telefono, token, isAdmin) = SessionSyncClient.login(user, password).getOrThrow()
            SessionIdentity.saveLogin(this, telefono, token, isAdmin)
            SessionSyncClient.syncPreferences(this)
            "Sesión iniciada: $telefono"
        }
    }

    private fun saveProfile() {
        // With no button checked the id matches no view, so sex is null and becomes an empty
        // string below.
        val sex = sexGroup.findViewById<RadioButton>(sexGroup.checkedRadioButtonId)?.tag as String?
        val profile = ExerciseProfile(
            weightField.text.toString().trim().toDoubleOrNull() ?: 0.0,
            heightField.text.toString().trim().toDoubleOrNull() ?: 0.0,
            birthField.text.toString().trim(),
            sex.orEmpty()
        )
        if (!profile.isUsable()) return say("Perfil no válido: revisa peso, altura, fecha (AAAA-MM-DD) y sexo")
        ExerciseProfileRepository.save(this, profile)
        // The session list is redrawn as well, as it is when the profile is cleared.
        renderSessions()
        say("Perfil guardado")
    }

    /**
     * The file is written on the IO dispatcher, then shared through the FileProvider authority
     * with a read grant. VIEW gets the URI as data and type, and any other action gets the type
     * plus EXTRA_STREAM.
     */
    private fun export(action: String, type: String, write: () -> File) {
        scope.launch {
            val file = withContext(Dispatchers.IO) { write() }
            val uri = FileProvider.getUriForFile(this@MainActivity, "com.weltaro.fileprovider", file)
            val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (action == Intent.ACTION_VIEW) intent.setDataAndType(uri, type) else intent.setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(intent, file.name))
        }
    }

    private fun play(station: MediaStation) {
        // Any previous embedded view is disposed and removed before the new channel starts.
        youTubeView?.dispose()
        youTubeView = null
        videoFrame.removeAllViews()
        val embedUrl = TvChannelRepository.youtubeLiveEmbedUrl(station.url)
        if (embedUrl != null) {
            // Stops the grid stream so audio from the previous channel does not play under the
            // embedded view.
            gridPlayer.playWhenReady = false
            val view = YouTubeLivePlayerView(this, embedUrl)
            // Fills the width and is fixed at 600 pixels high.
            videoFrame.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, 600))
            youTubeView = YouTubeLivePlayerViewDisposable(view)
        } else {
            startStationPlayback(gridPlayer, station)
        }
        // Runs on the first play only. It binds a session and notice id 4 to the grid player and
        // starts the keep-alive service, with disposables that undo each step when the screen is
        // destroyed.
        if (mediaSession == null) {
            mediaSession = MediaSession.Builder(this, gridPlayer).build().also { disposables += MediaSessionDisposable(it) }
            mediaNotification = PlayerNotificationManager.Builder(this, 4, "weltaro_media").build().also {
                it.setPlayer(gridPlayer)
                disposables += MediaNotificationDisposable(it)
            }
            MediaKeepAliveService.start(this)
            disposables += KeepAliveStopDisposable(this)
        }
        say("Reproduciendo: ${station.label}")
    }

    private fun search() {
        val query = searchField.text.toString()
        scope.launch {
            // A failure yields an empty result list plus a message naming the exception class; the
            // list is redrawn before the message.
            val found = runCatching { PodcastRepository.search(query) }
            searchResults = found.getOrDefault(emptyList())
            renderPodcasts()
            found.exceptionOrNull()?.let { deliverSyncMessage(::show, "Búsqueda fallida: ${it.javaClass.simpleName}") }
        }
    }

    private fun openEpisodes(podcast: Podcast) {
        scope.launch {
            // selectedPodcast changes only after the episodes have loaded, so the previous
            // selection stays on screen until then.
            val loaded = PodcastRepository.episodes(podcast.feedUrl)
            selectedPodcast.value = podcast
            episodes.value = PodcastRepository.sortEpisodes(loaded, newestFirst)
            renderPodcasts()
        }
    }

    private fun playLatest(podcast: Podcast) {
        scope.launch {
            // A feed with no latest episode shows a message and plays nothing.
            val url = PodcastRepository.latestEpisode(podcast.feedUrl) ?: return@launch deliverSyncMessage(::show, "Sin episodios")
            playPodcast(listOf(mediaItem(url, podcast.name)), 0)
        }
    }

    private fun resumePlayback(playback: PodcastPlayback) {
        // The now-playing fields are filled from the saved playback before playback starts.
        playingPodcastName.value = playback.podcastName
        playingTitle.value = playback.episodeTitle
        playingEpisodeDate.value = playback.publishedAt
        playPodcast(listOf(mediaItem(playback.episodeUrl, playback.episodeTitle)), 0)
    }

    private fun playPodcast(items: List<MediaItem>, index: Int) {
        // Replaces the whole queue and starts at index, at position 0 of that item.
        podcastPlayer.setMediaItems(items, index, 0)
        podcastPlayer.prepare()
        podcastPlayer.playWhenReady = true
    }

    private fun mediaItem(url: String, title: String) =
        MediaItem.Builder().setUri(url).setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build()

    private fun renderAll() {
        // Keeps whatever was typed when no phone is stored.
        phoneField.setText(SessionIdentity.get(this) ?: phoneField.text.toString())
        renderProfile()
        renderSessions()
        renderChannels()
        renderPodcasts()
    }

    private fun renderProfile() {
        val profile = ExerciseProfileRepository.get(this)
        weightField.setText(profile?.weightKg?.toString().orEmpty())
        heightField.setText(profile?.heightCm?.toString().orEmpty())
        birthField.setText(profile?.birthDate.orEmpty())
        // Clears the choice first, so a missing profile leaves every sex button unchecked.
        sexGroup.clearCheck()
        profile?.let { sexGroup.findViewWithTag<RadioButton>(it.sex)?.isChecked = true }
    }

    private fun renderSnapshot(snapshot: TrackingSnapshot) {
        val status = when (snapshot.status) {
            TrackingStatus.IDLE -> "Parado"
            TrackingStatus.TRACKING -> "Grabando"
            TrackingStatus.PAUSED -> "En pausa"
            TrackingStatus.AUTO_PAUSED -> "Pausa automática"
        }
        snapshotView.text = "$status · ${snapshot.sport.label} · ${formatDuration(snapshot.elapsedMillis)} · " +
            "${"%.2f".format(snapshot.distanceMeters / 1000)} km · ${"%.1f".format(snapshot.speedKmh)} km/h · " +
            formatPace(snapshot.distanceMeters, snapshot.elapsedMillis)
        // Every IDLE snapshot, including the first one collected, re-reads the session list.
        if (snapshot.status == TrackingStatus.IDLE) renderSessions()
    }

    private fun renderSessions() {
        sessionList.removeAllViews()
        val dates = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // Each row is tied to its record by startedAt, which both delete calls use as the key.
        SessionRepository.read(this).forEach { record ->
            sessionList.addView(row(
                label("${record.sport.label} · ${dates.format(Date(record.startedAt))} · ${formatDuration(record.elapsedMillis)} · " +
                    "${"%.2f".format(record.distanceMeters / 1000)} km · ${record.caloriesKcal?.let { "$it kcal" } ?: "— kcal"}"),
                button("Borrar") {
                    /**
                     * The local copy goes at once; the server delete then runs through work, which
                     * redraws the list and reports the result.
                     */
                    SessionRepository.delete(this, record.startedAt)
                    work { SessionSyncClient.delete(this, record.startedAt); "Sesión borrada" }
                }
            ))
        }
    }

    private fun renderChannels() {
        channelList.removeAllViews()
        TvChannelRepository.load(this).forEach { station ->
            channelList.addView(row(
                button(station.label) { play(station) },
                button(if (ChannelFavoriteRepository.isFavorite(this, station)) "★" else "☆") {
                    ChannelFavoriteRepository.toggle(this, station)
                    renderChannels()
                }
            ))
        }
    }

    /**
     * Rebuilds in a fixed order: search results, the Favoritos header, favorites sorted by name, a
     * resume button when a playback is saved, the now-playing line, and the selected podcast's
     * episodes.
     */
    private fun renderPodcasts() {
        podcastList.removeAllViews()
        val favorites = PodcastRepository.favorites(this)
        // Favorites are matched by feedUrl only, so a search result with the same feed shows as
        // starred.
        fun star(podcast: Podcast) = button(if (favorites.any { it.feedUrl == podcast.feedUrl }) "★" else "☆") {
            PodcastRepository.toggle(this, podcast)
            renderPodcasts()
        }
        searchResults.forEach { podcastList.addView(row(label("${it.name} · ${it.author}"), star(it))) }
        podcastList.addView(label("Favoritos"))
        favorites.sortedWith(PodcastNameComparator()).forEach { podcast ->
            podcastList.addView(row(button(podcast.name) { openEpisodes(podcast) }, button("Último") { playLatest(podcast) }, star(podcast)))
        }
        PodcastRepository.playback(this)?.let { playback ->
            podcastList.addView(button("Continuar: ${playback.episodeTitle}") { resumePlayback(playback) })
        }
        playingTitle.value?.let {
            podcastList.addView(label("Sonando: ${playingPodcastName.value.orEmpty()} · $it · ${PodcastRepository.formatPublishedAt(playingEpisodeDate.value.orEmpty())}"))
        }
        // Without a selected podcast the list ends here.
        val podcast = selectedPodcast.value ?: return
        podcastList.addView(label(podcast.name))
        podcastList.addView(button(if (newestFirst) "Más recientes primero" else "Más antiguos primero") {
            newestFirst = !newestFirst
            // Re-sorts the episodes already loaded; the feed is not fetched again.
            episodes.value = PodcastRepository.sortEpisodes(episodes.value, newestFirst)
            renderPodcasts()
        })
        episodes.value.forEachIndexed { index, episode ->
            val played = PodcastRepository.isPlayed(this, episode.audioUrl)
            podcastList.addView(label("${if (played) "✓ " else ""}${episode.title} · ${PodcastRepository.formatPublishedAt(episode.publishedAt)}"))
            podcastList.addView(row(
                button("Escuchar") { playPodcast(episodes.value.map { mediaItem(it.audioUrl, it.title) }, index) },
                button(if (played) "Marcar no escuchado" else "Marcar escuchado") {
                    PodcastRepository.setPlayed(this, episode.audioUrl, !played)
                    renderPodcasts()
                },
                button(if (PodcastRepository.isEpisodeFavorite(this, episode.audioUrl)) "♥" else "♡") {
                    PodcastRepository.toggleEpisodeFavorite(this, episode.audioUrl)
                    renderPodcasts()
                }
            ))
        }
    }

    /** Runs the task on Dispatchers.IO, then refreshes the screen and shows its message or error. */
    private fun work(task: () -> String) {
        scope.launch {
            // An error becomes its message, or its class name when the message is null, so the
            // user always sees some text; renderAll runs either way.
            val text = withContext(Dispatchers.IO) { runCatching(task).getOrElse { it.message ?: it.javaClass.simpleName } }
            renderAll()
            deliverSyncMessage(::show, text)
        }
    }

    private fun say(text: String) {
        scope.launch { deliverSyncMessage(::show, text) }
    }

    private fun show(text: String) {
        message.text = text
    }

    /**
     * Returns the view so it can be stored in a field in the same expression.
     */
    private fun <T : View> add(view: T): T = view.also { content.addView(it) }

    private fun section(title: String) = add(label(title).apply { textSize = 20f; setPadding(0, 32, 0, 8) })

    private fun label(text: String) = TextView(this).apply { this.text = text }

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply { this.hint = hint; inputType = type }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /**
     * A LinearLayout is horizontal by default, so the views sit side by side.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach(::addView) }

    private companion object {
        const val IMPORT_REQUEST = 7
        /**
         * Pairs of stored value and visible label; the value is what ends up in the profile and
         * the radio tags.
         */
        val SEXES = listOf("female" to "Mujer", "male" to "Hombre", "other" to "Otro")
    }
}
