package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatro.data.Account;
import com.zensatro.util.PatternView;
import com.flurry.android.FlurryAgent;

/**
 * LaunchActivity is the initial entry point opened by a user onto the
 * ZensaTro application.
 */
public class LaunchActivity extends Activity implements ZensaTroClient.LaunchConsumer {
  public static final String TAG = "ZensaTro.LaunchActivity";
  public static final boolean DEBUG = false;

  /**
   * Repeats forever, moving the pattern up one unit per applyTransformation call. interpolatedTime
   * and the Transformation are ignored, so the speed follows the frame rate.
   */
  static class OffsetAnimation extends Animation {
    PatternView patternView;

    public OffsetAnimation(final PatternView patternView) {
      super();
      this.patternView = patternView;
      setRepeatCount(Animation.INFINITE);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
      patternView.offsetY -= 1;
    }
  };

  /**
   * Callback for requestClient, made once the client is ready.
   */
  @Override
  public void launchComplete(ZensaTroClient client) {
    if (ZensaTroClient.isDisabled()) {
      final String disabledMessage = ZensaTroClient.getDisabledMessage();
      // The disabled layout is always shown. Its text is replaced only by a non-empty message.
      if (disabledMessage != null && disabledMessage.length() > 0) {
        final TextView disabledText = (TextView) findViewById(R.id.disabled_text);
        disabledText.setText(disabledMessage);
      }
      findViewById(R.id.disabled_layout).setVisibility(View.VISIBLE);
    } else {
      // isAuthenticated loads the saved email and password that getAuthentication signs in with.
      ZensaTroClient.isAuthenticated();
      final Account account = ZensaTroClient.getAuthentication();
      final Intent intent;
      // A valid account that is missing required fields goes to contact editing first. Everyone
      // else goes to the tabs.
      if (account.isValid() && !account.hasRequiredFieldsSet()) {
        intent = new Intent(this, EditContactActivity.class);
        intent.putExtra(Account.NEED_TO_COMPLETE_ACCOUNT, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      } else {
        intent = new Intent(this, TabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      }

      // See if we were opened because of a push notification.
      final Intent oldIntent = getIntent();
      // APPOINTMENT forwards an appointment id and MESSAGE a message id. Each is passed on only
      // when positive, because 0 is the default when the extra is absent.
      final byte messageType = GCMIntentService.identifyMessageType(oldIntent);
      if (messageType == GCMIntentService.APPOINTMENT) {
        int appointmentID = oldIntent.getIntExtra("AppointmentID", 0);
        if (appointmentID > 0) {
          intent.putExtra("AppointmentID", appointmentID);
        }
      } else if (messageType == GCMIntentService.MESSAGE) {
        final int messageID = oldIntent.getIntExtra("MessageID", 0);
        if (messageID > 0) {
          intent.putExtra("MessageID", messageID);
        }
      }
      startActivity(intent);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fast_splash);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Quick event based flurry monitoring for Launch stuff
    FlurryAgent.logEvent("Launch");
  }

  @Override
  public void onStart() {
    super.onStart();

    // Requested on every start, so launchComplete may run again each time this activity returns to
    // the foreground.
    ZensaTroClient.requestClient(getApplicationContext(), this);

    // Read after the request. If it is null, the layout's own splash image stays.
    final Bitmap splashImage = ZensaTroClient.getSplashImage();
    if (splashImage != null) {
      final ImageView splashImageView = (ImageView) findViewById(R.id.splash_screen);
      splashImageView.setImageBitmap(splashImage);
    }

    //	Start Flurry session
    FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
  }

  @Override
  public void onStop() {
    super.onStop();
    //    Stop Flurry session
    FlurryAgent.onEndSession(getApplicationContext());
  }
}
