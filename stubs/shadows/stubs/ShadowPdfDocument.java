/*
 * Collects each started page as a bitmap and adds it to a PDFBox document when the page is
 * finished, so the document holds only pages that were finished.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's PDF writer, whose native document Robolectric never opens: each page is
 * a canvas over a bitmap of the page's size, kept as an image page of an Apache PDFBox document.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final PDDocument document = new PDDocument();
    private final Map<PdfDocument.Page, Bitmap> canvases = new HashMap<>();

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        canvases.put(page, bitmap);
        return page;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        Bitmap bitmap = canvases.remove(page);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        PDPage target = new PDPage(new PDRectangle(width, height));
        document.addPage(target);
        try (PDPageContentStream content = new PDPageContentStream(document, target)) {
            // Each page is saved as one lossless image, so text and vector drawing become pixels,
            // where the device's writer keeps them as PDF content.
            content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, width, height);
        }
    }

    @Implementation
    protected void writeTo(OutputStream output) throws IOException {
        document.save(output);
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException ignored) {}
    }
}
