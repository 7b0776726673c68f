/*
 * Checks that the app's DataMatrixWriter returns the same matrix as ZXing's own writer. It does so
 * once at a requested 100×80 size with the default shape, and once at size 0×0 with a forced
 * rectangular symbol.
 */
package app.barcode.datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class DataMatrixWriterTest {

    @Test
    public void encode_matchesZxingWriter() throws Exception {
        com.google.zxing.datamatrix.DataMatrixWriter reference = new com.google.zxing.datamatrix.DataMatrixWriter();
        DataMatrixWriter writer = new DataMatrixWriter();

        assertEquals(reference.encode("Jigsaw puzzle 0123456789", BarcodeFormat.DATA_MATRIX, 100, 80),
                writer.encode("Jigsaw puzzle 0123456789", BarcodeFormat.DATA_MATRIX, 100, 80));

        Map<EncodeHintType, ?> rectangle = Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
        // With width and height 0, no target size is requested, so the two results are compared at
        // the size each writer produces on its own.
        assertEquals(reference.encode("ABC-42", BarcodeFormat.DATA_MATRIX, 0, 0, rectangle),
                writer.encode("ABC-42", BarcodeFormat.DATA_MATRIX, 0, 0, rectangle));
    }
}
