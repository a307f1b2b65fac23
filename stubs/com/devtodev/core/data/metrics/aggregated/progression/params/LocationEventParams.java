/* Stand-in for the devtodev SDK's parameters of a finished progression event. */
package com.devtodev.core.data.metrics.aggregated.progression.params;

import java.util.HashMap;

public class LocationEventParams extends ProgressionEventParams {
  public void setSuccess(boolean success) {
    values.put("success", success);
  }

  public void setDuration(long duration) {
    values.put("duration", duration);
  }

  public void setEarned(HashMap<String, Number> earned) {
    values.put("earned", earned);
  }

  public void setSpent(HashMap<String, Number> spent) {
    values.put("spent", spent);
  }
}
