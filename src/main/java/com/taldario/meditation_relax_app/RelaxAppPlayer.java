/*
 * Runs one looping music player and three sound players under a shared global volume and fade
 * multiplier, and adds an optional sleep timer. play sends a request by type to the music slot or
 * to the first free sound slot, then calls StartTimerIfNeeded. That method starts a
 * once-per-second Timer task only while the timer is enabled, time remains and something is
 * playing. With three seconds or less left, the task starts StartGlobalFade, which lowers
 * globalFadeVolume by 1/30 per step and reapplies it to every player. At zero the task disables
 * the timer, posts "StopServiceNow" to the event sink and asks the owning service to stop.
 */
package com.taldario.meditation_relax_app;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RelaxAppPlayer {

    /**
     * Owning service, passed as the Context to each player and called to shut everything down when
     * the timer expires.
     */
    private RelaxAppService service = null;

    /**
     * Set from outside, and read only by the timer task, which copies it into a local before
     * posting so the posted runnable uses the sink seen at that moment.
     */
    public EventChannel.EventSink eventStream = null;

    /**
     * Fixed slots: one music player, plus the sounds list, which only the constructor fills, so at
     * most three sounds play at once.
     */
    public RelaxAppSinglePlayer music = null;
    public ArrayList<RelaxAppSinglePlayer> sounds = new ArrayList<>();

    /**
     * Effective output is player volume × globalVolume × globalFadeVolume; with the defaults a new
     * player plays at 0.7 × 0.7 × 1.0 = 0.49.
     */
    public Double globalVolume = 0.7; /* Global volume applied to every player */
    /**
     * 1.0 means no fade. The fade task lowers it toward 0, and forceStopTimer resets it to 1.0.
     */
    public Double globalFadeVolume = 1.0; /* Manage fade volume */

    public Date timerStartAt = null;
    public Date timerEndAt = null;
    /**
     * Written by setTimer from hours and minutes, e.g. 1 h 30 min gives 5400.
     */
    public long timerDuration = 0; /* Timer duration in seconds */
    /**
     * Together with a positive GetCurrentDiffTime, this gates starting the tick task;
     * StopTimerIfNeeded cancels the task when this is false.
     */
    public Boolean isTimerEnabled = false;

    public Timer timer = null; /* Timer used to check current timer status && fade */
    /**
     * A non-null value also acts as the "fade already running" flag in StartGlobalFade; only
     * forceStopTimer clears it.
     */
    private Timer GlobalFadeTimer = null; /* Timer to fade all players when the timer has ended */

    /* Constructor */
    public RelaxAppPlayer(RelaxAppService service) {
        this.service = service;
        // Each player gets the service as its Context for MediaPlayer data sources and analytics
        // logging.
        this.music = new RelaxAppSinglePlayer(this.service);
        // The number of entries added here is the sound limit behind "max_sound_limit".
        this.sounds.add(new RelaxAppSinglePlayer(this.service));
        this.sounds.add(new RelaxAppSinglePlayer(this.service));
        this.sounds.add(new RelaxAppSinglePlayer(this.service));
    }

    /* Play given url below */
    public String play(String type, String fname, String url) {
        // Returned when type matches none of the branches or a player throws, e.g. when Play fails
        // to prepare the URL.
        String ret = "something_wrong";
        try {
            if(type.equals("music"))
            {
                // SinglePlayer.Play releases the previous MediaPlayer first, so a new music
                // request replaces the current track.
                this.music.Play(fname,url,this.globalVolume,this.globalFadeVolume);
                ret = "playing";
            }
            if(type.equals("sound"))
            {
                for(int i=0;i<this.sounds.size();i++)
                {
                    // A slot is free while its status is "pending", which Destroy sets; with slots
                    // [playing, pending, pending], slot 1 is taken.
                    if(this.sounds.get(i).status.equals("pending"))
                    {
                        this.sounds.get(i).Play(fname,url,this.globalVolume,this.globalFadeVolume);
                        // The early return below skips the timer refresh at the end of the method,
                        // so it has to happen here.
                        this.StartTimerIfNeeded(); /* Refresh the timer status for sounds too */
                        return "playing";
                    }
                }
                // Reached only after every slot was checked and none was pending.
                ret = "max_sound_limit";
            }
            // "ding" touches no player but still reports "playing".
            if(type.equals("ding"))
            {
                ret = "playing";
            }
        } catch (Exception e) {}
        // A timer set while nothing was playing does not start ticking, so starting playback is
        // what actually starts it.
        this.StartTimerIfNeeded(); /* Call this to refresh the timer status (fade etc, etc) */
        return ret;
    }

    /* Change global fade volume */
    public void changeGlobalFadeVolume(Double volume){
        try {
            this.globalFadeVolume = volume;
            // Each player's own volume is passed back unchanged, so only the global multiplier
            // changes; slots with no MediaPlayer ignore the call.
            this.music.SetVolume(this.music.volume,this.globalVolume,this.globalFadeVolume);
            for(int i=0;i<this.sounds.size();i++)
            {
                this.sounds.get(i).SetVolume(this.sounds.get(i).volume,this.globalVolume,this.globalFadeVolume);
            }
        } catch (Exception e) {}
    }

    /* Change global volume */
    public void changeGlobalVolume(Double volume){
        try {
            this.globalVolume = volume;
            this.music.SetVolume(this.music.volume,this.globalVolume,this.globalFadeVolume);
            for(int i=0;i<this.sounds.size();i++)
            {
                this.sounds.get(i).SetVolume(this.sounds.get(i).volume,this.globalVolume,this.globalFadeVolume);
            }
        } catch (Exception e) {}
    }

    /* Check if at least one sound is playing (music or sound) */
    public Boolean atLeastOnePlaying()
    {
        try {
            // Status is "playing" from the start of SinglePlayer.Play until Destroy, so a slot
            // that is still preparing already counts. Any exception makes the method return false.
            if(this.music.status.trim().equals("playing"))
                return true;
            for(int i=0;i<this.sounds.size();i++)
            {
                if(this.sounds.get(i).status.trim().equals("playing"))
                    return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /* Change volume */
    public void volume(String type, String fname, Double volume) {
        try {
            if(type.equals("music"))
            {
                this.music.SetVolume(volume,this.globalVolume,this.globalFadeVolume);
            }
            if(type.equals("sound"))
            {
                for(int i=0;i<this.sounds.size();i++)
                {
                    // Matches by name, so every slot holding that fname gets the new volume; free
                    // slots have an empty fname and never match.
                    if(!this.sounds.get(i).fname.trim().equals("") && this.sounds.get(i).fname.trim().equals(fname))
                    {
                        this.sounds.get(i).SetVolume(volume,this.globalVolume,this.globalFadeVolume);
                    }
                }
            }
        } catch (Exception e) {}
    }

    /* Stop all music and sounds */
    public void stopAll(){
        try {
            this.music.Stop();
            for(int i=0;i<this.sounds.size();i++)
            {
                this.sounds.get(i).Stop();
            }
        } catch (Exception e) {}
    }

    /* Stop sound given the type */
    public void stopSound(String type, String fname) {
        try {
            if(type.equals("music"))
            {
                this.music.Stop();
            }
            if(type.equals("sound"))
            {
                for(int i=0;i<this.sounds.size();i++)
                {
                    // Every slot with this fname is stopped, so duplicates of one sound all stop
                    // together.
                    if(!this.sounds.get(i).fname.trim().equals("") && this.sounds.get(i).fname.trim().equals(fname))
                    {
                        this.sounds.get(i).Stop();
                    }
                }
            }
        } catch (Exception e) {}
    }

    /* Get current players status */
    public ArrayList<HashMap<String, Object>> getCurrentStatus()
    {
        // Music comes first, then one map per sound slot in slot order. An exception partway
        // through returns the maps built so far.
        ArrayList<HashMap<String,Object>> ret = new ArrayList<HashMap<String, Object>>();
        try {
            HashMap<String,Object> hm = new HashMap<String, Object>();
            hm.put("status",this.music.status);
            hm.put("fname",this.music.fname);
            hm.put("type","music");
            // The player's own volume, before the global and fade multipliers are applied.
            hm.put("volume",this.music.volume);
            ret.add(hm);
            for(int i=0;i<this.sounds.size();i++)
            {
                hm = new HashMap<String, Object>();
                hm.put("status",this.sounds.get(i).status);
                hm.put("fname",this.sounds.get(i).fname);
                hm.put("type","sound");
                hm.put("volume",this.sounds.get(i).volume);
                ret.add(hm);
            }
        } catch (Exception e) {}
        return ret;
    }

    /* Stop All */
    public void StopAll(){
        try {
            this.music.Stop();
            for(int i=0;i<this.sounds.size();i++)
                this.sounds.get(i).Stop();
        } catch (Exception e) {}
    }

    /* Stop the timer if needed */
    public void StopTimerIfNeeded(){
        try {
            // Cancels the tick task when the timer is on but nothing plays, or when the timer is
            // off; the fade timer is left alone here.
            if(this.isTimerEnabled && this.timer != null && this.atLeastOnePlaying() == false)
            {
                this.timer.cancel();
                this.timer = null;
            }
            if(this.isTimerEnabled == false && this.timer != null)
            {
                this.timer.cancel();
                this.timer = null;
            }
        } catch (Exception e) {}
    }

    /* Force stop timer */
    public void forceStopTimer(){
        try {
            if(this.timer != null)
            {
                this.timer.cancel();
                this.timer = null;
            }
        } catch (Exception e) {}
        // Resets the fade so the next playback starts at the full multiplier.
        this.globalFadeVolume = 1.0;
        try {
            // GlobalFadeTimer is null unless a fade was started; the resulting exception is
            // caught, and only the reset below it is skipped.
            this.GlobalFadeTimer.cancel();
            this.GlobalFadeTimer.purge();
            this.GlobalFadeTimer = null;
        } catch (Exception e) {}
    }

    /* Destroy and release all */
    public void Destroy(){
        try {
            this.music.Destroy();
            for(int i=0;i<this.sounds.size();i++)
                this.sounds.get(i).Destroy();
        } catch (Exception e) {}
    }

    /* Disable current timer */
    public void disableTimer()
    {
        this.isTimerEnabled = false;
        this.StopTimerIfNeeded();
    }

    /* Set a timer */
    public void setTimer(int hours,int minutes, boolean timerFadeOut)
    {
        this.isTimerEnabled = true;
        // Long literals keep the product in long arithmetic; 2 h 15 min gives 7200 + 900 = 8100
        // seconds.
        this.timerDuration = (hours * 3600L) + (minutes * 60L);
        this.timerStartAt = RelaxApp_Api.getCurrentDate();
        // The end time is derived through Calendar from the start time; GetCurrentDiffTime counts
        // down to it.
        this.timerEndAt = RelaxApp_Api.addTime(this.timerStartAt,hours,minutes);
        // Starts ticking only if something is already playing; otherwise the next play call starts
        // it.
        this.StartTimerIfNeeded();
    }

    /* Get current timer */
    public long GetCurrentDiffTime()
    {
        // Whole seconds left, clamped to 0. With no timer ever set, unix(null) is 0, the
        // difference is negative, and the result is 0, so no tick task starts.
        long diff = RelaxApp_Api.unix(this.timerEndAt) - RelaxApp_Api.unix(RelaxApp_Api.getCurrentDate());
        if(diff < 0)
            diff = 0;
        return diff;
    }

    /* Start timer handler if needed */
    public void StartTimerIfNeeded()
    {
        try {
            long diff = this.GetCurrentDiffTime();
            // The timer == null check keeps a second play call from scheduling a second tick task.
            if(diff > 0 && this.isTimerEnabled && this.timer == null && this.atLeastOnePlaying())
            {
                /* Start Timer */
                this.timer = new Timer();

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {

                        // Recomputed from the wall clock on every tick, so a late tick does not
                        // drift the countdown.
                        long d = GetCurrentDiffTime();

                        /* Start Fade when only 3 Seconds left */
                        if(d <= 3)
                        {
                            try {
                                StartGlobalFade(); /* Start volume decrease */
                            } catch (Exception e) {}
                        }

                        if(d <= 0)
                        {
                            /* Turn off timer */
                            isTimerEnabled = false;
                            try {
                                final EventChannel.EventSink sink = eventStream;
                                if(sink != null)
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted to the main Looper because the Flutter event
                                            // sink has to be used on the main thread.
                                            sink.success("StopServiceNow"); /* Event sink is used on the main thread */
                                        }
                                    });
                            } catch (Exception e) {}
                            // Runs on the Timer thread. StopServiceNow stops all players and calls
                            // forceStopTimer, which cancels this same timer.
                            service.StopServiceNow();
                        }
                    }
                };

                // A delay of 0 makes the first check immediate, then one check per 1000 ms.
                this.timer.scheduleAtFixedRate(timerTask,0,1000); /* Call every 1 seconds */
            }
        } catch (Exception e) {}
    }

    /* Start fade transition where all music and sounds are at minimun have to be muted */
    public void StartGlobalFade()
    {
        try {
            if(this.GlobalFadeTimer != null) return; /* Don't call please if start already */
            this.GlobalFadeTimer = new Timer();
            // Spreads the fade over the time left, e.g. 3 s left gives 3000 / 30 = 100 ms per
            // step.
            int step_ms = (int) Math.floor((this.GetCurrentDiffTime() * 1000.0F) / 30.0F); /* 30 fade steps over the remaining time */
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Starting from 1.0, 30 steps bring the multiplier to about 0; it is clamped
                    // so it never goes negative, and the task keeps running until forceStopTimer
                    // cancels it.
                    globalFadeVolume -= 1.0F / 30.0F;
                    if(globalFadeVolume <= 0)
                        globalFadeVolume = 0.0;
                    SetGlobalFadeVolume();
                }
            };
            this.GlobalFadeTimer.scheduleAtFixedRate(timerTask,0,step_ms);
        } catch (Exception e) {}
    }

    /* Set global fade volume */
    public void SetGlobalFadeVolume()
    {
        // Reapplies the current global and fade multipliers to each player's own volume; the fade
        // task calls it on every step.
        try {
            this.music.SetVolume(this.music.volume,this.globalVolume,this.globalFadeVolume);
            for(int i=0;i<this.sounds.size();i++)
            {
                this.sounds.get(i).SetVolume(this.sounds.get(i).volume,this.globalVolume,this.globalFadeVolume);
            }
        } catch (Exception e) {}
    }

}
