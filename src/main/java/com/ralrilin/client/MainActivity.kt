/*
 * Hosts a web game in a full-screen WebView and, before showing it, checks a remote JSON manifest
 * for a newer web bundle. On creation the activity shows an update overlay and starts a background
 * thread. That thread fetches the manifest, compares versions, downloads and extracts a zip and
 * swaps the result into filesDir/www; any thrown error falls back to the bundle already installed.
 * The page then loads from filesDir/www if it exists, else from the APK assets. Two JavaScript
 * bridges let the page keep key-value strings in shared preferences and read screen metrics, and
 * pause and resume reach the page as DOM events.
 */
package com.ralrilin.client

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ralrilin.client.databinding.ActivityMainBinding
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlin.math.max
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        private const val EMBEDDED_WEB_VERSION = "9.0.21"
        /**
         * Minimum time in milliseconds the update overlay stays up, enforced by
         * keepUpdateOverlayForMinimumTime even when the update check finishes sooner.
         */
        private const val MIN_UPDATE_OVERLAY_MS = 3000L
        private const val SERVER_QUERY_PARAMS = ""
        private const val UPDATE_CLIENT_ID = "YOUR_UPDATE_CLIENT_ID"
        private const val UPDATE_AUTH_TOKEN = "YOUR_UPDATE_AUTH_TOKEN"
        private const val UPDATE_MANIFEST_URL = "https://updates.example/assets/www/app-version.json"
        /**
         * storageForKey routes keys in this set to secureStorage and every other key to
         * publicStorage.
         */
        private val SENSITIVE_KEYS = setOf("", "ralrilin_reconnect_token", "ralrilin_saved_password")
    }

    private lateinit var binding: ActivityMainBinding

    private val publicStorage: SharedPreferences by lazy {
        getSharedPreferences("", Context.MODE_PRIVATE)
    }

    /**
     * Created lazily on the first bridge call with a sensitive key, using an AES-256-GCM master
     * key with SIV-encrypted keys and GCM-encrypted values.
     */
    private val secureStorage: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(this)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                this,
                "",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Throwable) {
            // If building the encrypted store throws, values go to an ordinary private preferences
            // file under this name, unencrypted, so bridge calls keep working.
            getSharedPreferences("ralrilin_secure_fallback", Context.MODE_PRIVATE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemUi()

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        if (isDebugBuild()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        binding.webView.apply {
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            isFocusableInTouchMode = true
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {}
            // Both bridge names are removed again in onDestroy before the WebView is destroyed.
            addJavascriptInterface(NativeStorageBridge(), "")
            addJavascriptInterface(ViewportBridge(), "RyvixViewport")
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = true
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                useWideViewPort = false
                loadWithOverviewMode = false
                builtInZoomControls = false
                setSupportZoom(false)
                textZoom = 100
                displayZoomControls = false
                cacheMode = WebSettings.LOAD_NO_CACHE
                setSupportMultipleWindows(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = true
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    offscreenPreRaster = true
                }
            }
            keepScreenOn = true
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    hideSystemUi()
                }
            }
            post { hideSystemUi() }
        }

        // The WebView is made visible and loaded only when the loader thread finishes, so this
        // overlay is what the user sees first.
        showUpdateOverlay("Verificando atualiza\u00e7\u00e3o...", indeterminate = true)
        loadGameWithAutoUpdate()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack()
                } else {
                    // Disabling this callback lets the re-dispatched press reach the next handler
                    // or the default finish, and re-enabling keeps later presses going to WebView
                    // history first.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    private fun isDebugBuild(): Boolean {
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    private fun loadGameWithAutoUpdate() {
        // Network and file work run on this plain thread; every UI change goes through
        // runOnUiThread, either directly or via showUpdateOverlay.
        Thread {
            val updateOverlayStartedAt = SystemClock.elapsedRealtime()
            val urlToLoad = try {
                updateWebBundleIfNeeded()
                currentGameUrl()
            } catch (e: Throwable) {
                showUpdateOverlay("N\u00e3o foi poss\u00edvel atualizar agora. Abrindo vers\u00e3o instalada...", progress = 100)
                e.printStackTrace()
                currentGameUrl()
            }

            // Example: if the check took 1200 ms, this thread sleeps the remaining 1800 ms before
            // revealing the game.
            keepUpdateOverlayForMinimumTime(updateOverlayStartedAt)

            runOnUiThread {
                binding.webView.visibility = View.VISIBLE
                binding.webView.loadUrl(urlToLoad)
                binding.updateOverlay.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction { binding.updateOverlay.visibility = View.GONE }
                    .start()
            }
        }.start()
    }

    private fun keepUpdateOverlayForMinimumTime(startedAtMs: Long) {
        val elapsedMs = SystemClock.elapsedRealtime() - startedAtMs
        val remainingMs = MIN_UPDATE_OVERLAY_MS - elapsedMs
        if (remainingMs > 0L) {
            Thread.sleep(remainingMs)
        }
    }

    private fun showUpdateOverlay(message: String, progress: Int? = null, indeterminate: Boolean = false) {
        // Returns silently if called before onCreate has inflated the layout.
        if (!::binding.isInitialized) return
        runOnUiThread {
            binding.updateOverlay.visibility = View.VISIBLE
            binding.updateOverlay.alpha = 1f
            binding.updateStatus.text = message
            binding.updateProgress.isIndeterminate = indeterminate
            if (progress != null && !indeterminate) {
                // Example: a value of 130 is shown as 100%; indeterminate mode blanks the percent
                // text instead.
                val safeProgress = progress.coerceIn(0, 100)
                binding.updateProgress.progress = safeProgress
                binding.updatePercent.text = "$safeProgress%"
            } else {
                binding.updatePercent.text = ""
            }
        }
    }

    private fun normalizePackageUrl(url: String): String {
        return url.replace("", "")
    }

    private fun bundledGameUrl(): String {
        return withServerParams("file:///android_asset/www/index.html")
    }

    /**
     * The presence of www/index.html under filesDir, written only by a completed update, decides
     * between the updated and the APK bundle.
     */
    private fun currentGameUrl(): String {
        val updatedIndex = File(filesDir, "www/index.html")
        return if (updatedIndex.exists()) {
            withServerParams(updatedIndex.toURI().toString())
        } else {
            bundledGameUrl()
        }
    }

    private fun withServerParams(baseUrl: String): String {
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return baseUrl + separator + SERVER_QUERY_PARAMS
    }

    private fun updateWebBundleIfNeeded() {
        showUpdateOverlay("Verificando vers\u00e3o...", indeterminate = true)

        // A JVM system property can override the built-in manifest URL.
        val manifestUrl = System.getProperty("ralrilin.update.manifestUrl", UPDATE_MANIFEST_URL)
        val manifest = fetchJson(manifestUrl)
        val remoteVersion = manifest.optString("version", "").trim()
        val packageUrl = normalizePackageUrl(
            manifest.optString("packageUrl", manifest.optString("url", "")).trim()
        )

        // The package comes over https, or from the update server that served the manifest
        if (remoteVersion.isEmpty() || packageUrl.isEmpty() || !(packageUrl.startsWith("https://") ||
                URL(URL(packageUrl), "/").toString() == URL(URL(manifestUrl), "/").toString())) {
            // Reached when the version or package URL is blank, or when the package is neither
            // https nor on the same scheme, host and port as the manifest. Resolving "/" against
            // each URL reduces it to that root, and a malformed URL throws to the caller's
            // fallback instead.
            showUpdateOverlay("Manifest de atualiza\u00e7\u00e3o inv\u00e1lido. Abrindo vers\u00e3o instalada...", progress = 100)
            return
        }

        val localVersion = readInstalledWebVersion()
        // An equal or older remote version skips the download entirely.
        if (!isRemoteVersionNewer(remoteVersion, localVersion)) {
            showUpdateOverlay("Jogo atualizado ($localVersion). Abrindo...", progress = 100)
            return
        }

        showUpdateOverlay("Atualizando $localVersion para $remoteVersion...", progress = 0)

        // A fixed name, so each download overwrites any zip left by an earlier failed run.
        val tmpZip = File(cacheDir, "ralrilin-web-update.zip")
        downloadFile(packageUrl, tmpZip) { percent ->
            showUpdateOverlay("Baixando atualiza\u00e7\u00e3o...", progress = percent)
        }

        showUpdateOverlay("Instalando atualiza\u00e7\u00e3o...", indeterminate = true)

        val tmpDir = File(cacheDir, "ralrilin-web-update")
        // Clears extraction leftovers from an earlier failed run so old files cannot mix into this
        // bundle.
        tmpDir.deleteRecursively()
        tmpDir.mkdirs()

        unzipSecurely(tmpZip, tmpDir)

        // Accepts a zip with index.html at its root or under a www folder, and copies only that
        // root onward.
        val extractedRoot = when {
            File(tmpDir, "index.html").exists() -> tmpDir
            File(tmpDir, "www/index.html").exists() -> File(tmpDir, "www")
            else -> throw IOException("Pacote web inv\u00e1lido: index.html n\u00e3o encontrado.")
        }

        val destination = File(filesDir, "www")
        val backup = File(filesDir, "www_backup")
        val staging = File(filesDir, "www_staging")
        // Both folders are emptied first because renameTo fails when the target already exists.
        backup.deleteRecursively()
        staging.deleteRecursively()
        copyRecursively(extractedRoot, staging)
        writeRuntimeConfig(staging)
        // Recording the version inside the bundle is what readInstalledWebVersion reads on the
        // next launch.
        File(staging, "app-version.json").writeText(JSONObject().put("version", remoteVersion).toString())

        // Swap the staged bundle in, restoring the previous one if activation fails
        if (destination.exists() && !destination.renameTo(backup)) {
            throw IOException("Não foi possível preparar backup da versão atual.")
        }

        if (!staging.renameTo(destination)) {
            // Moves the previous bundle back so currentGameUrl still finds an index.html before
            // the caller's fallback runs.
            if (backup.exists()) backup.renameTo(destination)
            throw IOException("Não foi possível ativar a nova versão.")
        }

        // Cleanup runs only on success; after a throw the temp files stay until the next update
        // attempt replaces them.
        backup.deleteRecursively()
        tmpZip.delete()
        tmpDir.deleteRecursively()

        showUpdateOverlay("Atualiza\u00e7\u00e3o conclu\u00edda. Abrindo jogo...", progress = 100)
    }

    private fun writeRuntimeConfig(webRoot: File) {
        File(webRoot, "runtime-config.js").writeText("")
    }

    /**
     * Looks first at the updated bundle, then at the APK asset, and finally at the embedded
     * constant.
     */
    private fun readInstalledWebVersion(): String {
        val updatedVersionFile = File(filesDir, "www/app-version.json")
        if (updatedVersionFile.exists()) {
            runCatching {
                val json = JSONObject(updatedVersionFile.readText())
                // This return leaves the whole function; if reading or parsing throws, runCatching
                // swallows it and the asset copy is tried next.
                return json.optString("version", EMBEDDED_WEB_VERSION)
            }
        }

        return runCatching {
            assets.open("www/app-version.json").use { input ->
                val json = JSONObject(input.bufferedReader().readText())
                json.optString("version", EMBEDDED_WEB_VERSION)
            }
        }.getOrElse { EMBEDDED_WEB_VERSION }
    }

    private fun fetchJson(url: String): JSONObject {
        // A non-2xx response makes inputStream throw an IOException, which ends the update through
        // the caller's catch.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 7000
        connection.readTimeout = 12000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        applyUpdateAuthHeaders(connection, url)
        connection.useCaches = false
        return connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
    }

    // Only requests for the update package or version manifest carry the update credentials
    private fun applyUpdateAuthHeaders(connection: HttpURLConnection, url: String) {
        // The match is by substring anywhere in the URL, so a package URL without this path gets
        // no update headers.
        if (url.contains("/assets/www/www.zip") || url.contains("/app-version.json")) {
            connection.setRequestProperty("X-Ralrilin-Client-Id", UPDATE_CLIENT_ID)
            connection.setRequestProperty("X-Ralrilin-Update-Key", UPDATE_AUTH_TOKEN)
        }
    }

    private fun downloadFile(url: String, output: File, onProgress: (Int) -> Unit) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 7000
        connection.readTimeout = 30000
        connection.requestMethod = "GET"
        applyUpdateAuthHeaders(connection, url)
        connection.useCaches = false

        val contentLength = connection.contentLengthLong
        // When the server sends no length, no intermediate progress is reported, only the final
        // 100.
        val totalBytes = if (contentLength > 0L) contentLength else -1L
        var downloadedBytes = 0L

        connection.inputStream.use { input ->
            FileOutputStream(output).use { outputStream ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    outputStream.write(buffer, 0, read)
                    downloadedBytes += read
                    if (totalBytes > 0L) {
                        // Example: 4096 of 8192 bytes gives 409600 / 8192 = 50 percent, reported
                        // after every 8 KB chunk.
                        val percent = ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
                        onProgress(percent)
                    }
                }
            }
        }
        // Sent after the stream ends, even when the length was unknown.
        onProgress(100)
    }

    // Rejects entries whose resolved path escapes the target directory
    private fun unzipSecurely(zip: File, targetDir: File) {
        val canonicalTarget = targetDir.canonicalFile
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val outFile = File(targetDir, entry.name).canonicalFile
                // Example: an entry "../x.js" resolves outside and throws. The appended separator
                // keeps a sibling such as "ralrilin-web-update2" from passing the prefix test, and
                // an entry that resolves to the target itself is also rejected.
                if (!outFile.path.startsWith(canonicalTarget.path + File.separator)) {
                    throw SecurityException("Entrada ZIP inv\u00e1lida: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    // copyTo reads only the current entry's data, because ZipInputStream stops at
                    // each entry's end.
                    outFile.outputStream().use { zis.copyTo(it) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    private fun copyRecursively(source: File, destination: File) {
        if (source.isDirectory) {
            destination.mkdirs()
            // A null listing, for example on an unreadable folder, copies nothing for that folder
            // without error.
            source.listFiles()?.forEach { child ->
                copyRecursively(child, File(destination, child.name))
            }
        } else {
            destination.parentFile?.mkdirs()
            source.copyTo(destination, overwrite = true)
        }
    }

    private fun isRemoteVersionNewer(remote: String, local: String): Boolean {
        // Non-numeric parts count as 0, so "9.0.21-beta" compares as 9.0.0.
        val remoteParts = remote.split('.').map { it.toIntOrNull() ?: 0 }
        val localParts = local.split('.').map { it.toIntOrNull() ?: 0 }
        val partCount = maxOf(remoteParts.size, localParts.size)
        for (i in 0 until partCount) {
            val r = remoteParts.getOrElse(i) { 0 }
            val l = localParts.getOrElse(i) { 0 }
            // Example: "9.1" against "9.0.21" pads to 9.1.0 and differs at the second part, 1 > 0,
            // so it is newer.
            if (r != l) return r > l
        }
        return false
    }

    private fun storageForKey(key: String): SharedPreferences {
        return if (key in SENSITIVE_KEYS) secureStorage else publicStorage
    }

    private fun hideSystemUi() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Bars hidden here reappear briefly on an edge swipe, which is why focus and resume call
        // this again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun dispatchLifecycle(state: String) {
        if (!::binding.isInitialized) return
        // Posted to the WebView's thread; state is placed inside a quoted script literal, and this
        // class passes only fixed words.
        binding.webView.post {
            binding.webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('app_lifecycle', { detail: { state: '" + state + "' } }))",
                null
            )
        }
    }

    override fun onPause() {
        // The background event is queued before the WebView and its JavaScript timers are paused.
        dispatchLifecycle("background")
        binding.webView.onPause()
        binding.webView.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
        // Timers and the WebView resume before the foreground event is queued, so page handlers
        // can run at once.
        binding.webView.resumeTimers()
        binding.webView.onResume()
        dispatchLifecycle("foreground")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    override fun onDestroy() {
        if (::binding.isInitialized) {
            val webView = binding.webView
            webView.stopLoading()
            webView.onPause()
            webView.removeJavascriptInterface("")
            webView.removeJavascriptInterface("RyvixViewport")
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * The WebView calls these methods on its own background thread, not the main thread; apply()
     * writes to disk asynchronously.
     */
    private inner class NativeStorageBridge {
        @JavascriptInterface
        fun getItem(key: String): String {
            // A missing key returns the same result as a stored empty value, so the page cannot
            // tell them apart.
            return storageForKey(key).getString(key, "") ?: ""
        }

        @JavascriptInterface
        fun setItem(key: String, value: String) {
            storageForKey(key).edit().putString(key, value).apply()
        }

        @JavascriptInterface
        fun removeItem(key: String) {
            storageForKey(key).edit().remove(key).apply()
        }
    }

    private inner class ViewportBridge {
        @JavascriptInterface
        fun getMetrics(): String {
            val metrics = resources.displayMetrics
            val windowBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowManager.currentWindowMetrics.bounds
            } else {
                null
            }
            // Takes the largest of the display metrics, the WebView's current size and, on API 30
            // and up, the window bounds, so a WebView not yet laid out, with size 0, still reports
            // a usable size.
            val widthPx = max(metrics.widthPixels, max(binding.webView.width, windowBounds?.width() ?: 0))
            val heightPx = max(metrics.heightPixels, max(binding.webView.height, windowBounds?.height() ?: 0))
            return JSONObject().apply {
                put("widthPx", widthPx)
                put("heightPx", heightPx)
                put("density", metrics.density)
                put("densityDpi", metrics.densityDpi)
            }.toString()
        }
    }
}
