/*
 * Adapts images, pixel sizes, dialog windows and view trees from a 600×1024 px reference design to
 * the current screen. Each method reads DisplayMetrics again and takes the ratio screen size ÷
 * reference size for each axis. The uniform modes use the smaller of the two ratios so content
 * fits both axes. Sizes are changed in place, so applying a method twice to the same window or
 * view scales it twice.
 */
package com.calrotec.sysgestmobil.etc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class Scaler {

    /**
     * Reference design size in pixels; the scaleLayout overload can replace them.
     */
    private static int xPxRef = 600;
    private static int yPxRef = 1024;


    /**
     * Scales each axis by its own ratio, so the aspect ratio may change. On a 1200×2048 screen
     * both ratios are 2, so a 100×50 reference becomes 200×100. The false flag turns off
     * filtering.
     */
    public static Drawable scaleImage(Context context, int resId, int widthRef, int heightRef) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float xProp = (float) width / (float) xPxRef;
        float yProp = (float) height / (float) yPxRef;

        int newWidth = (int) (widthRef * xProp);
        int newHeight = (int) (heightRef * yProp);

        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resId), newWidth, newHeight, false);
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        return drawable;
    }


    /**
     * Uses the smaller ratio and truncates. On 720×1280, xProp is 1.2 and yProp is 1.25, so 10
     * becomes 12.
     */
    public static int scalePx(Context context, int value) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float xProp = (float) width / (float) xPxRef;
        float yProp = (float) height / (float) yPxRef;

        return (int) ((xProp < yProp) ? value * xProp : value * yProp);
    }


    /**
     * With perAxis each dimension uses its own ratio; otherwise both use the smaller one.
     */
    public static void scaleWindow(Context context, Window window, boolean perAxis) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float xProp = (float) width / (float) xPxRef;
        float yProp = (float) height / (float) yPxRef;
        float proportion = (xProp < yProp) ? xProp : yProp;

        WindowManager.LayoutParams wmlp = window.getAttributes();


        if (perAxis) {
            // MATCH_PARENT and WRAP_CONTENT are negative flag values, not sizes, so they are
            // skipped rather than multiplied.
            if (wmlp.width != WindowManager.LayoutParams.MATCH_PARENT && wmlp.width != WindowManager.LayoutParams.WRAP_CONTENT)
                wmlp.width = (int) (wmlp.width * xProp);
            if (wmlp.height != WindowManager.LayoutParams.MATCH_PARENT && wmlp.height != WindowManager.LayoutParams.WRAP_CONTENT)
                wmlp.height = (int) (wmlp.height * yProp);
            wmlp.horizontalMargin = wmlp.horizontalMargin * xProp;
            wmlp.verticalMargin = wmlp.verticalMargin * yProp;
        } else {
            if (wmlp.width != WindowManager.LayoutParams.MATCH_PARENT && wmlp.width != WindowManager.LayoutParams.WRAP_CONTENT)
                wmlp.width = (int) (wmlp.width * proportion);
            if (wmlp.height != WindowManager.LayoutParams.MATCH_PARENT && wmlp.height != WindowManager.LayoutParams.WRAP_CONTENT)
                wmlp.height = (int) (wmlp.height * proportion);
            wmlp.horizontalMargin = wmlp.horizontalMargin * proportion;
            wmlp.verticalMargin = wmlp.verticalMargin * proportion;
        }
        // The changed attributes take effect only once they are set back on the window.
        window.setAttributes(wmlp);
    }


    public static void scaleLayout(Context context, View view, boolean proportional) {

        scaleLayout(context, xPxRef, yPxRef, view, proportional, 1.0f);
    }


    /**
     * zoom multiplies both ratios, so 1.0 means plain fitting to the screen. The parameters shadow
     * the static reference fields.
     */
    public static void scaleLayout(Context context, int xPxRef, int yPxRef, View view, boolean proportional, float zoom) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float xProp = (float) width / (float) xPxRef * zoom;
        float yProp = (float) height / (float) yPxRef * zoom;


        float proportion = (xProp < yProp) ? xProp : yProp;

        if (proportional) scaleViewAndChildren(view, proportion, proportion);
        else scaleViewAndChildren(view, xProp, yProp);
    }


    /**
     * Walks the tree depth-first, scaling sizes and margins in place. Padding is scaled only on
     * views tagged "scalePadding", ignoring case.
     */
    private static void scaleViewAndChildren(View root, float xProp, float yProp) {
        // Retrieve the view's layout information
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();

        // Scale the view itself
        if (layoutParams != null) {

            if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.width = (int) (layoutParams.width * xProp);
            if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.height = (int) (layoutParams.height * yProp);


            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.leftMargin = (int) (marginParams.leftMargin * xProp);
                marginParams.rightMargin = (int) (marginParams.rightMargin * xProp);
                marginParams.topMargin = (int) (marginParams.topMargin * yProp);
                marginParams.bottomMargin = (int) (marginParams.bottomMargin * yProp);
            }
            // Setting the params again makes the view lay out with the new values.
            root.setLayoutParams(layoutParams);
        }
        if (root.getTag() != null)
            if (root.getTag().toString().equalsIgnoreCase("scalePadding"))
                root.setPadding(
                        (int) (root.getPaddingLeft() * xProp),
                        (int) (root.getPaddingTop() * yProp),
                        (int) (root.getPaddingRight() * xProp),
                        (int) (root.getPaddingBottom() * yProp));
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            // getTextSize returns pixels, so the new size is set in pixels and scaled by the
            // smaller ratio.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * ((xProp < yProp) ? xProp : yProp));
        }
        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View child = viewGroup.getChildAt(i);
                scaleViewAndChildren(child, xProp, yProp);
            }
        }
    }

}
