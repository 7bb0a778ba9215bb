package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.library.LibraryStrings
import com.dralevo.aparte.ui.designsystem.SearchField

// Sidebar: a search field above the scrollable list of prototype sections.
@Composable
private fun Sidebar(state: PrototypeState, modifier: androidx.compose.ui.Modifier) {
  Column(modifier = modifier) {
    SearchField(
      value = state.query,
      onValueChange = { state.query = it },
      placeholder = LibraryStrings.SEARCH,
      modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
    )
    // Not remembered, so this is rebuilt whenever Sidebar recomposes, and a query edit refilters
    // it straight away.
    val sections = PrototypeSections.of(state.meetings, state.groups, state.placement, state.query)
    // weight(1f) gives the list the height left under the search field, so the list scrolls
    // instead of growing past the column.
    LazyColumn(
      modifier = Modifier.weight(1f).fillMaxWidth().testTag("proto-list").padding(horizontal = 6.dp),
    ) {
      sections.forEach { section ->
        item { SectionHeader(section.title) }
        // Keys keep scroll position and row state tied to the same group when filtering changes
        // the list. Sample rows use the same "sample-$i" string that a click stores as
        // selectedKey.
        itemsIndexed(section.items, key = { i, g -> if (g.sample) "sample-$i" else g.meeting?.id?.value ?: "g-${g.title}-$i" }) { i, group ->
          GroupRow(
            group = group,
            selectedId = state.selectedId,
            displayTitle = PrototypeSections.displayTitle(group.title),
            onClick = { state.selectedKey = if (group.sample) "sample-$i" else group.meeting!!.id.value },
          )
        }
      }
    }
  }
}
