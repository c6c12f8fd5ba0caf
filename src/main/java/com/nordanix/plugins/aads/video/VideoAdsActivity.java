package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.util.KitchenTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Video Ads Activity responsible for managing offer wall button and video ad
 * programming.
 */
public class VideoAdsActivity extends Activity {

    /**
     * activity parameter, current currency icon name.
     */
    public static final String ARGUMENT_CURRENCY_ICON_MEDIUM = "ARGUMENT_CURRENCY_ICON_MEDIUM";

    /**
     * activity parameter, small current currency icon name.
     */
    public static final String ARGUMENT_CURRENCY_ICON_SMALL = "ARGUMENT_CURRENCY_ICON_SMALL";

    /**
     * activity parameter, a list of {@link String} for offer wall icon names,
     * in order they will appear on the screen. Offer wall buttons without an
     * icon are hidden.
     */
    public static final String ARGUMENT_OFFERWALL_ICONS = "ARGUMENT_OFFERWALL_ICONS";

    /**
     * Filled with the RGB part of a color, so 0xFFFFCC00 gives "<font color=#ffcc00>".
     */
    private static final String HIGHLIGHT_START = "<font color=#%x>";

    private static final String HIGHLIGHT_END = "</font>";

    /** ignore buttons for a while to avoid double clicks */
    private KitchenTimer buttonsTimer;

    /** delay to process next button click */
    private static final long BUTTONS_TIMEOUT = 3000;

    /**
     * whether to show a toast message about being out of videos.
     */
    private boolean mShowNoMoreVideosToast;

    /** ImageGetter for the medium currency icon */
    private Html.ImageGetter mHtmlImageGetter;

    /** ImageGetter for the small currency icon */
    private Html.ImageGetter mHtmlImageGetterSmall;

    /**
     * keep track of callbacks, so we can de-register them during activity
     * destroy phase.
     */
    private VideoAdsManager.Callbacks mCallbacks;

    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    // Refs to the buttons of interest
    private int offerWall0ButtonID;
    private int offerWall1ButtonID;
    private int watchVideoButtonID;

    private static Spanned prepareText(String text, Html.ImageGetter imageGetter) {
        // No tag handler is passed. Only img tags go through the image getter.
        return Html.fromHtml(text, imageGetter, null);
    }

    private static Spanned prepareButtonText(String text, Html.ImageGetter imageGetter) {
        // Button should be in all caps
        Spanned html = prepareText(text, imageGetter);
        // The uppercased text must keep the same length, because spans are copied onto it by
        // index.
        SpannableString ret = new SpannableString(html.toString().toUpperCase(Locale.getDefault()));
        // Copies the image spans, such as the currency icon, that toString dropped.
        TextUtils.copySpansFrom(html, 0, html.length(), null, ret, 0);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResourceId("activity_video_ads", "layout"));

        buttonsTimer = new KitchenTimer();

        // parameters, resources, initialization
        Intent i = getIntent();
        String currencyIcon = i.getStringExtra(ARGUMENT_CURRENCY_ICON_MEDIUM);
        String currencySmallIcon = i.getStringExtra(ARGUMENT_CURRENCY_ICON_SMALL);
        List<String> offerWallStringIcons = i.getStringArrayListExtra(ARGUMENT_OFFERWALL_ICONS);

        List<Integer> offerWallIcons = new ArrayList<Integer>();

        // If the extra is missing, there are no icons, so both offer wall buttons are hidden.
        if (offerWallStringIcons != null) {
            for (String icon : offerWallStringIcons) {
                // Order is kept, so the icon at index i goes with offer wall button i.
                offerWallIcons.add(getResourceId(icon, "drawable"));
            }
        }

        mHtmlImageGetter = createImageGetter(currencyIcon);
        mHtmlImageGetterSmall = createImageGetter(currencySmallIcon);

        initUI(offerWallIcons);

