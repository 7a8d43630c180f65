/*
 * Abstract base for run settings; both validation hooks do nothing unless a subclass overrides
 * them.
 */
package com.velnovel.benchmarkboot.model.bo;

public abstract class BaseRunProperty {

    public void prepareValidate() {
    }

    public void runValidate() {
    }

}
