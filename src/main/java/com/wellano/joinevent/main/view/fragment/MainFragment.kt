package com.wellano.joinevent.main.view.fragment

/**
 * Kept distinct so one request's result is not taken for the other's.
 */
private const val REQUEST_CODE_PERMISSIONS = 10

private const val PREMISSION_REUQUEST = 900
