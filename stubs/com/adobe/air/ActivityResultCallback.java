package com.adobe.air;

import android.content.Intent;

/**
 * Stand-in for the AIR runtime's ActivityResultCallback, which is on no registry.
 */
public interface ActivityResultCallback {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
