package brinetro.arms;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.Renderer;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.image.ComplexImage;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Cylinder;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SceneCamera;
import brinetro.object.ToolPath;
import brinetro.texture.Texture;
import brinetro.texture.UniformMapping;
import brinetro.texture.UniformTexture;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/*
 * Tiny class for simulation and processing arm's work
 * */

public class ArmSimulation {

	ADSWindow window = null;

	ArmControlDialog dialog = null;

	double weldingTipLength = 4.0;

	public ObjectInfo baseCubeInfo = null;

	public ObjectInfo upperArmCylinderInfo = null;
	public ObjectInfo foreArmCylinderInfo = null;
	public ObjectInfo wristCylinderInfo = null;

	public ObjectInfo armCameraInfo = null;
	public ObjectInfo weldingTipInfo = null;

	public ObjectInfo shoulderNodeInfo = null;

	public ObjectInfo elbowNodeInfo = null;
	public ObjectInfo wristNodeInfo = null;
	public ObjectInfo fixtureNodeInfo = null;

	//current fixture world position
	private Vec3 currentFixturePos = null;

	/**
	 * Tool axes from the last applyJointAngles; until the arm is built they stay world X, Y and Z.
	 */
	private Vec3 fixtureXDir = new Vec3(1,0,0);
	private Vec3 fixtureYDir = new Vec3(0,1,0);
	private Vec3 fixtureZDir = new Vec3(0,0,1);

	public Vec3 ikOffsetLocal = new Vec3();

	/**
	 * Construction, forward kinematics and IK all read these dimensions; the shoulder sits at y =
	 * baseHeight / 2 = 2.
	 */
	private double baseHeight = 4.0;
	private double upperArmLength = 20.0;
	private double foreArmLength = 20.0;
	private double wristLength = 4.0;

	//tip movement speed, units per second
	public double movementVelocity = 25.0;
	
	/**
	 * Order is [base, shoulder, elbow, wristYaw, wristPitch, wristRoll], in radians. The
	 * animations write it on the EDT through setJointAngles.
	 */
	private final double[] jointAngles = new double[6];

	//offset from fixture to camera
	private Vec3 cameraOffsetFromFixture = null;

	private ScheduledExecutorService cameraExecutor = null;

	/**
	 * Only one motion runs at a time; starting a new one interrupts this thread.
	 */
	private Thread motionThread = null;


	//constructor
	public ArmSimulation(ADSWindow window)
		{
			this.window = window;

			// ikOffsetLocal is the tip relative to the IK fixture point, in tool axes: x = 0.2, y
			// = 4 + 2 + 0.01 = 6.01, z = 0.
			double halfTip = this.weldingTipLength / 2.0;
			double xOffset = 0.2;
			this.ikOffsetLocal = new Vec3(xOffset, this.wristLength + halfTip + 0.01, 0.0);
		}

	//constructs arm object in scene
	public void constructArm()
		{
			// All arm objects share one UndoRecord.
			UndoRecord undo = new UndoRecord(this.window, false);

			//building base
			Cube baseCube = new Cube(6.0,2.0,6.0);

			this.baseCubeInfo = new ObjectInfo(baseCube, new CoordinateSystem(), "Base");
			this.window.addObject(this.baseCubeInfo, undo);

			//computing node centers
			Vec3 shoulderPos = new Vec3(0.0, this.baseHeight / 2, 0.0);
			Vec3 upperDir = new Vec3(0,1,0);
			// Initial straight-up layout: shoulder (0,2,0), elbow (0,22,0), wrist (0,42,0),
			// fixture node (0,46,0), camera (0,46,2). applyJointAngles at the end replaces these
			// origins and orientations from the stored joint angles.
			Vec3 elbowPos = new Vec3( shoulderPos.x + this.upperArmLength * upperDir.x, shoulderPos.y + this.upperArmLength * upperDir.y, shoulderPos.z + this.upperArmLength * upperDir.z);
			Vec3 foreDir = new Vec3(0.0,1.0,0.0);
			Vec3 wristPos = new Vec3(elbowPos.x + this.foreArmLength * foreDir.x, elbowPos.y + this.foreArmLength * foreDir.y, elbowPos.z + this.foreArmLength * foreDir.z);

			//joint nodes
			Cube jointCube = new Cube(2.0, 2.0, 2.0);

			// One Cube instance backs all three joint nodes, so resizing it resizes all of them.
			CoordinateSystem shoulderCS = new CoordinateSystem();
			shoulderCS.setOrigin(shoulderPos);
			this.shoulderNodeInfo = new ObjectInfo(jointCube, shoulderCS, "Shoulder Node");
			this.window.addObject(this.shoulderNodeInfo, undo);

			CoordinateSystem elbowCS = new CoordinateSystem();
			elbowCS.setOrigin(elbowPos);
			this.elbowNodeInfo = new ObjectInfo(jointCube, elbowCS, "Elbow Node");
			this.window.addObject(this.elbowNodeInfo, undo);

			CoordinateSystem wristCS = new CoordinateSystem();
			wristCS.setOrigin(wristPos);
			this.wristNodeInfo = new ObjectInfo(jointCube, wristCS, "Wrist Node");
			this.window.addObject(this.wristNodeInfo, undo);

			{
				Vec3 fixturePos = new Vec3(wristPos.x + this.wristLength * foreDir.x, wristPos.y + this.wristLength * foreDir.y, wristPos.z + this.wristLength * foreDir.z);
				CoordinateSystem fixtureCS = new CoordinateSystem();
				fixtureCS.setOrigin(fixturePos);
				Cube fixtureJointCube = new Cube(2.0, 1.5, 1.0);
				this.fixtureNodeInfo = new ObjectInfo(fixtureJointCube, fixtureCS, "Fixture Node");
				this.window.addObject(this.fixtureNodeInfo, undo);


				//respect fixture position and set camera coordinate system on it
				this.cameraOffsetFromFixture = new Vec3(0.0, 0.0, 2.0);
				Vec3 cameraPos = new Vec3(fixturePos.x + this.cameraOffsetFromFixture.x, fixturePos.y + this.cameraOffsetFromFixture.y, fixturePos.z + this.cameraOffsetFromFixture.z);
				SceneCamera armCamera = new SceneCamera();
				CoordinateSystem csArmCamera = new CoordinateSystem();

				csArmCamera.setOrigin(cameraPos);
				csArmCamera.setOrientation(0,0,0);

				this.armCameraInfo = new ObjectInfo(armCamera, csArmCamera, "Arm Camera");

				this.window.addObject(this.armCameraInfo, undo);

				//welding tip
				double weldingTipRadius = 0.2;
				double weldingTipRatio = 0.1;
				Cylinder weldingTipCyl = new Cylinder(this.weldingTipLength, weldingTipRadius, weldingTipRadius, weldingTipRatio);
				CoordinateSystem csWeldingTip = new CoordinateSystem();

				csWeldingTip.setOrigin(fixturePos);
				csWeldingTip.setOrientation(0,0,0);

				this.weldingTipInfo = new ObjectInfo(weldingTipCyl, csWeldingTip, "Welding Tip");
				this.window.addObject(this.weldingTipInfo, undo);
			}

			//constructing mesh objects for nodes
			//upper arm
			double upperArmHeight = this.upperArmLength;
			double upperArmRadius = 1.9;

			double upperArmRatio = 0.8;

			// Links are 2 shorter than their joint spacing (18 for 20) to leave room for the
			// 2-unit joint cubes. The wrist cylinder is 4 - 2 = 2 long.
			Cylinder upperArmCylender = new Cylinder(upperArmHeight-2.0, upperArmRadius, upperArmRadius, upperArmRatio);
			CoordinateSystem csUpper = new CoordinateSystem();
			csUpper.setOrigin(shoulderPos);
			csUpper.setOrientation(upperDir.x, upperDir.y, upperDir.z);

			this.upperArmCylinderInfo = new ObjectInfo(upperArmCylender, csUpper, "Upper Arm");
			this.setObjectBlue(this.window.getScene(), this.upperArmCylinderInfo);
			this.window.addObject(this.upperArmCylinderInfo, undo);

			//fore arm
			double foreArmHeight = this.foreArmLength;
			double foreArmRadius = 1.3;

			double foreArmRatio = 0.8;

			Cylinder foreArmCylender = new Cylinder(foreArmHeight-2.0, foreArmRadius, foreArmRadius, foreArmRatio);
			CoordinateSystem csFore = new CoordinateSystem();
			csFore.setOrigin(elbowPos);
			csFore.setOrientation(foreDir.x, foreDir.y, foreDir.z);

			this.foreArmCylinderInfo = new ObjectInfo(foreArmCylender, csFore, "Fore Arm");
			this.setObjectBlue(this.window.getScene(), this.foreArmCylinderInfo);
			this.window.addObject(this.foreArmCylinderInfo, undo);

			//wrist cylinder
			double wristRadius = 0.8;

			Cylinder wristCylender = new Cylinder(wristLength - 2.0, wristRadius, wristRadius, foreArmRatio);
			CoordinateSystem csWrist = new CoordinateSystem();
			csWrist.setOrigin(wristPos);
			csWrist.setOrientation(foreDir.x, foreDir.y, foreDir.z);

			this.wristCylinderInfo = new ObjectInfo(wristCylender, csWrist, "Wrist");
			this.setObjectBlue(this.window.getScene(), this.wristCylinderInfo);
			this.window.addObject(this.wristCylinderInfo, undo);

			// Snaps all parts to the current jointAngles, which are all zero on a fresh
			// simulation.
			this.applyJointAngles();

			this.window.frameCurrentViewWithCamera();
		}

