/*
 * Reacts to connectivity broadcasts in the activity that registered it. A web activity shows its
 * no-network overlay on loss and is recreated when connectivity returns while that overlay is
 * visible. A video consultation room is told when the connection drops. It also formats the active
 * network's details into a log string.
 */
package app.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;

import app.belmetra.BaseWebActivity;

import com.obvono.nuaandroid.activities.laya.VideoConsultationRoomActivity;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is absent when connected, so the false default reads as connected.
        boolean hasConnection = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // Any other context type, such as an application context, makes the broadcast a no-op.
        if (context instanceof BaseWebActivity) {
            if (hasConnection) {
                FrameLayout noNetworkLayout = ((BaseWebActivity) context).noNetworkLayout;
                // Recreating rebuilds the whole activity; regaining a network while the overlay is
                // hidden changes nothing, and on loss the action bar is hidden and the overlay
                // shown.
                if (noNetworkLayout != null && noNetworkLayout.getVisibility() == View.VISIBLE) {
                    ((BaseWebActivity) context).recreate();
                }
            } else {
                ((BaseWebActivity) context).getSupportActionBar().hide();
                ((BaseWebActivity) context).noNetworkLayout.setVisibility(View.VISIBLE);
            }
        } else if (context instanceof VideoConsultationRoomActivity) {
            if (!hasConnection) {
                ((VideoConsultationRoomActivity) context).onConnectionLost();
            }
        }
    }

    public static String describeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Returns the fixed text NetworkInfo{null} when no network is active.
        return networkInfo == null
                ? "NetworkInfo{null}"
                : "NetworkInfo{"
                + "isFailOver=" + networkInfo.isFailover()
                + " state=" + networkInfo.getState().name()
                + " detailedState=" + networkInfo.getDetailedState().name()
                + " typeName=" + networkInfo.getTypeName()
                + "}";
    }
}
