package dev.ellenor.app.ui

import dev.ellenor.app.tr

/** Cases du Dash, avec leur libellé. */
enum class DashCell(val label: String) {
    /**
     * tr runs once, when the enum is first loaded.
     */
    DAY(tr("Aujourd'hui")),
    ALT(tr("Altitude")),
    AVG30(tr("Moyenne 30 min")),
}
