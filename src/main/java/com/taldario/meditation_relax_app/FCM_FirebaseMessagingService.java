/*
 * Handles Firebase Cloud Messaging callbacks: fields of data messages go to _App.showNotification,
 * and refreshed tokens go to _App.registerToken.
 */
package com.taldario.meditation_relax_app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCM_FirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {

            // Only the data payload is read, so a message with no data fields shows nothing.
            if (remoteMessage.getData().size() > 0) {

                // A missing key leaves its value as an empty string, never null.
                String message = "";
                String media = "";
                if (remoteMessage.getData().containsKey("message"))
                    message = remoteMessage.getData().get("message");
                if (remoteMessage.getData().containsKey("media"))
                    media = remoteMessage.getData().get("media");
                _App.showNotification(getApplicationContext(), message, media);
            }


        }catch(Exception except){}
    }
    @Override
    public void onNewToken(String refreshedToken) {
        _App.registerToken(getApplicationContext(), refreshedToken);
    }
}
