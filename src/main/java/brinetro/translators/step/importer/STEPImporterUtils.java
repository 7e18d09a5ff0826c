package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.GeometricEdge;
import brinetro.translators.step.model.LoopEdge;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility and helper methods for STEP file import.
 */
public class STEPImporterUtils {

    public static final double EPSILON = 1e-9;
    public static final double ANGULAR_EPSILON = 1e-6;
    public static final double DEFAULT_ARCOBJECT_MIN_BEND_SPAN = 0.095;
    /**
     * This is the grid step for vertex merging in addVertex and vec3ToKey.
     */
    public static final double VERTEX_EPSILON = 1e-6;

    // Utility methods for extracting data from STEP entities

    public static CoordinateSystem extractCoordinateSystem(STEPEntity axisPlacement, Map<String, STEPEntity> entities) {
        // Any other entity gives a default coordinate system, never null.
        if (axisPlacement == null || !axisPlacement.getType().equals("AXIS2_PLACEMENT_3D")) {
            return new CoordinateSystem();
        }

        Object locationRefObj = axisPlacement.getParameter(1);
        Object axisRefObj = axisPlacement.getParameter(2);
        Object refDirRefObj = axisPlacement.getParameter(3);

        // 1. ORIGINE
        Vec3 origin = new Vec3();
        if (locationRefObj instanceof String) {
            STEPEntity loc = entities.get((String) locationRefObj);
            origin = extractCartesianPoint(loc);
        } else if (locationRefObj instanceof List) {
            origin = listToPoint((List<?>) locationRefObj, new Vec3()); // Helper ausiliario
        }
        // A missing or malformed point leaves the origin at zero.
        if (origin == null) origin = new Vec3();

        // 2. ASSE Z (includendo il clamping/difesa)
        Vec3 zDir = new Vec3(0, 0, 1);
        if (axisRefObj instanceof String) {
            STEPEntity axis = entities.get((String) axisRefObj);
            if (axis != null) {
                zDir = extractDirection(axis);
                if (zDir == null) zDir = new Vec3(0, 0, 1);
            }
        } else if (axisRefObj instanceof List) {
            zDir = listToDir((List<?>) axisRefObj, zDir); // Helper ausiliario
        }

        // 3. ASSE REF (X)
        Vec3 xRef = new Vec3(1, 0, 0);
        if (refDirRefObj instanceof String) {
            STEPEntity refDir = entities.get((String) refDirRefObj);
            if (refDir != null) {
                xRef = extractDirection(refDir);
                if (xRef == null) xRef = new Vec3(1, 0, 0);
            }
        } else if (refDirRefObj instanceof List) {
            xRef = listToDir((List<?>) refDirRefObj, xRef); // Helper ausiliario
        }

        // ... (Logica di Ortonormalizzazione standard)
        zDir = zDir.getNormal();
        // This removes the Z component from the reference direction. For example, z = (0,0,1) and
        // xRef = (1,0,1) give xDir = (1,0,0).
        Vec3 xDir = xRef.minus(zDir.times(zDir.dot(xRef)));
        // A reference direction parallel to Z leaves almost nothing after projection, so a world
        // axis that is not near Z is crossed with Z instead.
        if (xDir.length() < 1e-12) {
            xDir = (Math.abs(zDir.z) < 0.9) ? new Vec3(0, 0, 1).cross(zDir) : new Vec3(1, 0, 0).cross(zDir);
        }
        xDir = xDir.getNormal();
        Vec3 upDir = zDir.cross(xDir).getNormal();

        // The system gets Z and upDir = Z × X, which is the placement's Y axis. The closed-circle
        // discretizer below reads getUpDirection() as its local X axis, so its angle 0 lies along
        // this vector.
        CoordinateSystem cs = new CoordinateSystem(origin, zDir, upDir);
        // Debug finale
        STEPImportLogger.log("extractCoordinateSystem", "%s origin %s Z %s UP %s", axisPlacement.getId(), cs.getOrigin(), cs.getZDirection(), cs.getUpDirection());
        return cs;
    }

    // Funzioni ausiliarie per gestire le liste dirette
    private static Vec3 listToPoint(List<?> lst, Vec3 fallback) {
        if (lst.size() >= 3) {
            try { return new Vec3(Double.parseDouble(lst.get(0).toString()), Double.parseDouble(lst.get(1).toString()), Double.parseDouble(lst.get(2).toString())); }
            catch (Exception e) { return fallback; }
        }
        return fallback;
    }

    /**
     * An unparseable or short list keeps the fallback direction.
     */
    private static Vec3 listToDir(List<?> lst, Vec3 fallback) {
        Vec3 v = listToPoint(lst, null);
        return (v != null) ? v.getNormal() : fallback;
    }

    /**
     * Only the axis comes from the file. The in-plane X is derived from a world axis, so turning
     * about the axis is fixed by the code, not the file.
     */
    public static CoordinateSystem extractAxis1Placement(STEPEntity axisPlacement, Map<String, STEPEntity> entities) {
        if (axisPlacement == null || !"AXIS1_PLACEMENT".equals(axisPlacement.getType())) {
            return new CoordinateSystem();
        }

        // AXIS1_PLACEMENT('',#location_point,#axis_direction)
        // Parametri: 0: name, 1: location, 2: axis

        Object locationRef = axisPlacement.getParameter(1);
        Object axisRef = axisPlacement.getParameter(2);

        // Check della posizione (obbligatoria)
        if (!(locationRef instanceof String)) {
            return new CoordinateSystem();
        }

        // Estrai il punto origine
        STEPEntity locationEntity = entities.get((String) locationRef);
        Vec3 origin = extractCartesianPoint(locationEntity);
        if (origin == null) {
            origin = new Vec3(); // Fallback all'origine
        }

        // Estrai l'asse come asse Z della coordinate system
        Vec3 zDir = new Vec3(0, 0, 1); // Default Z

        // "$" marks an unset STEP parameter, and the default Z is kept.
        if (axisRef instanceof String && !"$".equals(axisRef)) {
            STEPEntity axisEntity = entities.get((String) axisRef);
            if (axisEntity != null && "DIRECTION".equals(axisEntity.getType())) {
                Vec3 dir = extractDirection(axisEntity);
                if (dir != null) {
                    zDir = dir.getNormal();
                }
            }
        }

        // Costruisci le direzioni XY dalla Z
        Vec3 xDir, upDir;

        // Scegli un vettore di riferimento non collineare con zDir
        if (Math.abs(zDir.z) < 0.9) {
            // Se Z non è quasi parallelo a Z globale, usa Z globale
            xDir = new Vec3(0, 0, 1).cross(zDir).getNormal();
        } else {
            // Altrimenti usa X globale
            xDir = new Vec3(1, 0, 0).cross(zDir).getNormal();
        }

        // Calcola up come cross product di Z e X
        upDir = zDir.cross(xDir).getNormal();

        // Costruisci la coordinate system
        return new CoordinateSystem(origin, zDir, upDir);
    }

    public static Vec3 extractDirection(STEPEntity directionEntity) {
        if (directionEntity == null || !"DIRECTION".equals(directionEntity.getType())) {
            return null;
        }

        // Parametri DIRECTION: (name, ratios)
        List<Object> ratios = directionEntity.getListParameter(1);
        if (ratios == null || ratios.size() < 3) {
            return null;
        }

        try {
            // Ratios must be stored as strings; other element types give null.
            double x = Double.parseDouble(((String) ratios.get(0)).trim());
            double y = Double.parseDouble(((String) ratios.get(1)).trim());
            double z = Double.parseDouble(((String) ratios.get(2)).trim());

            // Directions come back as unit vectors, so a VECTOR's length is exactly its magnitude.
            // For example, (0,3,4) with magnitude 10 gives (0,6,8).
            return new Vec3(x, y, z).getNormal();
        } catch (NumberFormatException | ClassCastException e) {
            return null;
        }
    }

    public static Vec3 extractCartesianPoint(STEPEntity pointEntity) {
        if (pointEntity == null || !"CARTESIAN_POINT".equals(pointEntity.getType())) {
            return null;
        }

        // Parametri CARTESIAN_POINT: (name, coordinates)
        List<Object> coords = pointEntity.getListParameter(1);
        // Exactly three coordinates are read. Two-dimensional points give null, and extra values
        // are ignored.
        if (coords == null || coords.size() < 3) {
            return null;
        }

        try {
            // Estraiamo il valore direttamente dalla stringa
            double x = Double.parseDouble(((String) coords.get(0)).trim());
            double y = Double.parseDouble(((String) coords.get(1)).trim());
            double z = Double.parseDouble(((String) coords.get(2)).trim());

            return new Vec3(x, y, z);
        } catch (NumberFormatException | ClassCastException e) {
            return null;
        }
    }

