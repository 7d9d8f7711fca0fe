/*
 * Tests the rules behind playback and sync, each in isolation where it can be: schedule validity,
 * campaign filtering and weighting, media rotation, conditional download, path checks, the auth
 * answers, server errors, a bad orientation preference and permission retries. The helpers build
 * schedules as JSON and campaigns and media as plain objects. frame() puts a built activity in
 * Global.ACTIVITY before it creates a Frame.
 */
package br.com.cyvalin.cyvalin

import android.Manifest
import android.content.pm.PackageManager
import br.com.cyvalin.cyvalin.models.Campaign
import br.com.cyvalin.cyvalin.models.Frame
import br.com.cyvalin.cyvalin.models.Media
import br.com.cyvalin.cyvalin.models.Player
import java.io.File
import java.net.URL
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules and branches that the jobs rest on. */
class RulesTest : AppTest() {

    /**
     * A schedule valid all day from 2024-01-01 until saida; dias stays empty unless given, and the
     * filter test shows that an empty dias passes on any day.
     */
    fun schedule(inicio: String = "00:00:00", fim: String = "23:59:59", saida: String = "2099-12-31 23:59:59", dias: String = "") =
        JSONObject().put("id", 1).put("inicio", inicio).put("fim", fim).put("entrada", "2024-01-01 00:00:00")
            .put("saida", saida).put("dias", dias)

    /**
     * weight > 0 gives exibitionType 1 with that many exibitions, otherwise type 0; allMedias and
     * medias are separate lists holding the same media.
     */
    fun campaign(id: Int, weight: Int = 0, vararg medias: Media) = Campaign().apply {
        this.id = id
        exibitionType = if (weight > 0) 1 else 0
        exibitions = weight
        allMedias = arrayListOf(*medias)
        this.medias = arrayListOf(*medias)
    }

    fun media(vararg schedules: JSONObject) = Media().apply { this.schedules = JSONArray(schedules.toList()) }

    fun frame(): Frame {
        Global.ACTIVITY = Robolectric.buildActivity(MainActivity::class.java).get()
        return Frame()
    }

    @Test
    fun isValidMediaChecksDateWindowAndWeekday() {
        // DAY_OF_WEEK is 1 for Sunday, so subtracting one gives 0 to 6 with Sunday as 0.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        val media = JSONObject().put("agendamentos", JSONArray().put(1))
        val player = Player()
        assertTrue(player.isValidMedia(media, JSONArray().put(schedule(dias = "$today"))))
        // (today + 1) % 7 is tomorrow, so Saturday (6) wraps to Sunday (0).
        assertFalse(player.isValidMedia(media, JSONArray().put(schedule(dias = "${(today + 1) % 7}"))))
        // A saida in the past fails even on the right weekday.
        assertFalse(player.isValidMedia(media, JSONArray().put(schedule(saida = "2024-01-02 00:00:00", dias = "$today"))))
        // A media with no agendamentos is valid even against an empty schedule list.
        assertTrue(player.isValidMedia(JSONObject(), JSONArray()))
        val twoSchedules = JSONObject().put("agendamentos", JSONArray().put(1).put(2))
        val otherDay = schedule(dias = "${(today + 1) % 7}").put("id", 2)
        // With two schedule ids, one that matches today is enough.
        assertTrue(player.isValidMedia(twoSchedules, JSONArray().put(schedule(dias = "$today")).put(otherDay)))
    }

    @Test
    fun filterKeepsWhatIsScheduledNow() {
        val frame = frame()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Two hours ahead, wrapping past midnight: hour 23 gives "01".
        val otherHour = String.format("%02d", (hour + 2) % 24)
        val twice = campaign(1, 0, media(schedule(), schedule()))
        val expired = campaign(2, 0, media(schedule(saida = "2024-01-02 00:00:00")))
        val otherTime = campaign(3, 0, media(schedule("$otherHour:00:00", "$otherHour:59:59")))
        frame.campaignsTmp = arrayListOf(twice, expired, otherTime)
        frame.filterCampaigns()
        // Only the campaign with a schedule valid now survives the filter.
        assertEquals(listOf(twice), frame.campaigns)
        // Two valid schedules put the same media in twice, as the very same object.
        assertEquals(2, twice.medias.size)
        assertSame(twice.medias[0], twice.medias[1])
    }

    @Test
    fun weightsRepeatAndInterleaveCampaigns() {
        val player = Player()
        val merged = player.applyWeight(arrayListOf(campaign(1, 7), campaign(2), campaign(3)))
        // Weight 7 for campaign 1 next to two unweighted campaigns: three of 1 before each of the
        // others and one at the end, seven in all.
        assertEquals(listOf(1, 1, 1, 2, 1, 1, 1, 3, 1), merged.map { it.id })
        val allWeighted = arrayListOf(campaign(1, 2), campaign(2, 3))
        // When every campaign is weighted, each repeats by its weight in order: two of 1, then
        // three of 2.
        assertEquals(listOf(1, 1, 2, 2, 2), player.applyWeight(allWeighted).map { it.id })
        val none = arrayListOf(campaign(1), campaign(2))
        // With no weights, the same list object comes back.
        assertSame(none, player.applyWeight(none))
    }

