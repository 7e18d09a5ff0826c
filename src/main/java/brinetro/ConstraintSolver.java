/*
 * Runs a background thread that keeps moving the objects joined by linear dimension objects toward
 * each dimension's target distance, XYZ offset or angle, then asks the window to redraw. The
 * constructor starts the thread. Each pass of run holds the scene's object list, applies
 * corrections, records how many it counted, then sleeps 100 ms while error stays above the
 * accuracy threshold and 800 ms otherwise. Distance and offset corrections move a sixth of the
 * remaining gap per pass, and angle corrections move half of it, so the objects settle over
 * several passes. The window is held only weakly, and once it is gone getWindow calls shutdown and
 * the loop stops.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.DimensionLinearObject;
import brinetro.object.Folder;
import brinetro.object.Mesh;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class ConstraintSolver implements Runnable {

	/**
	 * Held weakly so the solver thread does not keep a closed window reachable; a null from get is
	 * the signal to stop.
	 */
	private final WeakReference<ADSWindow> windowRef;
	/**
	 * Volatile so a shutdown called from another thread is seen by the loop at its next check.
	 */
	private volatile boolean running = true;
	private Thread solverThread;
	/**
	 * Guards creating and tearing down solverThread in start and shutdown.
	 */
	private final Object lock = new Object();
	/**
	 * Serializes fetching the scene with the parent-folder cache clearing in
	 * updateParentBooleanGeometry.
	 */
	private final Object sceneLock = new Object();
	/**
	 * Number of corrections counted in the most recent pass, or 0 when that pass found nothing to
	 * correct.
	 */
	private int resolvedState = 0;

	/**
	 * Starts the solver thread right away, so corrections begin as soon as the solver is built.
	 */
	public ConstraintSolver(ADSWindow window) {
		this.windowRef = new WeakReference<>(window);
		start();
	}

	/**
	 * Creates the thread only when none exists, so repeated calls do not start a second solver;
	 * does nothing once the window is gone.
	 */
	public void start() {
		synchronized(lock) {
			if (solverThread == null) {
				ADSWindow window = windowRef.get();
				if (window == null) return;
				solverThread = new Thread(this, "ConstraintSolver-" + window.getName());
				solverThread.start();
			}
		}
	}

	/**
	 * Any caller that finds the window collected also stops the solver, so run ends through this
	 * path as well.
	 */
	private ADSWindow getWindow() {
		ADSWindow window = windowRef.get();
		if (window == null) {
			shutdown();
			return null;
		}
		return window;
	}

	private Scene getScene() {
		ADSWindow window = getWindow();
		if (window == null) return null;
		synchronized (sceneLock) {
			return window.getScene();
		}
	}

	/**
	 * The redraw is posted to the Swing event thread, because Swing components are meant to be
	 * touched only there, not from the solver thread.
	 */
	private void updateWindowImage() {
		ADSWindow window = getWindow();
		if (window != null) {
			SwingUtilities.invokeLater(window::updateImage);
		}
	}

	@Override
	public void run() {
		// The scene is fetched once; every later pass works on this same scene object.
		Scene scene = getScene();
		if (scene == null) {
			shutdown();
			return;
		}

		// Threshold for the offset mode, and for choosing between the short and long sleep and
		// whether to redraw.
		double accuracy = 0.0001;
		while(running) {
			// Reset for each pass: the summed remaining error, whether any object moved, and the
			// count of corrections.
			double errorFactor = 0;
			boolean changesMade = false;
			int changes = 0;

			// Holding the scene's object list keeps the window from adding or removing objects
			// during the pass; the list's own methods take the same lock.
			synchronized(scene.getObjects()) {
				Vector<ObjectInfo> objects = scene.getObjects();
				for(int i = 0; i < objects.size(); i++) {
					ObjectInfo info = objects.elementAt(i);
					Object3D obj = info.getObject();

					// Only linear dimension objects drive corrections; every other object in the
					// list is skipped.
					if (obj instanceof DimensionLinearObject) {
						DimensionLinearObject dim = (DimensionLinearObject)obj;
						// The dimension gets its window and scene entry before any of its point or
						// normal queries below.
						dim.setWindow(getWindow());
						dim.setObjectInfo(info);
						double pointDistance = dim.getPointDistance();
						boolean aAnchor = dim.isAnchorToConnectedA();
						boolean bAnchor = dim.isAnchorToConnectedB();
						boolean xyzZero = dim.getTargetXDistance() == 0 && dim.getTargetYDistance() == 0 && dim.getTargetZDistance() == 0;
						double angle = dim.getAngle();
						double targetDistance = dim.getTargetDistance();

						Vec3 dimTargetA = dim.getTargetAPoint(info);
						Vec3 dimActualA = dim.getTranslatedAPoint(info);
						// When the stored A target point and the actual translated A point are
						// more than 0.001 apart, the connect mode is set again to its current
						// value; this counts toward resolvedState but moves nothing and sets no
						// redraw flag.
						if (dimTargetA != null && dimActualA != null) {
							double aDiff = dimTargetA.distance(dimActualA);
							if (Math.abs(aDiff) > 0.001) {
								dim.setAConnectMode(dim.getAConnectMode());
								changes++;
							}
						}

						Vec3 dimTargetB = dim.getTargetBPoint(info);
						Vec3 dimActualB = dim.getTranslatedBPoint(info);
						if (dimTargetB != null && dimActualB != null) {
							double bDiff = dimTargetB.distance(dimActualB);
							if (Math.abs(bDiff) > 0.001) {
								dim.setBConnectMode(dim.getBConnectMode());
								changes++;
							}
						}

						// Distance mode: a non-negative target that differs from the measured
						// distance by more than 0.001, no XYZ offset, and a negative angle.
						if (dim.getTargetDistance() >= 0 && !areSame(dim.getTargetDistance(), pointDistance) && xyzZero && angle < 0) {
							Vec3 aConstraintVector = dim.getTranslatedDimensionNormal(info);
							Vec3 bConstraintVector = dim.getTranslatedDimensionNormal(info);
							bConstraintVector = bConstraintVector.times(-1);
							double delta = pointDistance - dim.getTargetDistance();
							// Gaps between 0.001 and 0.01 pass the test above but move nothing
							// here. Example: measured 10, target 7 gives delta 3, so each moved
							// side shifts by 0.5 along the normal this pass, with A and B pushed
							// in opposite directions.
							if(Math.abs(delta) > 0.01) {
								aConstraintVector = aConstraintVector.times(delta/6);
								bConstraintVector = bConstraintVector.times(delta/6);
								errorFactor += Math.abs(delta);
								changes++;
								ObjectInfo aInfo = scene.getObjectById(dim.getAConnectObjectId());
								ObjectInfo bInfo = scene.getObjectById(dim.getBConnectObjectId());
								if (aInfo != null && bInfo != null) {

									// A is the anchor: only B and its descendants move, and A is
									// skipped if it appears among them.
									if (aAnchor) {
										Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(bInfo);
										decendants.addElement(bInfo);

										for (int c = 0; c < decendants.size(); c++) {
											ObjectInfo decendant = decendants.elementAt(c);

											if (decendant.getId() != aInfo.getId()) {
												// The adjusted coordinate system is installed with
												// setCoords, and cached meshes are cleared so the
												// object is drawn at its new place.
												CoordinateSystem bCs = decendant.getCoords().duplicate();

												Vec3 bOrigin = bCs.getOrigin();
												bOrigin.subtract(bConstraintVector);
												bCs.setOrigin(bOrigin);
												decendant.setCoords(bCs);
												decendant.clearCachedMeshes();
											}
										}
										changesMade = true;
									} else if (bAnchor) {
										Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(aInfo);
										decendants.addElement(aInfo);

										for (int c = 0; c < decendants.size(); c++) {
											ObjectInfo decendant = decendants.elementAt(c);

											if (decendant.getId() != bInfo.getId()) {
												CoordinateSystem aCs = decendant.getCoords().duplicate();

												Vec3 aOrigin = aCs.getOrigin();
												aOrigin.subtract(aConstraintVector);
												aCs.setOrigin(aOrigin);
												decendant.setCoords(aCs);
												decendant.clearCachedMeshes();
											}
										}
										changesMade = true;
									} else {
										Vector<ObjectInfo> decendants = aInfo.getDescendantChildren(aInfo);
										decendants.addElement(aInfo);

										for (int c = 0; c < decendants.size(); c++) {
											ObjectInfo decendant = decendants.elementAt(c);

											if (decendant.getId() != bInfo.getId()) {
												CoordinateSystem aCs = decendant.getCoords().duplicate();

												Vec3 aOrigin = aCs.getOrigin();
												aOrigin.subtract(aConstraintVector);
												aCs.setOrigin(aOrigin);
												decendant.setCoords(aCs);
												decendant.clearCachedMeshes();
											}
										}

										decendants.clear();
										decendants = bInfo.getDescendantChildren(bInfo);
										decendants.addElement(bInfo);

										for (int c = 0; c < decendants.size(); c++) {
											ObjectInfo decendant = decendants.elementAt(c);

											if (decendant.getId() != aInfo.getId()) {
												CoordinateSystem bCs = decendant.getCoords().duplicate();

												Vec3 bOrigin = bCs.getOrigin();
												bOrigin.subtract(bConstraintVector);
												bCs.setOrigin(bOrigin);
												decendant.setCoords(bCs);
												decendant.clearCachedMeshes();
											}
										}
										changesMade = true;
									}
									// After a move, any subtract folder holding either end must
									// rebuild its result, and the dimension's own cached geometry
									// is cleared.
									updateParentBooleanGeometry(aInfo);
									updateParentBooleanGeometry(bInfo);
									dim.setAConnectMode(dim.getAConnectMode());
									dim.setBConnectMode(dim.getBConnectMode());
									info.clearCachedMeshes();
								}
							}
						}

						// Offset mode: a negative target distance, a nonzero XYZ offset and a
						// negative angle. The goal point is the A point plus the offset turned
						// into A's axes, and B moves toward it.
						if (dim.getTargetDistance() < 0 && !xyzZero && angle < 0) {

							ObjectInfo aInfo = scene.getObjectById(dim.getAConnectObjectId());
							ObjectInfo bInfo = scene.getObjectById(dim.getBConnectObjectId());
							if (aInfo != null && bInfo != null) {

								// This branch runs when B is not anchored, which covers both an
								// anchored A and no anchor at all.
								if (!bAnchor) {
									CoordinateSystem aCs = aInfo.getCoords().duplicate();
									Vec3 workingPoint = dim.getTranslatedAPoint(info);
									Vec3 dimensionOffset = new Vec3(dim.getTargetXDistance(), dim.getTargetYDistance(), dim.getTargetZDistance());

									// With the origin zeroed, the matrix turns the offset from A's
									// local axes into scene axes without adding A's position.
									aCs.setOrigin(new Vec3(0,0,0));
									Mat4 aMat4 = aCs.duplicate().fromLocal();
									aMat4.transform(dimensionOffset);
									workingPoint.add(dimensionOffset);

									Vec3 currBPoint = dim.getTranslatedBPoint(info);
									double offset = workingPoint.distance(currBPoint);
									Vec3 offsetVector = new Vec3(workingPoint);
									offsetVector.subtract(currBPoint);
									offsetVector.normalize();

									// The gap is added to the pass error even when it is below
									// accuracy and nothing moves.
									errorFactor += Math.abs(offset);
									if (Math.abs(offset) > accuracy) {

										// The unit direction is scaled to a sixth of the gap.
										// Example: a gap of 0.6 moves B and its descendants by 0.1
										// this pass.
										offsetVector = offsetVector.times(offset/6);

										Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(bInfo);
										decendants.addElement(bInfo);

										for(int c = 0; c < decendants.size(); c++) {
											ObjectInfo decendant = decendants.elementAt(c);

											if (decendant.getId() != aInfo.getId()) {
												CoordinateSystem bCs = decendant.getCoords().duplicate();

												Vec3 bOrigin = bCs.getOrigin();
												bOrigin.add(offsetVector);
												bCs.setOrigin(bOrigin);
												decendant.setCoords(bCs);
												decendant.clearCachedMeshes();
											}
										}
										changesMade = true; changes++;
										updateParentBooleanGeometry(aInfo);
										updateParentBooleanGeometry(bInfo);
										dim.setAConnectMode(dim.getAConnectMode());
										dim.setBConnectMode(dim.getBConnectMode());
										info.clearCachedMeshes();
										dim.clearCachedMesh();
									}
								}

								// B is anchored: A moves toward the B point plus the offset turned
								// into B's axes, in the same steps as above.
								if (bAnchor) {
									CoordinateSystem bCs = bInfo.getCoords().duplicate();
									Vec3 workingPoint = dim.getTranslatedBPoint(info);
									Vec3 dimensionOffset = new Vec3(dim.getTargetXDistance(), dim.getTargetYDistance(), dim.getTargetZDistance());

									bCs.setOrigin(new Vec3(0,0,0));
									Mat4 bMat4 = bCs.duplicate().fromLocal();
									bMat4.transform(dimensionOffset);
									workingPoint.add(dimensionOffset);

									Vec3 currAPoint = dim.getTranslatedAPoint(info);
									double offset = workingPoint.distance(currAPoint);
									Vec3 offsetVector = new Vec3(workingPoint);
									offsetVector.subtract(currAPoint);
									offsetVector.normalize();

									errorFactor += Math.abs(offset);
									if (Math.abs(offset) > accuracy) {

										offsetVector = offsetVector.times(offset/6);

										Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(aInfo);
										decendants.addElement(aInfo);

										for(int c = 0; c < decendants.size(); c++) {
											ObjectInfo decendant = decendants.elementAt(c);

											if (decendant.getId() != bInfo.getId()) {
												CoordinateSystem aCs = decendant.getCoords().duplicate();

												Vec3 aOrigin = aCs.getOrigin();
												aOrigin.add(offsetVector);
												aCs.setOrigin(aOrigin);
												decendant.setCoords(aCs);
												decendant.clearCachedMeshes();
											}
										}
										changesMade = true; changes++;
										updateParentBooleanGeometry(aInfo);
										updateParentBooleanGeometry(bInfo);
										dim.setAConnectMode(dim.getAConnectMode());
										dim.setBConnectMode(dim.getBConnectMode());
										info.clearCachedMeshes();
										dim.clearCachedMesh();
									}
								}
							}
						}

						// Angle mode: a positive angle and a target distance that differs from the
						// measured one by more than 0.001. The goal is a point at targetDistance
						// in the XY plane at that angle, then shifted by the XYZ offset and turned
						// about X, then Y, then Z.
						if (dim.getTargetDistance() >= 0 && !areSame(dim.getTargetDistance(), pointDistance) && angle > 0) {

							ObjectInfo aInfo = scene.getObjectById(dim.getAConnectObjectId());
							ObjectInfo bInfo = scene.getObjectById(dim.getBConnectObjectId());
							if (aInfo != null && bInfo != null) {

								dim.getTranslatedDimensionNormal(info);
								Vec3 bConstraintVector = dim.getTranslatedDimensionNormal(info);
								bConstraintVector = bConstraintVector.times(-1);

								Vec3 targetLocation = new Vec3();
								targetLocation.x = targetDistance * Math.cos(Math.toRadians(angle));
								targetLocation.y = targetDistance * Math.sin(Math.toRadians(angle));
								targetLocation.z = 0;

								Mat4 distanceMat = Mat4.translation(dim.getTargetXDistance(), dim.getTargetYDistance(), dim.getTargetZDistance());
								distanceMat.transform(targetLocation);
								Mat4 rotXMat = Mat4.xrotation(Math.toRadians(dim.getAngleX()));
								rotXMat.transform(targetLocation);
								Mat4 rotYMat = Mat4.yrotation(Math.toRadians(dim.getAngleY()));
								rotYMat.transform(targetLocation);
								Mat4 rotZMat = Mat4.zrotation(Math.toRadians(dim.getAngleZ()));
								rotZMat.transform(targetLocation);

								CoordinateSystem aCs = aInfo.getCoords().duplicate();
								Vec3 aOrigin = new Vec3(aCs.getOrigin());

								CoordinateSystem bCs = bInfo.getCoords().duplicate();
								Vec3 bOrigin = new Vec3(bCs.getOrigin());

								// Mesh ends use their bounding-box centre; other objects use the
								// zero vector, so no centre correction applies to them.
								Vec3 aObjectCenter = new Vec3();
								if (aInfo.getObject() instanceof Mesh) {
									BoundingBox aBounds = aInfo.getBounds();
									aObjectCenter = aBounds.getCenter();
								}

								Vec3 bObjectCenter = new Vec3();
								if (bInfo.getObject() instanceof Mesh) {
									BoundingBox bBounds = bInfo.getBounds();
									bObjectCenter = bBounds.getCenter();
								}

								// Only an anchored end can trigger a move in this mode; with no
								// anchor nothing changes.
								boolean changeNeeded = false;
								if (aAnchor) {

									double rad = Math.toRadians(angle);
									targetLocation.x = targetDistance * Math.cos(rad);
									targetLocation.y = targetDistance * Math.sin(rad);
									targetLocation.z = 0;

									distanceMat.transform(targetLocation);
									rotXMat.transform(targetLocation);
									rotYMat.transform(targetLocation);
									rotZMat.transform(targetLocation);

									// The goal is made relative to B's centre, turned by A's
									// orientation alone, then placed at A's origin plus A's centre
									// and compared with B's origin.
									targetLocation.subtract(bObjectCenter);

									aCs.setOrigin(new Vec3(0,0,0));
									Mat4 aMat4 = aCs.duplicate().fromLocal();
									aMat4.transformDirection(targetLocation);

									targetLocation.add(aOrigin);
									targetLocation.add(aObjectCenter);

									// A goal within 0.01 of B's origin counts as already met.
									if (bOrigin.distance(targetLocation) > 0.01) {
										changeNeeded = true;
									}

								} else if (bAnchor) {

									double rad = Math.toRadians(angle);
									targetLocation.x = targetDistance * Math.cos(rad);
									targetLocation.y = targetDistance * Math.sin(rad);
									targetLocation.z = 0;

									distanceMat.transform(targetLocation);
									rotXMat.transform(targetLocation);
									rotYMat.transform(targetLocation);
									rotZMat.transform(targetLocation);

									targetLocation.subtract(aObjectCenter);

									bCs.setOrigin(new Vec3(0,0,0));
									Mat4 bMat4 = bCs.duplicate().fromLocal();
									bMat4.transformDirection(targetLocation);

									targetLocation.add(bOrigin);
									targetLocation.add(bObjectCenter);

									if (aOrigin.distance(targetLocation) > 0.01) {
										changeNeeded = true;
									}
								}

								// Each moved object is shifted by half the gap from the end's
								// origin to the goal, so the group moves together. Example: origin
								// (0,0,0) and goal (4,0,0) shift every moved object by (2,0,0).
								if (changeNeeded) {
									changes++;
									if (aAnchor) {

										Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(bInfo);
										decendants.addElement(bInfo);

										for(int c = 0; c < decendants.size(); c++) {
											ObjectInfo decendant = decendants.elementAt(c);

											if (decendant.getId() != aInfo.getId()) {
												CoordinateSystem bMidCs = decendant.getCoords().duplicate();
												Vec3 currPoint = bMidCs.getOrigin();
												Vec3 midPoint = bOrigin.midPoint(targetLocation);
												midPoint.subtract(bOrigin);
												midPoint.add(currPoint);
												bMidCs.setOrigin(midPoint);
												decendant.setCoords(bMidCs);
												decendant.clearCachedMeshes();
											}
										}
										changesMade = true;
									} else if (bAnchor) {

										Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(aInfo);
										decendants.addElement(aInfo);

										for(int c = 0; c < decendants.size(); c++) {
											ObjectInfo decendant = decendants.elementAt(c);

											if (decendant.getId() != bInfo.getId()) {
												CoordinateSystem aMidCs = decendant.getCoords().duplicate();
												Vec3 currPoint = aMidCs.getOrigin();
												Vec3 midPoint = aOrigin.midPoint(targetLocation);
												midPoint.subtract(aOrigin);
												midPoint.add(currPoint);
												aMidCs.setOrigin(midPoint);
												decendant.setCoords(aMidCs);
												decendant.clearCachedMeshes();
											}
										}
										changesMade = true;
									}
									updateParentBooleanGeometry(aInfo);
									updateParentBooleanGeometry(bInfo);
									dim.setAConnectMode(dim.getAConnectMode());
									dim.setBConnectMode(dim.getBConnectMode());
									info.clearCachedMeshes();
									dim.clearCachedMesh();
								}
							}
						}

						if (dim.getTargetDistance() >= 0 && dim.getTargetXDistance() == 0) {

						}
					}
				}

				// Every counted correction in the pass goes into resolvedState, including
				// connect-mode refreshes that moved nothing.
				if (changes > 0) {
					resolvedState = changes;
				} else {
					resolvedState = 0;
				}

				// Redraw only when error remains or an object actually moved.
				if(Math.abs(errorFactor) > accuracy || changesMade) {
					updateWindowImage();
				}
			}

			// The sleep falls outside the list lock, so the window can add or remove objects
			// between passes.
			try {
				if (!running) return;
				// Short sleep while converging, longer once the remaining error is within
				// accuracy.
				long sleepTime = Math.abs(errorFactor) > accuracy ? 100 : 800;
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * When the object sits directly in a Folder whose action is SUBTRACT, the cached meshes of
	 * that folder's parent, both its entry and its object, are cleared so the combined shape is
	 * rebuilt. Only that one level is checked.
	 */
	public void updateParentBooleanGeometry(ObjectInfo info) {
		synchronized(sceneLock) {
			ObjectInfo aParent = info.getParent();
			if (aParent != null) {
				Object3D aParentObj = aParent.getObject();
				if (aParentObj instanceof Folder) {
					Folder aParentFolderObj = (Folder)aParentObj;
					if (aParentFolderObj.getAction() == Folder.SUBTRACT) {
						ObjectInfo folderParent = aParent.getParent();
						if (folderParent != null) {

							folderParent.clearCachedMeshes();
							Object3D fpObj = folderParent.getObject();
							fpObj.clearCachedMeshes();
						}
					}
				}
			}
		}
	}

	// True when the two values differ by no more than 0.001 in either direction.
	public boolean areSame(double a, double b) {
		double diff = a - b;
		// Written as two negated comparisons, so a NaN difference also counts as the same.
		// Example: 5.0005 and 5 are the same, while 5.002 and 5 are not.
		return !(diff > 0.001) && !(diff < -0.001);
	}

	/**
	 * Clears running first so the loop stops at its next check, interrupts to cut a sleep short,
	 * waits up to 5 seconds for the thread to end, and drops the thread reference in every case.
	 */
	public void shutdown() {
		synchronized(lock) {
			running = false;
			if (solverThread != null) {
				solverThread.interrupt();
				try {
					solverThread.join(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} finally {
					solverThread = null;
				}
			}
		}
	}

	/**
	 * Reports the count from the last completed pass; 0 means that pass counted no corrections.
	 */
	public int resolvedState() {
		return resolvedState;
	}
}
