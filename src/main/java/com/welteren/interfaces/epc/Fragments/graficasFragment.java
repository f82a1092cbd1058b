/*
 * Shows three live line plots (Vbus, Pbus, SOC), built from int arrays held by the application
 * object cast to EPC_Data, with a button that freezes and resumes redrawing. onCreateView starts
 * epcService and calls configurarControles, which finds the views and builds one series per plot
 * through configuraGraficas and generateData. Only after that does controlGraficas attach
 * double-tap listeners to those series. actualiza is the refresh entry point: it moves to the UI
 * thread and, unless paused, rebuilds every series from the current arrays. The graph, series,
 * xaxis and paused fields are shared between these steps, so actualiza must not run before
 * onCreateView has filled them.
 */
package com.welteren.interfaces.epc.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.interfaces.epc.EPC_Data;
import com.welteren.interfaces.epc.R;
import com.welteren.interfaces.epc.epcService;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

public class graficasFragment extends Fragment implements View.OnClickListener
{
    private GraphView graph,graph2,graph3;
    /**
     * Number of samples reported by getnumval. It is the right edge of every X axis and of the
     * double-tap reset.
     */
    private int xaxis;
    private LineGraphSeries<DataPoint> series,series2,series3;
    /**
     * Cleared by the first unpaused actualiza, which detaches and re-adds all three series once
     * before refreshing them.
     */
    private boolean firsttime = true;
    /**
     * Only onClick changes this flag. While it is true, actualiza leaves the plots untouched, so
     * they stay on their last data.
     */
    private boolean paused = false;
    /**
     * Holds the array generateData fetched most recently. A switch index outside 0..2 reuses
     * whatever is stored here.
     */
    private int[] grafica;
    Button btn_parar_resumir;
    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.btn_pause_resume)
        {
            // The button's current label decides the state. If the label contains the
            // graficas_parar string, the plots are running, so a press pauses them and shows
            // graficas_continuar. Any other label resumes them and puts graficas_parar back.
            if(btn_parar_resumir.getText().toString().contains(getResources().getString(R.string.graficas_parar)))
            {
                paused = true;
                btn_parar_resumir.setText(getResources().getString(R.string.graficas_continuar));
            }
            else
            {
                paused = false;
                btn_parar_resumir.setText(getResources().getString(R.string.graficas_parar));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.graficas, container, false);
        ((TextView)getActivity().findViewById(R.id.txtSubtitle)).setText(R.string.mnu_graficas);
        View divider = getActivity().findViewById(R.id.subtitleDivider);
        divider.setVisibility(View.VISIBLE);
        Intent serviceIntent = new Intent(getActivity(), epcService.class);
        serviceIntent.putExtra("conectar", "true");
        getActivity().startService(serviceIntent);

        // Must come before controlGraficas, because configurarControles creates series, series2
        // and series3, which the listeners are attached to. Reversing the two calls would
        // dereference null series.
        configurarControles(rootView);
        controlGraficas();

        getActivity().findViewById(R.id.progressSpinner).setVisibility(View.GONE);
        return rootView;
    }

    private void controlGraficas()
    {
        // Each listener keeps its own tapCount. The first tap schedules a reset to 0 after 250 ms,
        // and a second tap on a point inside that window restores the default viewport. A third
        // tap before the reset leaves tapCount at 3 and does nothing.
        series.setOnDataPointTapListener(new OnDataPointTapListener()
        {
            int tapCount = 0;
            @Override
            public void onTap(Series series, DataPointInterface dataPoint2)
            {
                tapCount++;
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        tapCount = 0;
                    }
                };

                if (tapCount == 1)
                {
                    handler.postDelayed(r, 250);
                }
                else if (tapCount == 2)
                {
                    // double tap restores the default view
                    graph.getViewport().setMinX(0);
                    // Restores X to 0..xaxis and Y to 0..900. For example, with xaxis 300 the full
                    // 300-sample window comes back after zooming.
                    graph.getViewport().setMaxX(xaxis);
                    graph.getViewport().setMinY(0);
                    graph.getViewport().setMaxY(900);
                }
            }
        });
        series2.setOnDataPointTapListener(new OnDataPointTapListener()
        {
            int tapCount = 0;
            @Override
            public void onTap(Series series, DataPointInterface dataPoint2)
            {
                tapCount++;
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        tapCount = 0;
                    }
                };

                if (tapCount == 1)
                {
                    handler.postDelayed(r, 250);
                }
                else if (tapCount == 2)
                {
                    // double tap restores the default view
                    graph2.getViewport().setMinX(0);
                    // Same reset as the first plot, but with a Y range of 0..5000.
                    graph2.getViewport().setMaxX(xaxis);
                    graph2.getViewport().setMinY(0);
                    graph2.getViewport().setMaxY(5000);
                }
            }
        });
        series3.setOnDataPointTapListener(new OnDataPointTapListener()
        {
            int tapCount = 0;
            @Override
            public void onTap(Series series, DataPointInterface dataPoint2)
            {
                tapCount++;
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        tapCount = 0;
                    }
                };

                if (tapCount == 1)
                {
                    handler.postDelayed(r, 250);
                }
                else if (tapCount == 2)
                {
                    // double tap restores the default view
                    graph3.getViewport().setMinX(0);
                    // The 0..100 Y range matches the fixed bounds configuraGraficas gives this
                    // plot.
                    graph3.getViewport().setMaxX(xaxis);
                    graph3.getViewport().setMinY(0);
                    graph3.getViewport().setMaxY(100);
                }
            }
        });
    }

    /**
     * Builds one point per array element, with the index as X and the value as Y. For example,
     * {10, 20, 30} becomes (0,10), (1,20), (2,30). Index 0 reads getGraficaVbus, 1 reads
     * getGraficaPbus and 2 reads getGraficaSOC.
     */
    private DataPoint[] generateData(int indice) {
        switch (indice)
        {
            case 0:
                grafica=((EPC_Data)getActivity().getApplication()).getGraficaVbus();
                break;
            case 1:
                grafica=((EPC_Data)getActivity().getApplication()).getGraficaPbus();
                break;
            case 2:
                grafica=((EPC_Data)getActivity().getApplication()).getGraficaSOC();
                break;
        }

        int size=grafica.length;
        DataPoint[] values = new DataPoint[size];
        for (int i=0; i<size; i++) {
            values[i] = new DataPoint(i, grafica[i]);
        }
        return values;
    }

    private void configurarControles(View view)
    {
        // Read only here, once per view creation. A later change in getnumval does not move the X
        // axes until the view is rebuilt.
        xaxis=((EPC_Data)getActivity().getApplication()).getnumval();
        graph = view.findViewById(R.id.graph);
        graph2 = view.findViewById(R.id.graph2);
        graph3 = view.findViewById(R.id.graph3);
        btn_parar_resumir = view.findViewById(R.id.btn_pause_resume);
        configuraGraficas();
        registrarEventosControles();
    }

    private void configuraGraficas()
    {
        series = new LineGraphSeries<DataPoint>(generateData(0));
        graph.addSeries(series);
        series.setTitle("Vbus");
        series.setThickness(2);
        // Manual X bounds pin the window to 0..xaxis instead of fitting it to the data. Horizontal
        // labels are hidden, and zooming is enabled on both axes.
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(xaxis);
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getViewport().setScalable(true);
        graph.getViewport().setScalableY(true);
        graph.getGridLabelRenderer().setVerticalAxisTitle("Vbus (V)");
        graph.getGridLabelRenderer().setVerticalAxisTitleTextSize(20);

        series2 = new LineGraphSeries<DataPoint>(generateData(1));
        graph2.addSeries(series2);
        series2.setTitle("Pbus");
        series2.setThickness(2);
        graph2.getViewport().setXAxisBoundsManual(true);
        graph2.getViewport().setMinX(0);
        graph2.getViewport().setMaxX(xaxis);
        graph2.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph2.getViewport().setScalable(true);
        graph2.getViewport().setScalableY(true);
        graph2.getGridLabelRenderer().setVerticalAxisTitle("Pbus (W)");
        graph2.getGridLabelRenderer().setVerticalAxisTitleTextSize(20);

        series3 = new LineGraphSeries<DataPoint>(generateData(2));
        graph3.addSeries(series3);
        series3.setTitle("SOC");
        series3.setThickness(2);
        graph3.getViewport().setXAxisBoundsManual(true);
        graph3.getViewport().setMinX(0);
        graph3.getViewport().setMaxX(xaxis);
        // Only this plot also fixes its Y bounds, to 0..100. The Y ranges of the other two plots
        // are not set here.
        graph3.getViewport().setYAxisBoundsManual(true);
        graph3.getViewport().setMinY(0);
        graph3.getViewport().setMaxY(100);
        graph3.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph3.getViewport().setScalable(true);
        graph3.getViewport().setScalableY(true);
        graph3.getGridLabelRenderer().setVerticalAxisTitle("SOC (%)");
        graph3.getGridLabelRenderer().setVerticalAxisTitleTextSize(20);
    }

    private void registrarEventosControles()
    {
        btn_parar_resumir.setOnClickListener(this);
    }

    public void actualiza()
    {
        // Posting to the UI thread lets callers invoke actualiza from any thread, since the graph
        // views may only be changed on that thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!paused)
                {
                    if (firsttime)
                    {
                        graph.removeAllSeries();
                        graph2.removeAllSeries();
                        graph3.removeAllSeries();

                        graph.addSeries(series);
                        graph2.addSeries(series2);
                        graph3.addSeries(series3);
                        firsttime = false;
                    }

                    // resetData replaces each series' points with a fresh snapshot of the arrays,
                    // so every refresh redraws the whole array rather than appending to it.
                    series.resetData(generateData(0));
                    series2.resetData(generateData(1));
                    series3.resetData(generateData(2));
                }
            }
        });
    }
}
