package dev.ellenor.app.module

/**
 * Un lien sans socket : chaque envoi est remis à la fonction donnée, avec le canal,
 * les données, l'adresse et le port visés.
 */
class VirtualLink(private val v: (String, ByteArray, String?, Int?) -> Unit) : ModuleHost.Link {
    /**
     * The host becomes a text address, null when none is set; the port may also be null.
     */
    override fun send(c: ModuleBroker.Command.Send) =
        v(c.channel, c.data, c.host?.hostAddress, c.port)
    /**
     * No socket, so nothing to release.
     */
    override fun close() {}
}
