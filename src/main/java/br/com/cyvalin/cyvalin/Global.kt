/*
 * Process-wide mutable state shared by the activity, player and background threads: screen size,
 * identifiers, service and thread handles, and stop flags that running loops poll.
 */
package br.com.cyvalin.cyvalin

import br.com.cyvalin.cyvalin.models.Player

object Global
{
    var SCREEN_WIDTH : Int = 1360;
    var SCREEN_HEIGHT : Int = 768;
    var PLAYER : Player? = null;
    var ACTIVITY : MainActivity? = null;
    var HASH : String = "";
    var CONTENT_REFRESH : Boolean = false;
    var PLAYER_ID : String? = "";
    var AUDIO_SERVICE : AudioService? = null;
    var THREAD_MONITOR_AUDIO : Thread? = null;
    var DONT_KILL = false;
    var KILL_THREAD_PING = false;
    var KILL_THREAD_SYNC = false;
    var STOP_PLAYER = false;
}
