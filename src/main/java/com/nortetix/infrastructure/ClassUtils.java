package com.nortetix.infrastructure;

import com.nortetix.shared.ReflectionUtils;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class ClassUtils {

    private static final Logger log = Logger.getLogger(ClassUtils.class.getName());

    /**
     * Best-effort attempt to find the jar/classpath entry that a given class was loaded from.
     * <p/>
     * Each URL of the class's URLClassLoader is tried in order, and the first entry from which
     * the class can be loaded is returned.
     *
     * @param whichClass - the class to get the URL of the jar/classpath it was loaded from
     * @return URL of the entry, or null if none of the loader's URLs contains the class
     * @throws ClassNotFoundException if the class was loaded by the bootstrap loader or not by a URLClassLoader
     */
    public static URL urlForClass(final Class whichClass) throws ClassNotFoundException {
        String className = whichClass.getName();
        URL result = null;
        try {
            URLClassLoader loader = (URLClassLoader) whichClass.getClassLoader();
            if (loader == null)
                throw new ClassNotFoundException("Could not locate URL, because this class is loaded by the bootstrap loader");

            URL[] urls = loader.getURLs();
            for (int n = 0; n < urls.length && result == null; n++) {
                URL eachURL = urls[n];
                try {
                    (new URLClassLoader(new URL[]{eachURL}, null)).loadClass(className);
                    result = eachURL;
                } catch (ClassNotFoundException cnf) {
                    // nop
                } catch (NoClassDefFoundError e) {
                    // the class is in this entry, but one of its dependencies is not
                    result = eachURL;
                }
            }
            return result;
        } catch (ClassCastException e) {
            throw new ClassNotFoundException("Could not locate URL, because this class was not loaded by a URLClassLoader");
        }
    }

    public static String dumpAllClassPaths(@Nullable ClassLoader loader) {
        // List the classpath of each loader in the parent chain
        StringBuilder jarsList = new StringBuilder();
        String loaderDelim = "";
        while (loader != null) {
            jarsList.append(loaderDelim);
            loaderDelim = StringUtils.CR;
            Class<? extends ClassLoader> loaderClass = loader.getClass();
            String loaderName = loaderClass.getName();
            jarsList.append("=== ClassLoader " + loaderName + " ===" + StringUtils.CR);
            Set<URL> urls = new LinkedHashSet<URL>();
            try {
                if (loader instanceof URLClassLoader) {
                    urls.addAll(Arrays.asList(((URLClassLoader) loader).getURLs()));

                    // Also collect the URLs of the URLClassPath's internal jar and file loaders via reflection
                    try {
                        @SuppressWarnings("unchecked")
                        List<Object> jarLoaders = (List<Object>) ReflectionUtils.getFieldValue(loader, "ucp", "loaders");
                        List<URL> jarLoaderUrls = new ArrayList<URL>(jarLoaders.size());
                        for (Object jarLoader : jarLoaders) {
                            if (jarLoader.getClass().getName().contains("URLClassPath$JarLoader")) {
                                URL loaderUrl = (URL) ReflectionUtils.getFieldValue(jarLoader, "csu");
                                jarLoaderUrls.add(loaderUrl);
                            } else if (jarLoader.getClass().getName().contains("URLClassPath$FileLoader")) {
                                URL loaderUrl = (URL) ReflectionUtils.getFieldValue(jarLoader, "base");
                                jarLoaderUrls.add(loaderUrl);
                            }
                        }
                        urls.addAll(jarLoaderUrls);
                    } catch (Throwable t) {
                        log.log(Level.WARNING, "Could not retrieve JarLoader URLs", t);
                    }
                }
                else if (loader.getClass().getName().contains("AntClassLoader")) {
                    String classpathString = (String) ReflectionUtils.getMethodResult(loader, "getClasspath");
                    String[] classpathElements = classpathString.split(System.getProperty("path.separator"));
                    for (String classpathElement : classpathElements) {
                        urls.add(new File(classpathElement).toURL());
                    }
                } else {
                    urls = null;  // need to set the URLs to null if the loaderClass isn't one of the two cases above
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not generate classpath listing for classloader " + loader, e);
                urls = null;  // need to set the URLs to null if we threw an exception
            }

            if (urls == null) {
                jarsList.append("Could not get classpath for class " + loaderName);
            } else {
                String delim = "";
                for (URL url : urls) {
                    jarsList.append(delim).append(url.toExternalForm());
                    delim = StringUtils.CR;
                }
            }

            loader = loader.getParent();
        }
        return jarsList.toString();
    }

    /**
     * Simple test method to call from commandline.  example:
     * <p/>
     * ClassUtils fully.qualified.class.Name
     */
    public static void main(String[] args) throws ClassNotFoundException {
        if (args.length == 0) {
            System.err.println("Usage: ClassUtils fully.qualified.class.Name");
            return;
        }
        System.out.println(urlForClass(Class.forName(args[0])));
    }

}
