/*
 * Loads the ACL and then the share links through the view model, and skips both when no document
 * is current.
 */
package ru.calneria.app.ui.docs

import androidx.compose.runtime.State

class `AclShareDialogEffect`(
    private val vm: DocsViewModel,
    private val cur: State<DocFull?>,
) {
    suspend operator fun invoke() {
        if (cur.value != null) {
            vm.loadAcl()
            vm.loadShareLinks()
        }
    }
}
