package com.dralevo.aparte.feature.settings

// On-device providers first, then hosted ones.
internal class ProviderPickerComparator : Comparator<ProviderRow> {
    /**
     * Negated because false sorts before true; rows of equal kind compare 0.
     */
    override fun compare(a: ProviderRow, b: ProviderRow): Int = compareValues(!a.slot.kind.onDevice, !b.slot.kind.onDevice)
}