    public static Vec3 extractVector(STEPEntity vectorEntity, Map<String, STEPEntity> entities) {
        if (vectorEntity == null || !"VECTOR".equals(vectorEntity.getType())) {
            return null;
        }

        // Parametri VECTOR: (name, orientation, magnitude)
        Object directionRefObj = vectorEntity.getParameter(1);
        Object magnitudeObj = vectorEntity.getParameter(2);

        // Verifichiamo che sia una stringa (riferimento)
        if (!(directionRefObj instanceof String)) {
            return null;
        }
        String directionRef = (String) directionRefObj;

        // Trova l'entità DIRECTION referenziata
        STEPEntity directionEntity = entities.get(directionRef);
        if (directionEntity == null || !"DIRECTION".equals(directionEntity.getType())) {
            return null;
        }

        double magnitude;
        try {
            magnitude = Double.parseDouble(((String)magnitudeObj).trim());
        } catch (NumberFormatException e) {
            return null;
        }

        // A non-string magnitude is not caught here, since only NumberFormatException is handled
        // above.
        Vec3 direction = extractDirection(directionEntity);
        if (direction == null) {
            return null;
        }

        // Vettore = direzione * magnitudine
        return direction.times(magnitude);
    }

    /**
     * Only the ORIENTED_EDGE flag decides direction here; the EDGE_CURVE same_sense parameter is
     * not read. The result's indices go into the shared vertex list through addVertex.
     */
    public static LoopEdge processOrientedEdge(STEPEntity orientedEdgeEntity, Map<String, STEPEntity> entities,
                                               List<Vec3> vertexList, Map<String, Integer> vertexIndexMap) {
        // Parametri ORIENTED_EDGE: (name, edge_start, edge_end, edge_element, orientation)
        Object edgeRefObj = orientedEdgeEntity.getParameter(3); // L'edge vero
        if (!(edgeRefObj instanceof String)) {
            return null;
        }
        String edgeRef = (String) edgeRefObj;

        // Trova l'EDGE_CURVE referenziato
        STEPEntity edgeEntity = entities.get(edgeRef);
        if (edgeEntity == null || !"EDGE_CURVE".equals(edgeEntity.getType())) {
            return null;
        }

        // Estrai l'orientazione dell'ORIENTED_EDGE
        Object orientationObj = orientedEdgeEntity.getParameter(4);
        boolean orientation = true; // default
        // Only the exact text ".T." counts as true. Any other string, including ".TRUE.", gives
        // false, and a non-string parameter keeps the default true.
        if (orientationObj instanceof String) {
            String orientationStr = (String) orientationObj;
            // Controlla se è .T. per true, .F. per false
            orientation = ".T.".equals(orientationStr);
        }

        // Parametri EDGE_CURVE: (name, edge_start, edge_end, edge_geometry, same_sense)
        Object startVertexRefObj = edgeEntity.getParameter(1);
        Object endVertexRefObj = edgeEntity.getParameter(2);
        Object curveRefObj = edgeEntity.getParameter(3); // Riferimento alla curva

        // Verifica che siano stringhe
        if (!(startVertexRefObj instanceof String) ||
                !(endVertexRefObj instanceof String) ||
                !(curveRefObj instanceof String)) {
            return null;
        }

        String startVertexRef = (String) startVertexRefObj;
        String endVertexRef = (String) endVertexRefObj;
        String curveRef = (String) curveRefObj;

        // Trova la curva
        STEPEntity curveEntity = entities.get(curveRef);
        curveEntity = resolveUnderlyingCurve(curveEntity, entities);
        if (curveEntity == null) {
            return null;
        }

        // Se l'edge è chiuso e la curva è un cerchio, discretizzala per preservare la forma
        if (startVertexRef.equals(endVertexRef) && "CIRCLE".equals(curveEntity.getType())) {
            // A closed edge is detected by both ends naming the same vertex reference, not by
            // comparing coordinates. Only such edges on a CIRCLE are turned into a ring of
            // vertices.
            return discretizeCircularEdge(curveEntity, entities, vertexList, vertexIndexMap, orientation);
        }

        // Gestione normale per edge non circolari
        STEPEntity startVertexEntity = entities.get(startVertexRef);
        STEPEntity endVertexEntity = entities.get(endVertexRef);

        if (startVertexEntity == null || endVertexEntity == null) {
            return null;
        }

        // Estrai le coordinate dei vertici
        Vec3 startPoint = getVertexPointCoordinates(startVertexEntity, entities);
        Vec3 endPoint = getVertexPointCoordinates(endVertexEntity, entities);

        if (startPoint == null || endPoint == null) {
            return null;
        }

        // Aggiungi i vertici e crea l'edge
        int startIndex = addVertex(startPoint, vertexList, vertexIndexMap);
        int endIndex = addVertex(endPoint, vertexList, vertexIndexMap);

        if (orientation) {
            return new LoopEdge(startIndex, endIndex);
        } else {
            return new LoopEdge(endIndex, startIndex);
        }
    }

    private static LoopEdge discretizeCircularEdge(STEPEntity circleEntity, Map<String, STEPEntity> entities,
                                                   List<Vec3> vertexList, Map<String, Integer> vertexIndexMap,
                                                   boolean orientation) {
        // Parametri CIRCLE: (name, position, radius)
        Object positionRefObj = circleEntity.getParameter(1);
        Object radiusObj = circleEntity.getParameter(2);

        if (!(positionRefObj instanceof String) || radiusObj == null) {
            return null;
        }

        String positionRef = (String) positionRefObj;
        STEPEntity positionEntity = entities.get(positionRef);
        if (positionEntity == null) {
            return null;
        }

        CoordinateSystem coords = extractCoordinateSystem(positionEntity, entities);
        if (coords == null) {
            return null;
        }

        // A non-numeric radius throws NumberFormatException to the caller.
        double radius = Double.parseDouble(radiusObj.toString());

        // Calcola il numero di segmenti in base al raggio
        int segments = Math.max(16, (int)(2 * Math.PI * radius / 1.0));
        // The segment count is about one per unit of circumference, kept within 16 and 360. Radius
        // 1 gives 16, radius 10 gives 62, and radius 100 (628) is cut to 360.
        segments = Math.min(segments, 360); // Max 360 segmenti

        // Centro del cerchio
        Vec3 center = coords.getOrigin();
        Vec3 xAxis = coords.getUpDirection(); // Asse X locale del cerchio
        Vec3 yAxis = coords.getZDirection().cross(xAxis); // Asse Y locale

        List<Integer> circleIndices = new ArrayList<>();

        for (int i = 0; i < segments; i++) {
            // Angolo in base all'orientazione
            double angle;
            if (orientation) {
                angle = 2 * Math.PI * i / segments;
            } else {
                // When reversed, i = 0 gives angle 2π, the same point as angle 0, and the angles
                // then decrease. Both orientations therefore start at the same vertex.
                angle = 2 * Math.PI * (segments - i) / segments;
            }

            // Coordinate nel sistema locale del cerchio
            double x = radius * Math.cos(angle);
            double y = radius * Math.sin(angle);

            // Trasforma in coordinate mondiali
            Vec3 point = center.plus(xAxis.times(x)).plus(yAxis.times(y));

            // Aggiungi il vertice
            int index = addVertex(point, vertexList, vertexIndexMap);
            // Because addVertex merges points on the 1e-6 grid, a very small radius can give
            // repeated indices in this list.
            circleIndices.add(index);
        }

        // Crea una LoopEdge speciale che rappresenta l'intero cerchio
        if (!circleIndices.isEmpty()) {
            return new CircularLoopEdge(circleIndices);
        }

        return null;
    }

    public static class CircularLoopEdge extends LoopEdge {
        private List<Integer> circleIndices;

        public CircularLoopEdge(List<Integer> indices) {
            // The start is the first sampled index and the end is the last, not the first again.
            // The full ring is only available from getCircleIndices(). The list must not be empty.
            super(indices.get(0), indices.get(indices.size() - 1));
            this.circleIndices = new ArrayList<>(indices);
        }

        /**
         * The returned list is the instance's own list, so changes through it affect the edge.
         */
        public List<Integer> getCircleIndices() {
            return circleIndices;
        }

        public boolean isCircular() { return true; }
    }

