/*
 * A LinearLayout that draws the bordered_layout_group drawable as its background from either
 * constructor and pads each child added through addView(View).
 */
package com.zensatro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Bordered inset container used to create a "grouped" look
 */
public class BorderedLayoutGroup extends LinearLayout {
    
    public BorderedLayoutGroup(Context context) {
        super(context);
        loadBorder();
    }
    
    public BorderedLayoutGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBorder();
    }
    
    private void loadBorder() {
        setBackgroundResource(R.drawable.bordered_layout_group);
    }
    
    @Override
    public void addView(View view)  {
        super.addView(view);
        if ( this.getChildCount() > 1 ) {
        }
        // Padding is in pixels and replaces whatever padding the child had; children added through
        // other addView overloads keep theirs.
        view.setPadding(23, 8, 8, 8);
    }

}
