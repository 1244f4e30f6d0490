/*
 * Reads and writes JavaBean properties by name through java.beans introspection, with dotted paths
 * reaching nested beans. writeValue resolves everything before the last dot with readValue and
 * invokes the setter on that result. If the setter rejects the argument type, it retries once with
 * a converted value. readValue walks getters one segment at a time and returns null as soon as an
 * intermediate value is null.
 */
package com.nortetix.beans;

import com.nortetix.data.BasicTypeConverter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BeanUtils {
    public static PropertyDescriptor getPropertyNamed(Class targetClass, String name) throws IntrospectionException {
        return getPropertyNamed(Introspector.getBeanInfo(targetClass), name);
    }

    public static PropertyDescriptor getPropertyNamed(BeanInfo targetInfo, String name) throws IntrospectionException {
        // Linear, case-sensitive match on the property name. If nothing matches, the exception
        // names the bean class.
        PropertyDescriptor[] descriptors = targetInfo.getPropertyDescriptors();
        for (PropertyDescriptor descriptor : descriptors) {
            if (name.equals(descriptor.getName())) {
                return descriptor;
            }
        }
        throw new IntrospectionException("No property exists with name: " + name + " in " + targetInfo.getBeanDescriptor().getBeanClass().getName());
    }

    public static void writeValue(Object bean, String path, Object value) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
        // Splits at the last dot: "a.b.c" reads "a.b", then writes "c" on the result.
        int lastDot = path.lastIndexOf('.');
        if (lastDot != -1) { // recurse...
            Object childBean = readValue(bean, path.substring(0, lastDot));
            writeValue(childBean, path.substring(lastDot + 1), value);
        } else {
            PropertyDescriptor propertyDescriptor = getPropertyNamed(bean.getClass(), path);
            Method writeMethod = propertyDescriptor.getWriteMethod();
            if (writeMethod == null) {
                throw new IntrospectionException("No write method for property \"" + path + "\" in " + bean);
            }
            // Setters must take exactly one parameter, because exactly one value is passed.
            if (writeMethod.getParameterTypes().length != 1) {
                throw new IntrospectionException("Write method '" + writeMethod.toString() + "' should take 1 parameter, but it takes " + writeMethod.getParameterTypes().length);
            }
            try {
                // invoke throws IllegalArgumentException when the value does not fit the parameter
                // type, such as a String "42" for an int setter. The value is then converted to
                // the expected type and invoked again. A second failure propagates.
                writeMethod.invoke(bean, value);
            } catch (IllegalArgumentException e) {
                // try to convert the value to the parameter type of the write method.
                Class<?> expectedType = writeMethod.getParameterTypes()[0];
                Object convertedValue = BasicTypeConverter.convertObjectToClass(value, true, expectedType);
                writeMethod.invoke(bean, convertedValue);
            }
        }
    }

    public static Object readValue(Object bean, String path) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
        // Splits at the first dot: "a.b.c" reads "a", then resolves "b.c" on that child.
        int firstDot = path.indexOf('.');
        if (firstDot != -1) { // recurse...
            Object child = readValue(bean, path.substring(0, firstDot));
            if (child == null) {
                return null;
            } else {
                return readValue(child, path.substring(firstDot + 1));
            }
        } else {
            // Each segment introspects the runtime class of the current bean, so subclass
            // properties are found.
            Method readMethod = getPropertyNamed(bean.getClass(), path).getReadMethod();
            if (readMethod == null) {
                throw new IntrospectionException("No read method for property \"" + path + "\" in " + bean);
            }
            return readMethod.invoke(bean);
        }
    }

}
