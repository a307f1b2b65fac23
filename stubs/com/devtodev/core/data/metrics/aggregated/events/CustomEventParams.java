/* Stand-in for the devtodev SDK's custom event parameters: each value is kept with its type. */
package com.devtodev.core.data.metrics.aggregated.events;

import java.util.ArrayList;
import java.util.List;

public class CustomEventParams {
  private final List<String> values = new ArrayList<>();

  private void put(String key, String type, Object value) {
    values.add(key + "=" + type + ":" + value);
  }

  public void putString(String key, String value) {
    put(key, "string", value);
  }

  public void putDouble(String key, double value) {
    put(key, "double", value);
  }

  public void putFloat(String key, float value) {
    put(key, "float", value);
  }

  public void putInteger(String key, int value) {
    put(key, "int", value);
  }

  public void putLong(String key, long value) {
    put(key, "long", value);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
