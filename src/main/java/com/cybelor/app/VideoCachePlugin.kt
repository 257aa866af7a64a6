/*
 * Caches remote images and videos under the app cache directory so the web layer can load them as
 * local files. lookup returns a portable src for a file that is already cached. prefetch and
 * prefetchMany queue downloads on a three-thread pool. Each download is deduplicated by URL,
 * streamed into a ".part" file, checked against size limits and moved to a file named by a URL
 * hash plus an extension. A prune then follows. The file modification time acts as the last-use
 * stamp that lookup, download and prune all share.
 */
package com.cybelor.app

import android.net.Uri
import com.getcapacitor.FileUtils
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

@CapacitorPlugin(name = "VideoCache")
class VideoCachePlugin : Plugin() {
  private val io = Executors.newFixedThreadPool(3)
  /**
   * Keys are URLs being downloaded right now. Only a key's presence matters; the Boolean value is
   * never read.
   */
  private val inflight = ConcurrentHashMap<String, Boolean>()

  @PluginMethod
  fun lookup(call: PluginCall) {
    val url = (call.getString("url") ?: "").trim()
    val result = JSObject()
    if (url.isEmpty()) {
      call.resolve(result)
      return
    }
    val file = existingFile(url)
    if (file != null) {
      // Touching the file marks it as recently used, so prune evicts it later than older entries.
      file.setLastModified(System.currentTimeMillis())
      result.put("src", webSrc(file))
    }
    call.resolve(result)
  }

  @PluginMethod
  fun prefetch(call: PluginCall) {
    val url = (call.getString("url") ?: "").trim()
    if (url.isNotEmpty()) {
      // The call resolves at once without waiting for the download, and download failures are
      // swallowed, so the caller never learns the outcome.
      io.execute { download(url) }
    }
    call.resolve()
  }

  @PluginMethod
  fun prefetchMany(call: PluginCall) {
    val urls = call.getArray("urls") ?: JSArray()
    for (i in 0 until urls.length()) {
      val url = urls.optString(i)?.trim() ?: ""
      if (url.isNotEmpty()) {
        io.execute { download(url) }
      }
    }
    call.resolve()
  }

  private fun download(url: String) {
    // putIfAbsent returns non-null when another thread already owns this URL, so concurrent
    // prefetches of one URL produce a single download.
    if (inflight.putIfAbsent(url, true) != null) return
    try {
      val existing = existingFile(url)
      if (existing != null) {
        existing.setLastModified(System.currentTimeMillis())
        return
      }
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.instanceFollowRedirects = true
      connection.connectTimeout = 12000
      connection.readTimeout = 90000
      connection.setRequestProperty("Accept", "image/*,video/*,*/*")
      connection.setRequestProperty("Accept-Encoding", "identity")
      connection.setRequestProperty("User-Agent", "SampleMediaApp/1.0 (Android)")
      try {
        val code = connection.responseCode
        // On a non-2xx code this returns early, and the finally blocks still disconnect and clear
        // the inflight entry.
        if (code !in 200..299) return
        val type = (connection.contentType ?: "").lowercase(Locale.ROOT)
        val ext = guessExt(url, type)
        val isImg = ext in IMAGE_EXTS
        val maxBytes = if (isImg) MAX_IMAGE_BYTES else MAX_VIDEO_BYTES
        val minBytes = if (isImg) MIN_IMAGE_BYTES else MIN_VIDEO_BYTES
        val lenHdr = connection.contentLengthLong
        // contentLengthLong is -1 when the length is unknown, which passes this check, so the read
        // loop below enforces the limit as well.
        if (lenHdr > maxBytes) return
        val dest = fileFor(url, ext)
        // Download into a temporary ".part" file and move it into place once complete
        val tmp = File(dest.absolutePath + ".part")
        if (tmp.exists()) tmp.delete()
        connection.inputStream.use { input ->
          FileOutputStream(tmp).use { output ->
            val buf = ByteArray(65536)
            var total = 0L
            while (true) {
              val n = input.read(buf)
              if (n <= 0) break
              total += n
              // For a video, the download stops once more than 47185920 bytes (45 MiB) have been
              // read. Returning inside use still closes both streams.
              if (total > maxBytes) {
                tmp.delete()
                return
              }
              output.write(buf, 0, n)
            }
          }
        }
        // Bodies shorter than 256 bytes for images or 8192 bytes for videos are discarded as
        // unusable.
        if (tmp.length() < minBytes) {
          tmp.delete()
          return
        }
        // A cached copy of the same URL saved under a different extension is removed, so
        // existingFile can match only one file per hash.
        clearHashVariants(urlHash(url), dest.name)
        if (dest.exists()) dest.delete()
        // If the rename fails, the file is copied instead and the ".part" file is deleted.
        if (!tmp.renameTo(dest)) {
          tmp.copyTo(dest, overwrite = true)
          tmp.delete()
        }
        dest.setLastModified(System.currentTimeMillis())
        prune()
      } finally {
        connection.disconnect()
      }
    } catch (_: Exception) {
    } finally {
      inflight.remove(url)
    }
  }

