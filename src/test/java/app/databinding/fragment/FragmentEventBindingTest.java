/*
 * Inflates the event fragment layout through data binding with a ModelRGB, then changes the
 * model's five colours. It checks that each text view shows its label followed by the value, which
 * shows the layout follows later model changes.
 */
package app.databinding.fragment;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import de.ralteto.rgbled.AppTestBase;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.pojo.ModelRGB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FragmentEventBindingTest extends AppTestBase {

    @Test
    public void colourTextsFollowTheBoundModel() {
        // The layout is inflated under the app theme so that the theme attributes it uses resolve.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FragmentEventBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.fragment_event, null, false);
        ModelRGB rgb = new ModelRGB();
        binding.setRgb(rgb);
        // Bindings are applied later by default; this runs them now so the text can be read.
        binding.executePendingBindings();
        TextView red = binding.getRoot().findViewById(R.id.tv_color1);
        assertEquals(context.getString(R.string.Red) + 0, red.getText().toString());
        rgb.setColorRed(10);
        rgb.setColorGreen(20);
        rgb.setColorBlue(30);
        rgb.setColorWarmWhite(40);
        rgb.setColorColdWhite(50);
        binding.executePendingBindings();
        int[] views = {R.id.tv_color1, R.id.tv_color2, R.id.tv_color3, R.id.tv_color4, R.id.tv_color5};
        int[] labels = {R.string.Red, R.string.Green, R.string.Blue, R.string.Warm_White, R.string.Cold_White};
        for (int i = 0; i < 5; i++) {
            TextView text = binding.getRoot().findViewById(views[i]);
            // The values were set from 10 to 50 in label order, so row i expects (i + 1) * 10; for
            // example, blue at i = 2 shows 30.
            assertEquals(context.getString(labels[i]) + (i + 1) * 10, text.getText().toString());
        }
    }
}
