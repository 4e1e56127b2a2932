/*
 * Renders the chat page of a CastViewModel: a roster line with Clear, a scrolling list of lines,
 * three chips choosing the target, and a field with Send. The chat and participants flows are
 * collected as Compose state, while the target and draft survive configuration changes through
 * rememberSaveable. ChatBubble places and colours each line by whether it is mine and adds a
 * receipt label to own lines.
 */
package com.dalvevel.templecast.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.CastViewModel

/** The chat timeline with its receipts, the roster, a target, the message field, send and clear. */
@Composable
fun MessagesScreen(model: CastViewModel) {
  val chat by model.chat.collectAsState()
  val people by model.participants.collectAsState()
  // Holds a chip key, "all", "pc" or "messenger", passed to sendChat as is; it is not reset after
  // sending, so the next message goes to the same target.
  var to by rememberSaveable { mutableStateOf("all") }
  var text by rememberSaveable { mutableStateOf("") }
  val list = rememberLazyListState()
  // Every line on screen counts as seen; new lines scroll into view.
  LaunchedEffect(chat) {
    // The effect is keyed on the list value, so each new list cancels a scroll still running and
    // starts over; the emptiness check keeps the scroll off index -1.
    model.markChatSeen()
    if (chat.isNotEmpty()) list.animateScrollToItem(chat.lastIndex)
  }

  Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // ifEmpty applies to the joined names, not the prefix, so an empty roster reads "Here:
      // nobody"; two people read like "Wall (pc), M1 (messenger)".
      Text(
        "Here: " + people.joinToString { "${it.name} (${it.role})" }.ifEmpty { "nobody" },
        Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
      )
      TextButton(onClick = { model.clearChat() }) { Text("Clear") }
    }
    // weight(1f) gives the list the height the other rows leave, so the chips and input stay at
    // the bottom.
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), list, verticalArrangement = Arrangement.spacedBy(6.dp)) {
      items(chat) { ChatBubble(it) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      for ((key, label) in listOf("all" to "All", "pc" to "PCs", "messenger" to "Messengers")) {
        FilterChip(to == key, { to = key }, label = { Text(label) })
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Message") })
      // A blank message is not sent and the field keeps what was typed.
      Button(onClick = { if (text.isNotBlank()) { model.sendChat(text, to); text = "" } }) { Text("Send") }
    }
  }
}

@Composable
private fun ChatBubble(line: CastRuntime.ChatLine) {
  val mine = line.mine
  Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
    Text(line.sender, style = MaterialTheme.typography.labelSmall)
    Surface(
      shape = MaterialTheme.shapes.medium,
      color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) { Text(line.text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) }
    // Delivered and read marks on the hub's own lines.
    if (mine) {
      Text(
        when {
          // readBy is checked first, so a line both delivered and read shows "✓✓ read"; one entry
          // in either set is enough.
          line.readBy.isNotEmpty() -> "✓✓ read"
          line.deliveredBy.isNotEmpty() -> "✓ delivered"
          else -> "sent"
        },
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }
}
