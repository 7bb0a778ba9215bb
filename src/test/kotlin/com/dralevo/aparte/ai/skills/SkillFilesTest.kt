/*
 * Checks that skills, meeting types, agents and templates load from their markdown files. Built-in
 * skills and types are checked for every app language. Custom ones are read from in-memory
 * folders, where a broken file is listed with its problems instead of loading. An agent draft
 * round-trips through its file format, and templates are installed, looked up by name and saved,
 * with their front matter checked.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.storage.AgentDraft
import com.dralevo.aparte.core.storage.AgentScope
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.StoredAgent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class SkillFilesTest {
    @Test
    fun `skills, types, assistants and templates read from their files, and the built-in ones load`() = runBlocking {
        // Every language must provide the summary skill and at least one meeting type.
        for (language in AppLanguage.entries) {
            assertNotNull(BuiltInSkills.source.skill(BuiltInSkills.SUMMARY, language))
            assertTrue(BuiltInTypes.source.types(language).isNotEmpty())
        }

        // The starting files of a new skill and type are valid; a broken file is reported, not loaded.
        val skills = MemoryFolder("mine.md" to Templates.skill(AppLanguage.EN), "broken.md" to "---\nid: broken\n---\n")
        val custom = Customizations(skills, MemoryFolder("meeting.md" to Templates.type(AppLanguage.EN)))
        assertEquals("My skill", custom.skills.skill("my-skill", AppLanguage.EN)?.name)
        assertEquals("My meeting type", custom.types.type("my-type", AppLanguage.EN).name)
        // The broken file still appears among the entries, but with a non-empty list of problems.
        assertTrue(custom.entries(CustomKind.SKILL, AppLanguage.EN).single { it.id == "broken" }.problems.isNotEmpty())

        val draft = AgentDraft("Coach", "Gives feedback", "Be brief and kind.", "/coach", scope = AgentScope.MEETING)
        // Writing a draft and reading it back gives an equal draft; the second argument is a blank
        // draft.
        assertEquals(draft, assertIs<AgentRead.Read>(AgentFile.read(AgentFile.write(draft), AgentDraft("", "", "", null))).draft)
        val agent = AgentSkills.from(stored(draft))
        // An agent built from a stored row reads the whole meeting and uses its instructions as
        // the system text.
        assertEquals(SkillWindow.All, agent.window)
        assertEquals("Be brief and kind.", agent.system)

        val library = TemplateLibrary(MemoryFolder())
        TemplateExamples(library, SqlAssistantStore(Drivers.inMemory(), Dispatchers.IO)).install(AppLanguage.EN)
        val interview = assertNotNull(library.named("Interview"))
        assertTrue("Skills" in interview.sections)
        assertNotNull(TemplateDemos.builtIn.of("Interview"))
        // Front matter with no type cannot be named, so save returns NO_NAME and stores nothing.
        assertEquals(listOf(TemplateStrings.NO_NAME), library.save(null, "---\nsummary: x\n---\n# Note\n"))
        // With a type the save reports no problems. The lookup below finds it under "journal", and
        // its sections come from the ## headings, here only Mood.
        assertEquals(emptyList(), library.save(null, "---\ntype: Journal\ngroup: Personal organization\n---\n# Journal\n\n## Mood\n"))
        assertEquals(listOf("Mood"), library.named("journal")?.sections)
    }

    /**
     * Copies the draft into a stored agent row with id 7; the other positional values are fixed.
     */
    private fun stored(draft: AgentDraft) = StoredAgent(
        7, draft.name, draft.description, draft.instructions, draft.command, null, null, draft.scope,
        draft.maxOutputTokens, true, 1, 1L, 1L,
    )
}
