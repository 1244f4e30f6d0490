package com.nortetix.fmkit;

import com.nortetix.core.FeedbackException;

public class PluginException extends FeedbackException
{
    public static final short kPluginErrResult1 = 1552;
    public static final short kPluginErrResult2 = 1553;
    public static final short kPluginErrResult3 = 1554;
    public static final short kPluginErrResult4 = 1555;
    public static final short kPluginErrResult5 = 1556;
    public static final short kPluginErrResult6 = 1557;
    public static final short kPluginErrResult7 = 1558;
    public static final short kPluginErrResult8 = 1559;

    private final short errorCode;

    /**
     * Constructs a <code>PluginException</code> with the specified detail message. The error code will be
     * kPluginErrResult1.
     *
     * @param message the detail message. The detail message is saved for later retrieval by the
     *  {@link Throwable#getMessage()} method.
     */
    public PluginException( String message )
    {
        super( message );
        this.errorCode = kPluginErrResult1;
    }

    /**
     * Constructs a <code>PluginException</code> with the specified detail message and error code.
     *
     * @param message the detail message. The detail message is saved for later retrieval by the
     *  {@link Throwable#getMessage()} method.
     * @param errorCode the error code.  Use one of the PluginException.kPluginErrResult constants.
     */
    public PluginException( String message, short errorCode )
    {
        super( message );
        this.errorCode = errorCode;
    }

    /**
     * Constructs a <code>PluginException</code> wrapping another exception.
     * The error code will be kPluginErrResult1.
     *
     * @param cause the wrapped (inner) exception.
     */
    public PluginException( Throwable cause )
    {
        super( cause );
        this.errorCode = kPluginErrResult1;
    }

    /**
     * Constructs a <code>PluginException</code> with a specified error and wrapping another exception.
     *
     * @param errorCode the error code .
     * @param cause the wrapped (inner) exception.
     */
    public PluginException( short errorCode, Throwable cause )
    {
        super( cause );
        this.errorCode = errorCode;
    }

    /**
     * Constructs a new exception with the specified detail message and cause.  The error code will be
     * kPluginErrResult1.
     * <p/>
     * <p>
     * Note that the detail message associated with <code>cause</code> is <i>not</i> automatically
     * incorporated into this exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt>
     * value is permitted, and indicates that the cause is nonexistant or unknown.)
     */
    public PluginException( final String message, final Throwable cause )
    {
        super( message, cause );
        this.errorCode = kPluginErrResult1;
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     * <p/>
     * <p>
     * Note that the detail message associated with <code>cause</code> is <i>not</i> automatically
     * incorporated into this exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param errorCode the error code.  Use one of the PluginException.kPluginErrResult constants.
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt>
     * value is permitted, and indicates that the cause is nonexistant or unknown.)
     */
    public PluginException( final String message, final short errorCode, final Throwable cause )
    {
        super( message, cause );
        this.errorCode = errorCode;
    }

    public short getErrorCode( )
    {
        return this.errorCode;
    }
}
