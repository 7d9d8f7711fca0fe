/*
 * One schedule entry, with start, end and days kept as nullable strings.
 */
package br.com.cyvalin.cyvalin.models

class Schedule {
    var id : Int? = null
    var start : String? = null
    var end : String? = null
    var days : String? = null
}