	//deletes arm from scene
	//also executed when arm control dialog closed
	public void deconstructArm()
		{
			Scene theScene = this.window.getScene();

			// Only the base is null-checked; the other removals assume constructArm has run.
			if(this.baseCubeInfo != null)
				theScene.removeObjectInfo(this.baseCubeInfo);

			theScene.removeObjectInfo(this.upperArmCylinderInfo);
			theScene.removeObjectInfo(this.foreArmCylinderInfo);
			theScene.removeObjectInfo(this.wristCylinderInfo);
			theScene.removeObjectInfo(this.armCameraInfo);
			theScene.removeObjectInfo(this.weldingTipInfo);
			theScene.removeObjectInfo(this.shoulderNodeInfo);
			theScene.removeObjectInfo(this.elbowNodeInfo);
			theScene.removeObjectInfo(this.wristNodeInfo);
			theScene.removeObjectInfo(this.fixtureNodeInfo);

			this.window.updateImage();
			this.window.updateTree();
		}

	//called on control dialog closing
	public void onControlDialogClosed()
		{
			// Stops the preview renderer and any running motion before the arm objects are
			// removed.
			this.stopCameraPreview();

			if(this.motionThread != null)
				{
					this.motionThread.interrupt();
					this.motionThread = null;
				}

			// Clearing dialog afterwards also makes updateDialogFromAngles and the preview task
			// return early.
			this.deconstructArm();

			//removing link
			this.dialog = null;
		}

	//setJointAngles: sets all six joint angles (radians) and updates scene
	public void setJointAngles(double[] anglesRad)
		{
			// Angles are copied, so the caller may reuse its array. The order is [base, shoulder,
			// elbow, wristYaw, wristPitch, wristRoll], in radians.
			if(anglesRad == null || anglesRad.length != 6)
				throw new IllegalArgumentException("Need 6 joint angles");

			System.arraycopy(anglesRad, 0, this.jointAngles, 0, 6);

			this.applyJointAngles();
		}

	//setJointAngle: sets a single joint angle (radians) at index [0..5]
	public void setJointAngle(int index, double angleRad)
		{
			if(index < 0 || index >= 6)
				throw new IllegalArgumentException("Joint index must be 0..5");

			this.jointAngles[index] = angleRad;

			this.applyJointAngles();
		}

	//returns a copy of current joint angles
	public double[] getJointAngles()
		{
			return this.jointAngles.clone();
		}

	//moveFixtureTo: sets angles to reach the target world position
	//returns true if the position is reachable and angles applied
	public boolean moveFixtureTo(Vec3 targetWorld)
		{
			// Targets the IK fixture point directly, with no tip offset, and resets the wrist
			// angles to 0. On an unreachable target the current angles are kept.
			double[] targetAngles = new double[6];

			if(!this.computeFixtureIK(targetWorld, targetAngles))
				return false;

			System.arraycopy(targetAngles, 0, this.jointAngles, 0, 6);
			this.applyJointAngles();

			return true;
		}

	//targetNormal может быть null
	public boolean computeFixtureIK(Vec3 targetWorld, Vec3 targetNormal, double[] outAngles)
		{
			// Если нормаль не задана — решаем только позицию
			if(targetNormal == null)
				return this.computeFixtureIK(targetWorld, outAngles);

			// Нормализуем целевую нормаль
			double nlen = Math.sqrt(targetNormal.x*targetNormal.x + targetNormal.y*targetNormal.y + targetNormal.z*targetNormal.z);
			// A normal shorter than 1e-8 is treated like null: position only, with the wrist
			// angles left at 0.
			if(nlen < 1e-8)
				return this.computeFixtureIK(targetWorld, outAngles);

			Vec3 n = new Vec3(targetNormal.x/nlen, targetNormal.y/nlen, targetNormal.z/nlen);

			// Сначала решаем обычную позицию (базовое положение/shoulder/elbow)
			if(!this.computeFixtureIK(targetWorld, outAngles))
				return false;

			// The position solve fixes base, shoulder and elbow; only wrist yaw and pitch are
			// refined below. Wrist angles do not enter the wrist position in forward kinematics,
			// so this refinement cannot move the solved point. Roll is passed through because a
			// turn about Y never changes the tool Y axis.
			double baseAngle = outAngles[0];
			double shoulder   = outAngles[1];
			double elbow      = outAngles[2];
			double wristYaw   = outAngles[3];
			double wristPitch = outAngles[4];
			double wristRoll  = outAngles[5];

			// Локальная итеративная доработка wristYaw/wristPitch (2x2 Newton),
			// чтобы привести computeToolAxisY к n без изменения позиции.
			final int maxIter = 15;
			// The Jacobian uses central differences with h = 1e-3 rad, and each Gauss-Newton step
			// is halved. The loop stops at |Y - n| < 1e-3 (err2 < 1e-6), after 15 iterations, or
			// on a singular 2x2 system. The method returns true in every one of these cases,
			// converged or not.
			final double h = 1e-3;
			final double stepScale = 0.5; // демпфирование
			for(int iter = 0; iter < maxIter; iter++)
				{
					Vec3 Y = computeToolAxisY(baseAngle, shoulder, elbow, wristYaw, wristPitch, wristRoll);
					Vec3 e = new Vec3(Y.x - n.x, Y.y - n.y, Y.z - n.z);
					double err2 = e.x*e.x + e.y*e.y + e.z*e.z;
					if(err2 < 1e-6) break; // достаточно близко

					// aппроксимируем Jacobian по wristYaw и wristPitch (центральные разности)
					Vec3 Y_yaw_p = computeToolAxisY(baseAngle, shoulder, elbow, wristYaw + h, wristPitch, wristRoll);
					Vec3 Y_yaw_m = computeToolAxisY(baseAngle, shoulder, elbow, wristYaw - h, wristPitch, wristRoll);
					Vec3 dYdYaw = new Vec3((Y_yaw_p.x - Y_yaw_m.x)/(2d*h), (Y_yaw_p.y - Y_yaw_m.y)/(2d*h), (Y_yaw_p.z - Y_yaw_m.z)/(2d*h));

					Vec3 Y_pitch_p = computeToolAxisY(baseAngle, shoulder, elbow, wristYaw, wristPitch + h, wristRoll);
					Vec3 Y_pitch_m = computeToolAxisY(baseAngle, shoulder, elbow, wristYaw, wristPitch - h, wristRoll);
					Vec3 dYdPitch = new Vec3((Y_pitch_p.x - Y_pitch_m.x)/(2d*h), (Y_pitch_p.y - Y_pitch_m.y)/(2d*h), (Y_pitch_p.z - Y_pitch_m.z)/(2d*h));

					// Jacobian 3x2: columns dYdYaw, dYdPitch. Мы хотим минимизировать ||Y - n||
					// Solve normal equations: (J^T J) delta = -J^T e
					// J^T J is 2x2
					double a = dYdYaw.x*dYdYaw.x + dYdYaw.y*dYdYaw.y + dYdYaw.z*dYdYaw.z;
					double b = dYdYaw.x*dYdPitch.x + dYdYaw.y*dYdPitch.y + dYdYaw.z*dYdPitch.z;
					double d = dYdPitch.x*dYdPitch.x + dYdPitch.y*dYdPitch.y + dYdPitch.z*dYdPitch.z;
					double jte0 = dYdYaw.x*e.x + dYdYaw.y*e.y + dYdYaw.z*e.z;
					double jte1 = dYdPitch.x*e.x + dYdPitch.y*e.y + dYdPitch.z*e.z;

					double det = a*d - b*b;
					if(Math.abs(det) < 1e-12)
						break; // вырожденная матрица, выйти с текущими углами

					// delta = -(J^T J)^-1 J^T e
					double inv00 = d / det;
					double inv01 = -b / det;
					double inv10 = -b / det;
					double inv11 = a / det;

					double dYaw = - (inv00 * jte0 + inv01 * jte1);
					double dPitch = - (inv10 * jte0 + inv11 * jte1);

					wristYaw += stepScale * dYaw;
					wristPitch += stepScale * dPitch;

					// Нормализуем углы в диапазон [-PI, PI] — простое сокращение
					if(wristYaw > Math.PI) wristYaw -= 2*Math.PI;
					else if(wristYaw < -Math.PI) wristYaw += 2*Math.PI;
					if(wristPitch > Math.PI) wristPitch -= 2*Math.PI;
					else if(wristPitch < -Math.PI) wristPitch += 2*Math.PI;
				}

			outAngles[0] = baseAngle;
			outAngles[1] = shoulder;
			outAngles[2] = elbow;
			outAngles[3] = wristYaw;
			outAngles[4] = wristPitch;
			outAngles[5] = wristRoll;

			return true;
		}

