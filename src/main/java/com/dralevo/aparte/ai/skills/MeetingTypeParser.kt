/*
 * Turns a header-plus-body text into a MeetingType by splitting it with HeaderFile and checking
 * each header key in turn, adding every failure to one shared problems list. Only after all keys
 * are checked does it throw SkillFormatException with the whole list. The trimmed body becomes the
 * context.
 */
package com.dralevo.aparte.ai.skills

/**
 * Parses a reference file into a [MeetingType]. It collects every
 * problem in the file before throwing, so a bad file reports once.
 */
object MeetingTypeParser {

    /** `skills: *` selects every registered skill. */
    const val ALL = "*"

    /**
     * "sales-call" matches, while "Sales" and "2x" do not.
     */
    private val ID = Regex("^[a-z][a-z0-9-]*$")

    fun parse(file: String, text: String): MeetingType {
        val (header, body) = HeaderFile.split(file, text)
        val problems = mutableListOf<String>()

        // An absent or empty key is recorded as missing, and an empty string is returned so that
        // checking goes on.
        fun required(key: String): String =
            header[key].orEmpty().ifEmpty {
                problems += "missing $key"
                ""
            }

        val id = required("id").also {
            if (it.isNotEmpty() && !it.matches(ID)) problems += "invalid id: $it"
        }
        // "3" gives 3. "0" or "abc" gives null and "invalid version", and an absent key reports
        // only "missing version".
        val version = header["version"]?.toIntOrNull()?.takeIf { it > 0 }
        when {
            header["version"] == null -> problems += "missing version"
            version == null -> problems += "invalid version"
        }
        val name = required("name")
        val description = required("description")

        // Skill ids follow the same rule as the type id.
        val raw = header["skills"]?.trim()
        val skills = when {
            raw.isNullOrEmpty() -> {
                problems += "missing skills"
                null
            }
            // "*" yields null like a missing value, but records no problem.
            raw == ALL -> null
            else -> raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .also { ids ->
                    ids.filterNot { it.matches(ID) }
                        .forEach { problems += "invalid skill id: $it" }
                    // "a,b,a" reports "repeated skill: a" once.
                    ids.groupBy { it }.filterValues { it.size > 1 }.keys
                        .forEach { problems += "repeated skill: $it" }
                }
        }

        val interview = when (header["interview"]) {
            null, "false" -> false
            "true" -> true
            else -> {
                problems += "invalid interview: ${header["interview"]}"
                false
            }
        }

        if (problems.isNotEmpty()) throw SkillFormatException(file, problems)
        // version is non-null here, since a null version always added a problem.
        return MeetingType(
            id = id,
            version = version!!,
            name = name,
            description = description,
            skills = skills,
            context = body.trim(),
            interview = interview,
        )
    }
}
