/*
 * Encodes text into a Data Matrix symbol as a ZXing BitMatrix. encode checks the input, picks a
 * symbol size, adds error correction codewords and lays the codeword bits out with
 * DefaultPlacement. placeCodewords then adds the border rows and columns around each data region.
 * scaleMatrix enlarges every module by a whole-number factor and centres the result in the
 * requested size.
 */
package app.barcode.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import com.google.zxing.Dimension;
import com.google.zxing.common.BitMatrix;

import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Map;

/**
 * A Data Matrix code is a two-dimensional code.
 */
public final class DataMatrixWriter implements Writer {

    /**
     * Each module becomes a scale-by-scale square, where scale is the largest whole number that
     * fits both requested sides and is at least 1.
     */
    private static BitMatrix scaleMatrix(ByteMatrix bitMatrix, int reqWidth, int reqHeight) {
        int matrixWidth = bitMatrix.getWidth();
        int matrixHeight = bitMatrix.getHeight();

        int scaleX = Math.max(reqWidth, matrixWidth);
        int scaleY = Math.max(reqHeight, matrixHeight);

        // Example: a 10x10 symbol asked for at 35x25 gives scale min(3, 2) = 2, a 20x20 image and
        // offsets of 15 and 5.
        int scale = Math.min(scaleX / matrixWidth, scaleY / matrixHeight);

        int matrixImageWidth  = matrixWidth  * scale;
        int matrixImageHeight = matrixHeight * scale;

        int offsetX = scaleX - matrixImageWidth;
        int offsetY = scaleY - matrixImageHeight;


        BitMatrix image = null;
        int startX = 0;
        int startY = 0;

        //see if can create a matching matrix
        if (reqHeight >= matrixImageHeight && reqWidth >= matrixImageWidth) {
            // This branch runs whenever both requested sides are at least the symbol's, so in the
            // example the output is 35x25 with the symbol starting at (7, 2). If either side is
            // smaller, scale works out to 1 and the output is the bare symbol size.
            image = new BitMatrix(reqWidth, reqHeight);
            startX = offsetX / 2;
            startY = offsetY / 2;
        } else {
            image = new BitMatrix(matrixWidth, matrixHeight);
            startX = 0;
            startY = 0;
        }

        image.clear();

        for (int matrixY = 0, outputY = startY; matrixY < matrixHeight; matrixY++, outputY += scale) {
            for (int matrixX = 0, outputX = startX; matrixX < matrixWidth; matrixX++, outputX += scale) {
                // Only dark modules are drawn, and light ones stay cleared.
                if (bitMatrix.get(matrixX , matrixY) == 1) {
                    image.setRegion(outputX, outputY, scale, scale);
                }
            }
        }

        return image;
    }

    /**
     * Copies the placed data bits into a full-size symbol. Each matrixWidth by matrixHeight data
     * region gets an alternating top row, a solid left column, an alternating right column and a
     * solid bottom row, so a single 8x8 region becomes 10x10.
     */
    private static BitMatrix placeCodewords(DefaultPlacement placement, SymbolInfo symbolInfo,
                                              int reqWidth, int reqHeight) {
        int dataWidth = symbolInfo.getSymbolDataWidth();
        int dataHeight = symbolInfo.getSymbolDataHeight();
        int symbolWidth = symbolInfo.getSymbolWidth();
        int symbolHeight = symbolInfo.getSymbolHeight();

        ByteMatrix bitMatrix = new ByteMatrix(symbolWidth, symbolHeight);

        // matrixY is the output row and runs ahead of dataY by two for each region row already
        // passed, because of the inserted border rows.
        int matrixY = 0;

        for (int dataY = 0; dataY < dataHeight; dataY++) {
            int outputX = 0;
            // Alternating row above each data region
            if (dataY % symbolInfo.matrixHeight == 0) {
                for (int i = 0; i < symbolWidth; i++) {
                    bitMatrix.set(outputX, matrixY, (i % 2) == 0);
                    outputX++;
                }
                matrixY++;
            }
            outputX = 0;
            int outputY = 0;
            for (int dataX = 0; dataX < dataWidth; dataX++) {
                // Solid column left of each data region
                if (dataX % symbolInfo.matrixWidth == 0) {
                    bitMatrix.set(outputX, matrixY, true);
                    outputX++;
                }
                bitMatrix.set(outputX, matrixY, placement.getBit(dataX, dataY));
                outputX++;
                // Alternating column right of each data region
                if (dataX % symbolInfo.matrixWidth == symbolInfo.matrixWidth - 1) {
                    // Dark on even data rows, so the right border alternates down the symbol.
                    bitMatrix.set(outputX, matrixY, (dataY % 2) == 0);
                    outputX++;
                }
            }
            matrixY++;
            // Solid row below each data region
            if (dataY % symbolInfo.matrixHeight == symbolInfo.matrixHeight - 1) {
                // outputY serves here as the column index across the solid row.
                outputY = 0;
                for (int i = 0; i < symbolWidth; i++) {
                    bitMatrix.set(outputY, matrixY, true);
                    outputY++;
                }
                matrixY++;
            }
        }

        return scaleMatrix(bitMatrix, reqWidth, reqHeight);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                              Map hints) {

        // Null contents throw NullPointerException. A width or height of zero is allowed and
        // yields the unscaled symbol.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
        }

        // Try to get force shape and check the min / max size hints
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        if (hints != null) {
            // A hint value of the wrong type throws ClassCastException.
            SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
            Dimension.class.cast(hints.get(EncodeHintType.MIN_SIZE));
            Dimension.class.cast(hints.get(EncodeHintType.MAX_SIZE));
        }

        //1. step: Data encodation
        String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, null, null);

        // With the fail flag set to true, lookup throws if no symbol can hold the encoded length.
        SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, null, null, true);

        //2. step: codeword generation
        String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);

        //3. step: Module placement in Matrix
        DefaultPlacement placement = new DefaultPlacement(codewords,
                symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
        // place() must run before placeCodewords reads getBit.
        placement.place();

        //4. step: low-level encoding
        return placeCodewords(placement, symbolInfo, width, height);
    }

}
