package com.dralevo.aparte.app.desktop.fake

/** Shorthands for seed data with its pt and en text inline. */
private fun line(speaker: Int, pt: String, en: String) = FakeLine(speaker, Bi(pt, en))

private fun note(line: Int, pt: String, en: String) = FakeNote(line, Bi(pt, en))

/**
 * The evidence numbers keep their given order; passing none gives an empty list.
 */
private fun decision(pt: String, en: String, vararg evidence: Int) =
    FakeDecision(Bi(pt, en), evidence.toList())

private fun task(pt: String, en: String, owner: Bi, due: Bi, vararg evidence: Int) =
    FakeTask(Bi(pt, en), owner, due, evidence.toList())