  private fun existingFile(url: String): File? {
    val hash = urlHash(url)
    // The match is on the hash prefix whatever the extension, and the 256-byte threshold applies
    // to every type.
    return dir().listFiles()?.firstOrNull { f ->
      f.isFile && !f.name.endsWith(".part") &&
        f.name.startsWith(hash) && f.length() >= MIN_IMAGE_BYTES
    }
  }

  private fun clearHashVariants(hash: String, keepName: String) {
    dir().listFiles()?.forEach { f ->
      if (f.isFile && f.name.startsWith(hash) && f.name != keepName && !f.name.endsWith(".part")) {
        f.delete()
      }
    }
  }

  // Evicts least recently used files until the cache is within its count and size limits
  private fun prune() {
    val files = dir().listFiles()
      ?.filter { it.isFile && !it.name.endsWith(".part") }
      ?.sortedBy { it.lastModified() }
      ?.toMutableList() ?: return
    var total = 0L
    for (f in files) total += f.length()
    // With 121 files under the byte cap, only the oldest-stamped file is deleted. The loop runs
    // until both the 120-file cap and the 250 MiB cap hold.
    while (files.size > MAX_FILES || total > MAX_TOTAL_BYTES) {
      val oldest = files.removeFirstOrNull() ?: break
      total -= oldest.length()
      oldest.delete()
    }
  }

  private fun webSrc(file: File): String {
    // Maps the file URI under the bridge's local URL so the webview can request it.
    return FileUtils.getPortablePath(context, bridge.localUrl, Uri.fromFile(file))
  }

  private fun dir(): File {
    val d = File(context.cacheDir, "media-cache")
    if (!d.exists()) d.mkdirs()
    return d
  }

  private fun fileFor(url: String, ext: String): File {
    return File(dir(), urlHash(url) + "." + ext)
  }

  private fun urlHash(url: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
    // SHA-256 gives 64 hex characters; the first 24 form the file-name prefix used for startsWith
    // matching.
    return bytes.joinToString("") { "%02x".format(it) }.take(24)
  }

  /**
   * The content type is checked first, and any unlisted "video/" type becomes mp4. Otherwise the
   * URL path is used with its query removed, so "…/a.PNG?v=2" sent as text/plain gives "png".
   * Unknown types give "bin", which is not an image extension, so video limits apply.
   */
  private fun guessExt(url: String, ct: String): String {
    if (ct.contains("image/webp")) return "webp"
    if (ct.contains("image/png")) return "png"
    if (ct.contains("image/jpeg") || ct.contains("image/jpg")) return "jpg"
    if (ct.contains("image/gif")) return "gif"
    if (ct.contains("video/webm")) return "webm"
    if (ct.contains("video/quicktime")) return "mov"
    if (ct.contains("video/mp4") || ct.contains("video/")) return "mp4"
    val path = url.substringBefore('?').lowercase(Locale.ROOT)
    return when {
      path.endsWith(".webp") -> "webp"
      path.endsWith(".png") -> "png"
      path.endsWith(".jpg") || path.endsWith(".jpeg") -> "jpg"
      path.endsWith(".gif") -> "gif"
      path.endsWith(".webm") -> "webm"
      path.endsWith(".mov") -> "mov"
      path.endsWith(".mp4") || path.endsWith(".m4v") -> "mp4"
      path.contains("thumb") || path.contains("image") -> "jpg"
      else -> "bin"
    }
  }

  companion object {
    private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "gif")
    private const val MAX_FILES = 120
    private const val MAX_TOTAL_BYTES = 250L * 1024L * 1024L
    private const val MAX_VIDEO_BYTES = 45L * 1024L * 1024L
    private const val MAX_IMAGE_BYTES = 8L * 1024L * 1024L
    private const val MIN_VIDEO_BYTES = 8L * 1024L
    private const val MIN_IMAGE_BYTES = 256L
  }
}
