/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic aspect ratio. The
 * cases cover the flags heightFollowsWidth, widthFollowsHeight or both, padding, a height cap
 * taken from a reference ancestor or the window root, and drawables without an intrinsic size.
 * Views are built from Robolectric attribute sets and measured directly with MeasureSpecs.
 */
package com.nordeto.vengaboysmusicalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Both flags together, in the attribute's flag syntax.
     */
    private static final String BOTH = "heightFollowsWidth|widthFollowsHeight";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void layoutCoverFollowsWidthCappedByRootHeight() {
        View root = LayoutInflater.from(context).inflate(R.layout.audio, new FrameLayout(context), false);
        View cover = root.findViewById(R.id.cover);
        // The root's size measured in the first pass caps the cover at 0.4 * 600 in the next.
        root.measure(exactly(400), exactly(600));
        root.measure(exactly(400), exactly(600));
        // Both sides end at 240, so the cap limits the width as well as the height.
        assertSize(cover, 240, 240);
    }

    @Test
    public void bothFlagsFitDrawableInsideBox() {
        AspectRatioImageView view = view(BOTH, Robolectric.buildAttributeSet());
        view.setPadding(5, 5, 5, 5);
        view.setImageDrawable(shape(4, 7));
        view.measure(atMost(300), atMost(200));
        // The content box is 290x190. A 4:7 drawable fits by height: 190 * 4 / 7 ≈ 108.6 rounds to
        // 109, plus 10 of padding gives 119 wide, and the height takes the whole 200.
        assertSize(view, 119, 200);
        view.setImageDrawable(shape(7, 4));
        view.measure(atMost(300), atMost(200));
        // Turned to 7:4, it fits by width instead: 290 * 4 / 7 ≈ 165.7 rounds to 166, plus 10
        // gives 176, with the full 300 wide.
        assertSize(view, 300, 176);
    }

    @Test
    public void referenceAncestorCapsHeight() {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.audio_root);
        // Only these layout params give the reference a size; it is never measured itself.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(context);
        reference.addView(parent);
        AspectRatioImageView view = view("widthFollowsHeight", Robolectric.buildAttributeSet()
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.referenceViewId, "@id/audio_root"));
        parent.addView(view);
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(shape(3, 7));
        view.measure(atMost(1000), exactly(500));
        // The cap is 0.5 * 300 = 150. Less 20 of padding leaves 130, and 130 * 3 / 7 ≈ 55.7 rounds
        // to 56, plus 20 gives 76. The height stays 500 because its spec is EXACTLY.
        assertSize(view, 76, 500);

        // Attached to a window, with no ancestor of that id: the walk ends at the window's root.
        parent.removeView(view);
        reference.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(reference);
        parent.addView(view);
        view.measure(atMost(1000), exactly(500));
        // The full height now counts: 480 * 3 / 7 ≈ 205.7 rounds to 206, plus 20 gives 226, so the
        // window root does not cap it.
        assertSize(view, 226, 500);
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuredNormally() {
        for (String flags : new String[] {BOTH, "heightFollowsWidth", "widthFollowsHeight"}) {
            AspectRatioImageView view = view(flags, Robolectric.buildAttributeSet());
            // ColorDrawable reports -1 as its intrinsic size, so no ratio applies and the EXACTLY
            // specs decide.
            view.setImageDrawable(new ColorDrawable(0xff000000));
            view.measure(exactly(300), exactly(200));
            assertSize(view, 300, 200);
        }
    }

    private AspectRatioImageView view(String flags, AttributeSetBuilder attrs) {
        // The flags attribute is added here for every view, so callers pass a builder holding only
        // the other attributes.
        return new AspectRatioImageView(context, attrs.addAttribute(R.attr.flags, flags).build());
    }

    private static Drawable shape(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    private static void assertSize(View view, int width, int height) {
        // Compared as one "WxH" string, so a failure shows both dimensions at once.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }
}
