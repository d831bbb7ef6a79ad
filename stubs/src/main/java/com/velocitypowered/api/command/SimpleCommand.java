// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.command;

/**
 * A command that gets its arguments split on spaces.
 */
public interface SimpleCommand {

  void execute(Invocation invocation);

  /**
   * One run of the command.
   */
  interface Invocation {

    CommandSource source();

    String[] arguments();
  }
}