	// вычисляет ось Y инструмента (та же логика, что в applyJointAngles / computeFixturePose)
	private Vec3 computeToolAxisY(double baseAngle, double shoulder, double elbow, double wristYaw, double wristPitch, double wristRoll)
		{
			// forearm direction in Y-Z plane (как в applyJointAngles)
			double foreAngle = shoulder + elbow;
			// This must stay identical to the frame chain in applyJointAngles. The IK aligns this
			// axis, so any change there must be mirrored here, or the drawn tool will not point
			// along the requested normal.
			Vec3 Yb0 = new Vec3(0.0, Math.cos(foreAngle), Math.sin(foreAngle));

			// базовый X (те же вычисления)
			Vec3 refW = new Vec3(1,0,0);
			// Xb0 = (1,0,0) x Yb0 = (0, -sin, cos), which is always unit length. Zb0 = Yb0 x Xb0
			// is always (1,0,0) before the base turn. For example, foreAngle 0 gives Yb0 (0,1,0),
			// Xb0 (0,0,1), Zb0 (1,0,0).
			Vec3 Xb0 = new Vec3(refW.y*Yb0.z - refW.z*Yb0.y, refW.z*Yb0.x - refW.x*Yb0.z, refW.x*Yb0.y - refW.y*Yb0.x);
			double x0Len = Math.sqrt(Xb0.x*Xb0.x + Xb0.y*Xb0.y + Xb0.z*Xb0.z);
			if(x0Len != 0) { Xb0.x /= x0Len; Xb0.y /= x0Len; Xb0.z /= x0Len; }

			Vec3 Zb0 = new Vec3(Yb0.y*Xb0.z - Yb0.z*Xb0.y, Yb0.z*Xb0.x - Yb0.x*Xb0.z, Yb0.x*Xb0.y - Yb0.y*Xb0.x);

			// поворот на baseAngle вокруг Y (как в apply)
			double cb = Math.cos(baseAngle);
			double sb = Math.sin(baseAngle);

			Vec3 Y0 = new Vec3(Yb0.x*cb + Yb0.z*sb, Yb0.y, -Yb0.x*sb + Yb0.z*cb);
			Vec3 X0 = new Vec3(Xb0.x*cb + Xb0.z*sb, Xb0.y, -Xb0.x*sb + Xb0.z*cb);
			Vec3 Z0 = new Vec3(Zb0.x*cb + Zb0.z*sb, Zb0.y, -Zb0.x*sb + Zb0.z*cb);

			double y0Len = Math.sqrt(Y0.x*Y0.x + Y0.y*Y0.y + Y0.z*Y0.z);
			if(y0Len != 0) { Y0.x/=y0Len; Y0.y/=y0Len; Y0.z/=y0Len; }
			x0Len = Math.sqrt(X0.x*X0.x + X0.y*X0.y + X0.z*X0.z);
			if(x0Len != 0) { X0.x/=x0Len; X0.y/=x0Len; X0.z/=x0Len; }
			double z0Len = Math.sqrt(Z0.x*Z0.x + Z0.y*Z0.y + Z0.z*Z0.z);
			if(z0Len != 0) { Z0.x/=z0Len; Z0.y/=z0Len; Z0.z/=z0Len; }

			// apply wrist pitch/yaw/roll as in apply
			Vec3 Y1 = this.rotateAroundAxis(Y0, X0, wristPitch);
			Vec3 Z1 = this.rotateAroundAxis(Z0, X0, wristPitch);
			Vec3 X1 = X0;

			Vec3 X2 = this.rotateAroundAxis(X1, Z1, wristYaw);
			Vec3 Y2 = this.rotateAroundAxis(Y1, Z1, wristYaw);
			Vec3 Z2 = Z1;

			Vec3 X3 = this.rotateAroundAxis(X2, Y2, wristRoll);
			Vec3 Z3 = this.rotateAroundAxis(Z2, Y2, wristRoll);
			Vec3 Y3 = Y2;

			// нормализуем оси Y и Z, X пересчитываем как Y x Z (как в apply)
			double y3Len = Math.sqrt(Y3.x*Y3.x + Y3.y*Y3.y + Y3.z*Y3.z);
			if(y3Len != 0) { Y3.x/=y3Len; Y3.y/=y3Len; Y3.z/=y3Len; }
			double z3Len = Math.sqrt(Z3.x*Z3.x + Z3.y*Z3.y + Z3.z*Z3.z);
			if(z3Len != 0) { Z3.x/=z3Len; Z3.y/=z3Len; Z3.z/=z3Len; }
			X3 = new Vec3(Y3.y*Z3.z - Y3.z*Z3.y, Y3.z*Z3.x - Y3.x*Z3.z, Y3.x*Z3.y - Y3.y*Z3.x);

			return Y3;
		}

	//compute fixture world pose (pos and Y axis dir) for given joint angles
	private void computeFixturePose(double baseAngle, double shoulder, double elbow,
                                     double wristYaw, double wristPitch, double wristRoll,
                                     Vec3 outPos, Vec3 outToolAxisY)
		{
			//base local positions (in arm plane)
			Vec3 shoulderPos = new Vec3(0.0, this.baseHeight / 2.0, 0.0);

			// Forward kinematics for given angles, without touching the scene. outPos receives the
			// wrist point (the IK point) and outToolAxisY the normalized Y3; either may be null to
			// skip it.
			Vec3 upperDir = new Vec3(0.0, Math.cos(shoulder), Math.sin(shoulder));
			Vec3 elbowPos = new Vec3(shoulderPos.x + this.upperArmLength * upperDir.x, shoulderPos.y + this.upperArmLength * upperDir.y, shoulderPos.z + this.upperArmLength * upperDir.z);

			double foreAngle = shoulder + elbow;
			Vec3 foreDir = new Vec3(0.0, Math.cos(foreAngle), Math.sin(foreAngle));
			Vec3 wristPos = new Vec3(elbowPos.x + this.foreArmLength * foreDir.x, elbowPos.y + this.foreArmLength * foreDir.y, elbowPos.z + this.foreArmLength * foreDir.z);

			//rotate by baseAngle around Y
			double cb = Math.cos(baseAngle);
			double sb = Math.sin(baseAngle);

			//apply rotation around Y to wristPos
			wristPos = new Vec3(wristPos.x * cb + wristPos.z * sb, wristPos.y, -wristPos.x * sb + wristPos.z * cb);

			//compute local tool Y axis, replicate logic from applyJointAngles
			Vec3 Yb0 = new Vec3(0.0, Math.cos(foreAngle), Math.sin(foreAngle));
			//base world X/Z
			Vec3 refW = new Vec3(1,0,0);
			Vec3 Xb0 = new Vec3(refW.y*Yb0.z - refW.z*Yb0.y, refW.z*Yb0.x - refW.x*Yb0.z, refW.x*Yb0.y - refW.y*Yb0.x);
			double x0Len = Math.sqrt(Xb0.x*Xb0.x + Xb0.y*Xb0.y + Xb0.z*Xb0.z);
			if(x0Len != 0) { Xb0.x /= x0Len; Xb0.y /= x0Len; Xb0.z /= x0Len; }
			Vec3 Zb0 = new Vec3(Yb0.y*Xb0.z - Yb0.z*Xb0.y, Yb0.z*Xb0.x - Yb0.x*Xb0.z, Yb0.x*Xb0.y - Yb0.y*Xb0.x);

			//apply base rotation to local frame at shoulder
			Vec3 Y0 = new Vec3(Yb0.x*cb + Yb0.z*sb, Yb0.y, -Yb0.x*sb + Yb0.z*cb);
			Vec3 X0 = new Vec3(Xb0.x*cb + Xb0.z*sb, Xb0.y, -Xb0.x*sb + Xb0.z*cb);
			Vec3 Z0 = new Vec3(Zb0.x*cb + Zb0.z*sb, Zb0.y, -Zb0.x*sb + Zb0.z*cb);

			//normalize
			double y0Len = Math.sqrt(Y0.x*Y0.x + Y0.y*Y0.y + Y0.z*Y0.z);
			if(y0Len != 0) { Y0.x/=y0Len; Y0.y/=y0Len; Y0.z/=y0Len; }
			x0Len = Math.sqrt(X0.x*X0.x + X0.y*X0.y + X0.z*X0.z);
			if(x0Len != 0) { X0.x/=x0Len; X0.y/=x0Len; X0.z/=x0Len; }
			double z0Len = Math.sqrt(Z0.x*Z0.x + Z0.y*Z0.y + Z0.z*Z0.z);
			if(z0Len != 0) { Z0.x/=z0Len; Z0.y/=z0Len; Z0.z/=z0Len; }

			//apply wrist pitch around local X0
			Vec3 Y1 = this.rotateAroundAxis(Y0, X0, wristPitch);
			Vec3 Z1 = this.rotateAroundAxis(Z0, X0, wristPitch);
			Vec3 X1 = X0;

			//apply wrist yaw around local Z1
			Vec3 X2 = this.rotateAroundAxis(X1, Z1, wristYaw);
			Vec3 Y2 = this.rotateAroundAxis(Y1, Z1, wristYaw);
			Vec3 Z2 = Z1;

			//apply roll around local Y2
			Vec3 X3 = this.rotateAroundAxis(X2, Y2, wristRoll);
			Vec3 Z3 = this.rotateAroundAxis(Z2, Y2, wristRoll);
			Vec3 Y3 = Y2;

			//normalize Y3 and set orthonormal basis as in apply()
			double y3Len = Math.sqrt(Y3.x*Y3.x + Y3.y*Y3.y + Y3.z*Y3.z);
			if(y3Len != 0) { Y3.x/=y3Len; Y3.y/=y3Len; Y3.z/=y3Len; }
			double z3Len = Math.sqrt(Z3.x*Z3.x + Z3.y*Z3.y + Z3.z*Z3.z);
			if(z3Len != 0) { Z3.x/=z3Len; Z3.y/=z3Len; Z3.z/=z3Len; }
			X3 = new Vec3(Y3.y*Z3.z - Y3.z*Z3.y, Y3.z*Z3.x - Y3.x*Z3.z, Y3.x*Z3.y - Y3.y*Z3.x);

			//fixture (IK) position coincides with wristPos
			Vec3 fixturePos = new Vec3(wristPos.x, wristPos.y, wristPos.z);

			if(outPos != null) { outPos.x = fixturePos.x; outPos.y = fixturePos.y; outPos.z = fixturePos.z; }
			if(outToolAxisY != null) { outToolAxisY.x = Y3.x; outToolAxisY.y = Y3.y; outToolAxisY.z = Y3.z; }
		}

