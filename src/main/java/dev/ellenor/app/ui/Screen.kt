package dev.ellenor.app.ui

/** A screen the dash can show: a built-in panel or one from an installed module. */
internal sealed interface Screen {

    val label: String

    data class Builtin(val p: CockpitPanel) : Screen {
        override val label: String get() = p.label
    }

    /** A screen contributed by an installed module. A manifest can claim any name, so one that
     *  takes a built-in screen's name is tagged “(module)” to tell the two apart. */
    data class Module(val id: String, val name: String) : Screen {
        /**
         * Matching ignores case and surrounding spaces, but the label keeps the name as written.
         */
        override val label: String
            get() = if (CockpitPanel.entries.any { it.label.equals(name.trim(), true) }) "$name (module)" else name
    }
}
