/*
 * Mutable data holder: two strings plus a list of items with name, path, duration and flags.
 */
package com.privavio.xinl.doorbell.entity

class AlbumEntity {
    var header = ""
    var footer = ""
    var list = arrayListOf<ItemAlbum>()

    class ItemAlbum {
        var isPhoto = true
        var name = ""
        var path = ""
        var duration: Long = 0
        var isSelect = false
        var isLocalExist = false
    }
}
