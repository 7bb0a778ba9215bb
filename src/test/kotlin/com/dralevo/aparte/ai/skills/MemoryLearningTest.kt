/*
 * Checks two memory learners against an AiWorld. MemoryLearning takes a scripted answer holding
 * the new memory text and its change. It writes the text to the memory file in an in-memory folder
 * and keeps the previous text as an update. An answer without the change field leaves the file and
 * the updates untouched. FolderMemoryLearning then turns two plain pages filed in one group into
 * that group's memory, using the world's providers.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.storage.PageKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MemoryLearningTest {
    @Test
    fun `a learned fact lands in MEMORY_md with its change, and a folder's notes become its memory`() = runBlocking {
        AiWorld().use { world ->
            world.connect()
            val files = MemoryFolder(UserMemory.FILE to "## People and groups")
            // load reads the starting file first, so the update below records its text as before.
            val memory = UserMemory(files, world.store, world.clock).also { it.load() }
            val meeting = world.meeting()
            val model = Scripted("""{"memory": "## People and groups\n- Bruno (payments)", "change": "+ Bruno works on payments"}""")
            val learning = MemoryLearning(
                memory, world.meetings, world.store, world.store, world.store, world.store,
                mapOf(ProviderKind.OPENAI_COMPATIBLE to model), world.clock, world.format,
            )

            assertEquals("+ Bruno works on payments", learning.named(meeting)?.change)
            assertEquals("## People and groups\n- Bruno (payments)", files.read()[UserMemory.FILE])
            // The update's before holds the heading the folder started with.
            assertEquals("## People and groups", memory.state.value.updates.single().before)
            // An answer off the schema changes nothing.
            model.answer = """{"memory": "## People"}"""
            assertNull(learning.named(meeting))
            // The failed answer added no update; the first one is still the only one.
            assertEquals(1, memory.state.value.updates.size)

            // The group is the folder whose notes the folder learner reads.
            val group = world.groups.create("Payments", world.now)!!
            world.pages.create("Bank", PageKind.PLAIN, group, "The contract with the bank is due on Friday.", world.now)
            world.pages.create("Launch", PageKind.PLAIN, group, "The new app launches in March.", world.now)
            val folders = FolderMemoryLearning(
                world.folderMemories, world.groups, FolderSources(world.meetings, world.pages, world.store, world.format),
                memory, world.store, world.store, world.store, world.providers, world.clock,
            )
            // With one folder holding notes, pass is expected to report 1.
            assertEquals(1, folders.pass())
            assertTrue(world.folderMemories.memory(group)!!.text.isNotBlank())
        }
    }
}
