package brinetro.plate;

import brinetro.ADSWindow;
import brinetro.LayoutModeling;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Flatten a plate by rotating the plane through its first three vertices so that it faces up
 *
 */
public class FlattenPlate
{
  /**
   * Rotates the first selected curve's layout coordinates so the plane through its first three
   * vertices lies flat in the XZ plane. Every descendant object is turned by the same rotation
   * about the plate's center. Nothing happens if the selection is not a Curve.
   */
  public static void flatten(ADSWindow window)
  {
    LayoutModeling layout = new LayoutModeling();
    Scene scene = window.getScene();
    int[] sel = window.getSelectedIndices();
    if(sel.length < 1)
    {
      ImageIcon iconImage = new ImageIcon(TrimPlate.class.getResource("/brinetro/Icons/favicon-32x32.png"));
      // This sets a Swing default, so every later option pane in the program also gets this
      // minimum size.
      UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
      JOptionPane.showMessageDialog(null,"Select a curve plate first.", "Error", JOptionPane.INFORMATION_MESSAGE, iconImage);
      return;
    }

    Vector<ObjectInfo> sceneObjects = scene.getObjects();
    // Only the first selected object is flattened; any other selections are ignored.
    ObjectInfo objInfo = sceneObjects.elementAt(sel[0]);
    if (objInfo.getObject() instanceof Curve)
    {
      Curve mesh = (Curve) objInfo.getObject();
      MeshVertex[] vert = mesh.getVertices();
      boolean layoutMode = objInfo.getLayoutView();
      CoordinateSystem editObjectCS = objInfo.getCoords().duplicate();
      if (!layoutMode)
      {
        editObjectCS = objInfo.getLayoutCoords().duplicate();
      }
      // Get the original object so that it can be modified (not the copied version)
      ObjectInfo sceneSelectedObject = window.getScene().getObjectById(objInfo.getId());
      editObjectCS = sceneSelectedObject.getCoords().duplicate();
      editObjectCS.duplicate().fromLocal();

      Vector<Vec3> selectedPoints = new Vector<Vec3>();

      // A curve with fewer than three vertices leaves the list short, and the check below returns
      // without changing anything.
      if (vert.length > 2)
      { 
        for(int i = 0; i < 3; i++)
        { 
          MeshVertex mv = vert[i];
          // Build a new Vec3 here so the in-place transforms below act on this vector rather than
          // on mv.r.
          Vec3 vec = new Vec3(mv.r);
          selectedPoints.addElement(vec);
        }
      }

      if(selectedPoints.size() < 3)
      { 
        System.out.println("Error: No points selected.");
        return; 
      }

      Vec3 vecA = null;
      Vec3 vecB = null;
      Vec3 vecC = null;

      for (int i=0; i<selectedPoints.size(); i++)
      {
        Vec3 point = selectedPoints.elementAt(i);

        if(i==0) {vecA = point;}
        if(i==1) {vecB = point;}
        if(i==2) {vecC = point;}
      }


      // Calculate the angle between the plate's face normal and the up direction
      //**************************************************
      if ((vecA != null) && (vecB != null) && (vecC != null))
      {
        CoordinateSystem arcCS = new CoordinateSystem();
        arcCS = layout.getCoords(objInfo).duplicate();
        Mat4 rotateMat4 = arcCS.duplicate().fromLocal();
        // Move the three points out of the plate's local frame, so the normal is measured in the
        // same space as the up vector.
        rotateMat4.transform(vecA);
        rotateMat4.transform(vecB);
        rotateMat4.transform(vecC);

        Vec3 faceNormal = calcNormal(vecA, vecB, vecC);
        Vec3 tagetNormal = new Vec3(0, 1, 0);
        double angleDelta = faceNormal.getAngle(tagetNormal);
        // Fold angles past 90 degrees so the plate turns through the smaller angle and may end up
        // facing down. For example, 120 degrees becomes -60.
        if(angleDelta > Math.PI / 2.0)
        { angleDelta = -(Math.PI - angleDelta); }

// *** Create a rotation matrix around the axis perpendicular to the face normal and the up direction that will flatten the plate        
        Vec3 deltaCross = new Vec3(faceNormal);
        deltaCross = deltaCross.cross(tagetNormal);
        // If the face normal is already parallel to the Y axis, this cross product has zero
        // length.
        deltaCross.normalize();
        Mat4 deltaRotateMat4 = Mat4.axisRotation(deltaCross, angleDelta);

// *** deltaRotateMat4 can be applied to the plate to flatten if rotated about it's pivot point
        Vec3 plateUpDir = arcCS.getUpDirection();
        Vec3 plateZDir = arcCS.getZDirection();

        // Turn the frame's axes with the same matrix, then renormalize them before they become the
        // new orientation.
        deltaRotateMat4.transform(plateUpDir);
        deltaRotateMat4.transform(plateZDir);
        plateUpDir.normalize();
        plateZDir.normalize();

        // Get the original center and transform it so we can use it to determine the displacement of the center after matrix transformation
        Vec3 originalCenter = sceneSelectedObject.getTranslatedBounds().getCenter();
        // Get the original object's layout origin and translate it so we can get the displacement of it after matrix tranformation since the origin would normally remain the same which would throw the plate into an area it shouldn't be
        Vec3 originalOrigin = arcCS.getOrigin();
        Vec3 rotatedCenter = new Vec3(originalCenter);
        Vec3 rotatedOrigin = new Vec3(originalOrigin);

        // Rotate our copied center and origin so we can subtract the distance the center rotates to the original origin
        // This is to get around the situation where the coordinate system's origin doesn't rotate when rotated but the plate when rotated would using the matrix since the coordinate system's origin is just a 0,0,0 axis placed at the plate's origin, but not dependant on hierarchy and is used only for initial placement of it's object and planes
        deltaRotateMat4.transform(rotatedCenter);
        deltaRotateMat4.transform(rotatedOrigin);
        // Get the displacement offset to shift the origin.  Now our origin is like center in that it will rotate and rotate around the plate.
        Vec3 displacement = new Vec3(originalCenter);
        displacement.subtract(rotatedCenter);
        // Add to rotated origin the displacement to put it back to where it needs to be
        rotatedOrigin.add(displacement);

        arcCS.setOrigin(rotatedOrigin);
        // setOrientation takes the Z direction first, then the up direction.
        arcCS.setOrientation(plateZDir, plateUpDir);
        layout.setCoords(objInfo, arcCS);
        // Clear the cached mesh so the display is rebuilt from the new coordinates.
        sceneSelectedObject.clearCachedMeshes();

        // Layout the connected children objects
        Vector<ObjectInfo> allChildren = objInfo.getDescendantChildren(objInfo);
        Vec3 parentCenter = objInfo.getTranslatedBounds().getCenter();
        for (ObjectInfo childInfo : allChildren)
        {
          CoordinateSystem childCS = layout.getCoords(childInfo).duplicate();
          Vec3 childUpDir = childCS.getUpDirection();
          Vec3 childZDir = childCS.getZDirection();

          deltaRotateMat4.transform(childUpDir);
          deltaRotateMat4.transform(childZDir);
          childUpDir.normalize();
          childZDir.normalize();


          // Move the origin to the rotation point then rotate and move back so it rotates around the parent
          Vec3 childOrigin = new Vec3(childCS.getOrigin());
          // Rotate the child's origin about the parent's center rather than the world origin,
          // matching how the plate itself was turned.
          childOrigin.subtract(parentCenter);
          deltaRotateMat4.transform(childOrigin);
          childOrigin.add(parentCenter);
          childCS.setOrigin(childOrigin);
          childCS.setOrientation(childZDir, childUpDir);

          layout.setCoords(childInfo, childCS);
          childInfo.clearCachedMeshes();
        }
        // Update the image to show the results
        window.updateImage();
        window.updateProperties();
      }
    } // End if object is Curve
  } // End flatten method

