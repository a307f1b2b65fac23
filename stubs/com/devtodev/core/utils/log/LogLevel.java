/* Stand-in for the devtodev SDK's log levels. */
package com.devtodev.core.utils.log;

public enum LogLevel {
  Verbose, Debug, Info, Warning, Error, Assert, No
}
