/*
 * Encodes the content of a QRCodeEntity as a QR code with ZXing and writes it as an image file to
 * the entity's path.
 */
package com.je.core.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成（ZXing）
 */
public class QRCodeUtil {
	/**
	 * 按参数把二维码图片写到 qrcodePath
	 */
	public static void createQRCode(QRCodeEntity qrcode) {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 is set so that non-ASCII content, such as Chinese text, encodes correctly.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// With a fixed version, content too long for that version makes encode throw
		// WriterException.
		hints.put(EncodeHintType.QR_VERSION, qrcode.getVersion());
		// For example 'M' becomes ErrorCorrectionLevel.M; any other letter makes valueOf throw
		// IllegalArgumentException.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(String.valueOf(qrcode.getQrcodeErrorCorrect())));
		try {
			// Width and height are minimum pixel sizes, and ZXing scales the modules to fit them.
			BitMatrix matrix = new QRCodeWriter().encode(qrcode.getContent(), BarcodeFormat.QR_CODE,
					qrcode.getWidth(), qrcode.getHeight(), hints);
			// An unknown format name or an unwritable path surfaces as IOException.
			MatrixToImageWriter.writeToPath(matrix, qrcode.getFormat(), Paths.get(qrcode.getQrcodePath()));
		} catch (WriterException e) {
			// Encoding failures, such as content that does not fit, are rethrown unchecked as a
			// bad argument.
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
