/*
 * Turns picker options into menu items where a click passes the option's index to onSelect and the
 * item at the selected index is checked. With fewer than two distinct group names the options stay
 * a flat list. Otherwise each named group becomes one submenu, and ungrouped options stay
 * top-level in their original order.
 */
package com.dralevo.aparte.ui.designsystem

object PickerMenus {
    /**
     * Null groups aren't counted, so options like [A, A, null] still produce a flat list.
     */
    fun grouped(options: List<PickerOption>): Boolean = options.mapNotNull { it.group }.distinct().size > 1

    fun items(
        options: List<PickerOption>,
        selected: Int,
        onSelect: (Int) -> Unit,
    ): List<MenuItem> =
        if (!grouped(options)) {
            options.mapIndexed { index, option ->
                MenuItem(
                    text = option.text,
                    checked = index == selected,
                    tag = option.tag,
                    onClick = { onSelect(index) },
                )
            }
        } else {
            val seen = mutableSetOf<String>()
            val groups = mutableListOf<MenuItem>()
            options.forEachIndexed { index, option ->
                val name = option.group
                if (name == null) {
                    groups.add(MenuItem(option.text, index == selected, tag = option.tag, onClick = { onSelect(index) }))
                    return@forEachIndexed
                }
                // Each group becomes one submenu, placed where its first member appears.
                if (seen.add(name)) {
                    val members =
                        options.withIndex()
                            .filter { it.value.group == name }
                            .map { member ->
                                MenuItem(
                                    text = member.value.short,
                                    checked = member.index == selected,
                                    tag = member.value.tag,
                                    onClick = { onSelect(member.index) },
                                )
                            }
                    // The group item is checked when any member is; separated is set only on the
                    // first group, and only when ungrouped items come before it, since seen then
                    // has size one.
                    groups += MenuItem(name, members.any { it.checked }, separated = groups.isNotEmpty() && seen.size == 1, submenu = members)
                }
            }
            groups
        }
}
