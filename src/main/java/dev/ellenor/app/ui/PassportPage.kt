package dev.ellenor.app.ui

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.LinearLayout
import dev.ellenor.app.Cloud
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.link.Journal
import dev.ellenor.app.tr

/**
 * La page **Mon passeport** — le compte Ellenor.
 *
 * Connexion en deux temps, sans mot de passe
 *  1. l'e-mail ;
 *  2. le code à six chiffres reçu par e-mail.
 *
 * Une fois connecté : l'adresse de la page du passeport, le rattachement des voyages publiés
 * et le nombre de voyages qui y figurent.
 */
class PassportPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        // Without a bound service there is nothing to show, so the page stays empty.
        val s = s ?: return
        val settings = s.settings

        header(col, tr("Mon passeport"))

        // An empty token means signed out; only the login steps are built.
        if (settings.accountToken.isEmpty()) {
            login(col, s)
            return
        }

        // ── Connecté ────────────────────────────────────────────────────────────────────────
        add(col, text(a, tr("Connecté avec %s", settings.accountEmail), 15f, Ui.MUTED), pad = 14)

        // Created here but added below the buttons, so the background thread can rewrite its text
        // later.
        val pending = text(a, tr("Rattachement de tes voyages…"), 15f, Ui.MUTED)
        add(col, button(a, tr("Ouvrir mon passeport"), primary = true) {
            runCatching {
                a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(settings.passportUrl)))
            }
        })
        add(col, button(a, tr("Partager mon passeport")) {
            a.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, settings.passportUrl),
                    tr("Partager mon passeport")
                )
            )
        })
        add(col, pending, pad = 14)

        // Network calls run off the main thread; the label is only touched back inside
        // runOnUiThread.
        Thread {
            val result = runCatching {
                // Claiming runs first so the count below includes trips attached just now; a 401
                // from it skips the count.
                claimAll(s)
                s.cloud.account(settings.accountToken).getJSONArray("trips").length()
            }
            a.runOnUiThread {
                val err = result.exceptionOrNull()
                // Un jeton qui ne passe plus : la connexion est perdue, on repart de l'e-mail.
                if (err is Cloud.HttpException && err.status == 401) {
                    forget(s)
                    a.rebuild()
                    return@runOnUiThread
                }
                pending.text = if (err != null) {
                    tr("Serveur injoignable : %s", err.message ?: "")
                } else {
                    // getOrThrow cannot throw here because err is null on this branch.
                    when (result.getOrThrow()) {
                        0 -> tr("Aucun voyage publié pour l'instant.")
                        1 -> tr("1 voyage dans ton passeport.")
                        else -> tr("%s voyages dans ton passeport.", result.getOrThrow())
                    }
                }
            }
        }.start()

        add(col, section(a, tr("Compte")), pad = 0)
        add(col, button(a, tr("Se déconnecter")) {
            // The token is read before forget clears it; logout failure is ignored and the local
            // sign-out happens regardless.
            val token = settings.accountToken
            Thread { runCatching { s.cloud.accountLogout(token) } }.start()
            forget(s)
            a.rebuild()
        })
        add(col, button(a, tr("Supprimer mon compte")) {
            Dlg(a)
                .setTitle(tr("Supprimer ton compte ?"))
                .setPositiveButton(tr("Supprimer")) { _, _ ->
                    val token = settings.accountToken
                    Thread {
                        // Settings are cleared only on success; a failure leaves the account
                        // signed in and shows the reason.
                        val r = runCatching { s.cloud.deleteAccount(token) }
                        a.runOnUiThread {
                            if (r.isSuccess) {
                                forget(s)
                                a.toast(tr("Compte supprimé"))
                                a.rebuild()
                            }
                            r.exceptionOrNull()?.let {
                                a.toast(tr("Impossible : %s", it.message ?: ""))
                            }
                        }
                    }.start()
                }
                .setNegativeButton(tr("Annuler"), null)
                .show()
        })
    }

    // ── La connexion, sans mot de passe ────────────────────────────────────────────────────

    private fun login(col: LinearLayout, s: RideService) {
        add(
            col,
            text(
                a,
                tr(
                    "Les tampons de tes voyages publiés, tes kilomètres, tes cols et tes pays, sur une page à partager. Connexion par un code envoyé par e-mail."
                ),
                15f,
                Ui.MUTED
            ),
            pad = 14
        )

        // Without a configured server, no login form is offered.
        if (!s.cloud.enabled) {
            add(
                col,
                warning(
                    a,
                    tr("Serveur non configuré"),
                    tr("Réglages › Appli › Serveur et développeur")
                )
            )
            return
        }

        val status = text(a, "", 15f, Ui.MUTED)
        val email = edit(a, tr("Adresse e-mail"), pendingEmail)
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        // Affiche le message d'attente, lance le travail hors du fil principal, puis revient
        // sur le fil principal pour la suite ou pour l'erreur.
        fun work(message: String, block: () -> Unit, after: () -> Unit) {
            status.text = message
            Thread {
                val result = runCatching(block)
                a.runOnUiThread {
                    // after runs only on success; an error replaces the waiting message instead.
                    if (result.isSuccess) after()
                    result.exceptionOrNull()?.let {
                        status.text = tr("Impossible : %s", it.message ?: "")
                    }
                }
            }.start()
        }

        // An empty pendingEmail means step 1; otherwise the code step is shown.
        if (pendingEmail.isEmpty()) {
            // ── Temps 1 : l'e-mail, et on demande le code ────────────────────────────────
            add(col, email)
            add(col, button(a, tr("Recevoir un code"), primary = true) {
                val address = email.text.toString().trim()
                work(tr("Envoi du code…"), { s.cloud.accountCode(address) }) {
                    // Stored only once the code request succeeds, so the rebuild moves to step 2.
                    pendingEmail = address
                    a.rebuild()
                }
            })
            add(col, status)
            return
        }

        // ── Temps 2 : le code reçu par e-mail ────────────────────────────────────────────
        add(col, text(a, tr("Code envoyé à %s", pendingEmail), 16f), pad = 8)

        val code = edit(a, tr("Code à 6 chiffres"))
        code.inputType = InputType.TYPE_CLASS_NUMBER
        add(col, code)

        add(col, button(a, tr("Se connecter"), primary = true) {
            val address = pendingEmail
            // Written on the worker thread, read in after on the main thread once the call has
            // returned.
            var token = ""
            var passport = ""
            work(tr("Connexion…"), {
                val result = s.cloud.accountLogin(address, code.text.toString().trim())
                token = result.first
                passport = result.second
            }) {
                // Account settings are written only after a successful login; clearing
                // pendingEmail makes the next login start at step 1.
                s.settings.accountToken = token
                s.settings.accountEmail = address
                s.settings.passportUrl = passport
                pendingEmail = ""
                a.rebuild()
            }
        })

        add(col, button(a, tr("Renvoyer le code")) {
            work(tr("Envoi du code…"), { s.cloud.accountCode(pendingEmail) }) {
                status.text = tr("Code envoyé à %s", pendingEmail)
            }
        })
        add(col, button(a, tr("Changer d'adresse")) {
            // Dropping the address sends the rebuild back to step 1.
            pendingEmail = ""
            a.rebuild()
        })
        add(col, status)
    }

    companion object {
        // L'e-mail d'un code en cours, d'une reconstruction de la page à l'autre.
        private var pendingEmail = ""

        /** On oublie tout ce qui est lié au compte. */
        private fun forget(s: RideService) {
            s.settings.accountToken = ""
            s.settings.accountEmail = ""
            s.settings.passportUrl = ""
        }

        /**
         * On rattache au compte tous les voyages publiés (ceux qui ont un identifiant et un
         * jeton de publication). Les autres échecs sont notés au journal ; on s'arrête net,
         * en relançant l'erreur, si le compte n'est plus reconnu.
         */
        fun claimAll(s: RideService) {
            val token = s.settings.accountToken
            if (token.isEmpty()) return
            for (book in s.tripBook.trips.values) {
                // Trips lacking either a publication id or token are skipped.
                val pubId = book.pubId ?: continue
                val pubToken = book.pubToken ?: continue
                runCatching { s.cloud.claimTrip(token, pubId, pubToken) }.onFailure {
                    // Throwing here leaves the loop and claimAll; callers treat a 401 as a lost
                    // session.
                    if (it is Cloud.HttpException && it.status == 401) throw it
                    Journal.log("passeport : voyage $pubId non rattaché (${it.message})")
                }
            }
        }
    }
}
