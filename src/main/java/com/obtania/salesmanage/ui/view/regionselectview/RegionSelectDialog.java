package com.obtania.salesmanage.ui.view.regionselectview;

import android.app.Activity;

/**
 * The region picker used by the add-customer and visit-record screens; RegionSelectDialog2 has the
 * whole API they call.
 */
public class RegionSelectDialog extends RegionSelectDialog2 {

    public RegionSelectDialog(Activity context, RegionLevel regionLevel) {
        super(context, regionLevel);
    }
}