    public static GeometricEdge processOrientedEdge(STEPEntity orientedEdgeEntity, Map<String, STEPEntity> entities) {
        // ORIENTED_EDGE('',*,*,#edge_curve,.T.|.F.)
        // Parametri: 0: name, 1: start_vertex, 2: end_vertex, 3: element, 4: orientation

        Object edgeElementRefObj = orientedEdgeEntity.getParameter(3);
        if (!(edgeElementRefObj instanceof String)) {
            return null;
        }
        String edgeElementRef = (String) edgeElementRefObj;

        // Trova l'EDGE_CURVE referenziato
        STEPEntity edgeCurveEntity = entities.get(edgeElementRef);
        if (edgeCurveEntity == null || !"EDGE_CURVE".equals(edgeCurveEntity.getType())) {
            return null;
        }

        // Orientazione dell'ORIENTED_EDGE (Parametro 4)
        String orientedEdgeOrientationStr = (String) orientedEdgeEntity.getParameter(4);
        // An unrecognized or null flag makes parseLogicalValue throw IllegalArgumentException,
        // which is not caught here, unlike same_sense below.
        boolean orientedEdgeOrientation = parseLogicalValue(orientedEdgeOrientationStr);

        // Riferimenti ai vertici dell'EDGE_CURVE
        Object edgeStartRefObj = edgeCurveEntity.getParameter(1);
        Object edgeEndRefObj = edgeCurveEntity.getParameter(2);

        if (!(edgeStartRefObj instanceof String) || !(edgeEndRefObj instanceof String)) {
            return null;
        }

        // Orientazione dell'EDGE_CURVE (Parametro 4)
        Object sameSenseObj = edgeCurveEntity.getParameter(4); // Equivalente a iso-oriented
        // A missing or unparseable same_sense stays true.
        boolean edgeCurveOrientation = true; // Default standard
        if (sameSenseObj instanceof String) {
            try {
                edgeCurveOrientation = parseLogicalValue((String) sameSenseObj);
            } catch (IllegalArgumentException e) {
                // Valore non valido: resta il default TRUE
            }
        }

        String edgeStartRef = (String) edgeStartRefObj;
        String edgeEndRef = (String) edgeEndRefObj;

        // Trova le VERTEX_POINT
        STEPEntity startVertexEntity = entities.get(edgeStartRef);
        STEPEntity endVertexEntity = entities.get(edgeEndRef);

        if (startVertexEntity == null || !"VERTEX_POINT".equals(startVertexEntity.getType()) ||
                endVertexEntity == null || !"VERTEX_POINT".equals(endVertexEntity.getType())) {
            return null;
        }

        // Estrai le coordinate dei punti
        Vec3 startPoint = getVertexPointCoordinates(startVertexEntity, entities);
        Vec3 endPoint = getVertexPointCoordinates(endVertexEntity, entities);

        if (startPoint == null || endPoint == null) {
            return null;
        }

        // Combinazione delle orientazioni: true se i due flag coincidono
        boolean overallOrientation = (edgeCurveOrientation == orientedEdgeOrientation);

        // Crea l'edge geometrico con l'orientazione corretta
        if (overallOrientation) {
            // The two flags combine like an equality. Both true or both false keep start → end,
            // and exactly one false swaps the ends.
            return new GeometricEdge(startPoint, endPoint);
        } else {
            // Inverti start/end se l'orientazione complessiva è false
            return new GeometricEdge(endPoint, startPoint);
        }
    }

    /**
     * Parse a STEP logical value ".T." / ".F." or words like ".TRUE." / ".FALSE." (case-insensitive).
     *
     * @param logicalValue the string representation of the logical value
     * @return the corresponding boolean value
     * @throws IllegalArgumentException if the logical value is not recognized
     */
    public static boolean parseLogicalValue(String logicalValue) {
        // Check for both formats (.T./.F. and .TRUE./.FALSE.) case-insensitive
        if (".T.".equalsIgnoreCase(logicalValue) || ".TRUE.".equalsIgnoreCase(logicalValue)) {
            return true;
        } else if (".F.".equalsIgnoreCase(logicalValue) || ".FALSE.".equalsIgnoreCase(logicalValue)) {
            return false;
        } else if (".U.".equalsIgnoreCase(logicalValue) || ".UNKNOWN.".equalsIgnoreCase(logicalValue)) {
            // Default to false for unknown
            return false;
        } else {
            // Handle invalid values
            throw new IllegalArgumentException("Invalid logical value: " + logicalValue);
        }
    }

    public static Vec3 getVertexPointCoordinates(STEPEntity vertexEntity, Map<String, STEPEntity> entities) {
        if (vertexEntity == null || !"VERTEX_POINT".equals(vertexEntity.getType())) {
            return null;
        }

        // VERTEX_POINT ha come parametro un riferimento al CARTESIAN_POINT
        Object pointRefObj = vertexEntity.getParameter(1);
        if (!(pointRefObj instanceof String)) {
            return null;
        }
        String pointRef = (String) pointRefObj;

        STEPEntity pointEntity = entities.get(pointRef);
        if (pointEntity == null || !"CARTESIAN_POINT".equals(pointEntity.getType())) {
            return null;
        }

        return extractCartesianPoint(pointEntity);
    }

    /**
     * Points are merged by snapping each coordinate to a grid of VERTEX_EPSILON. For example, x =
     * 1.2345674 becomes round(1234567.4) = 1234567, giving the key part "1.234567000", so any
     * point within half a grid step shares that key. The first point stored for a key keeps its
     * index, and later near-duplicates get that index without being added.
     */
    public static int addVertex(Vec3 point, List<Vec3> vertices, Map<String, Integer> vertexIndexMap) {
        // Arrotonda il punto a VERTEX_EPSILON per raggruppare vertici vicini
        String key = String.format("%.9f,%.9f,%.9f",
                Math.round(point.x / VERTEX_EPSILON) * VERTEX_EPSILON,
                Math.round(point.y / VERTEX_EPSILON) * VERTEX_EPSILON,
                Math.round(point.z / VERTEX_EPSILON) * VERTEX_EPSILON);

        // Se il vertice esiste già, restituisci il suo indice
        if (vertexIndexMap.containsKey(key)) {
            return vertexIndexMap.get(key);
        }

        // Aggiungi il nuovo vertice
        int index = vertices.size();
        // The new index is the list size before the add, so the list and the map only stay
        // consistent if vertices are never appended to this list except through this method.
        vertices.add(point);
        vertexIndexMap.put(key, index);

        return index;
    }

    public static Mat4 extractTransformationMatrix(STEPEntity op, Map<String, STEPEntity> entities) {
        if (op == null || !"CARTESIAN_TRANSFORMATION_OPERATOR_3D".equals(op.getType())) {
            // Restituisce l'identità se l'entità non è valida
            return Mat4.identity();
        }

        // Parametri standard per i trasformatori
        Object axis1Ref = op.getParameter(2);
        Object axis2Ref = op.getParameter(3);
        Object axis3Ref = op.getParameter(6);
        Object originRef = op.getParameter(4);
        Object scaleVal = op.getParameter(5);

        // 1. Estrai i vettori direzionali (includendo un default globale se mancano)
        Vec3 axis1 = new Vec3(1, 0, 0);
        Vec3 axis2 = new Vec3(0, 1, 0);
        Vec3 axis3 = new Vec3(0, 0, 1);
        Vec3 origin = new Vec3(); // Zero

        double scale = 1.0;

        // Estrai Axis 1 (X)
        axis1 = tryExtractDirection(axis1Ref, entities, axis1);
        // Estrai Axis 2 (Y)
        axis2 = tryExtractDirection(axis2Ref, entities, axis2);
        // Estrai Axis 3 (Z)
        boolean axis3Provided = false;
        if (axis3Ref instanceof String && !"$".equals(axis3Ref)) {
            Vec3 d = extractDirection(entities.get((String) axis3Ref));
            if (d != null) { axis3 = d; axis3Provided = true; }
        }

        // 2. Fallback per Axis 3 (cross product se opzionale mancante)
        if (!axis3Provided) {
            // A missing third axis is axis1 × axis2. Parallel first axes give a zero vector, which
            // is replaced by world Z.
            axis3 = axis1.cross(axis2);
            // Se anche il cross fallisce (lunghezza zero), forza Z globale
            if (axis3.length() < 1e-12) axis3.set(0, 0, 1);
        }

        // 3. Origine
        if (originRef instanceof String && !"$".equals(originRef)) {
            Vec3 p = extractCartesianPoint(entities.get((String) originRef));
            if (p != null) origin = p;
        }

        // 4. Scala
        if (scaleVal != null && !"$".equals(scaleVal)) {
            // The scale may already be a parsed Double or still text. "$" and unparseable text
            // keep 1.0.
            if (scaleVal instanceof Double) {
                scale = (Double) scaleVal;
            } else if (scaleVal instanceof String) {
                try { scale = Double.parseDouble((String) scaleVal); } catch (NumberFormatException ignored) {}
            }
        }

        // 5. Costruzione Matrice (Column-Major Logic)
        // Normalizziamo gli assi per assicurarci che siano vettori unitari
        // (Il parametro 'scale' è gestito separatamente nei termini moltiplicativi)
        axis1.normalize();
        // The axes are normalized but not made orthogonal, so skewed axes from the file stay
        // skewed.
        axis2.normalize();
        axis3.normalize();

        // The axes form the columns and are multiplied by the scale. The origin is the translation
        // and is not scaled. With identity axes, scale 2 and origin (5,0,0), the point (1,0,0)
        // maps to (7,0,0).
        return new Mat4(
                axis1.x * scale,  axis2.x * scale,  axis3.x * scale,  origin.x,
                axis1.y * scale,  axis2.y * scale,  axis3.y * scale,  origin.y,
                axis1.z * scale,  axis2.z * scale,  axis3.z * scale,  origin.z,
                0,                0,                0,                1
        );
    }

    private static Vec3 tryExtractDirection(Object ref, Map<String, STEPEntity> entities, Vec3 fallback) {
        if (ref instanceof String && !"$".equals(ref)) {
            Vec3 d = extractDirection(entities.get((String) ref));
            if (d != null) return d;
        }
        return fallback;
    }

