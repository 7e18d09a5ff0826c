// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

/**
 * A general widget type named by a caller's (unused) list; it adds nothing to Widget.
 */
public abstract class BWidget extends Widget {
}
