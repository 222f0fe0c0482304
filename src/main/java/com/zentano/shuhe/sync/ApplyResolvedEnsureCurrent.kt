package com.zentano.shuhe.sync

/**
 * Non-suspending function value that only runs ensureCurrent.
 */
class ApplyResolvedEnsureCurrent(
    private val engine: DavEngine,
) : () -> Unit {
    override fun invoke() {
        engine.ensureCurrent()
    }
}
