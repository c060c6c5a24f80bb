// Stand-in for the interface the data-binding compiler generates; the layouts here use no binding
// adapters, so it has no members.
package android.databinding;

public interface DataBindingComponent {
}
