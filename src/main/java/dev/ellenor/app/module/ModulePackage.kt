package dev.ellenor.app.module

import dev.ellenor.app.tr
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.Inflater

/**
 * Un paquet de module lu depuis un zip — chargement strict : en-tête local
 * identique au répertoire central, entrées contiguës et ordonnées, archive
 * sans reste, tailles décompressées vérifiées, STORED ou DEFLATE uniquement.
 * Toute anomalie jette [IllegalArgumentException].
 */
class ModulePackage private constructor(
    val manifest: ModuleManifest,
    val files: Map<String, ByteArray>,
    val sha256: String,
) {
    /** Contenu texte d'un fichier du paquet. */
    fun text(path: String): String =
        String(files[path] ?: throw IllegalArgumentException(tr("fichier absent du paquet : %s", path)), Charsets.UTF_8)

    companion object {
        const val MAX_FILE = 4L * 1024 * 1024  // par fichier, décompressé
        const val MAX_PACKAGE = 8L * 1024 * 1024  // zip livré, et total décompressé
        const val MAX_FILES = 200

        // Compression des entrées du zip : STORED ou DEFLATE uniquement.
        private const val STORED = 0
        private const val DEFLATE = 8

        // Signatures zip (little-endian) : en-tête local (PK\x03\x04),
        // entrée du répertoire central (PK\x01\x02), fin (PK\x05\x06).
        private const val SIG_LOCAL = 0x04034b50L
        private const val SIG_CENTRAL = 0x02014b50L
        private const val SIG_EOCD = 0x06054b50L
        private const val LOCAL_HEADER_SIZE = 30
        private const val CENTRAL_ENTRY_SIZE = 46
        private const val EOCD_SIZE = 22
        // Le champ commentaire de l'EOCD est sur 16 bits : l'enregistrement de
        // fin se trouve donc dans ces derniers octets.
        private const val EOCD_MAX_SEARCH = EOCD_SIZE + 0xFFFF

        // Chemins de fichiers admis dans le paquet.
        private val NAME = Regex("^[A-Za-z0-9_-]+(/[A-Za-z0-9_.-]+)*(\\.[A-Za-z0-9]+)?\$")

        /**
         * Lit et juge un zip brut, puis le manifeste qu'il contient.
         * Jette [IllegalArgumentException] à la première anomalie.
         */
        fun read(bytes: ByteArray): ModulePackage {
            if (bytes.size > MAX_PACKAGE) throw IllegalArgumentException(tr("paquet trop gros (8 Mo au plus)"))
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            fun u16(i: Int) = java.lang.Short.toUnsignedInt(buf.getShort(i))
            fun u32(i: Int) = java.lang.Integer.toUnsignedLong(buf.getInt(i))

            // Enregistrement de fin : le dernier PK\x05\x06 dans la fenêtre autorisée.
            var eocd: Int? = null
            // Scans backwards from the last offset where a 22-byte record still fits, so the last
            // signature wins; for a 100-byte file, i runs from 78 down to 0.
            for (i in (bytes.size - EOCD_SIZE) downTo maxOf(0, bytes.size - EOCD_MAX_SEARCH)) {
                if (u32(i) == SIG_EOCD) {
                    eocd = i
                    break
                }
            }
            val end = eocd
                ?: throw IllegalArgumentException(tr("paquet illisible (zip attendu)"))
            val cdCount = u16(end + 10)
            val cdSize = u32(end + 12)
            val cdOffset = u32(end + 16)
            if (cdCount > MAX_FILES) throw IllegalArgumentException(tr("%s fichiers au plus", MAX_FILES))
            // Entries on this disk must equal the total, nothing may follow the EOCD comment, and
            // the directory must end exactly where the EOCD starts.
            if (u16(end + 8) != cdCount ||
                EOCD_SIZE + end.toLong() + u16(end + 20) != bytes.size.toLong() ||
                cdOffset + cdSize != end.toLong()
            ) {
                throw IllegalArgumentException(tr("paquet refusé (zip multiple ou données en trop)"))
            }

            // Répertoire central, entrée par entrée.
            val entries = LinkedHashMap<String, ByteArray>()
            // cdOffset + cdSize equals end, which is an Int, so this conversion cannot overflow.
            var cd = cdOffset.toInt()
            var next = 0L // fin des données de l'entrée précédente
            var total = 0L // total décompressé
            repeat(cdCount) {
                if (cd + CENTRAL_ENTRY_SIZE > end || u32(cd) != SIG_CENTRAL) {
                    throw IllegalArgumentException(tr("paquet illisible (répertoire)"))
                }
                val flag = u16(cd + 8)
                val method = u16(cd + 10)
                val compressedSize = u32(cd + 20)
                val uncompressedSize = u32(cd + 24)
                val nameLength = u16(cd + 28)
                val localOffset = u32(cd + 42)
                if (cd + CENTRAL_ENTRY_SIZE + nameLength > end) {
                    throw IllegalArgumentException(tr("paquet illisible (répertoire)"))
                }
                val nameBytes = bytes.copyOfRange(cd + CENTRAL_ENTRY_SIZE, cd + CENTRAL_ENTRY_SIZE + nameLength)
                val name = String(nameBytes, Charsets.UTF_8)
                // The name, extra and comment lengths advance the cursor to the next central
                // entry.
                cd += CENTRAL_ENTRY_SIZE +
                    nameLength +
                    u16(cd + 30) + // extra
                    u16(cd + 32) // commentaire
                // Entrée chiffrée (bit 0) ou à taille différée (bit 3).
                if (flag and 0x9 != 0) {
                    throw IllegalArgumentException(tr("%s : entrée chiffrée ou à taille différée, refusée", name))
                }
                // Dans l'ordre, sans trou ni recouvrement : l'en-tête local
                // démarre pile où l'entrée précédente s'est terminée.
                if (localOffset != next ||
                    localOffset + LOCAL_HEADER_SIZE > cdOffset ||
                    u32(localOffset.toInt()) != SIG_LOCAL
                ) {
                    throw IllegalArgumentException(tr("paquet refusé (entrées discontinues)"))
                }
                val local = localOffset.toInt()
                val locNameLength = u16(local + 26)
                // The local header must match the central entry field by field, so both views of
                // the archive describe the same bytes.
                if (locNameLength != nameLength ||
                    !bytes.copyOfRange(
                        local + LOCAL_HEADER_SIZE,
                        local + LOCAL_HEADER_SIZE + locNameLength,
                    ).contentEquals(nameBytes) ||
                    u16(local + 6) != flag ||
                    u16(local + 8) != method ||
                    u32(local + 18) != compressedSize ||
                    u32(local + 22) != uncompressedSize
                ) {
                    throw IllegalArgumentException(tr("paquet refusé (en-tête local différent du répertoire pour « %s »)", name))
                }
                // With a 12-byte name and no extra field, the data starts 42 bytes after the
                // header.
                val dataOffset = local + LOCAL_HEADER_SIZE + locNameLength +
                    u16(local + 28) // extra local
                // Updated before the folder check, so folder entries also take part in the
                // contiguity chain.
                next = dataOffset + compressedSize
                if (next > cdOffset) {
                    throw IllegalArgumentException(tr("paquet illisible (entrée)"))
                }
                if (name.endsWith("/")) {
                    // Dossier : rien à extraire.
                    if (compressedSize != 0L) throw IllegalArgumentException(tr("dossier non vide"))
                    return@repeat
                }
                // The regex allows dots in later segments, so "a/.." would match; the ".." test
                // rejects such names.
                if (!NAME.matches(name) || name.contains("..")) {
                    throw IllegalArgumentException(tr("nom de fichier refusé dans le paquet : « %s »", name))
                }
                if (name in entries) {
                    throw IllegalArgumentException(tr("fichier en double dans le paquet : %s", name))
                }
                // The limits apply to the declared size before any inflate, so allocation stays
                // within 4 MiB per file and 8 MiB in total.
                if (uncompressedSize > MAX_FILE) {
                    throw IllegalArgumentException(tr("%s : 4 Mo au plus par fichier", name))
                }
                total += uncompressedSize
                if (total > MAX_PACKAGE) {
                    throw IllegalArgumentException(tr("contenu décompressé trop gros (8 Mo au plus)"))
                }
                entries[name] = when (method) {
                    // The copy is compressedSize bytes; if that differs from uncompressedSize, the
                    // size check below rejects the entry.
                    STORED -> bytes.copyOfRange(dataOffset, compressedSize.toInt() + dataOffset)
                    DEFLATE -> inflate(bytes, dataOffset, compressedSize.toInt(), uncompressedSize.toInt(), name)
                    else -> throw IllegalArgumentException(tr("%s : compression non prise en charge", name))
                }
                // Catches a stream that ends before reaching its declared size, because inflate
                // then returns a shorter array.
                if (entries.getValue(name).size.toLong() != uncompressedSize) {
                    throw IllegalArgumentException(tr("%s : taille incohérente", name))
                }
            }

            // Les entrées couvrent tout l'espace jusqu'au répertoire central.
            if (next != cdOffset) throw IllegalArgumentException(tr("paquet refusé (données hors répertoire)"))
            return check(entries, bytes)
        }

        /**
         * Assemble directement des contenus : mêmes contrôles du manifeste,
         * sans les garde-fous zip de [read].
         */
        fun fromFiles(files: Map<String, ByteArray>): ModulePackage = check(files, ByteArray(0))

        private fun check(files: Map<String, ByteArray>, bytes: ByteArray): ModulePackage {
            val manifest = ModuleManifest.parse(
                String(
                    files["manifest.json"] ?: throw IllegalArgumentException(tr("manifest.json absent de la racine du paquet")),
                    Charsets.UTF_8,
                ),
            )
            val screen = manifest.screen
            if (screen != null && screen.main !in files) {
                throw IllegalArgumentException(tr("screen.main introuvable dans le paquet : %s", screen.main))
            }
            val cockpit = manifest.cockpit
            if (cockpit != null) {
                if (cockpit.main !in files) {
                    throw IllegalArgumentException(tr("cockpit.main introuvable dans le paquet : %s", cockpit.main))
                }
                val bike = cockpit.bike
                if (bike != null && bike !in files) {
                    throw IllegalArgumentException(tr("cockpit.bike introuvable dans le paquet : %s", bike))
                }
            }
            // The hash covers the zip as delivered, not the extracted contents.
            return ModulePackage(manifest, files, sha256(bytes))
        }

        /**
         * Décompresse une entrée DEFLATE brute, bornée à la taille déclarée ;
         * un surplus de données décompressées est refusé.
         */
        private fun inflate(src: ByteArray, off: Int, len: Int, size: Int, name: String): ByteArray {
            // Uses raw DEFLATE with no zlib header or trailer, because that is how zip stores its
            // data.
            val inflater = Inflater(true)
            try {
                inflater.setInput(src, off, len)
                var out = ByteArray(size)
                var n = 0
                while (!inflater.finished() && n < size) {
                    val read = inflater.inflate(out, n, size - n)
                    // Stops when no progress is possible, so truncated input cannot loop forever.
                    if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    n += read
                }
                // Probes for one more byte; any output past the declared size means the entry is
                // larger than announced.
                if (!inflater.finished() && inflater.inflate(ByteArray(1)) != 0) {
                    throw IllegalArgumentException(tr("%s : taille incohérente", name))
                }
                // A short result is returned as-is, and the caller's size check then rejects it.
                if (n != size) out = out.copyOf(n)
                return out
            } finally {
                // Releases the inflater's native memory on every path, including exceptions.
                inflater.end()
            }
        }

        /** SHA-256 hex minuscule d'un paquet (le blob livré). */
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /**
         * Le texte signé pour un paquet. Changer ce format rend invérifiables
         * toutes les signatures déjà émises.
         */
        fun signedText(id: String, version: String, sha256: String): String {
            // For example, id "foo", version "1.2.0" and hash h give
            // "ellenor-module:v1:foo:1.2.0:h".
            return "ellenor-module:v1:$id:$version:$sha256"
        }

        /** Clé publique EC décodée du base64 SPKI (X.509). */
        fun publicKey(b64: String): PublicKey =
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))

        /**
         * Vrai si la signature certifie [signedText] du paquet. Un paquet sans
         * empreinte n'est jamais vérifié.
         */
        fun verify(p: ModulePackage, sigB64: String, key: PublicKey): Boolean =
            p.sha256.isNotEmpty() && verifyText(signedText(p.manifest.id, p.manifest.version, p.sha256), sigB64, key)

        /**
         * Vrai si sigB64 (base64 — raw r||s de 64 octets, ou DER) vérifie
         * text en SHA256withECDSA. Toute erreur donne `false`.
         */
        fun verifyText(text: String, sigB64: String, key: PublicKey): Boolean = runCatching {
            var bytes = Base64.getDecoder().decode(sigB64)
            // Any 64-byte input is treated as raw r||s, never as DER.
            if (bytes.size == 64) bytes = derOf(bytes) // raw r||s -> DER attendu par java.security
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(text.toByteArray(Charsets.UTF_8))
            verifier.verify(bytes)
        }.getOrDefault(false)

        /** INTEGER DER d'une composante big-endian : zéros de tête retirés, 0 ajouté si le bit de signe est levé. */
        private fun derOfInt(raw: ByteArray): ByteArray {
            // For example, 00 80 … becomes 80 …, and the rule below then prefixes 00; an all-zero
            // component becomes a single 0.
            val magnitude = raw.dropWhile { it == 0.toByte() }.ifEmpty { listOf(0.toByte()) }.toByteArray()
            val value = if (magnitude[0] < 0) byteArrayOf(0) + magnitude else magnitude
            // value is at most 33 bytes, so a single short-form length byte is enough.
            return byteArrayOf(2, value.size.toByte()) + value
        }

        /** Signature ECDSA brute r||s (32+32) vers SEQUENCE DER. */
        private fun derOf(raw: ByteArray): ByteArray {
            val body = derOfInt(raw.copyOfRange(0, 32)) + derOfInt(raw.copyOfRange(32, 64))
            // body is at most 70 bytes, so the short-form length stays below 128.
            return byteArrayOf(0x30, body.size.toByte()) + body
        }
    }
}
