/*
 * Holds one step of a sync run as a phase plus optional progress counts, and renders it as a
 * status line.
 */
package com.zentano.shuhe.sync

data class SyncStage(
    val phase: Phase,
    val completed: Int? = null,
    val total: Int? = null
) {
    enum class Phase(val title: String) {
        CHECKING_CONNECTION("校验连接"),
        READING_CLOUD_LIST("读取云端列表"),
        READING_RECORDS("读取云端记录"),
        DOWNLOADING_BOOK("下载书籍"),
        MERGING_LOCAL("合并本机内容"),
        UPLOADING("上传本机内容"),
        REFRESHING_PROGRESS("刷新阅读进度"),
        REFRESHING_HIGHLIGHTS("刷新划线"),
        REFRESHING_FEEDBACK("刷新光语反馈")
    }

    val displayText: String
        get() {
            // Counts appear only when both are set: DOWNLOADING_BOOK with 3 and 10 gives "下载书籍
            // 3/10", while a lone count shows just the title.
            return if (completed != null && total != null) {
                "${phase.title} ${completed}/${total}"
            } else {
                phase.title
            }
        }
}
