/*
 * Fixes the position and size of widgets that fill their parent, with index 0 of
 * dimensionBehaviors as the horizontal axis and index 1 as the vertical. For each axis where the
 * container does not wrap its content and the widget matches its parent, it pins the two edge
 * anchors in the solver to the container edges inset by the margins. It then writes the position
 * and size back to the widget. A small bit-mask helper sits alongside.
 */
package app.diagnostics;

import androidx.constraintlayout.core.widgets.ConstraintWidget$DimensionBehaviour;
import layout.LayoutWidget;
import layout.WidgetAnchor;
import layout.WidgetContainer;
import solver.EquationSystem;

public abstract class ConstraintMatchParentSolver {
    public static final boolean[] visitedFlags = new boolean[3];

    public static void applyMatchParentConstraints(WidgetContainer container, EquationSystem solver, LayoutWidget widget) {
        WidgetAnchor anchorA, anchorB;
        int startConstraint, endConstraint;
        int height, minHeight;

        // Both resolutions start at -1 and become 2 only for an axis whose branch below runs.
        widget.horizontalResolution = -1;
        widget.verticalResolution = -1;

        if (container.dimensionBehaviors[0] != ConstraintWidget$DimensionBehaviour.WRAP_CONTENT
                && widget.dimensionBehaviors[0] == ConstraintWidget$DimensionBehaviour.MATCH_PARENT) {
            // Example: container width 400, left margin 16 and right margin 24 give left fixed at
            // 16, right at 376, x 16 and width 360. A minWidth of 500 raises width to 500 without
            // moving either anchor.
            anchorA = widget.left;
            startConstraint = anchorA.margin;
            endConstraint = container.getWidth();
            anchorB = widget.right;
            endConstraint -= anchorB.margin;
            anchorA.solverVariable = solver.createObjectVariable(anchorA);
            anchorB.solverVariable = solver.createObjectVariable(anchorB);
            solver.addEquality(anchorA.solverVariable, startConstraint);
            solver.addEquality(anchorB.solverVariable, endConstraint);
            widget.horizontalResolution = 2;
            widget.x = startConstraint;

            height = endConstraint - startConstraint;
            widget.width = height;
            minHeight = widget.minWidth;
            if (height < minHeight) {
                widget.width = minHeight;
            }
        }

        if (container.dimensionBehaviors[1] != ConstraintWidget$DimensionBehaviour.WRAP_CONTENT
                && widget.dimensionBehaviors[1] == ConstraintWidget$DimensionBehaviour.MATCH_PARENT) {
            anchorA = widget.top;
            startConstraint = anchorA.margin;
            endConstraint = container.getHeight();
            anchorB = widget.bottom;
            endConstraint -= anchorB.margin;
            anchorA.solverVariable = solver.createObjectVariable(anchorA);
            anchorB.solverVariable = solver.createObjectVariable(anchorB);
            solver.addEquality(anchorA.solverVariable, startConstraint);
            solver.addEquality(anchorB.solverVariable, endConstraint);

            // The baseline is pinned at top plus baselineDistance when that distance is positive
            // or visibility equals 8.
            if (widget.baselineDistance > 0 || widget.visibility == 8) {
                WidgetAnchor anchorC = widget.baseline;
                anchorC.solverVariable = solver.createObjectVariable(anchorC);
                solver.addEquality(anchorC.solverVariable, startConstraint + widget.baselineDistance);
            }

            widget.verticalResolution = 2;
            widget.y = startConstraint;

            height = endConstraint - startConstraint;
            widget.height = height;
            minHeight = widget.minHeight;
            if (height < minHeight) {
                widget.height = minHeight;
            }
        }
    }

    /**
     * True when every bit of clusterBitmap is also set in flagMask, e.g. 0b1011 against 0b0011; a
     * zero clusterBitmap always passes.
     */
    public static final boolean hasAllFlags(int flagMask, int clusterBitmap) {
        return (flagMask & clusterBitmap) == clusterBitmap;
    }
}
