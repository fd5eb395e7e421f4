/*
 * Runs one layout and one write of the chosen pages on the main looper, and records the layout,
 * the file written and whether the write succeeded in static fields that the Resetter restores.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's print spooler, which Robolectric lacks: PrintManager.print lays the job
 * out with the adapter, then has it write the pages chosen (all by default) to a file, and finishes
 * the job, as a print service does.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    public static volatile PageRange[] chosenPages = { PageRange.ALL_PAGES };
    public static volatile PrintDocumentInfo laidOut;
    public static volatile File written;
    public static volatile boolean finished;

    @Resetter
    public static void reset() {
        chosenPages = new PageRange[] { PageRange.ALL_PAGES };
        laidOut = null;
        written = null;
        finished = false;
    }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        Handler main = new Handler(Looper.getMainLooper());
        CancellationSignal signal = new CancellationSignal();
        ParcelFileDescriptor[] output = new ParcelFileDescriptor[1];
        PrintDocumentAdapter.WriteResultCallback wrote = new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                main.post(() -> {
                    close(output[0]);
                    finished = true;
                    adapter.onFinish();
                });
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                main.post(() -> {
                    close(output[0]);
                    adapter.onFinish();
                });
            }
        };
        main.post(() -> {
            adapter.onStart();
            adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    laidOut = info;
                    try {
                        written = File.createTempFile("print-job-", ".pdf");
                        output[0] = ParcelFileDescriptor.open(written,
                            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
                        adapter.onWrite(chosenPages, output[0], signal, wrote);
                    } catch (IOException error) {
                        wrote.onWriteFailed(error.getMessage());
                    }
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    adapter.onFinish();
                }
            }, new Bundle());
        });
        // print always gives null here, where PrintManager returns the PrintJob it started.
        return null;
    }

    /** The spooler closes the file it handed to the adapter once the write has ended. */
    private static void close(ParcelFileDescriptor file) {
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {}
    }
}
