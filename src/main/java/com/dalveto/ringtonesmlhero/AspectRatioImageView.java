/*
 * An ImageView that sizes itself to keep its drawable's proportions, optionally inside a box
 * capped by a scaled size of one ancestor view. The constructor reads the adjust mode, the
 * ancestor id and the two ratios once into final fields. Each onMeasure pass then works on the
 * content box (spec size minus padding). It first shrinks that box to the ancestor's size times
 * the ratios, then derives one or both dimensions from the drawable's intrinsic size. Finally it
 * hands exact specs, with padding added back, to ImageView's own measuring.
 */
package com.dalveto.ringtonesmlhero;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  /**
   * The ratios multiply the reference view's width and height. They are read as floats and stored
   * as doubles.
   */
  private final double widthRatio;
  private final double heightRatio;
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int referenceViewId;

  public AspectRatioImageView(final Context context, final AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defaultStyle)
  {
    super(context, attrs, defaultStyle);
    
    // The TypedArray is released at the end of the constructor, so every attribute must be read
    // before that point.
    final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

    // The adjust attribute is a bit set. 0x01 adjusts the width and 0x02 adjusts the height. With
    // both bits set, the drawable is fitted inside the available box.
    this.adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
    this.adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
    // NO_ID means there is no reference view. Both ratios default to 1.0, and the cap only applies
    // when at least one ratio differs from 1.0.
    this.referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_ID);
    this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    ta.recycle();
  }

  @Override
  protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec)
  {
    // Padding is taken off here so the ratios and the drawable fit the content area. It is added
    // back whenever an exact spec is built.
    final int PAD_WIDTH = getPaddingLeft() + getPaddingRight();
    final int PAD_HEIGHT = getPaddingTop() + getPaddingBottom();

    // The spec size is taken whatever the spec mode is. If the padding is larger than the size,
    // the value goes negative; the fitted case then gets a positive factor through Math.abs.
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - PAD_WIDTH;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - PAD_HEIGHT;
    // limit the available size by the scaled size of the referenced ancestor view
    if ((referenceViewId != NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
    {
      // Walks up the ancestors to the first one with a matching id. The search stops there even
      // when that view has no layout params, and at the window's root, whose parent is no View.
      View v = (getParent() instanceof View) ? (View)getParent() : null;
      while (v != null)
      {
        if (v.getId() == referenceViewId)
        {
          final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
          if (layoutParams != null)
          {
            int refWidth;
            
            // Only an explicit pixel size counts. MATCH_PARENT and WRAP_CONTENT are negative, so
            // they fall back to the measured size, which may come from an earlier layout pass.
            if (layoutParams.width > 0)
              refWidth = layoutParams.width;
            else
              refWidth = v.getMeasuredWidth();
            
            // Example: a reference width of 400, widthRatio 0.5 and 20 pixels of horizontal
            // padding give a maxWidth of 180.
            final double maxWidth = refWidth * widthRatio - PAD_WIDTH;
            final double maxHeight;
            
            if (layoutParams.height > 0)
              maxHeight = layoutParams.height * heightRatio - PAD_HEIGHT;
            else
              maxHeight = v.getMeasuredHeight() * heightRatio - PAD_HEIGHT;
            
            // The cap can only shrink the box, and a non-positive maximum is ignored.
            if ((maxWidth > 0) && (availableWidth > maxWidth))
              availableWidth = maxWidth;
            if ((maxHeight > 0) && (availableHeight > maxHeight))
              availableHeight = maxHeight;
          }
          break;
        }
        v = (v.getParent() instanceof View) ? (View)v.getParent() : null;
      }
    }
    
    final Drawable d = getDrawable();

    if (d != null)
    {
      if (adjustWidth && adjustHeight)
      {
        final double drawableWidth = d.getIntrinsicWidth();
        final double drawableHeight = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so they fall back to the spec as given.
        if ((drawableWidth > 0) && (drawableHeight > 0))
        {
          // The smaller scale factor lets both sides fit. Example: a 300x200 box and a 100x50
          // drawable give factors 3 and 4, so the result is 3, which gives 300x150.
          final double factor = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
          // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
          final int newWidth = (int)(drawableWidth * factor + 0.5);
          final int newHeight = (int)(drawableHeight * factor + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + PAD_WIDTH, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(newHeight + PAD_HEIGHT, MeasureSpec.EXACTLY));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (adjustWidth)
      {
        final double drawableWidth = d.getIntrinsicWidth();
        if (drawableWidth > 0)
        {
          // With only bit 0x01 set, the width spec is passed through and the height follows from
          // the available width. Example: a width of 200 and a 100x50 drawable give a height of
          // 100.
          final double scaledDrawableHeight = availableWidth * d.getIntrinsicHeight() / drawableWidth;
          final int newHeight = (int)(scaledDrawableHeight + 0.5);
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + PAD_HEIGHT, MeasureSpec.EXACTLY));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (adjustHeight)
      {
        final double drawableHeight = d.getIntrinsicHeight();
        if (drawableHeight > 0)
        {
          // This mirrors the width case. The height spec is kept, and the width is the available
          // height times the drawable's width-to-height ratio.
          final double scaledDrawableWidth = availableHeight * d.getIntrinsicWidth() / drawableHeight;
          final int newWidth = (int)(scaledDrawableWidth + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + PAD_WIDTH, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
