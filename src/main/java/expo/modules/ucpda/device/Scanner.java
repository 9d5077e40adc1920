package expo.modules.ucpda.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives scan results as broadcasts on a caller-chosen action, and triggers scans by sending
 * broadcasts.
 */
public class Scanner {
    private BroadcastReceiver receiver;
    private Listener listener;

    public interface Listener {
        void onScan(byte[] rawData, String data);
    }

    // Registration
    public void registerReceiver(Context context, String actionName, Listener listener) {
        removeReceiver(context);
        this.listener = listener;

        // Create BroadcastReceiver
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                byte[] rawData = intent.getByteArrayExtra("byteArray");
                String data = intent.getStringExtra("string");

                // The listener is read through the field, so clearing it in removeReceiver stops
                // delivery. Either extra may be null when the sender omits it.
                if (Scanner.this.listener != null) {
                    Scanner.this.listener.onScan(rawData, data);
                }
            }
        };

        IntentFilter filter = new IntentFilter(actionName);
        // Android 13 added the overload that takes an export flag, and here the receiver is
        // exported, as the results come from the scanner's own app. Older versions only have the
        // plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // Remove registration
    public void removeReceiver(Context context) {
        // unregisterReceiver throws for a receiver that is not registered, so this check makes
        // repeated calls no-ops.
        if (receiver == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        receiver = null;
        listener = null;
    }

    // Start scanning
    public void startScan(Context context, String actionName) {
        // Start and stop send the same empty broadcast. Only the action name passed in tells them
        // apart.
        Intent intent = new Intent(actionName);
        context.sendBroadcast(intent);
    }

    // Stop scanning
    public void stopScan(Context context, String actionName) {
        Intent intent = new Intent(actionName);
        context.sendBroadcast(intent);
    }
}
