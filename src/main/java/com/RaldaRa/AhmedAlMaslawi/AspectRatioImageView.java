package com.RaldaRa.AhmedAlMaslawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView is an ImageView, in which you can maintain its aspect ratio based on a specific dimension or keep its width to height proportion.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Resource identifier of the ancestor view that is used to compute the desired aspect ratio.
     * A value of -1 ({@link View#NO_ID}) denotes no specific view is being used.
     */
    private final int ratioReferenceViewId;

    /**
     * Multiplier applied to the width of the reference view ({@link #ratioReferenceViewId}).
     * A value of 0 can be used to restrict one's self to the height ({@link #heightRatio}).
     */
    private final double widthRatio;

    /**
     * Multiplier applied to the height of the reference view ({@link #ratioReferenceViewId}).
     * A value of 0 can be used to restrict one's self to the width ({@link #widthRatio}).
     */
    private final double heightRatio;

    /**
     * Determines whether the width of the image view shall be changed based on the
     * available height.
     */
    private final boolean useHeightForWidth;

    /**
     * Determines whether the height of the image view shall be changed based on the
     * available width.
     */
    private final boolean useWidthForHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioMode is a bit set: bit 1 enables height-from-width, bit 2 enables
        // width-from-height, and both may be set at once; the default 0 leaves plain ImageView
        // measuring.
        useWidthForHeight = ((ta.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
        useHeightForWidth = ((ta.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);
        // With no reference id given, the ancestor lookup below is skipped.
        ratioReferenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioReference, View.NO_ID);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        ta.recycle();
    }

    @SuppressWarnings("DanglingJavadoc")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Available space excludes padding and can go negative when padding exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The ancestor lookup runs only when a ratio differs from 1, so a reference id with both
        // ratios at 1 has no effect.
        if (ratioReferenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            /**
             * If enabled, update the rendered size of this view to be an absolute ratio with reference to
             * a designated ancestor view.
             */
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                View v = (View) p;
                if (v.getId() == ratioReferenceViewId) {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    if (layoutParams!=null) {
                        double refWidth;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed pixel width
                        // is taken from the layout params.
                        if (layoutParams.width > 0) {
                            refWidth = layoutParams.width;
                        } else {
                            /**
                             * The reference view's width is not fixed by its layout parameters,
                             * so its measured width is used instead.
                             */
                            refWidth = v.getMeasuredWidth();
                        }

                        // Example: reference width 400, widthRatio 0.5 and 20 px horizontal
                        // padding give a 180 px cap.
                        double refRatioWidth = refWidth * widthRatio;
                        refRatioWidth-=paddingWidth;

                        double refRatioHeight;
                        if (layoutParams.height > 0) {
                            refRatioHeight = layoutParams.height;
                            refRatioHeight*= heightRatio;
                            refRatioHeight-=paddingHeight;
                        } else {
                            /**
                             * (See previous note).
                             */
                            double refHeight = v.getMeasuredHeight();
                            refRatioHeight = refHeight * heightRatio;
                            refRatioHeight-=paddingHeight;
                        }

                        // The caps only ever shrink the available space; a non-positive cap, such
                        // as from a ratio of 0, leaves it unchanged.
                        if (refRatioWidth>0 && availableWidth>refRatioWidth) {
                            availableWidth = refRatioWidth;
                        }
                        if (refRatioHeight>0 && availableHeight>refRatioHeight) {
                            availableHeight = refRatioHeight;
                        }
                    }
                    // Only the nearest ancestor with the matching id is used, even when it has no
                    // layout params.
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d!=null) {
            if (useWidthForHeight && useHeightForWidth) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall through to default
                // measuring.
                if (iw>0 && ih>0) {
                    // Fits the drawable inside the available box using the smaller scale. Example:
                    // 100x50 in 300x300 gives min(3, 6) = 3, so 300x150 plus padding.
                    double ratio = Math.min(Math.abs(availableWidth/iw), Math.abs(availableHeight/ih));

                    // Adding 0.5 before truncating rounds non-negative sizes to the nearest pixel.
                    int newWidth = (int) (iw*ratio+0.5) + paddingWidth;
                    int newHeight = (int) (ih*ratio+0.5) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (useWidthForHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    /* Compute the ideal height based on the available width and the drawable's proportions */
                    double idealHeight = (availableWidth * intrinsicHeight / intrinsicWidth);

                    // Only the height is forced; the width spec passes through unchanged. Example:
                    // width 200 and a 100x50 drawable give height 100 plus padding.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int) (idealHeight + 0.5) + paddingHeight, View.MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (useHeightForWidth) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    /* Compute the ideal width based on the available height and the drawable's proportions */
                    double idealWidth = (availableHeight * intrinsicWidth / intrinsicHeight);

                    // Only the width is forced; the height spec passes through unchanged.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (idealWidth + 0.5) + paddingWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }

}
