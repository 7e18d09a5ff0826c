/*
 * Lets the user change the default material strength, in psi, stored in the application
 * preferences. prompt() loads the current value into a one-field dialog and, only when OK is
 * clicked, writes the new value back and saves the preferences. It returns true only in that case,
 * and false when no preferences are available or the dialog is cancelled.
 */
package brinetro.fea;

import brinetro.ADSWindow;
import brinetro.ApplicationPreferences;
import brinetro.BrineTro;
import brinetro.ui.ComponentsDialog;
import brinetro.ui.ValueField;

import buoy.widget.Widget;

public class StructuralAnalysisDefaultsDialog {

    private final ADSWindow window;

    public StructuralAnalysisDefaultsDialog(ADSWindow window) {
        this.window = window;
    }

    public boolean prompt() {
        ApplicationPreferences prefs = BrineTro.getPreferences();
        if (prefs == null)
            return false;

        ValueField materialStrengthPsiField = new ValueField(prefs.getStructuralAnalysisDefaultMaterialStrengthPsi(), ValueField.NONE, 10);
        ComponentsDialog dlg = new ComponentsDialog(window, "Structural Analysis Defaults",
                new Widget[]{materialStrengthPsiField},
                new String[]{"Default Material Strength (psi)"});
        if (!dlg.clickedOk())
            return false;

        prefs.setStructuralAnalysisDefaultMaterialStrengthPsi(materialStrengthPsiField.getValue());
        prefs.savePreferences();
        return true;
    }
}
