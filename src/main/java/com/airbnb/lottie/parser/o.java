/*
 * Reads one stroke object from a streaming JSON reader and builds a ShapeStroke. Plain keys fill
 * the color, width, opacity, cap, join and miter limit. The "d" key holds an array of small
 * objects, each tagged by "n", that are sorted into a dash offset or entries of the dash pattern
 * list. Keys it does not know are skipped.
 */
package com.airbnb.lottie.parser;

import android.util.JsonReader;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableColorValue;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.model.content.ShapeStroke;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class o {
  static ShapeStroke a(JsonReader reader, LottieComposition composition)
      throws IOException {
    // Starts empty and stays empty when there is no "d" array, so the stroke then has no dashes.
    List<AnimatableFloatValue> lineDashPattern = new ArrayList<>();

    String name = null;
    AnimatableFloatValue dashOffset = null;
    AnimatableColorValue color = null;
    AnimatableIntegerValue opacity = null;
    AnimatableFloatValue width = null;
    ShapeStroke.LineCapType capType = null;
    ShapeStroke.LineJoinType joinType = null;
    // Stays 0 when the "ml" key is absent.
    float miterLimit = 0f;

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "nm":
          name = reader.nextString();
          break;
        case "c":
          color = AnimatableValueParser.parseColor(reader, composition);
          break;
        case "w":
          width = AnimatableValueParser.parseFloat(reader, composition);
          break;
        case "o":
          opacity = AnimatableValueParser.parseInteger(reader, composition);
          break;
        case "lc":
          // The JSON value is 1-based: 1 picks the first enum constant and 2 the second. A value
          // of 0 or one past the last constant throws ArrayIndexOutOfBoundsException.
          capType = ShapeStroke.LineCapType.values()[reader.nextInt() - 1];
          break;
        case "lj":
          joinType = ShapeStroke.LineJoinType.values()[reader.nextInt() - 1];
          break;
        case "d":
          // Each element of this array is an object with a tag "n" and an animated value "v", read
          // in full before its tag is acted on.
          reader.beginArray();

          while (reader.hasNext()) {
            String n = null;
            AnimatableFloatValue val = null;

            reader.beginObject();
            while (reader.hasNext()) {
              switch (reader.nextName()) {
                case "n":
                  n = reader.nextString();
                  break;
                case "v":
                  val = AnimatableValueParser.parseFloat(reader, composition);
                  break;
                default:
                  reader.skipValue();
              }
            }
            reader.endObject();

            // Tag "o" sets the dash offset, and a later "o" replaces an earlier one. Tags "d" and
            // "g" both append to the pattern in array order, and any other tag drops its value.
            switch (n) {
              case "o":
                dashOffset = val;
                break;
              case "d":
              case "g":
                lineDashPattern.add(val);
                break;
            }
          }

          reader.endArray();

          // For example, a single dash length of 4 becomes the pattern [4, 4].
          if (lineDashPattern.size() == 1) {
            // If there is only 1 value then it is assumed to be equal parts on and off.
            lineDashPattern.add(lineDashPattern.get(0));
          }
          break;
        case "ml":
          miterLimit = (float) reader.nextDouble();
          break;
        default:
          reader.skipValue();
      }
    }


    return new ShapeStroke(name, dashOffset, lineDashPattern, color, opacity, width,
        capType, joinType, miterLimit);
  }

}
