/*
 * Renders a string as a barcode Bitmap with ZXing's MultiFormatWriter in the requested format. A
 * UTF-8 character-set hint is passed only when the text needs it. Null content, or arguments ZXing
 * rejects, give null, while a WriterException reaches the caller. Each cell of the resulting
 * matrix becomes one black or white pixel.
 */
package com.ixdadex.busapp.locale;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeBitmapFactory {
	public static Bitmap encode(String contents, BarcodeFormat format, int width, int height)
			throws WriterException {
		if (contents == null) {
			return null;
		}
		 
		// When every character is at most 0xFF the hints stay null and ZXing uses its default
		// character set.
		String encoding = needsUtf8Charset(contents);
		Map<EncodeHintType, String> hints = null;
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, String>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
		BitMatrix result;
		try {
			result = qrCodeWriter.encode(contents, format, width,
					height, hints);
		} catch (IllegalArgumentException iae) {
			return null;
		}
		// The bitmap takes its size from the encoded matrix rather than from the requested width
		// and height.
		int totalWidth = result.getWidth();
		int totalHeight = result.getHeight();
		int[] pixels = new int[totalWidth * totalHeight];
		for (int y = 0; y < totalHeight; y++) {
			// Pixels are stored row by row, so with a width of 200 the cell (3, 2) lands at index
			// 403.
			int offset = y * totalWidth;
			for (int x = 0; x < totalWidth; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, totalWidth, 0, 0, totalWidth, totalHeight);
		return bitmap;
	}

	// Returns "UTF-8" when the text holds characters outside Latin-1, else null
	private static String needsUtf8Charset(CharSequence s) {
		for (int i = 0, length = s.length(); i < length; i++) {
			if (s.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
}