    // Helper per gestire le superfici B-Spline complesse
    public static ObjectInfo handleBSplineSurface(STEPEntity faceEntity, STEPEntity surfaceEntity,
                                                  Map<String, STEPEntity> entities, List<Vec3> vertices, List<int[]> faceIndices,
                                                  Map<String, Integer> vertexIndexMap, String name, CoordinateSystem coords) {

        // Delega a BSplineSurfaceImporter e restituisce l'oggetto risultante
        return BSplineSurfaceImporter.handleBSplineSurface(faceEntity, surfaceEntity, entities, name, coords);
    }


    /**
     * Calcola il valore della funzione base B-Spline per un parametro dato
     */
    public static double[] computeBasisFunctions(double u, int p, double[] knots, int nCtrlPts) {
        // The knot array must hold at least nCtrlPts + p + 1 values. Only p + 1 entries are
        // nonzero. For example, with p = 2 and span 3 these are entries 1 to 3.
        double[] N = new double[nCtrlPts];

        // Trova lo span
        int span = findSpan(nCtrlPts - 1, p, u, knots);

        // Calcola le funzioni base
        double[] basis = basisFuns(span, u, p, knots);

        // Colloca le funzioni base nell'array completo
        int start = span - p;
        for (int i = 0; i <= p; i++) {
            N[start + i] = basis[i];
        }

        return N;
    }

    /**
     * Restituisce il Vec3 della posizione del VERTEX_POINT.
     */
    public static Vec3 getVertexPoint(STEPEntity vertex, Map<String,STEPEntity> ents) {
        return getVertexPointCoordinates(vertex, ents);          // riuso metodo già esistente
    }

    /* ===================================================================
   CAMPIONAMENTO DI UNO SPIGOLO  (LINE, CIRCLE curto, B-Spline…)
   =================================================================== */

    /**
     * Restituisce lista di punti 3-D che descrivono lo spigolo (minimo 2 = start,end).<br>
     * Per LINE o VERTEX singolo restituisce solo i due estremi; per CIRCLE/ B-Spline
     * prova a campionare approssimando con segmenti.
     *
     * @param maxSeg numero massimo di suddivisioni per archi/spline (consigliato 24-64)
     */
    public static List<Vec3> sampleEdgeCurve(STEPEntity edgeCurve,
                                             Map<String,STEPEntity> ents,
                                             int maxSeg)
    {
        // A null edge gives an immutable empty list, whereas other early exits give a mutable one.
        if (edgeCurve == null) return Collections.emptyList();

        List<Vec3> pts = new ArrayList<>();
        if (edgeCurve == null || !"EDGE_CURVE".equals(edgeCurve.getType())) return pts;

        /* 1. Vertici terminali */
        STEPEntity startV = ents.get((String) edgeCurve.getParameter(1));
        STEPEntity endV   = ents.get((String) edgeCurve.getParameter(2));
        Vec3 p0 = getVertexPoint(startV, ents);
        Vec3 p1 = getVertexPoint(endV,   ents);
        if (p0 == null || p1 == null) return pts;           // sicurezza

        /* 2. Curva sottostante (Parametro 3) */
        STEPEntity curve = ents.get((String) edgeCurve.getParameter(3));

        // Sblocca l'entità SURFACE_CURVE
        curve = resolveUnderlyingCurve(curve, ents);
        if (curve == null) {                                 // fallback sicuro (non dovrebbe succedere)
            pts.add(p0);
            pts.add(p1);
            return pts;
        }

        switch (curve.getType()) {

            case "LINE":                     // segmento lineare → 1 slice
                pts.add(p0);
                pts.add(p1);
                return pts;

            case "CIRCLE":
            case "ELLIPSE": {
                // Se l'edge è chiuso (start ~= end) campiona il cerchio, altrimenti tratta come arco
                boolean isClosedCircle = p0.distance(p1) < EPSILON;
                if (isClosedCircle) {
                    return sampleCircleOrEllipse(curve, p0, p1, ents, maxSeg);
                } else if (".F.".equals(edgeCurve.getParameter(4))) {
                    // Against the curve's sense the edge runs back along the arc from p1 to p0
                    List<Vec3> arc = sampleArcBetweenPoints(curve, p1, p0, ents, maxSeg);
                    Collections.reverse(arc);
                    return arc;
                } else {
                    return sampleArcBetweenPoints(curve, p0, p1, ents, maxSeg);
                }
            }

            // Unknown curve types also land here. sampleBSplineCurve returns nothing for them, so
            // only the two endpoints come back.
            case "B_SPLINE_CURVE_WITH_KNOTS":
            case "B_SPLINE_CURVE":
            default: {
                // approssima con N segmenti – campionatore raffinato integrato qui
                pts.addAll(sampleBSplineCurve(curve, ents, maxSeg));
                // The samples follow the curve's parameter, so they are reversed when its end lies nearer the edge start.
                if (!pts.isEmpty() && pts.get(0).distance(p0) > pts.get(pts.size() - 1).distance(p0)) Collections.reverse(pts);
                // The fallback is a fixed-size list, while other paths return an ArrayList.
                return pts.isEmpty() ? Arrays.asList(p0, p1) : pts;
            }
        }
    }

    /**
     * Campiona un arco (CIRCLE o ELLIPSE) tra due punti forniti.
     */
    private static List<Vec3> sampleArcBetweenPoints(STEPEntity circle, Vec3 p0, Vec3 p1, Map<String,STEPEntity> ents, int maxSeg) {
        List<Vec3> out = new ArrayList<>();

        CoordinateSystem cs = extractCoordinateSystem(
                ents.get((String) circle.getParameter(1)), ents);
        if (cs == null) { out.add(p0); out.add(p1); return out; }

        // The radius parameters must be strings; for an ELLIPSE the second radius is parameter 3.
        double r1 = Double.parseDouble((String) circle.getParameter(2));
        double r2 = "CIRCLE".equals(circle.getType()) ? r1 : Double.parseDouble((String) circle.getParameter(3));
        if (r1 < EPSILON || r2 < EPSILON) { out.add(p0); out.add(p1); return out; }

        Vec3 O = cs.getOrigin();
        Vec3 U = cs.getUpDirection().cross(cs.getZDirection());
        Vec3 V = cs.getZDirection().cross(U);   // <-- stessa direzione usata in sampleCircleOrEllipse

        // Vettori (O -> p0/p1)
        Vec3 v0 = p0.minus(O);
        Vec3 v1 = p1.minus(O);

        // Proiezione in coordinate locali (U,V)
        double u0 = v0.dot(U);
        double v0_v = v0.dot(V);
        double u1 = v1.dot(U);
        double v1_v = v1.dot(V);

        double t0 = Math.atan2(v0_v / r2, u0 / r1);
        double t1 = Math.atan2(v1_v / r2, u1 / r1);

        // Aggiusta end angle per seguire il verso della curva da p0 a p1
        if (t1 <= t0) {
            // atan2 returns angles in (-π, π], so the end angle may need wrapping. For example, t0
            // = 170° and t1 = -170° give t1 = 190° and a sweep of 20°, while t0 = -170° and t1 =
            // 170° sweep 340°. The sweep always runs toward increasing angle from p0 to p1.
            t1 += 2 * Math.PI;
        }

        double arcLength = Math.abs(t1 - t0);
        // The segment count is the arc angle times the larger radius divided by 5, bounded by
        // maxSeg and never below 8, even when maxSeg is smaller. For example, π/2 at radius 100
        // gives 31, which becomes 24 when maxSeg is 24.
        int seg = Math.max(8, Math.min(maxSeg, (int) (arcLength * Math.max(r1, r2) / 5)));

        // Use deterministic linear subdivision from t0 to t1 using `seg` segments
        for (int i = 0; i <= seg; ++i) {
            // Sampling includes both ends, giving seg + 1 points. They are computed on the circle,
            // so they equal p0 and p1 only as far as those points lie on it.
            double t = t0 + (t1 - t0) * i / seg;
            Vec3 p = O.plus(U.times(r1 * Math.cos(t)))
                    .plus(V.times(r2 * Math.sin(t)));
            out.add(p);
        }
        return out;
    }

    /**
     * Campiona un cerchio o un'ellisse completi, oppure l'intervallo parametrico indicato nel parametro 4.
     */
    private static List<Vec3> sampleCircleOrEllipse(STEPEntity circle, Vec3 p0, Vec3 p1,
                                                    Map<String,STEPEntity> ents, int maxSeg) {
        List<Vec3> out = new ArrayList<>();

        // Estrai piano & raggi
        CoordinateSystem cs = extractCoordinateSystem(
                ents.get((String) circle.getParameter(1)), ents);

        double r1 = Double.parseDouble((String) circle.getParameter(2));
        double r2 = "CIRCLE".equals(circle.getType())
                ? r1
                : Double.parseDouble((String) circle.getParameter(3));
        // p0 and p1 are used only when a radius is zero or negative.
        if (r1 < EPSILON || r2 < EPSILON) { out.add(p0); out.add(p1); return out; }

// Campiona l'intero cerchio (0 → 2π)
        double t0 = 0.0;
        double t1 = 2 * Math.PI;

        // A two-element list in parameter 4 replaces the full 0..2π range.
        Object sp = circle.getParameter(4);
        if (sp instanceof List && ((List<?>) sp).size() == 2) {
            t0 = Double.parseDouble((String) ((List<?>) sp).get(0));
            t1 = Double.parseDouble((String) ((List<?>) sp).get(1));
        }

        // numero di segmenti in base all'ampiezza angolare e al raggio
        int seg = Math.max(8, Math.min(maxSeg,
                (int) (Math.abs(t1 - t0) * Math.max(r1, r2) / 5)));

        Vec3 O = cs.getOrigin();
        Vec3 U = cs.getUpDirection().cross(cs.getZDirection());
        Vec3 V = cs.getZDirection().cross(U);

        // seg + 1 points are produced. For a full circle the last point repeats the first, e.g.
        // radius 10 gives 12 segments and 13 points.
        for (int i = 0; i <= seg; ++i) {
            double t = t0 + (t1 - t0) * i / seg;
            Vec3 p = O.plus(U.times(r1 * Math.cos(t)))
                    .plus(V.times(r2 * Math.sin(t)));    // ellisse generalizzata
            out.add(p);
        }
        return out;
    }


