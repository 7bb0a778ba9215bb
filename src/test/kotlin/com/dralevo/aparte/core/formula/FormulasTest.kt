package com.dralevo.aparte.core.formula

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FormulasTest {
    @Test
    fun `a note table's formulas are computed and written back`() {
        val note = """
            | Item | Qty | Price | Total |
            |---|---|---|---|
            | Pens | 3 | 2 | =Qty*Price |
            | Pads | 4 | 5 | =Qty*Price |
            |  |  |  | **=SUM(Total)** |
        """.trimIndent()
        val out = Formulas.computed(note).lines()
        assertTrue(out[2].trimEnd().endsWith("| 6 |"), out[2])
        assertTrue(out[3].trimEnd().endsWith("| 20 |"), out[3])
        assertTrue(out[4].trimEnd().endsWith("| **26** |"), out[4])
        assertEquals(emptyList(), Formulas.problems(note))
    }
}
