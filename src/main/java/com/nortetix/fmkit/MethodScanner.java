package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;
import com.nortetix.shared.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Prototype scanner and parser
 *
 * Finds the methods of a plug-in class that carry an {@link FMFunction} annotation, and parses
 * FileMaker function prototypes, checking them against the Java method signature.
 */
public class MethodScanner {
  private static final Logger log = Logger.getLogger(MethodScanner.class.getName());

  public static List<Method> findFMFunctions(Class theClass) {
    List<Method> result = new LinkedList<Method>();

    Method[] methods;
    try {
      methods = theClass.getMethods();
    } catch (NoClassDefFoundError e) {
      log.log(Level.SEVERE, "An error occurred getting methods for " +
          "class " + theClass.getCanonicalName(), e);
      throw e;
    }

    for (Method eachMethod : methods) {
      if (eachMethod.getDeclaringClass() == Plugin.class)
        continue;
      if (eachMethod.getAnnotation(FMFunction.class) != null) {
        result.add(eachMethod);
      } else if ("invokeFunction".equals(eachMethod.getName())) {
        // might be an invoker function; skip
      } else {
        if (FMType.class.isAssignableFrom(eachMethod.getReturnType())) {
          log.warning(
              "Method " + eachMethod + " has an FMType return value, but no FMFunction annotation. It will not be registered as a function.");
        } else {
          log.finer("Skipping method: " + eachMethod);
        }
      }
    }
    log.fine("Methods found: " + result.toString());
    return result;
  }

  public static ParamInfo parsePrototype(@Nullable Method javaMethod, String functionPrototype)
        throws IllegalArgumentException {
    ParamInfo result = new ParamInfo();

    String[] paramNamesArray;
    if (StringUtils.isEmpty(functionPrototype)) {
      paramNamesArray = new String[]{};
    } else {
      paramNamesArray = functionPrototype.trim().split(";");
    }
    result.params = new ArrayList<>(paramNamesArray.length);

    boolean	optional = false;
    int requiredPrototypeCount = 0;
    int prototypeCount = paramNamesArray.length;

    for (String paramName : paramNamesArray) {
      paramName = paramName.trim();
      // We might generate a comma-separated prototype list that
      // ends with a semicolon without a trailing value.
      // ignore these instances.
      if (paramName.length() <= 0) {
        continue;
      }

      if(paramName.startsWith("{")) {
        optional = true;
        paramName = paramName.substring(1).trim();
      }

      boolean optionalInLine = false;
      if(paramName.endsWith("}") || paramName.endsWith("{")) {
        paramName = paramName.substring(0, paramName.length() - 1).trim();
        // A trailing brace indicates that all subsequent parameters are optional.
        optionalInLine = true;
      }
      if(!paramName.contains("=")) {
        PrototypeParameter param = new PrototypeParameter(paramName, optional);
        // optional param(s) can't be counted in the requiredParamCount
        if(!optional) {
          requiredPrototypeCount++;
        }

        if(optionalInLine) {
          optional = true;
        }
        // Not a parameter, just a placeholder.
        if (paramName.contains("...")) {
          // Indicate that this function has variable arguments.
          // If this is true, we will not validate the length of the
          // prototype matches the Java method parameter count.
          if(!param.optional) {
            String functionName = javaMethod == null ? "<unknown>" : javaMethod.getName();
            throw new IllegalArgumentException(
                "for function " + functionName + ",... variable arguments must be " +
                    "enclosed in {} to indicate that they are optional");
          } else {
            result.varargs = true;
          }
        } else {
          result.params.add(param);
        }
      }
    }

    if (javaMethod != null) {
      boolean javaArray = false;
      for (Parameter javaParam: javaMethod.getParameters())	{
        if(javaParam.getType().isArray()) {
          javaArray = true;
        }
      }

      if(result.varargs) {
        // Our prototype has variable arguments, but the Java method has no
        // array parameter to take them and fewer parameters than our
        // prototype's parameter count.
        if(!javaArray && javaMethod.getParameters().length < prototypeCount) {
          throw new IllegalArgumentException(
              "For method '" + javaMethod.getName() + "', there are " + prototypeCount
              + " parameters in the prototype but " + javaMethod.getParameters().length
              + " parameters in the Java method signature. "
              + "Will not register this function as a script step because the prototype is incorrect and unparseable."
          );
        }
      } else {
        if(javaArray) {
          // If a parameter in the java method is an
          // array, it is compatible with the prototype. But we
          // can still make sure the Java method doesn't have more parameters.
          if(javaMethod.getParameters().length > prototypeCount) {
            throw new IllegalArgumentException(
                "For method '" + javaMethod.getName() + "', there are " + prototypeCount
                    + " parameters in the prototype but " + javaMethod.getParameters().length
                    + " parameters in the Java method signature. "
                    + "Will not register this function as a script step because the prototype is incorrect and unparseable."
            );
          }
        } else {
          // Our function has no arbitrary strings, meaning its parameter
          // count must match the prototype
          if(javaMethod.getParameters().length != prototypeCount) {
            throw new IllegalArgumentException(
                "For method '" + javaMethod.getName() + "', there are " + prototypeCount
                    + " parameters in the prototype but " + javaMethod.getParameters().length
                    + " parameters in the Java method signature. "
                    + "Will not register this function as a script step because the prototype is incorrect and unparseable."
            );
          }
        }
      }
    }
    return result;
  }

  static class ParamInfo {
    List<PrototypeParameter> params;
    boolean varargs = false;
  }

  static class PrototypeParameter {
    String name;
    boolean optional;
    PrototypeParameter(String name, boolean optional) {
      this.name = name;
      this.optional = optional;
    }
  }
}
