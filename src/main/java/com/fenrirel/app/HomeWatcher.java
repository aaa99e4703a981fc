/*
 * Watches the system broadcast sent when system dialogs close and uses its reason extra to detect
 * the home and recent-apps keys. setOnHomePressedListener must come before startWatch, because the
 * receiver is only created there. stopWatch should follow a startWatch, since unregistering a
 * receiver that was never registered throws. A home key press notifies the listener and then opens
 * the login screen as a logout.
 */
package com.fenrirel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeWatcher
{
    static final String TAG = "hg";
    private Context mContext;
    private IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private InnerRecevier mRecevier;


    public HomeWatcher(Context context)
    {
        this.mContext = context;
        this.mFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
    }

    public void setOnHomePressedListener(OnHomePressedListener onhomepressedlistener)
    {
        this.mListener = onhomepressedlistener;
        this.mRecevier = new InnerRecevier();
    }

    public void startWatch()
    {

        if (mRecevier != null)
            mContext.registerReceiver(mRecevier, mFilter);
    }

    public void stopWatch()
    {
        if (mRecevier != null)
            mContext.unregisterReceiver(mRecevier);
    }

    /**
     * Sets the shared logout flag and starts the login screen. FLAG_ACTIVITY_NEW_TASK is needed
     * because the context may be a non-activity one, such as the one the receiver is given.
     */
    private void logOut(Context context)
    {
        MainActivity.isLogOut = true;
        Intent intent = new Intent(context, LogInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    class InnerRecevier extends BroadcastReceiver
    {
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

        InnerRecevier()
        {
            super();
        }


        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
            {
                String reason = intent.getStringExtra("reason");
                // Broadcasts without a reason are ignored. "homekey" notifies and then logs out,
                // "recentapps" only notifies, and other reasons such as global actions do nothing.
                if (reason != null)
                {
                    Log.e(HomeWatcher.TAG, (new StringBuilder("action:")).append(action).append(",reason:").append(reason).toString());
                    if (mListener != null)
                    {
                        if (reason.equals("homekey"))
                        {
                            mListener.onHomePressed();
                            logOut(context);

                        } else if (reason.equals("recentapps"))
                        {
                            mListener.onHomeLongPressed();
                        }
                    }
                }
            }
        }
    }
}
