/*
 * Wraps one looping MediaPlayer slot with a name, a URL, its own volume and a status string,
 * either "pending" or "playing". Play destroys any previous MediaPlayer, then creates, configures,
 * prepares and starts a new one. Stop and Destroy release it and reset the slot to its defaults,
 * which is what marks it free for RelaxAppPlayer.
 */
package com.taldario.meditation_relax_app;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class RelaxAppSinglePlayer {

    private Context mContext = null;
    private MediaPlayer mediaPlayer = null;

    public String fname = "";
    public String url = "";
    /**
     * The float literal is widened to double; Destroy resets the volume to the same value.
     */
    public double volume = 0.7F;
    public String status = "pending";

    /* Constructor */
    public RelaxAppSinglePlayer(Context context) {
        this.mContext = context;
    }

    /* Play given url below */
    public void Play(String fname, String url, double globalVolume, double globalFadeVolume) throws IOException {
        try {
            this.Destroy();
            // Set before prepare, so the slot counts as taken and playing while the URL loads.
            this.status = "playing";
            /* Log play event */
            _App.LogEvent(this.mContext,"playMusic/"+fname,"relaxContent");
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setLooping(true);
            // After Destroy, this.volume is back to 0.7, so a new track always starts at 0.7 ×
            // global × fade.
            this.SetVolume(this.volume,globalVolume,globalFadeVolume); /* Set volume */
            this.fname = fname;
            this.url = url;
            this.mediaPlayer.setDataSource(this.mContext, Uri.parse(url));
            // Synchronous prepare: for a network URL it blocks the calling thread until buffering
            // is done or it fails.
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
        } catch (Exception e) { this.Destroy(); throw e; } /* Leave the player free and tell the caller */
    }

    /* Stop */
    public void Stop() {
        this.Destroy();
    }

    /* new Volume here */
    public void SetVolume(double volume,double globalVolume, double globalFadeVolume){
        try {
            // The volume is stored only while a MediaPlayer exists, so calls on a free slot change
            // nothing.
            if(this.mediaPlayer != null)
            {
                this.volume = volume;
                // Same gain on both channels, e.g. 0.5 × 0.7 × 1.0 = 0.35.
                this.mediaPlayer.setVolume((float)(volume * globalVolume * globalFadeVolume),(float)(volume * globalVolume * globalFadeVolume));
            }
        } catch (Exception e) {}
    }

    /* Destroy and release all */
    public void Destroy(){
        try {
            if(this.mediaPlayer != null)
            {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            this.fname = "";
            this.url = "";
            this.status = "pending";
            this.volume = 0.7F;
        } catch (Exception e) {}
    }

}
