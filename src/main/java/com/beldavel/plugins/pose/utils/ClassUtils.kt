/*
 * Checks whether a class can be loaded by name, without initializing it, through a fallback chain
 * of class loaders.
 */
package com.beldavel.plugins.pose.utils

object ClassUtils {

    fun isPresent(className: String, classLoader: ClassLoader? = null): Boolean {
        return runCatching {
            resolve(className, classLoader ?: getDefaultClassLoader())
        }.isSuccess
    }

    fun getDefaultClassLoader(): ClassLoader? {
        var cl: ClassLoader? = null

        try {
            cl = Thread.currentThread().contextClassLoader
        } catch (_: Throwable) {
        }

        // Falls back from the thread context loader to this class's loader, then to the system
        // loader; the result may still be null.
        if (cl == null) {
            cl = ClassUtils::class.java.classLoader
            if (cl == null) {
                try {
                    cl = ClassLoader.getSystemClassLoader()
                } catch (_: Throwable) {
                }
            }
        }
        return cl
    }

    @Throws(ClassNotFoundException::class)
    fun resolve(className: String, classLoader: ClassLoader?): Class<*> {
        // With a null loader, the one-argument Class.forName uses the caller's loader and
        // initializes the class.
        return classLoader?.let { Class.forName(className, false, it) } ?: Class.forName(className)
    }

}
