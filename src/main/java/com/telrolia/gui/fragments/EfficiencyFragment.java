package com.telrolia.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.gui.EfficiencyDetailActivity;
import com.telrolia.gui.MeterSpinner;
import com.telrolia.gui.R;
import com.telrolia.gui.ViewEfficiencyDetailActivity;
import com.telrolia.service.IService;
import com.telrolia.service.ServiceFactory;
import com.telrolia.service.calculate.EfficiencyCalculator;

public class EfficiencyFragment extends Fragment implements DataChangeListener, View.OnClickListener {

    private LinearLayout overlay;
    private TextView overlayText;

    private ImageButton currentRatingImage;
    private ImageButton newRatingImage;
    private ImageButton infoButton;

    private ScrollView scrollView;

    private MeterSpinner meterSpinner;

    private View progress;

    /**
     * to make sure that the error is only displayed once
     * if another notification comes, the state shall not change
     */
    private boolean displayedEfficiencyError = false;


    /**
     * Factory Method, createing a new Instance of the Window
     *
     * @return new instance of Fragment
     */
    public static EfficiencyFragment newInstance() {
        return new EfficiencyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        EfficiencyCalculator.start(getActivity());

        View v = inflater.inflate(R.layout.fragment_effizienz, container, false);

        // Image Ressourcen
        currentRatingImage = (ImageButton) v.findViewById(R.id.fragment_efficiency_image2);
        newRatingImage = (ImageButton) v.findViewById(R.id.fragment_efficiency_image1);
        newRatingImage.setAlpha(255);

        // Overlay
        overlay = (LinearLayout) v.findViewById(R.id.fragment_efficiency_overlay);
        overlayText = (TextView) overlay.findViewById(R.id.fragment_overlay_text);

        // Btn Weiter

        infoButton = (ImageButton) v.findViewById(R.id.fragment_efficiency_button_more);
        infoButton.setOnClickListener(this);


        scrollView = (ScrollView) v.findViewById(R.id.efficiency_scrollview);

        meterSpinner = (MeterSpinner) v.findViewById(R.id.fragment_efficiency_meterSpinner);
        meterSpinner.setActivity(getActivity());

        progress = v.findViewById(R.id.fragment_efficiency_progress);

        return v;
    }

    private void initLoadingView(SMStatus status) {
        if (status.isProgressOngoingOfType(IService.StatusTypes.EFFICIENCY)) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            String errorMessage = status.getErrorMessage(IService.StatusTypes.EFFICIENCY);
            if(errorMessage!=null && !displayedEfficiencyError) {
                displayedEfficiencyError = true;
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * bei Änderung der Werte der Bewertung müssen natürlich die Bilder
     * ersetzt werden. Item 0 z.B. ist das "A" und wird mit "0" in der
     * Datenbank gespeichert
     */
    private void initRatingViews(int rating) {
        UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
        if (!user.getCurrentActiveMeter().isMain()) {
            overlayText.setVisibility(View.VISIBLE);
            overlayText.setText(R.string.status_overlay_efficiency_not_supported);
        } else if (EfficiencyCalculator.insufficientMeterReadings()) {
            overlayText.setVisibility(View.VISIBLE);
            overlayText.setText(R.string.disabled_page_message);
        } else {
            overlayText.setVisibility(View.GONE);
        }
        //disable scrolling if overlay is showing
        if (overlayText.getVisibility() == View.VISIBLE) {
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            return;
        } else {
            scrollView.setOnTouchListener(null);
        }

        int newRating = R.drawable.efficiciency_na_black;

        switch (rating) {
            case -1:
                newRating = R.drawable.efficiciency_na_black;
                break;
            case 0:
                newRating = R.drawable.efficiciency_a_black;
                break;
            case 1:
                newRating = R.drawable.efficiciency_b_black;
                break;
            case 2:
                newRating = R.drawable.efficiciency_c_black;
                break;
            case 3:
                newRating = R.drawable.efficiciency_d_black;
                break;
            case 4:
                newRating = R.drawable.efficiciency_e_black;
                break;
            case 5:
                newRating = R.drawable.efficiciency_f_black;
                break;
            case 6:
                newRating = R.drawable.efficiciency_g_black;
                break;
            default:
                newRating = R.drawable.efficiciency_na_black;
                break;
        }

        newRatingImage.setImageResource(newRating);

        //Animation

        Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out);
        myFadeOutAnimation.setFillAfter(true);
        currentRatingImage.startAnimation(myFadeOutAnimation);

        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_in);
        myFadeInAnimation.setFillAfter(true);
        newRatingImage.startAnimation(myFadeInAnimation);

        ImageButton tmp = currentRatingImage;

        currentRatingImage = newRatingImage;
        newRatingImage = tmp;
    }

    @Override
    public void dataChanged(final SMManagedObject ob) {
        if(getActivity() != null) {
            if (ob instanceof UserDetail) {
                try{
                Log.i("EFF", "UserDetail update received in Efficiency, recalc");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserDetail userDetail = (UserDetail) ob;
                        initRatingViews(userDetail.getCurrentRating());
                    }
                });
                } catch(NullPointerException e) {
                }
            }
            else if (ob instanceof SMStatus) {
                try{
                Log.i("EFF", "UserDetail update received in Efficiency, recalc");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initLoadingView((SMStatus)ob);
                    }
                });
                } catch(NullPointerException e) {
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        displayedEfficiencyError = false;
        // Initialize Efficiency Views
        UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
        initRatingViews(user.getCurrentRating());
        SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
        if (status != null) {
            initLoadingView(status);
        }
        ServiceFactory.getInstance(getActivity()).addNotificationListener(this);
    }

    @Override
    public void onPause() {
        ServiceFactory.getInstance(getActivity()).removeNotificationListener(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
        Intent intent;
        if (TextUtils.isEmpty(user.getUserToken())) {
            intent = new Intent(getActivity(), EfficiencyDetailActivity.class);
        } else {
            intent = new Intent(getActivity(), ViewEfficiencyDetailActivity.class);
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

    }
}
