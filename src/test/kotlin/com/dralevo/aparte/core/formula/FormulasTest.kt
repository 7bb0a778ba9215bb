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

    @Test
    fun `a conditional sum at the foot of its column tests the other rows`() {
        val note = """
            | Item | Valor |
            |---|---|
            | Canetas | 6 |
            | Blocos | 20 |
            | Clipes | 3 |
            | Acima de 5 | =SOMASE(Valor; Valor > 5) |
        """.trimIndent()
        val out = Formulas.computed(note).lines()
        assertTrue(out[5].trimEnd().endsWith("| 26 |"), out[5])
    }

    @Test
    fun `dates compare by the calendar in a criterion and in a test`() {
        val note = """
            | Data | Valor |
            |---|---|
            | 15/03 | 10 |
            | 02/04 | 20 |

            Desde abril: {=SOMASE(Data; ">=01/04"; Valor)} e {=SOMASE(Valor; Data >= "01/04")}
        """.trimIndent()
        assertEquals("Desde abril: 20 e 20", Formulas.computed(note).lines()[5])
    }
}
