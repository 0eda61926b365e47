/*
 * Checks that LegendNameAdapter shows a legend name with its icon in the open drop-down, but only
 * the name in the closed spinner.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.mic.terremoto.R;

@RunWith(RobolectricTestRunner.class)
public class LegendNameAdapterTest {
    @Test
    public void dropDownShowsNameAndIconClosedSpinnerNameOnly() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        LegendNameAdapter adapter = new LegendNameAdapter(context, R.layout.name_adapter_short, new String[]{"rosso", "verde"});

        // Position 1 is "verde", whose drop-down row must show the leg_verde drawable next to the
        // name.
        View row = adapter.getDropDownView(1, null, parent);
        assertEquals("verde", ((TextView) row.findViewById(R.id.textViewHeader)).getText().toString());
        ImageView icon = row.findViewById(R.id.imageView);
        assertEquals(R.drawable.leg_verde, shadowOf(icon.getDrawable()).getCreatedFromResId());

        View closed = adapter.getView(0, null, parent);
        assertEquals("rosso", ((TextView) closed.findViewById(R.id.textViewHeader)).getText().toString());
        // The closed view is built from a layout without an ImageView, so the lookup gives null.
        assertNull(closed.findViewById(R.id.imageView));
    }
}
