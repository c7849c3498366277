/*
 * Holds the views of the fragment_event layout as final fields, plus the one bound model, rgb, for
 * a subclass to bind. The constructor receives every view the subclass has already found and
 * stores it. setRgb is left abstract so the subclass can register for the model's changes and mark
 * what to refresh. setVariable lets generic code set rgb by its numeric id, 13, without knowing
 * this type.
 */
package app.databinding.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import de.ralteto.rgbled.pojo.ModelRGB;

/**
 * The views of fragment_event and its one variable, rgb (id 13). FragmentEventBindingImpl does the
 * binding.
 */
public abstract class FragmentEventBinding extends ViewDataBinding {

  /**
   * The root of the layout, which the subclass fills from binding slot 0.
   */
  @NonNull
  public final LinearLayout layoutMain;
  @NonNull
  public final LinearLayout colorShow;
  @NonNull
  public final RelativeLayout layoutColor;
  @NonNull
  public final LinearLayout layoutColor2;
  @NonNull
  public final LinearLayout layoutColor3;
  @NonNull
  public final LinearLayout layoutColor4;
  @NonNull
  public final LinearLayout layoutColor5;
  @NonNull
  public final LinearLayout layoutColorR;
  @NonNull
  public final LinearLayout lightningBar;
  @NonNull
  public final SeekBar seekBarColor1;
  @NonNull
  public final SeekBar seekBarColor2;
  @NonNull
  public final SeekBar seekBarColor3;
  @NonNull
  public final SeekBar seekBarColor4;
  @NonNull
  public final SeekBar seekBarColor5;
  @NonNull
  public final SeekBar seekBarLightning;
  @NonNull
  public final TextView tvChosenColor;
  @NonNull
  public final TextView redText;
  @NonNull
  public final TextView greenText;
  @NonNull
  public final TextView blueText;
  @NonNull
  public final TextView warmWhiteText;
  @NonNull
  public final TextView coldWhiteText;
  @NonNull
  public final TextView tvLightningBar;
  /**
   * Holds a Button, whose text shows the chosen stop time.
   */
  @NonNull
  public final Button tvStartTime;

  @Bindable
  protected ModelRGB mRgb;

  /**
   * localFieldCount is the number of observed model slots the base class allocates, and the
   * subclass passes 1 for rgb. The view arguments arrive in a fixed order that the subclass must
   * keep.
   */
  protected FragmentEventBinding(final DataBindingComponent bindingComponent, final View root,
      final int localFieldCount, final LinearLayout layoutMain, final LinearLayout colorShow,
      final RelativeLayout layoutColor, final LinearLayout layoutColor2,
      final LinearLayout layoutColor3, final LinearLayout layoutColor4,
      final LinearLayout layoutColor5, final LinearLayout layoutColorR,
      final LinearLayout lightningBar, final SeekBar seekBarColor1, final SeekBar seekBarColor2,
      final SeekBar seekBarColor3, final SeekBar seekBarColor4, final SeekBar seekBarColor5,
      final SeekBar seekBarLightning, final TextView tvChosenColor, final TextView redText,
      final TextView greenText, final TextView blueText, final TextView warmWhiteText,
      final TextView coldWhiteText, final TextView tvLightningBar, final Button tvStartTime) {
    super(bindingComponent, root, localFieldCount);
    this.layoutMain = layoutMain;
    this.colorShow = colorShow;
    this.layoutColor = layoutColor;
    this.layoutColor2 = layoutColor2;
    this.layoutColor3 = layoutColor3;
    this.layoutColor4 = layoutColor4;
    this.layoutColor5 = layoutColor5;
    this.layoutColorR = layoutColorR;
    this.lightningBar = lightningBar;
    this.seekBarColor1 = seekBarColor1;
    this.seekBarColor2 = seekBarColor2;
    this.seekBarColor3 = seekBarColor3;
    this.seekBarColor4 = seekBarColor4;
    this.seekBarColor5 = seekBarColor5;
    this.seekBarLightning = seekBarLightning;
    this.tvChosenColor = tvChosenColor;
    this.redText = redText;
    this.greenText = greenText;
    this.blueText = blueText;
    this.warmWhiteText = warmWhiteText;
    this.coldWhiteText = coldWhiteText;
    this.tvLightningBar = tvLightningBar;
    this.tvStartTime = tvStartTime;
  }

  /**
   * Implementations store the model in mRgb so that getRgb returns it.
   */
  public abstract void setRgb(@Nullable ModelRGB rgb);

  @Nullable
  public ModelRGB getRgb() {
    // Null until setRgb has run, or after setRgb is called with null.
    return mRgb;
  }

  /**
   * Returns true only for id 13, after handing the value to setRgb. Any other id returns false, so
   * the caller knows the variable is not part of this layout. For id 13, a value that is not a
   * ModelRGB fails the cast, while null passes through.
   */
  @Override
  public boolean setVariable(final int variableId, @Nullable final Object variable) {
    // 13 is the rgb variable.
    if (variableId == 13) {
      setRgb((ModelRGB) variable);
      return true;
    }
    return false;
  }
}
