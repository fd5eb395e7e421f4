/*
 * Shows a PDF score from the app cache one page at a time, with page buttons, zoom buttons and
 * pinch zoom, and English or Spanish labels picked by an intent extra. onCreate builds the view
 * tree, opens the file, clamps the restored page and posts render so it runs after layout, when
 * the scroll view has a height. turnPage and resize change the page or zoom and then call render,
 * which draws a fresh bitmap, sizes the image view and updates the label and buttons. Page and
 * zoom survive recreation through the saved-state bundle, and onDestroy releases the bitmap,
 * renderer and descriptor.
 */
package com.solrivia.spino;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ScoreActivity extends Activity {
    private boolean spanish;
    /**
     * bitmap is the page image currently on screen; render recycles it only after the next one has
     * replaced it in the view.
     */
    private PdfRenderer pdf; private ParcelFileDescriptor fd; private Bitmap bitmap;
    private ImageView image; private TextView pageLabel; private Button previous, next;
    private HorizontalScrollView horizontal; private ScrollView vertical;
    /**
     * baseWidth is the on-screen image width at zoom 1; zoom stays between 1 and 3 because resize
     * and the pinch listener both clamp it.
     */
    private int page=0, baseWidth; private float zoom=1f;
    /**
     * Returns the second, Spanish string when spanish is set, else the first.
     */
    private String text(String a,String b){return spanish?b:a;}
    @Override public void onCreate(Bundle state){super.onCreate(state);
        // Only the exact extra "es" selects Spanish; a missing or other value gives English.
        spanish="es".equals(getIntent().getStringExtra("language"));
        // The restored page is not checked here; it is clamped against the page count once the PDF
        // is open.
        if(state!=null){page=state.getInt("page",0); zoom=state.getFloat("zoom",1f);}
        getWindow().setStatusBarColor(Color.rgb(20,22,26)); getWindow().setNavigationBarColor(Color.rgb(20,22,26));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(20,22,26)); root.setFitsSystemWindows(true);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button(text("Back","Volver"),v->finish()));
        previous=button("‹",v->turnPage(-1)); previous.setContentDescription(text("Previous page","Página anterior")); top.addView(previous);
        pageLabel=new TextView(this); pageLabel.setTextColor(Color.rgb(232,234,237)); pageLabel.setGravity(Gravity.CENTER); top.addView(pageLabel,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        next=button("›",v->turnPage(1)); next.setContentDescription(text("Next page","Página siguiente")); top.addView(next);
        root.addView(top);
        LinearLayout zoomBar=new LinearLayout(this); zoomBar.setGravity(Gravity.CENTER);
        // Each tap divides by 1.25, so 1.5625 becomes 1.25; resize stops it at 1.
        Button minus=button("−",v->resize(zoom/1.25f)); minus.setContentDescription(text("Zoom out","Reducir zoom")); zoomBar.addView(minus);
        zoomBar.addView(button(text("Fit page","Ajustar"),v->resize(1f)));
        // Each tap multiplies by 1.25, so 2.44 would become 3.05 and resize caps it at 3.
        Button plus=button("+",v->resize(zoom*1.25f)); plus.setContentDescription(text("Zoom in","Ampliar zoom")); zoomBar.addView(plus);
        root.addView(zoomBar);
        // The image sits in a horizontal scroll inside a vertical one so a zoomed page can pan
        // both ways; the vertical scroll gets weight 1 to fill the height left under the two bars.
        vertical=new ScrollView(this); horizontal=new HorizontalScrollView(this); image=new ImageView(this); image.setContentDescription(text("PDF score","Partitura PDF")); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_XY); horizontal.addView(image); vertical.addView(horizontal); root.addView(vertical,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);
        // Pinch zoom is applied once the gesture ends; multi-touch keeps the scroll views from stealing the gesture
        ScaleGestureDetector scale=new ScaleGestureDetector(this,new ScaleGestureDetector.SimpleOnScaleGestureListener(){private float start; public boolean onScaleBegin(ScaleGestureDetector d){start=zoom; return true;} public boolean onScale(ScaleGestureDetector d){start=Math.max(1f,Math.min(3f,start*d.getScaleFactor())); return true;} public void onScaleEnd(ScaleGestureDetector d){resize(start);}});image.setOnTouchListener((view,motion)->{scale.onTouchEvent(motion);if(motion.getPointerCount()>1){view.getParent().requestDisallowInterceptTouchEvent(true);return true;}return false;});
        // A restored page past the end is pulled back, so page 7 in a five-page file becomes 4.
        // The screen width is only a fallback baseWidth, since render is posted to run after
        // layout. Any failure to open shows a toast and closes the screen.
        try{fd=ParcelFileDescriptor.open(new File(getCacheDir(),"scores/partitura.pdf"),ParcelFileDescriptor.MODE_READ_ONLY); pdf=new PdfRenderer(fd); page=Math.max(0,Math.min(page,pdf.getPageCount()-1)); baseWidth=getResources().getDisplayMetrics().widthPixels; image.post(this::render);}catch(Exception e){Toast.makeText(this,text("Cannot read this PDF. It may be protected or damaged.","No se puede leer este PDF. Puede estar protegido o dañado."),Toast.LENGTH_LONG).show();finish();}}
    /**
     * Keeps every button at least 48 dp in both directions; at density 2.75 that is 132 px. Both
     * min-width setters are called because the text view and the base view each enforce their own
     * minimum.
     */
    private Button button(String label,View.OnClickListener listener){Button button=new Button(this);button.setText(label);button.setTextColor(Color.rgb(232,234,237));button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(30,33,39)));int size=(int)(48*getResources().getDisplayMetrics().density);button.setMinWidth(size);button.setMinimumWidth(size);button.setMinHeight(size);button.setOnClickListener(listener);return button;}
    /**
     * Moves outside the first and last page are ignored; a new page starts scrolled to its
     * top-left corner.
     */
    private void turnPage(int distance){if(pdf!=null&&page+distance>=0&&page+distance<pdf.getPageCount()){page+=distance;render();vertical.scrollTo(0,0);horizontal.scrollTo(0,0);}}
    private void resize(float value){zoom=Math.max(1f,Math.min(3f,value));render();}
    /**
     * Fits the page to the viewport height, capped at the screen width: a 1600 px tall viewport
     * and a 612×792 page give 1236, so a 1080 px screen yields baseWidth 1080. The bitmap is
     * capped at 2400 by 6000 px, while the view uses the uncapped size: at zoom 3 the bitmap is
     * 2400×3106 but the view is 3240×4193, and FIT_XY stretches it. The old bitmap is recycled
     * only after the view holds the new one.
     */
    private void render(){if(pdf==null)return;try(PdfRenderer.Page current=pdf.openPage(page)){if(vertical.getHeight()>0)baseWidth=Math.min(getResources().getDisplayMetrics().widthPixels,Math.round(vertical.getHeight()*(float)current.getWidth()/current.getHeight()));int width=Math.min(2400,Math.round(baseWidth*zoom)); int height=Math.min(6000,Math.max(1,Math.round((float)current.getHeight()/current.getWidth()*width))); Bitmap next=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888); next.eraseColor(Color.WHITE); current.render(next,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); image.setImageBitmap(next); image.getLayoutParams().width=Math.round(baseWidth*zoom); image.getLayoutParams().height=Math.round(next.getHeight()/(float)next.getWidth()*baseWidth*zoom); image.requestLayout(); if(bitmap!=null)bitmap.recycle(); bitmap=next; pageLabel.setText((page+1)+" / "+pdf.getPageCount()); previous.setEnabled(page>0); this.next.setEnabled(page+1<pdf.getPageCount());}catch(Exception e){Toast.makeText(this,text("Could not display this page.","No se pudo mostrar esta página."),Toast.LENGTH_LONG).show();}}
    /**
     * The keys must match the ones onCreate reads back.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putInt("page",page);state.putFloat("zoom",zoom);super.onSaveInstanceState(state);}
    /**
     * The drawable is cleared before recycling so the view never draws a recycled bitmap; the
     * renderer is closed before the descriptor it reads from.
     */
    @Override protected void onDestroy(){image.setImageDrawable(null);if(bitmap!=null)bitmap.recycle();if(pdf!=null)pdf.close();try{if(fd!=null)fd.close();}catch(Exception ignored){}super.onDestroy();}
}