    /**
     * Sampling di curve B-Spline (Curve con nodi).
     * Implementa l'algoritmo di De Boor.
     */
    public static List<Vec3> sampleBSplineCurve(STEPEntity bspline, Map<String,STEPEntity> ents, int maxSeg) {
        List<Vec3> pts = new ArrayList<>();

        // Supporta solo B_SPLINE_CURVE_WITH_KNOTS qui
        if (bspline == null || !bspline.getAllTypes().contains("B_SPLINE_CURVE_WITH_KNOTS")) {
            return pts;
        }

        if (bspline == null || !bspline.getAllTypes().contains("B_SPLINE_CURVE_WITH_KNOTS")) {
            return pts;
        }

        // Estrai Degree
        int degree;
        try{
            Object degObj = bspline.getParameter(1);      // Degree
            if (!(degObj instanceof String)) return pts;
            String degStr = ((String) degObj).trim();
            if (degStr.isEmpty() || "''".equals(degStr)) return pts; // Default when missing
            degree = Integer.parseInt(degStr);
        }catch(Exception ex) {return pts;}

        // Estrai Control Points
        List<Object> cpRefs = (List<Object>) bspline.getParameter(2); // Control Points
        if (cpRefs == null) return pts;

        Vec3[] cp = new Vec3[cpRefs.size()];
        for (int i=0; i<cpRefs.size(); ++i) {
            cp[i] = extractCartesianPoint(ents.get((String)cpRefs.get(i)));
        }

        // Verifica integrità formula grado
        if (cp.length < degree + 1 || degree < 1) return pts;

        // Il vettore dei nodi usato da De Boor ha NumCP + Degree + 1 elementi
        int requiredKnots = cp.length + degree + 1;

        // Estrai Nodi (Knots) - Gestione particolare per KNOT MULTIPLICITY
        List<Object> multObjs = bspline.getParameters().size() >= 8 ? (List<Object>) bspline.getParameter(6) : null;
        // Multiplicities are read from parameter 6 and knot values from parameter 7, and both are
        // ignored unless the entity has at least 8 parameters. Weights of a rational curve are
        // never read.
        List<Object> knotObjs = bspline.getParameters().size() >= 8 ? (List<Object>) bspline.getParameter(7) : null;

        double[] knots;
        // Without usable multiplicities and knots, a clamped uniform vector on [0,1] is built. For
        // 5 control points and degree 2 it is [0,0,0,1/3,2/3,1,1,1].
        if (knotObjs == null || multObjs == null || knotObjs.isEmpty() || knotObjs.size() != multObjs.size()) {
            // Fallback sicuro: vettore uniforme
            // Knots size = NumCP + Degree + 1
            int n = cp.length - 1;
            knots = new double[n + degree + 2];
            for(int i=0; i<knots.length; ++i) {
                if (i <= degree) knots[i] = 0.0;
                else if (i >= knots.length - degree - 1) knots[i] = 1.0;
                else knots[i] = (double)(i - degree) / (knots.length - 2*degree - 1);
            }
        } else {
            List<Double> full = new ArrayList<>();
            // Each knot is repeated by its multiplicity until requiredKnots values exist. For
            // example, knots (0,1) with multiplicities (3,3), degree 2 and 3 control points give
            // [0,0,0,1,1,1].
            for(int i=0; i < knotObjs.size() && full.size() < requiredKnots; ++i) {
                try {
                    double kv = Double.parseDouble(((String)knotObjs.get(i)).trim());
                    int mult = Integer.parseInt(((String)multObjs.get(i)).trim());
                    for(int j=0; j<mult && full.size() < requiredKnots; ++j) full.add(kv);
                } catch(Exception ex) {
                    // One unparseable knot or multiplicity discards the whole vector, and the
                    // curve then yields no points.
                    full.clear(); // Errore parsing -> nessun nodo
                    break;
                }
            }

            if (full.isEmpty()) { // Se fallisce parsing completo o lista vuota
                knots = null;
            } else {
                knots = full.stream().mapToDouble(d -> d).toArray();
            }        }

        // A knot vector shorter than control points + degree + 1 yields no points, and the caller
        // falls back to the edge endpoints.
        if (knots == null || knots.length < requiredKnots) return pts;

        // Sampling uniforme parametrico
        int seg = Math.max(10, Math.min(maxSeg, cp.length * 2));

        // The sample count is twice the control-point count, bounded by maxSeg but never below 10.
        // The points follow the curve's own parameter direction, which is not compared with the
        // edge's start and end vertices.
        for (int k=0; k<=seg; ++k) {
            // u va da 0 a 1 approssimativamente rispetto ai nodi attivi
            double u = (double)k / seg;

            Vec3 p = deBoor(cp, degree, knots, u);
            pts.add(p);
        }
        return pts;
    }

    private static Vec3 deBoor(Vec3[] c, int p, double[] U, double u) {
        int n = c.length - 1;
        // The knot array must have more than n + p + 1 entries; otherwise the first control point
        // is returned for every u.
        int m = n + p + 1;

        // Assicurarsi che U sia sufficientemente lungo, altrimenti fallire silenziosamente
        if (U.length <= m) return c[0];

        // Mappa 'u' sul dominio attivo dei nodi
        double uMin = U[p];
        double uMax = U[m - p];
        // u in [0,1] is mapped to the active domain [U[p], U[n+1]]. For example, knots
        // [0,0,0,2,4,4,4] give the domain [0,4], and u = 0.5 evaluates at 2.
        double uu = uMin + (uMax - uMin) * u;

        // Trova span K
        int k = findSpan(n, p, uu, U);

        // Copia dei punti di controllo attivi (indici basati su 0)
        Vec3[] d = new Vec3[p + 1];
        for (int j = 0; j <= p; j++) d[j] = new Vec3(c[k - p + j]);

        for (int r = 1; r <= p; r++) {
            // j runs downward so that d[j-1] still holds the previous round's value when d[j] is
            // updated.
            for (int j = p; j >= r; j--) {
                // Indici sicuri per accesso array
                int idx1 = k - p + j;
                int idx2 = k + 1 + j - r;

                if (idx2 >= U.length) { // Protezione buffer overflow locale
                    idx2 = U.length - 1;
                }

                // Protezione contro divisione per zero:
                // se la differenza tra nodi è zero (molteplicità), saltiamo il calcolo
                double denom = U[idx2] - U[idx1];
                // A zero-length knot interval from repeated knots would divide by zero, so d[j] is
                // left as it was for this round.
                if (Math.abs(denom) < EPSILON) continue;

                double alpha = (uu - U[idx1]) / denom;
                d[j] = d[j - 1].times(1.0 - alpha).plus(d[j].times(alpha));
            }
        }
        return d[p];
    }

    // Helper di Span robusto
    private static int findSpan(int n, int p, double u, double[] U) {
        // u at or past the domain end maps to the last span, so u = 1 evaluates inside the knot
        // vector instead of searching past it. The search assumes knots that never decrease.
        if (u >= U[n+1]) return n;
        if (u <= U[p]) return p;
        int low = p;
        int high = n+1;
        int mid = (low+high)/2;
        // The loop keeps U[low] <= u < U[high] and stops when U[mid] <= u < U[mid+1].
        while (u < U[mid] || u >= U[mid+1]) {
            if (u < U[mid]) high = mid;
            else low = mid;
            mid = (low+high)/2;
        }
        return mid;
    }

    // Helper di calcolo funzioni base
    private static double[] basisFuns(int i, double u, int p, double[] U) {
        // The result holds the p + 1 basis functions that can be nonzero in span i, which are
        // N[i-p] .. N[i].
        double[] N = new double[p + 1];
        double[] left = new double[p + 1];
        double[] right = new double[p + 1];

        N[0] = 1.0;
        for (int j = 1; j <= p; j++) {
            left[j] = u - U[i + 1 - j];
            right[j] = U[i + j] - u;
            double saved = 0.0;
            for (int r = 0; r < j; r++) {
                double temp = N[r] / (right[r + 1] + left[j - r]);
                N[r] = saved + right[r + 1] * temp;
                saved = left[j - r] * temp;
            }
            N[j] = saved;
        }
        return N;
    }

