package com.dralevo.aparte.core.session

/** A closed sentence: id and audio sample bounds. */
class SentenceBounds(val id: Long, val startSample: Long, val endSample: Long)
