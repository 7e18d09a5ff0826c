/*
 * An empty marker interface in the view package, with no methods.
 */
package brinetro.view;

public interface ExperimentalGpuCanvasDrawer {
}
