// Stand-in for com.flipboard.bottomsheet.OnSheetDismissedListener (Flipboard's bottomsheet-core,
// not served by Maven Central).
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {

    /** Called after the sheet view was removed from the layout. */
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
