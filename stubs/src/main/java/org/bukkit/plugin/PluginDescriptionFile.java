// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit.plugin;

import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Map<?, ?> yaml) {
        this.yaml = yaml;
    }

    public String getVersion() {
        // A missing version gives the text "null" here, while Bukkit rejects such a plugin.yml.
        return String.valueOf(yaml.get("version"));
    }
}
