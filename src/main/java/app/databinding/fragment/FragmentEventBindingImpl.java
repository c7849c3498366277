/*
 * Keeps five TextViews of fragment_event in step with a ModelRGB by recording in a bit set which
 * of its properties changed. setRgb and the model's property callbacks only set bits and ask for a
 * rebind. executeBindings later takes and clears the bits under the object lock, calls just the
 * getters whose bits are set, and pushes those strings into the texts. The constructor calls
 * invalidateAll, so the first pass always refreshes every text. The bit meanings must stay
 * consistent across onRgbFieldChanged, invalidateAll and the masks in executeBindings.
 */
package app.databinding.fragment;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.pojo.ModelRGB;

/**
 * Binds the five colour value strings of a ModelRGB into five TextViews of fragment_event.
 */
public class FragmentEventBindingImpl extends FragmentEventBinding {

  /**
   * Null because the layout has no included sub-layouts for mapBindings to resolve.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Read only by mapBindings, which uses it to place views that carry an id into the bindings
   * array.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // Maps view ids to slots in the bindings array. Slots 0–5 are filled without an entry here.
    // The 23 passed to mapBindings must stay one above the highest slot, 22.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.color_show, 6);
    sViewsWithIds.put(R.id.tv_chosen_color, 7);
    sViewsWithIds.put(R.id.layout_color, 8);
    sViewsWithIds.put(R.id.layout_colorR, 9);
    sViewsWithIds.put(R.id.seek_bar_color1, 10);
    sViewsWithIds.put(R.id.layout_color2, 11);
    sViewsWithIds.put(R.id.seek_bar_color2, 12);
    sViewsWithIds.put(R.id.layout_color3, 13);
    sViewsWithIds.put(R.id.seek_bar_color3, 14);
    sViewsWithIds.put(R.id.layout_color4, 15);
    sViewsWithIds.put(R.id.seek_bar_color4, 16);
    sViewsWithIds.put(R.id.layout_color5, 17);
    sViewsWithIds.put(R.id.seek_bar_color5, 18);
    sViewsWithIds.put(R.id.lightning_bar, 19);
    sViewsWithIds.put(R.id.tv_lightning_bar, 20);
    sViewsWithIds.put(R.id.seek_bar_lightning, 21);
    sViewsWithIds.put(R.id.tv_start_time, 22);
  }

  /**
   * Bits: 0x1 model object, 0x2 red, 0x4 green, 0x8 blue, 0x10 warm white, 0x20 cold white, 0x40
   * invalidate all. Starting at -1 sets every bit, so the first pass refreshes everything.
   */
  private long mDirtyFlags = -1L;

  /**
   * mapBindings walks the view tree once and returns 23 views indexed by slot, which the private
   * constructor then unpacks.
   */
  public FragmentEventBindingImpl(@Nullable final DataBindingComponent bindingComponent,
      @NonNull final View root) {
    this(bindingComponent, root,
        mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
  }

  private FragmentEventBindingImpl(final DataBindingComponent bindingComponent, final View root,
      final Object[] bindings) {
    // Argument order must match the superclass constructor, and each index decides which view a
    // parameter gets. For example, bindings[22] becomes the Button and bindings[1] the first
    // TextView.
    super(bindingComponent, root, 1, (LinearLayout) bindings[0], (LinearLayout) bindings[6],
        (RelativeLayout) bindings[8], (LinearLayout) bindings[11], (LinearLayout) bindings[13],
        (LinearLayout) bindings[15], (LinearLayout) bindings[17], (LinearLayout) bindings[9],
        (LinearLayout) bindings[19], (SeekBar) bindings[10], (SeekBar) bindings[12],
        (SeekBar) bindings[14], (SeekBar) bindings[16], (SeekBar) bindings[18],
        (SeekBar) bindings[21], (TextView) bindings[7], (TextView) bindings[1],
        (TextView) bindings[2], (TextView) bindings[3], (TextView) bindings[4],
        (TextView) bindings[5], (TextView) bindings[20], (Button) bindings[22]);
    // These six views are the ones mapBindings found by tag rather than by id, which is why only
    // they have their tags reset here.
    this.layoutMain.setTag(null);
    this.redText.setTag(null);
    this.greenText.setTag(null);
    this.blueText.setTag(null);
    this.warmWhiteText.setTag(null);
    this.coldWhiteText.setTag(null);
    // Attaches this binding to the root view, so the binding can be found again from that view.
    setRootTag(root);
    // Runs only after every field is assigned, because the pass it schedules reads them.
    invalidateAll();
  }

  // Marks the dirty bit belonging to the changed property of the bound model
  private boolean onRgbFieldChanged(final ModelRGB object, final int fieldId) {
    // The field ids are not in bit order: 1 → 0x2, 12 → 0x4, 6 → 0x8, 3 → 0x10, 8 → 0x20. Unknown
    // ids return false and leave the flags unchanged.
    if (fieldId == 0) {
      synchronized (this) {
        this.mDirtyFlags |= 0x1L;
      }
      return true;
    } else if (fieldId == 1) {
      synchronized (this) {
        this.mDirtyFlags |= 0x2L;
      }
      return true;
    } else if (fieldId == 12) {
      synchronized (this) {
        this.mDirtyFlags |= 0x4L;
      }
      return true;
    } else if (fieldId == 6) {
      synchronized (this) {
        this.mDirtyFlags |= 0x8L;
      }
      return true;
    } else if (fieldId == 3) {
      synchronized (this) {
        this.mDirtyFlags |= 0x10L;
      }
      return true;
    } else if (fieldId == 8) {
      synchronized (this) {
        this.mDirtyFlags |= 0x20L;
      }
      return true;
    }
    return false;
  }

  /**
   * Runs once per scheduled rebind, however many changes have merged into the flags since the last
   * pass.
   */
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      // The flags are read and cleared under the lock. Changes arriving during this pass set fresh
      // bits for the next one instead of being lost.
      dirtyFlags = this.mDirtyFlags;
      this.mDirtyFlags = 0;
    }
    java.lang.String colorGreenValueMRgbGet = null;
    java.lang.String colorBlueValueMRgbGet = null;
    java.lang.String colorColdWhiteValueMRgbGet = null;
    java.lang.String colorRedValueMRgbGet = null;
    java.lang.String colorWarmWhiteValueMRgbGet = null;
    // The local copy keeps the whole pass on one model, even if setRgb swaps the field in the
    // meantime.
    de.ralteto.rgbled.pojo.ModelRGB mRgb = this.mRgb;

