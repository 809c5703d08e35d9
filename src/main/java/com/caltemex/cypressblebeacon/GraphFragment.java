package com.caltemex.cypressblebeacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the two graphs and, between start() and stop(), refreshes them from a timer.
 */
public class GraphFragment extends Fragment implements HomePageActivity.HomePageCallbacks{

    private Achartimage mAchartImage;
    private FrameLayout mFlm_tem,mFlm_hum;

    private Timer mTimerUpdate;
    private Handler mHandlerUpdate = new Handler();
    private Context mContext;
    private boolean mFirst = true;

    private View mView = null;

    public GraphFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept, so a later onCreateView returns the same view without
        // building the chart again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_graph, container, false);
            mFlm_tem = (FrameLayout) mView.findViewById(R.id.flm_tem);
            mFlm_hum = (FrameLayout) mView.findViewById(R.id.flm_hum);

            try {
                mAchartImage = new Achartimage(mFlm_tem, mFlm_hum, mContext);
            } catch (Throwable e) {
                // Catching Throwable includes Errors such as OutOfMemoryError. The dialog cannot
                // be cancelled, and its only button ends the process.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(getResources().getString(R.string.warning_outmem_data))
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setPositiveButton(getResources().getString(R.string.alert_message_exit_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int id) {
                                System.exit(0);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the thread of mHandlerUpdate. mFirst is true only for the first update after
     * construction, and start() does not set it back.
     */
    Runnable imageUpdate = new Runnable() {
        @Override
        public void run() {
            // No chart when its constructor failed; the dialog then ends the app.
            if (mAchartImage == null) return;
            mAchartImage.update(true,mFirst, Common.TIMEINTERVAL);
            mFirst = false;
        }
    };

    @Override
    public void start() {

        //start BLE graph refresh timer.
        mTimerUpdate = new Timer();
        TimerTask taskUpdate = new TimerTask() {
            @Override
            public void run() {
                // The chart update is posted to the handler instead of running here on the timer
                // thread. manageScanState() is called directly on the timer thread.
                mHandlerUpdate.post(imageUpdate);

                Activity activity = getActivity();
                if(activity!=null && activity instanceof HomePageActivity){
                    ((HomePageActivity)activity).manageScanState();
                }
            }
        };
        // First tick after 1000 ms, then every 5000 ms until stop() cancels mTimerUpdate.
        mTimerUpdate.schedule(taskUpdate, 1000, 5000);

    }

    @Override
    public void setData(PacketInfo packet,String[] idFilter) {
        // Packets are dropped while the fragment is detached or has no activity, or has no chart.
        if(!isDetached() && getActivity()!=null && mAchartImage != null)
            mAchartImage.setData(packet,idFilter,null);
    }

    @Override
    public void clear() {
        if(!isDetached() && getActivity()!=null && mAchartImage != null)
            mAchartImage.clear();
    }

    @Override
    public void stop() {
        // Cancelled with or without an activity: the app also stops the scan after the fragment
        // has left it, when the activity is destroyed.
        mTimerUpdate.cancel();
    }

    @Override
    public void reset() {
        if(!isDetached() && getActivity()!=null && mAchartImage != null)
            mAchartImage.reset();
    }
}
