package androidx.databinding;

/**
 * ViewDataBinding and DataBindingUtil name this type, but databinding-runtime 9.0.0 does not ship
 * it (the data-binding compiler normally writes it). No binding of this app needs any component.
 */
public interface DataBindingComponent {
}
