/*
 * Builds the home and settings screens from CastViewModel flows, with Page and Heading as shared
 * layout pieces. HomeScreen collects its flows as state and redraws when any of them changes; each
 * saved PC's status comes from the live collection and the error map, both looked up by a
 * "host:port" key. Tapping a found or known PC stores it in pairing, which opens a dialog that
 * sends the typed code to pairWith. AddPc keeps its own field state and calls addPc or
 * addPcFromLink, and SettingsScreen writes the device name and theme through setString under fixed
 * keys.
 */
package com.dalvevel.templecast.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvevel.templecast.net.PcEndpoint
import com.dalvevel.templecast.state.CastViewModel

/** A scrolling column of the screen's sections, 16 dp apart. */
@Composable
internal fun Page(content: @Composable () -> Unit) = Column(
  Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
  verticalArrangement = Arrangement.spacedBy(12.dp),
) { content() }

@Composable
internal fun Heading(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

/**
 * The link state, sharing, the idle image, the saved, found and known PCs, adding a PC and the
 * "How to use" card.
 */
@Composable
fun HomeScreen(model: CastViewModel) {
  val started by model.started.collectAsState()
  val conn by model.connection.collectAsState()
  val advertised by model.advertisedName.collectAsState()
  val sharing by model.sharing.collectAsState()
  val status by model.streamStatus.collectAsState()
  val saved by model.savedPcs.collectAsState()
  val live by model.pcConnected.collectAsState()
  val errors by model.pcErrors.collectAsState()
  val found by model.discoveredPcs.collectAsState()
  val known by model.knownPcs.collectAsState()
  // The found or known PC being paired; its code is asked in a dialog.
  var pairing by remember { mutableStateOf<PcEndpoint?>(null) }

  Page {
    ElevatedCard(Modifier.fillMaxWidth()) {
      Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Heading(if (started) "Hub running" else "Hub stopped")
        Text("Clients: ${conn.connectedClients} · Health: ${conn.health}")
        // The line shows when either part is set; trim only cuts the ends, so a name "Wall" with
        // an empty IP gives "PC: Wall" without a trailing space.
        if (conn.pcName.isNotEmpty() || conn.pcIp.isNotEmpty()) Text("PC: ${conn.pcName} ${conn.pcIp}".trim())
        // advertised is nullable, so this line is left out until a name arrives.
        advertised?.let { Text("Advertised as $it") }
        Text("Share: $status")
      }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Start is disabled while sharing, but Stop stays enabled in every state.
      Button(onClick = { model.startShare() }, enabled = !sharing) {
        ButtonContents.playIcon(this)
        Spacer(Modifier.width(8.dp))
        Text("Start Share")
      }
      OutlinedButton(onClick = { model.stopShare() }) {
        ButtonContents.stopIcon(this)
        Spacer(Modifier.width(8.dp))
        Text("Stop")
      }
    }
    OutlinedButton(onClick = { model.showIdle() }, content = ButtonContents.showIdleImageLabel)

    Heading("Saved PCs")
    if (saved.isEmpty()) Text("None yet. Pick a found PC or add one below.")
    for (pc in saved) {
      // This key must match the strings held in live and in errors, or every PC shows
      // "Connecting…".
      val key = "${pc.host}:${pc.port}"
      // Connected wins over a stored error, so a key in both shows "Connected"; an error shows its
      // message verbatim, and getValue cannot throw since that branch is reached only after a
      // non-null lookup.
      val state = when {
        key in live -> "Connected"
        errors[key] != null -> errors.getValue(key)
        else -> "Connecting…"
      }
      ListItem(
        headlineContent = { Text(pc.label) },
        supportingContent = { Text("$key · $state") },
        trailingContent = { TextButton(onClick = { model.removePc(pc) }) { Text("Forget") } },
      )
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
      Heading("Found PCs")
      Spacer(Modifier.weight(1f))
      TextButton(onClick = { model.refreshPcs() }) { Text("Refresh") }
    }
    if (found.isEmpty() && known.isEmpty()) Text("No PC found yet.")
    // Found entries come first; an endpoint equal to one in known gets a row from each list, and
    // both rows read "seen before" because the check is membership in known.
    for (pc in found + known) {
      ListItem(
        headlineContent = { Text(pc.name) },
        supportingContent = { Text("${pc.host}:${pc.port}" + if (pc in known) " · seen before" else "") },
        modifier = Modifier.clickable { pairing = pc },
      )
    }

    AddPc(model)
    ElevatedCard(Modifier.fillMaxWidth(), content = ScreenContents.howToUse)
  }

  // The dialog exists only while pairing is non-null; code is remembered per PC, so choosing
  // another PC starts empty. Pair sends the code as typed, even empty, then closes.
  pairing?.let { pc ->
    var code by remember(pc) { mutableStateOf("") }
    AlertDialog(
      onDismissRequest = { pairing = null },
      title = { Text("Pair with ${pc.name}") },
      text = { OutlinedTextField(code, { code = it }, label = { Text("Pairing code") }, singleLine = true) },
      confirmButton = { TextButton(onClick = { model.pairWith(pc, code); pairing = null }) { Text("Pair") } },
      dismissButton = { TextButton(onClick = { pairing = null }) { Text("Cancel") } },
    )
  }
}

