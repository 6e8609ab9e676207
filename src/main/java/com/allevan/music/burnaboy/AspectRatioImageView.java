/*
 * Measures an image view whose size follows its drawable's intrinsic proportions, optionally
 * capped by a fraction of an ancestor view's size. The constructor reads the match bits, ancestor
 * ID and width and height fractions from XML attributes once. onMeasure first shrinks the padded
 * space to the ancestor cap, then picks an exact width, height or both from the drawable's
 * proportions and passes the resulting specs to ImageView.
 */
package com.allevan.music.burnaboy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can maintain its aspect ratio when the layout has two dimensions flexible.
 */

public class AspectRatioImageView extends ImageView {

    private final double widthRatio;
    private final double heightRatio;
    private final int ratioViewId;
    private final boolean matchWidthRatio;
    private final boolean matchHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
            defStyle, 0);
        // aspectRatioMatch is a bit set. 1 matches the width ratio, 2 the height ratio, 3 both.
        matchWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMatch, 0) & 1) == 1;
        matchHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMatch, 0) & 2) == 2;
        // -1 marks that no reference ancestor was given, and onMeasure skips the cap in that case.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        // Both fractions default to 1.0, and when both stay 1 the ancestor cap is skipped even if
        // an ID is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Space left for the image after padding. It is negative when padding exceeds the spec
        // size, which the Math.abs calls in the both-ratios branch turn positive.
        double relativeWidth = width - horizontalPadding;
        double relativeHeight = height - verticalPadding;

        // Check if we need to constrain based on reference view.
        if (ratioViewId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
            ViewParent ancestor = this.getParent();
            View ref;
            // Walks up the parent chain until an ancestor with the reference ID is found or the
            // parent is not a View, so only ancestors can serve as the reference.
            while (ancestor instanceof View) {
                ref = (View) ancestor;
                if (ref.getId() == ratioViewId) {
                    ViewGroup.LayoutParams layoutParams = ref.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead.
                        double w = layoutParams.width > 0 ? layoutParams.width :
                            ref.getMeasuredWidth();
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of
                        // horizontal padding give maxWidth 480.
                        double maxWidth = w * widthRatio - horizontalPadding;
                        double maxHeight = layoutParams.height > 0 ? layoutParams.height * heightRatio -
                            verticalPadding : ref.getMeasuredHeight() * heightRatio - verticalPadding;
                        // Caps only shrink the space, and a non-positive cap is ignored.
                        if (maxWidth > 0 && relativeWidth > maxWidth) {
                            relativeWidth = maxWidth;
                        }
                        if (maxHeight > 0 && relativeHeight > maxHeight) {
                            relativeHeight = maxHeight;
                        }
                    }
                    break;
                }
                ancestor = ref.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Both bits set: the drawable is scaled uniformly by the smaller fit factor. Example:
            // space 480x300 and drawable 200x100 give factors 2.4 and 3, so 2.4 is used and the
            // view is exactly 480x240 plus padding.
            if (matchWidthRatio && matchHeightRatio) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so those fall back to normal
                // ImageView measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double ratioW = Math.abs(relativeWidth / drawableWidth);
                    double ratioH = Math.abs(relativeHeight / drawableHeight);
                    double ratio = Math.min(ratioW, ratioH);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((drawableWidth * ratio) + 0.5) + horizontalPadding,
                        MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((drawableHeight * ratio) + 0.5) + verticalPadding,
                        MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidthRatio) {
                double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = d.getIntrinsicHeight();
                    // Height follows the width while the width spec stays unchanged. Example: 300
                    // px of space and a 200x100 drawable give a height of 150 plus padding; the
                    // +0.5 rounds to the nearest pixel.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((drawableHeight * relativeWidth / drawableWidth) + 0.5) +
                            verticalPadding,
                        MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeightRatio) {
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = d.getIntrinsicWidth();
                    // Mirror case: the width is derived from the available height.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((drawableWidth * relativeHeight / drawableHeight) + 0.5) +
                            horizontalPadding,
                        MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither bit set, the ancestor cap computed above has no effect on the
                // result.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
