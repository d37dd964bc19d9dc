/*
 * Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command with its executor,
 * tab completer and permission.
 */
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String permission) {
        super(name);
        this.permission = permission;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the command as the server does: permission first, then the executor. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
