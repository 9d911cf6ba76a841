/*
 * Holds five fixed lists of phrases for the route-calculation loader: general quips, lines about
 * calculating on the phone without a network, lines about twisty routes, rarer jokes, and notices
 * for a server-side calculation. Each list is built once, on first access of the object, by
 * passing every literal through tr, so the stored texts do not change afterwards.
 */
package dev.ellenor.app.ui

import dev.ellenor.app.tr

/** Phrases shown while a route is being calculated, grouped by context. */
object LoaderLines {

    /**
     * Fifteen lines whose wording depends on no condition, about back roads, the bike and the
     * rider.
     */
    val general = listOf(
        tr("On cherche la route que les GPS de voiture évitent."),
        tr("Les départementales, c'est par ici."),
        tr("On vérifie que la route ne finit pas dans un champ."),
        tr("Le chemin le plus court n'intéresse personne."),
        tr("On évite l'autoroute, évidemment."),
        tr("Encore quelques carrefours à départager…"),
        tr("Si tu as le temps de lire ça, tu as le temps de vérifier tes pneus."),
        tr("Pense à faire le plein avant de partir."),
        tr("On écarte les chemins de terre. Sauf si tu insistes."),
        tr("La visière est propre ? Le calcul arrive."),
        tr("On regarde si ça grimpe. Ça grimpe."),
        tr("On garde les villages, on évite les centres-villes."),
        tr("Les camions ne passent pas par là."),
        tr("On contourne les ronds-points en série."),
        tr("Une route sans virage, c'est un couloir."),
    )

    /**
     * Fourteen lines, each stating that the calculation runs on the phone with no server or
     * network, so they only read true when the region is calculated on the device.
     */
    val local = listOf(
        tr("Tous les calculs restent sur le téléphone."),
        tr("Ton téléphone épluche les routes de la région, une par une…"),
        tr("Aucun serveur n'a été dérangé pendant ce calcul."),
        tr("Ça marche aussi au fond d'une vallée sans une barre de réseau."),
        tr("Ton téléphone fait le travail d'un data center. S'il tiédit, c'est normal."),
        tr("Ton téléphone et la carte de la région : c'est tout ce qu'il faut."),
        tr("Pas de réseau ? Pas grave."),
        tr("Le téléphone lit la carte de la région, route par route."),
        tr("Rien ne part sur internet pendant le calcul."),
        tr("Ça marche aussi en mode avion."),
        tr("Le téléphone chauffe un peu, c'est lui qui bosse."),
        tr("Des milliers de routes passées en revue, sans connexion."),
        tr("Ça marche aussi en montagne, loin des antennes."),
        tr("Pas besoin de serveur, le téléphone s'en charge."),
    )

    /**
     * Ten lines about counting bends and preferring winding roads to straight ones.
     */
    val curvy = listOf(
        tr("On compte les virages. Il y en a beaucoup."),
        tr("Plusieurs tracés essayés, on garde le plus tordu."),
        tr("On évite les grands axes, comme toi."),
        tr("On compte les épingles."),
        tr("Plus c'est tordu, plus on aime."),
        tr("On trie les virages, du gentil au serré."),
        tr("On va user les bords de tes pneus."),
        tr("On cherche la route qui serpente le long de la rivière."),
        tr("Ligne droite repérée. On cherche comment l'éviter."),
        tr("On ajoute un lacet ou deux, pour le plaisir."),
    )

    /**
     * Ten jokier lines, kept apart from the general list.
     */
    val rare = listOf(
        tr("On a trouvé un raccourci. On l'a jeté."),
        tr("Le calcul enfile ses gants. Le gauche est toujours le plus dur."),
        tr("On négocie avec les ronds-points. Ils sont durs en affaires."),
        tr("On a demandé aux vaches. Elles disent à gauche."),
        tr("Si la route était droite, on t'aurait proposé le train."),
        tr("Le GPS de la voiture d'à côté fait semblant de ne pas regarder."),
        tr("On cherche le dernier café avant le col…"),
        tr("Un virage de plus et on lui donne ton prénom."),
        tr("Le calcul est parti chercher des chouquettes. Il revient."),
        tr("Le chemin le plus court a été recalé à l'entretien."),
    )

    /**
     * Two lines: the first says the region is not downloaded and a routing server is being asked,
     * the second tells the user to download the region in Cartes hors ligne so the calculation can
     * run on the phone without a network.
     */
    val server = listOf(
        tr("Région pas encore téléchargée : on demande à un serveur d'itinéraires…"),
        tr("Astuce : télécharge la région dans Cartes hors ligne, le calcul se fera sur ton téléphone, même sans réseau."),
    )
}
