/*
 * Runs an impact simulation by handing the preferred mesh object to the structural analysis's
 * combined impact stages, returning false when no analysis was supplied.
 */
package brinetro.fea;

import brinetro.object.ObjectInfo;

public class ImpactObjectAnalysis {

    private final StructuralAnalysis structuralAnalysis;

    public ImpactObjectAnalysis(StructuralAnalysis structuralAnalysis) {
        this.structuralAnalysis = structuralAnalysis;
    }

    public boolean simulate(ObjectInfo preferredMeshObj) {
        if (structuralAnalysis == null)
            return false;
        return structuralAnalysis.runCombinedImpactStages(preferredMeshObj);
    }
}
