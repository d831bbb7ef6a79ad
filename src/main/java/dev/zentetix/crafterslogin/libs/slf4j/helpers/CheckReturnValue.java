package dev.zentetix.crafterslogin.libs.slf4j.helpers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that is used to indicate that the return value of an annotated method must be read by
 * user code. This annotation cannot be used to meaningfully "propagate" the contract to callers
 * (if A calls B and ignores the return value, and the return value is annotated as an error when
 * not read, A will <em>not</em> be flagged for ignoring the return value of B; in fact it's not
 * possible for B to do that) so any usage should make it very very clear to developers that the
 * return value must always be read, regardless of the implementation details that the caller might
 * know, etc.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckReturnValue {}
