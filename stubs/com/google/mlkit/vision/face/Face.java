// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (face detection, served by no registry): a detected face, by its bounding box in the image's pixels.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face
{
	private final Rect boundingBox;

	public Face(Rect boundingBox) { this.boundingBox = boundingBox; }

	public Rect getBoundingBox() { return boundingBox; }
}
