package br.com.cyvalin.cyvalin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class JobsTest : AppTest() {

    @Test
    fun pinApprovedRegistersAndPlays() {
        val dialog = launch().dialogConfig!!
        assertTrue(dialog.dialog!!.isShowing)
        val pin = dialog.txtPinVal!!.text.toString()
        assertTrue(pin.matches(Regex("\\d{6}")))
        assertEquals("Não registrado", dialog.txtPlayerVal.text.toString())
        until { dialog.txtInternetVal.text.toString() == "ONLINE" }
        server.approve(pin, "7")
        dialog.checkAuth()
        until { body().childCount == 2 }
        assertTrue("api/registrar-player/pin/$pin/hash/${Global.HASH}/versao/A_2.51" in server.requests)
        assertEquals("Player registrado com sucesso!", ShadowToast.getTextOfLatestToast())
        assertEquals("7", pref("id_player"))
        assertFalse(dialog.dialog!!.isShowing)
    }
}
