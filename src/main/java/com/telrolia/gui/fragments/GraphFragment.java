package com.telrolia.gui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.gui.GraphDetailActivity;
import com.telrolia.gui.MeterSpinner;
import com.telrolia.gui.R;
import com.telrolia.service.IService;
import com.telrolia.service.ServiceFactory;

import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphFragment extends Fragment implements View.OnTouchListener, DataChangeListener, View.OnClickListener {

    private static final String LOGTAG = "GraphFragment";
    private TimeSeries graphDataset;
    private XYMultipleSeriesDataset dataset;
    private GraphicalView mChartView;
    private View v;
    private XYMultipleSeriesRenderer renderer;
    private TextView overlay;
    private ViewPager mPager;
    private MeterSpinner meterSpinner;
    private boolean isLogin = false;
    private boolean isMeterSync = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_verbrauch, container, false);
        mPager = (ViewPager) container.findViewById(R.id.pager);

        overlay = (TextView) v.findViewById(R.id.fragment_verbrauch_layover).findViewById(R.id.fragment_overlay_text);
        overlay.setText(R.string.disabled_graph_page_message);


        LinearLayout chartLayout = (LinearLayout) v.findViewById(R.id.chart);
        // Configure renderer
        initRenderer();

        mChartView = ChartFactory.getTimeChartView(getActivity(), getDateDataset(), renderer, getTag());

        chartLayout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mChartView.setOnTouchListener(this);
        mChartView.setBackgroundColor(getResources().getColor(R.drawable.backgroundColor));


        ImageButton btn = (ImageButton) v.findViewById(R.id.fragment_efficiency_button_more);
        btn.setOnClickListener(this);

        meterSpinner = (MeterSpinner) v.findViewById(R.id.fragment_verbrauch_meter_spinner);
        meterSpinner.setActivity(getActivity());
        return v;
    }

    /**
     * Factory Method, creating a new Instance of the Window
     *
     * @return new instance of Fragment
     */
    public static GraphFragment newInstance() {
        return new GraphFragment();
    }

    private XYMultipleSeriesRenderer initRenderer() {
        renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setPointStyle(PointStyle.CIRCLE);
        r.setColor(getResources().getColor(R.drawable.mainColor));
        r.setFillPoints(true);
        r.setLineWidth(5f);
        renderer.addSeriesRenderer(r);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setAxesColor(Color.BLACK);
        renderer.setBackgroundColor(getResources().getColor(R.drawable.backgroundColor));
        renderer.setMarginsColor(getResources().getColor(R.drawable.backgroundColor));
        renderer.setLabelsColor(Color.BLACK);
        renderer.setInScroll(true);
        renderer.setShowLegend(false);
        renderer.setAxisTitleTextSize(16);
        renderer.setShowGrid(true);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        renderer.setPointSize(1f);
        renderer.setAntialiasing(true);
        renderer.setXLabels(3);
        renderer.setYLabels(8);
        renderer.setMargins(new int[]{0, 80, 0, 20});
        renderer.setXAxisMax(new Date().getTime());
        renderer.setXAxisMin(new Date().getTime() - 8035200000L);
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(400);
        renderer.setYLabelsPadding(10f);
        renderer.setZoomEnabled(true, false);
        renderer.setPanEnabled(true, false);
        renderer.setYTitle(getString(R.string.kw_per_week));
        renderer.setXTitle(getString(R.string.Datum));
        renderer.setXLabelsPadding(-2);
        return renderer;
    }

    private XYMultipleSeriesDataset getDateDataset() {
        dataset = new XYMultipleSeriesDataset();
        graphDataset = new TimeSeries("Verbrauch");
        dataset.addSeries(graphDataset);

        return dataset;
    }

    private void update() {

        double minX = 0;
        double maxX = 0;
        if (graphDataset != null) {
            minX = graphDataset.getMinX();
            maxX = graphDataset.getMaxX();
        }

        graphDataset = new TimeSeries("Verbrauch");
        List<CounterEntry> entryies = SMManagedObjectFactory.getInstance().findCounterEntryByMeterIdASC(SMManagedObjectFactory.getInstance().findOrCreateUserDetail().getCurrentActiveMeter().getMeterID());
        Log.d(LOGTAG, "CurrentActiveMeter requested");
        Date lastDate = null;
        int lastValue = 0;
        for (CounterEntry counterEntry : entryies) {
            if (lastDate != null) {
                long deltaP = counterEntry.getDtEntry() + counterEntry.getNtEntry() - lastValue;
                long deltaT = counterEntry.getTimestamp().getTime() - lastDate.getTime(); // in ms
                if (deltaT != 0) {
                    double powerPerWeek = 86400000L * deltaP * 7L / (10.0 * deltaT);
                    graphDataset.add(counterEntry.getTimestamp(), powerPerWeek);
                }
            }
            lastDate = counterEntry.getTimestamp();
            lastValue = counterEntry.getDtEntry() + counterEntry.getNtEntry();
        }

        if (graphDataset.getItemCount() == 0) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }

        double yAxisMin;
        if (graphDataset.getMinY() > 0) {
            yAxisMin = 0;
        } else {
            yAxisMin = graphDataset.getMinY();
        }

        double yAxisMax;
        if (graphDataset.getMaxY() < 0) {
            yAxisMax = 0;
        } else {
            yAxisMax = graphDataset.getMaxY();
        }

        // x perspective: 20 days before first entry, but at least 90 days before today
        //				  20 days after last entry, but at least today
        // y perspective: at most 0, up to maxY of graph (at least 0)
        double[] limits = new double[]{Math.min(new Date().getTime() - 7776000000L, graphDataset.getMinX() - 1.728E09),
                Math.max(new Date().getTime(), graphDataset.getMaxX() + 1.728E09),
                yAxisMin,
                yAxisMax};
        renderer.setYAxisMin(yAxisMin);
        renderer.setYAxisMax(yAxisMax);

        renderer.setPanLimits(limits);
        renderer.setZoomLimits(limits);

        dataset.removeSeries(0);
        dataset.addSeries(graphDataset);
        if (!(graphDataset.getMaxX() == maxX && graphDataset.getMinX() == minX)) {
            if (graphDataset.getItemCount() > 0) {
                renderer.setXAxisMax(graphDataset.getMaxX());
                renderer.setXAxisMin(graphDataset.getMinX());
            }
        }
        mChartView.repaint();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mPager.requestDisallowInterceptTouchEvent(true);
        mChartView.onTouchEvent(event);
        return true;
    }

    @Override
    public void dataChanged(SMManagedObject ob) {
        Log.d(LOGTAG, "DataChanged" + ob);
        if (getActivity() != null) {
            if (ob instanceof CounterEntry && !isLogin && !isMeterSync) {
                updateInUIThread();
            } else if (ob instanceof SMStatus) {
                SMStatus status = (SMStatus) ob;
                boolean newMeterSyncflag = status.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC);
                boolean newLoginflag = status.isProgressOngoingOfType(IService.StatusTypes.LOGIN);

                if ((isLogin || isMeterSync)
                        && !newLoginflag
                        && !newMeterSyncflag) {
                    updateInUIThread();
                }
                isLogin = newLoginflag;
                isMeterSync = newMeterSyncflag;
            } else if (ob instanceof UserDetail) {
                SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
                if (!status.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC) && !status.isProgressOngoingOfType(IService.StatusTypes.LOGIN)) {
                    Log.d(LOGTAG, "Update UI Thread: Metersync " + status.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC) + " login " + status.isProgressOngoingOfType(IService.StatusTypes.LOGIN));
                    updateInUIThread();
                } else {
                    Log.d(LOGTAG, "Update blocked: Metersync " + status.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC) + " login " + status.isProgressOngoingOfType(IService.StatusTypes.LOGIN));
                }
            }
        }
    }

    private void updateInUIThread() {
        try {
            final GraphFragment fragment = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.update();
                }
            });
        } catch (NullPointerException e) {
            Log.d(LOGTAG, "Error on update" + e);
        }
    }

    @Override
    public void onResume() {
        update();
        ServiceFactory.getInstance(getActivity()).addNotificationListener(this);
        isLogin = SMManagedObjectFactory.getInstance().findStatusObject().isProgressOngoingOfType(IService.StatusTypes.LOGIN);
        isMeterSync = SMManagedObjectFactory.getInstance().findStatusObject().isProgressOngoingOfType(IService.StatusTypes.METER_SYNC);
        super.onResume();
    }

    @Override
    public void onPause() {
        ServiceFactory.getInstance(getActivity()).removeNotificationListener(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), GraphDetailActivity.class);
        startActivity(intent);

        // Transaction
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }
}