    // 0x7f covers all seven bits, so any pending change enters the read block.
    if ((dirtyFlags & 0x7fL) != 0) {


      // Each mask is 0x1 | 0x40 plus one field bit. For example, green 0x45 = 0x1 + 0x4 + 0x40. A
      // new model or invalidateAll therefore refreshes every text, while a single field change
      // refreshes only its own.
      if ((dirtyFlags & 0x45L) != 0) {

        // With no model the value stays null and setText receives null.
        if (mRgb != null) {
          // read rgb.colorGreenValue
          colorGreenValueMRgbGet = mRgb.getColorGreenValue();
        }
      }
      if ((dirtyFlags & 0x49L) != 0) {

        if (mRgb != null) {
          // read rgb.colorBlueValue
          colorBlueValueMRgbGet = mRgb.getColorBlueValue();
        }
      }
      if ((dirtyFlags & 0x61L) != 0) {

        if (mRgb != null) {
          // read rgb.colorColdWhiteValue
          colorColdWhiteValueMRgbGet = mRgb.getColorColdWhiteValue();
        }
      }
      if ((dirtyFlags & 0x43L) != 0) {

        if (mRgb != null) {
          // read rgb.colorRedValue
          colorRedValueMRgbGet = mRgb.getColorRedValue();
        }
      }
      if ((dirtyFlags & 0x51L) != 0) {

        if (mRgb != null) {
          // read rgb.colorWarmWhiteValue
          colorWarmWhiteValueMRgbGet = mRgb.getColorWarmWhiteValue();
        }
      }
    }
    // The write masks repeat the read masks, so a text is set exactly when its value was just
    // read. For example, a field-6 event sets 0x8. Since 0x8 & 0x49 is nonzero, blue is read and
    // written, while 0x8 & 0x45 is 0 and green keeps its text.
    if ((dirtyFlags & 0x43L) != 0) {

      TextViewBindingAdapter.setText(this.redText, colorRedValueMRgbGet);
    }
    if ((dirtyFlags & 0x45L) != 0) {

      TextViewBindingAdapter.setText(this.greenText, colorGreenValueMRgbGet);
    }
    if ((dirtyFlags & 0x49L) != 0) {

      TextViewBindingAdapter.setText(this.blueText, colorBlueValueMRgbGet);
    }
    if ((dirtyFlags & 0x51L) != 0) {

      TextViewBindingAdapter.setText(this.warmWhiteText, colorWarmWhiteValueMRgbGet);
    }
    if ((dirtyFlags & 0x61L) != 0) {

      TextViewBindingAdapter.setText(this.coldWhiteText, colorColdWhiteValueMRgbGet);
    }
  }

  /**
   * Returns true from any setRgb, field change or invalidateAll until executeBindings clears the
   * flags.
   */
  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  public void invalidateAll() {
    synchronized (this) {
      // This assignment replaces any pending bits. Nothing is lost, because 0x40 is part of every
      // mask.
      mDirtyFlags = 0x40L;
    }
    requestRebind();
  }

  /**
   * setRgb only ever registers slot 0, so any other localFieldId returns false. A true result
   * makes the base class request a rebind.
   */
  @Override
  protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
    switch (localFieldId) {
      case 0:
        return onRgbFieldChanged((ModelRGB) object, fieldId);
    }
    return false;
  }

  /**
   * updateRegistration moves the listener from the previous model to the new one, so only the
   * current model's property events reach onFieldChange.
   */
  @Override
  public void setRgb(@Nullable final ModelRGB Rgb) {
    // Slot 0 must match localFieldId 0 in onFieldChange. Otherwise field events from the model are
    // ignored.
    updateRegistration(0, Rgb);
    this.mRgb = Rgb;
    synchronized (this) {
      // Bit 0x1 is in every mask, so a new model, or null, refreshes all five texts.
      mDirtyFlags |= 0x1L;
    }
    // Tells observers of this binding that its rgb property, id 13, changed.
    notifyPropertyChanged(13);
    // requestRebind defers executeBindings instead of running it here.
    super.requestRebind();
  }
}
