package dev.ellenor.app

import com.zeroc.Ice.Current
import com.zeroc.Ice.Identity
import dev.ellenor.app.bmw.ice.Locale
import dev.ellenor.app.bmw.ice.ManeuverAnnouncementReply
import dev.ellenor.app.bmw.ice.MenuItem
import dev.ellenor.app.bmw.ice.NavigationView_App
import dev.ellenor.app.bmw.ice.Range
import dev.ellenor.app.bmw.ice.RemoteHMI_App
import dev.ellenor.app.link.Journal
import java.util.OptionalInt

/**
 * L'application « ElleNor » du TFT. Elle déclare un HMI très court et tout ce qui y
 * répond est économique : le menu reste vide.
 */
class BmwApp : NavigationView_App {

    /**
     * The menu is always empty, so no item is ever found.
     */
    override fun findMenuItem(menuId: ByteArray, itemId: ByteArray, current: Current) = OptionalInt.empty()

    override fun activateMenuItem(menuId: ByteArray, index: Int, current: Current) = RemoteHMI_App.ActivateMenuItemResult()

    /**
     * Every call returns the same byte array.
     */
    override fun getHMIDescription(current: Current) = HMI

    /**
     * The range is ignored because there are never any items.
     */
    override fun getMenuItems(menuId: ByteArray, range: Range, current: Current): Array<MenuItem> = emptyArray()

    override fun setLocale(locale: Locale, current: Current) {
        Journal.log("TFT BMW : langue ${locale.language}")
    }

    override fun stopRouteGuidance(current: Current) {
        Journal.log("TFT BMW : arrêt du guidage demandé depuis la moto")
    }

    // Sans objet pour ElleNor, mais l'interface les exige.
    override fun routePopupActivated(current: Current) {}
    override fun replyManeuverAnnouncement(reply: ManeuverAnnouncementReply, id: OptionalInt, current: Current) {}
    override fun playNextManeuverAnnouncement(current: Current) {}

    companion object {
        /** L'identité de « ElleNor » auprès du TFT. */
        val ID = Identity("NavigationView", "ElleNor")

        /**
         * The HMI only names the app and its category, with no menu or view elements. That is why
         * the menu calls above return nothing.
         */
        private val HMI = """<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><app name="ElleNor" category="navigation" xmlns="http://www.bmw-motorrad.com/ConnectedRide" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" />""".toByteArray()
    }
}
