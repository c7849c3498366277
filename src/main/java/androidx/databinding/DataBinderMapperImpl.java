/*
 * Supplies the one mapper that DataBindingUtil consults, merging in the app's own layout mapper at
 * construction so every layout lookup goes through it.
 */
package androidx.databinding;

/**
 * DataBindingUtil does {@code new androidx.databinding.DataBinderMapperImpl()} in its static
 * initialiser; the data-binding compiler normally writes this class. It registers the app's mapper,
 * which brings the base-adapters mapper in through collectDependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new app.databinding.LedDataBinderMapper());
  }
}
