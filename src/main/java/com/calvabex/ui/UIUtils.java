/*
 * Static helpers that style and measure views. Most of them read the shared app color from MFApp
 * at call time, so views styled before the color changes keep the old one. The app color is
 * applied to buttons, text, images, progress and seek bars, the media route button, selector
 * drawables and tint lists. Other helpers set WebView text zoom, read screen sizes and density,
 * show snackbars, animate views in and out and check picture-in-picture permission.
 */
package com.calvabex.ui;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

public class UIUtils {
	/**
	 * These bounds and step give six sizes: 80, 100, 120, 140, 160 and 180.
	 */
	public static final int MIN_FONT_SIZE = 80;
	public static final int FONT_SIZE_STEP = 20;
	public static final int MAX_FONT_SIZE = 180;

	public static void paintBanner(ImageView imageView, View bottomLayout) {
		try {
			imageView.setImageResource(R.drawable.pub_logo);
			bottomLayout.setBackgroundColor(Color.WHITE);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void updateImageButton(ImageView imageView, int src, boolean enabled){
		try{
			imageView.setImageResource(src);
			// Enabled icons get dark gray and disabled icons a lighter gray. SRC_ATOP keeps the
			// icon's alpha, so only its shape is recolored.
			if(enabled) {
				imageView.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
			}
			else{
				imageView.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.SRC_ATOP);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public static void setWebViewTextSize(WebSettings settings,int fontSize) {
		try {
			// setTextZoom takes a percentage: 100 is normal size and 150 draws text at 1.5 times.
			settings.setTextZoom(fontSize);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks up the platform's status bar height dimension by name. If it is not found (id 0),
		// the height falls back to the top of the window's visible frame, which needs the context
		// to be an Activity or the cast throws.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		else {
			Rect rectangle = new Rect();
			Window window = ((Activity) context).getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			result = rectangle.top;
		}
		return result;
	}

	public static void setEditTextClearButtonListener(final EditText editText) {
		try {
			editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					EditText et = (EditText) v;
					// Index 2 is the right drawable; getCompoundDrawables returns left, top,
					// right, bottom.
					Drawable clearIcon = et.getCompoundDrawables()[2];
					if(clearIcon != null) {
						float eventX = event.getX();
						// A touch counts only past the icon's left edge. For example, width 500,
						// right padding 20 and a 40 px icon mean touches with x above 440 clear
						// the field.
						float clearIconLeft = v.getMeasuredWidth() - v.getPaddingRight() - clearIcon.getIntrinsicWidth();
						if (eventX > clearIconLeft) {
							et.setText("");
							try {
								// The field's tag picks which saved user value is blanked along
								// with the text: "name", "phone" or "email", case ignored. Any
								// other tag clears only the text.
								String tag = (String) editText.getTag();
								ConfigPrefs.UserPrefs user = new ConfigPrefs.UserPrefs(MFApp.getMFAppContext());
								if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("name")) {
									user.setUserName("");
								} else if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("phone")) {
									user.setUserPhone("");
								} else if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("email")) {
									user.setUserEmail("");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// Returning true consumes the touch so the field does not also handle
							// it. Returning false lets normal focus and cursor handling go on.
							return true;
						}
					}
					return false;
				}
			});
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

	public static int getLogicalScreenHeight(Activity activity){
		// Very old API levels fall back to the deprecated getHeight. Both branches give the
		// default display's height in pixels.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			return metrics.heightPixels;
		}
		else{
			return activity.getWindowManager().getDefaultDisplay().getHeight();
		}
	}

	public static boolean isKindleFire(){
		return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
	}

	public static boolean isLandscape() {
		Configuration configuration = MFApp.getMFAppContext().getResources().getConfiguration();
		return ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE));
	}

