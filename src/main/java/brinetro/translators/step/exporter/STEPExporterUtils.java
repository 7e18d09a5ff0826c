/*
 * Static helpers that print STEP Part 21 entities shared by the shape writers. One prints the
 * placement of a B-rep representation and returns that representation's own line for the caller to
 * finish. The other prints the product chain that links a shape into a product structure. Both
 * take a whole block of numbers from the caller's shared counter up front, so the ids are
 * consecutive and cross references can be printed before the entities they name.
 */
package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class STEPExporterUtils
{
  private STEPExporterUtils()
  {
  }

  /**
   * Reserves five ids: the representation, its placement, the origin point and the z and x
   * directions. A counter at 40 gives #40 to #44 and leaves 45. Only the placement lines are
   * printed. The returned line holds $MANIFOLD_SOLID_BREP-ID$ and
   * $GEOMETRIC_REPRESENTATION_CONTEXT-ID$ tokens, which the caller must replace before printing
   * it.
   */
  public static String writeAdvancedBrepShapeRepresentation(PrintWriter out, AtomicInteger entityId, ObjectInfo info)
  {
    int advancedBrepShapeRepresentation = entityId.getAndIncrement();
    int axisPlacementId = entityId.getAndIncrement();
    int cartesianPointId = entityId.getAndIncrement();
    int directionId1 = entityId.getAndIncrement();
    int directionId2  = entityId.getAndIncrement();

    CoordinateSystem coordinateSystem = info.getCoords();
    Vec3 origin = coordinateSystem.getOrigin();
    Vec3 zAxis = coordinateSystem.getZDirection();
    Vec3 xAxis = coordinateSystem.getXDirection();
    // Normalised so the DIRECTION entities are written as unit vectors.
    zAxis.normalize();
    xAxis.normalize();

    String repName = "";
    if (info != null && info.getName() != null)
      repName = escapeStepString(info.getName());
    String advancedBrepShapeRepresentationData = "#" + advancedBrepShapeRepresentation + " = ADVANCED_BREP_SHAPE_REPRESENTATION('" + repName +
                                   "',(#" + axisPlacementId + ",#$MANIFOLD_SOLID_BREP-ID$), #$GEOMETRIC_REPRESENTATION_CONTEXT-ID$);\n";

    out.println("#" + axisPlacementId + " = AXIS2_PLACEMENT_3D('',#" + cartesianPointId + ",#" + directionId1 + ",#" + directionId2 + ");");
    out.println("#" + cartesianPointId + " = CARTESIAN_POINT('', (" + origin.x + ", " + origin.y + ", " + origin.z + "));");
    out.println("#" + directionId1 + " = DIRECTION('', (" + zAxis.x + ", " + zAxis.y + ", " + zAxis.z + "));");
    out.println("#" + directionId2+ " = DIRECTION('', (" + xAxis.x + ", " + xAxis.y + ", " + xAxis.z + "));");

    return advancedBrepShapeRepresentationData;
  }

  /**
   * Part 21 strings escape a single quote by doubling it; null becomes an empty string.
   */
  private static String escapeStepString(String value)
  {
    if (value == null)
      return "";
    return value.replace("'", "''");
  }

  /**
   * Same as the full overload with no object type and no attributes.
   */
  public static void writeProductDefinition(PrintWriter out, AtomicInteger entityId, String productName)
  {
    writeProductDefinition(out, entityId, productName, null);
  }

  public static void writeProductDefinition(PrintWriter out, AtomicInteger entityId, String productName, String objectType)
  {
    writeProductDefinition(out, entityId, productName, objectType, null);
  }

  /**
   * Reserves seven consecutive ids. The description starts with "ads_object_type=<type>", followed
   * by key=value pairs joined with ';', skipping blank keys or values. For example, type Cube with
   * {color=red} gives "ads_object_type=Cube;color=red", and the map's iteration order sets the
   * pair order.
   */
  public static void writeProductDefinition(PrintWriter out, AtomicInteger entityId, String productName, String objectType, Map<String, String> attributes)
  {
    int shapeDefRepId = entityId.getAndIncrement();
    int prodDefShapeId = entityId.getAndIncrement();
    int prodDefId = entityId.getAndIncrement();
    int prodDefFormId = entityId.getAndIncrement();
    int productId = entityId.getAndIncrement();
    int prodContextId = entityId.getAndIncrement();
    int prodDefContextId = entityId.getAndIncrement();
    String productDefinitionDescription = "";
    StringBuilder descriptionBuilder = new StringBuilder();
    if (objectType != null && !objectType.isBlank())
      descriptionBuilder.append("ads_object_type=").append(objectType);

    if (attributes != null && !attributes.isEmpty())
    {
      for (Map.Entry<String, String> entry : attributes.entrySet())
      {
        if (entry == null)
          continue;
        String key = entry.getKey();
        String value = entry.getValue();
        if (key == null || key.isBlank() || value == null || value.isBlank())
          continue;

        if (descriptionBuilder.length() > 0)
          descriptionBuilder.append(';');
        descriptionBuilder.append(key).append('=').append(value);
      }
    }

    if (descriptionBuilder.length() > 0)
    {
      productDefinitionDescription = escapeStepString(descriptionBuilder.toString());
    }

    // Refers to prodDefContextId + 1, the id the counter hands out next, so the caller must write
    // its shape representation as the very next entity.
    out.printf("#%d = SHAPE_DEFINITION_REPRESENTATION(#%d,#%d);%n", shapeDefRepId, prodDefShapeId, prodDefContextId + 1);
    out.printf("#%d = PRODUCT_DEFINITION_SHAPE('','',#%d);%n", prodDefShapeId, prodDefId);
    out.printf("#%d = PRODUCT_DEFINITION('design','%s',#%d,#%d);%n", prodDefId, productDefinitionDescription, prodDefFormId, prodDefContextId);
    out.printf("#%d = PRODUCT_DEFINITION_FORMATION('','',#%d);%n", prodDefFormId, productId);
    out.printf("#%d = PRODUCT('%s','%s','',(#%d));\n", productId, productName, productName, prodContextId);
    // #2 is the APPLICATION_CONTEXT that writeSTEPFile writes second.
    out.printf("#%d = PRODUCT_CONTEXT('',#2,'mechanical');%n", prodContextId);
    out.printf("#%d = PRODUCT_DEFINITION_CONTEXT('part definition',#2,'design');%n", prodDefContextId);
  }
}
