package com.dralevo.aparte.core.vad

/** Un segmento de voz tal como lo entrega el motor VAD subyacente, con inicio relativo al flujo alimentado. */
class RawSpeech(val start: Long, val samples: FloatArray)