public static void launchSectionFront(Activity activity) {
    Log.d("", "launchSectionFront()");
    Intent intent = new Intent(activity, SectionFrontActivity.class);
    // NEW_TASK allows starting from any activity's task. CLEAR_TOP drops activities above an
    // existing section front.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  }

  /**
   * Colors a view with the app color, as the typed overloads below do for buttons, text views,
   * image views, seek bars and progress bars; other views are left as they are.
   */
  public static void setAppColor(View view) {
	// Order matters: Button extends TextView and SeekBar extends ProgressBar, so the subclasses
	// must be tested first or they would take the wrong overload.
	if (view instanceof Button) {
		setAppColor((Button) view);
	} else if (view instanceof TextView) {
		setAppColor((TextView) view);
	} else if (view instanceof ImageView) {
		setAppColor((ImageView) view);
	} else if (view instanceof SeekBar) {
		setAppColor((SeekBar) view);
	} else if (view instanceof ProgressBar) {
		setAppColor((ProgressBar) view);
	}
  }

	 private static void setAppColor(Button button) {
    button.setBackgroundColor(MFApp.getAppColor());
  }

  private static void setAppColor(TextView textView) {
    textView.setTextColor(MFApp.getAppColor());
  }

  private static void setAppColor(ImageView imageView) {
    imageView.setColorFilter(MFApp.getAppColor());
  }

  private static void setAppColor(ProgressBar progressBar) {
	int appColor = MFApp.getAppColor();
  	// An app color of 0 is treated as unset, so the progress bar gets the default color resource.
  	// The seek bar overload leaves its view untouched in that case.
  	if(appColor == 0) {
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(MFApp.getMFAppContext(),R.color.app_default_color)));
	}
	else {
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(appColor));
	}
  }

  private static void setAppColor(SeekBar seekBar) {
	int appColor = MFApp.getAppColor();
	if(appColor != 0) {
		seekBar.getProgressDrawable().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);
		seekBar.getThumb().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);
	}
  }

  public static void setAppColor(Context context, MediaRouteButton mediaRouteButton, boolean isVideoPlayer){
	  // Inside the video player the cast icon gets the app color; elsewhere it is white.
	  Drawable drawable = getMediaRouteButtonDrawable(context);
	  if(isVideoPlayer){
		  DrawableCompat.setTint(drawable, MFApp.getAppColor());
	  }
	  else{
		  DrawableCompat.setTint(drawable, ContextCompat.getColor(context,android.R.color.white));
	  }
	  mediaRouteButton.setRemoteIndicatorDrawable(drawable);

  }

	/**
	 *
	 * @return external route drawable of the MediaRouter button style
	 */
  public static Drawable getMediaRouteButtonDrawable(Context context){
	  // Resolves the external-route drawable from the MediaRouter theme's button style. recycle
	  // must come after the drawable is read, since the TypedArray cannot be used afterwards.
	  TypedArray a = new ContextThemeWrapper(context, R.style.Theme_MediaRouter
	  ).obtainStyledAttributes(null, R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
	  Drawable mediaRouteButtonDrawable = a.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
	  a.recycle();
	  return mediaRouteButtonDrawable;
  }

  public static boolean isColorDark(int color){
	// Uses the 0.299/0.587/0.114 brightness weights. Pure red gives 1 - 76.245/255 ≈ 0.70, which
	// is dark. Gray 128 gives 1 - 128/255 ≈ 0.498, which is light.
	double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
	if(darkness<0.5){
        return false; // It's a light color
    }else{
        return true; // It's a dark color
    }
  }


  public StateListDrawable getDrawable() {
	StateListDrawable selected = new StateListDrawable();
	// Alpha 100 of 255. Only the pressed state has a drawable, so all other states draw nothing.
	selected.setAlpha(100);
	ColorDrawable appColorDrawable = new ColorDrawable(MFApp.getAppColor());
	selected.addState(new int[] {android.R.attr.state_pressed}, appColorDrawable);
	return selected;
  }

public static StateListDrawable getSelectorDrawable(Context context) {

	GradientDrawable defaultGradDrawable = new GradientDrawable();
	defaultGradDrawable.setShape(GradientDrawable.OVAL);
	float rad[] = {8f, 8f, 8f, 8f, 0f, 0f, 0f, 0f};
	defaultGradDrawable.setCornerRadii(rad);
	defaultGradDrawable.setColor(Color.DKGRAY);
	defaultGradDrawable.setStroke(1, Color.WHITE);

	GradientDrawable pressedDrawable = new GradientDrawable();
	pressedDrawable.setShape(GradientDrawable.OVAL);
	float rad1[] = {8f, 8f, 8f, 8f, 0f, 0f, 0f, 0f};
	pressedDrawable.setCornerRadii(rad1);
	pressedDrawable.setColor(MFApp.getAppColor());
	pressedDrawable.setStroke(1, Color.DKGRAY);


	StateListDrawable stateListDrawable = new StateListDrawable();

	// StateListDrawable picks the first matching state. WILD_CARD matches everything, so pressed
	// must be added before it.
	stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
	stateListDrawable.addState(StateSet.WILD_CARD, defaultGradDrawable);

	return stateListDrawable;
}

public static void setStroke(ImageButton imgBtn) {
	// The button background must be a StateListDrawable whose first two children are
	// GradientDrawables, or a cast throws. Each of those children gets a 2 px stroke in the app
	// color.
	StateListDrawable drawable = (StateListDrawable) imgBtn.getBackground();
	DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
	Drawable[] drawableItems = dcs.getChildren();
	for (final Drawable item : drawableItems) {
		if (item != null) {
			((GradientDrawable) drawableItems[0]).setStroke(2, MFApp.getAppColor());
			((GradientDrawable) drawableItems[1]).setStroke(2, MFApp.getAppColor());
		}
	}
}

public static boolean canShowWeatherWidgetOnSectionFront(Context context){
	if(!MFApp.isPhone()){
		return true;
	}
	else{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;
		// Non-phones always show the widget. Phones show it at any density other than exactly low,
		// medium or high, so tvdpi or xhdpi phones do.
		return densityDpi != DisplayMetrics.DENSITY_LOW && densityDpi != DisplayMetrics.DENSITY_MEDIUM && densityDpi != DisplayMetrics.DENSITY_HIGH;
	}
}

public static Snackbar showSnackbarWithDismissAction(View view, String message){
	// LENGTH_INDEFINITE keeps the snackbar up until the dismiss action or a caller using the
	// returned reference closes it.
	final Snackbar errSnackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
	errSnackbar.setAction("dismiss", new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			errSnackbar.dismiss();
		}
	}).show();
	return errSnackbar;
}

