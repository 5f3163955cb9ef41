package com.google.unity.ads;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/** Unity plugin for Google Mobile Ads SBS. */
public class UnitySideBySideAd {

  private static final String TAG = "UnitySideBySideAd";

  // UI layout container for wrapping ads with the main UI
  private FrameLayout adContainer;

  // Views
  private ImageButton closeButton;
  private AdView adView;
  private View unityPlayerView;

  // Store width/height of main window view
  private int unityPlayerViewWidthPx;
  private int unityPlayerViewHeightPx;
  private int adContainerWidthPx;
  private int adContainerHeightPx;

  // Original layout params to restore when ad is closed
  private ViewGroup.LayoutParams originalUnityLayoutParams;

  // Side-by-side ad position
  public enum SideBySideAdPosition {
    BOTTOM,
    RIGHT,
    TOP,
    LEFT
  }

  private SideBySideAdPosition position;
  private float percentScreenArea;
  private boolean isAdVisible = false;
  private boolean resizeMainWindowEnabled;

  // Reference to the Unity player activity
  protected Activity unityPlayerActivity;

  private Activity activity;

  UnitySideBySideAdListener listener;

  private static final long CLOSE_BUTTON_DELAY_MS = 3000; // 3 sec delay before the close button pops up
  private static final long CLICK_BLOCKER_DELAY_MS = 1000; // 1 sec delay blocking clicks after showing
  private static final long ANIMATION_DURATION_MS = 500; // For resizing the main window
  /**
   * The handler is bound to the main looper, so all delayed steps run on the UI thread alongside
   * the runOnUiThread blocks.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  public UnitySideBySideAd(Activity unityPlayerActivity) {
    // If the activity is null, it stays null, and every public method then returns without doing
    // anything.
    if (unityPlayerActivity == null) return;

    activity = unityPlayerActivity;
  }

  public UnitySideBySideAd(
          Activity unityPlayerActivity, UnitySideBySideAdListener listener) {
    if (unityPlayerActivity == null) return;

    activity = unityPlayerActivity;
    this.listener = listener;
  }

  /**
   * Initialize the screen position and percent of screen area for the side-by-side ad
   *
   * @param percentScreenArea: percent of area for screen width/height for SBS area
   * @param position: 0: bottom, 1: right, 2: top, 3: left
   * @param resizeMainWindowEnabled: if disabled the main window stays the same size.
   */
  public void create(float percentScreenArea, int position, boolean resizeMainWindowEnabled) {
    this.percentScreenArea = percentScreenArea;
    // The position must be 0 to 3 in enum order (bottom, right, top, left). Any other value throws
    // ArrayIndexOutOfBoundsException.
    this.position = SideBySideAdPosition.values()[position];
    this.resizeMainWindowEnabled = resizeMainWindowEnabled;
  }

  // Get screen size for side-by-side window
  private Point getAdScreenSize() {
    // Get display size of ad screen
    Point screenSize = new Point();
    if (activity != null) {
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

      // The screen size could change between portrait & landscape
      // We use the full height/width of the screen
      screenSize.x = displayMetrics.widthPixels;
      screenSize.y = displayMetrics.heightPixels;
    }

    return screenSize;
  }

