package com.dralevo.aparte.ai.skills

/** A saved template: its id, name and text, with the parts read from the text. */
data class SavedTemplate(
  val id: String,
  val name: String,
  val text: String,
) {
  /**
   * Derived on every read from text and left out of equals, hashCode and copy.
   */
  val sections: List<String>
    get() = TemplateLibrary.sections(text)

  val summary: String?
    get() = TemplateLibrary.summary(text)

  val group: String?
    get() = TemplateLibrary.group(text)

  val entry: TemplateEntry
    get() = TemplateEntry(id, name, summary, sections, group)
}
