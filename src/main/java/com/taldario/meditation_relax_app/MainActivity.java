/*
 * Hosts the Flutter UI and bridges it to native code. onCreate builds a Common_Adv, creates the
 * notification channel and registers a MethodChannel handler that routes ad, screen-wake, share
 * and audio calls. Audio calls go through RelaxApp_Api with the bound RelaxAppService, which is
 * null until binding completes. An EventChannel gives its sink to the ad helper and, once the
 * service is bound, to the service's player. The service is bound in onStart and unbound in
 * onStop, and onDestroy stops it in the cases where playback should not outlive the activity.
 */
package com.taldario.meditation_relax_app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;

public class MainActivity extends FlutterActivity {

  /**
   * Created in onCreate; the onPause, onResume and onDestroy overrides dereference it, so they
   * rely on onCreate having run.
   */
  private Common_Adv common_adv;
  /**
   * Set by mConnection when binding completes and cleared on disconnect; while it is null,
   * handlers either check for that or pass it on to RelaxApp_Api.
   */
  private RelaxAppService audioRelaxService = null;


  //For track App
  public EventChannel.EventSink eventStream=null;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);

    // The application context goes to SDK and Firebase initialization, while the activity itself
    // is needed to attach the banner view.
    common_adv = new Common_Adv(this,  getApplicationContext());

    _App.LogEvent(this, "view", "home");

    //Create Channel
    CreateNotificationCh();

      _App.init(this);

    // Each branch below tests the method name separately; the names are distinct, so at most one
    // branch runs, and a name that matches none gets no reply.
    new MethodChannel(getFlutterView(), "flutter.native/relaxMusic").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
      @Override
      public void onMethodCall(MethodCall call, MethodChannel.Result result) {


        if (call.method.equals("loadBanner")) {
          // The result object is handed over, and the ad helper replies, possibly only after the
          // banner load finishes.
          common_adv.BannerRequest(result);
        }

        if(call.method.equals("showAdvInt")){
          common_adv.showInterstitial();
          // Replies at once; whether an ad was actually shown is not reported back.
          result.success("processing");



        }

        if (call.method.equals("keepScreenOn")) {

          // This flag is cleared again in onPause, so keeping the screen on lasts only while the
          // activity is in the foreground.
          MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          result.success("processing");
        }

        if (call.method.equals("keepScreenOff")) {

          MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          result.success("processing");
        }



          //Return Status
          if(call.method.equals("status")){
              result.success(RelaxApp_Api.status(audioRelaxService));
          }

          //Set DingPath
        if(call.method.equals("setDingPath")){
              call.argument("path");
            result.success("processing");
        }




          //Stop sound
          if(call.method.equals("stopSound")){
              String type=call.argument("type");
              String sound=call.argument("sound");
              result.success(RelaxApp_Api.stop(audioRelaxService,type, sound));
          }


          //disable timer
          if(call.method.equals("disableTimer")){
            try {
              // Any exception is swallowed, and Flutter still gets "processing".
              RelaxApp_Api.disableTimer(audioRelaxService );
            }catch(Exception exc){
            }
            result.success("processing");
          }


            //Set time
            if(call.method.equals("setTimer")){
                try {
                    // Unboxing a missing or non-integer argument throws, and the catch absorbs it;
                    // the reply is "processing" whether or not the timer was set.
                    final int hour=call.argument("hour");
                    final int minute=call.argument("minute");
                    final boolean ding=call.argument("ding");
                    RelaxApp_Api.setTimer(audioRelaxService,hour,minute,ding);
                }catch(Exception exc){
                }
                result.success("processing");
            }


            if(call.method.equals("getTimer")){
                // The map stays empty when no service is bound; when the remaining time is zero or
                // less, only isTimerEnabled false is reported.
                HashMap map=new HashMap();
                try {

                    if(audioRelaxService!=null) {
                        if(audioRelaxService.player.GetCurrentDiffTime()<=0)
                            map.put("isTimerEnabled",false);
                        else {

                                map.put("isTimerEnabled", audioRelaxService.player.isTimerEnabled);
                                // Always reported as false, whatever ding value was passed to
                                // setTimer.
                                map.put("isTimerDingSoundEnabled", false);
                                map.put("timerStartAt", RelaxApp_Api.unix(audioRelaxService.player.timerStartAt));
                                map.put("timerEndAt", RelaxApp_Api.unix(audioRelaxService.player.timerEndAt));

                        }
                    }



                }catch(Exception exc){
                }
                result.success(map);

            }

            //Stop all sound
            if(call.method.equals("stopAll")){
            result.success(RelaxApp_Api.stopAll(audioRelaxService));
            }

          //Change Sound Volume
          if(call.method.equals("soundVolume")){
              String type=call.argument("type");
              String sound=call.argument("sound");
              // Dart doubles arrive on this side as Double.
              Double volume=call.argument("volume");
              result.success(RelaxApp_Api.volume(audioRelaxService,type, sound, volume));
          }


          //Change ALL Sound Volume
          if(call.method.equals("globalVolume")){

              Double volume=call.argument("volume");
              result.success(RelaxApp_Api.globalVolume(audioRelaxService, volume));
          }

          //Fade Volume
          if(call.method.equals("globalFadeVolume")){

              Double volume=call.argument("volume");
              result.success(RelaxApp_Api.globalFadeVolume(audioRelaxService, volume));
          }

          //Get Current Volume
          if(call.method.equals("getCurrentVolume")){
              result.success(RelaxApp_Api.getCurrentVolume(audioRelaxService));
          }

          //Play SounD
          if(call.method.equals("play")){

              String type=call.argument("type");
              String sound=call.argument("sound");
              String file=call.argument("file");

              result.success(RelaxApp_Api.play(audioRelaxService,type, sound, file));
          }

          //Share app
          if(call.method.equals("share")){

              try{
                  String title=call.argument("title");
                  String link=call.argument("link");
                  String shareTitle=call.argument("shareTitle");
                  Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                  sharingIntent.setType("text/plain");
                  sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                  // Title and link are joined by one space; for example, title "Rain" and link "L"
                  // give "Rain L".
                  String shareBody = title + " " + link;
                  sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                  // The chooser uses shareTitle as its heading; any exception in building or
                  // starting it is swallowed.
                  startActivity(Intent.createChooser(sharingIntent, shareTitle));

              }catch(Exception E){}

          }




      }
    });

      new EventChannel(getFlutterView(), "com.taldario/app_events").setStreamHandler(
              new EventChannel.StreamHandler() {
                  @Override
                  public void onListen(Object arguments, EventChannel.EventSink events) {
                      // The same sink goes to the ad helper and, if the service is already bound,
                      // to its player; onServiceConnected covers the opposite order.
                      eventStream = events;
                      common_adv.eventStream = events;
                      if(audioRelaxService != null) audioRelaxService.player.eventStream = events; /* Bound before listening */
                  }

                  @Override
                  public void onCancel(Object arguments) {
                      eventStream = null;
                      common_adv.eventStream = null;
                  }
              }
      );


    }

    @Override
  public void onStart() {
    super.onStart();
    // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
    // mConnection.
    BindService();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Pairs with the bind in onStart; unbindService throws IllegalArgumentException when nothing
    // is bound, and the try in UnBindService absorbs it.
    UnBindService();
  }

  @Override
  public void onPause() {
    // The keep-screen-on flag is dropped whenever the activity leaves the foreground, before the
    // banner is paused.
    MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      common_adv.onPause();
    super.onPause();
  }



  @Override
  public void onResume() {
    super.onResume();
      common_adv.onResume();
  }

  @Override
  public void onDestroy() {
    // The service is stopped when nothing is playing, or when something plays while the service is
    // not in the foreground, or while notifications or the app's channel are disabled. Otherwise
    // it is left running.
    try {
        if (audioRelaxService != null) {
            //Non suona e App minimizzata
            if ((!audioRelaxService.player.atLeastOnePlaying()))
                audioRelaxService.StopServiceNow();

            //Se la service non e' attiva
            if (audioRelaxService.player.atLeastOnePlaying() && !isServiceRunningInForeground(this, RelaxAppService.class))
                audioRelaxService.StopServiceNow();

            //Se notifche sono disattivate
            if (audioRelaxService.player.atLeastOnePlaying() && !isNotificationChannelEnabled(this, _App.channel_id))
                audioRelaxService.StopServiceNow();
        }
    }catch(Exception exc1){
    }

      common_adv.onDestroy();

    super.onDestroy();

  }



  public void BindService(){
    Intent serviceIntent = new Intent(getApplicationContext(), RelaxAppService.class);
    bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
  }

    public void UnBindService(){
      try {
          unbindService(mConnection);
      }catch(Exception exc1){}
    }

  private ServiceConnection mConnection = new ServiceConnection() {

    // Called when the connection with the service is established
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Because we have bound to an explicit
      // service that is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.
      RelaxAppService.LocalBinder mLocalBinder = (RelaxAppService.LocalBinder)service;
      audioRelaxService = mLocalBinder.getService();
      // Gives the player the current sink, which is null if Flutter has not started listening yet;
      // onListen fills it in later.
      audioRelaxService.player.eventStream = eventStream;

        try {
            if(eventStream != null) {
                // Tells Flutter that audio calls can now reach the service.
                eventStream.success("audio_service_ready");
            }
        }  catch (Exception exc) { }
    }

    // Called when the connection with the service disconnects unexpectedly
    public void onServiceDisconnected(ComponentName className) {
      // Until the next bind, audio calls receive a null service again.
      audioRelaxService = null;
    }
  };


  //Create notification channel
  public void CreateNotificationCh() {
    // Notification channels exist only from API 26; earlier versions need no setup. Creating a
    // channel whose id already exists leaves settings the user changed, such as importance, as
    // they are.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager mNotificationManager =
              (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      String id = _App.channel_id;
      CharSequence name = getString(R.string.app_name);
      String description = getString(R.string.notifiche_desc);
      int importance = NotificationManager.IMPORTANCE_HIGH;

      NotificationChannel mChannel = new NotificationChannel(id, name, importance);
      mChannel.setDescription(description);
      mChannel.enableLights(true);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      mChannel.setLightColor(Color.GREEN);
      mChannel.enableVibration(true);
      mNotificationManager.createNotificationChannel(mChannel);
    }
  }

  /**
   * Returns the foreground flag of the first running service whose class name matches, or false
   * when none matches.
   */
  public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return service.foreground;
      }
    }
    return false;
  }

  //Controlla se e' disattivato il canale dalle impostazioni interne di android e quion il permesso alle notifiche
  public   static boolean isNotificationChannelEnabled(Context context, String channelId) {

    // An app-wide notification block overrides any channel setting.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
      return false;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (TextUtils.isEmpty(channelId)) {
        return false;
      }
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
      // A channel the user has switched off reports IMPORTANCE_NONE.
      return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    // Below API 26 there are no channels, so the app-wide switch decides, and it already passed
    // the check above.
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

}
