/*
 * Callback contract whose one method hands an implementer a File.
 */
package com.syveno.v2.photo.interfaces;

import java.io.File;

public interface IPhotoTakenListener{
	public void onPhotoTaken(File file);
}
