package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A plugin function backed by a Java method carrying an {@link FMFunction} annotation.
 */
public class StaticFunction implements PluginFunction {
	private final short functionId;
	private final Method method;
	private final FMFunction annotation;
	private final MethodScanner.ParamInfo paramInfo;
	/** Starting indexes of enum parameters, by parameter position. */
	private final Map<Integer, Integer> enumStartingIndexes = new HashMap<Integer, Integer>();

	StaticFunction(short functionId, Method method, FMFunction annotation, MethodScanner.ParamInfo paramInfo) {
		this.functionId = functionId;
		this.method = method;
		this.annotation = annotation;
		this.paramInfo = paramInfo;
	}

	public short getFunctionId() {
		return functionId;
	}

	public GuiMode getGuiMode() {
		return annotation.gui();
	}

	@Override
	public String getName() {
		return method.getName();
	}

	/**
	 * @return the parameter list from the annotation, e.g. "host ; user { ; port }"
	 */
	@Override
	public String getPrototype() {
		return annotation.prototype();
	}

	@Override
	public int getMinArgs() {
		int result = 0;
		for (MethodScanner.PrototypeParameter each : paramInfo.params) {
			if (!each.optional) {
				result++;
			}
		}
		return result;
	}

	/**
	 * @return the number of prototype parameters, or -1 if the function takes any number of arguments
	 * (the prototype ends in "..." or the last Java parameter is an array).
	 */
	@Override
	public int getMaxArgs() {
		return paramInfo.varargs || lastParameterIsArray() ? -1 : paramInfo.params.size();
	}

	@Override
	public int getCalculationFunctionFlags(PluginContext context) {
		return (annotation.showInCalcs() ? DISPLAY_IN_ALL_DIALOGS : 0) | compatibilityFlags();
	}

	@Override
	public int getScriptStepFlags(PluginContext context) {
		return (annotation.showInScriptSteps() ? DISPLAY_IN_ALL_DIALOGS : 0) | compatibilityFlags();
	}

	private int compatibilityFlags() {
		int result = 0;
		for (Compatibility each : annotation.compatibility()) {
			result |= each.getFlag();
		}
		return result;
	}

	@Override
	public String[] getTypeAheadList() {
		return annotation.typeAheadText();
	}

	@Override
	public String getDescription() {
		return annotation.description();
	}

	/**
	 * Converts each FileMaker parameter to the type of the matching Java parameter. A last Java parameter
	 * that is an array collects all remaining FileMaker parameters. Missing parameters are null (false or 0
	 * for primitives).
	 */
	@Override
	public Object[] convertParams(FMData[] parameters, PluginContext context) {
		Class<?>[] types = method.getParameterTypes();
		Object[] result = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			if (i == types.length - 1 && lastParameterIsArray()) {
				Class<?> componentType = types[i].getComponentType();
				int count = Math.max(0, parameters.length - i);
				Object rest = Array.newInstance(componentType, count);
				for (int j = 0; j < count; j++) {
					Array.set(rest, j, convert(parameters[i + j], componentType, i + j, context));
				}
				result[i] = rest;
			} else if (i < parameters.length) {
				result[i] = convert(parameters[i], types[i], i, context);
			} else if (types[i].isPrimitive()) {
				result[i] = Array.get(Array.newInstance(types[i], 1), 0);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private Object convert(FMData data, Class<?> type, int position, PluginContext context) {
		Converter converter;
		if (type.isEnum()) {
			FMText.EnumConverter enumConverter = new FMText.EnumConverter(type);
			enumConverter.setStartingIndex(enumStartingIndexes.getOrDefault(position, 0));
			converter = enumConverter;
		} else {
			try {
				converter = FMType.converterForClass(type);
			} catch (FMType.UnsupportedTypeConversionException e) {
				throw new IllegalArgumentException("Parameter " + (position + 1) + " of " + getName() + ": " + e.getMessage(), e);
			}
		}
		return converter.convertData(data, type, context);
	}

	private boolean lastParameterIsArray() {
		Class<?>[] types = method.getParameterTypes();
		return types.length > 0 && types[types.length - 1].isArray();
	}

	@Override
	public Object invoke(Plugin plugin, Object[] args) throws IllegalAccessException, InvocationTargetException {
		return method.invoke(plugin, args);
	}

	@Override
	public Method getJavaMethod() {
		return method;
	}

	@Override
	public void setEnumStartingIndex(int parameterIndex, int startingIndex) {
		enumStartingIndexes.put(parameterIndex, startingIndex);
	}

	@Override
	public boolean isGuiFunction() {
		return annotation.gui() != GuiMode.None;
	}

	@Override
	public String toString() {
		return getName();
	}
}
