package brinetro.object;

/** Values of ObjectInfo.getType() marking special roles of scene objects (0 = an ordinary object). */
public class ObjectType {
	public static final int NOTCH_FEATURE = 1;
	public static final int NOTCH_FEATURE_PIE_CUT = 2;
	public static final int PIE_CUT_TUBE = 3;
	public static final int DEBUG_OBJECT = 4;
}
