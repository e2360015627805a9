/*
 * Serializable holder for a single company name.
 */
package com.wellano.joinevent.network.entity

import java.io.Serializable

data class Company(var name: String) :Serializable
