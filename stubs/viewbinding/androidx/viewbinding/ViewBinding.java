// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves:
// only the member that ActivityMainBinding uses.
package androidx.viewbinding;

import android.view.View;

/** A binding of a layout's views. */
public interface ViewBinding {
    View getRoot();
}
