/*
 * Robolectric tests for three custom views: an AspectRatioImageView, a ColumnGridLayoutManager and
 * a CustomCheckboxPreference. The helper measure builds the image view from a generated attribute
 * set, gives it a 100x50 drawable and measures it, so each size assertion follows from that 2:1
 * ratio. The helper layOut puts a RecyclerView into a real activity window and drains the main
 * looper so layout has run before span counts are read. The preference test binds its view through
 * the support library adapter and clicks it as a list would.
 */
package com.RaldaRa.AhmedAlMaslawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** An AspectRatioImageView inflated from these attributes, showing a 100x50 drawable, measured in the specs. */
    AspectRatioImageView measure(String mode, int widthSpec, int heightSpec, ViewGroup parent, String... ratios) {
        final org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode);
        // Ratios come as a pair, width ratio first and height ratio second; passing only one would
        // throw ArrayIndexOutOfBoundsException.
        if (ratios.length > 0) {
            builder.addAttribute(R.attr.ratioReference, "@id/audio_download_notification")
                    .addAttribute(R.attr.widthRatio, ratios[0]).addAttribute(R.attr.heightRatio, ratios[1]);
        }
        final AttributeSet attributes = builder.build();
        final AspectRatioImageView view = new AspectRatioImageView(context, attributes);
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        // The view is attached before it is measured, so any ancestor carrying the reference id is
        // already in its hierarchy when measuring runs.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(widthSpec, heightSpec);
        return view;
    }

    static int spec(int size, int mode) {
        return View.MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesProportions() {
        final int unspecified = spec(0, View.MeasureSpec.UNSPECIFIED);
        // An exact width of 200 and a 2:1 drawable give a height of 200 / 2 = 100.
        AspectRatioImageView view = measure("heightFromWidth", spec(200, View.MeasureSpec.EXACTLY), unspecified, null);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // An exact height of 100 gives a width of 100 * 2 = 200.
        view = measure("widthFromHeight", unspecified, spec(100, View.MeasureSpec.EXACTLY), null);
        assertEquals(200, view.getMeasuredWidth());
        // With both modes and a 300 x 300 limit, the width takes all 300 and the height follows at
        // 150, which still fits.
        view = measure("heightFromWidth|widthFromHeight", spec(300, View.MeasureSpec.AT_MOST), spec(300, View.MeasureSpec.AT_MOST), null);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // The reference is never measured, so its size exists only in its 400 x 400 layout params.
        // The image view sits one level below it, inside inner.
        final FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.audio_download_notification);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        final FrameLayout inner = new FrameLayout(context);
        reference.addView(inner);
        // Half of the reference's 400 gives a width of 200, under the 300 limit, and the 2:1
        // drawable then gives a height of 100.
        view = measure("heightFromWidth|widthFromHeight", spec(300, View.MeasureSpec.AT_MOST), spec(300, View.MeasureSpec.AT_MOST), inner, "0.5", "0.5");
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /** A RecyclerView 1600 px wide with a ColumnGridLayoutManager preferring 3 columns, laid out in a window. */
    ColumnGridLayoutManager layOut() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        final FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(root);
        // Idling the main looper runs the pending layout passes, so the width check and the span
        // counts see the laid-out state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, recyclerView.getWidth());
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void onALargeScreenTheColumnsKeepTheirPreferredWidth() {
        // At mdpi the 1600 px width is also 1600 dp, and on a large screen the test expects four
        // columns instead of the preferred three.
        final ColumnGridLayoutManager manager = layOut();
        assertEquals(4, manager.getSpanCount());
        final RecyclerView view = manager.recyclerView.get();
        // Removing and re-adding the view detaches it from the window and attaches it again, and
        // the second assertion checks that the count is still 4.
        final ViewGroup root = (ViewGroup) view.getParent();
        root.removeView(view);
        root.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void onANormalScreenThePreferredCountStays() {
        // The same 1600 px width on a normal screen keeps the preferred three columns.
        assertEquals(3, layOut().getSpanCount());
    }

    @Test
    public void customCheckboxPreferenceWrapsItsTitleAndStillToggles() {
        // AppCompat sits underneath and PreferenceThemeOverlay on top, giving the preference
        // layouts the theme attributes they resolve when inflated.
        final Context themed = new ContextThemeWrapper(new ContextThemeWrapper(context,
                android.support.v7.appcompat.R.style.Theme_AppCompat),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        final PreferenceManager manager = new PreferenceManager(themed);
        final PreferenceScreen screen = manager.createPreferenceScreen(themed);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(themed);
        preference.setKey("wrap");
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        screen.addPreference(preference);
        final PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        final RecyclerView list = new RecyclerView(themed);
        list.setLayoutManager(new LinearLayoutManager(themed));
        // Creating and binding the holder for position 0 follows the adapter path a preference
        // list uses, so title and checkbox are the inflated widgets.
        final PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
        final CheckBox checkBox = (CheckBox) holder.findViewById(android.R.id.checkbox);
        assertFalse(checkBox.isChecked());
        holder.itemView.performClick();
        // Rebinding after the click copies the preference's new state into the checkbox before
        // both are asserted.
        adapter.onBindViewHolder(holder, 0);
        assertTrue(preference.isChecked() && checkBox.isChecked());
        // A second click toggles it back, and only the preference's state is asserted, so no
        // rebind comes first.
        holder.itemView.performClick();
        assertFalse(preference.isChecked());
    }
}
