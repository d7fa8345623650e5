/*
 * Looks up the TypeDescriptor that describes a given Class.
 */
package lib.runtime.core.reflect;

public interface TypeDescriptorFactory {
    TypeDescriptor getTypeDescriptor(Class<?> type);
}
