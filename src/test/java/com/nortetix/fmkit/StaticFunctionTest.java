/*
 * Checks how StaticFunction derives its argument counts and fills in missing arguments. The helper
 * finds a method of the nested class by name, reads its FMFunction annotation, and hands the
 * method, the annotation and the prototype that MethodScanner.parsePrototype parses to the
 * StaticFunction constructor. The tests then read the counts and convert an empty argument list.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StaticFunctionTest {

	@SuppressWarnings("unused")
	public static class Functions {
		/**
		 * Two required names, then an optional group; the String[] last parameter is what lets the
		 * maximum be -1.
		 */
		@FMFunction(prototype = "localPath ; isPathFromFileMaker { ; recursive=true }")
		public void scan(String localPath, boolean isPathFromFileMaker, String[] args) {
		}

		/**
		 * The whole prototype is in braces, so all three names are optional: min 0, max 3.
		 */
		@FMFunction(prototype = "{ initialPath ; fileType ; title }")
		public void choose(String initialPath, String fileType, String title) {
		}

		/**
		 * One required name, then "..." in an optional group: min 1, max -1.
		 */
		@FMFunction(prototype = "command { ; ... }")
		public void execute(String command, String argument) {
		}
	}

	private static StaticFunction function(String name) {
		for (Method method : Functions.class.getMethods()) {
			if (method.getName().equals(name)) {
				FMFunction annotation = method.getAnnotation(FMFunction.class);
				// The function number is always 0 here, since these tests never look it up.
				return new StaticFunction((short) 0, method, annotation, MethodScanner.parsePrototype(method, annotation.prototype()));
			}
		}
		throw new IllegalArgumentException(name);
	}

	@Test
	void argumentCountsFollowPrototypeArraysAndVarargs() {
		// the parser drops name=value items: only the trailing array says "any number"
		assertEquals(2, function("scan").getMinArgs());
		assertEquals(-1, function("scan").getMaxArgs());
		assertEquals(0, function("choose").getMinArgs());
		assertEquals(3, function("choose").getMaxArgs());
		assertEquals(1, function("execute").getMinArgs());
		assertEquals(-1, function("execute").getMaxArgs());
	}

	@Test
	void missingArgumentsBecomeNullFalseAndAnEmptyArray() {
		// Zero FMData values still give one slot per Java parameter: null for the String, false
		// for the boolean, an empty String[] for the array.
		Object[] args = function("scan").convertParams(new FMData[0], null);
		assertEquals(3, args.length);
		assertEquals(null, args[0]);
		assertEquals(false, args[1]);
		assertArrayEquals(new String[0], (String[]) args[2]);
	}
}
