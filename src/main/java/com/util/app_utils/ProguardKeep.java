/*
 * Empty marker interface; implementing it adds no methods or behavior.
 */
package com.util.app_utils;

public interface ProguardKeep {
}