    /**
     * Verifica geometrica: punto 'p' dentro al triangolo 'a,b,c' (coordinate baricentriche)
     */
    public static boolean pointInTriangle(Vec3 p, Vec3 a, Vec3 b, Vec3 c) {
        // Compute vectors
        Vec3 v0 = c.minus(a);
        Vec3 v1 = b.minus(a);
        Vec3 v2 = p.minus(a);

        // Compute dot products
        double dot00 = v0.dot(v0);
        double dot01 = v0.dot(v1);
        double dot02 = v0.dot(v2);
        double dot11 = v1.dot(v1);
        double dot12 = v1.dot(v2);

        // Compute barycentric coordinates
        double invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
        // The test works on the triangle's own plane. Points off the plane are judged by their
        // projection onto it, and points on an edge count as inside.
        double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
        double v = (dot00 * dot12 - dot01 * dot02) * invDenom;

        // Check if point is in triangle
        return (u >= 0) && (v >= 0) && (u + v <= 1);
    }

    /**
     * Calcola il prodotto vettoriale tra due vettori proiettato sulla normale
     * del piano.
     *
     * @param a Primo vettore/punto
     * @param b Secondo vettore/punto
     * @param normal Normale al piano
     * @return Il prodotto vettoriale proiettato (positivo = sinistra, negativo = destra)
     */
    public static double crossProduct2D(Vec3 a, Vec3 b, Vec3 normal) {
        // Calcola il prodotto vettoriale 3D
        Vec3 cross = a.cross(b);

        // Proietta sul vettore normale per ottenere il componente Z nel sistema locale
        return cross.dot(normal);
    }

    /**
     * Costruisce un sistema di assi locali per un piano definito da una normale.
     *
     * @param normal Normale al piano
     * @return Array contenente i due vettori ortogonali (X e Y locali)
     */
    public static Vec3[] buildPlaneAxes(Vec3 normal) {
        // Assicurati che la normale sia un vettore unitario
        Vec3 z = normal.getNormal();

        // Trova un vettore non parallelo a z per creare il primo asse
        Vec3 x;
        // The 0.9 limit picks a world axis far from parallel to z, so the cross product cannot
        // become too small to normalize.
        if (Math.abs(z.z) < 0.9) {
            // Se z non è quasi parallelo a Z globale, usa Z globale
            x = new Vec3(0, 0, 1).cross(z).getNormal();
        } else {
            // Altrimenti usa X globale
            x = new Vec3(1, 0, 0).cross(z).getNormal();
        }

        // Crea il secondo asse come prodotto vettoriale dei primi due
        Vec3 y = z.cross(x).getNormal();

        return new Vec3[] { x, y };
    }

    /**
     * Verifica se due segmenti si intersecano in un piano 2D locale.
     *
     * @param p1 Primo punto del primo segmento
     * @param p2 Secondo punto del primo segmento
     * @param p3 Primo punto del secondo segmento
     * @param p4 Secondo punto del secondo segmento
     * @param normal Normale al piano su cui è proiettato il tutto
     * @return true se i segmenti si intersecano, false altrimenti
     */
    public static boolean segmentsIntersect(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, Vec3 normal) {
        // Calcola il determinante
        double d1 = crossProduct2D(p3.minus(p1), p4.minus(p3), normal);
        double d2 = crossProduct2D(p2.minus(p1), p4.minus(p3), normal);
        double d3 = crossProduct2D(p1.minus(p3), p2.minus(p1), normal);
        double d4 = crossProduct2D(p4.minus(p3), p2.minus(p1), normal);

        // I segmenti sono collineari oppure paralleli
        if (Math.abs(d2) < EPSILON) {
            // Parallel or collinear segments never count as intersecting, even when they overlap.
            // The parameter range is inclusive, so touching at an end counts.
            return false;
        }

        // Calcola il parametro t per il primo segmento
        double t1 = d1 / d2;

        // Calcola il parametro t per il secondo segmento
        double t2 = d3 / d4;

        // I segmenti si intersecano se entrambi i parametri sono tra 0 e 1
        return t1 >= 0 && t1 <= 1 && t2 >= 0 && t2 <= 1;
    }

    /**
     * Calcola la normale di un poligono planare utilizzando il metodo di Newell.
     *
     * @param polygon Lista di vertici che definiscono il poligono.
     * @return La normale al poligono (normalizzata).
     */
    public static Vec3 calculatePolygonNormal(List<Vec3> polygon) {
        Vec3 n = new Vec3();
        int size = polygon.size();

        for (int i = 0; i < size; i++) {
            Vec3 current = polygon.get(i);
            Vec3 next = polygon.get((i + 1) % size);

            // This is Newell's sum. The unit square walked counterclockwise from +Z gives n =
            // (0,0,2), which normalizes to (0,0,1). Fewer than three points, or collinear ones,
            // leave a zero vector.
            n.x += (current.y - next.y) * (current.z + next.z);
            n.y += (current.z - next.z) * (current.x + next.x);
            n.z += (current.x - next.x) * (current.y + next.y);
        }

        return n.getNormal();
    }

    /**
     * Calcola l'area firmata di un poligono 2D rispetto a una normale.
     * Un valore positivo indica un'orientazione antioraria.
     *
     * @param polygon Lista di vertici che definiscono il poligono
     * @param normal Normale al piano che contiene il poligono
     * @return L'area firmata del poligono
     */
    public static double calculateSignedArea(List<Vec3> polygon, Vec3 normal) {
        double area = 0;
        int n = polygon.size();

        for (int i = 0; i < n; i++) {
            Vec3 p1 = polygon.get(i);
            Vec3 p2 = polygon.get((i + 1) % n);

            // The sum of the crosses of successive absolute positions is twice the signed area.
            // For the unit square (0,0,0) → (1,0,0) → (1,1,0) → (0,1,0) with normal (0,0,1), the
            // sum is 2, so the area is 1.
            area += crossProduct2D(p1, p2, normal);
        }

        // Normalizza rispetto alla lunghezza della normale
        double len = normal.length();
        if (len < EPSILON) {
            return 0;
        }

        // Dividing by the normal's length lets a normal of any length be used.
        return area / (2.0 * len);
    }

    /**
     * Verifica se un poligono è orientato in senso antiorario rispetto a una normale data.
     *
     * @param polygon Lista di vertici che definiscono il poligono
     * @param normal Normale al piano che contiene il poligono
     * @return true se il poligono è orientato in senso antiorario, false altrimenti
     */
    public static boolean isCounterClockwise(List<Vec3> polygon, Vec3 normal) {
        return calculateSignedArea(polygon, normal) > 0;
    }

    //Converte un Vec3 in chiave stringa, tollerando piccole variazioni
    private static String vec3ToKey(Vec3 p) {
        // The grid matches VERTEX_EPSILON, but the key is printed with 6 decimals instead of 9.
        final double MERGE_EPSILON = 1e-6;
        return String.format("%.6f,%.6f,%.6f",
                Math.round(p.x / MERGE_EPSILON) * MERGE_EPSILON,
                Math.round(p.y / MERGE_EPSILON) * MERGE_EPSILON,
                Math.round(p.z / MERGE_EPSILON) * MERGE_EPSILON);
    }

    /**
     * Riordina la lista di {@link GeometricEdge} per formare un anello
     * collegando start‑point → end‑point senza tagliare le curve.
     * Il risultato è una lista di vertici (ordinati) da usare per la
     * triangolazione della faccia.
     */
    public static List<Vec3> orderGeometricEdgesToFormLoop(List<GeometricEdge> edges) {
        List<Vec3> ordered = new ArrayList<>();
        if (edges == null || edges.isEmpty()) return ordered;

        // A repeated end key overwrites the earlier edge. Only whether a key is present is used.
        Map<String, GeometricEdge> startMap = new HashMap<>();
        Map<String, GeometricEdge> endMap = new HashMap<>();
        for (GeometricEdge e : edges) {
            startMap.put(vec3ToKey(e.getStartPoint()), e);
            endMap.put(vec3ToKey(e.getEndPoint()), e);
        }

        // scegli spigolo di partenza: quello il cui startPoint non è endPoint di nessuno spigolo
        GeometricEdge curr = edges.get(0);
        for (GeometricEdge e : edges)
            if (!endMap.containsKey(vec3ToKey(e.getStartPoint()))) { curr = e; break; }

        List<GeometricEdge> remaining = new ArrayList<>(edges);
        while (curr != null) {
            ordered.add(curr.getStartPoint());
            remaining.remove(curr);
            String endKey = vec3ToKey(curr.getEndPoint());

            // trova prossimo
            GeometricEdge next = null;
            // Only edges whose start matches the current end are joined. Reversed edges are not
            // flipped, and edges never reached are left out of the result.
            for (GeometricEdge e : remaining) {
                if (vec3ToKey(e.getStartPoint()).equals(endKey)) { next = e; break; }
            }
            if (next == null) { // chiudi
                ordered.add(curr.getEndPoint());
                break;
            }
            curr = next;
        }
        // evita ripetere primo vertice come ultimo, compatta
        if (ordered.size() > 1 &&
                vec3ToKey(ordered.get(0)).equals(vec3ToKey(ordered.get(ordered.size() - 1))))
            ordered.remove(ordered.size() - 1);

        return ordered;
    }

