package com.dralevo.aparte.ai.skills

/** A [FileFolder] that keeps its files in memory instead of on disk. */
class MemoryFolder(vararg initial: Pair<String, String>) : FileFolder {
  val files = initial.toMap().toMutableMap()

  /**
   * Returns a new read-only copy, so later writes do not change a map already handed out.
   */
  override fun read() = files.toMap()

  override fun write(name: String, text: String) {
    files[name] = text
  }

  override fun delete(name: String) {
    files.remove(name)
  }

  override fun clear() {
    files.clear()
  }
}
