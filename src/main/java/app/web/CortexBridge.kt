/*
 * Connects a WebView page to native work: the page calls chamar with a numeric id, a method name
 * and a JSON array of arguments, and handleCommand runs the matching command off the UI thread.
 * Every outcome goes back through postEvent as a "resposta" event carrying the same id, an ok flag
 * and a payload string, and long downloads also send progress events. Output files are built in a
 * fixed order, saida then any number of escrever then concluir, all sharing openOutputs on one
 * serial thread. Downloads share per-destination locks and hash bytes while streaming, and secrets
 * are stored AES-GCM encrypted under a keystore key.
 */
package app.web

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.JavascriptInterface
import br.com.zenderia.cortex.MainActivity
import br.com.zenderia.cortex.Whisper
import checks.ResultHolder
import functions.Callback
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/** Ponte pro Cortex: baixar/ler/escrever/compartilhar/transcrever/segredo. */
class CortexBridge(@JvmField val activity: MainActivity) {

    fun postEvent(event: String, payload: JSONObject) {
        // Both the event name and the payload's JSON text are quoted as JavaScript string
        // literals, so the page receives the payload as a string it must parse itself; the guard
        // means events are silently dropped until the page defines window.__recv.
        val script =
            "if (window.__recv) { window.__recv(${JSONObject.quote(event)}, ${JSONObject.quote(payload.toString())}); }"
        // evaluateJavascript has to run on the UI thread, while callers here are executor threads;
        // if webView is null the event is lost.
        activity.runOnUiThread {
            activity.webView?.evaluateJavascript(script, null)
        }
    }

    /** Um executor só pras operações serializadas; o resto corre em paralelo. */
    val serialExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Single thread means saida, escrever and concluir run in the order they were submitted, and
     * openOutputs, a plain HashMap, is only ever touched from that one thread; everything else may
     * run concurrently on the cached pool.
     */
    val parallelExecutor: ExecutorService = Executors.newCachedThreadPool()

    /** Pra capturar o resultado do autoteste. */
    @JvmField
    var resultListener: Callback? = null

    /** O ponto entre a página e o app. */
    @JavascriptInterface
    fun chamar(id: Int, metodo: String, argsJson: String) {
        // A malformed argsJson throws here on the bridge thread, before any executor is involved,
        // so no "resposta" event is sent for that id.
        val args = JSONArray(argsJson)
        // The self-test result is handed over synchronously on the calling thread and gets no
        // "resposta" reply.
        if (metodo == "resultadoDoTeste") {
            resultListener?.accept(args.getString(0))
            return
        }
        val exec = if (metodo in setOf("saida", "escrever", "concluir")) serialExecutor else parallelExecutor
        exec.execute {
            try {
                // A command returning null still answers ok with the text "true"; every other
                // payload is already JSON text, for example texto returns a quoted string literal.
                val payload = handleCommand(metodo, args) ?: "true"
                postEvent("resposta", JSONObject().put("id", id).put("ok", true).put("payload", payload))
            } catch (e: Throwable) {
                // Any failure, including argument errors from JSONArray getters, becomes ok false
                // with the exception message, or its toString when the message is null.
                postEvent(
                    "resposta",
                    JSONObject().put("id", id).put("ok", false).put("payload", (e.message ?: e.toString())),
                )
            }
        }
    }

    /** Saídas abertas: arquivo de escrita, arquivo temporário e nome final. */
    val openOutputs = HashMap<String, Triple<RandomAccessFile, File, String>>()

