package com.zentano.shuhe.sync

/**
 * Function object that forwards each key to fieldLabel on the receiver.
 */
private class FieldLabelReference(private val receiver: DavEngine) : (String) -> String {
    override fun invoke(p1: String): String {
        return receiver.fieldLabel(p1)
    }
}
