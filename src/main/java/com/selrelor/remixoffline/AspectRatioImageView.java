/*
 * Sizes an image view from its drawable's aspect ratio and can bound that size by an ancestor
 * view. The constructor reads XML attributes once into final fields. onMeasure first works out the
 * largest content width and height from the incoming specs minus padding. It may shrink those
 * bounds by a scaled size of the ancestor with the configured id. It then turns the drawable's
 * intrinsic ratio into EXACTLY specs for the superclass, or falls back to the default measurement.
 */
package com.selrelor.remixoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally limited by
 * the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView
{

    
    //
    // Members
    // 
    
    private final boolean adjustWidthToRatio;
    /**
     * Both flags come from the same adjustToRatio attribute; with neither set, onMeasure behaves
     * like a plain ImageView.
     */
    private final boolean adjustHeightToRatio;
    
    
    /**
     * Resource id of the ancestor to measure against, or -1 when the attribute is absent.
     */
    private final int parentViewId;
    /**
     * Multipliers applied to the ancestor's size; both at 1 turns the ancestor check off entirely.
     */
    private final double parentWidthFactor, parentHeightFactor;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so only the XML attributes and theme supply values.
        this(context, attrs, 0);
    }
    
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The returned array must be recycled once all attributes are read, which happens at the
        // end of the constructor.
        TypedArray typedAttrs = context.obtainStyledAttributes(
                attrs, 
                R.styleable.AspectRatioImageView, 
                defStyle, 
                0);
        
        // adjustToRatio is a bit mask: 1 adjusts to width, 2 to height, and 3 to both.
        adjustWidthToRatio = (typedAttrs.getInt(R.styleable.AspectRatioImageView_adjustToRatio, 0) & 1) == 1;
        adjustHeightToRatio = (typedAttrs.getInt(R.styleable.AspectRatioImageView_adjustToRatio, 0) & 2) == 2;
        
        
        
        // The -1 default doubles as the "no ancestor" marker tested in onMeasure.
        parentViewId = typedAttrs.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        
        // A default of 1 means an unset factor leaves the ancestor's size unscaled.
        parentWidthFactor = typedAttrs.getFloat(R.styleable.AspectRatioImageView_parentWidthFactor, 1);
        parentHeightFactor = typedAttrs.getFloat(R.styleable.AspectRatioImageView_parentHeightFactor, 1);
        
        
        // Recycled only after every read; any access to typedAttrs after this line is invalid.
        typedAttrs.recycle();
        
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        
        
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();
        // Content-area bounds. A spec size of 0 gives a zero content size when both dimensions are
        // adjusted.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
        
        // check parent size
        
        if (parentViewId != -1 && (parentWidthFactor != 1 || parentHeightFactor != 1))
        {
            // Ancestors are read while this view is being measured, so their measured sizes may
            // still be from the previous pass or 0.
            ViewParent p = getParent();
            View v = null;
            
            // Walks up the ancestors to the one with parentViewId, stopping at the first parent that is
            // no View (the window's root). If none matches, the spec sizes stay the bounds.
            while((v = (p instanceof View)?(View) p:null) != null)
            {
                
                if (v.getId() == parentViewId)
                {
                    final ViewGroup.LayoutParams pp = v.getLayoutParams();
                    
                    if (pp != null)
                    {
                        
                        // A positive layout width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead. Example: a measured width of 400 with factor 0.5 and padding 20
                        // gives 180.
                        final int w = (pp.width > 0)?pp.width:v.getMeasuredWidth();
                        
                        final double parentWidthToUse = (w) * parentWidthFactor - widthPadding;
                        
                        
                        // The height follows the same rule as the width: an explicit layout height
                        // first, else the measured height, scaled and reduced by padding.
                        final double parentHeightToUse = (pp.height > 0)?pp.height*parentHeightFactor - heightPadding:v.getMeasuredHeight()*parentHeightFactor - heightPadding;

                        // The ancestor can only tighten the bounds. A non-positive result, such as
                        // from an unmeasured ancestor, is ignored.
                        if (parentWidthToUse > 0 && maxWidth > parentWidthToUse) maxWidth = parentWidthToUse;
                        if (parentHeightToUse > 0 && maxHeight > parentHeightToUse) maxHeight = parentHeightToUse;
                    }
                    
                    // Stops at the first matching ancestor even when it has no layout params,
                    // leaving the bounds unchanged.
                    break;
                }
                
                p = v.getParent();
            }
        }

        
        final Drawable d = getDrawable();
        
        if (d == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);   
        }
        else
        {
            if (adjustWidthToRatio && adjustHeightToRatio)
            {
                
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so no ratio exists and the
                // default measurement is used.
                if (dw <= 0 || dh <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller scale makes the image fit both bounds. Example: a 200x100 drawable
                // in 300x300 gives min(1.5, 3) = 1.5, so the content is 300x150 before padding is
                // added back.
                final double s = Math.min(
                        Math.abs(maxWidth/dw), 
                        Math.abs(maxHeight/dh)
                        );

                // Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY makes the
                // superclass accept these sizes as given.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                                (int) ((s * dw) + 0.5F) + widthPadding, 
                                MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec(
                                (int) ((s * dh) + 0.5F) + heightPadding, 
                                MeasureSpec.EXACTLY));

            }

            
            else if (adjustWidthToRatio)
            {
                
                final double dw = d.getIntrinsicWidth();
                
                if (dw <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                // The incoming width spec is kept and only the height is derived. Example:
                // maxWidth 300 with a 200x100 drawable gives height 150 plus vertical padding.
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                                (int) ((maxWidth * d.getIntrinsicHeight() / dw) + 0.5F) + heightPadding,
                                MeasureSpec.EXACTLY));

            }
            
            else if (adjustHeightToRatio)
            {
                
                final double dh = d.getIntrinsicHeight();
                
                if (dh <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                // Mirror of the width case: the incoming height spec is kept and the width is
                // derived from maxHeight.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                                (int) ((maxHeight * d.getIntrinsicWidth() / dh) + 0.5F) + widthPadding,
                                MeasureSpec.EXACTLY), 
                                heightMeasureSpec
                        );
                
            }
            else
            {
                // Reached when adjustToRatio is 0, so the drawable's ratio is not used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }  
    }

}
