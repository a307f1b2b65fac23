/*
 * Stand-in for the Kochava SDK, whose attribution comes from Kochava's server: it keeps its
 * configuration and the events sent, in order; an attribution is handed in by the example or a
 * test, and handing one in calls the configured listener.
 */
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
  public static Configuration configuration;
  public static final List<Event> events = new ArrayList<>();
  private static String attribution;

  public static class Configuration {
    public String appGuid;
    public int logLevel;
    AttributionUpdateListener attributionUpdateListener;

    public Configuration(Context context) {}

    public Configuration setAppGuid(String appGuid) {
      this.appGuid = appGuid;
      return this;
    }

    public Configuration setLogLevel(int logLevel) {
      this.logLevel = logLevel;
      return this;
    }

    public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
      attributionUpdateListener = listener;
      return this;
    }
  }

  public static class Event {
    private final int eventType;
    private double price;
    private String name;
    private String currency;

    public Event(int eventType) {
      this.eventType = eventType;
    }

    public Event setPrice(double price) {
      this.price = price;
      return this;
    }

    public Event setName(String name) {
      this.name = name;
      return this;
    }

    public Event setCurrency(String currency) {
      this.currency = currency;
      return this;
    }

    @Override
    public String toString() {
      return eventType + " " + name + " " + price + " " + currency;
    }
  }

  public static void configure(Configuration newConfiguration) {
    configuration = newConfiguration;
  }

  public static void sendEvent(Event event) {
    events.add(event);
  }

  public static String getAttribution() {
    return attribution;
  }

  /** The attribution Kochava's server sent. */
  public static void setAttribution(String newAttribution) {
    attribution = newAttribution;
    if (configuration != null && configuration.attributionUpdateListener != null) {
      configuration.attributionUpdateListener.onAttributionUpdated(newAttribution);
    }
  }
}
