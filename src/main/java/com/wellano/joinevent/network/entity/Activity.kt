/*
 * Holds the activity data parsed from a response. The times and slideshow entries are typed Any,
 * so any JSON shape is accepted. Currency is a mutable LinkedHashMap that keeps its insertion
 * order.
 */
package com.wellano.joinevent.network.entity

import java.util.LinkedHashMap

data class Activity(val aes_key: String,
                    val color: String,
                    var currency: LinkedHashMap<String, String>,
                    val end_time: Any,
                    val lang: String,
                    val saleOfCurrency: String,
                    val slideshow: List<Any>,
                    val start_time: Any,
                    val title: String)
