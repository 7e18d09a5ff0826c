package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;

/**
 * Reads and writes an object's placement in the view it is shown in: the flat layout placement when
 * the object is in layout view, otherwise its model placement.
 */
public class LayoutModeling {

	public CoordinateSystem getCoords(ObjectInfo info) {
		return info.getLayoutView() ? info.getLayoutCoords() : info.getCoords();
	}

	public void setCoords(ObjectInfo info, CoordinateSystem cs) {
		if (info.getLayoutView())
			info.setLayoutCoords(cs);
		else
			info.setCoords(cs);
	}

	/** True for objects that take part in modelling: visible and not under a hidden parent. */
	public boolean isObjectEnabled(ObjectInfo info) {
		return info.isVisible() && !info.isHiddenByParent();
	}
}
