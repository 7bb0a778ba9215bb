/*
 * Keeps the list of files picked for a chat message before it is sent, and reads each file in the
 * background. add gives each path a key and checks its kind and the limit. It then either records
 * a failure right away or appends a READING entry and launches a read. The read's outcome replaces
 * that entry by key. Image bytes go into images, jobs holds running reads, and both maps are keyed
 * like the state list. chosen and take turn the useful entries into ChatFile values; clear and
 * remove cancel reads and drop bytes along with entries.
 */
package com.dralevo.aparte.ui.assistant

import com.dralevo.aparte.ai.llm.AttachmentKind
import com.dralevo.aparte.ai.llm.LlmAttachment
import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.core.documents.FileKind
import com.dralevo.aparte.core.documents.FileKinds
import com.dralevo.aparte.core.documents.FileProblem
import com.dralevo.aparte.core.documents.FileRead
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.FileText
import com.dralevo.aparte.core.documents.LocalFiles
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Files picked on the chat bar but not sent yet, and filling up as each one is read. */
class ChatAttachments(
    private val files: LocalFiles?,
    internal val reader: FileReader,
    private val scope: CoroutineScope,
    private val limit: Int = 5,
) {
    /**
     * Entries stay in the order they were added, and their keys are unique, so lookups and
     * replacements go by key and not by position.
     */
    private val _state = MutableStateFlow<List<PendingFile>>(emptyList())

    /** Files waiting to be sent, each with where its reading stands. */
    val state: StateFlow<List<PendingFile>> = _state.asStateFlow()

    /** Whether this platform can open a picker at all. */
    val canPick: Boolean get() = files != null

    /** Any file still being read. */
    val reading: Boolean get() = _state.value.any { it.status == AttachStatus.READING }

    /** Open the picker, read whatever came back, and reject singly what can't be used. */
    fun pick() {
        val source = files ?: return
        // A picker that returns null ends the coroutine without touching the list.
        scope.launch { add(source.pick() ?: return@launch) }
    }

    /**
     * Read a batch of files. Returns false when there is no picker or no paths were given;
     * otherwise every path is listed, failed or being read, and true is returned.
     */
    fun add(paths: List<String>): Boolean {
        val source = files ?: return false
        if (paths.isEmpty()) return false
        for (path in paths) {
            val name = source.name(path)
            // A key is used up even by an entry that fails at once, so keys grow with each path
            // and never repeat.
            val key = next++
            val kind = FileKinds.of(name)
            // Only READING and READY entries count toward the limit. For example, with a limit of
            // 5, four ready files and one failed file give 4, so one more file is still read.
            val taken = _state.value.count { it.status != AttachStatus.FAILED }
            when {
                // Kind is checked first, so an unsupported file reports UNSUPPORTED even when the
                // limit is already full.
                kind == null -> fail(key, name, null, FileProblem.UNSUPPORTED)
                taken >= limit -> fail(key, name, kind, FileProblem.TOO_MANY)
                else -> read(key, name, kind, path, source)
            }
        }
        return true
    }

    fun remove(key: Int) {
        // The job is null once its read has finished, so only a running read is cancelled.
        jobs.remove(key)?.cancel()
        images.remove(key)
        _state.update { list -> list.filterNot { it.key == key } }
    }

    fun toggleImage(key: Int) {
        _state.update { list ->
            list.map { file ->
                if (file.key != key || !file.canSendImage) file
                else file.copy(sendImage = !file.sendImage)
            }
        }
    }

    /** What a send carries right now. */
    fun chosen(): List<ChatFile> =
        _state.value.filter { it.useful }.mapNotNull { pending ->
            val file = pending.file ?: return@mapNotNull null
            // If no bytes were kept, image returns null and the file goes without its image.
            val image = if (pending.sendImage) image(pending, file) else null
            ChatFile.of(file, image)
        }

    /**
     * The snapshot is taken before clearing, so the list it returns does not change afterwards.
     */
    fun take(): List<ChatFile> = chosen().also { clear() }

    fun clear() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        images.clear()
        _state.value = emptyList()
    }

    /**
     * clear does not reset this counter, so keys stay unique across sends.
     */
    private var next: Int = 0

    private val images: MutableMap<Int, ByteArray> = mutableMapOf()

    private val jobs: MutableMap<Int, Job> = mutableMapOf()

    private fun image(pending: PendingFile, file: FileText): LlmAttachment? {
        val data = images[pending.key] ?: return null
        val type = FileKinds.sendable(file.name) ?: return null
        return LlmAttachment(file.name, AttachmentKind.IMAGE, type, Base64.encode(data))
    }

    private fun fail(key: Int, name: String, kind: FileKind?, problem: FileProblem) {
        _state.update { list -> list + PendingFile(key, name, kind, AttachStatus.FAILED, problem = problem) }
    }

    // Only the bytes of images that could be sent to a model are kept after reading.
    private fun read(key: Int, name: String, kind: FileKind, path: String, source: LocalFiles) {
        // The READING entry goes in before the coroutine starts, so the settle step always has an
        // entry to replace unless the file is removed in the meantime.
        _state.update { list -> list + PendingFile(key, name, kind, AttachStatus.READING) }
        jobs[key] = scope.launch {
            val result = try {
                val size = source.size(path)
                when {
                    size == null -> FileRead.Failed(name, kind, FileProblem.UNREADABLE)
                    // This limit is 20 MiB (20 × 1024 × 1024 bytes).
                    size > 20_971_520L -> FileRead.Failed(name, kind, FileProblem.TOO_BIG)
                    else -> {
                        val bytes = source.bytes(path)
                        if (bytes == null) {
                            FileRead.Failed(name, kind, FileProblem.UNREADABLE)
                        } else {
                            val read = reader.read(name, bytes)
                            // Bytes are stored before settling, because settled sets canSendImage
                            // from whether the key is in images.
                            keep(key, read, bytes)
                            read
                        }
                    }
                }
            } catch (failed: CancellationException) {
                // Rethrown so a cancelled read stops, instead of being caught below and shown as
                // UNREADABLE.
                throw failed
            } catch (failed: Exception) {
                FileRead.Failed(name, kind, FileProblem.UNREADABLE)
            }
            jobs.remove(key)
            // After remove or clear, no entry has this key any more, so the update changes
            // nothing.
            _state.update { list -> list.map { if (it.key == key) it.settled(result) else it } }
        }
    }

    private fun keep(key: Int, read: FileRead, bytes: ByteArray) {
        val file = (read as? FileRead.Read)?.file ?: return
        if (sendable(file, bytes.size.toLong())) {
            images[key] = bytes
        }
    }

    private fun PendingFile.settled(result: FileRead): PendingFile = when (result) {
        is FileRead.Read ->
            // `sendImage` keeps the value it had.
            copy(status = AttachStatus.READY, file = result.file, canSendImage = key in images)
        is FileRead.Failed ->
            copy(status = AttachStatus.FAILED, problem = result.problem)
    }

    private fun sendable(file: FileText, size: Long): Boolean =
        file.kind == FileKind.IMAGE &&
            file.empty &&
            size <= 5_242_880L &&
            FileKinds.sendable(file.name) != null

    companion object {
        /** One line describing where a file stands. */
        fun summary(file: PendingFile): String = when (file.status) {
            AttachStatus.READING -> AttachStrings.READING
            // A failed entry with no problem set is shown as UNREADABLE.
            AttachStatus.FAILED -> AttachStrings.problem(file.problem ?: FileProblem.UNREADABLE, file.kind)
            AttachStatus.READY -> AttachStrings.ready(file)
        }
    }
}
