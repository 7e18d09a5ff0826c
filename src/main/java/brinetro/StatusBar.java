/*
 * Holds one line of status text and draws it in dark grey near the bottom-left corner of a
 * SceneViewer. The vector and bounds fields are public for callers, but render reads only text and
 * the viewer's bounds.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.awt.Color;
import java.awt.Rectangle;

public class StatusBar {

	public String text;
	private Vec3 move;
	public Vec3 start;
	public Vec3 end;
	public Vec3 referencePoint;
	public BoundingBox selectionBounds;
	public BoundingBox selectionBounds2;
	public String debug = "";

	public StatusBar() {
	}
	
	public StatusBar(String text) {
		//onscreen text
		this.text = text;
	}

	public void render(SceneViewer viewer) {
		// A null text draws nothing, while an empty string still goes through drawString.
		if (text==null) return;
		Camera cam = viewer.getCamera();
		Scene sc = viewer.getScene();
		
		
		Rectangle screenBounds = viewer.getBounds();
		double frontMost = 999999;
		double backMost = 0;
		double objectScreenHeight = backMost-frontMost;
		
		Color grey = new Color(50,50,50);
		int xLoc = 12;
		// The text starts 12 pixels from the left, 15 pixels above the viewer's bottom edge.
		int yLoc = screenBounds.height-15;
		viewer.drawString(""+text, xLoc, yLoc, grey);
		return;
	}

	public void keyEvent() {
		return;
	}

}
