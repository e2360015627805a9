/*
 * Holds a scan mode as an Int: QRCODE or KEYWORD.
 */
package com.wellano.joinevent.main.viewmodel

class ScanType constructor(var scanType: Int = 0) {
    companion object {
        const val QRCODE = 0
        const val KEYWORD = 1
    }
}
