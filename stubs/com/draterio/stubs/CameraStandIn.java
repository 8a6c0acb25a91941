/*
 * STAND-IN for the device's camera app, which can't be had here: it answers an
 * ACTION_IMAGE_CAPTURE request by writing a plain picture to the EXTRA_OUTPUT uri the app handed
 * in (its FileProvider uri), as a camera app does.
 */
package com.draterio.stubs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

public final class CameraStandIn {

	private CameraStandIn() {
	}

	/** Takes a width x height photo for the request and returns the camera's result data. */
	public static Intent takePhoto(Context context, Intent request, int width, int height) throws IOException {
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(90, 140, 60));
		try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new Intent();
	}
}
