package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.NoteTemplate
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.core.secrets.NoteLocks
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.core.storage.Pages
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.ui.designsystem.Transfer
import com.dralevo.aparte.ui.security.NotePinMode
import com.dralevo.aparte.ui.security.NotePinPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives the note pane: loads the selected page, shows it in the chosen mode, and autosaves the
 * markdown after a quiet spell.
 */
class NotePresenter(
    internal val pages: PageRepository,
    internal val wallClock: WallClock,
    private val scope: CoroutineScope,
    private val saveDelayMs: Long = 400,
    private val flashMs: Long = 2_600,
    private val attachments: NoteAttachments? = null,
    private val meetings: MeetingRepository? = null,
    private val edited: (pageId: Long, before: String) -> Unit = { _, _ -> },
    internal val locks: NoteLocks? = null,
    private val imports: NoteImports? = null,
    private val printer: NotePrinter? = null,
    private val exporter: NoteExport? = null,
    audio: NoteAudio? = null,
    val access: WriteAccess = AlwaysWritable,
    private val settings: SettingsStore? = null,
    internal val analytics: Analytics = NoOpAnalytics,
) {

    internal val _state = MutableStateFlow(NoteUiState())
    val state: StateFlow<NoteUiState> = _state.asStateFlow()

    /** Whether to show the slash-command tip. */
    internal val _slashTip = MutableStateFlow(false)
    val slashTip: StateFlow<Boolean> = _slashTip.asStateFlow()

    /** Plays the attached recordings, when there is audio. */
    val audioPlayer: NoteAudioPlayer? =
        audio?.let { NoteAudioPlayer(it, scope, analytics = analytics) }

    /** Drives the PIN prompts for locking, unlocking, and removing a lock. */
    val pinForm: NotePinPresenter? = locks?.let {
        NotePinPresenter(
            locks = it,
            scope = scope,
            onCancel = { _state.update { state ->
                if (state.prompt == LockPrompt.CREATE) {
                    state.copy(prompt = null, lockError = null)
                } else {
                    state
                }
            } },
            // A PIN set from the lock prompt seals the open note; removing a PIN seals nothing.
            onDone = { mode ->
                if (mode != NotePinMode.REMOVE && _state.value.prompt == LockPrompt.CREATE) {
                    _state.update { it.copy(prompt = null, lockError = null) }
                    sealCurrent()
                }
            },
            analytics = analytics,
        )
    }

    /** Whether files can be attached to the note. */
    val canAttach: Boolean = attachments != null

    /** Whether the note can be printed at all. */
    val canPrint: Boolean = printer != null

    /** Whether the note can be saved out. */
    val canExport: Boolean = exporter != null

    /** The live lock state, or null when the app carries no locks. */
    val lockState: StateFlow<NoteLockState>? get() = locks?.state

    // The latest page list from observe. It is empty until the first emission, so a page followed
    // before then opens with a blank title and PLAIN kind.
    internal var known: List<Page> = emptyList()

    private var saving: Job? = null
    internal var loading: Job? = null
    private var clearing: Job? = null
    // The page id and text of an edit that has not been saved yet, or null when nothing is
    // pending. It carries its own id, so a flush after switching pages still writes to the right
    // page.
    private var dirty: Pair<Long, String>? = null
    // Taken by each save and each re-read, so a re-read never reads the file while a save writes it.
    private val disk = Mutex()
    // Grows by one for each flash. A new request number lets the view replay a flash even when the
    // same lines flash again.
    private var requests = 0L

    // A page to lock as soon as it loads: the user asked while it was still opening.
    // Cleared by a follow to another page.
    internal var lockAfterLoad: Long? = null

    init {
        settings?.let { store -> scope.launch { SlashTipCheck(store, this@NotePresenter).check() } }

        scope.launch { pages.observe().collect(PagesCollector(this@NotePresenter)) }

        locks?.let { locks -> scope.launch { LockObserver(locks, this@NotePresenter).observe() } }
    }

    /** Shows this page or none, flushing any unsaved edit to the page being left. */
    fun follow(pageId: Long?) {
        // Following any other page cancels a queued lock, even when that page is already open.
        if (lockAfterLoad != pageId) {
            lockAfterLoad = null
        }
        if (_state.value.pageId == pageId) {
            return
        }
        // Playback of the page being left stops.
        audioPlayer?.release(pageId)
        // The pending edit is saved before the page changes. dirty names its own page, so it lands
        // on the page being left.
        flush()
        loading?.cancel()
        clearing?.cancel()
        val page = known.find { it.id == pageId }
        // Everything but the mode resets: text, prompts, flash, a pending drop and the locked
        // flag.
        _state.update { state ->
            NoteUiState(
                pageId = pageId,
                title = page?.title.orEmpty(),
                kind = page?.kind ?: PageKind.PLAIN,
                groupId = page?.groupId,
                mode = state.mode,
            )
        }
        // Null clears the pane and loads nothing.
        if (pageId == null) {
            return
        }
        load(pageId, page)
    }

    /** Loads [pageId]'s text, replacing any load still running. */
    internal fun load(pageId: Long, page: Page?) {
        loading?.cancel()
        // Any earlier load is cancelled so that a slow read cannot land on a newer page.
        loading = scope.launch { load(page, pageId) }
    }

    /** Re-reads [id] from disk when nothing is pending, keeping the text in step with the file. */
    internal fun refresh(id: Long) {
        // A pending edit or an unloaded page means the shown text is not the file's, so a re-read
        // would clobber it.
        if (dirty != null || !_state.value.loaded) {
            return
        }
        // An edit made while the file is read is newer than what the read returns.
        val shown = _state.value.text
        scope.launch {
            // A locked page is read sealed and opened. If it cannot be opened, the shown text
            // stays.
            val text = disk.withLock {
                if (_state.value.locked) {
                    val locks = locks ?: return@launch
                    locks.open(pages.rawText(id).orEmpty()) ?: return@launch
                } else {
                    pages.text(id).orEmpty()
                }
            }
            _state.update { state ->
                if (state.pageId != id || dirty != null || !state.loaded || state.text == text || state.text != shown) {
                    state
                } else {
                    state.copy(text = text)
                }
            }
        }
    }

    /** Switches between editing and preview. */
    fun setMode(mode: NoteMode) = _state.update { it.copy(mode = mode) }

    /**
     * A change typed into the editor: shows at once and saves once it goes quiet.
     *
     * Changes the app makes itself go through [replace].
     */
    fun edit(text: String) {
        if (!access.allows()) {
            return
        }
        val state = _state.value
        val id = state.pageId ?: return
        // Edits before the text has loaded are dropped, so an empty editor never saves over the
        // page.
        if (!state.loaded || text == state.text) {
            return
        }
        _state.update { it.copy(text = text) }
        schedule(id, text)
    }

    /**
     * Writes text the app changed deliberately and saves it at once. [highlight] flashes the
     * lines that changed.
     */
    fun replace(text: String, highlight: Boolean = true) {
        if (!access.allows()) {
            return
        }
        val state = _state.value
        val id = state.pageId ?: return
        if (!state.loaded) {
            return
        }
        // Without highlight nothing flashes and the flash request stays as it was.
        val changed = if (highlight) NoteLines.changed(state.text, text) else emptySet()
        _state.update { value ->
            // Nothing to flash keeps the last flash request.
            val flashRequest = if (changed.isEmpty()) {
                value.flashRequest
            } else {
                requests++
                requests
            }
            value.copy(text = text, flash = changed, flashRequest = flashRequest)
        }
        // The deliberate text is saved at once, and it replaces any autosave still waiting.
        saving?.cancel()
        dirty = null
        scope.launch { store(id, text) }
        if (changed.isNotEmpty()) {
            fade(changed)
        }
    }

    /** Switches to preview and flashes [line]. */
    fun reveal(line: Int) {
        if (_state.value.pageId == null) {
            return
        }
        val lines = setOf(line)
        _state.update { value ->
            requests++
            value.copy(mode = NoteMode.PREVIEW, flash = lines, flashRequest = requests)
        }
        fade(lines)
    }

    /**
     * Replaces lines [first]..[last] of [pageId] with [text] and returns the last line written,
     * or null when the note could not take it. With [original], the block is looked up again in
     * the current text first; when it is gone, new text is inserted after the block instead.
     */
    fun replaceLines(
        pageId: Long,
        first: Int,
        last: Int,
        text: String,
        original: String? = null,
        copies: Int = 1,
        copy: Int = 0,
    ): Int? {
        if (!access.allows()) {
            return null
        }
        val state = _state.value
        if (state.pageId != pageId || !state.loaded) {
            return null
        }
        if (original != null) {
            // Finds where the block sits now, in case the text shifted since the line numbers were
            // taken.
            val actual = NoteLines.locate(state.text, first, last, original, copies, copy)
            if (actual == null) {
                // The block is gone: insert whatever is new rather than lose it.
                return if (text.isBlank() || text == original) {
                    null
                } else {
                    // Inserted after the block that ends at last, with tight off.
                    insertLines(pageId, NoteLines.blockEnd(state.text, last), text, tight = false)
                }
            }
            if (actual.first != first || actual.last != last) {
                // Retried at the block's actual lines, without original, so the lookup is not
                // repeated.
                return replaceLines(pageId, actual.first, actual.last, text)
            }
        }
        if (text.isBlank()) {
            // Blank text removes the block.
            val next = NoteLines.remove(state.text, first, last)
            if (next != state.text) {
                replace(next, highlight = false)
            }
            return first - 1
        }
        val (next, end) = NoteLines.replaceLines(state.text, first, last, text)
        if (next != state.text) {
            replace(next, highlight = false)
        }
        return end
    }

    /**
     * Inserts [text] after [after] and returns the inserted region's last line, or null when the
     * note could not take it (no such page, nothing loaded, blank text).
     */
    fun insertLines(pageId: Long, after: Int?, text: String, tight: Boolean): Int? {
        if (!access.allows()) {
            return null
        }
        val state = _state.value
        if (state.pageId != pageId || !state.loaded || text.isBlank()) {
            return null
        }
        val (next, last) = NoteLines.insertLines(state.text, after, text, tight)
        replace(next, highlight = false)
        return last
    }

    /** Removes [block]'s lines from the page. */
    fun deleteBlock(block: NoteBlock) {
        if (!access.allows()) {
            return
        }
        val state = _state.value
        if (state.pageId == null || !state.loaded) {
            return
        }
        val next = NoteLines.remove(state.text, block.first, block.last)
        if (next != state.text) {
            replace(next, highlight = false)
        }
    }

    /** Flips the task box on [line] through [edit], so it saves like typed text. */
    fun toggleTask(line: Int) {
        if (!access.allows()) {
            return
        }
        val state = _state.value
        val next = NoteLines.toggleTask(state.text, line)
        if (next != state.text) {
            // edit refuses an unloaded page, so a toggle on a note still opening is dropped.
            edit(next)
        }
    }

    /** Appends an embed of each imported file under [section]. */
    fun attach(section: String, names: List<String>) {
        if (!access.allows(WriteAction.IMPORT)) {
            return
        }
        val state = _state.value
        if (state.pageId == null || !state.loaded || names.isEmpty()) {
            return
        }
        // Each name becomes an embed, for example "a.png" becomes "![[a.png]]".
        replace(NoteLines.append(state.text, section, names.map { "![[$it]]" }))
    }

    /** Opens the file picker and lands whatever was chosen in the page, at [place] when given. */
    fun attachFiles(place: NotePlace? = null) {
        if (!access.allows(WriteAction.IMPORT)) {
            return
        }
        val picker = attachments ?: return
        val pageId = _state.value.pageId ?: return
        scope.launch { AttachFilesAction(picker, pageId, this@NotePresenter, place).run() }
    }

    /**
     * The platform reported a drop. Files that can be imported as notes raise a question; other
     * files are attached, and a drop of only text is inserted at [place].
     */
    fun drop(transfer: Transfer, place: NotePlace = NotePlace.End) {
        if (!access.allows(WriteAction.IMPORT)) {
            return
        }
        val text = transfer.text
        val imported = imports?.let { port -> transfer.files.filter { port.accepts(it) } }
            .orEmpty()
        // The question is only asked on a loaded page. Otherwise every file, importable ones
        // included, is attached. Text that comes with files is ignored.
        if (imported.isNotEmpty() && _state.value.loaded) {
            _state.update { it.copy(dropped = DroppedFiles(transfer.files, imported, place)) }
        } else if (transfer.files.isNotEmpty()) {
            addFiles(transfer.files, place)
        } else if (!text.isNullOrEmpty()) {
            insert(place, text)
        }
    }

    /** Attaches all files of a pending drop to this note. */
    fun attachDropped() {
        val dropped = _state.value.dropped ?: return
        // Cleared first, so a second tap finds no drop and does nothing.
        _state.update { it.copy(dropped = null) }
        addFiles(dropped.files, dropped.place)
    }

    /** Imports the notes of a pending drop and attaches the other files to this note. */
    fun importDropped() {
        val dropped = _state.value.dropped ?: return
        val importer = imports ?: return
        _state.update { it.copy(dropped = null) }
        if (dropped.others.isNotEmpty()) {
            addFiles(dropped.others, dropped.place)
        }
        // Settle the open text before importing into this page's group.
        flush()
        importer.import(dropped.markdown, _state.value.groupId)
    }

    /** Drops a pending drop without doing anything with it. */
    fun cancelDrop() {
        _state.update { it.copy(dropped = null) }
    }

    /** Hides the slash tip and remembers that it was dismissed. */
    fun dismissSlashTip() {
        // Already hidden, so the setting is not written again.
        if (!_slashTip.value) {
            return
        }
        _slashTip.value = false
        settings?.let { store -> scope.launch { DismissSlashTipAction(store).run() } }
    }

    /** Lands a link to [meetingId] at [place] in [pageId]. */
    fun linkMeeting(pageId: Long, place: NotePlace, meetingId: MeetingId) {
        if (!access.allows()) {
            return
        }
        val repository = meetings ?: return
        scope.launch { linkMeeting(repository, meetingId, pageId, place) }
    }

    /**
     * Resolves a followed meeting link into the meeting it names, or null when the link is not
     * a meeting link or names no known meeting.
     */
    suspend fun meetingOf(url: String): MeetingId? {
        val uid = NoteLinks.meetingUid(url) ?: return null
        return meetings?.idOf(uid)
    }

    /** Opens the attachment named [name]. */
    fun openFile(name: String) {
        val pageId = _state.value.pageId ?: return
        attachments?.open(pageId, name)
    }

    /** Copies the attachment named [name]. */
    fun copyFile(name: String) {
        val pageId = _state.value.pageId ?: return
        attachments?.copy(pageId, name)
    }

    /** Saves the note out as markdown, with its formulas computed. */
    fun export() {
        val exporter = exporter ?: return
        val state = _state.value
        if (!state.printable) {
            return
        }
        // The shown text already holds every keystroke; flushing only puts it on disk as well.
        flush()
        exporter.save(
            NoteFiles.markdownName(state.title),
            NoteFormulas.computed(state.text, NoteFormulas.year(wallClock.epochMillis())),
        )
    }

    /** Prints the note, with its formulas computed. */
    fun print() {
        val printer = printer ?: return
        val state = _state.value
        if (!state.printable) {
            return
        }
        val html = NoteHtml.document(
            state.title,
            NoteFormulas.computed(state.text, NoteFormulas.year(wallClock.epochMillis())),
        )
        scope.launch { print(printer, html) }
    }

    /** Saves a pending edit at once instead of waiting for the autosave. */
    fun flush() {
        val (id, text) = dirty ?: return
        saving?.cancel()
        dirty = null
        scope.launch { store(id, text) }
    }

    /**
     * Makes a page from [text] in the open page's group. It is named by [title], else by the
     * first top heading, else untitled.
     */
    suspend fun create(title: String, text: String): Page? {
        if (!access.allows(WriteAction.CREATE)) {
            return null
        }
        // The title wins, then the first top heading, then untitled, each used only when
        // Pages.title yields a name for it.
        val first = NoteDocument.parse(text).blocks.firstOrNull { it.kind == BlockKind.H1 }
        val heading = first?.plain.orEmpty()
        val name = Pages.title(title)
            ?: Pages.title(heading)
            ?: NoteStrings.UNTITLED
        return pages.create(
            name,
            NoteKinds.of(text) ?: PageKind.PLAIN,
            _state.value.groupId,
            text,
            wallClock.epochMillis(),
        )
    }

    private fun addFiles(paths: List<String>, place: NotePlace) {
        // A locked note takes no attachments, dropped or pasted ones included.
        if (_state.value.locked) return
        val store = attachments ?: return
        val pageId = _state.value.pageId ?: return
        scope.launch { AddFilesAction(store, pageId, paths, this@NotePresenter, place).run() }
    }

    internal fun insert(place: NotePlace, added: String) {
        val state = _state.value
        if (state.pageId == null || !state.loaded) {
            return
        }
        replace(NoteLines.place(state.text, place, added))
    }

    /** Reads every other page and learns templates from them. */
    suspend fun templates(): List<NoteTemplate> {
        val current = _state.value.pageId
        // Reads the text of every other page one after another, so the cost grows with the number
        // of pages.
        val others = known.filter { it.id != current }
            .map { page -> page to pages.text(page.id).orEmpty() }
        return NoteTemplates.learn(others)
    }

    /** Secures the open page. With no PIN yet, asks for one. */
    fun lockNote() {
        val locks = locks ?: return
        val state = _state.value
        if (state.pageId == null || state.locked || !state.loaded || !locks.state.value.available) {
            return
        }
        // A configured device locks under its PIN, asking for it when the session is locked.
        if (locks.state.value.configured && !locks.state.value.legacy) {
            if (!locks.state.value.unlocked) {
                _state.update { it.copy(prompt = LockPrompt.LOCK, lockError = null) }
                return
            }
            sealCurrent()
            return
        }
        // Set the PIN first, then seal the page under it once the user has typed it.
        pinForm?.start(if (locks.state.value.legacy) NotePinMode.CHANGE else NotePinMode.CREATE)
        _state.update { it.copy(prompt = LockPrompt.CREATE, lockError = null) }
    }

    /**
     * Secures [pageId]: at once when it is the open, loaded page, otherwise as soon as it
     * loads.
     */
    fun lockPage(pageId: Long) {
        val state = _state.value
        // Deferred until the page is open and loaded. follow keeps the request only for this page.
        if (state.pageId != pageId || !state.loaded) {
            lockAfterLoad = pageId
        } else {
            lockAfterLoad = null
            lockNote()
        }
    }

    /** Asks to open a hidden locked note. */
    fun openLocked() {
        _state.update { state ->
            if (!state.hidden) state else state.copy(prompt = LockPrompt.OPEN, lockError = null)
        }
    }

    /** Drops a prompt, a form included, back to the locked note. */
    fun cancelPrompt() {
        // Only the create prompt has a PIN form running to cancel.
        if (_state.value.prompt == LockPrompt.CREATE) {
            pinForm?.cancel()
        }
        _state.update { it.copy(prompt = null, lockBusy = false, lockError = null) }
    }

    /** Unlocks with [pin] and retries the act the prompt was blocking. */
    fun submitPin(pin: String) {
        unlockWith(ErrorKind.WRONG_PASSWORD) { locks ->
            val id = _state.value.pageId
            // The sealed text goes along only when opening a hidden note. Other prompts unlock the
            // session alone.
            val sealed = if (_state.value.prompt == LockPrompt.OPEN && id != null) {
                pages.rawText(id)
            } else {
                null
            }
            locks.unlock(pin, sealed)
        }
    }

    /** Reports each broken formula on the open page once. */
    fun formulaProblems(formulas: Set<String>) {
        val id = _state.value.pageId ?: return
        // add is false for a pair already seen, so each formula on each page is reported once for
        // the presenter's life.
        formulas.filter { reportedFormulas.add(id to it) }.forEach {
            analytics.track(AnalyticsEvent.AppError(ErrorArea.FORMULA, ErrorKind.INVALID_INPUT))
        }
    }

    private val reportedFormulas = mutableSetOf<Pair<Long, String>>()

    /** Unlocks with Touch ID in place of the PIN, retrying the blocked act on success. */
    fun useTouchId() {
        unlockWith(ErrorKind.BIOMETRY) { locks -> locks.unlockWithTouchId() }
    }

    /** Takes the lock off, keeping what the note said. */
    fun removeLock() {
        val state = _state.value
        val pageId = state.pageId ?: return
        // Only a locked note that is visible and loaded can be opened up, since the plain text
        // written is what is shown.
        if (!state.locked || state.hidden || !state.loaded) {
            return
        }
        // The text still in hand becomes the open note again, so settle anything typed first.
        flush()
        scope.launch {
            // Written unsealed. The note counts as unlocked only if the write succeeds.
            if (pages.saveRaw(pageId, state.text, false, wallClock.epochMillis())) {
                _state.update { it.copy(locked = false) }
            }
        }
    }

    /** Locks the session again, saving a pending edit first. */
    fun lockAgain() {
        val locks = locks ?: return
        // The pending edit is handed to relock instead of the autosave, which is cancelled here.
        val pending = dirty
        saving?.cancel()
        dirty = null
        scope.launch { lockAgain(pending, locks) }
    }

    /** Runs [attempt] against the locks for the open prompt, reporting [refused] when it fails. */
    private fun unlockWith(refused: ErrorKind, attempt: suspend (NoteLocks) -> Boolean) {
        val locks = locks ?: return
        val prompt = _state.value.prompt ?: return
        // One attempt at a time. A tap while one runs is ignored.
        if (_state.value.lockBusy) {
            return
        }
        _state.update { it.copy(lockBusy = true, lockError = null) }
        scope.launch { UnlockWithAttempt(refused, this@NotePresenter, prompt, attempt, locks).unlock() }
    }

    /** Seals the open note under the session key. */
    internal fun sealCurrent() {
        val locks = locks ?: return
        val state = _state.value
        val pageId = state.pageId ?: return
        // A pending autosave is dropped; the note seals what is shown now.
        saving?.cancel()
        dirty = null
        scope.launch { sealCurrent(locks, state, pageId) }
    }

    internal suspend fun store(pageId: Long, text: String) = disk.withLock { write(pageId, text) }

    private suspend fun write(pageId: Long, text: String) {
        val locked = _state.value.locked && _state.value.pageId == pageId
        // Both checks: an open locked page writes sealed, and so does one the list says is.
        if (locked || (known.find { it.id == pageId } ?: pages.page(pageId))?.locked == true) {
            val locks = locks ?: return
            val sealed = locks.seal(text) ?: return
            pages.saveRaw(pageId, sealed, true, wallClock.epochMillis())
            return
        }
        // Read before saving, so edited gets the previous text, and only when the save actually
        // changed it.
        val before = pages.text(pageId).orEmpty()
        pages.save(pageId, text, wallClock.epochMillis())
        if (before != text) {
            edited(pageId, before)
        }
        // The kind only changes when the text implies one, and it is only written when it differs
        // from the stored kind.
        val kind = NoteKinds.of(text) ?: return
        val current = known.find { it.id == pageId } ?: pages.page(pageId)
        if (current?.kind == kind) {
            return
        }
        pages.setKind(pageId, kind)
    }

    private fun schedule(pageId: Long, text: String) {
        dirty = pageId to text
        saving?.cancel()
        saving = scope.launch {
            delay(saveDelayMs)
            // Only the newest edit saves. A flush, replace, seal or later keystroke clears or
            // replaces dirty while the delay runs, and then this stale save does nothing.
            if (dirty == pageId to text) {
                // Cleared before the write so a flush cannot save the same text twice, and so
                // refresh sees nothing pending once the save has begun.
                dirty = null
                store(pageId, text)
            }
        }
    }

    /** Clears the flash after [flashMs] unless a newer flash replaced it. */
    private fun fade(lines: Set<Int>) {
        // A newer flash supersedes the timer of the one before it.
        clearing?.cancel()
        clearing = scope.launch {
            delay(flashMs)
            // The flash is cleared only if it is still this set, so a later flash of other lines
            // survives.
            _state.update { if (it.flash == lines) it.copy(flash = emptySet()) else it }
        }
    }

    companion object {
        /**
         * Settings key holding whether the slash tip was dismissed.
         */
        const val SLASH_TIP_DISMISSED = "notes.slash_tip.dismissed"
    }
}
