package com.nortetix.shared;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ReflectionUtils
{
	public static <T> T getFieldValue(@NotNull Object source, @NotNull String... fieldNames)
					throws ReflectionFieldException
	{
		StringBuilder errorMessage = new StringBuilder();

		Object currentSource = source;
		String delimiter = "";
		for (String fieldName : fieldNames)
		{
			Object instance;
			Class whichClass;

			if (currentSource instanceof Class)
			{
				instance = null;
				whichClass = (Class) currentSource;
			}
			else
			{
				instance = currentSource;
				whichClass = currentSource.getClass();
			}

			// Keep track of all funny business we tried so we can have a friendly
			// error message for the user if we get stuck.
			errorMessage.append(delimiter).append(whichClass.getName()).append(":").append(fieldName);
			delimiter = " -> ";

			NoSuchFieldException noSuchField = null;
			Class whichSubclass = whichClass;
			while (whichClass != null)
			{
				try
				{
					Field field = whichClass.getDeclaredField(fieldName);
					field.setAccessible(true);  // ...get past any pesky private/protected/or package-local access
					currentSource = field.get(instance);
					noSuchField = null;
					break;
				}
				catch (NoSuchFieldException e)
				{
					// Don't throw it yet - we may still succeed further up the class hierarchy.
					// Just preserve the first exception and report on that if absolutely necessary.
					if (noSuchField == null)
					{
						noSuchField = e;
					}
				}
				catch (IllegalAccessException e)
				{
					// We do not expect to get this, because we are calling setAccessible() above,
					// but just in case we will convert to unchecked.
					throw new RuntimeException(e);
				}
				whichClass = whichClass.getSuperclass();
			}

			if (noSuchField != null)
			{
				throw new ReflectionFieldException(errorMessage.toString(),
								whichSubclass, fieldName, instance, noSuchField);
			}
		}
		//noinspection unchecked
		return (T) currentSource;
	}

	public static <T> T getMethodResult(@NotNull Object source, @NotNull String methodName, Object... parameters)
	{
		String similarName = null;
		Class<?> currentClass = source.getClass();
		Set<String> allMethods = new HashSet<String>();
		do
		{
			for (Method method : currentClass.getDeclaredMethods())
			{
				allMethods.add(method.getName());
				if (methodName.equals(method.getName()))
				{
					// Verify that the parameter list matches as well
					Class<?>[] paramTypes = method.getParameterTypes();
					if (paramTypes.length == parameters.length)
					{
						boolean match = true;
						for (int n = 0; n < paramTypes.length; n++)
						{
							if (!paramTypes[n].isAssignableFrom(parameters[n].getClass()))
							{
								match = false;
								break;
							}
						}
						if (match)
						{
							try
							{
								method.setAccessible(true);  // ...get past any pesky private/protected/or package-local access
								//noinspection unchecked
								return (T) method.invoke(source, parameters);
							}
							catch (IllegalAccessException e)
							{
								// We do not expect to get this, because we are calling setAccessible() above,
								// but just in case we will convert to unchecked.
								throw new RuntimeException(e);
							}
							catch (InvocationTargetException e)
							{
								throw new RuntimeException(e);
							}
						}
					}
				}
				else if (methodName.equalsIgnoreCase(method.getName()))
				{
					// Cache a potential candidate to help with an error message
					similarName = method.getName();
				}
			}
			currentClass = currentClass.getSuperclass();
		}
		while (currentClass != null);


		// We get here if we did not successfully find the method. Report an appropriate error.
		List<Class> paramTypes = new ArrayList<Class>(parameters.length);
		for (Object parameter : parameters)
		{
			paramTypes.add(parameter.getClass());
		}
		String msg = "There is no method named '" + methodName + "' defined in class " + source.getClass()
				+ " with these parameter types: " + paramTypes;
		if (similarName != null)
		{
			msg += ". Perhaps you meant to call '" + similarName + "'?";
		}
		ArrayList<String> allMethodsSorted = new ArrayList<String>(allMethods);
		Collections.sort(allMethodsSorted);
		msg += "\nComplete list of methods: " + allMethodsSorted.toString();
		throw new RuntimeException(msg);
	}
}
