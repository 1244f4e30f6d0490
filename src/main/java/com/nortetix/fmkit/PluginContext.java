/*
 * Lets plugin code reach its FileMaker host by sending requests through the bridge's pipe. Each
 * request goes through callback with a request code, the parent thread id, a writer for the
 * parameters and a reader for the reply. Calculation and SQL requests return a short error code
 * followed by a long data token: a nonzero code becomes an FmCalculationException, and a token is
 * wrapped in FMData or FMRowVect, or turned into text by a second request. Script triggers run
 * directly on the FileMaker thread and are queued through the bridge from any other thread. The
 * clipboard helpers pick a text encoding from the format name and, on Windows, add a length prefix
 * before sending.
 */
package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.fm.ClipboardType;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMDataVect;
import com.nortetix.fmkit.types.FMRowVect;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.shared.DebugTimer;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Functions for calling FileMaker features from your plugins.
 *
 */
public class PluginContext
{
	private final static Logger log = Logger.getLogger(PluginContext.class.getName());

	/**
	 * Only stored here and returned by isUnsafeCalls; no other method in this class reads it.
	 */
	private final boolean unsafeCalls;

	final private PluginBridge2 theBridge;
	/**
	 * Compared with the current thread to choose between running a script trigger directly or
	 * queueing it, and to warn in evaluateExpression. It is also handed to the FMData and
	 * FMRowVect objects built from result tokens.
	 */
	final private Thread filemakerThread;

	final private PluginFunction whichFunction;
	
	/**
	 * Passed with every callback request that goes through the pipe.
	 */
	final private long parentThreadId;
	final private long sessionId;
	final private long fileId;
	final private boolean isScriptStep;

	/**
	 * The only mutable field. The synchronized setter and getter make a result stored on one
	 * thread visible to a reader on another.
	 */
	private FMType _functionResult;




	/**
	 * Stores the values exactly as given, with no checks, so a null bridge only fails later at the
	 * first call that uses it.
	 */
	protected PluginContext(
		final PluginBridge2 theBridge, final boolean unsafeCalls, final Thread filemakerThread,
			final long parentThreadId, final long sessionId, final long fileId, final PluginFunction whichFunction,
			final boolean isScriptStep
	)
	{
		this.theBridge = theBridge;
		this.unsafeCalls = unsafeCalls;
		this.filemakerThread = filemakerThread;
		this.parentThreadId = parentThreadId;
		this.whichFunction = whichFunction;
		this.sessionId = sessionId;
		this.fileId = fileId;
		this.isScriptStep = isScriptStep;
	}





	/**
	 * executeSql compares this same version to choose its SQL request.
	 */
	public short getFileMakerAPIVersion( )
	{
		return this.theBridge.getApiVersion();
	}





	public boolean isUnsafeCalls( )
	{
		return this.unsafeCalls;
	}




	Thread getFilemakerThread( )
	{
		return this.filemakerThread;
	}




	long getParentThreadId( )
	{
		return this.parentThreadId;
	}





	public long getSessionId( )
	{
		return this.sessionId;
	}





	long getFileId( )
	{
		return this.fileId;
	}





	boolean isScriptStep( )
	{
		return this.isScriptStep;
	}




	PluginFunction getWhichFunction( )
	{
		return this.whichFunction;
	}





    /**
     * Forwards the request code, this context's parentThreadId, the parameter writer and the reply
     * reader to the bridge's pipe, and returns whatever the reader produces as type E. Callers
     * below pass null for the writer when they send no parameters and null for the reader when
     * they read no reply.
     */
    public <E> E callback(
        final CodeToParent codeToParent, final PipeMessageSource messageToParent, final PipeMessageReader<E> receiver )
    {
        return this.theBridge.getPipe().callback( codeToParent, this.parentThreadId, messageToParent, receiver );
    }





	/**
	 * Starts a FileMaker script.  A failure is also stored on the given script call before it is rethrown.
	 */
	public void triggerScript(final ScriptCall script, final Plugin whichPlugin) throws FmScriptException 
	{
		// On the direct path the failure is recorded on the ScriptCall and then rethrown, so the
		// caller can see it either way. Errors from a queued trigger are only logged and never
		// reach this catch.
		try {
			triggerScript(script.getFilename(), script.getScriptName(), script.getScriptControl(), script.getParams(), whichPlugin);
		} catch (FmScriptException e) {
			script.setExecutionException(e);
			throw e;
		}
	}