  /** Load the ad using the ad unit ID and a request. */
  public void loadAd(String adUnitId, AdRequest adRequest) {
    if (activity == null) return;
    activity.runOnUiThread(
            () -> {
              ViewGroup contentView = activity.findViewById(android.R.id.content);
              if (!(contentView instanceof FrameLayout)) return;
              FrameLayout contentLayout = (FrameLayout) contentView;

              // Get the Unity player view (assuming it's the first child)
              if (contentLayout.getChildCount() == 0) return;
              // The first child of the content FrameLayout is taken to be the Unity player. If the
              // content view is not a FrameLayout or has no children, nothing is created.
              unityPlayerView = contentLayout.getChildAt(0);

              // Store original layout params only if not already stored
              if (originalUnityLayoutParams == null) {
                // The layout params are copied once, so later loadAd calls keep the first layout.
                // This copy is what hide and destroy restore. The cast requires the Unity view's
                // params to be MarginLayoutParams.
                originalUnityLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
              }

              // Use actual view dimensions instead of display metrics
              // This handles notch/cutout areas and other insets automatically
              unityPlayerViewWidthPx = unityPlayerView.getWidth();
              // These sizes are read when the ad loads. If layout has not happened yet, they are
              // 0, and show then computes sizes from 0.
              unityPlayerViewHeightPx = unityPlayerView.getHeight();

              Point adWindowSize = getAdScreenSize();
              int adWindowWidthPx = adWindowSize.x;
              int adWindowHeightPx = adWindowSize.y;

              // Modify size based on position
              int gravity = Gravity.NO_GRAVITY;
              if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                // percentScreenArea is used as a fraction, not a percent. For example, 0.2 × 1080
                // px gives a 216 px wide ad strip.
                adWindowWidthPx = (int) (adWindowWidthPx * percentScreenArea);
                gravity = Gravity.TOP | (position == SideBySideAdPosition.LEFT ? Gravity.LEFT : Gravity.RIGHT);
              } else {
                adWindowHeightPx = (int) (adWindowHeightPx * percentScreenArea);
                gravity = (position == SideBySideAdPosition.TOP) ? Gravity.TOP : Gravity.BOTTOM;
              }

              // A reload replaces the previous ad: its container leaves the layout and its AdView is
              // destroyed.
              if (adContainer != null) contentLayout.removeView(adContainer);
              if (adView != null) adView.destroy();

              // Create container for ad
              adContainer = new FrameLayout(activity);
              adContainer.setClickable(false);
              adContainer.setVisibility(View.GONE);

              // Add ad layout as a child of the main layout
              FrameLayout.LayoutParams adWindowParams = new FrameLayout.LayoutParams(adWindowWidthPx, adWindowHeightPx);
              adContainerWidthPx = adWindowWidthPx;
              adContainerHeightPx = adWindowHeightPx;
              adWindowParams.gravity = gravity;
              contentLayout.addView(adContainer, adWindowParams);

              // Calculate ad size
              float scale = activity.getResources().getDisplayMetrics().density;
              // The AdSize is in dp, so pixels are divided by density. For example, 216 px at
              // density 2.0 gives 108 dp. The cast truncates any fraction.
              int adSdkWidth = (int) (adWindowWidthPx / scale);
              int adSdkHeight = (int) (adWindowHeightPx / scale);
              AdSize adSize = new AdSize(adSdkWidth, adSdkHeight);

              // Create AdView
              adView = new AdView(activity);
              adView.setAdUnitId(adUnitId);
              adView.setAdSize(adSize);
              adView.setVisibility(View.INVISIBLE);
              adView.setBackgroundColor(Color.BLACK);

              // Add AdView to container
              FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                      FrameLayout.LayoutParams.WRAP_CONTENT,
                      FrameLayout.LayoutParams.WRAP_CONTENT,
                      Gravity.CENTER);
              adContainer.addView(adView, adParams);

              // Set ad listeners
              adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                  adView.setVisibility(View.VISIBLE);
                  if (listener != null) {
                    listener.onAdLoaded();
                  }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                  adView.setVisibility(View.INVISIBLE);
                  if (listener != null) {
                    listener.onAdFailedToLoad(loadAdError.getCode());
                  }
                }

                @Override
                public void onAdClicked() {
                  if (listener != null) {
                    listener.onAdClicked();
                  }
                }

