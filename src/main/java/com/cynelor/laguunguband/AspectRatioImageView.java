package com.cynelor.laguunguband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Resizes the image to either fill or fit within the ViewGroup.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int relativeViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // load the styled attributes and set their properties
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0
        );
        // aspectMatch is a bit set: bit 1 matches the width and bit 2 the height, so a value of 3
        // turns on both.
        matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no relative view; the ratio lookup below is then skipped.
        relativeViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeViewId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double imageViewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double imageViewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // image dimensions we're trying to match with
        double matchImageViewWidth = -1;
        double matchImageViewHeight = -1;

        // if we're matching with another view's width/height
        if (relativeViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // find the relative view
            ViewParent parent = getParent();
            View relativeView = null;
            // Only ancestors are searched, from the direct parent up to the root; siblings are
            // never matched.
            while (parent instanceof View) {
                // if this is the view we're looking for
                if (((View) parent).getId() == relativeViewId) {
                    relativeView = (View) parent;
                    break;
                } else {
                    parent = parent.getParent();
                }
            }
            // check if we found a view
            if (relativeView != null) {
                // see if its layout params have fixed dimensions
                ViewGroup.LayoutParams params = relativeView.getLayoutParams();
                if (params != null) {
                    // use its fixed width if it has one
                    if (params.width > 0) {
                        // multiply it by the width ratio
                        matchImageViewWidth = (params.width * widthRatio) - paddingWidth;
                    } else {
                        // if it doesn't have a fixed width then use its measured width
                        matchImageViewWidth = (relativeView.getMeasuredWidth() * widthRatio) - paddingWidth;
                    }
                    // A positive size is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the measured size. For example, a width of
                    // 400, a ratio of 0.5 and padding of 20 give 180.
                    if (params.height > 0) {
                        matchImageViewHeight = (params.height * heightRatio) - paddingHeight;
                    } else {
                        matchImageViewHeight = (relativeView.getMeasuredHeight() * heightRatio) - paddingHeight;
                    }
                    // make sure we got at least one
                    if (matchImageViewWidth > 0 || matchImageViewHeight > 0) {
                        // shrink the width to the one we matched with if it's smaller
                        if (matchImageViewWidth > 0 && imageViewWidth > matchImageViewWidth) {
                            imageViewWidth = matchImageViewWidth;
                        }
                        // same for the height
                        if (matchImageViewHeight > 0 && imageViewHeight > matchImageViewHeight) {
                            imageViewHeight = matchImageViewHeight;
                        }
                    }
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags the image fits inside the view. For a 300x200 view and a 100x100
            // drawable, wsf is 3, hsf is 2 and the scale is 2, giving 200x200 plus padding.
            if (matchWidth && matchHeight) {
                // get intrinsic image size, its the drawable's size
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // if we know both of them
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // width scale factor = how much we have to stretch the width to fill the image view
                    double wsf = imageViewWidth / drawableWidth;
                    // height scale factor = how much we have to stretch the height to fill the image view
                    double hsf = imageViewHeight / drawableHeight;
                    // get whichever one is the smallest, then scale that too
                    double scale = Math.min(Math.abs(wsf), Math.abs(hsf));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (drawableWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (drawableHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                    return;

                }
            } else if (matchWidth) {
                // get intrinsic image width, its the drawable's width
                double drawableWidth = drawable.getIntrinsicWidth();

                // if we know the width, scale the height to keep the aspect ratio
                if (drawableWidth > 0) {
                    // The width spec is passed through as given, and the height comes from
                    // imageViewWidth, which the relative view may have shrunk. A width of 300 with
                    // a 600x400 drawable gives a height of 200 plus padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + imageViewWidth * drawable.getIntrinsicHeight() / drawableWidth)
                                    + paddingHeight, MeasureSpec.EXACTLY)
                    );
                    return;
                }
            } else if (matchHeight) {
                // get intrinsic image height, its the drawable's height
                double drawableHeight = drawable.getIntrinsicHeight();

                // if we know the height, scale the width to keep the aspect ratio
                if (drawableHeight > 0) {
                    // This mirrors the width case: a height of 200 with a 600x400 drawable gives a
                    // width of 300 plus padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + imageViewHeight * drawable.getIntrinsicWidth() / drawableHeight)
                                    + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                    return;
                }

            }
        }
        // Reached with no drawable, with an unknown intrinsic size (-1), or with neither flag set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
