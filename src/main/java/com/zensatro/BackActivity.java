package com.zensatro;

import android.app.Activity;
import android.os.Bundle;

/**
 * onCreate sets no content view, so this activity shows nothing.
 */
public class BackActivity extends Activity {
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
}
