/*
 * Reads one repeater object from a streaming JSON reader and builds a Repeater from its name, copy
 * count, offset and transform. The caller must already have entered the object with beginObject,
 * and must consume its closing brace afterwards, because the loop stops at the end of the object
 * without calling endObject.
 */
package com.airbnb.lottie.parser;

import android.util.JsonReader;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableTransform;
import com.airbnb.lottie.model.content.Repeater;

import java.io.IOException;

final class l {

  static Repeater a(JsonReader reader, LottieComposition composition)
      throws IOException {
    String name = null;
    AnimatableFloatValue copies = null;
    AnimatableFloatValue offset = null;
    AnimatableTransform transform = null;

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "nm":
          name = reader.nextString();
          break;
        case "c":
          copies = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case "o":
          offset = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case "tr":
          transform = AnimatableTransformParser.parse(reader, composition);
          break;
        default:
          // Unknown keys are skipped whole, nested objects included, so the reader stays aligned
          // for the next key.
          reader.skipValue();
      }
    }

    // A key absent from the JSON leaves its value null here, so the Repeater can receive null
    // parts.
    return new Repeater(name, copies, offset, transform);
  }
}
