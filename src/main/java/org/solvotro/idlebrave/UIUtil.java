package org.solvotro.idlebrave;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Lays views out by screen fractions: x and w are fractions of the display width, y and h of the
 * display height. A size of -1 leaves that size as it is.
 */
public class UIUtil {

	/**
	 * Position (margins from the top left of a RelativeLayout parent) and size. x may be negative.
	 */
	public static void setViewBounds(Activity activity, int id, double x, double y, double w, double h) {
		setViewBounds(activity, activity.findViewById(id), x, y, w, h);
	}

	public static void setViewBounds(Activity activity, View view, double x, double y, double w, double h) {
		RelativeLayout.LayoutParams lp = relativeParams(view);
		setSize(activity, lp, w, h);
		lp.leftMargin = (int) (x * activity.getResources().getDisplayMetrics().widthPixels);
		lp.topMargin = (int) (y * activity.getResources().getDisplayMetrics().heightPixels);
		view.setLayoutParams(lp);
	}

	public static void setViewSize_Relative(Activity activity, int id, double w, double h) {
		setViewSize_Relative(activity, activity.findViewById(id), w, h);
	}

	public static void setViewSize_Relative(Activity activity, View view, double w, double h) {
		RelativeLayout.LayoutParams lp = relativeParams(view);
		setSize(activity, lp, w, h);
		view.setLayoutParams(lp);
	}

	public static void setViewSize_Linear(Activity activity, int id, double w, double h) {
		setViewSize_Linear(activity, activity.findViewById(id), w, h);
	}

	public static void setViewSize_Linear(Activity activity, View root, int id, double w, double h) {
		setViewSize_Linear(activity, root.findViewById(id), w, h);
	}

	/**
	 * Always gives the view new LinearLayout params, since some callers size a view before adding
	 * it to its LinearLayout (no params yet).
	 */
	public static void setViewSize_Linear(Activity activity, View view, double w, double h) {
		ViewGroup.LayoutParams old = view.getLayoutParams();
		LinearLayout.LayoutParams lp;
		if (old instanceof LinearLayout.LayoutParams) {
			lp = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) old);
		} else if (old != null) {
			lp = new LinearLayout.LayoutParams(old);
		} else {
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		setSize(activity, lp, w, h);
		view.setLayoutParams(lp);
	}

	// The view's own RelativeLayout params (keeping its rules), or new ones of its size.
	private static RelativeLayout.LayoutParams relativeParams(View view) {
		ViewGroup.LayoutParams old = view.getLayoutParams();
		if (old instanceof RelativeLayout.LayoutParams) {
			return (RelativeLayout.LayoutParams) old;
		} else if (old != null) {
			return new RelativeLayout.LayoutParams(old);
		}
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private static void setSize(Activity activity, ViewGroup.LayoutParams lp, double w, double h) {
		if (w != -1) {
			lp.width = (int) (w * activity.getResources().getDisplayMetrics().widthPixels);
		}
		if (h != -1) {
			lp.height = (int) (h * activity.getResources().getDisplayMetrics().heightPixels);
		}
	}
}
