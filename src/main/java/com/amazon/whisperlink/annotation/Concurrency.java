/*
 * Three marker annotations about threading, nested in a class that cannot be instantiated.
 * GuardedBy names, as free text, the lock for a field or method; ThreadSafe and NotThreadSafe mark
 * types. All are kept in class files but not at run time, so they perform no checks.
 */
package com.amazon.whisperlink.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents the thread-safety of a class or the lock that guards a field.
 */
public final class Concurrency {
    private Concurrency() {
    }

    @Documented
    @Retention(RetentionPolicy.CLASS)
    @Target({ ElementType.FIELD, ElementType.METHOD })
    public @interface GuardedBy {
        String value();
    }

    @Documented
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.TYPE)
    public @interface ThreadSafe {
    }

    @Documented
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.TYPE)
    public @interface NotThreadSafe {
    }
}
