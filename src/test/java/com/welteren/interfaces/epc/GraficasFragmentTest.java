/*
 * Robolectric tests of the graphs screen. They write raw values into EPC_Data and advance the main
 * looper one second per tick, so MainActivity's refresco calls the screen's actualiza once. newest
 * reads back the last point of a graph's first series, and a tap test checks that a double tap
 * resets a changed viewport.
 */
package com.welteren.interfaces.epc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class GraficasFragmentTest {

    private static void tick() {
        // idleFor advances the looper clock past the 1000 ms delay of the posted refresco.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The Y value of the newest sample (x = 99) that the graph shows. */
    @SuppressWarnings("unchecked")
    private static double newest(MainActivity activity, int graphId) {
        LineGraphSeries<DataPoint> series = (LineGraphSeries<DataPoint>) ((GraphView) activity.findViewById(graphId)).getSeries().get(0);
        // Iterates the points from x 0 to 99; the loop keeps the last one.
        Iterator<DataPoint> puntos = series.getValues(0, 99);
        DataPoint punto = puntos.next();
        while (puntos.hasNext()) punto = puntos.next();
        assertEquals(99, punto.getX(), 0);
        return punto.getY();
    }

    @Test
    public void plotsBuffersAndPauses() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.mnu_graficas);
        EPC_Data datos = (EPC_Data) activity.getApplication();
        // Index 13 feeds graph, 12 feeds graph2 and 4 feeds graph3.
        datos.setValue(13, "480");
        datos.setValue(12, "100");
        datos.setValue(4, "45");
        tick();
        assertEquals(480, newest(activity, R.id.graph), 0);
        // graph2 plots a raw 100 as -100.
        assertEquals(-100, newest(activity, R.id.graph2), 0);
        assertEquals(45, newest(activity, R.id.graph3), 0);

        Button pausa = activity.findViewById(R.id.btn_pause_resume);
        // While paused, the button offers graficas_continuar and new values aren't plotted. After
        // resuming, the next tick plots the latest value, 46.
        pausa.performClick();
        assertEquals(activity.getString(R.string.graficas_continuar), pausa.getText().toString());
        datos.setValue(4, "46");
        tick();
        assertEquals(45, newest(activity, R.id.graph3), 0);

        pausa.performClick();
        tick();
        assertEquals(46, newest(activity, R.id.graph3), 0);
    }

    @Test
    public void doubleTapRestoresTheView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.mnu_graficas);
        GraphView graph = activity.findViewById(R.id.graph3);
        // Measuring and laying out at 1000 by 400 gives the graph a content area for tap
        // coordinates to map onto.
        graph.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 1000, 400);
        // Moves the viewport away from its defaults so that a reset can be seen.
        graph.getViewport().setMaxX(10);
        graph.getViewport().setMaxY(50);
        // Drawing registers the points that a tap can hit; all samples are 0, along the bottom.
        graph.draw(new Canvas(Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888)));
        LineGraphSeries<?> series = (LineGraphSeries<?>) graph.getSeries().get(0);
        // Horizontally centred in the content area, with y on its bottom edge.
        float x = graph.getGraphContentLeft() + graph.getGraphContentWidth() / 2f;
        float y = graph.getGraphContentTop() + graph.getGraphContentHeight();

        // Two taps at the same point must reset the viewport to a maximum x of 99 and a maximum y
        // of 100.
        series.onTap(x, y);
        series.onTap(x, y);

        assertEquals(99, graph.getViewport().getMaxX(false), 0);
        assertEquals(100, graph.getViewport().getMaxY(false), 0);
    }
}
