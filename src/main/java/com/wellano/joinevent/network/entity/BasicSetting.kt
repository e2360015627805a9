/*
 * Event configuration that implements Serializable. Every property added here must also hold
 * serializable values, or Java serialization will throw when the object is written.
 */
package com.wellano.joinevent.network.entity

import java.io.Serializable
import java.util.LinkedHashMap

data class BasicSetting(var title: String,
                        var timezone: String,
                        var start_time: String,
                        var end_time: String,
                        var identify: List<String>,
                        var lang: String,
                        var color: String,
                        var orientation: String,
                        var saleOfCurrency: String,
                        var test_mode: Int,
                        var slideshow: List<String>,
                        var currency: LinkedHashMap<String, String>) : Serializable
