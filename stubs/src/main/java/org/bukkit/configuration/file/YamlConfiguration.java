// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public void load(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Bad YAML throws SnakeYAML's unchecked exception here, where Bukkit throws
            // InvalidConfigurationException.
            Map<?, ?> loaded = new Yaml().load(in);
            values = loaded == null ? new HashMap<>() : loaded;
        }
    }
}
