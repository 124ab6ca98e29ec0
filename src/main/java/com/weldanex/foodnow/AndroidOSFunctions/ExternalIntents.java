package com.weldanex.foodnow.AndroidOSFunctions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.weldanex.foodnow.R;

public class ExternalIntents {

    private Context context;

    public ExternalIntents(Context context) {
        this.context = context;
    }

    /**
     * Opens WhatsApp on its "send" screen, where the user picks the support chat; no number is
     * known to the app. Without WhatsApp installed a Toast says so.
     */
    public void requestWhatsappSupport() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send"));
        intent.setPackage("com.whatsapp");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.whatsapp_not_installed, Toast.LENGTH_LONG).show();
        }
    }
}
