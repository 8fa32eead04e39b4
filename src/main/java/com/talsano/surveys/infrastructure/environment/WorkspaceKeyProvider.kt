/*
 * A single getter with no arguments; each implementation decides where the workspace key comes
 * from.
 */
package com.talsano.surveys.infrastructure.environment

/**
 * The key of the workspace whose surveys are used; it fills the {workspaceKey} part of the
 * endpoint URLs.
 */
interface WorkspaceKeyProvider {
    fun getWorkspaceKey(): String
}
