/*
 * Converts text to and from QR-code bitmaps with ZXing: encoding paints each module of the bit
 * matrix black or white into an ARGB bitmap, and decoding feeds the bitmap's pixels through a
 * luminance source and hybrid binarizer.
 */
package io.dortanor.app.auth

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

fun String.toQrBitmap(sizePx: Int = 512): Bitmap {
    // Medium error correction, and a quiet zone one module wide around the code.
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1,
    )
    val matrix = QRCodeWriter().encode(this, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    // Sizes come from the matrix rather than from sizePx, so every matrix cell maps to exactly one
    // pixel.
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (x in 0 until matrix.width) {
        for (y in 0 until matrix.height) {
            bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
    }
    return bitmap
}

/** The text of the QR code in this image, or null when it holds none. */
fun Bitmap.decodeQr(): String? {
    // Copies every ARGB pixel row by row, using width as the stride.
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))).text
    } catch (e: ReaderException) {
        null
    }
}
