/*
 * Applies a color tint to the image as a color filter, taken either from the imageTint attribute
 * or from code, and picks the color that matches the view's current drawable state. The
 * constructors read the attribute, drawableStateChanged refreshes the filter when the tint list is
 * stateful, and setSupportImageTintList replaces both the list and the mode.
 */
package com.mivorio.dev546104.app960205;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN paints the tint color over the image while keeping the image's alpha, so the shape
     * stays and the colors change.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void updateTint() {
        if (this.tintList != null) {
            // If no state in the list matches, the color falls back to 0, which is fully
            // transparent.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
                int resourceId = styledAttributes.getResourceId(R.styleable.TintableImageView_imageTint, 0);
                // When the attribute points at a resource, it is resolved through
                // AppCompatResources. A literal color value is read directly instead.
                this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : styledAttributes.getColorStateList(R.styleable.TintableImageView_imageTint);
                styledAttributes.recycle();
                updateTint();
            } catch (Resources.NotFoundException e) {
                // If the resource is missing, the view is left without a tint.
                return;
            }
        }
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        loadAttributes(context, attributeSet, defStyle);
    }

    public final void setSupportImageTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;
        if (this.tintList != null) {
            // This path invalidates the view so a tint changed from code is redrawn at once.
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
            return;
        }
        // A null list removes the filter. The mode is still stored for any later list.
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has only one color, so it doesn't need to be recomputed on a state
        // change.
        if (this.tintList != null && this.tintList.isStateful()) {
            updateTint();
        }
    }
}
