/*
 * Reads one fill object from a streaming JSON reader, positioned inside the object, and builds a
 * ShapeFill from its name, color, opacity, enabled flag and fill rule. Keys it does not know are
 * skipped.
 */
package com.airbnb.lottie.parser;

import android.graphics.Path;
import android.util.JsonReader;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableColorValue;
import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.model.content.ShapeFill;

import java.io.IOException;

final class m {
  static ShapeFill a(JsonReader reader, LottieComposition composition)
      throws IOException {
    String name = null;
    boolean fillEnabled = false;
    AnimatableColorValue color = null;
    AnimatableIntegerValue opacity = null;
    // Stays 1 when the "r" key is absent, so the fill rule defaults to WINDING.
    int fillType = 1;

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "nm":
          name = reader.nextString();
          break;
        case "c":
          color = AnimatableValueParser.parseColor(reader, composition);
          break;
        case "o":
          opacity = AnimatableValueParser.parseInteger(reader, composition);
          break;
        case "fillEnabled":
          fillEnabled = reader.nextBoolean();
          break;
        case "r":
          fillType = reader.nextInt();
          break;
        default:
          // Skipping the value keeps the reader on the next key; without it the next nextName call
          // would fail.
          reader.skipValue();
          break;
      }
    }
    // Only the exact value 1 gives WINDING; any other integer, such as 2 or 0, gives EVEN_ODD.
    Path.FillType fillTypeEnum = fillType == 1 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD;

    return new ShapeFill(name, fillEnabled, fillTypeEnum, color, opacity);
  }
}
