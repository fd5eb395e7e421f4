/*
 * Tests the PDF score viewer under Robolectric. Each test sends a PDF through the Notebook
 * plugin's openPDF call on a started Page, takes the Intent that call started and builds
 * ScoreActivity from it. The first test drives paging and zoom through views found by their
 * Spanish labels, then recreates the activity to check that the page and zoom survive. The second
 * test checks that a non-PDF body gets an error answer. It also checks that a body with a PDF
 * header but unreadable content is accepted, and that the viewer then finishes with a toast.
 */
package com.solrivia.spino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {
    /**
     * Builds the PDF in memory with PDFBox as blank Letter-size pages, so the tests need no
     * fixture file.
     */
    static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage(PDRectangle.LETTER));
            document.save(output);
            return output.toByteArray();
        }
    }

    /**
     * Depth-first search that checks a view before its children and returns the first view of the
     * type whose content description, or TextView text, equals the label. It returns null when
     * nothing matches. A null description becomes the string "null" through String.valueOf, so it
     * never matches a real label.
     */
    private static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && (label.equals(String.valueOf(view.getContentDescription()))
            || view instanceof TextView && label.equals(String.valueOf(((TextView) view).getText())))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * NO_WRAP keeps the base64 on one line. The "es" language is why every label and toast checked
     * below is Spanish. The viewer Intent is whatever activity the page's activity started last.
     */
    private static Intent open(Page page, byte[] body) {
        JSObject answer = page.call("Notebook", "openPDF", new JSObject()
            .put("base64", Base64.encodeToString(body, Base64.NO_WRAP)).put("language", "es")).get();
        assertFalse(answer.toString(), answer.has("error"));
        return shadowOf(page.activity).getNextStartedActivity();
    }

    @Test
    public void viewerPagesZoomsAndKeepsItsPlaceOnRecreation() throws Exception {
        Intent intent = open(Page.start(), pdf(3));
        assertEquals(ScoreActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ScoreActivity> controller = Robolectric.buildActivity(ScoreActivity.class, intent).setup();
        View root = controller.get().getWindow().getDecorView();
        // Waits for the page counter before touching the buttons, since the first page is not yet
        // shown when setup returns.
        Page.await(() -> find(root, TextView.class, "1 / 3") != null);
        View previous = find(root, TextView.class, "Página anterior");
        View next = find(root, TextView.class, "Página siguiente");
        assertNotNull(find(root, TextView.class, "Volver"));
        // Previous is disabled on page 1. Two clicks on next reach page 3 of 3, where next is
        // disabled and previous enabled.
        assertFalse(previous.isEnabled());
        next.performClick();
        next.performClick();
        assertNotNull(find(root, TextView.class, "3 / 3"));
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());

        ImageView image = find(root, ImageView.class, "Partitura PDF");
        // The fitted width is the baseline: one zoom step gives round(fit × 1.25). Eight more
        // clicks end at exactly 3 × fit, because 1.25⁵ ≈ 3.05 already passes the cap of 3 that the
        // viewer holds.
        int fit = image.getLayoutParams().width;
        find(root, TextView.class, "Ampliar zoom").performClick();
        assertEquals(Math.round(fit * 1.25f), image.getLayoutParams().width);
        for (int i = 0; i < 8; i++) find(root, TextView.class, "Ampliar zoom").performClick();
        assertEquals(fit * 3, image.getLayoutParams().width);
        find(root, TextView.class, "Ajustar").performClick();
        assertEquals(fit, image.getLayoutParams().width);
        // Leaves one zoom step applied, so the check after recreation sees a width other than the
        // fitted one.
        find(root, TextView.class, "Ampliar zoom").performClick();

        // Recreation rebuilds the activity from saved state. The test expects page 3 and the 1.25
        // zoom back.
        controller.recreate();
        View again = controller.get().getWindow().getDecorView();
        Page.await(() -> find(again, TextView.class, "3 / 3") != null);
        assertEquals(Math.round(fit * 1.25f), find(again, ImageView.class, "Partitura PDF").getLayoutParams().width);
    }

    @Test
    public void aBodyThatIsNotAPdfIsRefusedAndADamagedOneEndsTheViewer() throws Exception {
        Page page = Page.start();
        // Plain "<html>" bytes must get an error answer rather than start a viewer.
        assertNotNull(page.call("Notebook", "openPDF", new JSObject()
            .put("base64", Base64.encodeToString("<html>".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP))).error());
        // The "%PDF-1.7" header gets past openPDF, but the rest cannot be parsed. The viewer
        // therefore finishes during setup and shows the Spanish toast.
        Intent intent = open(page, "%PDF-1.7 damaged".getBytes(StandardCharsets.US_ASCII));
        ScoreActivity viewer = Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
        assertTrue(viewer.isFinishing());
        assertEquals("No se puede leer este PDF. Puede estar protegido o dañado.", ShadowToast.getTextOfLatestToast());
    }
}
