/*
 * Exposes a Capacitor method that prints a PDF passed in as base64 with an optional title. The
 * bytes go to a temporary cache file, then a PrintDocumentAdapter is handed to the system print
 * manager on the UI thread. onLayout opens that file to report its page count, onWrite renders
 * each selected page into a new PdfDocument on a background thread and writes it to the print
 * destination, and onFinish deletes the file. The call resolves once the job is handed to the
 * print manager, not when printing ends.
 */
package com.solrivia.spino;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Empty or undecodable base64 rejects with "Could not prepare printing", and a partly written file
 * is deleted. onWrite loops over the count stored by onLayout, so it depends on layout having run
 * first. Page ranges are zero-based and inclusive, while output page numbers are index+1. A
 * 612×792 page becomes a 1836×2376 ARGB bitmap of about 17.4 MB, recycled after each page.
 * Failures on the UI thread delete the file and reject with "Printing unavailable".
 */
@CapacitorPlugin(name="ScorePrinter") public class ScorePrinterPlugin extends Plugin { @PluginMethod public void print(PluginCall call){ final File source; try { byte[] data=Base64.decode(call.getString("base64",""),Base64.DEFAULT); if(data.length==0) throw new IllegalArgumentException("Empty score"); source=File.createTempFile("score-print-",".pdf",getContext().getCacheDir()); try(FileOutputStream stream=new FileOutputStream(source)){stream.write(data);}catch(Exception e){source.delete();throw e;}} catch(Exception e){call.reject("Could not prepare printing",e);return;} getActivity().runOnUiThread(()->{try{PrintManager manager=(PrintManager)getContext().getSystemService(Context.PRINT_SERVICE); String title=call.getString("title","Score"); manager.print(title,new PrintDocumentAdapter(){int count; public void onLayout(PrintAttributes old,PrintAttributes next,CancellationSignal signal,LayoutResultCallback callback,Bundle metadata){if(signal.isCanceled()){callback.onLayoutCancelled();return;} try(ParcelFileDescriptor fd=ParcelFileDescriptor.open(source,ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer renderer=new PdfRenderer(fd)){count=renderer.getPageCount();callback.onLayoutFinished(new PrintDocumentInfo.Builder(title+".pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(count).build(),true);}catch(Exception e){callback.onLayoutFailed("Could not open score");}} public void onWrite(PageRange[] ranges,ParcelFileDescriptor destination,CancellationSignal signal,WriteResultCallback callback){new Thread(()->{PdfDocument output=new PdfDocument();try(ParcelFileDescriptor fd=ParcelFileDescriptor.open(source,ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer renderer=new PdfRenderer(fd)){for(int index=0;index<count;index++){if(signal.isCanceled()){callback.onWriteCancelled();return;} boolean selected=false;for(PageRange range:ranges)if(index>=range.getStart()&&index<=range.getEnd())selected=true; if(!selected)continue; try(PdfRenderer.Page page=renderer.openPage(index)){PdfDocument.Page target=output.startPage(new PdfDocument.PageInfo.Builder(page.getWidth(),page.getHeight(),index+1).create());/* rendered at three times the page size, then drawn scaled down onto the page */Bitmap bitmap=Bitmap.createBitmap(page.getWidth()*3,page.getHeight()*3,Bitmap.Config.ARGB_8888);try{bitmap.eraseColor(Color.WHITE);page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);target.getCanvas().drawBitmap(bitmap,null,new Rect(0,0,page.getWidth(),page.getHeight()),null);output.finishPage(target);}finally{bitmap.recycle();}}} try(FileOutputStream stream=new FileOutputStream(destination.getFileDescriptor())){output.writeTo(stream);} callback.onWriteFinished(ranges);}catch(Exception e){callback.onWriteFailed("Could not print score");}finally{output.close();}},"score-print").start();} public void onFinish(){source.delete();}},new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build()); call.resolve(new JSObject());}catch(Exception e){source.delete();call.reject("Printing unavailable",e);}});}}