	private void triggerScript(
			final String filename,
			final String scriptname,
			int currentScriptSettings,
			String parameter,
			Plugin whichPlugin) throws FmScriptException {
		// The filename is checked before the thread test, so a null filename fails on the calling
		// thread even when the trigger would have been queued.
		if (filename == null) throw new IllegalArgumentException("filename must not be null.");

		// if we're on the filemaker thread, trigger the script exec,
		// otherwise queue it for next time we're on the filemaker thread
		if (getFilemakerThread() == Thread.currentThread()) {
			// A token of 0 is sent when there is no parameter, which covers both a null and an
			// empty string.
			long paramToken = 0;
			if (parameter != null && parameter.length() > 0) {
				// The parameter text is written into a new FMData, and only its token crosses the
				// pipe.
				final FMData fmParam = new FMData(this);
				new FMText(this, parameter).writeToData(this, fmParam);
				paramToken = fmParam.getCToken();
			}
			log.fine("Queuing script " + scriptname + " in file " + filename + " from thread " + Thread.currentThread().getName());
			final short errorCode = _triggerScript(filename, scriptname, currentScriptSettings, paramToken);
			log.fine("Script queued");
			if (errorCode != 0) throw new FmScriptException(errorCode, filename, scriptname);
		} else {
			log.fine("Current Thread is " + Thread.currentThread().getName() //$NON-NLS-1$
					+ "; queueing triggerScript to happen on main thread"); //$NON-NLS-1$

			try {
				// The queued operation calls this method again. When it runs on the thread saved
				// in this context, it takes the direct branch. A failure there is logged at SEVERE
				// and is not passed back to the original caller.
				theBridge.queueFileMakerOperation(new FileMakerOperation() {
					@Override
					public void run(PluginContext context) {
						try {
							log.fine("Triggering script from main thread: " + Thread.currentThread().getName());
							triggerScript(filename, scriptname, currentScriptSettings, parameter, whichPlugin);
						} catch (FmScriptException e) {
							log.log(Level.SEVERE, "An error occurred while executing script " + scriptname //$NON-NLS-1$
									+ " in file " + filename + ": " + e.toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}, whichPlugin, false);
			} catch (InterruptedException e) {
				// Interruption while queueing is rethrown wrapped, so the trigger is not queued.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Asks FileMaker to queue the given script and returns its error code.
	 */
	private short _triggerScript(String filename, String scriptname, int currentScriptSettings, long parameterToken) {
		// Writes, in order, the filename and script name as UTF-16 strings, the settings as an int
		// and the parameter token as a long, then reads one short error code.
		return callback(CodeToParent.triggerScript, new PipeMessageSource() {
			@Override
			public void putParams(JackOutputStream out) throws IOException {
				out.writeUTF16String(filename);
				out.writeUTF16String(scriptname);
				out.writeInt(currentScriptSettings);
				out.writeLong(parameterToken);
			}
		}, new PipeMessageReader<Short>() {
			@Override
			public Short getResult(JackInputStream in) throws IOException {
				return in.readShort();
			}
		});
	}




    /**
	 *
	 * Evaluates the given expression and returns an <code>FMData</code> object representing the result.
	 *
	 * @param expression A string containing the text of the calc to be evaluated.
	 * @return An <code>FMData</code> object containing the result.
	 * @throws FmCalculationException If FileMaker reports an error for the expression.
	 *
	 */
	public FMData evaluateExpression( final String expression ) throws FmCalculationException {

		// A call from another thread is only logged; the evaluation still goes ahead.
		if (Thread.currentThread() != this.filemakerThread)
		{
			log.warning( "evaluateExpression called from non-FileMaker thread: " + Thread.currentThread() );
		}

		log.fine( "evaluateExpression: " + expression );
		if (expression == null)
		{
			throw new IllegalArgumentException( "null value passed to evaluateExpression" );
		}

		// A nonzero error code is thrown before the token is used, so a token is wrapped only
		// after a successful evaluation.
		final ExpressionResult expressionResult = _evaluateExpression( expression );
		final short errorCode = expressionResult.errorCode;
		if (errorCode != 0)
		{
			throw new FmCalculationException( errorCode );
		}

		final long dataToken = expressionResult.expressionResult;
		log.finer( "dataToken = " + dataToken );
		final FMData result = new FMData( dataToken, this.filemakerThread );
		log.fine( "result is " + result );
		return result;
	}






	public String getFontName( final FMText text, final short fontId )
	{
		throw new AbstractMethodError( "This feature has not been implemented yet." );
	}





	private native String _getFontName(
		long textToken, short fontId, long sessionToken, long fileToken, boolean bold );






	/**
	 * Chooses the request by API version. Version 54 and above use executeSql13, where the host
	 * applies the delimiters. Versions 52 and 53 use executeSql11 and join the cells here.
	 * Anything below 52 is passed to executeSql8. The target file is the current one, found by
	 * evaluating Get ( FileName ), and no query parameters are sent.
	 */
	public String executeSql( final String sql, final char columnDelimiter, final char rowDelimiter )
		throws FmCalculationException
	{
		if (this.theBridge.getApiVersion() >= 54)
		{
			return executeSql13(
				sql, evaluateExpression( "Get ( FileName )" ).getStringData( this ), columnDelimiter, rowDelimiter,
					new String[ 0 ] );
		}
		else if (this.theBridge.getApiVersion() >= 52)
		{
			final StringBuilder sb = new StringBuilder( );
			final FMRowVect rowVect =
				executeSql11( sql, evaluateExpression( "Get ( FileName )" ).getStringData( this ), new String[ 0 ] );
			// Each delimiter starts empty and is set only after its first use, so it appears
			// between items and never leads or trails. For example, rows [a,b] and [c] with ','
			// and a newline give "a,b\nc".
			String rDelim = "";
			for (final FMDataVect dataVect : rowVect)
			{
				sb.append( rDelim );
				String cDelim = "";
				for (final FMData data : dataVect)
				{
					sb.append( cDelim );
					sb.append( data.getStringData( this, false ) );
					cDelim = String.valueOf( columnDelimiter );
				}
				rDelim = String.valueOf( rowDelimiter );
			}
			return sb.toString( );
		}
		else if (this.theBridge.getApiVersion() < 52)
		{
			return executeSql8( sql, columnDelimiter, rowDelimiter ).getStringData( this, false );
		}
		else
		{
			String message = "Could not call executeSql because the optional SQL library is not loaded.";
			throw new RuntimeException( message );
		}
	}






	public FMData executeSql8(
		@NotNull
		final String sql,
		final char columnDelimiter,
		final char rowDelimiter
	)
		throws FmCalculationException
	{
		throw new AbstractMethodError( "executeSql8 is no longer supported." );
	}






	private FMRowVect executeSql11(
		@NotNull
		final String sql,
		@NotNull
		final String filename,
		@NotNull
		final String[] params
	)
		throws FmCalculationException
	{
		// The token from a successful request is wrapped in an FMRowVect that is read row by row.
		log.config( "executeSql with FileMaker 11 API: " + sql );
		final ExpressionResult sqlResult = _executeSql11( sql, filename, params );
		final short errorCode = sqlResult.errorCode;
		if (errorCode != 0)
		{
			throw new FmCalculationException( errorCode );
		}
		final long dataToken = sqlResult.expressionResult;
		log.finer( "dataToken = " + dataToken );
		final FMRowVect result = new FMRowVect( this, dataToken, this.filemakerThread );
		log.fine( "result is " + result );
		return result;
	}







	/**
	 * Takes two round trips: one to run the query and get a token, and a second,
	 * getFmDataAsString, that reads the token's contents back as a UTF-16 string.
	 */
	public String executeSql13(
		@NotNull
		final String sql,
		@NotNull
		final String filename,
		final char columnDelimiter,
		final char rowDelimiter,
		@NotNull
		final String[] params
	)
		throws FmCalculationException
	{
		log.config( "executeSql with FileMaker 13 API: " + sql );
		final ExpressionResult sqlResult = _executeSql13( sql, filename, columnDelimiter, rowDelimiter, params );
		final short errorCode = sqlResult.errorCode;
		if (errorCode != 0)
		{
			throw new FmCalculationException( errorCode );
		}
		final long dataToken = sqlResult.expressionResult;
		log.finer( "dataToken = " + dataToken );
		final String result = callback( CodeToParent.getFmDataAsString, new PipeMessageSource( )
		{
			@Override
			public void putParams( final JackOutputStream out ) throws IOException
			{
				out.writeLong( dataToken );
			}
		}, new PipeMessageReader<String>( )
		{
			@Override
			public String getResult( final JackInputStream in ) throws IOException
			{
				return in.readUTF16String( );
			}
		} );
		log.fine( "result is " + result );
		return result;
	}






	/**
	 * First evaluates FieldType on the file and field, both to check that the field exists and to
	 * learn its type. Any calculation error there is rethrown as a RuntimeException naming the
	 * field. The field name itself is then evaluated as an expression to get its value.
	 */
	public Object getFieldValue( final String filename, final String fieldName ) throws FmCalculationException
	{
		if (filename == null)
		{
			throw new IllegalArgumentException( "filename must not be null." );
		}

		log.log( Level.INFO, "Getting field value for filename " + filename + ", fieldname " + fieldName );

		// Get the data type.  If it's invalid this will tell us.
		final String typeInfo;
		try {
			// The filename and field name are placed between double quotes as they are, with no
			// escaping.
			final String cmd = "FieldType(\"" + filename + "\" ; \"" + fieldName + "\")";
			typeInfo = evaluateExpression( cmd ).getStringData( this );
			log.log( Level.INFO, typeInfo );
		} catch (final FmCalculationException e) {
			throw new RuntimeException( "Unknown field '" + fieldName
					+ "'.  You must pass a \"table::field\" fieldname to the FMPro.getFieldValue function", e );
		}

		final FMData value = evaluateExpression( fieldName );

        // The result is a space-separated list of words, and we want the second one, the data type
        final int firstSpaceIndex = typeInfo.indexOf( ' ' );
        // Takes the text between the first and second spaces. For a type string "A B C", the first
        // space is at 1 and the second at 3, so substring(2, 3) gives "B".
        final int secondSpace = typeInfo.indexOf( ' ', firstSpaceIndex + 1 );
        String typeName = typeInfo.substring( firstSpaceIndex + 1, secondSpace );

        // wade through the layers to get the FMData data type.
        final Class targetClass = FMType.classForFMType( typeName );
        try
        {
            final com.nortetix.fmkit.types.Converter converter = FMType.converterForClass( targetClass );
            return converter.convertData( value, targetClass, this );
        }
        catch (FMType.UnsupportedTypeConversionException e)
        {
            log.log( Level.WARNING, "Unable to convert " + value + " to " + targetClass, e );
            return value.getStringData( this );
        }
    }







    /**
     * Sends the expression as one UTF-16 string. The reply is read as a short error code followed
     * by a long token, in that order.
     */
    private ExpressionResult _evaluateExpression( final String expression )
    {
        return callback( CodeToParent.evaluateExpression, new PipeMessageSource()
        {
            @Override
            public void putParams( final JackOutputStream out ) throws IOException
            {
                out.writeUTF16String( expression );
            }
        }, new PipeMessageReader<ExpressionResult>() {

            @Override
            public ExpressionResult getResult( JackInputStream in ) throws IOException
            {
                return new ExpressionResult( in.readShort(), in.readLong() );
            }
        });
    }

    /**
     * Pairs the host's error code with the data token it returned. Callers use the token only when
     * the code is 0.
     */
    class ExpressionResult
    {
        short errorCode;
        long expressionResult;

        ExpressionResult(short errorCode, long expressionResult)
        {
            this.errorCode = errorCode;
            this.expressionResult = expressionResult;
        }
    }





    /**
     * Writes the SQL, the filename, the parameter count as an int and then each parameter. An
     * empty params array sends a count of 0 and nothing after it.
     */
    private ExpressionResult _executeSql11( final String sql, final String filename, final String[] params )
    {
        return callback( CodeToParent.executeSql11, new PipeMessageSource( )
        {
            @Override
            public void putParams( final JackOutputStream out ) throws IOException
            {
                out.writeUTF16String( sql );
                out.writeUTF16String( filename );
                out.writeInt( params.length );
                for (final String param : params)
                {
                    out.writeUTF16String( param );
                }
            }
        }, new PipeMessageReader<ExpressionResult>( )
        {
            @Override
            public ExpressionResult getResult( final JackInputStream in ) throws IOException
            {
                return new ExpressionResult( in.readShort( ), in.readLong( ) );
            }
        } );
    }





    /**
     * Uses the same layout as the version 11 request, with the column and row delimiters written
     * as two chars between the filename and the parameter count.
     */
    private ExpressionResult _executeSql13(
        final String sql,
        final String filename,
        final char columnDelimiter,
        final char rowDelimiter,
        final String[] params
    )
    {
        return callback( CodeToParent.executeSql13, new PipeMessageSource( )
        {
            @Override
            public void putParams( final JackOutputStream out ) throws IOException
            {
                out.writeUTF16String( sql );
                out.writeUTF16String( filename );
                out.writeChar( columnDelimiter );
                out.writeChar( rowDelimiter );
                out.writeInt( params.length );
                for (final String param : params)
                {
                    out.writeUTF16String( param );
                }
            }
        }, new PipeMessageReader<ExpressionResult>( )
        {
            @Override
            public ExpressionResult getResult( final JackInputStream in ) throws IOException
            {
                return new ExpressionResult( in.readShort( ), in.readLong( ) );
            }
        } );
    }





	@Override
	public String toString( )
	{
		// Reports only the bridge and none of the thread, session or file ids.
		return "PluginContext{" + "theBridge=" + this.theBridge + '}';
	}





	synchronized void setFunctionResult(final FMType functionResult)
	{
		_functionResult = functionResult;
	}





	synchronized FMType getFunctionResult()
	{
		return _functionResult;
	}





	/**
	 * Returns null when the host returns no bytes. The encoding defaults to UTF-8. A format name
	 * containing "utf16" is decoded as little-endian UTF-16 without a byte-order mark, and exactly
	 * "CF_UNICODETEXT" is decoded as UTF-16LE.
	 */
	public String getClipboardDataString(final String format, final boolean isFileMaker) {
		try {
			final byte[] clipBytes = getClipboardData(format, isFileMaker);
			if (clipBytes == null) return null;
			String characterEncoding = "utf-8"; //$NON-NLS-1$
			if (format != null && format.contains("utf16")) { //$NON-NLS-1$
				characterEncoding = "UnicodeLittleUnmarked"; //$NON-NLS-1$
			} else if (format != null && "CF_UNICODETEXT".equals(format)) { //$NON-NLS-1$
				characterEncoding = "UTF-16LE"; //$NON-NLS-1$
			}
			String clipString = new String(clipBytes, characterEncoding);
			try {
				// For a format that ClipboardType recognises as something other than plain text,
				// everything before the first '<' is dropped. A format that forCode rejects with
				// IllegalArgumentException is logged at FINE and keeps its full string.
				if (format != null && !ClipboardType.plainText.equals(ClipboardType.forCode(format))) {
					// trim garbage at beginning of return value
					clipString = clipString.substring(clipString.indexOf('<'), clipString.length());
				}
			} catch (final IllegalArgumentException e) {
				log.log(Level.FINE, format + " is not a FileMaker XML clipboard format", e); //$NON-NLS-1$
			}
			log.info("Clipboard contents: " + clipString);
			return clipString;
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] getClipboardData(final String whichFormat, final boolean isFileMaker) {
		return callback(CodeToParent.getClipboardData, new PipeMessageSource() {
			@Override
			public void putParams(final JackOutputStream out) throws IOException {
				// A null format is sent as an empty string.
				out.writeUTF16String(whichFormat == null ? "" : whichFormat); //$NON-NLS-1$
			}
		}, new PipeMessageReader<byte[]>() {
			@Override
			public byte[] getResult(final JackInputStream in) throws IOException {
				return in.readByteArray();
			}
		});
	}

	public String[] getClipboardFormats() {
		return callback(CodeToParent.getClipboardFormats, null, new PipeMessageReader<String[]>() {
			@Override
			public String[] getResult(final JackInputStream in) throws IOException {
				// The reply is an int count followed by that many UTF-16 strings.
				final String[] result = new String[in.readInt()];
				for (int n = 0; n < result.length; n++) {
					result[n] = in.readUTF16String();
				}
				return result;
			}
		});
	}

	public String getBestFileMakerClipboardFormat() {
		// ClipboardType values are tried in declaration order, so the first type whose format code
		// is on the clipboard wins. If none match, an IllegalStateException is thrown.
		final HashSet<String> availableFormats = new HashSet<String>(Arrays.asList(getClipboardFormats()));
		for (final ClipboardType eachType : ClipboardType.values()) {
			final String fmFormat = getFileMakerClipboardFormat(eachType);
			if (availableFormats.contains(fmFormat)) return fmFormat;
		}
		throw new IllegalStateException("The clipboard does not contain data in any recognizable format");
	}

	public String getFileMakerClipboardFormat(final ClipboardType type) {
		// The format code depends on the host's major version and on whether the platform is Mac.
		return type.getFormatCode(theBridge.majorVersion, Platform.isMac());
	}

	public void setClipboardData(
		final String format,
		final byte[] data,
		final boolean isFileMaker,
		final boolean clearExisting )
	{
		// On Windows, XML data for a Mac-X clipboard format gets a four byte length
		// at the beginning of the clipboard data.
		byte[] clipboardData;
		if (data == null) {
			clipboardData = null;
		} else if (Platform.isWin() && format.startsWith("Mac-X") && data.length > 0 && data[0] == '<') { //$NON-NLS-1$
			// prepend the data length to the beginning of the clipboard data.
			final int dataLen = data.length;
			// Writes the length of the data alone, low byte first. For 300 bytes (0x12C) the
			// prefix is 0x2C, 0x01, 0, 0, and the array sent is 304 bytes long.
			final byte[] four = { (byte) (dataLen),
				(byte) (dataLen >> 8),
				(byte) (dataLen >> 16),
				(byte) (dataLen >> 24) };
			clipboardData = new byte[data.length + four.length];
			System.arraycopy(four, 0, clipboardData, 0, four.length);
			System.arraycopy(data, 0, clipboardData, four.length, data.length);
		} else {
			clipboardData = data;
		}

		// Sends the format followed by the bytes, with or without the prefix. The reader is null,
		// so no reply is read.
		callback(CodeToParent.setClipboardData, new PipeMessageSource() {
			@Override
			public void putParams(final JackOutputStream out) throws IOException {
				out.writeUTF16String(format);
				out.writeByteArray(clipboardData);
			}
		}, null);
	}

	/**
	 * @param jarFilePath The path of the JAR file whose manifest is read.
	 * @return a map of the attributes from the manifest of the JAR file.
	 */
	public Map<String, String> getManifestAttributes(final String jarFilePath) {
		// Sends the JAR path. The reply is an int count followed by that many key and value string
		// pairs, timed from the first read to the last.
		return callback(CodeToParent.getManifestAttributes, new PipeMessageSource() {
			@Override
			public void putParams(JackOutputStream out) throws IOException {
				out.writeUTF16String(jarFilePath);
			}
		}, new PipeMessageReader<Map<String, String>>() {
			@Override
			public Map<String, String> getResult(JackInputStream in) throws IOException {
				final DebugTimer timer = new DebugTimer("Started retrieving manifest attributes");
				final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
				final int n = in.readInt();
				for (int i = 0; i < n; i++) {
					// Java evaluates arguments left to right, so the first string read is the key.
					// The LinkedHashMap keeps the order in which the pairs were sent.
					attributes.put(in.readUTF16String(), in.readUTF16String());
				}
				timer.markTime("Finished retrieving manifest attributes");
				timer.stop();
				return attributes;
			}
		});
	}

	public long getWindowHandle() {
		final long handle = callback(CodeToParent.getFmWindowHandle, null, new PipeMessageReader<Long>() {
			@Override
			public Long getResult(final JackInputStream in) throws IOException {
				return in.readLong();
			}
		});
		log.info("Received window handle from c++: " + handle); //$NON-NLS-1$
		return handle;
	}

	public void disableFmWindows() {
		callback(CodeToParent.disableFmWindow, null, null);
	}

	public void enableFmWindows() {
		callback(CodeToParent.enableFmWindow, null, null);
	}

	public void disableWindowManagement() {
		callback(CodeToParent.disableWindowManagement, null, null);
	}

	public void enableWindowManagement() {
		// no-op
	}

    public java.awt.Rectangle getWindowCoordinates() {
		return callback(CodeToParent.getFmWindowCoordinates, null, new PipeMessageReader<java.awt.Rectangle>() {
			@Override
			public java.awt.Rectangle getResult(final JackInputStream in) throws IOException {
				// Four longs arrive in the order lower x, lower y, upper x, upper y, and each is
				// narrowed to int. The rectangle starts at the upper point. For example, upper
				// (10, 20) and lower (110, 220) give Rectangle(10, 20, 100, 200).
				int lower_x = (int)in.readLong();
				int lower_y = (int)in.readLong();
				int upper_x = (int)in.readLong();
				int upper_y = (int)in.readLong();
				return new java.awt.Rectangle(upper_x, upper_y, lower_x - upper_x, lower_y - upper_y);
			}
		});
    }

	/**
	 * Sends a showFauxWindow request with no parameters and reads no reply.
	 */
	public void reactivateJavaWindow() {
		callback(CodeToParent.showFauxWindow, null, null);
	}
}