    /**
     * Triangolazione di poligono con supporto per fori.
     *
     * @param outerLoop Indici dei vertici del bordo esterno del poligono (ordinati in senso antiorario)
     * @param holes Liste di indici dei vertici dei fori (ordinati in senso orario)
     * @param vertices Lista dei vertici disponibili
     * @param faceIndices Lista dove aggiungere gli indici dei triangoli
     * @param planeNormal Normale al piano del poligono (può essere null, verrà calcolata)
     */
    public static void triangulatePolygonWithHoles(List<Integer> outerLoop, List<List<Integer>> holes,
                                                   List<Vec3> vertices, List<int[]> faceIndices,
                                                   Vec3 planeNormal) {
        // Check per faccia 'sottile' (es. un arco steccoso) che tende a creare artefatti
        if (holes.isEmpty() && outerLoop.size() >= 4) {
            Vec3 thinNormal = planeNormal != null ? planeNormal
                    : calculatePolygonNormal(idxToPts(outerLoop, vertices));
            Vec3[] planeAxes = buildPlaneAxes(thinNormal);
            // Calcola gli estremi del bounding box lungo gli assi del piano
            double minU = Double.MAX_VALUE, minV = Double.MAX_VALUE;
            double maxU = -Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
            for (int idx : outerLoop) {
                Vec3 v = vertices.get(idx);
                minU = Math.min(minU, v.dot(planeAxes[0]));
                minV = Math.min(minV, v.dot(planeAxes[1]));
                maxU = Math.max(maxU, v.dot(planeAxes[0]));
                maxV = Math.max(maxV, v.dot(planeAxes[1]));
            }
            Vec3 min = planeAxes[0].times(minU).plus(planeAxes[1].times(minV));
            Vec3 max = planeAxes[0].times(maxU).plus(planeAxes[1].times(maxV));

            // Se la forma è "thin" (un rapporto larghezza/spessore > 5), usa strip
            if (isThinShape(min, max, thinNormal)) {
                triangulateAsStrip(outerLoop, vertices, faceIndices);
                return;
            }
        }

        // Without holes the loop is clipped directly, so concave loops are covered too.
        if (holes.isEmpty()) { // Triangolazione ear clipping
            earClippingTriangulation(outerLoop, vertices, faceIndices, planeNormal);
            return;
        }
        Vec3 normal = planeNormal != null ? planeNormal
                : calculatePolygonNormal(idxToPts(outerLoop, vertices));
        Vec3 xAxis = buildPlaneAxes(normal)[0];   // asse dominante 2‑D

        // 1. Ordina i buchi per x crescente
        List<HoleInfo> sortedHoles = new ArrayList<>();
        for (List<Integer> hole : holes) {
            // Holes with fewer than three vertices are dropped.
            if (hole.size() < 3) continue;
            // trovare il vertice più a sinistra (x minimo)
            double minU = Double.MAX_VALUE; int leftIdx = -1;
            for (int i=0;i<hole.size(); ++i) {
                double u = vertices.get(hole.get(i)).dot(xAxis);
                if (u < minU) { minU=u; leftIdx=i; }
            }
            if (leftIdx == -1) continue;    // buco degenerato
            sortedHoles.add(new HoleInfo(hole, leftIdx, minU));
        }
        // Holes are bridged in order of their leftmost coordinate along xAxis.
        sortedHoles.sort((a,b) -> Double.compare(a.minX, b.minX));

        List<Integer> merged = new ArrayList<>(outerLoop);
        /* 2. Inserisci bridge uno alla volta con ricerca mirata */
        for (HoleInfo h : sortedHoles) {
            // All holes, including those not yet merged, are passed in so that a bridge never
            // crosses any hole edge.
            BridgeResult br = buildBridge(h.hole, h.leftmostIdx, merged, holes, vertices, normal, xAxis);
            // The bridge path starts and ends on the chosen outer vertex. Inserting it just after
            // that vertex repeats the vertex next to itself, and sanitizePolygon removes that
            // repeat. Holes merged later see the earlier bridges as part of the outer boundary.
            merged.addAll(br.insertPos, br.path); // Fonde il bridge
        }
        sanitizePolygon(merged);
        earClippingTriangulation(merged, vertices, faceIndices, normal);
    }

    // Helper auto-contenuto per rilevare forme sottili
    private static boolean isThinShape(Vec3 min, Vec3 max, Vec3 normal) {
        // The box corners lie along the plane axes, and the box is measured along them. A 10 × 1
        // box in the XY plane gives a ratio of 10 and counts as thin. A zero thickness gives an
        // infinite ratio, so it also counts as thin.
        Vec3 size = max.minus(min);
        Vec3 [] axes = buildPlaneAxes(normal); // Trova il sistema di assi locale alla faccia
        double widthRatio = Math.max(Math.abs(size.dot(axes[0])), Math.abs(size.dot(axes[1])));
        double thickness = Math.min(Math.abs(size.dot(axes[0])), Math.abs(size.dot(axes[1])));

        // Una forma è considerata sottile se la dimensione maggiore nel piano è più di 5 volte la minore.
        return (widthRatio / thickness) > 5.0;
    }

    // Helper efficiente per rivestire con triangoli un arco steccoso.
    private static void triangulateAsStrip(List<Integer> loop, List<Vec3> vertices, List<int[]> faces) {
        int n = loop.size();
        if (n == 4) {
            faces.add(new int[]{loop.get(0), loop.get(1), loop.get(2)});
            faces.add(new int[]{loop.get(0), loop.get(2), loop.get(3)});
            return;
        }
        // Vertex i is paired with vertex n-1-i, so the loop is treated as two facing sides walked
        // inward. For n = 6 the triangles are (0,1,4), (0,4,5), (1,2,3), (1,3,4).
        int mid = n / 2;
        for (int i = 0; i < mid - 1; i++) {
            int a = loop.get(i);
            int b = loop.get(i + 1);
            int c = loop.get(n - 1 - i);
            int d = loop.get(n - 2 - i);
            faces.add(new int[]{a, b, d});
            faces.add(new int[]{a, d, c});
        }
        if (n % 2 == 1) {
            faces.add(new int[]{loop.get(mid - 1), loop.get(mid), loop.get(mid + 1)});
        }
    }

    //Rimuove duplicati consecutivi con sanificazio dei poligoni
    private static void sanitizePolygon(List<Integer> poly) {
        // Walking backward keeps unvisited indices from shifting after a removal. Only adjacent
        // repeats go; repeats elsewhere in the list stay.
        for (int i = poly.size()-2;i>=0;i--)
            if (poly.get(i).equals(poly.get(i+1)))
                poly.remove(i);

        // rimuovi l'ultimo se coincide con il primo
        if (poly.size()>1 && poly.get(0).equals(poly.get(poly.size()-1)))
            poly.remove(poly.size()-1);
    }

    /**
     * Implementazione dell'algoritmo di triangolazione "Ear Clipping".
     */
    private static void earClippingTriangulation(List<Integer> polygon, List<Vec3> vertices, List<int[]> faceIndices, Vec3 planeNormal) {
        if (polygon.size() < 3) return;
        List<Integer> working = new ArrayList<>(polygon);
        Vec3 normal = planeNormal != null ? planeNormal
                : calculatePolygonNormal(idxToPts(working, vertices));
        // Winding is computed once. Triangles are then emitted so they turn counterclockwise about
        // the normal whichever way the input ran.
        boolean ccw = isCounterClockwise(idxToPts(working, vertices), normal);

        // The failsafe bounds the number of clipping passes, and the loop also stops when no ear
        // is found. Either way, whatever remains untriangulated is left out.
        int failsafe = working.size() * 2;
        while (working.size() > 3 && failsafe-- > 0) {
            boolean earFound = false;
            for (int i = 0; i < working.size(); ++i) {
                int prev = (i == 0) ? working.size() - 1 : i - 1;
                int next = (i + 1) % working.size();
                if (isEar(prev, i, next, working, vertices, ccw, normal)) {
                    int v0 = working.get(prev);
                    int v1 = working.get(i);
                    int v2 = working.get(next);
                    // Triangles keep polygon order when the polygon is counterclockwise, and are
                    // flipped otherwise.
                    faceIndices.add(ccw ? new int[]{v0, v1, v2} : new int[]{v0, v2, v1});
                    working.remove(i);
                    earFound = true;
                    break;
                }
            }
            if (!earFound) break;   // degenerato
        }
        // append ultimo triangolo
        if (working.size() == 3) {
            int v0 = working.get(0), v1 = working.get(1), v2 = working.get(2);
            faceIndices.add(ccw ? new int[]{v0, v1, v2} : new int[]{v0, v2, v1});
        }
    }

