package com.nortetix.shared;

import com.nortetix.core.WrapperException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.jetbrains.annotations.Nullable;

public final class ExceptionUtils {

	private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

	private ExceptionUtils() {
	}

	public static Throwable getRootCause(Throwable source) {
		while (source.getCause()!=null)
			source = source.getCause();
		return source;
	}


	public static final Thread.UncaughtExceptionHandler defaultExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable t) {
			if (t instanceof ThreadDeath) return;

			String msg = "Uncaught exception: " + t.toString();
			log.log(Level.SEVERE, msg, t);

			if (!GraphicsEnvironment.isHeadless() && JOptionPane.getRootFrame() != null) {
				if (EventQueue.isDispatchThread()) {
					reportException(JOptionPane.getRootFrame(), msg, null, t);
				} else {
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							reportException(JOptionPane.getRootFrame(), msg, null, t);
						}
					});
				}
			}
		}
	};


	public static void reportException(final Component c, final String message, Throwable e1) {
		reportException(c, message, null, e1);
	}


	/** Report an exception, optionally with a custom message and title.  Any formatted
	 * HTML message can be used, and will wrap as appropriate to the width of the available screen.
	 *
	 * @param c the parent component to show a JOptionPane with.
	 * @param message the message to display.  If not specified, then will try for a localized message,
	 * and if that fails it will choose {@code e.toString()}.
	 * @param title optional title for the dialog/JOptionPane.
	 * @param e1 the actual exception being reported.
	 *
	 */
	public static void reportException(final Component c, String message, @Nullable final String title, Throwable e1) {
		if (message == null) {
			if (e1 instanceof RuntimeException || e1 instanceof Error)
				message = e1.toString();
			else
				message = e1.getLocalizedMessage();
		}
		final String messageFinal = (message != null) ? message : e1.toString();

		Runnable doRun = new Runnable() {
			@Override
			public void run() {
				JComponent panel = createFixedWidthHtmlMessage(messageFinal, 750);
				JOptionPane.showMessageDialog(c, panel, title, JOptionPane.ERROR_MESSAGE);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			doRun.run();
		} else {
			SwingUtilities.invokeLater(doRun);
		}
	}


	/** Creates an HTML JLabel with a set width such that it will wrap the specified text to
	 * the specified maximum width in pixels.
	 * @param message we're displaying
	 * @param maxWidth maximum width in pixels
	 */
	public static JComponent createFixedWidthHtmlMessage(String message, int maxWidth) {
		String messageLc = message.toLowerCase();
		// If the message-as-HTML is started with html, but not ended with it, then fix it,
		// so that it can be properly displayed.
		if (messageLc.startsWith("<html")) {
			// Add a closing html marker if necessary.
			if (!messageLc.endsWith("</html>")){
				message += "</html>";
				messageLc += "</html>";
			}
			// If this message has got one set of HTML starts and ends, then
			// all is usually well.  If it gets more complicated (nested html starts
			// or ends), then switch over to escaping the nested content to make it display
			// better.
			int nestedMarker = messageLc.indexOf("<html", 6);
			if (nestedMarker != -1) {
				int nestedEndHtml = messageLc.lastIndexOf("</html", messageLc.length() - 8);
				if (nestedEndHtml >= 0) {
					int nestedEnd = nestedEndHtml + 7;
					String stringToEscape = message.substring(nestedMarker, nestedEnd);
					String escapedHtml = StringUtils.escapeXMLString(stringToEscape);
					message = message.substring(0, nestedMarker) + escapedHtml + message.substring(nestedEnd);
					// Turn newlines into HTML line breaks.
					message = message.replace("\n", "<br>");
				}
			}
		} else {
			message = "<html>" + message.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>").replace("/", "&#47;") + "</html>";
		}
		JLabel label = new JLabel(message);
		setPreferredSize(label, maxWidth);
		return label;
	}

	public static void setPreferredSize(JLabel label, int maxWidth) {
		setPreferredSize(label, label.getText(), maxWidth);
	}

	public static void setPreferredSize(JComponent component, String text, int maxWidth) {
		if (component.getPreferredSize().width >= maxWidth) {
			View view = BasicHTML.createHTMLView(component, text);
			view.setSize(maxWidth, view.getPreferredSpan(View.Y_AXIS));
			float preferredSpan = view.getPreferredSpan(View.Y_AXIS);
			Insets insets = component.getInsets();
			int horizontalInset = insets.left + insets.right;
			int verticalInset = insets.top + insets.bottom;
			component.setPreferredSize(new Dimension(maxWidth + horizontalInset, (int) preferredSpan + verticalInset));
		}
	}

	public static void reportAndLogException(Level level, @Nullable Component c, String msg, @Nullable final String title, Throwable t) {
		log.log(level, msg, t);
		reportException(c, msg, title, t);
	}

	/**
	 * Convenience method for reporting and logging an exception with no title.
	 *
	 * @param level the logging level to use.
	 * @param c the component to display the message dialog.
	 * @param msg the message to display.
	 * @param t the exception being reported.
	 *
	 */
	public static void reportAndLogException(Level level, @Nullable Component c, String msg, Throwable t) {
		reportAndLogException(level, c, msg, null, t);
	}

	public static RuntimeException rethrowUnchecked(Throwable t) {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		} else if (t instanceof Error) {
			throw (Error) t;
		} else {
			throw new RuntimeException(t);
		}
	}

	public static Stream<Throwable> streamChain(Throwable e) {
		Stream.Builder<Throwable> builder = Stream.builder();
		Throwable t = e;
		while (t != null) {
			builder.add(t);
			t = t.getCause();
		}
		return builder.build();
	}

	public static @Nullable <E extends Throwable> E findInChain(Throwable error, Class<E> exceptionClassToFind) {
		return (E) streamChain(error)
			.filter(throwable -> exceptionClassToFind.isAssignableFrom(throwable.getClass()))
			.findFirst()
			.orElse(null);
	}

	public static Exception unwrapException(Throwable e) throws Exception {
		if (e instanceof InvocationTargetException) {
			return unwrapException(e.getCause());
		} else if (e instanceof WrapperException) {
			return unwrapException(e.getCause());
		} else if (e instanceof Exception) {
			return (Exception) e;
		} else if (e instanceof Error) {
			// Java makes it take some work to rethrow whatever type of exception is
			// contained within a generic Throwable, without the compiler thinking that we
			// might throw something other than a RuntimeException or Exception or an Error.
			// An easy way to go is just to unconditionally throw the Error, and then at
			// least the method signature makes more sense, and our caller can call this
			// method w/in a try { ... } catch (Error e) { throw e; } catch (Exception e) { throw e; }  block
			throw (Error) e;
		} else {
			throw new IllegalArgumentException("Cannot unwrap " + e, e);
		}
	}

	public static IOException createIOException(Throwable e) {
		IOException result = new IOException(e.getMessage());
		result.initCause(e);
		return result;
	}

	/**
	 * Just invoke a callable which will never actually throw an Exception, and return its return value.
	 */
	public static <T> T noException(Callable<T> function) {
		try {
			return function.call();
		} catch (Exception e) {
			// This "can't happen" (see java doc for this method), so rethrow it wrapped so we can see the problem
			// when debugging.
			throw new RuntimeException(e);
		}
	}

	/**
	 * It is desirable to know whether a specific kind of exception is buried in an exception chain.  This
	 * method finds the first occurrence in the cause chain of the given throwable, of the specified class
	 * (or subclass) of the given throwable.
	 * @return null if no specific exception is found, or the desired type of exception, as a cast of the
	 * throwable instance which is an instance of the desired type.
	 */
	public static <S extends Throwable> S getSpecificCause(Throwable t, Class<S> throwableType) {
		Throwable result = t;
		while (result != null && !throwableType.isAssignableFrom(result.getClass())) {
			result = result.getCause();
		}
		return (S) result;
	}

	public static String stackTrace(Throwable e) {
		StringWriter out = new StringWriter();
		out.append(e.getClass().getName()).append(": ");
		try (PrintWriter s = new PrintWriter(out)) {
			e.printStackTrace(s);
		}
		return out.toString();
	}
}