	//computeFixtureIK: 3D planar + base-rotation approach
	//returns angles in out array [base, shoulder, elbow, rotW, rotP, rotR]
	private boolean computeFixtureIK(Vec3 targetWorld, double[] outAngles)
		{
			if(targetWorld == null || outAngles == null || outAngles.length != 6)
				return false;

			double L1 = this.upperArmLength;
			double L2 = this.foreArmLength;

			//compute shoulder world position (shoulder node origin at (0, baseHeight/2, 0) in arm plane)
			double shoulderX = 0.0;
			double shoulderY = this.baseHeight / 2.0;
			double shoulderZ = 0.0;

			//target in world
			double tx = targetWorld.x;
			double ty = targetWorld.y;
			double tz = targetWorld.z;

			//vector shoulder->target
			double vx = tx - shoulderX;
			double vy = ty - shoulderY;
			double vz = tz - shoulderZ;

			double dist = Math.sqrt(vx*vx + vy*vy + vz*vz);

			//rotation around Y that brings the target into the arm plane
			double baseAngle = Math.atan2(tx, tz);

			//now in rotated frame target coordinates
			//use planar law of cosines in local Y-Z plane: dy = vertical distance from shoulder, dh = horizontal distance
			double dy = ty - shoulderY; //vertical
			// Horizontal distance is taken from the Y axis because the shoulder sits at x = z = 0.
			double dh = Math.sqrt(tx*tx + tz*tz); //horizontal (after base rotation)
			double d2 = dy*dy + dh*dh;
			double d  = Math.sqrt(d2);

			//check reachability
			double minReach = Math.abs(L1 - L2);
			double maxReach = L1 + L2;

			// With both links 20 long, the reachable distance from the shoulder is 0..40.
			if(d < minReach || d > maxReach)
				return false;

			//solve elbow angle
			double cosElbow = (d2 - L1*L1 - L2*L2) / (2 * L1 * L2);

			// Clamping absorbs rounding at the reach limits, so acos never gets a value just
			// outside -1..1 and never returns NaN.
			if(cosElbow > 1.0) cosElbow = 1.0;
			if(cosElbow < -1.0) cosElbow = -1.0;

			// acos gives 0..PI, so only one elbow branch is ever produced.
			double elbow = Math.acos(cosElbow);

			//shoulder angle solution (common): shoulder = atan2(horizontal, vertical) - psi
			double phi = Math.atan2(dh, dy);
			double psi = Math.atan2(L2 * Math.sin(elbow), L1 + L2 * Math.cos(elbow));
			double shoulder = phi - psi;

			//produce angles array index mapping:[base=0, shoulder=1, elbow=2, wristYaw=3, wristPitch=4, wristRoll=5]
			outAngles[0] = baseAngle;
			outAngles[1] = shoulder;
			outAngles[2] = elbow;
			outAngles[3] = 0.0;
			outAngles[4] = 0.0;
			outAngles[5] = 0.0;

			return true;
		}

	//moveFixtureToAnimated: animated version that moves from current angles to angles for targetWorld
	//joint angles are linearly interpolated over 60 frames
	public boolean moveFixtureToAnimated(Vec3 targetWorld)
		{
			// Same target rules as moveFixtureTo, but always 60 frames of 1000/60 = 16 ms, about 1
			// s whatever the distance.
			double[] targetAngles = new double[6];

			if(!this.computeFixtureIK(targetWorld, targetAngles))
				return false;

			// The start is whatever has been applied so far, so a motion that was interrupted part
			// way leaves the arm there and this one continues from that pose.
			final double[] startAngles = this.getJointAngles();

			final double[] endAngles = targetAngles.clone();
			//interrupt previous motion thread
			if(this.motionThread != null && this.motionThread.isAlive())
				this.motionThread.interrupt();

			this.motionThread = new Thread(() ->
            	{
					final int steps = 60; // 60 кадров для плавности
					final long sleepMs = 1000 / steps; // время между кадрами

					for(int i = 1; i <= steps; i++)
						{
							if(Thread.currentThread().isInterrupted())
								break;

							// Angles are blended as plain numbers with no wrap-around, so a base
							// move from 3.1 to -3.1 rad sweeps 6.2 rad through 0. The tip does not
							// follow a straight line.
							double alpha = i / (double) steps;
							//linear interpolation of a joint angles
							final double[] frameAngles = new double[6];

							// A fresh array is needed per frame because the queued lambda reads it
							// later on the EDT.
							for(int j = 0; j < 6; j++)
								frameAngles[j] = startAngles[j] + alpha * (endAngles[j] - startAngles[j]);

							//apply on EDT
							SwingUtilities.invokeLater(() ->
						        {
									this.setJointAngles(frameAngles);
									this.updateDialogFromAngles(frameAngles);
                        		});

							try
								{
									Thread.sleep(sleepMs);
								}
							catch(InterruptedException ex)
								{
									// Restores the interrupt flag that sleep cleared, then leaves
									// the loop.
									Thread.currentThread().interrupt();

									break;
								}
						}
				}, "ArmFixtureIKAnim");

			this.motionThread.start();

			return true;
		}

	//helper
	private void updateDialogFromAngles(double[] anglesRad)
		{
			if(this.dialog != null && anglesRad != null)
				this.dialog.setJointSlidersFromRadians(anglesRad);
		}

	//moveFixtureToAnimatedWithSpeed: animated version with tip speed speedUnitsPerSec (units per second)
	public boolean moveFixtureToAnimatedWithSpeed(Vec3 targetWorld, Vec3 normalDirection, double speedUnitsPerSec)
		{
			// The target here is the tip, not the fixture, and the speed must be positive. Returns
			// false when the arm is not built or the fixture target is unreachable. Returns true
			// with no motion when the tip is already there.
			if(speedUnitsPerSec <= 0.0 || targetWorld == null)
				return false;
			//ensure current fixture position available
			if(this.currentFixturePos == null)
				{
					//try to compute current fixture pos from current joint angles
					this.applyJointAngles();
				}
			if(this.currentFixturePos == null)
				return false;
			//compute current tip position (fixture pos + local offset transformed by current rotations)
			Vec3 fxDir = this.fixtureXDir != null ? this.fixtureXDir : new Vec3(1,0,0);
			Vec3 fyDir = this.fixtureYDir != null ? this.fixtureYDir : new Vec3(0,1,0);
			Vec3 fzDir = this.fixtureZDir != null ? this.fixtureZDir : new Vec3(0,0,1);
			Vec3 offsetWorldTip = new Vec3(
				fxDir.x * this.ikOffsetLocal.x + fyDir.x * this.ikOffsetLocal.y + fzDir.x * this.ikOffsetLocal.z,
				fxDir.y * this.ikOffsetLocal.x + fyDir.y * this.ikOffsetLocal.y + fzDir.y * this.ikOffsetLocal.z,
				fxDir.z * this.ikOffsetLocal.x + fyDir.z * this.ikOffsetLocal.y + fzDir.z * this.ikOffsetLocal.z
				);
			// Current tip = IK point + ikOffsetLocal in the fixture axes from the last
			// applyJointAngles. It only sets the travel distance.
			Vec3 tipStart = new Vec3(this.currentFixturePos.x + offsetWorldTip.x, this.currentFixturePos.y + offsetWorldTip.y, this.currentFixturePos.z + offsetWorldTip.z);

			Vec3 tipEnd = new Vec3(targetWorld.x, targetWorld.y, targetWorld.z);

			//tip travel distance defines the motion duration
			double dxTip = tipEnd.x - tipStart.x;
			double dyTip = tipEnd.y - tipStart.y;
			double dzTip = tipEnd.z - tipStart.z;
			double segLen = Math.sqrt(dxTip*dxTip + dyTip*dyTip + dzTip*dzTip);
			if(segLen == 0.0) return true;

			double durationSeconds = segLen / speedUnitsPerSec;
			if(durationSeconds <= 0.0) return false;
			// Example: 50 units at 25 units/s is 2 s, which gives 120 steps and a sleep of
			// (long)16.67 = 16 ms. Wall time is then about 1.92 s plus rendering.
			final int steps = Math.max(1, (int)Math.ceil(durationSeconds * 60));
			final long sleepMs = (long)Math.max(1, (durationSeconds * 1000) / (double)steps);

			//normalized target normal (defaults to +Y)
			final Vec3 n;
			if(normalDirection != null)
				{
					double nlen = Math.sqrt(normalDirection.x*normalDirection.x + normalDirection.y*normalDirection.y + normalDirection.z*normalDirection.z);
					if(nlen > 1e-8) n = new Vec3(normalDirection.x/nlen, normalDirection.y/nlen, normalDirection.z/nlen);
					else n = new Vec3(0,1,0);
				}
			else
				{
					n = new Vec3(0,1,0);
				}
			// world offset from fixture to tip, using tool basis built from n
			Vec3 offsetWorldTipFinal = this.computeWorldOffsetFromLocal(this.ikOffsetLocal, n);

			// fixture target = tip target - offsetWorld
			Vec3 fixtureTarget = new Vec3(tipEnd.x - offsetWorldTipFinal.x, tipEnd.y - offsetWorldTipFinal.y, tipEnd.z - offsetWorldTipFinal.z);
			// The end offset uses a basis built from n by computeWorldOffsetFromLocal, not the
			// current fixture axes, so the start and end offsets can differ for the same pose.
			double[] targetAngles = new double[6];
			// The IK gets n, so a null or near-zero normal aims the tool along the same +Y
			// fallback that was used for the offset.
			if(!this.computeFixtureIK(fixtureTarget, n, targetAngles)) return false;

			final double[] startAngles = this.getJointAngles();
			final double[] endAngles = targetAngles.clone();
			// interrupt previous motion
			if(this.motionThread != null && this.motionThread.isAlive()) this.motionThread.interrupt();
			this.motionThread = new Thread(() ->
				{
					for(int i = 1; i <= steps; i++)
						{
							if(Thread.currentThread().isInterrupted()) break;
							double alpha = i / (double)steps;
							if(alpha > 1.0) alpha = 1.0;

							// linear interpolation of joint angles
							final double[] frameAngles = new double[6];
							for(int j = 0; j < 6; j++)
								{
									double start = (j < startAngles.length) ? startAngles[j] : endAngles[j];
									double end = endAngles[j];
									frameAngles[j] = start + alpha * (end - start);
								}
							// apply on EDT
							SwingUtilities.invokeLater(() ->
								{
									this.setJointAngles(frameAngles);
									this.updateDialogFromAngles(frameAngles);
                                });
							try {Thread.sleep(sleepMs);} catch(InterruptedException ex) {Thread.currentThread().interrupt(); break;}
					}
			 }, "ArmFixtureIKAnimSpeed");
			 this.motionThread.start();
			 return true;
		}

