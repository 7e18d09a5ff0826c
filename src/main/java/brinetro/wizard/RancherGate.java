/*
 * Collects tube OD, wall thickness, width and height in a modal OK/Cancel dialog, showing it again
 * until every value parses and passes the range checks, or until the user cancels. Once the input
 * is accepted, a background thread builds a centred gate frame of straight two-point ArcObject
 * tubes: two end posts, five horizontal rails and four short centre verticals. Every object is
 * added to the window's scene under one UndoRecord. Two notchIntersection passes run, one against
 * a diagonal that is never added and one against the bottom rail. All eleven tubes are then
 * parented under a "Rancher Gate" folder before the view is refreshed.
 */
package brinetro.wizard;

import brinetro.ADSWindow;
import brinetro.NotchIntersections;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Asks for tube OD, wall thickness, width and height, then builds a rancher gate
 * frame of ArcObject tubes inside a "Rancher Gate" folder.
 */
public class RancherGate 
{
	static public void generate(ADSWindow window)
	{
		 // Input fields
        JTextField nameField  = new JTextField();
        // This text becomes the name of the left post and the bottom rail; a blank value falls
        // back to "Arc Tube" when the input is parsed.
        nameField.setText("Rancher Gate");
        JTextField odField    = new JTextField();
        JTextField wallField  = new JTextField();
        JTextField widthField = new JTextField();
        JTextField heightField= new JTextField();

        // Default values
        odField.setText("1.75");
        wallField.setText("0.065");
        widthField.setText("120.0");
        heightField.setText("50.0");

        // Layout using GridBagLayout for clarity and consistent alignment
        JPanel panel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every cell, so each row sets gridx, gridy and
        // weightx again before each add instead of relying on values left from the previous row.
        GridBagConstraints gc = new GridBagConstraints();

        // These three settings are made once and never changed, so every label and field gets the
        // same padding, left anchoring and horizontal stretch.
        gc.insets = new Insets(6, 8, 6, 8); // spacing
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;

        // Row 1: OD
        gc.gridx = 0;
        gc.gridy = 1;
        // Labels take weight 0 and fields take weight 1, so any extra dialog width goes only to
        // the text fields.
        gc.weightx = 0;
        panel.add(new JLabel("Tube OD"), gc);
        gc.gridx = 1;
        gc.gridy = 1;
        gc.weightx = 1;
        panel.add(odField, gc);

        // Row 2: Wall
        gc.gridx = 0;
        gc.gridy = 2;
        gc.weightx = 0;
        panel.add(new JLabel("Wall thickness"), gc);
        gc.gridx = 1;
        gc.gridy = 2;
        gc.weightx = 1;
        panel.add(wallField, gc);

        // Row 3: Width
        gc.gridx = 0;
        gc.gridy = 3;
        gc.weightx = 0;
        panel.add(new JLabel("Width"), gc);
        gc.gridx = 1;
        gc.gridy = 3;
        gc.weightx = 1;
        panel.add(widthField, gc);

        // Row 4: Height
        gc.gridx = 0;
        gc.gridy = 4;
        gc.weightx = 0;
        panel.add(new JLabel("Height"), gc);
        gc.gridx = 1;
        gc.gridy = 4;
        gc.weightx = 1;
        panel.add(heightField, gc);

        // Validation loop
        while (true) 
        {
            // The same panel is shown on each pass of the loop, so after a rejected entry the
            // fields still hold what the user typed.
            int result = JOptionPane.showConfirmDialog(
                null,
                panel,
                "Cross Brace X Tube",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
            );

            // Both Cancel and closing the dialog window (CLOSED_OPTION) leave the method without
            // building anything.
            if (result != JOptionPane.OK_OPTION) {
                return;
            }

            try {
            	String tubeName = nameField.getText().trim();
            	if (tubeName.isEmpty()) tubeName = "Arc Tube";
            	
            	// parseDouble throws NumberFormatException on empty or non-numeric text, for
            	// example "1,75". That lands in the first catch below, and the loop shows the
            	// dialog again.
            	double od     = Double.parseDouble(odField.getText().trim());
            	double wall   = Double.parseDouble(wallField.getText().trim());
                double width  = Double.parseDouble(widthField.getText().trim());
                double height = Double.parseDouble(heightField.getText().trim());
                // The worker lambda reads only these final copies, while the range checks below
                // use the unhalved entered values.
                final String tubeNameFinal = tubeName;
                final double odFinal     = od;
                final double wallFinal   = wall;
                // The tubes run from -half to +half of each entered size.
                final double widthFinal  = width / 2.0;
                final double heightFinal = height / 2.0;

                // Basic validation
                if (od <= 0 || wall <= 0 || width <= 0 || height <= 0)
                    throw new IllegalArgumentException("All values must be greater than zero.");

                // The wall must leave a bore. With OD 1.75, a wall of 0.875 gives 1.75 >= 1.75 and
                // is rejected, while the default 0.065 passes.
                if (wall * 2 >= od)
                    throw new IllegalArgumentException("Wall thickness must be less than OD/2.");

                // Echoes the accepted, unhalved values to standard output before the build starts.
                System.out.printf("CreateUFrameThree -> OD=%.3f, Wall=%.3f, Width=%.3f, Height=%.3f%n",
                		od, wall, width, height);
                
                // The build runs on its own thread, so this method returns right after starting
                // it. Everything the worker uses comes from the final locals above and from
                // window.
                Thread worker = new Thread(() ->
                {
                	Throwable error = null;
                	// With a null window the worker builds nothing and only reaches the error
                	// check.
                	if (window != null)
                	{
                		// Create the undo record
        				UndoRecord undo = new UndoRecord(window, false);

        				// Create the new object folder
        				Folder folder = new Folder();
        				// The folder object is added before any tube, under the same UndoRecord
        				// that every later addObject call uses.
        				ObjectInfo rancherGateFolder = new ObjectInfo(folder, new CoordinateSystem(), "Rancher Gate");
        				window.addObject(rancherGateFolder, undo);
        				
                		//Left Side Vertical Tube
        				float[] smoothness;
        				// Holds one smoothness value per point. Every tube in this method has two
        				// points, and both values are 0.
        				smoothness = new float [] {0.0f, 0.0f};
        				Vec3[] v;
        			    // The posts sit at x = ±(width/2 + od/2) and run from y = height/2 to y =
        			    // -height/2. With the defaults that is x = ±60.875 and y = ±25.
        			    v = new Vec3 [] { new Vec3(-widthFinal-odFinal/2.0, heightFinal , 0.0), new Vec3(-widthFinal-odFinal/2.0, -heightFinal , 0.0)};
        				// Every tube in this method is built with the same two trailing arguments,
        				// 0 and false; only the points differ.
        				ArcObject arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        ObjectInfo leftInfo = new ObjectInfo(arcObj, new CoordinateSystem(), tubeNameFinal);
                        window.addObject(leftInfo, undo);
                        
                		//Right Side Vertical Tube
        				
        			    v = new Vec3 [] { new Vec3(widthFinal+odFinal/2.0, heightFinal , 0.0), new Vec3(widthFinal+odFinal/2.0, -heightFinal , 0.0)};
        				arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        ObjectInfo rightInfo = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Right Vertical");
                        window.addObject(rightInfo, undo);
                         
                         //Cross Brace Tube (used only to notch, not added to the scene)
         				smoothness = new float [] {0.0f, 0.0f};
        				
        			    // The diagonal runs corner to corner, pulled in by od/2 in y. With the
        			    // defaults it goes from (-60.875, 24.125) to (60.875, -24.125). It is
        			    // passed to notchIntersection but never added with addObject.
        			    v = new Vec3 [] { new Vec3(-widthFinal-odFinal/2.0, heightFinal-odFinal/2.0 , 0.0), new Vec3(widthFinal+odFinal/2.0, -heightFinal+odFinal/2.0 , 0.0)};
        				arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        ObjectInfo info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube 2");
                        // Selects the scene's last object, which is the right post because the
                        // diagonal is never added. The diagonal itself is what gets passed to
                        // notchIntersection.
                        window.setSelection(window.getScene().getNumObjects()-1);
                        // This single instance is kept and used again for the bottom rail's pass.
                        NotchIntersections ni = new NotchIntersections(window.getScene(), window);
    					ni.notchIntersection(window, info);
    					// The posts are parented only after the first notch pass. Both sides of
    					// the link are set: the folder's child list through addChild, and each
    					// tube's parent through setParent. Every later tube follows the same
    					// pattern.
    					rancherGateFolder.addChild(leftInfo, 0);
    					rancherGateFolder.addChild(rightInfo, 0);
    					leftInfo.setParent(rancherGateFolder);
    					rightInfo.setParent(rancherGateFolder);
    					
    					//Tube - Bottom
        			    v = new Vec3 [] { new Vec3(-widthFinal-odFinal/2.0, -heightFinal+odFinal/2.0 , 0.0), new Vec3(widthFinal+odFinal/2.0, -heightFinal+odFinal/2.0 , 0.0)};
        				// The bottom rail sits at y = -heightFinal + od/2, which is -24.125 with
        				// the defaults, and spans from post centre to post centre at x = ±60.875.
        				arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        ObjectInfo bottomInfo = new ObjectInfo(arcObj, new CoordinateSystem(), tubeNameFinal);
                        window.addObject(bottomInfo, undo);
                        // After addObject, the bottom rail is the scene's last object, so this
                        // selects it before it is passed to the second notch pass.
                        window.setSelection(window.getScene().getNumObjects()-1);
                        ni.notchIntersection(window, bottomInfo);

                        //Tube - Top
                        v = new Vec3 [] { new Vec3(-widthFinal-odFinal/2.0, heightFinal-odFinal/2.0 , 0.0), new Vec3(widthFinal+odFinal/2.0, heightFinal-odFinal/2.0 , 0.0)};
                        // The top rail mirrors the bottom one at y = 24.125 with the defaults. It
                        // is not passed to notchIntersection.
                        arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Top");
                        window.addObject(info, undo);
                        rancherGateFolder.addChild(bottomInfo, 0);
                        rancherGateFolder.addChild(info, 0);
                        bottomInfo.setParent(rancherGateFolder);
    					info.setParent(rancherGateFolder);
                        
                        //Tube Mid Horizontal
                        v = new Vec3 [] { new Vec3(-widthFinal-odFinal/2.0, 0.0 , 0.0), new Vec3(widthFinal+odFinal/2.0, 0.0 , 0.0)};
                        arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Mid Horizontal");
                        window.addObject(info, undo);
                        rancherGateFolder.addChild(info, 0);
    					info.setParent(rancherGateFolder);
    					
    					//Tube Mid Upper Horizontal
                        v = new Vec3 [] { new Vec3(-widthFinal-odFinal/2.0, (heightFinal-odFinal/2.0) / 2.0 , 0.0), new Vec3(widthFinal+odFinal/2.0, (heightFinal-odFinal/2.0) / 2.0 , 0.0)};
                        // This rail sits halfway between the centre rail and the top rail: 24.125
                        // / 2 = 12.0625 with the defaults. The lower rail that follows sits at
                        // -12.0625.
                        arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Mid Upper Horizontal");
                        window.addObject(info, undo);
                        rancherGateFolder.addChild(info, 0);
    					info.setParent(rancherGateFolder);
    					
    					//Tube Mid Lower Horizontal
                        v = new Vec3 [] { new Vec3(-widthFinal-odFinal/2.0, -(heightFinal-odFinal/2.0) / 2.0 , 0.0), new Vec3(widthFinal+odFinal/2.0, -(heightFinal-odFinal/2.0) / 2.0 , 0.0)};
                        arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Mid Lower Horizontal");
                        window.addObject(info, undo);
                        rancherGateFolder.addChild(info, 0);
    					info.setParent(rancherGateFolder);
    					
    					//Tube Mid Vertical
                        v = new Vec3 [] { new Vec3(0.0, -(heightFinal-odFinal/2.0) / 2.0 , 0.0), new Vec3(0.0, -(heightFinal-odFinal/2.0) , 0.0)};
                        // Four verticals at x = 0 split the inner height at the horizontal rails.
                        // With the defaults they run -12.0625 to -24.125, -12.0625 to 0, 0 to
                        // 12.0625, and 24.125 to 12.0625.
                        arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Mid Vertical 1");
                        window.addObject(info, undo);
                        rancherGateFolder.addChild(info, 0);
    					info.setParent(rancherGateFolder);
                                	
    					//Tube Mid Vertical
                        v = new Vec3 [] { new Vec3(0.0, -(heightFinal-odFinal/2.0) / 2.0 , 0.0), new Vec3(0.0, 0.0 , 0.0)};
                        arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Mid Vertical 2");
                        window.addObject(info, undo);
                        rancherGateFolder.addChild(info, 0);
    					info.setParent(rancherGateFolder);
    					
    					//Tube Mid Vertical
                        v = new Vec3 [] { new Vec3(0.0, 0.0 , 0.0), new Vec3(0.0, (heightFinal-odFinal/2.0) / 2.0, 0.0)};
                        arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Mid Vertical 3");
                        window.addObject(info, undo);
                        rancherGateFolder.addChild(info, 0);
    					info.setParent(rancherGateFolder);
    					
    					//Tube Mid Vertical
                        v = new Vec3 [] { new Vec3(0.0, heightFinal-odFinal/2.0, 0.0), new Vec3(0.0, (heightFinal-odFinal/2.0) / 2.0, 0.0)};
                        // This last vertical is listed from the top rail downward, while vertical
                        // 3 starts at the centre and runs upward.
                        arcObj = new ArcObject(v, smoothness, 0, false);      					
        				arcObj.setTubeDiameter(odFinal);
        				arcObj.setTubeWall(wallFinal);
        				arcObj.setScene(window.getScene());
                        info = new ObjectInfo(arcObj, new CoordinateSystem(), "Tube Mid Vertical 4");
                        window.addObject(info, undo);
                        rancherGateFolder.addChild(info, 0);
    					info.setParent(rancherGateFolder);
    					
            	// Image, tree and camera are refreshed only after every tube has been added and
            	// parented.
            	window.updateImage();
            	window.updateTree();
            	window.frameCurrentViewWithCamera();
           	}
                	
           	// Show any error on the event dispatch thread
           	if (error != null)
           	{
           		Throwable errFinal = error; // final copy for lambda
           		SwingUtilities.invokeLater(() -> 
           			JOptionPane.showMessageDialog(
           				null,
           				"Error while creating brace:\n" + errFinal.getClass().getSimpleName() + ": " + errFinal.getMessage(),
           				"Error",
           				JOptionPane.ERROR_MESSAGE
           			)
           		);
           	}
                }, "CreateCrossBraceX-Worker");

                    worker.start();

                
                // Ends both the loop and the method as soon as the worker starts, without waiting
                // for it to finish.
                return; // close after successful worker start

            } catch (NumberFormatException nfe) {
                // NumberFormatException is a subclass of IllegalArgumentException, so this more
                // specific handler must come first; in the other order the compiler rejects it as
                // unreachable.
                JOptionPane.showMessageDialog(null,
                        "Please enter valid numbers (use '.' for decimals).",
                        "Invalid input",
                        JOptionPane.ERROR_MESSAGE);
            } catch (IllegalArgumentException iae) {
                // Shows the message from the range checks above, and then the loop shows the
                // dialog again.
                JOptionPane.showMessageDialog(null,
                        iae.getMessage(),
                        "Invalid input",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
