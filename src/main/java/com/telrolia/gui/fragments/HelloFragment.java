package com.telrolia.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.FeedItemDBO;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;

import com.telrolia.gui.R;
import com.telrolia.service.ServiceFactory;

public class HelloFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, DataChangeListener {
    protected TextView badge;
    protected RelativeLayout rootLayout;
    protected ImageButton info;

    /**
     * Factory Method, creating a new Instance of the Window
     *
     * @return new instance of Fragment
     */
    public static HelloFragment newInstance() {
        HelloFragment f = new HelloFragment();

        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("HelloFragment", "On create view");


        final ViewPager mPager = (ViewPager) container.findViewById(R.id.pager);


        View v = inflater.inflate(R.layout.fragment_hello, container, false);

        ImageButton button_zaehler = (ImageButton) v.findViewById(R.id.button_zaehler);
        button_zaehler.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(1);
            }
        });

        ImageButton button_alerts = (ImageButton) v.findViewById(R.id.button_erinnerung);
        button_alerts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(2);
            }
        });

        ImageButton button_effiency = (ImageButton) v.findViewById(R.id.button_effizienz);
        button_effiency.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(3);
            }
        });

        ImageButton button_verbrauch = (ImageButton) v.findViewById(R.id.button_verbrauch);
        button_verbrauch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(4);
            }
        });

        ImageButton button_nachbar = (ImageButton) v.findViewById(R.id.button_nachbar);
        button_nachbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(5);
            }
        });

        info = (ImageButton) v.findViewById(R.id.button_info);
        info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(6);
            }
        });
        rootLayout = (RelativeLayout) v.findViewById(R.id.rootLayout_hello);
        badge = (TextView) v.findViewById(R.id.badge_view);
        if (badge != null && badge.getBackground() != null) {
            badge.getBackground().setAlpha(255);
        }
        final ViewTreeObserver vto = info.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(this);
        return v;
    }


    @Override
    public void onGlobalLayout() {
        showBadge();
    }

    /**
     * Sets the badge of the info icon
     *
     * @post: the number of new post in the news feeds in displayed
     */
    private void showBadge() {
        if (badge != null) {
            int count = (int) SMManagedObjectFactory.getInstance().getUnreadFeedCount();
            if (count > 0) {
                int[] location = new int[2];
                int[] rootPos = new int[2];
                final boolean wasVisible = (badge.getVisibility() == View.VISIBLE);
                badge.setVisibility(View.VISIBLE);
                //get position of info button
                info.getLocationOnScreen(location);
                //get position of rootlayout
                rootLayout.getLocationOnScreen(rootPos);

                final ViewTreeObserver vto = info.getViewTreeObserver();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badge.getLayoutParams();
                params.leftMargin = Math.abs(rootPos[0] - location[0]) + (info.getWidth() / 3) * 2;
                params.topMargin = Math.abs(rootPos[1] - location[1]) - info.getHeight() / 3;
                badge.setLayoutParams(params);
                badge.setText(String.valueOf(count));
                if (!wasVisible) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.fade_in);
                    myFadeInAnimation.setFillAfter(true);
                    badge.startAnimation(myFadeInAnimation);
                }
                vto.removeGlobalOnLayoutListener(this);
            } else {
                badge.setVisibility(View.INVISIBLE);
                badge.getBackground().setAlpha(255);//to make sure the background is always shown correctly
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see ch.fenrivo.orm.DataChangeListener#dataChanged(ch.fenrivo.orm.SMManagedObject)
     */
    @Override
    public void dataChanged(SMManagedObject ob) {
        if (ob instanceof FeedItemDBO) {
            try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBadge();
                }
            });
            } catch(NullPointerException e) {
            }
        }
    }

    @Override
    public void onResume() {
        ServiceFactory.getInstance(getActivity()).addNotificationListener(this);
        super.onResume();
        if (info.getWidth() > 0) {
            showBadge();
        }
    }

    @Override
    public void onPause() {
        ServiceFactory.getInstance(getActivity()).removeNotificationListener(this);
        super.onPause();
    }
}
