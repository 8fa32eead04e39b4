/*
 * Checks whether an object's runtime class is exactly the given class, with subclasses not
 * counting.
 */
package no.talrimex.faktura.util;

public class ClassUtil {

  private ClassUtil() {}

  public static boolean isExactlyAClassOf(Object o, Class<?> aClass) {
    return o.getClass().equals(aClass);
  }

}
