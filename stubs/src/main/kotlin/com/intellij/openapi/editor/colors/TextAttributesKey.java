// Stand-in for the core's TextAttributesKey: the core's copy lacks `getDefaultAttributes`, so this one, keeping the core's members, comes first on the class path.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class TextAttributesKey implements Comparable<TextAttributesKey> {
  private static final ConcurrentMap<String, TextAttributesKey> REGISTRY = new ConcurrentHashMap<>();
  public static final TextAttributesKey[] EMPTY_ARRAY = new TextAttributesKey[0];
  static final TextAttributesKey DUMMY_DEPRECATED_ATTRIBUTES = createTextAttributesKey("__deprecated");
  private final String name;

  private TextAttributesKey(String name) { this.name = name; }

  public static TextAttributesKey find(String name) { return REGISTRY.computeIfAbsent(name, TextAttributesKey::new); }
  public static TextAttributesKey createTextAttributesKey(String name) { return find(name); }
  public String getExternalName() { return name; }
  /** The attributes the global colour scheme gives this key; empty ones where it gives none. */
  public TextAttributes getDefaultAttributes() {
    TextAttributes attributes = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(this);
    return attributes != null ? attributes : new TextAttributes();
  }
  @Override public String toString() { return name; }
  @Override public int compareTo(TextAttributesKey other) { return name.compareTo(other.name); }
  @Override public boolean equals(Object o) { return o instanceof TextAttributesKey k && name.equals(k.name); }
  @Override public int hashCode() { return name.hashCode(); }
}
