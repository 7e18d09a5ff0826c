/*
 * Checks the visible tube objects (ArcObject) in the window's scene against fabrication limits and
 * builds a cost estimate for them. The constructor loads ads.properties from the settings
 * directory, and getPriceEstimate reads its unit prices from it. Each scan considers only objects
 * that are ArcObject, visible and not isChildrenHiddenWhenHidden, and the error methods return
 * message strings starting with "Error:" or "Warning:". Lengths are converted to inches by
 * multiplying by the scene scale times the export scale.
 */
package brinetro;

import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FabricationValidation
{
    /**
     * The scene and its scale settings are read from this window on every call, so results follow
     * the current scene.
     */
    ADSWindow window;
    /**
     * Stays empty when ads.properties is missing or unreadable; getProperty then returns null and
     * every price keeps its default.
     */
    private Properties prop = new Properties();


    public FabricationValidation(ADSWindow window)
    {
        this.window = window;
        // Loading in the constructor makes the configured prices available before getPriceEstimate
        // is called.
        load();
    }

    /**
     * Adds one error for each qualifying tube that has fewer than two Curve children; children of
     * other object types are not counted.
     */
    public Vector getNotchErrors()
    {
        Vector results = new Vector();

        Vector<ObjectInfo> sceneObjects = window.getScene().getObjects();

        double scaleToInches = window.scaleSettings.getInchScaleValue();

        for(int i = 0; i < sceneObjects.size(); i++)
        {
            ObjectInfo info = sceneObjects.elementAt(i);

            // This filter is the same in every scan of this class, so hidden tubes and tubes
            // flagged by isChildrenHiddenWhenHidden are never checked or priced.
            if(info.getObject() instanceof ArcObject && info.isVisible() && !info.isChildrenHiddenWhenHidden())
            {
                ArcObject arc = (ArcObject)info.getObject();
                ObjectInfo childNotches[] = info.getChildren();
                int notchCount = 0;
                for(int j = 0; j < childNotches.length; j++)
                {
                    if(childNotches[j].getObject() instanceof Curve)
                    {
                        notchCount++;
                    }
                }

                // Only Curve children count as notches; one is needed at each end.
                if(notchCount < 2)
                {
                    results.addElement("Error: " + info.getName() + " Tube must have notches at the start and end.");
                }
            }
        }
        return results;
    }

    /**
     * Checks each qualifying tube for sharp bends, bend radius, short straights, overall length,
     * diameter and wall thickness, and adds one message per failed check, so a single tube can
     * produce several messages.
     */
    public Vector getBendErrors()
    {
        Vector results = new Vector();

        Vector<ObjectInfo> sceneObjects = window.getScene().getObjects();

        // Scene scale times export scale gives the factor to inches; for example a scale of 1.0
        // and an export factor of 0.5 turn a stored radius of 8 into 4 inches.
        double scaleToInches = window.getScene().getScale();
        // This method builds a new ScaleSettings from the window, whereas getPriceEstimate reads
        // window.scaleSettings.
        ScaleSettings scaleSettings = new ScaleSettings(window);
        double exportScale = scaleSettings.getExportScaleValue();
        scaleToInches *= exportScale;

        for(int i = 0; i < sceneObjects.size(); i++)
        {
            ObjectInfo info = sceneObjects.elementAt(i);

            if(info.getObject() instanceof ArcObject && info.isVisible() && !info.isChildrenHiddenWhenHidden())
            {
                ArcObject arc = (ArcObject)info.getObject();
                Vector<Double> arcSegmentLengths = arc.getArcSegmentLength(false, false);
                Vector<Double> bendAngles = arc.getSegmentBendAngles();

                for(int j = 0; j < bendAngles.size(); j++)
                {
                    double bendAngle = bendAngles.elementAt(j);

                    // The stored angle is in radians; it becomes 180 minus its value in degrees,
                    // so a stored 0.1 rad (about 5.73 degrees) gives about 174.27 and triggers the
                    // warning.
                    bendAngle = 180.0 - Math.toDegrees(bendAngle);

                    if(bendAngle > 170.0)
                    {
                        results.addElement("Warning: " + info.getName() + " Bend angle is too high. Angle: " + bendAngle);
                    }
                }

                double bendRadius = arc.getBendRadius();
                bendRadius = bendRadius * scaleToInches;

                // Any radius from 3 to 6 inches inclusive passes; for example 4.5 produces no
                // message, while 2.9 or 6.1 produces an error.
                if(bendRadius < 3.0 /* inches, not metric */ || bendRadius > 6.0)
                {
                    results.addElement("Error: " + info.getName() + " The bend radius is not supported. Radius: " + bendRadius + "\". Must be 3\" or 6\". ");
                }

                for(int j = 0; j < arcSegmentLengths.size(); j++)
                {
                    double segmentLength = arcSegmentLengths.elementAt(j);
                    segmentLength = segmentLength * scaleToInches;

                    // Only indices 1, 4, 7 and so on are checked; with lengths of 2.0, 2.5 and 2.0
                    // inches, only index 1 (2.5) is tested, and it gives a warning with bend
                    // number 1.
                    if(j % 3 == 1 && segmentLength < 3.0)
                    {
                        results.addElement("Warning: " + info.getName() + " Length between bends is too short. Segment length: " + segmentLength + "\" bend number: " + j + " ");
                    }
                }

                double length = arc.getLength();
                length = length * scaleToInches;

                // Total tube length above 130 inches is an error; exactly 130 passes.
                if(length > 130.0)
                {
                    results.addElement("Error: " + info.getName() + " This tube is too long to be processed. Length: " + length + "\"");
                }


                double diameter = arc.getTubeDiameter();
                diameter = diameter * scaleToInches;

                // Together with the next check, the accepted outer diameter is 0.99 to 2.5 inches
                // inclusive.
                if(diameter < 0.99)
                {
                    results.addElement("Error: " + info.getName() + " This tube diameter is too small to be processed. Diameter: " + diameter + "\"");
                }

                if(diameter > 2.5)
                {
                    results.addElement("Error: " + info.getName() + " This tube diameter is too large to be processed. Diameter: " + diameter + "\"");
                }

                double wall = arc.getTubeWall();
                wall = wall * scaleToInches;

                // Together with the next check, the accepted wall thickness is 0.065 to 0.625
                // inches inclusive.
                if(wall < 0.065)
                {
                    results.addElement("Error: " + info.getName() + " This tube wall thickness is too small and may crimp durring bending. Wall: " + wall + "\"");
                }

                if(wall > 0.625)
                {
                    results.addElement("Error: " + info.getName() + " This tube wall thickness is too large for the bender. Wall: " + wall + "\"");
                }

            }
        }
        return results;
    }


    /**
     * Always returns an empty Vector; no plate checks run.
     */
    public Vector getPlateErrors()
    {
        Vector results = new Vector();

        return results;
    }

    /**
     * Returns table rows: material rows from PhysicalMaterial come first, then notching, bending
     * and welding rows, each added only when its quantity is above zero. The notching and welding
     * rows hold name, quantity, unit price, total, "0" and "'", while the bending row holds only
     * the first four.
     */
    public Vector<Vector<String>> getPriceEstimate()
    {

        Vector<Vector<String>> results = new Vector<Vector<String>>();
        Vector<ObjectInfo> sceneObjects = window.getScene().getObjects();

        double scaleToInches = window.getScene().getScale();
        // The inch factor is again scene scale times export scale, here taken from the window's
        // own scaleSettings.
        double exportScale = window.scaleSettings.getExportScaleValue();
        scaleToInches *= exportScale;

        // Materials must be loaded before getMaterialPrice is called below.
        PhysicalMaterial materials = new PhysicalMaterial(window, window, window.getScene());
        materials.loadMaterials();
        Map<String, Double> materialPrices = new HashMap<String, Double>();


        // The default of 9.0 is used when the key is absent; an unparsable value also resets it to
        // 9.0 in the catch.
        double notchCostPerInch = 9.0;
        if(prop != null)
        {
            String val = prop.getProperty("ads.manufacture_notch_price");
            if(val != null)
            {
                try
                {
                    notchCostPerInch = Double.parseDouble(val);
                }
                catch(Exception e)
                {
                    notchCostPerInch = 9.0;
                }
            }
        }

        // The bend price is charged per bend and defaults to 10.0 when the key is absent or
        // unparsable.
        double bendPrice = 10.0;
        if(prop != null)
        {
            String val = prop.getProperty("ads.manufacture_bend_price");
            if(val != null)
            {
                try
                {
                    bendPrice = Double.parseDouble(val);
                }
                catch(Exception e)
                {
                    bendPrice = 10.0;
                }
            }
        }

        // The welding price defaults to 14.0 when the key is absent or unparsable.
        double weldingCostPerInch = 14.0;
        if(prop != null)
        {
            String val = prop.getProperty("ads.manufacture_weld_price");
            if(val != null)
            {
                try
                {
                    weldingCostPerInch = Double.parseDouble(val);
                }
                catch(Exception e)
                {
                    weldingCostPerInch = 14.0;
                }
            }
        }


        for (int i = 0; i < sceneObjects.size(); i++)
        {
            ObjectInfo info = sceneObjects.elementAt(i);

            if(info.getObject() instanceof ArcObject && info.isVisible() && !info.isChildrenHiddenWhenHidden())
            {
                ArcObject arc = (ArcObject)info.getObject();
                Vector<Double> arcSegmentLengths = arc.getArcSegmentLength(false, false);
                Vector<Double> bendAngles = arc.getSegmentBendAngles();

                // getMaterialPrice adds its rows straight into results, so material rows come
                // before the labour rows; 1.15 is passed as its third argument.
                materials.getMaterialPrice(results, info, 1.15);

            }
        }

        // Sums the lengths of every Curve child of every qualifying tube, converted to inches.
        double notchLength = 0.0;

        for(int i = 0; i < sceneObjects.size(); i++)
        {
            ObjectInfo info = sceneObjects.elementAt(i);

            if(info.getObject() instanceof ArcObject && info.isVisible() && !info.isChildrenHiddenWhenHidden())
            {
                ArcObject arc = (ArcObject)info.getObject();
                ObjectInfo children[] = info.getChildren();

                for(int j = 0; j < children.length; j++)
                {
                    ObjectInfo child = children[j];
                    if(child.getObject() instanceof Curve)
                    {
                        Curve notchCurve = (Curve)child.getObject();
                        double length = notchCurve.getLength();
                        length = length * scaleToInches;
                        notchLength += length;
                    }
                }
            }
        }

        if(notchLength > 0.0)
        {
            Vector<String> row = new Vector<String>();
            row.addElement("Tube Notching CNC Plasma");
            // Total inches are divided by 12 before they are multiplied by notchCostPerInch; for
            // example 36 inches with the default price gives 3.0 and a total of 27.0.
            notchLength /= 12.0;
            row.addElement("" + notchLength);
            row.addElement("" + notchCostPerInch);
            row.addElement("" + (notchLength * notchCostPerInch));
            row.addElement("0");
            row.addElement("'");
            results.addElement(row);
        }

        // Each entry returned by getSegmentBendAngles counts as one bend for pricing.
        int tubeBendCount = 0;
        for (int i = 0; i < sceneObjects.size(); i++)
        {
            ObjectInfo info = sceneObjects.elementAt(i);

            if(info.getObject() instanceof ArcObject && info.isVisible() && !info.isChildrenHiddenWhenHidden())
            {
                ArcObject arc = (ArcObject)info.getObject();
                Vector<Double> arcSegmentLengths = arc.getArcSegmentLength(false, false);
                Vector<Double> bendAngles = arc.getSegmentBendAngles();
                tubeBendCount += bendAngles.size();
            }
        }

        if(tubeBendCount > 0)
        {
            Vector<String> row = new Vector<String>();
            row.addElement("Tube Bending CNC");
            row.addElement("" + tubeBendCount);
            row.addElement("" + bendPrice);
            row.addElement("" + (tubeBendCount * bendPrice));
            results.addElement(row);
        }

        // The welding quantity repeats the same notch-curve sum, so the welded length always
        // equals the notched length.
        notchLength = 0.0;
        for (int i = 0; i < sceneObjects.size(); i++)
        {
            ObjectInfo info = sceneObjects.elementAt(i);

            if(info.getObject() instanceof ArcObject && info.isVisible() && !info.isChildrenHiddenWhenHidden())
            {
                ArcObject arc = (ArcObject)info.getObject();
                ObjectInfo children[] = info.getChildren();

                for(int j = 0; j < children.length; j++)
                {
                    ObjectInfo child = children[j];
                    if(child.getObject() instanceof Curve)
                    {
                        Curve notchCurve = (Curve)child.getObject();
                        double length = notchCurve.getLength();
                        length = length * scaleToInches;
                        notchLength += length;
                    }
                }
            }
        }

        if(notchLength > 0.0)
        {
            Vector<String> row = new Vector<String>();
            row.addElement("Tube Assembly and Welding");
            notchLength /= 12.0;
            row.addElement("" + notchLength);
            row.addElement("" + weldingCostPerInch);
            row.addElement("" + (notchLength * weldingCostPerInch));
            row.addElement("0");
            row.addElement("'");
            results.addElement(row);
        }

        return results;
    }



    /**
     * Reads ads.properties from the settings directory into prop; a missing file returns quietly,
     * and an IOException is only printed, leaving prop with whatever was read.
     */
    public void load()
    {
        try
        {
            String path = Settings.getSettingsPath();

            String propertyFileName = path + System.getProperty("file.separator") + "ads.properties";
            File f = new File(propertyFileName);
            if (!f.exists())
            {
                return;
            }
            // try-with-resources closes the stream even when Properties.load throws.
            try (InputStream input = new FileInputStream(propertyFileName))
            {
                prop.load(input);
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
