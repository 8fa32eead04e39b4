/*
 * Contract for objects that expose and accept an arbitrary execution scope Object.
 */
package com.selsaren.library.eventbus.util;

public interface HasExecutionScope {
    public Object getExecutionScope();

    public void setExecutionScope(Object executionScope);
}
