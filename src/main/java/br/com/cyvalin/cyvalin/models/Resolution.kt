/*
 * Named screen size; width and height stay 0 until they are set.
 */
package br.com.cyvalin.cyvalin.models

class Resolution {
    var id : Int? = null
    var name : String? = null
    var width = 0
    var height = 0
}
