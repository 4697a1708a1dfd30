/*
 * Maps a reflected field to the name string used for it.
 */
package com.google.gson.ralnozo.sdk;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {

  public String translateName(Field f);
}
