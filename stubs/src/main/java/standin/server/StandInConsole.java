// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import org.bukkit.command.ConsoleCommandSender;

/**
 * The server console: holds every permission; what it is told is recorded as CONSOLE lines.
 */
class StandInConsole implements ConsoleCommandSender {
  private final StandInServer server;

  StandInConsole(StandInServer server) {
    this.server = server;
  }

  @Override
  public void sendMessage(String message) {
    server.emit("CONSOLE", "MSG", message);
  }

  @Override
  public String getName() {
    return "CONSOLE";
  }

  @Override
  public boolean hasPermission(String permission) {
    return true;
  }

  @Override
  public boolean isOp() {
    return true;
  }
}
