/*
 * Push notification and analytics helpers. init posts getToken to a Handler. When Firebase returns
 * the instance ID, registerToken starts a background thread that fetches an FCM token for a sender
 * ID, picks "it" or "en" from the language resource, and POSTs os, token and language as a form
 * body to the server's token/<appId>/set path. showNotification posts a notification that opens
 * MainActivity, with text and an optional picture loaded from a URL. LogEvent records a
 * select_content analytics event.
 */
package com.taldario.meditation_relax_app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class _App {

    public static String appId = "meditation_relax_app";
    /* Notifications */
    public static String channel_id = "meditation_relax_app";
    /**
     * Read once, when the class loads, from the push.server system property, with a default;
     * storeTokenNow builds the request URL by appending to it.
     */
    private static String server = System.getProperty("push.server", "https://push.example/"); /* Server to register tokens */

    /* Init notification and fcm */
    public static void init(Context context){
        // A Handler with no Looper argument binds to the calling thread's Looper, so init must be
        // called on a thread that has one, such as the main thread.
        Handler mHandler = new Handler();
        final Context mContext = context;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getToken(mContext); /* Get And Register Token */
                } catch (Exception e) {}
            }
        });
    }

    /* Show notification */
    public static void showNotification(Context context, String title, String img){
        try {
            // An empty title posts nothing; a null title throws, which is caught, so nothing is
            // shown either.
            if(title.trim().equals("")) return; /* Don't show if empty */
            Bitmap bitmap = null;
            try {
                if(!img.trim().equals(""))
                    bitmap = BitmapFactory.decodeStream(new URL(img).openStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(context,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the PendingIntent be used only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_ONE_SHOT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, _App.channel_id)
                    .setSmallIcon(R.drawable.ic_push_app_relax)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(title))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);
            /* LargeIcon */
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.apprelax));
            // When a picture loaded, the big-picture style replaces the big-text style set above.
            if(bitmap != null)
            {
                try {
                    /* Big picture */
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.setSummaryText(title);
                    bigPictureStyle.bigPicture(bitmap);
                    builder.setStyle(bigPictureStyle);
                }catch (Exception e) {}
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Fixed id 0, so each new notification replaces the previous one.
            notificationManager.notify(0,builder.build());
        } catch (Exception e) {}
    }

    /* Get FCM token from google */
    private static void getToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String registrationToken = instanceIdResult.getToken();
                        _App.registerToken(context,registrationToken);
                    }
                });
    }

    /* Store token (fcm) on the server */
    public static void registerToken(final Context context,final String token) {
        try {
            // Runs on its own thread because the token fetch and the HTTP POST block, and network
            // calls on the main thread are rejected.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String SenderID = "YOUR_SENDER_ID";
                        String fcmToken = FirebaseInstanceId.getInstance().getToken(SenderID,"FCM");
                        String lang = context.getString(R.string._language_);
                        // Every language other than "it" is sent as "en", e.g. "de" becomes "en".
                        lang = lang.trim().equals("it") ? lang : "en";
                        _App.storeTokenNow(fcmToken,lang);
                    }catch (Exception e){}
                }
            });
            t.start();
        }catch (Exception e) {}
    }

    public static void storeTokenNow(String fcmToken, String lang)
    {
        try{
            String ret = "";
            HashMap<String,String> data = new HashMap<String, String>();
            data.put("os","android");
            data.put("token",fcmToken);
            data.put("language",lang);
            URL url = new URL(_App.server+"token/"+_App.appId+"/set");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Each of the connect and read steps gives up after 10 seconds, and the exception is
            // swallowed.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(data));
            writer.flush();
            writer.close();
            os.close();

            // Asking for the response code sends the request and waits for the status line.
            int responseCode=conn.getResponseCode();

            // The response body is read only for HTTP 200.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line=in.readLine()) != null) {
                    ret+=line;
                }
            }
        }catch (Exception e){
        }
    }

    /* Build url-encoded form body */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // HashMap iteration order is not defined, so the fields can arrive in any order, e.g.
        // "language=en&os=android&token=…".
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            // URLEncoder applies form encoding, so spaces become "+" and reserved characters
            // become %XX escapes.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /* Log that music is played */
    public static void LogEvent(Context context, String ItemId, String ItemType)
    {
        try {
            // Both the ID and the name carry the same value, e.g. "playMusic/rain" from
            // SinglePlayer.Play, with the content type "relaxContent".
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ItemId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ItemId);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ItemType);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {}
    }

}
