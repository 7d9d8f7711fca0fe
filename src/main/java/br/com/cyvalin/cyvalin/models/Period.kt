/*
 * Holds a period's layout and schedules; the schedule list starts empty, never null.
 */
package br.com.cyvalin.cyvalin.models

class Period {
    var id : Int? = null
    var name : String? = null
    var layout : Layout? = null
    var schedules : ArrayList<Schedule> = ArrayList()
}