                @Override
                public void onAdImpression() {
                  if (listener != null) {
                    listener.onAdImpression();
                  }
                }
              });

              // Set paid event listener for revenue tracking
              adView.setOnPaidEventListener(paidEvent -> {
                if (listener != null) {
                  listener.onPaidEvent(
                          paidEvent.getValueMicros(),
                          paidEvent.getCurrencyCode(),
                          paidEvent.getPrecisionType());
                }
              });

              adView.loadAd(adRequest);
            });
  }

  /** Show side-by-side ad */
  public void show(boolean showCloseButton) {
    if (activity == null) return;
    activity.runOnUiThread(
            () -> {
              // Show runs only after loadAd has built the views, and never twice in a row. A
              // second show needs a hide in between.
              if (isAdVisible || adContainer == null || adView == null || unityPlayerView == null) return;
              // A hide's delayed step still pending would hide the ad that this show brings up.
              handler.removeCallbacksAndMessages(null);

              // Cache the original sizes before any changes
              final int originalUnityViewWidth = unityPlayerViewWidthPx;
              final int originalUnityViewHeight = unityPlayerViewHeightPx;

              // Calculate shrunk sizes
              int newUnityWidth = originalUnityViewWidth;
              int newUnityHeight = originalUnityViewHeight;
              int gravity = Gravity.NO_GRAVITY;

              if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                // The Unity view shrinks by exactly the ad strip. For example, 1080 − 216 = 864
                // px.
                newUnityWidth = originalUnityViewWidth - adContainerWidthPx;
                // The Unity view is pinned to the edge opposite the ad, so shrinking it frees the
                // space on the ad's side.
                gravity = (position == SideBySideAdPosition.LEFT) ? Gravity.TOP | Gravity.RIGHT : Gravity.TOP | Gravity.LEFT;
              } else {
                newUnityHeight = originalUnityViewHeight - adContainerHeightPx;
                gravity = (position == SideBySideAdPosition.TOP) ? Gravity.BOTTOM | Gravity.LEFT : Gravity.TOP | Gravity.LEFT;
              }

              // Make ad visible immediately
              adContainer.setVisibility(View.VISIBLE);
              if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                adView.resume();
              }

              // Resize main window if enabled and animate the main window
              if (resizeMainWindowEnabled) {
                // Set gravity
                FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
                mainParams.gravity = gravity;
                unityPlayerView.setLayoutParams(mainParams);

                if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                  // Animate width change
                  int currentWidth = unityPlayerView.getWidth();
                  ValueAnimator widthAnimator = ValueAnimator.ofInt(currentWidth, newUnityWidth);
                  widthAnimator.setDuration(ANIMATION_DURATION_MS);
                  widthAnimator.setInterpolator(new DecelerateInterpolator());
                  // Each animation frame writes the width into the current layout params, so the
                  // view relayouts as it goes.
                  widthAnimator.addUpdateListener(animation -> {
                    if (unityPlayerView == null) return;
                    int width = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = unityPlayerView.getLayoutParams();
                    params.width = width;
                    unityPlayerView.setLayoutParams(params);
                  });
                  widthAnimator.start();

                  // Slide in the ad container from the side
                  adContainer.setTranslationX(position == SideBySideAdPosition.LEFT ? -adContainerWidthPx : adContainerWidthPx);
                  adContainer.animate()
                          .translationX(0)
                          .setDuration(ANIMATION_DURATION_MS)
                          .setInterpolator(new DecelerateInterpolator())
                          .start();
                } else {
                  // Animate height change
                  int currentHeight = unityPlayerView.getHeight();
                  ValueAnimator heightAnimator = ValueAnimator.ofInt(currentHeight, newUnityHeight);
                  heightAnimator.setDuration(ANIMATION_DURATION_MS);
                  heightAnimator.setInterpolator(new DecelerateInterpolator());
                  heightAnimator.addUpdateListener(animation -> {
                    if (unityPlayerView == null) return;
                    int height = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = unityPlayerView.getLayoutParams();
                    params.height = height;
                    unityPlayerView.setLayoutParams(params);
                  });
                  heightAnimator.start();

                  // Slide in the ad container from direction of the ad
                  adContainer.setTranslationY(position == SideBySideAdPosition.TOP ? -adContainerHeightPx : adContainerHeightPx);
                  adContainer.animate()
                          .translationY(0)
                          .setDuration(ANIMATION_DURATION_MS)
                          .setInterpolator(new DecelerateInterpolator())
                          .start();
                }
              }

              // Remove old click blocker if it exists
              if (clickBlocker != null && adContainer != null) {
                adContainer.removeView(clickBlocker);
              }

              // Add transparent view to block clicks
              clickBlocker = new View(activity);
              clickBlocker.setClickable(true);
              clickBlocker.setBackgroundColor(Color.TRANSPARENT);
              // The clickable transparent view covers the whole container, so taps in the first
              // second after showing are absorbed instead of reaching the ad.
              adContainer.addView(clickBlocker, new FrameLayout.LayoutParams(
                      FrameLayout.LayoutParams.MATCH_PARENT,
                      FrameLayout.LayoutParams.MATCH_PARENT));

              // Remove click blocker
              handler.postDelayed(() -> {
                if (adContainer != null && clickBlocker != null) {
                  adContainer.removeView(clickBlocker);
                  clickBlocker = null;
                }
              }, CLICK_BLOCKER_DELAY_MS);

              // The visible flag is set right away, not after the animation, so hide can be called
              // during the slide-in.
              isAdVisible = true;

              // Show the close button
              if (showCloseButton) {
                // The close button appears after 3 s unless hide cancels it. createCloseButton
                // checks the state again because destroy may run first.
                handler.postDelayed(
                        () -> {
                          createCloseButton();
                        },
                        CLOSE_BUTTON_DELAY_MS
                );
              }
            });
  }

  /** Hide the ad with animation */
  public void hide() {
    if (activity == null) return;
    activity.runOnUiThread(
            () -> {
              // Hide does nothing unless show succeeded. The flag is cleared right away, while the
              // views finish hiding after the animation.
              if (!isAdVisible || adContainer == null || unityPlayerView == null) return;

              // The show's pending close button and click blocker removal are dropped with their views.
              handler.removeCallbacksAndMessages(null);
              // Remove UI elements first
              if (closeButtonContainer != null) {
                adContainer.removeView(closeButtonContainer);
                closeButtonContainer = null;
                closeButton = null;
              }
              if (clickBlocker != null) {
                // Remove click blocker
                adContainer.removeView(clickBlocker);
                clickBlocker = null;
              }

              // Animate the return to the original layout
              if (resizeMainWindowEnabled && originalUnityLayoutParams != null) {
                // Animate back to original size
                if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                  // Animate width change back
                  int currentWidth = unityPlayerView.getWidth();
                  ValueAnimator widthAnimator = ValueAnimator.ofInt(currentWidth, unityPlayerViewWidthPx);
                  widthAnimator.setDuration(ANIMATION_DURATION_MS);
                  widthAnimator.setInterpolator(new DecelerateInterpolator());
                  widthAnimator.addUpdateListener(animation -> {
                    if (unityPlayerView == null) return;
                    int width = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = unityPlayerView.getLayoutParams();
                    params.width = width;
                    unityPlayerView.setLayoutParams(params);
                  });
                  widthAnimator.start();

                  // Slide out the ad container with animation
                  adContainer.animate()
                          .translationX(position == SideBySideAdPosition.LEFT ?
                                  -adContainerWidthPx : adContainerWidthPx)
                          .setDuration(ANIMATION_DURATION_MS)
                          .setInterpolator(new DecelerateInterpolator())
                          .start();
                } else {
                  // Animate height change back
                  int currentHeight = unityPlayerView.getHeight();
                  ValueAnimator heightAnimator = ValueAnimator.ofInt(currentHeight, unityPlayerViewHeightPx);
                  heightAnimator.setDuration(ANIMATION_DURATION_MS);
                  heightAnimator.setInterpolator(new DecelerateInterpolator());
                  heightAnimator.addUpdateListener(animation -> {
                    if (unityPlayerView == null) return;
                    int height = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = unityPlayerView.getLayoutParams();
                    params.height = height;
                    unityPlayerView.setLayoutParams(params);
                  });
                  heightAnimator.start();

                  // Slide out the ad container with animation
                  adContainer.animate()
                          .translationY(position == SideBySideAdPosition.TOP ?
                                  -adContainerHeightPx : adContainerHeightPx)
                          .setDuration(ANIMATION_DURATION_MS)
                          .setInterpolator(new DecelerateInterpolator())
                          .start();
                }

                // Hide the ad after animation completes
                handler.postDelayed(() -> {
                  if (unityPlayerView != null && originalUnityLayoutParams != null) {
                    unityPlayerView.setLayoutParams(originalUnityLayoutParams);
                  }
                  if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                  }
                  if (adView != null) {
                    adView.setVisibility(View.INVISIBLE);
                    adView.pause();
                  }
                }, ANIMATION_DURATION_MS);
              } else {
                // No resize animation needed - just hide immediately
                if (adContainer != null) {
                  adContainer.setVisibility(View.GONE);
                }
                if (adView != null) {
                  adView.setVisibility(View.INVISIBLE);
                  adView.pause();
                }
              }

              isAdVisible = false;
            });
  }

  /** Clean up resources. */
  public void destroy() {
    if (activity == null) return;
    activity.runOnUiThread(
            () -> {
              // Original params are restored only if the view was shrunk. A hidden ad already had
              // its params restored by hide.
              if (isAdVisible && resizeMainWindowEnabled && unityPlayerView != null && originalUnityLayoutParams != null) {
                unityPlayerView.setLayoutParams(originalUnityLayoutParams);
              }

              if (adContainer != null) {
                ViewGroup parent = (ViewGroup) adContainer.getParent();
                if (parent != null) {
                  parent.removeView(adContainer);
                }
                adContainer = null;
              }

              if (adView != null) {
                adView.destroy();
                adView = null;
              }

              isAdVisible = false;
              closeButton = null;
              closeButtonContainer = null;
              clickBlocker = null;
              unityPlayerView = null;
              originalUnityLayoutParams = null;
              // Clearing the activity makes every later public call and createCloseButton return
              // early. The object cannot be reused after destroy.
              activity = null;
            });
  }

  private View clickBlocker;
  private FrameLayout closeButtonContainer;

  private void createCloseButton() {
    // A non-null container guard prevents adding a second close button on repeated shows.
    if (activity == null || adContainer == null || closeButtonContainer != null) return;

    // The click blocker is removed so the close button can be tapped as soon as it appears.
    if (clickBlocker != null) {
      adContainer.removeView(clickBlocker);
      clickBlocker = null;
    }

    // Create close button
    closeButton = new ImageButton(activity);

    // Create circular background
    GradientDrawable circleBackground = new GradientDrawable();
    circleBackground.setShape(GradientDrawable.OVAL);
    circleBackground.setColor(Color.argb(204, 48, 48, 48)); // Semi-transparent dark grey
    closeButton.setBackground(circleBackground);

    int padding = dpToPx(6);
    closeButton.setPadding(padding, padding, padding, padding);
    closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    // Use a system drawable with error handling
    try {
      // If setting the system icon throws, the button stays with only its grey circle background.
      closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
      closeButton.setColorFilter(Color.argb(204, 242, 242, 242)); // Slightly transparent white
    } catch (RuntimeException e) {
      // Gracefully handle missing drawable resource
    }

    // Add click listener
    closeButton.setOnClickListener(v -> {
      // Hide is posted to the UI thread, so onAdClosed may arrive before the hide animation has
      // started.
      hide();
      // Notify the listener about the close event
      if (listener != null) {
        // onAdClosed is delivered on a new background thread, not on the main thread. Listeners
        // must not touch views directly.
        new Thread(new Runnable() {
          @Override
          public void run() {
            if (listener != null) {
              listener.onAdClosed();
            }
          }
        }).start();
      }
    });

    // Create layout params for close button
    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
            dpToPx(36), // Close button size
            dpToPx(36), // Close button size
            Gravity.CENTER
    );

    // Create a container for the close button
    closeButtonContainer = new FrameLayout(activity);
    closeButtonContainer.addView(closeButton, closeParams);

    // Add close button to the top-left corner
    FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
            dpToPx(48), // 48dp touchable area
            dpToPx(48),
            Gravity.TOP | Gravity.LEFT
    );

    // The 48 dp container gives a larger tap area around the 36 dp button, anchored at the ad's
    // top-left corner.
    adContainer.addView(closeButtonContainer, containerParams);
  }

  // Helper method to convert dp to pixels
  private int dpToPx(int dp) {
    // Without an activity, the value is returned unscaled as pixels.
    if (activity == null) return dp;
    float density = activity.getResources().getDisplayMetrics().density;
    // The result is rounded, not truncated. For example, 36 dp at density 2.75 gives 99 px.
    return Math.round(dp * density);
  }
}
