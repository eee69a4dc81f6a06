/* Stand-in for PlaceholderAPI's PlaceholderExpansion (the real plug-in is served by no registry here): only the members BelriRex's expansion uses. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * One set of placeholders, %identifier_params%, answered by {@link #onRequest}. An answer of null
 * means the placeholder is unknown and is left in the text as it was.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True keeps the expansion registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** Called for every placeholder of this expansion; hands online players to onPlaceholderRequest. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player instanceof Player ? (Player) player : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers this expansion, replacing one already registered under the same identifier. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
