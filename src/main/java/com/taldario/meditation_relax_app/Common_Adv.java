/*
 * Manages a bottom smart banner and an interstitial ad for the Flutter host activity. The
 * constructor initializes the ads SDK and Firebase, then builds the interstitial. Its listener
 * stamps lastIntLoaded with the elapsed-realtime load time, and preloadInterstitial reads that
 * stamp to decide when a held ad is stale and must be fetched again. BannerRequest answers a
 * Flutter MethodChannel.Result with "true" or "false" for each banner load. The onPause, onResume
 * and onDestroy hooks pass the activity lifecycle on to the banner.
 */
package com.taldario.meditation_relax_app;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicInteger;


public class Common_Adv {
    private Activity mActivity;
    private Context mContext;
    /**
     * Milliseconds of SystemClock.elapsedRealtime() when the interstitial last finished loading; 0
     * means none is held, and it is reset to 0 after a close or a failed load.
     */
    private Long lastIntLoaded=0L;
    private InterstitialAd mInterstitialAd;
    /**
     * Becomes true once the first banner load succeeds and the banner is attached; later requests
     * are answered at once without reloading.
     */
    private Boolean isBannerLoaded=false;
    private AdView mBanner;

    private String app_id = "ca-app-pub-0000000000000000~0000000000";
    private String banner_id = "ca-app-pub-0000000000000000/0000000000";
    private String int_id = "ca-app-pub-0000000000000000/0000000001";

    public EventChannel.EventSink eventStream=null;

    public Common_Adv(Activity activity, Context context) {
    this.mContext = context;
    this.mActivity = activity;

        MobileAds.initialize(context, app_id);
        FirebaseApp.initializeApp(context);

    createInterstitial();

}

/**
 * Every ad request carries the fixed list of registered test device hashes, so those devices
 * receive test ads.
 */
public AdRequest getAdRequest() {
    AdRequest Adrequest = new AdRequest.Builder()

            .addTestDevice("B200561A4677873C5F7A7A58801FB4D7")

            .addTestDevice("86608E173CA53AD1A6B73AB591A6234B")

            .addTestDevice("3ECF56E1F79A63819666E87D5AC9189B")

            .addTestDevice("864DBE0D29254631AC4561AAEEEEF8B7")

            .addTestDevice("4090DEFEB81DBDE3D8CA28465000C0F5")

            .addTestDevice("8DF80328FD4D3C329D4E412A3BDCCBFD")

            .addTestDevice("9DAE64DB6A716BD020F05680D4D90FCC")

            .addTestDevice("8DAB4FF5A290497E06DB1EA74BC17666")

            .addTestDevice("99FA4C07AEF18756CEB90B1CC7983C66")

            .addTestDevice("5D03959F97EB6B5186A39E443F4FEAB8")

            .addTestDevice("B26872462C387A17267BE6024C76D1C7")

            .addTestDevice("84E55D2865D1F64A1B35E67C2F1C66A8")

            .addTestDevice("F979693AAE86FF5A182D5231270016A2")

            .build();

    // Check for test Device

    if (Adrequest.isTestDevice(mContext))

    {
    }

    return Adrequest;
}

    private void createInterstitial()
    {
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(int_id);
        mInterstitialAd.setAdListener( new AdListener(){
            // Clears the load stamp and fetches the next ad straight away, since an interstitial
            // that has been shown cannot be shown again.
            public void onAdClosed(){
                lastIntLoaded=0L;
                preloadInterstitial();
            }
            @Override
            public void onAdLoaded(){
                lastIntLoaded = SystemClock.elapsedRealtime();
            }
            @Override
            public void onAdFailedToLoad(int errorCode){
                lastIntLoaded = 0L;
            }
            @Override
            public void onAdOpened() {}
            @Override
            public void onAdLeftApplication() {}
            @Override
            public void onAdClicked(){}
        });
        // Runs during construction, when nothing has loaded yet, so this reaches
        // preloadInterstitial and starts the first fetch.
        showInterstitial();
    }

    public void BannerRequest(final MethodChannel.Result result) {
        try {

            preloadInterstitial();
        } catch (Exception ex) { }
        if(isBannerLoaded==true) {
            result.success("true");
            return;
        }
        try {

            // A load is already in flight and its listener will attach the banner, so the reply is
            // true now rather than starting a second load.
            if(mBanner!=null && mBanner.isLoading())
            {
                result.success("true");
                return;
            }

            // A banner that is neither loaded nor loading is destroyed and detached so a fresh
            // view replaces it; any exception here is swallowed, and the field is overwritten
            // below either way.
            if(mBanner!=null) {
                mBanner.destroy();
                ((ViewGroup) mBanner.getParent()).removeView(mBanner);
                mBanner=null;
            }

        } catch (Exception ex) { }

        mBanner = new AdView(mActivity);
        mBanner.setAdSize(AdSize.SMART_BANNER);
        mBanner.setAdUnitId(banner_id);
        mBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if(isBannerLoaded==true) return; /* Auto refresh: already answered and shown */
                result.success("true");
                isBannerLoaded = true;
                // Wrapping the banner in a full-size vertical layout with bottom gravity, added
                // over the Flutter content, pins it to the bottom of the screen.
                LinearLayout layout = new LinearLayout(mActivity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.BOTTOM);
                layout.addView(mBanner);
                mActivity.addContentView(layout,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if(isBannerLoaded==true) return; /* Auto refresh failed: the banner shown stays */
                isBannerLoaded=false;
                result.success("false");
            }

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdLeftApplication() {}

            @Override
            public void onAdClosed() {}

            @Override
            public void onAdClicked() {}
        });
        mBanner.loadAd(getAdRequest());
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public void preloadInterstitial(){
        // Nothing is held and nothing is pending, so a load starts.
        if(!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            mInterstitialAd.loadAd(getAdRequest());
        }else {
            if (!mInterstitialAd.isLoading()) {
                // Age of the held ad. Example: loaded at 1,000,000 ms and now 2,300,000 ms gives
                // 1,300,000, above 1,200,000 (20 minutes), so a fresh ad is requested; at
                // 1,900,000 the difference is 900,000 and the current ad is kept.
                long diff_last_load = SystemClock.elapsedRealtime() - lastIntLoaded;
                if(diff_last_load > 1200000)
                    mInterstitialAd.loadAd(getAdRequest());
            }
        }
    }

    public void showInterstitial(){
        // When no ad is ready this only starts a load; the ad is not shown once that load
        // finishes.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            preloadInterstitial();
        }
    }

    public void onPause() {
        if(mBanner!=null)
            mBanner.pause();
    }

    public void onDestroy() {
        if(mBanner!=null)
            mBanner.destroy();
    }

    public void onResume() {
        if(mBanner!=null)
            mBanner.resume();
        // Resuming also tops up the interstitial, so one is more likely to be ready for the next
        // showAdvInt call.
        preloadInterstitial();
    }


}
