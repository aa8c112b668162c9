/*
 * Exports a stored creation as a PNG file in a background job. It builds the Room database, loads
 * the creation named by the "id" input and decodes its original image. The original bytes are kept
 * unchanged when they already match the target size. Otherwise the image is cover-cropped and
 * resampled by lanczosCrop, and in e-ink mode it is also dithered to a palette through Dither. The
 * PNG passes through PngMetadata.label and is saved under artworks in filesDir; progress goes both
 * to setProgress and to the foreground notification, and the database is closed in finally.
 */
package studio.dalsanex.export

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.room.Room
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import studio.dalsanex.data.StudioDatabase
import studio.dalsanex.domain.Aspect

class ExportWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A fresh database instance is built for each run and closed in finally. Multi-instance
        // invalidation lets other open instances of the same file be told when tables change.
        val db = Room.databaseBuilder(applicationContext, StudioDatabase::class.java, "studio.db")
            .addMigrations(StudioDatabase.MIGRATION_1_2, StudioDatabase.MIGRATION_2_3)
            .enableMultiInstanceInvalidation()
            .build()
        try {
            // A missing id or creation fails with no output data, unlike the catch below, which
            // reports an "error" message.
            val id = inputData.getString("id") ?: return Result.failure()
            val creation = db.creations().find(id) ?: return Result.failure()
            val einkMode = inputData.getBoolean("eink", false)
            // Progress 0 makes the notification bar indeterminate, because notification passes
            // progress == 0 as the indeterminate flag.
            setForeground(notification(0))
            setProgress(workDataOf("progress" to 1))

            val bytes = File(creation.originalPath).readBytes()
            val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: error("The artwork could not be opened.")
            val aspect = Aspect.valueOf(creation.aspect)
            // Both e-ink mode and the "smallFrame" flag give 1600x1200; only the remaining case
            // uses the aspect's own dimensions.
            val frameOutput = !einkMode && !inputData.getBoolean("smallFrame", false)
            val targetWidth = if (frameOutput) aspect.width else 1600
            val targetHeight = if (frameOutput) aspect.height else 1200
            // E-ink output never takes the native path, even at exactly 1600x1200, so it is always
            // resampled and dithered.
            val method:String; val png = if (!einkMode && original.width == targetWidth && original.height == targetHeight) {
                // Already at the target size: the original file bytes are written as they are
                method = "Native ${original.width}x${original.height}"; original.recycle(); bytes
            } else {
                val resized = lanczosCrop(original, targetWidth, targetHeight)
                original.recycle()
                val output = if (!einkMode) { method = "Lanczos resize with light sharpening"; resized } else {
                    val pixels = IntArray(targetWidth * targetHeight); resized.getPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight); resized.recycle()
                    val raw = applicationContext.getSharedPreferences("eink-palette", Context.MODE_PRIVATE).getString("rgb", null)
                    // A stored palette must hold exactly six colours; otherwise the nominal one is used
                    val palette = runCatching { requireNotNull(raw).split(',').map { (it.trim().removePrefix("#").toLong(16) or 0xFF000000).toInt() }.toIntArray().also { require(it.size == 6) } }.getOrDefault(Dither.nominal)
                    val dithered = Dither.apply(pixels, targetWidth, targetHeight, palette) {
                        // The callback uses the non-suspending Async variants, so each progress
                        // value reaches both the work data and the notification.
                        setProgressAsync(workDataOf("progress" to it)); setForegroundAsync(notification(it))
                    }
                    method = "OKLab serpentine Floyd-Steinberg, six colours"
                    Bitmap.createBitmap(dithered, targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                }
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                val encoded = ByteArrayOutputStream().use { output.compress(Bitmap.CompressFormat.PNG, 100, it); it.toByteArray() }
                output.recycle()
                encoded
            }
            val suffix = if (einkMode) "eink" else if (targetWidth == 1600) "frame-small" else "4k"
            val file = File(applicationContext.filesDir, "artworks/$id-$suffix.png")
            file.writeBytes(PngMetadata.label(png))
            // Only full-size frame exports are recorded on the creation; e-ink and 1600-wide
            // outputs are written to disk but not stored in the database.
            if (!einkMode && targetWidth != 1600) db.creations().exported(id, file.absolutePath, method)
            setProgress(workDataOf("progress" to 100))
            return Result.success(workDataOf("path" to file.absolutePath, "method" to method))
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            return Result.failure(workDataOf("error" to (e.message ?: "Export could not be completed.")))
        } finally { db.close() }
    }

    private fun notification(progress:Int): ForegroundInfo {
        applicationContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel("exports", "Artwork exports", NotificationManager.IMPORTANCE_LOW))
        val note = NotificationCompat.Builder(applicationContext, "exports")
            .setSmallIcon(android.R.drawable.ic_menu_gallery).setContentTitle("Preparing your artwork").setContentText("Local PNG export")
            .setProgress(100, progress, progress == 0).setOngoing(true).build()
        // From Android Q on, a foreground service type is passed. The worker's own UUID, not the
        // creation id, gives a stable notification id, so each update replaces the same
        // notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundInfo(id.hashCode(), note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(id.hashCode(), note)
    }

    companion object {
        /**
         * Normalised sinc; values within 1e-8 of zero return the limit 1.0 rather than dividing by
         * zero.
         */
        private fun sinc(value:Double): Double =
            if (abs(value)<1e-8) 1.0 else sin(Math.PI*value)/(Math.PI*value)
        /**
         * Lanczos-3 window, which is zero outside the interval from -3 to 3.
         */
        private fun kernel(value:Double): Double =
            if (abs(value)<3.0) sinc(value)*sinc(value/3.0) else 0.0

        fun lanczosCrop(source: Bitmap, width: Int, height: Int): Bitmap {
            // Taking the larger ratio covers the target and crops the excess equally. For example,
            // 4000x3000 to 3840x2160 gives scale max(0.96, 0.72) = 0.96 and originY = (3000 -
            // 2250) / 2 = 375 rows cropped from each of the top and bottom.
            val scale = max(width.toDouble()/source.width, height.toDouble()/source.height)
            val originX = (source.width - width/scale) / 2.0
            val originY = (source.height - height/scale) / 2.0
            val input = IntArray(source.width * source.height)
            source.getPixels(input, 0, source.width, 0, 0, source.width, source.height)
            val horizontal = IntArray(width * height)
            // When downscaling, the kernel is widened by 1/scale so that every source pixel under
            // it is filtered in; upscaling keeps the plain Lanczos-3 window.
            val support = max(1.0, 1.0/scale)
            // With scale 0.96, support is 1.0417, so ceil(3.125) = 4 and there are 8 taps per
            // axis.
            val taps = 2 * ceil(3 * support).toInt()
            val horizontalMap = Array(width) { x ->
                val src = originX + (x+.5)/scale - .5
                // Taps from floor(src)-taps/2+1 to floor(src)+taps/2 cover the whole window, where
                // the kernel is nonzero only for distances under 3*support. Taps past an edge are
                // clamped, so edge pixels repeat.
                val center = floor(src).toInt() - taps/2 + 1
                // Source column indices and weights are computed once per output column and reused
                // for every row.
                IntArray(taps) { (center + it).coerceIn(0, source.width - 1) } to
                    DoubleArray(taps) { kernel((src - center - it)/support) }
            }
            for (y in 0 until height) {
                val vertical = originY + (y+.5)/scale - .5
                val center = floor(vertical).toInt() - taps/2 + 1
                val kernels = DoubleArray(taps) { kernel((vertical - center - it)/support) }
                for (x in 0 until width) {
                    val (xs, xk) = horizontalMap[x]
                    var red = 0.0; var green = 0.0; var blue = 0.0; var total = 0.0
                    // Resampling is one 2D pass over taps × taps samples for each pixel, despite
                    // the array's name. Dividing by total normalises the weights, so the clamped
                    // edge taps still average correctly.
                    for (yy in 0 until taps) for (xx in 0 until taps) {
                        val weight = kernels[yy] * xk[xx]
                        val pixel = input[((center + yy).coerceIn(0, source.height - 1) * source.width) + xs[xx]]
                        red += ((pixel shr 16) and 255) * weight
                        green += ((pixel shr 8) and 255) * weight
                        blue += (pixel and 255) * weight
                        total += weight
                    }
                    // Alpha is forced to 255, so any source transparency is dropped.
                    horizontal[y * width + x] = (255 shl 24) or
                        ((red/total).roundToInt().coerceIn(0,255) shl 16) or
                        ((green/total).roundToInt().coerceIn(0,255) shl 8) or
                        (blue/total).roundToInt().coerceIn(0,255)
                }
            }
            // Light unsharp pass over the inner pixels, against the four direct neighbours
            val output = horizontal.copyOf()
            // Reads come only from horizontal, so already-sharpened pixels never feed their
            // neighbours. Border rows and columns keep their resampled values.
            for (y in 1 until height-1) for (x in 1 until width-1) {
                val index = y * width + x
                var pixel = 255 shl 24
                for (shift in listOf(16,8,0)) {
                    val value = (horizontal[index] shr shift) and 255
                    val around = listOf(index-1, index+1, index-width, index+width).sumOf { (horizontal[it] shr shift) and 255 }
                    // Each channel becomes value + 0.12 × (value − neighbour mean). For example, a
                    // value of 100 with a neighbour mean of 80 gives 102.4, which rounds to 102.
                    pixel = pixel or ((value + (value - around/4.0)*.12).roundToInt().coerceIn(0,255) shl shift)
                }
                output[index] = pixel
            }
            return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888)
        }
    }
}
