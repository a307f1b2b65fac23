/* Stand-in for the devtodev SDK's progression event parameters: it keeps its values in order. */
package com.devtodev.core.data.metrics.aggregated.progression.params;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgressionEventParams {
  final Map<String, Object> values = new LinkedHashMap<>();

  @Override
  public String toString() {
    return values.toString();
  }
}
