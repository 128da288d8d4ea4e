/*
 * Adds every constructed instance to a static set that keeps it.
 */
package app.handler;

import java.util.HashSet;

public final class InstanceRegistry {
  public static final HashSet<InstanceRegistry> instances =
      new HashSet<>();

  public InstanceRegistry() {
    instances.add(this);
  }
}
