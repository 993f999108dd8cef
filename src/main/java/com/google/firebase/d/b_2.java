package com.google.firebase.d;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a user agent string from the registered name/version entries.
 */
public class b_2 implements g {

  // Entries of the set passed in at construction, already formatted.
  private final String a;

  private final d b;

  /**
   * The set is formatted once here, so later changes to it do not show up in a().
   */
  b_2(Set<e> componentSet, d registry) {
    this.a = a(componentSet);
    b = registry;
  }

  @Override
  public String a() {
    Set<e> entries = b.a();
    if (entries.isEmpty()) {
      return a;
    } else {
      // Construction-time entries come first, then the registry's current entries after one space;
      // an empty registry set adds no trailing space.
      return a + " " + a(b.a());
    }
  }

  /**
   * Formats the entries as "name/version", separated by spaces.
   *
   * @param componentSet Set of entries to format.
   * @return String representing the entries.
   */
  private static String a(Set<e> componentSet) {
    StringBuilder componentAgentString = new StringBuilder();
    Iterator<e> it = componentSet.iterator();
    while (it.hasNext()) {
      e next = it.next();
      componentAgentString.append(next.a()).append('/').append(next.b());
      // The space goes only between entries: "x"/"1" and "y"/"2" give "x/1 y/2", and an empty set
      // gives an empty string.
      if (it.hasNext()) {
        componentAgentString.append(' ');
      }
    }
    return componentAgentString.toString();
  }

  /**
   * Provides a component for this class so other components can depend on {@link g}.
   */
  public static com.google.firebase.components.b_2<g> b() {
    return com.google.firebase.components.b_2.a(g.class)
        .a(n.b(e.class))
        .a(container -> new b_2(container.b(e.class), d.b()))
        .c();
  }
}
