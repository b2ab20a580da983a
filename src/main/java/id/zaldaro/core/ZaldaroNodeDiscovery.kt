/*
 * Exposes the node's announcement() result as a private extension.
 */
package id.zaldaro.core

import id.zaldaro.core.discovery.Announcement

private fun ZaldaroNode.discoveryAnnouncement(): Announcement = announcement()
