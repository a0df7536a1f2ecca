/*
 * Adds nothing to NineGridLayout beyond two constructors that pass the context and XML attributes
 * to the superclass.
 */
package com.lz.keji.kq.support.utils.widget.ninegridview;

import android.content.Context;
import android.util.AttributeSet;

public class NineGridShowLayout extends NineGridLayout {


    public NineGridShowLayout(Context context) {
        super(context);
    }

    public NineGridShowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
