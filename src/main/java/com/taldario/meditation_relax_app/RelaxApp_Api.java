/*
 * Static entry points that take the bound RelaxAppService, or null when none is bound, and forward
 * to its player. They turn outcomes into short status strings, and most commands answer
 * "processing" whatever happens. The class also holds the date helpers behind the player's timer:
 * the current Date, seconds since the epoch, and hours and minutes added through Calendar.
 */
package com.taldario.meditation_relax_app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class RelaxApp_Api {

    /* Get player current status */
    public static ArrayList<HashMap<String, Object>> status(RelaxAppService service)
    {
        if(service != null)
        {
            try {
                return service.player.getCurrentStatus();
            }
            catch (Exception e) {}
        }
        return new ArrayList<HashMap<String, Object>>();
    }

    /* Get current volume */
    public static HashMap<String, Object> getCurrentVolume(RelaxAppService service){
        if(service != null)
        {
            try {
                HashMap<String, Object> ret = new HashMap<String, Object>();
                ret.put("globalVolume",service.player.globalVolume);
                ret.put("globalFadeVolume",service.player.globalFadeVolume);
                return ret;
            }
            catch (Exception e) {}
        }
        return new HashMap<String, Object>();
    }

    /* Stop a specific sound or music given the type */
    public static String stop(RelaxAppService service, String type, String fname){
        if(service != null)
        {
            try {
                service.player.stopSound(type,fname);
                // Stopping the last playing slot also shuts the whole service down.
                if(!service.player.atLeastOnePlaying()) /* Check if every player is closed, then stop the service */
                    service.StopServiceNow();
                return "stopped";
            }catch (Exception e) {
                return "something_wrong";
            }
        }
        return "something_wrong";
    }

    /* Change volume of a specific sound/music */
    public static String volume(RelaxAppService service, String type, String fname, Double volume){
        if(service != null)
        {
            try {
                service.player.volume(type,fname,volume);
                // Every path returns "processing", so callers cannot tell whether a slot matched.
                return "processing";
            }catch (Exception e) {
                return "processing";
            }
        }
        return "processing";
    }

    /* Stop all sounds and music */
    public static String stopAll(RelaxAppService service){
        if(service != null)
        {
            try {
                service.player.stopAll();
                // StopServiceNow stops the players again and also clears the timers and the
                // foreground state.
                service.StopServiceNow();
            }catch (Exception e) {}
        }
        return "processing";
    }

    /* Change global volume */
    public static String globalVolume(RelaxAppService service, Double volume){
        if(service != null)
        {
            try {
                service.player.changeGlobalVolume(volume);
            } catch (Exception e) {}
        }
        return "processing";
    }

    /* Change global fade volume */
    public static String globalFadeVolume(RelaxAppService service, Double volume){
        if(service != null)
        {
            try {
                service.player.changeGlobalFadeVolume(volume);
            } catch (Exception e) {}
        }
        return "processing";
    }

    /* Play given url below */
    public static String play(RelaxAppService service, String type, String fname, String url){
        if(service != null)
        {
            try{
                // Must be set before starting the service, because onStartCommand posts the
                // foreground notification only when this flag is set.
                service.HasStarted = true; /* Set that it has started */
                Intent serviceIntent = new Intent(service.getApplicationContext(), RelaxAppService.class);
                // On Android 8.0 and above, startForegroundService expects the service to call
                // startForeground soon, which onStartCommand does.
                ContextCompat.startForegroundService(service.getApplicationContext(),serviceIntent);
                return service.player.play(type,fname,url);
            } catch (Exception e){}
        }
        return "something_wrong";
    }

    /* Set timer */
    public static String setTimer(RelaxAppService service, int hours, int minutes, boolean timerFadeout) {
        if(service != null)
        {
            try {
                service.player.setTimer(hours, minutes, timerFadeout);
            } catch (Exception e){}
        }
        return "processing";
    }

    /* Disable current timer */
    public static String disableTimer(RelaxAppService service) {
        if(service != null)
        {
            try {
                service.player.disableTimer();
            } catch (Exception e){}
        }
        return "processing";
    }

    /* Get current date */
    public static Date getCurrentDate()
    {
        Date currentTime = Calendar.getInstance().getTime();
        return currentTime;
    }

    /* Unix timestamp Seconds */
    public static long unix(Date date)
    {
        if(date != null)
        {
            try {
                // Integer division drops the milliseconds, e.g. 1500 ms becomes 1 s.
                return date.getTime()/1000;
            } catch (Exception e) {}
        }
        // A null date gives 0, which GetCurrentDiffTime turns into "no time left".
        return 0;
    }

    /* Add hours and minutes to give date */
    public static Date addTime(Date time,int hours,int minutes)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.add(Calendar.HOUR,hours);
        calendar.add(Calendar.MINUTE,minutes);
        return calendar.getTime();
    }

}
