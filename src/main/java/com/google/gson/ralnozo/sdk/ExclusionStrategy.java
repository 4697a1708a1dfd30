/*
 * Callbacks that decide whether a whole class or a single field is skipped.
 */
package com.google.gson.ralnozo.sdk;

import com.google.gson.FieldAttributes;

public interface ExclusionStrategy {

  public boolean shouldSkipClass(Class<?> clazz);
  public boolean shouldSkipField(FieldAttributes f);
}
