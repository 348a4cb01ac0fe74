/*
 * Makes an ImageView size itself to its drawable's aspect ratio, with the room it may use
 * optionally capped by a fraction of an ancestor view's size. The constructor reads the styled
 * attributes once into final fields, and onMeasure uses them on every pass. onMeasure takes the
 * space offered by the measure specs minus padding and may shrink it to the ancestor's share. It
 * then fits the drawable to both sides, to the width or to the height, and hands exact specs to
 * ImageView; any other case falls through to ImageView's own measuring.
 */
package com.mivorio.dev842139.app961336;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reads the attributes by index. Index 0 is a bit set where bit value 1 turns on width
        // matching and bit value 2 turns on height matching, so 3 turns on both. Both ratios
        // default to 1.0, and a missing reference id becomes -1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        matchWidth = (a.getInt(0, 0) & 1) == 1;
        matchHeight = (a.getInt(0, 0) & 2) == 2;
        referenceViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        a.recycle();
    }


    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // These limits are for content only. They can go negative when the padding is larger than
        // the spec size, which the later Math.abs calls allow for.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The ancestor search is skipped when no reference id was set, or when both ratios are
        // 1.0.
        if ((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View referenceView;
            ViewParent topParent = getParent();

            // Walks up the ancestors until one has the reference id. The loop ends at the first
            // parent that is not a View: null, or the window's root.
            while (topParent instanceof View) {
                referenceView = (View) topParent;
                if (referenceView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = referenceView.getLayoutParams();

                    if (params != null) {
                        // A positive layout-param size is a fixed pixel size and is used as it is.
                        // The negative MATCH_PARENT and WRAP_CONTENT constants fall back to the
                        // ancestor's measured size. Example: a widthRatio of 0.5, an ancestor
                        // width of 600 and an hPadding of 20 give 280, so a maxWidth of 500 is
                        // lowered to 280.
                        double refWidth = params.width > 0 ? params.width : referenceView.getMeasuredWidth();
                        double refMaxWidth = (widthRatio * refWidth) - hPadding;

                        double refHeight = params.height > 0 ? params.height : referenceView.getMeasuredHeight();
                        double refMaxHeight = (heightRatio * refHeight) - vPadding;

                        // A reference limit only ever lowers the spec limit, and it is ignored
                        // when it is zero or less.
                        if ((refMaxWidth > 0) && (maxWidth > refMaxWidth)) {
                            maxWidth = refMaxWidth;
                        }
                        if ((refMaxHeight > 0) && (maxHeight > refMaxHeight)) {
                            maxHeight = refMaxHeight;
                        }
                    }
                    break;
                }
                topParent = referenceView.getParent();
            }

        }

        Drawable d = getDrawable();

        if (d != null) {
            if (matchWidth && matchHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    double xZoom = Math.abs(maxWidth / intrinsicWidth);
                    double yZoom = Math.abs(maxHeight / intrinsicHeight);
                    // Taking the smaller zoom makes the drawable fit inside both limits. Example:
                    // limits of 300x400 and a 100x50 drawable give zooms of 3 and 8, so the zoom
                    // is 3 and the result is 300x150 plus padding. A spec size of 0 gives a zoom
                    // of 0, so only the padding remains.
                    double zoom = Math.min(xZoom, yZoom);

                    // Adding 0.5 before the int cast rounds the non-negative size to the nearest
                    // pixel.
                    int outWidth = (int) ((intrinsicWidth * zoom) + 0.5) + hPadding;
                    int outHeight = (int) ((intrinsicHeight * zoom) + 0.5) + vPadding;

                    super.onMeasure(
                        View.MeasureSpec.makeMeasureSpec(outWidth, MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(outHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // The width spec passes through unchanged and only the height is fixed.
                    // Example: a maxWidth of 300 and a 200x100 drawable give a height of 150 plus
                    // vPadding.
                    int outHeight = (int) (((maxWidth * intrinsicHeight) / intrinsicWidth) + 0.5) + vPadding;

                    super.onMeasure(
                        widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(outHeight, View.MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // This mirrors the width case: the height spec is kept, and the width is
                    // derived from maxHeight and the drawable's ratio.
                    int outWidth = (int) (((maxHeight * intrinsicWidth) / intrinsicHeight) + 0.5) + hPadding;

                    super.onMeasure(
                        View.MeasureSpec.makeMeasureSpec(outWidth, View.MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
