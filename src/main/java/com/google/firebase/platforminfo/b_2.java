package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a user agent string from the registered name/version entries.
 */
public class b_2 implements UserAgentPublisher {

  // Entries of the set passed in at construction, already formatted.
  private final String a;

  private final GlobalLibraryVersionRegistrar b;

  /**
   * The set is formatted once here, so later changes to it do not show up in getUserAgent().
   */
  b_2(Set<LibraryVersion> componentSet, GlobalLibraryVersionRegistrar registry) {
    this.a = a(componentSet);
    b = registry;
  }

  @Override
  public String getUserAgent() {
    Set<LibraryVersion> entries = b.getRegisteredVersions();
    if (entries.isEmpty()) {
      return a;
    } else {
      // Construction-time entries come first, then the registry's current entries after one space;
      // an empty registry set adds no trailing space.
      return a + " " + a(b.getRegisteredVersions());
    }
  }

  /**
   * Formats the entries as "name/version", separated by spaces.
   *
   * @param componentSet Set of entries to format.
   * @return String representing the entries.
   */
  private static String a(Set<LibraryVersion> componentSet) {
    StringBuilder componentAgentString = new StringBuilder();
    Iterator<LibraryVersion> it = componentSet.iterator();
    while (it.hasNext()) {
      LibraryVersion next = it.next();
      componentAgentString.append(next.getLibraryName()).append('/').append(next.getVersion());
      // The space goes only between entries: "x"/"1" and "y"/"2" give "x/1 y/2", and an empty set
      // gives an empty string.
      if (it.hasNext()) {
        componentAgentString.append(' ');
      }
    }
    return componentAgentString.toString();
  }

  /**
   * Provides a component for this class so other components can depend on {@link UserAgentPublisher}.
   */
  public static Component<UserAgentPublisher> b() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> new b_2(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()))
        .build();
  }
}
