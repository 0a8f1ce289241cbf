/*
 * Measures AspectRatioImageView under AT_MOST specs with a 200x100 drawable, a 2:1 ratio. The
 * tests cover adjusting both sides, adjusting one side, and capping by an ancestor's size,
 * including an ancestor that cannot be found.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds the view from an attribute set, as layout inflation would. parentId and widthRatio
     * are added together, and only when a parentId is given.
     */
    private static AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST lets the view pick any size up to the bounds, so the measured result shows the
        // view's own ratio calculation.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheBox() {
        AspectRatioImageView view = view("width|height", null, null);
        // Within 400x300, a width of 400 needs a height of 200 at 2:1, which fits. A height of 300
        // would need a width of 600, which does not fit, so 400x200 is expected.
        measure(view, 400, 300);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void oneFlagDerivesTheOtherSideFromTheGivenOne() {
        AspectRatioImageView width = view("width", null, null);
        // Width 300 gives a height of 300 / 2 = 150, well under the 1000 bound.
        measure(width, 300, 1000);
        assertEquals(150, width.getMeasuredHeight());
        AspectRatioImageView height = view("height", null, null);
        // Height 150 gives a width of 150 * 2 = 300.
        measure(height, 1000, 150);
        assertEquals(300, height.getMeasuredWidth());
    }

    @Test
    public void anAncestorCapsTheSizeByItsRatio() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        AspectRatioImageView view = view("width|height", "@android:id/content", "0.5");
        parent.addView(view);
        parent.setLayoutParams(new FrameLayout.LayoutParams(200, 300));
        // The expected width of 100 is 0.5 of the parent's 200 layout width, and the 2:1 drawable
        // then gives a height of 50, even though the spec allows 400x300.
        measure(view, 400, 300);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorMissingUpToTheWindowLeavesTheSizeUncapped() {
        // No view with this id sits above the view on the way to the window, so no cap applies and
        // the full 400 width stays.
        AspectRatioImageView view = view("width|height", "@android:id/button1", "0.5");
        Robolectric.setupActivity(Activity.class).setContentView(view);
        measure(view, 400, 300);
        assertEquals(400, view.getMeasuredWidth());
    }
}
