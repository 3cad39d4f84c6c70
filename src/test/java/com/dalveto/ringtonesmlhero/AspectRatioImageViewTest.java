/*
 * Measures AspectRatioImageView around a 100x50 drawable and checks the size it chooses for each
 * adjust flag and measure spec. The view helper builds the view from an attribute set, so
 * attribute parsing is covered too, and measure reports the result as a "WxH" string. The second
 * test adds a ratio-capping ancestor found by id, then repeats the measurement inside an attached
 * window that has no such ancestor.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void eachAdjustFlagSizesFromTheDrawablesRatio() {
        // A 100x50 drawable: 200 wide gives 100 high, 100 high gives 200 wide, and both fit it in 300x300.
        assertEquals("200x100", measure(view("width", null), exactly(200), atMost(1000)));
        // Adjusting height alone keeps the exact 100 and derives a width of 100 * 2 = 200, well
        // under the 1000 limit.
        assertEquals("200x100", measure(view("height", null), atMost(1000), exactly(100)));
        assertEquals("300x150", measure(view("width|height", null), atMost(300), atMost(300)));
        // With no adjust flag the exact specs are kept, so the 2:1 drawable does not change the
        // 300x300 box.
        assertEquals("300x300", measure(view(null, null), exactly(300), exactly(300)));
    }

    @Test
    public void theReferenceAncestorCapsTheAvailableSizeByItsRatios() {
        FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        // This is the id the referenceView attribute names in the helper. The ancestor is never
        // measured, so its 400x400 comes only from these layout params.
        reference.setId(android.R.id.content);
        outer.addView(reference, new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = view("width|height", "0.5");
        reference.addView(view);
        // Width capped at 400 * 0.5, height at 400 * 1.0: min(200 / 100, 400 / 50) = 2.
        assertEquals("200x100", measure(view, atMost(1000), atMost(1000)));

        // In a window with no such ancestor, the walk ends at the root and nothing is capped.
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        AspectRatioImageView uncapped = view("width|height", "0.5");
        root.addView(uncapped);
        // Attaching the root to a started activity's window puts the view in a live hierarchy that
        // still has no content-id ancestor.
        Robolectric.setupActivity(Activity.class).getWindowManager().addView(root, new WindowManager.LayoutParams());
        assertEquals("1000x500", measure(uncapped, atMost(1000), atMost(1000)));
    }

    private static AspectRatioImageView view(String adjust, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null) {
            attrs.addAttribute(R.attr.adjust, adjust);
        }
        // referenceView and widthRatio are always set together, so every view given a ratio looks
        // for the content id.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceView, "@android:id/content");
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }
}
