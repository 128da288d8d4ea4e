package app.remote;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dorlezo.android.MainActivity;

/**
 * Kind 1 opens the accessibility settings; kind 0 asks the page to end the session.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public DialogClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1) activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        else activity.dispatchNativeEvent("end-session");
    }
}
