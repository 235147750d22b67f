/*
 * An ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a scaled
 * size of one of its ancestor views. The constructor reads the flags, reference id and ratios from
 * XML once. onMeasure first gets a content box from the spec sizes minus padding. It then shrinks
 * that box to the reference ancestor's scaled size. Finally it replaces one or both measure specs
 * with EXACTLY sizes taken from the drawable's intrinsic proportions, then hands them to
 * ImageView.onMeasure.
 */
package com.nordeto.vengaboysmusicalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean heightFollowsWidth;
  private final boolean widthFollowsHeight;
  /**
   * -1 means no reference view, and onMeasure then skips the ancestor search.
   */
  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
        defStyle, 0);
    // Bit 0 of the flags attribute makes height follow width and bit 1 makes width follow height.
    // With both bits set, the drawable is fitted inside the available box.
    heightFollowsWidth = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & (1 << 0)) == 1 << 0;
    widthFollowsHeight = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & (1 << 1)) == 1 << 1;
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    final int verticalPadding = getPaddingTop() + getPaddingBottom();
    // These are content sizes, so padding is taken out here and added back when the specs are
    // rebuilt. The spec size is used whatever the spec mode is.
    double maxHeight = heightSize - verticalPadding;
    double maxWidth = widthSize - horizontalPadding;
    // The ancestor cap only applies when an id is set and at least one ratio differs from 1. With
    // both ratios at 1 the reference view is ignored.
    if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
      ViewParent viewParent = getParent();
      View refView = null;
      // Walks up from the parent; refView ends null when no ancestor view has the id.
      while ((refView = (viewParent instanceof View) ? (View) viewParent : null) != null) {
        if (refView.getId() == referenceViewId) {
          break;
        }
        viewParent = refView.getParent();
      }
      if (refView != null) {
        ViewGroup.LayoutParams layoutParams = refView.getLayoutParams();
        if (layoutParams != null) {
          // A positive fixed layout size wins. Otherwise (MATCH_PARENT, WRAP_CONTENT or 0) the
          // reference view's last measured size is used. Example: measured width 400, widthRatio
          // 0.5 and horizontal padding 20 give refWidth 180.
          double refWidth = (layoutParams.width > 0) ? layoutParams.width : refView.getMeasuredWidth();
          refWidth = refWidth * widthRatio - horizontalPadding;
          double refHeight = (layoutParams.height > 0) ? layoutParams.height : refView.getMeasuredHeight();
          refHeight = refHeight * heightRatio - verticalPadding;
          // The cap can only shrink the box. A non-positive result, such as when padding exceeds
          // the scaled size, leaves the box unchanged.
          if (refWidth > 0 && maxWidth > refWidth) {
            maxWidth = refWidth;
          }
          if (refHeight > 0 && maxHeight > refHeight) {
            maxHeight = refHeight;
          }
        }
      }
    }
    Drawable d = getDrawable();
    if (d != null) {
      // Fits the drawable inside both limits. Example: a box of 300x200 and a drawable of 100x50
      // give scaleX 3 and scaleY 4. The smaller, 3, yields 300x150 plus padding.
      if (heightFollowsWidth && widthFollowsHeight) {
        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();
        // Drawables with no intrinsic size, which report -1, fall back to default ImageView
        // measuring.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          // Math.abs keeps the scale non-negative even when padding makes the box negative.
          double scaleX = Math.abs(maxWidth / intrinsicWidth);
          double scaleY = Math.abs(maxHeight / intrinsicHeight);
          double scaleMin = Math.min(scaleX, scaleY);
          // Adding 0.5 before the int cast rounds a non-negative size to the nearest pixel.
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(
              (int) (intrinsicWidth * scaleMin + 0.5) + horizontalPadding,
              MeasureSpec.EXACTLY);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(
              (int) (intrinsicHeight * scaleMin + 0.5) + verticalPadding,
              MeasureSpec.EXACTLY);
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (heightFollowsWidth) {
        double intrinsicWidth = d.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
          // The width spec is kept as given and only the height is forced. Example: maxWidth 300
          // and a 100x50 drawable give 150 plus vertical padding.
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(
              (int) ((maxWidth * d.getIntrinsicHeight()
                      / intrinsicWidth) + 0.5) + verticalPadding,
              MeasureSpec.EXACTLY);
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (widthFollowsHeight) {
        double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          // Mirror of the case above. Example: maxHeight 200 and a 100x50 drawable give a width of
          // 400 plus horizontal padding.
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(
              (int) ((maxHeight * d.getIntrinsicWidth()
                      / intrinsicHeight) + 0.5) + horizontalPadding,
              MeasureSpec.EXACTLY);
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // With no flag set the view measures like a plain ImageView, although the reference cap
        // was still computed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