  /**
   * Returns the unit normal of the triangle v0, v1, v2. Its direction follows the vertex order.
   * If the three points are collinear there is no plane, and the up direction (0, 1, 0) is
   * returned so the plate is left unturned.
   */
  private static Vec3 calcNormal(Vec3 v0, Vec3 v1, Vec3 v2) 
  {
    Vec3 s1 = new Vec3(v1.x - v0.x, v1.y - v0.y, v1.z - v0.z);
    Vec3 s2 = new Vec3(v2.x - v0.x, v2.y - v0.y, v2.z - v0.z);
    Vec3 nv = new Vec3(s1.y * s2.z - s1.z * s2.y,
            s1.z * s2.x - s1.x * s2.z,
            s1.x * s2.y - s1.y * s2.x);

    // The length is narrowed to float before the divisions, so the result carries float precision.
    float length = (float)Math.sqrt(nv.x * nv.x + nv.y * nv.y + nv.z * nv.z);
    if (length == 0)
      return new Vec3(0, 1, 0);
    nv.x /= length;
    nv.y /= length;
    nv.z /= length;
    return nv; 
  }

  /**
   * Same flattening as flatten(), but for a given object rather than the selection, and with no
   * dialog. It reads and writes the object's layout coordinates directly.
   */
  public static void flattenPlateLayout(ADSWindow window, ObjectInfo objInfo)
  {
    LayoutModeling layout = new LayoutModeling();
    window.getScene();

    if (objInfo.getObject() instanceof Curve)
    {
      Curve mesh = (Curve) objInfo.getObject();
      MeshVertex[] vert = mesh.getVertices();
      CoordinateSystem editObjectCS = null;
      // Get the original object so that it can be modified (not the copied version)
      ObjectInfo sceneSelectedObject = window.getScene().getObjectById(objInfo.getId());
      // Work on a duplicate, so the stored layout coordinates stay unchanged until setLayoutCoords
      // below.
      editObjectCS = sceneSelectedObject.getLayoutCoords().duplicate();
      editObjectCS.duplicate().fromLocal();

      Vector<Vec3> selectedPoints = new Vector<Vec3>();

      if (vert.length > 2)
      { 
        for(int i = 0; i < 3; i++)
        { 
          MeshVertex mv = vert[i];
          Vec3 vec = new Vec3(mv.r);
          selectedPoints.addElement(vec);
        }
      }

      if(selectedPoints.size() < 3)
      { 
        // Reached when the curve has fewer than three vertices; the object is left unchanged.
        System.out.println("Error: Plate doesn't have enough points.");
        return; 
      }

      Vec3 vecA = null;
      Vec3 vecB = null;
      Vec3 vecC = null;

      for (int i=0; i<selectedPoints.size(); i++)
      {
        Vec3 point = selectedPoints.elementAt(i);

        if(i==0) {vecA = point;}
        if(i==1) {vecB = point;}
        if(i==2) {vecC = point;}
      }


      // Calculate the angle between the plate's face normal and the up direction
      //**************************************************
      if ((vecA != null) && (vecB != null) && (vecC != null))
      {
        CoordinateSystem arcCS = new CoordinateSystem();
        arcCS = objInfo.getLayoutCoords();
        // From here arcCS is the duplicated layout frame, so it is edited freely and then stored
        // as a whole.
        arcCS = editObjectCS;
        Mat4 rotateMat4 = arcCS.duplicate().fromLocal();
        rotateMat4.transform(vecA);
        rotateMat4.transform(vecB);
        rotateMat4.transform(vecC);

        Vec3 faceNormal = calcNormal(vecA, vecB, vecC);
        Vec3 tagetNormal = new Vec3(0, 1, 0);
        double angleDelta = faceNormal.getAngle(tagetNormal);
        if(angleDelta > Math.PI / 2.0)
        { angleDelta = -(Math.PI - angleDelta); }

// *** Create a rotation matrix around the axis perpendicular to the face normal and the up direction that will flatten the plate        
        Vec3 deltaCross = new Vec3(faceNormal);
        deltaCross = deltaCross.cross(tagetNormal);
        deltaCross.normalize();
        Mat4 deltaRotateMat4 = Mat4.axisRotation(deltaCross, angleDelta);

// *** deltaRotateMat4 can be applied to the plate to flatten if rotated about it's pivot point
        Vec3 plateUpDir = arcCS.getUpDirection();
        Vec3 plateZDir = arcCS.getZDirection();

        deltaRotateMat4.transform(plateUpDir);
        deltaRotateMat4.transform(plateZDir);
        plateUpDir.normalize();
        plateZDir.normalize();

        // Get the original center and transform it so we can use it to determine the displacement of the center after matrix transformation
        Vec3 originalCenter = sceneSelectedObject.getTranslatedBounds().getCenter();
        // Get the original object's layout origin and translate it so we can get the displacement of it after matrix tranformation since the origin would normally remain the same which would throw the plate into an area it shouldn't be
        Vec3 originalOrigin = arcCS.getOrigin();
        Vec3 rotatedCenter = new Vec3(originalCenter);
        Vec3 rotatedOrigin = new Vec3(originalOrigin);

        // Rotate our copied center and origin so we can subtract the distance the center rotates to the original origin
        // This is to get around the situation where the coordinate system's origin doesn't rotate when rotated but the plate when rotated would using the matrix since the coordinate system's origin is just a 0,0,0 axis placed at the plate's origin, but not dependant on hierarchy and is used only for initial placement of it's object and planes
        deltaRotateMat4.transform(rotatedCenter);
        deltaRotateMat4.transform(rotatedOrigin);
        // Get the displacement offset to shift the origin.  Now our origin is like center in that it will rotate and rotate around the plate.
        Vec3 displacement = new Vec3(originalCenter);
        displacement.subtract(rotatedCenter);
        // Add to rotated origin the displacement to put it back to where it needs to be
        rotatedOrigin.add(displacement);

        arcCS.setOrigin(rotatedOrigin);
        arcCS.setOrientation(plateZDir, plateUpDir);
        // Unlike flatten(), the plate's new frame is stored straight on objInfo, while the
        // children still go through LayoutModeling.
        objInfo.setLayoutCoords(arcCS);
        sceneSelectedObject.clearCachedMeshes();

        // Layout the connected children objects
        Vector<ObjectInfo> allChildren = objInfo.getDescendantChildren(objInfo);
        Vec3 parentCenter = objInfo.getTranslatedBounds().getCenter();
        for (ObjectInfo childInfo : allChildren)
        {
          CoordinateSystem childCS = layout.getCoords(childInfo).duplicate();
          Vec3 childUpDir = childCS.getUpDirection();
          Vec3 childZDir = childCS.getZDirection();

          deltaRotateMat4.transform(childUpDir);
          deltaRotateMat4.transform(childZDir);
          childUpDir.normalize();
          childZDir.normalize();


          // Move the origin to the rotation point then rotate and move back so it rotates around the parent
          Vec3 childOrigin = new Vec3(childCS.getOrigin());
          childOrigin.subtract(parentCenter);
          deltaRotateMat4.transform(childOrigin);
          childOrigin.add(parentCenter);
          childCS.setOrigin(childOrigin);
          childCS.setOrientation(childZDir, childUpDir);

          layout.setCoords(childInfo, childCS);
          childInfo.clearCachedMeshes();
        }
        // Update the image to show the results
        window.updateImage();
        window.updateProperties();
      }
    } // End if object is Curve
  } // End flattenPlateLayout method
}
