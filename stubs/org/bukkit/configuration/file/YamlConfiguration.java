/* Stand-in for the Folia server API (no registry here serves it): only the members the plug-in and bstats-bukkit call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Loads and saves real YAML through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public YamlConfigurationOptions options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        // The default is only written into the stored values by saveToString when copyDefaults is
        // on, whereas Bukkit also returns defaults from get and contains.
        defaults.put(path, value);
    }

    /** A missing or unreadable file gives an empty configuration, as on a real server. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                Object loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                if (loaded instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
                        config.set(String.valueOf(entry.getKey()), entry.getValue());
                    }
                }
            } catch (Exception e) {
                if (Bukkit.getServer() != null) {
                    Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
                }
            }
        }
        return config;
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults) {
            defaults.forEach((path, value) -> {
                if (!contains(path)) {
                    set(path, value);
                }
            });
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        StringBuilder out = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) {
                out.append("# ").append(line).append('\n');
            }
        }
        return map.isEmpty() ? out.toString() : out.append(new Yaml(dumper).dump(toMap())).toString();
    }
}
