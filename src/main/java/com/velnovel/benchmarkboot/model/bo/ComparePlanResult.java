/*
 * Holds two coloured plan lists side by side with a message, as a value object with generated
 * accessors, equality and text form.
 */
package com.velnovel.benchmarkboot.model.bo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class ComparePlanResult {

    private List<ColoredVelnovelPlanNode> plan1;
    private List<ColoredVelnovelPlanNode> plan2;
    private String message;

}
