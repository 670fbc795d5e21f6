/*
 * Reads one shape path object from a streaming JSON reader and builds a ShapePath from its name,
 * "ind" index and animated shape data. Keys it does not know are skipped.
 */
package com.airbnb.lottie.parser;

import android.util.JsonReader;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableShapeValue;
import com.airbnb.lottie.model.content.ShapePath;

import java.io.IOException;

final class n {
  static ShapePath a(JsonReader reader, LottieComposition composition)
      throws IOException {
    String name = null;
    // Stays 0 when the JSON has no "ind" key.
    int ind = 0;
    AnimatableShapeValue shape = null;

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "nm":
          name = reader.nextString();
          break;
        case "ind":
          ind = reader.nextInt();
          break;
        case "ks":
          shape = AnimatableValueParser.parseShapeData(reader, composition);
          break;
        default:
          reader.skipValue();
      }
    }

    return new ShapePath(name, ind, shape);
  }
}
