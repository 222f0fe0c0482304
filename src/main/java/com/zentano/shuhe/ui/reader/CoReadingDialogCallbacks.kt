/*
 * Routes co-reading panel actions into the reader. The overlay, dim and group toggles each write
 * to the shared preferences and then call pushCoReading. Choosing a peer highlight closes the
 * panel and jumps to that highlight's chapter and offset.
 */
package com.zentano.shuhe.ui.reader

import com.zentano.shuhe.sync.CoReadingGroup
import com.zentano.shuhe.sync.CoReadingPeerHighlight
import com.zentano.shuhe.sync.CoReadingPreferences

class CoReadingDialogCallbacks(
  private val prefs: CoReadingPreferences,
  private val activity: ReaderActivity,
) : CoReadingPanel.Callbacks {
  override fun onOverlay(enabled: Boolean) {
    prefs.overlayEnabled = enabled
    activity.pushCoReading()
  }

  override fun onDim(dim: Boolean) {
    prefs.dimmed = dim
    activity.pushCoReading()
  }

  override fun onGroup(groupUid: String, enabled: Boolean) {
    prefs.setGroupEnabled(groupUid, enabled)
    activity.pushCoReading()
  }

  override fun onHighlight(row: CoReadingPeerHighlight) {
    activity.coReadingPanel?.dismiss()
    // Set before openChapter, so the flag is already true when the chapter opens.
    activity.progressUserMovement = true
    activity.openChapter(row.spine, Restore.Offset(row.start))
    activity.showCoReadingPeer(row)
  }

  override fun onLeave(group: CoReadingGroup) {
    activity.confirmLeaveCoReading(group.uid, group.name)
  }
}