/**
 * Like showSnackbarWithDismissAction, with the message allowed up to maxLines lines.
 */
public static Snackbar showSnackbarWithDismissActionWithNumberOfLines(View view, String message, int maxLines){
	Snackbar snackbar = showSnackbarWithDismissAction(view, message);
	// The message view is found by Material's id. If it is missing, the line limit is left at its
	// default.
	TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
	if (text != null) {
		text.setMaxLines(maxLines);
	}
	return snackbar;
}

/**
 * Shows the message for a while; it goes away by itself.
 */
public static Snackbar showSnackbarWithAutoDismiss(View view, String message){
	Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
	snackbar.show();
	return snackbar;
}

/**
 * Gives a clickable view the app color as its tint: full color normally, faded while pressed.
 */
public static void setAppColorStateList(View view){
	int appColor = MFApp.getAppColor();
	ColorStateList colors = new ColorStateList(
			new int[][]{new int[]{android.R.attr.state_pressed}, StateSet.WILD_CARD},
			new int[]{Color.argb(128, Color.red(appColor), Color.green(appColor), Color.blue(appColor)), appColor});
	if (view instanceof TextView) {
		((TextView) view).setTextColor(colors);
	} else if (view instanceof ImageView) {
		((ImageView) view).setImageTintList(colors);
	} else {
		// Views that are neither text nor image views get the colors as a background tint.
		view.setBackgroundTintList(colors);
	}
}

/**
 * True when the device supports picture-in-picture and the user allows it for this app.
 */
public static boolean checkPiPPermission(Activity activity){
	// Both the device feature and the app op must allow PiP. A null AppOpsManager also gives
	// false, and unsafeCheckOpNoThrow reports the mode without throwing.
	if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
		return false;
	}
	AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
	return appOps != null && appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
			android.os.Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_ALLOWED;
}

/**
 * Shrinks the view to nothing over durationMs and then hides it (GONE).
 */
public static void hideViewWithScaleDownAnimation(final View view, int durationMs){
	view.animate().scaleX(0f).scaleY(0f).setDuration(durationMs).withEndAction(() -> {
		// After shrinking, the view is set to GONE and its scale is reset to 1, so a later show
		// displays it at full size.
		view.setVisibility(View.GONE);
		view.setScaleX(1f);
		view.setScaleY(1f);
	}).start();
}

/**
 * Shows the view (VISIBLE) sliding up from below its place.
 */
public static void showViewWithSlideUpAnimation(View view){
	view.setVisibility(View.VISIBLE);
	// The view starts offset by its own height, or by a quarter of the screen height while still
	// unmeasured (height 0). For example, a 1920 px screen gives 480 px; it then slides to 0 over
	// 300 ms.
	view.setTranslationY(view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels / 4f);
	view.animate().translationY(0f).setDuration(300).start();
}
}
