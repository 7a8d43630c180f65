/*
 * Builds a binary tree from parsed plan nodes using their levels, compares it with another tree
 * place by place, and flattens it back to a coloured list. buildTree links each node under the
 * latest node of the level above, markDiff colours each node of this tree by whether the other
 * tree holds an equal node at the same left/right path, and toList walks the tree in pre-order.
 * Colours are stored in the tree nodes, so toList before any markDiff reports -1 for every node.
 */
package com.velnovel.benchmarkboot.model.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class VelnovelPlanTree {

    /**
     * Colours given by markDiff.
     */
    public static final int COLOR_SAME = 0;
    public static final int COLOR_DIFF = 1;

    private PlanTreeNode root;

    /**
     * Each node has at most two children, so a plan operator with three inputs cannot be held.
     */
    static class PlanTreeNode {

        final VelnovelPlanNode data;
        PlanTreeNode left;
        PlanTreeNode right;
        /**
         * -1 until markDiff colours the node.
         */
        int color = -1;

        protected PlanTreeNode(VelnovelPlanNode data) {
            this.data = data;
            this.left = null;
            this.right = null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PlanTreeNode planTreeNode = (PlanTreeNode) o;
            // Equality recurses through both subtrees, so two nodes match only when their whole
            // subtrees match.
            return data.equals(planTreeNode.data)
                    && Objects.equals(left, planTreeNode.left)
                    && Objects.equals(right, planTreeNode.right);
        }

        @Override
        public int hashCode() {
            return Objects.hash(data, left, right);
        }

    }

    public static VelnovelPlanTree buildTree(List<VelnovelPlanNode> nodeList) {
        if (nodeList == null || nodeList.isEmpty()) {
            return null;
        }
        // The first entry becomes the root whatever its level.
        PlanTreeNode root = new PlanTreeNode(nodeList.get(0));
        VelnovelPlanTree tree = new VelnovelPlanTree(root);
        // Entry k lists every node seen so far at level k in input order; its last entry is the
        // latest node at that depth.
        List<List<PlanTreeNode>> planNodeList = new ArrayList<>();
        // The level-0 list is immutable, so a second level-0 node throws
        // UnsupportedOperationException when added.
        planNodeList.add(List.of(root));
        for (int i = 1; i < nodeList.size(); i++) {
            PlanTreeNode curNode = new PlanTreeNode(nodeList.get(i));
            int curLevel = curNode.data.getLevel();
            // Only one new level list is added per node, so a jump of two or more levels deeper
            // fails at get with IndexOutOfBoundsException.
            if (planNodeList.size() <= curLevel) {
                planNodeList.add(new ArrayList<>());
            }
            planNodeList.get(curLevel).add(curNode);
            // attach to the last node seen on the previous level
            List<PlanTreeNode> parentList = planNodeList.get(curLevel - 1);
            PlanTreeNode parent = parentList.get(parentList.size() - 1);
            if (parent.left == null) {
                parent.left = curNode;
            } else if (parent.right != null) {
                // A third child under one parent is rejected.
                throw new IllegalStateException("Parent node already has two children");
            } else {
                parent.right = curNode;
            }
        }

        return tree;
    }

    /**
     * Colours every node of this tree: COLOR_SAME when the other tree holds an equal node at the
     * same place (same path of left/right steps from the root), else COLOR_DIFF. Returns this tree
     * in toList order.
     */
    public List<ColoredVelnovelPlanNode> markDiff(VelnovelPlanTree otherTree) {
        if (otherTree == null) {
            throw new NullPointerException();
        }
        // Each entry pairs a node of this tree with the node at the same place in the other tree,
        // or with null where the other tree has none.
        Stack<PlanTreeNode[]> nodeStack = new Stack<>();
        nodeStack.push(new PlanTreeNode[] {this.root, otherTree.root});
        while (!nodeStack.isEmpty()) {
            PlanTreeNode[] pair = nodeStack.pop();
            PlanTreeNode oriNode = pair[0];
            PlanTreeNode otherNode = pair[1];
            // A node with no counterpart is COLOR_DIFF, and so are all its descendants, because
            // they are paired with null.
            boolean same = otherNode != null && oriNode.data.equals(otherNode.data);
            oriNode.color = same ? COLOR_SAME : COLOR_DIFF;
            if (oriNode.left != null) {
                PlanTreeNode otherLeft = otherNode == null ? null : otherNode.left;
                nodeStack.push(new PlanTreeNode[] {oriNode.left, otherLeft});
            }
            if (oriNode.right != null) {
                PlanTreeNode otherRight = otherNode == null ? null : otherNode.right;
                nodeStack.push(new PlanTreeNode[] {oriNode.right, otherRight});
            }
        }
        // Only this tree is coloured; otherTree keeps its colours, so calling markDiff both ways
        // colours both.
        return toList();
    }

    public List<ColoredVelnovelPlanNode> toList() {
        List<ColoredVelnovelPlanNode> resList = new ArrayList<>();
        // Right is pushed before left so left is popped first, giving node, then left subtree,
        // then right subtree.
        Stack<PlanTreeNode> nodeStack = new Stack<>();
        nodeStack.push(root);
        while (!nodeStack.isEmpty()) {
            PlanTreeNode curNode = nodeStack.pop();
            if (curNode.right != null) {
                nodeStack.push(curNode.right);
            }
            if (curNode.left != null) {
                nodeStack.push(curNode.left);
            }
            // The colour is copied now, so the list does not follow later markDiff calls.
            resList.add(new ColoredVelnovelPlanNode(curNode.data, curNode.color));
        }
        return resList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final VelnovelPlanTree tree = (VelnovelPlanTree) o;
        // Structural comparison through PlanTreeNode, ignoring colours.
        return Objects.equals(root, tree.root);
    }

    @Override
    public int hashCode() {
        // Matches equals through the recursive node hash.
        return root.hashCode();
    }
}
