/*
 * Gives the data binding runtime the binding class for each layout it knows, checked against the
 * root view's tag. sLayouts turns a layout resource id into a local constant, and getDataBinder
 * switches on that constant. InnerBrLookup turns numeric binding ids into property names.
 * collectDependencies adds the mapper of the base adapters library, so the runtime can search it
 * as well.
 */
package app.databinding;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.fragment.FragmentEventBindingImpl;

import de.ralteto.rgbled.le.R;

import java.util.ArrayList;
import java.util.List;

public class LedDataBinderMapper extends DataBinderMapper {

  private static final int LAYOUT_FRAGMENTEVENT = 1;

  /**
   * Sized for its one entry; a layout id that is not listed reads back as 0, which the callers
   * treat as "not ours".
   */
  private static final SparseIntArray sLayouts = new SparseIntArray(1);

  static {
    sLayouts.put(R.layout.fragment_event, LAYOUT_FRAGMENTEVENT);
  }

  @Override
  public ViewDataBinding getDataBinder(final DataBindingComponent bindingComponent, final View view,
      final int layoutId) {
    final int localizedLayoutId = sLayouts.get(layoutId);
    // A zero result means the layout belongs to another mapper, and null lets the runtime try the
    // next one.
    if (localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch (localizedLayoutId) {
        case LAYOUT_FRAGMENTEVENT:
          // The tag must equal the exact string that getLayoutId maps back to the same layout; any
          // other tag on a known layout throws instead of returning null.
          if ("layout/fragment_event_0".equals(tag)) {
            return new FragmentEventBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_event is invalid. Received: " + tag);
      }
    }
    return null;
  }

  /**
   * For known layouts this only requires a tag on the first root view; every path returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(final DataBindingComponent bindingComponent, final View[] views,
      final int layoutId) {
    if (views == null || views.length == 0) {
      return null;
    }
    final int localizedLayoutId = sLayouts.get(layoutId);
    if (localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(final String tag) {
    return "layout/fragment_event_0".equals(tag) ? R.layout.fragment_event : 0;
  }

  @Override
  public String convertBrIdToString(final int localId) {
    // An id missing from sKeys gives null, as SparseArray.get does for absent keys.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    final ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {

    // The ids ModelRGB notifies and the rgb variable of FragmentEventBindingImpl.
    static final SparseArray<String> sKeys = new SparseArray<String>(14);

    static {
      // Id 0 is the "_all" name, so names for real properties start at 1.
      sKeys.put(0, "_all");
      sKeys.put(1, "colorRedValue");
      sKeys.put(2, "colorHexa");
      sKeys.put(3, "colorWarmWhiteValue");
      sKeys.put(4, "colorRed");
      sKeys.put(5, "colorGreen");
      sKeys.put(6, "colorBlueValue");
      sKeys.put(7, "colorColdWhite");
      sKeys.put(8, "colorColdWhiteValue");
      sKeys.put(9, "colorBlue");
      sKeys.put(10, "colorWarmWhite");
      sKeys.put(11, "colorHexaValue");
      sKeys.put(12, "colorGreenValue");
      sKeys.put(13, "rgb");
    }
  }
}
