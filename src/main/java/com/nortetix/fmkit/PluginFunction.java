package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public interface PluginFunction
{
	public static final int
	    EVALUATE_ON_SERVER = 1,
	    DISPLAY_CALC_FIELDS = 0x100,
	    DISPLAY_AUTO_ENTER = 0x200,
	    DISPLAY_VALIDATION = 0x400,
	    DISPLAY_CUSTOM_FUNCTIONS = 0x800,
	    DISPLAY_PRIVILEGES = 0x1000,
	    DISPLAY_GENERIC = 0x8000,
	    DISPLAY_IN_ALL_DIALOGS = 0xFF00,

	    MAC_COMPATIBLE = 2,
		WIN_COMPATIBLE = 4,
		SERVER_COMPATIBLE = 8,
		IOS_COMPATIBLE = 16,
		CUSTOM_WEB_COMPATIBLE = 32,
		WEB_DIRECT_COMPATIBLE = 64,

	    ALL_BUT_IOS_COMPATIBLE = MAC_COMPATIBLE | WIN_COMPATIBLE | SERVER_COMPATIBLE | CUSTOM_WEB_COMPATIBLE | WEB_DIRECT_COMPATIBLE,
		ALL_DEVICE_COMPATIBLE = ALL_BUT_IOS_COMPATIBLE | IOS_COMPATIBLE,
		FUTURE_COMPATIBLE = 0xFF << 16 | ALL_DEVICE_COMPATIBLE;


	/**
	 *
	 * Returns the name of this function.
	 * This is what will be sent to FMP when registering the plugin;
	 * it's the name your users will see in the calc function dialog.
	 *
	 */
	public String getName( );


	/**
	 *
	 * Returns a string with the prototype of the function and a short description.
	 * e.g. "MyFirstFunction ( source ) -- Does something interesting to the source."
	 *
	 */
	public String getPrototype( );


	/**
	 *
	 * Returns a number specifing the minimum number of arguments needed by this function.
	 * Return zero here if there are no required arguments.
	 *
	 */
	public int getMinArgs( );


	/**
	 *
	 * Returns a number specifing the maximum number of arguments needed by this function.
	 * If the function accepts an arbitrary number of arguments, just return a huge number
	 * (like Integer.MAX_VALUE).
	 *
	 */
	public int getMaxArgs( );




	/**
	 *
	 * Describes the features and uses for this function.
	 *
	 */
	int getCalculationFunctionFlags( final PluginContext context );

	int getScriptStepFlags( final PluginContext context );




	/**
	 *
	 * Returns a String array containing the words that should appear in the 'type-ahead' list when users enter the plugin
	 * function in the FileMaker interface.  This is separate from the documentation provided in the prototype and
	 * description.  The FileMaker API Guide describes this list as follows: "An optional complete list of function words
	 * from the calculation formula. Be sure to include ( and other symbols."
	 *
	 * @return Returns a String array containing the words that should appear in the 'type-ahead' list when users enter the plugin
	 * function in the FileMaker interface.
	 */
	String[] getTypeAheadList();


	/**
	 * The description for this particular function.  Like the prototype, this should be declared as a
	 * statically.  Lovingly describe the function, how the arguments should be passed in, and any
	 * known usage patterns or gotchas.  This is the documentation for your plugin, so do try to make it helpful.
	 */
	String getDescription( );


	/**
	 * Converts the FileMaker parameters into the Java arguments for this function.
	 */
	Object[] convertParams( final FMData[ ] parameters, final PluginContext context );






	/**
	 * Calls the method on the given plugin and returns the result.  If the method is not accessible, then an
	 * IllegalAccessException will be thrown.
	 */
	Object invoke( final Plugin plugin, final Object[ ] args ) throws IllegalAccessException, InvocationTargetException;





	/**
	 * @return Returns the actual method called for this PluginFunction
	 */
	@Nullable
	Method getJavaMethod( );






	void setEnumStartingIndex( int parameterIndex, int startingIndex );




	/**
	 *
	 * Returns <code>true</code> if this function shows a user interface.  The default is <code>false</code>.
	 *
	 */
	default boolean isGuiFunction( )
	{
		return false;
	}
}
