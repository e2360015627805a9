/*
 * Pairs an exhibitor key with its name; Serializable for Java object serialization.
 */
package com.wellano.joinevent.network.entity

import java.io.Serializable

data class Exhibitors(var key: String, var name: String) : Serializable
