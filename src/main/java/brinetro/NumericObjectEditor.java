package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

public class NumericObjectEditor {

   //
   // The object being edited.
   //
   private ObjectInfo objectInfo = null;

   private Vector segments;

   private JTextField addFullLengthField = null;

   private ADSWindow layout;

   private Rectangle prevBounds = null;

   private JPanel panel;

   private JScrollPane scrollablePanel;

   //
   // Create the editor for the given object and show the dialog.
   //
   public NumericObjectEditor(ADSWindow l, ObjectInfo oi) {
      layout = l;
      objectInfo = oi;
      getUserInput();
   }

   //
   // Extract numeric values from the designated object.
   //
   public void extractNumbers() {
   }

   //
   // Build the dialog that holds the segment editor panel and show it.
   //
   public boolean getUserInput() {
      panel = loadUI();
      int width = 602;
      int height = 200;
      Toolkit t = Toolkit.getDefaultToolkit();
      Dimension screen = t.getScreenSize();
      scrollablePanel = new JScrollPane();
      scrollablePanel.getViewport().add(panel);
      scrollablePanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // The vertical scroll bar is always shown, so segment rows that exceed the 200 pixel height
      // are reached by scrolling.
      scrollablePanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollablePanel.setMinimumSize(new Dimension(160, height));
      scrollablePanel.setPreferredSize(new Dimension(160, height));

      JDialog dialog = new JDialog();
      dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));

      dialog.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            // The layout window's bounds are restored only if setPrevBounds was called before the
            // dialog is closed.
            if (prevBounds != null) {
               if (layout != null) {
                  layout.setBounds(prevBounds);
               }
            }
         }
      });
      final Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      Dimension windowDim = new Dimension(width, height);
      // The dialog is placed at the left edge near the bottom of the usable screen area. The +34
      // shifts it lower still.
      dialog.setBounds(new Rectangle(0, screenBounds.height - height + 34, windowDim.width, windowDim.height));
      dialog.getContentPane().setBackground(Color.WHITE);
      // pack() sizes the dialog to this preferred size, so the 602 width from setBounds is
      // replaced by the full usable screen width. The height stays at 200.
      dialog.setPreferredSize(new Dimension(screenBounds.width, height));
      dialog.getContentPane().setBackground(Color.WHITE);
      // The dialog stays above the main window so the fields remain reachable while the model
      // redraws.
      dialog.setAlwaysOnTop(true);
      dialog.add(scrollablePanel);
      dialog.pack();
      dialog.setVisible(true);

      // Always returns false. The dialog is not modal, so the edits are applied through the
      // buttons rather than through this return value.
      return (false);
   }

   public void reloadUI() {
      // The viewport must already hold the panel that loadUI last built. Otherwise the old rows
      // stay visible.
      scrollablePanel.getViewport().removeAll();
      scrollablePanel.getViewport().add(panel);
   }

   //
   // Build the panel listing the arc segments of the object, with fields to update, delete and add segments.
   //
   public JPanel loadUI() {
      panel = new JPanel();
      panel.setSize(new Dimension(650, 32));
      panel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      int cellHeight = 20;
      int row = 0;

      // Only an ArcObject gets rows. Any other object, or a null object, leaves an empty panel.
      if (objectInfo != null) {
         if (objectInfo.getObject() instanceof ArcObject) {
            ArcObject arc = (ArcObject)objectInfo.getObject();
            Vector<Double> segLengths = arc.getArcSegmentLength(false, false);
            Vector<Double> segLengthOffsets = arc.getArcSegmentStraightOffsets(false, false);
            Vector<Double> segLengthOffsets2 = arc.getArcSegmentStraightOffsets(true, false);
            Vector<Double> segRotationAngles = arc.getSegmentRotationAngles(objectInfo);
            Vector<Double> segBendAngles = arc.getSegmentBendAngles();
            MeshVertex[] verts = arc.getVertices();
            // n vertices form n - 1 segments, each from verts[i] to verts[i + 1].
            int segmentCount = verts.length - 1;

            JLabel labelSegment = new JLabel("Segment");
            labelSegment.setHorizontalAlignment(SwingConstants.CENTER);
            labelSegment.setFont(new Font("Arial", Font.BOLD, 11));
            labelSegment.setBounds(0, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            // Segment rows use even grid rows (row * 2). The odd row below each one holds that
            // segment's Insert button.
            c.gridy = row * 2;
            panel.add(labelSegment, c);

            JLabel bLengthHeight = new JLabel("Mid Length");
            bLengthHeight.setHorizontalAlignment(SwingConstants.CENTER);
            bLengthHeight.setFont(new Font("Arial", Font.BOLD, 11));
            bLengthHeight.setBounds(0, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 2;
            c.gridy = row * 2;
            panel.add(bLengthHeight, c);

            JLabel cLengthHeight = new JLabel("Arc Length");
            cLengthHeight.setHorizontalAlignment(SwingConstants.CENTER);
            cLengthHeight.setFont(new Font("Arial", Font.BOLD, 11));
            cLengthHeight.setBounds(0, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 3;
            c.gridy = row * 2;
            panel.add(cLengthHeight, c);

            JLabel fullLengthHeight = new JLabel("Full Length");
            fullLengthHeight.setHorizontalAlignment(SwingConstants.CENTER);
            fullLengthHeight.setFont(new Font("Arial", Font.BOLD, 11));
            fullLengthHeight.setBounds(0, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 4;
            c.gridy = row + 0;
            panel.add(fullLengthHeight, c);

            JLabel rotationHeight = new JLabel("Rotation");
            rotationHeight.setHorizontalAlignment(SwingConstants.CENTER);
            rotationHeight.setFont(new Font("Arial", Font.BOLD, 11));
            rotationHeight.setBounds(0, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 5;
            c.gridy = row + 0;
            panel.add(rotationHeight, c);

            JLabel bendAngleHeight = new JLabel("Bend Angle");
            bendAngleHeight.setHorizontalAlignment(SwingConstants.CENTER);
            bendAngleHeight.setFont(new Font("Arial", Font.BOLD, 11));
            bendAngleHeight.setBounds(0, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 6;
            c.gridy = row + 0;
            panel.add(bendAngleHeight, c);
            row++;

            // segLengths holds three values (a, b, c) per segment. Segment i reads elements i*3,
            // i*3+1 and i*3+2, so segment 2 (i = 1) uses elements 3, 4 and 5. An empty vector
            // produces no rows.
            for (int i = 0; i < segmentCount && segLengths.size() > 0; ++i) {

               final int segmentIndex = i;

               //
               // Extract the segment lengths from the segment length vector.  Since there are three length values
               // for each segment, we need to step forward by three each time to extract the correct values.
               //
               double aLength = 0;
               if (segLengths.size() > 0) {
                  aLength = segLengths.elementAt(i * 3 + 0);
               }
               double bLength = 0;
               bLength = segLengths.elementAt(i * 3 + 1);
               double cLength = 0;
               cLength = segLengths.elementAt(i * 3 + 2);

               //
               // Compute the full length of the segment, that is full distance between the start point and the end of this segment.
               //
               double totalLength = verts[i].r.distance(verts[i + 1].r);

               //
               // Determine the distance from start of the segment to the start of the arc.
               //
               double nextALength = 0;
               // The arc that follows this segment also takes the first length of the next
               // segment. The last segment has no next segment and adds 0.
               if (i < segmentCount - 1) {
                  nextALength = segLengths.elementAt((i + 1) * 3 + 0);
               }

               //
               // Straight offsets at the start and end of the segment.
               //
               double offsetStart = 0;
               // The start offset is the difference between the two offset vectors at this
               // segment. The end offset is the same difference at the next index, or 0 when no
               // entry follows.
               offsetStart = segLengthOffsets2.elementAt(i) - segLengthOffsets.elementAt(i);
               double offsetEnd = 0;
               if (i < segLengthOffsets.size() - 1) {
                  offsetEnd = segLengthOffsets2.elementAt(i + 1) - segLengthOffsets.elementAt(i + 1);
               }

               double bendAngle = 0;
               if (i < segBendAngles.size()) {
                  bendAngle = segBendAngles.elementAt(i);
                  // getSegmentBendAngles gives the interior angle in radians (180 = straight); the
                  // field shows the turn in degrees, which updateSegment and addSegment expect back.
                  bendAngle = 180.0 - Math.toDegrees(bendAngle);
               }

               double rotationAngle = 0;
               if (i < segRotationAngles.size()) {
                  rotationAngle = segRotationAngles.elementAt(i);
               }

               JLabel labelSegment1 = new JLabel("Segment " + (i + 1));
               labelSegment1.setHorizontalAlignment(SwingConstants.CENTER);
               labelSegment1.setFont(new Font("Arial", Font.BOLD, 11));
               labelSegment1.setBounds(0, cellHeight, 130, 40);
               c.fill = GridBagConstraints.HORIZONTAL;
               c.gridx = 0;
               c.gridy = row * 2;
               panel.add(labelSegment1, c);

               // Mid Length is the middle length minus both straight offsets. For example, bLength
               // 10, offsetStart 1.5 and offsetEnd 0.5 display as 8.
               final JTextField bLengthField = new JTextField(roundSix(bLength - offsetStart - offsetEnd));
               bLengthField.setEnabled(false);
               bLengthField.setBounds(130, cellHeight, 130, 40);
               c.fill = GridBagConstraints.HORIZONTAL;
               c.weightx = 0.5;
               c.gridx = 2;
               c.gridy = row * 2;
               panel.add(bLengthField, c);

               // Arc Length joins this segment's last length with the next segment's first. For
               // example, 2 and 1.25 display as 3.25.
               final JTextField cLengthField = new JTextField(roundSix(cLength + nextALength));
               cLengthField.setEnabled(false);
               cLengthField.setBounds(130, cellHeight, 130, 40);
               c.fill = GridBagConstraints.HORIZONTAL;
               c.weightx = 0.5;
               c.gridx = 3;
               c.gridy = row * 2;
               panel.add(cLengthField, c);

               final JTextField fullLengthField = new JTextField(roundSix(totalLength));
               fullLengthField.setBounds(130, cellHeight, 130, 40);
               c.fill = GridBagConstraints.HORIZONTAL;
               c.weightx = 0.5;
               c.gridx = 4;
               c.gridy = row * 2;
               panel.add(fullLengthField, c);

               /* 0  1 2 3 4 5 6 7
                * -------------------
                *      x x x x u
                *      x x x x u
                */

               final JTextField rotationField = new JTextField(roundSix(rotationAngle));
               // The last segment has no following vertex to rotate or bend, so these fields are
               // disabled and never added. The Update handler still parses their text, which
               // remains the formatted value and so parses.
               if (i == segmentCount - 1) {
                  rotationField.setEnabled(false);
               }
               rotationField.setBounds(130, cellHeight, 130, 40);
               c.fill = GridBagConstraints.HORIZONTAL;
               c.weightx = 0.5;
               c.gridx = 5;
               c.gridy = row * 2;
               if (i < segmentCount - 1) {
                  panel.add(rotationField, c);
               }

               final JTextField bendAngleField = new JTextField(roundSix(bendAngle));
               if (i == segmentCount - 1) {
                  bendAngleField.setEnabled(false);
               }
               bendAngleField.setBounds(130, cellHeight, 130, 40);
               c.fill = GridBagConstraints.HORIZONTAL;
               c.weightx = 0.5;
               c.gridx = 6;
               c.gridy = row * 2;
               if (i < segmentCount - 1) {
                  panel.add(bendAngleField, c);
               }

               /* 0  1 2 3 4 5 6 7
                * -------------------
                *      x x x x x x u
                *      x x x x x i u
                */

               // Add button to apply the values from the different input fields.
               JButton updateButton = new JButton("Update");
               updateButton.setBounds(50, 100, 95, 30);
               c.fill = GridBagConstraints.HORIZONTAL;
               c.weightx = 0.5;
               c.gridx = 7;
               c.gridy = row * 2 + 0;
               panel.add(updateButton, c);
               updateButton.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                     try {
                        double newBLength = Double.parseDouble(bLengthField.getText());
                        double newCLength = Double.parseDouble(cLengthField.getText());
                        double newFullLength = Double.parseDouble(fullLengthField.getText());
                        double newRotation = Double.parseDouble(rotationField.getText());
                        double newBendAngle = Double.parseDouble(bendAngleField.getText());
                        System.out.println("Update Segment " + (segmentIndex + 1) + "  Full=" + newFullLength + "  Rot=" + newRotation + "  Bend=" + newBendAngle);
                        // segmentIndex is fixed when the row is built. Any change to the vertex
                        // count must rebuild the panel, as Delete and Add do, so the indices stay
                        // in step.
                        updateSegment(objectInfo, segmentIndex, newFullLength, newRotation, newBendAngle);
                     } catch (NumberFormatException ex) {
                        System.out.println("Invalid number in one of the fields for Segment " + (segmentIndex + 1));
                        ex.printStackTrace(); // Optional: for debugging
                        JOptionPane.showMessageDialog(null,
                           "One or more values for Segment " + (segmentIndex + 1) + " are not valid numbers.",
                           "Input Error",
                           JOptionPane.ERROR_MESSAGE);
                     }
                  }
               });

               // Button to delete this segment.
               JButton deleteButton = new JButton("Delete");
               deleteButton.setBounds(50, 100, 95, 30);
               c.fill = GridBagConstraints.HORIZONTAL;
               c.weightx = 0.5;
               c.gridx = 8;
               c.gridy = row * 2 + 0;
               if (i >= segmentCount - 1) {
                  deleteButton.setEnabled(true);
               }
               panel.add(deleteButton, c);
               deleteButton.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                     System.out.println("Delete Segment. ");
                     // Delete for segment i removes vertex i, the segment's start. Segment 1
                     // therefore drops the first vertex, and the next segment's end becomes the
                     // neighbour.
                     removeSegment(objectInfo, segmentIndex);
                     // loadUI must run first, because it replaces the panel field. reloadUI then
                     // puts that new panel into the viewport.
                     loadUI();
                     reloadUI();
                  }
               });

               if (i < segmentCount - 1) {
                  JButton insertButton = new JButton("Insert");
                  insertButton.setEnabled(false);
                  insertButton.setBounds(50, 100, 95, 30);
                  c.fill = GridBagConstraints.HORIZONTAL;
                  c.weightx = 0.5;
                  c.gridx = 7;
                  c.gridy = row * 2 + 1;
                  panel.add(insertButton, c);
               }

               row++;
            }

            /**************************************************************************
             *
             * Add New Segment
             *
             **************************************************************************/

            JLabel labelAdd = new JLabel("Add ");
            labelAdd.setHorizontalAlignment(SwingConstants.CENTER);
            labelAdd.setFont(new Font("Arial", Font.BOLD, 11));
            labelAdd.setBounds(0, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = row * 2;
            panel.add(labelAdd, c);

            //
            // Segment Length.
            //
            final JTextField bLengthField = new JTextField("");
            bLengthField.setEnabled(false);
            bLengthField.setBounds(130, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0.5;
            c.gridx = 2;
            c.gridy = row * 2;
            panel.add(bLengthField, c);

            //
            // Full length of segment.
            //
            addFullLengthField = new JTextField("1");
            // The focus check resets the red error background set by the Add button.
            addFullLengthField.addFocusListener(new FieldFocusCheck());
            addFullLengthField.setBounds(130, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0.5;
            c.gridx = 4;
            c.gridy = row * 2;
            panel.add(addFullLengthField, c);

            final JTextField rotationField = new JTextField("0");
            rotationField.setBounds(130, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0.5;
            c.gridx = 5;
            c.gridy = row * 2;
            panel.add(rotationField, c);

            final JTextField bendAngleField = new JTextField("0");
            bendAngleField.setBounds(130, cellHeight, 130, 40);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0.5;
            c.gridx = 6;
            c.gridy = row * 2;
            panel.add(bendAngleField, c);

            // Button to add a new segment using the values from the input fields.
            JButton addButton = new JButton("Add");
            addButton.setBounds(50, 100, 95, 30);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0.5;
            c.gridx = 7;
            c.gridy = row * 2;
            panel.add(addButton, c);
            addButton.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  System.out.println("Add segment. ");
                  // Extract data from input fields.
                  String strightLen = bLengthField.getText();
                  String fullLen = addFullLengthField.getText();
                  String rotation = rotationField.getText();
                  String bendAngle = bendAngleField.getText();
                  // Check if user enter values.
                  if (strightLen.length() == 0 && fullLen.length() == 0) {
                     System.out.println("Error: Please enter a segment length. ");
                     if (addFullLengthField != null) {
                        addFullLengthField.setBackground(Color.RED);
                     }
                  } else {
                     // Any parse failure is reported, and then no segment is added and the panel is
                     // left as it is.
                     try {
                        double dFullLength = Double.parseDouble(fullLen);
                        double dRotation = Double.parseDouble(rotation);
                        double dBendAngle = Double.parseDouble(bendAngle);
                        // The new vertex is always appended after the last one. The arc must
                        // already have at least two vertices, because addSegment reads the last
                        // two.
                        addSegment(objectInfo, verts.length, dFullLength, dRotation, dBendAngle);
                        loadUI();
                        reloadUI();
                     } catch (Exception ex) {
                        System.out.println("Exception: " + ex);
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(null,
                           "One or more values for the new segment are not valid numbers.",
                           "Input Error",
                           JOptionPane.ERROR_MESSAGE);
                     }
                  }
               }
            });

         }
      }

      return (panel);
   }

   //
   // Round double to six digit maximum.
   //
   public String roundSix(double x) {
      // The "#" pattern prints no grouping separators and drops trailing zeros. For example,
      // 1.23456789 gives "1.234568" and 2.0 gives "2".
      DecimalFormat df = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
      df.setMaximumFractionDigits(6);
      return (df.format(x));
   }

   //
   // Resets the field background to white when it loses focus.
   //
   class FieldFocusCheck extends FocusAdapter {
      public FieldFocusCheck() {
      }

      @Override
      public void focusLost(FocusEvent e) {
         // The source is cast to a text component, so this listener only suits text fields.
         JTextComponent textComp = (JTextComponent) e.getSource();
         textComp.setBackground(Color.WHITE);
      }
   }

   //
   // Add a segment with the user supplied inputs.
   //
   public void addSegment(ObjectInfo info, int index, double length, double rotation, double bendAngle) {
      if (info == null) {
         return;
      }
      if (info.getObject() instanceof ArcObject) {
         ArcObject arc = (ArcObject) info.getObject();
         MeshVertex[] verts = arc.getVertices();
         Vec3[] newVerts = new Vec3[verts.length + 1];
         for (int i = 0; i < verts.length; ++i) {
            newVerts[i] = verts[i].r;
         }
         // Determine the direction of the last two rectangular coordinates.
         Vec3 lastExistingVec = new Vec3(verts[verts.length - 1].r);
         Vec3 secondLastExistingVec = new Vec3(verts[verts.length - 2].r);
         Vec3 insertVec = new Vec3(lastExistingVec);
         insertVec.subtract(secondLastExistingVec);
         insertVec.normalize();
         // Compute a vector from the last existing vertex coordinate to the new vector
         // we are about to add on the end.
         insertVec.scale(length);
         insertVec.add(lastExistingVec);
         // Translate the vector to the origin so we can rotate it around the z axis.
         insertVec.subtract(lastExistingVec);
         // Rotate the new vector around the z axis by the desired bend angle.
         Mat4 zRotMat4 = Mat4.zrotation(Math.toRadians(bendAngle));
         // Rotate the insert vector around the origin.
         zRotMat4.transform(insertVec);
         // Translate the new vector by its origional starting point.
         insertVec.add(lastExistingVec);

         // Determine the direction of the last two rectangular coordinates.
         Vec3 axisVec = new Vec3(lastExistingVec);
         axisVec.subtract(secondLastExistingVec);
         axisVec.normalize();
         // A rotation entered as 0 turns the new segment 90 degrees about the last segment's axis.
         // Values above 360 after the shift wrap once: 300 becomes 390 and then 30.
         rotation = rotation + 90;
         if (rotation > 360) {
            rotation = rotation - 360;
         }
         Mat4 axisRotationMat4 = Mat4.axisRotation(axisVec, Math.toRadians(rotation));
         // Translate the new vector to the origin so we can rotate it.
         insertVec.subtract(lastExistingVec);
         // Roatate the new vector around the axis that is aligned with the last to point arc.
         axisRotationMat4.transform(insertVec);
         // Translate the vector out to its new postion after the rotation.
         insertVec.add(lastExistingVec);

         newVerts[verts.length] = insertVec;
         arc.setVertexPositions(newVerts);

         float[] s = arc.getSmoothness();
         float[] newSmoothness = new float[s.length + 1];
         for (int i = 0; i < s.length; ++i) {
            newSmoothness[i] = s[i];
         }
         // The new vertex takes the first vertex's smoothness. The smoothness array must not be
         // empty.
         newSmoothness[s.length] = s[0];
         arc.setSmoothness(newSmoothness);

         info.setObject(arc);
         info.clearCachedMeshes();

         layout.updateImage();
      }
   }

   //
   // Change the length, rotation and bend angle of an existing segment, moving all following vertices with it.
   //
   public void updateSegment(ObjectInfo info, int index, double fullLength, double rotation, double bendAngle) {
      // info should not be null here, but a safety return if it is.
      if (info == null) {
         return;
      }

      if (info.getObject() instanceof ArcObject) {
         ArcObject arc = (ArcObject) info.getObject();
         MeshVertex[] verts = arc.getVertices();

         // Safety check for valid vertex array and index
         // An arc segment is defined by vertex 'index' and 'index + 1'.
         // The 'index + 1' vertex is the one that has its position changed.
         // So, 'index' must be less than 'verts.length - 1'.
         if (verts == null || verts.length < 2 || index < 0 || index >= verts.length - 1) {
            return;
         }

         // verts[index] is the start point of the segment, which remains fixed.
         Vec3 segmentStartPoint = new Vec3(verts[index].r);

         // verts[index + 1] is the end point of the segment, which will be moved.
         Vec3 originalSegmentEndPoint = new Vec3(verts[index + 1].r);

         // Calculate the direction of the current segment (from start to end)
         Vec3 currentSegmentDirection = new Vec3(originalSegmentEndPoint);
         currentSegmentDirection.subtract(segmentStartPoint);
         currentSegmentDirection.normalize(); // Normalize to get a unit vector

         // Calculate the new target end point based on the desired fullLength
         Vec3 newTargetSegmentEndPoint = new Vec3(currentSegmentDirection);
         // The direction of the segment is kept and only its length changes. The start vertex
         // never moves.
         newTargetSegmentEndPoint.scale(fullLength);
         newTargetSegmentEndPoint.add(segmentStartPoint); // newTargetSegmentEndPoint = segmentStartPoint + direction * newLength

         // Calculate the translation vector (how much the segment's end point needs to move)
         Vec3 lengthChangeVector = new Vec3(newTargetSegmentEndPoint);
         lengthChangeVector.subtract(originalSegmentEndPoint);

         // Move all vertices from the 'index + 1' (which is now at its new position) onwards
         // to reflect this change in length. This is a chain/cascade update.
         for (int i = index + 1; i < verts.length; i++) {
            verts[i].r.add(lengthChangeVector);
         }

         //
         // Apply the rotation change.
         //
         // Step 1: Get current absolute segment vector (for rotation axis and base point)
         // These are based on the vertices *after* the length adjustment.
         Vec3 rotationPivotPoint = new Vec3(verts[index].r); // This is the 'base' of the segment being rotated.
         Vec3 segmentVectorAfterLenChange = new Vec3(verts[index + 1].r);
         segmentVectorAfterLenChange.subtract(rotationPivotPoint);
         segmentVectorAfterLenChange.normalize(); // This will be the axis of rotation.

         // Step 2: Get old rotation angle.
         Vector<Double> segRotationAngle = arc.getSegmentRotationAngles(info);
         // If no angle is stored for this segment, the full rotation value is applied as the delta
         // from 0.
         double oldRotationAngle = 0.0;
         if(segRotationAngle != null && index < segRotationAngle.size()) {
            oldRotationAngle = segRotationAngle.elementAt(index);
         }

         // Step 3: Calculate delta angle and rotate if necessary
         double deltaAngleDegrees = rotation - oldRotationAngle;
         double deltaAngleRadians = Math.toRadians(deltaAngleDegrees);

         if (Math.abs(deltaAngleRadians) > 1e-8) { // Use a small epsilon for floating point comparison
            Vec3 normalizedSegmentVectorAfterLenChange = new Vec3(segmentVectorAfterLenChange);
            normalizedSegmentVectorAfterLenChange.normalize();
            // The axis runs through verts[index] and verts[index + 1], so the segment's own end
            // point stays put. Only the vertices after it swing around.
            Mat4 currentRotationMat4 = Mat4.axisRotation(normalizedSegmentVectorAfterLenChange, deltaAngleRadians);

            for (int i = index + 1; i < verts.length; ++i) {
               Vec3 p = new Vec3(verts[i].r);
               p.subtract(rotationPivotPoint);    // Translate to origin (pivot is at origin)
               currentRotationMat4.transform(p);  // Rotate around origin by deltaAngleRadians
               p.add(rotationPivotPoint);         // Translate back
               verts[i].r = p;
            }
         }

         //
         // Apply the bend angle change.
         //
         // The bend angle at verts[index+1] is determined by the line segments (verts[index], verts[index+1])
         // and (verts[index+1], verts[index+2]).
         // Vertices affected by changing this bend are from verts[index+2] onwards.
         if (index + 2 < verts.length) { // Ensure there's a vertex at index+2 to affect and define the angle.
            // Vertices involved in the bend angle calculation
            Vec3 bp_prev = new Vec3(verts[index].r);     // Base of previous segment
            Vec3 v_pivot = new Vec3(verts[index + 1].r); // Pivot vertex for bending
            Vec3 bp_next = new Vec3(verts[index + 2].r); // End point of next segment

            // Vectors defining the current bend angle
            Vec3 dir_prev = new Vec3(v_pivot);
            dir_prev.subtract(bp_prev);
            dir_prev.normalize();

            Vec3 dir_next = new Vec3(bp_next);
            dir_next.subtract(v_pivot);
            dir_next.normalize();

            // Calculate current bend angle (angle between dir_prev and dir_next)
            double dotProduct = dir_prev.dot(dir_next);
            // Clamp dotProduct to avoid numerical errors with Math.acos
            if (dotProduct > 1.0) dotProduct = 1.0;
            if (dotProduct < -1.0) dotProduct = -1.0;
            // The angle is between the two directions, so 0 means the next segment continues
            // straight on. The result is always in the range 0 to 180 degrees.
            double currentBendAngleRad = Math.acos(dotProduct);

            // Target bend angle (input parameter is in degrees)
            double targetBendAngleRad = Math.toRadians(bendAngle);

            // Delta angle needed to achieve the target bend angle
            double deltaBendAngleRad = targetBendAngleRad - currentBendAngleRad;

            if (Math.abs(deltaBendAngleRad) > 1e-8) { // Use a small epsilon for floating point comparison
               // Rotation axis for the bend is perpendicular to the plane of the bend.
               // It's the cross product of dir_prev and dir_next.
               Vec3 bendAxis = dir_prev.cross(dir_next); // Cross product of direction vectors

               // Check if the axis is valid (it can be zero if vectors are collinear)
               double axisLengthSq = (bendAxis.x * bendAxis.x) + (bendAxis.y * bendAxis.y) + (bendAxis.z * bendAxis.z);
               // Collinear segments give a zero cross product and no bend plane. A straight run
               // (angle 0) or a fully folded one is left unchanged here, whatever bend angle is
               // entered.
               if (axisLengthSq > 1e-12) { // Check if it's a non-zero vector
                  bendAxis.normalize(); // Normalize the axis

                  Mat4 bendRotationMat4 = Mat4.axisRotation(bendAxis, deltaBendAngleRad);

                  // Apply rotation to all vertices from verts[index + 2] to the end.
                  // The pivot for this rotation is v_pivot (verts[index+1]).
                  for (int i = index + 1; i < verts.length; ++i) {
                     Vec3 p = new Vec3(verts[i].r);
                     p.subtract(v_pivot);             // Translate so pivot is at origin for rotation
                     bendRotationMat4.transform(p);   // Rotate around origin by deltaBendAngleRad
                     p.add(v_pivot);                  // Translate back so pivot is in its original place
                     verts[i].r = p;
                  }
               }
            }
         }

         // Convert the Mesh vertices to an array of Vec3 to apply the vertex transformations.
         Vec3[] newVerts = new Vec3[verts.length];
         for (int i = 0; i < verts.length; ++i) {
            newVerts[i] = new Vec3(verts[i].r);
         }
         arc.setVertexPositions(newVerts);

         info.setObject(arc);
         info.clearCachedMeshes();

         layout.updateImage();
      }
   }

   //
   // Remove the vertex at the given index from the arc.
   //
   public void removeSegment(ObjectInfo info, int index) {
      if (info == null) {
         return;
      }
      if (info.getObject() instanceof ArcObject) {
         ArcObject arc = (ArcObject) info.getObject();
         MeshVertex[] verts = arc.getVertices();

         // An arc must have at least two vertices (start and end).
         // If removing would result in fewer than 2 vertices, or the array is null, do nothing.
         if (verts == null || verts.length <= 2) {
            return;
         }

         // Validate the index.
         // The index must be within the bounds of the current vertex array.
         if (index < 0 || index >= verts.length) {
            return;
         }

         // Remove the vertex at the specified index.
         Vec3[] newVerts = new Vec3[verts.length - 1];
         int newVertsDstIndex = 0;
         for (int i = 0; i < verts.length; ++i) {
            if (i != index) {
               newVerts[newVertsDstIndex++] = verts[i].r;
            }
         }
         arc.setVertexPositions(newVerts);

         //
         // Adjust the smoothness array.
         // Remove the smoothness value at the same index, or the last one if the index is past the end.
         //
         float[] currentSmoothness = arc.getSmoothness();
         // A smoothness array of one entry or fewer is left unchanged. Otherwise one value is
         // dropped so its length follows the vertex count.
         if (currentSmoothness != null && currentSmoothness.length > 1) {
            int smoothnessDeleteIndex;
            if (index >= currentSmoothness.length) {
               smoothnessDeleteIndex = currentSmoothness.length - 1;
            } else {
               smoothnessDeleteIndex = index;
            }
            float[] newSmoothness = new float[currentSmoothness.length - 1];
            int newSmoothnessDstIndex = 0;
            for (int k = 0; k < currentSmoothness.length; ++k) {
               if (k != smoothnessDeleteIndex) {
                  newSmoothness[newSmoothnessDstIndex++] = currentSmoothness[k];
               }
            }
            arc.setSmoothness(newSmoothness);
         }

         info.setObject(arc);
         info.clearCachedMeshes();
         layout.updateImage();
      }
   }

   public void setPrevBounds(Rectangle bounds) {
      this.prevBounds = bounds;
   }

}
