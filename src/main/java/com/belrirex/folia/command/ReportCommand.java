/*
 * Handles /report. The checks run in a fixed order and each one ends the command with its own
 * message: reports enabled, sender is a player, at least two arguments, no active cooldown, no
 * self-report. Only then is the report handed to ReportManager keyed by the reporter's name and
 * UUID. Tab completion offers target names for the first argument and configured reasons for the
 * second.
 */
package com.belrirex.folia.command;

import com.belrirex.folia.BelriRexPlugin;
import com.belrirex.folia.report.ReportManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /report &lt;player&gt; &lt;reason&gt; for players. Same rules as /belrirex report: reports must be
 * enabled, only players can report (the cooldown is per reporter UUID), the cooldown applies and
 * nobody can report themselves.
 */
public class ReportCommand implements CommandExecutor, TabCompleter {

    private final BelriRexPlugin plugin;

    public ReportCommand(BelriRexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.getConfigManager().isReportsEnabled()) {
            sender.sendMessage("§cReports are currently disabled.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        // Two arguments are the minimum so the reason is never empty; "/report Steve" is rejected
        // here.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /report <player> <reason>");
            return true;
        }

        // The cast cannot fail, because non-players were turned away above.
        Player player = (Player) sender;
        ReportManager reportManager = plugin.getReportManager();

        // The cooldown is checked before the self-report test, so a reporter still waiting gets
        // the wait message even when naming themselves.
        if (reportManager.isOnCooldown(player.getUniqueId())) {
            long remaining = reportManager.getRemainingCooldown(player.getUniqueId());
            sender.sendMessage("§cYou must wait " + remaining + " seconds before submitting another report.");
            return true;
        }

        // This is the only check on the target: the name goes on exactly as typed and need not
        // match an online player.
        if (args[0].equalsIgnoreCase(player.getName())) {
            sender.sendMessage("§cYou cannot report yourself.");
            return true;
        }

        // Everything after the player name is the reason.
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // For "/report Steve spam bot" the target is "Steve" and the reason is "spam bot".
        reportManager.submitReport(player.getName(), player.getUniqueId(), args[0], reason);
        sender.sendMessage("§aYour report has been submitted. Thank you!");
        return true;
    }

    /**
     * First argument: online player names; second: reports.predefined-reasons. Both filtered by
     * prefix without regard to case.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String partial = args[1].toLowerCase();
            return plugin.getConfigManager().getReportPredefinedReasons().stream()
                    .filter(reason -> reason.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }

        // Returning an empty list rather than null keeps Bukkit from falling back to its default
        // player-name suggestions for later arguments.
        return new ArrayList<>();
    }
}