/** Adding a PC by host, port and code, or by a `templecast://pair?…` link. */
@Composable
private fun AddPc(model: CastViewModel) {
  var host by rememberSaveable { mutableStateOf("") }
  // Only the port starts filled; after a save host and code are cleared and the port is kept.
  var port by rememberSaveable { mutableStateOf("8765") }
  var code by rememberSaveable { mutableStateOf("") }
  var link by rememberSaveable { mutableStateOf("") }
  // Plain remember, unlike the fields, so the error flag is lost on a configuration change while
  // the link text survives.
  var badLink by remember { mutableStateOf(false) }
  // The number keyboard only changes the soft keyboard; any text can still reach port, hence
  // toIntOrNull in the Save check.
  val number = KeyboardOptions(keyboardType = KeyboardType.Number)

  Heading("Add a PC")
  OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedTextField(port, { port = it }, Modifier.weight(1f), label = { Text("Port") }, singleLine = true, keyboardOptions = number)
    OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("Code") }, singleLine = true, keyboardOptions = number)
  }
  // Save is enabled only for a non-blank host and a port that parses into 1..65535, so "70000" or
  // "80a" disable it and toInt in onClick never sees them; host is passed untrimmed.
  Button(
    onClick = { model.addPc(host, port.trim().toInt(), code); host = ""; code = "" },
    enabled = host.isNotBlank() && port.trim().toIntOrNull() in 1..65535,
  ) { Text("Save") }
  OutlinedTextField(
    link, { link = it; badLink = false }, Modifier.fillMaxWidth(),
    label = { Text("Pairing link") }, singleLine = true, isError = badLink,
    supportingText = if (badLink) { { Text("Not a templecast://pair link") } } else null,
  )
  // addPcFromLink reports success as a Boolean: true clears the field, false flags it until the
  // next edit.
  Button(onClick = { if (model.addPcFromLink(link)) link = "" else badLink = true }, enabled = link.isNotBlank()) {
    Text("Add from link")
  }
}

/** What a person sets on the phone; the PC controls quality and output. */
@Composable
fun SettingsScreen(model: CastViewModel) {
  val s by model.settings.collectAsState()
  // Keyed on the stored name, so the draft resets whenever the saved name changes.
  var name by remember(s.deviceName) { mutableStateOf(s.deviceName) }
  Page {
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Device name") }, singleLine = true)
    // Enabled only when the trimmed draft differs from the stored name: stored "Hall", typed "Hall
    // " keeps Save off. The trimmed text is saved.
    Button(onClick = { model.setString("deviceName", name.trim()) }, enabled = name.isNotBlank() && name.trim() != s.deviceName) {
      Text("Save")
    }
    Heading("Theme")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      for (t in listOf("AUTO", "LIGHT", "DARK")) {
        // Chips match by string equality, so a stored theme outside the three values leaves none
        // selected; "AUTO" is labelled "Auto".
        FilterChip(s.theme == t, { model.setString("theme", t) }, label = { Text(t.lowercase().replaceFirstChar { it.uppercase() }) })
      }
    }
    Text(
      "All quality and output settings are controlled from the PC.",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
