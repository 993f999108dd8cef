/*
 * Builds a user-agent string from two sources: the set of LibraryVersion entries handed in at
 * construction, formatted once into a fixed prefix, and whatever the global registrar holds at the
 * moment getUserAgent runs. toUserAgent formats both parts the same way. component() registers the
 * class with the component container, which supplies every LibraryVersion component and the
 * registrar singleton to the constructor.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a user agent string from the registered name/version entries.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {

  // Entries of the set passed in at construction, already formatted.
  private final String javaSDKVersionUserAgent;

  /**
   * Queried on every getUserAgent call, so entries registered after construction still show up.
   */
  private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;

  /**
   * The set is formatted once here, so later changes to it do not show up in getUserAgent().
   */
  DefaultUserAgentPublisher(Set<LibraryVersion> componentSet, GlobalLibraryVersionRegistrar registry) {
    this.javaSDKVersionUserAgent = toUserAgent(componentSet);
    gamesSDKRegistrar = registry;
  }

  @Override
  public String getUserAgent() {
    Set<LibraryVersion> entries = gamesSDKRegistrar.getRegisteredVersions();
    // With prefix "a/1" and registry {"b/2"} the result is "a/1 b/2"; an empty registry returns
    // the prefix unchanged.
    if (entries.isEmpty()) {
      return javaSDKVersionUserAgent;
    } else {
      // Construction-time entries come first, then the registry's current entries after one space;
      // an empty registry set adds no trailing space.
      return javaSDKVersionUserAgent + " " + toUserAgent(gamesSDKRegistrar.getRegisteredVersions());
    }
  }

  /**
   * Formats the entries as "name/version", separated by spaces.
   *
   * @param componentSet Set of entries to format.
   * @return String representing the entries.
   */
  private static String toUserAgent(Set<LibraryVersion> componentSet) {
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
  public static Component<UserAgentPublisher> component() {
    // The declared set dependency lets the container gather every LibraryVersion component, and
    // container.setOf then supplies that set.
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()))
        .build();
  }
}
