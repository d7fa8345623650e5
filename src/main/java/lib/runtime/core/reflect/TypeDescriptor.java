/*
 * Exposes a type's Class, its annotations and a parent descriptor of the same kind.
 */
package lib.runtime.core.reflect;

import lib.runtime.core.Annotation;

public interface TypeDescriptor {
    TypeDescriptor getParent();
    Class<?> getType();
    Annotation[] getAnnotations();
}