    /**
     * Each branch returns JSON text or null and signals failure by throwing, which chamar turns
     * into an ok false reply.
     */
    fun handleCommand(metodo: String, args: JSONArray): String? = when (metodo) {
        "abrir" -> {
            val url = toHttpsUrl(args.getString(0))
            // Only https addresses reach the viewer; toHttpsUrl throws otherwise.
            activity.runOnUiThread { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))) }
            "true"
        }

        "escolher" -> {
            // The worker thread blocks on the latch until the picker callback on the UI thread
            // counts it down, so this branch relies on running on the parallel pool and not on the
            // serial thread.
            val latch = CountDownLatch(1)
            val escolhidos = ResultHolder()
            val tipo = args.optString(0, "video")
            activity.runOnUiThread(DeferredAction(activity, ListCallback(escolhidos, latch), tipo))
            latch.await()
            // Each chosen Uri becomes an object with an encoded id and a display name, for example
            // [{"id":"…","nome":"clip.mp4"}].
            val ids = (escolhidos.value as List<Uri>).map { uri ->
                JSONObject().put("id", IoUtils.encodeUri(uri)).put("nome", activity.resolveFileName(uri))
            }
            JSONArray(ids).toString()
        }

        "info" -> JSONObject()
            .put("plataforma", "android")
            .put("versao", "3.1.0")
            .put("manifesto", "https://aurorahub.example/downloads/aurora-cortex-android.json")
            .toString()

        "texto" -> {
            val url = toHttpsUrl(args.getString(0))
            // No timeouts are set on this connection, so a stalled server keeps a pool thread
            // waiting.
            val connection = url.openConnection() as HttpURLConnection
            connection.useCaches = false
            try {
                if (connection.responseCode != 200) error("HTTP ${connection.responseCode}")
                // The whole body is read into memory and returned as one JSON string literal.
                JSONObject.quote(connection.inputStream.bufferedReader().readText())
            } finally {
                connection.disconnect()
            }
        }

        "baixar" -> {
            // Only the last path component of the requested name is kept, so "a/b/video.mp4" is
            // saved as "video.mp4" inside "LAWD Box".
            val destino = File(File(activity.filesDir, "LAWD Box").apply { mkdirs() }, File(args.getString(1)).name)
            // An existing file counts as done and is not downloaded again or rechecked; the lock
            // stops two requests for the same name from writing the same ".parcial" file.
            synchronized(downloadLock(destino)) { if (!destino.exists()) {
                val url = toHttpsUrl(args.getString(0))
                downloadFileSha256(url, destino) { feito, total ->
                    postEvent("baixar", JSONObject().put("feito", feito).put("total", total))
                }
            } }
            JSONObject().put("id", IoUtils.encodeUri(Uri.fromFile(destino))).put("nome", destino.name).toString()
        }

        "modeloDeRemocao" -> {
            val assets = File(activity.filesDir, "modelos").apply { mkdirs() }
            val destino = File(assets, "lama_fp32.onnx")
            // Only the byte count is checked on later calls; a file of exactly that size is reused
            // without rehashing.
            synchronized(downloadLock(destino)) { if (destino.length() != 208044816L) {
                val sha = downloadFileSha256(
                    URL("https://huggingface.co/Carve/LaMa-ONNX/resolve/main/lama_fp32.onnx"),
                    destino,
                ) { feito, total ->
                    postEvent("modelo", JSONObject().put("feito", feito).put("total", total))
                }
                // downloadFileSha256 has already renamed the file into place, so a mismatch must
                // delete the final file itself.
                if (sha != "1faef5301d78db7dda502fe59966957ec4b79dd64e16f03ed96913c7a4eb68d6") {
                    destino.delete()
                    error("A IA de remover objeto baixou com defeito. Tente de novo.")
                }
            } }
            JSONObject().put("id", IoUtils.encodeUri(Uri.fromFile(destino))).toString()
        }

        "transcrever" -> {
            val modelos = File(activity.filesDir, "modelos").apply { mkdirs() }
            val destino = File(modelos, "ggml-base-q5_1.bin")
            // Same locking and size test as the other model, but the download is done inline so
            // the file is renamed only after its hash matches.
            synchronized(downloadLock(destino)) { if (destino.length() != 59707625L) {
                val parcial = File(modelos, "ggml-base-q5_1.bin.parcial")
                val digest = MessageDigest.getInstance("SHA-256")
                val connection =
                    URL("https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base-q5_1.bin")
                        .openConnection() as HttpURLConnection
                connection.connectTimeout = 20000
                connection.readTimeout = 60000
                try {
                    if (connection.responseCode != 200) {
                        error("Não consegui baixar o reconhecedor de fala (${connection.responseCode}).")
                    }
                    connection.inputStream.use { entrada ->
                        FileOutputStream(parcial).use { saida ->
                            val buffer = ByteArray(65536)
                            var feito = 0L
                            var ultimoAviso = 0L
                            while (true) {
                                val lidos = entrada.read(buffer)
                                if (lidos < 0) break
                                saida.write(buffer, 0, lidos)
                                digest.update(buffer, 0, lidos)
                                feito += lidos
                                // Avisa o progresso no máximo a cada 250 ms.
                                if (System.currentTimeMillis() - ultimoAviso > 250L) {
                                    ultimoAviso = System.currentTimeMillis()
                                    // The total sent is the fixed expected size rather than the
                                    // server's content length.
                                    postEvent("modelo", JSONObject().put("feito", feito).put("total", 59707625L))
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
                // 64-character string to compare.
                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                if (sha != "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898") {
                    parcial.delete()
                    error("O reconhecedor de fala baixou com defeito. Tente de novo.")
                }
                parcial.renameTo(destino)
            } }
            // The audio arrives as an object whose "b64" field holds Base64 bytes; the language is
            // the second argument and defaults to "pt".
            val audio = Base64.decode((args.get(0) as JSONObject).getString("b64"), Base64.DEFAULT)
            Whisper.transcribe(destino, audio, args.optString(1, "pt"), DownloadProgressReporter(this, 1))
        }

        "escrever" -> {
            val of = openOutputs[args.getString(0)] ?: error("Saída fechada.")
            // Seeking to the given offset lets chunks land at any position; writing past the
            // current end grows the file.
            of.first.seek(args.getLong(1))
            val bytes = Base64.decode((args.get(2) as JSONObject).getString("b64"), Base64.DEFAULT)
            of.first.write(bytes)
            "true"
        }

        "saida" -> {
            val id = UUID.randomUUID().toString()
            // The temporary file always gets a random name ending in ".mp4"; the requested final
            // name is kept only in the triple's third slot.
            val arquivo = File(File(activity.cacheDir, "saidas").apply { mkdirs() }, "$id.mp4")
            openOutputs[id] = Triple(RandomAccessFile(arquivo, "rw"), arquivo, args.getString(0))
            // The id is returned as a JSON string literal and is the key every later escrever and
            // concluir call must pass.
            JSONObject.quote(id)
        }

        "concluir" -> {
            // Removing the entry first means any later escrever with this id fails with "Saída
            // fechada.", even when publishing below fails.
            val of = openOutputs.remove(args.getString(0)) ?: error("Saída fechada.")
            of.first.close()
            val publicar = args.optBoolean(1, true)
            if (!publicar) {
                of.second.delete()
                // Discarding returns null, which chamar reports as "true".
                null
            } else {
                // The extension test ignores case, so "legenda.SRT" is also treated as subtitles.
                val ehSrt = of.third.endsWith(".srt", true)
                val resolver = activity.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, of.third)
                    put(MediaStore.MediaColumns.MIME_TYPE, if (ehSrt) "application/x-subrip" else "video/mp4")
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        if (ehSrt) "Download/Aurora Cortex" else "Movies/Aurora Cortex",
                    )
                    // IS_PENDING 1 keeps the new media entry hidden from other apps until the copy
                    // below finishes and it is reset to 0.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val destino =
                    resolver.insert(
                        if (ehSrt) MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        else MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        values,
                    ) ?: error("Não consegui salvar o arquivo.")
                resolver.openOutputStream(destino)!!.use { output -> of.second.inputStream().use { it.copyTo(output, 1024 * 1024) } }
                resolver.update(destino, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                // The size is read before the temporary file is deleted, since the length is 0
                // once it is gone.
                val bytes = of.second.length()
                of.second.delete()
                JSONObject()
                    .put("id", IoUtils.encodeUri(destino))
                    .put("nome", activity.resolveFileName(destino))
                    .put("local", if (ehSrt) "Downloads/Aurora Cortex" else "Filmes/Aurora Cortex")
                    .put("tamanho", bytes)
                    .toString()
            }
        }

        "compartilhar" -> {
            val uri = IoUtils.decodeUri(args.getString(0))
            // The MIME type is always video/mp4, whatever the shared item holds, and the read
            // grant lets the receiving app open the content Uri.
            val send = Intent(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.runOnUiThread { activity.startActivity(Intent.createChooser(send, "Compartilhar o vídeo limpo")) }
            "true"
        }

        "segredo" -> {
            val chave = args.getString(0)
            // Sem segundo argumento é leitura; null apaga; qualquer outro valor é gravado cifrado.
            val valor: Any? = if (args.length() > 1) args.opt(1) else Unit
            val prefs = activity.getSharedPreferences("cofre", Context.MODE_PRIVATE)
            if (valor == Unit) {
                // A missing key answers the JSON literal null.
                val guardado = prefs.getString(chave, null) ?: return "null"
                runCatching {
                    val bruto = Base64.decode(guardado, Base64.NO_WRAP)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    // Stored bytes are laid out as the 12-byte IV followed by ciphertext and a
                    // 128-bit tag; a 5-byte value therefore takes 12 + 5 + 16 = 33 bytes before
                    // Base64.
                    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, bruto, 0, 12))
                    JSONObject.quote(String(cipher.doFinal(bruto, 12, bruto.size - 12)))
                }.getOrDefault("null")
            } else if (valor == null || valor == JSONObject.NULL) {
                prefs.edit().remove(chave).apply()
                "true"
            } else {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is passed: keystore GCM keys require randomized encryption by default, so
                // the provider picks the IV and cipher.iv reads it back for storage.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
                val bruto = cipher.iv + cipher.doFinal(valor.toString().toByteArray())
                prefs.edit().putString(chave, Base64.encodeToString(bruto, Base64.NO_WRAP)).apply()
                "true"
            }
        }

        "atualizar" -> {
            val endereco = args.getString(0)
            val shaEsperado = args.getString(1)
            // The https rule comes first, then the host rule, so both scheme and host must match
            // before anything is downloaded.
            val url = toHttpsUrl(endereco)
            // Só instala uma versão nova baixada do host oficial de atualizações.
            require(url.host == "aurorahub.example") { "O endereço da versão nova não é do Aurora Hub." }
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.runOnUiThread {
                    activity.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:${activity.packageName}")),
                    )
                }
                // Throwing after opening the settings screen makes the page retry once the
                // permission is granted.
                error("Libere \"Instalar apps desconhecidos\" para o Aurora Cortex e toque em Atualizar de novo.")
            }
            val apk = File(activity.cacheDir, "atualizacao.apk")
            // A leftover file from an earlier attempt is removed before downloading.
            apk.delete()
            val sha = downloadFileSha256(url, apk) { feito, total ->
                postEvent("atualizacao", JSONObject().put("feito", feito).put("total", total))
            }
            // The computed hash is always lowercase hex, so the expected value is lowercased
            // before the comparison.
            if (sha != shaEsperado.lowercase()) {
                apk.delete()
                error("O arquivo baixado não confere (sha256). Tente de novo.")
            }
            postEvent("atualizacao", JSONObject().put("texto", "Instalando…").put("fracao", 1))
            val installer = activity.packageManager.packageInstaller
            // The session is limited to this app's own package name.
            val sessionId = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(activity.packageName)
                },
            )
            installer.openSession(sessionId).use { session ->
                session.openWrite("cortex.apk", 0, apk.length()).use { saida ->
                    apk.inputStream().use { entrada -> entrada.copyTo(saida, 8 * 1024) }
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(saida)
                }
                // Using sessionId as the request code keeps each session's PendingIntent distinct,
                // and FLAG_MUTABLE lets the installer add its status extras to the intent that
                // returns to MainActivity.
                val voltar = PendingIntent.getActivity(
                    activity,
                    sessionId,
                    Intent(activity, MainActivity::class.java).setAction("br.com.zenderia.cortex.INSTALACAO"),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                session.commit(voltar.intentSender)
            }
            // The session already holds its own copy of the bytes, so the downloaded file can go
            // once commit is called.
            apk.delete()
            "true"
        }

        else -> error("Método desconhecido: $metodo")
    }

    /**
     * The helpers here keep no per-instance state, so every bridge shares the same download locks.
     */
    companion object {
        /** Uma trava por destino: dois pedidos ao mesmo tempo não escrevem o mesmo ".parcial". */
        private val downloadLocks = ConcurrentHashMap<String, Any>()

        /**
         * Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so racing callers for the same
         * path get the same lock object; entries are never removed.
         */
        private fun downloadLock(destino: File): Any = downloadLocks.getOrPut(destino.path) { Any() }

        /** Baixa [url] para [destino] (via um arquivo ".parcial") e devolve o SHA-256 em hexadecimal. */
        @JvmStatic
        fun downloadFileSha256(url: URL, destino: File, onProgress: (Long, Long) -> Unit): String {
            // Errors thrown here propagate to the caller and become an ok false reply.
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 20000
            connection.readTimeout = 60000
            val parcial = File(destino.path + ".parcial")
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                if (connection.responseCode != 200) error("Não consegui baixar (${connection.responseCode}).")
                // contentLengthLong is -1 when the server sends no length, and that value goes to
                // onProgress unchanged.
                val total = connection.contentLengthLong
                connection.inputStream.use { entrada ->
                    FileOutputStream(parcial).use { saida ->
                        val buffer = ByteArray(65536)
                        var feito = 0L
                        var ultimoAviso = 0L
                        while (true) {
                            val lidos = entrada.read(buffer)
                            if (lidos < 0) break
                            saida.write(buffer, 0, lidos)
                            digest.update(buffer, 0, lidos)
                            feito += lidos
                            // Avisa o progresso no máximo a cada 250 ms.
                            if (System.currentTimeMillis() - ultimoAviso > 250L) {
                                ultimoAviso = System.currentTimeMillis()
                                onProgress(feito, total)
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // The rename happens only after the streams are closed and the connection released, so
            // the destination never holds a half-written file.
            parcial.renameTo(destino)
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** Chave AES-GCM do cofre no AndroidKeyStore, criada na primeira vez. */
        @JvmStatic
        fun getOrCreateKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // AndroidKeyStore has to be loaded, with a null parameter, before any alias lookup
            // works.
            keyStore.load(null)
            (keyStore.getKey("cortex-cofre", null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    "cortex-cofre",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            // The key is created only once under the alias "cortex-cofre"; later calls return the
            // same key.
            return generator.generateKey()
        }

        /** Só aceita endereços https. */
        @JvmStatic
        fun toHttpsUrl(endereco: String): URL {
            // A malformed address throws before the scheme is checked.
            val url = URL(endereco)
            require(url.protocol == "https") { "Endereço não permitido." }
            return url
        }
    }
}
