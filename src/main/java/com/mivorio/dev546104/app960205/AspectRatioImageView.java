/*
 * Sizes an ImageView to follow its drawable's intrinsic aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the adjust bits, the ancestor id and
 * two ratios once from XML attributes. onMeasure starts from the spec sizes minus padding and
 * shrinks them to the ancestor cap. It then passes EXACTLY specs built from the drawable's ratio
 * to ImageView.onMeasure. With no drawable, no adjust bits or no positive intrinsic size, it uses
 * the incoming specs unchanged.
 */
package com.mivorio.dev546104.app960205;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustHeightToRatio, adjustWidthToRatio;
	private final int parentViewId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView (final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit set: 0x01 enables width adjustment and 0x02 height
		// adjustment. A value of 3 sets both, which fits the drawable inside the available box.
		adjustWidthToRatio = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		adjustHeightToRatio = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
		// -1 marks that no ancestor is set, and onMeasure then skips the ancestor cap.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1, and the ancestor cap applies only when at least one differs
		// from 1, so an ancestor id on its own has no effect.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		// The TypedArray goes back to a shared pool here, so every attribute read must come before
		// this call.
		a.recycle();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		// These sizes exclude padding; the padding is added back when the EXACTLY specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		double newWidth = maxWidth;
		double newHeight = maxHeight;
		
		// Limit the size to a ratio of the size of the ancestor with the given id
		if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// Walks up the parent chain to the first View whose id is parentViewId; a non-View
			// parent such as the view root ends the search with no cap.
			ViewParent parent = this.getParent();
			do
			{
				final View parentAsView = parent instanceof View ? (View) parent : null;
				if (parentAsView == null)
				{
					break;
				}
				else if (parentAsView.getId() == parentViewId)
				{
					final ViewGroup.LayoutParams layoutParams = parentAsView.getLayoutParams();
					if (layoutParams != null)
					{
						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's last
						// measured size. E.g. measured width 1000, widthRatio 0.5 and horizontal
						// padding 20 give a cap of 480.
						double newParentWidth =  layoutParams.width > 0 ? layoutParams.width : parentAsView.getMeasuredWidth();
						double newParentHeight =  layoutParams.height > 0 ? layoutParams.height : parentAsView.getMeasuredHeight();
						double maxParentWidth, maxParentHeight;
						
						newParentWidth = newParentWidth * widthRatio;
						newParentHeight = newParentHeight * heightRatio;
						maxParentWidth = newParentWidth - paddingWidth;
						maxParentHeight = newParentHeight - paddingHeight;
						
						// A non-positive cap, as from an ancestor not yet measured, is ignored,
						// and a cap can only lower the size, never raise it.
						if ((maxParentWidth > 0.0) && (newWidth > maxParentWidth))
						{
							newWidth = maxParentWidth;
						}
						if ((maxParentHeight > 0.0) && (newHeight > maxParentHeight))
						{
							newHeight = maxParentHeight;
						}
					}
					break;
				}
				else
				{
					parent = parentAsView.getParent();
				}
			}
			while (true);
		}
		
		final Drawable drawable = this.getDrawable();
		if (drawable != null)
		{
			final double drawableWidth, drawableHeight;
			if (adjustWidthToRatio && adjustHeightToRatio)
			{
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();
				if ((drawableWidth > 0.0) && (drawableHeight > 0.0))
				{
					final double scaleX = Math.abs(newWidth / drawableWidth);
					final double scaleY = Math.abs(newHeight / drawableHeight);
					// Taking the smaller scale fits the whole drawable inside the box. E.g. box
					// 400x300 and a 200x100 drawable give scales 2 and 3, so min 2 yields 400x200;
					// the added 0.5 rounds when the value is cast to int.
					final double drawableRatio = Math.min(scaleX, scaleY);
					maxWidth = (drawableWidth * drawableRatio) + 0.5;
					maxHeight = (drawableHeight * drawableRatio) + 0.5;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) maxWidth + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) maxHeight + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidthToRatio)
			{
				drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.0)
				{
					drawableHeight = drawable.getIntrinsicHeight();
					// Keeps the incoming width spec and derives the height, which maxWidth holds
					// here. E.g. box width 400 and a 200x100 drawable give ratio 0.5 and height
					// 200, plus vertical padding, as an EXACTLY spec.
					final double drawableRatio = drawableHeight / drawableWidth;
					maxWidth = (newWidth * drawableRatio) + 0.5;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) maxWidth + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeightToRatio)
			{
				drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.0)
				{
					drawableWidth = drawable.getIntrinsicWidth();
					// Mirror of the width case: keeps the height spec and derives the width, held
					// in maxHeight, as height times intrinsic width over intrinsic height.
					final double drawableRatio = drawableWidth / drawableHeight;
					maxHeight = (newHeight * drawableRatio) + 0.5;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) maxHeight + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