	// applyJointAngles: compute node world transforms using simple FK and update scene objects
	private void applyJointAngles()
		{
			// Does nothing until constructArm has created every node and arm cylinder. Until then
			// currentFixturePos stays null, and the speed-based moves return false. The camera and
			// the welding tip are checked separately.
			if(this.baseCubeInfo == null || this.shoulderNodeInfo == null || this.elbowNodeInfo == null || this.wristNodeInfo == null || this.fixtureNodeInfo == null || this.upperArmCylinderInfo == null || this.foreArmCylinderInfo == null || this.wristCylinderInfo == null)
				return;

			//angles
			double baseAngle = this.jointAngles[0];

			double baseDeg = Math.toDegrees(baseAngle);
			CoordinateSystem baseCS = this.baseCubeInfo.getCoords().duplicate();
			// Every scene orientation here uses negated degrees (-baseDeg, -shoulderDeg,
			// -foreDeg). Keep the signs consistent with the cb/sb turn applied to the positions
			// below.
			baseCS.setOrientation(0, -baseDeg, 0); //rotate base cube around Y
			this.baseCubeInfo.setCoords(baseCS);

			double shoulder = this.jointAngles[1];
			double elbow = this.jointAngles[2];

			//base local positions (in arm plane: shoulder at origin)
			Vec3 shoulderPos = new Vec3(0.0, this.baseHeight / 2.0, 0.0);

			//upper arm direction after shoulder rotation
			Vec3 upperDir = new Vec3(0.0, Math.cos(shoulder), Math.sin(shoulder));
			Vec3 elbowPos = new Vec3(shoulderPos.x + this.upperArmLength * upperDir.x, shoulderPos.y + this.upperArmLength * upperDir.y, shoulderPos.z + this.upperArmLength * upperDir.z);

			//fore arm direction after elbow rotation (absolute angle = shoulder + elbow)
			double foreAngle = shoulder + elbow;
			Vec3 foreDir = new Vec3(0.0, Math.cos(foreAngle), Math.sin(foreAngle));
			Vec3 wristPos = new Vec3(elbowPos.x + this.foreArmLength * foreDir.x, elbowPos.y + this.foreArmLength * foreDir.y, elbowPos.z + this.foreArmLength * foreDir.z);

			//compute rotation matrix R = rotateY(baseAngle)
			double cb = Math.cos(baseAngle);
			double sb = Math.sin(baseAngle);
			// apply base rotation to all relative vectors (pos are relative to base origin at (0,baseHeight/2,0))
			shoulderPos = new Vec3(shoulderPos.x * cb + shoulderPos.z * sb, shoulderPos.y, -shoulderPos.x * sb + shoulderPos.z * cb);

			elbowPos = new Vec3(elbowPos.x * cb + elbowPos.z * sb, elbowPos.y, -elbowPos.x * sb + elbowPos.z * cb);

			wristPos = new Vec3(wristPos.x * cb + wristPos.z * sb, wristPos.y, -wristPos.x * sb + wristPos.z * cb);

			//rotate directions: apply rotation to forearm vector for orientation
			Vec3 rotatedFore = new Vec3(foreDir.x * cb + foreDir.z * sb, foreDir.y, -foreDir.x * sb + foreDir.z * cb);
			//update Cubes (nodes) coordinate systems
			//shoulder node: set origin = shoulderPos
			CoordinateSystem shoulderCS = this.shoulderNodeInfo.getCoords().duplicate();

			shoulderCS.setOrigin(shoulderPos);
			shoulderCS.setOrientation(0, -baseDeg, 0);

			this.shoulderNodeInfo.setCoords(shoulderCS);

			//elbow node
			CoordinateSystem elbowCS = this.elbowNodeInfo.getCoords().duplicate();

			elbowCS.setOrigin(elbowPos);

			// orientation of the node follows the upper arm direction (including base rotation)
			double shoulderDegForNode = Math.toDegrees(shoulder);
			elbowCS.setOrientation(-shoulderDegForNode, -baseDeg, 0);

			this.elbowNodeInfo.setCoords(elbowCS);

			//wrist node: origin at wristPos, orientation like forearm direction
			CoordinateSystem wristCS = this.wristNodeInfo.getCoords().duplicate();

			wristCS.setOrigin(wristPos);

			double foreDegForNode = Math.toDegrees(foreAngle);
			wristCS.setOrientation(-foreDegForNode, -baseDeg, 0);

			this.wristNodeInfo.setCoords(wristCS);

			//update cylinders coords: they are centered between node origins and aligned by their rotation
			//upper cylinder: center between shoulderPos and elbowPos
			double shoulderDeg = Math.toDegrees(shoulder);

			CoordinateSystem upperCS = this.upperArmCylinderInfo.getCoords().duplicate();
			// Cylinders are centered between their two joints; with shoulder 0 the upper arm
			// center is (0, 12, 0).
			Vec3 upperMid = new Vec3(0.5 * (shoulderPos.x + elbowPos.x), 0.5 * (shoulderPos.y + elbowPos.y), 0.5 * (shoulderPos.z + elbowPos.z));

			upperCS.setOrigin(upperMid);
			upperCS.setOrientation(-shoulderDeg, -baseDeg, 0);

			this.upperArmCylinderInfo.setCoords(upperCS);

			//fore cylinder: center between elbowPos and wristPos
			double foreDeg = Math.toDegrees(foreAngle);
			CoordinateSystem foreCS = this.foreArmCylinderInfo.getCoords().duplicate();
			Vec3 foreMid = new Vec3(0.5 * (elbowPos.x + wristPos.x), 0.5 * (elbowPos.y + wristPos.y), 0.5 * (elbowPos.z + wristPos.z));

			foreCS.setOrigin(foreMid);
			foreCS.setOrientation(-foreDeg, -baseDeg, 0);

			this.foreArmCylinderInfo.setCoords(foreCS);

			//compute wrist orientation parameters from jointAngles
			// Evaluate local axes frames in sequence to obtain wrist/fixture Y axis
			double wristPitch = this.jointAngles[4];
			double wristYaw = this.jointAngles[3];
			double wristRoll = this.jointAngles[5];

			// For wrist local frame we compute orthonormal basis from Y axis = forearm direction
			Vec3 Yb0 = new Vec3(0.0, Math.cos(foreAngle), Math.sin(foreAngle));
			// compute base X in world
			Vec3 refW = new Vec3(1,0,0);
			Vec3 Xb0 = new Vec3(refW.y*Yb0.z - refW.z*Yb0.y, refW.z*Yb0.x - refW.x*Yb0.z, refW.x*Yb0.y - refW.y*Yb0.x);
			double x0Len = Math.sqrt(Xb0.x*Xb0.x + Xb0.y*Xb0.y + Xb0.z*Xb0.z);

			if(x0Len != 0) { Xb0.x /= x0Len; Xb0.y /= x0Len; Xb0.z /= x0Len; }
			Vec3 Zb0 = new Vec3(Yb0.y*Xb0.z - Yb0.z*Xb0.y, Yb0.z*Xb0.x - Yb0.x*Xb0.z, Yb0.x*Xb0.y - Yb0.y*Xb0.x);
			// apply base rotation (same as shoulder node)
			Vec3 Y0 = new Vec3(Yb0.x*cb + Yb0.z*sb, Yb0.y, -Yb0.x*sb + Yb0.z*cb);
			Vec3 X0 = new Vec3(Xb0.x*cb + Xb0.z*sb, Xb0.y, -Xb0.x*sb + Xb0.z*cb);
			Vec3 Z0 = new Vec3(Zb0.x*cb + Zb0.z*sb, Zb0.y, -Zb0.x*sb + Zb0.z*cb);
			// normalize
			double y0Len = Math.sqrt(Y0.x*Y0.x + Y0.y*Y0.y + Y0.z*Y0.z);
			if(y0Len != 0) { Y0.x /= y0Len; Y0.y /= y0Len; Y0.z /= y0Len; }
			x0Len = Math.sqrt(X0.x*X0.x + X0.y*X0.y + X0.z*X0.z);
			if(x0Len != 0) { X0.x /= x0Len; X0.y /= x0Len; X0.z /= x0Len; }
			double z0Len = Math.sqrt(Z0.x*Z0.x + Z0.y*Z0.y + Z0.z*Z0.z);
			if(z0Len != 0) { Z0.x /= z0Len; Z0.y /= z0Len; Z0.z /= z0Len; }
			// now apply wrist pitch around X0
			Vec3 Y1 = this.rotateAroundAxis(Y0, X0, wristPitch);
			Vec3 Z1 = this.rotateAroundAxis(Z0, X0, wristPitch);
			Vec3 X1 = X0;
			// apply wrist yaw around Z1
			Vec3 X2 = this.rotateAroundAxis(X1, Z1, wristYaw);
			Vec3 Y2 = this.rotateAroundAxis(Y1, Z1, wristYaw);
			Vec3 Z2 = Z1;
			// apply roll around Y2
			Vec3 X3 = this.rotateAroundAxis(X2, Y2, wristRoll);
			Vec3 Y3 = Y2;
			Vec3 Z3 = this.rotateAroundAxis(Z2, Y2, wristRoll);
			// normalize Y3 axis (this is forearm/wrist direction used for tool and camera)
			double y3Len = Math.sqrt(Y3.x*Y3.x + Y3.y*Y3.y + Y3.z*Y3.z);
			if(y3Len != 0) { Y3.x /= y3Len; Y3.y /= y3Len; Y3.z /= y3Len; }
			// ensure orthonormal: X3 = cross(Y3, Z3)
			double z3Len = Math.sqrt(Z3.x*Z3.x + Z3.y*Z3.y + Z3.z*Z3.z);

			if(z3Len != 0) { Z3.x /= z3Len; Z3.y /= z3Len; Z3.z /= z3Len; }
			X3 = new Vec3(Y3.y*Z3.z - Y3.z*Z3.y, Y3.z*Z3.x - Y3.x*Z3.z, Y3.x*Z3.y - Y3.y*Z3.x);

			Vec3 wristAxisDir = Y3; //forearm direction used for visuals and orientation
			Vec3 wristUpDir = Y3; //keep up vector aligned with forearm for wrist cylinder
			Vec3 wristZDir = Z3;

			//store fixture local axes for IK offsets (used by IK animators)
			this.fixtureXDir = new Vec3(X3.x, X3.y, X3.z);
			this.fixtureYDir = new Vec3(Y3.x, Y3.y, Y3.z);
			this.fixtureZDir = new Vec3(Z3.x, Z3.y, Z3.z);

			//wrist cylinder visual: centered half a wrist length from wristPos along the tool axis
			Vec3 wristCenter = new Vec3(wristPos.x + 0.5 * this.wristLength * wristAxisDir.x, wristPos.y + 0.5 * this.wristLength * wristAxisDir.y, wristPos.z + 0.5 * this.wristLength * wristAxisDir.z);

			//compute fixture position for IK and for fixtureNode visual
			Vec3 fixtureIkPos = new Vec3(wristPos.x, wristPos.y, wristPos.z);
			//visual fixture node sits at wristPos + wristLength * wristAxisDir
			Vec3 fixtureVisualPos = new Vec3(wristPos.x + this.wristLength * wristAxisDir.x, wristPos.y + this.wristLength * wristAxisDir.y, wristPos.z + this.wristLength * wristAxisDir.z);
			//update fixtureNode visual object coords
			CoordinateSystem fixtureCS = this.fixtureNodeInfo.getCoords().duplicate();
			fixtureCS.setOrigin(fixtureVisualPos);
			// set orientation to tool axes (Z along Z3, up along Y3)
			fixtureCS.setOrientation(wristZDir, wristUpDir);
			this.fixtureNodeInfo.setCoords(fixtureCS);

			//update internal currentFixturePos to IK fixture pos (physical tool origin)
			this.currentFixturePos = new Vec3(fixtureIkPos.x, fixtureIkPos.y, fixtureIkPos.z);

			//update wrist cylinder coords (visual)
			CoordinateSystem wristCylCS = this.wristCylinderInfo.getCoords().duplicate();
			wristCylCS.setOrigin(wristCenter);
			wristCylCS.setOrientation(wristZDir, wristUpDir);
			this.wristCylinderInfo.setCoords(wristCylCS);

			//update camera position/orientation relative to the fixture
			if(this.armCameraInfo != null)
				{
					CoordinateSystem camCS = this.armCameraInfo.getCoords().duplicate();
					// place camera a small distance from fixture along tool Z
					double camOffset = 1.1;
					// The camera sits 1.1 along tool Z from the drawn node and is tilted -115
					// degrees about X3. cameraOffsetFromFixture is only used by constructArm for
					// the initial placement.
					Vec3 cameraPos = new Vec3(fixtureVisualPos.x + camOffset * wristZDir.x, fixtureVisualPos.y + camOffset * wristZDir.y, fixtureVisualPos.z + camOffset * wristZDir.z);
					camCS.setOrigin(cameraPos);

					double camAngle = Math.toRadians(-115);
					Vec3 camUp0 = wristUpDir;
					Vec3 camZ0 = wristZDir;

					Vec3 cameraOrientUp = rotateAroundAxis(camUp0, X3, camAngle);
					Vec3 cameraZ =  rotateAroundAxis(camZ0, X3, camAngle);

					camCS.setOrientation(cameraZ, cameraOrientUp);
					this.armCameraInfo.setCoords(camCS);
				}

			// update welding tip visual so it aligns with fixture position and tip at ikOffsetLocal
			if(this.weldingTipInfo != null)
				{
					CoordinateSystem tipCS = this.weldingTipInfo.getCoords().duplicate();
					//compute world offset from fixture to ikOffsetLocal using orthonormal tool basis
					Vec3 fxDir = this.fixtureXDir != null ? this.fixtureXDir : X3;
					Vec3 fyDir = this.fixtureYDir != null ? this.fixtureYDir : Y3;
					Vec3 fzDir = this.fixtureZDir != null ? this.fixtureZDir : Z3;
					Vec3 offsetWorldTip = new Vec3(
						fxDir.x * this.ikOffsetLocal.x + fyDir.x * this.ikOffsetLocal.y + fzDir.x * this.ikOffsetLocal.z,
						fxDir.y * this.ikOffsetLocal.x + fyDir.y * this.ikOffsetLocal.y + fzDir.y * this.ikOffsetLocal.z,
						fxDir.z * this.ikOffsetLocal.x + fyDir.z * this.ikOffsetLocal.y + fzDir.z * this.ikOffsetLocal.z
						);
					Vec3 toolTipPos = new Vec3(fixtureIkPos.x + offsetWorldTip.x, fixtureIkPos.y + offsetWorldTip.y, fixtureIkPos.z + offsetWorldTip.z);

					// set cylinder center so that cylinder is aligned with fyDir and its end is at toolTipPos
					double halfTip = this.weldingTipLength / 2.0;
					// With ikOffsetLocal (0.2, 6.01, 0), the tip point is 6.01 along Y3 and 0.2
					// along X3 from wristPos. The cylinder center is halfTip (2) back from it
					// along Y3, i.e. 4.01 along Y3.
					Vec3 cylCenter = new Vec3(toolTipPos.x - halfTip * fyDir.x, toolTipPos.y - halfTip * fyDir.y, toolTipPos.z - halfTip * fyDir.z);

					tipCS.setOrigin(cylCenter);
					tipCS.setOrientation(wristZDir, wristUpDir);
					this.weldingTipInfo.setCoords(tipCS);
				}

			//refresh view
			this.window.updateImage();
		}

