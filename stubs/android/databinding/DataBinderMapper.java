// Stand-in for the mapper the data-binding compiler generates; ViewDataBinding reads only its
// TARGET_MIN_SDK (the bindings here are made by their own bind(), not through DataBindingUtil).
package android.databinding;

class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
