// Stand-in for the Bukkit API (the host, not rebuilt): a YAML file's values on dotted paths, in the
// file's order, falling back to defaults. YAML is read and written by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public class YamlConfiguration {
	
	private final Map<String, Object> root;
	private YamlConfiguration defaults;
	
	private YamlConfiguration(Map<String, Object> root) {
		this.root = root == null ? new LinkedHashMap<String, Object>() : root;
	}
	
	public static YamlConfiguration load(InputStream in) {
		return new YamlConfiguration((Map<String, Object>) new Yaml().load(in));
	}
	
	public static YamlConfiguration loadConfiguration(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return load(in);
		} catch (IOException e) {
			return new YamlConfiguration(null);
		}
	}
	
	public void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file)) {
			new Yaml(options).dump(root, out);
		}
	}
	
	public void setDefaults(YamlConfiguration defaults) {
		this.defaults = defaults;
	}
	
	public YamlConfiguration options() {
		return this;
	}
	
	public YamlConfiguration copyDefaults(boolean copy) {
		if (copy) {
			copy(defaults.root, root);
		}
		return this;
	}
	
	private static void copy(Map<String, Object> from, Map<String, Object> to) {
		for (Map.Entry<String, Object> entry : from.entrySet()) {
			Object value = to.putIfAbsent(entry.getKey(), entry.getValue());
			if (value instanceof Map && entry.getValue() instanceof Map) {
				copy((Map<String, Object>) entry.getValue(), (Map<String, Object>) value);
			}
		}
	}
	
	private Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
		}
		return value == null && defaults != null ? defaults.get(path) : value;
	}
	
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> map = root;
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(map.get(keys[i]) instanceof Map)) {
				map.put(keys[i], new LinkedHashMap<String, Object>());
			}
			map = (Map<String, Object>) map.get(keys[i]);
		}
		map.put(keys[keys.length - 1], value);
	}
	
	/**
	 * Only Number values count here, so a quoted number gives 0. Bukkit also parses numeric
	 * strings.
	 */
	public long getLong(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}
	
	public int getInt(String path) {
		return (int) getLong(path);
	}
	
	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}
	
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		if (get(path) instanceof List) {
			for (Object value : (List<Object>) get(path)) {
				list.add(String.valueOf(value));
			}
		}
		return list;
	}
	
	/**
	 * The section returned has no defaults, and a section that exists only in the defaults gives
	 * null. In Bukkit both come from the defaults.
	 */
	public YamlConfiguration getConfigurationSection(String path) {
		return get(path) instanceof Map ? new YamlConfiguration((Map<String, Object>) get(path)) : null;
	}
	
	/**
	 * deep is ignored, so only top-level keys come back. Bukkit with deep true lists every nested
	 * path.
	 */
	public Set<String> getKeys(boolean deep) {
		return root.keySet();
	}
	
}
