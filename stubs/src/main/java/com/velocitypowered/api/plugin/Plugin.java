// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Describes a proxy plugin's main class; the proxy reads the same id and class from
 * {@code velocity-plugin.json}.
 */
@Target(ElementType.TYPE)
public @interface Plugin {

  String id();

  String name() default "";

  String version() default "";

  String[] authors() default {};
}
