/*
 * The callbacks the skin and its click handlers invoke; onFeature receives feature ids such as
 * "pointer".
 */
package com.cyberia.mbos.ui

interface VoyageActions {
    fun onFeature(id: String)
    fun onCheckUpdate()
    fun onDisconnect()
    fun onReconnect()
    fun onOpenDevTools()
    fun onOpenSettings()
    fun onOpenHelp()
    fun onOpenGuide()
    fun onOpenPreview()
    fun onOpenLicense()
}
