/*
 * Empty activity that only calls the superclass onCreate and sets no content view.
 */
package com.zensatro;

import android.app.Activity;
import android.os.Bundle;

public class MoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
