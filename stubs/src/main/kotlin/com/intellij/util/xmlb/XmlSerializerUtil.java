// Stand-in for the host's XmlSerializerUtil: the core's copy, which the core's bindings call, with copyBean added; first on the class path.
package com.intellij.util.xmlb;

import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.intellij.util.xmlb.annotations.XCollection;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public final class XmlSerializerUtil {
  private XmlSerializerUtil() {}

  /** Sets each read-write bean property of [to] to its value in [from]. */
  public static <T> void copyBean(T from, T to) {
    try {
      for (PropertyDescriptor p : Introspector.getBeanInfo(from.getClass(), Object.class).getPropertyDescriptors()) {
        if (p.getReadMethod() != null && p.getWriteMethod() != null) p.getWriteMethod().invoke(to, p.getReadMethod().invoke(from));
      }
    } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
      throw new IllegalStateException(e);
    }
  }

  static Class<? extends Converter> getConverter(OptionTag tag) {
    Class<? extends Converter> c = tag.converter();
    return c == Converter.class ? null : c;
  }

  static Class<?>[] getElementTypes(XCollection annotation) { return annotation.elementTypes(); }

  static Class<?>[] getElementTypes(AbstractCollection annotation) { return annotation.elementTypes(); }
}