    @Test
    fun advanceWrapsMediasAndCampaigns() {
        val frame = frame()
        val (a, b, c) = listOf(Media(), Media(), Media())
        frame.campaigns = arrayListOf(campaign(1, 0, a, b), campaign(2, 0, c))
        val shown = (1..5).map { frame.getCurrentMedia().also { frame.advance() } }
        // advance moves to the next campaign, and each campaign moves on to its next media when
        // its turn comes back: a, c, b, c, a.
        assertEquals(listOf(a, c, b, c, a), shown)
        // An out-of-range campaignIdx of 5 gives the first campaign, not 5 % 2.
        frame.campaignIdx = 5
        assertSame(frame.campaigns[0], frame.getCurrentCampaign())
        // A campaign with no medias gives null.
        assertNull(campaign(3).apply { medias = arrayListOf() }.getCurrentMedia())
        // mediaIdx 1 on a campaign with a single media gives that media.
        assertSame(a, campaign(4, 0, a).apply { mediaIdx = 1 }.getCurrentMedia())
    }

    @Test
    fun syncHttpFileDownloadsOnlyWhenSizeOrDateChanged() {
        val remote = File(data, "upload/midia/202401/banner.jpg")
        val url = server.url + "upload/midia/202401/banner.jpg"
        val local = File(data, "local/banner.jpg").apply { parentFile!!.mkdirs() }
        val now = System.currentTimeMillis() / 1000
        local.writeBytes(ByteArray(remote.length().toInt()))
        // The local file is as new as now and the same size as the remote, so a remote date 100 s
        // older skips the download while one 100 s newer forces it.
        Player().syncHttpFile(url, remote.length(), now - 100, local.path)
        assertEquals(0, local.readBytes()[0].toInt())
        Player().syncHttpFile(url, remote.length(), now + 100, local.path)
        assertArrayEquals(remote.readBytes(), local.readBytes())
        local.writeText("x")
        // A size mismatch downloads even when the remote date is older.
        Player().syncHttpFile(url, remote.length(), now - 100, local.path)
        assertArrayEquals(remote.readBytes(), local.readBytes())
    }

    @Test
    fun syncSkipsPathsThatLeaveTheirFolder() {
        File(data, "upload/escape.jpg").writeText("x")
        Config.GN_PATH = File(data, "app").path + "/"
        Config.MEDIA_PATH = Config.GN_PATH + "media/"
        val player = Player()
        // The path climbs out of upload/midia with .., so sync must neither request it nor write
        // GN_PATH/escape.jpg.
        player.mediasSyncJson.add(JSONObject().put("arquivo", "./upload/midia/../escape.jpg").put("tamanho", 1).put("dt_modificacao", 0))
        player.syncMedias()
        assertFalse(File(Config.GN_PATH + "escape.jpg").exists())
        assertFalse(server.requests.any { it.contains("escape") })
    }

    @Test
    fun checkAuthKeepsStateOnNoAccessOrNonJsonAndClearsItOnDeny() {
        val hash = "0123456789abcdef0123456789abcdef"
        val dialog = launch("id_player" to "7", "hash" to hash).dialogConfig!!
        // With a saved id, checkAuth keeps PLAYER_ID at 7.
        dialog.checkAuth()
        assertEquals("7", Global.PLAYER_ID)
        val path = "api/registrar-player/pin/${dialog.txtPinVal!!.text}/hash/$hash/versao/A_2.51"
        // Points Config.SERVER at a folder that serves an HTML page at the registration path; the
        // answer is not JSON, so checkAuth throws JSONException and id_player is kept.
        File(data, "upload/html/$path").apply { parentFile!!.mkdirs() }.writeText("<html>Manutenção</html>")
        Config.SERVER = server.url + "upload/html/"
        assertThrows(JSONException::class.java) { dialog.checkAuth() }
        assertEquals("7", pref("id_player"))
        Config.SERVER = server.url
        // After the server unlinks the hash, checkAuth clears id_player and PLAYER_ID and shows
        // the dialog again.
        URL(server.url + "api/desvincular/hash/$hash").readText()
        dialog.checkAuth()
        assertEquals("", pref("id_player"))
        assertEquals("", Global.PLAYER_ID)
        until { dialog.dialog?.isShowing == true }
    }

    @Test
    fun serverErrorIsToastedAndNothingPlays() {
        launch("id_player" to "99")
        // For an unknown id, the server's message is shown as a toast, no player is created and
        // the body stays empty.
        until { ShadowToast.getTextOfLatestToast() == "Player 99 não encontrado" }
        assertNull(Global.PLAYER)
        assertEquals(0, body().childCount)
    }

    @Test
    fun orientationThatIsNotANumberFailsTheStart() {
        // orientation is parsed as an integer during start, so text makes the launch throw.
        assertThrows(NumberFormatException::class.java) { launch("orientation" to "vertical") }
    }

    @Test
    fun permissionResultsAskAgainForCoarseLocationOnly() {
        val activity = launch("id_player" to "7")
        val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
        val denied = PackageManager.PERMISSION_DENIED
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(coarse, true)
        // Both permissions denied, with a rationale shown for coarse location: only that one is
        // requested again.
        activity.onRequestPermissionsResult(100, arrayOf(coarse, Manifest.permission.ACCESS_WIFI_STATE), intArrayOf(denied, denied))
        val askedAgain = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(coarse), askedAgain.requestedPermissions)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(coarse, false)
        // Without a rationale no new request is made, so the last request is still the same
        // object.
        activity.onRequestPermissionsResult(100, arrayOf(coarse), intArrayOf(denied))
        assertSame(askedAgain, shadowOf(activity).lastRequestedPermission)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET)
        // With INTERNET denied, a result under request code 1 asks for nothing and ends in the
        // missing-permissions toast.
        activity.onRequestPermissionsResult(1, arrayOf(coarse), intArrayOf(denied))
        assertSame(askedAgain, shadowOf(activity).lastRequestedPermission)
        until { ShadowToast.getTextOfLatestToast() == "Não foram concedidas as permissões necessárias" }
    }
}