	public void showControlDialog(Window parent)
		{
			// The preview starts after the dialog is assigned, so its ticks can reach the dialog.
			this.dialog = new ArmControlDialog(parent, this);
			this.dialog.setVisible(true);

			//start camera preview updates
			this.startCameraPreview();
		}

	//rotate vector v around axis (assumed unit length) by angle (radians)
	private Vec3 rotateAroundAxis(Vec3 v, Vec3 axis, double angle)
		{
			// axis must be unit length, or the result is scaled and skewed. Positive angles follow
			// the right-hand rule about axis.
			double cosA = Math.cos(angle), sinA = Math.sin(angle);
			// Rodrigues' rotation formula
			Vec3 cross = new Vec3(axis.y*v.z - axis.z*v.y, axis.z*v.x - axis.x*v.z, axis.x*v.y - axis.y*v.x);
			double dot = axis.x*v.x + axis.y*v.y + axis.z*v.z;
			return new Vec3(
                    v.x*cosA + cross.x*sinA + axis.x*dot*(1-cosA),
                    v.y*cosA + cross.y*sinA + axis.y*dot*(1-cosA),
                    v.z*cosA + cross.z*sinA + axis.z*dot*(1-cosA)
				);
		}

	// computeWorldOffsetFromLocal: builds a tool basis from the Y axis and transforms the local offset to world
	private Vec3 computeWorldOffsetFromLocal(Vec3 localOffset, Vec3 toolAxisY)
		{
			// A null offset gives zero; a null or near-zero axis falls back to +Y.
			if(localOffset == null) return new Vec3(0,0,0);
			Vec3 Y = (toolAxisY != null) ? new Vec3(toolAxisY) : new Vec3(0,1,0);
			double yLen = Math.sqrt(Y.x*Y.x + Y.y*Y.y + Y.z*Y.z);
			if(yLen < 1e-8) {Y = new Vec3(0,1,0); yLen = 1.0;}
			Y.x/=yLen; Y.y/=yLen; Y.z/=yLen;

			// choose reference not colinear with Y
			Vec3 ref;
			// The reference switches to +Z when Y is within about 26 degrees of the X axis (|Y.x|
			// >= 0.9), keeping the cross product away from zero.
			if(Math.abs(Y.x) < 0.9) ref = new Vec3(1,0,0);
			else ref = new Vec3(0,0,1);
			// X = ref x Y and Z = Y x X. For Y = (0,1,0) this gives X = (0,0,1) and Z = (1,0,0),
			// so (0.2, 6.01, 0) maps to (0, 6.01, 0.2).
			Vec3 X = new Vec3(ref.y*Y.z - ref.z*Y.y, ref.z*Y.x - ref.x*Y.z, ref.x*Y.y - ref.y*Y.x);
			double xLen = Math.sqrt(X.x*X.x + X.y*X.y + X.z*X.z);
			if(xLen < 1e-8){X = new Vec3(1,0,0); xLen = 1.0;}

			X.x/=xLen; X.y/=xLen; X.z/=xLen;

			Vec3 Z = new Vec3(Y.y*X.z - Y.z*X.y, Y.z*X.x - Y.x*X.z, Y.x*X.y - Y.y*X.x);

			// world offset = X * localOffset.x + Y * localOffset.y + Z * localOffset.z
			return new Vec3(
				X.x * localOffset.x + Y.x * localOffset.y + Z.x * localOffset.z,
				X.y * localOffset.x + Y.y * localOffset.y + Z.y * localOffset.z,
				X.z * localOffset.x + Y.z * localOffset.y + Z.z * localOffset.z
				);
		}

