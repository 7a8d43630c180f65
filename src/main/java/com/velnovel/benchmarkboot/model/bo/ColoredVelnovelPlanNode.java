/*
 * Wraps a parsed plan node with an integer colour, which VelnovelPlanTree sets when marking
 * differences between two plans.
 */
package com.velnovel.benchmarkboot.model.bo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ColoredVelnovelPlanNode extends VelnovelPlanNode {

    private int color;

    public ColoredVelnovelPlanNode(VelnovelPlanNode node, int color) {
        // Only name and desc are copied, so level stays at its default of zero.
        super(node.getNode(), node.getDesc());
        this.color = color;
    }

    @Override
    public String toString() {
        return getNode() + "(color=" + color + ")";
    }
}
