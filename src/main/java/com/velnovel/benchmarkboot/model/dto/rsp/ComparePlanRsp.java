/*
 * Carries two plans side by side as lists of colored plan nodes, along with a hint string for each
 * side and a message. The from factory fills it from a comparison result. The rest is plain
 * accessors plus equality, hashing and printing over all five fields.
 */
package com.velnovel.benchmarkboot.model.dto.rsp;

import com.velnovel.benchmarkboot.model.bo.ColoredVelnovelPlanNode;
import com.velnovel.benchmarkboot.model.bo.ComparePlanResult;

import java.util.List;

public class ComparePlanRsp {

    /**
     * hint1 and hint2 pair with plan1 and plan2 by number. from never sets them, so they stay null
     * unless setHint1 or setHint2 is called.
     */
    private String hint1;

    private String hint2;

    private List<ColoredVelnovelPlanNode> plan1;

    private List<ColoredVelnovelPlanNode> plan2;

    private String message;

    /**
     * Never returns null. A null result yields a response whose five fields are all null.
     */
    public static ComparePlanRsp from(final ComparePlanResult compareResult) {
        final ComparePlanRsp rsp = new ComparePlanRsp();
        if (compareResult == null) {
            return rsp;
        }
        // Only the two plans and the message are taken from the result; the hints are not part of
        // this copy.
        rsp.setPlan1(compareResult.getPlan1());
        rsp.setPlan2(compareResult.getPlan2());
        rsp.setMessage(compareResult.getMessage());
        return rsp;
    }

    public String getHint1() {
        return this.hint1;
    }

    public String getHint2() {
        return this.hint2;
    }

    public List<ColoredVelnovelPlanNode> getPlan1() {
        return this.plan1;
    }

    public List<ColoredVelnovelPlanNode> getPlan2() {
        return this.plan2;
    }

    public String getMessage() {
        return this.message;
    }

    public void setHint1(final String hint1) {
        this.hint1 = hint1;
    }

    public void setHint2(final String hint2) {
        this.hint2 = hint2;
    }

    public void setPlan1(final List<ColoredVelnovelPlanNode> plan1) {
        this.plan1 = plan1;
    }

    public void setPlan2(final List<ColoredVelnovelPlanNode> plan2) {
        this.plan2 = plan2;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ComparePlanRsp)) {
            return false;
        }
        final ComparePlanRsp other = (ComparePlanRsp) o;
        // Compares all five fields and counts two nulls as equal. The plan lists are compared with
        // List equals, so the plans match only when their nodes are equal in the same order.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$hint1 = this.getHint1();
        final Object other$hint1 = other.getHint1();
        if (this$hint1 == null ? other$hint1 != null : !this$hint1.equals(other$hint1)) {
            return false;
        }
        final Object this$hint2 = this.getHint2();
        final Object other$hint2 = other.getHint2();
        if (this$hint2 == null ? other$hint2 != null : !this$hint2.equals(other$hint2)) {
            return false;
        }
        final Object this$plan1 = this.getPlan1();
        final Object other$plan1 = other.getPlan1();
        if (this$plan1 == null ? other$plan1 != null : !this$plan1.equals(other$plan1)) {
            return false;
        }
        final Object this$plan2 = this.getPlan2();
        final Object other$plan2 = other.getPlan2();
        if (this$plan2 == null ? other$plan2 != null : !this$plan2.equals(other$plan2)) {
            return false;
        }
        final Object this$message = this.getMessage();
        final Object other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ComparePlanRsp;
    }

    @Override
    public int hashCode() {
        // Each field adds its hashCode, or 43 when null, to result times 59. For an empty
        // response, hint1 gives 1*59+43=102, then hint2 gives 102*59+43=6061, and so on.
        final int PRIME = 59;
        int result = 1;
        final Object $hint1 = this.getHint1();
        result = result * PRIME + ($hint1 == null ? 43 : $hint1.hashCode());
        final Object $hint2 = this.getHint2();
        result = result * PRIME + ($hint2 == null ? 43 : $hint2.hashCode());
        final Object $plan1 = this.getPlan1();
        result = result * PRIME + ($plan1 == null ? 43 : $plan1.hashCode());
        final Object $plan2 = this.getPlan2();
        result = result * PRIME + ($plan2 == null ? 43 : $plan2.hashCode());
        final Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes both full plan lists, so the output grows with the size of the plans.
        return "ComparePlanRsp(hint1=" + this.getHint1() + ", hint2=" + this.getHint2() + ", plan1=" + this.getPlan1() + ", plan2=" + this.getPlan2() + ", message=" + this.getMessage() + ")";
    }
}