	// camera preview support
	private void startCameraPreview()
		{
			// Only one renderer runs; a second call while it is active does nothing.
			if(this.cameraExecutor != null && !this.cameraExecutor.isShutdown()) return;

			// Renders every 500 ms at 300x220 on its own thread, then hands the image to the
			// dialog on the EDT. Ticks return early until the dialog and the camera exist.
			this.cameraExecutor = Executors.newSingleThreadScheduledExecutor();
			this.cameraExecutor.scheduleAtFixedRate(() ->
				{
					try
						{
							if(this.window == null || this.armCameraInfo == null || this.dialog == null) return;
							Object obj = this.armCameraInfo.getObject();
							if(!(obj instanceof SceneCamera)) return;
							SceneCamera cam = (SceneCamera)obj;
							CoordinateSystem camCS = this.armCameraInfo.getCoords();
							Scene scene = this.window.getScene();

							BufferedImage bi = null;
							// renderScene returns ComplexImage wrapper
							Renderer renderer = BrineTro.getPreferences().getTexturePreviewRenderer();

							if(scene == null || renderer == null) return;

							ComplexImage ci = cam.renderScene(scene, 300, 220, renderer, camCS);

							if(ci == null) return;

							Image rawImage = ci.getImage();

							if(rawImage == null) return;

							if(rawImage instanceof BufferedImage)
								bi = (BufferedImage)rawImage;
							else
								{
									// convert Image to BufferedImage
									int w = rawImage.getWidth(null);
									int h = rawImage.getHeight(null);
									if(w <= 0 || h <= 0) return;
									// A result that is not a BufferedImage is copied into an ARGB
									// buffer for the dialog.
									bi = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
									Graphics2D g2 = bi.createGraphics();
									g2.drawImage(rawImage, 0,0, null);
									g2.dispose();
								}

							final BufferedImage biFinal = bi;
							SwingUtilities.invokeLater(() ->
								{
									if(this.dialog != null) this.dialog.updateCameraImage(biFinal);
								});
						}
					catch(Exception ex)
						{
							// Catching here matters: scheduleAtFixedRate cancels all later runs
							// once a task throws.
							ex.printStackTrace();
						}
				}, 0, 500, TimeUnit.MILLISECONDS);
		}

	private void stopCameraPreview()
		{
			if(this.cameraExecutor != null)
				{
					// shutdownNow interrupts a render in progress. Nulling the field lets
					// startCameraPreview create a new executor.
					this.cameraExecutor.shutdownNow();
					this.cameraExecutor = null;
				}
		}

	//centering
	public void moveToSelectionCenter()
		{
			Scene scene = this.window.getScene();

			Vec3 selectionCenter = scene.getSelectionCenter();

			//constant normal pointing down, slightly tilted along x
			Vec3 targetPointNormal = new Vec3(0.1,-1.0,0.0);
			// Normalized, this is about (0.0995, -0.995, 0); the IK turns the tool Y axis toward
			// it.
			targetPointNormal.normalize();

			double baseSpeed = (this.dialog != null) ? this.dialog.getMovementVelocity(): this.movementVelocity;

			// Falls back to 25 units/s. The result of the move, including an unreachable target,
			// is ignored.
			if(baseSpeed <= 0.0) baseSpeed = 25.0;

			this.moveFixtureToAnimatedWithSpeed(selectionCenter, targetPointNormal, baseSpeed);
		}

