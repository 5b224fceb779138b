/*
 * Runs a service that keeps one overlay view in the window manager until the service stops.
 * onCreate fetches the window manager. onStartCommand builds and adds the view only when none is
 * shown, and every start updates the count text. onDestroy removes the view and broadcasts whether
 * the close button ended it. The view and the drag listener share the layoutParams field: a drag
 * edits its x and y and pushes it back through updateViewLayout.
 */
package com.m123.chat.android.library.widget;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.utils.PixelUtil;

/**
 * Shows the count of new messages over the other applications while the app is in the
 * background. MenuActivity starts it with the count (extra FLOATING_SERVICE_MSG_COUNTER, a String)
 * and stops it when it comes back. A tap on the count opens the app, a drag moves it, and the
 * close button removes it; when it goes, it tells MenuActivity (action
 * android.intent.action.FloatingWidget) whether the user closed it (floatingWidgetForceClose), so
 * that it is not shown again.
 */
public class FloatingWidgetService extends Service {

	/**
	 * Fetched in onCreate, which runs before any onStartCommand, so the other methods can use it
	 * without a check.
	 */
	private WindowManager windowManager;
	/**
	 * Built once by createFloatingView; the drag listener changes its x and y in place, so this
	 * same object must go to updateViewLayout.
	 */
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Null until a start adds the overlay, and again after a failed add or onDestroy;
	 * onStartCommand uses null to decide whether to build the view.
	 */
	private View floatingView;
	private TextView textViewCount;
	/**
	 * Set only by the close button and read in onDestroy for the broadcast; any other stop, such
	 * as a failed add or MenuActivity stopping the service, reports false.
	 */
	private boolean closedByUser = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only works through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null counter, which leaves the shown text as it is.
		String counter = intent != null ? intent.getStringExtra("FLOATING_SERVICE_MSG_COUNTER") : null;
		// Repeated starts while the overlay is shown skip this block and only change the count, so
		// the view is never added twice.
		if (floatingView == null) {
			createFloatingView();
			try {
				// addView throws when the app may not draw over others. The view is dropped and
				// the service stops itself, which still runs onDestroy and sends its broadcast
				// with closedByUser false.
				windowManager.addView(floatingView, layoutParams);
			} catch (RuntimeException e) {
				// No permission to draw over other applications
				floatingView = null;
				stopSelf();
				// After the system kills the service, it is not recreated until another
				// startService call.
				return START_NOT_STICKY;
			}
		}
		if (counter != null) {
			// textViewCount exists here, because floatingView was built on this start or an
			// earlier one.
			textViewCount.setText(counter);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Skipped when the add failed, since floatingView was reset to null then.
		if (floatingView != null) {
			try {
				// A removal that throws is ignored so that the broadcast below still goes out.
				windowManager.removeView(floatingView);
			} catch (RuntimeException ignored) {
			}
			floatingView = null;
		}
		Intent intent = new Intent("android.intent.action.FloatingWidget");
		// Limits the broadcast to receivers in this app's own package.
		intent.setPackage(getPackageName());
		intent.putExtra("floatingWidgetForceClose", closedByUser);
		sendBroadcast(intent);
		super.onDestroy();
	}

	/**
	 * A round count with a small close button at its top right corner.
	 */
	private void createFloatingView() {
		// Sizes in pixels for this screen; with density 2 the count is 112 px wide and the close
		// button 44 px.
		int countSize = PixelUtil.dpToPx(56);
		int closeSize = PixelUtil.dpToPx(22);

		FrameLayout frameLayout = new FrameLayout(this);

		textViewCount = new TextView(this);
		textViewCount.setGravity(Gravity.CENTER);
		textViewCount.setTextColor(Color.WHITE);
		textViewCount.setTypeface(Typeface.DEFAULT_BOLD);
		textViewCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewCount.setBackground(createCircle(ContextCompat.getColor(this, R.color.general_view)));
		FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(countSize, countSize);
		// Top and end margins of half the close size push the circle down and inward, so the close
		// button at the top end corner overlaps only its edge.
		countParams.setMargins(0, closeSize / 2, closeSize / 2, 0);
		frameLayout.addView(textViewCount, countParams);

		TextView textViewClose = new TextView(this);
		textViewClose.setGravity(Gravity.CENTER);
		textViewClose.setTextColor(Color.WHITE);
		textViewClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textViewClose.setText("\u2715");
		textViewClose.setBackground(createCircle(Color.DKGRAY));
		frameLayout.addView(textViewClose, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END));
		// Only this button sets closedByUser; stopSelf then leads to onDestroy, which reports it.
		textViewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closedByUser = true;
				stopSelf();
			}
		});

		// Only the count carries the drag listener; the close button keeps its click listener.
		textViewCount.setOnTouchListener(new DragTouchListener());

		// WRAP_CONTENT sizes the window to the frame. The window type is TYPE_APPLICATION_OVERLAY
		// from Android O on and TYPE_PHONE before it. FLAG_NOT_FOCUSABLE leaves key input and the
		// keyboard with the app beneath.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// With top-start gravity, x and y are offsets from the top left corner, which the drag
		// listener changes; the widget starts at the left edge, 100 dp down.
		layoutParams.gravity = Gravity.TOP | Gravity.START;
		layoutParams.x = 0;
		layoutParams.y = PixelUtil.dpToPx(100);

		floatingView = frameLayout;
	}

	/**
	 * Opens the application where the user left it.
	 */
	private void openApplication() {
		Intent intent = new Intent(this, MenuActivity.class);
		// NEW_TASK is required to start an activity from a service. REORDER_TO_FRONT brings an
		// existing MenuActivity forward instead of creating another.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	private GradientDrawable createCircle(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(color);
		drawable.setStroke(PixelUtil.dpToPx(2), Color.WHITE);
		return drawable;
	}

	/**
	 * Moves the widget with the finger; a touch that does not move is a tap.
	 */
	private class DragTouchListener implements View.OnTouchListener {
		/**
		 * Distance in pixels a finger may travel before the touch counts as a drag.
		 */
		private final int touchSlop = ViewConfiguration.get(FloatingWidgetService.this).getScaledTouchSlop();
		private int initialX;
		private int initialY;
		private float initialTouchX;
		private float initialTouchY;
		private boolean moved;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Records the window and finger positions at the press; each move is measured
					// from these and not from the previous event, so rounding does not build up.
					initialX = layoutParams.x;
					initialY = layoutParams.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					moved = false;
					return true;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - initialTouchX;
					float dy = event.getRawY() - initialTouchY;
					// Once past the slop, moved stays true, so later small moves still drag. The
					// window follows the raw screen offset: starting at x 0, a 30 px move right
					// with a slop of 16 gives x 30.
					if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
						moved = true;
						layoutParams.x = initialX + (int) dx;
						layoutParams.y = initialY + (int) dy;
						// Guards against move events after onDestroy has cleared the view.
						if (floatingView != null) {
							windowManager.updateViewLayout(floatingView, layoutParams);
						}
					}
					return true;
				case MotionEvent.ACTION_UP:
					if (!moved) {
						// A touch that never passed the slop is a tap. performClick keeps the
						// accessibility click event, then the app opens.
						view.performClick();
						openApplication();
					}
					return true;
				default:
					// Other actions, cancel among them, are not consumed.
					return false;
			}
		}
	}
}
