/*
 * Pairs a photo's small preview bitmap with the URI of its full-size image.
 */
package com.velrevex.linergo.view;

import android.graphics.Bitmap;
import android.net.Uri;

public class QuittancePhoto {
	public Bitmap thumbnail;
	public Uri    fullsizePhotoUri;
}
