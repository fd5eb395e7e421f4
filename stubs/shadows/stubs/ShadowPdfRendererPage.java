/*
 * Sizes round the page's MediaBox in points, and drawing scales the whole page by the bitmap's
 * width.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Stand-in for a page of the device's PDF engine: sizes from the MediaBox, drawing by PDFBox. */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        owner = Shadow.extract(renderer);
        this.index = index;
    }

    private PDRectangle box() {
        return owner.document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(box().getHeight());
    }

    /** Draws the whole page scaled to the bitmap; clip and transform are not used by the app. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        // The mode is never checked here, where PdfRenderer rejects any mode other than display or
        // print.
        try {
            BufferedImage image = owner.renderer.renderImage(index, destination.getWidth() / box().getWidth());
            int width = Math.min(destination.getWidth(), image.getWidth());
            int height = Math.min(destination.getHeight(), image.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Closing does nothing and pages never block one another, while PdfRenderer refuses to open a
     * page until the open one is closed.
     */
    @Implementation
    protected void close() {}
}
