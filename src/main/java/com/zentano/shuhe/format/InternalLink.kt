package com.zentano.shuhe.format

/** Raw internal link: target spine index plus optional anchor. */
data class InternalLink(val spineIndex: Int, val anchor: String?)
