package brinetro.translators.step.exporter;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the 3D geometric representation context every shape representation refers to: millimetre
 * lengths, radian plane angles, steradian solid angles and the export tolerance as the distance
 * uncertainty.
 */
class GeometricContextExporter {
	private GeometricContextExporter() {
	}

	/** Returns the id of the context. */
	static int writeGeometricContext(PrintWriter out, AtomicInteger entityId, double tolerance) {
		STEPWriter w = new STEPWriter(out, entityId);
		int length = w.add("(LENGTH_UNIT()NAMED_UNIT(*)SI_UNIT(.MILLI.,.METRE.))");
		int angle = w.add("(NAMED_UNIT(*)PLANE_ANGLE_UNIT()SI_UNIT($,.RADIAN.))");
		int solidAngle = w.add("(NAMED_UNIT(*)SI_UNIT($,.STERADIAN.)SOLID_ANGLE_UNIT())");
		double tol = tolerance > 0 ? tolerance : 0.01;
		int uncertainty = w.add("UNCERTAINTY_MEASURE_WITH_UNIT(LENGTH_MEASURE(" + STEPWriter.num(tol) + "),#" + length
				+ ",'distance_accuracy_value','confusion accuracy')");
		return w.add("(GEOMETRIC_REPRESENTATION_CONTEXT(3)GLOBAL_UNCERTAINTY_ASSIGNED_CONTEXT((#" + uncertainty
				+ "))GLOBAL_UNIT_ASSIGNED_CONTEXT((#" + length + ",#" + angle + ",#" + solidAngle
				+ "))REPRESENTATION_CONTEXT('Context #1','3D Context with UNIT and UNCERTAINTY'))");
	}
}