	//follows the first selected tool path with the welding tip
	public void followToolPath()
		{
			//some checks
			Scene scene = this.window.getScene();

			if(scene == null) return;

			// Works on the first ToolPath in selection order. Nothing happens if none is selected
			// or it has fewer than two vertices.
			int[] sel = scene.getSelection();

			if(sel == null || sel.length == 0) return;

			ObjectInfo toInfo = null;
			ToolPath tp = null;

			//searching for first selected ToolPath
			for(int i = 0; i < sel.length; i++)
				{
					ObjectInfo info = scene.getObject(sel[i]);

					if(info == null) continue;

					Object3D obj = info.getObject();

					if(obj instanceof ToolPath)
						{
							tp = (ToolPath)obj;
							toInfo = info;

							break;
						}
				}

			if(tp == null) return;

			// The path center is the world bounds center. Under an ArcObject parent it snaps to an
			// arc vertex within one tube diameter. pathCenter is updated inside the loop, so later
			// vertices are tested against the snapped point.
			Vec3 pathCenter = toInfo.getTranslatedBounds().getCenter();

			if(toInfo.getParent() != null && toInfo.getParent().getObject() instanceof ArcObject)
				{
					CoordinateSystem parentCs = toInfo.getParent().getCoords();
					Mat4 mat4 = parentCs.duplicate().fromLocal();

					ArcObject parentArc = (ArcObject)toInfo.getParent().getObject();

					double arcDiameter = parentArc.getTubeDiameter();

					Vec3[] arcPoints = parentArc.getVertexPositions();

					for(int a = 0; a < arcPoints.length; a++)
						{
							Vec3 currPoint = arcPoints[a];

							mat4.transform(currPoint);

							if(currPoint.distance(pathCenter) < arcDiameter) //distance must be equal 0.0 but it is possible gaps
								pathCenter = currPoint;
						}
				}

			Vec3 pathCenterFinal = new Vec3(pathCenter);

			Vec3[] localPoints = tp.getVertexPositions();

			if(localPoints == null || localPoints.length < 2) return;

			//transform to world coords (using object transform)
			CoordinateSystem cs = toInfo.getCoords();

			Mat4 mat4 = cs.duplicate().fromLocal();
			Vec3[] points = new Vec3[localPoints.length];

			for(int j = 0; j < localPoints.length; j++)
				{
					// The transform works on copies, so the tool path's own vertices stay
					// unchanged.
					Vec3 worldPoint = new Vec3(localPoints[j]);

					mat4.transform(worldPoint);

					points[j] = worldPoint;
				}

			//ensure fixture current pos
			if(this.currentFixturePos == null) this.applyJointAngles();

			Vec3 tipStart = null;

			if(this.currentFixturePos != null)
				{
					//compute current tip position using fixture axes and ikOffsetLocal
					Vec3 fxDirStart = this.fixtureXDir != null ? this.fixtureXDir : new Vec3(1,0,0);
					Vec3 fyDirStart = this.fixtureYDir != null ? this.fixtureYDir : new Vec3(0,1,0);
					Vec3 fzDirStart = this.fixtureZDir != null ? this.fixtureZDir : new Vec3(0,0,1);
					Vec3 offsetWorldStart = new Vec3(
						fxDirStart.x * this.ikOffsetLocal.x + fyDirStart.x * this.ikOffsetLocal.y + fzDirStart.x * this.ikOffsetLocal.z,
						fxDirStart.y * this.ikOffsetLocal.x + fyDirStart.y * this.ikOffsetLocal.y + fzDirStart.y * this.ikOffsetLocal.z,
						fxDirStart.z * this.ikOffsetLocal.x + fyDirStart.z * this.ikOffsetLocal.y + fzDirStart.z * this.ikOffsetLocal.z
						);

					tipStart = new Vec3(this.currentFixturePos.x + offsetWorldStart.x, this.currentFixturePos.y + offsetWorldStart.y, this.currentFixturePos.z + offsetWorldStart.z);
				}

			//allocate extended points array when we have a start tip
			Vec3[] pathPoints;

			if(tipStart != null)
				{
					// The current tip is prepended, so the first segment runs from where the tip
					// is now to the path's first vertex.
					pathPoints = new Vec3[points.length + 1];
					pathPoints[0] = tipStart;

					for(int i = 0; i < points.length; i++) pathPoints[i + 1] = points[i];
				}
			else
				{
					pathPoints = new Vec3[points.length];
					for(int i = 0; i < points.length; i++) pathPoints[i] = points[i];
				}

			if(pathPoints.length < 2) return;

			final Vec3[] pathPointsFinal = pathPoints;

			// Limits follow the jointAngles order: 45 deg/s for base, shoulder and elbow, 90 for
			// wrist yaw and pitch, 180 for roll.
			final double[] maxJointSpeedRadPerSec = new double[]
			{
				Math.toRadians(45.0),
				Math.toRadians(45.0),
				Math.toRadians(45.0),
				Math.toRadians(90.0),
				Math.toRadians(90.0),
				Math.toRadians(180.0)
			};

			//movement speed user or recommended 2 units per sec
			double baseSpeed = (this.dialog != null) ? this.dialog.getMovementVelocity() : this.movementVelocity;
			// The default here is 2 units/s, not the 25 used by moveToSelectionCenter.
			if(baseSpeed <= 0.0) baseSpeed = 2.0;

			final double baseSpeedFinal = baseSpeed;

			if(this.motionThread != null && this.motionThread.isAlive()) this.motionThread.interrupt();

			this.motionThread = new Thread(() ->
				{
					final double frameRate = 60.0;
					// Each frame sleeps (long)(1000/60) = 16 ms whatever the step count, so a
					// segment takes about steps x 16 ms plus rendering.
					final long frameSleepMs = (long)(1000.0 / frameRate);
					final double dt = 1.0 / frameRate;

					if(this.currentFixturePos == null) this.applyJointAngles();

					int numPoints = pathPointsFinal.length;	

					if(numPoints < 2) return;

					//for each segment compute required duration to satisfy joint max speeds
					 for(int i = 0; i < numPoints - 1 && !Thread.currentThread().isInterrupted(); i++)
						 {
							Vec3 tipP0 = pathPointsFinal[i];
							Vec3 tipP1 = pathPointsFinal[i + 1];

							double dx = tipP1.x - tipP0.x;
							double dy = tipP1.y - tipP0.y;
							double dz = tipP1.z - tipP0.z;
							double segLen = Math.sqrt(dx*dx + dy*dy + dz*dz);

							// Zero-length segments are skipped.
							if(segLen < 1e-6) continue; 

							//segment direction (unit)
							Vec3 segDir = new Vec3(dx / segLen, dy / segLen, dz / segLen);

							//tool normal points from segment start to path center
							segDir = new Vec3(pathCenterFinal);
							// The normal used for the whole segment points from the segment start
							// toward the path center; the travel direction computed above is
							// replaced.
							segDir.subtract(tipP0);

							segDir.normalize();
							// A segment starting at the path center aims the tool along the same +Y
							// fallback that computeWorldOffsetFromLocal uses for the offset.
							if(segDir.length() == 0.0) segDir = new Vec3(0,1,0);

							//compute duration needed by tip speed = speed param (fallback to baseSpeedFinal)
							double tipSpeed = baseSpeedFinal;

							if(tipSpeed <= 0.0) tipSpeed = 2.0;

							//compute end angles IK to ensure reachability and compute joint durations
							Vec3 offsetWorldForSeg = this.computeWorldOffsetFromLocal(this.ikOffsetLocal, segDir);
							// The offset is computed once per segment and reused for every frame,
							// since the normal does not change within it.
							Vec3 fixtureEndTarget = new Vec3(tipP1.x - offsetWorldForSeg.x, tipP1.y - offsetWorldForSeg.y, tipP1.z - offsetWorldForSeg.z);

							double[] endAnglesIK = new double[6];
							boolean hasEndIK = this.computeFixtureIK(fixtureEndTarget, segDir, endAnglesIK);

							// A segment with an unreachable end is skipped. The next segment's
							// first frame then goes straight to its own IK solution.
							if(!hasEndIK)
								{
									//could not compute IK for this segment end — skip the segment
									continue;
								}
							//start angles
							double[] currentAnglesForTime = this.getJointAngles();

							//compute joint-limited duration
							double jointTime = 0.0;

							for(int j = 0; j < 6; j++)
								{
									// Start angles are read from jointAngles, which the EDT
									// updates as queued frames run. Deltas are raw differences
									// with no wrap-around.
									double delta = Math.abs(endAnglesIK[j] - currentAnglesForTime[j]);

									double maxSpeed = (j < maxJointSpeedRadPerSec.length) ? maxJointSpeedRadPerSec[j] : maxJointSpeedRadPerSec[maxJointSpeedRadPerSec.length -1];

									if(maxSpeed <= 1e-6) continue;

									double t = delta / maxSpeed;

									if(t > jointTime) jointTime = t;
								}

							double tipTime = segLen / tipSpeed;

							// Example: 4 units at 2 units/s gives 2 s. A base change of 1.0 rad at
							// 45 deg/s (0.785 rad/s) needs 1.27 s. The segment therefore takes 2
							// s, which is 120 steps.
							double durationSeconds = Math.max(tipTime, jointTime);

							if(durationSeconds <= 0.0) durationSeconds = tipTime > 0.0 ? tipTime : 1.0;

							//prepare steps
							int stepsLocal = (int)Math.ceil(durationSeconds * frameRate);

							if(stepsLocal < 1) stepsLocal = 1;

							double invSteps = 1.0 / stepsLocal;

							//linear execution over segment
							for(int s = 1; s <= stepsLocal; s++)
								{
									if(Thread.currentThread().isInterrupted()) return;

									double alpha = s * invSteps;

									if(alpha > 1.0) alpha = 1.0;

									Vec3 tipTarget = new Vec3(tipP0.x + alpha * dx, tipP0.y + alpha * dy, tipP0.z + alpha * dz);
									Vec3 fixtureTarget = new Vec3(tipTarget.x - offsetWorldForSeg.x, tipTarget.y - offsetWorldForSeg.y, tipTarget.z - offsetWorldForSeg.z);

									Vec3 targetPointNormal = new Vec3(segDir);
									final double[] frameAngles = new double[6];

									// An unreachable frame ends this segment only, and the loop
									// moves on to the next one. An interrupt ends the whole run.
									if(!this.computeFixtureIK(fixtureTarget, targetPointNormal, frameAngles)) break;

									//apply angles on EDT
									double[] frameAnglesFinal = frameAngles;

									SwingUtilities.invokeLater(() ->
										{
											this.setJointAngles(frameAnglesFinal);
											this.updateDialogFromAngles(frameAnglesFinal);
									});

									try { Thread.sleep(frameSleepMs); } catch(InterruptedException ex) { Thread.currentThread().interrupt(); return; }
								}
					}
			}, "ArmToolPathFollow");

			this.motionThread.start();
		}

	public void setMovementVelocity(double v)
		{
			// Only used while no dialog is open; otherwise the dialog's velocity is read.
			this.movementVelocity = v;	
		}

	public void setObjectBlue(Scene scene, ObjectInfo info)
		{
			//getting texture
			Texture texture = null;

			// Reuses one scene texture named exactly "Blue" and creates it (RGB 0.3, 0.3, 0.8)
			// only when it is missing, so repeated arm builds do not add duplicates.
			for(int i = 0; i < scene.getNumTextures(); i++)
				{
					Texture currTexture = scene.getTexture(i);

					if(currTexture.getName().equals("Blue"))
						{
							texture = currTexture;

							// Setting i to the count ends the loop at the first match.
							i = scene.getNumTextures();
						}
				}

			if(texture == null)
				{
					texture = new UniformTexture();

					texture.setName("Blue");

					((UniformTexture)texture).diffuseColor = new RGBColor(0.3f, 0.3f, 0.8f);

					scene.addTexture(texture);
				}

			//adding mapping
			UniformMapping mapping = new UniformMapping(info.getObject(), texture);

			// Each object gets its own UniformMapping bound to its geometry.
			info.setTexture(texture, mapping);
		}

	//collision counting; no checks are implemented, always returns 0
	public int getArmOnSceneMeshCollisionCount()
		{
			int result = 0;

			Vector<Integer> collidedVertices = new Vector<Integer>();

			return result;
		}
}
