/*
 * Robolectric tests of QrCodeBitmapFactory.encode. Null text must give a null bitmap rather than
 * an exception. Text with Myanmar characters must come back unchanged after a round trip through
 * ZXing's QRCodeReader.
 */
package com.ixdadex.busapp.locale;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** QrCodeBitmapFactory: no bitmap for null text, and Myanmar text that reads back unchanged. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeBitmapFactoryTest {

    @Test
    public void nullTextGivesNoBitmap() throws Exception {
        assertNull(QrCodeBitmapFactory.encode(null, BarcodeFormat.QR_CODE, 200, 200));
    }

    @Test
    public void textBeyondLatin1DecodesBackUnchanged() throws Exception {
        // The Myanmar part lies outside ISO-8859-1, so the round trip only matches if encode
        // writes the text in a charset that can hold these characters.
        String text = "BK000001 ရန်ကုန်";
        Bitmap bitmap = QrCodeBitmapFactory.encode(text, BarcodeFormat.QR_CODE, 200, 200);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Copies the ARGB pixels row by row, with stride equal to width, into the flat array that
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        assertEquals(text, new QRCodeReader().decode(binary).getText());
    }
}
