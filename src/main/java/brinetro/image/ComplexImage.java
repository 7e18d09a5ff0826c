/*
 * Wraps one java.awt.Image, keeping the same reference it was given and never replacing it.
 */
package brinetro.image;

import java.awt.Image;

/** A rendered image. */
public class ComplexImage {
	private final Image image;

	public ComplexImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}
}
