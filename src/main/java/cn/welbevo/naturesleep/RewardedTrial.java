/*
 * Runs one rewarded-ad trial at a time. begin() collects consent through the User Messaging
 * Platform, initializes Mobile Ads, then loads and shows a rewarded ad, and a successful reward is
 * reported through Result. Each attempt gets a random request token, and every callback first
 * checks its captured token against the current one, so callbacks from a cancelled or finished
 * attempt do nothing. A grant is also kept in static fields as a scene-and-session pair that
 * consume() accepts once. The attempt aborts whenever PlaybackService.sceneId is set.
 */
package cn.welbevo.naturesleep;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.UUID;

/**
 * 管理同意流程、广告加载及“广告展示完毕才释放权益”的回调链。
 */
final class RewardedTrial {
    /** 已发放、等待 consume 核销的试用场景与会话。 */
    private static String grantScene;
    private static String grantSession;

    interface Result {
        void granted(String sceneId, String sessionId);
        void failed(String message);
    }

    private final Activity activity;
    private final TrialGate gate = new TrialGate();
    private final boolean debugEea;
    private Result result;
    private String sceneId;
    private String sessionId;
    /**
     * Holds the token of the attempt in progress and is null when idle. begin() refuses while it
     * is set, and valid() checks captured tokens against it.
     */
    private String request;

    RewardedTrial(Activity activity, boolean debugEea) {
        this.activity = activity;
        this.debugEea = debugEea;
    }

    /**
     * Clearing request invalidates every pending callback of the attempt. Because result is
     * cleared too, callers that still need it read it first, as issue() and fail() do.
     */
    void cancel() {
        request = null;
        result = null;
        gate.cancel();
    }

    void begin(String sceneId, boolean ready, Result result) {
        // Fails at once instead of queueing when the scene is not ready, a playback session exists
        // or another attempt is running.
        if (!ready || PlaybackService.sceneId != null || request != null) {
            result.failed("场景未准备好，或已有播放会话");
            return;
        }
        this.sceneId = sceneId;
        this.result = result;
        sessionId = UUID.randomUUID().toString();
        request = UUID.randomUUID().toString();
        gate.begin(request);
        // The token is captured in a local so each asynchronous callback can tell whether its own
        // attempt is still the current one.
        String current = request;
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(activity);
        ConsentRequestParameters.Builder parameters = new ConsentRequestParameters.Builder();
        if (debugEea) {
            parameters.setConsentDebugSettings(new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .build());
        }
        consent.requestConsentInfoUpdate(activity, parameters.build(), () -> {
            if (!valid(current)) return;
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                if (!valid(current)) return;
                // Ads are requested only if the consent form finished without error and the
                // consent state allows ad requests.
                if (formError != null || !consent.canRequestAds()) {
                    fail(current, "广告隐私设置未完成");
                    return;
                }
                // Loading waits for Mobile Ads initialization to complete.
                MobileAds.initialize(activity, status -> load(current));
            });
        }, consentError -> fail(current, "广告隐私状态暂不可用"));
    }

    private void load(String current) {
        if (!valid(current) || PlaybackService.sceneId != null) {
            fail(current, "播放会话已开始");
            return;
        }
        RewardedAd.load(activity, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        fail(current, "广告暂不可用，请稍后重试");
                    }

                    @Override public void onAdLoaded(RewardedAd ad) {
                        // These conditions are checked again because loading is asynchronous. A
                        // cancel, a started playback or a finishing Activity in the meantime means
                        // the ad is never shown.
                        if (!valid(current) || PlaybackService.sceneId != null ||
                                activity.isFinishing() || activity.isDestroyed()) {
                            fail(current, "广告请求已取消");
                            return;
                        }
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override public void onAdDismissedFullScreenContent() {
                                if (!valid(current)) return;
                                // gate.dismiss decides whether dismissal alone issues the grant.
                                // The other path is the reward callback passed to show(), which
                                // goes through gate.reward.
                                if (gate.dismiss(current)) issue(current);
                                // Ten seconds after dismissal, the attempt fails if it is still
                                // current and gate.rewarded() is false. If issue() already ran,
                                // valid() is false and nothing happens.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    if (valid(current) && !gate.rewarded()) {
                                        fail(current, "未完成广告，未获得试用");
                                    }
                                }, 10000L);
                            }

                            @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                                fail(current, "广告无法展示");
                            }
                        });
                        ad.show(activity, item -> {
                            if (valid(current) && gate.reward(current)) issue(current);
                        });
                    }
                });
    }

    private boolean valid(String current) {
        // After cancel() the request is null, so no captured token matches it.
        return current != null && current.equals(request);
    }

    private void issue(String current) {
        if (!valid(current)) return;
        if (PlaybackService.sceneId != null) {
            fail(current, "播放会话已开始");
            return;
        }
        // 先记下回调与会话；cancel() 之后同一请求不再有效。
        Result target = result;
        String scene = sceneId;
        String session = sessionId;
        // Both static fields are written under the class lock, which static synchronized consume()
        // also uses, so consume() on another thread sees the pair together.
        synchronized (RewardedTrial.class) {
            grantScene = scene;
            grantSession = session;
        }
        // Any earlier grant that was never consumed is overwritten by this one.
        cancel();
        target.granted(scene, session);
    }

    /** 仅当场景与会话都与已发放的令牌一致时核销一次。 */
    static synchronized boolean consume(String scene, String session) {
        if (scene == null || session == null || !scene.equals(grantScene) ||
                !session.equals(grantSession)) return false;
        // Clearing both fields makes the grant single-use, so a second consume() with the same
        // pair returns false.
        grantScene = null;
        grantSession = null;
        return true;
    }

    private void fail(String current, String message) {
        if (!valid(current)) return;
        // The valid() check plus cancel() make fail() report at most once per attempt. result is
        // read first because cancel() clears it.
        Result target = result;
        cancel();
        target.failed(message);
    }
}