    private static boolean isEar(int prev, int curr, int next, List<Integer> polygon, List<Vec3> vertices, boolean ccwPoly, Vec3 normal) {
        Vec3 p0 = vertices.get(polygon.get(prev));
        Vec3 p1 = vertices.get(polygon.get(curr));
        Vec3 p2 = vertices.get(polygon.get(next));

        // 1. Verifica l'orientamento (convessità)
        Vec3 cross = p1.minus(p0).cross(p2.minus(p0));
        // A collinear corner is never clipped, since its triangle would have no area.
        if (Math.abs(cross.dot(normal)) < EPSILON) return false; // Vertice collineare
        if (ccwPoly ? (cross.dot(normal) < 0) : (cross.dot(normal) > 0)) {
            return false; // Vertice concavo
        }

        // 2. Verifica che il triangolo non contenga altri vertici del poligono
        for (int idx : polygon) {
            // Corners are skipped by vertex index. A bridge's repeated vertex is therefore never
            // tested against its own ear, while a separate index at the same place is.
            if (idx == polygon.get(prev) || idx == polygon.get(curr) || idx == polygon.get(next)) continue;
            if (pointInTriangle(vertices.get(idx), p0, p1, p2)) {
                return false;
            }
        }
        return true;
    }

    // Controlla se il segmento (v1-v2) è libero da intersezioni rispetto a polygon + holes
    private static boolean isVisible(int v1, int v2, List<Integer> polygon,
                                     List<List<Integer>> holes, List<Vec3> vertices, Vec3 normal) {
        Vec3 p1 = vertices.get(v1);
        Vec3 p2 = vertices.get(v2);

        // Controlla intersezioni con i bordi esterni
        for (int i = 0; i < polygon.size(); ++i) {
            int e1 = polygon.get(i);
            int e2 = polygon.get((i+1) % polygon.size());
            // Edges that share an endpoint with the candidate segment are skipped, since they
            // touch it by construction.
            if (e1 == v1 || e1 == v2 || e2 == v1 || e2 == v2) continue;
            if (segmentsIntersect(p1, p2, vertices.get(e1), vertices.get(e2), normal)) return false;
        }
        // Controlla intersezioni con i bordi di TUTTI i buchi
        for (List<Integer> h : holes)
            for (int i = 0; i < h.size(); ++i) {
                int e1 = h.get(i);
                int e2 = h.get((i+1) % h.size());
                if (e1 == v1 || e1 == v2 || e2 == v1 || e2 == v2) continue;
                if (segmentsIntersect(p1, p2, vertices.get(e1), vertices.get(e2), normal)) return false;
            }
        return true;
    }

    // Struttura dati interna per restituire il risultato
    private static class BridgeResult {
        List<Integer> path;
        int insertPos;
        BridgeResult(List<Integer> p,int pos){path=p;insertPos=pos;}
    }

    private static class HoleInfo {
        List<Integer> hole; int leftmostIdx; double minX;
        HoleInfo(List<Integer> h,int i,double m){hole=h;leftmostIdx=i;minX=m;}
    }

    //Costruisce il path {bridgeVerso...} + {path del hole} + {bridge indietro}
    // con scoring ibrido (dist pesata + bias direzionale)
    private static BridgeResult buildBridge(List<Integer> hole, int holeStartIdx,
                                            List<Integer> outerPoly, List<List<Integer>> allHoles,
                                            List<Vec3> vertices, Vec3 normal, Vec3 xAxis) {
        int holeVertex = hole.get(holeStartIdx);
        Vec3 holePoint = vertices.get(holeVertex);

        double bestScore = Double.MAX_VALUE;
        int bestVertex = -1;
        int bestInsert = -1;

        for (int i=0;i<outerPoly.size();++i) {
            int polyVertex = outerPoly.get(i);
            if (!isVisible(holeVertex, polyVertex, outerPoly, allHoles, vertices, normal))
                continue;

            Vec3 polyPoint = vertices.get(polyVertex);
            double dist = holePoint.distance(polyPoint);
            // Bias direzionale: privilegia i segmenti ortogonali a xAxis
            Vec3 dir = polyPoint.minus(holePoint).getNormal();
            // The score prefers bridges across xAxis. At distance 10, a bridge parallel to xAxis
            // scores 20 and a perpendicular one scores 10.
            double score = dist * (1.0 + Math.abs(dir.dot(xAxis))); // ↑ penalità se quasi parallelo

            if (score < bestScore) {
                bestScore = score;
                bestVertex = polyVertex;
                bestInsert = i+1;  // inserisci dopo questo indice
            }
        }
        // Rendi il buco di verso opposto all'anello esterno
        List<Integer> holeLoop = new ArrayList<>(hole);
        boolean outerCCW = isCounterClockwise(idxToPts(outerPoly, vertices), normal);
        // The hole's winding is reversed when it matches the outer loop, so the merged polygon
        // walks the hole the opposite way.
        if (outerCCW == isCounterClockwise(idxToPts(holeLoop, vertices), normal))
            Collections.reverse(holeLoop);

        // Ruota in modo che il bridge tocchi il vertice più a sinistra
        int rot = holeLoop.indexOf(hole.get(holeStartIdx));
        // Rotation puts the leftmost hole vertex first, next to the bridge vertex.
        if (rot>0) Collections.rotate(holeLoop, -rot);

        // With no visible outer vertex, the bridge goes to the outer loop's first vertex, possibly
        // crossing edges.
        if (bestVertex == -1) { // Nessuna connessione trovata, fallback al primo punto
            bestVertex = outerPoly.get(0);
            bestInsert = 1;
        }

        // Costruisci i path del bridge
        List<Integer> path = new ArrayList<>();
        // The path is the outer vertex, then the whole hole loop starting at its leftmost vertex,
        // then the outer vertex again.
        path.add(bestVertex);
        path.addAll(holeLoop);
        path.add(bestVertex);
        int insertPos = (bestInsert == -1) ? outerPoly.size() : bestInsert;
        return new BridgeResult(path, insertPos);
    }

    // converte lista di indici a lista di punti
    private static List<Vec3> idxToPts(List<Integer> idx, List<Vec3> verts){
        java.util.List<Vec3> pts = new java.util.ArrayList<>(idx.size());
        for (Integer i : idx) pts.add(verts.get(i));
        return pts;
    }

    public static Vec3 calculateCentroid(List<Vec3> polygon) {
        double cx = 0, cy = 0, cz = 0;
        for (Vec3 point : polygon) {
            cx += point.x; cy += point.y; cz += point.z;
        }
        int n = polygon.size();
        // An empty list gives 0/0, so every coordinate is NaN. The result is the vertex average,
        // not the area centroid.
        return new Vec3(cx / n, cy / n, cz / n);
    }


    /**
     * Sblocca tipi che racchiudono la geometria reale.
     */
    public static STEPEntity resolveUnderlyingCurve(STEPEntity curveEntity,
                                                    Map<String,STEPEntity> entities) {
        if (curveEntity == null) return null;
        String t = curveEntity.getType();

        // SURFACE_CURVE / SEAM_CURVE hanno la basis-curve come parametro 1
        if ("SURFACE_CURVE".equals(t) || "SEAM_CURVE".equals(t)) {
            // Only one level of SURFACE_CURVE or SEAM_CURVE is unwrapped. An unresolved basis
            // returns the wrapper itself.
            Object basisRef = curveEntity.getParameter(1);
            if (basisRef instanceof String) {
                STEPEntity basis = entities.get((String) basisRef);
                if (basis != null) return basis;
            }
        }
        return curveEntity;
    }

    /**
     * Campiona un EDGE_CURVE in modo conservativo: per CIRCLE ed ELLIPSE
     * restituisce solo gli estremi, per gli altri tipi usa sampleEdgeCurve.
     */
    public static List<Vec3> sampleEdgeCurveConservative(STEPEntity edgeCurve,
                                                         Map<String,STEPEntity> ents,
                                                         int maxSeg) {
        List<Vec3> pts = new ArrayList<>();
        if (edgeCurve == null || !"EDGE_CURVE".equals(edgeCurve.getType())) return pts;

        // 1. Vertici
        STEPEntity startV = ents.get((String) edgeCurve.getParameter(1));
        STEPEntity endV   = ents.get((String) edgeCurve.getParameter(2));
        Vec3 p0 = getVertexPoint(startV, ents);
        Vec3 p1 = getVertexPoint(endV, ents);
        if (p0 == null || p1 == null) return pts;

        // 2. Curva - Sblocca l'entità reale se necessario
        STEPEntity curve = ents.get((String) edgeCurve.getParameter(3));
        curve = resolveUnderlyingCurve(curve, ents);

        if (curve != null && ("CIRCLE".equals(curve.getType()) || "ELLIPSE".equals(curve.getType()))) {
            // Closed circles and ellipses give just their start point, and open arcs just their
            // ends. No intermediate points are sampled.
            if (p0.distance(p1) < EPSILON) {
                // Edge chiuso: solo il punto iniziale
                pts.add(p0);
                return pts;
            } else {
                // Arco aperto: solo gli estremi
                pts.add(p0);
                pts.add(p1);
                return pts;
            }
        }

        // altri tipi → logica n-punti già esistente
        return sampleEdgeCurve(edgeCurve, ents, maxSeg);
    }

}