        // With no manager, nothing is registered or preloaded, and initUI hides the watch button.
        if (VideoAds.getVideoAdsManager() != null) {
            mCallbacks = new VideoAdsManagerCallbacks();
            VideoAds.getVideoAdsManager().addCallbacks(mCallbacks);
            VideoAds.getVideoAdsManager().preload("videoads");
        }
    }

    @Override
    public void onDestroy() {
        log.entry();
        super.onDestroy();
        // mCallbacks stays null when no manager existed at create.
        if (VideoAds.getVideoAdsManager() != null && mCallbacks != null) {
            VideoAds.getVideoAdsManager().removeCallbacks(mCallbacks);
        }

        // notify that the video ads screen was closed
        getCallbacks().onCloseVideoAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (VideoAds.getVideoAdsManager() != null) {
            VideoAds.getVideoAdsManager().resume();
        }

        // Clears the click lock, so buttons work again right after returning from an offer wall or
        // a video.
        buttonsTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (VideoAds.getVideoAdsManager() != null) {
            VideoAds.getVideoAdsManager().pause();
        }
    }

    /**
     * Handle button clicks. Clicks are ignored while the buttons timer is
     * running.
     */
    public void onButtonPressed(View v) {

        log.entry(v);

        // For 3000 ms after an accepted click, further clicks are dropped. Resume, failure or
        // finish ends this early.
        if (buttonsTimer.isRunning()) {
            log.debug("Ignore button");
            return;
        }

        int id = v.getId();

        if (id == offerWall0ButtonID) {
            buttonsTimer.start(BUTTONS_TIMEOUT);
            VideoAds.launchOfferWall(0);
        } else if (id == offerWall1ButtonID) {
            buttonsTimer.start(BUTTONS_TIMEOUT);
            VideoAds.launchOfferWall(1);
        } else if (id == watchVideoButtonID) {
            buttonsTimer.start(BUTTONS_TIMEOUT);
            // Arms the out-of-videos toast. Before the first tap or video event, a failed preload
            // shows no toast.
            mShowNoMoreVideosToast = true;
            // No null check here. This relies on initUI hiding the button when there is no
            // manager.
            VideoAds.getVideoAdsManager().show("videoads");
        }
    };

    /**
     * Creates an ImageGetter which resolves the "currency" image source to the
     * given currency icon drawable, if one is set.
     */
    private Html.ImageGetter createImageGetter(String currencyIcon) {
        // Retrieve currency icon from resources, if set
        final int currencyIconDrawableId = null != currencyIcon ? getResourceId(currencyIcon, "drawable") : 0;
        // Only the source "currency" resolves. Other sources, or a missing icon, give null.
        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable d = null;
                if (source != null && currencyIconDrawableId != 0) {
                    if (source.equals("currency")) {
                        d = getResources().getDrawable(currencyIconDrawableId);
                        // Bounds must be set, or the drawable has no size inside the text.
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    }
                }
                return d;
            }
        };
    }

    /**
     * Initialize the layout after preparation. Fill out the data for available
     * button labels, images and text sections.
     */
    private void initUI(List<Integer> offerWallIcons) {

        List<Integer> offerWallButtons = new ArrayList<Integer>();

        // resource IDs
        offerWall0ButtonID = getResourceId("video_ads_button_offerwall_0", "id");
        offerWall1ButtonID = getResourceId("video_ads_button_offerwall_1", "id");
        watchVideoButtonID = getResourceId("video_ads_button_watch_video", "id");

        // These arrays should be parallel
        offerWallButtons.add(offerWall0ButtonID);
        offerWallButtons.add(offerWall1ButtonID);

        // Initialize all offer wall buttons which do not have an icon set as
        // unused and do not display them.
        for (int i = 0; i < offerWallButtons.size(); i++) {
            // Buttons pair with icons by index. Icons beyond the two buttons are ignored.
            Button button = (Button) findViewById(offerWallButtons.get(i));

            if (i < offerWallIcons.size()) {
                // The string takes two arguments: the highlight start tag and the highlight end
                // tag.
                String s = String.format(getResourceString("video_ads_tapjoy_offer_wall"),
                        highlightStart(), HIGHLIGHT_END);
                button.setText(prepareButtonText(s, mHtmlImageGetter));
                setButtonIcon(button, offerWallIcons.get(i));
            } else {
                button.setVisibility(View.GONE);
            }
        }

        // Initialize video ads button
        Button watchVideoButton = (Button) findViewById(watchVideoButtonID);
        String messageFormat = getResourceString("video_ads_watch_video_ad_for_award");
        String message = String.format(messageFormat, highlightStart(), HIGHLIGHT_END);
        watchVideoButton.setText(prepareButtonText(message, mHtmlImageGetter));
        setButtonIcon(watchVideoButton, getResourceId("video_ads_tv", "drawable"));

        // The button is fully set up first and only then hidden.
        if (VideoAds.getVideoAdsManager() == null) {
            // if there are no available video ad providers, hide watch videos
            // button.
            watchVideoButton.setVisibility(android.view.View.GONE);
        }
    }

    // *****************************************************************************
    // ...helpers for code readability
    // *****************************************************************************
    private VideoAds.Callbacks getCallbacks() {
        return VideoAds.getCallbacks();
    }

    private int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private String getResourceString(String id) {
        Resources resources = getResources();
        return resources.getString(getResourceId(id, "string"));
    }

    private String highlightStart() {
        int id = getResourceId("video_ads_font_highlighted", "color");
        // missing color will cause this application to crash.
        int color = getResources().getColor(id);
        // The mask drops the alpha byte, because the font color takes RGB only.
        return String.format(HIGHLIGHT_START, (0xFFFFFF & color));
    }

    private void setButtonIcon(Button button, int iconId) {
        Drawable icon = getResources().getDrawable(iconId);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        button.setCompoundDrawables(icon, null, null, null);
    }

    private class VideoAdsManagerCallbacks implements VideoAdsManager.Callbacks {

        @Override
        public void onVideoPreloaded(String source, String placement) {
        }

        @Override
        public void onVideoStarted(String source, String placement) {
        }

        @Override
        public void onVideoFailed(String source, String placement, Throwable failure) {

            // The flag is never reset to false, so after it is first set every failure shows the
            // toast.
            if (mShowNoMoreVideosToast) {
                Toast.makeText(VideoAdsActivity.this,
                        getResourceString("video_ads_no_videos_available"), Toast.LENGTH_LONG)
                        .show();
            }
            // allow to show next toast
            mShowNoMoreVideosToast = true;

            // Re-enables the buttons at once instead of waiting out the timeout.
            buttonsTimer.cancel();
        }

        /**
         * Registered only when a manager exists, so the preload below has one to call.
         */
        @Override
        public void onVideoFinished(String source, String placement, boolean completed) {
            // allow to show one more toast when we'll be out of videos after
            // reward.
            mShowNoMoreVideosToast = true;

            buttonsTimer.cancel();

            // preload next video.
            VideoAds.getVideoAdsManager().preload("videoads");
        }

        @Override
        public void onVideoRewardReceived(String source, String placement, Reward reward) {
            // A zero amount still shows the toast. Negative amounts are skipped.
            if (reward.getAmount() >= 0) {
                String fmt = getResourceString("video_ads_award_received");
                // The amount is the only format argument.
                String m = String.format(fmt, reward.getAmount());
                Toast.makeText(VideoAdsActivity.this,
                        prepareText(m, mHtmlImageGetterSmall), Toast.LENGTH_LONG).show();
            }
        }
    }

}
