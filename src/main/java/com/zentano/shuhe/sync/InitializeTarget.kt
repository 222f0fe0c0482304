package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.DavStateEntity
import java.io.File
import java.util.UUID

internal suspend fun DavEngine.initializeTarget(marker: File, root: String) {
    // Without the marker file every stored state gets a fresh device id.
    if (!marker.isFile) dao.allStates().forEach { state ->
        dao.putState(state.copy(deviceId = UUID.randomUUID().toString().replace("-", "")))
    }
    // A missing state row is created once, starting at sequence 1 with a fresh hyphen-free device
    // id. An existing row is kept as is.
    if (dao.state(target) == null) dao.putState(DavStateEntity(target, UUID.randomUUID().toString().replace("-", ""), 1L, false, null, null))
    // Events still indexed under the old "v2" folder are moved up to the root.
    dao.eventIndex(target).forEach { row ->
        if (row.path.startsWith("$root/v2/")) dao.relocateEvent(target, row.eventId, "$root/${row.path.removePrefix("$root/v2/")}")
    }
}
