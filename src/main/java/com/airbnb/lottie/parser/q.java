/*
 * Declares a generic reader that parses one value of type V from JSON, given a scale factor.
 */
package com.airbnb.lottie.parser;

import android.util.JsonReader;

import java.io.IOException;

interface q<V> {
  V a(JsonReader reader, float scale) throws IOException;
}
